package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.clgpuimage.CLMakeupLiveFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Applies makeup effects to the live camera. A configuration keeps the effect of one beauty mode;
 * applying it records the effect in the current BeautyRegistry (the state per feature) and hands
 * the switches the live filter has on to it.
 */
public class ApplyEffectCtrl {
    /** Face shaping modes, on by default and not counted as makeup. */
    public static final Set<BeautyMode> reshaperModes = Collections.unmodifiableSet(
            EnumSet.of(BeautyMode.FACE_RESHAPER, BeautyMode.EYE_ENLARGER, BeautyMode.CONTOUR_NOSE));

    /** 3D accessories that the filter warps onto the face. */
    private static final Set<BeautyMode> object3DModes = Collections.unmodifiableSet(
            EnumSet.of(BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE,
                    BeautyMode.EARRINGS, BeautyMode.HAT));

    /** Accessories worn on the head. */
    public static final Set<BeautyMode> headwearModes = Collections.unmodifiableSet(
            EnumSet.of(BeautyMode.HAT, BeautyMode.HAIR_BAND, BeautyMode.WIG));

    /** Every mode the live camera applies. */
    public static final Set<BeautyMode> supportedModes = Collections.unmodifiableSet(
            EnumSet.complementOf(EnumSet.of(BeautyMode.SKIN_CARE, BeautyMode.UNDEFINED)));

    public static final Set<BeautyMode> ALL_FEATURES = supportedModes;

    /** Modes left out of a consultation: the face shaping and the colour effect. */
    public static final Set<BeautyMode> EXCLUDED_FEATURES = Collections.unmodifiableSet(
            Sets.union(reshaperModes, EnumSet.of(BeautyMode.COLOR_EFFECT)));

    /** Modes whose intensity is applied when the camera opens. */
    public static final List<BeautyMode> DEFAULT_BEAUTY_MODES =
            ImmutableList.of(BeautyMode.FACE_RESHAPER, BeautyMode.EYE_ENLARGER);

    /** One effect change; apply2 runs on the camera view's GL queue. */
    public interface EffectConfiguration {
        void apply2();

        boolean isActive();

        YMKPrimitiveData.PrimitiveResult getLook();
    }

    /** Applies every configuration in order; active when any of them is. */
    public static class AnyActiveGroup implements EffectConfiguration {
        private final List<EffectConfiguration> configurations;

        public AnyActiveGroup(List<EffectConfiguration> configurations) {
            this.configurations = ImmutableList.copyOf(configurations);
        }

        @Override
        public void apply2() {
            for (EffectConfiguration configuration : configurations) {
                configuration.apply2();
            }
        }

        @Override
        public boolean isActive() {
            for (EffectConfiguration configuration : configurations) {
                if (configuration.isActive()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getLook() {
            return null;
        }
    }

    public final class ConfigurationBuilder {
        private BeautyMode beautyMode = BeautyMode.UNDEFINED;
        private String paletteGuid = "";
        private String patternGuid = "";
        private List<YMKPrimitiveData.ColorData> colors = Collections.emptyList();
        private int intensity = -1;
        private boolean retryForBadResult;

        public ConfigurationBuilder setBeautyMode(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            return this;
        }

        public ConfigurationBuilder setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
            return this;
        }

        public ConfigurationBuilder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public ConfigurationBuilder setColors(List<YMKPrimitiveData.ColorData> colors) {
            this.colors = colors != null ? ImmutableList.copyOf(colors) : Collections.<YMKPrimitiveData.ColorData>emptyList();
            return this;
        }

        public ConfigurationBuilder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public ConfigurationBuilder setRetryForBadResult(boolean retryForBadResult) {
            this.retryForBadResult = retryForBadResult;
            return this;
        }

        public YMKPrimitiveData.ColorData getColor(int index) {
            return index < colors.size() ? colors.get(index) : null;
        }

        public EffectConfiguration build() {
            return new ModeConfiguration(this);
        }
    }

    private final class ModeConfiguration implements EffectConfiguration {
        private final BeautyMode beautyMode;
        private final List<YMKPrimitiveData.ColorData> colors;
        private final int intensity;

        ModeConfiguration(ConfigurationBuilder builder) {
            beautyMode = builder.beautyMode;
            colors = builder.colors;
            intensity = builder.intensity;
        }

        @Override
        public void apply2() {
            final BeautyRegistry registry = BeautyRegistry.getCurrent();
            registry.setEffects(beautyMode, colors);
            if (intensity >= 0) {
                registry.setIntensity(beautyMode, intensity);
            }
            if (isActive()) {
                registry.enable(beautyMode);
            } else {
                registry.disable(beautyMode);
            }
            updateFilter(registry);
        }

        /** Active when it carries a colour, or a non-zero intensity for a mode without colours. */
        @Override
        public boolean isActive() {
            return !colors.isEmpty() || intensity > 0;
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getLook() {
            return null;
        }
    }

    private static final AtomicInteger PENDING = new AtomicInteger();

    private final CLMakeupLiveFilter liveFilter;

    public ApplyEffectCtrl(CLMakeupLiveFilter liveFilter) {
        this.liveFilter = liveFilter;
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    public ConfigurationBuilder newConfigurationBuilder() {
        return new ConfigurationBuilder();
    }

    /**
     * Applies the configuration on the makeup thread; the future completes with the same
     * configuration, or fails with what apply2 threw.
     */
    public ListenableFuture<EffectConfiguration> apply(final EffectConfiguration configuration) {
        final ListenableFutureTask<EffectConfiguration> task = ListenableFutureTask.create(() -> {
            try {
                configuration.apply2();
                return configuration;
            } finally {
                PENDING.decrementAndGet();
            }
        });
        PENDING.incrementAndGet();
        MakeupCameraController.executor.execute(task);
        return task;
    }

    /** Whether an effect handed to {@link #apply} has not been applied yet. */
    static boolean isApplying() {
        return PENDING.get() > 0;
    }

    /** Switches the filter's features on while any of their modes is enabled in the registry. */
    void updateFilter(BeautyRegistry registry) {
        liveFilter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, anyEnabled(registry, reshaperModes));
        liveFilter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.OBJECT3D_WARP, anyEnabled(registry, object3DModes));
    }

    private static boolean anyEnabled(BeautyRegistry registry, Set<BeautyMode> modes) {
        for (BeautyMode mode : modes) {
            if (registry.isEnabled(mode)) {
                return true;
            }
        }
        return false;
    }
}
