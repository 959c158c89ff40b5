/*
 * Extends the native Venus binding with counted init and release and with checked overrides.
 * initLiveVenus2 blocks, retrying every 10 ms, until isPrepared and the base legacyInit both
 * succeed, but only when no init is outstanding. releaseLiveVenus2 calls the base legacyRelease
 * only when the last outstanding init is released. The public legacyInit and legacyRelease throw,
 * so callers must use the counted pair. The preprocess and setInternalModelPaths overrides turn
 * failure results into exceptions, setMode clamps its input, and buildPalette installs one of two
 * fixed palettes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import com.torletro.youcammakeup.jniproxy.DetectionResult;
import com.torletro.youcammakeup.jniproxy.FrameInput;
import com.torletro.youcammakeup.jniproxy.RgbColor;
import com.torletro.youcammakeup.jniproxy.RgbColorList;
import com.torletro.youcammakeup.jniproxy.Venus;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;

/**
 * This {@code Venus} implementation for android live feature.
 *
 * <p>To maintain {@code Venus} instance with a proper lifecycle,
 * you should use {@link #initLiveVenus2()} and {@link #releaseLiveVenus2()}
 * to init and release underlying resources instead of using
 * {@link #legacyInit()} function.</p>
 */
public class LiveVenus extends Venus {
    private boolean isReady() {
        // The && short-circuits, so super.legacyInit runs only once isPrepared() returns true;
        // calling through super skips the throwing override below.
        return isPrepared() && super.legacyInit();
    }

