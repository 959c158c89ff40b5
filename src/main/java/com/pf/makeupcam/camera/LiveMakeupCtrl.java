package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.pfcamera.CameraSize;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.Venus;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import com.pf.pfcamera.PfCameraFactory;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.template.FunStickerTemplate;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.PingPongFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.core.VenusModelLoader;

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
        /** A skin analysis capture's pictures with the analysis drawn on (after) and without (before). */
        public final Bitmap afterBitmap;
        public final Bitmap beforeBitmap;
        /** The skin analysis of the capture, and whether it covers every score. */
        public final SkinCare.SkinAnalysisReport report;
        public final boolean reportComplete;

        public CaptureResult(Bitmap bitmap, boolean shouldSave, List<MakeupFaceData> faces) {
            this.bitmap = bitmap;
            this.shouldSave = shouldSave;
            this.faces = faces;
            this.afterBitmap = null;
            this.beforeBitmap = null;
            this.report = null;
            this.reportComplete = false;
        }

        public CaptureResult(Bitmap bitmap, Bitmap afterBitmap, Bitmap beforeBitmap, List<MakeupFaceData> faces,
                             SkinCare.SkinAnalysisReport report, boolean reportComplete) {
            this.bitmap = bitmap;
            this.shouldSave = true;
            this.faces = faces;
            this.afterBitmap = afterBitmap;
            this.beforeBitmap = beforeBitmap;
            this.report = report;
            this.reportComplete = reportComplete;
        }
    }

    /** Hears a skin analysis capture: the picture is taken, then its result. */
    public interface CaptureCallback {
        void onCaptured(CaptureResult result);

        void onImageReady();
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

    /** One NV21 preview frame handed on from the camera's preview callback (cropped to width x height). */
    public static final class FrameData {
        public byte[] data;
        public int width;
        public int height;
        public boolean isFirstFrame;
    }

    /** A shot prepared for the AI recommendation: its picture. */
    public static final class PreProcessedImage {
        public final Bitmap bitmap;

        public PreProcessedImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** The picture a filter task made. */
    static final class TaskResult {
        final Bitmap value;

        TaskResult(Bitmap value) {
            this.value = value;
        }
    }

    /** Gets the result of a filter task. */
    interface TaskCallback {
        void onResult(TaskResult result);
    }

    /** Hears that a filter task is done. */
    interface TaskListener {
        void onFinished(FilterTask task);
    }

    /**
     * Makes a picture of the live filter's last snapshot (its ARGB pixels), mirrored, flipped and
     * turned a quarter as the flags say, and hands it to onResult, then to the callback; the
     * listener hears when it is done.
     */
    abstract class FilterTask implements Runnable {
        private final FlagSettings flags;
        private final PingPongFilter.FilterSnapshot[] snapshots;
        private final TaskCallback callback;
        private final TaskListener listener;

        FilterTask(FlagSettings flags, PingPongFilter.FilterSnapshot[] snapshots, TaskCallback callback, TaskListener listener) {
            this.flags = flags;
            this.snapshots = snapshots;
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public void run() {
            final PingPongFilter.FilterSnapshot snapshot = snapshots[snapshots.length - 1];
            final Matrix matrix = new Matrix();
            matrix.postScale(flags.getMirrored() ? -1 : 1, flags.getFlipped() ? -1 : 1);
            matrix.postRotate(flags.getRotated() ? 90 : 0);
            final Bitmap picture = Bitmap.createBitmap(snapshot.pixels, snapshot.width, snapshot.height, Bitmap.Config.ARGB_8888);
            final TaskResult result = new TaskResult(Bitmap.createBitmap(picture, 0, 0, snapshot.width, snapshot.height, matrix, true));
            onResult(result);
            callback.onResult(result);
            listener.onFinished(this);
        }

        abstract void onResult(TaskResult result);
    }

    /**
     * A filter task over the live filter's snapshots whose picture becomes the last preview frame
     * (getPreviewImage).
     */
    FilterTask newPreviewTask(FlagSettings flags, PingPongFilter.FilterSnapshot[] snapshots, TaskCallback callback, TaskListener listener) {
        return new FilterTask(flags, snapshots, callback, listener) {
            @Override
            void onResult(LiveMakeupCtrl.TaskResult result) {
                // Writes a static field, so the latest result from any controller overwrites it.
                LiveMakeupCtrl.lastValue = result.value;
            }
        };
    }

    /**
     * The live camera's last preview frame, for the live collage; null until one is given. A
     * preview filter task's picture is put here.
     */
    static volatile Bitmap lastValue;
    private static volatile Bitmap capturedImage;
    private static volatile boolean focusMoving;
    private static volatile boolean liveStopped;

    private final MakeupCameraController controller;
    private final CLMakeupLiveFilter liveFilter;
    private final ApplyEffectCtrl applyEffectCtrl;
    private final PfCameraFactory.CameraLibrary cameraLibrary;

    private Camera camera;
    private int cameraId = -1;
    private int cameraFacing;
    private boolean previewing;
    private boolean paused;
    private volatile boolean hairDyeMode;

    /** The skin care screens' settings of the live pass and their face checks. */
    private FaceAnalysisInput.ScoreListener scoreListener;
    private SkinCare.ResultListener resultListener;
    private volatile SkinToneReport.SkinCareCheckListener skinToneListener;
    private CameraFocusController focusController;
    private CameraParams liveMakeupParams;
    private CameraSize cameraSize;
    private Camera.Size previewSize;
    private volatile FrameData lastFrame;
    private boolean debugMode;
    private int cameraOrientation = -1;
    private boolean skinCareMode;
    private int skinCareThreshold;
    private boolean detectionEnabled;
    private final boolean[] detectionFlags = new boolean[4];
    private int intensity;
    private int skinToneIntensity;
    private boolean beautifyEnabled;
    private boolean enhanceEnabled;
    /** The skin analysis engine (native; see the jniproxy stand-in). */
    private final Venus skinEngine = new Venus();
    /** The engine side a fun sticker's face distortion is set up on; made with the first sticker. */
    private FilterEngine filterEngine;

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
        return lastValue;
    }

    public static void setPreviewImage(Bitmap image) {
        lastValue = image;
    }

    /** The picture the camera took last (its shot), which the editor opens flattened; null until one is taken. */
    public static Bitmap getCapturedImage() {
        return capturedImage;
    }

    public static void setCapturedImage(Bitmap image) {
        capturedImage = image;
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

    /**
     * Puts the fun sticker on the live pass: the registry's template is what the live filter
     * draws, and its face distortions are set up on the filter. The future gives the template
     * back once it is set.
     */
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        BeautyRegistry.getCurrent().setTemplate(template);
        if (filterEngine == null) {
            filterEngine = new FilterEngine(VenusModelLoader.getVenus(), liveFilter, new CLStickerLiveFilter(), liveFilter.getFaceCount());
        }
        new FaceDistortionHelper(filterEngine).setupModel(template);
        return Futures.immediateFuture(template);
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

    public void setScoreListener(FaceAnalysisInput.ScoreListener listener) {
        scoreListener = listener;
    }

    public void setFocusController(CameraFocusController controller) {
        focusController = controller;
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /** The test settings' camera orientation; -1 keeps the device's. */
    public void setCameraOrientation(int orientation) {
        cameraOrientation = orientation;
    }

    /** A camera set up from outside (the test settings); null for the device's camera. */
    public void setLiveMakeupParams(CameraParams params) {
        liveMakeupParams = params;
    }

    /** Skin care mode: the live pass checks the face for the skin analysis instead of drawing makeup. */
    public void setSkinCareMode(boolean enabled) {
        skinCareMode = enabled;
    }

    /** The face check's quality threshold (0-100) under which a frame does not count. */
    public void setSkinCareThreshold(int threshold) {
        skinCareThreshold = threshold;
    }

    public void setDetectionEnabled(boolean enabled) {
        detectionEnabled = enabled;
    }

    /** Which face checks run: face area, frontal face, lighting, face in the circle. */
    public void setDetectionFlags(boolean area, boolean frontal, boolean lighting, boolean inCircle) {
        detectionFlags[0] = area;
        detectionFlags[1] = frontal;
        detectionFlags[2] = lighting;
        detectionFlags[3] = inCircle;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public void setSkinToneIntensity(int intensity) {
        skinToneIntensity = intensity;
    }

    public void setBeautifyEnabled(boolean enabled) {
        beautifyEnabled = enabled;
    }

    public void setEnhanceEnabled(boolean enabled) {
        enhanceEnabled = enabled;
    }

    /** Forgets the live pass's settings and the last frame, before the preview starts again. */
    public void resetState() {
        lastFrame = null;
        intensity = 0;
        skinToneIntensity = 0;
        beautifyEnabled = false;
        enhanceEnabled = false;
    }

    public void setCameraSize(CameraSize size) {
        cameraSize = size;
    }

    /** The size of the frames now handed on (after the crop). */
    public void setPreviewSize(Camera.Size size) {
        previewSize = size;
    }

    /**
     * Keeps the camera's newest frame; a capture takes its picture from it. With a skin tone
     * listener (the shade finder), the engine checks the frame's face and skin tone for it. While
     * skin care listens, the engine's live analysis of the frame goes to it: the face check
     * (whether a face was found) and the report.
     */
    public void onFrame(FrameData frame) {
        lastFrame = frame;
        final SkinToneReport.SkinCareCheckListener toneListener = skinToneListener;
        if (toneListener != null && frame.data != null) {
            final SkinToneReport report = new SkinToneReport();
            final SkinCare.SkinCareCheckResult result = new SkinCare.SkinCareCheckResult();
            if (skinEngine.checkSkinTone(frame.data, frame.width, frame.height, report, result)) {
                toneListener.onCheckResult(report, result, null);
            }
        }
        final SkinCare.ResultListener listener = resultListener;
        if (listener == null || frame == null || frame.data == null) {
            return;
        }
        final Bitmap bitmap = toBitmap(frame);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        final SkinCare.SkinCareCheckResult check = new SkinCare.SkinCareCheckResult();
        check.m_is_face_detected = skinEngine.analyzeSkin(pixels, width, height, width * 4, new Rect(0, 0, width, height),
                true, report, new com.torletro.youcammakeup.jniproxy.NativeFaceResult());
        listener.onCheckResult(check);
        listener.onReport(report);
    }

    /** The shade finder hears each live frame's face check and skin tone; null stops the checks. */
    public void setSkinToneListener(SkinToneReport.SkinCareCheckListener listener) {
        skinToneListener = listener;
    }

    /** The frame (NV21) as a picture. */
    private static Bitmap toBitmap(FrameData frame) {
        final YuvImage image = new YuvImage(frame.data, ImageFormat.NV21, frame.width, frame.height, null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, frame.width, frame.height), 95, out);
        final byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Takes the newest frame as a picture for the skin analysis: the callback hears that the
     * picture is taken, then gets it; with no frame yet it is cancelled.
     */
    public void captureForAnalysis(FaceAnalysisInput.Callback callback, boolean facingBack, boolean mirror) {
        final FrameData frame = lastFrame;
        if (frame == null || frame.data == null) {
            callback.onCancelled();
            return;
        }
        final Bitmap bitmap = toBitmap(frame);
        callback.onImageReady();
        callback.onCompleted(new FaceAnalysisInput.AnalysisRequest(bitmap, Collections.<Rect>emptyList(), Collections.emptyList()));
    }

    /**
     * Runs the acne detection on each picture's face and keeps what it found in the picture's
     * region; false when any picture could not be analysed.
     */
    public boolean detectAcne(List<FaceAnalysisInput.AnalysisRequest> requests) {
        for (FaceAnalysisInput.AnalysisRequest request : requests) {
            final Bitmap bitmap = request.getSourceBitmap();
            if (bitmap == null) {
                return false;
            }
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            final FaceRect face = request.getFaces().get(0);
            final int[] counts = new int[4];
            if (!skinEngine.detectAcne(pixels, width, height,
                    new Rect(face.getLeft(), face.getTop(), face.getRight(), face.getBottom()), counts)) {
                return false;
            }
            request.getRegion().setAcneCounts(counts[0], counts[1], counts[2], counts[3]);
        }
        return true;
    }

    /** Hears the skin care face checks and analysis reports of the live frames. */
    public void setResultListener(SkinCare.ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Takes the newest frame as a skin analysis picture and analyses it with the parameters; the
     * callback hears that the picture is taken, then gets it (the report complete only when the
     * engine analysed the face). Nothing is heard while no frame has come.
     */
    public void capture(CaptureCallback callback, boolean facingBack, boolean mirror,
                        SkinCare.SkinAnalysisParameters parameters) {
        final FrameData frame = lastFrame;
        if (frame == null || frame.data == null) {
            return;
        }
        final Bitmap bitmap = toBitmap(frame);
        callback.onImageReady();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        final boolean analysed = skinEngine.analyzeSkin(pixels, width, height, width * 4, new Rect(0, 0, width, height),
                parameters != null && parameters.is_live_mode, report, new com.torletro.youcammakeup.jniproxy.NativeFaceResult());
        final Bitmap after = analysed ? Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888) : null;
        callback.onCaptured(new CaptureResult(bitmap, after, bitmap, Collections.<MakeupFaceData>emptyList(), report, analysed));
    }

    /**
     * Draws the skin analysis of the given parameters on an ARGB picture; null when the engine
     * could not analyse it.
     */
    public Bitmap analyzeSkin(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixels) {
        final SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        if (!skinEngine.analyzeSkin(pixels, width, height, width * 4, new Rect(0, 0, width, height),
                parameters.is_live_mode, report, new com.torletro.youcammakeup.jniproxy.NativeFaceResult())) {
            return null;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The camera facing the live pass draws for: 1 front, 0 back. */
    public void setCameraFacing(int facing) {
        cameraFacing = facing;
    }

    /** Drops the kept preview frame (the camera is paused). */
    public void releaseFrames() {
        lastFrame = null;
    }

    /** Puts the effects the registry holds on the live filter again. */
    public void refreshEffects() {
        applyEffectCtrl.apply(applyEffectCtrl.buildMakeupConfiguration(new java.util.ArrayList<>(ApplyEffectCtrl.supportedModes)));
    }

    /** The zoom of the open camera. */
    public ZoomCtrl getZoomCtrl() {
        return new ZoomCtrl(camera);
    }

    /** Zoom levels of a camera: 0 up to its largest zoom (none without a camera or zoom). */
    public static final class ZoomCtrl {
        private final Camera camera;

        ZoomCtrl(Camera camera) {
            this.camera = camera;
        }

        public int getMinLevel() {
            return 0;
        }

        public int getMaxLevel() {
            return camera != null && camera.getParameters().isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
        }

        public void setLevel(int level) {
            if (camera != null && camera.getParameters().isZoomSupported()) {
                final Camera.Parameters parameters = camera.getParameters();
                parameters.setZoom(Math.max(getMinLevel(), Math.min(level, getMaxLevel())));
                camera.setParameters(parameters);
            }
        }
    }
}
