/*
 * Gives ViewGroup subclasses a typed adapter contract and an item click path. Subclasses supply
 * the adapter, the selection and the layout. This class holds one click listener, reports clicks
 * through performItemClick and looks up items by position, checking the position against the
 * adapter's count.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the widgets here that show an adapter's items and report clicks on them
 * (HorizontalGridView).
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup
{
    public interface OnItemClickListener
    {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * A single listener: setting a new one replaces the old, and null turns clicks off.
     */
    private OnItemClickListener onItemClickListener;

    public AdapterView(Context context)
    {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract void setSelection(int position);

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener()
    {
        return onItemClickListener;
    }

    /**
     * Calls the click listener, if there is one.
     *
     * @return true when a listener was called
     */
    public boolean performItemClick(View view, int position, long id)
    {
        // With no listener nothing happens, not even the accessibility event, and the caller
        // learns the click went unhandled.
        if (onItemClickListener == null) {
            return false;
        }
        if (view != null) {
            // Announces the click to accessibility services before the listener runs. A null view
            // skips this, but the listener is still called.
            view.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED);
        }
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public Object getItemAtPosition(int position)
    {
        T adapter = getAdapter();
        // Gives null for a missing adapter or a position outside 0..count-1, e.g. position 5 with
        // 5 items, without asking the adapter.
        return adapter == null || position < 0 || position >= adapter.getCount() ? null : adapter.getItem(position);
    }
}
