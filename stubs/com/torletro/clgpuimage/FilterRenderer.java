// Stand-in for the GPU filter library's renderer (the renderer is not rebuilt): it runs its filter's
// life cycle and the queued draw tasks on each frame (handing the filter the full-screen quad and
// the frame's texture coordinates), reports the frame rate, and keeps the input
// image as it came, so the frame passes on unchanged. It issues no GL calls.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.torletro.clgpuimage.util.TextureCoordinateData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterRenderer implements GLSurfaceView.Renderer {
    /** The full-screen quad as a triangle strip, in clip space. */
    public static final float[] quadVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    public interface FrameRateListener {
        void onFrameRate(float fps);
    }

    public interface TimestampListener {
        void onFrameAvailable(long timestampNanos);
    }

    public interface FrameReadyListener<T> {
        void onFrameReady(T frame);
    }

    /** Makes the renderer for a filter; a subclass may wrap the drawing (a timed renderer, ...). */
    public interface Factory {
        FilterRenderer create(BaseGLFilter filter);
    }

    /** One rendered frame handed to a FrameReadyListener. */
    public static class YuvFrame {
        private final long timestamp;

        public YuvFrame(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private final LinkedList<Runnable> drawQueue = new LinkedList<>();
    private BaseGLFilter filter;
    private Bitmap image;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private int outputWidth;
    private int outputHeight;
    private int frameWidth;
    private int frameHeight;
    private FrameRateListener frameRateListener;
    private TimestampListener timestampListener;
    private long rateWindowStart;
    private int framesInWindow;

    public FilterRenderer(BaseGLFilter filter) {
        this.filter = filter;
    }

    public void setFilter(final BaseGLFilter newFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                BaseGLFilter old = filter;
                filter = newFilter;
                if (old != null && old != newFilter) {
                    old.destroy();
                }
                if (newFilter != null) {
                    newFilter.init();
                    newFilter.onSizeChanged(outputWidth, outputHeight);
                }
            }
        });
    }

    public BaseGLFilter getFilter() {
        return filter;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (filter != null && !filter.isInitialized()) {
            filter.init();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        if (filter != null) {
            filter.onSizeChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        runAll();
        if (filter != null) {
            // The full-screen quad and the texture coordinates of the frame's rotation and flips.
            filter.renderFrame(-1, asBuffer(quadVertices),
                    asBuffer(TextureCoordinateData.rotationCoordinates(rotation, flipHorizontal, flipVertical)));
        }
        if (timestampListener != null) {
            timestampListener.onFrameAvailable(System.nanoTime());
        }
        countFrame();
    }

    private static FloatBuffer asBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private void countFrame() {
        long now = SystemClock.elapsedRealtime();
        if (framesInWindow == 0) {
            rateWindowStart = now;
        }
        ++framesInWindow;
        long elapsed = now - rateWindowStart;
        if (elapsed >= 1000) {
            if (frameRateListener != null) {
                frameRateListener.onFrameRate(framesInWindow * 1000f / elapsed);
            }
            framesInWindow = 0;
        }
    }

    private void runAll() {
        while (true) {
            Runnable task;
            synchronized (drawQueue) {
                task = drawQueue.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public void runOnDraw(Runnable task) {
        synchronized (drawQueue) {
            drawQueue.add(task);
        }
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public Rotation getRotation() {
        return rotation;
    }

    /** Takes the image as the input frame; its size becomes the frame size. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        image = recycle ? bitmap : bitmap.copy(bitmap.getConfig(), false);
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
    }

    /** The input frame, unchanged: the stand-in draws nothing over it. */
    public Bitmap getImage() {
        return image;
    }

    public void deleteImage() {
        image = null;
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameRateListener(FrameRateListener listener) {
        frameRateListener = listener;
    }

    public void setTimestampListener(TimestampListener listener) {
        timestampListener = listener;
    }
}
