/*
 * Creates, copies, describes and serializes Android bitmaps. The creation helpers turn a null
 * result from Bitmap.createBitmap into a BitmapCreateError. Serialization goes through
 * BitmapWriter implementations: compress profiles that use Bitmap.compress or the native JPEG
 * encoder, a raw writer that emits a header followed by locked pixel memory, and wrappers that
 * pipe another writer through a stream codec such as gzip. BitmapCodec holds ready-made instances,
 * whose static initialization order matters, and adds helpers for writing to a file and for
 * closing the stream after a write.
 */
package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.pf.common.NativeEngine;
import com.pf.common.io.GZIPStreamCodec;
import com.pf.common.io.IO;
import com.pf.common.io.NoCloseOutputStream;
import com.pf.common.io.StreamCodec;
import com.pf.common.io.StreamCodecs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;

public final class Bitmaps {
  public static final BitmapFactory.Options decodeOptions;

  static {
    decodeOptions = new BitmapFactory.Options();
    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    decodeOptions.inMutable = true;
    decodeOptions.inPreferQualityOverSpeed = true;

    // Check that the native libraries are loaded
    if (!NativeEngine.isLoaded()) {
      // A missing native library is only logged. lockPixels and unlockPixels need it, while JPEG
      // profiles fall back to Bitmap.compress because isSupported then returns false.
      Log.d("Bitmaps", "Could not load native libraries.");
    }
  }

  /**
   * Defers decoding so that the caller supplies the padding rectangle and the options at decode
   * time.
   */
  public interface BitmapDecoder {
    Bitmap decode(Rect outPadding, BitmapFactory.Options o);
  }

  /**
   * Returns the bitmap's pixel memory as a buffer, and every call must be paired with
   * unlockPixels, as Raw.write does in a finally block.
   */
  public static native ByteBuffer lockPixels(final Bitmap bitmap);

  public static native void unlockPixels(final Bitmap bm);

  public static BitmapDecoder fromFile(final String pathName) {
    return new BitmapDecoder() {
      @Override
      public Bitmap decode(final Rect outPadding, final BitmapFactory.Options o) {
        // outPadding is ignored, and BitmapFactory.decodeFile returns null when the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(pathName, o);
      }

      @Override
      public String toString() {
        return "Bitmaps.Decoder.FilePath [pathName=" + pathName + "]";
      }
    };
  }

  public static Bitmap crop(final Bitmap source, int x, int y, int width, int height) {
    // The error detail uses geometry notation, so a failed crop(src, 10, 20, 100, 50) reports
    // 100x50+10+20.
    return verifyCreated(
            Bitmap.createBitmap(source, x, y, width, height),
            width + "x" + height + "+" + x + "+" + y);
  }

  public static Bitmap copy(Bitmap src) {
    return verifyCreated(Bitmap.createBitmap(src), "src:" + describe(src));
  }

  public static Bitmap cropTransformed(final Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
    return verifyCreated(
            Bitmap.createBitmap(source, x, y, width, height, m, filter),
            width + "x" + height + "+" + x + "+" + y + " matrix:" + m + " filter:" + filter);
  }

  public static Bitmap create(int width, int height, Bitmap.Config config) {
    return verifyCreated(
            Bitmap.createBitmap(width, height, config),
            width + "x" + height + " " + config);
  }

  /**
   * Shared by every creation helper here, so callers never receive a null bitmap.
   */
  private static Bitmap verifyCreated(final Bitmap b, final String errorDetail) {
    if(b == null)
      throw new BitmapCreateError("Bitmap.createBitmap() returns null: " + errorDetail);

    return b;
  }
  
  /**
   * Extends OutOfMemoryError, so handlers that catch out-of-memory conditions also catch a failed
   * creation.
   */
  public static class BitmapCreateError extends OutOfMemoryError {
    public BitmapCreateError(final String detailMessage) {
      super(detailMessage);
    }
  }

  public static void write(final Bitmap bt,
                           final Bitmap.CompressFormat format,
                           final int quality,
                           final OutputStream stream) {
    // A new profile is built on each call, so a negative JPEG quality selects Bitmap.compress here
    // too, and the stream is closed afterwards even if the write throws.
    BitmapCompressProfile.create(format, quality).write(bt, stream, true);
  }

