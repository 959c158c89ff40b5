/*
 * Spinner that lets callers register callbacks run when its dropdown popup closes. The
 * constructors look up, by reflection, Spinner's private popup field, ListPopupWindow's inner
 * PopupWindow field and that window's dismiss-listener field. Each performClick opens the popup,
 * reads the dismiss listener the inner window holds, stores it in the shared DismissListenerProxy
 * and installs the proxy instead. On dismissal the old listener runs first, then every callback
 * added through addDismissCallback.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SpinnerWithListener extends Spinner {
    private Field mListPopupField;
    private Field mSuperPopupField;
    private Field mListenerField;
    private final DismissListenerProxy mListenerProxy = new DismissListenerProxy();

    public SpinnerWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initReflection();
    }

    public SpinnerWithListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initReflection();
    }

    /**
     * A missing field stops the lookup there, leaving it and any later fields null; performClick
     * checks all three before using them.
     */
    private void initReflection() {
        try {
            Class<?> superClass = Spinner.class;
            mSuperPopupField = superClass.getDeclaredField("mPopup");
            mSuperPopupField.setAccessible(true);
            mListPopupField = ListPopupWindow.class.getDeclaredField("mPopup");
            mListPopupField.setAccessible(true);
            mListenerField = PopupWindow.class.getDeclaredField("mOnDismissListener");
            mListenerField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public interface DismissCallback {
        void onDismissed();
    }

    public void addDismissCallback(DismissCallback cb) {
        mListenerProxy.addCallback(cb);
    }

    @Override
    public boolean performClick() {
        // The popup is shown first, so the listener read below is the one in place for this
        // opening.
        super.performClick();
        Object popup;
        PopupWindow.OnDismissListener listener;
        this.setSelected(true);
        // Without the reflected fields the spinner still opens and reports the click as handled;
        // only the dismiss callbacks are lost.
        if (mSuperPopupField == null || mListPopupField == null || mListenerField == null) {
            return true;
        }
        try {
            popup = mSuperPopupField.get(this);
            // Follows Spinner popup, then its inner PopupWindow, then that window's current
            // dismiss listener, which may be null.
            listener = (PopupWindow.OnDismissListener) mListenerField.get(mListPopupField.get(popup));
            mListenerProxy.setWrappedListener(listener);
            ((ListPopupWindow)popup).setOnDismissListener(mListenerProxy);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return true;
    }

    private class DismissListenerProxy implements PopupWindow.OnDismissListener {
        private PopupWindow.OnDismissListener mWrapped = null;
        private final List<DismissCallback> mCbList = new ArrayList<>();

        public void addCallback(DismissCallback cb) {
            // Null and already-registered callbacks are ignored, so each fires at most once per
            // dismissal.
            if (cb != null && !mCbList.contains(cb)) {
                mCbList.add(cb);
            }
        }

        private void setWrappedListener(PopupWindow.OnDismissListener dl) {
            this.mWrapped = dl;
        }

        @Override
        public void onDismiss() {
            if(mWrapped != null) {
                mWrapped.onDismiss();
            }
            for (DismissCallback cb : mCbList) {
                cb.onDismissed();
            }
        }
    }
}
