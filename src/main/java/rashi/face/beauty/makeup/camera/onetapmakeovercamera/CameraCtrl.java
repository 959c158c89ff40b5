package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.ViewChain;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraController;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.GPUImage;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.gpufilter.MakeupFilterFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.HairCameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdController;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto.SharePhotoDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip.CameraPanelUIControl;
import w.BarrierView;

/**
 * The makeup camera screen: opens the device camera once the preview surface exists and the
 * screen is resumed, hands it to the live makeup controller that renders the preview, lays the
 * top and bottom panels around the preview, zooms on a pinch and counts down to a shot. Its static
 * side holds the permissions the camera screens ask for and the launch flags their intents carry.
 */
public class CameraCtrl extends BaseCameraCtrl {

    private static final String TAG = "CameraCtrl";

    // Launch flags: boolean extras of the camera intents.
    public static final String EXTRA_FROM_DEEPLINK = "FROM_DEEPLINK";
    public static final String EXTRA_SPONSORED_MODE = "SponsoredMode";
    public static final String EXTRA_SHOP_CAMERA_MODE = "ShopCameraMode";
    public static final String EXTRA_SHOW_TOP_PANEL = "ShowTopPanel";
    public static final String EXTRA_HAIR_CAM = "HairCam";
    public static final String EXTRA_HAIR_COLOR_ONLY = "HairColorOnly";
    public static final String EXTRA_HAIR_TAB = "HairTab";
    public static final String EXTRA_PREVIEW_LAUNCH = "PreviewLaunch";
    public static final String EXTRA_QUICK_LAUNCH = "QuickLaunch";
    public static final String EXTRA_SESSION_CAPTURE = "SessionCapture";
    public static final String EXTRA_EVENT_COLLAGE = "EventCollage";
    public static final String EXTRA_AI_TRANSFER = "AiTransfer";
    public static final String EXTRA_LARGE_LAYOUT = "LargeLayout";
    public static final String EXTRA_WHITE_TEXT = "WhiteText";
    public static final String EXTRA_PHOTO_MODE = "PhotoMode";
    public static final String EXTRA_VIDEO_MODE = "VideoMode";
    public static final String EXTRA_HIDE_SEEK_BAR = "HideSeekBar";
    public static final String EXTRA_BOTTOM_BAR = "BottomBar";
    public static final String EXTRA_CONSULTATION = "Consultation";
    public static final String EXTRA_DIRECT_ENTRY = "DirectEntry";
    public static final String EXTRA_AUTO_SHOT = "AutoShot";
    /** The SKU or look that the intent asks to apply (the same extras ShopCameraCtrl shows). */
    public static final String EXTRA_SKU_GUID = "SkuGuid";
    public static final String EXTRA_LOOK_GUID = "Guid";

    /** The long-press menu of a look offers the favourite toggle, the edit mode, or both. */
    public static final int LOOK_ACTION_FAVORITE = 32;
    public static final int LOOK_ACTION_EDIT = 64;

    /** The countdown before an automatic shot, in seconds. */
    static final int COUNTDOWN_SECONDS = 3;

    /** Set when the camera has changed the photos, so the photo library reloads them in full. */
    public static final ReloadFlag reloadFlag = new ReloadFlag();

    public static final class ReloadFlag {
        private volatile boolean set;

        public void set(boolean set) {
            this.set = set;
        }

        public boolean isSet() {
            return set;
        }
    }

    /** The camera pages' configuration switches. */
    public static final class CameraConfig {
        private CameraConfig() {
        }

        /** Whether the photo library shows ads: only while ads are enabled. */
        public static boolean get() {
            return AdController.isAdsEnabled();
        }
    }

    /** What the screen does when the user leaves it. */
    public interface GoBackListener {
        void goBackAndFinish();
    }

    /** The choices of the menu that a long press on a look opens. */
    public interface CameraActionListener {
        void onToggleFavorite();

        void onEnterEditMode();

        void onExitEditMode();
    }

    /** The screen's camera options, taken from the intent that opened it. */
    public static final class CameraSettings {
        private final boolean autoShot;

        CameraSettings(Intent intent) {
            autoShot = flag(intent, EXTRA_AUTO_SHOT);
        }

        public boolean isAutoShotEnabled() {
            return autoShot;
        }
    }

    protected final FragmentActivity activity;
    protected final ActivityLifecycleHost host;
    protected final BaseFragmentActivity.PaymentHelper paymentHelper;
    protected final View rootView;
    protected final GPUImageCameraView cameraGLSurfaceView;
    protected final CameraSettings cameraSettings;
    protected View topPanel;
    protected View bottomPanel;
    protected ShotAndCountdownTimer shotAndCountdownTimer;

