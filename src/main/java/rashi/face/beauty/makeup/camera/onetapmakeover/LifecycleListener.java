package rashi.face.beauty.makeup.camera.onetapmakeover;

/**
 * Follows a background task: it started its work (its result is there), finished without it, or
 * was cancelled.
 */
public interface LifecycleListener {
    void onStart();

    void onFinish();

    void onCancel();
}
