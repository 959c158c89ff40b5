package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.ShadeAnalysisData;
import com.pf.makeupcam.camera.ShadeFinderQualityCheck;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.SkinToneReport;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LivecamFaceEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;

/**
 * The shade finder's camera: the live makeup camera that says so over the preview while its camera
 * is not ready yet, and lets the user leave only while no shot is counted down. It checks the face
 * in each live frame: while the face is not good enough for a shade it says what to mend; the first
 * good one's skin tone (its pantone colour) finds the foundation shades that match it
 * (ShadeFinderUtils.fetchShadeItemsForSkus), and the foundation panel opens on the matched SKU, with
 * the colour in the intent (SHADE_FINDER_PANTONE_COLOR) as ShadeFinderPanel reads it.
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

    private static final String TAG = "ShadeFinderCameraCtrl";

    private boolean ready;
    /** A shade is being found, or was: the later frames' checks are not heard. */
    private boolean finding;
    private long startTime;

    public ShadeFinderCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, View rootView,
            GPUImageCameraView cameraGLSurfaceView, Callback callback) {
        super(activity, host, activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) activity).getPaymentHelper() : null,
                rootView, cameraGLSurfaceView, callback);
    }

    public void initialize() {
        ready = true;
        startTime = SystemClock.elapsedRealtime();
        getCameraConfig().getMakeupCtrl().setSkinToneListener(this::onSkinToneChecked);
    }

    /** A live frame's face check and skin tone (on the camera's thread). */
    private void onSkinToneChecked(SkinToneReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.SkinCareState state) {
        final ShadeFinderQualityCheck quality = new ShadeFinderQualityCheck(result,
                activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        final ShadeAnalysisData analysis = new ShadeAnalysisData(report, quality);
        activity.runOnUiThread(() -> onAnalysis(analysis, quality.getWarningType()));
    }

    private void onAnalysis(ShadeAnalysisData analysis, ShadeFinderQualityCheck.WarningType warning) {
        if (finding || !HangupFilters.forActivity(activity).pass()) {
            return;
        }
        if (!analysis.isValid()) {
            showMessage(warning == ShadeFinderQualityCheck.WarningType.NO ? null : activity.getString(warningText(warning)));
            return;
        }
        finding = true;
        showMessage(null);
        final int pantoneColor = analysis.getPantoneColor();
        host.addDisposable(ShadeFinderUtils.Companion.fetchShadeItemsForSkus(pantoneColor)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(found -> onShadeFound(pantoneColor, found.getFirst(), found.getSecond()), e -> {
                    Log.e(TAG, "fetchShadeItemsForSkus", e);
                    onShadeFound(pantoneColor, "", "");
                }));
    }

    private static int warningText(ShadeFinderQualityCheck.WarningType warning) {
        switch (warning) {
            case TOO_FAR:
                return R.string.shade_finder_too_far;
            case LOOK_STRAIGHT:
                return R.string.shade_finder_look_straight;
            case TOO_DARK:
                return R.string.shade_finder_too_dark;
            case BAD_LIGHTING:
                return R.string.shade_finder_bad_lighting;
            case NOT_SUPPORT_ORIENTATION:
                return R.string.shade_finder_hold_upright;
            default:
                return R.string.shade_finder_keep_face_in_center;
        }
    }

    /**
     * The first SKU with a best match, and the matched shade: the foundation panel opens on them;
     * with none, the camera says that no shade matches.
     */
    private void onShadeFound(int pantoneColor, String skuGuid, String itemGuid) {
        new LivecamFaceEvent.LivecamFaceBuilder()
                .setDetectedTime((int) ((SystemClock.elapsedRealtime() - startTime) / 1000))
                .setMatchedShade(!TextUtils.isEmpty(skuGuid))
                .send();
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        if (TextUtils.isEmpty(skuGuid)) {
            showMessage(activity.getString(R.string.shade_finder_no_match));
            return;
        }
        activity.getIntent().putExtra("SHADE_FINDER_PANTONE_COLOR", pantoneColor)
                .putExtra("SkuType", BeautyMode.SKIN_TONER.getDeepLinkType())
                .putExtra(EXTRA_SKU_GUID, skuGuid)
                .putExtra("SkuItemGuid", itemGuid);
        selectCategory(LiveCategoryCtrl.LiveCategory.FOUNDATION);
        if (getCurrentPanel() instanceof CameraBasePanel) {
            ((CameraBasePanel) getCurrentPanel()).setSkipInit(true);
        }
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
        getCameraConfig().getMakeupCtrl().setSkinToneListener(null);
        onDestroy();
    }

    public boolean canHandleBack() {
        return !isCapturing();
    }
}