    private final GoBackListener goBackListener;
    private final MakeupCameraController cameraController;
    protected final LiveCategoryCtrl categoryCtrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private int cameraId = -1;
    private boolean surfaceReady;
    private boolean resumed;
    private volatile boolean cameraEnabled = true;
    private boolean captureEnabled = true;
    private boolean panelVisible = true;
    private boolean shortcutVisible;
    private boolean skuShortcutVisible;
    private int progress;
    private Uri previewUri;
    private String selectedLook;
    private boolean lookFromIntentHandled;
    /** The shot's frame before the effect, for the photo's preview. */
    private Bitmap shotOriginal;
    /** The consultation barrier over the page, made on first use. */
    private BarrierView barrier;
    private TextView lookNameView;
    private TextView messageView;
    private final List<LiveCategoryCtrl.LiveCategory> categories =
            Collections.unmodifiableList(Arrays.asList(LiveCategoryCtrl.LiveCategory.values()));
    private LiveCategoryCtrl.LiveCategory currentCategory = LiveCategoryCtrl.LiveCategory.LOOKS;
    private LiveBaseFragment currentPanel;

    public CameraCtrl(FragmentActivity activity, ActivityLifecycleHost host,
            BaseFragmentActivity.PaymentHelper paymentHelper, View rootView,
            GPUImageCameraView cameraGLSurfaceView, GoBackListener goBackListener) {
        this.activity = activity;
        this.host = host;
        this.paymentHelper = paymentHelper;
        this.rootView = rootView;
        this.cameraGLSurfaceView = cameraGLSurfaceView;
        this.goBackListener = goBackListener;
        this.cameraSettings = new CameraSettings(activity.getIntent());
        this.cameraController = new MakeupCameraController(cameraGLSurfaceView, MakeupFilterFactory.createMakeupFilter(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        initViews();
        readLink(activity.getIntent());
        this.categoryCtrl = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
        initPanels();
        createShotTimer();
        if (shotAndCountdownTimer != null) {
            shotAndCountdownTimer.bind(this);
        }
    }

    // ---- permissions ----

    /** The permissions without which the camera screens cannot run; a new list on every call. */
    public static Collection<String> getPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /** Asked along with getPermissions, but the screens run without them (photos keep no place). */
    public static Collection<String> getExtraPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissions;
    }

    /**
     * After a granted request: when the location was asked for and given, photos are saved with
     * their place from now on. A refused location changes nothing.
     */
    public static void onPermissionGranted(Context context, PermissionRequest request) {
        if (!request.extraPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        if (PermissionRequest.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            QuickLaunchPreferenceHelper.setLocationGranted(true);
        }
    }

    /** The volume keys also take the picture on the camera screens. */
    public static boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    // ---- launch flags ----

    static boolean flag(Intent intent, String key) {
        return intent != null && intent.getBooleanExtra(key, false);
    }

    public static boolean isDeepLinkLaunch(Intent intent) {
        return flag(intent, EXTRA_FROM_DEEPLINK);
    }

    public static boolean isFromCameraIntent(Intent intent) {
        return flag(intent, EXTRA_SPONSORED_MODE);
    }

    /** A live show's try-on camera (the live camera with the show's look and products). */
    public static boolean isLiveEventMode(Intent intent) {
        return flag(intent, "LiveCameraMode");
    }

    public static boolean isShopProduct(Intent intent) {
        return flag(intent, EXTRA_SHOP_CAMERA_MODE);
    }

    public static boolean isTopPanel(Intent intent) {
        return flag(intent, EXTRA_SHOW_TOP_PANEL);
    }

    /** The hair camera: HairCameraActivity, or a camera intent flagged HairCam. */
    public static boolean isHairCam(Intent intent) {
        return flag(intent, EXTRA_HAIR_CAM) || intent != null && intent.getComponent() != null
                && HairCameraActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Hair colour is the only feature; implies the hair camera. */
    public static boolean isHairColorOnly(Intent intent) {
        return flag(intent, EXTRA_HAIR_COLOR_ONLY);
    }

    /** Opens on the hair tab; the hair camera and a hair-colour-only camera always do. */
    public static boolean isHairTabIntent(Intent intent) {
        return flag(intent, EXTRA_HAIR_TAB) || isHairColorOnly(intent) || isHairCam(intent);
    }

    public static boolean isPreviewLaunch(Intent intent) {
        return flag(intent, EXTRA_PREVIEW_LAUNCH);
    }

    public static boolean isQuickLaunch(Intent intent) {
        return flag(intent, EXTRA_QUICK_LAUNCH);
    }

    public static boolean isSessionCapture(Intent intent) {
        return flag(intent, EXTRA_SESSION_CAPTURE);
    }

    public static boolean isEventCollage(Intent intent) {
        return flag(intent, EXTRA_EVENT_COLLAGE);
    }

    public static boolean isAiTransfer(Intent intent) {
        return flag(intent, EXTRA_AI_TRANSFER);
    }

    public static boolean isLargeLayout(Intent intent) {
        return flag(intent, EXTRA_LARGE_LAYOUT);
    }

    public static boolean isWhiteText(Intent intent) {
        return flag(intent, EXTRA_WHITE_TEXT);
    }

    public static boolean isPhotoMode(Intent intent) {
        return flag(intent, EXTRA_PHOTO_MODE);
    }

    public static boolean isVideoMode(Intent intent) {
        return flag(intent, EXTRA_VIDEO_MODE);
    }

    public static boolean isSeekBarHidden(Intent intent) {
        return flag(intent, EXTRA_HIDE_SEEK_BAR);
    }

    public static boolean hasBottomBar(Intent intent) {
        return flag(intent, EXTRA_BOTTOM_BAR);
    }

    public static boolean isConsultationIntent(Intent intent) {
        return flag(intent, EXTRA_CONSULTATION);
    }

    public static boolean isDirectEntryIntent(Intent intent) {
        return flag(intent, EXTRA_DIRECT_ENTRY);
    }

    /** The hair camera and the hair tab both open on the hair category. */
    public static boolean isHairCategoryIntent(Intent intent) {
        return isHairCam(intent) || isHairTabIntent(intent);
    }

    /** A SKU or a look named by the intent is applied when the panels come up. */
    public static boolean shouldApplyFromIntent(Intent intent) {
        return intent != null && (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_SKU_GUID))
                || !TextUtils.isEmpty(intent.getStringExtra(EXTRA_LOOK_GUID)));
    }

    // ---- the look or item that a link or the intent names ----

    /** The item's extras that a camera link's query carries. */
    private static final String[] LINK_ITEM_KEYS = {EXTRA_SKU_GUID, "SkuItemGuid", "SkuSubitemGuid", "PatternGuid", "PaletteGuid"};

    /**
     * A camera link (ymk://action_makeupcam/<type>?..., ymk://action_trymakeupcamlooks/?Guid=...,
     * ymk://action/shopmakeupcam/...) in the extras that the panels read, as CameraPanelUIControl
     * reads the brand wall's camera links: a look's Guid, or the item's SkuType (the last path
     * segment) with its SKU, palette and pattern.
     */
    static void readLink(Intent intent) {
        final Uri uri = intent.getData();
        if (uri == null || !ActionUrlHelper.isActionUrlScheme(uri.getScheme())) {
            return;
        }
        if (CameraPanelUIControl.isLookUri(uri)) {
            ActivityHelper.putStringExtra(intent, EXTRA_LOOK_GUID, uri.getQueryParameter("Guid"));
        } else if (!TextUtils.isEmpty(uri.getLastPathSegment())) {
            intent.putExtra("SkuType", uri.getLastPathSegment());
            for (String key : LINK_ITEM_KEYS) {
                ActivityHelper.putStringExtra(intent, key, uri.getQueryParameter(key));
            }
            // Without a SKU the panel puts on the named palette or pattern from the device's own.
            final String palette = uri.getQueryParameter("PaletteGuid");
            final String pattern = uri.getQueryParameter("PatternGuid");
            if (TextUtils.isEmpty(uri.getQueryParameter(EXTRA_SKU_GUID))
                    && (!TextUtils.isEmpty(palette) && !PanelDataCenter.hasColorPalette(palette)
                    || !TextUtils.isEmpty(pattern) && !PanelDataCenter.hasPattern(pattern))) {
                Toasts.showResource(R.string.item_not_available);
            }
        }
        ActivityHelper.putStringExtra(intent, "SourceType", uri.getQueryParameter("SourceType"));
        ActivityHelper.putStringExtra(intent, "SourceId", uri.getQueryParameter("SourceId"));
    }

    /**
     * Puts on the look that the intent names (a link's Guid, the live show's extra_look_guid); a
     * look not on the device is downloaded first, by its URL when the intent gives one (as
     * LiveCameraCtrl's live event does). A look that cannot be had is said so.
     */
    private void applyLookFromIntent() {
        final Intent intent = activity.getIntent();
        final String guid = !TextUtils.isEmpty(intent.getStringExtra(EXTRA_LOOK_GUID))
                ? intent.getStringExtra(EXTRA_LOOK_GUID) : intent.getStringExtra("extra_look_guid");
        if (TextUtils.isEmpty(guid)) {
            return;
        }
        final String url = intent.getStringExtra("extra_download_url");
        final Single<String> lookGuid = PanelDataCenter.isLookAvailable(guid) ? Single.just(guid)
                : (TextUtils.isEmpty(url) ? DownloadMakeupHelper.DownloadParamsBuilder.forGuids(Collections.singletonList(guid))
                : DownloadMakeupHelper.DownloadParamsBuilder.forUrlAndGuid(url, guid))
                .setMinVersion(TemplateUtils.TEMPLATE_VERSION).build().start().downloadTemplate(true);
        host.addDisposable(lookGuid.flatMap(PanelDataCenter::getLookItemAsync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::putOnLook, e -> {
                    Log.e(TAG, "look " + guid, e);
                    Toasts.showResource(R.string.item_not_available);
                }));
    }

    private void putOnLook(YMKPrimitiveData.PrimitiveResult look) {
        if (look == YMKPrimitiveData.PrimitiveResult.NONE) {
            Toasts.showResource(R.string.item_not_available);
            return;
        }
        setSelectedLook(look.getGuid());
        showLookName(look.getNames().get());
        Futures.transformAsync(BasePanelFragment.applyLook(cameraController.getEffectCtrl().newConfigurationBuilder(), look),
                cameraController::applyEffect, MoreExecutors.directExecutor());
    }

    // ---- views and layout (the subclasses' hooks) ----

    @SuppressWarnings("unchecked")
    protected <V extends View> V findView(int id) {
        return (V) rootView.findViewById(id);
    }

    /** Finds the panels, puts the live makeup on the preview and joins the touch handling. */
    protected void initViews() {
        topPanel = findView(R.id.cameraTopBarContainer);
        bottomPanel = findView(R.id.cameraBottomBarContainer);
        lookNameView = findView(R.id.tryLookName);
        messageView = findView(R.id.tryLookMessage);
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        cameraGLSurfaceView.getHolder().addCallback(this);
        View back = findView(R.id.cameraBackButton);
        if (back != null) {
            back.setOnClickListener(v -> goBack());
        }
        View shot = findView(R.id.cameraShotButton);
        if (shot != null) {
            shot.setOnClickListener(v -> takePicture());
        }
    }

    /** Pads the content so that nothing the preview shows is under the panels. */
    protected void applyContentPadding(View content, Rect insets) {
        if (content != null && insets != null) {
            content.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
    }

    /** Lays the screen out again after the panels or the preview changed. */
    public void refreshScreenMode(boolean animate) {
        applyScreenMode(panelVisible, animate);
    }

    /** Shows or hides the top and bottom panels, and pads the content to what stays shown. */
    protected void applyScreenMode(boolean panelsVisible, boolean animate) {
        final int visibility = panelsVisible ? View.VISIBLE : View.GONE;
        if (topPanel != null) {
            topPanel.setVisibility(visibility);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(visibility);
        }
        int top = panelsVisible && topPanel != null ? topPanel.getHeight() : 0;
        int bottom = panelsVisible && bottomPanel != null ? bottomPanel.getHeight() : 0;
        applyContentPadding(findView(R.id.cameraPanelContainer), new Rect(0, top, 0, bottom));
    }

    /** Whether the countdown starts by itself when the camera is ready. */
    protected boolean shouldAutoShoot() {
        return false;
    }

    protected void createShotTimer() {
        shotAndCountdownTimer = shouldAutoShoot() ? new ShotAndCountdownTimer() : null;
    }

    /**
     * Whether a pinch may change the zoom: the camera must have a zoom range, the new level must
     * stay within it, and the screen must not be locked.
     */
    protected boolean canZoom(Range<Float> zoomRatio, int pinchFactor, int percentOfRange) {
        return zoomRatio != null && !zoomRatio.isEmpty() && pinchFactor != 0
                && percentOfRange >= 0 && percentOfRange <= 100 && !isLocked();
    }

    /**
     * Zooms by a pinch of the given steps: the zoom level moves by pinchFactor steps of the
     * camera's range, when canZoom allows it. Returns the new level, or -1 when nothing changed.
     */
    public int zoom(int pinchFactor) {
        Camera current = camera;
        if (current == null) {
            return -1;
        }
        Camera.Parameters parameters = current.getParameters();
        if (!parameters.isZoomSupported() || parameters.getMaxZoom() <= 0) {
            return -1;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        int max = parameters.getMaxZoom();
        int level = Math.max(0, Math.min(max, parameters.getZoom() + pinchFactor));
        Range<Float> range = Range.closed(ratios.get(0) / 100f, ratios.get(ratios.size() - 1) / 100f);
        if (!canZoom(range, pinchFactor, level * 100 / max)) {
            return -1;
        }
        parameters.setZoom(level);
        current.setParameters(parameters);
        return level;
    }

    // ---- the device camera ----

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        onSurfaceReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onSurfaceChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        onSurfaceDestroyed();
    }

    @Override
    public void onSurfaceReady() {
        openCamera();
    }

    @Override
    public void onSurfaceChanged() {
        refreshScreenMode(false);
    }

    @Override
    public void onSurfaceDestroyed() {
        stopCamera();
    }

    @Override
    public void onResume() {
        // The intent's look goes on once, at the first resume (a restored screen's intent is set by then).
        if (!lookFromIntentHandled) {
            lookFromIntentHandled = true;
            applyLookFromIntent();
        }
        resumed = true;
        cameraController.getMakeupCtrl().resume();
        openCamera();
    }

    @Override
    public void onPause() {
        resumed = false;
        if (shotAndCountdownTimer != null) {
            shotAndCountdownTimer.cancel();
        }
        cameraController.getMakeupCtrl().pause();
        stopCamera();
    }

    @Override
    public void onDestroy() {
        stopCamera();
        handler.removeCallbacksAndMessages(null);
        cameraController.getMakeupCtrl().destroy();
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * Opens the camera that the user last faced (the front one when there is no back one) once
     * the surface is ready and the screen resumed, and starts its preview into the live makeup.
     */
    synchronized void openCamera() {
        if (camera != null || !surfaceReady || !resumed || !cameraEnabled) {
            return;
        }
        final int id = findCamera(PreferenceHelper.isCameraFacingBack());
        if (id < 0) {
            Log.w(TAG, "no camera");
            return;
        }
        try {
            camera = Camera.open(id);
            cameraId = id;
            setupCameraParameters(camera);
            // While the focus moves, the live makeup holds the user's operations back.
            camera.setAutoFocusMoveCallback(new AutoFocusMoveListener());
            setFrameCallback(camera);
            camera.setPreviewDisplay(cameraGLSurfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            releaseCamera();
            Toasts.showResource(R.string.camera_open_fail);
            return;
        }
        cameraController.getMakeupCtrl().setCamera(camera, cameraId);
        handler.post(this::onCameraReady);
    }

    /** The preview frames go to the live makeup, which draws the effect on them (LiveCameraCtrl's preview callback). */
    private void setFrameCallback(Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final LiveMakeupCtrl makeupCtrl = cameraController.getMakeupCtrl();
        camera.setPreviewCallback((data, frameCamera) -> {
            if (data == null) {
                return;
            }
            LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
            frame.data = data;
            frame.width = size.width;
            frame.height = size.height;
            makeupCtrl.onFrame(frame);
        });
    }

    private static int findCamera(boolean facingBack) {
        final int wanted = facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        final int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /** The largest preview size that the camera offers, and continuous focus where it has it. */
    private static void setupCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
    }

    /** The open camera's preview size, 0x0 while no camera is open. */
    public Single<Point> getPreviewSize() {
        return Single.fromCallable(() -> {
            synchronized (CameraCtrl.this) {
                if (camera == null) {
                    return new Point(0, 0);
                }
                Camera.Size size = camera.getParameters().getPreviewSize();
                return new Point(size.width, size.height);
            }
        });
    }

    /**
     * Restarts the preview at the offered size nearest to width x height (a call's video
     * profile); nothing happens while no camera is open or when that size is already set.
     */
    public Completable setVideoResolution(int width, int height) {
        return Completable.fromAction(() -> {
            synchronized (CameraCtrl.this) {
                if (camera == null) {
                    return;
                }
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size best = null;
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                if (sizes != null) {
                    for (Camera.Size size : sizes) {
                        if (best == null || Math.abs(size.width * size.height - width * height)
                                < Math.abs(best.width * best.height - width * height)) {
                            best = size;
                        }
                    }
                }
                if (best == null || best.equals(parameters.getPreviewSize())) {
                    return;
                }
                camera.stopPreview();
                cameraController.getMakeupCtrl().onStopPreview();
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
                setFrameCallback(camera);
                camera.startPreview();
                cameraController.getMakeupCtrl().setCamera(camera, cameraId);
            }
        });
    }

    /**
     * Caps the preview near fps frames a second (the call's link quality): the offered range
     * whose top is nearest to it. Nothing happens while no camera is open.
     */
    public synchronized void setFrameRate(int fps) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        // The ranges are in thousandths of a frame a second.
        int[] best = null;
        for (int[] range : ranges) {
            if (best == null || Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps * 1000)
                    < Math.abs(best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps * 1000)) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        camera.setParameters(parameters);
    }

    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopCamera", e);
        }
        cameraController.getMakeupCtrl().onStopPreview();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
            cameraId = -1;
        }
        cameraController.getMakeupCtrl().onCameraReleased();
    }

