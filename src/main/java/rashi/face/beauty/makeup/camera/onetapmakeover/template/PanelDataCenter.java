package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.pf.common.concurrent.ThreadAsserts;
import com.pf.common.json.JsonUtils;
import com.pf.common.network.ProgressListener;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.makeupcam.camera.MakeupSettingList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.LocalizedString;
import com.pf.ymk.template.TemplateConsts;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.TransactionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.FavoriteLookInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.FavoriteLookInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.LookEffectStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.CollectionInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.CollectionInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.SubItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.SubItemInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSet;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPatternDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao.SkuMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.LookEffectItem;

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

        /** The text a template gives the type as (parse reads it back). */
        public String getValue() {
            return name();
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

        /** The text the LookInfo table stores for the mode. */
        public String getValue() {
            return name();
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

        /** The texts of a localized name kept as JSON (a pattern row's name); none for empty or bad JSON. */
        public LegacyXmlTemplate(String json) {
            this(new LocalizedString(json).toJson());
        }

        public String get(TemplateConsts.LocaleEnum locale) {
            String text = texts.get(locale.name());
            return text != null ? text : "";
        }

        /** The text in the device's language, as LocalizedString picks it. */
        public String getLocaleText() {
            return new LocalizedString(toJson().toString()).getLocalized();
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
    private static final Map<BeautyMode, YMKPrimitiveData.ColorData> lastColors = new ConcurrentHashMap<>();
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

    /**
     * After a look's template and its inner files were stored: the panels read the stored
     * pattern-palette records and look support modes again, so the look is offered with them.
     */
    public static Completable saveLookToPanel(String lookGuid) {
        return Completable.fromAction(() -> reload(YmkDatabase.getReadableDb())).subscribeOn(YmkDatabase.scheduler);
    }

    /** Reads, stores and registers the template of each folder in the folder (downloaded templates). */
    public static void importTemplates(SQLiteDatabase db, String folder) {
        TemplateUtils.importTemplates(db, folder);
    }

    /**
     * Parses the template file basePath + relativePath and, when it parses, stores and registers
     * what it brings in one transaction; the result holds the parse's error if there is one.
     */
    public static TemplateUtils.ParseResult addMakeupTemplate(String basePath, String relativePath,
                                                              YMKPrimitiveData.SourceType sourceType,
                                                              YMKDbTransaction.Source source) {
        TemplateUtils.ParseResult result = TemplateUtils.parse(basePath, relativePath, sourceType, false, null, null);
        if (result.getError() == null) {
            TransactionHelper.runInTransaction(YmkDatabase.getWritableDb(), () -> TemplateUtils.saveToDatabase(result), source);
        }
        return result;
    }

    /** The effects of the look, as its template gives them. */
    public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.PrimitiveResult look) {
        return TemplateUtils.getEffects(YmkDatabase.getReadableDb(), look.getGuid());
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

    /** Keeps the palette's checked flag (the eye shadow palette items are built with it). */
    public static void setPaletteFlag(String paletteGuid, boolean checked) {
        YMKPrimitiveData.ColorDescriptor palette = paletteGuid != null ? palettes.get(paletteGuid) : null;
        if (palette != null) {
            palette.setChecked(checked);
        }
    }

    /**
     * Turns the registered patterns of the name on or off: the panels' pattern items are built
     * with the pattern's enabled flag.
     */
    public static void setPatternEnabled(LocalizedString name, boolean enabled) {
        for (YMKPrimitiveData.PatternData pattern : patterns.values()) {
            if (Objects.equals(pattern.getName(), name)) {
                pattern.setEnabled(enabled);
            }
        }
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

    /**
     * Stores the setting of a feature whose colours come from a SKU set: as saveSetting, with the
     * set's GUID as the mode's label (the extra id the edit item reads as its sku set).
     */
    public static void setSkuSetColor(BeautyMode mode, ApplyEffectCtrl.FeatureSetting setting, String skuSetGuid) {
        saveSetting(mode, setting);
        BeautyRegistry.getCurrent().setLabel(mode, skuSetGuid);
    }

    /** Stores the feature's configuration (a face contour's) as its mode's current one, the mode on. */
    public static void saveSetting(BeautyMode mode, MakeupConfig config) {
        BeautyRegistry registry = BeautyRegistry.getCurrent();
        registry.setExtra(mode, config);
        registry.enable(mode);
    }

    /** Stores the pattern as its mode's current one (the registry's path of the mode). */
    public static void saveAppliedPattern(BeautyMode mode, String patternGuid) {
        BeautyRegistry.getCurrent().setPath(mode, patternGuid);
    }

    /**
     * The payload (extra parameters) a look's settings give its feature: the face-art regions as a
     * makeup settings list when the look has them (eye shadow), else the look's settings themselves.
     */
    public static Object createPayload(ApplyEffectCtrl.LookSettings settings) {
        List<MakeupSettingList.MakeupSetting> regions = settings.getFaceArtRegions();
        if (regions != null && !regions.isEmpty()) {
            return new MakeupSettingList.Builder().setSettings(regions).build();
        }
        return settings;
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

    /** The colours of all the feature's palettes, palette by palette. */
    public static List<YMKPrimitiveData.ColorData> getColors(BeautyMode mode) {
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        for (YMKPrimitiveData.ColorDescriptor palette : getPalettes(mode, null, 0)) {
            colors.addAll(PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(palette));
        }
        return colors;
    }

    /** Whether the palette is one the user made (a registered palette of the custom source). */
    public static boolean isUserPalette(String guid) {
        return isPaletteAvailable(guid) && getPalette(guid).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    /** Whether the feature has a palette from the source. */
    public static boolean hasItems(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        return !getPalettes(mode, source, 0).isEmpty();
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

    /** The GUIDs of every lipstick palette, whatever its source and colour count. */
    public static List<String> getAllLipstickPalettes() {
        return getPaletteIds(BeautyMode.LIP_STICK, 0);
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

    /** The feature's palettes (any source) with the colour count (0: any), as colour palettes. */
    public static List<YMKPrimitiveData.ColorPalette> getColorPalettes(BeautyMode mode, int colorCount) {
        return new ArrayList<YMKPrimitiveData.ColorPalette>(getPalettes(mode, null, colorCount));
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

    /**
     * Puts the colours back into the registered palette (a palette preset of the pattern being
     * restored); nothing happens when the palette is not registered.
     */
    public static Completable saveCustomPalette(String paletteGuid, String patternGuid, List<YMKPrimitiveData.ColorData> colors) {
        return Completable.fromAction(() -> {
            YMKPrimitiveData.ColorDescriptor palette = palettes.get(paletteGuid);
            if (palette != null) {
                palette.setColors(colors);
            }
        });
    }

    /**
     * Saves the colours as a new palette the user made (a favourite): a palette of the custom
     * source, of the feature of the given palette, with its name and its own GUID, made for the
     * pattern. The new palette's GUID; "" when the given palette is not registered (nothing saved).
     */
    public static String saveCustomPalette(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern,
                                           List<YMKPrimitiveData.ColorData> colors) {
        if (palette == null || !isPaletteAvailable(palette.getGuid())) {
            return "";
        }
        YMKPrimitiveData.ColorDescriptor saved = new YMKPrimitiveData.ColorDescriptor(UUID.randomUUID().toString(),
                palette.getName(), colors.size(), YMKPrimitiveData.SourceType.CUSTOM);
        saved.setColors(copyColors(colors));
        registerPalette(paletteModes.get(palette.getGuid()), saved);
        linkPalette(pattern != null ? pattern.getGuid() : "", saved.getGuid());
        return saved.getGuid();
    }

    /**
     * Removes a favourite (a palette the user made, isUserPalette) and, with unlinkPatterns, takes it
     * off the palette lists of the patterns. Emits whether the palette is still available (a
     * palette that is not the user's is not removed).
     */
    public static Observable<Boolean> removeFavoritePalette(String paletteGuid, boolean unlinkPatterns) {
        return Observable.fromCallable(() -> {
            if (isUserPalette(paletteGuid)) {
                palettes.remove(paletteGuid);
                paletteModes.remove(paletteGuid);
                if (unlinkPatterns) {
                    for (Map.Entry<String, List<String>> e : patternPalettes.entrySet()) {
                        if (e.getValue().contains(paletteGuid)) {
                            List<String> updated = new ArrayList<>(e.getValue());
                            updated.remove(paletteGuid);
                            patternPalettes.put(e.getKey(), updated);
                        }
                    }
                }
            }
            return isPaletteAvailable(paletteGuid);
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** Copies of the colours (as colour data), for a palette to take without sharing the caller's. */
    public static List<YMKPrimitiveData.ColorData> copyColors(Iterable<? extends YMKPrimitiveData.Color> colors) {
        List<YMKPrimitiveData.ColorData> copies = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors) {
            copies.add(new YMKPrimitiveData.ColorData(color));
        }
        return copies;
    }

    /**
     * The colour picker's colours, set on the palette, become the feature's palette for the pattern
     * (the pattern "" for a feature without patterns).
     */
    public static Completable savePaletteColors(YMKPrimitiveData.ColorDescriptor palette, YMKPrimitiveData.PatternData pattern,
                                                String faceId, BeautyMode mode) {
        return Completable.fromAction(() -> {
            registerPalette(mode, palette);
            linkPalette(pattern.getGuid(), palette.getGuid());
        });
    }

    /** The palette takes back the colours kept before the colour picker changed them (for the pattern). */
    public static Completable restorePalette(String paletteGuid, String patternGuid, List<YMKPrimitiveData.ColorData> colors) {
        return Completable.fromAction(() -> {
            if (isPaletteAvailable(paletteGuid)) {
                getPalette(paletteGuid).setColors(colors);
                linkPalette(patternGuid, paletteGuid);
            }
        });
    }

    private static void linkPalette(String patternGuid, String paletteGuid) {
        if (TextUtils.isEmpty(patternGuid)) {
            return;
        }
        List<String> linked = patternPalettes.get(patternGuid);
        if (linked == null) {
            patternPalettes.put(patternGuid, new ArrayList<>(Collections.singletonList(paletteGuid)));
        } else if (!linked.contains(paletteGuid)) {
            List<String> updated = new ArrayList<>(linked);
            updated.add(paletteGuid);
            patternPalettes.put(patternGuid, updated);
        }
    }

    /**
     * Stores new extra settings (gloss, shimmer...) for the pattern and palette: in the panel data
     * and in the database row of the pair.
     */
    public static Completable updateEditData(String patternGuid, String paletteGuid, PatternRecord.MakeupParams params) {
        return Completable.fromAction(() -> saveRecord(recordBuilder(patternGuid, paletteGuid)
                .setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setExtra(params).build()));
    }

    /**
     * The lipstick palette takes another lipstick type (its pattern): the pair's settings are kept
     * for the new type, which the palette is then listed with.
     */
    public static Completable changeLipstickType(String patternGuid, String paletteGuid, String newPatternGuid) {
        return Completable.fromAction(() -> {
            saveRecord(recordBuilder(patternGuid, paletteGuid).setPatternGuid(newPatternGuid).setPaletteGuid(paletteGuid).build());
            linkPalette(newPatternGuid, paletteGuid);
        });
    }

    /** A builder holding the stored record of the pair (an empty one when there is none). */
    private static PatternRecord.Builder recordBuilder(String patternGuid, String paletteGuid) {
        PatternRecord.Builder builder = new PatternRecord.Builder();
        PatternRecord stored = records.get(recordKey(patternGuid, paletteGuid));
        if (stored != null) {
            builder.setSource(stored.getSource())
                    .setPaletteColorIndex(stored.getPaletteColorIndex())
                    .setColorCount(stored.getColorCount())
                    .setColorIntensities(stored.getColorIntensities())
                    .setShineIntensities(stored.getRadius())
                    .setRadius(stored.getHiddenIntensity())
                    .setExtra(stored.getExtra());
        }
        return builder;
    }

    private static void saveRecord(PatternRecord record) {
        records.put(recordKey(record.getPatternGuid(), record.getPaletteGuid()), record);
        SQLiteDatabase db = YmkDatabase.getWritableDb();
        if (PanelRecordStore.update(db, record) == 0) {
            PanelRecordStore.insert(db, record);
        }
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

    /** The extra makeup settings (gloss, shimmer...) of the look settings' pattern and palette: the feature's payload. */
    public static PatternRecord.MakeupParams getLookParams(ApplyEffectCtrl.LookSettings settings) {
        return getMakeupParams(settings.getPatternId(), settings.getPaletteId());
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

    /** The colour intensities of a palette as its colour mapping picks its colours. */
    public static final class MappedIntensities {
        private final List<Integer> intensities;

        MappedIntensities(List<Integer> intensities) {
            this.intensities = intensities;
        }

        public List<Integer> getIntensities() {
            return intensities;
        }
    }

    /**
     * The colour intensities of the pattern and palette (getColorIntensities) at the positions of the
     * colour mapping ("3,1": the fourth, then the second), in the mapping's order; positions the
     * record has no intensity for are left out.
     */
    public static MappedIntensities getMappedPatternPaletteIntensities(String patternGuid, String paletteGuid, String colorMapping) {
        List<Integer> all = getColorIntensities(patternGuid, paletteGuid).blockingGet();
        List<Integer> mapped = new ArrayList<>();
        if (!TextUtils.isEmpty(colorMapping)) {
            for (String part : colorMapping.split(",")) {
                int index = Integer.parseInt(part.trim());
                if (index >= 0 && index < all.size()) {
                    mapped.add(all.get(index));
                }
            }
        }
        return new MappedIntensities(mapped);
    }

    /** The radius stored for the pattern and palette (the record's "Radius"), or -1 when none is. */
    public static int getRadius(String patternGuid, String paletteGuid) {
        PatternRecord record = records.get(recordKey(patternGuid, paletteGuid));
        return firstValue(record != null ? record.getHiddenIntensity() : null);
    }

    /** The shine intensity stored for the pattern and palette (the first of the record's), or -1 when none is. */
    public static int getShineIntensity(String patternGuid, String paletteGuid) {
        PatternRecord record = records.get(recordKey(patternGuid, paletteGuid));
        return firstValue(record != null ? record.getShineIntensities() : null);
    }

    private static int firstValue(String values) {
        return TextUtils.isEmpty(values) ? -1 : Integer.parseInt(values.trim().split(",")[0].trim());
    }

    /** The colour a feature was last given (the live camera's applied SKUs). */
    public static void saveLastColor(BeautyMode mode, YMKPrimitiveData.ColorData color) {
        lastColors.put(mode, color);
    }

    /** The intensity stored for the pattern and palette (the first of the record's), or -1 when none is. */
    public static int getIntensity(String patternGuid, String paletteGuid) {
        List<Integer> intensities = getColorIntensities(patternGuid, paletteGuid).blockingGet();
        return intensities.isEmpty() ? -1 : intensities.get(0);
    }

    /**
     * The colour intensities the pattern gives a sub palette (colour set) of the palette: the
     * record of the pattern and the sub palette, else the palette's own (getColorIntensities).
     */
    public static Single<List<Integer>> getSubPaletteIntensities(String patternGuid, String paletteGuid, String subPaletteGuid) {
        boolean hasSubRecord = !TextUtils.isEmpty(subPaletteGuid) && records.containsKey(recordKey(patternGuid, subPaletteGuid));
        return getColorIntensities(patternGuid, hasSubRecord ? subPaletteGuid : paletteGuid);
    }

    // ---- patterns ----

    /** The pattern of the GUID, or PatternData.NONE. */
    public static YMKPrimitiveData.PatternData getPattern(String guid) {
        YMKPrimitiveData.PatternData pattern = guid != null ? patterns.get(guid) : null;
        return pattern != null ? pattern : YMKPrimitiveData.PatternData.NONE;
    }

    /** The stored row (PatternInfo) of the pattern, or null. */
    public static com.pf.ymk.template.PatternInfo getPatternInfo(String guid) {
        return PatternInfoDao.getById(YmkDatabase.getReadableDb(), guid);
    }

    /** The pattern of the GUID (PatternData.NONE when there is none), read off the calling thread. */
    public static Single<YMKPrimitiveData.PatternData> getPatternAsync(String guid) {
        return Single.fromCallable(() -> getPattern(guid));
    }

    /** Sets the registered pattern's enabled flag (the "new" mark the pattern lists show on it). */
    public static void setPatternFlag(String guid, boolean enabled) {
        YMKPrimitiveData.PatternData pattern = guid != null ? patterns.get(guid) : null;
        if (pattern != null) {
            pattern.setEnabled(enabled);
        }
    }

    public static boolean isPatternAvailable(String guid) {
        return guid != null && patterns.containsKey(guid);
    }

    public static boolean hasPattern(String guid) {
        return isPatternAvailable(guid);
    }

    /** A pattern in the database, which every panel listing it (eyelashes and mascara) shares. */
    public static boolean isSharedPattern(String guid) {
        return isPatternAvailable(guid);
    }

    /** A palette in the database, which every panel listing it shares. */
    public static boolean isSharedPalette(String guid) {
        return isPaletteAvailable(guid);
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

    /** The name of the lipstick style of the id (its Style's ordinal, as getLipstickStyleFromPalette gives it). */
    public static int getStyleNameResId(int styleId) {
        switch (YMKPrimitiveData.LipstickStyle.Style.values()[styleId]) {
            case OMBRE:
                return R.string.lipstick_makeupcam_category_ombre;
            case UPPER_LOWER:
                return R.string.lipstick_makeupcam_category_two_colors;
            case GLOSSY:
                return R.string.lipstick_style_glossy;
            default:
                return R.string.lipstick_makeupcam_category_one_tone;
        }
    }

    /** The GUIDs of the feature's patterns, with or without the downloaded ones. */
    public static List<String> getPatternIdsForBeautyMode(BeautyMode mode, boolean withDownloaded) {
        List<String> ids = new ArrayList<>();
        for (String id : getPatternIds(mode, null)) {
            if (withDownloaded || getPattern(id).getSourceType() != YMKPrimitiveData.SourceType.DOWNLOAD) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Whether the pattern of the GUID was downloaded. */
    public static Single<Boolean> isDownloaded(String guid) {
        return Single.fromCallable(() -> getPattern(guid).getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD);
    }

    /**
     * Forgets the pattern of the GUID: a downloaded one, or (withBuiltIn) any one. Emits whether it
     * was removed.
     */
    public static Single<Boolean> deletePattern(String guid, boolean withBuiltIn) {
        return Single.fromCallable(() -> {
            if (!isPatternAvailable(guid)
                    || (!withBuiltIn && getPattern(guid).getSourceType() != YMKPrimitiveData.SourceType.DOWNLOAD)) {
                return false;
            }
            remove(guid);
            return true;
        });
    }

    /** The GUIDs of the patterns of the SKU, from the source (null: any). */
    public static List<String> getPatternIdsForSku(String skuGuid, YMKPrimitiveData.SourceType source) {
        List<String> ids = new ArrayList<>();
        for (String id : getPatternIds(null, source)) {
            if (TextUtils.equals(getPattern(id).getSkuGuid(), skuGuid)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The patterns made for the palette, from the source (null: any), of the SKU, and of one of the
     * sub types (ItemSubType ordinals; none given: any).
     */
    public static List<String> getPatternIdsForPalette(String paletteGuid, String skuGuid, List<Integer> subTypeIds,
                                                       YMKPrimitiveData.SourceType source) {
        List<String> ids = new ArrayList<>();
        for (String id : getPatternNamesForPalette(paletteGuid, source)) {
            YMKPrimitiveData.PatternData pattern = getPattern(id);
            if (TextUtils.equals(pattern.getSkuGuid(), skuGuid) && hasSubType(pattern, subTypeIds)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static boolean hasSubType(YMKPrimitiveData.Pattern pattern, List<Integer> subTypeIds) {
        if (subTypeIds == null || subTypeIds.isEmpty()) {
            return true;
        }
        for (int id : subTypeIds) {
            if (ItemSubType.values()[id].getQueryKeys().contains(pattern.getSubTypeKey())) {
                return true;
            }
        }
        return false;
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

    /**
     * The patterns made for the palette (or its sub palette), from the source (null: any), whose
     * masks lie at one of the positions (TemplateConsts.PatternPosition bits, the masks' positions
     * joined as the template parser joins them), read when subscribed.
     */
    public static Single<List<String>> getPatternGuids(String paletteGuid, String subPaletteGuid,
                                                       Collection<Integer> positions, YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(() -> {
            List<String> guids = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : patternPalettes.entrySet()) {
                boolean forPalette = e.getValue().contains(paletteGuid)
                        || (!TextUtils.isEmpty(subPaletteGuid) && e.getValue().contains(subPaletteGuid));
                if (!forPalette || (source != null && getPattern(e.getKey()).getSourceType() != source)) {
                    continue;
                }
                if (positions.contains(maskPosition(e.getKey()))) {
                    guids.add(e.getKey());
                }
            }
            Collections.sort(guids);
            return guids;
        });
    }

    /** The pattern's position: its masks' positions as TemplateConsts.PatternPosition bits, joined. */
    private static int maskPosition(String patternGuid) {
        int position = 0;
        for (YMKPrimitiveData.Mask mask : getMasks(patternGuid)) {
            switch (mask.getPosition()) {
                case LEFT:
                    position |= TemplateConsts.PatternPosition.LEFT.getPosition();
                    break;
                case RIGHT:
                    position |= TemplateConsts.PatternPosition.RIGHT.getPosition();
                    break;
                case BOTH:
                    position |= TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.LEFT, TemplateConsts.PatternPosition.RIGHT);
                    break;
                case UPPER:
                    position |= TemplateConsts.PatternPosition.UP.getPosition();
                    break;
                case LOWER:
                    position |= TemplateConsts.PatternPosition.DOWN.getPosition();
                    break;
                case HIGHLIGHT:
                    position |= TemplateConsts.PatternPosition.HIGHLIGHT.getPosition();
                    break;
                case CONTOUR:
                    position |= TemplateConsts.PatternPosition.CONTOUR.getPosition();
                    break;
                default:
                    break;
            }
        }
        return position;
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

    /** The patterns made for the palette (any source), read off the calling thread. */
    public static Single<List<String>> getPatternIdsAsync(String paletteGuid) {
        return getPatternIdsSingle(paletteGuid, null);
    }

    /**
     * The colours the pattern gives the palette: the palette's colours with the intensities of the
     * pattern-palette record (getColorIntensities), where it has one.
     */
    public static List<YMKPrimitiveData.ColorData> getPatternColors(String patternGuid, String paletteGuid) {
        List<YMKPrimitiveData.ColorData> colors = copyColors(PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(getPalette(paletteGuid)));
        List<Integer> intensities = getColorIntensities(patternGuid, paletteGuid).blockingGet();
        for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
            colors.get(i).setIntensity(intensities.get(i));
        }
        return colors;
    }

    /** The title with the colours the pattern gives the palette (getPatternColors). */
    public static Pair<String, List<YMKPrimitiveData.ColorData>> getPatternColorsWithTitle(String patternGuid, String paletteGuid, String title) {
        return Pair.create(title, getPatternColors(patternGuid, paletteGuid));
    }

    /**
     * The colours the pattern gives the colour set (a sub palette) of the palette, or the palette's
     * own when the colour set is not registered, read off the calling thread.
     */
    public static Single<List<YMKPrimitiveData.ColorData>> getPaletteColorsAsync(String patternGuid, String paletteGuid, String colorSetGuid) {
        return Single.fromCallable(() -> getPatternColors(patternGuid, isPaletteAvailable(colorSetGuid) ? colorSetGuid : paletteGuid));
    }

    /** The colour strings of a palette, as the settings of an applied palette join their colours. */
    public static final class ColorInfo {
        private final List<String> colorStrings;

        ColorInfo(List<String> colorStrings) {
            this.colorStrings = colorStrings;
        }

        public List<String> getColorStrings() {
            return colorStrings;
        }
    }

    /**
     * The palette's colour strings: its colours, each as a one-colour list, joined with ", " (each
     * eye shadow setting holds one colour of the palette); with a pattern, the colours it gives.
     */
    public static ColorInfo getColorInfo(String paletteGuid, String patternGuid) {
        List<YMKPrimitiveData.ColorData> colors = patternGuid != null ? getPatternColors(patternGuid, paletteGuid)
                : PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(getPalette(paletteGuid));
        List<String> strings = new ArrayList<>();
        if (!colors.isEmpty()) {
            List<List<YMKPrimitiveData.ColorData>> perSetting = new ArrayList<>();
            for (YMKPrimitiveData.ColorData color : colors) {
                perSetting.add(Collections.singletonList(color));
            }
            strings.add(TextUtils.join(", ", perSetting));
        }
        return new ColorInfo(strings);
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

    /** The pattern's masks as its colour list: one entry (a swatch) per mask, in the pattern's order. */
    public static ColoredMaskList getColoredMask2(String patternGuid) {
        return new ColoredMaskList(getMasks(patternGuid));
    }

    /** A pattern's masks, each one colour choice of the pattern (the accessory panels' colour row). */
    public static final class ColoredMaskList extends ArrayList<YMKPrimitiveData.Mask> {
        ColoredMaskList(List<YMKPrimitiveData.Mask> masks) {
            super(masks);
        }

        public YMKPrimitiveData.Mask getMask(int index) {
            return get(index);
        }

        public int getCount() {
            return size();
        }

        /** The colours of the mask at the index (its one colour). */
        public List<YMKPrimitiveData.ColorData> getColors(int index) {
            return Collections.singletonList(new YMKPrimitiveData.ColorData(get(index).getColor()));
        }
    }

    /**
     * A tattoo mask of a pattern (its template's tattoo_mask): the image, the eye or brow points it
     * is placed by ("x,y"; UNSET_POINT when the template gives none), the eye position, the side, the
     * blend mode and the intensity. A position, side or blend mode the enums don't name reads as
     * NONE, BOTH and NORMAL.
     */
    public static final class TattooMask {
        public enum TattooPosition {
            NONE, UPPER, LOWER
        }

        public enum Side {
            BOTH, LEFT, RIGHT
        }

        public enum BlendMode {
            NORMAL, MULTIPLY
        }

        private final String src;
        private final JSONObject shape;

        /** The mask of the image, with the shape JSON the template parser stored for it. */
        public TattooMask(String src, String shapeJson) {
            this.src = src;
            try {
                this.shape = new JSONObject(TextUtils.isEmpty(shapeJson) ? "{}" : shapeJson);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public String getSrc() {
            return src;
        }

        public Point getEyeTop() {
            return point("eyetop");
        }

        public Point getEyeLeft() {
            return point("eyeleft");
        }

        public Point getEyeRight() {
            return point("eyeright");
        }

        public Point getEyeBottom() {
            return point("eyebottom");
        }

        public Point getBrowHead() {
            return point("browhead");
        }

        public Point getBrowTop() {
            return point("browtop");
        }

        public Point getBrowTail() {
            return point("browtail");
        }

        public TattooPosition getPosition() {
            return constant(TattooPosition.class, "position", TattooPosition.NONE);
        }

        public Side getSide() {
            return constant(Side.class, "side", Side.BOTH);
        }

        public BlendMode getBlendMode() {
            return constant(BlendMode.class, "blend_mode", BlendMode.NORMAL);
        }

        public String getIntensity() {
            return shape.optString("intensity");
        }

        private Point point(String name) {
            final String[] xy = shape.optString(name).split(",");
            if (xy.length != 2) {
                return TemplateConsts.UNSET_POINT;
            }
            try {
                return new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
            } catch (NumberFormatException e) {
                return TemplateConsts.UNSET_POINT;
            }
        }

        private <E extends Enum<E>> E constant(Class<E> type, String name, E unnamed) {
            for (E e : type.getEnumConstants()) {
                if (e.name().equalsIgnoreCase(shape.optString(name))) {
                    return e;
                }
            }
            return unnamed;
        }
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

    /**
     * Whether the look result still has to be fetched: it is the placeholder (NONE) that a GUID
     * with no look gives, or its look is not in the looks.
     */
    public static boolean isPrimitiveAvailable(YMKPrimitiveData.PrimitiveResult look) {
        return look == YMKPrimitiveData.PrimitiveResult.NONE || !isLookAvailable(look.getGuid());
    }

    /** Whether the GUID is the original look's (no makeup), "default_original_looks". */
    public static boolean isDefaultOriginalLook(String guid) {
        return "default_original_looks".equals(guid);
    }

    /** Hands the type of the look of the GUID (NONE when unknown) to the consumer. */
    public static io.reactivex.disposables.Disposable queryLookType(String guid, io.reactivex.functions.Consumer<LookType> consumer) {
        return Single.fromCallable(() -> getLook(guid)).subscribe(consumer,
                t -> com.pf.common.utility.Log.e("PanelDataCenter", "queryLookType", t));
    }

    /** Renames the look: the name it shows and the name its LookInfo row keeps. */
    public static void renameLook(YMKPrimitiveData.PrimitiveResult look, String name) {
        look.getNames().setDefault(name);
        rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.LookDao.updateName(YmkDatabase.getWritableDb(), look.getGuid(), name);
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

    /** The GUIDs of all the looks kept here, in a list the caller may change, read when subscribed. */
    public static Single<List<String>> getMakeupLookGuids() {
        return Single.fromCallable(() -> {
            List<String> guids = new ArrayList<>();
            for (YMKPrimitiveData.PrimitiveResult look : looks.values()) {
                guids.add(look.getGuid());
            }
            return guids;
        });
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

    // ---- favourite looks ----

    /** Whether the user has favourite looks the live camera can show (looks of LIVE or ALL mode), read off the calling thread. */
    public static Single<Boolean> checkFavoriteLooks() {
        return Single.fromCallable(() -> !FavoriteLookInfoDao.getGuidsForModes(YmkDatabase.getReadableDb(),
                EnumSet.of(SupportMode.LIVE, SupportMode.ALL)).isEmpty()).subscribeOn(Schedulers.io());
    }

    /** Adds the look to the favourites (as the newest one). */
    public static Single<FavoriteLookInfo> addFavoriteLook(String lookGuid) {
        return Single.fromCallable(() -> FavoriteLookInfoDao.insertFavorite(YmkDatabase.getWritableDb(), lookGuid))
                .subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Removes the look from the favourites: whether it was removed, and whether favourite looks
     * the live camera can show remain.
     */
    public static Single<Pair<Boolean, Boolean>> removeFavoriteLook(String lookGuid) {
        return Single.fromCallable(() -> {
            boolean removed = FavoriteLookInfoDao.deleteByGuid(YmkDatabase.getWritableDb(), lookGuid);
            boolean hasFavorites = !FavoriteLookInfoDao.getGuidsForModes(YmkDatabase.getReadableDb(),
                    EnumSet.of(SupportMode.LIVE, SupportMode.ALL)).isEmpty();
            return Pair.create(removed, hasFavorites);
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** Whether the look is a favourite (a built-in look counts whatever its LookInfo says). */
    public static Observable<Boolean> isFavoriteLook(String lookGuid) {
        return Observable.fromCallable(() -> FavoriteLookInfoDao.isLookFavorited(YmkDatabase.getReadableDb(), lookGuid,
                getLook(lookGuid) == LookType.DEFAULT)).subscribeOn(YmkDatabase.scheduler);
    }

    /** Whether the custom look of the item is a favourite. */
    public static Single<Boolean> checkCustomLook(LookEffectItem.LookEffectStatus item) {
        return Single.fromCallable(() -> FavoriteLookInfoDao.isLookFavorited(YmkDatabase.getReadableDb(), item.getKey(), false))
                .subscribeOn(YmkDatabase.scheduler);
    }

    /** Whether the downloadable look of the item is a favourite. */
    public static Single<Boolean> checkLookCollection(rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging.LookEffectItem.BaseItem item) {
        return Single.fromCallable(() -> FavoriteLookInfoDao.isLookFavorited(YmkDatabase.getReadableDb(), item.getItemId(), false))
                .subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Deletes the look: its LookInfo row and its registered data and, for a favourite (unless the
     * favourite is kept), its favourite entry. True when that removed the last favourite the live
     * camera shows, so the favourites' red dot goes.
     */
    public static Single<Boolean> deleteLook(String lookGuid, boolean favorite, boolean keepFavorite) {
        return Single.fromCallable(() -> {
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            db.delete(Contract.DatabaseTable.LOOK_INFO.tableName, "GUID=?", new String[]{lookGuid});
            lookSupportModes.remove(lookGuid);
            remove(lookGuid);
            if (!favorite || keepFavorite) {
                return false;
            }
            FavoriteLookInfoDao.deleteByGuid(db, lookGuid);
            return FavoriteLookInfoDao.getGuidsForModes(db, EnumSet.of(SupportMode.LIVE, SupportMode.ALL)).isEmpty();
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** The registered looks of the GUIDs, in their order (PrimitiveResult.NONE for one not registered). */
    public static Observable<List<YMKPrimitiveData.PrimitiveResult>> loadPrimitiveData(List<String> lookGuids) {
        return Observable.fromCallable(() -> {
            List<YMKPrimitiveData.PrimitiveResult> results = new ArrayList<>();
            for (String guid : lookGuids) {
                results.add(getLookItem(guid));
            }
            return results;
        });
    }

    /**
     * Stores the look's new flag (shown as a badge until the look is seen) on the registered look,
     * which the look items read.
     */
    public static void updateNewFlag(YMKPrimitiveData.PrimitiveResult look, boolean isNew) {
        YMKPrimitiveData.PrimitiveResult registered = looks.get(look.getGuid());
        if (registered != null) {
            registered.setNew(isNew);
        }
    }

    /** Sets the look's new flag (the badge of a look not seen yet). */
    public static void updateLookFlagSync(String lookGuid, boolean isNew) {
        YMKPrimitiveData.PrimitiveResult look = lookGuid != null ? looks.get(lookGuid) : null;
        if (look != null) {
            look.setNew(isNew);
        }
    }

    // ---- makeup collections ----

    /** Stores the collection (its payload as the row's meta), keeping whether it was read. */
    public static Completable updateCollection(IAPWebStoreHelper.Payload payload) {
        return updateCollectionForGuid(payload, payload.collectionGUID);
    }

    /** Stores the payload as the collection of the GUID, keeping whether it was read. */
    public static Completable updateCollectionForGuid(IAPWebStoreHelper.Payload payload, String collectionGuid) {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            CollectionInfo stored = CollectionInfoDao.getById(db, collectionGuid);
            CollectionInfo info = new CollectionInfo(collectionGuid, JsonUtils.GSON.toJson(payload), stored != null && stored.isRead());
            if (stored == null) {
                CollectionInfoDao.insert(db, info);
            } else {
                CollectionInfoDao.update(db, info);
            }
        }).subscribeOn(YmkDatabase.scheduler);
    }

    public static Completable deleteCollection(String collectionGuid) {
        return Completable.fromAction(() -> CollectionInfoDao.deleteByIds(YmkDatabase.getWritableDb(),
                Collections.singletonList(collectionGuid))).subscribeOn(YmkDatabase.scheduler);
    }

    /** The stored collection of the GUID; fails (NoSuchElementException) when there is none. */
    public static Single<CollectionInfo> getCollection(String collectionGuid) {
        return Single.fromCallable(() -> {
            CollectionInfo info = CollectionInfoDao.getById(YmkDatabase.getReadableDb(), collectionGuid);
            if (info == null) {
                throw new NoSuchElementException(collectionGuid);
            }
            return info;
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** Every stored collection. */
    public static Single<Collection<CollectionInfo>> getCollectionInfos() {
        return Single.fromCallable(() -> CollectionInfoDao.getAll(YmkDatabase.getReadableDb())).subscribeOn(YmkDatabase.scheduler);
    }

    /** Whether the collection of the GUID is stored (downloaded). */
    public static Single<Boolean> isCollectionDownloaded(String collectionGuid) {
        return Single.fromCallable(() -> CollectionInfoDao.getById(YmkDatabase.getReadableDb(), collectionGuid) != null)
                .subscribeOn(YmkDatabase.scheduler);
    }

    public static Single<Boolean> checkLookCollection(String collectionGuid) {
        return isCollectionDownloaded(collectionGuid);
    }

    // ---- SKU sets ----

    /** The SKU sets the templates' effects name (their template params' SKU set GUID). */
    public static final class SkuSetResolver {
        private SkuSetResolver() {
        }

        /** The stored SKU set of the GUID, absent when there is none. */
        public static Single<Optional<SkuSet>> findSkuSet(String skuSetGuid) {
            return Single.fromCallable(() -> Optional.fromNullable(SkuSetDao.getById(YmkDatabase.getReadableDb(), skuSetGuid)));
        }

        /** The palette of the effects: the first one's palette that is registered, else the first one's. */
        public static Single<String> findPaletteId(List<YMKPrimitiveData.Effect> effects) {
            return Single.fromCallable(() -> {
                for (YMKPrimitiveData.Effect effect : effects) {
                    if (isPaletteAvailable(effect.getPaletteId())) {
                        return effect.getPaletteId();
                    }
                }
                return effects.get(0).getPaletteId();
            });
        }
    }

    /** Stores the SKU sets the server lists (SkuSet, SkuSetItem, SkuSetSupportedPattern tables) and reads them back. */
    public static final SkuSetSync skuSetSync = new SkuSetSync();

    public static final class SkuSetSync {
        private SkuSetSync() {
        }

        /** The SKU GUIDs of the stored sets' items (each once). */
        public Single<Set<String>> getSkuGuids(Collection<String> skuSetIds) {
            return Single.fromCallable(() -> {
                Set<String> guids = new LinkedHashSet<>();
                for (SkuSetItem item : SkuSetItemDao.getBySkuSetIds(YmkDatabase.getReadableDb(), new ArrayList<>(skuSetIds))) {
                    guids.add(item.getSkuGuid());
                }
                return guids;
            }).subscribeOn(YmkDatabase.scheduler);
        }

        /**
         * Stores the sets with their items and patterns. A set already stored is written again only
         * when the server's copy changed since (its lastModified), or always with replaceAll.
         */
        public Completable updateSkuSets(List<SkuSetListResponse.SkuSet2> skuSets, boolean replaceAll) {
            return Completable.fromAction(() -> {
                SQLiteDatabase db = YmkDatabase.getWritableDb();
                TransactionHelper.runInTransaction(db, () -> {
                    Map<String, SkuSet> stored = SkuSetDao.getLastModifiedMap(db);
                    for (SkuSetListResponse.SkuSet2 skuSet : skuSets) {
                        SkuSet old = stored.get(skuSet.skuSetId);
                        if (replaceAll || old == null || old.isDeleted() || old.getLastModified() != skuSet.lastModified) {
                            storeSkuSet(db, skuSet);
                        }
                    }
                }, YMKDbTransaction.Source.UPDATE_SKU_SET);
            }).subscribeOn(YmkDatabase.scheduler);
        }

        /** Stores the sets that are new or changed. */
        public Completable insertSkuSets(List<SkuSetListResponse.SkuSet2> skuSets) {
            return updateSkuSets(skuSets, false);
        }

        private static void storeSkuSet(SQLiteDatabase db, SkuSetListResponse.SkuSet2 skuSet) {
            Map<SkuSet.MetadataKeys, String> metadata = new EnumMap<>(SkuSet.MetadataKeys.class);
            metadata.put(SkuSet.MetadataKeys.NAME, skuSet.name);
            metadata.put(SkuSet.MetadataKeys.THUMBNAIL, skuSet.thumbnail);
            metadata.put(SkuSet.MetadataKeys.SHOPPING_URL, skuSet.shoppingUrl);
            SkuSetDao.replaceSkuSet(db, new SkuSet.SkuSetBuilder(skuSet.skuSetId)
                    .setType(skuSet.type)
                    .setVendor(skuSet.vendor)
                    .setCustomerId(skuSet.customerId)
                    .setLastModified(skuSet.lastModified)
                    .setMakeupVersion(skuSet.makeupVersion)
                    .setMetadata(GsonBaseResponse.GSON.toJson(metadata))
                    .setDeleted(false)
                    .build());
            SkuSetItemDao.deleteBySkuSetId(db, skuSet.skuSetId);
            for (SkuSetListResponse.SkuItemRef item : skuSet.getItems()) {
                SkuSetItemDao.insertSkuSetItem(db, new SkuSetItem.SkuSetItemBuilder(skuSet.skuSetId)
                        .setSkuGuid(item.skuGuid)
                        .setItemGuid(item.itemGuid)
                        .build());
            }
            SkuSetSupportedPatternDao.deleteBySkuSetId(db, skuSet.skuSetId);
            for (SkuSetListResponse.SupportedPattern pattern : skuSet.getSupportedPatterns()) {
                Map<SkuSetSupportedPattern.MetadataKeys, String> patternMetadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
                patternMetadata.put(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL, pattern.thumbnail);
                patternMetadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, GsonBaseResponse.GSON.toJson(pattern.getColorReferences()));
                patternMetadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, String.valueOf(pattern.ombreRange));
                patternMetadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, String.valueOf(pattern.ombreLineOffset));
                SkuSetSupportedPatternDao.insertPattern(db, new SkuSetSupportedPattern.SkuSetSupportedPatternBuilder(skuSet.skuSetId)
                        .setPatternGuid(pattern.patternGuid)
                        .setMetadata(GsonBaseResponse.GSON.toJson(patternMetadata))
                        .build());
            }
        }

        /** The stored sets of the type (a feature's SKU type), not deleted ones. */
        public Observable<List<SkuSet>> observeSkuSets(String type) {
            return Observable.fromCallable(() -> {
                List<SkuSet> skuSets = new ArrayList<>();
                for (SkuSet skuSet : SkuSetDao.getByType(YmkDatabase.getReadableDb(), type, null)) {
                    if (!skuSet.isDeleted()) {
                        skuSets.add(skuSet);
                    }
                }
                return skuSets;
            }).subscribeOn(YmkDatabase.scheduler);
        }

        public Single<Collection<SkuSetItem>> observeSkuSetItems(String skuSetId) {
            return Single.fromCallable(() -> SkuSetItemDao.getBySkuSetId(YmkDatabase.getReadableDb(), skuSetId))
                    .subscribeOn(YmkDatabase.scheduler);
        }

        public Single<Collection<SkuSetSupportedPattern>> observePatterns(String skuSetId) {
            return Single.fromCallable(() -> SkuSetSupportedPatternDao.getBySkuSetId(YmkDatabase.getReadableDb(), skuSetId))
                    .subscribeOn(YmkDatabase.scheduler);
        }

        /**
         * The pattern's metadata with the ombre line offset, ombre range and colour references
         * (a JSON array) given; its thumbnail kept.
         */
        public static String buildMetadataJson(SkuSetSupportedPattern pattern, String ombreLineOffset, String ombreRange,
                                               String colorReferences) {
            Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
            Map<SkuSetSupportedPattern.MetadataKeys, String> old = TextUtils.isEmpty(pattern.getMetadata()) ? null : pattern.getMetadataMap();
            if (old != null) {
                metadata.putAll(old);
            }
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
            return GsonBaseResponse.GSON.toJson(metadata);
        }

        /** Writes the pattern over the stored one of its set and pattern GUID. */
        public static Completable syncPattern(SkuSetSupportedPattern pattern) {
            return Completable.fromAction(() -> SkuSetSupportedPatternDao.replacePattern(YmkDatabase.getWritableDb(), pattern))
                    .subscribeOn(YmkDatabase.scheduler);
        }
    }

    /**
     * Whether a look's eyebrow keeps the user's own eyebrow: the pattern is an original-eyebrow
     * pattern, or the look's eyebrow strength is the original mode's (0).
     */
    public static boolean isOriginalEyebrow(float eyebrowStrength, String patternGuid) {
        return getPattern(patternGuid).getType() == YMKPrimitiveData.EyebrowMode.ORIGINAL
                || eyebrowStrength == YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId();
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

    // ---- joined from part/s7-core and part/s7-wp (land's copy was emptied) ----

    /** Whether the look still has to be downloaded (its files are not all there). */
    public static boolean isDownloadRequired(YMKPrimitiveData.PrimitiveResult look) {
        return look.isDownloadRequired();
    }

    /** Whether the registered look of the GUID has a newer version to download. */
    public static boolean isLookUpdateRequired(String guid) {
        return getLookItem(guid).isUpdateRequired();
    }

    /** Deletes the looks: their LookInfo rows and their registered data. */
    public static Completable deleteLooks(List<String> guids) {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            for (String guid : guids) {
                db.delete(Contract.DatabaseTable.LOOK_INFO.tableName, "GUID=?", new String[]{guid});
                lookSupportModes.remove(guid);
                remove(guid);
            }
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** The registered palettes of the SKU: those of the items given, or all of them for none. */
    public static List<String> getPaletteIds(String skuGuid, List<String> itemGuids) {
        List<String> ids = new ArrayList<>();
        for (YMKPrimitiveData.ColorDescriptor palette : palettes.values()) {
            if (TextUtils.equals(palette.getSkuGuid(), skuGuid)
                    && (itemGuids.isEmpty() || itemGuids.contains(palette.getItemGuid()))) {
                ids.add(palette.getGuid());
            }
        }
        Collections.sort(ids);
        return ids;
    }

    /** The favourite looks the live camera can show (looks of LIVE or ALL mode), oldest first. */
    public static Single<List<String>> getMakeupCamFavoriteLookGuids() {
        return Single.fromCallable(() -> (List<String>) new ArrayList<>(FavoriteLookInfoDao.getGuidsForModes(
                YmkDatabase.getReadableDb(), EnumSet.of(SupportMode.LIVE, SupportMode.ALL))))
                .subscribeOn(YmkDatabase.scheduler);
    }

    /** The live camera's favourite looks (getMakeupCamFavoriteLookGuids) whose source (SourceType name) is among those given. */
    public static Single<List<String>> getFavoriteLooks(Collection<String> sources) {
        return getMakeupCamFavoriteLookGuids().map(guids -> {
            List<String> favorites = new ArrayList<>();
            for (String guid : guids) {
                YMKPrimitiveData.PrimitiveResult look = looks.get(guid);
                if (look != null && sources.contains(look.getSourceType().name())) {
                    favorites.add(guid);
                }
            }
            return favorites;
        });
    }

    /** The look of the GUID (PrimitiveResult.NONE when there is none); not to be read on the main thread. */
    public static YMKPrimitiveData.PrimitiveResult getLookAssertWorkerThread(String guid) {
        ThreadAsserts.assertWorkerThread();
        return getLookItem(guid);
    }

    /** The looks and SKUs of every stored collection (the MakeupCollectionSubItem rows). */
    public static Single<List<SubItemInfo>> queryCollectionItems() {
        return Single.fromCallable(() -> SubItemDao.getAll(YmkDatabase.getReadableDb())).subscribeOn(YmkDatabase.scheduler);
    }

    /** Deletes every stored collection with its items (the subscription that gave them ended). */
    public static Completable deleteMakeupCollection() {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            List<String> guids = new ArrayList<>();
            for (CollectionInfo info : CollectionInfoDao.getAll(db)) {
                guids.add(info.getCollectionGuid());
            }
            if (!guids.isEmpty()) {
                SubItemDao.deleteByCollectionIds(db, guids);
                CollectionInfoDao.deleteByIds(db, guids);
            }
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Keeps the stored collections but takes their items (looks, palettes) out of the panels: the
     * subscription that gave them is not active and they were not marked for deletion.
     */
    public static Completable disableMakeupCollection() {
        return Completable.fromAction(() -> {
            for (SubItemInfo item : SubItemDao.getAll(YmkDatabase.getReadableDb())) {
                remove(item.getGuid());
            }
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** Adds the user's own look of the GUID under the name (a custom look the user made). */
    public static void insertLook(String guid, String name) {
        YMKPrimitiveData.PrimitiveResult saved = looks.get(guid);
        if (saved != null) {
            // A look already saved (PhotoExportHelper.saveLook) keeps its thumbnail: it takes the name.
            renameLook(saved, name);
            return;
        }
        LocalizedString names = new LocalizedString();
        names.setDefault(name);
        registerLook(new YMKPrimitiveData.PrimitiveResult(guid, "", "", 0f, names, new LocalizedString(),
                YMKPrimitiveData.SourceType.CUSTOM, false), LookType.USERMADE);
    }

    /** Whether the look (panel) of the GUID is there, read off the calling thread. */
    public static Single<Boolean> isPanelAvailable(String guid) {
        return Single.fromCallable(() -> isLookAvailable(guid));
    }

    /** Whether the look is for the live camera (its LookInfo support mode is LIVE or ALL), read when subscribed. */
    public static Single<Boolean> observeLiveSupported(String guid) {
        return Single.fromCallable(() -> {
            SupportMode mode = guid != null ? lookSupportModes.get(guid) : null;
            return (mode != null ? mode : SupportMode.ALL).supportsLive();
        });
    }

    /**
     * The SKU GUIDs of the face art (sticker) patterns, read when asked: the SKU metadata does not
     * list them, so they are never taken for retired SKUs.
     */
    public static Supplier<Collection<String>> stickerIds() {
        return () -> {
            Set<String> ids = new LinkedHashSet<>();
            for (String patternGuid : getPatternIds(BeautyMode.FACE_ART, null)) {
                String skuGuid = getPattern(patternGuid).getSkuGuid();
                if (!TextUtils.isEmpty(skuGuid)) {
                    ids.add(skuGuid);
                }
            }
            return ids;
        };
    }

    /** The palette (colour set) the pattern comes with: the first one made for it, "" when it has none. */
    public static String getLookColorSetId(String patternGuid) {
        List<String> all = patternPalettes.get(patternGuid);
        return all == null || all.isEmpty() ? "" : all.get(0);
    }

    /**
     * Stores the extra makeup settings of the pattern and palette in their record, in memory and
     * in the templates' database (a new record when there was none).
     */
    public static Completable saveMakeupParams(String patternGuid, String paletteGuid, PatternRecord.MakeupParams params) {
        return Completable.fromAction(() -> {
            PatternRecord old = records.get(recordKey(patternGuid, paletteGuid));
            PatternRecord record = old != null
                    ? new PatternRecord(old.getPatternGuid(), old.getPaletteGuid(), old.getPaletteColorIndex(), old.getSource(),
                    old.getColorCount(), old.getColorIntensities(), old.getRadius(), old.getHiddenIntensity(), params)
                    : new PatternRecord(patternGuid, paletteGuid, "", 0, "", "", "", params);
            records.put(recordKey(patternGuid, paletteGuid), record);
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            if (PanelRecordStore.update(db, record) <= 0) {
                PanelRecordStore.insert(db, record);
            }
        }).subscribeOn(YmkDatabase.scheduler);
    }

    // ---- a SKU's templates (the SKU panels' delete action) ----

    /**
     * Deletes the SKU's templates: its palettes (with their colours, links and item records) from
     * the templates' database and from the panels; in effect mode the pattern-palette records the
     * looks' effects read go too, else they are kept. Emits whether the rows were deleted.
     */
    public static Single<Boolean> deleteTemplate(boolean effectMode, String skuGuid) {
        return Single.fromCallable(() -> {
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            List<String> paletteGuids = PaletteInfoDao.getGuidsBySkuIds(db, skuGuid);
            boolean deleted = PaletteInfoDao.deletePaletteIds(db, paletteGuids, !effectMode);
            for (String guid : paletteGuids) {
                remove(guid);
            }
            return deleted;
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** Whether looks' effects use one of the SKU's palettes (its delete then asks first), read when subscribed. */
    public static Observable<Boolean> observeEffectTemplates(String skuGuid) {
        return Observable.fromCallable(() -> isUsedByEffects(skuGuid)).subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Whether deleting the SKU's templates (the effects kept) would leave looks' effects without
     * their palette: they use one of the SKU's palettes; read when subscribed.
     */
    public static Observable<Boolean> observeMissingEffectTemplate(String skuGuid) {
        return Observable.fromCallable(() -> isUsedByEffects(skuGuid)).subscribeOn(YmkDatabase.scheduler);
    }

    private static boolean isUsedByEffects(String skuGuid) {
        SQLiteDatabase db = YmkDatabase.getReadableDb();
        List<String> used = PaletteInfoDao.getGuidsReferencedByEffects(db);
        for (String guid : PaletteInfoDao.getGuidsBySkuIds(db, skuGuid)) {
            if (used.contains(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the deletion mark off what a download brought back: the palettes (PaletteInfo), the
     * patterns (PatternInfo) and the SKUs (SkuMetadata) of the GUIDs. Looks carry no such mark
     * (their rows are deleted outright, deleteLooks), so the look GUIDs have nothing to clear.
     */
    public static Completable unmarkDeleted(List<String> lookGuids, List<String> paletteGuids, List<String> patternGuids,
                                            List<String> skuGuids) {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            for (String guid : paletteGuids) {
                PaletteInfoDao.unmarkDeleted(db, guid);
            }
            for (String guid : patternGuids) {
                PatternInfoDao.unmarkDeleted(db, guid);
            }
            if (!skuGuids.isEmpty()) {
                SkuMetadataDao.unmarkDeleted(db, skuGuids);
            }
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Registers the looks of the GUIDs (already on the device, asked for again by a link) as
     * downloaded looks; a look that already has a type keeps it.
     */
    public static void registerLooks(List<String> guids) {
        for (String guid : guids) {
            if (isLookAvailable(guid) && getLook(guid) == LookType.NONE) {
                registerLook(getLookItem(guid), LookType.DOWNLOAD);
            }
        }
    }

    /** The fun filter linked to the look ("" when none is). */
    public static ListenableFuture<String> getFilterGuid(String lookGuid) {
        return Futures.immediateFuture(LookEffectStore.getFunFilterGuid(YmkDatabase.getWritableDb(), Strings.nullToEmpty(lookGuid)));
    }

    /** Stores the SKU tag the look was downloaded under ("" for none), which removeByTag reads. */
    public static Completable updateLook(String lookGuid, String tag) {
        return Completable.fromAction(() -> LookEffectStore.updateTag(YmkDatabase.getWritableDb(), lookGuid, tag))
                .subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Makes sure the pattern of the GUID is on the device before an effect names it: a pattern not
     * registered is downloaded (as a template's missing makeup part is) and waited for. Blocks, so
     * not for the main thread; a failed download is logged and the pattern stays missing.
     */
    public static void ensurePatternDownloaded(BeautyMode mode, String patternGuid) {
        if (isPatternAvailable(patternGuid)) {
            return;
        }
        try {
            URI uri = DownloadMakeupHelper.getDownloadUriByGuid(patternGuid).get();
            new DownloadMakeupHelper.MakeupDownloadBuilder()
                    .setUri(uri)
                    .setTargetDir(new File(DownloadFolderHelper.getDownloadFolder() + '/' + patternGuid))
                    .build()
                    .download((ProgressListener) null)
                    .get();
        } catch (Exception e) {
            Log.e("PanelDataCenter", "ensurePatternDownloaded " + mode + " " + patternGuid, e);
        }
    }
}
