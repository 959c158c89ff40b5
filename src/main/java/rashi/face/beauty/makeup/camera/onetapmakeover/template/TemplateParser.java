package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.pf.common.debug.NotAnError;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Locales;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EffectTemplates;
import com.pf.ymk.template.LookTemplate;
import com.pf.ymk.template.PaletteItem;
import com.pf.ymk.template.PatternItem;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateItem;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.AccessoryInfo.AccessoryDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color.ColorInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteLook;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.MaskInfo.MaskRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.PaletteInfo.PaletteStyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.StyleInfo.StyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.TranslationInfo.LocalizedName;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;

/**
 * Each instance is built for one template file. Every parser method appends to the same
 * templateData, so records written by earlier steps are visible to later lookups, and records
 * written before a failure are never removed.
 */
class TemplateParser {

    /**
     * Source types that isSourceAllowed treats as SKU content. A stored record with one of these
     * two types is accepted only when the template's own source type is also one of them.
     */
    private static final Set<YMKPrimitiveData.SourceType> SKU_SOURCE_TYPES = ImmutableSet.of(
            YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
    /**
     * Handle used for the existence and source-type queries on pattern and palette records.
     * lookupEngineColor reads YmkDatabase's readable database instead of this handle.
     */
    private final SQLiteDatabase database;
    /**
     * Same object as parseResult.templateData. The find helpers read parseResult.templateData
     * directly, so they see everything the parser methods add through this field.
     */
    private final TemplateUtils.TemplateData templateData;
    /**
     * Prefix for every relative path inside the template. prefixPath and the LookTemplate
     * thumbnail both prepend it.
     */
    private final String basePath;
    private final String filePath;
    private final YMKPrimitiveData.SourceType sourceType;
    /**
     * False only when SKU-only parsing was requested and SKU downloading is active. When false,
     * pattern, palette and color elements with a non-empty sku_guid attribute are skipped.
     */
    private final boolean skuAllowed;
    /**
     * True only when SKU-only parsing was requested and SKU downloading is active. parseLookPart
     * then drops effects whose pattern or palette is not defined in this document, not stored and
     * not listed in guidFilter.
     */
    private final boolean skuFilterEnabled;
    private final TemplateUtils.ParseResult parseResult;
    /**
     * Compared case-insensitively with pattern, palette, color and preset guids to set each
     * record's default flag. An empty value never matches.
     */
    private final String defaultGuid;
    /**
     * May be null or empty. In that case isInGuidFilter never matches, so SKU filtering keeps only
     * known guids.
     */
    private final List<String> guidFilter;
    /**
     * Encoded default colour data. It becomes the colour data of any level colour whose text is
     * not exactly 12 characters long.
     */
    private final String defaultOptions = YMKPrimitiveData.ColorData.Codec.defaultColorData().toString();
    /**
     * SKU downloading counts as active when the colour picker downloader has its tag or the batch
     * downloader is active. The constructor calls this twice, once for each SKU flag.
     */
    private static boolean isSkuEnabled() {
        return SkuDownloader.ColorPickerSkuDownloader.hasTag() || SkuDownloader.BatchSkuDownloader.isActive();
    }

    TemplateParser(final SQLiteDatabase database, final TemplateUtils.ParseParams params, TemplateUtils.ParseResult parseResult) {
        this.database = database;
        this.parseResult = parseResult;
        this.templateData = parseResult.templateData;

        this.basePath = params.basePath;
        this.filePath = basePath + params.relativePath;
        this.sourceType = params.sourceType;
        // With skuOnly false, skuAllowed is true and skuFilterEnabled is false whatever the
        // downloaders report. With skuOnly true, each flag takes its own isSkuEnabled result, so
        // the two flags are opposite whenever both calls return the same value.
        this.skuAllowed = !params.skuOnly || !isSkuEnabled();
        this.skuFilterEnabled = params.skuOnly && isSkuEnabled();
        this.defaultGuid = params.defaultGuid;
        this.guidFilter = params.guidFilter;
    }

    /**
     * Empty or null guids return false without a database query, so callers may pass ids that were
     * never found in the XML.
     */
    private boolean hasMakeupRecord(String guid) {
        return !TextUtils.isEmpty(guid) && PatternInfoDao.exists(database, guid);
    }

    /**
     * Same rule as hasMakeupRecord, but it checks palette records that are not marked deleted.
     */
    private boolean hasAccessoryRecord(String guid) {
        return !TextUtils.isEmpty(guid) && PaletteInfoDao.existsNotDeleted(database, guid);
    }

    /**
     * Without a stored pattern record the answer is false. Otherwise the stored source name is
     * turned into an enum and checked against this template's source with isSourceAllowed.
     */
    private boolean isMakeupAllowed(String guid) {
        if (!hasMakeupRecord(guid)) {
            return false;
        }

        String sourceType = PatternInfoDao.getSourceType(database, guid, true);
        // An empty stored source becomes null, which isSourceAllowed treats as a non-SKU record. A
        // name that is not an enum constant makes valueOf throw IllegalArgumentException, and that
        // ends the whole parse inside parse2's catch.
        YMKPrimitiveData.SourceType recordSourceType = !TextUtils.isEmpty(sourceType)
                ? YMKPrimitiveData.SourceType.valueOf(sourceType)
                : null;

        return isSourceAllowed(recordSourceType, this.sourceType);
    }

    private boolean isAccessoryAllowed(String guid) {
        if (!hasAccessoryRecord(guid)) {
            return false;
        }

        // Stored palette source names go through the same null and valueOf rules as pattern
        // sources.
        String sourceType = PaletteInfoDao.getSource(database, guid, true);
        YMKPrimitiveData.SourceType recordSourceType = !TextUtils.isEmpty(sourceType)
                ? YMKPrimitiveData.SourceType.valueOf(sourceType)
                : null;

        return isSourceAllowed(recordSourceType, this.sourceType);
    }

    /**
     * Checks run in this order: a DEFAULT record is accepted; an SKU record is refused for a
     * non-SKU template; anything else is accepted unless the template is SKU. Examples:
     * MAKEUP_PREMIUM record with a DOWNLOAD template gives false; DOWNLOAD record with an SKU
     * template gives false; a null record with a DOWNLOAD template gives true, because the set
     * never contains null.
     */
    private static boolean isSourceAllowed(YMKPrimitiveData.SourceType recordSourceType, YMKPrimitiveData.SourceType templateSourceType) {
        if (recordSourceType == YMKPrimitiveData.SourceType.DEFAULT) {
            return true;
        }

        if (SKU_SOURCE_TYPES.contains(recordSourceType) && !SKU_SOURCE_TYPES.contains(templateSourceType)) {
            return false;
        }
        return !(templateSourceType == YMKPrimitiveData.SourceType.SKU);
    }

    /**
     * Any Throwable is logged and stored in parseResult.error instead of being thrown: a missing
     * makeup element, a malformed number, a bad enum name or a database error. Records added to
     * templateData before the failure stay there. The finally block closes the stream on both
     * success and failure.
     */
    protected void parse2() {
        InputStream input = null;

        try {
            if (filePath.indexOf("assets://") == 0) {
                input = Globals.getInstance().getAssets().open(filePath.substring("assets://".length()));
            } else {
                input = new FileInputStream(filePath);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off when the platform factory
            // supports these features. If the factory rejects them, the exception is ignored and
            // parsing continues with the factory defaults.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not support these features
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(input);
            // normalize merges adjacent text nodes, so the getTextContent().trim() calls below
            // return each value as one string.
            doc.getDocumentElement().normalize();

            // Read makeup attributes
            Element makeup = (Element) doc.getElementsByTagName("makeup")
                    .item(0);
            // Only the first makeup element is used. If none exists, makeup is null, this call
            // throws, and the error lands in parseResult.error. The version read here is passed to
            // every record and to the thumbnail path rewrite.
            float version = TemplateConsts.parseFloat(makeup.getAttribute("version"));

            // Read category nodes
            for (String tagName : TemplateConsts.TAG_NAMES) {
                // getElementsByTagName searches all descendants, not only direct children. Only
                // the first element for each category tag is parsed, and categories are handled in
                // TAG_NAMES order.
                NodeList nodes = makeup.getElementsByTagName(tagName);

                if (nodes.getLength() != 0) {
                    parseCategory(tagName, (Element) nodes.item(0), version);
                }
            }

            // Read preset nodes
            NodeList presets = makeup.getElementsByTagName("preset");
            // Presets are parsed after every category. This lets isLookGuid and isPaletteGuid
            // inside parseLookPart match patterns and palettes defined earlier in the same
            // document, so those are neither generated again nor queued for download.
            parseLooks(presets, version);
            // Read translation nodes
            NodeList translationNodes = makeup.getElementsByTagName("Translation");
            // Translation entries only add LocalizedName rows; they change no other record.
            parseLookNames(translationNodes);
        } catch (Throwable tr) {
            String errorMessage = "TemplateParser.parse()";
            Log.debugToCrashlytics("TemplateParser", errorMessage, tr);
            // The caller must check this field, since the method itself returns normally even
            // after a failure.
            this.parseResult.error = tr;
        } finally {
            IO.closeQuietly((Closeable) input);
        }
    }

    /**
     * Only direct children of the category element are visited, in document order. Each child is
     * dispatched by node name; text nodes, comments and unknown tags fall through every branch and
     * are ignored.
     */
    private void parseCategory(String category, Element element, float version) throws JSONException {
        NodeList childNodes = element.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node child = childNodes.item(i);
            if (child.getNodeName().equals("patterns")) {
                // Patterns may sit at any depth below the patterns child, because
                // getElementsByTagName searches descendants.
                NodeList patternNodes = ((Element) child).getElementsByTagName("pattern");
                for (int j = 0; j < patternNodes.getLength(); ++j) {
                    Element pElement = (Element) patternNodes.item(j);
                    String guid = pElement.getAttribute("guid");
                    String skuGuid = pElement.getAttribute("sku_guid");
                    // A pattern is parsed only when isMakeupAllowed returns false, that is, when
                    // no stored record exists or the stored source fails isSourceAllowed. When
                    // skuAllowed is false, it must also lack a sku_guid. Example: a guid stored
                    // with source DEFAULT is allowed, so its pattern element is skipped here.
                    if (!isMakeupAllowed(guid) && (skuAllowed || TextUtils.isEmpty(skuGuid))) {
                        parsePattern(category, pElement, version);
                    }
                }
            } else if (child.getNodeName().equals("colors")) {
                // Engine colours are taken from the whole category element, not from the colors
                // child, and parseColors matches them to colours by index. The value is null when
                // the category has no engine_colors element.
                List<String> engineColorStrings = parseEngineColors(element);
                parseColors(category, (Element) child, engineColorStrings, version);
            } else if (child.getNodeName().equals("palettes")) {
                parsePalette(category, (Element) child, version);
            } else if (child.getNodeName().equals("styles")) {
                parseStyles((Element) child);
            }
        }
    }

    /**
     * Builds one LookTemplate plus its mask, tattoo and pattern records from a pattern element.
     * Masks, tattoo items and the look are committed only when every checked file exists. Colour
     * items of coloured masks and the maskMap entry are written whether or not the pattern is
     * valid.
     */
    private void parsePattern(String category, Element pElement, float version) throws JSONException {
        String guid = pElement.getAttribute("guid");
        // Patterns parsed from a template are always registered in EDIT mode.
        String makeupMode = PanelDataCenter.SupportMode.EDIT.name();
        // Relative thumbnail path. For templates below version 5.0 whose file is missing, it
        // points into the android thumbnail folder. basePath is prepended later, when the
        // LookTemplate is built.
        String thumbPath = fixThumbPath(basePath, pElement.getAttribute("thumbnail"), version);
        String textureSupportedMode = pElement.getAttribute("texture_supported_mode");
        String hiddenInRoom = pElement.getAttribute("hidden_in_room");
        String wigColoringMode = pElement.getAttribute("wig_coloring_mode");
        String faceArtLayer2 = pElement.getAttribute("face_art_layer2");
        String wigModelMode = pElement.getAttribute("wig_model_mode");
        String patternType = pElement.getAttribute("type");
        // Both ombre values are parsed here but only written to the configuration when they pass
        // the checks further down.
        float ombreRange = TemplateConsts.parseFloat(pElement.getAttribute("ombre_range"));
        float ombreLineOffset = TemplateConsts.parseFloat(pElement.getAttribute("ombre_line_offset"));

        // Boolean.parseBoolean is true only for "true", ignoring case, so a missing attribute
        // means not premium.
        boolean isPremium = Boolean.parseBoolean(pElement.getAttribute("is_premium"));
        // position collects one bit per mask. defaultColor and defaultColorGuid end up holding the
        // values of the last mask that passed its file checks.
        int position = 0;
        String defaultColor = "";
        String defaultColorGuid = "";

        List<PatternItem> maskItems = new ArrayList<>();
        List<MaskRecord> tattooMaskItems = new ArrayList<>();
        YMKPrimitiveData.LipstickInfo lipstickInfo = YMKPrimitiveData.LipstickInfo.defaultInfo();
        YMKPrimitiveData.EyebrowMode eyebrowMode = YMKPrimitiveData.EyebrowMode.NONE;
        YMKPrimitiveData.EyebrowMode eyebrowMode3D = YMKPrimitiveData.EyebrowMode.NONE;
        JSONObject configuration = new JSONObject();

        // Built from the first name element found at any depth below the pattern, including one
        // nested inside a child element.
        String name = lookNameToJson(pElement.getElementsByTagName("name")).toString();
        NodeList patternMasks = pElement.getElementsByTagName("pattern_mask");
        NodeList tattooMasks = pElement.getElementsByTagName("tattoo_mask");
        NodeList lipstickProfiles = pElement.getElementsByTagName("lipstick_profile");
        NodeList coloredMasks = pElement.getElementsByTagName("colored_mask");
        NodeList colors = pElement.getElementsByTagName("color");
        NodeList paletteGroups = pElement.getElementsByTagName("palettes");
        NodeList eyebrowModes = pElement.getElementsByTagName("eyebrow_mode");
        NodeList eyebrowMode3Ds = pElement.getElementsByTagName("eyebrow_mode_3d");

        boolean patternValid = true;
        boolean downloadMaskValid = true;

        // The break inside only leaves the inner loop; the patternValid condition here then stops
        // the outer loop. The tattoo and coloured mask loops check the same flag, so one missing
        // file skips all remaining masks.
        for (int i = 0; i < patternMasks.getLength() && patternValid; ++i) {
            Element patternMaskElement = (Element) patternMasks.item(i);
            NodeList masks = patternMaskElement.getElementsByTagName("mask");

            for (int j = 0; j < masks.getLength(); ++j) {
                Element maskElement = (Element) masks.item(j);
                String src = maskElement.getAttribute("src");
                String srcPath = prefixPath(src);
                String imageSrc = maskElement.getAttribute("imagesrc");
                String imageSrcPath = prefixPath(imageSrc);
                String obbPath = prefixPath(maskElement.getAttribute("obb_path"));
                String occluderPath = prefixPath(maskElement.getAttribute("occluder_path"));
                // The position tag of each mask maps to a bit through PatternPosition and is ORed
                // in. Two masks with different positions leave both bits set in the look's
                // position.
                position = position | TemplateConsts.PatternPosition.fromTagName(maskElement.getAttribute("position")).getPosition();

                // An absent src or imagesrc attribute is accepted; only a named file that does not
                // exist invalidates the pattern. These checks run before the default colour is
                // read, so a failing mask never overwrites defaultColor.
                if (!TextUtils.isEmpty(src) && !TemplateUtils.fileExists(srcPath)) {
                    patternValid = false;
                    Log.debugToCrashlytics("TemplateParser", "src file is invalid. srcPath=" + srcPath, new NotAnError());
                    break;
                }

                if (!TextUtils.isEmpty(imageSrc) && !TemplateUtils.fileExists(imageSrcPath)) {
                    patternValid = false;
                    Log.debugToCrashlytics("TemplateParser", "imageSrc file is invalid. imageSrcPath=" + imageSrcPath, new NotAnError());
                    break;
                }

                defaultColor = maskElement.getAttribute("defaultcolor");
                defaultColorGuid = maskElement.getAttribute("defaultcolorguid");
                // The value is truncated from a float, and is -1 when the attribute is missing or
                // unparsable.
                int hairWarpingStrength = parseIntOrDefault(maskElement.getAttribute("hair_warping_strength"));

                // All shape attributes are copied as raw strings, empty when missing. The file
                // paths (shapesrc, shapesrc3d, feathersrc3d, imagesrc, secondsrc) go through
                // prefixPath, so they are either absolute or empty.
                JSONObject shape = new JSONObject();
                shape.put("position", maskElement.getAttribute("position"));
                shape.put("eyeleft", maskElement.getAttribute("eyeleft"));
                shape.put("eyetop", maskElement.getAttribute("eyetop"));
                shape.put("eyeright", maskElement.getAttribute("eyeright"));
                shape.put("eyebottom", maskElement.getAttribute("eyebottom"));
                shape.put("eyeshadowside", maskElement.getAttribute("eyeshadowside"));
                shape.put("shapesrc", prefixPath(maskElement.getAttribute("shapesrc")));
                shape.put("browhead", maskElement.getAttribute("browhead"));
                shape.put("browtop", maskElement.getAttribute("browtop"));
                shape.put("browtail", maskElement.getAttribute("browtail"));
                shape.put("basicbrowhead", maskElement.getAttribute("basicbrowhead"));
                shape.put("basicbrowtop", maskElement.getAttribute("basicbrowtop"));
                shape.put("basicbrowtail", maskElement.getAttribute("basicbrowtail"));
                shape.put("basiceyehead", maskElement.getAttribute("basiceyehead"));
                shape.put("basiceyetop", maskElement.getAttribute("basiceyetop"));
                shape.put("basiceyetail", maskElement.getAttribute("basiceyetail"));
                shape.put("shapesrc3d", prefixPath(maskElement.getAttribute("shapesrc3d")));
                shape.put("browhead3d", maskElement.getAttribute("browhead3d"));
                shape.put("browtop3d", maskElement.getAttribute("browtop3d"));
                shape.put("browtail3d", maskElement.getAttribute("browtail3d"));
                shape.put("browcurvature", maskElement.getAttribute("browcurvature"));
                shape.put("browthickness", maskElement.getAttribute("browthickness"));
                shape.put("browpositionx", maskElement.getAttribute("browpositionx"));
                shape.put("browpositiony", maskElement.getAttribute("browpositiony"));
                shape.put("browdefinition", maskElement.getAttribute("browdefinition"));
                shape.put("oversizedratio", maskElement.getAttribute("oversizedratio"));
                shape.put("upperhead3d", maskElement.getAttribute("upperhead3d"));
                shape.put("uppermiddle3d", maskElement.getAttribute("uppermiddle3d"));
                shape.put("uppertail3d", maskElement.getAttribute("uppertail3d"));
                shape.put("lowerhead3d", maskElement.getAttribute("lowerhead3d"));
                shape.put("lowermiddle3d", maskElement.getAttribute("lowermiddle3d"));
                shape.put("lowertail3d", maskElement.getAttribute("lowertail3d"));
                shape.put("feathersrc3d", prefixPath(maskElement.getAttribute("feathersrc3d")));
                shape.put("browgoldenratio", maskElement.getAttribute("browgoldenratio"));
                shape.put("browmatchthickness", maskElement.getAttribute("browmatchthickness"));
                shape.put("browheadlocation", maskElement.getAttribute("browheadlocation"));
                shape.put("browtaillocation", maskElement.getAttribute("browtaillocation"));
                shape.put("imagesrc", imageSrcPath);
                shape.put("modelanchorleft", maskElement.getAttribute("modelanchorleft"));
                shape.put("modelanchorright", maskElement.getAttribute("modelanchorright"));
                shape.put("modelanchorlefttop", maskElement.getAttribute("modelanchorlefttop"));
                shape.put("modelanchorleftbottom", maskElement.getAttribute("modelanchorleftbottom"));
                shape.put("modelanchorrighttop", maskElement.getAttribute("modelanchorrighttop"));
                shape.put("modelanchorrightbottom", maskElement.getAttribute("modelanchorrightbottom"));
                shape.put("eyewearwidth", maskElement.getAttribute("eyewearwidth"));
                shape.put("secondsrc", prefixPath(maskElement.getAttribute("secondsrc")));
                shape.put("modelanchorlefteye", maskElement.getAttribute("modelanchorlefteye"));
                shape.put("modelanchorrighteye", maskElement.getAttribute("modelanchorrighteye"));
                shape.put("modelanchorleftface", maskElement.getAttribute("modelanchorleftface"));
                shape.put("modelanchorrightface", maskElement.getAttribute("modelanchorrightface"));
                shape.put("wigshadowstrength", maskElement.getAttribute("wigshadowstrength"));
                String jsonShape = shape.toString();

                // The mask index is j + 1 and restarts at "1" for each pattern_mask element. The
                // two empty strings are the thumbnail and colour group, which only coloured masks
                // fill.
                maskItems.add(new PatternItem(guid, String.valueOf(j + 1), srcPath, jsonShape, "", "",
                        obbPath, occluderPath, hairWarpingStrength));
            }
        }

        for (int i = 0; i < tattooMasks.getLength() && patternValid; i++) {
            Element tattooMaskElement = (Element) tattooMasks.item(i);
            NodeList tattooMaskNodes = tattooMaskElement.getElementsByTagName("mask");

            for (int j = 0; j < tattooMaskNodes.getLength(); j++) {
                Element tattooMaskNode = (Element) tattooMaskNodes.item(j);
                String tattooMaskSrc = tattooMaskNode.getAttribute("src");
                String tattooMaskSrcPath = prefixPath(tattooMaskSrc);
                JSONObject shape = new JSONObject();
                shape.put("eyeleft", tattooMaskNode.getAttribute("eyeleft"));
                shape.put("eyetop", tattooMaskNode.getAttribute("eyetop"));
                shape.put("eyeright", tattooMaskNode.getAttribute("eyeright"));
                shape.put("eyebottom", tattooMaskNode.getAttribute("eyebottom"));
                shape.put("browhead", tattooMaskNode.getAttribute("browhead"));
                shape.put("browtop", tattooMaskNode.getAttribute("browtop"));
                shape.put("browtail", tattooMaskNode.getAttribute("browtail"));
                shape.put("side", tattooMaskNode.getAttribute("side"));
                shape.put("position", tattooMaskNode.getAttribute("position"));
                shape.put("blend_mode", tattooMaskNode.getAttribute("blend_mode"));
                shape.put("intensity", tattooMaskNode.getAttribute("intensity"));
                String jsonTattooShape = shape.toString();

                // Unlike pattern masks, the tattoo src file is checked even when the attribute is
                // empty, so every tattoo mask needs an existing file.
                if (!TemplateUtils.fileExists(tattooMaskSrcPath)) {
                    patternValid = false;
                    break;
                }

                // Tattoo records are kept in a local list and reach templateData.tattooItems only
                // if the whole pattern stays valid.
                tattooMaskItems.add(new MaskRecord(guid, String.valueOf(j + 1), tattooMaskSrcPath, jsonTattooShape, "", ""));
            }
        }

        for (int i = 0; i < coloredMasks.getLength() && patternValid; i++) {
            Element coloredMaskElement = (Element) coloredMasks.item(i);
            NodeList coloredMaskNodes = coloredMaskElement.getElementsByTagName("mask");
            for (int j = 0; j < coloredMaskNodes.getLength(); j++) {
                Element coloredMaskNode = (Element) coloredMaskNodes.item(j);
                String coloredMaskSrc = coloredMaskNode.getAttribute("src");
                String coloredMaskSrcPath = prefixPath(coloredMaskSrc);
                String coloredMaskSecondSrc = coloredMaskNode.getAttribute("secondsrc");
                String coloredMaskThumbnail = coloredMaskNode.getAttribute("thumbnail");
                String coloredMaskThumbnailPath = prefixPath(coloredMaskThumbnail);
                String coloredMaskSecondSrcPath = prefixPath(coloredMaskSecondSrc);
                int hairWarpStrength = parseIntOrDefault(coloredMaskNode.getAttribute("hair_warping_strength"));

                // Every coloured mask needs an existing src file. The second source is checked
                // only when its attribute is non-empty.
                if (!TemplateUtils.fileExists(coloredMaskSrcPath)) {
                    patternValid = false;
                    break;
                }

                if (!TextUtils.isEmpty(coloredMaskSecondSrc) && !TemplateUtils.fileExists(coloredMaskSecondSrcPath)) {
                    patternValid = false;
                    break;
                }

                JSONObject shape = new JSONObject();
                shape.put("modelanchorleft", coloredMaskNode.getAttribute("modelanchorleft"));
                shape.put("modelanchorright", coloredMaskNode.getAttribute("modelanchorright"));
                shape.put("modelanchorlefttop", coloredMaskNode.getAttribute("modelanchorlefttop"));
                shape.put("modelanchorleftbottom", coloredMaskNode.getAttribute("modelanchorleftbottom"));
                shape.put("modelanchorrighttop", coloredMaskNode.getAttribute("modelanchorrighttop"));
                shape.put("modelanchorrightbottom", coloredMaskNode.getAttribute("modelanchorrightbottom"));
                shape.put("eyewearwidth", coloredMaskNode.getAttribute("eyewearwidth"));
                // An absent second source is stored as "" rather than as the bare base path.
                shape.put("secondsrc", TextUtils.isEmpty(coloredMaskSecondSrc) ? "" : coloredMaskSecondSrcPath);
                String jsonColoredShape = shape.toString();
                // A fresh colour group guid per coloured mask is shared by its colour items and
                // its PatternItem, which is how the mask finds its colours.
                String defaultColorGroup = TemplateUtils.generateGuid();

                NodeList colorNodes = coloredMaskNode.getElementsByTagName("color");

                for (int k = 0; k < colorNodes.getLength(); k++) {
                    Node colorNode = colorNodes.item(k);
                    // Colours go into colorItems right away, before the thumbnail check at the
                    // end. They therefore stay in templateData even if the look itself is dropped.
                    // Intensity, shimmer intensity and hidden intensity are all -1, and shimmer is
                    // false.
                    TemplateItem data = createColorItem(defaultColorGroup, colorNode, -1, false, -1, -1, category, null, null, this.sourceType.name());
                    templateData.colorItems.add(data);
                }

                maskItems.add(new PatternItem(guid, String.valueOf(j + 1), coloredMaskSrcPath, jsonColoredShape, coloredMaskThumbnailPath, defaultColorGroup,
                        "", "", hairWarpStrength));
            }
        }

        // Each iteration overwrites the value, so only the last lipstick_profile counts; the
        // eyebrow loops below behave the same way. With no such element, the defaults set above
        // remain.
        for (int i = 0; i < lipstickProfiles.getLength(); i++) {
            Element lipstickProfileElm = (Element) lipstickProfiles.item(i);
            String type = lipstickProfileElm.getAttribute("type");
            lipstickInfo = new YMKPrimitiveData.LipstickInfo(YMKPrimitiveData.LipstickType.parse(type));
        }

        for (int i = 0; i < eyebrowModes.getLength(); i++) {
            Element eyebrowModeElm = (Element) eyebrowModes.item(i);
            String type = eyebrowModeElm.getAttribute("type");
            eyebrowMode = YMKPrimitiveData.EyebrowMode.parse(type);
        }

        for (int i = 0; i < eyebrowMode3Ds.getLength(); i++) {
            Element eyebrowMode3dElm = (Element) eyebrowMode3Ds.item(i);
            String type = eyebrowMode3dElm.getAttribute("type");
            eyebrowMode3D = YMKPrimitiveData.EyebrowMode.parse(type);
        }

        // Replaces any list already stored for this guid. Every colour element with a non-empty
        // guid then adds a record with a colour count of 1.
        templateData.maskMap.put(guid, new ArrayList<>());
        for (int i = 0; i < colors.getLength(); i++) {
            String colorGuid = ((Element) colors.item(i)).getAttribute("guid");
            if (!TextUtils.isEmpty(colorGuid)) {
                templateData.maskMap.get(guid).add(
                        new PatternRecord(guid, colorGuid, this.sourceType.name(), 1, null, "", "", PatternRecord.EMPTY));
            }
        }

        // Only the first palettes element is read. The colour count is the number of
        // comma-separated intensities: "80,60,40" gives 3. An empty attribute gives 0, because the
        // explicit check avoids split returning one empty item.
        if (paletteGroups.getLength() > 0) {
            NodeList palettes = ((Element) paletteGroups.item(0)).getElementsByTagName("palette_guid");
            for (int i = 0; i < palettes.getLength(); i++) {
                Element node = (Element) palettes.item(i);
                String paletteGuid = node.getTextContent().trim();
                String colorIntensities = node.getAttribute("color_intensities");
                String[] intensities = colorIntensities.isEmpty() ? new String[0] : colorIntensities.split(",");
                int paletteColorCount = intensities != null ? intensities.length : 0;
                String palMaskRadius = node.getAttribute("radius");

                templateData.maskMap.get(guid).add(
                        new PatternRecord(guid, paletteGuid, this.sourceType.name(), paletteColorCount, colorIntensities, palMaskRadius, "",
                                PatternRecord.EMPTY));
            }
        }

        // Any exception from put is rethrown unchecked through Exceptions.propagate and reaches
        // parse2's catch.
        try {
            // lipstick_type is always written, as the default info's type when no profile was
            // found. The keys below are added only when their value is set.
            configuration.put("lipstick_type", lipstickInfo.getType().name());

            if (eyebrowMode != YMKPrimitiveData.EyebrowMode.NONE) {
                configuration.put("eyebrow_mode", eyebrowMode.toJsonValue());
            }
            if (eyebrowMode3D != YMKPrimitiveData.EyebrowMode.NONE) {
                configuration.put("eyebrow_mode_3d", eyebrowMode3D.toJsonValue());
            }
            if (!TextUtils.isEmpty(wigColoringMode)) {
                configuration.put("wig_coloring_mode", wigColoringMode);
            }
            if (!TextUtils.isEmpty(faceArtLayer2)) {
                configuration.put("face_art_layer2", faceArtLayer2);
            }
            if (!TextUtils.isEmpty(wigModelMode)) {
                configuration.put("wig_model_mode", wigModelMode);
            }
            if (!TextUtils.isEmpty(patternType)) {
                configuration.put("type", patternType);
            }

            // ombre_range is written whenever the parsed value differs from -1. ombre_line_offset
            // is written only when it lies within TemplateConsts.UNIT_RANGE.
            if (-1f != ombreRange) {
                configuration.put("ombre_range", ombreRange);
            }
            if (TemplateConsts.UNIT_RANGE.contains(ombreLineOffset)) {
                configuration.put("ombre_line_offset", ombreLineOffset);
            }
        } catch (Throwable t) {
            throw Exceptions.propagate(t);
        }

        // Check if the template is default
        boolean isDefaultTemplate = !TextUtils.isEmpty(this.defaultGuid) && this.defaultGuid.equalsIgnoreCase(guid);

        boolean isPatternValid = patternValid;
        // The thumbnail becomes basePath plus the relative path, or "" when none is given. The
        // download flag is true only for the DOWNLOAD source, and the default colour is formatted
        // only when it is non-empty.
        LookTemplate pattern = new LookTemplate(guid, category, name, !TextUtils.isEmpty(thumbPath) ? basePath + thumbPath : "",
                this.sourceType.name(), makeupMode, version, this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                pElement.getAttribute("sku_guid"), configuration.toString(), !TextUtils.isEmpty(defaultColor) ? TemplateUtils.formatColor(defaultColor) : "", defaultColorGuid,
                !TextUtils.isEmpty(textureSupportedMode) ? textureSupportedMode : "",
                !TextUtils.isEmpty(hiddenInRoom) ? hiddenInRoom : "", isDefaultTemplate, position, isPremium);
        // A thumbnail that is named but missing invalidates the pattern; an empty thumbnail path
        // is accepted. The check reads the absolute path stored in the LookTemplate.
        isPatternValid = isPatternValid && (TextUtils.isEmpty(pattern.getThumbnailPath()) || TemplateUtils.fileExists(pattern.getThumbnailPath()));
        // Only valid patterns commit their masks, tattoo items and look. An invalid pattern adds
        // nothing to these three lists.
        if (isPatternValid && downloadMaskValid) {
            for (PatternItem maskItem : maskItems) {
                templateData.maskItems.add(maskItem);
            }
            for (MaskRecord tattooShape : tattooMaskItems) {
                templateData.tattooItems.add(tattooShape);
            }
            templateData.looks.add(pattern);
        }
    }

    /**
     * Returns the trimmed text of each engine_color inside the first engine_colors descendant, in
     * document order. The result is null when there is no engine_colors element, and an empty list
     * when that element has no entries.
     */
    private static List<String> parseEngineColors(Element element) {
        List<String> result;
        NodeList engineColors = element.getElementsByTagName("engine_colors");
        if (engineColors.getLength() > 0) {
            result = new ArrayList<>();
            NodeList engineColorList = ((Element) engineColors.item(0)).getElementsByTagName("engine_color");
            for (int i = 0; i < engineColorList.getLength(); ++i) {
                result.add(engineColorList.item(i).getTextContent().trim());
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Creates one palette with its colours, styles and pattern links for each palette element
     * found below the palettes child.
     */
    private void parsePalette(String category, Element paletteElement, float version) {

        // Read palette
        NodeList palettes = paletteElement.getElementsByTagName("palette");
        for (int i = 0; i < palettes.getLength(); i++) {
            Element palette = (Element) palettes.item(i);
            // When skuAllowed is false, palettes that carry a sku_guid are skipped entirely.
            if (skuAllowed || TextUtils.isEmpty(palette.getAttribute("sku_guid"))) {
                NodeList names = palette.getElementsByTagName("name");
                NodeList colorsElm = palette.getElementsByTagName("colors");
                NodeList colorIsShimmers = palette.getElementsByTagName("color_is_shimmers");
                NodeList shimmerIntensities = palette.getElementsByTagName("shimmer_intensity");
                NodeList patternElms = palette.getElementsByTagName("patterns");
                NodeList supportPatternElms = palette.getElementsByTagName("supported_patterns");
                NodeList styleElms = palette.getElementsByTagName("styles");
                String paletteId = palette.getAttribute("guid");
                String name = lookNameToJson(names).toString();
                // Only palettes for which isAccessoryAllowed is false are parsed, that is,
                // palettes not stored or whose stored source fails isSourceAllowed.
                if (!isAccessoryAllowed(paletteId)) {
                    // One generated group guid ties every colour and level colour of this palette
                    // to its PaletteItem.
                    String colorGroup = TemplateUtils.generateGuid();
                    NodeList engineColorsElm = palette.getElementsByTagName("engine_colors");
                    List<String> engineColorStrings = null;

                    int colorCount = 0;

                    int shimmerCount = 0;
                    String hairDyeMode;
                    // Here engine colours come from the palette's own engine_colors element and
                    // are matched to colours by index k.
                    if (engineColorsElm.getLength() > 0) {
                        engineColorStrings = new ArrayList<>();
                        NodeList engineColorList = ((Element) engineColorsElm.item(0)).getElementsByTagName("engine_color");
                        for (int j = 0; j < engineColorList.getLength(); ++j) {
                            Node engineColorNode = engineColorList.item(j);
                            engineColorStrings.add(engineColorNode.getTextContent().trim());
                            Log.d("TemplateParser", "engine color string=" + engineColorNode.getTextContent().trim());
                        }
                    }
                    if (colorsElm.getLength() > 0) {
                        Element colorsNode = (Element) colorsElm.item(0);
                        NodeList colorList = colorsNode.getElementsByTagName("color");
                        NodeList levelColorList = colorsNode.getElementsByTagName("level_color");
                        // The colour count is the larger of the two lists: 3 color and 5
                        // level_color entries give 5. It is stored on the palette and on each
                        // pattern record below. Without a colors element it stays 0.
                        colorCount = Math.max(colorList.getLength(), levelColorList.getLength());
                        String colorIntensities = palette.getAttribute("color_intensities");
                        // Per-colour intensities are read by index. shine_intensities entries
                        // become each colour's hidden intensity.
                        String[] intensities = colorIntensities.isEmpty() ? new String[0] : colorIntensities.split(",");
                        String hiddenIntensities = palette.getAttribute("shine_intensities");
                        String[] hiddens = hiddenIntensities.isEmpty() ? new String[0] : hiddenIntensities.split(",");
                        hairDyeMode = palette.getAttribute("hair_dye_mode");

                        NodeList colorIsShimmerNodeList = null;
                        if (colorIsShimmers.getLength() > 0) {
                            NodeList shimmers = ((Element) colorIsShimmers.item(0)).getElementsByTagName("color_is_shimmer");
                            if (shimmers != null) {
                                shimmerCount = shimmers.getLength();
                                // A count mismatch is only logged; parsing carries on with the
                                // shimmer list as it is.
                                if (shimmerCount != 0 && colorCount != shimmerCount) {
                                    Log.d("TemplateParser", "parse() warning. colorCount(" + colorCount + ") != isShimmerCount(" + shimmerCount + ") (paletteGuid=" + paletteId + ")");
                                }
                            }
                            colorIsShimmerNodeList = shimmers;
                        }

                        for (int k = 0; k < colorList.getLength(); ++k) {
                            final boolean isShimmer = TemplateUtils.isShimmer(colorIsShimmerNodeList, k);
                            int shimmerIntensity = parseIntOrDefault(shimmerIntensities, k);
                            // Intensity strings are parsed as floats and truncated: "75.9" gives
                            // 75. Indexes past the end of a list give -1, or null for the engine
                            // colour. A non-numeric entry throws NumberFormatException, which
                            // aborts the whole parse.
                            TemplateItem data = createColorItem(colorGroup, colorList.item(k),
                                    k < intensities.length ? (int) Float.parseFloat(intensities[k]) : -1,
                                    isShimmer,
                                    shimmerIntensity,
                                    k < hiddens.length ? (int) Float.parseFloat(hiddens[k]) : -1,
                                    category,
                                    engineColorStrings != null && engineColorStrings.size() > k ? engineColorStrings.get(k) : null,
                                    hairDyeMode,
                                    this.sourceType.name());
                            templateData.paletteColors.add(data);
                        }

                        for (int m = 0; m < levelColorList.getLength(); ++m) {
                            Node levelColorNode = levelColorList.item(m);
                            // Level colours take their intensity from their own intensity
                            // attribute and share the palette's colour group.
                            TemplateItem data = createLevelColorItem(colorGroup, TemplateConsts.parseInt(((Element) levelColorNode).getAttribute("intensity")), levelColorNode, category);
                            templateData.paletteColors.add(data);
                        }
                    }

                    PaletteStyleRecord paletteStyleRecord;
                    // Only the first styles element is read. Every style_guid must carry
                    // inner_ratio and feather_strength: getNamedItem returns null for a missing
                    // attribute, and the resulting NullPointerException ends the parse. Shine
                    // intensity is fixed at 100.
                    if (styleElms.getLength() > 0) {
                        Node styleNode = styleElms.item(0);
                        NodeList styles = ((Element) styleNode).getElementsByTagName("style_guid");
                        for (int k = 0; k < styles.getLength(); ++k) {
                            NamedNodeMap namedNode = styles.item(k).getAttributes();
                            String innerRatioStr = namedNode.getNamedItem("inner_ratio").getNodeValue();
                            String featherStrengthStr = namedNode.getNamedItem("feather_strength").getNodeValue();
                            int innerRatio = (int) Float.parseFloat(innerRatioStr);
                            int featherStrength = (int) Float.parseFloat(featherStrengthStr);
                            int shineIntensity = (int) Float.parseFloat("100");

                            String styleGuid = styles.item(k).getTextContent().trim();
                            paletteStyleRecord = new PaletteStyleRecord(paletteId, styleGuid, innerRatio, featherStrength, shineIntensity);
                            templateData.paletteStyles.add(paletteStyleRecord);
                        }
                    }

                    // Starts a fresh pattern list for this palette, replacing any earlier list
                    // under the same guid.
                    templateData.paletteMap.put(paletteId, new ArrayList<>());
                    if (patternElms.getLength() > 0) {
                        NodeList patterns = ((Element) patternElms.item(0)).getElementsByTagName("pattern_guid");
                        for (int j = 0; j < patterns.getLength(); ++j) {
                            Element patternElement = (Element) patterns.item(j);
                            String patternId = patternElement.getTextContent().trim();

                            // pattern_guid elements with empty text are skipped. Each remaining
                            // link stores the palette's colour count, the raw intensity strings
                            // and MakeupParams built from the gloss, shimmer and brow attributes.
                            // The shimmer colour is formatted first.
                            if (!TextUtils.isEmpty(patternId)) {
                                String colorIntensities = patternElement.getAttribute("color_intensities");
                                String hiddenIntensity = patternElement.getAttribute("hidden_intensity");

                                String gloss = patternElement.getAttribute("gloss");
                                String shimmerColor = TemplateUtils.formatColor(patternElement.getAttribute("shimmer_color"));
                                String shimmerIntensity = patternElement.getAttribute("shimmer_intensity");
                                String shimmerDensity = patternElement.getAttribute("shimmer_density");
                                String shimmerGranularity = patternElement.getAttribute("shimmer_granularity");

                                String browCurvature = patternElement.getAttribute("browcurvature");
                                String browThickness = patternElement.getAttribute("browthickness");
                                String browPositionX = patternElement.getAttribute("browpositionx");
                                String browPositionY = patternElement.getAttribute("browpositiony");
                                String browDefinition = patternElement.getAttribute("browdefinition");
                                String oversizedRatio = patternElement.getAttribute("oversizedratio");
                                String browHeadLocation = patternElement.getAttribute("browheadlocation");
                                String browTailLocation = patternElement.getAttribute("browtaillocation");
                                PatternRecord.MakeupParams params = new PatternRecord.MakeupParams(gloss, shimmerColor, shimmerIntensity, shimmerDensity,
                                        shimmerGranularity, browCurvature, browThickness, browPositionX, browPositionY, browDefinition, oversizedRatio, browHeadLocation,
                                        browTailLocation, "");

                                templateData.paletteMap.get(paletteId).add(
                                        new PatternRecord(patternId, paletteId, this.sourceType.name(), colorCount, colorIntensities, "", hiddenIntensity, params));
                            }
                        }
                    }

                    boolean isDefaultTemplate0 = !TextUtils.isEmpty(this.defaultGuid) && this.defaultGuid.equalsIgnoreCase(paletteId);

                    // Each supported pattern needs a color_references child. Without one, item(0)
                    // is null and the chained call throws, ending the parse.
                    if (supportPatternElms.getLength() > 0) {
                        NodeList supportPatterns = ((Element) supportPatternElms.item(0)).getElementsByTagName("pattern");
                        for (int j = 0; j < supportPatterns.getLength(); ++j) {
                            Element sPatternElement = (Element) supportPatterns.item(j);
                            NodeList pColors = ((Element) sPatternElement.getElementsByTagName("color_references").item(0))
                                    .getElementsByTagName("color_reference");
                            String patternId = sPatternElement.getAttribute("pattern_guid");

                            if (!TextUtils.isEmpty(patternId)) {
                                String colorIndex = "";
                                String colorIntensity = "";
                                String shineIntensity = "";

                                for (int k = 0; k < pColors.getLength(); ++k) {
                                    Element color = (Element) pColors.item(k);

                                    // Values from each reference are joined with ", ", so
                                    // references with palette_color_index 0 and 2 give "0, 2".
                                    // While an accumulated string is still empty, the next value
                                    // is added without a separator, so empty values collapse.
                                    colorIndex += (TextUtils.isEmpty(colorIndex) ? "" : ", ") + color.getAttribute("palette_color_index");
                                    colorIntensity += (TextUtils.isEmpty(colorIntensity) ? "" : ", ") + color.getAttribute("color_intensity");
                                    shineIntensity += (TextUtils.isEmpty(shineIntensity) ? "" : ", ") + color.getAttribute("shine_intensity");
                                }

                                // This record uses the constructor that also takes the joined
                                // colour indexes. The joined shine intensities go into the last
                                // MakeupParams field; all other params are empty.
                                templateData.paletteMap.get(paletteId).add(
                                        new PatternRecord(patternId, paletteId, colorIndex, this.sourceType.name(), colorCount, colorIntensity, "",
                                                "", new PatternRecord.MakeupParams("", "", "", "", "", "", "", "", "", "", "", "", "", shineIntensity)));
                            }
                        }
                    }

                    // The palette thumbnail goes through prefixPath. The default flag compares
                    // defaultGuid with the palette guid, ignoring case.
                    PaletteItem paletteItem = new PaletteItem(paletteId, colorGroup, colorCount, name,
                            prefixPath(palette.getAttribute("thumbnail")), this.sourceType.name(), version, -1,
                            this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                            palette.getAttribute("sku_guid"),
                            category,
                            palette.getAttribute("color_number"),
                            palette.getAttribute("subtype"),
                            isDefaultTemplate0);
                    templateData.palettes.add(paletteItem);
                }
            }
        }
    }

    /**
     * Each color element becomes its own one-colour group under a generated guid. Level colours
     * are handled in a second pass below.
     */
    private void parseColors(String category, Element colorsElement, List<String> engineColorStrings, float version) {

        // Read colors
        NodeList colors = colorsElement.getElementsByTagName("color");
        NodeList levelColorNodeList = colorsElement.getElementsByTagName("level_color");
        for (int i = 0; i < colors.getLength(); i++) {
            Node color = colors.item(i);
            Element element = (Element) color;
            // When skuAllowed is false, colours carrying a sku_guid are skipped.
            if (skuAllowed || TextUtils.isEmpty(element.getAttribute("sku_guid"))) {
                String intensityStr = element.getAttribute("intensity");
                // The engine colour is matched by the index among all color elements, including
                // skipped ones. Intensity comes from the intensity attribute through
                // TemplateConsts.parseInt.
                TemplateItem templateItem = createColorItem(TemplateUtils.generateGuid(), color, TemplateConsts.parseInt(intensityStr), false,
                        -1, -1, category, engineColorStrings != null && engineColorStrings.size() > i ? engineColorStrings.get(i) : null, null, this.sourceType.name());
                // The palette key is the colour's guid attribute when present, otherwise the
                // generated group guid, so every colour gets a key.
                String paletteGuid = !TextUtils.isEmpty(templateItem.getGuid()) ? templateItem.getGuid() : templateItem.getColorGroupId();

                templateData.colorItems.add(templateItem);
                // A paletteMap entry is created for every colour, including the categories below
                // that get no palette.
                templateData.paletteMap.put(paletteGuid, new ArrayList<>());

                // Embed single color as the palette
                if (!category.equals("eye_shadow") && !category.equals("lipstick")
                        && !category.equals("face_contour_pattern") && !category.equals("hair_dye")) {

                    boolean isDefaultTemplate = !TextUtils.isEmpty(this.defaultGuid) && this.defaultGuid.equalsIgnoreCase(paletteGuid);
                    PaletteItem paletteItem = new PaletteItem(paletteGuid,
                            templateItem.getColorGroupId(),
                            1,
                            "",
                            "",
                            this.sourceType.name(),
                            version,
                            -1,
                            this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                            element.getAttribute("sku_guid"),
                            category,
                            element.getAttribute("color_number"),
                            "",
                            isDefaultTemplate);
                    // The palette and its optional pattern link are added only when
                    // isAccessoryAllowed is false for the palette guid.
                    if (!isAccessoryAllowed(paletteItem.getGuid())) {
                        templateData.palettes.add(paletteItem);

                        String patternId = element.getAttribute("pattern_guid");
                        if (!TextUtils.isEmpty(patternId)) {
                            // The link keeps the raw intensity attribute string and a colour count
                            // of 1.
                            Objects.requireNonNull(templateData.paletteMap.get(paletteGuid)).add(new PatternRecord(
                                    patternId, paletteItem.getGuid(), this.sourceType.name(), 1, intensityStr, "", "",
                                    PatternRecord.EMPTY));
                        }
                    }
                }
            }
        }

        // Each level colour becomes its own one-colour palette in every category, with neither the
        // category exclusion nor the SKU check applied above.
        for (int i = 0; i < levelColorNodeList.getLength(); ++i) {
            Node color = levelColorNodeList.item(i);
            Element element = (Element) color;
            String intensityStr = element.getAttribute("intensity");
            int intensity = TemplateConsts.parseInt(intensityStr);
            // createLevelColorItem reads the bounds and colour from the element text, and its guid
            // attribute becomes the palette key when non-empty.
            TemplateItem templateItem = createLevelColorItem(TemplateUtils.generateGuid(), intensity, color, category);
            String paletteId = !TextUtils.isEmpty(templateItem.getGuid()) ? templateItem.getGuid() : templateItem.getColorGroupId();

            templateData.paletteMap.put(paletteId, new ArrayList<>());
            String patternGuid = element.getAttribute("pattern_guid");

            boolean isDefaultTemplate = !TextUtils.isEmpty(this.defaultGuid) && this.defaultGuid.equalsIgnoreCase(paletteId);
            PaletteItem paletteItem = new PaletteItem(paletteId,
                    templateItem.getColorGroupId(),
                    1,
                    "",
                    "",
                    this.sourceType.name(),
                    version,
                    -1,
                    this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                    element.getAttribute("sku_guid"),
                    category,
                    element.getAttribute("color_number"),
                    "",
                    isDefaultTemplate);

            if (!isAccessoryAllowed(paletteItem.getGuid())) {
                // Unlike plain colours, a level colour item is stored only together with its
                // palette.
                templateData.colorItems.add(templateItem);
                templateData.palettes.add(paletteItem);

                if (!TextUtils.isEmpty(patternGuid)) {
                    Objects.requireNonNull(templateData.paletteMap.get(paletteId)).add(new PatternRecord(
                            patternGuid, paletteItem.getGuid(), this.sourceType.name(), 1, intensity + "", "", "",
                            PatternRecord.EMPTY));
                }
            }
        }
    }

    /**
     * Copies each style's guid, inner ratio and feather strength as raw strings; the remaining
     * style fields are left empty.
     */
    private void parseStyles(Element styleElement) {
        NodeList styles = styleElement.getElementsByTagName("style");

        for (int i = 0; i < styles.getLength(); ++i) {
            Element element = (Element) styles.item(i);
            String styleGuid = element.getAttribute("guid");
            String innerRatio = element.getAttribute("inner_ratio");
            String featherStrength = element.getAttribute("feather_strength");
            StyleRecord record = new StyleRecord(styleGuid, "", innerRatio, featherStrength, "", "", "");
            templateData.styleRecords.add(record);
        }
    }

    /**
     * Turns one effect of a preset into an effect template, and may add a colour list, a generated
     * palette, a style record and download entries. pattern and palette are both null, or both
     * supplied by parseLooks in pattern-palette mode. colorGroupId keys the effect's colour list
     * in paletteTypes. paletteIdByEffect is the colour group of the effect's colours and the guid
     * of any generated palette. effectGuid is the 1-based position of the effect in its preset.
     */
    private void parseLookPart(Element element, String presetGuid, float version, int effectIndex, Element pattern, Element palette) {
        // Each lookup below searches every descendant of the effect element, and the values read
        // later use the first match only.
        NodeList nameEls = element.getElementsByTagName("name");
        String colorGroupId = TemplateUtils.generateGuid();
        String paletteIdByEffect = TemplateUtils.generateGuid();
        String effectGuid = String.valueOf(effectIndex + 1);
        NodeList patternIdEls = element.getElementsByTagName("pattern_guid");
        NodeList paletteIdEls = element.getElementsByTagName("palette_guid");
        NodeList effectTypeEls = element.getElementsByTagName("effect_type");
        NodeList intensityEls = element.getElementsByTagName("global_intensity");
        NodeList colorEls = element.getElementsByTagName("color");
        NodeList colorIntensityEls = element.getElementsByTagName("color_intensity");
        NodeList isShimmerEls = element.getElementsByTagName("color_is_shimmer");
        NodeList shimmerIntensityEls = element.getElementsByTagName("shimmer_intensity");
        NodeList levelIntensityEls = element.getElementsByTagName("intensity");
        NodeList hiddenIntensityEls = element.getElementsByTagName("hidden_intensity");
        NodeList shineIntensityEls = element.getElementsByTagName("shine_intensity");
        NodeList radiusEls = element.getElementsByTagName("radius");
        NodeList levelColorList = element.getElementsByTagName("level_color");
        NodeList featherNodeList = element.getElementsByTagName("feather_strength");
        NodeList innerRatioNodeList = element.getElementsByTagName("inner_ratio");
        NodeList coloredMaskIndexNodeList = element.getElementsByTagName("colored_mask_index");
        NodeList positionNodeList = element.getElementsByTagName("position");
        NodeList foundationIntensityModeList = element.getElementsByTagName("foundation_intensity_mode");
        NodeList browDefinitionNodeList = element.getElementsByTagName("browdefinition");
        NodeList browNodeCurvatureList = element.getElementsByTagName("browcurvature");
        NodeList browThicknessList = element.getElementsByTagName("browthickness");
        NodeList browPositionXList = element.getElementsByTagName("browpositionx");
        NodeList browPositionYList = element.getElementsByTagName("browpositiony");
        NodeList headLocationList = element.getElementsByTagName("browheadlocation");
        NodeList tailLocationList = element.getElementsByTagName("browtaillocation");
        NodeList skuList = element.getElementsByTagName("sku_set");
        NodeList ombreRangeList = element.getElementsByTagName("ombre_range");
        NodeList ombreLineOffsetList = element.getElementsByTagName("ombre_line_offset");

        String pIndexGuid = null;
        String paletteIndexGuid = null;
        String patternId;
        String paletteId;
        // In pattern-palette mode the ids come from attributes, and only then are the mask and
        // colour index attributes kept. getAttribute returns "" for a missing attribute, so both
        // indexes are non-null in that mode.
        if (pattern != null) {
            // If the look is in palette mode
            patternId = pattern.getAttribute("pattern_guid");
            pIndexGuid = pattern.getAttribute("pattern_mask_index");
        } else {
            // Otherwise the first pattern_guid or palette_guid text is used, or null when the
            // effect has none.
            patternId = patternIdEls.getLength() > 0 ? patternIdEls.item(0).getTextContent().trim() : null;
        }
        if (palette != null) {
            paletteId = palette.getAttribute("palette_guid");
            paletteIndexGuid = palette.getAttribute("palette_color_index");
        } else {
            paletteId = paletteIdEls.getLength() > 0 ? paletteIdEls.item(0).getTextContent().trim() : null;
        }
        String effectType = effectTypeEls.getLength() > 0 ? effectTypeEls.item(0).getTextContent().trim() : null;
        String maskIntensity = intensityEls.getLength() > 0 ? intensityEls.item(0).getTextContent().trim() : "";
        String coloredMaskIndex = coloredMaskIndexNodeList.getLength() > 0 ? coloredMaskIndexNodeList.item(0).getTextContent().trim() : "";
        String position = positionNodeList.getLength() > 0 ? positionNodeList.item(0).getTextContent().trim() : "";
        String levelIntensity = levelIntensityEls.getLength() > 0 ? levelIntensityEls.item(0).getTextContent().trim() : "";
        String hiddenIntensity = hiddenIntensityEls.getLength() > 0 ? hiddenIntensityEls.item(0).getTextContent().trim() : "";
        String palMaskRadius = radiusEls.getLength() > 0 ? radiusEls.item(0).getTextContent().trim() : "";
        String shineIntensity = shineIntensityEls.getLength() > 0 ? shineIntensityEls.item(0).getTextContent().trim() : "";
        // A non-empty hidden_intensity replaces shine_intensity in the shape.
        if (!TextUtils.isEmpty(hiddenIntensity)) {
            shineIntensity = hiddenIntensity;
        }
        String foundationModeStr = foundationIntensityModeList.getLength() > 0 ? foundationIntensityModeList.item(0).getTextContent().trim() : "";
        String browDefinition = browDefinitionNodeList.getLength() > 0 ? browDefinitionNodeList.item(0).getTextContent().trim() : "";
        String browCurvature = browNodeCurvatureList.getLength() > 0 ? browNodeCurvatureList.item(0).getTextContent().trim() : "";
        String browThickness = browThicknessList.getLength() > 0 ? browThicknessList.item(0).getTextContent().trim() : "";
        String browPositionX = browPositionXList.getLength() > 0 ? browPositionXList.item(0).getTextContent().trim() : "";
        String browPositionY = browPositionYList.getLength() > 0 ? browPositionYList.item(0).getTextContent().trim() : "";
        String upperHead3d = headLocationList.getLength() > 0 ? headLocationList.item(0).getTextContent().trim() : "";
        String upperTail3d = tailLocationList.getLength() > 0 ? tailLocationList.item(0).getTextContent().trim() : "";
        String sku = skuList.getLength() > 0 ? skuList.item(0).getTextContent().trim() : "";
        String ombreRangeStr = ombreRangeList.getLength() > 0 ? ombreRangeList.item(0).getTextContent().trim() : "";
        float ombreRange = TemplateConsts.parseFloat(ombreRangeStr);
        String ombreLineOffsetStr = ombreLineOffsetList.getLength() > 0 ? ombreLineOffsetList.item(0).getTextContent().trim() : "";
        float ombreLineOffset = TemplateConsts.parseFloat(ombreLineOffsetStr);

        // With SKU filtering on, the effect is dropped before anything is recorded if its pattern
        // id is non-empty, not a look from this document, not stored and not in guidFilter. The
        // palette id gets the same test. Example: pattern "p1" listed only in guidFilter is kept.
        if (this.skuFilterEnabled && !TextUtils.isEmpty(patternId) && !isLookGuid(patternId) && !hasMakeupRecord(patternId) && !isInGuidFilter(patternId)) {
            return;
        }
        if (this.skuFilterEnabled && !TextUtils.isEmpty(paletteId) && !isPaletteGuid(paletteId) && !hasAccessoryRecord(paletteId) && !isInGuidFilter(paletteId)) {
            return;
        }

        // The warning fires only when there are more shimmer flags than colours, and its message
        // shows 0 as the colour count.
        if (isShimmerEls.getLength() != 0 && isShimmerEls.getLength() > colorEls.getLength()) {
            Log.d("TemplateParser", "parse() warning. colorCount(" + 0 + ") != isShimmerCount(" + isShimmerEls.getLength() + ") (presetGUID=" + presetGuid + ")");
        }
        List<TemplateItem> colorList = new ArrayList<>();
        // The list is registered before colours are read. It therefore stays in paletteTypes even
        // when the palette check below returns early.
        templateData.paletteTypes.put(colorGroupId, colorList);

        boolean needCreatePalette = false;
        int colorCount = 0;
        String colorNumber = null;
        if (colorEls.getLength() > 0) {
            colorCount = colorEls.getLength();
            colorNumber = String.valueOf(colorCount);
            needCreatePalette = true;
            NodeList engineColorElms = element.getElementsByTagName("engine_color");

            StringBuilder textColor = null;
            for (int j = 0; j < colorEls.getLength(); ++j) {
                // Intensity is truncated from a float; -1 when there is no entry at this index. A
                // non-numeric value throws NumberFormatException out to parse2.
                int intensity = colorIntensityEls.getLength() > j ? (int) Float.parseFloat(colorIntensityEls.item(j).getTextContent().trim()) : -1;
                boolean isShimmer = TemplateUtils.isShimmer(isShimmerEls, j);
                int shimmerIntensity = parseIntOrDefault(shimmerIntensityEls, j);
                // The hidden intensity of colour j is read from the shine_intensity elements by
                // index.
                int hiddenIntensityInt = TemplateConsts.parseInt(shineIntensityEls.getLength() > j ? shineIntensityEls.item(j).getTextContent().trim() : "");
                String engineColorString = engineColorElms.getLength() > j ? engineColorElms.item(j).getTextContent() : "";
                if (engineColorString.isEmpty()) {
                    // With no engine_color at index j, lookupEngineColor tries the stored colour
                    // of the referenced palette at the same index; it returns "" for anything but
                    // wig effects.
                    engineColorString = lookupEngineColor(paletteId, effectType, j);
                }
                TemplateItem templateItem = createColorItem(paletteIdByEffect, colorEls.item(j), intensity, isShimmer, shimmerIntensity, hiddenIntensityInt, effectType, engineColorString, null, this.sourceType.name());
                if (textColor == null) {
                    textColor = new StringBuilder(templateItem.getColor());
                } else {
                    textColor.append(",").append(templateItem.getColor());
                }
                // A colour with a guid attribute replaces paletteId, so the last colour with a
                // non-empty guid decides the palette. Example: guids "", "c2", "" give paletteId
                // "c2".
                if (!templateItem.getGuid().isEmpty()) {
                    paletteId = templateItem.getGuid();
                }
                templateData.paletteTypes.get(colorGroupId).add(templateItem);
            }

            // With SKU filtering, the effect is dropped when the palette resolved from the colours
            // is neither in this document nor stored.
            if (this.skuFilterEnabled && !TextUtils.isEmpty(paletteId)) {
                if (!isPaletteGuid(paletteId) && !hasAccessoryRecord(paletteId)) {
                    return;
                }
            }
            // A palette is generated only when the resolved palette is unknown both here and in
            // the database. A known palette is reused as it is.
            needCreatePalette = needCreatePalette && !isPaletteGuid(paletteId) && !hasAccessoryRecord(paletteId);
        }

        // If both color and level_color elements exist, the level colour count wins, and the
        // palette decision is made again from the palette id after the level colours.
        if (levelColorList.getLength() > 0) {
            colorCount = levelColorList.getLength();
            colorNumber = String.valueOf(colorCount);
            needCreatePalette = true;
            for (int i = 0; i < levelColorList.getLength(); ++i) {
                int intensity = colorIntensityEls.getLength() > i ? (int) Float.parseFloat(colorIntensityEls.item(i).getTextContent().trim()) : -1;
                TemplateItem templateItem = createLevelColorItem(paletteIdByEffect, intensity, levelColorList.item(i), effectType);
                if (!templateItem.getGuid().isEmpty()) {
                    paletteId = templateItem.getGuid();
                }
                templateData.paletteTypes.get(colorGroupId).add(templateItem);
            }
            needCreatePalette = needCreatePalette && !isPaletteGuid(paletteId) && !hasAccessoryRecord(paletteId);
        }

        String styleGuid = null;
        // A style needs both feather_strength and inner_ratio. It gets a generated guid and is
        // linked to the resolved palette, or to paletteIdByEffect when none resolved. Shine
        // intensity is fixed at 100.
        if (featherNodeList.getLength() > 0 && innerRatioNodeList.getLength() > 0) {
            styleGuid = TemplateUtils.generateGuid();
            String featherStrengthStr = featherNodeList.item(0).getTextContent().trim();
            String innerRatioStr = innerRatioNodeList.item(0).getTextContent().trim();
            StyleRecord styleRecord = new StyleRecord(styleGuid, "", innerRatioStr, featherStrengthStr, "", "", "");
            templateData.styleRecords.add(styleRecord);

            PaletteStyleRecord paletteStyleRecord = new PaletteStyleRecord(paletteId != null ? paletteId : paletteIdByEffect, styleGuid, TemplateConsts.parseInt(innerRatioStr), TemplateConsts.parseInt(featherStrengthStr), TemplateConsts.parseInt("100"));

            templateData.paletteStyles.add(paletteStyleRecord);
        }

        // A generated palette keeps a resolved paletteId as its guid. Otherwise it takes
        // paletteIdByEffect, and paletteId is updated so the params below point at it. Either way
        // its colour group is paletteIdByEffect, the group given to the colours above, and its
        // pattern list is reset.
        if (needCreatePalette) {
            PaletteItem paletteItem;
            if (paletteId != null) {
                paletteItem = new PaletteItem(paletteId, paletteIdByEffect, colorCount, lookNameToJson(nameEls).toString(),
                        "", this.sourceType.name(), version, 0, this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD, "", effectType, "", "");
                templateData.palettes.add(paletteItem);
            } else {
                paletteId = paletteIdByEffect;
                paletteItem = new PaletteItem(paletteIdByEffect, paletteIdByEffect,
                        colorCount, lookNameToJson(nameEls).toString(),
                        "", this.sourceType.name(), version, 0, this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD, "", effectType, "", "");
                templateData.palettes.add(paletteItem);
            }
            templateData.paletteMap.put(paletteId, new ArrayList<>());
        }

        EffectTemplates.Shape.ShapeBuilder shapeBuilder = new EffectTemplates.Shape.ShapeBuilder();
        // Missing or unparsable brow values default to -1000. browheadlocation and
        // browtaillocation fill the last two brow arguments.
        EffectTemplates.Shape shape = shapeBuilder.setIntensity(TemplateConsts.parseInt(levelIntensity))
                .setShineIntensity(TemplateConsts.parseInt(shineIntensity))
                .setRadius(TemplateConsts.parseInt(palMaskRadius))
                .setBrowParams(TemplateConsts.parseInt(browDefinition), TemplateConsts.parseIntOrDefault(browCurvature, -1000),
                        TemplateConsts.parseIntOrDefault(browThickness, -1000), TemplateConsts.parseIntOrDefault(browPositionX, -1000),
                        TemplateConsts.parseIntOrDefault(browPositionY, -1000), TemplateConsts.parseIntOrDefault(upperHead3d, -1000),
                        TemplateConsts.parseIntOrDefault(upperTail3d, -1000))
                .build();

        EffectTemplates.Params.ParamBuilder builder = new EffectTemplates.Params.ParamBuilder();
        // The palette guid may be null when no palette was resolved and none was generated.
        builder.setPaletteGuid(paletteId).setVersion(version).
                setGlobalIntensity(TemplateConsts.parseInt(maskIntensity)).
                setColoredMaskIndex(TemplateConsts.parseInt(coloredMaskIndex)).
                setPosition(position).
                setFoundationIntensityMode(foundationModeStr).
                setSkuSet(sku).
                setOmbreRange(ombreRange).
                setOmbreLineOffset(ombreLineOffset);

        // Only pattern-palette mode sets both indexes here, since both strings are null outside
        // it.
        if (pIndexGuid != null && paletteIndexGuid != null) {
            builder.setPatternMaskIndex(TemplateConsts.parseInt(pIndexGuid)).
                    setPaletteColorIndex(TemplateConsts.parseInt(paletteIndexGuid));
        }
        EffectTemplates.Params params = builder.build();

        EffectTemplates.EffectTemplateBuilder effectTemplateBuilder = new EffectTemplates.EffectTemplateBuilder(
                colorGroupId, presetGuid, patternId, effectType);
        // The effect's palette reference is the colour group paletteIdByEffect, not paletteId.
        // colorNumber stays null when the effect has no colours.
        templateData.effects.add(effectTemplateBuilder.setPalette(paletteIdByEffect, colorNumber).setShape(shape.toJson().toString())
                .setEffectGuid(effectGuid).setParams(params.toJson().toString()).setStyleGuid(styleGuid).build());

        // A pattern that is neither stored nor defined in this document is queued for download.
        if (!TextUtils.isEmpty(patternId) && !hasMakeupRecord(patternId) && !isLookGuid(patternId)) {
            templateData.downloads.add(new TemplateUtils.DownloadComponent(patternId, TemplateUtils.DownloadComponent.Type.MAKEUP));
        }

        // An unknown palette is queued in the same way, also with the MAKEUP type.
        if (!TextUtils.isEmpty(paletteId) && !hasAccessoryRecord(paletteId) && !isPaletteGuid(paletteId)) {
           templateData.downloads.add(new TemplateUtils.DownloadComponent(paletteId, TemplateUtils.DownloadComponent.Type.MAKEUP));
        }

        // hasMakeupRecord rejects an empty or null patternId, so getById is reached only with a
        // non-empty guid that exists in the database. The accessory download is queued only when
        // the stored source is the DEFAULT source name and the first accessory
        // item's src file is missing.
        if (hasMakeupRecord(patternId)
                && YMKPrimitiveData.SourceType.DEFAULT.name().equals(PatternInfoDao.getSourceType(database, patternId, true))) {
            // add in addition for the accessory
            List<PatternItem> accessoryItems = AccessoryDao.getPatternItems(database, patternId);
            if (!accessoryItems.isEmpty() && !TemplateUtils.fileExists(accessoryItems.get(0).getSrcPath())) {
                templateData.downloads.add(new TemplateUtils.DownloadComponent(patternId, TemplateUtils.DownloadComponent.Type.ACCESSORY));
            }
        }
    }

    /**
     * Each preset yields localized category names, category records, one effect template per
     * effect (more in pattern-palette mode) and one FavoriteLook.
     */
    private void parseLooks(NodeList presets, float version) {
        for (int i = 0; i < presets.getLength(); ++i) {
            Element preset = (Element) presets.item(i);
            NodeList effects = preset.getElementsByTagName("effect");
            NodeList nameEls = preset.getElementsByTagName("name");
            NodeList lookCategoryEls = preset.getElementsByTagName("look_category");
            NodeList descriptionNodeList = preset.getElementsByTagName("description");

            String presetGuid = preset.getAttribute("guid");
            // The thumbnail path is rewritten first for old templates, then made absolute through
            // prefixPath when the FavoriteLook is built.
            String thumbPath = fixThumbPath(basePath, preset.getAttribute("thumbnail"), version);
            String previewImage = preset.getAttribute("preview_image");
            String supportedMode = preset.getAttribute("supported_mode");
            String lookType = preset.getAttribute("look_type");
            String name = lookNameToJson(nameEls).toString();
            String description = descriptionToJson(descriptionNodeList).toString();

            for (int j = 0; j < lookCategoryEls.getLength(); ++j) {
                // localizedTexts returns every locale, so each look_category adds one
                // LocalizedName per locale and one FavoriteRecord keyed by its def text. Each
                // LocalizedName pairs the def text with that locale's text, which is empty when
                // missing.
                Map<TemplateConsts.LocaleEnum, String> localizations = localizedTexts(lookCategoryEls.item(j));

                for (TemplateConsts.LocaleEnum locale : localizations.keySet()) {
                    templateData.localizedNames.add(new LocalizedName(locale.name(), localizations.get(TemplateConsts.LocaleEnum.def), localizations.get(locale)));
                }

                FavoriteRecord record = new FavoriteRecord(presetGuid, lookType,
                        localizations.get(TemplateConsts.LocaleEnum.def),
                        null, null, null, null);
                templateData.lookCategories.add(record);
            }

            for (int j = 0; j < effects.getLength(); ++j) {
                Element effect = (Element) effects.item(j);

                NodeList patterns = effect.getElementsByTagName("patterns");
                // In pattern-palette mode, parseLookPart runs once for each palette of each
                // pattern, all with the same effect index. Two patterns with three palettes each
                // give six effects sharing one effectGuid. Every pattern must contain a palettes
                // element, or the chained call throws.
                if (patterns.getLength() > 0) {
                    NodeList pattern = ((Element) patterns.item(0)).getElementsByTagName("pattern");
                    for (int p = 0; p < pattern.getLength(); ++p) {
                        Element pt = (Element) pattern.item(p);
                        NodeList palettes = ((Element) pt.getElementsByTagName("palettes").item(0)).getElementsByTagName("palette");
                        for (int k = 0; k < palettes.getLength(); ++k) {
                            Element palette = (Element) palettes.item(k);
                            parseLookPart(effect, presetGuid, version, j, pt, palette);
                        }
                    }
                } else {
                    parseLookPart(effect, presetGuid, version, j, null, null);
                }
            }

            // USERMADE looks support every mode whatever their supported_mode attribute says;
            // other looks parse that attribute.
            PanelDataCenter.SupportMode supportMode = PanelDataCenter.LookType.parse(lookType) == PanelDataCenter.LookType.USERMADE ? PanelDataCenter.SupportMode.ALL : PanelDataCenter.SupportMode.parse(supportedMode);
            boolean download = this.sourceType == YMKPrimitiveData.SourceType.DOWNLOAD;
            // The default flag compares defaultGuid with the preset guid, ignoring case.
            boolean isDefaultTemplate = !TextUtils.isEmpty(this.defaultGuid) && this.defaultGuid.equalsIgnoreCase(presetGuid);
            templateData.favoriteLooks.add(new FavoriteLook.Builder(presetGuid)
                    .setVersion(version)
                    .setName(name)
                    .setDescription(description)
                    .setThumbnail(prefixPath(thumbPath))
                    .setPreviewImage(prefixPath(previewImage))
                    .setSourceType(this.sourceType.name())
                    .setSupportMode(supportMode.name())
                    .setDownload(download)
                    .setDefault(isDefaultTemplate)
                    .setExtraInfo("")
                    .build());
        }
    }

    /**
     * Every locale appears in each map, so each Translation node adds one LocalizedName per
     * locale, pairing the def text with that locale's text.
     */
    private void parseLookNames(NodeList translationNodes) {
        for (int i = 0; i < translationNodes.getLength(); ++i) {
            Map<TemplateConsts.LocaleEnum, String> localizations = localizedTexts(translationNodes.item(i));
            for (TemplateConsts.LocaleEnum locale : localizations.keySet()) {
                templateData.localizedNames.add(new LocalizedName(locale.name(), localizations.get(TemplateConsts.LocaleEnum.def), localizations.get(locale)));
            }
        }
    }

    /**
     * Builds a colour item whose colour comes from the element's formatted text and whose id is
     * its guid attribute, empty when absent. The engine colour is encoded on its own and then
     * nested in the colour data with the shimmer flag, the shimmer and hidden intensities and the
     * hair dye mode. Integers are stored as strings, so -1 becomes "-1".
     */
    protected static TemplateItem createColorItem(String colorGroupId, Node color, int intensity,
                                                  boolean isShimmer, int shimmerIntensity, int hiddenIntensity,
                                                  String category, String engineColorString, String hairDyeMode, String sourceType) {
        Element element = (Element) color;
        String colorDataId = element.getAttribute("guid");
        String engineColorStringEncoded = YMKPrimitiveData.ColorData.Codec.encode(engineColorString);

        String colorData = YMKPrimitiveData.ColorData.Codec.encode("", "", String.valueOf(isShimmer),
                String.valueOf(shimmerIntensity), engineColorStringEncoded, String.valueOf(hiddenIntensity), hairDyeMode).toString();

        return new TemplateItem(colorGroupId, category,
                TemplateUtils.formatColor(element.getTextContent().trim()),
                String.valueOf(intensity),
                sourceType,
                colorData,
                colorDataId,
                "");
    }

    /**
     * Level colour text must be 12 characters: two hex digits for the max limit, two for the min
     * limit, two ignored, then the six-digit colour. For example, "C8320012AB34" gives max 200,
     * min 50 and colour "12AB34". Non-hex limit digits throw NumberFormatException.
     */
    private TemplateItem createLevelColorItem(String colorGroupId, int intensity, Node color, String category) {
        Element element = (Element) color;
        String colorStr = element.getTextContent().trim();
        // Text of any other length yields black with the default options and no guid, so this item
        // never supplies a palette key.
        if (colorStr.length() != 12) {
            return new TemplateItem(colorGroupId, category, "000000",
                    String.valueOf(intensity),
                    this.sourceType.name(),
                    this.defaultOptions,
                    "",
                    "");
        }
        String colorDataId = element.getAttribute("guid");
        String realColor = colorStr.substring(6).toUpperCase(Locales.getDefaultLocale());
        int maxLimit = Integer.parseInt(colorStr.substring(0, 2), 16);
        int minLimit = Integer.parseInt(colorStr.substring(2, 4), 16);
        String colorData = YMKPrimitiveData.ColorData.Codec.encode(maxLimit, minLimit, false, 0, "", 0, "").toString();
        return new TemplateItem(colorGroupId, category, realColor, String.valueOf(intensity), this.sourceType.name(), colorData, colorDataId, "");
    }

    /**
     * Only wig effects look up a stored engine colour. The palette is searched first among
     * palettes parsed from this document, then in the database.
     */
    private String lookupEngineColor(String paletteId, String category, int index) {
        if (!"wig".equals(category)) {
            return "";
        }
        TemplateItem templateItem;
        List<TemplateItem> templateItems = Collections.emptyList();
        PaletteItem paletteItem = findPaletteByGuid(paletteId);
        if (paletteItem != null) {
            templateItems = findColorsByGuid(paletteItem.getColorGroupId());
        } else {
            // This lookup uses YmkDatabase's readable database, not the handle passed to the
            // constructor.
            PaletteItem paletteItemFromDb = PaletteInfoDao.getById(YmkDatabase.getReadableDb(), paletteId);
            if (paletteItemFromDb != null) {
                templateItems = new ArrayList<TemplateItem>(ColorInfoDao.findColors(YmkDatabase.getReadableDb(), paletteItemFromDb.getColorGroupId()));
            }
        }

        // When index is past the end of the colour list, templateItem is null. The JSONObject("")
        // call then throws, the error is logged and "" is returned. optString also returns "" when
        // the key is missing.
        if (templateItems.size() > index) {
            templateItem = templateItems.get(index);
        } else {
            templateItem = null;
        }

        try {
            JSONObject json = new JSONObject(templateItem != null ? templateItem.getColorData() : "");
            return json.optString("engine_color");
        } catch (Throwable t) {
            Log.e("TemplateParser", t.getMessage(), t);
        }
        return "";
    }

    /**
     * Linear, case-sensitive search over the palettes added so far; the first match wins.
     */
    private PaletteItem findPaletteByGuid(String paletteGuid) {
        for (PaletteItem palette : parseResult.templateData.palettes) {
            if (palette.getGuid().equals(paletteGuid)) {
                return palette;
            }
        }
        return null;
    }

    /**
     * Only paletteColors are searched, the list filled by parsePalette. Colours that parseColors
     * or parseLookPart store elsewhere are never found here.
     */
    private List<TemplateItem> findColorsByGuid(String colorGroupId) {
        List<TemplateItem> result = new ArrayList<>();
        for (TemplateItem color : parseResult.templateData.paletteColors) {
            if (color.getColorGroupId().equals(colorGroupId)) {
                result.add(color);
            }
        }
        return result;
    }

    private boolean isPaletteGuid(String paletteGuid) {
        return findPaletteByGuid(paletteGuid) != null;
    }

    private LookTemplate findLookByGuid(String guid) {
        for (LookTemplate look : parseResult.templateData.looks) {
            if (look.getGuid().equals(guid)) {
                return look;
            }
        }
        return null;
    }

    private boolean isLookGuid(String guid) {
        return findLookByGuid(guid) != null;
    }

    /**
     * A null or empty filter never matches.
     */
    private boolean isInGuidFilter(String guid) {
        return !CollectionUtils.isEmpty(guidFilter) && guidFilter.contains(guid);
    }

    /**
     * An empty or null path stays "" instead of becoming the bare base directory.
     */
    private String prefixPath(String path) {
        return !TextUtils.isEmpty(path) ? basePath + path : "";
    }

    /**
     * Starts from the LegacyXmlTemplate JSON and fills locale keys only when a name element
     * exists. Each locale gets its trimmed text or "". An error on one locale is logged and the
     * remaining locales are still filled.
     */
    private static JSONObject lookNameToJson(NodeList nameEls) {
        TemplateConsts.LocaleEnum[] locales = TemplateConsts.LocaleEnum.values();
        JSONObject nameJSON = new PanelDataCenter.LegacyXmlTemplate().toJson();
        if (nameEls.getLength() > 0) {
            Element nameEl = (Element) nameEls.item(0);
            for (TemplateConsts.LocaleEnum locale : locales) {
                try {
                    NodeList textEls = nameEl.getElementsByTagName(locale.name());
                    if (textEls.getLength() > 0) {
                        nameJSON.put(locale.name(), textEls.item(0).getTextContent().trim());
                    } else {
                        nameJSON.put(locale.name(), "");
                    }
                } catch (Throwable t) {
                    Log.e("TemplateParser", "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + locale.name() + ", exception: " + t.getMessage(), t);
                }
            }
        }
        return nameJSON;
    }

    /**
     * Same per-locale filling as lookNameToJson, starting from the LegacyTemplate JSON for
     * description elements.
     */
    private static JSONObject descriptionToJson(NodeList descriptionNodeList) {
        TemplateConsts.LocaleEnum[] locales = TemplateConsts.LocaleEnum.values();
        JSONObject descriptionJSON = new PanelDataCenter.LegacyTemplate().toJson();
        if (descriptionNodeList.getLength() > 0) {
            Element nameEl = (Element) descriptionNodeList.item(0);
            for (TemplateConsts.LocaleEnum locale : locales) {
                try {
                    NodeList textEls = nameEl.getElementsByTagName(locale.name());
                    descriptionJSON.put(locale.name(), textEls.getLength() > 0 ? textEls.item(0).getTextContent().trim() : "");
                } catch (Throwable t) {
                    Log.e("TemplateParser", "[extractDescriptionToJSON] error occur on assign a description to JSON from a field: " + locale.name() + ", exception: " + t.getMessage(), t);
                }
            }
        }
        return descriptionJSON;
    }

    /**
     * The map always contains every locale, with "" for any locale whose element is missing. The
     * first matching descendant supplies each text.
     */
    private static Map<TemplateConsts.LocaleEnum, String> localizedTexts(Node node) {
        TemplateConsts.LocaleEnum[] locales = TemplateConsts.LocaleEnum.values();
        Map<TemplateConsts.LocaleEnum, String> localizations = new EnumMap<>(TemplateConsts.LocaleEnum.class);

        Element element = (Element) node;
        for (TemplateConsts.LocaleEnum locale : locales) {
            NodeList localizedEls = element.getElementsByTagName(locale.name());
            if (localizedEls.getLength() > 0) {
                localizations.put(locale, localizedEls.item(0).getTextContent().trim());
            } else {
                localizations.put(locale, "");
            }
        }
        return localizations;
    }

    /**
     * Returns -1 for a null list, an index past the end, or text that does not parse. Otherwise it
     * truncates a float, so "42.9" gives 42. Parse errors are logged before -1 is returned.
     */
    private static int parseIntOrDefault(NodeList nodeList, int index) {
        int value = -1;
        if (nodeList == null || index > (nodeList.getLength() - 1)) {
            return value;
        }
        try {
            String valueStr = nodeList.item(index).getTextContent();
            float floatValue = Float.parseFloat(valueStr.trim());
            value = (int)floatValue;
        } catch (Throwable t) {
            Log.e("TemplateParser", "getShimmerIntensity() fail. exception=" + t.getMessage(), t);
        }
        return value;
    }

    /**
     * For template versions below 5.0 whose thumbnail file is missing, the path is moved
     * from the "thumb/" folder to the "thumb_android/" folder.
     */
    private static String fixThumbPath(String basePath, String thumbPath, Float version) {
        // A version of 5.0 or more skips the file check because of short-circuiting. A null
        // basePath counts as a missing file. Null thumbPath or version leave the path unchanged.
        // replace rewrites every "thumb/" occurrence, so "a/thumb/b.png" becomes
        // "a/thumb_android/b.png".
        if ((thumbPath != null) && (version != null) && !((version >= 5.0f) || (isFilePresent(basePath, thumbPath)))) {
            return thumbPath.replace("thumb/", "thumb_android/");
        }
        return thumbPath;
    }

    private static boolean isFilePresent(String path, String fileName) {
        // Returns false for a null path without calling TemplateUtils.
        return (path != null) && TemplateUtils.fileExists(path + fileName);
    }

    /**
     * Truncates a float string, so "3.7" gives 3. Null, empty or non-numeric input throws inside
     * the try and yields -1.
     */
    private int parseIntOrDefault(String str) {
        try {
            return (int) Float.parseFloat(str);
        } catch (Throwable t) {
            return -1;
        }
    }
}
