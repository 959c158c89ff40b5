// Stand-in for one of the GPU filter library's live makeup filters (the renderer is not rebuilt):
// only its per-frame metadata holder, which the makeup code allocates and hands to the engine.
package com.torletro.clgpuimage;

public class CLMakeupLiveFoundationFilter {
    public static class LiveFoundationData {
    }
}
