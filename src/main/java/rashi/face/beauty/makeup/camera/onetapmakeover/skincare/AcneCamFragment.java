/*
 * Runs the acne camera inside its host activity. It inflates the layout, then builds an
 * AcneCameraCtrl around the GL camera view and registers it as that view's surface callback.
 * Resume, pause, destroy, back presses and new intents are forwarded to the controller once it
 * exists. When the controller reports an image is ready, backListener chooses the next screen from
 * the host intent's extras, a sender reply or the launcher, and finishes the activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.CacheUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

public class AcneCamFragment extends Fragment {
    private GPUImageCameraView glSurfaceView;
    private AcneCameraCtrl cameraCtrl;
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingTask;
    private View cameraView;

    /**
     * Checks targets in order, and the first match ends the search. A true BACK_TARGET_FINISH
     * extra just finishes. A BACK_TARGET_CLASS extra starts that activity and finishes.
     * ActivityHelper.handleBack returning true stops here. With no host intent, or when none of
     * these apply, a pending sender intent gets a reply; otherwise LauncherActivity is started.
     * Either way the activity finishes.
     */
    private final AcneCameraCtrl.ImageReadyListener backListener = new AcneCameraCtrl.ImageReadyListener() {
        @Override
        public void onImageReady() {
            // The guard armed in onActivityCreated is disarmed first, because this path leaves the
            // screen itself.
            cancelPendingTask();

            // The fragment may already be detached when the callback fires, and every step below
            // needs the activity.
            if (getActivity() == null) {
                return;
            }
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                Class activityClass = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (activityClass != null) {
                    Intent backintent = new Intent(Globals.getInstance().getApplicationContext(), activityClass);
                    startActivity(backintent);
                    getActivity().finish();
                    return;
                }

                if (ActivityHelper.handleBack(getActivity())) {
                    return;
                }
            }

            if (SenderIntentHelper.hasSenderIntent(getActivity())) {
                startActivity(SenderIntentHelper.createSenderReply(getActivity()));
                getActivity().finish();
            } else {
                // The local intent is reused here to hold the launcher intent.
                intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return cameraView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // cameraCtrl stays null until onActivityCreated has run, so each forwarder checks it.
        if (cameraCtrl != null) {
            cameraCtrl.onResume();
        }

        // Resume marks acneCamPage as the image path, and onPause records the same name as the
        // paused page.
        StatusManager.getInstance().setImagePath("acneCamPage");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (cameraCtrl != null) {
            cameraCtrl.onPause();
        }

        Globals.getInstance().setPausedPage("acneCamPage");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CacheUtils.logMemoryUsage();

        // Called only for its effect; the returned instance is not kept.
        BeautifierManager.getInstance();
        // The guard wraps a camera stop. Its runnable checks cameraCtrl for null because the
        // controller is assigned only after this line.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });
        // Depends on cameraView having been inflated in onCreateView.
        glSurfaceView = (GPUImageCameraView) cameraView.findViewById(R.id.cameraGLSurfaceView);

        // The host activity must implement ActivityLifecycleHost, or this cast throws
        // ClassCastException.
        cameraCtrl = new AcneCameraCtrl(getActivity(), (ActivityLifecycleHost) getActivity(), cameraView, glSurfaceView, backListener);
        cameraCtrl.create();

        // Registered after create(), so surface events reach a controller that has already been
        // set up.
        glSurfaceView.getHolder().addCallback(cameraCtrl);
    }

    /**
     * Any earlier guard is disarmed before the field is replaced, so only the newest guard stays
     * armed.
     */
    protected final void runWhenReady(final Runnable r) {
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionGuard(r);
    }

    protected final void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.disarm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraCtrl != null) {
            cameraCtrl.onDestroy();
        }
    }

    public boolean handleBackPressed() {
        // Returns false when no controller exists, which leaves the press unconsumed.
        return cameraCtrl != null && cameraCtrl.onBackPressed();
    }

    public void handleNewIntent(Intent intent) {
        if (cameraCtrl != null) {
            cameraCtrl.onNewIntent(intent);

        }
    }
}
