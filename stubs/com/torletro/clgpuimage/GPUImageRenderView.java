// Stand-in for the GPU filter library's preview view (the renderer is not rebuilt): a GLSurfaceView
// that runs a FilterRenderer through its GPUImage. The device's GL thread needs EGL, which this host
// has not, so the view plays that thread itself: its surface's life cycle, its size and each frame
// asked for (requestRender) go to the renderer, and queued events run, in order on one thread of
// the view's own. Frames are drawn when asked for, not continuously.
package com.torletro.clgpuimage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class GPUImageRenderView extends GLSurfaceView {
    protected final GPUImage gpuImage;
    private ExecutorService glThread;
    private volatile boolean hasSurface;
    private final AtomicBoolean drawPending = new AtomicBoolean();

    public GPUImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(new FilterRenderer(null));
        gpuImage.setGLSurfaceView(this);
        setEGLContextClientVersion(2);
        setRenderer(gpuImage.getRenderer());
    }

    public void setFilter(BaseGLFilter filter) {
        gpuImage.setFilter(filter);
    }

    public BaseGLFilter getFilter() {
        return gpuImage.getFilter();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        queueEvent(() -> gpuImage.getRenderer().onSurfaceCreated(null, null));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        queueEvent(() -> gpuImage.getRenderer().onSurfaceChanged(null, width, height));
        requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** Draws one frame on the view's GL thread, once it has a surface; requests made meanwhile share it. */
    @Override
    public void requestRender() {
        if (hasSurface && drawPending.compareAndSet(false, true)) {
            queueEvent(() -> {
                drawPending.set(false);
                gpuImage.getRenderer().onDrawFrame(null);
            });
        }
    }

    @Override
    public synchronized void queueEvent(Runnable r) {
        if (glThread == null) {
            glThread = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "GLThread stand-in");
                thread.setDaemon(true);
                return thread;
            });
        }
        glThread.execute(r);
    }
}
