/*
 * Checks arguments before calls into the native renderer and other native APIs. VenusWrapper,
 * obtainable only through create, checks each object argument except ui_brow_mode, plus every
 * model_cache element, before render. checkArrayLength, used by LiveVenus for eye-contact
 * textures, checks a typed array's length and elements. CheckedStringSetter logs null strings as
 * they are added to a StringVector instead of rejecting them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import com.torletro.youcammakeup.jniproxy.BrowShape;
import com.torletro.youcammakeup.jniproxy.MakeupRenderer;
import com.torletro.youcammakeup.jniproxy.ModelRect;
import com.torletro.youcammakeup.jniproxy.RgbColor;
import com.torletro.youcammakeup.jniproxy.StringVector;
import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;

public final class VenusUtils {
    public static final class VenusWrapper {

        /**
         * Renderer behind every execute call; set once by the private constructor, which only
         * create calls.
         */
        private final MakeupRenderer venus;

        private VenusWrapper(MakeupRenderer venus) {
            this.venus = venus;
        }

        public void execute(
                    int render_pass_flags,
                    int brow_shift_option,
                    RgbColor solid_model_color,
                    StringVector model_cache,
                    ModelRect model_brow_rect,
                    ModelRect model_basic_brow_rect,
                    ModelRect model_basic_eye_rect,
                    ModelRect model_upper,
                    ModelRect model_lower,
                    UIEyebrowMode ui_brow_mode,
                    int brow_type,
                    BrowShape leftOriginalBrow,
                    BrowShape rightOriginalBrow,
                    int lutType,
                    int pixelFormat,
                    int faceColorIndex,
                    int teethColorIndex,
                    int blendMode,
                    int videoRotation,
                    int textureID,
                    int patternID,
                    int patternID2,
                    boolean isIrisContact,
                    boolean flipFront,
                    boolean flipEven) {
            // Never throws: any failure, including a failed argument check, is caught and logged.
            try {
                // Checks run as the arguments are evaluated, left to right, so only the first null
                // is reported and render is not reached.
                venus.render(
                        render_pass_flags,
                        brow_shift_option,
                        Preconditions2.checkNotNull(solid_model_color, "color == null"),
                        checkArray(model_cache, "model_cache"),
                        Preconditions2.checkNotNull(model_brow_rect, "model_brow_rect == null"),
                        Preconditions2.checkNotNull(model_basic_brow_rect, "model_basic_brow_rect == null"),
                        Preconditions2.checkNotNull(model_basic_eye_rect, "model_basic_eye_rect"),
                        Preconditions2.checkNotNull(model_upper, "model_upper"),
                        Preconditions2.checkNotNull(model_lower, "model_lower"),
                        ui_brow_mode,
                        brow_type,
                        Preconditions2.checkNotNull(leftOriginalBrow, "leftOriginalBrow == null"),
                        Preconditions2.checkNotNull(rightOriginalBrow, "rightOriginalBrow == null"),
                        lutType,
                        pixelFormat,
                        faceColorIndex,
                        teethColorIndex,
                        blendMode,
                        videoRotation,
                        textureID,
                        patternID,
                        patternID2,
                        isIrisContact,
                        flipFront,
                        flipEven
                );
            } catch (Throwable e) {
                Log.wtf("ArgsChecker", e);
            }
        }

        /**
         * Checks the vector and then each element by index; a null third entry gives the message
         * model_cache[2] == null. The size() result is narrowed to int.
         */
        private static StringVector checkArray(StringVector array, String nullMessage) {
            Preconditions2.checkNotNull(array, nullMessage + " == null");
            final int size = (int) array.size();
            for (int i = 0; i < size; ++i) {
                Preconditions2.checkNotNull(array.get(i), nullMessage + "[" + i + "] == null");
            }
            return array;
        }
    }

    /**
     * A null value is logged but still added, so the vector can hold nulls, which checkArray in
     * execute later rejects.
     */
    public static final class CheckedStringSetter extends StringVector {
        @Override
        public void add(String value) {
            super.add(logIfNull(value));
        }
    }

    /**
     * Creates a new wrapper on each call; wrappers hold no state beyond the renderer.
     */
    public static VenusWrapper create(MakeupRenderer venus) {
        return new VenusWrapper(venus);
    }

    /**
     * Throws IllegalArgumentException on a length mismatch, e.g. 3 elements when 4 are expected
     * gives colorable_layers.length (3) != 4. Elements are then checked in order, with i tracking
     * each one's index.
     */
    public static <T> T[] checkArrayLength(T[] array, String nullMessage, int length) {
        Preconditions2.checkNotNull(array, nullMessage + " == null");
        if (array.length != length) {
            throw new IllegalArgumentException(
                    nullMessage + ".length (" + array.length + ") != " + length);
        }
        int i = 0;
        for (T color : array) {
            Preconditions2.checkNotNull(color, "name[" + i + "] == null");
            ++i;
        }
        return array;
    }

    /**
     * Returns its argument unchanged either way; the new NullPointerException is only logged for
     * its stack trace, never thrown.
     */
    private static <T> T logIfNull(T t) {
        if (t == null) {
            Log.wtf("ArgsChecker", new NullPointerException());
        }
        return t;
    }
}
