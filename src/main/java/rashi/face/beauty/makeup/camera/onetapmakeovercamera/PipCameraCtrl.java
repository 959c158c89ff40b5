/*
 * Runs a live makeup camera screen that can be shown full screen or shrunk into a
 * picture-in-picture window. Activity lifecycle calls and surface callbacks set three atomic
 * flags, and a background HandlerThread opens the legacy Camera only when all three are set.
 * openCamera picks a preview size from stored benchmark data, configures the camera, and passes
 * each NV21 preview frame to the makeup controller; padding, zoom, the GPU filter and the preview
 * start are then handed to the main thread. Tab and category choices build panel fragments that
 * replace the panel container. UI mode changes resize the root view and its draggable ancestor,
 * using the last preview crop rect replayed from a subject.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLiveView;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageFilterGroup;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationTracker;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.debug.Stopwatch;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.CameraFocusController;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraController;
import com.pf.makeupcam.camera.ShutterSoundPlayer;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.CameraSize;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKMakeupStayTimeEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.LiveDemoConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.gpufilter.MakeupFilterFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CloudBenchmarkUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.IntentExtras;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraEyeShadowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip.CameraPanelUIControl;

import w.Size2;
import ui.dialogs.AlertDialog;

/**
 * Registers itself as the camera view's SurfaceHolder callback in setupListeners, so surface
 * creation and destruction drive camera open and release together with the host's lifecycle calls.
 */
public final class PipCameraCtrl extends BaseCameraCtrl {

    private static final String TAG = "CameraCtrl";

