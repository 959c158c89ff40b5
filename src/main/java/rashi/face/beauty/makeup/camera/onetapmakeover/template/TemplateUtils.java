package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EffectItem;
import com.pf.ymk.template.LocalizedString;
import com.pf.ymk.template.LookTemplate;
import com.pf.ymk.template.PaletteItem;
import com.pf.ymk.template.PatternItem;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Completable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.AccessoryInfo.AccessoryDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteLook;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.MaskInfo.MaskDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.MaskInfo.MaskRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.PaletteInfo.PaletteStyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.StyleInfo.StyleDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.StyleInfo.StyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.TranslationInfo.LocalizedName;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color.ColorInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteLinkDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import com.renvivel.utility.DirectoryUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

/**
 * The template format's versions and the small helpers the template reader and writer share:
 * new GUIDs, colour texts, file checks, shimmer flags, and whether the built-in templates must be
 * read again.
 */
public final class TemplateUtils {

    private TemplateUtils() {
    }

    /** The version of the template files this app writes. */
    public static final float VERSION = 1.0F;
    /** The newest template version this app reads. */
    public static final float TEMPLATE_VERSION = 1.0F;
    public static final int TEMPLATE_VERSION_CODE = 1;
    /** The template version assumed for a template that names none. */
    public static final int DEFAULT_VERSION = 1;
    /** The content (look and item) version this app asks the server for. */
    public static final int CONTENT_VERSION = 1;
    public static final float MAKEUP_VERSION = 1.0F;
    /** The version of the makeup item tree this app reads. */
    public static final float TREE_VERSION = 1.0F;
    public static final float MAKEUP_TREE_VERSION = TREE_VERSION;

    /** The content version the server reported last. */
    public static volatile int contentVersion = CONTENT_VERSION;
    /** The template version the server reported last. */
    public static volatile float templateVersion = TEMPLATE_VERSION;

    /**
     * What one template file is parsed from: the folder every relative path of the XML starts
     * from, the file's path in it, the source the template counts as, whether only SKU looks are
     * taken, the guid of the default look, and guids the parse may refer to without resolving them.
     */
    static final class ParseParams {
        final String basePath;
        final String relativePath;
        final YMKPrimitiveData.SourceType sourceType;
        final boolean skuOnly;
        final String defaultGuid;
        final List<String> guidFilter;

        ParseParams(String basePath, String relativePath, YMKPrimitiveData.SourceType sourceType, boolean skuOnly,
                    String defaultGuid, List<String> guidFilter) {
            this.basePath = basePath;
            this.relativePath = relativePath;
            this.sourceType = sourceType;
            this.skuOnly = skuOnly;
            this.defaultGuid = defaultGuid;
            this.guidFilter = guidFilter;
        }
    }

    /**
     * Everything one template file brings, as the rows it adds: colours, palettes with their
     * patterns and styles, patterns (looks) with their masks, effects, presets with their
     * categories and names, and the parts that still have to be downloaded.
     */
    public static final class TemplateData {
        final List<TemplateItem> colorItems = new ArrayList<>();
        final List<TemplateItem> paletteColors = new ArrayList<>();
        /** The colours of each colour group, by its guid. */
        final Map<String, List<TemplateItem>> paletteTypes = new HashMap<>();
        final List<PaletteItem> palettes = new ArrayList<>();
        /** The patterns of each palette, by the palette's guid. */
        final Map<String, List<PatternRecord>> paletteMap = new HashMap<>();
        final List<PaletteStyleRecord> paletteStyles = new ArrayList<>();
        final List<StyleRecord> styleRecords = new ArrayList<>();
        final List<LookTemplate> looks = new ArrayList<>();
        final List<PatternItem> maskItems = new ArrayList<>();
        final List<MaskRecord> tattooItems = new ArrayList<>();
        /** The colours and palettes of each pattern, by the pattern's guid. */
        final Map<String, List<PatternRecord>> maskMap = new HashMap<>();
        final List<EffectItem> effects = new ArrayList<>();
        final List<FavoriteLook> favoriteLooks = new ArrayList<>();
        final List<FavoriteRecord> lookCategories = new ArrayList<>();
        final List<LocalizedName> localizedNames = new ArrayList<>();
        final List<DownloadComponent> downloads = new ArrayList<>();
    }

