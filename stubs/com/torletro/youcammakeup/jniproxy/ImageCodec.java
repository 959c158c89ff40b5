// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the image coder, writing a buffer as a JPEG or PNG file through the stream factory set on it.
// EXIF data is not written.
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCodec {

    public interface OutputStreamFactory {
        OutputStream open(String path) throws FileNotFoundException;
    }

    private OutputStreamFactory streamFactory = new OutputStreamFactory() {
        @Override
        public OutputStream open(String path) throws FileNotFoundException {
            return new FileOutputStream(path);
        }
    };

    public void setOutputStreamFactory(OutputStreamFactory factory) {
        this.streamFactory = factory;
    }

    public UIImageCodecErrorCode encodeToFile(String path, ImageBuffer buffer, EncodeParam param, Object exif) {
        int w = (int) buffer.getWidth();
        int h = (int) buffer.getHeight();
        if (w <= 0 || h <= 0) {
            return UIImageCodecErrorCode.UIIMGCODEC_ENCODE_ERROR;
        }
        int[] pixels = buffer.readPixels();
        if (buffer.getPixelFormat() == PixelFormat.Format32bppBGRA) {
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                pixels[i] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        int degrees = degreesOf(param.getOrientation());
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        }
        Bitmap.CompressFormat format = param.getFormat() == UIImageFormat.FORMAT_PNG
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = streamFactory.open(path)) {
            return bitmap.compress(format, param.getQuality(), out)
                    ? UIImageCodecErrorCode.UIIMGCODEC_NOERROR : UIImageCodecErrorCode.UIIMGCODEC_ENCODE_ERROR;
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        }
    }

    public static int degreesOf(UIImageOrientation orientation) {
        if (orientation == null) {
            return 0;
        }
        switch (orientation) {
            case ImageRotate90:
                return 90;
            case ImageRotate180:
                return 180;
            case ImageRotate270:
                return 270;
            default:
                return 0;
        }
    }
}
