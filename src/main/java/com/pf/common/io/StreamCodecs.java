package com.pf.common.io;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate codecs that trade speed for size: A is the fastest, C the smallest.
 */
public enum StreamCodecs implements StreamCodec {
    CODEC_A(Deflater.BEST_SPEED),
    CODEC_B(Deflater.DEFAULT_COMPRESSION),
    CODEC_C(Deflater.BEST_COMPRESSION);

    private final int level;

    StreamCodecs(int level) {
        this.level = level;
    }

    /**
     * Closing the returned stream finishes the deflate data and closes the given stream.
     */
    @Override
    public OutputStream encode(OutputStream stream) {
        return new DeflaterOutputStream(stream, new Deflater(level), true) {
            @Override
            public void close() throws java.io.IOException {
                try {
                    super.close();
                } finally {
                    def.end();
                }
            }
        };
    }
}
