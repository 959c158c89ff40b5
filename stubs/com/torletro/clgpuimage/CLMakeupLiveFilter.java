// Stand-in for the GPU filter library's live makeup filter (the renderer is not rebuilt): it keeps
// which features are switched on, the colour effect and the frame size, takes the per-frame
// metadata without drawing it, and passes the frame on unchanged.
package com.torletro.clgpuimage;

import android.content.res.AssetManager;

import java.util.EnumSet;

public class CLMakeupLiveFilter extends BaseGLFilter {
    public enum MakeupLiveFeatures {
        COLOR, FACE_DISTORTION, OBJECT3D_WARP
    }

    public enum FilterCapacityMode {
        YOUCAM_MAKEUP_MODE
    }

    public static class LiveFrameInformation {
    }

    public static class LiveDynamicRangeMetadata {
        /** The stand-in's holder carries no values, so there is nothing to take over. */
        public void Copy(LiveDynamicRangeMetadata other) {
        }
    }

    private final EnumSet<MakeupLiveFeatures> enabledFeatures = EnumSet.noneOf(MakeupLiveFeatures.class);
    private boolean colorEffectEnabled;
    private IBeautyFilter2.EffectMode effectMode;

    public CLMakeupLiveFilter(boolean gpuQualityOk, int faceCount, int maxWidth, int maxHeight, int eyeCount,
                              Object eyeModel, int eyeWidth, int eyeHeight, int lipWidth, int lipHeight,
                              FilterCapacityMode capacityMode, int threadCount) {
        this.faceCount = faceCount;
    }

    private final int faceCount;

    /** The number of faces the filter draws makeup on, as it was made. */
    public int getFaceCount() {
        return faceCount;
    }

    public void setFeatureEnabled(MakeupLiveFeatures feature, boolean enabled) {
        setFeatureEnabled(feature, -1, enabled);
    }

    /** faceIndex -1 means every face; the stand-in keeps one switch per feature. */
    public void setFeatureEnabled(MakeupLiveFeatures feature, int faceIndex, boolean enabled) {
        synchronized (enabledFeatures) {
            if (enabled) {
                enabledFeatures.add(feature);
            } else {
                enabledFeatures.remove(feature);
            }
        }
    }

    public boolean isFeatureEnabled(MakeupLiveFeatures feature) {
        synchronized (enabledFeatures) {
            return enabledFeatures.contains(feature);
        }
    }

    public void setColorEffect(boolean enabled, IBeautyFilter2.EffectMode mode, AssetManager assets) {
        colorEffectEnabled = enabled;
        effectMode = enabled ? mode : null;
    }

    public IBeautyFilter2.EffectMode getColorEffect() {
        return colorEffectEnabled ? effectMode : null;
    }

    private String demoParams = "";

    /** The demo device's parameters of the live pass (kept; the stand-in draws nothing). */
    public void setDemoParams(String params) {
        demoParams = params;
    }

    public void setFrameSize(int width, int height) {
        onSizeChanged(width, height);
    }

    /** The stand-in draws no makeup, so the distortion model and its switches are not kept. */
    public void setDistortionModel(byte[] model, int faceIndex) {
    }

    public void setDistortionEnabled(boolean[] enabledPerFace) {
    }

    /** The stand-in draws no makeup, so the engine's per-frame metadata is not kept. */
    public void setLiveMetadata(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
                                CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup,
                                CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
                                CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush,
                                CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
                                CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
                                CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
                                LiveFrameInformation[] frameInfo,
                                CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
                                CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
                                CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
                                CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp,
                                CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
                                CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt,
                                LiveDynamicRangeMetadata[] dynamicRange,
                                CLStickerLiveFilter.StickerData[] stickers,
                                CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
                                CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour,
                                boolean[] frameFlags, int frameCount) {
    }
}
