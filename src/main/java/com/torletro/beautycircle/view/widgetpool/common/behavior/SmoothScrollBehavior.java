package com.torletro.beautycircle.view.widgetpool.common.behavior;

import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a list's content below a header that floats over it: the list gets the header's height
 * as top padding and scrolls its content under the header. One behavior per view, kept in the
 * view's tag.
 */
public class SmoothScrollBehavior {

    private final View view;
    private int headerHeight = -1;

    private SmoothScrollBehavior(View view) {
        this.view = view;
    }

    public static SmoothScrollBehavior from(View view) {
        Object tag = view.getTag(com.torletro.beautycircle.R.id.bc_list_view);
        if (tag instanceof SmoothScrollBehavior) {
            return (SmoothScrollBehavior) tag;
        }
        SmoothScrollBehavior behavior = new SmoothScrollBehavior(view);
        view.setTag(com.torletro.beautycircle.R.id.bc_list_view, behavior);
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(false);
        }
        return behavior;
    }

    /**
     * An unchanged height does nothing, so calling this on every layout pass is cheap.
     */
    public void setHeaderHeight(int height) {
        if (height == headerHeight) {
            return;
        }
        headerHeight = height;
        view.setPadding(view.getPaddingLeft(), height, view.getPaddingRight(), view.getPaddingBottom());
    }
}
