/*
 * Callbacks that a camera overlay uses to tell its host about camera readiness and closing, zoom,
 * flash, grid, touch, image selection and view animation.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.net.Uri;
import android.view.View;

public interface CameraOverlayCallback {
    void onCameraReady();
    void onCameraClosed();
    void animateView(View view, boolean show);
    void onZoomChanged(boolean zoomedIn, float horizontalRatio, boolean animated);
    void onImageSelected(Uri imageUri);
    void setFlashMode(boolean enabled);
    void setTouchEnabled(boolean value);
    void setGridVisible(boolean visible);
}
