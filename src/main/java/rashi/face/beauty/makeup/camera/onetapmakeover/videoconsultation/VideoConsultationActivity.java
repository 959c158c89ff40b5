/*
 * Runs a video consultation meeting over a live camera view. onCreate checks that the app is
 * initialized and that a meeting is available, and sends the user home if either check fails.
 * Otherwise it prepares the SKU, view and status state, builds a CameraCtrl tied to the surface
 * holder, and asks for camera permissions. The lifecycle callbacks pass start, resume, pause and
 * stop on to CameraCtrl and open or close a tracking session, and onDestroy leaves the meeting and
 * releases the controller. The bypassed flag is set once in onCreate and makes most callbacks
 * defer straight to the superclass. Back, key-up and the exit listener go through CameraCtrl and
 * decide which screen to return to.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torletro.beautycircle.CacheUtils;
import com.torletro.clrtc.util.DeviceCapability;
import com.pf.common.PfCommon;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.tracking.Tracker;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BenchmarkResultEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CameraRedirectPageUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import utility.WindowUtil;

public class VideoConsultationActivity extends ExceptionHandlerActivity {
    /**
     * onCreate passes this key to StatusManager.setKey, and onDestroy calls resetKey, even on the
     * bypassed path where setKey was never called.
     */
    private final String statusManagerKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";
    private GPUImageCameraView cameraView;
    private CameraCtrl cameraCtrl;
    /**
     * Created in onCreate only after every early exit has passed, so it stays null whenever setup
     * was skipped, and onStart and onStop check for that.
     */
    private Tracker appIndexClient;
    /**
     * The session opened in onCreate; onStart submits it and onStop cancels it, so each start and
     * stop pair reports it once.
     */
    private Tracker.TrackingEvent appIndexAction;
    // Set when the app is not initialized yet; all lifecycle work is skipped then.
    private boolean bypassed;

    /**
     * Called only from onCreate, before any camera state exists, so onDestroy finds cameraView and
     * cameraCtrl null. Calling finish() inside onCreate makes Android go straight to onDestroy and
     * skip onStart and onResume.
     */
    private void exitWithoutMeeting() {
        ActivityHelper.startHome((Context) this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both checks must pass. An app that is initialized but cannot start directly is still
        // bypassed.
        bypassed = !(SplashActivity.isInitialized(this) && SplashActivity.canStartDirectly(this));
        if (bypassed) {
            // Every branch passes null rather than savedInstanceState, so the superclass never
            // restores saved state. Each early exit still calls super.onCreate, which Activity
            // requires.
            super.onCreate(null);
            return;
        }
        // Read before the availability check but used only after the null check below. Its
        // callType sets the last CameraCtrl argument, which is true only when callType is 2.
        final MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");

        // Availability is checked before meetingInfo, so even an intent with a valid meeting goes
        // home when the feature is unavailable.
        if (!VideoConsultationUtility.isAvailable()) {
            VideoConsultationUtility.Logger2.logInfo("VideoConsultationActivity",
                    "enter VideoConsultationActivity using NOP instance ");
            super.onCreate(null);
            exitWithoutMeeting();
            return;
        }

        if (meetingInfo == null) {
            VideoConsultationUtility.Logger2.logInfo("VideoConsultationActivity",
                    "enter VideoConsultationActivity, but MeetingInfo is null");
            super.onCreate(null);
            exitWithoutMeeting();
            return;
        }

        CacheUtils.logMemoryUsage();

        super.onCreate(null);
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationActivity", "onCreate");

        WindowUtil.addLockScreenFlags(getWindow());
        this.paymentHelper.setEnabled(true);

        setContentView(R.layout.activity_video_consultation);

        // The SKU keys, view cache, status key and image id must all be set before the camera
        // controller is built below, because it runs against this state.
        SkuManager2.getInstance().updateKeys(Collections.singleton(ConsultationKeyProvider.currentKey()));
        // Clears the same -12 id that is set as the image id below; keep the two in step.
        ViewEngine.getInstance().clearCache(-12L);
        StatusManager.setKey(statusManagerKey);
        // Clears image states left under this key before the image path and ids are set below.
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, null);
        StatusManager.getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setImageId(-12L, null);
        // The guard can fire before cameraCtrl is assigned below or after onDestroy nulls it,
        // hence the null check.
        installGuard(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.handleCrash();
                }
            }
        });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // cameraExitListener is a field initializer, so it is already set when onCreate runs, even
        // though it is declared lower down. CameraCtrl uses it to end the activity through
        // goBackAndFinish.
        cameraCtrl = new CameraCtrl(this, this, getWindow().getDecorView(), cameraView, cameraExitListener, meetingInfo.callType == 2);
        cameraCtrl.initialize();
        // Registered only after initialize(). onDestroy removes this callback before it calls
        // release().
        cameraView.getHolder().addCallback(cameraCtrl);
        appIndexClient = Tracker.create();

        appIndexAction = appIndexClient.openSession(Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources()
                        .getString(R.string.host_makeupcam)), getResources().getString(R.string.appindex_title_makeupcam),
                "One Tap Makeover - Makeover Studio");

        // Resets the shared event state and sets source and page to LIVE_CAM, so events from this
        // screen are tagged that way.
        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setChangeFeature(false);
        YMKApplyBaseEvent.resetLookGuid();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        applyQuickLaunch();

        // CameraCtrl.onPermissionGranted runs only from the granted callback, and errors from the
        // observable go to LogErrorConsumer.
        final PermissionRequest request = buildPermissionRequest().build();
        request.requestObservable()
                .subscribe(new PermissionRequest.ResultCallback(request) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.onPermissionGranted(VideoConsultationActivity.this, request);
                    }
                }, LogErrorConsumer.INSTANCE);
        // Set on the current intent after the request is made. If handleNewIntent later calls
        // setIntent, the replacement intent carries this flag only if it already had it.
        getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    private void trackLiveCamSource() {
        // Reads whatever getIntent() returns at that moment, so calling it from onResume picks up
        // an intent swapped in by handleNewIntent.
        YMKLiveCamEvent.Source.restoreFrom(getIntent());
    }

    private static void applyQuickLaunch() {
        // Sends the result only when the benchmark is done and a result is pending, then clears
        // the pending flag, so a second onCreate does not send it again.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone() && QuickLaunchPreferenceHelper.QuickLaunchSettings.hasPendingResult()) {
            BenchmarkResultEvent.builder().setResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkLevel()).setDetail(String.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings
                    .getGpuScore())).send();
            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearPendingResult();
        }
    }

    private PermissionRequest.Builder buildPermissionRequest() {
        PermissionRequest.Builder permissionBuilder = PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail).setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions());
        // For a deep-link launch, denying the permission finishes the activity. Otherwise the
        // builder gets LauncherActivity as its settings activity.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            permissionBuilder.finishOnDeny();
        } else {
            permissionBuilder.setSettingsActivity(LauncherActivity.class);
        }
        return permissionBuilder;
    }

    @Override
    protected void onStart() {
        if (bypassed) {
            super.onStart();
            return;
        }
        super.onStart();
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationActivity", "onStart");
        // The controller starts before the tracker flushes and submits the session. onStop
        // reverses this with stop, cancel and clear.
        cameraCtrl.start();
        if (appIndexClient != null) {
            appIndexClient.flush();
            appIndexClient.submit(appIndexAction);
        }
    }

    @Override
    protected void onResume() {
        if (bypassed) {
            super.onResume();
            return;
        }

        super.onResume();
        trackLiveCamSource();
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationActivity", "onResume");
        // Clears the paused-page marker that onPause sets, now that this page is in front again.
        Globals.getInstance().setPausedPage((String) null);
        // If the controller is not ready, this returns before resume, openCamera and the status
        // updates.
        if (!cameraCtrl.isReady()) {
            return;
        }
        cameraCtrl.resume();
        // When a benchmark is needed, it is launched instead of opening the camera, and its result
        // comes back to onActivityResult under 999. When the user returns, onResume runs again and
        // opens the camera once isBenchmarkDone reports true.
        if (!launchGpuBenchmarkIfNeeded()) {
            cameraCtrl.openCamera();
        }
        StatusManager.getInstance().setImagePath("cameraView");
        // Image states are kept only while the share page is showing or a BC contest is due; in
        // every other case they are cleared.
        if (!CameraRedirectPageUnit.isSharePageShowing(this) && !EventUnit.shouldShowBcContest(getIntent())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    @Override
    protected void onPause() {
        if (bypassed) {
            super.onPause();
            return;
        }

        VideoConsultationUtility.Logger2.logDebug("VideoConsultationActivity", "onPause");
        // The controller pauses before super.onPause, which is the reverse of onResume, where
        // super runs first.
        cameraCtrl.pause();
        Globals.getInstance().setPausedPage("VIDEO_CONSULTATION_ACTIVITY");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (bypassed) {
            super.onStop();
            return;
        }
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationActivity", "onStop");
        cameraCtrl.stop();
        if (appIndexClient != null) {
            appIndexClient.cancel(appIndexAction);
            appIndexClient.clear();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationActivity", "onDestroy");
        // Runs before the bypass check, so the status key and the live makeup session are reset
        // even when onCreate skipped setup.
        StatusManager.resetKey();
        LiveMakeupDataBuilder.clearSession();

        if (bypassed) {
            super.onDestroy();
            return;
        }

        if (VideoConsultationUtility.isAvailable()) {
            // The finally block removes the holder callback and releases the controller even if
            // leaveMeeting throws. On the early-exit paths both fields are still null, so the null
            // checks skip them.
            try {
                VideoConsultationUtility.getManager().leaveMeeting();
            } finally {
                if (cameraView != null) {
                    cameraView.getHolder().removeCallback(cameraCtrl);
                }
                if (cameraCtrl != null) {
                    cameraCtrl.release();
                    cameraCtrl = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return bypassed ? super.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // CameraCtrl gets the key-up first. Through short-circuit evaluation, super.onKeyUp runs
        // only when CameraCtrl returns false.
        return bypassed ? super.onKeyUp(keyCode, event) : cameraCtrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        if (bypassed) {
            super.handleBackPress();
            return;
        }

        // The default back handling runs only when handleBack returns true; when it returns false,
        // the back press stops here.
        if (cameraCtrl.handleBack()) {
            super.handleBackPress();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.d("VideoConsultationActivity", "NewIntent");
        // super.onNewIntent runs before the bypass check, so a bypassed activity still gets the
        // default handling.
        super.onNewIntent(intent);
        if (bypassed) {
            return;
        }
        // handleNewIntent runs only from the granted callback, so a denied request leaves the old
        // intent and the controller state unchanged.
        final PermissionRequest request = buildPermissionRequest().build();
        request.requestObservable()
                .subscribe(new PermissionRequest.ResultCallback(request) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.onPermissionGranted(VideoConsultationActivity.this, request);
                        handleNewIntent(intent);
                    }
                }, LogErrorConsumer.INSTANCE);
    }

    private void handleNewIntent(Intent intent) {
        // When IGNORE_ON_NEW_INTENT is true, the new intent is dropped. Otherwise it replaces
        // getIntent() and the controller reloads from it.
        if (!intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            setIntent(intent);
            cameraCtrl.reloadFromIntent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bypassed) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.v("VideoConsultationActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // GPU benchmark started from launchGpuBenchmarkIfNeeded()
            case 999:
                // Any benchmark result but RESULT_OK, including a cancel, leaves through the exit listener.
                if (resultCode != RESULT_OK) {
                    this.cameraExitListener.goBackAndFinish();
                }
                return;
            // On RESULT_OK, the activity finishes two seconds later, but only if the HangupFilters
            // check still passes when the runnable runs. Any other result does nothing.
            case 48166:
                if (resultCode == RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (HangupFilters.forActivity(VideoConsultationActivity.this).pass()) {
                                VideoConsultationActivity.this.finish();
                            }
                        }
                    }, 2000L);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private boolean launchGpuBenchmarkIfNeeded() {
        // Returns true only when it starts the benchmark. Request code 999 matches the case in
        // onActivityResult, and TRIGGER_SOURCE is sent as the ordinal int of CAMERA.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone()) {
            return false;
        }

        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }

    /**
     * releaseGuard() runs first. Then, in order: BACK_TARGET_FINISH finishes at once;
     * BACK_TARGET_CLASS starts that class and finishes; if tryReturnBack returns true, it returns
     * without calling finish here. Any other case falls through to the sender reply, or to the
     * launcher when there is no use template, and then finishes.
     */
    private final CameraCtrl.GoBackListener cameraExitListener = new CameraCtrl.GoBackListener() {
        @Override
        public void goBackAndFinish() {
            releaseGuard();
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    finish();
                    return;
                }
                Class<?> backTargetClass = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (backTargetClass != null) {
                    Intent backTargetIntent = new Intent(getApplicationContext(), backTargetClass);
                    startActivity(backTargetIntent);
                    finish();
                    return;
                } else if (ActivityHelper.tryReturnBack(VideoConsultationActivity.this)) {
                    return;
                }
            }
            if (SenderIntentHelper.hasSenderIntent(VideoConsultationActivity.this)) {
                startActivity(SenderIntentHelper.createSenderReply(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getUseTemplate(VideoConsultationActivity.this) == null) {
                Intent intentLauncherActivity = new Intent(getApplicationContext(), LauncherActivity.class);
                startActivity(intentLauncherActivity);
            }
            finish();
        }
    };

    static {
        // Runs once when the class is loaded, before any instance exists, so it takes its context
        // from PfCommon rather than from an activity.
        DeviceCapability.init(PfCommon.getContext(), R.raw.devices_list);
    }
}
