/*
 * VideoView that ignores the height it is given and makes itself 16:9 portrait from its width.
 * Example: a width of 1080 gives a height of 1080 / 0.5625 = 1920.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class CropHeightVideoView extends VideoView {
    public CropHeightVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropHeightVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / (9f / 16f));
        setMeasuredDimension(width, height);
    }
}
