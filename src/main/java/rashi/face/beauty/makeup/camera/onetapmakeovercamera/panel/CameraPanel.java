package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

/**
 * A makeup panel of the live camera (CameraBasePanel): it closes with its exit animation and then
 * runs its back action, handles the back key, and hears when the camera preview is ready.
 */
public interface CameraPanel {
    /** What runs once the panel has closed; null for nothing. */
    void setBackAction(Runnable backAction);

    void closePanel();

    /** True when the panel handled the back key. */
    boolean onBackPressed();

    /** The camera's first frame is shown; a panel that waits for it overrides this. */
    default void onCameraReady() {
    }
}
