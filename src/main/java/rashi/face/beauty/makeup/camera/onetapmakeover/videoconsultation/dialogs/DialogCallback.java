package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs;

/**
 * Dialog outcome callbacks: ready, failure with message, dismissal and retry.
 */
public interface DialogCallback {
    void onReady();
    void onFailure(String error);
    void onDismiss();
    void onRetry();
    /** Stops the panel's ringtone and vibration (the call was answered). */
    void stopRinging();
}
