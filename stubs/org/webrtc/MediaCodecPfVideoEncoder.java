// Stand-in for the WebRTC library (a video engine and renderer that no registry serves): only the
// members the app calls; it renders and encodes nothing.
package org.webrtc;

import android.media.MediaCodec;

public class MediaCodecPfVideoEncoder {

    /**
     * Supplies the frames to encode from a GL texture.
     */
    public interface TextureHandler {
        boolean onEncodeTextureFrame(boolean synchronous, int textureId, float[] texMatrix, long presentationTimestampUs);

        boolean onDropTextureFrame(int textureId, long presentationTimestampUs);

        void onInitEncode(EglBase14.Context ctx, MediaCodec encoder);

        void onRelease();
    }

    public static class Config {
        final String dumpFile;
        final boolean forceCBR;

        Config(String dumpFile, boolean forceCBR) {
            this.dumpFile = dumpFile;
            this.forceCBR = forceCBR;
        }

        @Override
        public String toString() {
            return "dumpFile=" + dumpFile + " forceCBR=" + forceCBR;
        }

        public static class Builder {
            private String dumpFile;
            private boolean forceCBR;

            public Builder setDumpFile(String dumpFile) {
                this.dumpFile = dumpFile;
                return this;
            }

            public Builder setForceCBR(boolean forceCBR) {
                this.forceCBR = forceCBR;
                return this;
            }

            public Config build() {
                return new Config(dumpFile, forceCBR);
            }
        }
    }

    private final TextureHandler textureHandler;
    private final Config config;

    public MediaCodecPfVideoEncoder(TextureHandler textureHandler, Config config) {
        this.textureHandler = textureHandler;
        this.config = config;
    }

    /**
     * The bit rates asked of the encoder so far; none, as nothing is encoded.
     */
    public String getBitratesString() {
        return "";
    }

    public String getEncoderConfigString() {
        return config.toString();
    }
}
