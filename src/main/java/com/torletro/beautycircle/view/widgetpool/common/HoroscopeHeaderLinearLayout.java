package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header of a horoscope page, which the pager zooms as the page moves off centre.
 */
public class HoroscopeHeaderLinearLayout extends LinearLayout {
    public HoroscopeHeaderLinearLayout(Context context) {
        super(context);
    }

    public HoroscopeHeaderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoroscopeHeaderLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Scales the header the same way across and down. */
    public void setScaleBoth(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
