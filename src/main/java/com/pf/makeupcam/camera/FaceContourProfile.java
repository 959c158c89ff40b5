/*
 * Carries a face contour profile as a byte buffer of stride times height bytes, together with an
 * ROI start point and a 3D-template flag. All of these are plain public fields for other modules
 * to read and write.
 */
package com.pf.makeupcam.camera;

import android.graphics.Point;

import java.util.Arrays;

import keep.annotation.KeepAllMembers;
import keep.annotation.KeepClass;

@KeepClass
@KeepAllMembers

/**
 * Java side backing structure to pass face contour profile between different common code modules
 * @hide
 */
public class FaceContourProfile
{
    public byte m_data[] = null;
    public Point m_roi_start = new Point(0,0);
    public int m_width = 0;
    public int m_height = 0;
    public int m_stride = 0;
    public boolean m_is_3d_template = false;

    public void AllocByteArray(int width, int height, int stride)
    {
        // Reallocates only when a dimension changes; with the same width, height and stride, the
        // existing array and its contents are kept. For example, width 100, height 50 and stride
        // 112 give 5600 bytes.
        if (m_width != width || m_height != height || m_stride != stride)
        {
            m_width = width;
            m_height = height;
            m_stride = stride;

            m_data = new byte[m_stride * m_height];
        }
    }

    /**
     * Makes a 16x16 buffer with stride 16, sets every byte to 2, and resets the ROI start and the
     * 3D flag.
     */
    public void InitWithDummyData()
    {
        m_stride = 16;
        m_height = 16;
        m_width = 16;
        m_data = new byte[m_stride * m_height];

        Arrays.fill(m_data, (byte)(2));

        m_roi_start = new Point(0,0);
        m_is_3d_template = false;
    }

    /**
     * Package-private, so only code in this package can create one with new.
     */
    FaceContourProfile()
    {

    }
}