    /** Where a template is written: the folder (ending in '/') and the XML file's name in it. */
    static final class OutputPaths {
        final String root;
        final String fileName;

        OutputPaths(String root, String fileName) {
            this.root = root;
            this.fileName = fileName;
        }
    }

    /** The outcome of parsing one template file: its data, or the error that ended the parse. */
    public static final class ParseResult {
        final TemplateData templateData = new TemplateData();
        Throwable error;

        public Throwable getError() {
            return error;
        }

        public List<DownloadComponent> getDownloadComponents() {
            return templateData.downloads;
        }

        public List<LookTemplate> getLookTemplates() {
            return templateData.looks;
        }

        /** The looks (presets) the template brings. */
        public List<FavoriteLook> getLookInfos() {
            return templateData.favoriteLooks;
        }

        /** The palettes the template brings (its PaletteInfo rows). */
        public List<PaletteItem> getPaletteInfos() {
            return templateData.palettes;
        }

        /** The patterns the template brings (its PatternInfo rows). */
        public List<LookTemplate> getPatternInfos() {
            return templateData.looks;
        }
    }

    /** A part a template refers to that is neither on the device nor in the template: its guid and kind. */
    public static final class DownloadComponent {
        public enum Type {
            MAKEUP,
            ACCESSORY
        }

        private final String guid;
        private final Type type;

        public DownloadComponent(String guid, Type type) {
            this.guid = guid;
            this.type = type;
        }

