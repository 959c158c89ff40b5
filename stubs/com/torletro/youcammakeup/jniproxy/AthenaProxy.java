// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the brush retouch engine. It keeps the strokes applied to the image it was started on; the
// pixels are not retouched, and exportBuffer hands back the image as it was given.
package com.torletro.youcammakeup.jniproxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AthenaProxy {

    private ImageBuffer image;
    private final List<AthenaStrokeType> strokes = new ArrayList<>();
    private final List<float[]> points = new ArrayList<>();

    public boolean initialize(ImageBuffer buffer) {
        if (buffer == null || buffer.getWidth() <= 0 || buffer.getHeight() <= 0) {
            return false;
        }
        image = buffer;
        strokes.clear();
        points.clear();
        return true;
    }

    public void uninitialize() {
        image = null;
        strokes.clear();
        points.clear();
    }

    public boolean isRunning() {
        return image != null;
    }

    /** Starts a stroke of the type with the brush size. */
    public boolean applyStroke(AthenaStrokeType type, int size) {
        if (image == null || size <= 0) {
            return false;
        }
        strokes.add(type);
        return true;
    }

    /** Adds a point to the current stroke. */
    public boolean applyPoint(float x, float y) {
        if (image == null || strokes.isEmpty()) {
            return false;
        }
        points.add(new float[]{x, y});
        return true;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public boolean canRedo() {
        return false;
    }

    public boolean isDirty() {
        return !points.isEmpty();
    }

    /** The image's pixels as RGBA bytes, or null when not started. */
    public Object exportBuffer(boolean withMask) {
        if (image == null) {
            return null;
        }
        int[] pixels = image.readPixels();
        ByteBuffer out = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.BIG_ENDIAN);
        for (int c : pixels) {
            out.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        }
        out.flip();
        return out;
    }
}
