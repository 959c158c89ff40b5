/*
 * Carries face pose, camera projection values, image and face sizes, eye measures and eyebrow
 * points as a mutable record with no behavior of its own; every point field starts as a non-null
 * PointF so its coordinates can be written in place.
 */
package com.pf.makeupcam.camera;

import android.graphics.PointF;

import jni.annotation.NativeAccessed;

@NativeAccessed
final class FaceModelParams {

    float translation_x;
    float translation_y;
    float translation_z;

    float roll;
    float yaw;
    float pitch;

    float camera_far;
    float camera_fovy;
    float camera_focal_length;

    int image_width;
    int image_height;

    /**
     * Fixed default eyebrow model coordinates; each upper point has a smaller y than its paired
     * lower point, for example upper1 y=65 against lower1 y=96.
     */
    PointF model_eyebrow_head = new PointF(13.f, 97.f);
    PointF model_eyebrow_top = new PointF(161.f, 53.f);
    PointF model_eyebrow_tail = new PointF(221.f, 86.f);
    PointF model_eyebrow_upper1 = new PointF(48.f, 65.f);
    PointF model_eyebrow_upper2 = new PointF(159.f, 36.f);
    PointF model_eyebrow_upper3 = new PointF(199.f, 58.f);
    PointF model_eyebrow_lower1 = new PointF(60.f, 96.f);
    PointF model_eyebrow_lower2 = new PointF(162.f, 68.f);
    PointF model_eyebrow_lower3 = new PointF(195.f, 76.f);

    float src_brow_thickness_factor;

    PointF face_center = new PointF(0.f, 0.f);

    int face_width;
    int face_height;

    float left_eye_width;
    float right_eye_width;

    PointF left_eye_center = new PointF(0.f, 0.f);
    PointF right_eye_center = new PointF(0.f, 0.f);

    /**
     * Source and destination brow points come in matching outer, middle and inner triples for each
     * side, all starting at the origin.
     */
    PointF left_brow_outer_src = new PointF(0.f, 0.f);
    PointF left_brow_middle_src = new PointF(0.f, 0.f);
    PointF left_brow_inner_src = new PointF(0.f, 0.f);
    PointF right_brow_outer_src = new PointF(0.f, 0.f);
    PointF right_brow_middle_src = new PointF(0.f, 0.f);
    PointF right_brow_inner_src = new PointF(0.f, 0.f);
    PointF left_brow_outer_dst = new PointF(0.f, 0.f);
    PointF left_brow_middle_dst = new PointF(0.f, 0.f);
    PointF left_brow_inner_dst = new PointF(0.f, 0.f);
    PointF right_brow_outer_dst = new PointF(0.f, 0.f);
    PointF right_brow_middle_dst = new PointF(0.f, 0.f);
    PointF right_brow_inner_dst = new PointF(0.f, 0.f);
}
