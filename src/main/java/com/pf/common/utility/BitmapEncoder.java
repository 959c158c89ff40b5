/*
 * Encodes bitmaps through native code that the static block loads, writing either to a stream or
 * to a byte channel. The stream overload wraps the stream as a channel and defers to the channel
 * overload. That overload validates quality and nulls before handing the format's native value to
 * the native compressor.
 */
package com.pf.common.utility;

import android.graphics.Bitmap;

import com.pf.common.NativeEngine;
import com.pf.common.base.Preconditions2;
import com.pf.common.io.IO;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Convenient function to encode a bitmap.
 */
final class BitmapEncoder {

  static {
    NativeEngine.ensureLoaded();
  }

  public enum Format {
    /**
     * The native value reuses the ordinal of the matching Bitmap.CompressFormat constant.
     */
    JPEG(Bitmap.CompressFormat.JPEG.ordinal());

    private final int nativeInt;

    private Format(final int nativeInt) {
      this.nativeInt = nativeInt;
    }

    public boolean isSupported(){
        // Any failure, including native code that could not be loaded, reports the format as
        // unsupported instead of throwing.
        try{
            return BitmapEncoder.isFormatSupported(nativeInt);
        }catch(final Throwable t){
            return false;
        }
    }
  }

  public static void encode(
          final Bitmap bitmap, final Format format, final int quality,
          final OutputStream output, final Map<String, ?> extraFields) {
    encode(bitmap, format, quality, IO.newChannel(output), extraFields);
  }

  public static void encode(
          final Bitmap bitmap, final Format format, final int quality,
          final WritableByteChannel dest, final Map<String, ?> extraFields) {
    // Quality is checked before the null checks, so an out-of-range value fails first, while 0 and
    // 100 themselves are accepted.
    if(quality < 0 || quality > 100)
      throw new IllegalArgumentException("quality must be in [0, 100], but is was " + quality);

    nCompress(
            Preconditions2.checkNotNull(bitmap, "bitmap == null"),
            format.nativeInt, quality,
            Preconditions2.checkNotNull(dest, "outputChannel == null"),
            extraFields);
  }

  /**
   * Check the format is supported or not
   * @param format The native value of the format
   * @return true if supported
   */
  private static native boolean isFormatSupported(int format);

  private static native void nCompress(
          Bitmap bitmap, int format, int quality, WritableByteChannel dest,
          Map<String, ?> extraFields);
}
