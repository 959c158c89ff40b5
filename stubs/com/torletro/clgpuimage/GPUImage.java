// Stand-in for the GPU filter library's image/preview front end (the renderer is not rebuilt): it
// holds the renderer and the scale type and hands filters and tasks to the view's renderer.
package com.torletro.clgpuimage;

import android.opengl.GLSurfaceView;

public class GPUImage {
    public enum ScaleType {
        CENTER_INSIDE_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER
    }

    private final FilterRenderer renderer;
    private GLSurfaceView surfaceView;
    private BaseGLFilter filter;
    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;

    public GPUImage(FilterRenderer renderer) {
        this.renderer = renderer;
        this.filter = renderer.getFilter();
    }

    void setGLSurfaceView(GLSurfaceView view) {
        surfaceView = view;
    }

    public FilterRenderer getRenderer() {
        return renderer;
    }

    public void setFilter(BaseGLFilter filter) {
        this.filter = filter;
        renderer.setFilter(filter);
        requestRender();
    }

    public BaseGLFilter getFilter() {
        return filter;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setTimestampListener(FilterRenderer.TimestampListener listener) {
        renderer.setTimestampListener(listener);
    }

    /** Runs the task before the next frame is drawn. */
    public void runOnDraw(Runnable task) {
        renderer.runOnDraw(task);
        requestRender();
    }

    /** Runs the task on the view's GL thread. */
    public void runOnGLThread(Runnable task) {
        if (surfaceView != null) {
            surfaceView.queueEvent(task);
        } else {
            renderer.runOnDraw(task);
        }
    }

    public void requestRender() {
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }
}
