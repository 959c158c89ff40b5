/*
 * A LinearLayout that implements Checkable by keeping the checked flag in the View activated
 * state. setChecked also reports each call to an optional CheckChangeListener, so drawables that
 * use state_activated and the listener both follow the checked state.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public interface CheckChangeListener {
        void onCheckedChanged(View v, boolean isChecked);
    }

    /**
     * Optional; when it is null, setChecked only changes the activated state.
     */
    private CheckChangeListener listener;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        setActivated(checked);
        // The listener is called on every setChecked, even when the value is the same as before.
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean isChecked() {
        return isActivated();
    }

    @Override
    public void toggle() {
        // Changes the activated state directly rather than through setChecked, so toggling does
        // not call the listener.
        setActivated(!isChecked());
    }

    public void setOnCheckChangeListener(CheckChangeListener listener) {
        this.listener = listener;
    }
}
