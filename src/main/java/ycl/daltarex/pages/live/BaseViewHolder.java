/*
 * Base for view holders that keep only weak references to a context and a root view, so holding
 * one does not keep them alive. Visibility changes and view lookups do nothing, or return null,
 * once the root view has been collected.
 */
package ycl.daltarex.pages.live;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class BaseViewHolder {
    protected final WeakReference<Context> contextRef;
    protected final WeakReference<View> viewRef;

    protected BaseViewHolder(Context context, View rootView) {
        this.viewRef = new WeakReference<>(rootView);
        this.contextRef = new WeakReference<>(context);
    }

    public void setVisible(boolean visible) {
        if(this.viewRef.get() != null) {
            // Hiding uses INVISIBLE, so the view keeps its layout space.
            this.viewRef.get().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

    }

    public void show() {
        this.setVisible(true);
    }

    public void hide() {
        this.setVisible(false);
    }

    protected final View findView(int resId) {
        View rootView = this.viewRef.get();
        return rootView != null?rootView.findViewById(resId):null;
    }
}