        public String getGuid() {
            return guid;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Writes the SKU's template as the colour picker left it (its registered palettes with their
     * colours and the colours' intensities, and its patterns) to sku_template.json in a folder
     * of its own under the share folder, zips the folder and answers the zip's path.
     */
    public static String exportSkuTemplate(String skuGuid) throws Exception {
        JSONArray palettes = new JSONArray();
        for (String paletteGuid : PanelDataCenter.getPaletteIds(skuGuid, Collections.<String>emptyList())) {
            JSONArray colors = new JSONArray();
            for (YMKPrimitiveData.ColorData color : PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(PanelDataCenter.getPalette(paletteGuid))) {
                colors.put(new JSONObject().put("color", formatColor(color.getHexString())).put("intensity", color.getIntensity()));
            }
            palettes.put(new JSONObject().put("guid", paletteGuid).put("colors", colors));
        }
        JSONObject template = new JSONObject().put("version", VERSION).put("skuGuid", skuGuid).put("palettes", palettes)
                .put("patterns", new JSONArray(PanelDataCenter.getPatternIdsForSku(skuGuid, null)));
        File folder = new File(TemplateHelper.getTempDir("sku_" + skuGuid));
        com.pf.common.utility.FileUtils2.deleteRecursively(folder);
        DirectoryUtils.ensureDirectory(folder.getAbsolutePath());
        org.apache.commons.io.FileUtils.writeStringToFile(new File(folder, "sku_template.json"), template.toString(), "UTF-8");
        File zip = new File(TemplateHelper.getShareDir(), "sku_" + skuGuid + ".zip");
        if (!rashi.face.beauty.makeup.camera.onetapmakeover.utility.FileUtils2.zipFile(folder.getAbsolutePath(), zip.getAbsolutePath())) {
            throw new IOException("zip " + zip);
        }
        return zip.getAbsolutePath();
    }

    /**
     * Writes the look the state wears as a template to share: look_template.json (the template's
     * version, the support mode when one is given, the thumbnail and, for each feature the state
     * sets, its pattern, palette, strength and colours with their intensities) in a folder of its
     * own under the share folder, zips the folder and answers the zip's path.
     */
    public static String createTemplate(rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState state,
                                        PanelDataCenter.SupportMode supportMode, String thumbnail) throws Exception {
        JSONArray effects = new JSONArray();
        for (BeautyMode mode : state.getGeneralModes()) {
            rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.MakeupItem item = state.getSettingFor(mode);
            if (item == null) {
                continue;
            }
            JSONArray colors = new JSONArray();
            if (item.getColors() != null) {
                for (YMKPrimitiveData.ColorData color : item.getColors()) {
                    colors.put(new JSONObject().put("color", formatColor(color.getHexString())).put("intensity", color.getIntensity()));
                }
            }
            effects.put(new JSONObject().put("type", mode.name()).put("pattern", item.getPatternId())
                    .put("palette", item.getPaletteId()).put("strength", item.getStrength()).put("colors", colors));
        }
        String guid = generateGuid();
        JSONObject template = new JSONObject().put("version", VERSION).put("guid", guid)
                .put("thumbnail", thumbnail != null ? thumbnail : "").put("effects", effects);
        if (supportMode != null) {
            template.put("supported_mode", supportMode.name());
        }
        File folder = new File(TemplateHelper.getTempDir("look_" + guid));
        com.pf.common.utility.FileUtils2.deleteRecursively(folder);
        DirectoryUtils.ensureDirectory(folder.getAbsolutePath());
        org.apache.commons.io.FileUtils.writeStringToFile(new File(folder, "look_template.json"), template.toString(), "UTF-8");
        File zip = new File(TemplateHelper.getShareDir(), "look_" + guid + ".zip");
        if (!rashi.face.beauty.makeup.camera.onetapmakeover.utility.FileUtils2.zipFile(folder.getAbsolutePath(), zip.getAbsolutePath())) {
            throw new IOException("zip " + zip);
        }
        return zip.getAbsolutePath();
    }

    /**
     * Writes the look the state wears as a look file (the template createTemplate writes, without a
     * thumbnail; the template keeps no look tag) and answers the file's path.
     */
    public static String exportLookFile(rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState state,
                                        PanelDataCenter.SupportMode supportMode, String lookTag) throws Exception {
        return createTemplate(state, supportMode, null);
    }

    /** The colour's red, green and blue as six upper-case hexadecimal digits ("RRGGBB"). */
    public static String toRgbString(int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    /**
     * Uploads an exported SKU template (the zip exportSkuTemplate answers) to the content
     * server's template upload, under the SKU (the zip is named sku_&lt;guid&gt;.zip); fails unless
     * the server answers OK.
     */
    public static Completable uploadSkuTemplate(String zipPath) {
        File zip = new File(zipPath);
        String skuGuid = zip.getName().replaceFirst("^sku_", "").replaceFirst("\\.zip$", "");
        return new MakeupApi.SubmitFile(skuGuid, zip, SkuManager.getInstance().getSkuName(skuGuid, false), skuGuid).toObservable()
                .flatMapCompletable(response -> response.getStatus() == YMKNetworkAPI.ResponseStatus.OK
                        ? Completable.complete() : Completable.error(new IOException("upload " + zipPath + ": " + response.getStatus())));
    }

    /** A new GUID for a template item. */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /** A new id for a template item. */
    public static String generateId() {
        return generateGuid();
    }

    /**
     * The colour as the templates store it: hexadecimal digits in upper case without "#" or
     * "0x". An empty text stays empty.
     */
    public static String formatColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return "";
        }
        String c = color.trim();
        if (c.startsWith("#")) {
            c = c.substring(1);
        } else if (c.startsWith("0x") || c.startsWith("0X")) {
            c = c.substring(2);
        }
        return c.toUpperCase(Locale.US);
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** The path names a file or folder that is there. */
    public static boolean isExistingPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Whether the colour at the index is a shimmer: its element reads "1" or "true". */
    public static boolean isShimmer(NodeList shimmers, int index) {
        if (shimmers == null || index < 0 || index >= shimmers.getLength()) {
            return false;
        }
        Node node = shimmers.item(index);
        String text = node != null ? node.getTextContent().trim() : "";
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** The built-in templates were copied by another version of the app. */
    public static boolean isAssetsUpdated() {
        return !TextUtils.equals(QuickLaunchPreferenceHelper.getSavedVersion(), Globals.getVersionName());
    }

    /** The templates in the database were read with another template version. */
    public static boolean isTemplateUpdateNeeded() {
        return PreferenceHelper.getTemplateVersion(0F) != TEMPLATE_VERSION;
    }

    // ---- reading templates into the templates' database and the panels ----

    /** The file each template folder holds. */
    static final String TEMPLATE_FILE = "makeup_template.xml";

    /**
     * Parses the template file basePath + relativePath against the templates' database: the
     * result holds what it brings, or the error that ended the parse.
     */
    public static ParseResult parse(String basePath, String relativePath, YMKPrimitiveData.SourceType sourceType,
                                    boolean skuOnly, String defaultGuid, List<String> guidFilter) {
        ParseResult result = new ParseResult();
        new TemplateParser(YmkDatabase.getWritableDb(),
                new ParseParams(basePath, relativePath, sourceType, skuOnly, defaultGuid, guidFilter), result).parse2();
        return result;
    }

    /** The tattoo masks the pattern's template gave it (its MaskInfo rows), in the template's order. */
    static List<PanelDataCenter.TattooMask> parseTattooMasks(String patternGuid) {
        final List<PanelDataCenter.TattooMask> masks = new ArrayList<>();
        for (MaskRecord record : MaskDao.getMasks(YmkDatabase.getReadableDb(), patternGuid)) {
            masks.add(new PanelDataCenter.TattooMask(record.getSrcPath(), record.getShapeJson()));
        }
        return masks;
    }

    /** Stores what the parsed template brings and registers it with the panels (PanelDataCenter). */
    public static void saveToDatabase(ParseResult result) {
        saveToDatabase(YmkDatabase.getWritableDb(), result.templateData);
    }

    static void saveToDatabase(SQLiteDatabase db, TemplateData data) {
        PanelRecordStore.createTable(db);
        // Palettes first: replacing a palette removes the colours of its colour set.
        for (PaletteItem palette : data.palettes) {
            List<PatternRecord> records = data.paletteMap.get(palette.getGuid());
            PaletteInfoDao.insert(db, palette, records != null ? records : Collections.<PatternRecord>emptyList());
        }
        for (PaletteStyleRecord link : data.paletteStyles) {
            PaletteLinkDao.insert(db, link);
        }
        for (StyleRecord style : data.styleRecords) {
            StyleDao.insert(db, style);
        }
        List<TemplateItem> colors = new ArrayList<>(data.colorItems);
        colors.addAll(data.paletteColors);
        for (List<TemplateItem> group : data.paletteTypes.values()) {
            colors.addAll(group);
        }
        for (TemplateItem color : colors) {
            ColorInfoDao.insert(db, color);
        }
        for (List<PatternRecord> records : data.maskMap.values()) {
            for (PatternRecord record : records) {
                PanelRecordStore.insert(db, record);
            }
        }
        for (LookTemplate pattern : data.looks) {
            PatternInfoDao.insert(db, pattern);
            AccessoryDao.deleteByPatternId(db, pattern.getGuid());
            MaskDao.deleteByPatternId(db, pattern.getGuid());
        }
        for (MaskRecord tattoo : data.tattooItems) {
            MaskDao.insert(db, tattoo);
        }
        for (PatternItem mask : data.maskItems) {
            AccessoryDao.insert(db, mask);
        }
        String effectInfo = YmkDatabase.queryString(db, "EffectInfo");
        for (LookInfo.FavoriteLook look : data.favoriteLooks) {
            db.delete(effectInfo, "GUID=?", new String[]{look.getGuid()});
        }
        for (EffectItem effect : data.effects) {
            db.insert(effectInfo, null, effect.toContentValues());
        }
        for (LookInfo.FavoriteLook look : data.favoriteLooks) {
            LookInfo.LookDao.insert(db, look, lookTypeOf(data, look));
            String lookInfo = YmkDatabase.queryString(db, "LookInfo");
            db.delete(lookInfo, "GUID=?", new String[]{look.getGuid()});
            ContentValues row = new ContentValues();
            row.put("GUID", look.getGuid());
            row.put("SupportMode", look.getSupportMode());
            db.insert(lookInfo, null, row);
        }
        register(db, data);
        PanelDataCenter.reload(db);
    }

    /** Registers with the panels what the templates' database holds (at start, once it is open). */
    public static void prepareTemplates(SQLiteDatabase db) {
        PanelRecordStore.createTable(db);
        TemplateData data = new TemplateData();
        for (YMKPrimitiveData.SourceType source : YMKPrimitiveData.SourceType.values()) {
            for (String guid : PaletteInfoDao.getGuidsBySource(db, source.name())) {
                PaletteItem palette = PaletteInfoDao.getById(db, guid);
                if (palette != null) {
                    data.palettes.add(palette);
                }
            }
        }
        data.looks.addAll(PatternInfoDao.queryAll(db));
        data.lookCategories.addAll(LookInfo.LookDao.queryAll(db, data.favoriteLooks));
        register(db, data);
        PanelDataCenter.reload(db);
    }

    /**
     * The stored templates were read by another version: the downloaded templates are read again,
     * and the versions they were read with are kept.
     */
    public static void updateTemplates(SQLiteDatabase db) {
        importTemplates(db, DownloadFolderHelper.getDownloadFolder() + "/makeup");
        PreferenceHelper.saveTemplateVersion(TEMPLATE_VERSION);
    }

    /** Reads and stores the template of each folder in the folder (downloaded templates). */
    static void importTemplates(SQLiteDatabase db, String folder) {
        File[] dirs = new File(folder).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (!new File(dir, TEMPLATE_FILE).isFile()) {
                continue;
            }
            ParseResult result = new ParseResult();
            new TemplateParser(db, new ParseParams(dir.getAbsolutePath() + File.separator, TEMPLATE_FILE,
                    YMKPrimitiveData.SourceType.DOWNLOAD, false, null, null), result).parse2();
            if (result.getError() != null) {
                Log.e("TemplateUtils", "importTemplates " + dir, result.getError());
                continue;
            }
            saveToDatabase(db, result.templateData);
        }
    }

    /** The look type the template gives the look (its look category's), else its source's. */
    private static String lookTypeOf(TemplateData data, LookInfo.FavoriteLook look) {
        for (LookInfo.FavoriteRecord record : data.lookCategories) {
            if (look.getGuid().equals(record.getGuid()) && !TextUtils.isEmpty(record.getLookType())) {
                return record.getLookType();
            }
        }
        return look.getSourceType();
    }

    /** Registers the palettes (with their colours), patterns (with their palettes and masks) and looks. */
    private static void register(SQLiteDatabase db, TemplateData data) {
        for (PaletteItem item : data.palettes) {
            ContentValues row = item.toContentValues();
            YMKPrimitiveData.ColorDescriptor palette = new YMKPrimitiveData.ColorDescriptor(item.getGuid(),
                    row.getAsString("Name"), row.getAsInteger("ColorCount"), sourceOf(row.getAsString("Source")));
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            for (TemplateItem color : ColorInfoDao.findColors(db, item.getColorGroupId())) {
                colors.add(toColorData(color, colors.size()));
            }
            palette.setColors(colors);
            PanelDataCenter.registerPalette(modeOf(item.getType()), palette);
        }
        for (LookTemplate item : data.looks) {
            ContentValues row = item.toContentValues();
            BeautyMode mode = modeOf(item.getType());
            YMKPrimitiveData.PatternData pattern = new YMKPrimitiveData.PatternData(item.getGuid(), mode,
                    sourceOf(row.getAsString("Source")), row.getAsString("SkuGUID"), item.getThumbnailPath(),
                    new LocalizedString(row.getAsString("Name")));
            List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
            for (PatternItem mask : AccessoryDao.getPatternItems(db, item.getGuid())) {
                masks.add(toMask(mask));
            }
            PanelDataCenter.registerPattern(mode, pattern, PanelRecordStore.getPaletteGuids(db, item.getGuid(), null), masks);
        }
        Map<String, String> lookTypes = new HashMap<>();
        for (LookInfo.FavoriteRecord record : data.lookCategories) {
            lookTypes.put(record.getGuid(), record.getLookType());
        }
        for (LookInfo.FavoriteLook item : data.favoriteLooks) {
            YMKPrimitiveData.PrimitiveResult look = new YMKPrimitiveData.PrimitiveResult(item.getGuid(),
                    item.getThumbnailPath(), String.valueOf(item.getVersion()), 0F, new LocalizedString(item.getName()),
                    new LocalizedString(item.getDescription()), sourceOf(item.getSourceType()), false);
            String lookType = lookTypes.get(item.getGuid());
            PanelDataCenter.registerLook(look, PanelDataCenter.LookType.parse(
                    !TextUtils.isEmpty(lookType) ? lookType : item.getSourceType()));
        }
    }

    /** The effects of the look, as its template gives them (EffectInfo), in stored order. */
    static List<YMKPrimitiveData.Effect> getEffects(SQLiteDatabase db, String lookGuid) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        try (Cursor cursor = db.query("EffectInfo", new String[]{"ColorSetGUID", "ExtraData"}, "GUID=?",
                new String[]{lookGuid}, null, null, "_id ASC")) {
            while (cursor.moveToNext()) {
                JSONObject extra = new JSONObject(cursor.getString(1));
                List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
                for (TemplateItem color : ColorInfoDao.findColors(db, cursor.getString(0))) {
                    colors.add(toColorData(color, colors.size()));
                }
                BeautyMode mode = modeOf(extra.optString("type"));
                effects.add(new YMKPrimitiveData.Effect(mode != null ? mode : BeautyMode.UNDEFINED,
                        extra.optString("pattern_guid"), colors, EffectItem.IntensityParams.parse(extra.optString("shape")),
                        extra.optString("palette_guid"), EffectItem.EffectParams.parse(extra.optString("params"))));
            }
        } catch (Exception e) {
            Log.e("TemplateUtils", "getEffects " + lookGuid, e);
        }
        return effects;
    }

