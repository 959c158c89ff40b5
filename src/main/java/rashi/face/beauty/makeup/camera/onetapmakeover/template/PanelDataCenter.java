package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Single;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;

/**
 * The makeup panels' data: the palettes (colour sets), patterns (shapes), masks and looks that
 * the installed templates define, by GUID. Templates register what they hold with the register
 * methods; the panels read through the get, query and is methods.
 */
public final class PanelDataCenter {

    private PanelDataCenter() {
    }

    /** Where a look comes from. */
    public enum LookType {
        NONE,
        DEFAULT,
        DOWNLOAD,
        USERMADE,
        COSTUME;

        /** The type named by the text (any case), or NONE. */
        public static LookType parse(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (LookType type : values()) {
                    if (type.name().equalsIgnoreCase(value)) {
                        return type;
                    }
                }
            }
            return NONE;
        }
    }

    /** Which camera a look or effect is for: the live camera, photo editing, or both. */
    public enum SupportMode {
        ALL,
        LIVE,
        EDIT;

        /** The mode named by the text (any case), or ALL. */
        public static SupportMode parse(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (SupportMode mode : values()) {
                    if (mode.name().equalsIgnoreCase(value)) {
                        return mode;
                    }
                }
            }
            return ALL;
        }

        public boolean supportsLive() {
            return this != EDIT;
        }

        public boolean supportsEdit() {
            return this != LIVE;
        }
    }

    /** The images of a look: the one shown in place on the face, and its thumbnail. */
    public enum ImageType {
        INPLACE,
        THUMBNAIL
    }

    /**
     * A text in each of the templates' languages (a name, a category, a panel type), "" where a
     * language has none.
     */
    public static class LegacyXmlTemplate {
        private final Map<String, String> texts = new HashMap<>();

        public LegacyXmlTemplate() {
        }

        public LegacyXmlTemplate(JSONObject json) {
            for (TemplateConsts.LocaleEnum locale : TemplateConsts.LocaleEnum.values()) {
                texts.put(locale.name(), json.optString(locale.name(), ""));
            }
        }

        public String get(TemplateConsts.LocaleEnum locale) {
            String text = texts.get(locale.name());
            return text != null ? text : "";
        }

        /** Every language's key, with its text or "". */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                for (TemplateConsts.LocaleEnum locale : TemplateConsts.LocaleEnum.values()) {
                    json.put(locale.name(), get(locale));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }
    }

    /** A description in each of the templates' languages. */
    public static class LegacyTemplate extends LegacyXmlTemplate {
        public LegacyTemplate() {
        }

        public LegacyTemplate(JSONObject json) {
            super(json);
        }
    }

    // ---- the registry ----

    private static final Map<String, YMKPrimitiveData.ColorDescriptor> palettes = new ConcurrentHashMap<>();
    private static final Map<String, YMKPrimitiveData.PatternData> patterns = new ConcurrentHashMap<>();
    private static final Map<String, BeautyMode> patternModes = new ConcurrentHashMap<>();
    private static final Map<String, BeautyMode> paletteModes = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> patternPalettes = new ConcurrentHashMap<>();
    private static final Map<String, List<YMKPrimitiveData.Mask>> masks = new ConcurrentHashMap<>();
    private static final Map<String, YMKPrimitiveData.PrimitiveResult> looks = new ConcurrentHashMap<>();
    private static final Map<String, LookType> lookTypes = new ConcurrentHashMap<>();
    /** The pattern-palette records (PatternPaletteInfo), by pattern GUID and palette GUID. */
    private static final Map<String, PatternRecord> records = new ConcurrentHashMap<>();
    /** The camera each look is for (the LookInfo table's SupportMode), by look GUID. */
    private static final Map<String, SupportMode> lookSupportModes = new ConcurrentHashMap<>();

    private static String recordKey(String patternGuid, String paletteGuid) {
        return patternGuid + '\n' + paletteGuid;
    }

    /**
     * Reads the panel data again from the templates' database: each pattern-palette record, with
     * the palettes made for each pattern.
     */
    public static void reload(SQLiteDatabase db) {
        List<PatternRecord> all = PanelRecordStore.queryAll(db);
        Map<String, List<String>> palettesOfPattern = new HashMap<>();
        records.clear();
        for (PatternRecord record : all) {
            records.put(recordKey(record.getPatternGuid(), record.getPaletteGuid()), record);
            List<String> list = palettesOfPattern.get(record.getPatternGuid());
            if (list == null) {
                list = new ArrayList<>();
                palettesOfPattern.put(record.getPatternGuid(), list);
            }
            list.add(record.getPaletteGuid());
        }
        patternPalettes.putAll(palettesOfPattern);
        lookSupportModes.clear();
        try (Cursor cursor = db.query(Contract.DatabaseTable.LOOK_INFO.tableName, new String[]{"GUID", "SupportMode"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                lookSupportModes.put(cursor.getString(0), SupportMode.parse(cursor.getString(1)));
            }
        }
    }

    /** Adds (or replaces) a palette of the feature. */
    public static void registerPalette(BeautyMode mode, YMKPrimitiveData.ColorDescriptor palette) {
        palettes.put(palette.getGuid(), palette);
        if (mode != null) {
            paletteModes.put(palette.getGuid(), mode);
        }
    }

    /** Adds (or replaces) a pattern of the feature, with the palettes made for it and its masks. */
    public static void registerPattern(BeautyMode mode, YMKPrimitiveData.PatternData pattern,
                                       Collection<String> paletteGuids, Collection<YMKPrimitiveData.Mask> patternMasks) {
        patterns.put(pattern.getGuid(), pattern);
        if (mode != null) {
            patternModes.put(pattern.getGuid(), mode);
        }
        patternPalettes.put(pattern.getGuid(), new ArrayList<>(paletteGuids));
        masks.put(pattern.getGuid(), new ArrayList<>(patternMasks));
    }

    /** Adds (or replaces) a look of the type. */
    public static void registerLook(YMKPrimitiveData.PrimitiveResult look, LookType type) {
        looks.put(look.getGuid(), look);
        lookTypes.put(look.getGuid(), type);
    }

    /** Forgets a palette, pattern or look of the GUID. */
    public static void remove(String guid) {
        palettes.remove(guid);
        paletteModes.remove(guid);
        patterns.remove(guid);
        patternModes.remove(guid);
        patternPalettes.remove(guid);
        masks.remove(guid);
        looks.remove(guid);
        lookTypes.remove(guid);
    }

    // ---- the features' current settings ----

    /**
     * Stores the feature's setting as its mode's current one (BeautyRegistry): the pattern (path),
     * the palette (name), the colours, the extra parameters, and whether the mode is on. The panels
     * store it before they build and apply the configuration, so what is stored matches it.
     */
    public static void saveSetting(BeautyMode mode, ApplyEffectCtrl.FeatureSetting setting) {
        BeautyRegistry registry = BeautyRegistry.getCurrent();
        registry.setPath(mode, setting.patternGuid);
        registry.setName(mode, setting.paletteGuid);
        registry.setEffects(mode, setting.colors);
        registry.setExtra(mode, setting.payload);
        if (setting.enabled) {
            registry.enable(mode);
        } else {
            registry.disable(mode);
        }
    }

    /** Stores the feature's configuration (a face contour's) as its mode's current one, the mode on. */
    public static void saveSetting(BeautyMode mode, MakeupConfig config) {
        BeautyRegistry registry = BeautyRegistry.getCurrent();
        registry.setExtra(mode, config);
        registry.enable(mode);
    }

    // ---- palettes ----

    /** The palette of the GUID, or ColorDescriptor.NONE. */
    public static YMKPrimitiveData.ColorDescriptor getPalette(String guid) {
        YMKPrimitiveData.ColorDescriptor palette = guid != null ? palettes.get(guid) : null;
        return palette != null ? palette : YMKPrimitiveData.ColorDescriptor.NONE;
    }

    public static YMKPrimitiveData.ColorDescriptor getColorDescriptor(String guid) {
        return getPalette(guid);
    }

    public static YMKPrimitiveData.ColorDescriptor getColorPalette(String guid) {
        return getPalette(guid);
    }

    /** The palette of the GUID; with includeDeleted false only one that is still registered. */
    public static YMKPrimitiveData.ColorDescriptor getPaletteInfo(String guid, boolean includeDeleted) {
        return getPalette(guid);
    }

    public static boolean isPaletteAvailable(String guid) {
        return guid != null && palettes.containsKey(guid);
    }

    public static boolean hasColorPalette(String guid) {
        return isPaletteAvailable(guid);
    }

    /** The palette's colours, as the caller's colour type. */
    @SuppressWarnings("unchecked")
    public static <T extends YMKPrimitiveData.Color> List<T> getColors(YMKPrimitiveData.PaletteDescriptor palette) {
        if (palette == null) {
            return new ArrayList<>();
        }
        List<T> colors = new ArrayList<>();
        for (YMKPrimitiveData.Color color : palette.getColors()) {
            colors.add((T) toColorData(color));
        }
        return colors;
    }

    /** The palette's colours, read off the calling thread. */
    public static Single<List<YMKPrimitiveData.ColorData>> getColorsAsync(YMKPrimitiveData.PaletteDescriptor palette) {
        return Single.fromCallable(() -> PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(palette));
    }

    public static <T extends YMKPrimitiveData.Color> List<T> getPaletteColors(YMKPrimitiveData.PaletteDescriptor palette) {
        return getColors(palette);
    }

    public static List<YMKPrimitiveData.ColorData> toColorList(YMKPrimitiveData.PaletteDescriptor palette) {
        return getColors(palette);
    }

    private static YMKPrimitiveData.ColorData toColorData(YMKPrimitiveData.Color color) {
        return color instanceof YMKPrimitiveData.ColorData ? (YMKPrimitiveData.ColorData) color : new YMKPrimitiveData.ColorData(color);
    }

    /** The GUIDs of the feature's palettes from the source, with the colour count (0: any). */
    public static List<String> getPaletteIds(BeautyMode mode, YMKPrimitiveData.SourceType source, int colorCount) {
        List<String> ids = new ArrayList<>();
        for (YMKPrimitiveData.ColorDescriptor palette : getPalettes(mode, source, colorCount)) {
            ids.add(palette.getGuid());
        }
        return ids;
    }

    public static List<String> getPaletteIds(BeautyMode mode, int colorCount) {
        return getPaletteIds(mode, null, colorCount);
    }

    /** The feature's palettes from the source (null: any), with the colour count (0: any). */
    public static List<YMKPrimitiveData.ColorDescriptor> getPalettes(BeautyMode mode, YMKPrimitiveData.SourceType source, int colorCount) {
        List<YMKPrimitiveData.ColorDescriptor> result = new ArrayList<>();
        for (Map.Entry<String, YMKPrimitiveData.ColorDescriptor> e : palettes.entrySet()) {
            YMKPrimitiveData.ColorDescriptor palette = e.getValue();
            if (mode != null && paletteModes.get(e.getKey()) != mode) {
                continue;
            }
            if (source != null && palette.getSourceType() != source) {
                continue;
            }
            if (colorCount > 0 && palette.getColorCount() != colorCount) {
                continue;
            }
            result.add(palette);
        }
        Collections.sort(result, (a, b) -> a.getGuid().compareTo(b.getGuid()));
        return result;
    }

    /** The colour set GUIDs of the pattern's palettes (those at the indexes, or all for null). */
    public static List<String> queryColorSets(String patternGuid, List<Integer> indexes) {
        List<String> all = patternPalettes.get(patternGuid);
        if (all == null) {
            return new ArrayList<>();
        }
        if (indexes == null) {
            return new ArrayList<>(all);
        }
        List<String> picked = new ArrayList<>();
        for (Integer index : indexes) {
            if (index != null && index >= 0 && index < all.size()) {
                picked.add(all.get(index));
            }
        }
        return picked;
    }

    /** The style of a lipstick palette, from its subtype ("" gives the default style). */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyleFromPalette(String paletteGuid) {
        YMKPrimitiveData.ColorDescriptor palette = getPalette(paletteGuid);
        YMKPrimitiveData.LipstickStyle.Style style = YMKPrimitiveData.LipstickStyle.Style.fromKey(palette.getSubtype());
        return new YMKPrimitiveData.LipstickStyle(palette.getGuid(), palette.getName(), style, style.ordinal());
    }

    /** The extra makeup settings of the pattern and palette; {@link PatternRecord#EMPTY} when there are none. */
    public static PatternRecord.MakeupParams getMakeupParams(String patternGuid, String paletteGuid) {
        PatternRecord record = records.get(recordKey(patternGuid, paletteGuid));
        return record != null && record.getExtra() != null ? record.getExtra() : PatternRecord.EMPTY;
    }

    /** The colour intensities of the pattern and palette ("80,60,40" in the record), none when there is no record. */
    public static Single<List<Integer>> getColorIntensities(String patternGuid, String paletteGuid) {
        return Single.fromCallable(() -> {
            PatternRecord record = records.get(recordKey(patternGuid, paletteGuid));
            List<Integer> intensities = new ArrayList<>();
            if (record != null && !TextUtils.isEmpty(record.getColorIntensities())) {
                for (String value : record.getColorIntensities().trim().split(",")) {
                    intensities.add(Integer.parseInt(value.trim()));
                }
            }
            return intensities;
        });
    }

    // ---- patterns ----

    /** The pattern of the GUID, or PatternData.NONE. */
    public static YMKPrimitiveData.PatternData getPattern(String guid) {
        YMKPrimitiveData.PatternData pattern = guid != null ? patterns.get(guid) : null;
        return pattern != null ? pattern : YMKPrimitiveData.PatternData.NONE;
    }

    /** The pattern of the GUID (PatternData.NONE when there is none), read off the calling thread. */
    public static Single<YMKPrimitiveData.PatternData> getPatternAsync(String guid) {
        return Single.fromCallable(() -> getPattern(guid));
    }

    public static boolean isPatternAvailable(String guid) {
        return guid != null && patterns.containsKey(guid);
    }

    public static boolean hasPattern(String guid) {
        return isPatternAvailable(guid);
    }

    /** The GUIDs of the feature's patterns from the source (null: any), in GUID order. */
    public static List<String> getPatternIds(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, YMKPrimitiveData.PatternData> e : patterns.entrySet()) {
            if (mode != null && patternModes.get(e.getKey()) != mode) {
                continue;
            }
            if (source != null && e.getValue().getSourceType() != source) {
                continue;
            }
            ids.add(e.getKey());
        }
        Collections.sort(ids);
        return ids;
    }

    /** The GUIDs of the patterns of the SKU (null type: any feature). */
    public static List<String> getPatternIdsForSku(String skuGuid, BeautyMode mode) {
        List<String> ids = new ArrayList<>();
        for (String id : getPatternIds(mode, null)) {
            if (TextUtils.equals(getPattern(id).getSkuGuid(), skuGuid)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The names of the patterns made for the palette, from the source (null: any). */
    public static List<String> getPatternNamesForPalette(String paletteGuid, YMKPrimitiveData.SourceType source) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : patternPalettes.entrySet()) {
            YMKPrimitiveData.PatternData pattern = getPattern(e.getKey());
            if (e.getValue().contains(paletteGuid) && (source == null || pattern.getSourceType() == source)) {
                names.add(e.getKey());
            }
        }
        Collections.sort(names);
        return names;
    }

    /** The first palette made for the pattern, or "" when it has none. */
    public static String getPaletteGuidOfPattern(String patternGuid) {
        List<String> guids = queryColorSets(patternGuid, null);
        return guids.isEmpty() ? "" : guids.get(0);
    }

    /** Whether the accessory pattern's masks (the images drawn for it) are there. */
    public static boolean isAccessoryAvailable(String patternGuid) {
        return !getMasks(patternGuid).isEmpty();
    }

    /** The patterns made for the palette, from the source (null: any), read off the calling thread. */
    public static Single<List<String>> getPatternIdsSingle(String paletteGuid, YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(() -> getPatternNamesForPalette(paletteGuid, source));
    }

    /** The pattern's masks (the images drawn for it). */
    public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid) {
        List<YMKPrimitiveData.Mask> list = patternGuid != null ? masks.get(patternGuid) : null;
        return list != null ? new ArrayList<>(list) : new ArrayList<YMKPrimitiveData.Mask>();
    }

    /** The pattern's masks, read off the calling thread. */
    public static Single<List<YMKPrimitiveData.Mask>> loadMasks(String patternGuid) {
        return Single.fromCallable(() -> getMasks(patternGuid));
    }

    // ---- looks ----

    /** The look of the GUID, or PrimitiveResult.NONE. */
    public static YMKPrimitiveData.PrimitiveResult getLookItem(String guid) {
        YMKPrimitiveData.PrimitiveResult look = guid != null ? looks.get(guid) : null;
        return look != null ? look : YMKPrimitiveData.PrimitiveResult.NONE;
    }

    /** The look of the GUID (PrimitiveResult.NONE when there is none), read off the calling thread. */
    public static Single<YMKPrimitiveData.PrimitiveResult> getLookItemAsync(String guid) {
        return Single.fromCallable(() -> getLookItem(guid));
    }

    public static boolean isLookAvailable(String guid) {
        return guid != null && looks.containsKey(guid);
    }

    /** Whether the GUID is the original look's (no makeup), "default_original_looks". */
    public static boolean isDefaultOriginalLook(String guid) {
        return "default_original_looks".equals(guid);
    }

    /** The look's name in the app's language. */
    public static String getLookName(YMKPrimitiveData.PrimitiveResult look) {
        return look.getNames().getLocalized();
    }

    /** The names (in the app's language) of the looks from the source. */
    public static List<String> getTemplateNames(YMKPrimitiveData.SourceType source) {
        List<String> names = new ArrayList<>();
        for (YMKPrimitiveData.PrimitiveResult look : looks.values()) {
            if (look.getSourceType() == source) {
                names.add(getLookName(look));
            }
        }
        return names;
    }

    /**
     * The GUIDs of the looks from one of the sources that are for one of the support modes (a look
     * without a LookInfo row is for ALL).
     */
    public static List<String> getLookIds(Collection<YMKPrimitiveData.SourceType> sources, Collection<SupportMode> modes) {
        List<String> guids = new ArrayList<>();
        for (YMKPrimitiveData.PrimitiveResult look : looks.values()) {
            SupportMode mode = lookSupportModes.get(look.getGuid());
            if (sources.contains(look.getSourceType()) && modes.contains(mode != null ? mode : SupportMode.ALL)) {
                guids.add(look.getGuid());
            }
        }
        return guids;
    }

    /**
     * The GUIDs of the looks of the source whose type (LookType name) and support mode (SupportMode
     * name) are among those given.
     */
    public static List<String> getLookGuids(Collection<String> lookTypes, Collection<String> modes,
                                            YMKPrimitiveData.SourceType source) {
        List<String> guids = new ArrayList<>();
        for (YMKPrimitiveData.PrimitiveResult look : looks.values()) {
            SupportMode mode = lookSupportModes.get(look.getGuid());
            if (look.getSourceType() == source && lookTypes.contains(getLook(look.getGuid()).name())
                    && modes.contains((mode != null ? mode : SupportMode.ALL).name())) {
                guids.add(look.getGuid());
            }
        }
        return guids;
    }

    /** getLookGuids, read when subscribed. */
    public static Single<List<String>> queryLookGuids(Collection<String> lookTypes, Collection<String> modes,
                                                      YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(() -> getLookGuids(lookTypes, modes, source));
    }

    /** The GUIDs of the looks from the sources (SourceType names), read when subscribed. */
    public static Single<List<String>> loadLookGuids(Collection<String> sources) {
        return Single.fromCallable(() -> {
            List<String> guids = new ArrayList<>();
            for (YMKPrimitiveData.PrimitiveResult look : looks.values()) {
                if (sources.contains(look.getSourceType().name())) {
                    guids.add(look.getGuid());
                }
            }
            return guids;
        });
    }

    /** Whether the look came with the app (a default look). */
    public static boolean isBuiltIn(YMKPrimitiveData.PrimitiveResult look) {
        return getLook(look.getGuid()) == LookType.DEFAULT;
    }

    /** The type of the look of the GUID, or NONE. */
    public static LookType getLook(String guid) {
        LookType type = guid != null ? lookTypes.get(guid) : null;
        return type != null ? type : LookType.NONE;
    }
}
