// Stand-in for the GPU filter library's live hair dye filter (the renderer is not rebuilt): only
// its per-frame metadata holder, which the makeup code allocates and copies between frames.
package com.torletro.clgpuimage;

public class CLMakeupLiveHairDyeFilter {
    public static class HairDyeData {
        /** The stand-in's holder carries no values, so there is nothing to take over. */
        public void Copy(HairDyeData other) {
        }
    }
}
