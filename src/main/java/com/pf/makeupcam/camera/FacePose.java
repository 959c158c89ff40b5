/*
 * Plain holder for a face's pitch, roll and yaw plus its x, y, z translation.
 */
package com.pf.makeupcam.camera;

@keep.annotation.KeepFields
public class FacePose {
    float pitch;
    float roll;
    float trans_x;
    float trans_y;
    float trans_z;
    float yaw;
}