  /**
   * @param bt Bitmap
   * @return true if not null and not recycled
   */
  public static boolean isUsable(final Bitmap bt) {
    return (bt != null && !bt.isRecycled());
  }

  /**
   * Format: "bitmap [WIDTHxHEIGHT, config=A, hasAlpha=B, isRecycled=C, isMutable=D]"
   */
  public static String describe(final Bitmap bt) {
    if(bt != null) {
      return bt 
          + " [" + bt.getWidth() + "x" + bt.getHeight()
          + ", config=" + bt.getConfig()
          + ", hasAlpha=" + bt.hasAlpha()
          + ", isRecycled=" + bt.isRecycled()
          + ", isMutable=" + bt.isMutable()
          + "]";
    } else {
      return "null";
    }
  }
  
  public static interface BitmapWriter {
    public abstract void write(Bitmap bitmap, OutputStream output);
  }

  /**
   * Implemented by the PNG profile, the raw codec and the stream and gzip wrappers.
   */
  public static interface BitmapCodecMarker extends BitmapWriter {}

  /**
   * Adds file-writing and close-after-write helpers around the abstract two-argument write.
   */
  public static abstract class BitmapCodec implements BitmapWriter {
    public static final BitmapCodec PNG_100;

    static {
      // Assigned in this static block before defaultCodec, which reads it further down.
      PNG_100 = BitmapCompressProfile.create(Bitmap.CompressFormat.PNG, 100);
    }

    public static final BitmapCodec JPEG_90 =
        BitmapCompressProfile.create(Bitmap.CompressFormat.JPEG, 90);
    public static final BitmapCodec JPEG_80 =
        BitmapCompressProfile.create(Bitmap.CompressFormat.JPEG, 80);
    public static final BitmapCodec JPEG_50 =
        BitmapCompressProfile.create(Bitmap.CompressFormat.JPEG, 50);

    /**
     * RAW must be assigned before the stream and gzip codecs below, because their constructors
     * pass BitmapCodec.RAW to BitmapCodecWrapper, which throws on null.
     */
    public static final BitmapCodec RAW =
        new Bitmaps.Raw.AndroidBitmapCodec();

    public static final BitmapCodec streamCodecA =
        new StreamBitmapCodec(StreamCodecs.CODEC_A);

    public static final BitmapCodec streamCodecB =
        new StreamBitmapCodec(StreamCodecs.CODEC_B);

    public static final BitmapCodec streamCodecC =
        new StreamBitmapCodec(StreamCodecs.CODEC_C);

    public static final BitmapCodec gzipCodec =
        GzipBitmapCodec.instance;

    public static final BitmapCodec defaultCodec = PNG_100;

    /**
     * The file stream is always closed, and a file that cannot be opened surfaces as its
     * FileNotFoundException passed through Exceptions.propagate.
     */
    public final void writeToFile(final Bitmap bitmap, final File f) {
      try {
        write(bitmap, new FileOutputStream(f), true);
      } catch (final FileNotFoundException e) {
        throw Exceptions.propagate(e);
      }
    }

    public final void write(final Bitmap bitmap, final OutputStream output, final boolean close) {
      try {
        write(bitmap, output);
      } finally {
        // Closing happens in finally, so a stream the caller hands over is closed even when
        // encoding throws.
        if (close) {
          IO.closeQuietly(output);
        }
      }
    }
  }

  /**
   * Writes with Bitmap.compress by default, and the private constructor leaves create as the only
   * way for code outside this class to obtain instances.
   */
  public static class BitmapCompressProfile extends BitmapCodec {
    public final Bitmap.CompressFormat format;
    public final int quality;

    /**
     * Behaves exactly like the base profile and differs only by carrying the BitmapCodecMarker
     * type.
     */
    private static class PngCompressProfile extends BitmapCompressProfile implements BitmapCodecMarker {

      private PngCompressProfile(final Bitmap.CompressFormat format, final int quality) {
        super(format, quality);
      }
    }

    /**
     * Routes JPEG output through the native BitmapEncoder, which rejects a quality outside 0 to
     * 100 with IllegalArgumentException.
     */
    private static class EncoderCompressProfile extends BitmapCompressProfile{
      final BitmapEncoder.Format encoderFormat;

