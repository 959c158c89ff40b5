/*
 * Plain field holder marked KeepForNative, whose single method sizes the data buffer at four bytes
 * per pixel.
 */
package com.pf.makeupcam.camera;

import android.graphics.Point;
import android.graphics.PointF;

@jni.annotation.KeepForNative
final class FaceArtParams
{
	public byte[] data = null;
	public byte[] data_2 = null;
	public Point face_art_roi = new Point(0, 0);

	public PointF anchor_point_left = new PointF(285f, 288f);
	public PointF anchor_point_top = new PointF(459f, 213f);
	public PointF anchor_point_right = new PointF(633f, 288f);
	public PointF anchor_point_bottom = new PointF(459f, 363f);
	public int width = 0;
	public int height = 0;
	public int stride = 0;
	public int width_2 = 0;
	public int height_2 = 0;
	public int stride_2 = 0;
	public int intensity = 0;
	public int blend_mode = 6;
	public boolean is_enable = false;

	/**
	 * Reallocates only when width or height differs, so repeat calls with the same size keep the
	 * existing buffer and its contents; e.g. 100x50 sets stride 400 and allocates 20000 bytes. The
	 * *_2 fields are left as they are here.
	 */
	public void AllocByteArray(int _width, int _height)
	{
		if (width != _width || height != _height)
		{
			width = _width;
			height = _height;
			stride = width * 4;
			data = new byte[width * height * 4];
		}
	}
}