    private static YMKPrimitiveData.SourceType sourceOf(String name) {
        return !TextUtils.isEmpty(name) ? YMKPrimitiveData.SourceType.valueOf(name) : YMKPrimitiveData.SourceType.DEFAULT;
    }

    /** The feature of a template category (its tag name), or null for none. */
    private static BeautyMode modeOf(String category) {
        return !TextUtils.isEmpty(category) ? TemplateConsts.parseBeautyMode(category) : null;
    }

    /** A stored colour as the panels hold it: the colour (opaque), its intensity, shimmer and place. */
    private static YMKPrimitiveData.ColorData toColorData(TemplateItem item, int index) {
        YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(
                TextUtils.isEmpty(item.getColor()) ? 0 : 0xFF000000 | (int) Long.parseLong(item.getColor(), 16));
        color.setIntensity(TemplateConsts.parseInt(item.getIntensity()));
        JSONObject options = new JSONObject();
        try {
            options = new JSONObject(item.getColorData());
        } catch (Exception e) {
            Log.e("TemplateUtils", "color data " + item.getColorData(), e);
        }
        color.setHasShimmer(Boolean.parseBoolean(options.optString("shimmer")));
        color.setShimmerIntensity(TemplateConsts.parseInt(options.optString("shimmer_intensity")));
        color.setIndex(index);
        return color;
    }