    public final void initLiveVenus2() {
        // Only the outermost call does the setup, and nested calls just count. E.g. init, init,
        // release, release runs the base init once and the base release once.
        if (initDepth == 0) {
            boolean ready = isReady();
            // No retry limit: the loop exits only when isReady() returns true. Catching
            // InterruptedException clears the thread's interrupt status, and the loop then
            // retries.
            while (!ready) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e(TAG, "initLiveVenus", e);
                }
                ready = isReady();
            }
        }
        // Incremented after the wait, so initDepth stays 0 until setup has succeeded.
        ++initDepth;
    }

    public final void releaseLiveVenus2() {
        // Released while initDepth is still 1; the success value is only logged, and the count
        // drops even if the release failed.
        if (initDepth == 1) { // About to be released.
            Log.d(TAG, "releaseLiveVenus isSuccess=" + super.legacyRelease());
        }
        if (initDepth > 0) {
            --initDepth;
        } else {
            // An unmatched release is logged with a stack trace, not thrown, and initDepth stays
            // at 0.
            Log.e(TAG, "releaseLiveVenus", new IllegalStateException("Release live Venus w/o initialized."));
        }
    }

    /**
     * Don't call this. Call {@link #initLiveVenus2()} instead.
     */
    @Override
    @Deprecated
    public final boolean legacyInit() {
        throw new UnsupportedOperationException("Call initLiveVenus() instead.");
    }

    /**
     * Don't call this. Call {@link #releaseLiveVenus2()} instead.
     */
    @Override
    @Deprecated
    public final boolean legacyRelease() {
        throw new UnsupportedOperationException("Call releaseLiveVenus() instead.");
    }

    @Override
    public final int setInternalModelPaths(String drPath, String twodalPath, String ptPath) {
        // Any nonzero code throws with the code in hex and the three paths, so a returned value is
        // always 0.
        int rc = super.setInternalModelPaths(drPath, twodalPath, ptPath);
        if (rc != 0) {
            throw new RuntimeException(
                    "SetInternalModelPaths failed. result=" + Integer.toHexString(rc) + ", detect=" + drPath + ", align=" + twodalPath + ", gender=" + ptPath);
        }
        return rc;
    }

    @Override
    public boolean setMode(int mode) {
        // Values outside 0 to 3 become 1 before reaching the base; e.g. 7 and -1 both pass on 1.
        if (mode < 0 || mode >= 4) {
            mode = 1;
        }
        return super.setMode(mode);
    }

    /**
     * Returns true or throws IllegalArgumentException, so a false from the base never reaches the
     * caller. The eyelash, eyeliner and eye-contact overrides below follow the same rule.
     */
    @Override
    public final boolean preprocessEyeshadow(
            int[] modelData,
            Object[] bindings,
            int[] colors,
            int[] tex_lut_mapping,
            int colorNum,
            int width,
            int height,
            int texs_width,
            int texs_height,
            int[] texs,
            int texs_size,
            byte[] mask_tex,
            byte[] combine_texs) {
        if (!super.preprocessEyeshadow(
                modelData,
                bindings,
                colors,
                tex_lut_mapping,
                colorNum,
                width,
                height,
                texs_width,
                texs_height,
                texs,
                texs_size,
                mask_tex,
                combine_texs)) {
            throw new IllegalArgumentException("PreprocessEyeshadowModel failed.");
        }
        return true;
    }

    @Override
    public final boolean preprocessEyelash(
            byte[] tex,
            Object[] bindings,
            int index,
            int texs_width,
            int texs_height,
            int texs_size) {
        if (!super.preprocessEyelash(tex, bindings, index, texs_width, texs_height, texs_size)) {
            throw new IllegalArgumentException("PreprocessEyelashModel failed.");
        }
        return true;
    }

    @Override
    public final boolean preprocessEyeliner(
            byte[] tex,
            Object[] bindings,
            int index,
            int texs_width,
            int texs_height,
            int texs_size) {
        if (!super.preprocessEyeliner(tex, bindings, index, texs_width, texs_height, texs_size)) {
            throw new IllegalArgumentException("PreprocessEyelinerModel failed.");
        }
        return true;
    }

    @Override
    public final boolean preprocessEyeContact(
            int[] params,
            byte[] bindings,
            Object[] texs,
            int[] mask,
            int texs_size,
            int texs_width,
            int texs_height,
            int texs_offset,
            int texs_disabled,
            int tex_lut_mapping) {
        // Arguments are checked in argument order before the native call: params, bindings and
        // mask must be non-null, and texs must be non-null with exactly texs_size non-null
        // elements. The first failing check throws, and super is not called.
        if (!super.preprocessEyeContact(
                Preconditions2.checkNotNull(params, "intermediate_model == null"),
                Preconditions2.checkNotNull(bindings, "static_model == null"),
                VenusUtils.checkArrayLength(texs, "colorable_layers", texs_size),
                Preconditions2.checkNotNull(mask, "colors == null"),
                texs_size,
                texs_width,
                texs_height,
                texs_offset,
                texs_disabled,
                tex_lut_mapping)) {
            throw new IllegalArgumentException("PreprocessEyeContactModel failed.");
        }
        return true;
    }

    /**
     * Each call makes a fresh result object that runDetection fills; the caller gets whatever it
     * left there.
     */
    public DetectionResult detect(FrameInput frame) {
        DetectionResult result = new DetectionResult();
        runDetection(frame, result);
        return result;
    }

    /**
     * Sets one of two fixed eight-color palettes.
     *
     * @param makeUpPalette selects the first palette when true, the second one otherwise
     * @return the result of setting the palette
     */
    public boolean buildPalette(boolean makeUpPalette) {
        // A new list is built on every call; its eight colors are added in order, and the list is
        // passed to setColorPalette.
        RgbColorList newPalette = new RgbColorList();
        if (makeUpPalette) {
            newPalette.add(new RgbColor(167, 237, 153));
            newPalette.add(new RgbColor(112, 220, 91));
            newPalette.add(new RgbColor(255, 191, 225));
            newPalette.add(new RgbColor(240, 59, 122));
            newPalette.add(new RgbColor(218, 189, 243));
            newPalette.add(new RgbColor(205, 134, 242));
            newPalette.add(new RgbColor(157, 103, 186));
            newPalette.add(new RgbColor(253, 145, 131));
        } else {
            newPalette.add(new RgbColor(173, 202, 14));
            newPalette.add(new RgbColor(27, 165, 56));
            newPalette.add(new RgbColor(51, 204, 204));
            newPalette.add(new RgbColor(0, 102, 255));
            newPalette.add(new RgbColor(186, 135, 231));
            newPalette.add(new RgbColor(255, 233, 81));
            newPalette.add(new RgbColor(180, 106, 243));
            newPalette.add(new RgbColor(255, 170, 165));
        }
        return super.setColorPalette(newPalette);
    }

    /**
     * Number of initLiveVenus2 calls not yet matched by releaseLiveVenus2; 0 means not
     * initialized.
     */
    private int initDepth;
    private static final String TAG = "BaseVenus";
}
