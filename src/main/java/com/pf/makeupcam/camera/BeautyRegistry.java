package com.pf.makeupcam.camera;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.engine.ValueHolder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Effect state kept per key. getCurrent resolves the current key through a cache. EMPTY_KEY maps
 * to the process-wide instance, and any other key gets a new registry on first lookup, kept until
 * clearAllKeys.
 */
public final class BeautyRegistry {

    /**
     * The loader reads EMPTY_KEY, which is assigned after this field. This works because load runs
     * only on lookup, after class initialisation.
     */
    private final static LoadingCache<Object, BeautyRegistry> instanceCache = CacheBuilder.newBuilder().build(new CacheLoader<Object, BeautyRegistry>() {
        @Override
        public BeautyRegistry load(Object key) throws Exception {
            if (key == EMPTY_KEY) {
                return InstanceHolder.INSTANCE;
            }
            return new BeautyRegistry();
        }
    });
    private static final Object EMPTY_KEY = new Object();
    /**
     * Volatile so that a key set on one thread is seen by getCurrent on others.
     */
    private static volatile Object currentKey = EMPTY_KEY;
    private final ValueHolder primaryBuffer = new ValueHolder();
    private final ValueHolder secondaryBuffer = new ValueHolder();
    private final ValueHolder tertiaryBuffer = new ValueHolder();
    /**
     * The EnumMaps and plain fields here carry no locking. Only enabledModes is guarded, by its
     * own monitor, and the name-keyed maps are concurrent.
     */
    private final Map<BeautyMode, Integer> intensities = new EnumMap<>(BeautyMode.class);
    private final Set<BeautyMode> enabledModes = EnumSet.noneOf(BeautyMode.class);
    private final Map<BeautyMode, String> paths = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> names = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> labels = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, List<YMKPrimitiveData.ColorData>> effectsByMode = new EnumMap<>(BeautyMode.class);
    private final Map<String, YMKPrimitiveData.PatternData> effectsByName = new ConcurrentHashMap<>();
    private final Map<String, List<YMKPrimitiveData.Mask>> masksByName = new ConcurrentHashMap<>();
    private final Map<BeautyMode, Object> extrasByMode = new ConcurrentHashMap<>();
    private final Map<String, List<YMKPrimitiveData.ColorData>> colorsByName = new ConcurrentHashMap<>();
    private final Map<String, Boolean> flagsByName = new ConcurrentHashMap<>();
    /**
     * Never null: the setter rejects null.
     */
    private volatile BeautyFeatureSettings.EyebrowSettings.EyebrowParams eyebrowParams = BeautyFeatureSettings.EyebrowSettings.EyebrowParams.DEFAULT;
    private YMKPrimitiveData.PrimitiveResult lipstickStyle = YMKPrimitiveData.PrimitiveResult.EMPTY;
    /**
     * Never null: setTemplate maps null to INVALID.
     */
    private volatile FunStickerTemplate template = FunStickerTemplate.INVALID;
    private int level;
    public boolean active;
    private YMKPrimitiveData.SourceType sourceType;
    private boolean faceDetected;
    private String faceId;
    private float strength;
    private String lookName;

    private String secondaryPath;
    private String primaryPath;

    private BeautyRegistry() {
    }

    /**
     * Always the EMPTY_KEY instance, whatever the current key is.
     */
    public static BeautyRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public static BeautyRegistry getCurrent() {
        return instanceCache.getUnchecked(currentKey);
    }

    /**
     * The cache compares keys with equals, so equal keys share one registry.
     */
    public static void setKey(final Object o) {
        currentKey = Preconditions2.checkNotNull(o, "key can't be null");
    }

    public static void resetKey() {
        currentKey = EMPTY_KEY;
    }

    /**
     * Drops every cached registry. The EMPTY_KEY lookup still returns the same holder instance
     * afterwards, while other keys get new empty registries.
     */
    public static void clearAllKeys() {
        currentKey = EMPTY_KEY;
        instanceCache.invalidateAll();
    }

