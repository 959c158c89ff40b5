/*
 * Replaces the height measure spec with an exact width * ratioHeight / ratioWidth whenever both
 * ratio parts are positive and the width isn't unspecified; otherwise it measures as a plain
 * FrameLayout. setAspectRatio stores the ratio and asks for a new layout.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame layout whose height follows its width by a set ratio (width : height).
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int ratioWidth;
    private int ratioHeight;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Either ratio part at zero (the default) or an UNSPECIFIED width leaves measuring
        // untouched, which also keeps the division below from dividing by zero.
        if (ratioWidth > 0 && ratioHeight > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer math truncates: width 1080 with ratio 4:3 gives 1080 * 3 / 4 = 810.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * ratioHeight / ratioWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
