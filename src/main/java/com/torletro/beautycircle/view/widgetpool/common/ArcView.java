/*
 * Builds its two children in code, an image above a text, and exposes setters for the image
 * resource and the hint text.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One item of the arc menu: a round icon with a hint under it.
 */
public class ArcView extends LinearLayout {
    private final ImageView circleImage;
    private final TextView hintText;

    public ArcView(Context context) {
        // Passing null attributes keeps both constructors on the one path that creates and adds
        // the children.
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Centring horizontally puts the narrower child in the middle above or below the wider
        // one.
        setGravity(Gravity.CENTER_HORIZONTAL);
        circleImage = new ImageView(context);
        hintText = new TextView(context);
        // Centring inside the text view also centres each line of a wrapped hint.
        hintText.setGravity(Gravity.CENTER);
        // The image is added first, so in the vertical layout it sits above the hint.
        addView(circleImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(hintText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCircleImageResource(int resId) {
        circleImage.setImageResource(resId);
    }

    public void setHintText(String text) {
        hintText.setText(text);
    }
}