    /** Switches between the front and the back camera, and keeps the choice for the next time. */
    public void switchCamera() {
        PreferenceHelper.setCameraFacingBack(!PreferenceHelper.isCameraFacingBack());
        stopCamera();
        openCamera();
        onCameraSwitched();
    }

    /** Starts the countdown to an automatic shot when the screen asks for one. */
    @Override
    public void onCameraReady() {
        refreshScreenMode(false);
        if (shouldAutoShoot() && shotAndCountdownTimer != null) {
            shotAndCountdownTimer.start(COUNTDOWN_SECONDS);
        }
    }

    @Override
    public boolean isCapturing() {
        return shotAndCountdownTimer != null && shotAndCountdownTimer.isRunning();
    }

    private void goBack() {
        if (goBackListener != null) {
            goBackListener.goBackAndFinish();
        }
    }

    // ---- what the panels use ----

    public MakeupCameraController getMakeupCameraController() {
        return cameraController;
    }

    /** The name of the look just applied, over the preview. */
    public void showLookName(String name) {
        if (lookNameView != null) {
            lookNameView.setText(name);
            lookNameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        }
    }

    public void setEffectTitle(String title) {
        showLookName(title);
    }

    /** The look that the looks panel has selected; null when none is. */
    public void setSelectedLook(String lookGuid) {
        selectedLook = lookGuid;
        if (lookGuid == null) {
            showLookName(null);
        }
    }

