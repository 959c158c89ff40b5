package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * The AI recommendation's camera: the live makeup camera whose category bar puts the categories of
 * the recommended products first, and whose shot is prepared for the recommendation
 * (PhotoCaptureCallable) before it is handed on like the camera's own.
 */
public class AiRecommendCameraCtrl extends CameraCtrl {

    /** What the screen does when the camera asks to leave it. */
    public interface CtrlListener extends GoBackListener {
        void onExit();

        @Override
        default void goBackAndFinish() {
            onExit();
        }
    }

    /** The shot could not be prepared for the recommendation. */
    public static class PreProcessedImageException extends IOException {
        public PreProcessedImageException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean ready;

    public AiRecommendCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, View rootView,
            GPUImageCameraView cameraGLSurfaceView, CtrlListener listener) {
        super(activity, host, activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) activity).getPaymentHelper() : null,
                rootView, cameraGLSurfaceView, listener);
    }

    public void init() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(new RecommendRefreshTask(this));
    }

    /** Starts the preview once the surface is there. */
    public void startPreview() {
        openCamera();
    }

    @Override
    public void onPause() {
        handler.post(new RecommendResetTask(this));
        super.onPause();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /** The app met an uncaught exception: the camera is let go before the process ends. */
    public void handleException() {
        stopCamera();
    }

    /** Back leaves the camera unless a shot is counted down. */
    public boolean onBackPressed() {
        return !isCapturing();
    }

    public void refreshLayout() {
        refreshScreenMode(false);
    }

    /** The shot is prepared for the recommendation first; then the screen is laid out again. */
    @Override
    protected void onPictureTaken(Bitmap shot) {
        disposables.add(Single.fromCallable(new PhotoCaptureCallable(new LiveMakeupCtrl.PreProcessedImage(shot)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    AiRecommendCameraCtrl.super.onPictureTaken(bitmap);
                    handler.post(new RecommendLayoutTask(this));
                }, LogErrorConsumer.INSTANCE));
    }

    // ---- what the camera's tasks reach ----

    /** The category bar with the recommended products' categories first. */
    static void refreshRecommend(AiRecommendCameraCtrl ctrl) {
        List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>(LiveCategoryCtrl.supportedCategories);
        ConsultationModeUnit.AiRecommendHelper.applyRecommendSku(categories,
                QuickLaunchPreferenceHelper.QuickLaunchState.getAiRecommendSku());
        ctrl.categoryCtrl.setCategories(categories);
    }

    /** The live makeup back at its start state (focus held until RecommendMakeupOffRunnable runs). */
    static void resetMakeup(AiRecommendCameraCtrl ctrl) {
        LiveMakeupCtrl.setFocusMoving(true);
        ctrl.getMakeupCameraController().getMakeupCtrl().resetState();
    }

    static Handler getHandler(AiRecommendCameraCtrl ctrl) {
        return ctrl.handler;
    }

    /** A copy of the shot the recommendation can keep; null when it cannot be made. */
    static Bitmap createBitmap(LiveMakeupCtrl.PreProcessedImage input) {
        return input.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The shot as it is, when no copy could be made. */
    static Bitmap createFallbackBitmap(LiveMakeupCtrl.PreProcessedImage input) {
        return Bitmap.createBitmap(input.bitmap);
    }
}