    /**
     * Leaves intensities, eyebrowParams and the three ValueHolders untouched. strength becomes -1,
     * and the string fields become "" rather than null.
     */
    public void reset() {
        synchronized (enabledModes) {
            enabledModes.clear();
        }
        paths.clear();
        names.clear();
        labels.clear();
        effectsByMode.clear();
        effectsByName.clear();
        masksByName.clear();
        extrasByMode.clear();
        colorsByName.clear();
        flagsByName.clear();
        setLevel(0);
        sourceType = null;
        faceDetected = false;
        faceId = "";
        strength = -1;
        lipstickStyle = YMKPrimitiveData.PrimitiveResult.EMPTY;
        lookName = "";
        active = false;
        primaryPath = "";
        secondaryPath = "";
        setTemplate(FunStickerTemplate.INVALID);
    }

    public void enable(final BeautyMode mode) {
        synchronized (enabledModes) {
            enabledModes.add(mode);
        }
    }

    public void disable(final BeautyMode mode) {
        synchronized (enabledModes) {
            enabledModes.remove(mode);
        }
    }

    /**
     * Clears only mode-keyed data, including intensity. Name-keyed maps are left as they are.
     */
    public void removeMode(final BeautyMode mode) {
        disable(mode);
        paths.remove(mode);
        names.remove(mode);
        effectsByMode.remove(mode);
        intensities.remove(mode);
        extrasByMode.remove(mode);
        labels.remove(mode);
    }

    public boolean isEnabled(final BeautyMode mode) {
        synchronized (enabledModes) {
            return enabledModes.contains(mode);
        }
    }

    public boolean hasAnyMode() {
        synchronized (enabledModes) {
            return !enabledModes.isEmpty();
        }
    }