      private EncoderCompressProfile(final Bitmap.CompressFormat format, final BitmapEncoder.Format encoderFormat, final int quality){
        super(format, quality);
        this.encoderFormat = encoderFormat;
      }

      @Override public void write(final Bitmap bitmap, final OutputStream output){
          BitmapEncoder.encode(bitmap, encoderFormat, quality, output, null);
      }
    }

    public static BitmapCompressProfile create(final Bitmap.CompressFormat format, int quality){
        // PNG always gets the marker-carrying profile and JPEG prefers the native encoder. Every
        // other format, and JPEG when native encoding is unavailable, uses Bitmap.compress.
        switch(format){
            case PNG:
                return new PngCompressProfile(format, quality);
            case JPEG:
                // A negative quality selects the standard Android encoder
                if(quality < 0){
                    // For example, -90 becomes 90 and breaks out of the switch to a plain profile.
                    quality = -quality;
                    break;
                }else{
                    // When isSupported returns false, including when the native library failed to
                    // load, control falls through to the plain profile below.
                    if(BitmapEncoder.Format.JPEG.isSupported()){
                        return new BitmapCompressProfile.EncoderCompressProfile(format, BitmapEncoder.Format.JPEG, quality);
                    }
                }
        }
        return new BitmapCompressProfile(format, quality);
    }

    private BitmapCompressProfile(final Bitmap.CompressFormat format, final int quality) {
      this.format = format;
      this.quality = quality;
    }

    @Override
    public void write(final Bitmap bitmap, final OutputStream output) {
      bitmap.compress(format, quality, output);
    }

    @Override
    public String toString() {
      return "BitmapCompressProfile [format=" + format + ", quality=" + quality + "]";
    }

  }

  /**
   * Adapts any BitmapWriter into a BitmapCodec so that it gains the file and close helpers.
   */
  public static class BitmapCodecWrapper extends BitmapCodec {
    private final BitmapWriter codec;

    public BitmapCodecWrapper(final BitmapWriter codec) {
      if (codec == null) {
        throw new NullPointerException("codec == null");
      }

      this.codec = codec;
    }

    @Override
    public void write(final Bitmap bitmap, final OutputStream output) {
      codec.write(bitmap, output);
    }
  }

  /**
   * Serializes the raw bitmap layout through one of the StreamCodecs variants.
   */
  public static class StreamBitmapCodec extends StreamCodecWrapper implements BitmapCodecMarker{
    public StreamBitmapCodec(final StreamCodecs streamCodec) {
      super(streamCodec, BitmapCodec.RAW);
    }
  }

  /**
   * The single shared instance that gzip-encodes the raw bitmap layout.
   */
  public static class GzipBitmapCodec extends StreamCodecWrapper implements BitmapCodecMarker {
    public static final GzipBitmapCodec instance = new GzipBitmapCodec();

    private GzipBitmapCodec() {
      super(GZIPStreamCodec.INSTANCE, BitmapCodec.RAW);
    }
  }

  public static class StreamCodecWrapper extends BitmapCodecWrapper {
    private final StreamCodec streamCodec;

    public StreamCodecWrapper(final StreamCodec streamCodec, final BitmapWriter codec) {
      super(codec);
      if (streamCodec == null) {
        throw new NullPointerException("streamCodec == null");
      }

      this.streamCodec = streamCodec;
    }

    @Override
    public void write(Bitmap bitmap, OutputStream output) {
      // The codec stream is closed in finally so the codec can finish its output, while output
      // reaches it only through NoCloseOutputStream, leaving the closing of output to the caller.
      final OutputStream encoded = streamCodec.encode(new NoCloseOutputStream(output));
      try {
        super.write(bitmap, encoded);
      } finally {
        IO.closeQuietly(encoded);
      }
    }

    @Override
    public String toString() {
      return "StreamCodecWrapper [mStreamCodec=" + streamCodec + "]";
    }
  }

