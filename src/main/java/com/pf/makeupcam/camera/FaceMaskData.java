/*
 * Holds a face mask buffer and eyebrow model points; AllocByteArray sizes data at two bytes per
 * pixel and keeps the old array while the dimensions are unchanged.
 */
package com.pf.makeupcam.camera;

import android.graphics.PointF;

import jni.annotation.NativeAccessed;

@NativeAccessed
final class FaceMaskData {

    final boolean is_enable = true;

    int width;
    int height;
    int mode;
    int stride;
    byte[] data;
    byte[] feather_data;

    PointF model_eyebrow_head;
    PointF model_eyebrow_tail;
    PointF model_eyebrow_top;
    PointF model_eyebrow_upper1;
    PointF model_eyebrow_lower1;
    PointF model_eyebrow_upper2;
    PointF model_eyebrow_lower2;
    PointF model_eyebrow_upper3;
    PointF model_eyebrow_lower3;

    void AllocByteArray(int w, int h) {
        if ((width != w) || (height != h)) {
            width = w;
            height = h;
            // Example: w=100, h=50 gives stride 200 and a 10000-byte data array.
            stride = width * 2;
            data = new byte[stride * height];
        }
    }
}
