package rashi.face.beauty.makeup.camera.onetapmakeover;

/**
 * Told when a background task starts, finishes or is cancelled.
 */
public interface LifecycleListener {
    void onStart();

    void onFinish();

    void onCancel();
}
