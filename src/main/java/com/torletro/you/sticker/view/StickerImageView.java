/*
 * Sizes a sticker image so the shorter side of its drawable becomes DEFAULT_SIZE and the longer
 * side keeps the aspect ratio, ignoring the measure specs. Without a drawable, or without a
 * positive intrinsic size, ImageView's own measuring applies.
 */
package com.torletro.you.sticker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pf.common.utility.DisplayUtils;

public class StickerImageView extends ImageView {
    /**
     * 110 dp converted to pixels once, when the class loads.
     */
    private static final int DEFAULT_SIZE = DisplayUtils.dpToPx(110);

    public StickerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            if (width > 0 && height > 0) {
                // Scales by the shorter side: a 50x100 drawable with a DEFAULT_SIZE of 330 px gets
                // scale 6.6 and measures 330x660. A square drawable takes the else branch and
                // measures DEFAULT_SIZE on both sides.
                if (width < height) {
                    float scale = DEFAULT_SIZE / (float)width;
                    setMeasuredDimension(DEFAULT_SIZE, Math.round(height * scale));
                } else {
                    float scale = DEFAULT_SIZE / (float)height;
                    setMeasuredDimension(Math.round(width * scale), DEFAULT_SIZE);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
