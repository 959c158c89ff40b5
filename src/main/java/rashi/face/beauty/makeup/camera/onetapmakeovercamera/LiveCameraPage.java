/*
 * Runs the live makeup camera inside a FragmentActivity. initCamera skips all setup unless the
 * splash checks pass. Otherwise it loads makeup data, resets the shared image status, creates a
 * LiveCameraCtrl bound to the GL surface, opens an app-indexing session and requests camera
 * permissions. The lifecycle methods forward to the controller only if setup ran and the
 * controller still exists. resume may launch the GPU benchmark instead of resuming. handleIntent
 * and hideCamera switch the camera and the root view on and off. navigateBack, reached through the
 * controller's back listener, chooses the next screen from intent extras.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torletro.beautycircle.CacheUtils;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.DisplayUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BenchmarkResultEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRequester;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.tracking.Tracker;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CameraRedirectPageUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;

public class LiveCameraPage {

    /**
     * Passed to the controller when it is created, so the controller's back action runs
     * navigateBack on this page.
     */
    private final CameraCtrl.GoBackListener backAction = () -> navigateBack();

    private FragmentActivity activity;
    private View rootView;
    private BaseFragmentActivity.Support support;
    private GPUImageCameraView cameraView;
    private Tracker appIndexer;
    private Tracker.TrackingEvent appIndexAction;
    private LiveCameraCtrl liveCameraCtrl;
    /**
     * Set only by initCamera. When true, every lifecycle method does nothing.
     */
    private boolean skipSetup;
    /**
     * Only the latest guard is kept. setExceptionGuard disarms any earlier one before replacing
     * it.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard exceptionGuard;

    public LiveCameraPage(FragmentActivity activity, View rootView) {
        this.activity = activity;
        this.support = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    /**
     * Does nothing until initCamera has created the controller, and nothing again after destroy.
     */
    public void setCartWidget(ShoppingCartWidget cartWidget) {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.setShoppingCartWidget(cartWidget);
        }
    }

    private void setExceptionGuard(Runnable onCrash) {
        clearExceptionGuard();
        exceptionGuard = new ExceptionHandlerActivity.UncaughtExceptionGuard(onCrash);
    }

    private void clearExceptionGuard() {
        if (exceptionGuard != null) {
            exceptionGuard.disarm();
        }
    }

    /**
     * The guard is armed with restartCamera before the controller exists. restartCamera checks for
     * null, so a callback in that window has no effect. The controller starts with the camera
     * disabled, and only showCamera enables it.
     */
    public void initCamera() {
        // On this early return the controller stays null, so setCartWidget, hideCamera and the
        // lifecycle methods all do nothing.
        skipSetup = !SplashActivity.isInitialized(activity) || !SplashActivity.canStartDirectly(activity);
        if (skipSetup) {
            return;
        }

        CacheUtils.logMemoryUsage();

        // Both the result and any error are ignored. The subscription is handed to support's
        // disposables.
        support.addDisposable(MakeupImageLoader.fetchDisplayItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));

        SkuRequester.loadPreviews();
        // Sets the SKU keys, and the default feature type if the launch intent asks for one,
        // before the controller is created.
        applySkuFromIntent();

        ViewEngine.getInstance().clearImage(-7L);

        // The image state is cleared and the id is set to -1, then the path is set and the id
        // becomes -7. That last value is the same id cleared in ViewEngine above.
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setImageId(-7L, (UUID) null);

        setExceptionGuard(this::restartCamera);
        cameraView = rootView.findViewById(R.id.cameraGLSurfaceView);
        liveCameraCtrl = new LiveCameraCtrl(activity, support,
                activity.getWindow().getDecorView(), cameraView, backAction);
        liveCameraCtrl.setCameraEnabled(false);
        liveCameraCtrl.onCreate();
        // The controller receives surface holder events. destroy removes it again before calling
        // onDestroy.
        cameraView.getHolder().addCallback(liveCameraCtrl);

        appIndexer = Tracker.create();
        Uri deeplinkUri = Uri.parse("android-app://" + activity.getApplicationContext().getPackageName()
                + "/ymk/" + DisplayUtils.getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam");
        appIndexAction = appIndexer.openSession(deeplinkUri, DisplayUtils.getString(R.string.appindex_title_makeupcam),
                "One Tap Makeover - Makeover Studio");

        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setChangeFeature(false);
        YMKApplyBaseEvent.getSource();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        applyQuickLaunch();

        final PermissionRequest permissionRequest = buildPermissionFlow().build();
        permissionRequest.requestObservable().subscribe(
                new PermissionRequest.ResultCallback(permissionRequest) {
                    @Override
                    public void onGranted() {
                        // Runs only when permission is granted. Errors from the request stream are
                        // logged by LogErrorConsumer.
                        CameraCtrl.onPermissionGranted(activity, permissionRequest);
                    }
                }
                , LogErrorConsumer.INSTANCE);
    }

    private void restartCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
        }
    }

    /**
     * A deep-link launch finishes the activity if permission is denied. Other launches offer
     * LauncherActivity as the settings activity.
     */
    private PermissionRequest.Builder buildPermissionFlow() {
        PermissionRequest.Builder builder = PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions());
        if (activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.finishOnDeny();
        } else {
            builder.setSettingsActivity(LauncherActivity.class);
        }
        return builder;
    }

    /**
     * Sends the benchmark result only when the benchmark is done and a result is pending. It then
     * clears the pending flag, so each result is reported once.
     */
    private static void applyQuickLaunch()
    {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone()
                && QuickLaunchPreferenceHelper.QuickLaunchSettings.hasPendingResult())
        {
            BenchmarkResultEvent.builder()
                    .setResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkResult())
                    .setDetail(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkDetail())
                    .send();
            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearPendingResult();
        }
    }

    /**
     * Checks run in this order: the finish flag, then an explicit back-target class, then
     * ActivityHelper.handleBack. If handleBack returns true, the method returns without finishing.
     * Every other path ends in finish.
     */
    private void navigateBack() {
        clearExceptionGuard();
        final Intent intent = activity.getIntent();
        if (intent != null) {
            boolean shouldFinish = intent.getBooleanExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), false);
            if (shouldFinish) {
                activity.finish();
                return;
            }

            // The extra is cast to Class. If it is absent, the cast gives null and the next check
            // falls through.
            Class activityClass = (Class) intent.getSerializableExtra(DisplayUtils.getString(R.string.BACK_TARGET_CLASS));
            if (activityClass != null) {
                Intent nextIntent = new Intent(activity.getApplicationContext(), activityClass);
                activity.startActivity(nextIntent);
                activity.finish();
                return;
            }

            if (ActivityHelper.handleBack(activity)) {
                return;
            }
        }

        // A sender reply takes priority. The launcher opens only when no template is in use.
        // Otherwise the activity simply finishes.
        if (SenderIntentHelper.hasSenderIntent(activity)) {
            activity.startActivity(SenderIntentHelper.createSenderReply(activity));
        } else if (DownloadUseUtils.getUseTemplate(activity) == null) {
            Intent nextIntent = new Intent(activity.getApplicationContext(), LauncherActivity.class);
            activity.startActivity(nextIntent);
        }

        activity.finish();
    }

    private void applySkuFromIntent() {
        Intent intent = activity.getIntent();
        // Keys are updated even when there is no intent or no SkuType.
        SkuManager2.getInstance().updateKeys(Collections.singleton(ConsultationKeyProvider.currentKey()));

        if (intent == null || intent.getStringExtra("SkuType") == null) {
            return;
        }

        String skuType = intent.getStringExtra("SkuType");
        // The deep-link SkuType string maps to a BeautyMode. Its feature type becomes
        // SkuManager2's default.
        BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        SkuManager2.getInstance().setDefaultFeatureType(beautyMode.getFeatureType().toString());
    }


    /**
     * Calls the controller's onStart, then flushes the indexer and submits the indexing action
     * opened in initCamera.
     */
    public void pause() {
        if (!skipSetup && liveCameraCtrl != null) {
            liveCameraCtrl.onStart();
            if (appIndexer != null) {
                appIndexer.flush();
                appIndexer.submit(appIndexAction);
            }
        }
    }

    /**
     * The live-cam source is recorded even without permissions. If the benchmark has not run,
     * GpuBenchmarkActivity is started and the controller's onResume is skipped.
     */
    public void resume() {
        if (skipSetup || liveCameraCtrl == null) {
            return;
        }

        recordLiveCamSource();

        if (!liveCameraCtrl.hasPermissions()) {
            return;
        }

        liveCameraCtrl.checkBenchmark();
        if (!startGpuBenchmark()) {
            liveCameraCtrl.onResume();
        }

        // Image states are cleared unless the share page is showing or the contest should be
        // shown.
        if (!CameraRedirectPageUnit.isSharePageShowing(activity) && !EventUnit.shouldShowBcContest(activity.getIntent())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    /**
     * Returns true only when it launched the benchmark activity, using request code 999 and the
     * CAMERA source ordinal.
     */
    private boolean startGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone()) {
            return false;
        }
        Intent intent = new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        activity.startActivityForResult(intent, 999);
        return true;
    }

    private void recordLiveCamSource() {
        YMKLiveCamEvent.Source.restoreFrom(activity.getIntent());
    }

    public void stop() {
        if (!skipSetup && liveCameraCtrl != null) {
            liveCameraCtrl.onPause();
        }
    }

    /**
     * Calls the controller's onStop, then cancels the indexing action and clears the indexer.
     */
    public void detach() {
        if (!skipSetup && liveCameraCtrl != null) {
            liveCameraCtrl.onStop();
            if (appIndexer != null) {
                appIndexer.cancel(appIndexAction);
                appIndexer.clear();
            }
        }
    }

    /**
     * The holder callback is removed before onDestroy. Nulling the controller makes later
     * lifecycle calls, setCartWidget and hideCamera do nothing.
     */
    public void destroy() {
        if (!skipSetup && liveCameraCtrl != null) {
            cameraView.getHolder().removeCallback(liveCameraCtrl);
            liveCameraCtrl.onDestroy();
            liveCameraCtrl = null; // Let gc handle all state objects
        }
    }

    /**
     * Acts only while the camera is disabled. It stops the camera, enables it, restarts it and
     * then shows the root view.
     */
    private void showCamera() {
        if (liveCameraCtrl != null && !liveCameraCtrl.isCameraEnabled()) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(true);
            liveCameraCtrl.restartCamera();
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the controller without a null check, so initCamera must already have created it.
     */
    public void handleIntent(Intent intent) {
        // Both mode flags come from the new intent and default to false.
        liveCameraCtrl.liveEventMode = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.fullScreenPreview = intent.getBooleanExtra("SponsoredMode", false);
        // Called with the SKU guid on both branches, even when that extra is missing.
        SkuUnit2.addSkuWhiteList(intent.getStringExtra("extra_sku_guid"));
        if (liveCameraCtrl.fullScreenPreview) { // Live cam with SKU
            String skuType = intent.getStringExtra("extra_sku_type"); // might be null
            String skuGuid = intent.getStringExtra("extra_sku_guid");
            String skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            String lookGuid = intent.getStringExtra("extra_look_guid");

            // Copies the new SKU and look extras into the activity's own intent, which
            // applySkuFromIntent and later intent reads use. The look guid is stored under both
            // "guid" and "Guid".
            activity.getIntent()
                    .putExtra("SponsoredMode",
                            intent.getBooleanExtra("SponsoredMode", false))
                    .putExtra("version", String.valueOf(TemplateConsts.parseFloat("38.0")))
                    .putExtra("SkuGuid", skuGuid)
                    .putExtra("SkuItemGuid", skuItemGuid)
                    .putExtra("SkuType", skuType)
                    .putExtra("guid", lookGuid)
                    .putExtra("Guid", lookGuid);

            // Resets to the original look before the controller handles the new intent.
            liveCameraCtrl.resetToOriginalLook();
            liveCameraCtrl.onNewIntent();
        } else { // Normal live cam
            liveCameraCtrl.handleLiveEvent(intent);
        }
        showCamera();
    }

    /**
     * The reverse of showCamera. It leaves the camera disabled and the root view GONE, so a later
     * showCamera will pass its check and restart the camera.
     */
    public void hideCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(false);
            rootView.setVisibility(View.GONE);
        }
    }
}
