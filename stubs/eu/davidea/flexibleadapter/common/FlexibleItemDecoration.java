// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Spaces the rows of the view types added with addItemViewType by the offset (in dp) on each side, and
 * draws a divider below the rows of the view types given to withDivider (below every row when none).
 */
public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    private final Set<Integer> offsetTypes = new HashSet<>();
    private final Set<Integer> dividerTypes = new HashSet<>();
    private int offset;
    private Drawable divider;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    public FlexibleItemDecoration addItemViewType(int viewType) {
        offsetTypes.add(viewType);
        return this;
    }

    public FlexibleItemDecoration withOffset(int offsetDp) {
        offset = (int) (offsetDp * context.getResources().getDisplayMetrics().density + 0.5f);
        return this;
    }

    public FlexibleItemDecoration withDivider(int drawableRes, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        dividerTypes.clear();
        if (viewTypes != null) {
            dividerTypes.addAll(Arrays.asList(viewTypes));
        }
        return this;
    }

    private int viewType(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder != null ? holder.getItemViewType() : RecyclerView.INVALID_TYPE;
    }

    private boolean hasDivider(int viewType) {
        return divider != null && (dividerTypes.isEmpty() || dividerTypes.contains(viewType));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int viewType = viewType(view, parent);
        if (offsetTypes.contains(viewType)) {
            outRect.set(offset, offset, offset, offset);
        } else {
            outRect.set(0, 0, 0, 0);
        }
        if (hasDivider(viewType)) {
            outRect.bottom += divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(viewType(child, parent))) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(child.getLeft(), top, child.getRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
