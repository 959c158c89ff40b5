/*
 * Logs the inputs of a GL draw at verbose level. logDraw puts the texture id and both float
 * buffers into one message, and the nested formatter writes each buffer as a bracketed,
 * comma-separated list of its values from index 0 up to its limit.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class GlDebugUtil {

    public static final class GlTextureLogger {
        public static final class FloatBufferFormatter {
            /**
             * A null buffer throws NullPointerException at the limit() call.
             */
            public static String format(FloatBuffer src) {
                StringBuilder b = new StringBuilder();
                b.append('[');
                // Reads absolute indices up to limit, leaving position unchanged; limit 2
                // holding 1 and 0 gives "[1.0,0.0]", empty gives "[]".
                if (src.limit() > 0) {
                    b.append(src.get(0));
                    for (int i = 1; i < src.limit(); ++i) {
                        b.append(',');
                        b.append(src.get(i));
                    }
                }
                b.append(']');
                return b.toString();
            }
        }

        /**
         * The whole message, including both buffer dumps, is built before Log.v is called.
         */
        public static void logDraw(String tag, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            Log.v(tag,
                    "onDraw texture:" + textureId +
                            " cubeBuffer:" + FloatBufferFormatter.format(cubeBuffer) +
                            " textureBuffer:" + FloatBufferFormatter.format(textureBuffer)
            );
        }
    }

}
