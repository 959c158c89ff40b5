package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.pfcamera.PfCameraFactory;
import com.pf.ymk.engine.MakeupFaceData;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.GPUImage;

import java.util.List;

/**
 * Joins the live makeup filter to the camera: puts the filter on the camera view's renderer, owns
 * the ApplyEffectCtrl that drives it, and follows the camera's state (open, previewing, paused)
 * and the focus movement that the screens check before they let the user operate.
 */
public class LiveMakeupCtrl {
    /** The skin care check's state, told to a SkinToneReport.SkinCareCheckListener with each result. */
    public enum SkinCareState {}

    /**
     * A photo taken from the live makeup: the picture, whether it is to be saved, and the faces
     * found in it.
     */
    public static final class CaptureResult {
        public final Bitmap bitmap;
        public final boolean shouldSave;
        public final List<MakeupFaceData> faces;

        public CaptureResult(Bitmap bitmap, boolean shouldSave, List<MakeupFaceData> faces) {
            this.bitmap = bitmap;
            this.shouldSave = shouldSave;
            this.faces = faces;
        }
    }

    /** A camera set up from outside (the test settings): which way it faces and how it is turned. */
    public static final class CameraParams {
        public final boolean isFront;
        public final int orientation;

        public CameraParams(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    /** The live camera's last preview frame, for the live collage; null until one is given. */
    private static volatile Bitmap previewImage;
    private static volatile boolean focusMoving;
    private static volatile boolean liveStopped;

    private final MakeupCameraController controller;
    private final CLMakeupLiveFilter liveFilter;
    private final ApplyEffectCtrl applyEffectCtrl;
    private final PfCameraFactory.CameraLibrary cameraLibrary;

    private Camera camera;
    private int cameraId = -1;
    private boolean previewing;
    private boolean paused;
    private volatile boolean hairDyeMode;

    public LiveMakeupCtrl(MakeupCameraController controller, CLMakeupLiveFilter liveFilter, GPUImage.ScaleType scaleType) {
        this(controller, liveFilter, scaleType, PfCameraFactory.CameraLibrary.CAMERA_1);
    }

    public LiveMakeupCtrl(MakeupCameraController controller, CLMakeupLiveFilter liveFilter, GPUImage.ScaleType scaleType,
                          PfCameraFactory.CameraLibrary cameraLibrary) {
        this.controller = controller;
        this.liveFilter = liveFilter;
        this.cameraLibrary = cameraLibrary;
        this.applyEffectCtrl = new ApplyEffectCtrl(liveFilter);
        final GPUImage gpuImage = controller.getCameraView().getGPUImage();
        gpuImage.setScaleType(scaleType);
        gpuImage.setFilter(liveFilter);
    }

    public static Bitmap getPreviewImage() {
        return previewImage;
    }

    public static void setPreviewImage(Bitmap image) {
        previewImage = image;
    }

    public static void setFocusMoving(boolean moving) {
        focusMoving = moving;
    }

    public static boolean isFocusMoving() {
        return focusMoving;
    }

    /** Whether an effect is still being applied to the live makeup; the screens ignore flings meanwhile. */
    public static boolean isBusy() {
        return ApplyEffectCtrl.isApplying();
    }

    /** Stops the live makeup until the next resume, e.g. while another page takes the camera. */
    public static void stopLive() {
        liveStopped = true;
    }

    /**
     * Whether the user may operate the camera now: refused while the focus moves unless
     * whileFocusMoving, and while the live makeup is stopped unless whileStopped.
     */
    public static boolean canOperate(boolean whileFocusMoving, boolean whileStopped) {
        return (whileFocusMoving || !focusMoving) && (whileStopped || !liveStopped);
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    /** Applies the effect on the makeup thread (see {@link ApplyEffectCtrl#apply}). */
    public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEffectAsync(ApplyEffectCtrl.EffectConfiguration configuration) {
        return applyEffectCtrl.apply(configuration);
    }

    /** The hair dye panels turn the hair segmentation on while they are open. */
    public void setHairDyeMode(boolean enabled) {
        hairDyeMode = enabled;
    }

    /** The camera now previews into the view; a front camera's frames are mirrored. */
    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        this.previewing = camera != null;
    }

    public void onStopPreview() {
        previewing = false;
    }

    public void onCameraReleased() {
        previewing = false;
        camera = null;
        cameraId = -1;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        liveStopped = false;
    }

    /** Switches every feature of the filter off and forgets the camera. */
    public void destroy() {
        onCameraReleased();
        for (CLMakeupLiveFilter.MakeupLiveFeatures feature : CLMakeupLiveFilter.MakeupLiveFeatures.values()) {
            liveFilter.setFeatureEnabled(feature, false);
        }
    }
}
