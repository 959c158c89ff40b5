// Stand-in for the GPU filter library's texture coordinate tables (the renderer is not rebuilt).
package com.torletro.clgpuimage.util;

import com.torletro.clgpuimage.Rotation;

public class TextureCoordinateData {
    /** The strip quad's (u, v) corners, unrotated. */
    public static final float[] textureCoordinates = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    public static final float[] NO_ROTATION = textureCoordinates;

    /** The corners turned by the rotation, then mirrored as asked. */
    public static float[] rotationCoordinates(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = textureCoordinates.clone();
        // Each quarter turn moves every corner to the next one clockwise.
        for (int turn = 0; turn < rotation.ordinal(); ++turn) {
            coords = new float[]{coords[4], coords[5], coords[0], coords[1], coords[6], coords[7], coords[2], coords[3]};
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
