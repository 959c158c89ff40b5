package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An image the finger drags around; a drag on one of two compared images is handed to the other
 * (dispatchSyncedTouch), so both move together.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix imageMatrix = new Matrix();
    private float lastX, lastY;
    private boolean syncEnabled = true;

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether its touches may be handed to the other image. */
    public boolean canSyncTouch() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /** Moves the image by the touch (of this view or of the one it is compared with). */
    public void dispatchSyncedTouch(MotionEvent event, boolean fromSelf) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            setScaleType(ScaleType.MATRIX);
            imageMatrix.set(getImageMatrix());
            imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(imageMatrix);
            lastX = event.getX();
            lastY = event.getY();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dispatchSyncedTouch(event, true);
        return true;
    }
}
