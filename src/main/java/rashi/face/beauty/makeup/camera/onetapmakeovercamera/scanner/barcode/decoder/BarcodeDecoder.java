package rashi.face.beauty.makeup.camera.onetapmakeovercamera.scanner.barcode.decoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads barcodes from camera preview frames (NV21: the luminance plane first) with zxing. The
 * frame is first shrunk by the scale (1.0 keeps it whole); only the formats given are looked for,
 * all of zxing's when none are.
 */
public final class BarcodeDecoder {

    private final MultiFormatReader reader = new MultiFormatReader();
    private final double scale;

    private BarcodeDecoder(Collection<BarcodeFormat> formats, double scale) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (!formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        this.scale = scale;
    }

    /**
     * The zxing formats named (case and spaces ignored, e.g. "EAN_13", "qr_code"); names zxing
     * does not know are skipped.
     */
    public static List<BarcodeFormat> parseFormats(Iterable<String> names) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (String name : names) {
            try {
                formats.add(BarcodeFormat.valueOf(name.trim().toUpperCase(Locale.US)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return formats;
    }

    /** The text of the code found in the frame, or null when there is none. */
    public synchronized String decode(byte[] frame, int width, int height) {
        byte[] luminance = frame;
        int w = width;
        int h = height;
        if (scale > 0 && scale < 1.0) {
            w = Math.max(1, (int) (width * scale));
            h = Math.max(1, (int) (height * scale));
            luminance = new byte[w * h];
            for (int y = 0; y < h; y++) {
                int row = (int) (y / scale) * width;
                for (int x = 0; x < w; x++) {
                    luminance[y * w + x] = frame[row + (int) (x / scale)];
                }
            }
        }
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false))));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public static final class BarcodeDecoderBuilder {
        private Collection<BarcodeFormat> formats = new ArrayList<>();
        private double scale = 1.0;

        public BarcodeDecoderBuilder setFormats(Collection<BarcodeFormat> formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDecoderBuilder setScale(double scale) {
            this.scale = scale;
            return this;
        }

        public BarcodeDecoder build() {
            return new BarcodeDecoder(formats, scale);
        }
    }
}
