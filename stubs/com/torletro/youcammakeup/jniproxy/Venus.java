// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the live face engine. Models and settings are kept as they are set; no face is found in a
// frame, and the preprocess calls check their arguments and succeed.
package com.torletro.youcammakeup.jniproxy;

public class Venus {

    private static final String MODEL_VERSION = "stand-in";

    private boolean initialized;
    private int mode = 1;
    private String[] modelPaths = new String[0];
    private String hairDyeModelPath = "";
    private String[] acneModelPaths = new String[0];
    private RgbColorList palette = new RgbColorList();

    /** True once the engine can start; the stand-in always can. */
    protected boolean isPrepared() {
        return true;
    }

    public boolean legacyInit() {
        initialized = true;
        return true;
    }

    public boolean legacyRelease() {
        boolean wasInitialized = initialized;
        initialized = false;
        return wasInitialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Returns 0 when the three face model files are set. */
    public int setInternalModelPaths(String detectPath, String alignPath, String genderPath) {
        if (detectPath == null || alignPath == null || genderPath == null) {
            return 0x80000003;
        }
        modelPaths = new String[]{detectPath, alignPath, genderPath};
        return 0;
    }

    public boolean setHairDyeModelPaths(String segmentationPath) {
        if (segmentationPath == null) {
            return false;
        }
        hairDyeModelPath = segmentationPath;
        return true;
    }

    /** The hair model of the live camera. */
    public boolean setHairDyeLiveModelPaths(String segmentationPath) {
        return setHairDyeModelPaths(segmentationPath);
    }

    public boolean setAcneDetectionModelPaths(String segmentationPath, String levelPath) {
        if (segmentationPath == null || levelPath == null) {
            return false;
        }
        acneModelPaths = new String[]{segmentationPath, levelPath};
        return true;
    }

    /**
     * Fills the versions of the three face models built into the engine (the model files are
     * named after them before their paths are set); 0.
     */
    public int getInternalModelVersion(StringVector versions) {
        for (int i = 0; i < 3; i++) {
            versions.add(MODEL_VERSION);
        }
        return 0;
    }

    /** The version of the engine's hair model (as the face models', before its path is set). */
    public boolean getHairColorModelVersion(StringVector versions) {
        versions.add(MODEL_VERSION);
        return true;
    }

    /** The versions of the engine's two acne models (as the face models', before their paths are set). */
    public boolean getAcneDetectionModelVersion(StringVector versions) {
        versions.add(MODEL_VERSION);
        versions.add(MODEL_VERSION);
        return true;
    }

    public boolean setMode(int mode) {
        this.mode = mode;
        return true;
    }

    public boolean setMode(ShadeFinderMode mode) {
        return setMode(mode.swigValue());
    }

    public int getMode() {
        return mode;
    }

    public boolean setColorPalette(RgbColorList palette) {
        if (palette == null) {
            return false;
        }
        this.palette = palette;
        return true;
    }

    public RgbColorList getColorPalette() {
        return palette;
    }

    /** Shade matching is done by the native engine: the stand-in matches nothing (false). */
    public boolean getShadeFinderMatchingResult(int index, int[] colors, Object[] paletteDatas) {
        return false;
    }

    /** Neighbour shades are found by the native engine: the stand-in finds none (false). */
    public boolean getShadeFinderNeighborShadeResult(int[] colors, int index, com.pf.ymk.shade.NeighborShadeResult result) {
        return false;
    }

    /**
     * The shade finder's skin tone check of a live frame (NV21): whether a face is found, how good
     * its size, pose and light are, and its skin tone into the report. No face is found.
     */
    public boolean checkSkinTone(byte[] frame, int width, int height, com.pf.makeupcam.camera.SkinToneReport report,
                                 com.pf.makeupcam.camera.SkinCare.SkinCareCheckResult result) {
        result.m_is_face_detected = false;
        return frame != null && width > 0 && height > 0;
    }

    /** No face is found: the result holds none. */
    public void runDetection(FrameInput frame, DetectionResult result) {
        result.setFaceCount(0);
        result.getFaces().clear();
    }

    public boolean preprocessEyeshadow(int[] modelData, Object[] bindings, int[] colors, int[] texLutMapping, int colorNum,
                                       int width, int height, int texsWidth, int texsHeight, int[] texs, int texsSize,
                                       byte[] maskTex, byte[] combineTexs) {
        return modelData != null && colors != null && texs != null && width > 0 && height > 0;
    }

    public boolean preprocessEyelash(byte[] tex, Object[] bindings, int index, int texsWidth, int texsHeight, int texsSize) {
        return tex != null && texsWidth > 0 && texsHeight > 0;
    }

    public boolean preprocessEyeliner(byte[] tex, Object[] bindings, int index, int texsWidth, int texsHeight, int texsSize) {
        return tex != null && texsWidth > 0 && texsHeight > 0;
    }

    public boolean preprocessEyeContact(int[] params, byte[] bindings, Object[] texs, int[] mask, int texsSize, int texsWidth,
                                        int texsHeight, int texsOffset, int texsDisabled, int texLutMapping) {
        return params != null && bindings != null && texs != null && mask != null && texsWidth > 0 && texsHeight > 0;
    }

    /**
     * Fills the live filters' metadata for each frame from the last detection: as no face is
     * found, no frame has metadata to draw, and every frame's flag is cleared.
     */
    public boolean updateLiveMetadata(com.torletro.clgpuimage.CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
                                      com.torletro.clgpuimage.CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup,
                                      com.torletro.clgpuimage.CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
                                      com.torletro.clgpuimage.CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush,
                                      com.torletro.clgpuimage.CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
                                      com.torletro.clgpuimage.CLMakeupLiveFilter.LiveFrameInformation[] frameInfo,
                                      com.torletro.clgpuimage.CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
                                      com.torletro.clgpuimage.CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
                                      com.torletro.clgpuimage.CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
                                      com.torletro.clgpuimage.CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp,
                                      com.torletro.clgpuimage.CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
                                      com.torletro.clgpuimage.CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt,
                                      com.torletro.clgpuimage.CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRange,
                                      com.torletro.clgpuimage.CLStickerLiveFilter.StickerData[] stickers,
                                      com.torletro.clgpuimage.CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
                                      com.torletro.clgpuimage.CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
                                      com.torletro.clgpuimage.CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
                                      com.torletro.clgpuimage.CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour,
                                      boolean[] flags) {
        java.util.Arrays.fill(flags, false);
        return true;
    }

    // ------------------------------------------------------------ the photo editor's passes

    private int makeupImageProgress;
    private NativeFaceResult faceData;

    /** Forgets the face and the progress of the last pass. */
    public void reset() {
        faceData = null;
        makeupImageProgress = 0;
    }

    /**
     * Renders the setting onto a copy of the source. The stand-in draws no makeup: the result is
     * the source image.
     */
    public boolean getMakeupImage(ImageBuffer src, ImageBuffer dst, MakeupSetting setting) {
        makeupImageProgress = 0;
        boolean copied = src != null && dst != null && setting != null && ImageBuffer.copy(src, dst, null);
        makeupImageProgress = 100;
        return copied;
    }

    /** How far the running pass is, 0 to 100. */
    public int getMakeupImageProgress() {
        return makeupImageProgress;
    }

    public boolean resetGetMakeupImageProgress() {
        makeupImageProgress = 0;
        return true;
    }

    /**
     * Aligns the setting's face to the given feature points: the stand-in takes the points as
     * they are.
     */
    public boolean alignFace(ImageBuffer image, MakeupSetting setting, FeaturePoints primary, FeaturePoints secondary) {
        if (image == null || setting == null || setting.getFaceData() == null) {
            return false;
        }
        setting.setFeaturePoints(primary, secondary);
        return true;
    }

    /** The face the next passes on the image use. */
    public boolean setFaceData(ImageBuffer image, NativeFaceRect rect, NativeFaceResult data, NativeShape shapeOne, NativeShape shapeTwo) {
        if (image == null || data == null) {
            return false;
        }
        faceData = data;
        return true;
    }

    public boolean clearHairDyeMask(ImageBuffer mask) {
        return mask != null;
    }

    /**
     * Skin analysis of the face in an ARGB image (scores into the report): the stand-in finds no
     * face, so nothing is analysed.
     */
    public boolean analyzeSkin(int[] pixels, int width, int height, int stride, android.graphics.Rect face,
                               boolean liveMode, com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport report,
                               NativeFaceResult faceResult) {
        return false;
    }

    /**
     * Acne detection on the face in an ARGB image: grade, pimples, blackheads and pigmented marks
     * into counts[0..3]. The stand-in finds no face, so nothing is counted.
     */
    public boolean detectAcne(int[] pixels, int width, int height, android.graphics.Rect face, int[] counts) {
        return false;
    }

    /**
     * Draws the skin analysis of the given parameters over an ARGB image in place: the stand-in
     * has analysed no face, so nothing is drawn.
     */
    public boolean renderSkinAnalysis(int[] pixels, int width, int height, int stride,
                                      com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters parameters) {
        return false;
    }

    /** Whether the engine has the effect of the given type: the stand-in has none. */
    public boolean isSupported(int effectType) {
        return false;
    }

    /** Whether the effect of the given type is on: the stand-in's never are. */
    public boolean isEnabled(int effectType) {
        return false;
    }

    /** Applies a named effect with its parameters: the stand-in has no effect to apply. */
    public boolean applyEffect(int effectType, String effectName, boolean emotion,
                               com.pf.ymk.engine.ValueHolder listParams, com.pf.ymk.engine.ValueHolder numberParams) {
        return false;
    }

    /** Runs an effect over a frame buffer: the stand-in leaves the frame as it is. */
    public boolean processFrame(int effectType, java.nio.ByteBuffer buffer, int width, int height,
                                com.pf.ymk.engine.ValueHolder holder) {
        return false;
    }

    /** The size of the face distortion model the live filter takes: the stand-in's models take none. */
    public boolean getIntermediateSize(com.pf.ymk.engine.ValueHolder size) {
        size.value = 0;
        return true;
    }

    /** Turns a face distortion model file into the live filter's model for one face: the stand-in's is empty. */
    public boolean initModel(java.nio.ByteBuffer model, byte[] intermediate, int faceIndex) {
        return true;
    }
}
