/*
 * Progress view for live recording that draws the recording-circle drawable as its sector bitmap.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.video;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.SectorShapeView;

public class LiveRecordingProgressView extends SectorShapeView {
    public LiveRecordingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmap();
    }

    public LiveRecordingProgressView(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBitmap();
    }

    private void loadBitmap() {
        // In a layout editor preview the bitmap is not decoded, so the preview renders without it.
        if (isInEditMode())
            return;

        setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_vmode_cicle_ing));
    }

}
