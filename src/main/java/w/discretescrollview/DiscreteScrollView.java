package w.discretescrollview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A recycler view that scrolls item by item, and the listeners of its scrolling.
 */
public class DiscreteScrollView extends RecyclerView {

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(T currentItemHolder, int adapterPosition);

        void onScrollEnd(T currentItemHolder, int adapterPosition);

        /**
         * @param scrollProgress from -1 to 1, how far the new item has come
         */
        void onScroll(float scrollProgress, T currentItemHolder, T newCurrentItemHolder);
    }

    public interface ScrollListener<T extends ViewHolder> {
        void onScroll(float scrollProgress, T currentItemHolder, T newCurrentItemHolder);
    }

    public DiscreteScrollView(Context context) {
        super(context);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