    public String getSelectedLook() {
        return selectedLook;
    }

    /**
     * The menu of a long-pressed look: favourite or not, and the edit mode. The choices go to
     * listener; the hint runs once the menu is up.
     */
    public void showLookActionMenu(boolean isFavorite, int flags, final CameraActionListener listener, Runnable hint) {
        final List<Runnable> actions = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final boolean[] editChosen = {false};
        if ((flags & LOOK_ACTION_FAVORITE) != 0) {
            labels.add(activity.getString(isFavorite ? R.string.camera_look_action_unfavorite : R.string.camera_look_action_favorite));
            actions.add(listener::onToggleFavorite);
        }
        if ((flags & LOOK_ACTION_EDIT) != 0) {
            labels.add(activity.getString(R.string.camera_look_action_edit));
            actions.add(() -> {
                editChosen[0] = true;
                listener.onEnterEditMode();
            });
        }
        if (actions.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setOnDismissListener(dialog -> {
                    if (!editChosen[0]) {
                        listener.onExitEditMode();
                    }
                })
                .show();
        if (hint != null) {
            handler.post(hint);
        }
    }

    /**
     * Leaves the current panel for the panel of another feature, on the SKU given: the SKU goes
     * to the intent that the panels read, and the category bar opens the feature's category.
     */
    public void switchPanel(BeautyMode beautyMode, String skuGuid, android.os.Bundle args) {
        Intent intent = activity.getIntent();
        intent.putExtra(EXTRA_SKU_GUID, skuGuid);
        if (args != null) {
            intent.putExtras(args);
        }
        setPanelVisible(true);
        categoryCtrl.selectLiveCategory(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, intent, null, skuGuid));
    }