    /**
     * True if any enabled mode lies outside ApplyEffectCtrl.reshaperModes. copyOf is given an
     * EnumSet, so an empty set is accepted.
     */
    public boolean hasNonDefaultMode() {
        synchronized (enabledModes) {
            Set<BeautyMode> modeCopy = EnumSet.copyOf(enabledModes);
            modeCopy.removeAll(ApplyEffectCtrl.reshaperModes);
            return !modeCopy.isEmpty();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
     */
    public Set<BeautyMode> getEnabledModes() {
        synchronized (enabledModes) {
            return EnumSet.copyOf(enabledModes);
        }
    }

    public void setPath(final BeautyMode mode, final String path) {
        paths.put(mode, path);
    }

    public String getPath(final BeautyMode mode) {
        return paths.get(mode);
    }

    public void setLabel(final BeautyMode mode, final String label) {
        labels.put(mode, label);
    }

    public String getLabel(final BeautyMode mode) {
        return labels.get(mode);
    }

    public void setName(final BeautyMode mode, final String name) {
        names.put(mode, name);
    }

    public String getName(final BeautyMode mode) {
        return names.get(mode);
    }

    public void setEffect(final BeautyMode mode, final YMKPrimitiveData.ColorData effect) {
        // A null effect stores null for the mode, not an empty list, and getEffect then returns
        // null.
        setEffects(mode, effect != null ? ImmutableList.of(effect) : null);
    }

    public YMKPrimitiveData.ColorData getEffect(final BeautyMode mode) {
        final List<YMKPrimitiveData.ColorData> effects = getEffects(mode);
        return effects != null && !effects.isEmpty() ? effects.get(0) : null;
    }

    public void setEffects(final BeautyMode mode, final List<YMKPrimitiveData.ColorData> effects) {
        effectsByMode.put(mode, effects);
    }

    public List<YMKPrimitiveData.ColorData> getEffects(final BeautyMode mode) {
        return effectsByMode.get(mode);
    }

    public void setNamedEffect(final String name, final YMKPrimitiveData.PatternData data) {
        effectsByName.put(name, data);
    }

    public YMKPrimitiveData.PatternData getNamedEffect(final String name) {
        return effectsByName.get(name);
    }

    public void setMasks(final String name, final List<YMKPrimitiveData.Mask> masks) {
        masksByName.put(name, masks);
    }

    public List<YMKPrimitiveData.Mask> getMasks(final String name) {
        return masksByName.get(name);
    }

    public void setExtra(final BeautyMode mode, final Object obj) {
        // Null removes the entry instead, since ConcurrentHashMap rejects null values.
        if (obj == null) {
            extrasByMode.remove(mode);
        } else {
            extrasByMode.put(mode, obj);
        }
    }

    public Object getExtra(final BeautyMode mode) {
        return extrasByMode.get(mode);
    }

    public void setColors(final String name, final List<YMKPrimitiveData.ColorData> colors) {
        colorsByName.put(name, colors);
    }

    public List<YMKPrimitiveData.ColorData> getColors(final String name) {
        return colorsByName.get(name);
    }

    public void setFlag(final String name, final boolean flag) {
        flagsByName.put(name, flag);
    }

    /**
     * A name never set reads as false.
     */
    public boolean getFlag(final String name) {
        final Boolean result = flagsByName.get(name);
        return result != null && result;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public int getIntensity(final BeautyMode mode) {
        final Integer result = intensities.get(mode);
        // Returns -1000 when no intensity is stored, so 0 is a real stored value and not "unset".
        return result != null ? result : -1000;
    }

    public void setIntensity(final BeautyMode mode, final int intensity) {
        intensities.put(mode, intensity);
    }

    public BeautyFeatureSettings.EyebrowSettings.EyebrowParams getEyebrowParams() {
        return eyebrowParams;
    }

    public void setEyebrowParams(final BeautyFeatureSettings.EyebrowSettings.EyebrowParams eyebrowParams) {
        this.eyebrowParams = Preconditions2.checkNotNull(eyebrowParams);
    }

    public void setSourceType(final YMKPrimitiveData.SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public void setFaceId(final String faceId) {
        this.faceId = faceId;
    }

    public String getFaceId() {
        return faceId;
    }

    public void setStrength(final float strength) {
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }

    public void setStyle(final YMKPrimitiveData.PrimitiveResult style) {
        this.lipstickStyle = Preconditions2.checkNotNull(style);
    }

    public YMKPrimitiveData.PrimitiveResult getStyle() {
        return lipstickStyle;
    }

    public void setLookName(final String lookName) {
        this.lookName = lookName;
    }

    public String getLookName() {
        return lookName;
    }

    public void setFaceDetected(final boolean faceDetected) {
        this.faceDetected = faceDetected;
    }

    public boolean isFaceDetected() {
        return faceDetected;
    }

    public String getSecondaryPath() {
        return secondaryPath;
    }

    public String getPrimaryPath() {
        return primaryPath;
    }

    public void setPaths(String primary, String secondary) {
        this.secondaryPath = secondary;
        this.primaryPath = primary;
    }

    /**
     * Per-mode fallback strength. For EYE_BROW this is ORIGINAL's value widened to float.
     */
    public static float defaultStrength(final BeautyMode mode) {
        switch (mode) {
            case EYE_CONTACT:
                return 40;
            case EYE_LASHES:
                return 75;
            case BLUSH:
                return 35;
            case EYE_BROW:
                return YMKPrimitiveData.EyebrowMode.ORIGINAL.getValue();
            case EYE_ENLARGER:
            case FACE_RESHAPER:
                return 0f;
            case SKIN_TONER:
                return 20f;
            case HAIR_DYE:
                return 50f;
            default:
                return 50f;
        }
    }

    public static int colorArgb(YMKPrimitiveData.ColorData color) {
        Preconditions2.checkNotNull(color, "eyebrow color is null");
        // A color of -1 is replaced with ORIGINAL's value. Every other color passes through.
        return color.getColor() != -1 ? color.getColor() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getValue();
    }

    public ValueHolder getPrimaryBuffer() {
        return primaryBuffer;
    }

    public ValueHolder getSecondaryBuffer() {
        return secondaryBuffer;
    }

    public ValueHolder getTertiaryBuffer() {
        return tertiaryBuffer;
    }

    /**
     * For each supported mode, only the last matching effect counts, and effects is walked once
     * per mode. A path differing case-insensitively from the stored one means changed, and a null
     * path skips that check. A mode with no effect counts as changed when it is enabled and not a
     * reshaper mode.
     */
    public static boolean hasEffectChanges(final Iterable<YMKPrimitiveData.Effect> effects) {
        for (BeautyMode bm : ApplyEffectCtrl.supportedModes) {
            YMKPrimitiveData.Effect effectTmp = null;
            for (YMKPrimitiveData.Effect effect : effects) {
                if (bm == effect.getBeautyMode()) {
                    effectTmp = effect;
                }
            }

            if (effectTmp != null) {
                BeautyMode effectBm = effectTmp.getBeautyMode();
                if (effectTmp.getPath() != null && !effectTmp.getPath().equalsIgnoreCase(BeautyRegistry.getCurrent().getPath(effectBm))) {
                    return true;
                }
                if (effectBm == BeautyMode.EYE_SHADOW) {
                    if (isEyeShadowChanged(effectTmp, effectBm)) {
                        return true;
                    }
                } else if (effectBm != BeautyMode.EYE_SHADOW
                        && !CollectionUtils.isEmpty(effectTmp.getColors())
                        && effectTmp.getColors().get(0) != null
                        && (!effectTmp.getColors().get(0).equals(BeautyRegistry.getCurrent().getEffect(effectBm))
                        || !BeautyRegistry.getCurrent().isEnabled(effectBm))) {
                    return true;
                }
            } else if (!ApplyEffectCtrl.reshaperModes.contains(bm) && BeautyRegistry.getCurrent().isEnabled(bm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names are compared only when both are non-null. Otherwise the decision rests on the color
     * lists.
     */
    private static boolean isEyeShadowChanged(final YMKPrimitiveData.Effect effect, final BeautyMode bm) {
        //check name
        if (BeautyRegistry.getCurrent().getName(bm) != null && effect.getName() != null) {
            if (!effect.getName().equalsIgnoreCase(BeautyRegistry.getCurrent().getName(bm)) || !BeautyRegistry.getCurrent().isEnabled(bm)) {
                return true;
            }
        }
        //check colors
        return hasListChanged(effect, bm);
    }

    /**
     * A null list and an empty list count as equal. Entries are compared by position and intensity
     * only, so two different colors with intensity 30 in the same place count as unchanged.
     */
    private static boolean hasListChanged(final YMKPrimitiveData.Effect effect, final BeautyMode bm) {
        List<YMKPrimitiveData.ColorData> list1 = effect.getColors();
        List<YMKPrimitiveData.ColorData> list2 = BeautyRegistry.getCurrent().getEffects(bm);
        if (list1 == null && list2 == null) {
            return false;
        } else if (list1 == null) {
            return !list2.isEmpty();
        } else if (list2 == null) {
            return !list1.isEmpty();
        } else if (list1.size() != list2.size()) {
            return true;
        }

        final int n = list1.size();
        for (int i = 0; i < n; ++i) {
            YMKPrimitiveData.ColorData p1 = list1.get(i);
            YMKPrimitiveData.ColorData p2 = list2.get(i);
            if (p1 != null || p2 != null) {
                if (p1 == null || p2 == null) {
                    return true;
                } else if (p1.getIntensity() != p2.getIntensity()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True if any headwear mode is enabled.
     */
    boolean hasLiveMode() {
        for (BeautyMode headWear : ApplyEffectCtrl.headwearModes) {
            if (isEnabled(headWear)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identity check against INVALID. isTemplateValid asks the template itself.
     */
    public boolean hasTemplate() {
        return template != FunStickerTemplate.INVALID;
    }

    public boolean isTemplateValid() {
        return template.isValid();
    }

    public FunStickerTemplate getTemplate() {
        return template;
    }

    public void setTemplate(final FunStickerTemplate template) {
        this.template = (template == null) ? FunStickerTemplate.INVALID : template;
    }

    /**
     * Created on first getInstance call or first EMPTY_KEY lookup.
     */
    private static class InstanceHolder {
        private static final BeautyRegistry INSTANCE = new BeautyRegistry();
    }
}
