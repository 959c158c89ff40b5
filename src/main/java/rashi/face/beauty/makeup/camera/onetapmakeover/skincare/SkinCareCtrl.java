/*
 * Drives the live skin-analysis camera screen. It opens the legacy Camera on a worker executor,
 * crops each NV21 preview frame to the renderer's aspect ratio and feeds it to the makeup
 * controller, then turns the analysis reports and check results it gets back into score and
 * indicator views. When a complete report arrives in portrait, a three-step countdown triggers an
 * automatic capture. The capture is merged with the last live report and shown in a before/after
 * compare view, from which the user can pick a single score, open the diary (which first saves the
 * images and the record) or switch to the acne camera. The camera opens only while the
 * surfaceReady, screenOn and resumed flags are all true. Those flags are shared between surface
 * callbacks, the screen broadcast receiver, the lifecycle methods and the camera thread, and
 * startCamera and stopCamera are synchronized so an open and a release never interleave.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.GPUImageFilterGroup;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationTracker;

import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.AutoRotationController;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Stopwatch;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.CameraFocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraController;
import com.pf.makeupcam.camera.ShutterSoundPlayer;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.CameraController;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.abtest.ABTestController;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkincarePreviewEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkincareScoreEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneDiagnosticEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSkincareLivecam;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.LiveDemoConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.gpufilter.MakeupFilterFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.EventPreferenceHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.SkinCareTutorialDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.SkinScoreInputDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrandCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CloudBenchmarkUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LastLocationHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.SkinCareCompareView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.TutorialHelper;

import w.Size2;
import ui.dialogs.AlertDialog;

/**
 * Serves as the camera surface's callback, the page view the camera host queries, a listener on
 * both the skin and acne diary stores, and the live analysis result listener. Many of the
 * page-view methods further down are empty or return constants because this screen has no SKU
 * panel, video, flash or progress UI.
 */
