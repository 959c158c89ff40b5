/*
 * A RelativeLayout that implements Checkable by storing the checked flag in the View selected
 * state, so children and drawables that use state_selected show whether the row is checked.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableLayout extends RelativeLayout implements Checkable {

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        // Flips the selected state through isChecked, so toggle, setChecked and isChecked all read
        // and write the same flag.
        setSelected(!isChecked());
    }
}
