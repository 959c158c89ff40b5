/*
 * Reserves space under each list item except the last and paints the divider drawable into that
 * space, across the list's width inside its padding.
 */
package ycl.daltarex.controller.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable below every item of the shopping list but the last.
 */
public class ShoppingListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * May be null; then both callbacks add no space and draw nothing.
     */
    private final Drawable divider;

    public ShoppingListItemDecoration(Context context, int dividerRes) {
        divider = ContextCompat.getDrawable(context, dividerRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The item at the last adapter position gets no bottom offset, so no divider follows the
        // final row.
        boolean last = position == state.getItemCount() - 1;
        outRect.set(0, 0, 0, last || divider == null ? 0 : divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, in the strip that getItemOffsets
            // reserved, and is as tall as its intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
