/*
 * Process-wide singleton that wraps one native AthenaProxy editing engine together with a
 * caller-supplied handle. initialize2 builds the proxy from a BitmapInput's native image and
 * records the handle, and release tears both down so that initialize2 can run again. The stroke,
 * point, undo/redo, dirty and export calls forward straight to the proxy, so they may only be used
 * between a successful initialize2 and release.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import com.torletro.youcammakeup.jniproxy.AthenaProxy;
import com.torletro.youcammakeup.jniproxy.AthenaStrokeType;

import java.nio.ByteBuffer;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

public class AthenaEngine {
    private AthenaProxy nativeEngine;
    /**
     * -1 means no engine is set up; release puts it back to -1.
     */
    private long engineHandle = -1;

    public static AthenaEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void initialize2(long handle, BitmapInput input) {
        // A second call without an intervening release throws instead of replacing the live proxy.
        if (nativeEngine != null) {
            throw new IllegalStateException("Could not reinitialize.");
        }

        nativeEngine = new AthenaProxy();
        if (!nativeEngine.initialize(input.getNativeImage())) {
            throw new IllegalStateException("initialize() failed. Check the log.");
        }

        engineHandle = handle;
    }

    public synchronized void release() {
        if (nativeEngine != null) {
            nativeEngine.uninitialize();
            nativeEngine = null;
            engineHandle = -1;
        }
    }

    public boolean isRunning() {
        return nativeEngine.isRunning();
    }

    public boolean applyStroke(AthenaStrokeType type, int amount) {
        return nativeEngine.applyStroke(type, amount);
    }

    public boolean applyPoint(float x, float y) {
        return nativeEngine.applyPoint(x, y);
    }

    public boolean canUndo() {
        return nativeEngine.canUndo();
    }

    public boolean canRedo() {
        return nativeEngine.canRedo();
    }

    public ByteBuffer exportBuffer(boolean withMask) {
        return (ByteBuffer) nativeEngine.exportBuffer(withMask);
    }

    public boolean isDirty() {
        return nativeEngine.isDirty();
    }

    public long getEngineHandle() {
        return engineHandle;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class-initialization locking.
     */
    private static class InstanceHolder {
        private static final AthenaEngine INSTANCE = new AthenaEngine();
    }
}