    /**
     * Created once when the class loads, so every instance in the process shares the same value.
     */
    public static final UUID sessionId = UUID.randomUUID();
    /**
     * Static, so it is shared by all instances; showPerformanceHint sets it with getAndSet, and a
     * second call returns without stacking another dialog.
     */
    private static final AtomicBoolean hintShowing = new AtomicBoolean(false);
    /**
     * Static, so once the frame-rate listener clears it, later controllers in the same process
     * never trigger the low-fps hint again.
     */
    private static boolean canShowHint = true;
    /**
     * Single-thread executor, so tasks submitted to it run one at a time in submission order on
     * the named thread.
     */
    public static final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory.withName("CameraCtrl"));

    public interface BackListener {
        void onBack();
    }
    /**
     * Endless iterator over the timer choices in seconds. The static block below consumes values
     * until it reaches the saved one, so the saved value must be 0, 3, 5 or 10 or the loop never
     * ends. For example, with 5 saved, the next call to next() yields 10 and then 0.
     */
    private static final Iterator<Integer> timerCycle = Iterables.cycle(0, 3, 5, 10).iterator();

    static {
        // Advance the cycle to the saved timer value
        while (timerCycle.next().intValue() != PreferenceHelper.getTimerSeconds()) ;
    }

    private final int containerId = R.id.cameraPanelContainer;
    private final ActivityLifecycleHost host;
    private final MakeupCameraController effectManager;
    private final Handler uiHandler;
    /**
     * Owns the looper thread on which camera open, reopen, stop and preview start all run in
     * posting order.
     */
    private final CameraHandlerThread cameraThread;
    private final LiveCategoryCtrl categoryCtrl;
    /**
     * resumed and active are both set in onResume and cleared in onPause; openCamera needs both of
     * them plus surfaceReady before it opens anything.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Set only when the surface is created while the controller is resumed and active; cleared on
     * pause and on surface destruction.
     */
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private final BackListener listener;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final FragmentActivity activity;
    private BroadcastReceiver cameraButtonReceiver;
    private Display display;
    /**
     * The open camera or null. openCamera and stopCamera change it under the instance lock;
     * CameraHandlerThread.startPreview also clears it when starting the preview fails.
     */
    private Camera camera;
    /**
     * These four fields are read from preferences at construction; refreshPreviewSettings re-reads
     * only locationEnabled on each start.
     */
    private boolean facingBack = PreferenceHelper.isFacingBack();
    private boolean timerEnabled = PreferenceHelper.getTimerSeconds() != 0;
    private boolean liveBeautyEnabled = PreferenceHelper.isLiveBeautyEnabled();
    private boolean locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    /**
     * Id chosen for the current facing in openCamera; configureOrientation and the makeup
     * controller both use it.
     */
    private int cameraId;
    private boolean flashSupported;
    private boolean meteringSupported;
    /**
     * Written only through setPendingReopen, which setFlashMode calls.
     */
    private boolean pendingReopen;
    /**
     * onResume checks this flag and clears it only after it closes a CameraBasePanel; for any
     * other panel type it stays set.
     */
    private boolean pendingPanelResume;
    /**
     * Holds the throttle taken from the host at construction.
     */
    private final ClickThrottler preferenceStore;
    private FocusAreaView focusArea;
    private View panelContainer;
    private LiveBaseFragment currentPanel;
    private View categoryContainer;
    private LiveCategoryCtrl.TabCategory currentTab;
    private LiveCategoryCtrl.LiveCategory currentCategory;
    private MotionEventDispatcher touchController;
    private FlingGestureListener flingListener;
    /**
     * Chosen again by configurePreviewSize on every open. openCamera reads its size for the frame
     * dimensions, so configurePreviewSize must run first.
     */
    private LiveMakeupBenchmark.ProfileSelection benchmarkResult;
    private CameraFocusController cameraManager;
    /**
     * Written on the GL thread by the output filter's onSizeChanged, hence volatile; true only
     * when both output dimensions are positive.
     */
    private volatile boolean hasOutputSize;
    /**
     * After the first failed Camera.open this becomes true, so any later failure shows the timeout
     * dialog instead of scheduling another retry.
     */
    private volatile boolean cameraRetried;
    /**
     * Filter group wrapping the live makeup filter. applyFilterOnPreview reuses it as long as the
     * camera view still holds this same group.
     */
    private GPUImageFilterGroup outputFilter;
    /**
     * True when the chosen preview is exactly 640x480 or its score is negative. Only then can a
     * low frame rate bring up the performance hint.
     */
    private boolean lowResPreview;
    private View uiContainer;
    private boolean faceFilterEnabled;
    /**
     * Top bar container that receives the full-screen padding; adjustPipLayout sets its padding
     * back to zero.
     */
    private View paddedView;
    private CameraZoomView zoomView;

    /**
     * ui mode setting from outside
     **/
    private UIMode uiMode = UIMode.FULL_SCREEN;
    /**
     * Target PIP scale. applyUIModeChange compares it with appliedScaleRatio to decide whether
     * anything needs to change.
     */
    private float scaleRatio = 1f;
    /**
     * Installed on the camera view at the first preview frame and removed in stopCamera. It posts
     * each fps value to the debug text when enabled. It shows the performance hint once when a
     * low-res preview drops below 10 fps, for example 8.5 fps with a 640x480 preview.
     */
    private final FilterRenderer.FrameRateListener frameRateListener = new FilterRenderer.FrameRateListener() {
        @Override
        public void onFrameRate(float fps) {
            if (TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps()) {
                postFrameRate(fps);
            }

            // All four conditions must hold. The check runs on the render thread, so the dialog
            // itself is posted to the UI thread.
            if (fps < 10 && lowResPreview && !hintShowing.get() && canShowHint) {
                canShowHint = false; // Limit triggered to maximum once per session
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPerformanceHint(true);
                    }
                });
            }
        }
    };
    /**
     * root draggable view
     **/
    private View draggablePanelContainer;
    /**
     * Run at the end of each successful openCamera and then replaced with a no-op, so a queued
     * action runs at most once.
     */
    private Runnable pendingStart = Runnables.doNothing();
    /**
     * Replay size 1 keeps only the latest crop rect from emitPreviewRect. animatePip therefore
     * gets the most recent value even when it subscribes later, and waits if no value has been
     * emitted yet.
     */
    private final ReplaySubject<Rect> paddingSubject = ReplaySubject.createWithSize(1);
    /**
     * Completion of the stop posted in the last onPause; onDestroy waits on it before quitting the
     * camera thread.
     */
    private Completable pauseDisposable;
    /**
     * Passed to EventUnit in onStart. It shows the brand campaign only while the activity passes
     * its hangup filter, the panel is a BasePanelFragment and campaign mode is on.
     */
    private final Runnable resumeAction = new Runnable() {
        @Override
        public void run() {
            if (HangupFilters.forActivity(activity).pass() && currentPanel instanceof BasePanelFragment
                    && BrandCampaignPreferences.getInstance().isBrandCampaignMode()) {
                ((BasePanelFragment) currentPanel).showBrandCampaign();
            }
        }
    };

    /**
     * Field order matters here. rootView is assigned before the handler is built because
     * StatsMessageHandler's field initializers call findView. The camera thread starts at
     * construction and runs until onDestroy quits it.
     */
    public PipCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, View rootView, GPUImageCameraView cameraView, BackListener listener) {
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;
        this.preferenceStore = host.getThrottle();
        // The main-looper handler delivers the debug statistics messages to StatsMessageHandler,
        // which updates the text views on the UI thread.
        this.uiHandler = new Handler(Looper.getMainLooper(), new StatsMessageHandler());
        this.locationHelper = new LocationTracker(activity, null);
        this.categoryCtrl = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
        this.cameraThread = new CameraHandlerThread(this);

        // Overrides submitEffect so every submitted effect gets an EffectFutureCallback that
        // remembers which class submitted it.
        this.effectManager = new MakeupCameraController(cameraView, MakeupFilterFactory.createMakeupFilter(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> submitEffect(final Class<?> callerClass, final ApplyEffectCtrl.EffectConfiguration config) {
                return FutureUtils.attach(super.submitEffect(callerClass, config), new EffectFutureCallback(callerClass));
            }
        };
        this.effectManager.getMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        this.effectManager.getMakeupCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());
        TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        // When no camera config is present, null is passed as the live makeup params.
        this.effectManager.getMakeupCtrl().setLiveMakeupParams(cameraConfig != null ? cameraConfig.toLiveMakeupParams() : null);
    }
    /**
     * Pairs each flash mode string with its button icon. It is shared by all instances and
     * positioned by resolveFlashMode at class load.
     */
    private static final Iterator<Pair<String, Integer>> flashModeCycle;
    private static final Pair<String, Integer> defaultFlashMode;

    static {
        // The cycle order is auto, on, off, torch, and then it wraps back to auto.
        flashModeCycle = Iterables.cycle(
                Pair.create(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.image_selector_camera_flash_auto),
                Pair.create(Camera.Parameters.FLASH_MODE_ON, R.drawable.image_selector_camera_flash),
                Pair.create(Camera.Parameters.FLASH_MODE_OFF, R.drawable.image_selector_camera_flash_off),
                Pair.create(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.image_selector_camera_torch))
                .iterator();
        // Computed at class load, so it reflects the flash mode saved when the class was first
        // used.
        defaultFlashMode = resolveFlashMode();
    }

    /**
     * Advances the shared cycle until a pair matches the saved mode string, then returns that mode
     * with its icon. For example, with "off" saved it returns the off icon and the next call to
     * next() yields torch. The saved string must be one of the four modes or the loop never ends.
     */
    private static Pair<String, Integer> resolveFlashMode() {
        Pair<String, Integer> flashMode;
        String currentFlashMode = PreferenceHelper.getFlashMode();
        do {
            flashMode = flashModeCycle.next();
        } while (!currentFlashMode.equals(flashMode.first));
        return Pair.create(currentFlashMode, flashMode.second);
    }
    /**
     * Static, so the chosen flash mode carries over between controller instances; setFlashMode
     * updates it and persists it.
     */
    private static Pair<String, Integer> currentFlashMode = defaultFlashMode;
    private static int savedIndex = -1;
    /**
     * Last padding computed while in full-screen mode. adjustFullScreenLayout reapplies it when
     * returning from PIP.
     */
    private static Rect fullScreenPadding;
    private final LocationTracker locationHelper;
    private long benchmarkStart = -1L;
    private long benchmarkEnd = -1L;

    /**
     * Unchecked generic cast: if the view found is not of the type the caller assigns it to, a
     * ClassCastException is thrown at the call site.
     */
    private <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * The BACK stay-time event is sent even when no listener is set.
     */
    private void notifyListenerBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Re-reads the launching intent's extras. When KEEP_CURRENT_SETTING is false, an open
     * CameraBasePanel is either closed toward the new mode or refreshed in place; otherwise the
     * category from the intent is shown. When it is true, a category is shown only in consultation
     * mode.
     */
    public void onNewIntent() {
        Bundle extras = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        boolean keepCurrentSetting = false;
        // With no extras, mode stays UNDEFINED, the guid stays empty and current settings are not
        // kept.
        if (extras != null) {
            String skuType = extras.getString("SkuType", "");
            skuGuid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(skuType);
            keepCurrentSetting = extras.getBoolean("KEEP_CURRENT_SETTING", false);
        }
        if (!keepCurrentSetting) {
            final Bundle args = new Bundle();
            // Tells the new panel that it was opened from onNewIntent.
            args.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            LiveMakeupDataBuilder.clearSession();
            LiveBaseFragment panel = currentPanel;
            if (panel instanceof CameraBasePanel) {
                if (panel.getBeautyMode() != mode) {
                    // Copied into finals so the back action can capture them.
                    final BeautyMode newMode = mode;
                    final String newSkuGuid = skuGuid;
                    ((CameraBasePanel) currentPanel).setBackAction(new Runnable() {
                        @Override
                        public void run() {
                            showLiveCategory(LiveCategoryCtrl.LiveCategory.fromIntent(newMode, activity.getIntent(),
                                    IntentExtras.getActivityString(activity, "subType", ""), newSkuGuid), args);
                            applyUIModeChange();
                        }
                    });
                    ((CameraBasePanel) currentPanel).closePanel();
                } else {
                    currentPanel.refresh();
                    applyUIModeChange();
                }
                return;
            }
            showLiveCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(),
                    IntentExtras.getActivityString(activity, "subType", ""), skuGuid), args);
            // showPanel sets currentPanel right away, so this is the new panel even before its
            // fragment transaction runs. If showCategory skipped an unchanged category, it is the
            // old panel.
            LiveBaseFragment shownPanel = currentPanel;
            if (shownPanel instanceof BasePanelFragment) {
                shownPanel.refresh();
            }
            applyUIModeChange();
            return;
        }
        // Reached only when current settings are kept. In that case the category changes only in
        // consultation mode, and no args bundle is passed.
        if (QuickLaunchPreferenceHelper.ConsultationSettings.isEnabled() && ConsultationModeUnit.isConsultationMode()) {
            showLiveCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(),
                    IntentExtras.getActivityString(activity, "subType", ""), skuGuid), null);
        }
    }

    /**
     * The tab is forced to MAKEUP only for makeup categories; other categories leave currentTab
     * unchanged before the category bar is updated.
     */
    private void showLiveCategory(LiveCategoryCtrl.LiveCategory category, Bundle args) {
        showCategory(category, args);
        if (category.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
        categoryCtrl.applyCategory(category);
    }

    /**
     * Order matters here. display is read before anything uses it. initFlingListener runs before
     * initViews because MotionEventDispatcher takes flingListener. initViews creates focusArea and
     * cameraManager before setupListeners and the final line use them.
     */
    public void onCreate() {
        Log.d(TAG, "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        initFlingListener();
        initViews();
        setupListeners();
        registerCameraButtonReceiver();
        Log.d(TAG, "setIntentFromCamera to false");
        // Resets the shared status state, including an empty face list, before any frame arrives.
        StatusManager.getInstance().setReady(false);
        StatusManager.getInstance().setDirty(false);
        StatusManager.getInstance().setFaces((Collection) Collections.emptyList());
        LiveMakeupDataBuilder.clearSession();
        initBeautyIntensities();
        getCameraConfig().getMakeupCtrl().setFocusController(cameraManager);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "Start");
        // Uses cameraManager, so this requires onCreate to have run.
        refreshPreviewSettings();
        EventUnit.queryEventAndRun(activity.getIntent(), resumeAction);
        focusArea.loadBitmaps();
    }

    /**
     * If the surface already exists, the open is posted to the camera thread. Otherwise the
     * preview is hidden and the camera waits for surfaceCreated.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "Resume");
        // Runs before any open so that configurePreviewSize can read the max preview size this may
        // store.
        prepareCameraBenchmark(activity);
        LiveMakeupCtrl.setFocusMoving(false);
        resumed.set(true);
        // Both flags are set before the open is posted, because openCamera checks them on the
        // camera thread.
        active.set(true);
        getCameraConfig().getMakeupCtrl().resume();
        if (surfaceReady.get()) {
            cameraThread.openCameraAsync();
        } else {
            setCameraPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        if (locationEnabled) {
            locationHelper.setActive(true);
        }
        // Applies only when the current panel is a CameraBasePanel; for any other panel the flag
        // stays set for a later resume.
        if (pendingPanelResume) {
            LiveBaseFragment panel = currentPanel;
            if (panel instanceof CameraBasePanel) {
                pendingPanelResume = false;
                ((CameraBasePanel) panel).closePanel();
            }
        }
        cameraView.setKeepScreenOn(true);
    }

    /**
     * The stop is posted to the camera thread before the flags are cleared; openCamera rechecks
     * the flags, so an open still queued behind it does nothing. unlockOrientation pairs with
     * lockOrientation in openCameraAsync.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "Pause");
        CameraUtils.unlockOrientation(activity);
        locationHelper.setActive(false);
        // Runs stopCamera on the camera thread, after any open already queued there.
        pauseDisposable = cameraThread.stopCameraAsync(this);
        resumed.set(false);
        active.set(false);
        surfaceReady.set(false);
        zoomView.setCamera(null);
        setCameraPreviewVisible(false);
        getCameraConfig().getMakeupCtrl().pause();
        getCameraConfig().getMakeupCtrl().onCameraReleased();
        cameraView.setKeepScreenOn(false);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Stop");
        focusArea.releaseBitmaps();
    }

    /**
     * Quitting a HandlerThread drops messages still queued, so when a pause stop exists the thread
     * quits only after that stop completes. PublishSubject passes its completion to subscribers
     * that arrive after it has completed, so quit still runs if the stop finished first.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy");
        Completable disposable = pauseDisposable;
        if (disposable != null) {
            disposable.subscribe(new Action() {
                @Override
                public void run() {
                    cameraThread.quit();
                }

            });
        } else {
            cameraThread.quit();
        }

        // Pairs with registerCameraButtonReceiver in onCreate.
        activity.unregisterReceiver(cameraButtonReceiver);
        getCameraConfig().getMakeupCtrl().destroy();
    }

    /**
     * Returning true consumes the key. Because && binds tighter than ||, the focus-moving
     * condition applies only to the back key; volume and camera keys are always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Prevent phone keys from changing the stream volume
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_CAMERA ||
                keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isFocusMoving();
    }

    /**
     * currentPanel must be non-null. For a panel that is not a CameraBasePanel, the press is still
     * reported as consumed.
     */
    public boolean onBackPressed() {
        if (currentPanel.shouldExitOnBack()) {
            notifyListenerBack();
            return true;
        }

        boolean consumed = true;
        if (currentPanel instanceof CameraBasePanel) {
            consumed = ((CameraBasePanel) currentPanel).handleClose();
        }

        return consumed;
    }

    /**
     * If the surface appears before onResume, surfaceReady stays false, and onResume then hides
     * the preview instead of opening the camera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // The camera should only be open when the app is in foreground.
        if (resumed.get() && active.get()) {
            surfaceReady.set(true);
            cameraThread.openCameraAsync();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    /**
     * The returned Completable is not kept, so only onPause's stop is awaited by onDestroy.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        surfaceReady.set(false);
        cameraThread.stopCameraAsync(this);
        setCameraPreviewVisible(false);
    }

    /**
     * Uses alpha, which leaves the view's visibility and layout unchanged.
     */
    private void setCameraPreviewVisible(boolean visible) {
        if (visible) {
            cameraView.setAlpha(1);
        } else {
            cameraView.setAlpha(0);
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
     * unregisterReceiver throws.
     */
    private void registerCameraButtonReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        cameraButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction());
            }
        };
        activity.registerReceiver(cameraButtonReceiver, filter);
    }

    private void setPendingReopen(boolean forceReopenCamera) {
        pendingReopen = forceReopenCamera;
    }

    /**
     * cameraManager's preview mode follows timerEnabled, which is read at construction;
     * locationEnabled is re-read on each start and used in onResume.
     */
    private void refreshPreviewSettings() {
        cameraManager.setPreviewMode(timerEnabled);
        locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    }

    /**
     * Returns true only when no benchmark is stored yet, camera permission is granted and a cloud
     * result exists; the result is then saved and committed. When a benchmark is already done or
     * permission is missing, CameraFeatures is updated instead. A missing cloud result does
     * neither.
     */
    public static boolean prepareCameraBenchmark(Context context) {
        boolean done = QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone();
        if (!done &&
                PermissionRequest.isGranted(context, Manifest.permission.CAMERA)
                ) {
            CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
            if (result != null) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.saveSource(result.source);
                CloudBenchmarkUnit.ModelPerformance model = result.model;
                Size2 resolution = new Size2(model.res_width, model.res_height);
                // For example, a stored 1280x720 resolution gives an area of 921600.
                float area = resolution.getWidth() * resolution.getHeight();
                // selectProfile is called with 1 and then 0 on the same fps and area. The first
                // result is saved as the front setting and the second as the back setting.
                LiveMakeupBenchmark.ProfileSelection preview = CameraUtils.selectProfile(1, model.fps, area);
                LiveMakeupBenchmark.ProfileSelection recorder = CameraUtils.selectProfile(0, model.fps, area);
                postBenchmarkInfo(new GpuBenchmarkActivity.Result.Builder()
                        .screenSize(new android.util.Size(resolution.getWidth(), resolution.getHeight()))
                        .cpuFps(model.cpu_fps)
                        .gpuFps(model.fps)
                        .frontSetting(CameraUtils.getProfileId(preview))
                        .backSetting(CameraUtils.getProfileId(recorder))
                        .build());

                // configurePreviewSize reads this back with getMaxPreviewSize to limit the preview
                // area.
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setMaxPreviewSize(resolution);
                QuickLaunchPreferenceHelper.QuickLaunchSettings.commit();
                return true;
            } else {
                return false;
            }
        } else {
            CameraFeatures.updateLowPerformance();
        }
        return false;
    }

    /**
     * The mode is static and persisted, so later camera opens and later instances start from it.
     */
    private void setFlashMode(Pair<String, Integer> mode) {
        currentFlashMode = mode;
        PreferenceHelper.saveFlashMode(currentFlashMode.first);
        boolean supported = flashSupported;
        setPendingReopen(!pendingReopen);
    }

    /**
     * Called on the camera thread from reopenAsync, or on the UI thread from the timeout dialog.
     * openCamera still needs all three flags, so a reopen while paused only releases the camera.
     */
    private void reopenCamera() {
        Log.d(TAG, "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCameraPreviewVisible(false);
            }

        });
        stopCamera();
        if (getCameraConfig().getMakeupCtrl() != null) {
            getCameraConfig().getMakeupCtrl().pause();
        }
        openCamera();
    }

    /**
     * Synchronized, and also guarded by hintShowing. The dialog appears when performance is low or
     * force is set, unless the opt-out preference is stored. The opt-out is written only when the
     * checkbox is checked.
     */
    private synchronized void showPerformanceHint(boolean force) {
        boolean hasShown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraFeatures.isLowPerformance() || force) && !hasShown) {
            if (hintShowing.getAndSet(true)) {
                return;
            }
            new AlertDialog.StyledBuilder(activity)
                    .useCheckboxStyle()
                    .setTitleRes(R.string.camera_live_makeup_warning_message)
                    .setTextRes(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckBoxClickListener() {
                        @Override
                        public void onCheckedChanged(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }

                    })
                    .show();
        }
    }

    /**
     * Returns a new list on each call, so callers may change it freely.
     */
    public static Collection<String> getRequiredPermissions() {
        Collection<String> requirePermissions = new ArrayList<>();
        requirePermissions.add(Manifest.permission.CAMERA);
        requirePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return requirePermissions;
    }

    public boolean hasPermissions() {
        return PermissionRequest.hasAllGranted(activity, getRequiredPermissions());
    }

    /**
     * Does nothing unless the request's extra permissions included fine location. It only ever
     * records the grant as true, and any Throwable from the check is swallowed.
     */
    public static void onPermissionResult(Context context, PermissionRequest req) {
        if (!req.extraPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        try {
            if (PermissionRequest.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                QuickLaunchPreferenceHelper.setLocationGranted(true);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Stores the benchmark values first, because updateLowPerformance recomputes the
     * low-performance flag from stored settings.
     */
    public static void postBenchmarkInfo(GpuBenchmarkActivity.Result info) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(info.screenSize, info.cpuFps, info.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontSetting(info.frontSetting);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackSetting(info.backSetting);
        CameraFeatures.updateLowPerformance();
    }

    /**
     * stopCamera sends -1 here so the debug text shows that no frames are flowing.
     */
    private void postFrameRate(float fps) {
        uiHandler.obtainMessage(StatsMessageHandler.CAMERA_FRAME_RATE, String.valueOf(fps)).sendToTarget();
    }

    /**
     * Runs on the camera thread. Being synchronized with stopCamera, an open and a release never
     * interleave. It returns early when a camera is already open or when the flags were cleared
     * after the open was posted.
     */
    private synchronized void openCamera() {
        Log.d(TAG, "startCamera");
        final boolean readyToOpen = surfaceReady.get() && resumed.get() && active.get();
        if (camera != null || !readyToOpen) {
            return;
        }
        Log.d(TAG, "startCamera start");

        try {
            // Start a new camera specified by current facing direction.
            int cameraType = (facingBack) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Save current camera facing status.
            PreferenceHelper.saveFacingBack(facingBack);
            // Must be set before configureOrientation and setCamera, which both use this id.
            cameraId = CameraUtils.getCameraId(cameraType);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception anEx) {
                Log.e(TAG, "", anEx);
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        // Ignore failed camera release
                    }
                }
                camera = null;
                if (PackageUtils.isPackageEnabled(Globals.getAppContext(), "com.huawei.pmplus")
                    || PackageUtils.isPackageEnabled(Globals.getAppContext(), "com.lbe.security.miui")
                    || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                    || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toasts.showText((CharSequence) activity.getString(R.string.camera_permission_warning_message));
                        }

                    });
                } else if (!cameraRetried) {
                    cameraRetried = true;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraThread.reopenAsync();
                        }

                    }, 1000);
                } else {
                    showCameraTimeoutDialog();
                }
                return;
            }
            // Must run before getParameters below, so the returned parameters include the chosen
            // preview size and focus mode; it also sets benchmarkResult.
            configurePreviewSize();

            // Recomputed from the opened camera's reported facing rather than kept from the
            // requested direction.
            facingBack = (CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK);
            Log.d("FacingBack", String.valueOf(facingBack));
            Camera.Parameters params = camera.getParameters();

            // Set flash mode.
            flashSupported = CameraUtils.configureFlash(facingBack, params);

            if (flashSupported) {
                // Wrapped so that it runs only while the activity passes its hangup filter.
                uiHandler.post(HangupFilters.wrapRunnable(HangupFilters.forActivity(activity), new Runnable() {
                    @Override
                    public void run() {
                        setFlashMode(currentFlashMode);
                    }
                }));

                params.setFlashMode(currentFlashMode.first);

                // Read next flash mode.
                Pair<String, Integer> flashMode;
                // Re-syncs the shared cycle so its next value is the mode after the current one.
                // For example, with "on" current, the loop stops at "on" and the next call yields
                // "off".
                do {
                    flashMode = flashModeCycle.next();
                } while (flashMode.first == null || !flashMode.first.equals(currentFlashMode.first));
            }

            // Set metering areas.
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(null);
                meteringSupported = true;
            } else {
                meteringSupported = false;
            }

            configureOrientation();

            // Only demo configs change the focus mode here; otherwise the mode chosen in
            // configurePreviewSize stays.
            if (LiveDemoConfigHelper.getInstance().isContinuousFocus()) {
                if (CameraUtils.supportsContinuousPictureFocus(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                    // Focus-move events are tracked only for the back camera. The focus-moving
                    // flag they set also changes back-key handling in onKeyUp.
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean focusing, Camera camera) {
                                Log.d("onAutoFocusMoving", String.valueOf(focusing));
                                if (focusing) {
                                    LiveMakeupCtrl.setFocusMoving(true);
                                } else {
                                    LiveMakeupCtrl.setFocusMoving(false);
                                }
                            }
                        });
                    }

                } else if (CameraUtils.supportsAutoFocus(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            // A single setParameters applies flash, metering and focus together.
            camera.setParameters(params);

            final int previewWidth;
            final int previewHeight;

            // Captured as finals for the preview callback; every frame is labelled with the size
            // chosen by configurePreviewSize.
            previewWidth = benchmarkResult.size.width;
            previewHeight = benchmarkResult.size.height;

            // Camera callbacks arrive on the looper of the thread that opened the camera, which is
            // the camera thread here. The first frame installs the fps listener. From the second
            // frame on, each frame queues a GL-thread task that posts a UI task to make the
            // preview visible.
            camera.setPreviewCallback(new Camera.PreviewCallback()

            {
                private boolean first = true;
                private final Stopwatch stopwatch = Stopwatch.start(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // A null buffer is dropped without clearing first, so the next real frame is
                    // still treated as the first.
                    if (data == null) {
                        return;
                    }
                    try {
                        if (first) {
                            cameraView.setRenderFrameRateListener(frameRateListener);
                        }
                        LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
                        frame.data = data;
                        frame.width = previewWidth;
                        frame.height = previewHeight;
                        frame.isFirstFrame = first;
                        if (!first) {
                            getCameraConfig().getCameraView().getGPUImage().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setCameraPreviewVisible(true);
                                        }

                                    });
                                }

                            });
                        }
                        getCameraConfig().getMakeupCtrl().onFrame(frame);
                    } finally {
                        // Cleared in finally so that a throwing onFrame cannot make every later
                        // frame count as first.
                        first = false;
                    }
                }
            }

            );
            // Gives the makeup controller both the camera and its id before the preview is
            // started.
            getCameraConfig().getMakeupCtrl().setCamera(camera, cameraId);

            // The rest of the setup needs view sizes and the zoom view, so it continues on the
            // main thread.
            setupCameraParameters(previewWidth, previewHeight);

            pendingStart.run();
            pendingStart = Runnables.doNothing();
        } catch (final Exception anEx) {
            Log.e(TAG, "startCamera", anEx);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Toasts.Builder()
                            .setShortDuration()
                            .setText(PfCommon.getContext().getResources().getText(R.string.launcherNoCameraAvailable))
                            .show();
                    notifyListenerBack();
                }

            });
        }
    }

    /**
     * Runs on the main thread. Padding needs measured view sizes, and the preview is started last,
     * back on the camera thread, once the filter is set. Exceptions are only logged, so a failure
     * here leaves the preview unstarted.
     */
    private void setupCameraParameters(final int previewWidth, final int previewHeight) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    computeFullScreenPadding(previewWidth, previewHeight);
                    bindCameraToManager();
                    zoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoEnabled()) {
                        zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    applyFilterOnPreview();
                    cameraThread.startPreview();
                } catch (final Exception anEx) {
                    Log.e(TAG, "setupCameraParameters", anEx);
                }
            }

        });
    }

    /**
     * Uses the display rotation with cameraId, so the camera id must already be chosen; the same
     * rotation is given to the focus controller.
     */
    private void configureOrientation() {
        int rotation = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(rotation);
        cameraManager.setDisplayRotation(rotation);
    }

    private void bindCameraToManager() {
        cameraManager.setCamera(camera);
        cameraManager.setFacingBack(facingBack);
    }

    /**
     * Returns early when no camera is open, so repeated calls are harmless. Errors from
     * stopPreview and release are only logged, so camera always ends null. The makeup controller
     * is told about the stopped preview between the two calls.
     */
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.d(TAG, "stopCamera");

        cameraView.setRenderFrameRateListener(null);
        postFrameRate(-1);

        cameraManager.setCamera((Camera) null);

        try {
            camera.stopPreview();
        } catch (Exception anEx) {
            Log.e(TAG, "stopCamera", anEx);
        }
        getCameraConfig().getMakeupCtrl().onStopPreview();
        try {
            camera.release();
        } catch (Exception anEx) {
            Log.e(TAG, "stopCamera", anEx);
        }
        camera = null;

        zoomView.setCamera(null);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentTab;
    }

    @Override
    public MakeupCameraController getCameraConfig() {
        return effectManager;
    }

    /**
     * currentPanel changes at once even when the activity fails its hangup filter. The fragment
     * replace is posted once more after onPanelChanged and committed allowing state loss, with no
     * animations or transition.
     */
    private void showPanel(final LiveBaseFragment panel) {
        currentPanel = panel;
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPanelChanged();
                Globals.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HangupFilters.forActivity(activity).pass()) {
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.cameraPanelContainer, panel);
                            transaction.setCustomAnimations(0, 0, 0, 0);
                            transaction.setTransition(0);
                            transaction.commitAllowingStateLoss();
                        }
                    }
                });
            }
        });
    }

    private void onPanelChanged() {
        LiveBaseFragment panel = currentPanel;
        if (!(panel instanceof BasePanelFragment)) {
            return;
        }
        BasePanelFragment makeupPanel = (BasePanelFragment) panel;
    }

    /**
     * Runs through postToView. Every open resets the makeup state and reapplies the saved smooth
     * level and the beautify flag. A new filter group is built only when the view no longer holds
     * the one made earlier.
     */
    private void applyFilterOnPreview() {
        effectManager.postToView(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "applyOnPreview");
                CLMakeupLiveFilter filter = getCameraConfig().getMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoEnabled()) {
                    filter.setDemoParams(LiveDemoConfigHelper.getInstance().getDemoParams());
                }
                getCameraConfig().getMakeupCtrl().resetState();
                getCameraConfig().getMakeupCtrl().setIntensity(PreferenceHelper.getLiveSmoothLevel());
                getCameraConfig().getMakeupCtrl().setBeautifyEnabled(liveBeautyEnabled);
                if (outputFilter != null && outputFilter == cameraView.getFilter()) {
                    return;
                }
                outputFilter = new GPUImageFilterGroup() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                        Log.d(TAG, "onOutputSizeChanged width " + width + " height " + height);
                        super.onSizeChanged(width, height);
                        hasOutputSize = width > 0 && height > 0;
                    }
                };
                outputFilter.addFilter(filter);
                cameraView.setFilter(outputFilter);
            }
        });
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        showCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return categoryCtrl.getSelectedCategories();
    }

    /**
     * Chooses a size from the supported list using the stored GPU fps, the stored max area (for
     * example 1280x720 gives 921600) and a 15 fps target. The picture size is set only if an equal
     * size exists. Auto focus is preferred over continuous picture focus.
     */
    private CameraSize configurePreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        float gpuFps = QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuFps();
        Size2 benchmarkSize = QuickLaunchPreferenceHelper.QuickLaunchSettings.getMaxPreviewSize();
        benchmarkResult = LiveMakeupBenchmark.chooseSize(supportedPreviewSizes, gpuFps,
                benchmarkSize.getWidth() * benchmarkSize.getHeight(), getTargetFps());
        CameraSize previewSize = benchmarkResult.size;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkStats(benchmarkResult);
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == previewSize.width && size.height == previewSize.height) {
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
        getCameraConfig().getMakeupCtrl().setCameraSize(previewSize);
        // && binds tighter than ||, so either a 640x480 size or any negative score marks the
        // preview as low-res.
        lowResPreview = benchmarkResult.size.width == 640 && benchmarkResult.size.height == 480
                || benchmarkResult.score < 0.0F;
        return previewSize;
    }

    /**
     * Five messages go to the debug text views; they are always sent, whether or not the debug
     * container is shown.
     */
    private void postBenchmarkStats(LiveMakeupBenchmark.ProfileSelection selection) {
        uiHandler.obtainMessage(StatsMessageHandler.PREVIEW_SIZE, selection.size.width + "x" + selection.size.height).sendToTarget();
        uiHandler.obtainMessage(StatsMessageHandler.ESTIMATED_FPS, Float.valueOf(selection.score)).sendToTarget();
        uiHandler.obtainMessage(StatsMessageHandler.BIT_RATE, Integer.valueOf(selection.videoBitRate)).sendToTarget();
        uiHandler.obtainMessage(StatsMessageHandler.CPU_BENCHMARK,
                Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark())).sendToTarget();
        uiHandler.obtainMessage(StatsMessageHandler.GPU_BENCHMARK,
                Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Runs on the main thread. The container is looked up once and then cached. For example, a
     * 1280x720 preview is swapped to 720 and 1280, because computePadding and emitPreviewRect both
     * take the shorter side first.
     */
    private void computeFullScreenPadding(int previewWidth, int previewHeight) {
        if (draggablePanelContainer == null) {
            draggablePanelContainer = activity.findViewById(R.id.draggable_panel_container);
        }
        int width = draggablePanelContainer.getWidth();
        int height = draggablePanelContainer.getHeight();
        // Use the shorter side first
        if (previewWidth > previewHeight) {
            int swap = previewHeight;
            previewHeight = previewWidth;
            previewWidth = swap;
        }
        final Rect padding = computePadding(previewWidth, previewHeight, width, height);
        emitPreviewRect(previewWidth, previewHeight, width, height);
        // Only full-screen padding is saved; padding computed in PIP mode is applied nowhere.
        if (uiMode == UIMode.FULL_SCREEN) {
            fullScreenPadding = padding;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paddedView != null && uiMode == UIMode.FULL_SCREEN) {
                    paddedView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                }
            }
        });
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return currentCategory;
    }

    /**
     * Loads two saved intensities into the shared registry, then applies every default beauty mode
     * from it.
     */
    private void initBeautyIntensities() {
        BeautyRegistry.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        BeautyRegistry.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        applyAllIntensities();
    }

    private void applyAllIntensities() {
        for (BeautyMode mode : ApplyEffectCtrl.DEFAULT_BEAUTY_MODES) {
            applyIntensity(mode, BeautyRegistry.getInstance().getIntensity(mode));
        }
    }

    /**
     * Goes through effectManager.applyEffect, so it does not go through the overridden
     * submitEffect that attaches EffectFutureCallback.
     */
    private void applyIntensity(BeautyMode mode, int intensity) {
        ApplyEffectCtrl.EffectConfiguration config = getCameraConfig().getEffectCtrl().createConfiguration(mode).setIntensity(intensity).build();
        effectManager.applyEffect(config);
    }

    public void setFaceFilterEnabled(boolean enabled) {
        this.faceFilterEnabled = enabled;
    }

    // Copied from CameraView
    private static final class CameraHandlerThread extends HandlerThread {
        /**
         * Bound to this thread's looper. Every open, stop, reopen and preview start is posted
         * here, so they run one at a time in posting order.
         */
        private final Handler handler;
        /**
         * A weak reference, together with the static nested class, keeps the thread from holding
         * the controller reachable.
         */
        private final WeakReference<PipCameraCtrl> ctrlRef;

        CameraHandlerThread(PipCameraCtrl ctrl) {
            super("CameraHandlerThread");
            // Must come before getLooper, which returns null for a thread that was never started.
            start();
            handler = new Handler(getLooper());
            ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * If startPreview throws, the camera is released and cleared, so a later openCamera can
         * open it again.
         */
        void startPreview() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PipCameraCtrl ctrl = ctrlRef.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception anEx) {
                            try { ctrl.camera.release(); } catch (Exception e) {}
                            ctrl.camera = null;
                        }
                    }
                }

            });
        }

        /**
         * Locks orientation on the calling thread before posting, so the display rotation cannot
         * change between the open and configureOrientation. When the controller is gone, nothing
         * happens.
         */
        void openCameraAsync() {
            final PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            CameraUtils.lockOrientation(ctrl.activity);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.openCamera();
                    resetFocusMoving();
                }

                // After each open attempt, the focus-moving flag is reset on the UI thread.
                private void resetFocusMoving() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setFocusMoving(false);
                        }

                    });
                }

            });
        }

        /**
         * Used by the one-time retry after an open failure; it runs stop, pause and open on the
         * camera thread.
         */
        void reopenAsync() {
            final PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.reopenCamera();
                }

            });
        }

        /**
         * The returned Completable completes after stopCamera has run on the camera thread; for a
         * null controller it completes at once. If the looper has already quit, the post is
         * dropped and it never completes.
         */
        Completable stopCameraAsync(final PipCameraCtrl ctrl) {
            if (ctrl == null) {
                return Completable.complete();
            }

            final PublishSubject<Object> subject = PublishSubject.create();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                    subject.onComplete();
                }

            });

            // Turns the subject into a Completable that signals only completion.
            return subject.ignoreElements();
        }

    }

    /**
     * Maps message codes to debug text views; msg.obj is shown by string concatenation. An unknown
     * code returns false so the handler does not claim the message.
     */
    private class StatsMessageHandler implements Handler.Callback {
        public static final int CAMERA_FRAME_RATE = 1;
        public static final int PREVIEW_SIZE = 2;
        public static final int ESTIMATED_FPS = 3;
        public static final int BIT_RATE = 4;
        public static final int CPU_BENCHMARK = 5;
        public static final int GPU_BENCHMARK = 6;
        public static final int TTM_STICKER_ID = 8;

        /**
         * Initialized when the handler is constructed, which requires rootView to be set already.
         */
        private final TextView fpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerText = findView(R.id.funStickerGuidTextView);

        StatsMessageHandler() {
        }

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CAMERA_FRAME_RATE:
                    fpsText.setText("FPS : " + msg.obj);
                    break;
                case PREVIEW_SIZE:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case ESTIMATED_FPS:
                    estimatedFpsText.setText("Estimated FPS : " + msg.obj);
                    break;
                case BIT_RATE:
                    bitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case CPU_BENCHMARK:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case GPU_BENCHMARK:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    break;
                case TTM_STICKER_ID:
                    funStickerText.setText("Fun Sticker GUID : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }

    }

    /**
     * Only effects submitted by BasePanelFragment refresh the eye shadow color picker stub. Failures are
     * only logged.
     */
    private final class EffectFutureCallback extends DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration> {
        /**
         * The class passed to submitEffect by the caller, used to decide whether to refresh the
         * eye shadow panel.
         */
        private final Class<?> effectClass;

        EffectFutureCallback(Class<?> callerClass) {
            this.effectClass = callerClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfiguration result) {
            onEffectApplied(result);
        }

        public void onEffectApplied(final ApplyEffectCtrl.EffectConfiguration config) {
            refreshPanel();
        }

        private void refreshPanel() {
            // Compares Class objects by identity, so a subclass of BasePanelFragment passed as the
            // caller does not match.
            if (effectClass == BasePanelFragment.class) {
                LiveBaseFragment panel = categoryCtrl.getEyeShadowPanel();
                if (panel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel) panel).initColorPickerStub();
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "", throwable);
        }

    }

    /**
     * Fling gestures are forwarded to whichever panel is current; they are ignored before any
     * panel exists.
     */
    private void initFlingListener() {
        flingListener = new FlingGestureListener() {
            @Override
            public void onFling(FlingGestureListener.Direction direction) {
                if (currentPanel != null) {
                    currentPanel.onFling(direction);
                }
            }

        };
    }

    /**
     * Creates cameraManager and the touch dispatcher, which need flingListener to exist. The
     * initial category is NONE when the intent has neither a mode nor a guid; otherwise it comes
     * from the intent, and both the panel and the category bar get the same category.
     */
    private void initViews() {
        focusArea = findView(R.id.focusAreaView);
        paddedView = findView(R.id.cameraTopBarContainer);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        zoomView = findView(R.id.cameraZoomView);
        cameraManager = new CameraFocusController(new ShutterSoundPlayer(activity), focusArea);
        touchController = new MotionEventDispatcher(activity, cameraManager, zoomView, flingListener);

        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabSelected(LiveCategoryCtrl.TabCategory tab) {
                PipCameraCtrl.this.onTabSelected(tab, true);
            }

            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                showCategory(category, null);
            }

        });
        panelContainer = findView(R.id.cameraPanelContainer);
        Bundle bundle = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String style = "";
        if (bundle != null) {
            String skuType = bundle.getString("SkuType", "");
            style = bundle.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(skuType);
        }

        // Clears the referrer and source left over from any earlier screen before the first
        // category is chosen.
        ShopTheLookManager.setReferrerId("");
        ConsultationLookHowToUnit.setSource("");
        showCategory(mode == BeautyMode.UNDEFINED && TextUtils.isEmpty(style) ? LiveCategoryCtrl.LiveCategory.NONE : LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), IntentExtras.getActivityString(activity, "subType", ""), style), null);
        categoryCtrl.selectLiveCategory(mode == BeautyMode.UNDEFINED && TextUtils.isEmpty(style) ? LiveCategoryCtrl.LiveCategory.NONE : LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), IntentExtras.getActivityString(activity, "subType", ""), style));

        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * MAKEUP shows the empty panel directly, without touching currentCategory. LOOKS and EFFECTS
     * go through showCategory. The effect event is sent only for user clicks, and currentTab is
     * updated last, so showCategory compares against the previous tab.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory tab, boolean userClick) {
        switch (tab) {
            case MAKEUP:
                showPanel(categoryCtrl.getEmptyPanel());
                setCaptureEnabled(false);
                break;
            case LOOKS:
                showCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case EFFECTS:
                if (userClick) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory())
                            .send();
                }
                showCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            default:
                break;
        }
        currentTab = tab;
    }

    /**
     * Skips the change when both the tab and the category are unchanged. For example, choosing
     * EFFECTS again while on the EFFECTS tab does nothing. A CameraBasePanel's back action returns
     * to the makeup tab with no category.
     */
    private void showCategory(LiveCategoryCtrl.LiveCategory aCategory, Bundle args) {
        final LiveCategoryCtrl.LiveCategory category = aCategory;
        if (category.getTabCategory() == currentTab && category == currentCategory) {
            return;
        }
        currentCategory = category;
        final LiveBaseFragment panel = categoryCtrl.createPanel(currentCategory, false);
        panel.setPendingBundle(args);

        if (panel instanceof CameraBasePanel) {
            // Set the panel's back action
            ((CameraBasePanel) panel).setBackAction(new Runnable() {
                @Override
                public void run() {
                    resetCategory();
                }

            });
        }

        showPanel(panel);

        // Capture is disabled for every panel except BasePanelFragment.
        if (!(panel instanceof BasePanelFragment)) {
            setCaptureEnabled(false);
        }

        // The eye shadow panel container is redrawn 550 ms after the panel is shown.
        if (currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (panelContainer != null) {
                        panelContainer.invalidate();
                    }
                }

            }, 550L);
        }

    }

    /**
     * Sets the category to NONE first, so that showing the previous category again is not skipped
     * by the equality check in showCategory.
     */
    private void resetCategory() {
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP, false);
    }

    private void setupListeners() {
        // Must be registered before the surface is created, or surfaceCreated never arrives and
        // the camera never opens.
        cameraView.getHolder().addCallback(this);

        focusArea.setOnTouchListener(touchController);
        cameraManager.setFocusCallback(new CameraFocusController.FocusCallback() {
            @Override
            public void onFocusStarted() {
            }

            @Override
            public void onTouchFocus(PointF point) {
            }

            @Override
            public void onFocusSucceeded() {
            }

            @Override
            public void onFocusFailed() {
            }
        });
    }

    /**
     * Both buttons clear the focus-moving flag and reopen the camera, so the reopen runs on the UI
     * thread. The dialog appears only while the activity passes its hangup filter.
     */
    private void showCameraTimeoutDialog() {
        uiHandler.post(HangupFilters.wrapRunnable(HangupFilters.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                new AlertDialog.StyledBuilder(activity)
                        .useNoTitleStyle()
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LiveMakeupCtrl.setFocusMoving(false);
                                reopenCamera();
                            }

                        })
                        .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LiveMakeupCtrl.setFocusMoving(false);
                                reopenCamera();
                            }

                        })
                        .setTitleRes(R.string.camera_take_picture_time_out)
                        .show();
            }

        }));
    }

    /**
     * The mode and ratio last applied; a repeat call with the same pair returns without doing
     * anything.
     */
    private UIMode appliedUiMode = UIMode.FULL_SCREEN;
    private float appliedScaleRatio = 1;

    private void applyUIModeChange() {
        if (uiMode == appliedUiMode && Float.compare(scaleRatio, appliedScaleRatio) == 0) {
            return;
        }
        appliedUiMode = uiMode;
        appliedScaleRatio = scaleRatio;
        Log.d(TAG, "applyUIModeChange appliedUIMode=" + appliedUiMode + ", appliedScaleRatio=" + appliedScaleRatio + ", identity=" + System.identityHashCode(this));

        // Marks the draggable view as mid-transition before its size changes.
        DraggableView draggableView = findDraggableView(rootView);
        if (draggableView instanceof DraggableLiveView) {
            ((DraggableLiveView) draggableView).setTransitionPending();
        }

        if (uiContainer == null) {
            uiContainer = findView(R.id.cameraUiContainer);
        }
        setCaptureEnabled(false);

        // FULL_SCREEN shows all three containers. PIP hides only uiContainer, leaving the panel
        // and category containers as they were.
        switch (uiMode) {
            case FULL_SCREEN:
                Log.d(TAG, "applyUIModeChange:FULL_SCREEN");
                rootView.setBackgroundResource(R.color.camera_dark_grey);
                animateFullScreen();

                uiContainer.setVisibility(View.VISIBLE);
                panelContainer.setVisibility(View.VISIBLE);
                categoryContainer.setVisibility(View.VISIBLE);
                break;
            case PIP:
                Log.d(TAG, "applyUIModeChange:PIP");
                rootView.setBackgroundResource(R.color.transparent);
                animatePip();

                uiContainer.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    // transition animation to full screen mode (resizing)
    private void animateFullScreen() {
        // hide content
        rootView.setAlpha(0);

        // wait until content measured
        new DrawListener(rootView, new Runnable() {
            @Override
            public void run() {
                // show content
                rootView.setAlpha(1);
                // Runs after the first draw that follows attach, so the root view has been
                // measured before padding and sizes are applied.
                adjustFullScreenLayout();
            }

        }).attach();
    }

    /**
     * A one-shot draw listener. The drawn flag stops repeat draws from queuing the action again
     * before the posted removal runs. If the observer is dead at attach, the action never runs.
     */
    private static final class DrawListener implements ViewTreeObserver.OnDrawListener {
        private final View view;
        private final Runnable action;

        private boolean drawn;

        DrawListener(View view, Runnable action) {
            this.view = view;
            this.action = action;
        }

        void attach() {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (!observer.isAlive()) {
                return;
            }
            observer.addOnDrawListener(this);
        }

        @Override
        public void onDraw() {
            // Remove the listener and run the action on a later pass of the main looper.
            if (drawn) {
                return;
            }
            drawn = true;

            Globals.post(new Runnable() {
                @Override
                public void run() {
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnDrawListener(DrawListener.this);
                    }
                    action.run();
                }
            });
        }
    }

    /**
     * Reapplies the saved full-screen padding, sizes the root view to the draggable view, hides
     * the parent and requests layout. Maximizing waits for the next global layout, so it uses the
     * new sizes.
     */
    private void adjustFullScreenLayout() {
        if (fullScreenPadding != null) {
            paddedView.setPadding(fullScreenPadding.left, fullScreenPadding.top, fullScreenPadding.right, fullScreenPadding.bottom);
        }
        final DraggableView draggableView = findDraggableView(rootView);
        if (draggableView == null) {
            Log.d(TAG, "adjustFullScreenLayoutSizeImpl::draggableView is null");
            return;
        }
        final ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
        rootParams.width = draggableView.getWidth();
        rootParams.height = draggableView.getHeight();
        rootView.setLayoutParams(rootParams);
        Log.d(TAG, "adjustFullScreenLayoutSizeImpl rootView:(" + rootParams.width + "," + rootParams.height + ")");

        View parent = (View) rootView.getParent();
        if (parent == null) {
            Log.d(TAG, "adjustFullScreenLayoutSizeImpl::parent is null");
            return;
        }
        // hide content
        parent.setAlpha(0);

        parent.requestLayout();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                maximizeDraggable(rootView);
            }

        });
    }

    /**
     * The top view height is set to the full display height before maximizing.
     */
    private void maximizeDraggable(View rootView) {
        final DraggableView draggableView = findDraggableView(rootView);
        if (draggableView == null) {
            return;
        }
        Log.d(TAG, "draggableView.maximize()");
        draggableView.setTopViewResize(true);
        draggableView.setTopViewHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
        draggableView.maximize();
    }

    // transition animation to PIP mode (resizing)
    private void animatePip() {
        // hide content
        rootView.setAlpha(0);

        // wait until content measured
        new DrawListener(rootView, new Runnable() {
            @Override
            public void run() {
                // Waits for one crop rect. A rect already emitted is replayed at once; otherwise
                // the layout waits for the next emitPreviewRect.
                paddingSubject
                        .take(1L)
                        .subscribe(new Consumer<Rect>() {
                            @Override
                            public void accept(Rect p) throws Exception {
                                rootView.setAlpha(1);
                                adjustPipLayout(p);
                            }

                        });

            }

        }).attach();
    }

    /**
     * The rect is the crop size from emitPreviewRect. For example, a crop of 1080x1440 with a
     * scaleRatio of 0.25 gives 360, rounded to 368, and a width of 368*1080/1440 = 276. The parent
     * takes the full crop size, and the draggable view is minimized with height 1440 after layout.
     */
    private void adjustPipLayout(final Rect padding) {
        // remove padding
        paddedView.setPadding(0, 0, 0, 0);

        // rootView's height = padded height * PIP scaleRatio
        final ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
        rootParams.height = roundToStep(16, (int) (padding.height() * scaleRatio));
        rootParams.width = Math.round((float) rootParams.height * padding.width() / padding.height());
        rootView.setLayoutParams(rootParams);
        Log.d(TAG, "adjustPipLayoutSizeImpl rootView:(" + rootParams.width + "," + rootParams.height + ")");

        final int height = padding.height();
        final View parent = (View) rootView.getParent();
        final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
        parentParams.width = padding.width();
        parentParams.height = height;
        parent.setLayoutParams(parentParams);
        Log.d(TAG, "adjustPipLayoutSizeImpl parent:(" + parentParams.width + "," + parentParams.height + ")");

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                minimizeDraggable(rootView, height);
            }

        });
    }

    // round up or down to the nearest multiple of step
    private int roundToStep(final int step, final int value) {
        // fast check
        if (value % step == 0) {
            return value;
        }

        // Ties go to the upper multiple; for example, 360 with step 16 has both neighbours 8 away
        // and returns 368.
        final int divide = value / step;
        final int upper = (divide + 1) * step;
        final int lower = divide * step;
        // 100/16 * 16 = 96, diff=4
        // 100/16+1 * 16 = 112, diff=12
        // return 96
        // 107/16 * 16 = 96, diff=11
        // 107/16+1 * 16 = 112, diff=5
        // return 112
        return (upper - value <= value - lower) ? upper : lower;
    }

    /**
     * Uses the full crop height as the top view height and the PIP bottom margin from
     * CameraPanelUIControl before minimizing.
     */
    private static void minimizeDraggable(View rootView, int height) {
        final DraggableView draggableView = findDraggableView(rootView);
        if (draggableView == null) {
            return;
        }
        Log.d(TAG, "draggableView.minimize()");
        draggableView.setTopViewResize(true);
        draggableView.setTopViewHeight(height);
        draggableView.setTopViewMarginBottom(CameraPanelUIControl.getPipMarginBottom());
        draggableView.minimize();
    }

    /**
     * Returns the nearest DraggableView ancestor, or null when there is none; every caller returns
     * early on null.
     */
    private static DraggableView findDraggableView(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DraggableView) {
                return (DraggableView) parent;
            }
        }
        return null;
    }

    /**
     * When apply is false the values are only stored; a later applyUIModeChange, such as the one
     * in onNewIntent, picks them up.
     */
    public void setUIMode(UIMode mode, float scaleRatio, boolean apply) {
        this.uiMode = mode;
        this.scaleRatio = scaleRatio;
        if (apply) {
            applyUIModeChange();
        }
    }

    /**
     * Shows the sticker guid in the debug text before delegating the sticker to the makeup
     * controller.
     */
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        uiHandler.obtainMessage(StatsMessageHandler.TTM_STICKER_ID, template.getGuid()).sendToTarget();
        return effectManager.getMakeupCtrl().applyFunSticker(template);
    }

    /**
     * Fixed target frame rate passed to LiveMakeupBenchmark.chooseSize.
     */
    private float getTargetFps() {
        return 15.0F;
    }

    @Override
    public ShoppingCartWidget getCartWidget() {
        return null;
    }

    public boolean isTakingPicture() {
        return false;
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public final boolean isConsultationMode() {
        return false;
    }

    public void onCaptureStarted() {
    }

    public void onCaptureFinished() {
    }

    public final void onPhotoSaved(Uri uri) {
    }

    @Override
    public void showMessage(String message) {
    }

    public void onSkuSelected(SkuUnit2 sku, int position) {
    }

    public void setShutterEnabled(boolean enabled) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the camera, enter and volume keys on key down; the back key is never consumed
        // here.
        return keyCode == KeyEvent.KEYCODE_CAMERA ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    public void setLookGuid(String guid) {
    }

    public void onVideoSaved(Uri uri) {
    }

    public void setCountdown(int seconds) {
    }

    public void setCaptureMode(int mode) {
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
    }

    /**
     * Takes the shorter preview side first. For example, 480 and 640 in 1080x1920 in PIP mode give
     * a layoutHeight of 1440 and padding of top 0, bottom 480. In 1080x1200, with the category bar
     * above 1440, the height does not fit, so the width shrinks to 900 and the left and right
     * padding are 90 each.
     */
    private Rect computePadding(int previewHeight, int previewWidth, int containerWidth, int containerHeight) {
        final int layoutHeight = previewWidth * containerWidth / previewHeight;
        // PIP UI: categoryContainer's top notify used padding
        final int topNotify = (uiMode == UIMode.PIP) ? layoutHeight : categoryContainer.getTop();

        Rect padding;
        if (topNotify >= layoutHeight) {
            padding = new Rect(0, topNotify - layoutHeight, 0, containerHeight - topNotify);
        } else if (containerHeight >= layoutHeight) {
            padding = new Rect(0, 0, 0, containerHeight - layoutHeight);
        } else {
            int w = previewHeight * containerHeight / previewWidth;
            int e = containerWidth - w;
            padding = new Rect(e / 2, 0, e - e / 2, 0);
        }

        // For 16 : 9 preview with side padding, use vertical padding instead
        final boolean used16To9 = Math.abs((float) previewWidth / previewHeight - (float) 16 / 9) <= 0.1;
        if (used16To9 && padding.left > 0) {
            int vPadding = (containerHeight - containerHeight * containerWidth / (containerWidth - padding.left * 2)) / 2;
            padding = new Rect(0, vPadding, 0, vPadding);
        }
        return padding;
    }

    /**
     * This uses the same argument order as computePadding (shorter side first). The emitted rect
     * holds the visible crop size, not padding. For example, 480/640 in 1080x1920 gives
     * layoutHeight 1440 and a crop of 1080x1440. An exact fit emits the full container size.
     */
    private void emitPreviewRect(int previewHeight, int previewWidth, int containerWidth, int containerHeight) {
        // When the container is shorter than the layout height, the width is scaled instead. For
        // example, 480 and 640 in 1080x1200 give layoutHeight 1440 and a crop of 900x1200.
        final int layoutHeight = previewWidth * containerWidth / previewHeight;
        int cropWidth = containerWidth;
        int cropHeight = containerHeight;
        if (containerHeight > layoutHeight) {
            cropHeight = layoutHeight;
        } else if (containerHeight < layoutHeight) {
            cropWidth = previewHeight * containerHeight / previewWidth;
        } else {
            cropWidth = containerWidth;
            cropHeight = containerHeight;
        }
        // send current padding to replay subject
        paddingSubject.onNext(new Rect(0, 0, cropWidth, cropHeight));
    }

    /**
     * Selected through setUIMode and acted on in applyUIModeChange.
     */
    public enum UIMode {
        FULL_SCREEN,
        PIP
    }
}
