/*
 * A ViewPager calls this for each page as it scrolls; it shifts the child with the given id
 * sideways by a fraction of its width to give a parallax effect, and sets the page's scale. It
 * does nothing when that child is missing or the device runs Honeycomb or older.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * ViewPager transformer which applies parallax scrolling to the child view
 * with the given id on each page.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    private int pageMargin = 0;
    private int viewId;
    private float translationFactor = 0.2f;

    public ParallaxPageTransformer(int viewId) {
        this.viewId = viewId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View view, float position) {
        View img = view.findViewById(viewId);

        if (img == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Only pages partly on screen are changed. For position 0.5, an image 400 px wide and
        // factor 0.2, the shift is -(400 × 0.5 × 0.2) = -40 px.
        if (position > -1 && position < 1) {
            img.setTranslationX(-(img.getWidth() * position * translationFactor));

            // With pageMargin at 0 this ratio is 1, so pages away from the centre keep full size.
            float scaleFactor = (float) (view.getWidth() - pageMargin)
                    / view.getWidth();

            if (position == 0) {
                view.setScaleX(1);
                view.setScaleY(1);
            } else {
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
        }
    }

    public void setTranslationFactor(float translationFactor) {
        this.translationFactor = translationFactor;
    }
}
