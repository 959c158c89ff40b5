/*
 * Runs the skin care camera. onActivityCreated resets shared image state, arms an exit guard,
 * builds a SkinCareCtrl on the GL camera view and reports any pending benchmark result. After that
 * the start, resume, pause, stop and destroy callbacks drive the controller in step. On each
 * resume with camera permission, a GPU benchmark is launched first if it has not been done, and
 * the camera resumes only when no benchmark was launched. A failed benchmark, like the
 * controller's exit request, goes through backListener, which picks the next screen from the host
 * intent and finishes the activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.CacheUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BenchmarkResultEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CameraRedirectPageUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

public class SkinCareFragment extends Fragment {
    private GPUImageCameraView glSurfaceView;
    private SkinCareCtrl cameraCtrl;
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingTask;
    private View cameraView;

    /**
     * Checks targets in order: a true BACK_TARGET_FINISH extra finishes, a BACK_TARGET_CLASS extra
     * starts that class and finishes, and a true ActivityHelper.handleBack result stops. Otherwise
     * it replies to a sender intent or opens LauncherActivity and finishes.
     */
    private final SkinCareCtrl.ExitListener backListener = new SkinCareCtrl.ExitListener() {
        @Override
        public void onExit() {
            // Disarms the guard first, because this path closes the screen itself.
            cancelPendingTask();

            // Also reached from onActivityResult; a detached fragment has no activity to route
            // from.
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
                intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SkinCareFragment", getClass().getName() + " Lifecycle: onCreateView");
        cameraView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return cameraView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CacheUtils.logMemoryUsage();

        // Runs before the controller is built, so the controller starts with cleared image states
        // and ids.
        resetViewEngine();

        BeautifierManager.getInstance();
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // This runnable checks cameraCtrl for null because the controller is assigned only
                // a few lines later.
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });
        glSurfaceView = (GPUImageCameraView) cameraView.findViewById(R.id.cameraGLSurfaceView);

        // The host activity must implement ActivityLifecycleHost, or this cast throws
        // ClassCastException.
        cameraCtrl = new SkinCareCtrl(getActivity(), (ActivityLifecycleHost) getActivity(), cameraView, glSurfaceView, backListener);
        cameraCtrl.create();

        glSurfaceView.getHolder().addCallback(cameraCtrl);

        // Called last, after the controller exists.
        applyQuickLaunch();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("SkinCareFragment", "Start");

        // Relies on onActivityCreated having set cameraCtrl; unlike the key handlers, this call
        // has no null check.
        cameraCtrl.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("SkinCareFragment", "Resume");
        // Clears the paused-page marker that onPause sets to skinCareView.
        Globals.getInstance().setPausedPage((String) null);

        // Without camera permission nothing below runs: no benchmark, no camera resume and no
        // image-state changes.
        if (!cameraCtrl.hasCameraPermission()) {
            return;
        }

        // While the benchmark activity is open the camera stays paused. On return onResume runs
        // again and requestBenchmark is asked again, so the camera resumes only once
        // isBenchmarkDone reports true.
        if (!requestBenchmark()) {
            cameraCtrl.resume();
        }

        StatusManager.getInstance().setImagePath("skinCareView");

        // Image states are kept while the share page is showing and cleared otherwise.
        if (!CameraRedirectPageUnit.isSharePageShowing(getActivity())) {
            StatusManager.getInstance().clearImageStates();

        }
    }

    @Override
    public void onPause() {
        Log.d("SkinCareFragment", "Pause");
        cameraCtrl.pause();

        Globals.getInstance().setPausedPage("skinCareView");

        if (getActivity() != null) {
            // The guard is disarmed only when the activity is finishing, so an ordinary pause
            // leaves it armed.
            if (getActivity().isFinishing()) {
                cancelPendingTask();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("SkinCareFragment", "Stop");
        cameraCtrl.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("SkinCareFragment", "Destroy");
        // Detached from the surface before destroy so no later surface callback reaches the
        // controller. Nulling the field afterwards makes the key and back handlers return false.
        glSurfaceView.getHolder().removeCallback(cameraCtrl);
        cameraCtrl.destroy();
        cameraCtrl = null;
        super.onDestroy();
    }

    public boolean onKeyDownHandled(int keyCode) {
        // True only for capture keys while a controller exists; the activity then treats the key
        // down as consumed.
        return cameraCtrl != null && cameraCtrl.isCaptureKey(keyCode);
    }

    public boolean onKeyUpHandled(int keyCode) {
        // True only for volume keys, and false once the controller has been destroyed.
        return cameraCtrl != null && cameraCtrl.isVolumeKey(keyCode);
    }

    public boolean handleBackPressed() {
        // False when no controller exists, leaving the press unconsumed.
        return cameraCtrl != null && cameraCtrl.handleBackKey();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("SkinCareFragment", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 999 is the request code that requestBenchmark uses. Any result other than RESULT_OK,
            // including a cancelled benchmark, leaves the screen through backListener.
            case 999:
                if (resultCode != Activity.RESULT_OK) {
                    backListener.onExit();
                }
                break;
        }
    }

    /**
     * Once the benchmark is done, returns false and has no side effects. Otherwise it starts
     * GpuBenchmarkActivity with the CAMERA source ordinal as TRIGGER_SOURCE and returns true.
     */
    private boolean requestBenchmark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone()) {
            return false;
        }
        Intent intent = new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class);
        intent.putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        startActivityForResult(intent, 999);
        return true;
    }

    private void resetViewEngine() {
        // The id cleared from the view engine cache here is the same one reset on the status
        // manager below, along with -1L.
        ViewEngine.getInstance().clearCache(-7L);

        StatusManager.getInstance().clearImageStates();

        StatusManager.getInstance().setImageId(-1L, null);
        StatusManager.getInstance().setImageId(-7L, null);
    }

    private static void applyQuickLaunch() {
        // Sends the stored category and detail as a result event only when the benchmark is done
        // and a result is pending. It then clears that result, so each one is sent once.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone()
                && QuickLaunchPreferenceHelper.QuickLaunchSettings.hasPendingResult()) {
            BenchmarkResultEvent.builder()
                    .setResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getResultCategory())
                    .setDetail(QuickLaunchPreferenceHelper.QuickLaunchSettings.getResultDetail())
                    .send();
            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearPendingResult();
        }
    }

    /**
     * Any earlier guard is disarmed before the field is replaced, so only the newest one stays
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
}
