// Stand-in for one of the GPU filter library's live makeup filters (the renderer is not rebuilt):
// only its per-frame metadata holder, which the makeup code allocates and hands to the engine, and
// the calls that draw a fun sticker's decoded frames (nothing is drawn).
package com.torletro.clgpuimage;

import java.nio.ByteBuffer;

public class CLStickerLiveFilter {
    /** Draws a face sticker's frame (4 bytes a pixel) on the given face at the given layer. */
    public void draw(ByteBuffer frame, int width, int height, int layer, int faceIndex) {
    }

    /** Draws a scene sticker's frame (4 bytes a pixel) at the given layer. */
    public void draw(ByteBuffer frame, int width, int height, int layer) {
    }

    public static class StickerData {
    }
}