public final class SkinCareCtrl implements
        SurfaceHolder.Callback,
        CameraPageView,
        AcneDaily.RecordListener,
        SkinCareDaily.RecordListener,
        SkinCare.ResultListener {
    private static final String TAG = "SkinCareCtrl";
    /**
     * Static, so it is shared by every instance. showPerformanceHint flips it with getAndSet, so
     * the low-frame-rate dialog appears at most once for as long as the class stays loaded;
     * nothing shown here resets it.
     */
    private static final AtomicBoolean performanceHintShown = new AtomicBoolean(false);
    /**
     * Incremented in create to build a distinct registry key per instance. For example, the third
     * created controller registers its brand center under "SkinCareBrandCenter3".
     */
    private static int brandCenterCount;
    /**
     * Cleared the first time a slow frame triggers the hint, so later slow frames do not queue
     * more hint runnables. It is static, so it stays cleared for later instances too.
     */
    private static boolean frameRateHintEnabled = true;

    private final Activity activity;
    private final ActivityLifecycleHost host;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final ExitListener exitListener;
    private ShutterSoundPlayer feedback;
    private final ClickThrottler clickGuard;
    private GPUImageFilterGroup previewFilter;
    /**
     * Main-looper handler whose Handler.Callback is DebugInfoHandler. Posted runnables run
     * normally, while messages built with obtainMessage go to the debug overlay, which ignores
     * them unless live FPS debugging is on.
     */
    private final Handler uiHandler;

    private final LocationTracker locationHelper;
    /**
     * Runs every camera open, close, facing switch and preview restart on the camera executor. It
     * holds this controller only through a weak reference.
     */
    private final CameraWorker cameraWorker;

    /**
     * Set in create and read for the current screen rotation both when the display orientation is
     * configured and on every preview frame in buildFrame.
     */
    private Display display;

    /**
     * Non-null only between a successful Camera.open in startCamera and stopCamera, or until
     * restartPreview fails. The orientation listener, captureWithParameters and the preview
     * callback all treat null as "camera not running".
     */
    private Camera camera;
    private int cameraId;
    /**
     * Set on the UI thread by setAspectRatio from the chosen preview size and reported through
     * isFaceDetected.
     */
    private boolean aspectMatched;
    /**
     * startCamera opens the camera only when screenOn, resumed and surfaceReady are all true.
     * pause clears all three synchronously, so a start task already queued on the executor finds
     * them false and does nothing.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private DetectIndicator lightingIndicator;
    private DetectIndicator faceIndicator;
    private DetectIndicator faceInCircleIndicator;
    /**
     * Written from the filter's onSizeChanged callback and read on the capture executor in
     * analyzeSkin, hence volatile. A capture is cancelled until the filter has reported a positive
     * output size.
     */
    private volatile boolean reportReady;
    private FocusAreaView focusAreaView;
    private CameraFocusController focusController;
    private boolean facingBack = false;
    /**
     * These three preferences are read once, when the controller is constructed, and applied to
     * the makeup controller in applyFilterOnPreview. Changing a preference while this screen is
     * alive has no effect until a new controller is built.
     */
    private final boolean beautyEnabled = PreferenceHelper.isLiveBeautifyEnabled();
    private final boolean vibrateOnCountdown = PreferenceHelper.isCountdownSoundEnabled();
    private final boolean sharpenEnabled = PreferenceHelper.isSharpenEnabled();
    /**
     * Re-read in loadQuickLaunch during create. It gates location tracking in resume and the
     * location snapshot stored when a result is shown.
     */
    private boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();

    private final MakeupCameraController cameraController;

    /**
     * While true, onReport, showReport and onCheckResult drop their updates and the orientation
     * listener ignores changes. startCamera clears it after each successful open.
     */
    private final AtomicBoolean suppressUpdates = new AtomicBoolean(false);

    private View cameraFacingButton;
    private View cameraDailyButton;

    private View cameraBackButton;
    private View skinDetectRegion;
    private View skinScoreRegion;
    private View scorePanel;

    private View cameraHelpButton;
    private View compareButton;
    private View faceCenterRegion;
    private SkinCareCompareView compareView;
    private TextView skinAgeText;
    private TextView faceCenterWarningText;
    private TextView totalScoreText;
    private TextView skinHealthText;
    private TextView countdownText;
    private View skinHealthView;
    private View skinDiaryButton;
    private View acneCamButton;
    private TextView takePhotoText;
    private TextView acneDetectText;
    private TextView skinDiaryText;
    private TextView bottomBarText;

    /**
     * The capture currently on screen. showCaptureResult sets it and processCapture replaces it
     * with a copy whose before image is the analyzed overlay. saveRecord writes its bitmap, report
     * and first face, and destroy recycles its bitmap.
     */
    private LiveMakeupCtrl.CaptureResult captureResult;

    /**
     * Indexed by SkinCareDaily.Score ordinals. findViews fills all five slots from
     * SkinCareDaily.skinCareTabIds in the same order, so scoreItems[Score.SPOT.ordinal()] is the
     * spot tab.
     */
    private final ScoreItemHolder[] scoreItems = new ScoreItemHolder[5];
    private boolean comparing;
    /**
     * Set when resume finds a result still showing, in which case the camera is not started.
     * backToPreview then takes a resume-like path that only blanks the preview instead of calling
     * reopenCamera.
     */
    private boolean pendingResume;
    /**
     * Set in pause and cleared in resume. showReport will not start a countdown while it is set.
     */
    private boolean paused;
    /**
     * Cached from the background diary query in updateDiaryButton, so backToPreview can restore
     * the diary button's visibility without querying again.
     */
    private boolean hasSkinRecords;
    /**
     * Last orientation bucket (0 to 3) accepted by the orientation listener. A new sensor reading
     * only has an effect when its bucket differs from this one.
     */
    private int lastOrientation = -1;
    /**
     * True while the device is held sideways. onReport then clears the live report and
     * onCheckResult resets the indicators, so no score or countdown can come from a landscape
     * frame.
     */
    private final AtomicBoolean landscape = new AtomicBoolean(false);
    private OrientationEventListener orientationListener;
    /**
     * Passed to the diary screen so it opens on the score the user last picked. onScoreItemClick
     * sets it and backToPreview resets it to ALL.
     */
    private SkinCareDaily.Score selectedScore = SkinCareDaily.Score.ALL;
    /**
     * Number of results shown since this controller was created. It is incremented in showResult
     * and attached to the preview analytics events.
     */
    private int captureCount = 0;

    /**
     * Started in resume with the warning text view and stopped in pause.
     */
    private AutoRotationController screenLocker;

    /**
     * True from beginTicking until endTicking or cancelCountdown. Each tick checks it through
     * isSkuMode, and a tick that finds it false falls through to the capture branch instead of
     * counting down.
     */
    private boolean countdownRunning;
    /**
     * Measures how long the user stays on the live screen for the capture event. It is created on
     * the first resume, stopped on pause, resumed on the next resume and restarted from zero by
     * stopTimer after each result.
     */
    private Stopwatch stopwatch;

    /**
     * One-shot listener: whether the account change succeeds or fails, it unregisters itself. On
     * success it saves the current capture and opens the diary with the retake option.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            onSuccess();
        }

        public void onSuccess() {
            // saveRecord opens a busy session and its callbacks touch views, so it is posted to
            // the UI thread instead of running on whatever thread delivers the account event.
            if (SkinCareCtrl.this.activity != null) {
                SkinCareCtrl.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveRecord(true);
                    }
                });

            }

            AccountManager.removeAccountListener(accountListener);
            Log.d(TAG, "SkinCareCtrl onSuccess");
        }

        public void onFail(int errorCode) {
            AccountManager.removeAccountListener(accountListener);
            Log.e(TAG, "SkinCareCtrl onFail");
        }
    };
    /**
     * Screen-on sets both screenOn and surfaceReady, while screen-off clears only screenOn. The
     * camera-button action is also registered, but it matches neither branch and only logs. The
     * receiver is registered in create and unregistered in destroy.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            }
            Log.d("isScreenOn", String.valueOf(screenOn.get()));
        }
    };

    /**
     * Attached to the camera view on the first preview frame and detached in stopCamera. It feeds
     * the debug FPS overlay and decides whether to show the low-performance hint.
     */
    private final FilterRenderer.FrameRateListener frameRateListener = new FilterRenderer.FrameRateListener() {
        private final boolean debugLiveFps = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> frameSubject = PublishSubject.create();
        // throttleLast passes on only the newest sample of each 500 ms window. For example, 30
        // samples arriving within half a second produce a single overlay update with the last
        // value.
        private final Disposable disposable = frameSubject.throttleLast(500L, TimeUnit.MILLISECONDS).subscribe(new Consumer<Float>() {
            @Override
            public void accept(Float frameRate) throws Exception {
                onFrameRateSample(frameRate);
            }
        }, LogErrorConsumer.INSTANCE);

        private void onFrameRateSample(Float fps) throws Exception {
            postFrameRate(fps);
        }

        @Override
        public void onFrameRate(float fps) {
            if (debugLiveFps) {
                frameSubject.onNext(fps);
            }

            // The hint needs fps under 10, a low-end preview choice from configurePreviewSize, no
            // hint already shown and the static flag still set. The flag is cleared before
            // posting, so a burst of slow frames posts only one runnable.
            if (fps < 10 && lowEndDevice && !performanceHintShown.get() && frameRateHintEnabled) {
                frameRateHintEnabled = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SkinCareCtrl.this.showPerformanceHint(true);
                    }
                });
            }
        }
    };

    /**
     * Every preview frame after the first queues a runnable on the GL draw queue that emits into
     * this subject. setupPreview takes only the first emission, so the preview is revealed after a
     * frame has reached the renderer.
     */
    private final PublishSubject<Object> captureSubject = PublishSubject.create();
    /**
     * Holds the setupPreview subscription so pause can dispose it before a frame arrives. It
     * starts as an empty disposable so pause can dispose it before any camera open.
     */
    private Disposable captureDisposable = Disposables.empty();
    /**
     * Null whenever no countdown is running. showReport creates it when a complete report arrives;
     * pause, resetCountdown and an incomplete report cancel it and set it back to null.
     */
    private ShotAndCountdownTimer countdownTimer;
    /**
     * Runs once after each successful camera open and is then reset to a no-op.
     */
    private Runnable pendingAction = Runnables.doNothing();
    /**
     * Copy of the latest portrait live report, or null in landscape. analyzeSkin requires it to be
     * complete, and mergeReport updates it in place from the captured report.
     */
    private SkinCare.SkinAnalysisReport analysisReport;
    /**
     * Installed on the health view and the four score items only while result mode is on, through
     * setResultMode.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onScoreItemClick(v, true);
        }
    };
    /**
     * Bound to the compare button by showCompareView. Each click flips the split view between
     * before and after.
     */
    private final View.OnClickListener compareToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comparing) {
                stopCompare();
            } else {
                startCompare();
            }
        }
    };

    /**
     * Set by configurePreviewSize to true when the chosen preview is 640x480 or the benchmark
     * score is negative. Together with a frame rate under 10 it triggers the performance hint.
     */
    private boolean lowEndDevice;
    /**
     * Set by configurePreviewSize. startCamera reads its size as the fixed preview dimensions that
     * every frame's crop is based on.
     */
    private LiveMakeupBenchmark.ProfileSelection benchmarkResult;
    private SkinCareBrandCenter brandCenter;
    /**
     * Registry key for this instance's brand center. It is passed to the acne camera and diary
     * screens so they can find the same object.
     */
    private String brandCenterKey;

    /**
     * In result mode, back returns to the live preview and restarts the stay-time stopwatch.
     * Otherwise it switches off live tracking and asks the exit listener to leave. startCamera
     * also calls it when the camera cannot be opened.
     */
    private void handleBack() {
        if (isResultShowing()) {
            backToPreview();
            stopTimer();
            SkincarePreviewEvent.operation("back").withPage("cam_preview").send();
            YMKSkincareLivecam.operation("show").send();
        } else {
            YMKSkincareLivecam.operation("back").send();
            YMKSkincareLivecam.setEnabled(false);
            if (exitListener != null)
                exitListener.onExit();
        }
    }

    /**
     * Posted one second after the first preview frame, so live reports start arriving only after
     * that delay. pause removes it and clears the result listener, so a queued run cannot
     * re-register the listener after the camera is stopped.
     */
    private final Runnable startPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            SkinCareCtrl.this.cameraController.getMakeupCtrl().setResultListener(SkinCareCtrl.this);
        }
    };

    /**
     * Builds the camera controller with a subclass that attaches an EffectCallback to every
     * submitted effect future and runs effect tasks by calling configuration.apply on whichever
     * thread executes the callable. It then reads the initial facing, applies test configuration,
     * switches on skin-care mode and resets the beauty registry after applying the toner mode.
     */
    SkinCareCtrl(Activity activity,
                 ActivityLifecycleHost activityHost,
                 View rootView,
                 GPUImageCameraView cameraView,
                 ExitListener exitListener
    ) {
        this.activity = activity;
        this.host = activityHost;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.exitListener = exitListener;
        this.clickGuard = new ClickThrottler();
        // DebugInfoHandler's field initializers call findView, which reads rootView. rootView must
        // therefore be assigned above this line, otherwise the handler would dereference a null
        // root.
        this.uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());
        this.locationHelper = new LocationTracker(activity, null);
        this.cameraWorker = new CameraWorker(this);
        // The CENTER_INSIDE scale type given here applies to the controller. Below, the view's own
        // GPUImage is switched to FIT_XY.
        this.cameraController = new MakeupCameraController(cameraView, MakeupFilterFactory.createMakeupFilter(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> submitEffect(Class<?> targetClass, ApplyEffectCtrl.EffectConfiguration configuration) {
                return FutureUtils.attach(super.submitEffect(targetClass, configuration), new EffectCallback(targetClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectConfiguration> createEffectTask(final ApplyEffectCtrl.EffectConfiguration configuration) {
                return new Callable<ApplyEffectCtrl.EffectConfiguration>() {
                    public ApplyEffectCtrl.EffectConfiguration compute() throws Exception {
                        configuration.apply();
                        return configuration;
                    }

                    @Override
                    public ApplyEffectCtrl.EffectConfiguration call() throws Exception {
                        return compute();
                    }
                };
            }
        };

        Intent intent = this.activity.getIntent();
        // Without the extra the screen starts on the front camera. startCamera later overwrites
        // the flag with the facing of the camera it actually opened.
        facingBack = intent.getBooleanExtra("CAMERA_FACING_BACK", false);
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);

        cameraController.getMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        cameraController.getMakeupCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());

        {
            TestConfigHelper.CameraConfig config = TestConfigHelper.getInstance().getCameraConfig();
            // A missing test camera configuration passes null live-makeup parameters instead of
            // building defaults here.
            cameraController.getMakeupCtrl().setLiveMakeupParams(config != null ? config.toLiveMakeupParams() : null);
            cameraController.getMakeupCtrl().setSkinCareMode(true);
        }

        // The toner mode is applied first, then face reshaper and eye enlarger are zeroed, and
        // finally the current registry is reset.
        cameraController.applyEffect(cameraController.getEffectCtrl().newModeBuilder(BeautyMode.SKIN_TONER).build());
        BeautyRegistry.getCurrent().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        BeautyRegistry.getCurrent().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        BeautyRegistry.getCurrent().reset();
    }

    /**
     * Generic return type with an unchecked cast: a resource id that points at a different view
     * type fails with ClassCastException where the result is assigned, not here.
     */
    private <V extends View> V findView(int resId) {
        return rootView.findViewById(resId);
    }


    @SuppressLint("CheckResult")
    public void create() {
        Log.d(TAG, "Create");

        display = activity.getWindowManager().getDefaultDisplay();
        lastOrientation = display.getRotation() / 90;
        feedback = new ShutterSoundPlayer(activity);

        findViews();
        bindListeners();
        registerScreenReceiver();
        brandCenter = new SkinCareBrandCenter();
        // Subscribing starts the brand center load. Values are ignored and errors are only logged.
        brandCenter.observeLoad().subscribe(Functions.emptyConsumer(), LogErrorConsumer.INSTANCE);
        brandCenterCount++;
        brandCenterKey = "SkinCareBrandCenter" + brandCenterCount;
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        loadQuickLaunch();
        CameraUtils.initialize(activity);

        Log.d(TAG, "setIntentFromCamera to false");
        StatusManager.getInstance().setReady(false);
        StatusManager.getInstance().setDirty(false);
        // The raw Collection cast lets an untyped empty list be passed as the face collection.
        StatusManager.getInstance().setFaces((Collection) Collections.emptyList());
        cameraController.getMakeupCtrl().setFocusController(focusController);

        SkinCareDaily.addRecordListener(this);
        // The refreshes report back through onRecordsChanged and onAcneRecordsChanged, which redo
        // the diary and acne button styling.
        SkinCareDaily.refreshRecords(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.addRecordListener(this);
        AcneDaily.refreshRecords(SkinCareDaily.Period.TITLE_1W, false);

        // First-run tutorial gate: it needs the A/B flag, the stored first-enter flag (default
        // true) and a hangup filter that passes. Detection stays off while the dialog is up.
        // Dismissing it stores the flag and re-enables detection, which is also why
        // applyDefaultSettings checks the same flag.
        if (ABTestController.syncSkinCareIntro() && EventPreferenceHolder.getEventPreferences().getBoolean("FIRST_ENTER_SKIN_CARE", true) && HangupFilters.forActivity(activity).pass()) {
            cameraController.getMakeupCtrl().setDetectionEnabled(false);
            SkinCareTutorialDialog dialog = new SkinCareTutorialDialog(activity);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EventPreferenceHolder.getEventPreferences().putBoolean("FIRST_ENTER_SKIN_CARE", false);
                    cameraController.getMakeupCtrl().setDetectionEnabled(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Loads the focus-area bitmaps; stop releases them again.
     */
    public void start() {
        Log.d(TAG, "Start");
        focusAreaView.loadBitmaps();
    }

    /**
     * Two paths. On the live path it resets countdown and score views, hides the facing button
     * when only one camera exists, marks the screen on, and either starts the camera (surface
     * already there) or blanks the preview until surfaceCreated. On the result path it leaves the
     * camera closed, records pendingResume and redraws the stored report.
     */
    public void resume() {
        Log.d(TAG, "Resume");
        paused = false;
        LiveMakeupCtrl.setFocusMoving(false);
        resumed.set(true);

        if (!isResultShowing()) {
            resetCountdown();
            faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            if (Camera.getNumberOfCameras() == 1)
                cameraFacingButton.setVisibility(View.INVISIBLE);
            // Sets screenOn so startCamera's three-flag check can pass once the surface exists.
            screenOn.set(true);
            if (surfaceReady.get())
                cameraWorker.startCameraAsync();
            else { //清除 last frame
                setPreviewVisible(false);
                cameraView.setVisibility(View.INVISIBLE);
                cameraView.setVisibility(View.VISIBLE);
            }
            faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();

            //Acne & Skincare Diary Tracking
            YMKSkincareLivecam.clearScoreShow();
            YMKSkincareLivecam.operation("show").send();

            //Stay Time Tracking
            if (stopwatch == null) {
                stopwatch = new Stopwatch();
            } else {
                stopwatch.start();
            }
        } else {
            pendingResume = true;
            // captureResult is non-null here, because result mode means showCompareView has
            // already read its before and after bitmaps.
            showReport(captureResult.report, false);
            SkincarePreviewEvent.operation("show").withAcneCamShow(acneCamButton.getVisibility() == View.VISIBLE).withPage("cam_preview").send();
        }
        screenLocker.start(faceCenterWarningText);
        cameraController.getMakeupCtrl().resume();
        // Location is only tracked when quick launch is on; pause turns it off again.
        if (quickLaunch)
            locationHelper.setActive(true);
    }

    /**
     * Teardown order: first stop the sensors and location, drop the delayed result-listener
     * registration and clear the listener, so no report arrives mid-teardown. Then queue the
     * camera stop and clear all three start flags synchronously, so any start already queued on
     * the executor sees them false. Finally cancel the countdown, so a pending tick cannot trigger
     * a capture while paused.
     */
    public void pause() {
        Log.d(TAG, "Pause");
        locationHelper.setActive(false);
        orientationListener.disable();
        screenLocker.stop();

        uiHandler.removeCallbacks(startPreviewRunnable);
        cameraController.getMakeupCtrl().setResultListener((SkinCare.ResultListener) null);

        cameraWorker.stopCameraAsync();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        setPreviewVisible(false);
        LiveMakeupCtrl.stopLive();
        cameraController.getMakeupCtrl().pause();
        // Disposing the first-frame subscription keeps a late emission from revealing the preview
        // after pause.
        captureDisposable.dispose();

        if (stopwatch != null)
            stopwatch.stop();

        paused = true;
        if (countdownTimer != null) {
            countdownTimer.cancelCountdown();
            countdownTimer = null;
        }
    }

    public void stop() {
        Log.d(TAG, "Stop");
        focusAreaView.releaseBitmaps();
    }

    /**
     * Unregisters the account listener and screen receiver, releases the shutter sounds, recycles
     * the captured bitmap and releases the compare view through hideResults, then destroys the
     * makeup controller and leaves both diary stores.
     */
    public void destroy() {
        Log.d(TAG, "Destroy");
        AccountManager.removeAccountListener(accountListener);
        activity.unregisterReceiver(screenReceiver);
        feedback.release();

        if (captureResult != null && captureResult.bitmap != null) {
            Log.d("FABRIC_CANT_DRAW_TAG", "onDestroy - mSkinCareCaptureResult.originalResultImage.recycle()");
            captureResult.bitmap.recycle();
        }
        hideResults();
        cameraController.getMakeupCtrl().destroy();

        SkinCareDaily.removeRecordListener(this);
        AcneDaily.removeRecordListener(this);
    }

    /**
     * The camera key, Enter and any key CameraCtrl counts as a shutter key all count as capture
     * keys.
     */
    public boolean isCaptureKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CAMERA ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                CameraCtrl.isShutterKey(keyCode);
    }

    /**
     * The back key counts as a volume key only while LiveMakeupCtrl.isFocusMoving() is true.
     */
    public boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_CAMERA ||
                (keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isFocusMoving());
    }

    /**
     * @return whether the back key has been consumed
     */
    public boolean handleBackKey() {
        // Always returns true, so the host never runs its own back handling while this screen is
        // active.
        handleBack();
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            cameraWorker.startCameraAsync();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        surfaceReady.set(false);
        cameraWorker.stopCameraAsync();
        setPreviewVisible(false);
    }

    /**
     * Hides the preview through alpha instead of visibility. Changing a SurfaceView's visibility
     * tears down its surface and fires surfaceDestroyed, which this method must not do; resume and
     * backToPreview use that visibility toggle on purpose to drop the last frame.
     */
    private void setPreviewVisible(boolean visible) {
        cameraView.setAlpha(visible ? 1 : 0);
    }

    /**
     * Looks up every view and wires the diary and acne buttons, the score holders and the
     * indicators. It then starts the asynchronous diary, acne and tutorial checks that adjust
     * those views later, and sizes the bottom-bar labels.
     */
    private void findViews() {
        focusAreaView = findView(R.id.focusAreaView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        cameraDailyButton = findView(R.id.cameraDailyButton);
        cameraBackButton = findView(R.id.cameraBackButton);
        skinDetectRegion = findView(R.id.skinDetectRegion);
        skinScoreRegion = findView(R.id.skinScoreRegion);
        scorePanel = findView(R.id.scorePanel);
        // Needs feedback, which create assigns before calling findViews.
        focusController = new CameraFocusController(feedback, focusAreaView);
        compareView = findView(R.id.detail_image);
        skinAgeText = findView(R.id.skinAge);
        faceCenterWarningText = findView(R.id.faceCenterWaringText);
        faceCenterRegion = findView(R.id.faceCenterRegion);
        countdownText = findView(R.id.countdownTextView);
        takePhotoText = findView(R.id.takePhotoText);
        compareButton = findView(R.id.compareButton);
        totalScoreText = findView(R.id.totalScore);
        skinHealthText = findView(R.id.skinHealthText);
        skinHealthView = findView(R.id.skinHealth);
        skinDiaryButton = findView(R.id.skinDiaryBtn);
        skinDiaryButton.setOnClickListener(clickGuard.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkincarePreviewEvent.operation("skin_diary").withPicNum(captureCount).withPage("cam_preview").send();
                // The analytics event is always sent, but the diary only opens from result mode,
                // because saving needs a captured image.
                if (isResultShowing())
                    openDiary();
            }
        }));
        acneCamButton = findView(R.id.dectecAcneBtn);
        acneCamButton.setOnClickListener(clickGuard.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkincarePreviewEvent.operation("acne_cam").withPicNum(captureCount).withPage("cam_preview").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKINCARE_PREVIEW, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKINCARE_PREVIEW, null);
                // The acne camera gets the back-to-makeup flag from this activity's own intent
                // (false when that intent is missing), the brand center key, and this screen's
                // activity as its back target. This activity then finishes.
                Intent i = new Intent(activity, AcneCamActivity.class);
                i.putExtra("SKINCAM_BACK_TO_MAKEUPCAM", activity.getIntent() != null ? activity.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false) : false);
                i.putExtra("BRAND_CENTER_KEY", brandCenterKey);
                i.putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
                activity.startActivity(i);
                activity.finish();
            }
        }));
        // Index i here lines up with SkinCareDaily.Score ordinal i, which is how every later
        // scoreItems[...ordinal()] lookup finds its tab.
        for (int i = 0; i < scoreItems.length; ++i) {
            scoreItems[i] = new ScoreItemHolder(findView(SkinCareDaily.skinCareTabIds[i]));
        }
        // Each indicator pairs an icon panel with its label. onCheckResult drives all three
        // through setState.
        lightingIndicator = new DetectIndicator(R.id.detectLightingPanel, R.id.detectLighting);
        faceIndicator = new DetectIndicator(R.id.detectFacePanel, R.id.detectFace);
        faceInCircleIndicator = new DetectIndicator(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        updateDiaryButton();
        updateAcneStyle();
        setupTutorial();
        acneDetectText = findView(R.id.detectAcneText);
        skinDiaryText = findView(R.id.skinDiaryText);
        bottomBarText = findView(R.id.bottomBarTextSample);
        // The hidden sample label holds the longer of the two bottom-bar strings, so the text size
        // the layout fits to it also works for the shorter one.
        setAnalyzeLabel(bottomBarText);
        bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Copy the sample label's fitted text size to both bottom bar labels once visible
                if (acneCamButton.getVisibility() == View.VISIBLE) {
                    bottomBarText.removeOnLayoutChangeListener(this);
                    float textSize = bottomBarText.getTextSize();
                    acneDetectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    skinDiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        });
    }

    /**
     * Picks whichever of the two localized labels is longer and returns detect_acne on a tie. For
     * example, with lengths of 11 and 12 characters the 12-character string is used.
     */
    public static void setAnalyzeLabel(TextView textView) {
        String detectAcne = PfCommon.getContext().getString(R.string.detect_acne);
        String analyzeSkin = PfCommon.getContext().getString(R.string.analyze_skin);
        textView.setText(detectAcne.length() < analyzeSkin.length() ? analyzeSkin : detectAcne);
    }

    /**
     * 設定 Diary Btn 顯示狀態
     */
    private void updateDiaryButton() {
        // In the background, a signed-out user counts as having no history. Otherwise one week of
        // records is loaded and filtered over three months back from now, and any remaining record
        // counts as history. The button is made INVISIBLE rather than GONE, so the layout keeps
        // its place.
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void aVoid) throws TaskError {
                UserInfo user = AccountManager.getUserInfo();
                boolean hasHistory = false;
                if (user != null) {
                    TreeMap<Date, SkinCareDaily.SkinRecord> records = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, SkinCareDaily.SkinRecord> outRecords = SkinCareDaily.filterRecords(new Date(), records, SkinCareDaily.Period.TITLE_3M, false);
                    hasHistory = outRecords != null && !outRecords.isEmpty();
                }
                return hasHistory;
            }
        }.execute(null).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onResult((Boolean) result);
            }

            protected void onResult(Boolean hasHistory) {
                // Cached so backToPreview can apply the same visibility rule without another
                // query.
                hasSkinRecords = hasHistory;
                cameraDailyButton.setVisibility(hasHistory ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Returns at once when acne detection is unsupported. With acne history it restyles the diary
     * button white with green accents and the acne button filled, and hides the acne red dot.
     * Without history it changes nothing, so there is no path back to the default style.
     */
    private void updateAcneStyle() {
        if (!AcneDaily.isAcneSupported())
            return;
        PromisedTask<Void, Void, Boolean> task = new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void aVoid) throws TaskError {
                boolean hasHistory = false;
                UserInfo user = AccountManager.getUserInfo();
                if (user != null) {
                    TreeMap<Date, AcneDaily.AcneRecord> records = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, AcneDaily.AcneRecord> outRecords = AcneDaily.filterRecords(new Date(), records, SkinCareDaily.Period.TITLE_3M, false);
                    hasHistory = outRecords != null && !outRecords.isEmpty();
                }
                return hasHistory;
            }
        };

        (task.execute(null)).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onResult((Boolean) result);
            }

            protected void onResult(Boolean hasHistory) {
                if (hasHistory) {
                    skinDiaryButton.setBackgroundColor(Color.WHITE);
                    ((ImageView) skinDiaryButton.findViewById(R.id.skinDiaryImg)).setImageResource(R.drawable.ico_skincare_calendar_green);
                    ((TextView) skinDiaryButton.findViewById(R.id.skinDiaryText)).setTextColor(DisplayUtils.getColor(R.color.skin_care_main_style_color));

                    acneCamButton.setBackgroundColor(DisplayUtils.getColor(R.color.skin_care_acne_main_color));
                    ((ImageView) acneCamButton.findViewById(R.id.detectAcneImg)).setImageResource(R.drawable.ico_skincare_camera_wht_l);
                    ((TextView) acneCamButton.findViewById(R.id.detectAcneText)).setTextColor(Color.WHITE);
                    acneCamButton.findViewById(R.id.redDot).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Wires the surface callback, the camera buttons and the orientation listener, and creates the
     * rotation locker. It must run after findViews, because every listener here is attached to a
     * view found there.
     */
    private void bindListeners() {
        //Acne & Skincare Diary Tracking
        YMKSkincareLivecam.setEnabled(true);
        YMKSkincareLivecam.clearScoreShow();

        cameraView.setKeepScreenOn(true);
        // Registers this controller for surfaceCreated and surfaceDestroyed, which drive
        // surfaceReady and the camera start and stop.
        cameraView.getHolder().addCallback(this);
        cameraFacingButton.setOnClickListener(clickGuard.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons stay unclickable during the switch. startCamera re-enables them after
                // the new camera opens, or when a camera is already open.
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    SkinCareCtrl.this.setCameraButtonsEnabled(false);
                    cameraWorker.changeFacingAsync();

                    //Acne & Skincare Diary Tracking
                    YMKSkincareLivecam.operation("change_camera").send();
                }
            }
        }));

        cameraDailyButton.setOnClickListener(clickGuard.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkincarePreviewEvent.operation("see_diary").withPicNum(captureCount).withPage("cam_preview").send();
                // In result mode the diary path saves the capture first. From the live preview it
                // goes straight to the diary with the current score and facing, then finishes this
                // activity.
                if (isResultShowing()) {
                    openDiary();
                } else {
                    ActivityHelper.startSkinCareDiary(activity, SkinCareActivity.class, false, selectedScore, facingBack, brandCenterKey, false);
                    activity.finish();

                    //Acne & Skincare Diary Tracking
                    YMKSkincareLivecam.operation("skin_diary").send();
                    YMKSkincareLivecam.setEnabled(false);
                }
            }
        }));

        cameraBackButton.setOnClickListener(clickGuard.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    handleBack();
                }
            }
        }));

        // Buckets the sensor angle into quarter turns centered on 0, 90, 180 and 270 degrees: 44
        // degrees gives (89%360)/90 = 0, 46 gives 91/90 = 1, and 316 gives (361%360)/90 = 0.
        // Buckets 1 and 3 count as landscape. Only a change of landscape state touches views.
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The angle is meaningless while no camera is open or when the sensor reports it
                // cannot tell, so those readings are ignored.
                if (camera == null || orientation == ORIENTATION_UNKNOWN)
                    return;

                if (!suppressUpdates.get()) {
                    int newOrientation = ((orientation + 45) % 360) / 90;
                    if (newOrientation == lastOrientation)
                        return;

                    lastOrientation = newOrientation;
                    boolean isLandscape = lastOrientation == 1 || lastOrientation == 3;
                    if (isLandscape != landscape.get()) {
                        landscape.set(isLandscape);
                        // Entering landscape clears the scores and shows the landscape warning.
                        // Returning to portrait only flips the flag, and the next portrait report
                        // repaints the views.
                        if (isLandscape) {
                            resetScoreViews();
                            faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_landscape_warning));
                        }
                    }
                }
            }
        };

        screenLocker = new AutoRotationController(activity);
    }

    /**
     * Null views are skipped and a null listener removes the click handler. Each non-null listener
     * is wrapped separately through the shared click throttler.
     */
    private void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                if (listener != null) {
                    view.setOnClickListener(clickGuard.throttleClick(listener));
                } else {
                    view.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Screen on/off changes update the flags startCamera checks. destroy unregisters this
     * receiver.
     */
    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver, screenFilter);
    }

    private void loadQuickLaunch() {
        quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        runGpuBenchmark();
    }

    /**
     * When the cloud benchmark has already been applied, or the camera permission is missing, it
     * only refreshes the low-performance flag. Otherwise a cached cloud result is turned into a
     * local benchmark result, its resolution is stored as the maximum preview size, and the result
     * is marked as applied so the conversion runs once. With no cached result nothing changes.
     */
    private void runGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isCloudBenchmarkApplied() || !PermissionRequest.isGranted(activity, Manifest.permission.CAMERA)) {
            CameraFeatures.updateLowPerformance();
            return;
        }

        CloudBenchmarkUnit.BenchmarkResult cloudBenchmarkResult = CloudBenchmarkUnit.getResult();
        if (cloudBenchmarkResult != null) {
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarkSource(cloudBenchmarkResult.source);
            CloudBenchmarkUnit.ModelPerformance res = cloudBenchmarkResult.model;
            Size2 resolution = new Size2(res.res_width, res.res_height);
            // Pixel count of the benchmarked resolution. For example, 1280x720 gives 921600, which
            // is passed to both profile selections.
            float pixels = resolution.getWidth() * resolution.getHeight();
            // Profile 1 becomes the front camera setting and profile 0 the back camera setting of
            // the stored result.
            LiveMakeupBenchmark.ProfileSelection high = CameraUtils.selectProfile(1, res.fps, pixels);
            LiveMakeupBenchmark.ProfileSelection low = CameraUtils.selectProfile(0, res.fps, pixels);
            GpuBenchmarkActivity.Result result = new GpuBenchmarkActivity.Result.Builder()
                    .screenSize(new android.util.Size(resolution.getWidth(), resolution.getHeight()))
                    .cpuFps(res.cpu_fps)
                    .gpuFps(res.fps)
                    .frontSetting(CameraUtils.getProfileId(high))
                    .backSetting(CameraUtils.getProfileId(low))
                    .build();
            applyBenchmarkResult(result);
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setMaxPreviewSize(resolution);
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setCloudBenchmarkApplied();
        }
    }

    /**
     * Fails at once with IllegalStateException when no camera is open or the live controller
     * refuses the operation. Otherwise it disables the camera buttons and continues to the tagged
     * capture.
     */
    private ListenableFuture<Void> captureWithParameters(final SkinCare.SkinAnalysisParameters parameters, final String tag) {
        if (camera == null || !LiveMakeupCtrl.canOperate(false, true)) {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
        } else {
            setCameraButtonsEnabled(false);
            return captureWithTag(parameters, tag);
        }
    }

    /**
     * Pressed state is cleared when disabling, so a button held down at that moment does not stay
     * highlighted while unclickable.
     */
    private void setCameraButtonsEnabled(boolean enabled) {
        ViewChain buttons = ViewChain.of(new View[]{cameraBackButton, cameraFacingButton});
        if (!enabled)
            buttons.setPressed(false);
        buttons.setClickable(enabled);
    }

    private void setCameraButtonsVisible(boolean visible) {
        if (visible) {
            cameraBackButton.setVisibility(View.VISIBLE);
            cameraFacingButton.setVisibility(View.VISIBLE);
        } else {
            cameraBackButton.setVisibility(View.INVISIBLE);
            cameraFacingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the CameraWorker methods, this runs the stop and the start synchronously on the
     * calling thread, after queuing the view changes to the UI thread. The start still only opens
     * the camera if all three flags are set.
     */
    private void reopenCamera() {
        Log.d(TAG, "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
                setCameraButtonsEnabled(false);
            }
        });

        stopCamera();
        if (cameraController.getMakeupCtrl() != null) {
            LiveMakeupCtrl.stopLive();
        }
        startCamera();
    }

    /**
     * Runs on the camera executor. The camera is stopped here, but the facing flip and the new
     * start are posted to the main thread, so the flip happens after the old camera is released.
     * The start itself is queued back onto the executor.
     */
    private void changeCameraFacing() {
        Log.d(TAG, "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
            }
        });

        stopCamera();
        if (cameraController.getMakeupCtrl() != null) {
            LiveMakeupCtrl.stopLive();
        }
        Globals.post(new Runnable() {
            @Override
            public void run() {
                facingBack = !facingBack;
                cameraWorker.startCameraAsync();
            }
        });
    }

    /**
     * A single OK button returns to the live preview and restarts the stay timer.
     */
    private void showAnalysisWarning() {
        new AlertDialog.StyledBuilder(activity).useDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToPreview();
                        stopTimer();
                    }
                }).setTitleRes(R.string.skin_care_analysis_status_warning).show();
    }

    /**
     * Returns a cancelled future, and re-enables the buttons, until the preview filter has
     * reported a non-zero output size. Otherwise it captures through the live controller. Only
     * when the stored live report and the captured one are both complete is the result shown, and
     * the future completes when that display finishes. Any other capture completes the future
     * normally and shows the analysis warning.
     */
    private ListenableFuture<Void> analyzeSkin(SkinCare.SkinAnalysisParameters parameters) {
        if (!reportReady) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCameraButtonsEnabled(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture<Void> future = SettableFuture.create();
        cameraController.getMakeupCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(LiveMakeupCtrl.CaptureResult result) {
                if (isCompleteReport(analysisReport) && result.reportComplete) {
                    FutureUtils.attach(showCaptureResult(result), new DefaultFutureCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            onCaptureShown((Void) o);
                        }

                        @Override
                        public void cleanup() {
                            // Completing in cleanup means the future settles whether showing the
                            // result succeeds or fails.
                            future.set(null);
                        }

                        public void onCaptureShown(Void unused) {
                        }
                    });
                    return;
                }
                future.set(null);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAnalysisWarning();
                    }
                });
            }

            @Override
            public void onImageReady() {
                // Once the image has been taken, the camera is stopped, so the preview stays on
                // the captured frame behind the result.
                Log.d("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                cameraWorker.stopCameraAsync();
            }
        }, facingBack, true, parameters);
        return future;
    }

    /**
     * Runs through a hangup filter on the UI thread. It merges the live report into the capture,
     * shows the score-input dialog when the test option is on (showing the result once the dialog
     * is dismissed), and completes the returned future after the result is displayed.
     */
    private ListenableFuture<Void> showCaptureResult(final LiveMakeupCtrl.CaptureResult result) {
        final SettableFuture<Void> future = SettableFuture.create();
        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(activity);
        uiHandler.post(HangupFilters.wrapRunnable(filter, new Runnable() {
            @Override
            public void run() {
                captureResult = mergeReport(result);
                if (TestConfigHelper.getInstance().isEnableSkinCareScoreInputDialog()) {
                    SkinScoreInputDialog dialog = new SkinScoreInputDialog(activity, captureResult.report);
                    dialog.setOnDismissListener(HangupFilters.wrapDismissListener(filter, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            showResult();
                        }
                    }));
                    dialog.show();
                } else {
                    showResult();
                }
            }

            private void showResult() {
                if (quickLaunch) {
                    LastLocationHolder.getInstance().updateLocation(locationHelper.getLastLocation());
                }
                // Shows the compare view first, then paints the report with animation and selects
                // all four scores. After that it restarts the stay timer and counts the capture.
                showCompareView(false);
                applyReport(captureResult.report, true);
                ScoreSelection selection = new ScoreSelection(true, true, true, true);
                applyScoreSelection(selection);
                stopTimer();
                captureCount++;
                SkincarePreviewEvent.operation("show").withAcneCamShow(acneCamButton.getVisibility() == View.VISIBLE).withPage("cam_preview").send();
                future.set(null);
            }
        }));
        return future;
    }

    // Keeps the live report's values unless the captured one differs noticeably
    private LiveMakeupCtrl.CaptureResult mergeReport(LiveMakeupCtrl.CaptureResult result) {
        // Mutates the stored live report in place and returns a new CaptureResult around it,
        // marked reportComplete. For example, a live spot of 60 against a captured 72 differs by
        // 12, which is more than 10, so 72 is used; a captured 68 keeps 60. Total score and skin
        // age are only filled in when the live value is 0. Without a live report, the capture is
        // returned unchanged.
        SkinCare.SkinAnalysisReport report = this.analysisReport;
        if (report != null) {
            if (Math.abs(report.spot_report - result.report.spot_report) > 10) {
                report.spot_report = result.report.spot_report;
            }
            if (Math.abs(report.texture_report - result.report.texture_report) > 10) {
                report.texture_report = result.report.texture_report;
            }
            if (Math.abs(report.wrinkle_report - result.report.wrinkle_report) > 10) {
                report.wrinkle_report = result.report.wrinkle_report;
            }
            if (Math.abs(report.dark_circle_report - result.report.dark_circle_report) > 10) {
                report.dark_circle_report = result.report.dark_circle_report;
            }
            if (report.total_score == 0) {
                report.total_score = result.report.total_score;
            }
            if (report.skin_age == 0) {
                report.skin_age = result.report.skin_age;
            }
            return new LiveMakeupCtrl.CaptureResult(result.bitmap, result.afterBitmap, result.beforeBitmap, result.faces, report, true);
        }
        return result;
    }

    /**
     * A value of 0 counts as "not measured". A report with any of its six fields at 0, or a null
     * report, is incomplete and cannot start a countdown or be shown as a result.
     */
    private static boolean isCompleteReport(SkinCare.SkinAnalysisReport report) {
        return report != null && report.skin_age != 0
                && report.total_score != 0
                && report.spot_report != 0
                && report.wrinkle_report != 0
                && report.texture_report != 0
                && report.dark_circle_report != 0;
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public MakeupCameraController getCameraConfig() {
        return cameraController;
    }

    @Override
    public ShoppingCartWidget getCartWidget() {
        return null;
    }

    /**
     * Reports whether the countdown is running, not any SKU state. CountdownTick checks this
     * before each count.
     */
    @Override
    public boolean isSkuMode() {
        return countdownRunning;
    }

    @Override
    public boolean isVideoRecording() {
        return false;
    }

    /**
     * True only when every permission CameraCtrl lists has been granted.
     */
    boolean hasCameraPermission() {
        return PermissionRequest.hasAllPermissions(this.activity, CameraCtrl.getPermissions());
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public final boolean isCameraStarted() {

        return false;
    }

    /**
     * Plays shutter sound 2 and logs the capture tag with the elapsed stay time (0 when no
     * stopwatch exists). It then runs analyzeSkin on the shared executor. setFuture makes the
     * returned future follow analyzeSkin's outcome, including its cancellation.
     */
    private ListenableFuture<Void> captureWithTag(final SkinCare.SkinAnalysisParameters parameters, final String captureTag) {
        feedback.play(2);
        YMKSkincareLivecam.LivecamBuilder builder = YMKSkincareLivecam.operation(captureTag);
        if (stopwatch != null)
            builder.setStaytime(stopwatch.getElapsedMillis()).send();
        else
            builder.setStaytime(0L).send();
        final SettableFuture<Void> future = SettableFuture.create();
        MakeupCameraController.executor.execute(new Runnable() {
            @Override
            public void run() {
                future.setFuture(analyzeSkin(parameters));
            }
        });
        return future;
    }

    /**
     * Runs on the camera view's queue. It resets the live controller, sets intensity 50 and the
     * beautify and sharpen preferences, then builds a new filter group only when none exists or
     * the view currently holds a different filter, so reopening the camera reuses the same group.
     */
    private void applyFilterOnPreview() {
        cameraController.postToView(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "applyOnPreview");
                CLMakeupLiveFilter makeupFilter = cameraController.getMakeupCtrl().getLiveFilter();

                if (LiveDemoConfigHelper.getInstance().hasDemoParams())
                    makeupFilter.setDemoParams(LiveDemoConfigHelper.getInstance().getDemoParams());

                cameraController.getMakeupCtrl().resetState();
                cameraController.getMakeupCtrl().setIntensity(50);
                cameraController.getMakeupCtrl().setBeautifyEnabled(beautyEnabled);
                cameraController.getMakeupCtrl().setEnhanceEnabled(sharpenEnabled);

                if (previewFilter == null || previewFilter != cameraView.getFilter()) {
                    previewFilter = new GPUImageFilterGroup() {
                        @Override
                        public void onSizeChanged(int width, int height) {

                            Log.d(TAG, "onOutputSizeChanged width " + width + " height " + height);
                            super.onSizeChanged(width, height);
                            // A zero width or height leaves analyzeSkin cancelling captures.
                            reportReady = width > 0 && height > 0;
                        }
                    };
                    previewFilter.addFilter(makeupFilter);
                    cameraView.setFilter(previewFilter);
                }
            }
        });
    }

    /**
     * Chooses the preview size through the benchmark from the target aspect ratio, the stored
     * maximum preview size as a pixel budget and a threshold of 15. It sets NV21 output, matches
     * the picture size only when an exact equal size is supported, and prefers auto focus over
     * continuous picture focus. It must run with camera non-null, before startCamera reads
     * benchmarkResult.
     */
    private com.pf.pfcamera.CameraSize configurePreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> rawSizes = parameters.getSupportedPreviewSizes();
        float expectedRatio = QuickLaunchPreferenceHelper.QuickLaunchSettings.getTargetAspectRatio();
        Size2 minResolution = QuickLaunchPreferenceHelper.QuickLaunchSettings.getMaxPreviewSize();
        float expectedMinPixels = minResolution.getWidth() * minResolution.getHeight();
        float threshold = getBenchmarkThreshold();

        benchmarkResult = LiveMakeupBenchmark.chooseSize(rawSizes, expectedRatio, expectedMinPixels, threshold);
        com.pf.pfcamera.CameraSize previewSize = benchmarkResult.size;
        // The live filter's frame size starts at the full preview size. The preview callback
        // updates it when cropping changes the frame dimensions.
        cameraController.getMakeupCtrl().getLiveFilter().setFrameSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        showBenchmarkInfo(benchmarkResult);

        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            if (s.width == previewSize.width && s.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        cameraController.getMakeupCtrl().setCameraSize(previewSize);
        // For example, a chosen 640x480 preview marks the device as low-end regardless of score,
        // as does any negative score.
        lowEndDevice = ((benchmarkResult.size.width == 640 && benchmarkResult.size.height == 480) || benchmarkResult.score < 0);
        return previewSize;
    }

    private float getBenchmarkThreshold() {
        return 15;
    }

    /**
     * Sends five debug messages: the size as "WxH", the estimated FPS score, the bit rate and the
     * stored CPU and GPU benchmarks. The handler drops them unless FPS debugging is on.
     */
    private void showBenchmarkInfo(LiveMakeupBenchmark.ProfileSelection profile) {
        uiHandler.obtainMessage(DebugInfoHandler.HANDLE_PREVIEW_SIZE, profile.size.width + "x" + profile.size.height).sendToTarget();
        uiHandler.obtainMessage(DebugInfoHandler.HANDLE_ESTIMATED_FPS, profile.score).sendToTarget();
        uiHandler.obtainMessage(DebugInfoHandler.HANDLE_VIDEO_BITRATE, profile.videoBitRate).sendToTarget();
        uiHandler.obtainMessage(DebugInfoHandler.HANDLE_CPU_BENCHMARK, QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark()).sendToTarget();
        uiHandler.obtainMessage(DebugInfoHandler.HANDLE_GPU_BENCHMARK, QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark()).sendToTarget();
    }

    @Override
    public boolean isFaceDetected() {
        return aspectMatched;
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public final void setImageUri(Uri uri) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void openSkuItem(SkuUnit2 sku, int position) {
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    @Override
    public void showMessage(String msg) {
    }

    @Override
    public void setPreviewUri(Uri uri) {

    }

    @Override
    public void setProgress(int progress) {

    }

    /**
     * Sets aspectMatched on the UI thread when width over height falls strictly inside the open
     * range. For example, 1280x720 gives about 1.778 and matches, while 640x480 gives about 1.333
     * and does not.
     */
    private void setAspectRatio(final com.pf.pfcamera.CameraSize cameraSize) {
        uiHandler.post(HangupFilters.wrapRunnable(HangupFilters.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> ratioRange = Range.open(1.6777778f, 1.8777778f);
                float ratio = (float) cameraSize.width / cameraSize.height;
                aspectMatched = ratioRange.contains(ratio);
            }
        }));
    }

    /**
     * Called by the live analysis and hopped onto the UI thread. It stores a copy, because
     * mergeReport later changes analysisReport in place and must not touch the analyzer's object.
     * In landscape the stored report is cleared and an empty report is shown, which also cancels
     * any running countdown.
     */
    @Override
    public void onReport(final SkinCare.SkinAnalysisReport report) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (suppressUpdates.get())
                    return;

                if (!landscape.get()) {
                    analysisReport = copyReport(report);
                    showReport(report, true);
                } else {
                    analysisReport = null;
                    showReport((SkinCare.SkinAnalysisReport) null, true);
                }
            }
        });
    }

    /**
     * Copies the six score fields into a fresh report object.
     */
    private SkinCare.SkinAnalysisReport copyReport(final SkinCare.SkinAnalysisReport report) {
        SkinCare.SkinAnalysisReport newReport = new SkinCare.SkinAnalysisReport();
        newReport.wrinkle_report = report.wrinkle_report;
        newReport.spot_report = report.spot_report;
        newReport.texture_report = report.texture_report;
        newReport.dark_circle_report = report.dark_circle_report;
        newReport.total_score = report.total_score;
        newReport.skin_age = report.skin_age;
        return newReport;
    }

    /**
     * Posts again to the UI thread, so it also works when called off it. A complete report with no
     * countdown running, not paused and no result showing starts a three-tick countdown. Any
     * incomplete report cancels a running one, so the face has to stay measurable for the whole
     * countdown.
     */
    private void showReport(final SkinCare.SkinAnalysisReport report, final boolean animated) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (suppressUpdates.get())
                    return;
                if (countdownTimer == null && isCompleteReport(report) && !paused && !isResultShowing()) {
                    countdownTimer = new ShotAndCountdownTimer();
                    countdownTimer.startCountdown(3);
                }
                if (countdownTimer != null && !isCompleteReport(report)) {
                    countdownTimer.cancelCountdown();
                    countdownTimer = null;
                }
                applyReport(report, animated);
            }
        });
    }

    /**
     * Result mode follows completeness, so a complete live report already shows the score region
     * and makes the score views clickable. An incomplete report clears the selection, dims the
     * panel to 40% alpha and zeroes all four scores.
     */
    private void applyReport(final SkinCare.SkinAnalysisReport report, final boolean animated) {
        boolean valid = isCompleteReport(report);
        setResultMode(valid);
        if (valid) {
            scorePanel.setAlpha(1f);
            scorePanel.setActivated(true);
            totalScoreText.setText(String.valueOf(report.total_score));
            skinAgeText.setText(String.valueOf(report.skin_age));
            setScoreValues(animated, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            applyScoreSelection(new ScoreSelection(false, false, false, false));
            scorePanel.setAlpha(0.4f);
            scorePanel.setActivated(false);
            setScoreValues(animated, 0, 0, 0, 0);
        }
    }

    /**
     * Each item is set to activated only when its score is non-zero, so an unmeasured category
     * looks inactive.
     */
    private void setScoreValues(boolean animated, int spot, int wrinkle, int texture, int darkCircle) {
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, animated);
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setActivatedState(spot != 0);

        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkle, animated);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setActivatedState(wrinkle != 0);

        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, animated);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setActivatedState(texture != 0);

        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, animated);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setActivatedState(darkCircle != 0);

    }

    /**
     * Cancels any countdown and resets the score views. The camera buttons are left visible but
     * unclickable until startCamera or setupPreview re-enables them.
     */
    private void resetCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancelCountdown();
            countdownTimer = null;
        }
        setCameraButtonsEnabled(false);
        setCameraButtonsVisible(true);
        resetScoreViews();
    }

    private void resetScoreViews() {
        setScoreValues(true, 0, 0, 0, 0);
        resetIndicators();
        resetScoreItems();
        setResultMode(false);
    }

    /**
     * Leaves result mode: it releases the compare view, resets countdown, selection and
     * orientation tracking, and hides the result-only buttons. It then either blanks the preview,
     * when the page was resumed with a result showing, or reopens the camera synchronously.
     */
    private void backToPreview() {
        hideResults();
        LiveMakeupCtrl.setFocusMoving(false);
        resetCountdown();
        selectedScore = SkinCareDaily.Score.ALL;
        orientationListener.enable();
        cameraDailyButton.setVisibility(hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
        faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
        skinDiaryButton.setVisibility(View.GONE);
        acneCamButton.setVisibility(View.GONE);
        if (pendingResume) {
            pendingResume = false;
            if (Camera.getNumberOfCameras() == 1)
                cameraFacingButton.setVisibility(View.INVISIBLE);
            screenOn.set(true);
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        } else {
            reopenCamera();
        }
    }

    /**
     * Passing false for animated clears the selection without animation.
     */
    private void resetScoreItems() {
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setSelectedAnimated(false, false);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedAnimated(false, false);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedAnimated(false, false);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedAnimated(false, false);

        //unselected state
        for (ScoreItemHolder scoreItem : scoreItems) {
            scoreItem.setActivatedState(true);
        }
    }

    /**
     * State 0 disables each indicator and blanks its label. The null checks cover calls made
     * before findViews has created the indicators.
     */
    private void resetIndicators() {
        if (lightingIndicator != null) {
            lightingIndicator.setState(0);
        }
        if (faceIndicator != null) {
            faceIndicator.setState(0);
        }
        if (faceInCircleIndicator != null) {
            faceInCircleIndicator.setState(0);
        }
    }

    /**
     * Leaving compare mode restores the single-image view and un-highlights the button.
     */
    private void stopCompare() {
        comparing = false;
        compareView.disableSplit();
        compareButton.setActivated(false);
    }

    private void startCompare() {
        comparing = true;
        compareView.enableSplit();
        SkincarePreviewEvent.operation("compare").withPage("cam_preview").send();
        compareButton.setActivated(true);
    }

    /**
     * Maps each raw quality to an indicator state. Lighting: 2 and 3 pass through, others give 1.
     * Frontal: 2 gives 3, others give 1. Area: 3 stays 3, others give 1. Warnings go by priority:
     * lighting first, then face direction, then area. For example, lighting 2, frontal 1 and area
     * 3 give states 2, 1 and 3 and show the frontal-face warning.
     */
    @Override
    public void onCheckResult(final SkinCare.SkinCareCheckResult checkResult) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (suppressUpdates.get())
                    return;

                if (checkResult != null && !landscape.get()) {
                    // Any quality of 0 rejects the frame and clears all indicators
                    boolean rejected = false;
                    int lightState;
                    switch (checkResult.m_lighting_quality) {
                        case 0:
                            rejected = true;
                            lightState = 0;
                            break;
                        case 2:
                            lightState = 2;
                            break;
                        case 3:
                            lightState = 3;
                            break;
                        default:
                            lightState = 1;
                            break;
                    }

                    int faceDir;
                    switch (checkResult.m_face_frontal_quality) {
                        case 0:
                            rejected = true;
                            faceDir = 0;
                            break;
                        case 2:
                            faceDir = 3;
                            break;
                        default:
                            faceDir = 1;
                            break;
                    }

                    int faceCenter;
                    switch (checkResult.m_face_area_quality) {
                        case 0:
                            rejected = true;
                            faceCenter = 0;
                            break;
                        case 3:
                            faceCenter = 3;
                            break;
                        default:
                            faceCenter = 1;
                            break;
                    }
                    lightingIndicator.setState(rejected ? 0 : lightState);
                    faceIndicator.setState(rejected ? 0 : faceDir);
                    faceInCircleIndicator.setState(rejected ? 0 : faceCenter);
                    // A face detected with no rejected quality is needed for a specific warning.
                    // Otherwise the generic keep-inside-the-circle text is shown.
                    if (checkResult.m_is_face_detected && !rejected) {
                        if (1 == lightState) {
                            faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_light_warning));
                        } else if (1 == faceDir) {
                            faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_frontal_face_warning));
                        } else if (1 == faceCenter) {
                            // Area state 1 covers every raw value except 0 and 3. A raw 1 shows
                            // the too-far warning; for example, a raw 2 shows the
                            // keep-inside-the-circle text instead.
                            if (checkResult.m_face_area_quality != 1) {
                                faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                            } else {
                                faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_too_far_away));
                            }
                        } else {
                            faceCenterWarningText.setText("");
                        }
                    } else {
                        faceCenterWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                    }
                } else
                    resetIndicators();
            }
        });
    }

    /**
     * Pressed state is cleared when disabling, so a held score item does not stay highlighted
     * while it cannot be clicked.
     */
    private void setScoreItemsEnabled(boolean enabled) {
        ViewChain items = ViewChain.of(new View[]{scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getRootView(),
                scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getRootView(),
                scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getRootView(),
                scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getRootView()});
        if (!enabled)
            items.setPressed(false);
        items.setClickable(enabled);
    }

    /**
     * Ignores a tap on the already selected item and disables all items until the re-analysis
     * shows its result. Views are matched by identity against the holders' root views, so the
     * health view (or any other view) falls into the select-all branch, which has no analytics tag
     * outside result mode.
     */
    private void onScoreItemClick(View view, boolean animated) {
        if (view.isSelected())
            return; //already selected
        setScoreItemsEnabled(false);

        String tag;
        SkinCare.SkinAnalysisParameters parameters;
        ScoreSelection selection;
        if (view == scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getRootView()) {
            selection = new ScoreSelection(true, false, false, false);
            parameters = buildParameters(selection);
            selectedScore = SkinCareDaily.Score.WRINKLE;
            tag = "wrinkle";
        } else if (view == scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getRootView()) {
            selection = new ScoreSelection(false, true, false, false);
            parameters = buildParameters(selection);
            selectedScore = SkinCareDaily.Score.SPOT;
            tag = "spot";
        } else if (view == scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getRootView()) {
            selection = new ScoreSelection(false, false, true, false);
            parameters = buildParameters(selection);
            selectedScore = SkinCareDaily.Score.TEXTURE;
            tag = "texture";
        } else if (view == scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getRootView()) {
            selection = new ScoreSelection(false, false, false, true);
            parameters = buildParameters(selection);
            selectedScore = SkinCareDaily.Score.DARK_CIRCLE;
            tag = "dark_circle";
        } else { // all
            selection = new ScoreSelection(true, true, true, true);
            parameters = buildParameters(selection);
            selectedScore = SkinCareDaily.Score.ALL;
            tag = isResultShowing() ? "all" : null;
        }

        applyScoreCapture(parameters, tag, selection, animated);
    }

    /**
     * Does nothing outside result mode. In result mode it updates the selection, logs the tag and
     * re-analyzes the stored capture with only the chosen overlays. The animated flag is forwarded
     * as processCapture's third argument.
     */
    private void applyScoreCapture(final SkinCare.SkinAnalysisParameters parameters, String captureTag, final ScoreSelection selection, final boolean animated) {
        if (isResultShowing()) {
            applyScoreSelection(selection);
            SkincarePreviewEvent.operation(captureTag).withAcneCamShow(acneCamButton.getVisibility() == View.VISIBLE).withPage("cam_preview").send();
            processCapture(parameters, captureResult, animated);
        }
    }

    private void openDiary() {
        saveRecord(false);
    }

    /**
     * All paths come from one timestamp, and a busy session opens after 500 ms. In the background
     * it writes the original JPEG and then the face thumbnail, deleting the original if the
     * thumbnail fails, and saves the record only when both files are written. On completion it
     * opens the diary and finishes this activity; on error it shows a toast and re-enables the
     * score items.
     */
    private void saveRecord(final boolean showRetake) {
        final Date now = new Date();
        String dataStamp = SkinCareDaily.formatFileTimestamp(now);
        final String originalPath = SkinCareDaily.getOriginalPath(dataStamp);
        final String avatarPath = SkinCareDaily.getThumbnailPath(dataStamp);

        final BusySession busy = host.openSession(500L, 0);

        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void aVoid) throws TaskError {
                if (saveImages())
                    saveSkinRecord();
                return null;
            }

            private boolean saveImages() {
                File originalFile = new File(originalPath);
                // Returns false, so no record is saved, when the folder is missing and cannot be
                // created.
                if (!originalFile.getParentFile().exists() && !originalFile.getParentFile().mkdirs()) {
                    return false;
                }

                Bitmaps.BitmapCodec.JPEG_90.writeToFile(captureResult.bitmap, originalFile);

                Bitmap avatarBitmap = null;
                try {
                    // Crops around the first detected face. An empty face list throws here and is
                    // caught below, which deletes the original and skips the record.
                    avatarBitmap = SkinCareDaily.cropFaceBitmap(captureResult.bitmap, new FaceRect(captureResult.faces.get(0).faceRect));
                    File file = new File(avatarPath);
                    Bitmaps.BitmapCodec.JPEG_90.writeToFile(avatarBitmap, file);
                } catch (Exception e) {
                    originalFile.delete();
                    e.printStackTrace();
                    return false;
                } finally {
                    if (avatarBitmap != null) {
                        avatarBitmap.recycle();
                    }
                }
                return true;
            }

            private void saveSkinRecord() {
                SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
                record.date = now;
                record.originalUrl = Uri.fromFile(new File(originalPath));
                record.avatarUrl = Uri.fromFile(new File(avatarPath));
                record.spot = captureResult.report.spot_report;
                record.texture = captureResult.report.texture_report;
                record.wrinkle = captureResult.report.wrinkle_report;
                record.darkCircle = captureResult.report.dark_circle_report;
                record.totalScore = captureResult.report.total_score;
                record.skinAge = captureResult.report.skin_age;
                record.time = now;
                record.deviceInfo = new SkinCareDaily.DeviceInfo();
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();

                SkinCareDaily.saveRecord(record);

                //Acne & Skincare Diary Tracking
                new SkincareScoreEvent(record.skinAge, record.totalScore, record.spot, record.wrinkle, record.texture, record.darkCircle).send();
            }

        }.execute(null).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onSaved((Void) result);
            }

            protected void onSaved(Void result) {
                YMKSkincareLivecam.setEnabled(false);
                closeBusy();
                String backTargetKey = activity.getResources().getString(R.string.BACK_TARGET_CLASS);
                Class classIntent = (Class) activity.getIntent().getSerializableExtra(backTargetKey);
                // The extra is used as the diary's back target only when it is AcneCamActivity or
                // SkinCareActivity. For example, an extra of AcneCamActivity keeps
                // AcneCamActivity, while a missing extra or any other class falls back to
                // SkinCareActivity.
                boolean isFromAcne = !(classIntent == null || !classIntent.equals(AcneCamActivity.class) && !classIntent.equals(SkinCareActivity.class));
                Class<?> cls = isFromAcne ? classIntent : SkinCareActivity.class;
                ActivityHelper.startSkinCareDiary(activity, cls, showRetake, selectedScore, facingBack, brandCenterKey, false);
                activity.finish();

            }

            @Override
            protected void onError(int errorMsgID) {
                super.onError(errorMsgID);
                Toasts.showResource(R.string.more_error);
                closeBusy();
            }

            private void closeBusy() {
                busy.close();
                setScoreItemsEnabled(true);
            }
        });
    }

    /**
     * Builds non-live analysis parameters with only the selected overlays enabled.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(ScoreSelection selection) {
        return SkinCare.SkinAnalysisParameters.createDefault()
                .setLiveMode(false)
                .setShowWrinkle(selection.wrinkle)
                .setShowSpot(selection.spot)
                .setShowTexture(selection.texture)
                .setShowDarkCircle(selection.darkCircle);
    }

    /**
     * When all four are selected, no single item is highlighted: the health view takes the
     * selection and the score texts lose their shadow. Otherwise the chosen items are highlighted
     * and both texts get a black shadow with radius 2 and offset 1,1. For example, wrinkle alone
     * highlights only the wrinkle item.
     */
    private void applyScoreSelection(ScoreSelection selection) {
        final boolean allSelected = selection.wrinkle && selection.spot && selection.texture && selection.darkCircle;
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setSelectedAnimated(selection.spot && !allSelected, true);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedAnimated(selection.wrinkle && !allSelected, true);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedAnimated(selection.texture && !allSelected, true);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedAnimated(selection.darkCircle && !allSelected, true);
        skinHealthView.setSelected(allSelected);

        if (allSelected) {
            skinHealthText.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            totalScoreText.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        } else {
            float radius = 2f;
            float dx = 1f;
            float dy = 1f;
            int color = Color.BLACK;
            skinHealthText.setShadowLayer(radius, dx, dy, color);
            totalScoreText.setShadowLayer(radius, dx, dy, color);
        }
    }

    /**
     * Result mode shows the score region and hides the detection region and face circle. It
     * installs the item click listener on the health view and the four scores, or removes it when
     * leaving result mode.
     */
    private void setResultMode(final boolean resultMode) {
        skinDetectRegion.setVisibility(resultMode ? View.GONE : View.VISIBLE);
        skinScoreRegion.setVisibility(resultMode ? View.VISIBLE : View.GONE);
        setClickListeners(resultMode ? itemClickListener : null,
                skinHealthView,
                scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getRootView(),
                scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getRootView(),
                scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getRootView(),
                scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getRootView());
        setFaceCenterVisible(!resultMode);
        YMKSkincareLivecam.enableScoreShow(resultMode); //Diary
    }

    private void setFaceCenterVisible(boolean visible) {
        faceCenterRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Compare-view visibility is the one test for result mode everywhere in this class.
     * showCompareView sets it visible and hideResults sets it gone.
     */
    private boolean isResultShowing() {
        return compareView.getVisibility() == View.VISIBLE;
    }

    /**
     * In the background, reads every pixel of the captured bitmap into an int array and runs the
     * analysis with the chosen overlays. A 1280x720 capture, for example, needs 921,600 ints.
     * Missing parameters, result, faces or bitmap give a null image, which leaves captureResult
     * unchanged. Success or failure both close the busy session, leave compare mode and show the
     * compare view again.
     */
    private void processCapture(final SkinCare.SkinAnalysisParameters parameters, final LiveMakeupCtrl.CaptureResult result, final boolean showRetake) {
        final BusySession busy = host.openSession(500L, 0);
        @SuppressWarnings("unchecked") PromisedTask<Void, Void, Bitmap> task = new PromisedTask() {
            @Override
            protected Object run(Object o) throws TaskError {
                return createResultImage((Void) o);
            }

            @Override
            protected void deliverResult(Object o) {
                applyResultImage((Bitmap) o);
            }

            protected Bitmap createResultImage(Void any) {
                if (parameters == null || result == null || CollectionUtils.isEmpty(result.faces) || result.bitmap == null) {
                    return null;
                }
                int w = result.bitmap.getWidth();
                int h = result.bitmap.getHeight();
                int[] data = new int[w * h];
                result.bitmap.getPixels(data, 0, w, 0, 0, w, h);
                return cameraController.getMakeupCtrl().analyzeSkin(w, h, parameters, data);
            }

            protected void applyResultImage(Bitmap bitmap) {
                if (bitmap != null) {
                    // The analyzed overlay image takes the before-bitmap slot, which is what the
                    // compare view shows as its before side.
                    captureResult = new LiveMakeupCtrl.CaptureResult(
                            result.bitmap,
                            result.afterBitmap,
                            bitmap,
                            result.faces,
                            result.report,
                            result.reportComplete
                    );
                }
                done();
            }

            @Override
            protected void onError(TaskError error) {
                super.onError(error);

                done();
            }

            private void done() {
                busy.close();
                stopCompare();
                showCompareView(showRetake);
            }
        };
        task.execute(null);
    }

    /**
     * Releases the compare view's images, shows the face circle, resumes the live controller and
     * turns live tracking back on.
     */
    private void hideResults() {
        stopCompare();
        compareView.setVisibility(View.GONE);
        compareView.release();
        compareButton.setVisibility(View.GONE);
        setFaceCenterVisible(true);
        cameraController.getMakeupCtrl().resume();
        YMKSkincareLivecam.setEnabled(true); //Acne & Skincare Diary Tracking
    }

    /**
     * Disables orientation tracking, loads the before and after images and shows them. It keeps
     * the back button clickable, hides the facing and daily buttons, and stops live reports by
     * clearing the result listener. The diary button is shown, and the acne button only where acne
     * detection is supported.
     */
    private void showCompareView(boolean showRetake) {
        orientationListener.disable();
        compareView.initialize();
        compareView.setBeforeImage(captureResult.beforeBitmap);
        compareView.setAfterImage(captureResult.afterBitmap);
        compareView.setVisibility(View.VISIBLE);
        cameraBackButton.setClickable(true);
        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setVisibility(View.GONE);
        compareButton.setOnClickListener(compareToggleListener);
        cameraDailyButton.setVisibility(View.GONE);
        cameraController.getMakeupCtrl().setResultListener((SkinCare.ResultListener) null);
        setScoreItemsEnabled(true);
        setFaceCenterVisible(false);
        LiveMakeupCtrl.setFocusMoving(false);

        //Acne & Skincare Diary Tracking
        YMKSkincareLivecam.setEnabled(false);
        skinDiaryButton.setVisibility(View.VISIBLE);
        acneCamButton.setVisibility(AcneDaily.isAcneSupported() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {

    }

    @Override
    public void setFlashEnabled(boolean enabled) {

    }

    @Override
    public void setTabIndex(int index) {
    }

    /**
     * stopCamera posts -1 through this to mark the preview as stopped on the overlay.
     */
    private void postFrameRate(final float frameRate) {
        uiHandler.obtainMessage(DebugInfoHandler.HANDLE_FPS, frameRate).sendToTarget();
    }

    /**
     * Synchronized with stopCamera, so on any thread an open and a release never overlap. It opens
     * only when no camera exists and all three flags are set. On success it configures size,
     * orientation and focus, installs the frame callback, hands the camera to the live controller
     * and schedules the preview start. When a camera is already open it only re-enables the
     * buttons.
     */
    private synchronized void startCamera() {
        final boolean canUseCamera = surfaceReady.get() && screenOn.get() && resumed.get();
        if (camera == null && canUseCamera) {
            Log.d(TAG, "startCamera");
            try {
                cameraId = CameraUtils.getCameraId(facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
                try {
                    camera = Camera.open(cameraId);
                } catch (Exception ex) {
                    // Any partly opened camera is released before giving up. The failure path then
                    // shows the permission toast and runs the back handling.
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception e) {
                        }
                    }
                    camera = null;
                    if (!PackageUtils.isPackageInstalled(Globals.getInstance(), "com.huawei.pmplus") && !PackageUtils.isPackageInstalled(Globals.getInstance(), "com.lbe.security.miui")
                            && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toasts.showResource((R.string.camera_permission_warning_message));
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toasts.showResource(R.string.camera_permission_warning_message);
                            }
                        });
                    }

                    handleBack();
                    return;
                }
                suppressUpdates.set(false);

                // configurePreviewSize has to run first: it sets benchmarkResult, which the
                // preview callback below reads for its fixed dimensions.
                setAspectRatio(configurePreviewSize());
                // Re-derived from the camera actually opened, since the requested facing may not
                // have been available.
                this.facingBack = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;

                Log.d("FacingBack", String.valueOf(facingBack));

                // Re-read after configurePreviewSize has already applied its own parameters, so
                // the focus change below builds on them.
                Camera.Parameters parameters = camera.getParameters();

                setDisplayOrientation();

                if (LiveDemoConfigHelper.getInstance().isContinuousFocus()) {
                    if (CameraUtils.supportsContinuousPictureFocus(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        // The focus-move callback is only installed for the back camera. It drives
                        // LiveMakeupCtrl's focus-moving flag, which isVolumeKey reads for the back
                        // key.
                        if (facingBack)
                            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.d("onAutoFocusMoving", String.valueOf(start));
                                    if (start) {
                                        LiveMakeupCtrl.setFocusMoving(true);
                                    } else {
                                        LiveMakeupCtrl.setFocusMoving(false);
                                    }
                                }
                            });
                    } else if (CameraUtils.supportsAutoFocus(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                camera.setParameters(parameters);

                // Fixed for this camera session. Every frame is cropped from these dimensions,
                // whatever the renderer size is.
                final int previewWidth = benchmarkResult.size.width;
                final int previewHeight = benchmarkResult.size.height;
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean firstFrame = true;
                    private final com.pf.common.debug.Stopwatch cropProfiler = com.pf.common.debug.Stopwatch.start(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
                    private int frameWidth = previewWidth, frameHeight = previewHeight;
                    // Emits itself into captureSubject when the GL thread runs it, which tells
                    // setupPreview that a frame has been drawn.
                    private final Runnable resetTask = new Runnable() {
                        @Override
                        public void run() {
                            captureSubject.onNext(this);
                        }
                    };

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data == null)
                            return;

                        try {
                            // The first frame attaches the frame-rate listener and schedules the
                            // result listener for one second later. Later frames queue resetTask
                            // on the draw queue instead.
                            if (firstFrame) {
                                cameraView.setRenderFrameRateListener(frameRateListener);
                                uiHandler.postDelayed(startPreviewRunnable, 1000);
                            } else {
                                cameraController.getCameraView().getGPUImage().runOnDraw(resetTask);
                            }

                            // The renderer size is re-read on every frame, so a layout change
                            // takes effect in the crop on the next frame.
                            int frameW = cameraView.getGPUImage().getRenderer().getFrameWidth();
                            int frameH = cameraView.getGPUImage().getRenderer().getFrameHeight();

                            LiveMakeupCtrl.FrameData fd;
                            // A buffer too small for the expected dimensions is logged with every
                            // size involved, and the frame is dropped.
                            try {
                                fd = buildFrame(data, previewWidth, previewHeight, frameW, frameH);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Camera.Size size = camera.getParameters().getPreviewSize();
                                Log.wtf(TAG, String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                        data.length, previewWidth, previewHeight, frameW, frameH, size.width, size.height), e);
                                return;
                            }

                            // The tracked size starts at the full preview size. When cropping
                            // changes it, the live controller and filter are updated before the
                            // frame is passed on.
                            if (fd.width != frameWidth || fd.height != frameHeight) {
                                frameWidth = fd.width;
                                frameHeight = fd.height;
                                if (SkinCareCtrl.this.camera != null) {
                                    cameraController.getMakeupCtrl().setPreviewSize(SkinCareCtrl.this.camera.new Size(frameWidth, frameHeight));
                                }
                                cameraController.getMakeupCtrl().getLiveFilter().setFrameSize(frameWidth, frameHeight);
                            }
                            cameraController.getMakeupCtrl().onFrame(fd);
                        } finally {
                            // Runs even when the frame is dropped above, so only the very first
                            // callback is treated as the first frame.
                            firstFrame = false;
                        }
                    }

                    // Rounds down to a multiple of 16, for example 1085 to 1072 and 1200 stays
                    // 1200.
                    private int alignTo16(int value) {
                        return value - value % 16;
                    }

                    // Returns the frame uncropped when the camera info cannot be read or the
                    // aspect ratios already match. Otherwise it crops the NV21 buffer in place so
                    // that height over width equals the rotated renderer's width over height.
                    private LiveMakeupCtrl.FrameData buildFrame(byte[] data, int previewW, int previewH, int frameW, int frameH) {
                        LiveMakeupCtrl.FrameData fd = new LiveMakeupCtrl.FrameData();
                        fd.data = data;
                        fd.width = previewW;
                        fd.height = previewH;
                        fd.isFirstFrame = firstFrame;

                        Camera.CameraInfo camInfo;
                        try {
                            camInfo = CameraUtils.getCameraInfo(cameraId);
                        } catch (Exception ex) {
                            Log.e(TAG, "onApplyOnPreview", ex);
                            return fd;
                        }

                        int degrees = 0;
                        switch (display.getRotation()) {
                            case Surface.ROTATION_0:
                                degrees = 0;
                                break;
                            case Surface.ROTATION_90:
                                degrees = 90;
                                break;
                            case Surface.ROTATION_180:
                                degrees = 180;
                                break;
                            case Surface.ROTATION_270:
                                degrees = 270;
                                break;
                        }

                        final Rotation rotation;
                        // The front camera is mirrored, so its angle is added and then negated.
                        // For example, front with sensor 270 and display 0 gives 270, then
                        // (360-270)%360 = 90. Back with sensor 90 and display 90 gives
                        // (90-90+360)%360 = 0.
                        if (!facingBack) {
                            degrees = (camInfo.orientation + degrees) % 360;
                            degrees = (360 - degrees) % 360;
                        } else {
                            degrees = (camInfo.orientation - degrees + 360) % 360;
                        }
                        switch (degrees) {
                            case 90:
                                rotation = Rotation.ROTATION_90;
                                break;
                            case 180:
                                rotation = Rotation.ROTATION_180;
                                break;
                            case 270:
                                rotation = Rotation.ROTATION_270;
                                break;
                            default:
                                rotation = Rotation.NORMAL;
                                break;
                        }

                        // For 90 and 270 the renderer dimensions are used as they are; otherwise
                        // they are swapped, so the ratio below is always compared in the camera
                        // buffer's orientation.
                        int w = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270 ? frameW : frameH;
                        int h = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270 ? frameH : frameW;

                        // For example, a 1280x720 preview gives pr 0.5625. Against fr 0.5 the
                        // ratio is 1.125, so the crop keeps rows: size alignTo16(640) = 640,
                        // offset (720-640)/2 = 40, giving 1280x640. Against fr 0.6 the ratio is
                        // 0.9375, so the crop keeps columns: size 1200, offset 40, giving
                        // 1200x720.
                        float pr = (float) previewH / previewW;
                        float fr = (float) w / h;
                        if (pr != fr) {
                            //Keep aspect ratio during rotation
                            float diff = pr / fr;
                            if (diff >= 1f) {
                                //crop preview horizontally
                                int size = alignTo16((int) (previewW * fr));
                                int movement = (previewH - size) / 2;
                                Rect newRect = new Rect(0, movement, previewW, size + movement);
                                com.pf.common.debug.Stopwatch.Split t = cropProfiler.start();
                                // The crop is done in place on the camera's byte array. fd.data keeps
                                // the same array; only the width and height reported for it
                                // change.
                                CameraUtils.cropNV21(data, previewW, previewH, newRect);
                                t.close();
                                fd.data = data;
                                fd.width = newRect.width();
                                fd.height = newRect.height();
                            } else {
                                //crop preview vertically
                                int size = alignTo16((int) (previewH / fr));
                                int movement = (previewW - size) / 2;
                                Rect newRect = new Rect(movement, 0, size + movement, previewH);
                                com.pf.common.debug.Stopwatch.Split t = cropProfiler.start();
                                CameraUtils.cropNV21(data, previewW, previewH, newRect);
                                t.close();
                                fd.data = data;
                                fd.width = newRect.width();
                                fd.height = newRect.height();
                            }
                        }
                        return fd;
                    }
                });

                // The camera goes to the live controller before setupPreview is posted, so the
                // filter and the preview start that setupPreview triggers find it already set.
                cameraController.getMakeupCtrl().setCamera(camera, cameraId);
                setupPreview();
                pendingAction.run();
                pendingAction = Runnables.doNothing();
            } catch (Exception ex) {
                Log.d(TAG, "startCamera", ex);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasts.showResource(R.string.launcherNoCameraAvailable);
                        handleBack();
                    }
                });
            }
        } else if (camera != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCameraButtonsEnabled(true);
                }
            });
    }

    /**
     * On the UI thread it relayouts the view, binds focus, installs the filter, re-enables the
     * buttons and subscribes for the first drawn frame. It hides the preview until then and queues
     * startPreview on the camera executor last.
     */
    private void setupPreview() {
        uiHandler.post(new Runnable() {

            private void subscribeCapture() {
                // take(1) reacts only to the first drawn frame after this subscription. It reveals
                // the preview and then posts the default detection settings. An error also reveals
                // the preview, so it cannot stay hidden.
                SkinCareCtrl.this.captureDisposable = SkinCareCtrl.this.captureSubject.take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object result) {
                        setPreviewVisible(true);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyDefaultSettings();
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        onError(e);
                    }

                    public void onError(Throwable e) {
                        setPreviewVisible(true);
                    }
                });
            }

            // The preview ends up hidden after this pair of calls, so nothing shows until the
            // first drawn frame reveals it.
            private void resetCaptureState() {
                setPreviewVisible(true);
                setPreviewVisible(false);
            }

            @Override
            public void run() {
                try {
                    cameraView.requestLayout();
                    bindFocusController();
                    applyFilterOnPreview();
                    setCameraButtonsEnabled(true);
                    subscribeCapture();
                    resetCaptureState();
                    // A startPreview failure releases the camera and sets the field to null
                    // without telling the UI.
                    cameraWorker.restartPreview();
                } catch (Exception ex) {
                    Log.e(TAG, "setupCameraParameters", ex);
                }
            }
        });
    }

    /**
     * Enables all four detection flags with threshold 50. Detection itself is only switched on
     * when the intro has been seen or the A/B flag skips it; otherwise dismissing the tutorial
     * turns it on.
     */
    private void applyDefaultSettings() {
        cameraController.getMakeupCtrl().setDetectionFlags(true, true, true, true);
        cameraController.getMakeupCtrl().setSkinCareThreshold(50);

        final boolean haveSeenFeatureIntro = !EventPreferenceHolder.getEventPreferences().
                getBoolean("FIRST_ENTER_SKIN_CARE", true);

        if (haveSeenFeatureIntro || !ABTestController.syncSkinCareIntro())
            cameraController.getMakeupCtrl().setDetectionEnabled(true);
    }

    /**
     * Maps the display rotation and camera id to the preview rotation; it does nothing when no
     * camera is open.
     */
    private void setDisplayOrientation() {
        if (camera != null) {
            int orientation = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(orientation);
        }
    }

    /**
     * Gives the focus controller the current camera and facing. It must run after every open,
     * because stopCamera leaves the controller holding the released camera.
     */
    private void bindFocusController() {
        if (focusController != null) {
            focusController.setCamera(camera);
            focusController.setFacingBack(facingBack);

        }
    }

    /**
     * Returns at once when nothing is open. It detaches the FPS listener, tells the live
     * controller the camera is released before releasing it, logs instead of throwing if stopping
     * or releasing fails, and always clears the field.
     */
    synchronized void stopCamera() {
        if (camera == null)
            return;
        Log.d(TAG, "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        postFrameRate(-1);

        try {
            camera.stopPreview();
        } catch (Exception ex) {
            Log.e(TAG, "stopCamera", ex);
        }

        cameraController.getMakeupCtrl().onCameraReleased();

        try {
            camera.release();
        } catch (Exception ex) {
            Log.e(TAG, "stopCamera", ex);
        }
        camera = null;
    }


    /**
     * Shows the dialog only if the device is flagged low-performance or force is set, and the user
     * has not opted out. getAndSet makes the first caller win. The opt-out is stored only when the
     * checkbox is checked as the dialog's button is pressed.
     */
    private void showPerformanceHint(boolean force) {
        synchronized (this) {
            boolean hideNotice = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
            if ((CameraFeatures.isLowPerformance() || force) && !hideNotice) {
                if (performanceHintShown.getAndSet(true)) {
                    return;
                }
                AlertDialog.StyledBuilder builder = new AlertDialog.StyledBuilder(activity);
                builder.useCheckboxStyle()
                        .setTitleRes(R.string.camera_live_makeup_warning_message)
                        .setTextRes(R.string.Message_Dialog_Do_not_ask_me_agian)
                        .setPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckBoxClickListener() {
                            @Override
                            public void onCheckedChanged(DialogInterface dialog, int which, boolean checked) {
                                if (checked) {
                                    PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Stores the benchmark numbers and the front and back profile ids, then recomputes the
     * low-performance flag from them.
     */
    private static void applyBenchmarkResult(GpuBenchmarkActivity.Result result) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(result.screenSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontSetting(result.frontSetting);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackSetting(result.backSetting);
        CameraFeatures.updateLowPerformance();
    }

    /**
     * Called from handleBack when back is pressed outside result mode, or when the camera cannot
     * be opened.
     */
    interface ExitListener {
        void onExit();
    }

    private class DetectIndicator {
        View indicatorView;
        TextView labelView;

        DetectIndicator(int indicatorId, int textId) {
            indicatorView = findView(indicatorId);
            labelView = findView(textId);
        }

        /**
         * State 0 disables the icon and blanks the label; 1 is "not good"; 2 is activated "ok"; 3
         * is selected and activated "good". Any other value only re-enables the icon and keeps the
         * previous label.
         */
        public void setState(int state) {
            if (indicatorView != null && labelView != null) {
                indicatorView.setEnabled(true);
                if (state == 0) {
                    indicatorView.setEnabled(false);
                    labelView.setText("");
                } else if (state == 1) {
                    indicatorView.setSelected(false);
                    indicatorView.setActivated(false);
                    labelView.setText(R.string.skin_care_detect_result_not_good);
                } else if (state == 2) {
                    indicatorView.setSelected(false);
                    indicatorView.setActivated(true);
                    labelView.setText(R.string.skin_care_detect_result_ok);
                } else if (state == 3) {
                    indicatorView.setSelected(true);
                    indicatorView.setActivated(true);
                    labelView.setText(R.string.skin_care_detect_result_good);
                }
            }
        }
    }

    /**
     * Queues camera work on the shared camera executor and holds the controller weakly, so a
     * queued task does not keep a destroyed screen alive. Each method checks the reference when it
     * is called.
     */
    private static class CameraWorker {
        private final Executor executor = MakeupCameraController.cameraExecutor;
        private final WeakReference<SkinCareCtrl> ctrlRef;

        CameraWorker(SkinCareCtrl ctrl) {
            this.ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * Starts the preview of whichever camera is open when the task runs. A failure releases
         * and clears that camera.
         */
        void restartPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final SkinCareCtrl ctrl = ctrlRef.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception ex) {
                            try {
                                ctrl.camera.release();
                            } catch (Exception e) {

                            }
                            ctrl.camera = null;
                        }
                    }
                }
            });
        }

        /**
         * Disables the buttons on the calling thread before queuing. startCamera re-enables them
         * on success or when a camera is already open.
         */
        void startCameraAsync() {
            final SkinCareCtrl ctrl = ctrlRef.get();
            if (ctrl == null)
                return;
            ctrl.setCameraButtonsEnabled(false);
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    // Clears the focus-moving flag on the UI thread after each start attempt, so
                    // the back key is not treated as a volume key after a camera change.
                    postResume();
                }

                private void postResume() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setFocusMoving(false);
                        }
                    });
                }
            });
        }

        void stopCameraAsync() {
            final SkinCareCtrl ctrl = ctrlRef.get();
            if (ctrl == null)
                return;
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            });
        }

        /**
         * The whole switch runs on the executor, since changeCameraFacing stops the camera
         * synchronously.
         */
        void changeFacingAsync() {
            final SkinCareCtrl ctrl = ctrlRef.get();
            if (ctrl == null)
                return;
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.changeCameraFacing();
                }
            });
        }
    }

    /**
     * Attached by the controller subclass to every submitted effect future. Success casts the
     * result to EffectConfiguration and hands it to an empty hook, and failure does nothing here.
     */
    private final class EffectCallback extends DefaultFutureCallback {
        private final Class<?> targetClass;

        EffectCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(Object result) {
            onEffectApplied((ApplyEffectCtrl.EffectConfiguration) result);
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectConfiguration config) {
        }

        @Override
        public void onFailure(Throwable e) {
        }
    }

    /**
     * Returns false for every message when FPS debugging is off, so the messages go unhandled. The
     * formatter is null in that case and is only used after that check, for the two FPS values,
     * with one decimal and US symbols.
     */
    private class DebugInfoHandler implements Handler.Callback {
        public static final int HANDLE_FPS = 1;
        public static final int HANDLE_PREVIEW_SIZE = 2;
        public static final int HANDLE_ESTIMATED_FPS = 3;
        public static final int HANDLE_VIDEO_BITRATE = 4;
        public static final int HANDLE_CPU_BENCHMARK = 5;
        public static final int HANDLE_GPU_BENCHMARK = 6;

        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView fpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchText = findView(R.id.gpuBenchmarkTextView);
        private final DecimalFormat formatter = debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            if (!debugEnabled)
                return false;
            switch (msg.what) {
                case HANDLE_FPS:
                    fpsText.setText("FPS : " + formatter.format(msg.obj));
                    break;
                case HANDLE_PREVIEW_SIZE:
                    previewSizeText.setText("Preview Size" + " : " + msg.obj);
                    break;
                case HANDLE_ESTIMATED_FPS:
                    estimatedFpsText.setText("Estimated FPS" + " : " + formatter.format(msg.obj));
                    break;
                case HANDLE_VIDEO_BITRATE:
                    bitRateText.setText("Video Bit Rate" + " : " + msg.obj);
                    break;
                case HANDLE_CPU_BENCHMARK:
                    cpuBenchText.setText("CPU Benchmark" + " : " + msg.obj);
                    break;
                case HANDLE_GPU_BENCHMARK:
                    gpuBenchText.setText("GPU Benchmark" + " : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Its handler is bound to the looper of the thread that creates it; showReport creates it on
     * the UI thread. Ticks are 666 ms apart: startCountdown(3) shows 3, 2 and 1 and captures on
     * the fourth tick, about 2 seconds after the start.
     */
    class ShotAndCountdownTimer {
        private final Handler handler = new Handler();
        private CountdownTick tickTask;
        private int remaining;

        void startCountdown(int tick) {
            cancelCountdown();
            remaining = tick;
            tickTask = new CountdownTick();
            tickTask.beginTicking();
        }

        /**
         * Fails the current tick's future, removes its pending callback and hides both texts. With
         * no tick in progress it only hides the texts.
         */
        public void cancelCountdown() {
            setCountdownRunning(false);
            if (tickTask != null) {
                tickTask.result.setException(new CancelledException());
                handler.removeCallbacks(tickTask);
                tickTask = null;
            }
            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
        }

        /**
         * Runs the capture on the shared executor with all four overlays and the "auto_captured"
         * tag. The returned future is never completed by this method.
         */
        ListenableFuture<Void> captureAfterCountdown() {
            final SettableFuture<Void> result = SettableFuture.create();
            MakeupCameraController.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ScoreSelection selection = new ScoreSelection(true, true, true, true);
                    captureWithParameters(buildParameters(selection), "auto_captured");
                }
            });
            return result;
        }

        private void showCountdownText(CharSequence text, float textSize) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(text);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        class CountdownTick implements Runnable {
            final SettableFuture<Void> result = SettableFuture.create();

            /**
             * Marks the countdown as running before the first tick runs, since run checks that
             * flag through isSkuMode.
             */
            public void beginTicking() {
                setCountdownRunning(true);
                run();
            }

            public void endTicking() {
                setCountdownRunning(false);
            }

            @Override
            public void run() {
                // Each tick shows the remaining count, schedules the next one, plays sound 1 when
                // countdown sounds are enabled, and decrements. Once the count reaches 0 or the
                // running flag is cleared, it hides the texts and starts the capture.
                if (remaining > 0 && isSkuMode()) {
                    int textSize = remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp;
                    showCountdownText(String.valueOf(remaining), DisplayUtils.sumDimensions(new int[]{textSize}));
                    handler.postDelayed(this, 666);
                    if (vibrateOnCountdown) {
                        feedback.play(1);
                    }
                    --remaining;
                } else {
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    result.setFuture(captureAfterCountdown());
                    endTicking();
                }
            }
        }

        /**
         * Logs an error each time one is created, which happens on every cancelCountdown that has
         * a tick in progress.
         */
        class CancelledException extends CancellationException {
            public CancelledException() {
                Log.e(TAG, "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * Overrides the selection method to only flip the root view's selected state when it differs,
     * ignoring the animated flag.
     */
    private class ScoreItemHolder extends SkinCareDaily.SkinDetailViews {
        ScoreItemHolder(View rootView) {
            super(rootView);
        }

        @Override
        public void setSelectedAnimated(boolean selected, boolean animated) {
            if (rootView != null && selected != rootView.isSelected()) {
                rootView.setSelected(selected);
            }
        }
    }

    /**
     * Which of the four overlays to analyze and highlight. All four set means "whole skin", which
     * applyScoreSelection shows on the health view.
     */
    private static class ScoreSelection {
        boolean wrinkle, spot, texture, darkCircle;

        ScoreSelection(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
            this.wrinkle = wrinkle;
            this.spot = spot;
            this.texture = texture;
            this.darkCircle = darkCircle;
        }
    }

    @Override
    public void onAcneRecordsChanged(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> records) {
        // Any change in the acne records re-runs the acne styling query.
        updateAcneStyle();
    }

    @Override
    public void onRecordsChanged(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        // Any change in the skin records re-runs the diary button visibility query.
        updateDiaryButton();
    }


    /**
     * Restarts stay time from zero after each result or return to the preview. It does nothing
     * before the first resume has created the stopwatch.
     */
    private void stopTimer() {
        if (stopwatch != null) {
            stopwatch.stop();
            stopwatch.reset();
            stopwatch.start();
        }
    }

    /**
     * The help button appears only when the tutorial id list, delivered on the main thread,
     * contains the skin-care entry. A tap logs the event and opens the tutorial post; loading
     * errors are only logged.
     */
    private void setupTutorial() {
        TutorialHelper.fetchPostIds().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object result) throws Exception {
                onTutorialsLoaded((Map<String, Long>) result);
            }

            public void onTutorialsLoaded(Map<String, Long> map) throws Exception {
                cameraHelpButton = findView(R.id.cameraHelpButton);
                if (cameraHelpButton != null && TutorialHelper.hasPostId(TutorialHelper.SKIN_CARE.getButtonId())) {
                    cameraHelpButton.setVisibility(View.VISIBLE);
                    cameraHelpButton.setOnClickListener(host.getThrottle().throttleClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YMKSkincareLivecam.operation("tutorial").send();
                            Uri postUri = TutorialHelper.buildPostUri(TutorialHelper.SKIN_CARE.getButtonId());
                            Intents.openUri(activity, postUri, null, null);
                        }
                    }));
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object error) throws Exception {
                onError((Throwable) error);
            }

            public void onError(Throwable throwable) throws Exception {
                Log.w(TAG, "", throwable);
            }
        });
    }

    /**
     * Single writer for the flag that isSkuMode reports and each countdown tick checks.
     */
    private void setCountdownRunning(boolean running) {
        countdownRunning = running;
    }

}
