// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the live makeup renderer. It keeps the arguments of the last render pass; nothing is drawn.
package com.torletro.youcammakeup.jniproxy;

public class MakeupRenderer {

    private int lastPassFlags;
    private int renderCount;

    public void render(int renderPassFlags, int browShiftOption, RgbColor solidModelColor, StringVector modelCache,
                       ModelRect modelBrowRect, ModelRect modelBasicBrowRect, ModelRect modelBasicEyeRect,
                       ModelRect modelUpper, ModelRect modelLower, UIEyebrowMode browMode, int browType,
                       BrowShape leftOriginalBrow, BrowShape rightOriginalBrow, int lutType, int pixelFormat,
                       int faceColorIndex, int teethColorIndex, int blendMode, int videoRotation, int textureId,
                       int patternId, int patternId2, boolean isIrisContact, boolean flipFront, boolean flipEven) {
        lastPassFlags = renderPassFlags;
        renderCount++;
    }

    public int getLastPassFlags() {
        return lastPassFlags;
    }

    public int getRenderCount() {
        return renderCount;
    }
}
