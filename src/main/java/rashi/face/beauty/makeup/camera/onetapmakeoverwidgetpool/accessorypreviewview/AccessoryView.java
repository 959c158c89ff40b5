package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The view over the photo that the accessory panels edit their accessories on (AccessoryDrawingCtrl
 * keeps each accessory's drawing): it hands the touches on the photo to the panel, which places
 * the accessories when the finger lifts, and asks the panel to delete the accessory.
 */
public class AccessoryView extends View {

    /** Deleting the accessory from the view. */
    public interface DeleteClickListener {
        void onDelete();

        boolean canDelete();
    }

    /** The touches on the view; true when consumed. */
    public interface TouchListener {
        boolean onTouch(View view, MotionEvent event);
    }

    private DeleteClickListener deleteClickListener;
    private TouchListener touchListener;
    /** The photo viewer the accessories are placed over. */
    private ImageViewer imageViewer;

    public AccessoryView(Context context) {
        super(context);
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDeleteClickListener(DeleteClickListener listener) {
        deleteClickListener = listener;
    }

    public void setOnTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setImageViewer(ImageViewer viewer) {
        imageViewer = viewer;
    }

    public ImageViewer getImageViewer() {
        return imageViewer;
    }

    /** Deletes the accessory when the panel allows it. */
    public void delete() {
        if (deleteClickListener != null && deleteClickListener.canDelete()) {
            deleteClickListener.onDelete();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchListener != null ? touchListener.onTouch(this, event) : super.onTouchEvent(event);
    }

    /** The panel leaves: the view no longer reports to it. */
    public void close() {
        deleteClickListener = null;
        touchListener = null;
        imageViewer = null;
    }
}
