/*
 * Loads face-distortion models from a sticker template into the host FilterEngine and tracks which
 * model slots are switched on. setupModel builds one model source per active distortion sticker,
 * memory-maps each file, initializes it through host.modelEngine and hands the result to
 * host.liveFilter. Any failure leaves every slot fixed off and disables the feature. Per-slot
 * state lives in ItemState objects, and pushStates copies it into a shared boolean array sent to
 * the filter under host.filterLock. setupModel must run before enableItem or disableItem, because
 * both read the states array.
 */
package com.pf.makeupcam.camera;

import android.text.TextUtils;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.google.common.io.Files;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.ValueHolder;
import com.pf.ymk.template.FunStickerTemplate;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for face distortion models.
 */
final class FaceDistortionHelper {
    private final FilterEngine host;
    private final int modelCount;
    private final ItemState[] states;
    private final boolean[] enabledFlags;

    FaceDistortionHelper(final FilterEngine host) {
        this.host = host;
        // The slot count is fixed at construction from host.faceCount; later template loads reuse
        // these arrays.
        modelCount = host.faceCount;
        states = new ItemState[modelCount];
        enabledFlags = new boolean[modelCount];
    }

    void setupModel(final FunStickerTemplate template) {
        // Catches Throwable, so an empty source list, too few sources, or a mapping or engine
        // failure all end in the same fallback.
        try {
            loadModels(buildModels(template));
            enableFaceDistortion();
        } catch (final Throwable t) {
            Log.d("FaceDistortionHelper", "setupModel failed", t);
            for (int i = 0; i < modelCount; ++i) {
                states[i] = ItemState.create(false, false);
            }
            disableFaceDistortion();
        }
    }

    /** Loads one model into each slot. */
    private void loadModels(final List<ModelSource> models) {
        // setupModel turns this exception into the fallback where all slots are off.
        if (models.isEmpty()) {
            throw new IllegalArgumentException("empty list");
        }

        final int intermediateBufferSize = computeIntermediateSize();
        boolean hasNoModel = true;
        for (int i = 0; i < modelCount; ++i) {
            // models.get(i) needs at least modelCount sources. A shorter list throws, and
            // setupModel handles the exception; extra sources are ignored.
            final ByteBuffer modelBuffer = mapModelFile(models.get(i));
            if (modelBuffer != null) {
                // A slot is mutable only when its source is not optional. Default sources are
                // optional, and a sticker source takes its optional flag from isSelected(). Each
                // loaded slot starts enabled.
                states[i] = ItemState.create(!models.get(i).optional, true);
                // Each slot gets its own intermediate buffer, sized once per load; the engine
                // fills it and the filter then receives it.
                final byte[] intermediateBuffer = new byte[intermediateBufferSize];
                synchronized (host.modelEngine) {
                    host.modelEngine.initModel(modelBuffer, intermediateBuffer, i);
                }
                host.liveFilter.setDistortionModel(intermediateBuffer, i);
                hasNoModel = false;
            } else {
                states[i] = ItemState.create(false, false);
            }
        }
        // Throwing when no slot loaded lets setupModel switch the feature off instead of enabling
        // it with no models.
        if (hasNoModel) {
            throw new IllegalStateException("no valid buffer been set");
        }
    }

    private static ByteBuffer mapModelFile(final ModelSource model) {
        final String path = model.path;
        // An empty path marks a placeholder slot and is not treated as an error.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // Guava's Files.map maps the file read-only; any failure is logged and treated like a
            // missing file.
            return Files.map(new File(path));
        } catch (final Throwable t) {
            Log.e("FaceDistortionHelper", "Files.map() failed.", t);
            return null;
        }
    }

    private int computeIntermediateSize() {
        final ValueHolder holder = new ValueHolder();
        synchronized (host.modelEngine) {
            // The engine reports the size through the holder, and a false return aborts the whole
            // load.
            if (!host.modelEngine.getIntermediateSize(holder)) {
                throw new RuntimeException("get intermediate size failed");
            }
        }
        return holder.value;
    }

    private void enableFaceDistortion() {
        // The per-slot flags are pushed before the feature switch, so the filter already has
        // current flags when the feature turns on or off.
        pushStates();
        host.liveFilter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, true);
    }

    private void disableFaceDistortion() {
        pushStates();
        host.liveFilter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, false);
    }

    void enableItem(final int idx) {
        // On a fixed state setEnabled does nothing, but the flags are still pushed.
        states[idx].setEnabled(true);
        pushStates();
    }

    void disableItem(final int idx) {
        states[idx].setEnabled(false);
        pushStates();
    }

    private void pushStates() {
        for (int i = 0; i < modelCount; ++i) {
            // One array is reused; getEnabled returns this same array, so its contents change on
            // every push.
            enabledFlags[i] = states[i].isEnabled();
        }
        synchronized (host.filterLock) {
            host.liveFilter.setDistortionEnabled(enabledFlags);
        }
    }

    boolean[] getEnabled() {
        return enabledFlags;
    }

    private static List<ModelSource> buildModels(final FunStickerTemplate template) {
        final List<ModelSource> models = new ArrayList<>();
        for (final FunStickerTemplate.FaceDistortionSticker sticker: template.getActiveFaceDistortions()) {
            // The DEFAULT sticker and stickers with no file name become empty optional sources, so
            // slot positions stay aligned with the template's list.
            if (sticker == FunStickerTemplate.FaceDistortionSticker.DEFAULT || TextUtils.isEmpty(sticker.getFileName())) {
                models.add(new ModelSource());
            } else {
                // The file path comes from prefixWithFileName applied to the template's primary
                // content.
                models.add(new ModelSource(sticker.prefixWithFileName(template.getPrimaryContent()), sticker.isSelected()));
            }
        }
        return models;
    }

    private abstract static class ItemState {
        /**
         * Create a {@code ItemState}.
         *
         * @param mutable true if {@code isEnabled()} can be changed by {@code setEnabled(boolean)},
         *                false otherwise
         * @param enabled whether the item is enabled
         */
        public static ItemState create(final boolean mutable, final boolean enabled) {
            return mutable ? new MutableItemState(enabled) : new FixedItemState(enabled);
        }

        public abstract boolean isEnabled();
        public abstract void setEnabled(final boolean value);

        private static final class FixedItemState extends ItemState {
            private final boolean enabled;

            private FixedItemState(final boolean enabled) {
                this.enabled = enabled;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            /**
             * A fixed state keeps the value it was created with; setEnabled calls are ignored.
             */
            @Override
            public void setEnabled(final boolean value) {
                // no-op
            }
        }

        private static final class MutableItemState extends ItemState {
            private boolean enabled;

            private MutableItemState(final boolean enabled) {
                this.enabled = enabled;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public void setEnabled(final boolean value) {
                enabled = value;
            }
        }
    }

    static final class ModelSource {
        final String path;
        final boolean optional;

        ModelSource() {
            // Placeholder source: its empty path makes mapModelFile return null, so the slot is
            // fixed off.
            this("", true);
        }

        ModelSource(final String path, final boolean optional) {
            this.path = path;
            this.optional = optional;
        }
    }
}
