// Stand-in for the GPU filter library's off-screen surface (the renderer is not rebuilt): it runs
// one frame of its renderer at the given size and hands back the renderer's input image, which
// the stand-in renderer passes on unchanged.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

import javax.microedition.khronos.egl.EGLContext;

public class PixelBuffer {
    private final int width;
    private final int height;
    private FilterRenderer renderer;

    public PixelBuffer(int width, int height, EGLContext sharedContext) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(FilterRenderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    public Bitmap getBitmap() {
        if (renderer == null) {
            return null;
        }
        renderer.onDrawFrame(null);
        Bitmap image = renderer.getImage();
        if (image == null) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createScaledBitmap(image, width, height, false);
    }

    public void destroy() {
        renderer = null;
    }
}
