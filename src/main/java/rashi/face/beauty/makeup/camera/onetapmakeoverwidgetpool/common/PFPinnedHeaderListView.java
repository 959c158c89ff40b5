/*
 * Wraps a ListView in a RelativeLayout and floats header views over it that stack at the top as
 * the list scrolls. addPinnedHeader records each floating header in order together with the list
 * row it stands for, and onScroll, installed as the list's own scroll listener, repositions the
 * headers and then forwards to any outside listener. Scroll bar metrics are read from the inner
 * list through reflection. Header translations are saved and restored by index alongside the
 * list's state.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class PFPinnedHeaderListView extends RelativeLayout implements AbsListView.OnScrollListener {
    /**
     * Key for the RelativeLayout's own saved state inside the bundle built by onSaveInstanceState.
     */
    private static final String STATE_KEY = "State_" + PFPinnedHeaderListView.class.getSimpleName();
    private final ListView listView;
    private AbsListView.OnScrollListener scrollListener;

    private Method offsetMethod, rangeMethod, extentMethod;

    /**
     * Keys are ordered and matched by hashCode alone, so two headers with equal hash codes would
     * share one entry.
     */
    private Map<View, View> headerMap = new TreeMap<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareViews((View) o1, (View) o2);
        }

        public int compareViews(View view1, View view2) {
            return Integer.valueOf(view1.hashCode()).compareTo(view2.hashCode());
        }
    });
    private List<View> headers = new ArrayList<>();


    public PFPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inner ListView gets the same attrs and defStyle, so list attributes written in XML
        // apply to it.
        listView = new ListView(context, attrs, defStyle);
        init();
    }

    private void init() {
        listView.setId(R.id.SkinCarePinnedHeaderList);
        // Added first, the list is child 0, which getChildDrawingOrder relies on.
        addView(listView, new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        listView.setOnScrollListener(this);
        Class<?> view = listView.getClass();

        // A lookup that finds nothing leaves null; invoke on null then throws, and the compute
        // methods fall back to super.
        offsetMethod = findMethod("computeVerticalScrollOffset", view);
        rangeMethod = findMethod("computeVerticalScrollRange", view);
        extentMethod = findMethod("computeVerticalScrollExtent", view);

        // Needed for getChildDrawingOrder to be consulted at all.
        setChildrenDrawingOrderEnabled(true);
    }

    // Walks up the class hierarchy for a declared no-arg method; null if none is found
    private Method findMethod(String method, Class<?> clazz) {
        while (clazz != null) {
            try {
                Method m = clazz.getDeclaredMethod(method);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }

        return null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_KEY, super.onSaveInstanceState());
        bundle.putParcelable("State_ListView", listView.onSaveInstanceState());

        for (int i = 0; i < headers.size(); i++) {
            // Keys are per index, so a restore only lines up if the same headers were added again
            // in the same order before it runs.
            bundle.putFloat("State_Header_" + String.valueOf(i), headers.get(i).getTranslationY());
        }

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_KEY));
        bundle.remove(STATE_KEY);

        listView.onRestoreInstanceState(bundle.getParcelable("State_ListView"));
        bundle.remove("State_ListView");

        for (int i = 0; i < headers.size(); i++) {
            // A missing key puts the header back at 0, the top.
            headers.get(i).setTranslationY(bundle.getFloat("State_Header_" + String.valueOf(i), 0));
            bundle.remove("State_Header_" + String.valueOf(i));
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null){
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: A's row has scrolled away, so A sits at 0 and the stack bottom becomes 40 for a
        // 40px header; B's row at y=30 is lifted to 40 under A, while at y=200 B rides at 200 with
        // its row.
        float nextDistance = 0;
        for (View header : headers) {
            // A header not yet laid out has zero height; it is left where it is and does not grow
            // the stack.
            if (header.getHeight() == 0) {
                continue;
            }

            nextDistance = Math.min(nextDistance, header.getTranslationY());

            View originalHeader = headerMap.get(header);
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);

                // Only a row that is a current, visible child counts; once it scrolls off it is no
                // longer a child, and the header keeps the smaller of the stack bottom and its
                // last translation.
                if (child == originalHeader && child.getVisibility() == View.VISIBLE) {
                    nextDistance = Math.max(originalHeader.getY(), nextDistance);
                    break;
                }
            }

            header.setTranslationY(nextDistance);
            nextDistance += header.getHeight();
        }

        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public ListView getListView() {
        return listView;
    }

    // Lays header over the list, pinned as onScroll moves it after originalHeader, its row in the list
    public void addPinnedHeader(View header, View originalHeader) {
        headers.add(header);
        headerMap.put(header, originalHeader);
        addView(header);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    @SuppressWarnings("unused")
    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }

    @SuppressWarnings("unused")
    public void setSelection(int pos) {
        listView.setSelection(pos);
    }

    // The scroll metrics are taken from the inner list through reflection
    @Override
    protected int computeVerticalScrollOffset() {
        try{
            return (Integer) offsetMethod.invoke(listView);
        } catch (Exception e){
            return super.computeVerticalScrollOffset();
        }

    }

    @Override
    protected int computeVerticalScrollRange() {
        try{
            return (Integer) rangeMethod.invoke(listView);
        } catch (Exception e){
            return  super.computeVerticalScrollRange();
        }

    }

    @Override
    protected int computeVerticalScrollExtent() {
        try{
            return (Integer) extentMethod.invoke(listView);
        } catch (Exception e){
            return  super.computeVerticalScrollExtent();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Child 0, the list, draws first; headers then draw in reverse order of addition, so the
        // first-added header ends up on top. With two headers, i=1 gives 2 and i=2 gives 1.
        return i == 0 ? 0 : headers.size() + 1 - i;
    }

}
