package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.clgpuimage.CLMakeupLiveFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.pf.common.concurrent.NamedThreadFactory;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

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

    /** One effect change; apply runs on the camera view's GL queue. */
    public interface EffectConfiguration {
        void apply();

        boolean isActive();

        /** Valid when it names what to apply; the panels hand on only valid configurations. */
        default boolean isValid() {
            return true;
        }

        YMKPrimitiveData.PrimitiveResult getLook();
    }

    /** Applies every configuration in order; active when any of them is. */
    public static class AnyActiveGroup implements EffectConfiguration {
        private final List<EffectConfiguration> configurations;

        public AnyActiveGroup(List<EffectConfiguration> configurations) {
            this.configurations = ImmutableList.copyOf(configurations);
        }

        @Override
        public void apply() {
            for (EffectConfiguration configuration : configurations) {
                configuration.apply();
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

    /** What the panels keep of a builder: the setting of one feature and the configuration it builds. */
    public interface EffectConfigurationBuilder {
        FeatureSetting settingAt(int index);

        EffectConfiguration build();
    }

    /**
     * The setting of one feature as a panel stores it: the mode, its palette, pattern and sku set
     * ids, the colours and the payload (the feature's extra parameters), and whether it is on.
     */
    public static final class FeatureSetting {
        public final BeautyMode beautyMode;
        public final String paletteGuid;
        public final String patternGuid;
        public final String skuSetGuid;
        public final List<YMKPrimitiveData.ColorData> colors;
        public final Object payload;
        public final boolean enabled;

        FeatureSetting(ConfigurationBuilder builder) {
            beautyMode = builder.beautyMode;
            paletteGuid = builder.paletteGuid;
            patternGuid = builder.patternGuid;
            skuSetGuid = builder.skuSetGuid;
            colors = builder.colors;
            payload = builder.payload;
            enabled = builder.enabled;
        }
    }

    /**
     * The look ids a panel hands to the panel data (look parameters, payload): the mode, its
     * palette and pattern ids and an extra id; an id left unset is "".
     */
    public static final class LookSettings {
        private final BeautyMode beautyMode;
        private final String paletteId;
        private final String patternId;
        private final String extraId;
        private final List<MakeupSettingList.MakeupSetting> faceArtRegions;

        LookSettings(LookSettingsBuilder builder) {
            beautyMode = builder.beautyMode;
            paletteId = builder.paletteId;
            patternId = builder.patternId;
            extraId = builder.extraId;
            faceArtRegions = builder.faceArtRegions;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getExtraId() {
            return extraId;
        }

        /** The look's regions (one setting a face-art region, as eye shadow has them); none when unset. */
        public List<MakeupSettingList.MakeupSetting> getFaceArtRegions() {
            return faceArtRegions;
        }

        public static final class LookSettingsBuilder {
            private BeautyMode beautyMode = BeautyMode.UNDEFINED;
            private String paletteId = "";
            private String patternId = "";
            private String extraId = "";
            private List<MakeupSettingList.MakeupSetting> faceArtRegions = Collections.emptyList();

            public LookSettingsBuilder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            public LookSettingsBuilder setPaletteId(String paletteId) {
                this.paletteId = paletteId;
                return this;
            }

            public LookSettingsBuilder setPatternId(String patternId) {
                this.patternId = patternId;
                return this;
            }

            public LookSettingsBuilder setExtraId(String extraId) {
                this.extraId = extraId;
                return this;
            }

            public LookSettingsBuilder setFaceArtRegions(List<MakeupSettingList.MakeupSetting> faceArtRegions) {
                this.faceArtRegions = faceArtRegions;
                return this;
            }

            public LookSettings build() {
                return new LookSettings(this);
            }
        }
    }

    /** Builds the effect of one feature (one beauty mode). */
    public final class ConfigurationBuilder implements EffectConfigurationBuilder {
        private BeautyMode beautyMode = BeautyMode.UNDEFINED;
        private String paletteGuid = "";
        private String patternGuid = "";
        private String skuSetGuid = "";
        private List<YMKPrimitiveData.ColorData> colors = Collections.emptyList();
        private Object payload;
        private boolean enabled = true;
        private int intensity = -1;
        private boolean retryForBadResult;
        private YMKPrimitiveData.PrimitiveResult look;
        /** Kept only: the live filter applies a preview meeting's effect like any other. */
        private boolean previewMode;

        public ConfigurationBuilder createFeature(BeautyMode beautyMode) {
            return setBeautyMode(beautyMode);
        }

        public ConfigurationBuilder setAllPaletteIds(String paletteGuid) {
            return setPaletteGuid(paletteGuid);
        }

        public ConfigurationBuilder setAllPatternIds(String patternGuid) {
            return setPatternGuid(patternGuid);
        }

        public ConfigurationBuilder setAllColors(List<YMKPrimitiveData.ColorData> colors) {
            return setColors(colors);
        }

        /** The live panels' "size intensity" is the mode's intensity. */
        public ConfigurationBuilder setAllSizeIntensities(int intensity) {
            return setIntensity(intensity);
        }

        /** The feature's extra parameters (a colour payload, an eyebrow shape, a contour config...). */
        public ConfigurationBuilder setAllPayloads(Object payload) {
            this.payload = payload;
            return this;
        }

        public ConfigurationBuilder setColorPayload(ColorPayload payload) {
            return setAllPayloads(payload);
        }

        public ConfigurationBuilder setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
            return this;
        }

        /** A feature set off is switched off when applied, whatever it carries. */
        public ConfigurationBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** The builder holds one feature: index 0. */
        @Override
        public FeatureSetting settingAt(int index) {
            if (index != 0) {
                throw new IndexOutOfBoundsException("feature " + index + " of 1");
            }
            return new FeatureSetting(this);
        }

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

        /** The look the configuration applies (a look panel's); its getLook tells it. */
        public ConfigurationBuilder setLook(YMKPrimitiveData.PrimitiveResult look) {
            this.look = look;
            return this;
        }

        /** The effect is applied in a preview meeting (a consultation shown without a call). */
        public ConfigurationBuilder previewMode(boolean previewMode) {
            this.previewMode = previewMode;
            return this;
        }

        public ConfigurationBuilder setRetryForBadResult(boolean retryForBadResult) {
            this.retryForBadResult = retryForBadResult;
            return this;
        }

        public YMKPrimitiveData.ColorData getColor(int index) {
            return index < colors.size() ? colors.get(index) : null;
        }

        @Override
        public EffectConfiguration build() {
            return new ModeConfiguration(this);
        }

        /** The mode's plain effect: no colours, intensity or payload. */
        public EffectConfiguration buildDefault() {
            colors = Collections.emptyList();
            intensity = -1;
            payload = null;
            return build();
        }
    }

    private final class ModeConfiguration implements EffectConfiguration {
        private final BeautyMode beautyMode;
        private final String paletteGuid;
        private final String patternGuid;
        private final List<YMKPrimitiveData.ColorData> colors;
        private final int intensity;
        private final Object payload;
        private final boolean enabled;
        private final YMKPrimitiveData.PrimitiveResult look;

        ModeConfiguration(ConfigurationBuilder builder) {
            beautyMode = builder.beautyMode;
            paletteGuid = builder.paletteGuid;
            patternGuid = builder.patternGuid;
            colors = builder.colors;
            intensity = builder.intensity;
            payload = builder.payload;
            enabled = builder.enabled;
            look = builder.look;
        }

        @Override
        public void apply() {
            final BeautyRegistry registry = BeautyRegistry.getCurrent();
            if (look != null) {
                putLook(registry, look);
                updateFilter(registry);
                return;
            }
            registry.setEffects(beautyMode, colors);
            registry.setPath(beautyMode, patternGuid);
            registry.setName(beautyMode, paletteGuid);
            if (payload != null) {
                registry.setExtra(beautyMode, payload);
            }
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

        /**
         * Active when it is on and carries a colour, a payload, or a non-zero intensity for a mode
         * without colours.
         */
        @Override
        public boolean isActive() {
            return enabled && (!colors.isEmpty() || payload != null || intensity > 0);
        }

        /** A mode configuration names its feature. */
        @Override
        public boolean isValid() {
            return beautyMode != BeautyMode.UNDEFINED;
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getLook() {
            return look;
        }
    }

    /**
     * A look replaces the makeup: the makeup features go off, then each effect of the look's
     * template goes on its feature (colours, pattern, palette, intensity); the registry keeps the
     * look as its style.
     */
    static void putLook(BeautyRegistry registry, YMKPrimitiveData.PrimitiveResult look) {
        for (BeautyMode mode : supportedModes) {
            if (!reshaperModes.contains(mode)) {
                registry.disable(mode);
            }
        }
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffects(look)) {
            final BeautyMode mode = effect.getBeautyMode();
            if (!supportedModes.contains(mode)) {
                continue;
            }
            registry.setEffects(mode, effect.getColors());
            registry.setPath(mode, effect.getPatternId());
            registry.setName(mode, effect.getPaletteId());
            if (effect.getIntensity() >= 0) {
                registry.setIntensity(mode, effect.getIntensity());
            }
            registry.enable(mode);
        }
        registry.setStyle(look);
        registry.setLookName(look.getNames().get());
    }

    private static final AtomicInteger PENDING = new AtomicInteger();

    /**
     * The live makeup's GL queue (the renderer's thread in the engine): the panels build their
     * configurations on MakeupCameraController.executor and wait there for the apply, so it runs
     * on a thread of its own.
     */
    private static final ExecutorService GL_QUEUE = Executors.newSingleThreadExecutor(NamedThreadFactory.withName("MakeupGL"));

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

    /** A builder for the effect of the mode. */
    public ConfigurationBuilder newModeBuilder(BeautyMode beautyMode) {
        return newConfigurationBuilder().setBeautyMode(beautyMode);
    }

    public ConfigurationBuilder createFeature(BeautyMode beautyMode) {
        return newModeBuilder(beautyMode);
    }

    public ConfigurationBuilder createConfiguration(BeautyMode beautyMode) {
        return newModeBuilder(beautyMode);
    }

    /**
     * The effect of the modes as the current registry holds them (their colours, payload and
     * intensity, on when the registry has them enabled), applied together.
     */
    public EffectConfiguration buildMakeupConfiguration(List<BeautyMode> modes) {
        final BeautyRegistry registry = BeautyRegistry.getCurrent();
        final List<EffectConfiguration> configurations = new ArrayList<>();
        for (BeautyMode mode : modes) {
            configurations.add(newModeBuilder(mode)
                    .setAllPatternIds(registry.getPath(mode))
                    .setAllPaletteIds(registry.getName(mode))
                    .setAllColors(registry.getEffects(mode))
                    .setAllPayloads(registry.getExtra(mode))
                    .setIntensity(registry.getIntensity(mode))
                    .setEnabled(registry.isEnabled(mode))
                    .build());
        }
        return new AnyActiveGroup(configurations);
    }

    public ListenableFuture<EffectConfiguration> applyAsync(EffectConfiguration configuration) {
        return apply(configuration);
    }

    /**
     * Applies the configuration on the GL queue; the future completes with the same
     * configuration, or fails with what apply threw.
     */
    public ListenableFuture<EffectConfiguration> apply(final EffectConfiguration configuration) {
        // Counted down once: when the task ends (before its future completes), or by the listener
        // when it is cancelled before the GL queue runs it.
        final AtomicBoolean counted = new AtomicBoolean();
        final Runnable countDown = () -> {
            if (counted.compareAndSet(false, true)) {
                PENDING.decrementAndGet();
            }
        };
        final ListenableFutureTask<EffectConfiguration> task = ListenableFutureTask.create(() -> {
            try {
                configuration.apply();
                return configuration;
            } finally {
                countDown.run();
            }
        });
        PENDING.incrementAndGet();
        task.addListener(countDown, MoreExecutors.directExecutor());
        GL_QUEUE.execute(task);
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