  public static final class Raw {
    private static class AndroidBitmap {
      /**
       * Maps bitmap configs to the numeric format tags stored in the raw header, with NONE
       * matching a null config.
       */
      enum Format {
        NONE(0, null),
        RGBA_8888(1, Bitmap.Config.ARGB_8888),
        RGB_565(4, Bitmap.Config.RGB_565),
        RGBA_4444(7, Bitmap.Config.ARGB_4444),
        A_8(8, Bitmap.Config.ALPHA_8);

        final int nativeValue;
        final Bitmap.Config config;

        private Format(final int nativeValue, final Bitmap.Config config) {
          this.nativeValue = nativeValue;
          this.config = config;
        }

        /**
         * Scans the table linearly, and any config not listed here throws
         * IllegalArgumentException, which aborts a raw write.
         */
        public static Format fromConfig(final Bitmap.Config config) {
          for (final Format f : Format.values()) {
            if (f.config == config) {
              return f;
            }
          }

          throw new IllegalArgumentException();
        }
      }

      static class BitmapHeader {
        static final int DATA_SIZE = 28;
        /**
         * Packs the characters A, B, M and P from the lowest byte to the highest.
         */
        static final int ANDROID_BITMAP_MAGIC = 'A' | 'B'<<8 | 'M'<<16 | 'P'<<24;

        final int width;
        final int height;
        final int rowBytes;
        final Format format;

        BitmapHeader(Bitmap bt) {
          width = bt.getWidth();
          height = bt.getHeight();
          rowBytes = bt.getRowBytes();
          format = Format.fromConfig(bt.getConfig());
        }

        /**
         * Writes six ints (24 bytes) in native byte order into a 28-byte buffer. clear then resets
         * the position to 0 and the limit to 28, so the whole buffer is readable, with its last
         * four bytes left at zero by allocateDirect.
         */
        ByteBuffer toBuffer() {
          final ByteBuffer buf =
                  ByteBuffer.allocateDirect(DATA_SIZE).order(ByteOrder.nativeOrder());
          buf.putInt(ANDROID_BITMAP_MAGIC);
          buf.putInt(20);
          buf.putInt(width);
          buf.putInt(height);
          buf.putInt(rowBytes);
          buf.putInt(format.nativeValue);
          ((Buffer) buf).clear();
          return buf;
        }
      }
    }

    /**
     * Exposes RAW with its concrete type, and the cast holds because RAW is constructed as an
     * AndroidBitmapCodec.
     */
    public static final AndroidBitmapCodec codec = (AndroidBitmapCodec) BitmapCodec.RAW;

    /**
     * When close is set, the channel overload closes the channel, and then this finally block
     * closes the stream as well.
     */
    public static void write(final Bitmap bt, final OutputStream output, final boolean close) {
      try {
        write(bt, IO.newChannel(output), close);
      } finally {
        if (close) {
          IO.closeQuietly(output);
        }
      }
    }

    /**
     * The output is the 28-byte header followed by the buffer that lockPixels returns, written in
     * that order to the same channel.
     */
    public static void write(final Bitmap bt, final WritableByteChannel dest, final boolean close) {
      try {
        final AndroidBitmap.BitmapHeader header = new AndroidBitmap.BitmapHeader(bt);
        final ByteBuffer headerBuf = header.toBuffer();
        IO.writeFully(dest, headerBuf);
        final ByteBuffer data = Bitmaps.lockPixels(bt);
        try {
          IO.writeFully(dest, data);
        } finally {
          // Unlocking runs in finally, so the pixels are released even if writing them fails.
          Bitmaps.unlockPixels(bt);
        }
      } catch (final Throwable t) {
        // Any failure, including IO errors and an unsupported config met while building the
        // header, is rethrown through Exceptions.propagate.
        throw Exceptions.propagate(t);
      } finally {
        if (close) {
          IO.closeQuietly(dest);
        }
      }
    }

    /**
     * Passes close as false, so the caller, or BitmapCodec's three-argument write, decides when
     * output is closed.
     */
    private static class AndroidBitmapCodec extends BitmapCodec implements BitmapCodecMarker {
      @Override
      public void write(final Bitmap bitmap, final OutputStream output) {
        Raw.write(bitmap, output, false);
      }
      
      @Override
      public String toString() {
        return "AndroidBitmapRawCodec";
      }
    }
  }
}
