/*
 * Runs a live makeup camera screen. It opens the device camera on a background executor once the
 * surface, screen and resume flags all agree. It crops each NV21 preview frame to the renderer's
 * aspect, passes it to the makeup controller, and shows makeup panels as fragments in a bottom
 * container. Launch intents and broadcasts carrying a look GUID, SKU GUIDs and a SKU history list
 * go through an Rx chain that fetches and applies the look, downloads the SKUs, applies earlier
 * SKUs on an executor, then rebuilds the activity intent so the matching panel opens. The
 * synchronized startCamera and stopCamera own the Camera object, and static fields keep zoom and
 * the one-time performance hint across instances.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.util.Size;
import com.pf.common.PfCommon;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.HangupFilters;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveLeftRightFlipFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageFilterGroup;
import com.torletro.clgpuimage.Rotation;
import com.google.common.base.Function;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.renvivel.model.Model;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationTracker;
import com.pf.common.debug.Stopwatch;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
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
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.FunStickerTemplate;
import com.pf.ymk.template.LocalizedString;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFpsEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKMakeupStayTimeEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.LiveDemoConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.gpufilter.MakeupFilterFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CloudBenchmarkUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusyIndicator;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EffectPreloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.IntentExtras;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.TutorialHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraPatternPalettePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

import w.InterceptableRelativeLayout;
import ui.dialogs.AlertDialog;
import widget.dialogs.OnBackListener;

import app.socket.msg.HostMessage;

public class LiveCameraCtrl extends BaseCameraCtrl {

    /**
     * Process-wide flag set when the low-performance dialog is shown, so the dialog appears at
     * most once per process regardless of how many controllers are created.
     */
    private static volatile boolean sPerformanceHintShown;
    /**
     * Generated once when the class loads, so every controller in the same process shares the
     * value.
     */
    public static final UUID INSTANCE_ID = UUID.randomUUID();
    /**
     * Process-wide one-shot switch; the frame-rate listener clears it the first time a low FPS
     * triggers the hint, so later slow frames never re-post it.
     */
    private static boolean sLowFpsCheckEnabled = true;
    /**
     * Last zoom level applied, kept across controller instances; -1 means no level saved yet,
     * which makes restoreZoom pick its default.
     */
    private static int sZoomLevel = -1;
    /**
     * Sentinel look whose GUID is "empty"; loadLook returns it when no look is requested, and
     * applyLookAndDownloadSkus checks that GUID to clear the session instead of applying makeup.
     */
    private static final YMKPrimitiveData.PrimitiveResult EMPTY_LOOK = new YMKPrimitiveData.PrimitiveResult(
            "empty", "", "", 1.0f,
            new LocalizedString(), new LocalizedString(),
            YMKPrimitiveData.SourceType.DEFAULT, false);

    /**
     * Fragment currently shown in the panel container; showCategory reuses it when the same tab
     * and category are selected again.
     */
    private LiveBaseFragment currentPanel;
    private View panelContainer;
    /**
     * Category of currentPanel; it is null before the first showCategory, which forces that first
     * call to build a panel.
     */
    private LiveCategoryCtrl.LiveCategory currentCategory;
    /**
     * Set by setupPreviewSize when the chosen preview is 640x480 or its score is negative; only
     * then can a frame below 10 FPS raise the performance hint.
     */
    private boolean lowPreviewQuality;
    /**
     * Preview profile chosen in setupPreviewSize; startCamera reads its size after that call, so
     * the order of those two steps matters.
     */
    private LiveMakeupBenchmark.ProfileSelection previewSetting;
    private ShoppingCartWidget shoppingCartWidget;
    private View shoppingCartContainer;
    private TextView shoppingCartCount;
    private CameraFocusController cameraBinder;
    private ShutterSoundPlayer shutterSoundPlayer;
    /**
     * Last requested panel state; setPanelDisplayStatus compares against it to choose between a
     * plain visibility change and a slide animation.
     */
    private PanelDisplayStatus panelDisplayStatus;
    private boolean tallPreview;
    /**
     * GUIDs of looks applied in this session, loaded from preferences in onCreate, extended
     * without duplicates, and written back in onStop.
     */
    private List<String> triedLookGuids;
    private List<String> triedSkuGuids;
    private TextView tryLookMessage;
    private TextView tryLookName;
    /**
     * Kind of the latest live event: 1 for a look event, 2 when the intent carries a non-empty SKU
     * GUID.
     */
    private int liveEventType;
    /**
     * SKU and pattern GUIDs from the previous handled event, compared in showSwitchToast to choose
     * which switch message to show.
     */
    private String lastSkuGuid;
    private String lastPatternGuid;
    private String skuGuid;
    private String skuPatternGuid;
    private String skuType;
    private String skuItemGuid;
    private String skuSubPalette;
    private String lookGuid;
    private String lookDownloadUrl;
    private String historySkuList;
    /**
     * Receiver for the two live-event actions; registered only when the camera is enabled, and
     * nulled after unregistering in onDestroy.
     */
    private BroadcastReceiver liveEventReceiver;
    FocusAreaView focusAreaView;
    boolean liveEventMode;
    boolean fullScreenPreview;
    /**
     * True once the filter group reports an output size with both sides above zero.
     */
    boolean outputSizeReady;
    /**
     * Number of look effects still being applied; each applyLookEffect adds one and its callback
     * cleanup removes one.
     */
    private int applyingEffectCount;
    private CameraZoomView cameraZoomView;
    private View topBarView;
    private Display display;
    private BroadcastReceiver screenReceiver;
    /**
     * Open camera or null; only startCamera, stopCamera and the preview worker assign it, all on
     * the camera executor.
     */
    private Camera camera;
    private int cameraId;
    /**
     * When true, the next onResume clears it and returns before touching the camera.
     */
    private boolean skipResume;
    /**
     * These three flags gate startCamera: all must be true before a camera is opened, so onPause
     * clears them to make any queued open a no-op.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private int orientation = -1;
    private int displayRotation = 0;
    private boolean cameraFacingBack = PreferenceHelper.isCameraFacingBack();
    private boolean sharpenEnabled = PreferenceHelper.isSharpenEnabled();
    private boolean locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    /**
     * Volatile because startCamera reads it on the camera executor while setCameraEnabled may run
     * on another thread.
     */
    private volatile boolean cameraEnabled = true;
    /**
     * Holds the busy session opened in initLiveUi; it is closed when the first preview frame is
     * shown, or in onDestroy.
     */
    private final BusySession.SessionHolder loadingHolder = new BusySession.SessionHolder();
    /**
     * Holds the indicator shown while a live-event look downloads; showDownloadingUnit closes any
     * previous one first.
     */
    private final BusySession.SessionHolder downloadingHolder = new BusySession.SessionHolder();
    /**
     * Tab last selected; onTabSelected assigns it only after sending its analytics event, so that
     * event reports the previous tab.
     */
    private LiveCategoryCtrl.TabCategory tabCategory = LiveCategoryCtrl.TabCategory.LOOKS;
    private UIMode uiMode = UIMode.FULL_SCREEN;
    /**
     * Collects five FPS samples after the camera starts and reports their average once.
     */
    private final FrameRateSampler frameRateSampler = new FrameRateSampler(5);
    private final String tag;
    /**
     * Names for the liveEventType values 0, 1 and 2; the methods below compare against the
     * literals instead.
     */
    private final int typeNone;
    private final int typeLook;
    private final int typeSku;
    private Disposable liveEventDisposable;
    /**
     * Shared empty result returned when a live event names no SKUs, so the rest of the chain still
     * receives a list.
     */
    private final List<SkuResult<String>> emptySkuInfos;
    /**
     * liveEventType of the previous handled event; 0 means none yet, which suppresses the switch
     * toasts.
     */
    private int lastLiveEventType;
    /**
     * Set by handleLiveEvent so onResume processes the launch intent only once; later events
     * arrive through the broadcast receiver.
     */
    private AtomicBoolean liveEventHandled;
    /**
     * Preference keys in the exact order of the values array built in saveSkuPreferences; both
     * must change together.
     */
    private final String[] skuPrefKeys;
    /**
     * Consumes every touch so views behind the category container receive none.
     */
    private final View.OnTouchListener blockTouchListener;
    /**
     * Receives renderer frame rates; installed on the camera view by the first preview frame and
     * removed in stopCamera.
     */
    private final FilterRenderer.FrameRateListener frameRateListener;
    /**
     * Emits from the GL draw queue after frames; zipped with a layout or timeout signal to decide
     * when the preview becomes visible. A PublishSubject drops emissions made before subscription.
     */
    private final PublishSubject<Object> firstFrameSubject;
    /**
     * Emits once per layoutCameraView pass when the camera view finishes its next layout.
     */
    private final PublishSubject<Object> layoutSubject;
    /**
     * Subscription that reveals the preview; disposed in onPause so a stale camera session cannot
     * reveal it.
     */
    private Disposable previewReadyDisposable;
    private PreviewType previewType;
    /**
     * One-shot work run on the AsyncTask pool right after a camera opens, then replaced with a
     * no-op so it never runs twice.
     */
    private Runnable pendingCameraTask;
    /**
     * Shows the brand campaign only when the activity is not hung up, the current panel is a
     * BasePanelFragment and campaign mode is on.
     */
    private final Runnable campaignRunnable;
    final FragmentActivity activity;
    private final ActivityLifecycleHost cameraHost;
    private View rootView;
    private final GPUImageCameraView cameraView;
    private final CameraCtrl.GoBackListener goBackListener;
    private int panelContainerId;
    /**
     * Runs on the main looper; messages go to DebugOverlayCallback, and plain posts carry UI work
     * from the camera executor.
     */
    private final Handler handler;
    private final LocationTracker locationTracker;
    private View categoryContainer;
    private final LiveCategoryCtrl categoryCtrl;
    /**
     * Holds this controller weakly and runs camera open, close and preview start on the camera
     * executor.
     */
    private final PreviewWorker previewWorker;
    private final MakeupCameraController cameraController;

    /**
     * Fields that panels and receivers read are set before the views are looked up;
     * categoryContainer must exist before LiveCategoryCtrl is built from it, and the makeup
     * controller is configured from the test config last.
     */
    public LiveCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, View root,
            GPUImageCameraView cameraView, CameraCtrl.GoBackListener goBack) {
        tag = "LiveCameraCtrl";
        typeNone = 0;
        typeLook = 1;
        typeSku = 2;
        liveEventDisposable = Disposables.empty();
        emptySkuInfos = new ArrayList<>();
        lastLiveEventType = 0;
        liveEventHandled = new AtomicBoolean(false);
        // Index i here must match values[i] in saveSkuPreferences, which fills exactly seven
        // slots.
        skuPrefKeys = new String[]{"PREF_SKU_GUID", "PREF_SKU_PATTERN_GUID", "PREF_SKU_TYPE", "PREF_SKU_ITEM_GUID",
                "PREF_HISTORY_SKU_INFO", "PREF_LOOK_GUID", "PREF_LOOK_DOWNLOAD_URL"};
        blockTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        };
        // Instance initializer below subscribes the throttled FPS stream once, when this listener
        // is created.
        frameRateListener = new FilterRenderer.FrameRateListener() {
            private final boolean fpsLogEnabled = TestConfigHelper.getInstance().isDebugLiveFps()
                    || LiveDemoConfigHelper.getInstance().isShowFps();
            private final PublishSubject<Float> fpsSubject = PublishSubject.create();
            private final Disposable fpsDisposable;

            {
                // throttleLast passes at most one FPS value per 500 ms to the debug overlay,
                // keeping per-frame updates off the handler.
                fpsDisposable = fpsSubject.throttleLast(500L, TimeUnit.MILLISECONDS)
                        .subscribe((Consumer<Float>) fps -> showFps(fps), LogErrorConsumer.INSTANCE);
            }

            private void showFps(Float fps) throws Exception {
                postFps(fps.floatValue());
            }

            @Override
            public void onFrameRate(float fps) {
                if (fpsLogEnabled) {
                    fpsSubject.onNext(fps);
                }
                // Every frame feeds the sampler, whether or not FPS logging is on.
                frameRateSampler.addSample(fps);
                // Example: 8 FPS with a 640x480 preview, no hint yet and the check still enabled
                // shows a forced hint; at 12 FPS, or with a higher-quality preview, nothing
                // happens.
                if (fps < 10.0F && lowPreviewQuality && !sPerformanceHintShown && sLowFpsCheckEnabled) {
                    // Cleared here on the render thread before posting, so frames arriving before
                    // the UI runnable runs cannot post a second hint.
                    sLowFpsCheckEnabled = false;
                    Globals.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPerformanceHint(true);
                        }
                    });
                }
            }
        };
        firstFrameSubject = PublishSubject.create();
        layoutSubject = PublishSubject.create();
        previewReadyDisposable = Disposables.empty();
        previewType = PreviewType.PHOTO;
        pendingCameraTask = Runnables.doNothing();
        // The post-campaign return is the last statement, so both paths simply end the runnable.
        campaignRunnable = new Runnable() {
            @Override
            public void run() {
                if (HangupFilters.forActivity(LiveCameraCtrl.this.activity).pass() && currentPanel instanceof BasePanelFragment
                        && BrandCampaignPreferences.getInstance().isBrandCampaignMode()) {
                    ((BasePanelFragment) currentPanel).showBrandCampaign();
                    return;
                }
            }
        };
        this.activity = activity;
        cameraHost = host;
        rootView = root;
        this.cameraView = cameraView;
        goBackListener = goBack;
        panelContainerId = R.id.cameraPanelContainer;
        // DebugOverlayCallback is an inner class that calls findView, so rootView must already be
        // assigned above this line.
        handler = new Handler(Looper.getMainLooper(), new DebugOverlayCallback());
        locationTracker = new LocationTracker(activity, null);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        categoryCtrl = new LiveCategoryCtrl(categoryContainer, this, activity);
        previewWorker = new PreviewWorker(this);
        // Subclass hooks every submitted effect: results get a panel-refresh callback, and effect
        // tasks run effect.apply() directly in the executor's Callable.
        cameraController = new MakeupCameraController(cameraView, MakeupFilterFactory.createMakeupFilter(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> submitEffect(Class<?> targetPanelClass,
                    ApplyEffectCtrl.EffectConfiguration effect) {
                // The callback is attached to the returned future, so callers still receive the
                // same result while the refresh runs on success.
                return FutureUtils.attach(super.submitEffect(targetPanelClass, effect),
                        new PanelRefreshCallback(targetPanelClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectConfiguration> createEffectTask(final ApplyEffectCtrl.EffectConfiguration effect) {
                // Returns the same configuration after applying it, so futures built on this task
                // yield the effect that was applied.
                return new Callable<ApplyEffectCtrl.EffectConfiguration>() {
                    @Override
                    public ApplyEffectCtrl.EffectConfiguration call() throws Exception {
                        effect.apply();
                        return effect;
                    }
                };
            }
        };
        cameraController.getMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        // A test-config orientation other than -1 takes precedence; otherwise consultation mode
        // forces orientation 0 and the controller default is kept.
        if (TestConfigHelper.getInstance().getCameraOrientation() != -1) {
            cameraController.getMakeupCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());
        } else if (ConsultationModeUnit.isConsultationMode()) {
            cameraController.getMakeupCtrl().setCameraOrientation(0);
        }
        TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        // With no test camera config, null is passed so the makeup controller keeps its own
        // parameters.
        cameraController.getMakeupCtrl().setLiveMakeupParams(cameraConfig != null ? cameraConfig.toLiveMakeupParams() : null);
    }

    <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Sends the stay-time event with the BACK button before asking the listener to finish; a null
     * listener means only the event is sent.
     */
    private void goBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        CameraCtrl.GoBackListener listener = goBackListener;
        if (listener != null) {
            listener.goBackAndFinish();
        }
    }

    /**
     * Order matters: the shutter player must exist before initViews builds the focus controller
     * from it, views before camera views, and the status and session resets before filters and
     * beauty intensities are applied.
     */
    public void onCreate() {
        Log.e("LiveCameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        EffectPreloader.preload();
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isTutorialShown()) {
            // Tutorial post IDs are fetched only until the tutorial has been shown; errors are
            // only logged.
            TutorialHelper.fetchPostIds().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), LogErrorConsumer.INSTANCE);
        }
        shutterSoundPlayer = new ShutterSoundPlayer(activity);
        Intent intent = activity.getIntent();
        // Both flags are read from the launch intent once; CropPreviewCallback later uses them to
        // pick the screen aspect as its target.
        fullScreenPreview = CameraCtrl.isFromCameraIntent(intent);
        liveEventMode = CameraCtrl.isLiveEventMode(intent);
        initViews();
        initCameraViews();
        registerScreenReceiver();
        initBenchmark();
        CameraUtils.initialize(activity);
        Log.d("LiveCameraCtrl", "setIntentFromCamera to false");
        // Clears readiness, dirtiness and detected faces left by an earlier session before any
        // frame is processed.
        StatusManager.getInstance().setReady(false);
        StatusManager.getInstance().setDirty(false);
        StatusManager.getInstance().setFaces(Collections.emptyList());
        LiveMakeupDataBuilder.clearSession();
        initFilters();
        initBeautyIntensity();
        // cameraBinder is created in initViews, so this call must stay after it.
        getCameraConfig().getMakeupCtrl().setFocusController(cameraBinder);
        // Detection is switched off with four false flags before the live UI starts.
        getCameraConfig().getMakeupCtrl().setDetectionFlags(false, false, false, false);

        initLiveUi();

        // Live-event broadcasts are listened for only when the camera is enabled; onDestroy
        // unregisters only if registration happened.
        if (isCameraEnabled()) {
            registerLiveEventReceiver();
        }
        loadTriedItems();
        // Hidden after setup even though showCategory made a panel visible; onNewIntent and
        // updatePanel show it again when needed.
        panelContainer.setVisibility(View.GONE);
    }

    /**
     * Resolves views, wires category callbacks, creates the focus controller, then opens the
     * category named by the intent's SkuType, SkuGuid and subType extras.
     */
    private void initViews() {
        topBarView = findView(R.id.cameraTopBarContainer);
        focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        cameraZoomView = (CameraZoomView) findView(R.id.cameraZoomView);
        shoppingCartContainer = findView(R.id.shoppingCartContainer);
        shoppingCartCount = (TextView) findView(R.id.shopCartCount);

        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabSelected(LiveCategoryCtrl.TabCategory category) {
                LiveCameraCtrl.this.onTabSelected(category);
            }

            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory subCategory) {
                showCategory(subCategory, null);
            }
        });

        panelContainer = findView(R.id.cameraPanelContainer);

        // Binds focus handling to the shutter sound player and the focus overlay; the camera
        // itself is attached later in bindFocus.
        cameraBinder = new CameraFocusController(shutterSoundPlayer, focusAreaView);

        Bundle bundle = activity.getIntent().getExtras();
        // Without extras the beauty mode stays UNDEFINED and the SKU GUID empty, and fromIntent
        // picks the category from the intent alone.
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String skuGuidIn = "";
        if (bundle != null) {
            String skuTypeIn = bundle.getString("SkuType", "");
            skuGuidIn = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuTypeIn);
        }

        // Clears referrer and look GUIDs left over from a previous screen before panels read them.
        ShopTheLookManager.setReferrerId("");
        ConsultationLookHowToUnit.setLookGuid("");

        // The same category is computed twice: once to build and show the panel, once to highlight
        // it in the category bar.
        showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(),
                IntentExtras.getActivityString(activity, "subType", ""), skuGuidIn), null);
        categoryCtrl.selectLiveCategory(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(),
                IntentExtras.getActivityString(activity, "subType", ""), skuGuidIn));

        // Debug counters are visible only with the live FPS test flag; DebugOverlayCallback
        // ignores messages otherwise.
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a configuration from the default original look, then applies it together with the
     * default beauty-mode smoothing as one group whose getLook reports the reset look. Failures
     * are ignored.
     */
    public void resetToOriginalLook() {
        final YMKPrimitiveData.PrimitiveResult defaultLook = PanelDataCenter.getLookItem("default_original_looks");
        FutureUtils.attach(BasePanelFragment.applyLook(getCameraConfig().getEffectCtrl().newConfigurationBuilder(), defaultLook),
                new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
                    @Override
                    public void onSuccess(final ApplyEffectCtrl.EffectConfiguration resetConfig) {
                        // Configuration for the default beauty modes is rebuilt here so skin
                        // smoothing stays on after the look is cleared.
                        final ApplyEffectCtrl.EffectConfiguration smoothFace = getCameraConfig().getEffectCtrl().buildMakeupConfiguration(
                                ApplyEffectCtrl.DEFAULT_BEAUTY_MODES);
                        // Group order is smoothing first, then the reset look; getLook is
                        // overridden so listeners see the reset look rather than none.
                        cameraController.applyEffect(new ApplyEffectCtrl.AnyActiveGroup(Arrays.asList(smoothFace, resetConfig)) {
                            @Override
                            public YMKPrimitiveData.PrimitiveResult getLook() {
                                return resetConfig.getLook();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
    }

    /**
     * Dispatches a tab click: each tab sends its analytics event, then opens its panel. MAKEUP
     * reopens the last makeup category and disables capture and video; NONE only records the tab.
     */
    private void onTabSelected(final LiveCategoryCtrl.TabCategory category) {
        switch (category) {
            case LOOKS:
                // getTabCategory still returns the previous tab here, because tabCategory is
                // updated after the switch.
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS, getMode(), getTabCategory()).send();
                showCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case MAKEUP:
                // A NONE previous tab is logged with a stack trace but the makeup tab still opens.
                if (LiveCategoryCtrl.TabCategory.NONE == getTabCategory()) {
                    Log.w("LiveCameraCtrl", "getTabCategory() is NONE", new IllegalStateException());
                }
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MAKEUP, getMode(), getTabCategory()).send();
                // Reopens the category the category controller last recorded for makeup.
                selectCategory(categoryCtrl.getLastMakeupCategory());
                panelDisplayStatus = PanelDisplayStatus.OPEN;
                setPanelDisplayStatus(panelDisplayStatus);
                setCaptureEnabled(false);
                setVideoButtonEnabled(false);
                break;
            case EFFECTS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory()).send();
                showCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case NONE:
            default:
                break;
        }
        // Assigned for every tab including NONE, after the events above have used the old value.
        tabCategory = category;
    }

    /**
     * Shows a panel for the category, or passes new arguments to the existing one when both tab
     * and category match. The bundle may be null.
     */
    private void showCategory(LiveCategoryCtrl.LiveCategory subCategory, Bundle bundle) {
        // Requires currentPanel to be non-null whenever currentCategory matches; backToMakeupTab
        // resets the category to NONE so this shortcut does not swallow a reselect.
        if (subCategory.getTabCategory() == tabCategory && subCategory == currentCategory) {
            currentPanel.onNewArguments(bundle);
            return;
        }

        currentCategory = subCategory;
        // Each switch builds a new panel through the category controller; the false flag is passed
        // unchanged.
        final LiveBaseFragment panel = categoryCtrl.createPanel(currentCategory, false);

        panel.onNewArguments(bundle);
        // A camera panel's back action releases the touch intercept and returns to the makeup tab,
        // so leaving a sub-panel lands on its category list.
        if (panel instanceof CameraPanel) {
            ((CameraPanel) panel).setBackAction(new Runnable() {
                @Override
                public void run() {
                    releaseIntercept();
                    backToMakeupTab();
                }
            });
        }
        // Intercept is evaluated for the new category and is only ever turned on here; releasing
        // happens in the back actions.
        interceptIfNeeded();

        showPanel(panel);
        panelDisplayStatus = PanelDisplayStatus.OPEN;
        setPanelDisplayStatus(panelDisplayStatus);

        // Eye shadow gets an extra container invalidate 550 ms later; the null check covers a
        // controller whose views were never found.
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
     * Moves the panel to OPEN, CLOSE or NONE. NONE only records the state; an unchanged state just
     * sets visibility; a change animates the panel view in or out.
     */
    private void setPanelDisplayStatus(final PanelDisplayStatus newState) {
        if (newState == PanelDisplayStatus.NONE) {
            panelDisplayStatus = PanelDisplayStatus.NONE;
            return;
        }
        // Same-state path: OPEN keeps the panel hidden while demo mode is enabled, and CLOSE or
        // anything else hides it.
        if (panelDisplayStatus == newState) {
            switch (newState) {
                case OPEN:
                    if (!LiveDemoConfigHelper.getInstance().isDemoEnabled()) {
                        setPanelVisible(true);
                    }
                    break;
                case CLOSE:
                default:
                    setPanelVisible(false);
                    break;
            }
            return;
        }

        // Open makes the panel visible before the slide-in starts; close hides it only when the
        // slide-out ends, so the content stays visible during the animation.
        Animator animator;
        switch (newState) {
            case OPEN:
                AnimatorListenerAdapter openListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Each listener removes itself so a reused animator cannot fire it again,
                        // then requests a layout of the container.
                        animation.removeListener(this);
                        panelContainer.requestLayout();
                    }
                };

                setPanelVisible(true);
                panelDisplayStatus = PanelDisplayStatus.OPEN;
                animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_in_bottom);
                animator.addListener(openListener);
                break;
            case CLOSE:
            default:
                AnimatorListenerAdapter closeListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        panelContainer.requestLayout();
                        setPanelVisible(false);
                    }
                };

                panelDisplayStatus = PanelDisplayStatus.CLOSE;
                animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_out_bottom);
                animator.addListener(closeListener);
                break;
        }
        // No panel view (fragment not yet attached) means the state changes but no animation runs.
        View view = getPanelView();
        if (view != null) {
            animator.setTarget(view);
            animator.start();
        }
    }

    /**
     * Reads the fragment actually attached to the container, which can differ from currentPanel
     * until showPanel's transaction commits.
     */
    private View getPanelView() {
        LiveBaseFragment panel = (LiveBaseFragment) activity.getSupportFragmentManager().findFragmentById(panelContainerId);
        return panel != null ? panel.getPanelView() : null;
    }

    /**
     * Does nothing before a panel fragment is attached; INVISIBLE keeps the panel's layout space,
     * unlike GONE.
     */
    public void setPanelVisible(boolean isVisible) {
        View panelView = getPanelView();
        if (panelView != null) {
            panelView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            panelContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Makes the panel current at once, then replaces the container fragment through two posts: the
     * host runs the first only while active, and the inner post runs the transaction on the main
     * thread.
     */
    private void showPanel(final LiveBaseFragment panel) {
        // Skips when the activity is hung up or the same panel is requested again, so a duplicate
        // request never re-adds it.
        if (!HangupFilters.forActivity(activity).pass() || currentPanel == panel) {
            return;
        }
        currentPanel = panel;
        // Both try-out flags are reset with every panel change.
        YMKTryoutEvent.setFlags(false, false);

        Runnable showTask = new Runnable() {
            @Override
            public void run() {
                updatePanelMode();

                Globals.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked at run time: the activity may be hung up by then, or the panel
                        // may already have been added by an earlier post.
                        if (!HangupFilters.forActivity(activity).pass() || panel.isAdded()) {
                            return;
                        }
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        ft.replace(panelContainerId, panel);

                        // All animations are zeroed; panel motion comes from setPanelDisplayStatus
                        // instead.
                        ft.setCustomAnimations(0, 0, 0, 0);
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        // commitAllowingStateLoss avoids an IllegalStateException when the post
                        // runs after the activity saved its state.
                        ft.commitAllowingStateLoss();
                    }
                });
            }
        };

        cameraHost.postIfActive(showTask);
    }

    /**
     * Only BasePanelFragment panels get the mode; photo mode is true only for the PHOTO preview
     * type.
     */
    private void updatePanelMode() {
        LiveBaseFragment panel = currentPanel;
        if (!(panel instanceof BasePanelFragment)) {
            return;
        }
        ((BasePanelFragment) panel).setPhotoMode(previewType.isPhoto());
    }

    /**
     * Turns the intercept on, never off; releaseIntercept is the only path that turns it off.
     */
    private void interceptIfNeeded() {
        if (shouldIntercept(currentCategory)) {
            setIntercepted(true);
        }
    }

    private void releaseIntercept() {
        setIntercepted(false);
    }

    /**
     * Applies the flag to rootView and categoryContainer, affecting only views that are
     * InterceptableRelativeLayout.
     */
    private void setIntercepted(final boolean intercepted) {
        final ViewChain.ViewAction setter = new ViewChain.ViewAction() {
            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(intercepted);
                }
            }
        };
        ViewChain.of(rootView, categoryContainer).applyActions(setter);
    }

    /**
     * Intercept is wanted only before the tutorial has been shown, and never for the EFFECTS or
     * LOOKS categories.
     */
    private static boolean shouldIntercept(LiveCategoryCtrl.LiveCategory category) {
        return !QuickLaunchPreferenceHelper.QuickLaunchState.isTutorialShown() && category != LiveCategoryCtrl.LiveCategory.EFFECTS && category != LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    /**
     * Resetting the category to NONE defeats the same-category shortcut in showCategory, so the
     * makeup tab always rebuilds its panel.
     */
    private void backToMakeupTab() {
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP);
    }

    @Override
    public void onStart() {
        Log.e("LiveCameraCtrl", "Start");
        // The campaign runnable runs once the event query for the launch intent completes.
        EventUnit.queryEventAndRun(activity.getIntent(), campaignRunnable);
    }

    private void loadTriedItems() {
        triedLookGuids = QuickLaunchPreferenceHelper.getTriedLookGuids();
        triedSkuGuids = QuickLaunchPreferenceHelper.getTriedSkuGuids();
    }

    /**
     * Sets the readiness flags, resumes the makeup controller, and opens the camera only if the
     * surface already exists; otherwise surfaceCreated opens it later.
     */
    @Override
    public void onResume() {
        Log.e("LiveCameraCtrl", "Resume");
        // One-shot skip: the flag is cleared so the following resume proceeds normally.
        if (skipResume) {
            skipResume = false;
            return;
        }

        LiveMakeupCtrl.setFocusMoving(false);
        // Flags must be set before openCamera, because startCamera on the executor refuses to open
        // unless all three are true.
        screenOn.set(true);
        resumed.set(true);
        getCameraConfig().getMakeupCtrl().resume();
        if (surfaceReady.get()) {
            previewWorker.openCamera();
        } else {
            // Without a surface the preview is hidden by zero alpha; the view's visibility is
            // toggled INVISIBLE then VISIBLE.
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        // Location is tracked only while resumed and enabled; onPause always deactivates it.
        if (locationEnabled) {
            locationTracker.setActive(true);
        }

        // Rotation comes from consultation mode and is pushed to the panel, category bar and zoom
        // view.
        displayRotation = ConsultationModeUnit.getDisplayRotation();
        setDisplayRotation(displayRotation);

        // The launch intent's live event runs once per controller; afterwards only broadcasts
        // trigger handleLiveEvent.
        if (!liveEventHandled.get() && isCameraEnabled()) {
            handleLiveEvent(activity.getIntent());
        }
        // Look name and message show only for look events (type 1) in live-event mode.
        setLookInfoVisibility(liveEventMode && liveEventType == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Close is queued on the camera executor first, then the flags are cleared so any open still
     * queued finds readyToOpen false and does nothing.
     */
    @Override
    public void onPause() {
        Log.e("LiveCameraCtrl", "Pause");
        locationTracker.setActive(false);
        previewWorker.closeCamera();
        screenOn.set(false);
        resumed.set(false);
        // Cleared so onResume waits for a new surfaceCreated, or for a screen-on broadcast, before
        // reopening.
        surfaceReady.set(false);
        cameraZoomView.setCamera(null);
        setPreviewVisible(false);
        getCameraConfig().getMakeupCtrl().pause();
        getCameraConfig().getMakeupCtrl().releaseFrames();
        // Cancels the preview-reveal subscription of this session; its doFinally runs on disposal
        // too.
        previewReadyDisposable.dispose();
    }

    /**
     * Turns a live-event intent into the look-then-SKU pipeline described below. Does nothing
     * outside live-event mode. Any earlier pipeline is disposed, so only the latest event
     * finishes.
     */
    void handleLiveEvent(Intent intent) {
        if (!liveEventMode) {
            return;
        }
        // Marked before the chain starts, so onResume will not resubmit the launch intent.
        liveEventHandled.set(true);
        // Disposing stops the previous event's download or apply steps, so an older event cannot
        // overwrite this one.
        liveEventDisposable.dispose();
        skuGuid = intent.getStringExtra("extra_sku_guid");
        skuPatternGuid = intent.getStringExtra("extra_sku_pattern_guid");
        skuType = intent.getStringExtra("extra_sku_type");
        skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
        // Non-empty SKU GUID makes this a SKU event (2); otherwise it is a look event (1).
        liveEventType = !TextUtils.isEmpty(skuGuid) ? 2 : 1;
        skuSubPalette = intent.getStringExtra("extra_sku_sub_palette");
        final ArrayList<String> skuGuidArray = new ArrayList<>();
        historySkuList = intent.getStringExtra("extra_history_sku_list");
        HostMessage.Info historySkus;
        // History JSON is optional; a null or unparsable history leaves historySkus null and only
        // the current SKU is downloaded.
        if (historySkuList != null) {
            historySkus = Model.fromJson(HostMessage.Info.class, historySkuList);
        } else {
            historySkus = null;
        }
        if (historySkus != null && historySkus.makeups != null) {
            for (HostMessage.Makeup historyMakeup : historySkus.makeups) {
                skuGuidArray.add(historyMakeup.skuGuid);
            }
        }
        // Current SKU is added last and only if the history did not already list it. Example:
        // history [A,B] with SKU B gives [A,B]; with SKU C gives [A,B,C].
        if (skuGuid != null && !skuGuidArray.contains(skuGuid)) {
            skuGuidArray.add(skuGuid);
        }

        final HostMessage.Info finalHistorySkus = historySkus;
        // Stages: look GUID (download if needed) with a busy indicator, look load on io, look
        // apply and SKU download on main, history SKU scheduling, then triggerPanel on success or
        // error. doFinally closes the indicator when the look-GUID stage ends or the chain is
        // disposed.
        liveEventDisposable = getDownloadLookTask(intent)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> onDownloadSubscribed(disposable))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(downloadingHolder::close)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, SingleSource>) guid -> loadLook(guid)))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<YMKPrimitiveData.PrimitiveResult, SingleSource>) look -> applyLookAndDownloadSkus(skuGuidArray, look)))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) skuItemInfos -> applySkus(finalHistorySkus, skuItemInfos)))
                .subscribe((Consumer<List>) skuItemInfos -> onSkusApplied(skuItemInfos),
                        (Consumer<Throwable>) throwable -> onLiveEventError(throwable));
    }

    /**
     * Called on subscription to show the cancellable downloading indicator.
     */
    private void onDownloadSubscribed(Disposable disposable) throws Exception {
        showDownloadingUnit();
    }

    /**
     * "empty" maps to EMPTY_LOOK without a lookup; any other GUID is loaded asynchronously from
     * the panel data center.
     */
    private static SingleSource loadLook(String lookGuid) throws Exception {
        return !"empty".equals(lookGuid) ? PanelDataCenter.getLookItemAsync(lookGuid) : Single.just(EMPTY_LOOK);
    }

    /**
     * Applies a real look and records it as tried; for look events it shows the look name, toasts
     * when switching from a product event, and saves state. The empty look clears the session and
     * hides the look info. Then starts the SKU downloads.
     */
    private SingleSource applyLookAndDownloadSkus(ArrayList skuGuidArray, YMKPrimitiveData.PrimitiveResult look) throws Exception {
        if (!"empty".equals(look.getGuid())) {
            addTriedLook(look.getGuid());
            applyLook(look, liveEventType == 1);

            // State is saved here only for look events; SKU events save it in triggerPanel, after
            // their panel is updated.
            if (liveEventType == 1) {
                if (lastLiveEventType == 2) {
                    Toasts.showText(DisplayUtils.getString(R.string.camera_live_switch_product_to_look));
                }
                saveCurrentState();
            }
        } else {
            LiveMakeupDataBuilder.clearSession();
            setLookInfoVisibility(View.GONE);
        }

        // No SKUs yields the shared empty list, so applySkus and triggerPanel still run.
        if (CollectionUtils.isEmpty(skuGuidArray)) {
            return Single.just(emptySkuInfos);
        }
        // toList gathers every download result into one list, emitted once all have finished.
        return SkuManager2.getInstance().download(skuGuidArray).toList();
    }

    /**
     * Records tried SKUs, queues the history SKUs in the background, and passes the list through
     * unchanged.
     */
    private SingleSource applySkus(HostMessage.Info info, List skuItemInfos) throws Exception {
        addTriedSkus(skuItemInfos);
        scheduleApplyUsedSkus(info, skuItemInfos);
        return Single.just(skuItemInfos);
    }

    /**
     * Success and failure both end in triggerPanel, so the panel updates even when a download
     * fails.
     */
    private void onSkusApplied(List skuItemInfos) throws Exception {
        triggerPanel();
    }

    private void onLiveEventError(Throwable throwable) throws Exception {
        Log.d("LiveCameraCtrl", "error:" + throwable.getMessage());
        triggerPanel();
    }

    /**
     * Replaces the activity intent with one built from the event's SKU fields, then updates the
     * panel from it. For SKU events it toasts a switch when an earlier event exists and saves
     * state.
     */
    private void triggerPanel() {
        Log.d("LiveCameraCtrl", "triggerPanel() skuType:" + skuType + ", skuGuid:" + skuGuid + ", skuItemGuid:" + skuItemGuid + "skuPatternGuid:" + skuPatternGuid + ", SkuSubPalette:" + skuSubPalette);
        Intent newIntent = new Intent();
        newIntent.putExtra("LiveCameraMode", true)
                .putExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("version", String.valueOf(TemplateConsts.parseFloat("38.0"))).putExtra("SkuGuid", skuGuid)
                .putExtra("SkuType", skuType).putExtra("SkuItemGuid", skuItemGuid).putExtra("PatternGuid", skuPatternGuid)
                .putExtra("subPalette", skuSubPalette);
        // For non-pattern SKU types the pattern GUID is also sent as SkuSubitemGuid; pattern types
        // omit that extra.
        if (!SkuTemplateUtils.isPatternType(SkuTemplateUtils.toBeautyMode(skuType))) {
            newIntent.putExtra("SkuSubitemGuid", skuPatternGuid);
        }
        // setIntent makes the new extras visible to code reading activity.getIntent(), such as
        // enterPanel's category lookup.
        activity.setIntent(newIntent);
        updatePanel(newIntent);
        // Toast and state save follow updatePanel; the first event (lastLiveEventType 0) gets no
        // toast.
        if (liveEventType == 2) {
            if (lastLiveEventType != 0) {
                showSwitchToast();
            }
            saveCurrentState();
        }
    }

    /**
     * Re-reads SkuType and SkuGuid from the new intent and makes the panel container visible. The
     * same beauty mode refreshes the current panel; a camera panel is closed first and reentered
     * from its back action; otherwise the panel is entered directly.
     */
    public void onNewIntent() {
        Bundle bundle = activity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String skuGuidIn = "";
        if (bundle != null) {
            String skuTypeIn = bundle.getString("SkuType", "");
            skuGuidIn = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuTypeIn);
        }
        final Bundle args = new Bundle();
        args.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        panelContainer.setVisibility(View.VISIBLE);
        // Checked before the CameraPanel case, so a camera panel already showing the requested
        // mode is only refreshed.
        if (currentPanel != null && currentPanel.getBeautyMode() == beautyMode) {
            currentPanel.refresh();
        } else if (currentPanel instanceof CameraPanel) {
            final BeautyMode finalBeautyMode = beautyMode;
            final String finalSkuGuid = skuGuidIn;
            ((CameraPanel) currentPanel).setBackAction(() -> reenterPanel(finalBeautyMode, finalSkuGuid, args));
            ((CameraPanel) currentPanel).closePanel();
        } else {
            enterPanel(beautyMode, skuGuidIn, args);
        }
    }

    /**
     * Back action for a closed camera panel: the intercept is released before entering, so the new
     * panel starts without it.
     */
    private void reenterPanel(BeautyMode beautyMode, String skuGuidIn, Bundle args) {
        releaseIntercept();
        enterPanel(beautyMode, skuGuidIn, args);
    }

    /**
     * Chooses the category from the intent, highlights it, and shows it with the args. The tab is
     * switched to MAKEUP only when the category belongs to it.
     */
    private void enterPanel(BeautyMode beautyMode, String skuGuidIn, Bundle args) {
        LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(),
                IntentExtras.getActivityString(activity, "subType", ""), skuGuidIn);
        categoryCtrl.selectLiveCategory(category);
        showCategory(category, args);

        if (category.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            tabCategory = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
    }

    /**
     * Picks the switch toast. After a look event, or when the SKU GUID changed, it shows the
     * product-switch text with the category title. With the same SKU but a changed pattern it
     * shows the pattern text. Otherwise nothing.
     */
    private void showSwitchToast() {
        int titleRes = LiveCategoryCtrl.LiveCategory.fromIntent(SkuTemplateUtils.toBeautyMode(skuType), activity.getIntent(),
                IntentExtras.getActivityString(activity, "subType", ""), skuGuid).getTextId();

        // Example: last event was look (1) means product toast; last SKU A, now B means product
        // toast; SKU A both times with pattern P then Q means pattern toast.
        if (lastLiveEventType == 1) {
            Toasts.showText(DisplayUtils.formatString(R.string.camera_live_switch_to_product,
                    new Object[]{DisplayUtils.getString(titleRes)}));
        } else if (lastSkuGuid != null && !skuGuid.equals(lastSkuGuid)) {
            Toasts.showText(DisplayUtils.formatString(R.string.camera_live_switch_to_product,
                    new Object[]{DisplayUtils.getString(titleRes)}));
        } else if (lastPatternGuid != null && !lastPatternGuid.equals(skuPatternGuid)) {
            Toasts.showText(DisplayUtils.getString(R.string.camera_live_switch_pattern));
        }
    }

    /**
     * Keeps the list free of duplicates so onStop persists each GUID once.
     */
    private void addTriedLook(String guid) {
        if (!triedLookGuids.contains(guid)) {
            triedLookGuids.add(guid);
        }
    }

    /**
     * Adds each result's GUID, whether or not it is present, skipping GUIDs already recorded.
     */
    private void addTriedSkus(List<SkuResult<String>> list) {
        if (!CollectionUtils.isEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                if (!triedSkuGuids.contains(list.get(i).get())) {
                    triedSkuGuids.add(list.get(i).get());
                }
            }
        }
    }

    /**
     * Snapshot read by the next event's toasts and by showSwitchToast's comparisons.
     */
    private void saveCurrentState() {
        lastLiveEventType = liveEventType;
        lastSkuGuid = skuGuid;
        lastPatternGuid = skuPatternGuid;
    }

    /**
     * Nothing is scheduled without a history or without downloaded SKUs.
     */
    private void scheduleApplyUsedSkus(final HostMessage.Info info, final List<SkuResult<String>> skuItemInfos) {
        if (info == null || CollectionUtils.isEmpty(skuItemInfos)) {
            return;
        }

        Runnable task = () -> applyUsedSkus(info, skuItemInfos);
        // Runs on the makeup controller's executor, because applyUsedSkus blocks on color lookups.
        MakeupCameraController.executor.execute(task);
    }

    /**
     * Reapplies each history makeup other than the current type: picks the palette and item GUIDs,
     * loads its colors, sets intensity from stored values or the registry default, saves the last
     * color, and applies the effect.
     */
    private void applyUsedSkus(HostMessage.Info info, List skuItemInfos) {
        if (info.makeups != null) {
            for (HostMessage.Makeup makeup : info.makeups) {
                // A typed makeup is skipped when it is the current type, which the panel handles,
                // or when its SKU did not download; a makeup with a null type is never skipped
                // here.
                if (makeup.type != null && (makeup.type.equals(info.currentType) || !isSkuAvailable(makeup, skuItemInfos))) {
                    continue;
                }

                // Palette GUID is always the makeup's pattern GUID; for pattern types the item
                // GUID is the same value, otherwise it is the SKU item GUID.
                BeautyMode beautyMode = SkuTemplateUtils.toBeautyMode(makeup.type);
                String paletteGuid = makeup.patternGuid;
                String itemGuid;
                if (SkuTemplateUtils.isPatternType(beautyMode)) {
                    itemGuid = makeup.patternGuid;
                } else {
                    itemGuid = makeup.skuItemGuid;
                }

                YMKPrimitiveData.ColorDescriptor colorDescriptor = PanelDataCenter.getColorDescriptor(itemGuid);
                // Skipped before any effect is built when a required GUID is empty; see
                // isMissingGuid for the skin-toner exception.
                if (isMissingGuid(beautyMode, paletteGuid, itemGuid)) {
                    continue;
                }

                List colorDataList = PanelDataCenter.toColorList(colorDescriptor);
                // Registry default strength, truncated to int, seeds the color indexes and is the
                // fallback intensity.
                int intensity = (int) BeautyRegistry.defaultStrength(beautyMode);
                SkuUnit2.ColorIndexes defaultIndexes = new SkuUnit2.ColorIndexes.Builder().intensity(intensity).build();
                // Stored intensity is used only when both GUIDs exist; otherwise every color gets
                // the default intensity.
                if (!TextUtils.isEmpty(paletteGuid) && !TextUtils.isEmpty(itemGuid)) {
                    TemplateConsts.IntensityHelper.applyIntensity(colorDataList,
                            getColorIndexes(paletteGuid, itemGuid, defaultIndexes).getIntensity(), intensity);
                } else {
                    TemplateConsts.IntensityHelper.applyIntensity(colorDataList, intensity);
                }

                if (!colorDataList.isEmpty()) {
                    Log.d("LiveCameraCtrl", "applyUsedSkus->  beautyMode:" + beautyMode
                            + " ,skuGuid:" + makeup.skuGuid
                            + " ,patternGuid:" + paletteGuid
                            + " ,paletteGuid:" + paletteGuid
                            + " ,intensity:" + ((YMKPrimitiveData.ColorData) colorDataList.get(0)).getIntensity());
                }
                ApplyEffectCtrl.ConfigurationBuilder builder = getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                        .setBeautyMode(beautyMode).setPaletteGuid(paletteGuid).setPatternGuid(itemGuid).setColors(colorDataList);

                // Saves the first color so the panel for this mode opens on it.
                PanelDataCenter.saveLastColor(beautyMode, builder.getColor(0));

                ApplyEffectCtrl.EffectConfiguration effect = builder.build();
                getCameraConfig().applyEffect(effect);
            }
        }
    }

    /**
     * Resolves intensity, radius and shine for a palette and item. Intensity comes from the first
     * stored intensity, else the first color's intensity, else -1. Radius and shine use stored
     * values, with -1 falling back to defaultIndexes.
     */
    public SkuUnit2.ColorIndexes getColorIndexes(String paletteGuid, String itemGuid, SkuUnit2.ColorIndexes defaultIndexes) {
        // blockingGet waits for the lookup, so this method must not run on the main thread.
        List<Integer> intensities = PanelDataCenter.getColorIntensities(paletteGuid, itemGuid).blockingGet();
        int intensity;
        if (!intensities.isEmpty()) {
            intensity = intensities.get(0);
        } else {
            intensity = -1;
        }

        YMKPrimitiveData.ColorDescriptor colorDescriptor = PanelDataCenter.getColorDescriptor(itemGuid);
        // Example: no stored intensities and first color intensity 60 gives 60; no colors either
        // leaves -1 in the result.
        if (intensity == -1) {
            List<YMKPrimitiveData.ColorData> colorDataList = PanelDataCenter.toColorList(colorDescriptor);
            if (!CollectionUtils.isEmpty(colorDataList)) {
                intensity = colorDataList.get(0).getIntensity();
            } else {
                intensity = -1;
            }
        }

        // Example: stored radius -1 with default radius 30 yields 30; stored 12 yields 12.
        int radius = PanelDataCenter.getRadius(paletteGuid, itemGuid);
        if (radius == -1) {
            radius = defaultIndexes.getRadius();
        }

        int shineIntensity = PanelDataCenter.getShineIntensity(paletteGuid, itemGuid);
        if (shineIntensity == -1) {
            shineIntensity = defaultIndexes.getShineIntensity();
        }
        return new SkuUnit2.ColorIndexes.Builder().intensity(intensity).radius(radius).shineIntensity(shineIntensity).build();
    }

    /**
     * Skin toner needs only an item GUID; every other mode needs both palette and item.
     */
    private boolean isMissingGuid(BeautyMode beautyMode, String paletteGuid, String itemGuid) {
        if (beautyMode == BeautyMode.SKIN_TONER) {
            return TextUtils.isEmpty(itemGuid);
        }
        return TextUtils.isEmpty(paletteGuid) || TextUtils.isEmpty(itemGuid);
    }

    /**
     * Only the first result whose GUID matches decides; a makeup with no matching result counts as
     * unavailable.
     */
    private boolean isSkuAvailable(HostMessage.Makeup makeup, List<SkuResult<String>> skuItemInfos) {
        for (int i = 0; i < skuItemInfos.size(); i++) {
            if (skuItemInfos.get(i).get().equals(makeup.skuGuid)) {
                return skuItemInfos.get(i).isPresent();
            }
        }

        return false;
    }

    /**
     * Stores the look GUID and URL for saveSkuPreferences, then resolves the GUID. Both empty
     * gives "empty". A locally available GUID is returned at once. Otherwise the template is
     * downloaded, by URL and GUID when a URL exists, else by GUID.
     */
    private Single<String> getDownloadLookTask(Intent intent) {
        lookGuid = intent.getStringExtra("extra_look_guid");
        lookDownloadUrl = intent.getStringExtra("extra_download_url");
        Log.d("LiveCameraCtrl", "getDownloadLookTask(), lookGuid:" + lookGuid + " ,lookDownloadUrl:" + lookDownloadUrl);
        if (TextUtils.isEmpty(lookGuid) && TextUtils.isEmpty(lookDownloadUrl)) {
            return Single.just("empty");
        }
        if (PanelDataCenter.isLookAvailable(lookGuid)) {
            return Single.just(lookGuid);
        }
        // Downloads require at least the app's template version.
        return (TextUtils.isEmpty(lookDownloadUrl)
                ? DownloadMakeupHelper.DownloadParamsBuilder.forGuids(Collections.singletonList(lookGuid))
                : DownloadMakeupHelper.DownloadParamsBuilder.forUrlAndGuid(lookDownloadUrl, lookGuid))
                .setMinVersion(TemplateUtils.TEMPLATE_VERSION).build().start().downloadTemplate(true);
    }

    /**
     * Syncs the panel with the latest SKU fields unless the intent asks to keep the current
     * setting. The beauty mode comes from the skuType field, not from the extras. The intent built
     * by triggerPanel never sets KEEP_CURRENT_SETTING.
     */
    private void updatePanel(Intent intent) {
        Bundle extras = intent.getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        boolean keepCurrentSetting;
        if (extras != null) {
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
            keepCurrentSetting = extras.getBoolean("KEEP_CURRENT_SETTING", false);
        } else {
            keepCurrentSetting = false;
        }
        // Panel container hides when the event has no SKU GUID, e.g. a look-only event.
        panelContainer.setVisibility(TextUtils.isEmpty(skuGuid) ? View.GONE : View.VISIBLE);
        if (!keepCurrentSetting) {
            final Bundle args = new Bundle();
            args.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            LiveBaseFragment panel = currentPanel;
            if (panel instanceof CameraPanel) {
                // A camera panel for another mode is closed; its back action then switches to the
                // panel for the new mode.
                if (panel.getBeautyMode() != beautyMode) {
                    final String finalSkuGuid = skuGuid;
                    final BeautyMode finalBeautyMode = beautyMode;
                    ((CameraPanel) currentPanel).setBackAction(() -> switchPanel(finalBeautyMode, finalSkuGuid, args));
                    ((CameraPanel) currentPanel).closePanel();
                } else if (currentPanel instanceof CameraPatternPalettePanel) {
                    int palettePosition;
                    int patternPosition;
                    // Pattern types look up the palette by pattern GUID and the pattern by item
                    // GUID; other types swap the two.
                    if (SkuTemplateUtils.isPatternType(beautyMode)) {
                        palettePosition = ((CameraPatternPalettePanel) currentPanel).getPaletteIndex(skuPatternGuid);
                        patternPosition = ((CameraPatternPalettePanel) currentPanel).getPatternIndex(skuItemGuid);
                    } else {
                        palettePosition = ((CameraPatternPalettePanel) currentPanel).getPaletteIndex(skuItemGuid);
                        patternPosition = ((CameraPatternPalettePanel) currentPanel).getPatternIndex(skuPatternGuid);
                    }
                    // Both indices negative means neither GUID is listed, so the panel just
                    // refreshes; otherwise each found index is selected.
                    if (palettePosition < 0 && patternPosition < 0) {
                        currentPanel.refresh();
                    } else {
                        if (palettePosition >= 0) {
                            ((CameraPatternPalettePanel) currentPanel).selectPalette(palettePosition);
                        }
                        if (patternPosition >= 0) {
                            ((CameraPatternPalettePanel) currentPanel).selectPattern(patternPosition);
                        }
                    }
                }
            } else {
                // A panel that is not a CameraPanel is replaced by entering the category for the
                // SKU.
                Log.d("LiveCameraCtrl", "enterPanel() " + skuGuid);
                enterPanel(beautyMode, skuGuid, args);
            }
        }
    }

    /**
     * Back action used by updatePanel: releases the intercept, then enters the panel for the new
     * mode.
     */
    private void switchPanel(BeautyMode beautyMode, String skuGuidIn, Bundle args) {
        releaseIntercept();
        enterPanel(beautyMode, skuGuidIn, args);
    }

    /**
     * Writes the seven event fields under skuPrefKeys through the logger; null fields are passed
     * as null.
     */
    private void saveSkuPreferences() {
        int length = skuPrefKeys.length;
        String[] values = new String[7];
        values[0] = skuGuid;
        values[1] = skuPatternGuid;
        values[2] = skuType;
        values[3] = skuItemGuid;
        values[4] = historySkuList;
        values[5] = lookGuid;
        values[6] = lookDownloadUrl;
        for (int i = 0; i < length; i++) {
            BeautyCircleLogger.getInstance().putString(skuPrefKeys[i], values[i]);
        }
    }

    /**
     * A camera panel is closed first and the name shown from its back action; if the activity is
     * hung up, nothing is shown.
     */
    private void showLookName(final String name) {
        if (currentPanel instanceof CameraPanel) {
            if (HangupFilters.forActivity(activity).pass()) {
                ((CameraPanel) currentPanel).setBackAction(() -> showLookNameAfterClose(name));
                ((CameraPanel) currentPanel).closePanel();
            }
        } else {
            setLookName(name);
        }
    }

    private void showLookNameAfterClose(String name) {
        setLookName(name);
    }

    private void setLookName(String name) {
        tryLookName.setText(name);
        setLookInfoVisibility(View.VISIBLE);
    }

    /**
     * Posted to the UI thread because callers include the camera executor and Rx callbacks; the
     * views may be null before initCameraViews.
     */
    private void setLookInfoVisibility(final int visibility) {
        FragmentActivity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> applyLookInfoVisibility(visibility));
        }
    }

    private void applyLookInfoVisibility(int visibility) {
        TextView message = tryLookMessage;
        if (message != null) {
            message.setVisibility(visibility);
        }
        TextView name = tryLookName;
        if (name != null) {
            name.setVisibility(visibility);
        }
    }

    /**
     * popLookInfo true shows the look's localized name; false hides the look info. The effect is
     * applied either way.
     */
    private void applyLook(YMKPrimitiveData.PrimitiveResult look, boolean popLookInfo) {
        Log.d("LiveCameraCtrl", "needPopLookInfo = " + popLookInfo);
        if (popLookInfo) {
            showLookName(look.getNames().get());
        } else {
            setLookInfoVisibility(View.GONE);
        }
        applyLookEffect(look);
    }

    private void applyLookEffect(YMKPrimitiveData.PrimitiveResult look) {
        // Paired with the decrement in cleanup below.
        increaseApplyingEffectCount();
        // Builds a configuration from the look, then chains applyEffect so the effect submits once
        // the configuration is ready; success and failure bodies are empty.
        ChainableFuture.wrap(BasePanelFragment.applyLook(getCameraConfig().getEffectCtrl().newConfigurationBuilder(), look))
                .transform((Function<ApplyEffectCtrl.EffectConfiguration, ListenableFuture<ApplyEffectCtrl.EffectConfiguration>>) effect -> applyEffect(effect))
                .addCallback(new DefaultFutureCallback<ListenableFuture<ApplyEffectCtrl.EffectConfiguration>>() {
                    @Override
                    public void onSuccess(ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future) {
                    }

                    @Override
                    public void cleanup() {
                        reduceApplyingEffectCount();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
    }

    /**
     * requireNonNull makes a null configuration fail the chain with NullPointerException instead
     * of submitting nothing.
     */
    private ListenableFuture applyEffect(ApplyEffectCtrl.EffectConfiguration effect) {
        return getCameraConfig().applyEffect(Objects.requireNonNull(effect));
    }

    /**
     * Opens the camera only while both the screen is on and the controller is resumed; a surface
     * created earlier leaves surfaceReady false until a screen-on broadcast or a later callback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("LiveCameraCtrl", "surfaceCreated");
        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            previewWorker.openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("LiveCameraCtrl", "surfaceChanged");
    }

    /**
     * Clears the surface flag before queueing the close, so a queued open cannot reuse the
     * destroyed surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("LiveCameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        previewWorker.closeCamera();
        setPreviewVisible(false);
    }

    /**
     * Visibility is switched by alpha, so the view keeps its surface and layout while hidden.
     */
    private void setPreviewVisible(boolean enabled) {
        if (enabled) {
            cameraView.setAlpha(1.0f);
        } else {
            cameraView.setAlpha(0.0f);
        }
    }

    /**
     * Both live-event actions go to handleLiveEvent. On Android 13 and above (TIRAMISU) the
     * receiver is registered as not exported.
     */
    private void registerLiveEventReceiver() {
        liveEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleLiveEvent(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("live_event_message_change_sku");
        intentFilter.addAction("live_event_message_change_look");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(liveEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(liveEventReceiver, intentFilter);
        }
    }

    /**
     * Persists tried looks and SKUs and the last event's SKU fields whenever the screen stops.
     */
    @Override
    public void onStop() {
        Log.e("LiveCameraCtrl", "Stop");
        saveTriedItems();
        saveSkuPreferences();
    }

    @Override
    public void onDestroy() {
        Log.e("LiveCameraCtrl", "Destroy");
        // Unregistering the screen receiver assumes onCreate registered it; the live-event
        // receiver is checked for null because it exists only when the camera was enabled.
        activity.unregisterReceiver(screenReceiver);
        getCameraConfig().getMakeupCtrl().destroy();
        shutterSoundPlayer.release();
        loadingHolder.close();
        BroadcastReceiver receiver = liveEventReceiver;
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            liveEventReceiver = null;
        }
    }

    private void saveTriedItems() {
        QuickLaunchPreferenceHelper.setTriedLookGuids(triedLookGuids);
        QuickLaunchPreferenceHelper.setTriedSkuGuids(triedSkuGuids);
    }

    /**
     * Registers this controller for surface callbacks, finds the look-info views, blocks touches
     * on the category bar, and builds the cart widget only when both cart views exist.
     */
    private void initCameraViews() {
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);
        tryLookMessage = (TextView) findView(R.id.tryLookMessage);
        tryLookName = (TextView) findView(R.id.tryLookName);
        // Category container swallows touches via the listener that returns true.
        categoryContainer.setOnTouchListener(blockTouchListener);
        activity.getWindowManager().getDefaultDisplay().getRotation();
        View container = shoppingCartContainer;
        if (container != null && shoppingCartCount != null) {
            shoppingCartWidget = new ShoppingCartWidget.Builder(activity, container).setCountView(shoppingCartCount)
                    .setSourceType(ShoppingCartWidget.SourceType.SHOPCART_CAM).build();
        }
    }

    /**
     * SCREEN_OFF clears screenOn. SCREEN_ON sets both screenOn and surfaceReady. CAMERA_BUTTON
     * only logs the state.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOn.set(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Marking the surface ready here lets the next openCamera succeed without a
                    // new surfaceCreated.
                    screenOn.set(true);
                    surfaceReady.set(true);
                }
                Log.e("isScreenOn", String.valueOf(screenOn.get()));
            }
        }, intentFilter);
    }

    /**
     * Reloads the location preference before the benchmark check.
     */
    private void initBenchmark() {
        locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
        checkBenchmark();
    }

    /**
     * Without camera and storage permissions nothing is checked. A device already benchmarked only
     * refreshes the low-performance flag. Otherwise a cloud preset, when present, is stored as the
     * benchmark; without a preset nothing is saved and the next call tries again.
     */
    public void checkBenchmark() {
        if (!hasPermissions()) {
            return;
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarked()) {
            CameraFeatures.updateLowPerformance();
            return;
        }
        CloudBenchmarkUnit.BenchmarkResult preset = CloudBenchmarkUnit.getResult();
        if (preset != null) {
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setPresetKey(preset.source);
            CloudBenchmarkUnit.ModelPerformance spec = preset.model;
            // Screen size and pixel count come from the preset. Example: 1080x1920 gives 2073600
            // pixels for profile selection.
            Size screenSize = new Size(spec.res_width, spec.res_height);
            float screenPixels = screenSize.getWidth() * screenSize.getHeight();
            // Front and back profiles are chosen from the preset GPU FPS and screen pixel count,
            // and stored as profile IDs.
            LiveMakeupBenchmark.ProfileSelection frontSetting = CameraUtils.selectProfile(1, spec.fps, screenPixels);
            LiveMakeupBenchmark.ProfileSelection backSetting = CameraUtils.selectProfile(0, spec.fps, screenPixels);
            saveBenchmarkResult(new GpuBenchmarkActivity.Result.Builder().screenSize(screenSize).cpuFps(spec.cpu_fps)
                    .gpuFps(spec.fps).frontSetting(CameraUtils.getProfileId(frontSetting))
                    .backSetting(CameraUtils.getProfileId(backSetting)).build());
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setScreenSize(screenSize);
            // Marked last, so a failure above leaves the device unbenchmarked and the preset is
            // retried.
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarked();
        }
    }

    /**
     * Opens and configures the camera when enabled, not yet open, and all readiness flags hold.
     * Synchronized with stopCamera so the two never interleave on the camera field. Open failure
     * toasts on the handler and goes back.
     */
    private synchronized void startCamera() {
        if (!cameraEnabled) {
            return;
        }
        // All three flags must hold; any one false (paused, screen off, no surface) makes this
        // call do nothing.
        boolean readyToOpen = surfaceReady.get() && screenOn.get() && resumed.get();
        if (camera == null && readyToOpen) {
            setLookInfoVisibility(liveEventMode && liveEventType == 1 ? View.VISIBLE : View.GONE);
            Log.e("LiveCameraCtrl", "startCamera");
            try {
                PreferenceHelper.setCameraFacingBack(cameraFacingBack);
                // The camera ID comes from CameraUtils for the value 1; the facing flag is then
                // read back from that ID.
                cameraId = CameraUtils.getCameraId(1);
                try {
                    // Open failure releases any half-open camera, posts a permission toast and
                    // calls goBack; the rest of setup is skipped.
                    camera = Camera.open(cameraId);
                } catch (Exception ex) {
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception ignore) {
                        }
                    }
                    camera = null;
                    if (!PackageUtils.isPackageInstalled(Globals.getInstance(), "com.huawei.pmplus")
                            && !PackageUtils.isPackageInstalled(Globals.getInstance(), "com.lbe.security.miui")
                            && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                            && !"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toasts.showResource(R.string.camera_permission_warning_message);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toasts.showResource(R.string.camera_permission_warning_message);
                            }
                        });
                    }
                    goBack();
                    return;
                }
                // The facing flag reflects the opened camera, overriding the saved preference used
                // above.
                cameraFacingBack = CameraUtils.getCameraFacing(cameraId) == 0;
                Log.d("LiveCameraCtrl", "isCameraFacingBack=" + String.valueOf(cameraFacingBack));
                // setupPreviewSize configures and sets parameters first and assigns
                // previewSetting; the background update is posted to the handler.
                updatePanelBackground(setupPreviewSize());
                // Parameters are read again after setupPreviewSize, so the focus settings below
                // build on the chosen preview size.
                Camera.Parameters parameters = camera.getParameters();
                updateDisplayOrientation();
                // Only demo configs with continuous focus override the focus mode chosen in
                // setupPreviewSize: continuous-picture if supported, else auto if supported.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocus()) {
                    if (CameraUtils.supportsContinuousPictureFocus(parameters)) {
                        parameters.setFocusMode("continuous-picture");
                        if (cameraFacingBack) {
                            // Focus-move callbacks are set only for the back camera; they keep the
                            // shared focus-moving flag in step with autofocus.
                            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean moving, Camera movingCamera) {
                                    Log.e("onAutoFocusMoving", String.valueOf(moving));
                                    if (moving) {
                                        LiveMakeupCtrl.setFocusMoving(true);
                                    } else {
                                        LiveMakeupCtrl.setFocusMoving(false);
                                    }
                                }
                            });
                        }
                    } else if (CameraUtils.supportsAutoFocus(parameters)) {
                        parameters.setFocusMode("auto");
                    }
                }
                camera.setParameters(parameters);
                // previewSetting is assigned in setupPreviewSize, which must run before these
                // reads.
                int previewWidth = previewSetting.size.width;
                int previewHeight = previewSetting.size.height;
                // Preview frames are cropped to the renderer aspect by CropPreviewCallback before
                // reaching the makeup controller.
                camera.setPreviewCallback(new CropPreviewCallback(previewWidth, previewHeight));
                getCameraConfig().getMakeupCtrl().setCamera(camera, cameraId);
                // Posts view layout, focus binding, zoom setup, filter refresh and preview start
                // to the main thread.
                setupCameraParameters(previewWidth, previewHeight);
                frameRateSampler.fpsEvent.previewSize(previewWidth, previewHeight).cameraFacingBack(cameraFacingBack);
                frameRateSampler.start();
                // Any pending task runs once per successful open and is then reset to a no-op.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingCameraTask);
                pendingCameraTask = Runnables.doNothing();
                // Zoom is restored on the main thread after parameters are set; restoreZoom skips
                // if the camera closed meanwhile.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        restoreZoom();
                    }
                });
            } catch (Exception ex) {
                Log.e("LiveCameraCtrl", "startCamera", ex);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Toasts.Builder().longDuration()
                                .setText(PfCommon.getContext().getResources().getText(R.string.launcherNoCameraAvailable))
                                .show();
                        goBack();
                    }
                });
            }
        }
    }

    /**
     * Queues an open on the camera executor; it opens only if the camera is closed and all
     * readiness flags hold.
     */
    public void restartCamera() {
        previewWorker.openCamera();
    }

    /**
     * Tears down in order: look info, sampler, render listener, debug FPS reset to -1, focus
     * binding, preview notification, preview stop, release notice, then release. Errors are
     * logged, and the camera is always nulled so a later open starts fresh.
     */
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        setLookInfoVisibility(View.GONE);
        frameRateSampler.stop();
        Log.e("LiveCameraCtrl", "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        // -1 tells the debug overlay that no frames are flowing.
        postFps(-1.0F);

        cameraBinder.setCamera((Camera) null);
        cameraController.getMakeupCtrl().onStopPreview();
        try {
            camera.stopPreview();
        } catch (Exception ex) {
            Log.e("LiveCameraCtrl", "stopCamera", ex);
        }
        // Makeup controller is told the camera is released before release() runs.
        getCameraConfig().getMakeupCtrl().onCameraReleased();

        try {
            camera.release();
        } catch (Exception ex) {
            Log.e("LiveCameraCtrl", "stopCamera", ex);
        }
        camera = null;
        cameraZoomView.setCamera(null);
    }

    /**
     * Shows a one-time warning dialog. It is skipped if already shown this process, if the
     * activity is hung up, if the device is not low-performance unless forced, or if the user
     * opted out.
     */
    private void showPerformanceHint(boolean force) {
        if (sPerformanceHintShown || !HangupFilters.forActivity(activity).pass()) {
            return;
        }

        if (!CameraFeatures.isLowPerformance() && !force) {
            return;
        }

        // The opt-out preference is written only when the dialog's checkbox is checked at OK.
        if (PreferenceHelper.getBoolean(Values.HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT, false)) {
            return;
        }
        // Set before showing, so a second call racing with this one returns early.
        sPerformanceHintShown = true;
        new AlertDialog.StyledBuilder(activity)
                .useCheckboxStyle()
                .setTitleRes(R.string.camera_live_makeup_warning_message)
                .setTextRes(R.string.Message_Dialog_Do_not_ask_me_agian)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckBoxClickListener() {
                    @Override
                    public void onCheckedChanged(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            PreferenceHelper.setBoolean(Values.HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT, true);
                        }
                    }
                }).show();
    }

    /**
     * Switches the GPU scale type to FIT_XY, hides the standard camera controls, shows the back
     * button, and opens a loading session that stays until the first preview frame.
     */
    private void initLiveUi() {
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        ViewChain.withView(rootView, categoryContainer,
                R.id.cameraMediaButtons,
                R.id.cameraTopBarContainer,
                R.id.resetEffectButton,
                R.id.cameraBottomBarContainer,
                R.id.unitSeekBar,
                R.id.consultation_watermark
        ).hide();

        View backButton = findView(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> onBackClicked(view));
        if (isCameraEnabled()) {
            // Session is opened only with the camera enabled; with the camera disabled the preview
            // path never closes it.
            loadingHolder.setSession(cameraHost.openSession(0L, 0));
        }
    }

    private void onBackClicked(View view) {
        goBack();
    }

    /**
     * Sets all four paddings of the top bar to zero.
     */
    void layoutTopBar(View topBar, Rect cameraRect) {
        int padding = 0;
        topBar.setPadding(padding, padding, padding, padding);
    }

    /**
     * Only 90 and 270 rotate the zoom view; 0, 180 and unknown values map to 0 degrees. The
     * category bar receives the raw Surface constant.
     */
    void setDisplayRotation(int rotationValue) {
        float rotation;
        switch (rotationValue) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
                rotation = 0;
                break;
        }
        if (currentPanel != null) {
            currentPanel.setDisplayRotation(displayRotation);
        }

        if (categoryCtrl != null) {
            categoryCtrl.setDisplayRotation(rotationValue);
        }

        if (cameraZoomView != null) {
            cameraZoomView.setRotation(rotation);
        }
    }

    /**
     * Volume and camera keys are always consumed; back is consumed only while autofocus is moving;
     * other keys pass through.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                handle = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                handle = LiveMakeupCtrl.isFocusMoving();
                break;
        }
        return handle;
    }

    /**
     * When the panel wants to exit, goBack runs first. The result then comes from a camera panel's
     * own back handling, or is true for other panels. currentPanel must be non-null.
     */
    public boolean onBackPressed() {
        if (currentPanel.shouldExitOnBack()) {
            goBack();
        }
        boolean ret;
        if (currentPanel instanceof CameraPanel) {
            ret = ((CameraPanel) currentPanel).onBackPressed();
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns a new mutable list with camera and external-storage write permissions on each call.
     */
    public static Collection<String> requiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    public boolean hasPermissions() {
        return PermissionRequest.hasPermissions(activity, requiredPermissions().toArray(new String[0]));
    }

    /**
     * Stores screen size, CPU and GPU FPS, and both profile IDs, then refreshes the
     * low-performance flag from them.
     */
    public static void saveBenchmarkResult(GpuBenchmarkActivity.Result result) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(result.screenSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontSetting(result.frontSetting);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackSetting(result.backSetting);
        CameraFeatures.updateLowPerformance();
    }

    /**
     * Sends the FPS as a boxed Float; the overlay formats it with one decimal when debugging is
     * on.
     */
    private void postFps(float fps) {
        handler.obtainMessage(Values.MSG_UPDATE_CAMERA_FPS, fps).sendToTarget();
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * Example: VIDEO and RANDOM_MAKEUP target 20 FPS; PHOTO targets 15 when choosing a preview
     * size.
     */
    private float getTargetFps() {
        return previewType.isVideo() ? 20.0F : 15.0F;
    }

    /**
     * Runs on the main thread after the camera opens: lays out the view, binds focus and zoom,
     * applies filter settings, arms the preview-reveal observer, hides the preview, then queues
     * startPreview. Errors are logged.
     */
    private void setupCameraParameters(final int previewWidth, final int previewHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Layout runs before the observer subscribes; layoutSubject is a
                    // PublishSubject, so a layout event emitted earlier would be missed but the
                    // 5-second timer still covers it.
                    layoutCameraView(previewWidth, previewHeight);
                    bindFocus();
                    // Zoom view gets the current camera; demo mode then sets its configured zoom
                    // level.
                    cameraZoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoEnabled()) {
                        cameraZoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    applyOnPreview();
                    observeFirstFrame();
                    togglePreviewVisibility();
                    // Preview start is queued on the camera executor after the observer is
                    // subscribed, so the first frames reach firstFrameSubject while it is
                    // listening.
                    previewWorker.startPreview();
                } catch (Exception ex) {
                    Log.e("LiveCameraCtrl", "setupCameraParameters", ex);
                }
            }

            // Shows the preview once the first frame has been drawn and the layout has settled (or a timeout passed).
            private void observeFirstFrame() {
                // zip pairs a frame event with the ready signal; take(1) completes after the first
                // pair. Errors are swallowed by the empty consumer.
                previewReadyDisposable = Observable.zip(firstFrameSubject, readySignal(), new BiFunction<Object, Object, Object>() {
                    @Override
                    public Object apply(Object first, Object second) throws Exception {
                        return first;
                    }
                }).take(1L).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        setPreviewVisible(true);
                        loadingHolder.close();

                        if (!ExclusiveModeUnit.isActive() && currentPanel instanceof CameraPanel) {
                            ((CameraPanel) currentPanel).onCameraReady();
                        }
                    }
                }).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
            }

            // Whichever emits first wins: the 5-second timer or the camera view's layout event.
            private ObservableSource<Object> readySignal() {
                return Observable.ambArray(Observable.timer(5L, TimeUnit.SECONDS), layoutSubject);
            }

            // Ends with alpha 0, so the preview stays hidden until the observer above reveals it.
            private void togglePreviewVisibility() {
                setPreviewVisible(true);
                setPreviewVisible(false);
            }
        });
    }

    /**
     * Display orientation is derived from the current display rotation and the open camera's ID.
     */
    private void updateDisplayOrientation() {
        int orientationDegrees = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(orientationDegrees);
    }

    /**
     * Binds the current camera and its facing to the focus controller; called on the main thread
     * after open.
     */
    void bindFocus() {
        cameraBinder.setCamera(camera);
        cameraBinder.setFacingBack(cameraFacingBack);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return tabCategory;
    }

    @Override
    public MakeupCameraController getCameraConfig() {
        return cameraController;
    }

    @Override
    public ShoppingCartWidget getCartWidget() {
        return shoppingCartWidget;
    }

    public void setShoppingCartWidget(ShoppingCartWidget shoppingCart) {
        shoppingCartWidget = shoppingCart;
    }

    /**
     * Builds the filter group: the live makeup filter first, then an optional left-right flip.
     * Mirror mode 0 flips for landscape only when needsLandscapeFlip holds; 2 flips for portrait;
     * 3 always flips for landscape; other values add no flip.
     */
    private void initFilters() {
        CLMakeupLiveFilter looksFilter = getCameraConfig().getMakeupCtrl().getLiveFilter();
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup() {
            @Override
            public void onSizeChanged(int outputWidth, int outputHeight) {
                Log.d("LiveCameraCtrl", "onOutputSizeChanged width " + outputWidth + " height " + outputHeight);
                super.onSizeChanged(outputWidth, outputHeight);
                // Example: a 0x1080 output leaves outputSizeReady false; 1080x1920 sets it true.
                outputSizeReady = outputWidth > 0 && outputHeight > 0;
            }
        };
        filterGroup.addFilter(looksFilter);
        int mode = TestConfigHelper.getInstance().getCameraMirror();
        switch (mode) {
            case 0:
                if (needsLandscapeFlip()) {
                    final CLMakeupLiveLeftRightFlipFilter filter = new CLMakeupLiveLeftRightFlipFilter();
                    filter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                    filterGroup.addFilter(filter);
                }
                break;
            case 2:
                final CLMakeupLiveLeftRightFlipFilter filter = new CLMakeupLiveLeftRightFlipFilter();
                filter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_PORTRAIT_ORIENTATION);
                filterGroup.addFilter(filter);
                break;
            case 3:
                final CLMakeupLiveLeftRightFlipFilter filter2 = new CLMakeupLiveLeftRightFlipFilter();
                filter2.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                filterGroup.addFilter(filter2);
                break;
        }
        cameraView.setFilter(filterGroup);
    }

    /**
     * True only in consultation mode on a device with a back camera and no front camera; any error
     * during the lookup yields false.
     */
    private static boolean needsLandscapeFlip() {
        try {
            return CameraUtils.findCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT) == null &&
                    CameraUtils.findCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK) != null &&
                    ConsultationModeUnit.isConsultationMode();
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Posted to the camera view's own thread, where the live filter is touched: demo parameters,
     * effect refresh, smoothing and skin-tone strengths, and sharpening.
     */
    private void applyOnPreview() {
        cameraController.postToView(new Runnable() {
            @Override
            public void run() {
                Log.d("LiveCameraCtrl", "applyOnPreview");
                final CLMakeupLiveFilter looksFilter = getCameraConfig().getMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoEnabled()) {
                    looksFilter.setDemoParams(LiveDemoConfigHelper.getInstance().getDemoParams());
                }
                getCameraConfig().getMakeupCtrl().refreshEffects();
                getCameraConfig().getMakeupCtrl().setIntensity(PreferenceHelper.getSkinSmoothStrength());
                getCameraConfig().getMakeupCtrl().setSkinToneIntensity(PreferenceHelper.getSkinToneStrength());
                getCameraConfig().getMakeupCtrl().setEnhanceEnabled(sharpenEnabled);
            }
        });
    }

    @Override
    public void selectCategory(final LiveCategoryCtrl.LiveCategory category) {
        showCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return categoryCtrl.getSelectedCategories();
    }

    /**
     * Chooses the preview size from supported sizes, GPU score, stored screen pixels and target
     * FPS, then sets preview size, NV21 format, picture size if matching, and focus mode. Sets
     * lowPreviewQuality and returns the size.
     */
    private Camera.Size setupPreviewSize() {
        Camera.Size cameraPreviewSize;
        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        float gpuScore = QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuScore();

        Size size = QuickLaunchPreferenceHelper.QuickLaunchSettings.getScreenSize();
        // getScreenSize must return a size set by the benchmark; its pixel product feeds the
        // choice.
        previewSetting = LiveMakeupBenchmark.chooseSize(previewSizes, gpuScore, size.getWidth() * size.getHeight(), getTargetFps());
        int forceWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
        int forceHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
        // Test override applies only to the front camera and only when both forced sides are
        // positive; it edits previewSetting.size in place.
        if (!cameraFacingBack && forceWidth > 0 && forceHeight > 0) {
            Log.d("LiveCameraCtrl", "Use testing preview size. width=" + forceWidth + ", height=" + forceHeight);
            previewSetting.size.width = forceWidth;
            previewSetting.size.height = forceHeight;
        }
        // A fresh Camera.Size carries the chosen dimensions to the filter and parameters.
        cameraPreviewSize = camera.new Size(previewSetting.size.width, previewSetting.size.height);
        cameraController.getMakeupCtrl().getLiveFilter().setFrameSize(cameraPreviewSize.width, cameraPreviewSize.height);
        cameraParameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
        cameraParameters.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkInfo(previewSetting);
        // Picture Size
        for (Camera.Size size1 : cameraParameters.getSupportedPictureSizes()) {
            // Picture size is set only when the supported picture sizes contain the preview size;
            // otherwise the camera default remains.
            if (size1.width == cameraPreviewSize.width && size1.height == cameraPreviewSize.height) {
                cameraParameters.setPictureSize(cameraPreviewSize.width, cameraPreviewSize.height);
            }
        }
        // Focus Mode
        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        // Auto focus is preferred; continuous-picture is used only when auto is unsupported.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(cameraParameters);
        getCameraConfig().getMakeupCtrl().setPreviewSize(cameraPreviewSize);
        // Example: a 640x480 choice, or any profile with a negative score, marks the preview low
        // quality.
        lowPreviewQuality = (previewSetting.size.width == 640 && previewSetting.size.height == 480) || (previewSetting.score < 0.0F);
        return cameraPreviewSize;
    }

    /**
     * Sends size, score, bit rate and benchmark FPS to the overlay; the literals 2 to 6 are the
     * Values message IDs.
     */
    private void postBenchmarkInfo(final LiveMakeupBenchmark.ProfileSelection setting) {
        handler.obtainMessage(2, setting.size.width + "x" + setting.size.height).sendToTarget();
        handler.obtainMessage(3, setting.score).sendToTarget();
        handler.obtainMessage(4, setting.videoBitRate).sendToTarget();
        handler.obtainMessage(5, QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuFps()).sendToTarget();
        handler.obtainMessage(6, QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuFps()).sendToTarget();
    }

    /**
     * Computes the preview's height scaled to the parent's width, derives the top bar padding and
     * preview rect, and requests a camera-view layout whose completion emits once on
     * layoutSubject.
     */
    private void layoutCameraView(int previewWidth, int previewHeight) {
        ViewGroup parentPanel = (ViewGroup) topBarView.getParent();
        final int parentWidth = parentPanel.getWidth();
        final int parentHeight = parentPanel.getHeight();
        final int scaledWidth, scaledHeight;
        // Orders the preview sides so the short side is the width. Example: 1280x720 becomes width
        // 720, height 1280.
        if (previewWidth > previewHeight) {
            scaledWidth = previewHeight;
            scaledHeight = previewWidth;
        } else {
            scaledWidth = previewWidth;
            scaledHeight = previewHeight;
        }
        // Example: 1280 * 1080 / 720 = 1920 for a 1080-wide parent.
        int cameraViewHeight = scaledHeight * parentWidth / scaledWidth;
        int topBarPadding = cameraViewHeight;
        // Only the floating window uses the scaled height as padding; full screen uses the
        // category container's top.
        if (uiMode != UIMode.FLOATING_WINDOW) {
            topBarPadding = categoryContainer.getTop();
        }
        Rect cameraRect = getPreviewInsets(scaledWidth, scaledHeight, parentWidth, parentHeight, topBarPadding, cameraViewHeight);
        layoutTopBar(topBarView, cameraRect);
        // Listener removes itself on the first layout change, so each call emits at most one
        // layout event.
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                layoutSubject.onNext(this);
            }
        };
        cameraView.addOnLayoutChangeListener(listener);

        cameraView.requestLayout();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return currentCategory;
    }

    public boolean isTallPreview() {
        return tallPreview;
    }

    /**
     * Posted to the handler and skipped while the activity is hung up; decides tallPreview from
     * the preview aspect and colors the category container to match.
     */
    private void updatePanelBackground(final Camera.Size previewSize) {
        handler.post(HangupFilters.wrapRunnable(HangupFilters.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                // Open interval; example: 1920x1080 gives 1.7777778, inside, so tallPreview is
                // true; 1280x960 gives 1.3333334, outside.
                Range range = Range.open(1.6777778F, 1.8777778F);
                float aspect = (float) previewSize.width / previewSize.height;
                tallPreview = range.contains(aspect);
                int transparentColor = DisplayUtils.getColor(isFullTransparentPanel()
                        ? R.color.camera_panel_background_full_transparent
                        : R.color.camera_panel_background_half_transparent);
                int opaqueColor = DisplayUtils.getColor(R.color.camera_panel_background);
                findView(R.id.liveCameraCategoryContainer).setBackgroundColor(!tallPreview ? opaqueColor : transparentColor);
                findView(R.id.liveCameraCategoryTopDivider).setAlpha(tallPreview ? 0.8F : 1.0F);
            }
        }));
    }

    /**
     * Registers the stored reshaper and enlarger intensities before the default beauty modes are
     * applied with registry values.
     */
    private void initBeautyIntensity() {
        BeautyRegistry.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        BeautyRegistry.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        applyDefaultIntensities();
    }

    /**
     * Each default beauty mode is applied as its own effect at the registry intensity.
     */
    private void applyDefaultIntensities() {
        for (BeautyMode beautyMode : ApplyEffectCtrl.DEFAULT_BEAUTY_MODES) {
            applyIntensity(beautyMode, BeautyRegistry.getInstance().getIntensity(beautyMode));
        }
    }

    private void applyIntensity(BeautyMode beautyMode, int intensity) {
        ApplyEffectCtrl.EffectConfiguration effect = getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .setBeautyMode(beautyMode)
                .setIntensity(intensity)
                .build();
        cameraController.applyEffect(effect);
    }

    /**
     * With no saved level (-1) the zoom is set to max minus min. Example: range 0 to 10 gives 10.
     * A saved level is reapplied as is.
     */
    private void restoreZoom() {
        if (camera == null) {
            return;
        }

        LiveMakeupCtrl.ZoomCtrl range = getCameraConfig().getMakeupCtrl().getZoomCtrl();
        int savedZoom = sZoomLevel;
        setZoom(savedZoom < 0 ? range.getMaxLevel() - range.getMinLevel() : savedZoom);
    }

    private void setZoom(int level) {
        getCameraConfig().getMakeupCtrl().getZoomCtrl().setLevel(level);
        saveZoom(level);
    }

    /**
     * Static, so the next controller in this process restores the same level.
     */
    private static void saveZoom(int level) {
        sZoomLevel = level;
    }

    public final void increaseApplyingEffectCount() {
        applyingEffectCount++;
    }

    /**
     * Going below zero is logged with an exception but not clamped.
     */
    public final void reduceApplyingEffectCount() {
        applyingEffectCount--;
        if (applyingEffectCount < 0) {
            Log.e("LiveCameraCtrl", "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }
    }

    /**
     * The sticker GUID goes to the debug overlay before the makeup controller applies the sticker.
     */
    public ListenableFuture<FunStickerTemplate> applyFunSticker(final FunStickerTemplate funStickerTemplate) {
        handler.obtainMessage(Values.MSG_UPDATE_FUN_STICKER, funStickerTemplate.getGuid()).sendToTarget();
        return cameraController.getMakeupCtrl().applyFunSticker(funStickerTemplate);
    }

    /**
     * Closes any existing downloading session so only one indicator is open, then opens a
     * cancellable indicator that leaves the back button touchable.
     */
    private void showDownloadingUnit() {
        if (downloadingHolder.hasSession()) {
            downloadingHolder.close();
        }
        final BusyIndicator unit = (BusyIndicator) cameraHost.openDefaultSession();
        downloadingHolder.setSession(unit);
        unit.setTouchableViews(ViewChain.withActivity(activity, R.id.cameraBackButton));
        unit.setCancelable(true);
        unit.setOnBackPressedListener((OnBackListener) () -> onDownloadingBack(unit));
    }

    /**
     * Closes the indicator and forwards the back press to the activity unless it is hung up; false
     * is returned either way.
     */
    private boolean onDownloadingBack(BusyIndicator unit) {
        unit.close();
        if (HangupFilters.forActivity(activity).pass()) {
            activity.onBackPressed();
        }
        return false;
    }

    /**
     * Always false on this screen.
     */
    @Override
    public boolean isVideoRecording() {
        return false;
    }

    public boolean isFullTransparentPanel() {
        return false;
    }

    public final boolean isCountingDown() {
        return false;
    }

    public final void onPhotoSaved(Uri image) {
    }

    @Override
    public void showMessage(String text) {
    }

    public void onSkuPatternChanged(SkuUnit skuUnit, int patternIndex) {
    }

    public void setVideoButtonEnabled(boolean enabled) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void updateRecordingTime(String endTime) {
    }

    public void onVideoSaved(Uri image) {
    }

    public void setCountdown(int amount) {
    }

    public void setZoomProgress(int amount) {
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
    }

    public void setResetEnabled(boolean enabled) {
    }

    /**
     * Collects up to maxSamples FPS values after start, then reports their average once through
     * the FPS event. After reporting, start, stop and addSample all return early.
     */
    private static final class FrameRateSampler {
        /**
         * Incremented on each stop that runs before the report.
         */
        volatile int startCounter;
        private int sampleCount;
        /**
         * Frames still to be ignored before samples are recorded.
         */
        private int skipCount;
        private boolean sampling;
        private boolean done;
        private final Object lock = new Object();
        final YMKFpsEvent.Builder fpsEvent = new YMKFpsEvent.Builder();
        private final int maxSamples;
        private final float[] samples;

        FrameRateSampler(int maxSamples) {
            this.maxSamples = maxSamples;
            samples = new float[maxSamples];
        }

        /**
         * Enables sampling unless the one report has already been sent.
         */
        void start() {
            synchronized (lock) {
                if (done) {
                    return;
                }
                sampling = true;
            }
        }

        /**
         * The unsynchronized done check is a fast exit; the check inside the lock is
         * authoritative.
         */
        void stop() {
            if (done) {
                return;
            }

            synchronized (lock) {
                if (done) {
                    return;
                }

                sampling = false;
                ++startCounter;
            }
        }

        /**
         * Called per rendered frame; the first check avoids the lock in the common no-op case, and
         * the second repeats it under the lock.
         */
        void addSample(float fps) {
            // Example: with maxSamples 5, the sixth and later samples return here.
            if (done || !sampling || sampleCount == maxSamples) {
                return;
            }

            synchronized (lock) {
                if (done || !sampling || sampleCount == maxSamples) {
                    return;
                }
                if (skipCount > 0) {
                    skipCount--;
                    return;
                }
                samples[sampleCount] = fps;
                sampleCount++;

                if (sampleCount == maxSamples) {
                    report();
                }
            }
        }

        /**
         * Averages every slot. Example: 20, 22, 18, 24, 16 sum to 100, giving 20.0. Sets done so
         * nothing more is collected.
         */
        private void report() {
            float total = 0;
            for (float fps : samples) {
                total += fps;
            }

            fpsEvent.fps(total / samples.length).send();
            done = true;
        }
    }

    public enum UIMode {
        FULL_SCREEN,
        FLOATING_WINDOW
    }

    /**
     * hintResId holds the string resource for each mode's hint; RANDOM_MAKEUP uses the video hint.
     */
    private enum PreviewType {
        PHOTO(R.string.camera_hint_photo_mode),
        VIDEO(R.string.camera_hint_video_mode),
        RANDOM_MAKEUP(R.string.camera_hint_video_mode);

        final int hintResId;

        PreviewType(int hintResId) {
            this.hintResId = hintResId;
        }

        public boolean isPhoto() {
            return this == PHOTO;
        }

        /**
         * RANDOM_MAKEUP counts as video, so it also gets the 20 FPS target.
         */
        public boolean isVideo() {
            return this == VIDEO || this == RANDOM_MAKEUP;
        }
    }

    /**
     * Runs camera open, close and preview start on the shared camera executor. A weak reference
     * lets the controller be collected; a cleared reference makes each call a no-op.
     */
    private static final class PreviewWorker {
        private final Executor executor = MakeupCameraController.cameraExecutor;
        /**
         * Weak so tasks queued on the shared executor do not keep the controller alive.
         */
        private final Reference<LiveCameraCtrl> ctrlRef;

        PreviewWorker(LiveCameraCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            executor.execute(() -> doStartPreview());
        }

        /**
         * Starts the preview on the executor. On failure it releases and clears the camera. The
         * facing is sent to the makeup controller either way, 1 for front and 0 for back.
         */
        private void doStartPreview() {
            LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl != null && ctrl.camera != null) {
                try {
                    ctrl.camera.startPreview();
                } catch (Exception e) {
                    try {
                        ctrl.camera.release();
                    } catch (Exception ignore) {
                    }
                    ctrl.camera = null;
                }
                ctrl.cameraController.getMakeupCtrl().setCameraFacing(!ctrl.cameraFacingBack ? 1 : 0);
            }
        }

        /**
         * Queues startCamera and then a main-thread reset of the focus-moving flag.
         */
        void openCamera() {
            final LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    postFocusReset();
                }

                private void postFocusReset() {
                    ctrl.handler.post(() -> LiveMakeupCtrl.setFocusMoving(false));
                }
            });
        }

        /**
         * Queues stopCamera on the same executor, so it runs in order with queued opens.
         */
        void closeCamera() {
            LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(ctrl::stopCamera);
        }
    }

    /**
     * Shows debug values sent through the handler. When the live FPS debug flag is off, every
     * message returns false and the format is null.
     */
    @SuppressLint("SetTextI18n")
    private class DebugOverlayCallback implements Handler.Callback {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView fpsView = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeView = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsView = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateView = findView(R.id.videoBitRateTextView);
        private final TextView cpuView = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuView = findView(R.id.gpuBenchmarkTextView);
        private final TextView stickerView = findView(R.id.funStickerGuidTextView);
        /**
         * US symbols keep a dot as decimal separator. Example: 14.26 shows as "14.3".
         */
        private final DecimalFormat fpsFormat =
                debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false lets the handler fall through to its default handling.
            if (!debugEnabled) {
                return false;
            }
            switch (msg.what) {
                case Values.MSG_UPDATE_CAMERA_FPS:
                    fpsView.setText("FPS : " + fpsFormat.format(msg.obj));
                    break;
                case Values.MSG_UPDATE_PREVIEW_SIZE:
                    previewSizeView.setText("Preview Size : " + msg.obj);
                    break;
                case Values.MSG_FPS_ESTIMATION:
                    estimatedFpsView.setText("Estimated FPS : " + fpsFormat.format(msg.obj));
                    break;
                case Values.MSG_UPDATE_VIDEO_BIT_RATE:
                    bitRateView.setText("Video Bit Rate : " + msg.obj);
                    break;
                case Values.MSG_UPDATE_CPU_BENCHMARK:
                    cpuView.setText("CPU Benchmark : " + msg.obj);
                    break;
                case Values.MSG_UPDATE_GPU_BENCHMARK:
                    gpuView.setText("GPU Benchmark : " + msg.obj);
                    break;
                case Values.MSG_UPDATE_FUN_STICKER:
                    stickerView.setText("Fun Sticker GUID : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Per-camera-session preview callback. It drops frames until the renderer matches the target
     * aspect, then crops each NV21 frame to the renderer's aspect and hands it to the makeup
     * controller. It keeps the controller's frame size in step with the crop.
     */
    private final class CropPreviewCallback implements Camera.PreviewCallback {
        private boolean aspectMatched;
        private boolean firstFrame = true;
        private final Stopwatch cropLogger = Stopwatch.start(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
        /**
         * Height divided by width of the display. Example: 1080x2160 gives 2.0.
         */
        private final float screenAspect = getScreenAspect();
        private final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                firstFrameSubject.onNext(this);
            }
        };
        private final int previewWidth;
        private final int previewHeight;
        private final float previewAspect;
        private final float targetAspect;
        private final Range<Float> aspectRange;
        private int outputWidth;
        private int outputHeight;

        private CropPreviewCallback(int previewWidth, int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            previewAspect = (float) previewWidth / previewHeight;
            // Live-event and camera-intent launches target the screen aspect; otherwise the
            // preview's own width-to-height aspect.
            targetAspect = (liveEventMode || fullScreenPreview) ? screenAspect : previewAspect;
            // Open ±0.1 window. Example: target 2.0 accepts renderer ratios strictly between 1.9
            // and 2.1.
            aspectRange = Range.open(targetAspect - 0.1F, targetAspect + 0.1F);
            outputWidth = previewWidth;
            outputHeight = previewHeight;
        }

        private float getScreenAspect() {
            Point size = new Point();
            display.getSize(size);
            return (float) size.y / size.x;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera frameCamera) {
            // Null buffers are ignored and firstFrame stays true.
            if (data == null) {
                return;
            }

            try {
                // The FPS listener is attached on the first callback, so FPS reporting starts with
                // the first delivered frame.
                if (firstFrame) {
                    cameraView.setRenderFrameRateListener(frameRateListener);
                }
                int w = cameraView.getGPUImage().getRenderer().getFrameWidth();
                int h = cameraView.getGPUImage().getRenderer().getFrameHeight();
                // Renderer height/width outside the window drops this frame and asks for one
                // relayout. Example: target 2.0 with a 1080x1920 renderer (1.78) is dropped.
                if (!aspectRange.contains((float) h / w)) {
                    relayout();
                    return;
                }
                aspectMatched = true;
                LiveMakeupCtrl.FrameData frame = prepareFrame(data, frameCamera, w, h);
                // From the second callback on, each processed frame queues a first-frame signal on
                // the GL draw queue; the zip takes only the first.
                if (!firstFrame) {
                    getCameraConfig().getCameraView().getGPUImage().runOnDraw(notifyTask);
                }
                getCameraConfig().getMakeupCtrl().onFrame(frame);
            } finally {
                // In finally, so the first callback clears firstFrame even when its frame was
                // dropped or threw.
                firstFrame = false;
            }
        }

        /**
         * Relayout is posted once per matched-to-mismatched change; further mismatches wait until
         * a frame matches again.
         */
        private void relayout() {
            if (aspectMatched) {
                aspectMatched = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutCameraView(previewWidth, previewHeight);
                    }
                });
            }
        }

        /**
         * Crops the frame; when the crop size changes, updates the controller's preview size and
         * the filter's frame size before the frame is passed on.
         */
        private LiveMakeupCtrl.FrameData prepareFrame(byte[] data, Camera frameCamera, int w, int h) {
            LiveMakeupCtrl.FrameData frame = cropFrame(data, previewWidth, previewHeight, w, h);

            // Starts from the full preview size, so the first cropped frame always triggers this
            // update.
            if (frame.width != outputWidth || frame.height != outputHeight) {
                outputWidth = frame.width;
                outputHeight = frame.height;
                if (frameCamera != null) {
                    cameraController.getMakeupCtrl().setPreviewSize(frameCamera.new Size(outputWidth, outputHeight));
                }
                cameraController.getMakeupCtrl().getLiveFilter().setFrameSize(outputWidth, outputHeight);
            }
            return frame;
        }

        /**
         * Works out the frame rotation from the display and camera orientation, swaps the renderer
         * sides unless that rotation is 90 or 270, and center-crops the buffer in place when the
         * aspects differ. On a camera-info error it returns the uncropped frame.
         */
        private LiveMakeupCtrl.FrameData cropFrame(final byte[] srcNV21Data, final int srcWidth, final int srcHeight, int w, int h) {
            LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
            frame.data = srcNV21Data;
            frame.width = srcWidth;
            frame.height = srcHeight;
            frame.isFirstFrame = firstFrame;

            Camera.CameraInfo cameraInfo;
            try {
                cameraInfo = CameraUtils.getCameraInfo(cameraId);
            } catch (Exception e) {
                Log.e("LiveCameraCtrl", "onApplyOnPreview", e);
                return frame;
            }
            // Display rotation is first turned into degrees.
            int rotation = toDegrees(display.getRotation());
            if (cameraFacingBack) {
                // Back camera: (orientation - display + 360) % 360. Example: 90 and 0 give 90; 90
                // and 90 give 0. Front: (360 - (orientation + display) % 360) % 360; 270 and 0
                // give 90.
                rotation = (cameraInfo.orientation - rotation + 360) % 360;
            } else {
                rotation = (360 - (cameraInfo.orientation + rotation) % 360) % 360;
            }

            Rotation inputRotation = toRotation(rotation);
            // For 0 or 180 the renderer width and height are swapped before comparing aspects.
            if (inputRotation != Rotation.ROTATION_270 && inputRotation != Rotation.ROTATION_90) {
                int t = h;
                h = w;
                w = t;
            }
            // Exact float compare: any difference triggers a crop. Example: 1280x720 gives 0.5625;
            // a 1080x1920 renderer at rotation 90 also gives 0.5625, so no crop.
            float frameAspect = (float) srcHeight / srcWidth;
            float gpuAspect = (float) w / h;
            if (frameAspect != gpuAspect) {
                Stopwatch.Split loggerSession = cropLogger.start();
                Rect cropRect = BaseCameraCtrl.getCenterCropRect(srcWidth, srcHeight, frameAspect, gpuAspect);
                // Cropping writes into the source array, so frame.data still refers to the same
                // buffer with smaller dimensions.
                CameraUtils.cropNV21(srcNV21Data, srcWidth, srcHeight, cropRect);
                loggerSession.close();
                frame.data = srcNV21Data;
                frame.width = cropRect.width();
                frame.height = cropRect.height();
            }
            return frame;
        }

        /**
         * Values other than 90, 180 and 270 map to NORMAL.
         */
        private Rotation toRotation(int intDegree) {
            switch (intDegree) {
                case 90:
                    return Rotation.ROTATION_90;
                case 180:
                    return Rotation.ROTATION_180;
                case 270:
                    return Rotation.ROTATION_270;
                case 0:
                default:
                    return Rotation.NORMAL;
            }
        }

        /**
         * Unknown rotation constants count as 0 degrees.
         */
        private int toDegrees(int rotationFace) {
            int intDegree;
            switch (rotationFace) {
                case Surface.ROTATION_90:
                    intDegree = 90;
                    break;
                case Surface.ROTATION_180:
                    intDegree = 180;
                    break;
                case Surface.ROTATION_270:
                    intDegree = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    intDegree = 0;
                    break;
            }
            return intDegree;
        }
    }

    /**
     * NONE records that no panel state applies; setPanelDisplayStatus handles it without touching
     * views.
     */
    private enum PanelDisplayStatus {
        OPEN,
        CLOSE,
        NONE
    }

    /**
     * Attached to each submitted effect's future. On success, effects submitted for
     * BasePanelFragment reset the eye shadow panel's apply state; other target classes do nothing.
     */
    private final class PanelRefreshCallback extends DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration> {
        private final Class<?> targetClass;

        PanelRefreshCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfiguration effect) {
            refreshPanel();
        }

        private void refreshPanel() {
            // Class identity, not instanceof: subclasses of BasePanelFragment do not match.
            if (targetClass == BasePanelFragment.class) {
                LiveBaseFragment panel = categoryCtrl.getEyeShadowPanel();
                if (panel instanceof CameraPatternPalettePanel) {
                    ((CameraPatternPalettePanel) panel).resetApplyState();
                }
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }

    static final class Values {
        // Message id
        static final int MSG_UPDATE_CAMERA_FPS = 1;
        static final int MSG_UPDATE_PREVIEW_SIZE = 2;
        static final int MSG_FPS_ESTIMATION = 3;
        static final int MSG_UPDATE_VIDEO_BIT_RATE = 4;
        static final int MSG_UPDATE_CPU_BENCHMARK = 5;
        static final int MSG_UPDATE_GPU_BENCHMARK = 6;
        static final int MSG_UPDATE_FUN_STICKER = 8;

        /**
         * Preference key that records the user's opt-out from the performance dialog.
         */
        static final String HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT = "HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT";

        private Values() {
        }
    }
}