    /** The camera has shortcuts to the makeup panels unless it only does hair colour. */
    public boolean hasMakeupShortcut() {
        return !isHairColorOnly(activity.getIntent());
    }

    public void setShortcutVisible(boolean visible) {
        shortcutVisible = visible;
        setVisible(R.id.cameraMakeupShortcut, visible);
    }

    public void setSkuShortcutVisible(boolean visible) {
        skuShortcutVisible = visible;
        setVisible(R.id.cameraSkuShortcut, visible);
    }

    /**
     * Covers the camera page with a barrier that hands its touches to the listener, telling
     * whether they fall inside the target; a null target or listener takes the barrier away.
     */
    @Override
    public void onBarrierEvent(View target, BarrierView.BarrierTouchListener listener) {
        if (target == null || listener == null) {
            if (barrier != null) {
                barrier.reset();
                barrier.setVisibility(View.GONE);
            }
            return;
        }
        if (barrier == null && rootView instanceof ViewGroup) {
            barrier = new BarrierView(activity);
            ((ViewGroup) rootView).addView(barrier, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (barrier != null) {
            barrier.reset();
            barrier.setTargetView(target);
            barrier.setOnBarrierTouchListener(listener);
            barrier.setVisibility(View.VISIBLE);
        }
    }

    /** The SKU shortcut, which a panel shows while its SKU list is open. */
    public View getExtraButton() {
        return findView(R.id.cameraSkuShortcut);
    }

    /** The shortcut buttons, which the panels hide and show together with the camera's bars. */
    public Iterable<View> getExtraViews() {
        return ViewChain.of(findView(R.id.cameraMakeupShortcut), findView(R.id.cameraSkuShortcut));
    }

    private void setVisible(int id, boolean visible) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---- CameraPageView ----

    @Override
    public void setTabIndex(int index) {
        if (index >= 0 && index < categories.size()) {
            selectCategory(categories.get(index));
        }
    }

    @Override
    public void hideProgress() {
        setVisible(R.id.cameraProgress, false);
    }

    @Override
    public void showProgress() {
        setVisible(R.id.cameraProgress, true);
    }

    @Override
    public void setProgress(int value) {
        progress = value;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public boolean isCameraStarted() {
        return camera != null;
    }

    @Override
    public boolean isVideoRecording() {
        return false;
    }

    /** Turns the torch on or off, on a camera that has one. */
    @Override
    public void setFlashEnabled(boolean value) {
        Camera current = camera;
        if (current == null) {
            return;
        }
        Camera.Parameters parameters = current.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = value ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            current.setParameters(parameters);
            onTorchChanged();
        }
    }

    @Override
    public boolean isFaceDetected() {
        return camera != null;
    }

    @Override
    public void setCaptureEnabled(boolean value) {
        captureEnabled = value;
        View shot = findView(R.id.cameraShotButton);
        if (shot != null) {
            shot.setEnabled(value);
        }
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    @Override
    public MakeupCameraController getCameraConfig() {
        return cameraController;
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentCategory.getTabCategory();
    }

    @Override
    public boolean isVideoMode() {
        return isVideoMode(activity.getIntent());
    }

    /** A look that is no longer applied is no longer the selected one. */
    @Override
    public void setLookApplied(boolean applied) {
        if (!applied) {
            setSelectedLook(null);
        }
    }

    @Override
    public boolean isPreviewOnly() {
        return isPreviewLaunch(activity.getIntent());
    }

    /** The panel changed its own chrome; the content is padded again to what stays shown. */
    @Override
    public void onVisibilityChanged(SkuUnit skuUnit, int skuIndex) {
        refreshScreenMode(false);
    }

    @Override
    public void setPreviewUri(Uri uri) {
        previewUri = uri;
    }

    @Override
    public void showMessage(String text) {
        if (messageView != null) {
            messageView.setText(text);
            messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        } else if (!TextUtils.isEmpty(text)) {
            Toasts.showText(text);
        }
    }

    @Override
    public void setPanelVisible(boolean visible) {
        panelVisible = visible;
        setVisible(R.id.cameraPanelContainer, visible);
        refreshScreenMode(true);
    }

    @Override
    public void openSkuItem(SkuUnit2 sku, int id) {
        setPanelVisible(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        showLookName(title == null ? null : title.toString());
    }

    @Override
    public boolean isSkuMode() {
        return !TextUtils.isEmpty(activity.getIntent().getStringExtra(EXTRA_SKU_GUID));
    }

    @Override
    public void setImageUri(Uri imageUri) {
        previewUri = imageUri;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }

    @Override
    public ShoppingCartWidget getCartWidget() {
        return null;
    }

    // ---- the panels (as LiveCameraCtrl hosts them) ----

    /**
     * The category bar's choices open their panels in the panel container; the screen starts on
     * the category that the intent names (the looks by default).
     */
    private void initPanels() {
        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabSelected(LiveCategoryCtrl.TabCategory tabCategory) {
                CameraCtrl.this.onTabSelected(tabCategory);
            }

            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                showCategory(category);
            }
        });
        Intent intent = activity.getIntent();
        showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(
                BeautyMode.valueOfDeepLinkType(Strings.nullToEmpty(intent.getStringExtra("SkuType"))), intent,
                Strings.nullToEmpty(intent.getStringExtra("subType")), Strings.nullToEmpty(intent.getStringExtra(EXTRA_SKU_GUID))));
        // The panel of the item that the intent names puts the item on when it starts.
        if (currentPanel instanceof CameraBasePanel && !TextUtils.isEmpty(intent.getStringExtra("SkuType"))) {
            ((CameraBasePanel) currentPanel).setSkipInit(true);
        }
    }

