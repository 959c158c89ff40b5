// Stand-in for the GPU filter library's GL texture and program helpers (the renderer is not
// rebuilt): it hands out texture and program ids without touching GL.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUploader {
    public static final int NO_TEXTURE = -1;
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** Keeps usedTextureId when there is one, else gives a new id; recycles the bitmap if asked. */
    public static int loadTexture(Bitmap bitmap, int usedTextureId, boolean recycle) {
        int textureId = usedTextureId != NO_TEXTURE ? usedTextureId : nextId.getAndIncrement();
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }

    public static int loadProgram(String vertexShader, String fragmentShader) {
        return nextId.getAndIncrement();
    }
}
