package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EffectItem;
import com.pf.ymk.template.LookTemplate;
import com.pf.ymk.template.PaletteItem;
import com.pf.ymk.template.PatternItem;
import com.pf.ymk.template.TemplateItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteLook;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.MaskInfo.MaskRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.PaletteInfo.PaletteStyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.StyleInfo.StyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.TranslationInfo.LocalizedName;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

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
}