    /** Each tab opens the panel of its category; the makeup tab opens the live makeup menu. */
    private void onTabSelected(LiveCategoryCtrl.TabCategory tabCategory) {
        switch (tabCategory) {
            case LOOKS:
                showCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
                break;
            case EFFECTS:
                showCategory(LiveCategoryCtrl.LiveCategory.EFFECTS);
                break;
            case MAKEUP:
                showCategory(LiveCategoryCtrl.LiveCategory.NONE);
                break;
            case HAIR:
                showCategory(LiveCategoryCtrl.LiveCategory.HAIR);
                break;
            case FAVORITE_LOOKS:
                showCategory(LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS);
                break;
            case PREMIUM:
                showCategory(LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS);
                break;
            default:
                break;
        }
    }

    private void showCategory(LiveCategoryCtrl.LiveCategory category) {
        currentCategory = category;
        final LiveBaseFragment panel = categoryCtrl.createPanel(category, false);
        // Closing a camera panel goes back to the makeup tab (as LiveCameraCtrl.showCategory).
        if (panel instanceof CameraPanel) {
            ((CameraPanel) panel).setBackAction(this::backToMakeupTab);
        }
        showPanel(panel);
    }

    private void backToMakeupTab() {
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP);
    }

    /**
     * Puts the panel in the panel container, once the current frame has run, and tells it that it
     * is shown.
     */
    private void showPanel(final LiveBaseFragment panel) {
        if (!HangupFilters.forActivity(activity).pass() || currentPanel == panel) {
            return;
        }
        currentPanel = panel;
        handler.post(() -> {
            if (!HangupFilters.forActivity(activity).pass() || panel.isAdded()) {
                return;
            }
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cameraPanelContainer, panel)
                    .commitNowAllowingStateLoss();
            panel.onPanelShown();
        });
    }

    /** The panel that the panel container shows; null before the first one. */
    public LiveBaseFragment getCurrentPanel() {
        return currentPanel;
    }

    // ---- LiveCategoryListener ----

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return categoryCtrl.getSelectedCategories();
    }

    /** A row of the makeup menu opens its category's panel. */
    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory selectItem) {
        showCategory(selectItem);
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return currentCategory;
    }

    /**
     * Counts down over the preview, one second a step, then takes the shot. Cancelling stops the
     * count; a new start restarts it. The controller that makes the timer binds it to itself.
     */
    public static class ShotAndCountdownTimer {
        private CameraCtrl ctrl;
        private int remaining;
        private boolean running;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                TextView countdown = ctrl.findView(R.id.countdownTextView);
                if (remaining > 0) {
                    if (countdown != null) {
                        countdown.setText(String.valueOf(remaining));
                        countdown.setVisibility(View.VISIBLE);
                    }
                    remaining--;
                    ctrl.handler.postDelayed(this, 1000L);
                } else {
                    if (countdown != null) {
                        countdown.setVisibility(View.GONE);
                    }
                    running = false;
                    ctrl.takePicture();
                }
            }
        };

        void bind(CameraCtrl ctrl) {
            this.ctrl = ctrl;
        }

        public void start(int seconds) {
            cancel();
            remaining = seconds;
            running = true;
            tick.run();
        }

        public void cancel() {
            running = false;
            if (ctrl != null) {
                ctrl.handler.removeCallbacks(tick);
            }
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Takes the shot from the live makeup: its newest frame, which wears the effect, and the frame
     * before the effect as the original. The shot is handed to the photo's preview
     * (SharePhotoDialog), from which it is saved, shared or opened in the editor. Nothing is taken
     * before the first frame.
     */
    void takePicture() {
        if (camera == null || !captureEnabled) {
            return;
        }
        cameraController.getMakeupCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(LiveMakeupCtrl.CaptureResult result) {
                handler.post(() -> {
                    shotOriginal = result.beforeBitmap;
                    onPictureTaken(result.bitmap);
                });
            }

            @Override
            public void onImageReady() {
            }
        }, PreferenceHelper.isCameraFacingBack(), false, null);
    }

    protected void onPictureTaken(Bitmap shot) {
        if (shot == null || !HangupFilters.forActivity(activity).pass()) {
            Log.w(TAG, "no picture");
            return;
        }
        LiveMakeupCtrl.setCapturedImage(shot);
        new SharePhotoDialog.Builder(activity, shot, shotOriginal != null ? shotOriginal : shot)
                .setEffectFlattened(true)
                .build()
                .show();
    }
}
