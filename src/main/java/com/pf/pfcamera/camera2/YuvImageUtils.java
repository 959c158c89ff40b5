/*
 * Packs an Image's crop region into one byte array with no row padding or pixel gaps: luma rows
 * first, then chroma from planes 1 and 2 interleaved. Callers allocate the destination with
 * createCropBuffer and a scratch row with createRowBuffer, then pass both to extractYuvBytes.
 */
package com.pf.pfcamera.camera2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class YuvImageUtils {
    /**
     * Sized from plane 0's row stride; extractYuvBytes reads each strided row into it, so that
     * read length must fit within this size.
     */
    static byte[] createRowBuffer(final Image image) {
        final Image.Plane plane = image.getPlanes()[0];
        return new byte[plane.getRowStride()];
    }

    /**
     * Copies the crop region of the image into data: the full Y plane first,
     * followed by the two chroma planes interleaved with the V sample first.
     */
    static byte[] extractYuvBytes(final Image image,
                                  final byte[] data,
                                  final byte[] rowBuffer) {
        final Rect cropRect = image.getCropRect();
        final int width = cropRect.width();
        final int height = cropRect.height();
        final Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        int pixelsStride = 1;
        for (int planeIndex = 0; planeIndex < planes.length; ++planeIndex) {
            switch (planeIndex) {
                case 0:
                    // Y channel
                    offset = 0;
                    pixelsStride = 1;
                    break;
                case 1:
                    // U channel
                    offset = width * height + 1;
                    pixelsStride = 2;
                    break;
                case 2:
                    // V channel
                    offset = width * height;
                    pixelsStride = 2;
                    break;
            }

            final ByteBuffer planeBuffer = planes[planeIndex].getBuffer();
            final int rowStride = planes[planeIndex].getRowStride();
            final int planePixelStride = planes[planeIndex].getPixelStride();
            // Chroma planes are subsampled by 2 in each direction, so a 640x480 crop gives 320x240
            // chroma.
            final int planeWidth = width >> (planeIndex == 0 ? 0 : 1);
            final int planeHeight = height >> (planeIndex == 0 ? 0 : 1);
            ((Buffer) planeBuffer).position((cropRect.top >> (planeIndex == 0 ? 0 : 1)) * rowStride +
                    (cropRect.left >> (planeIndex == 0 ? 0 : 1)) * planePixelStride);
            // The read position now sits at the crop's top-left sample, with crop coordinates
            // halved for chroma.
            for (int row = 0; row < planeHeight; ++row) {
                int length = 0;
                if (planePixelStride == 1 && pixelsStride == 1) {
                    length = planeWidth;
                    planeBuffer.get(data, offset, length);
                    offset += length;
                } else {
                    // Reads only up to the last needed sample; 320 samples at pixel stride 2 take
                    // 639 bytes.
                    length = (planeWidth - 1) * planePixelStride + 1;
                    planeBuffer.get(rowBuffer, 0, length);
                    for (int col = 0; col < planeWidth; col++) {
                        data[offset] = rowBuffer[col * planePixelStride];
                        offset += pixelsStride;
                    }
                }
                // Skips the row padding to reach the next row; the jump is left out after the last
                // row so the position never moves past the final row's data.
                if (row < planeHeight - 1) {
                    ((Buffer) planeBuffer).position(planeBuffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }

    static byte[] createCropBuffer(final Image image) {
        final Rect crop = image.getCropRect();
        final int format = image.getFormat();
        final int bitsPerPixel = ImageFormat.getBitsPerPixel(format);
        // For YUV_420_888 the bit count is 12, so a 640x480 crop needs 640*480*12/8 = 460800
        // bytes, luma plus both chroma halves.
        return new byte[crop.width() * crop.height() * bitsPerPixel / 8];
    }

}
