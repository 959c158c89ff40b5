package com.pf.makeupcam.utility;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders frames as fast as the surface lets it, at a set size, handing the drawing of each
 * frame to a callback, and counts the frames drawn since start(): the GPU benchmark's yardstick.
 */
public final class BenchmarkRenderer implements GLSurfaceView.Renderer {
    /** Draws one frame of the work being measured. */
    public interface Callback {
        void onDrawFrame(GL10 gl, int width, int height);
    }

    private final Callback callback;
    private final AtomicInteger frames = new AtomicInteger();
    private GLSurfaceView surfaceView;
    private volatile boolean running;
    private volatile int width = 1;
    private volatile int height = 1;

    public BenchmarkRenderer(Callback callback) {
        this.callback = callback;
    }

    public void setSurfaceView(GLSurfaceView view) {
        surfaceView = view;
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Counts from zero again. */
    public void start() {
        frames.set(0);
        running = true;
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    public int getFrameCount() {
        return frames.get();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!running) {
            return;
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (callback != null) {
            callback.onDrawFrame(gl, width, height);
        }
        frames.incrementAndGet();
    }
}
