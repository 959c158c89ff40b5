// Stand-in for the GPU filter library's colour effect filter type (the renderer is not rebuilt):
// the effect modes the app maps its colour effects to.
package com.torletro.clgpuimage;

public interface IBeautyFilter2 {
    enum EffectMode {
        PORTRAIT_CANDY, PORTRAIT_AESTHETIC, PORTRAIT_GENTLE, PORTRAIT_COOL, PORTRAIT_RETRO,
        PORTRAIT_FOREST, PORTRAIT_FRESH, PORTRAIT_ELEGANT, PORTRAIT_SOFTLIGHT, PORTRAIT_VINTAGE,
        PORTRAIT_BLACK_WHITE, PORTRAIT_RED, PORTRAIT_WARM, PORTRAIT_LIGHT
    }

    EffectMode getEffectMode();
}
