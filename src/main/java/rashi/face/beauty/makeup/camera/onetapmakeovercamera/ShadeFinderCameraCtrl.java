package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.makeupcam.camera.GPUImageCameraView;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The shade finder's camera: the live makeup camera that says so over the preview while its camera
 * is not ready yet, and lets the user leave only while no shot is counted down.
 */
public class ShadeFinderCameraCtrl extends CameraCtrl {

    /** What the screen does when the camera is done. */
    public interface Callback extends GoBackListener {
        void onDone();

        @Override
        default void goBackAndFinish() {
            onDone();
        }
    }

    private boolean ready;

    public ShadeFinderCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, View rootView,
            GPUImageCameraView cameraGLSurfaceView, Callback callback) {
        super(activity, host, activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) activity).getPaymentHelper() : null,
                rootView, cameraGLSurfaceView, callback);
    }

    public void initialize() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void start() {
        onStart();
    }

    public void refresh() {
        onResume();
    }

    /** Opens the camera; until it is ready, the preview says it is not. */
    public void showCameraNotReady() {
        if (!isCameraStarted()) {
            showMessage(activity.getString(R.string.camera_not_ready));
        }
        openCamera();
    }

    @Override
    public void onCameraReady() {
        showMessage(null);
        super.onCameraReady();
    }

    public void startPreview() {
        openCamera();
    }

    public void pause() {
        onPause();
    }

    public void stop() {
        onStop();
    }

    public void release() {
        onDestroy();
    }

    public boolean canHandleBack() {
        return !isCapturing();
    }
}
