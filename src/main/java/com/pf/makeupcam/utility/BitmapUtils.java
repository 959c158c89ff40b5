/*
 * Decodes bitmaps from the file system or from app assets using shared ARGB_8888 or ALPHA_8
 * options, saves bitmaps through an ImageBuffer that is freed after each save, and checks whether
 * a bitmap can still be used.
 */
package com.pf.makeupcam.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.PixelFormat;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
	/**
	 * Shared mutable instances: a change made by one caller affects every later decode that passes
	 * them.
	 */
	public static final Options ARGB_OPTIONS = new Options ();
	public static final Options ALPHA_OPTIONS = new Options ();

	static
	{
		ARGB_OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
		ALPHA_OPTIONS.inPreferredConfig = Bitmap.Config.ALPHA_8;
	}

	public static boolean saveBitmap(Bitmap bitmap, String fileName, boolean useRGBA, PixelFormat pixelFormat)
	{
		boolean result = false;
		// A null pixelFormat selects the buffer's no-argument constructor.
		ImageBuffer exporter = pixelFormat == null ? new ImageBuffer() : new ImageBuffer(pixelFormat);

		try
		{
			exporter.loadBitmap(bitmap);

			if (useRGBA)
				ImageBuffer.convertToRgba(exporter);

			result = exporter.saveToFile(fileName);
		}
		catch (Exception ignored) {
		}
		finally
		{
			// Runs on success and on failure, so each call clears and deletes its buffer once; any
			// exception above just leaves result false.
			exporter.clear();
			exporter.delete();
		}

		return result;
	}

	public static Bitmap decodeBitmap(Context context, String path)
	{
		return decodeBitmapWithOptions (context, path, ARGB_OPTIONS);
	}

	public static Bitmap decodeBitmapWithOptions (Context context, String path, Options options)
	{
		if (path == null)
			return null;

		Bitmap bitmap = null;

		try
		{
			if (path.indexOf("assets://") == 0)
			{
				InputStream inputStream = new BufferedInputStream (context.getAssets().open (path.substring(9)));
				bitmap = BitmapFactory.decodeStream (inputStream, null, options);
				inputStream.close ();
			}
			else
			{
				bitmap = BitmapFactory.decodeFile (path, options);
			}
		}
		catch (IOException e)
		{
			// The IOException is logged and null returned; a decode that fails without throwing
			// also yields null.
			Log.e ("BitmapUtils", "", e);
		}

		return bitmap;
	}

	public static boolean isUsable(Bitmap bitmap)
	{
		return bitmap != null && !bitmap.isRecycled();
	}
}