    /**
     * A stored mask as the panels hold it: its image and position, with the anchor points ("x,y")
     * and the shape values (numbers) of its shape.
     */
    /** The index of the mask in the pattern's colour list (matched by its GUID), or -1. */
    public static int getMaskColor(List<YMKPrimitiveData.Mask> masks, YMKPrimitiveData.Mask mask) {
        for (int i = 0; i < masks.size(); i++) {
            if (TextUtils.equals(masks.get(i).getGuid(), mask.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    private static YMKPrimitiveData.Mask toMask(PatternItem item) {
        ContentValues row = item.toContentValues();
        JSONObject shape = new JSONObject();
        try {
            shape = new JSONObject(row.getAsString("Shape"));
        } catch (Exception e) {
            Log.e("TemplateUtils", "mask shape " + row.getAsString("Shape"), e);
        }
        YMKPrimitiveData.Mask mask = new YMKPrimitiveData.Mask(row.getAsString("MaskID"), row.getAsString("Src"),
                maskPosition(shape.optString("position")));
        for (Iterator<String> keys = shape.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = shape.optString(key);
            if (value.matches("-?\\d+\\s*,\\s*-?\\d+")) {
                String[] xy = value.split(",");
                mask.setPoint(key, new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
            } else if (value.matches("-?\\d+")) {
                mask.setValue(key, Integer.parseInt(value));
            }
        }
        return mask;
    }

    private static YMKPrimitiveData.Mask.Position maskPosition(String tagName) {
        for (YMKPrimitiveData.Mask.Position position : YMKPrimitiveData.Mask.Position.values()) {
            if (position.name().equalsIgnoreCase(tagName)) {
                return position;
            }
        }
        return YMKPrimitiveData.Mask.Position.NONE;
    }
}
