/*
 * Builds a makeup template XML document and copies the images it references into folders next to
 * that XML file. It reads from the template data, from PanelDataCenter, and from the YMK
 * database's pattern, palette, color and style records. write() is the entry point: it fills a
 * <makeup> root with one of two bodies and then saves the text to root+fileName. With paletteOnly
 * set, the body is a single pattern-and-palette block for one type; otherwise it is the
 * effect-group blocks followed by the presets. Every helper writes through the one XmlSerializer
 * field, so helpers must run in document order, and an element's attributes must be written before
 * any of its children or text. Checked failures are rethrown through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Xml;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Lists2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ColorEntry;
import com.pf.ymk.template.EffectItem;
import com.pf.ymk.template.LookTemplate;
import com.pf.ymk.template.PaletteItem;
import com.pf.ymk.template.TemplateItem;
import com.pf.ymk.template.PaletteInfo;
import com.pf.ymk.template.PatternInfo;
import com.pf.ymk.template.TemplateConsts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.TranslationInfo.LocalizedName;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color.ColorInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteLook;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.PaletteInfo.PaletteStyleRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteLinkDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.StyleInfo.StyleDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.StyleInfo.StyleRecord;

/**
 * Each instance holds its own serializer, and every helper below shares that serializer's stack of
 * open tags, so one instance should build one document at a time.
 */
class TemplateXmlWriter {
    /**
     * Created when the object is built, but its output target is only set inside write(), so the
     * private helpers depend on write() having run first.
     */
    private final XmlSerializer serializer= Xml.newSerializer();
    private final TemplateUtils.OutputPaths outputPaths;
    private final TemplateUtils.TemplateData templateData;
    /**
     * Chooses the document body: true writes only patterns and palettes for a single type, false
     * writes effect groups followed by presets.
     */
    private final boolean paletteOnly;

    /**
     * The constructor only stores references; no files, directories or database reads are touched
     * until write() is called.
     */
    TemplateXmlWriter(@Nonnull final TemplateUtils.OutputPaths out,
                      @Nonnull final TemplateUtils.TemplateData templateData,
                      final boolean paletteOnly) {
        this.outputPaths=out;
        this.templateData=templateData;
        this.paletteOnly=paletteOnly;

    }


    /**
     * The whole document is serialized into a StringWriter first, and the file is written only
     * after endDocument succeeds. If anything fails midway, nothing is written to the file, though
     * the file may already have been created empty. If the file is missing and cannot be created,
     * the method returns quietly without writing anything.
     */
    protected  void write(){
        // No separator is inserted, so outputPaths.root must end with one; for example root
        // "/out/" and fileName "t.xml" give "/out/t.xml".
        final String filePath=outputPaths.root+outputPaths.fileName;

        // mkdirs returns false when the directory already exists, so this result is ignored and
        // does not signal failure here.
        TemplateXmlWriter.makeDirectory(outputPaths.root);
        try {
            File file=new File(filePath);
            // Short-circuits: createNewFile runs only when the file is absent, and a failed
            // creation ends write() without an exception.
            if(!file.exists() && !file.createNewFile()){
                return;
            }
            // Turns on the xmlpull indent-output feature, so nested elements are written on
            // separate indented lines.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
            StringWriter writer=new StringWriter();
            serializer.setOutput(writer);
            // The encoding here is only a label in the XML prolog; the bytes are produced later by
            // FileWriter using the platform default charset, which is UTF-8 on Android.
            serializer.startDocument("UTF-8",true);
            TemplateXmlWriter.this.startTag("makeup");
            TemplateXmlWriter.this.writeAttribute("content_version","1.0");
            TemplateXmlWriter.this.writeAttribute("version",String.valueOf(TemplateUtils.VERSION));


            // The two document bodies are mutually exclusive; a single call never writes both the
            // palette block and the effects and presets.
            if(paletteOnly){
                TemplateXmlWriter.this.writePatternsAndPalettes();
            }else {
                // Effect groups must come before presets, because both write directly into the
                // open <makeup> element in call order.
                writeEffectGroups();
                writePresets();
            }
            TemplateXmlWriter.this.endTag("makeup");
            serializer.endDocument();
            // The serialized text is written in one call and the writer is then closed, which
            // flushes the buffer to disk.
            final BufferedWriter bufferedWriter=new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(writer.toString());
            bufferedWriter.close();
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes one child element per locale constant that has a non-empty value in the JSON object.
     * The element is named after the constant itself, and constants are visited in declaration
     * order. For example, JSON {"K":"Rose"}, where K is one constant's name, produces only
     * <K>Rose</K>; keys that match no constant are dropped.
     */
    private void writeLocalizedNames(@Nonnull final String json) {
        for (final TemplateConsts.LocaleEnum localeEnum : TemplateConsts.LocaleEnum.values()) {
            try {
                // The JSON is parsed again on every iteration, so malformed input throws on the
                // first constant, before any locale element is written.
                final JSONObject jsonObject = new JSONObject(json);
                final String locale = localeEnum.name();
                // optString returns "" for a missing key, so absent locales fall through to the
                // emptiness check and are skipped.
                final String name = jsonObject.optString(locale);
                if (name != null && !name.isEmpty()) {
                    TemplateXmlWriter.this.startTag(locale);
                    writeText(name);
                    TemplateXmlWriter.this.endTag(locale);
                }
            }catch (Exception e){
                throw Exceptions.propagate(e);
            }
        }
    }


    /**
     * Writes a single element named after the first item's type and puts every look's pattern and
     * every palette under it. Because looks come before palettes in the concatenation, the first
     * look decides the type whenever any looks exist; otherwise the first palette decides it.
     * Having neither looks nor palettes is rejected outright with a RuntimeException.
     */
    private void writePatternsAndPalettes() {
        if (CollectionUtils.isEmpty(templateData.looks) && CollectionUtils.isEmpty(templateData.palettes)) {
            throw new RuntimeException("No any pattern or palette!");
        }
        try {
            // Lists.transform returns lazy views, so each getType runs only when the concatenated
            // list is read; only element 0 is read here.
            final List<?> types = Lists2.concat(
                    Lists.transform(ImmutableList.copyOf(templateData.looks), LookTemplate::getType),
                    Lists.transform(ImmutableList.copyOf(templateData.palettes), PaletteItem::getType)
            );

            // The cast is needed because the concatenation is typed as a wildcard list; both
            // sources yield type strings.
            final String type = (String) types.get(0);
            TemplateXmlWriter.this.startTag(type);

            if (!CollectionUtils.isEmpty(templateData.looks)) {
                // Look patterns are written with a null palette guid. As a result,
                // writePatternMasks writes no defaultcolorguid for eye_contact masks, because
                // writeAttribute skips null values.
                this.writePatternList(Lists.transform(ImmutableList.copyOf(templateData.looks), patternInfo->toPatternData(patternInfo)),type, getFolderName(type), null);
            }
            if (!CollectionUtils.isEmpty(templateData.palettes)) {
                // skin_toner palettes become bare <color> entries inside <colors>; every other
                // type nests full <palette> elements inside <palettes>.
                if (!Objects.equals("skin_toner", type)) {
                    this.startTag("palettes");
                    for (final PaletteItem paletteInfo : templateData.palettes) {
                        final YMKPrimitiveData.ColorDescriptor colorDescriptor = PanelDataCenter.getPalette(paletteInfo.getGuid());
                        switch (type) {
                            case "eye_contact":
                                // eye_contact ignores the palette's own colors and writes the
                                // fixed PatternData.DEFAULT_COLORS list, along with their engine
                                // colors, under this palette's guid.
                                writePaletteColors(colorDescriptor, YMKPrimitiveData.PatternData.DEFAULT_COLORS.getColors());
                                break;
                            case "hair_dye":
                                writeHairDyeColors(colorDescriptor);
                                break;
                            default:
                                // Types that writePaletteByType has no case for add nothing inside
                                // <palettes>, so such a document holds an empty <palettes/>
                                // element.
                                writePaletteByType(colorDescriptor, type, getFolderName(type));
                                break;
                        }
                    }

                    this.endTag("palettes");
                } else {
                    this.startTag("colors");
                    for (final PaletteItem paletteInfo : templateData.palettes) {
                        writeColorEntryWithGuid(PanelDataCenter.getPalette(paletteInfo.getGuid()));
                    }
                    this.endTag("colors");
                }
            }
            TemplateXmlWriter.this.endTag(type);
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * requireNonNull makes a null look fail immediately with NullPointerException instead of
     * failing later inside PanelDataCenter.
     */
    private static YMKPrimitiveData.PatternData toPatternData(final LookTemplate patternInfo) {
        return PanelDataCenter.getPattern(Objects.requireNonNull(patternInfo).getGuid());
    }


    /**
     * Four types (face_art, face_contour_pattern, eye_shadow, hair_dye) are gathered and written
     * once each after the loop, with all their items in one element. nose_enhancement items are
     * dropped. Every other effect gets its own element at once, in effect order. For example,
     * effects [lipstick, eye_shadow, blush, eye_shadow] produce <lipstick>, then <blush>, then a
     * single <eye_shadow> holding both eye-shadow items.
     */
    private void writeEffectGroups() {
        try {

            // The effect-group block depends only on the template's effects and not on the
            // presets, so it is written once.
            {
                final List<EffectItem> face_art = new ArrayList<>();
                final List<EffectItem> face_contour_pattern = new ArrayList<>();
                final List<EffectItem> eye_shadow = new ArrayList<>();
                final List<EffectItem> hair_dye = new ArrayList<>();

                for (final EffectItem itemEffect : templateData.effects) {
                    // getType must be non-null, otherwise the equals calls below throw
                    // NullPointerException and the catch rethrows it.
                    final String type = itemEffect.getType();
                    if (type.equals("face_art")) {
                        face_art.add(itemEffect);
                    }else if (type.equals("face_contour_pattern")) {
                        face_contour_pattern.add(itemEffect);
                    }else if (type.equals("eye_shadow")) {
                        eye_shadow.add(itemEffect);
                    }else if (type.equals("nose_enhancement")) {
                        // nose enhancement effects are not written
                    }else if (type.equals("hair_dye")) {
                        hair_dye.add(itemEffect);
                    } else {
                        // Two ungrouped effects of the same type produce two sibling elements of
                        // that type, because nothing here merges them.
                        TemplateXmlWriter.this.startTag(type);
                        // The pattern block is skipped when the effect has no pattern guid, but
                        // the style and palette blocks are still attempted.
                        if (!TextUtils.isEmpty(itemEffect.getPatternGuid())) {
                            writeEffectPatterns(Collections.singletonList(itemEffect));
                        }

                        writeStyle(itemEffect);

                        writeEffectPalettes(itemEffect);

                        TemplateXmlWriter.this.endTag(type);
                    }

                }

                // face_art groups carry only patterns; no palette group is written for them.
                if (!face_art.isEmpty()) {
                    TemplateXmlWriter.this.startTag("face_art");
                    writeEffectPatterns(face_art);
                    TemplateXmlWriter.this.endTag("face_art");
                }

                if (!CollectionUtils.isEmpty(face_contour_pattern)) {
                    TemplateXmlWriter.this.startTag("face_contour_pattern");
                    writeEffectPatterns(face_contour_pattern);
                    // Patterns must come first, because writePaletteGroup opens its own <palettes>
                    // child after them inside the same open type element.
                    writePaletteGroup(face_contour_pattern, "face_contour_pattern");
                    TemplateXmlWriter.this.endTag("face_contour_pattern");
                }

                if (!CollectionUtils.isEmpty(eye_shadow)) {
                    TemplateXmlWriter.this.startTag("eye_shadow");
                    writeEffectPatterns(eye_shadow);
                    writePaletteGroup(eye_shadow, "eye_shadow");
                    TemplateXmlWriter.this.endTag("eye_shadow");
                }

                if (!CollectionUtils.isEmpty(hair_dye)) {
                    TemplateXmlWriter.this.startTag("hair_dye");
                    writeEffectPatterns(hair_dye);
                    writePaletteGroup(hair_dye, "hair_dye");
                    TemplateXmlWriter.this.endTag("hair_dye");
                }
            }
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }


    /**
     * Follows a two-step chain: the palette guid in the effect's extra JSON leads to the
     * palette-to-style link record, and that record's style guid leads to the style record. If
     * either lookup returns null, nothing is written, not even an empty <styles>. Attribute values
     * that are null or empty are omitted by writeAttribute.
     */
    private void writeStyle(@Nonnull final EffectItem effectItem) {

        final PaletteStyleRecord paletteRecord = PaletteLinkDao.findRecord(
                YmkDatabase.getReadableDb(),
                getPaletteGuid(effectItem)
        );

        // A missing link record stops the chain here, so StyleDao is queried only when a link
        // exists.
        @Nullable final StyleRecord styleRecord =
                paletteRecord != null ?
                        StyleDao.findStyle(YmkDatabase.getReadableDb(), paletteRecord.getStyleGuid())
                        : null;

        if (styleRecord == null) {
            return;
        }

        try {
            // The indentation mirrors the nesting: one <style> inside <styles>, with attributes
            // only and no text.
            startTag("styles");
                startTag("style");
                    writeAttribute("guid", styleRecord.getGuid());
                    writeAttribute("inner_ratio", styleRecord.getInnerRatio());
                    writeAttribute("feather_strength", styleRecord.getFeatherStrength());
                endTag("style");
            endTag("styles");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Unlike writeStyle, this never loads the style record. It takes inner_ratio and
     * feather_strength from the link record itself and writes the style guid as element text. Each
     * ratio is omitted when it equals -1, the unset marker used by writeIntAttribute.
     */
    private void writeStyleGuid(@Nonnull final String paletteGuid ) {

        final PaletteStyleRecord paletteRecord = PaletteLinkDao.findRecord(
                YmkDatabase.getReadableDb(),
                paletteGuid
        );

        if (paletteRecord == null) {
            return;
        }

        try {
            startTag("styles");
            startTag("style_guid");
            // The integer attributes have to be written before writeText, because the serializer
            // accepts no attributes once an element has text content.
            writeIntAttribute("inner_ratio", paletteRecord.getInnerRatio());
            writeIntAttribute("feather_strength", paletteRecord.getFeatherStrength());
            writeText(paletteRecord.getStyleGuid());
            endTag("style_guid");
            endTag("styles");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }

    }

    /**
     * Only the five accessory types consult the texture mode; every other type returns false.
     * Since writeEffectPatterns keeps patterns for which this returns false, accessory patterns
     * whose mode reports supported are left out, while all other types keep every resolved
     * pattern. For example, a "hat" pattern whose mode is supported is excluded, whereas any
     * "lipstick" pattern is kept.
     */
    private static boolean isModeSupported(@Nonnull final String type, @Nonnull final YMKPrimitiveData.TextureSupportedMode mode) {
        switch (type) {
            case "eye_wear":
            case "necklace":
            case "hair_band":
            case "earrings":
            case "hat":
                return mode.isSupported();
            default:
                return false;
        }
    }


    /**
     * Builds the set of pattern guids to write. For each effect whose SKU type is disabled, every
     * pattern linked to its palette is added; then each effect's own pattern guid is added. The
     * set named palettes holds pattern guids, and as a HashSet it drops duplicates but does not
     * keep input order. The type and palette guid come from the first effect, so callers pass
     * items of a single type.
     */
    private void writeEffectPatterns(final List<EffectItem> effectItems) {
        final Collection<String> palettes = new HashSet<>();
        final Collection<String> disabledPalettes = new HashSet<>();

        for (final EffectItem effectItem : effectItems) {
            // Both the type-to-SKU mapping and the enabled check belong to SkuTemplateUtils;
            // disabled items widen the output to every pattern their palette links to.
            if (!SkuTemplateUtils.isEnabled(SkuTemplateUtils.toSkuType(effectItem.getType()))) {
                disabledPalettes.add(getPaletteGuid(effectItem));
            }
        }

        for (final String paletteGuid : disabledPalettes) {
            palettes.addAll(PanelDataCenter.getPatternIdsForSku(paletteGuid, null));
        }


        for (final EffectItem effectItem : effectItems) {
            palettes.add(effectItem.getPatternGuid());
        }

        // Runs even when nothing was collected, so effectItems must be non-empty; an empty list
        // throws IndexOutOfBoundsException here.
        final String type = effectItems.get(0).getType();
        final Collection<YMKPrimitiveData.PatternData> patternDatas = new ArrayList<>();
        for (final String paletteId : palettes) {
            final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(paletteId);
            // Guids that PanelDataCenter cannot resolve are skipped silently.
            if (pattern != null) {
                if (!isModeSupported(type, pattern.getTextureSupportedMode())) {
                    patternDatas.add(pattern);
                }
            }
        }

        // When every pattern was filtered out, no <patterns> element is written at all, not even
        // an empty one.
        if (patternDatas.isEmpty()) {
            return;
        }

        writePatternList(patternDatas, type, getFolderName(type), getPaletteGuid(effectItems.get(0)));
    }

    /**
     * Writes <patterns> with one <pattern> per entry, and creates root+folder+"/" and its "thumb/"
     * subfolder to receive the copied images. For each pattern, all attributes are written first,
     * then the type-specific children, then the masks, then the palettes. This order is required
     * because the serializer rejects attributes once child content has started.
     */
    private void writePatternList(@Nonnull final Collection<YMKPrimitiveData.PatternData> patternDatas, @Nonnull final String type, @Nonnull final String folderName,
                                  @Nullable final String paletteGuid) {
        // For example, with root "/out/" and folder name F, images go to "/out/F/" and thumbnails
        // go to "/out/F/thumb/".
        final String outputRoot = outputPaths.root + folderName + "/";
        final String thumbRoot = outputRoot + "thumb/";
        TemplateXmlWriter.makeDirectory(outputRoot);
        TemplateXmlWriter.makeDirectory(thumbRoot);

        try {
            startTag("patterns");

            for (YMKPrimitiveData.PatternData pattern : patternDatas) {
                // The info record may be null; it is used only for the premium flag and for the
                // eye_brow extra JSON, and both uses check for null.
                final PatternInfo patternInfo = PatternInfoDao.getById(YmkDatabase.getReadableDb(), pattern.getGuid());
                startTag("pattern");
                writeAttribute("guid", pattern.getGuid());
                // The thumbnail attribute holds a path relative to the output root, built by
                // toThumbPath, while copyAsset below copies the actual file into thumbRoot.
                writeAttribute("thumbnail", toThumbPath(type, pattern.getThumbnail()));
                String skuGuid = pattern.getSkuGuid();
                if (skuGuid != null && !skuGuid.isEmpty()){
                    writeAttribute("sku_guid", skuGuid);
                }
                // copyAsset does not touch the serializer, so calling it between attribute writes
                // does not break the attribute-first rule.
                copyAsset(pattern.getThumbnail(), thumbRoot);
                writeAttribute("texture_supported_mode", pattern.getTextureSupportedMode().getValue());
                writeAttribute("hidden_in_room", pattern.getHiddenInRoom().getValue());
                writeAttribute("wig_coloring_mode", pattern.getWigColoringMode().getValue());
                writeAttribute("face_art_layer2", pattern.getFaceArtLayer2().getValue());
                writeAttribute("wig_model_mode", pattern.getWigModelMode().getValue());
                writeAttribute("type", pattern.getPatternType().getValue());
                // String.valueOf of a number is never empty, so both ombre attributes are always
                // present, even when the value is zero.
                writeAttribute("ombre_range", String.valueOf(pattern.getOmbreRange()));
                writeAttribute("ombre_line_offset", String.valueOf(pattern.getOmbreLineOffset()));
                // The premium flag is written only when true; absence of the attribute means not
                // premium.
                if (patternInfo != null && patternInfo.isPremium()) {
                    writeAttribute("is_premium", String.valueOf(patternInfo.isPremium()));
                }


                switch(type) {
                    case "lipstick":
                        startTag("lipstick_profile");
                        writeAttribute("type", pattern.getLipstickProfile().getType().name());
                        endTag("lipstick_profile");
                        break;
                    case "wig":
                        startTag("name");
                        writeLocalizedNames(pattern.getLocalizedName().getJson().toString());
                        endTag("name");
                        break;
                    case "eye_brow":
                        // Only eye_brow reads the extra JSON. Each of the two mode keys becomes
                        // its own child element only when present and non-empty. A malformed JSON
                        // string throws JSONException, which aborts the whole document through the
                        // catch below.
                        if (patternInfo != null && !TextUtils.isEmpty(patternInfo.getExtraJson())) {
                            final JSONObject attrs = new JSONObject(patternInfo.getExtraJson());
                            String eyebrow_mode=attrs.optString("eyebrow_mode");
                            if(!TextUtils.isEmpty(eyebrow_mode)){
                                startTag("eyebrow_mode");
                                writeAttribute("type", eyebrow_mode);
                                endTag("eyebrow_mode");
                            }
                            final String eyebrow_mode_3d = attrs.optString("eyebrow_mode_3d");

                            if(!TextUtils.isEmpty(eyebrow_mode_3d)){
                                startTag("eyebrow_mode_3d");
                                writeAttribute("type", eyebrow_mode_3d);
                                endTag("eyebrow_mode_3d");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // For look patterns paletteGuid is null; for effect patterns it is the first
                // effect's palette guid, which only eye_contact masks use.
                writePatternDetails(pattern.getGuid(), paletteGuid, type, outputRoot);
                // Linked palettes are nested only for patterns whose SKU type is enabled, so
                // disabled SKU patterns carry masks but no <palettes>.
                if (SkuTemplateUtils.isEnabled(pattern.getSkuType())) {
                    writePatternPalettes(pattern);
                }

                endTag("pattern");
            }
            endTag("patterns");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes each palette linked to the pattern as <palette_guid color_intensities
     * radius>guid</palette_guid>. If the pattern has no linked palettes, only a debug log is
     * written and no <palettes> element appears. Attributes whose value is null or empty are
     * omitted.
     */
    private void writePatternPalettes(@Nonnull final YMKPrimitiveData.PatternData pattern) throws IOException {
        final SQLiteDatabase db = YmkDatabase.getReadableDb();

        final List<String> paletteIds = PanelRecordStore.getPaletteGuids(db, pattern.getGuid(), null);
        if (paletteIds.isEmpty()) {
            Log.d("TemplateGenerator", "getPattern: getPalettesGuidList is empty, patternID: " + pattern.getGuid());
            return;
        }

        startTag("palettes");

        if (!CollectionUtils.isEmpty(paletteIds)) {

            for (String paletteId : paletteIds) {
                // When the link carries no intensities, the palette's color set supplies them
                // instead. For example, if the first color entry's intensity is "60", the
                // attribute becomes "60". requireNonNull throws if the palette record itself is
                // missing.
                String colorIntensities = PanelRecordStore.getColorIntensities(db, pattern.getGuid(), paletteId);
                if (TextUtils.isEmpty(colorIntensities)) {
                    final List<ColorEntry> colors = ColorInfoDao.findColors(db,
                            Objects.requireNonNull(PaletteInfoDao.getById(db, paletteId)).getColorSetGuid());
                    if (!colors.isEmpty()) {
                        colorIntensities = colors.get(0).getIntensity();
                    }
                }
                String radius = PanelRecordStore.getRadius(db, pattern.getGuid(), paletteId);
                startTag("palette_guid");
                writeAttribute("color_intensities", colorIntensities);
                writeAttribute("radius", radius);
                // The guid is written as text after both attributes, as the serializer requires.
                writeText(paletteId);
                endTag("palette_guid");
            }
        }
        endTag("palettes");
    }



    /**
     * Always opens and closes <palettes>, so types not handled by the switch leave an empty
     * element. For face_contour_pattern and eye_shadow it is all or nothing: if any effect lacks a
     * palette guid, or has one that is unavailable, no palettes are written. Otherwise each
     * distinct guid is written once in first-seen order; effects using palettes A, B, A write A
     * then B.
     */
    private void writePaletteGroup(@Nonnull final List<EffectItem> effectItems, @Nonnull final String type) throws IOException {
        startTag("palettes");
        switch (type) {
            case "face_contour_pattern":
            case "eye_shadow":
                final Collection<String> paletteIds = new ArrayList<>();
                for (final EffectItem effectItem : effectItems) {
                    final String paletteId = getPaletteGuid(effectItem);
                    if (TextUtils.isEmpty(paletteId) || !PanelDataCenter.isPaletteAvailable(paletteId)) {
                        // The early return closes <palettes> first, so the tag nesting stays
                        // balanced for the caller, which then closes the enclosing type element.
                        endTag("palettes");
                        return;
                    }

                    // The contains check on an ArrayList removes duplicates while keeping
                    // first-seen order, which a HashSet would not keep.
                    if (!paletteIds.contains(paletteId)) {
                        paletteIds.add(paletteId);
                    }
                }


                for (final String paletteId : paletteIds) {
                    writePaletteByType(PanelDataCenter.getPaletteInfo(paletteId, false), type, getFolderName(type));
                }

                break;

            case "hair_dye":
                writeHairDyePalettes(effectItems);
                break;
        }

        endTag("palettes");
    }

    /**
     * Hair-dye palette guids come from EffectParams.parse rather than getPaletteGuid. The same
     * all-or-nothing rule applies: one missing or unavailable palette ends the method with nothing
     * written. The enclosing <palettes> is still closed by writePaletteGroup after this returns.
     */
    private void writeHairDyePalettes(final Iterable<EffectItem> effectItems) {

        try {
            final Collection<String> paletteIds = new ArrayList<>();
            for (final EffectItem effectItem : effectItems) {
                final EffectItem.EffectParams hairDyeEffectParam = EffectItem.EffectParams.parse(effectItem.getExtraJson());
                final String paletteId = hairDyeEffectParam.getPaletteGuid();
                if (TextUtils.isEmpty(paletteId) || !PanelDataCenter.isPaletteAvailable(paletteId)) {
                    return;
                }
                if (!paletteIds.contains(paletteId)) {
                    paletteIds.add(paletteId);
                }
            }

            for (final String paletteId : paletteIds) {
                writeHairDyeColors(PanelDataCenter.getPaletteInfo(paletteId, false));
            }
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes the palette block for a single ungrouped effect. Effects whose palette guid is empty,
     * or points to an unavailable palette, get no palette block at all. skin_toner becomes a
     * single <color> inside <colors>; every other type is wrapped in <palettes> and dispatched on
     * type.
     */
    private void writeEffectPalettes(@Nonnull final EffectItem effectItem) throws IOException {
        final String paletteId = getPaletteGuid(effectItem);
        if (TextUtils.isEmpty(paletteId) || !PanelDataCenter.isPaletteAvailable(paletteId)) {
            return;
        }
        final YMKPrimitiveData.ColorDescriptor colorDescriptor = PanelDataCenter.getPaletteInfo(paletteId, false);
        switch (effectItem.getType()) {
            case "skin_toner":
                startTag("colors");
                writeColorEntryWithGuid(colorDescriptor);
                endTag("colors");
                break;

            default:
                startTag("palettes");
                switch (effectItem.getType()) {
                    case "eye_contact":
                        // eye_contact passes the effect's own pattern guid, so the intensities and
                        // radius looked up belong to that specific pattern and palette pair.
                        writeColorEntry(colorDescriptor, effectItem.getPatternGuid());
                        break;
                    case "wig":
                        // For wig effects, the palette's own GUID is passed as the comparison value
                        // for writeColorIfChanged.
                        writePaletteWithSupport(colorDescriptor, colorDescriptor.getGuid());
                        break;

                    case "hair_dye":
                        writeHairDyeColors(colorDescriptor);
                        break;
                    default:
                        writePaletteByType(colorDescriptor, effectItem.getType(), getFolderName(effectItem.getType()));
                        break;
                }
                endTag("palettes");
                break;
        }
    }

    /**
     * Negative values are dropped here; writeIntAttribute would drop only -1. For example, gloss
     * -5 is omitted, while gloss 0 is written as "0".
     */
    private void writeIntAttributeIfNonNegative(@Nonnull final String tag, final int value){
        try {
            if (value >= 0) {
                writeIntAttribute(tag, value);
            }
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes one <palette> whose content depends on the type family: eye_lash and eye_brow,
     * eye_shadow and face_contour_pattern, or lipstick, blush and eye_line. Any other type writes
     * nothing, even though the output directories have already been created. The supported pattern
     * ids and resolved colors are fetched once up front and shared by every branch.
     */
    private void writePaletteByType(@Nonnull final YMKPrimitiveData.ColorDescriptor colorDescriptor,
                                    @Nonnull final String type,
                                    @Nonnull final String folderName) {
        try {
            final String paletteId = colorDescriptor.getGuid();
            final List<String> supportedPatterns = PanelDataCenter.getPatternIdsForSku(paletteId, null);
            final List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getPaletteColors(colorDescriptor);
            final String outputRoot = outputPaths.root + folderName + "/";
            final String thumbRoot = outputRoot + "thumb/";

            TemplateXmlWriter.makeDirectory(outputRoot);
            TemplateXmlWriter.makeDirectory(thumbRoot);


            switch (type) {
                case "eye_lash":
                case "eye_brow":
                    startTag("palette");
                    writeAttribute("guid", paletteId);
                    writeAttribute("color_number", colorDescriptor.getColorNumber());
                    writeAttribute("sku_guid",colorDescriptor.getSkuGuid());
                    String subType=colorDescriptor.getSubtype();
                    if(subType!=null && !subType.isEmpty()){
                        writeAttribute("subtype", colorDescriptor.getSubtype());
                    }
                    // The <colors> block depends on the descriptor's color count rather than the
                    // size of the resolved list, so a count of 0 suppresses it even if colors were
                    // resolved.
                    if(colorDescriptor.getColorCount()>0){
                        startTag("colors");
                        for(YMKPrimitiveData.ColorData colorData:colors){
                            startTag("color");
                            writeText(toColorString(colorData));
                            endTag("color");
                        }
                        endTag("colors");
                    }
                    if (supportedPatterns != null && !supportedPatterns.isEmpty()) {
                        startTag("patterns");
                        for (String patternId : supportedPatterns) {
                            // Both records are looked up for each pattern; patterns without a link
                            // record are skipped and produce no <pattern_guid>.
                            final PatternRecord patternRecord = PanelRecordStore.findByPaletteAndPattern(YmkDatabase.getReadableDb(), patternId, paletteId);
                            final PatternRecord.MakeupParams makeupParams = PanelRecordStore.getParams(YmkDatabase.getReadableDb(), patternId, paletteId);
                            if (patternRecord == null) {
                                continue;
                            }
                            String colorIntensities = patternRecord.getColorIntensities();
                            String transparentMask=patternRecord.getHiddenIntensity();
                            startTag("pattern_guid");
                            writeAttribute("color_intensities", colorIntensities);
                            writeAttribute("hidden_intensity", transparentMask);
                            // -1000 marks an unset brow value for these parameters and -1 does so
                            // for definition. An unset value leaves no attribute, while 0 is
                            // written as "0".
                            writeIntAttributeIfChanged("browcurvature",makeupParams.getEyebrowCurvature(),-1000);
                            writeIntAttributeIfChanged("browthickness",makeupParams.getEyebrowThickness(),-1000);
                            writeIntAttributeIfChanged("browpositionx",makeupParams.getEyebrowPositionX(),-1000);
                            writeIntAttributeIfChanged("browpositiony",makeupParams.getEyebrowPositionY(),-1000);
                            writeIntAttributeIfChanged("browdefinition",makeupParams.getEyebrowDefinition(),-1);
                            writeIntAttributeIfChanged("browheadlocation",makeupParams.getEyebrowHeadPosition(),-1000);
                            writeIntAttributeIfChanged("browtaillocation",makeupParams.getEyebrowTailPosition(),-1000);
                            // The pattern id becomes the element text only after every attribute,
                            // keeping the attribute-first order the serializer requires.
                            writeText(patternId);
                            endTag("pattern_guid");
                        }
                        endTag("patterns");
                    }
                    endTag("palette");
                    break;

                case "eye_shadow":
                case "face_contour_pattern":
                    startTag("palette");
                    writeAttribute("guid", paletteId);
                    writeAttribute("color_number", colorDescriptor.getColorNumber());
                    writeAttribute("sku_guid",colorDescriptor.getSkuGuid());

                    // The three lists written below are parallel: colors, shimmer flags (1 or 0)
                    // and shimmer intensities all follow the same color order, so entry i in each
                    // refers to the same color.
                    if(colorDescriptor.getColorCount()>0){
                        startTag("colors");
                        for(YMKPrimitiveData.ColorData colorData:colors){
                            startTag("color");
                            writeText(toColorString(colorData));
                            endTag("color");
                        }
                        endTag("colors");

                        startTag("color_is_shimmers");
                        for(YMKPrimitiveData.ColorData colorData : colors){
                            startTag("color_is_shimmer");
                            writeText( colorData.isShimmer() ? "1" : "0");
                            endTag("color_is_shimmer");
                        }
                        endTag("color_is_shimmers");

                        startTag("shimmer_intensities");
                        for(YMKPrimitiveData.ColorData colorData : colors){
                            startTag("shimmer_intensity");
                            writeIntText( colorData.getShimmerIntensity());
                            endTag("shimmer_intensity");
                        }
                        endTag("shimmer_intensities");
                    }

                    // Unlike the other families, which use the supported pattern ids, this lists
                    // every pattern record linked to the palette.
                    final List<PatternRecord> patternRecords = PanelRecordStore.findByPalette(YmkDatabase.getReadableDb(), paletteId);

                    if (!CollectionUtils.isEmpty(patternRecords)) {
                        startTag("supported_patterns");

                        for (final PatternRecord patternRecord : patternRecords) {
                            // Java's split on "" returns one empty element, so an empty
                            // intensities string still counts as one color. Its empty value is
                            // then omitted by writeAttribute.
                            final String[] points = TextUtils.isEmpty(patternRecord.getPaletteColorIndex()) ? null : patternRecord.getPaletteColorIndex().trim().split(",");
                            final String[] intensities = patternRecord.getColorIntensities().trim().split(",");
                            final String[] shineIntensities = patternRecord.getShineIntensities().trim().split(",");

                            final Collection<Integer> colorCounts = new ArrayList<>();
                            colorCounts.add(intensities.length);
                            // When no index list exists and the intensity count differs from the
                            // record's color count, the pattern is written twice. For example,
                            // intensities "80,60" with a color count of 3 give one <pattern> with
                            // indexes 0 and 1, then another with indexes 0, 1 and 2, where index 2
                            // has intensity "0".
                            if (points == null && intensities.length != patternRecord.getColorCount()) {
                                colorCounts.add(patternRecord.getColorCount());
                            }
                            for (final int colorCount : colorCounts) {
                                startTag("pattern");
                                writeAttribute("pattern_guid", patternRecord.getPatternGuid());

                                startTag("color_references");
                                for (int i = 0; i < colorCount; i++) {
                                    // Missing or too-short index lists fall back to the position
                                    // itself, so color i refers to palette color i.
                                    final String point = points != null && i < points.length ? points[i].trim() : String.valueOf(i);
                                    final String intensity = i < intensities.length ? intensities[i].trim() : "0";

                                    startTag("color_reference");
                                    writeAttribute("palette_color_index", point);
                                    writeAttribute("color_intensity", intensity);
                                    // Shine intensities are written only when their count matches
                                    // the intensities count, so a partial shine list is ignored
                                    // entirely.
                                    if (!CollectionUtils.isEmpty(shineIntensities) && shineIntensities.length == intensities.length && i < shineIntensities.length) {
                                        writeAttribute("shine_intensity", shineIntensities[i]);
                                    }
                                    endTag("color_reference");
                                }
                                endTag("color_references");

                                endTag("pattern");
                            }
                        }

                        endTag("supported_patterns");
                    }


                    endTag("palette");
                    break;

                case "lipstick":
                case "blush":
                case "eye_line":
                    startTag("palette");
                    writeAttribute("guid", paletteId);
                    writeAttribute("color_number",colorDescriptor.getColorNumber());
                    writeAttribute("sku_guid", colorDescriptor.getSkuGuid());
                    if(colorDescriptor.getColorCount()>0){
                        startTag("colors");
                        for(YMKPrimitiveData.ColorData colorData : colors){
                            String colorTag="color";


                            // Lipstick colors become <level_color> elements; blush and eye_line
                            // colors use plain <color>.
                            if(  "lipstick".equals(type)){
                                colorTag="level_color";
                            }
                            startTag(colorTag);
                            String colorStr="";

                            if(  "lipstick".equals(type)){
                                // Each level is formatted as at least two uppercase hex digits and
                                // prepended to the color. For example, levelMax 100 and
                                // levelDefault 50 give "6432" followed by the color string; a
                                // value above 255, such as 300, takes three digits ("12C").
                                colorStr= String.format("%02X", colorData.getLevelMax()) + String.format("%02X", colorData.getLevelDefault());
                                colorStr+=toColorString(colorData);
                            }else{
                                colorStr= toColorString(colorData);
                            }
                            writeText(colorStr);
                            endTag(colorTag);
                        }
                        endTag("colors");
                    }
                    String colorIntensities;
                    if (supportedPatterns != null && !supportedPatterns.isEmpty()) {
                        startTag("patterns");
                        for (String patternId : supportedPatterns) {

                            colorIntensities = PanelRecordStore.getColorIntensities(YmkDatabase.getReadableDb(),
                                    patternId, paletteId);
                            final PatternRecord.MakeupParams makeupParams = PanelRecordStore.getParams(YmkDatabase.getReadableDb(),
                                            patternId, paletteId);

                            // Patterns without intensities for this palette are skipped, so no
                            // <pattern_guid> appears for them.
                            if(TextUtils.isEmpty( colorIntensities)){
                                continue;
                            }
                            startTag("pattern_guid");
                            writeAttribute("color_intensities", colorIntensities);
                            // The comparison is by identity: the shimmer and gloss attributes are
                            // written only when the lookup returned something other than the
                            // shared EMPTY instance.
                            if(makeupParams!=PatternRecord.EMPTY){
                                writeIntAttributeIfNonNegative("gloss",makeupParams.getGloss());
                                writeAttribute("shimmer_color",makeupParams.getShimmerColorHex());
                                writeIntAttributeIfNonNegative("shimmer_intensity",makeupParams.getShimmerIntensity());
                                writeIntAttributeIfNonNegative("shimmer_density",makeupParams.getShimmerDensity());
                                writeIntAttributeIfNonNegative("shimmer_granularity",makeupParams.getShimmerGranularity());
                            }
                            writeText(patternId);
                            endTag("pattern_guid");
                        }
                        endTag("patterns");
                    }

                    // The style guid goes inside this <palette>, after the patterns, using the
                    // link record's own ratios.
                    writeStyleGuid(paletteId);

                    endTag("palette");
                    break;
                default:
                    break;
            }
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }


    /**
     * Used for eye_contact palettes. Intensities and radius are looked up for this palette
     * combined with the given pattern, and each attribute is written only when a value exists. The
     * colors block appears only when the descriptor's color count is positive.
     */
    private void writeColorEntry(@Nonnull final YMKPrimitiveData.ColorDescriptor colorDescriptor, final String patternGuid) {
        try {

            startTag("palette");
            writeAttribute("guid", colorDescriptor.getGuid());
            writeAttribute("color_number", colorDescriptor.getColorNumber());
            writeAttribute("sku_guid", colorDescriptor.getSkuGuid());

            String intensities = PanelRecordStore.getColorIntensities(YmkDatabase.getReadableDb(), patternGuid, colorDescriptor.getGuid());
            if (intensities != null && !intensities.isEmpty()) {
                writeAttribute("color_intensities", intensities);
            }
            String radius = PanelRecordStore.getRadius(YmkDatabase.getReadableDb(), patternGuid, colorDescriptor.getGuid());
            if(!TextUtils.isEmpty(radius)){
                writeAttribute("radius", radius);
            }
            if(colorDescriptor.getColorCount()>0){
                startTag("colors");
                List<YMKPrimitiveData.ColorData> colors=PanelDataCenter.getPaletteColors(colorDescriptor);
                for(YMKPrimitiveData.ColorData colorData : colors){
                    startTag("color");
                    writeText(toColorString(colorData));
                    endTag("color");
                }
                endTag("colors");
            }

            endTag("palette");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes the palette with its colors and engine colors, then may append a second <palette> for
     * the look color set tied to this palette. Whether it does depends on writeColorIfChanged's
     * comparison with the second argument.
     */
    private void writePaletteWithSupport(@Nonnull final YMKPrimitiveData.ColorDescriptor colorDescriptor, String paletteType) {
        try {
            final List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getPaletteColors(colorDescriptor);
            writePaletteColors(colorDescriptor, colors);
            writeColorIfChanged(colorDescriptor.getGuid(), paletteType);
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    private void writeColorEntryWithGuid(@Nonnull final YMKPrimitiveData.ColorDescriptor colorDescriptor) {
        try {
            // Only the first entry of the palette's color set is used, so the set must have at
            // least one entry; an empty set throws from get(0).
            final ColorEntry
                    colorEntry = ColorInfoDao.findColors(
                    YmkDatabase.getReadableDb(),
                    colorDescriptor.getColorSetGuid()
            ).get(0);
            startTag("color");
            final String skuGuid=colorDescriptor.getSkuGuid();
            // guid, sku_guid and color_number are written only for palettes that have a SKU guid;
            // otherwise the color carries just its intensity and value.
            if(!TextUtils.isEmpty(skuGuid)){
                writeAttribute("guid", colorDescriptor.getGuid());
                writeAttribute("sku_guid",skuGuid);
                writeAttribute("color_number",colorDescriptor.getColorNumber());
            }
            writeAttribute("intensity", colorEntry.getIntensity());
            // The stored color is prefixed with "00" to form the written color value.
            writeText("00" + colorEntry.getColor());

            endTag("color");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Looks up the look color set id for the palette and writes that set as an extra <palette>,
     * unless the id is empty or equals previousColorPalette ignoring case. For example, palette P
     * whose set id is Q writes a palette for Q; a set id equal to P in different letter case
     * writes nothing.
     */
    private void writeColorIfChanged(@Nonnull final String paletteGuid, @Nonnull final String previousColorPalette) {
        final String lookPaletteGuid = PanelDataCenter.getLookColorSetId(paletteGuid);
        if (TextUtils.isEmpty(lookPaletteGuid)) {
            return;
        }


        if(!lookPaletteGuid.equalsIgnoreCase(previousColorPalette)) {
            final YMKPrimitiveData.ColorDescriptor descriptor = PanelDataCenter.getPalette(lookPaletteGuid);
            final List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getPaletteColors(descriptor);
            writePaletteColors(descriptor, colors);
        }
    }

    /**
     * <colors> appears only when the color count is positive, but <engine_colors> is always
     * written, with one entry per color. The colors Iterable is therefore walked twice and must be
     * iterable more than once.
     */
    private void writePaletteColors(@Nonnull final YMKPrimitiveData.ColorDescriptor colorDescriptor, @Nonnull final Iterable<YMKPrimitiveData.ColorData> colors){
        try {

            startTag("palette");
            writeAttribute("guid", colorDescriptor.getGuid());
            writeAttribute("color_number", colorDescriptor.getColorNumber());
            writeAttribute("sku_guid", colorDescriptor.getSkuGuid());
            if(colorDescriptor.getColorCount()>0){
                startTag("colors");
                for(YMKPrimitiveData.ColorData colorData : colors){
                    startTag("color");
                    writeText(toColorString(colorData));
                    endTag("color");
                }
                endTag("colors");
            }
            startTag("engine_colors");

            for(YMKPrimitiveData.ColorData colorData : colors){
                startTag("engine_color");
                String engineColor="";
                int[] colors2 = colorData.getEngineColors();
                // Exactly eight slots are read, so getEngineColors must return at least eight
                // values. A set slot adds "value,"; an unset slot (-1) adds "," except slot 7,
                // which adds nothing. For example, [10,20,-1,-1,-1,-1,-1,-1] gives "10,20,,,,,,".
                for (int i = 0; i < 8; ++i) {
                    if (colors2[i] != -1) {
                        engineColor += colors2[i] + ",";
                    } else if (i < 7){
                        engineColor += ",";
                    }
                }
                writeText(engineColor);
                endTag("engine_color");
            }
            endTag("engine_colors");
            endTag("palette");

        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Reads the color entries straight from the database rather than through PanelDataCenter, and
     * gathers per-color intensities, shine intensities and the hair dye mode from each entry's
     * extra JSON. It then writes the colors and a <supported_patterns> block, built the same way
     * as for eye_shadow palettes. The supported patterns are written even when the color count is
     * 0.
     */
    private void writeHairDyeColors(YMKPrimitiveData.ColorDescriptor colorDescriptor){
        try {
            startTag("palette");
            writeAttribute("guid", colorDescriptor.getGuid());
            writeAttribute("color_number", colorDescriptor.getColorNumber());
            writeAttribute("sku_guid", colorDescriptor.getSkuGuid());
            if(colorDescriptor.getColorCount()>0){
                String hairdyeMode=null;
                final List<Integer> intensities = new ArrayList<>();
                final List<Integer> shineIntensities = new ArrayList<>();

                List<ColorEntry> colors = ColorInfoDao.findColors(YmkDatabase.getReadableDb(), colorDescriptor.getColorSetGuid());
                for(ColorEntry color : colors){
                    // Each entry's extra JSON must parse; a malformed or null value aborts the
                    // document through the catch.
                    JSONObject jsonOptions = new JSONObject(color.getExtraJson());
                    final int intensity = TemplateConsts.parseInt(color.getIntensity());
                    // Values that TemplateConsts.parseInt turns into -1 are treated as missing and
                    // are not added to the list.
                    if (intensity != -1) {
                        intensities.add(intensity);
                    }
                    final int shineIntensity = TemplateConsts.parseInt(jsonOptions.optString("shine_intensity"));
                    if (shineIntensity != -1) {
                        shineIntensities.add(shineIntensity);
                    }
                    // Each entry overwrites the mode, so the last entry decides it. If the last
                    // entry has no mode, optString yields "" and the attribute is omitted.
                    hairdyeMode=jsonOptions.optString("hair_dye_mode");
                }

                // The joined list is written only when every color contributed a value. For
                // example, with 3 colors where one yields -1, the size is 2, and color_intensities
                // is omitted entirely rather than written partially.
                if (intensities.size() == colorDescriptor.getColorCount()) {
                    writeAttribute("color_intensities", Joiner.on(',').join(Lists.transform(intensities, TemplateXmlWriter::intensityToString)));
                }
                if (shineIntensities.size() == colorDescriptor.getColorCount()) {
                    writeAttribute("shine_intensities", Joiner.on(',').join(Lists.transform(shineIntensities, TemplateXmlWriter::shineToString)));
                }
                writeAttribute("hair_dye_mode", hairdyeMode);

                startTag("colors");
                for(ColorEntry color : colors){
                    startTag("color");
                    writeText("00" + color.getColor());
                    endTag("color");
                }
                endTag("colors");
            }
            final List<PatternRecord> patternRecords = PanelRecordStore.findByPalette(YmkDatabase.getReadableDb(), colorDescriptor.getGuid());
            if (!CollectionUtils.isEmpty(patternRecords)) {
                startTag("supported_patterns");
                for (final PatternRecord patternRecord : patternRecords) {
                    final String[] points = TextUtils.isEmpty(patternRecord.getPaletteColorIndex()) ? null : patternRecord.getPaletteColorIndex().trim().split(",");
                    final String[] intensities = patternRecord.getColorIntensities().trim().split(",");
                    final String[] shineIntensities = patternRecord.getShineIntensities().trim().split(",");

                    final Collection<Integer> colorCounts = new ArrayList<>();
                    colorCounts.add(intensities.length);
                    if (points == null && intensities.length != patternRecord.getColorCount()) {
                        colorCounts.add(patternRecord.getColorCount());
                    }
                    for (final int colorCount : colorCounts) {
                        startTag("pattern");
                        writeAttribute("pattern_guid", patternRecord.getPatternGuid());
                        startTag("color_references");
                        for (int i = 0; i < colorCount; i++) {
                            final String point = points != null && i < points.length ? points[i].trim() : String.valueOf(i);
                            final String intensity = i < intensities.length ? intensities[i].trim() : "0";

                            startTag("color_reference");
                            writeAttribute("palette_color_index", point);
                            writeAttribute("color_intensity", intensity);
                            if (!CollectionUtils.isEmpty(shineIntensities) && shineIntensities.length == intensities.length && i < shineIntensities.length) {
                                writeAttribute("shine_intensity", shineIntensities[i]);
                            }
                            endTag("color_reference");
                        }
                        endTag("color_references");
                        endTag("pattern");
                    }
                }

                endTag("supported_patterns");
            }

            endTag("palette");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * String concatenation turns a null element into "null" instead of throwing.
     */
    private static String intensityToString(final Integer value) {
        return "" + value;
    }

    private static String shineToString(final Integer value) {
        return "" + value;
    }


    /**
     * Writes one <preset> per favorite look, in list order. Each preset carries its attributes,
     * localized name and description, and a category block, and the same category block is built
     * from templateData.localizedNames for every preset. Every preset also gets the full template
     * effect list, grouped by type, so all presets carry identical <effect> children.
     */
    private void writePresets(){
        try {

            final String thumbRoot = outputPaths.root + "/thumb/";
            TemplateXmlWriter.makeDirectory(thumbRoot);

            startTag("presets");
            for (int i = 0; i < templateData.favoriteLooks.size(); i++) {
                final FavoriteLook preset = templateData.favoriteLooks.get(i);
                FavoriteRecord lookInfo = null;
                // A linear scan takes the first category record whose guid matches; if none
                // matches, look_type falls back to USERMADE.
                for (final FavoriteRecord look : templateData.lookCategories) {
                    if (look.getGuid().equals(preset.getGuid())) {
                        lookInfo = look;
                        break;
                    }
                }


                final String prefix = "";
                startTag("preset");
                writeAttribute("guid", preset.getGuid());
                final String thumbPath = preset.getThumbnailPath();
                // An empty prefix takes the "thumb" branch of toRelativePath. For example, an
                // existing "/data/x/look1.png" becomes "thumb/look1.png"; a path that does not
                // exist yields "" and the attribute is omitted.
                writeAttribute("thumbnail", toRelativePath(prefix, thumbPath));
                copyAsset(thumbPath, thumbRoot);
                // The preview image gets the same relative path form as the thumbnail, but unlike
                // the thumbnail it is not copied here.
                writeAttribute("preview_image", toRelativePath(prefix, preset.getPreviewImage()));
                writeAttribute("look_type", lookInfo != null ? lookInfo.getLookType() : PanelDataCenter.LookType.USERMADE.getValue());
                writeAttribute("supported_mode", PanelDataCenter.SupportMode.valueOf(preset.getSupportMode()).getValue());

                startTag("name");
                writeLocalizedNames(preset.getName());
                endTag("name");

                startTag("description");
                writeLocalizedNames(preset.getDescription());
                endTag("description");


                startTag("look_categories");
                startTag("look_category");
                // JSONObject.put replaces an existing key, so when two localized names share a
                // locale, the last one wins.
                final JSONObject json=new JSONObject();
                for (final LocalizedName category : templateData.localizedNames) {
                    json.put(category.getLocale(), category.getText());
                }
                writeLocalizedNames(json.toString());
                endTag("look_category");
                endTag("look_categories");


                // A HashMap is used, so the order of effect types follows hash iteration rather
                // than the order of templateData.effects.
                final Map<String, List<EffectItem>> type2Item = new HashMap<>();
                for (final EffectItem effectItem : templateData.effects) {
                    List<EffectItem> existingEffectItems = type2Item.get(effectItem.getType());
                    if (CollectionUtils.isEmpty(existingEffectItems)) {
                        existingEffectItems = new ArrayList<>();
                    }
                    existingEffectItems.add(effectItem);
                    type2Item.put(effectItem.getType(), existingEffectItems);
                }

                for (final String type : type2Item.keySet()) {
                    switch (type) {
                        case "face_art":
                            // face_art items each get their own <effect>; every other type puts
                            // all of its items into a single <effect>.
                            for (final EffectItem effectItem : Objects.requireNonNull(type2Item.get(type))) {
                                startTag("effect");
                                writeEffect(Collections.singletonList(effectItem));
                                endTag("effect");
                            }
                            break;

                        default:
                            startTag("effect");
                            writeEffect(type2Item.get(type));
                            endTag("effect");

                            break;
                    }
                }

                endTag("preset");
            }
            endTag("presets");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes the children of one <effect>. Type, pattern, palette and most parameters come from
     * the first item, while colors come from templateData.paletteTypes keyed by that item's id and
     * may be null. Scalar tags come first, then optional colors and intensities, then a
     * type-specific block. In that block, face_contour_pattern and eye_shadow list every item
     * grouped by pattern, and hair_dye delegates to writeHairDyeEffect.
     */
    private void writeEffect(@Nonnull final List<EffectItem> effectItems) {
        try {
            final EffectItem firstEffectItem = effectItems.get(0);
            final List<TemplateItem> colors = templateData.paletteTypes.get(firstEffectItem.getId());

            final EffectItem.EffectParams hairDyeEffectParam = EffectItem.EffectParams.parse(firstEffectItem.getExtraJson());


            final String patternId = firstEffectItem.getPatternGuid();
            final String paletteId = hairDyeEffectParam.getPaletteGuid();
            final String type = firstEffectItem.getType();

            writeTagIfNotEmpty("effect_type", type);
            // face_contour_pattern and hair_dye omit the pattern guid here, because their patterns
            // are written per group further down.
            if (!"face_contour_pattern".equals(type) && !"hair_dye".equals(type)) {
                writeTagIfNotEmpty("pattern_guid", patternId);
            }
            if (!"skin_toner".equals(type)
                    && !"face_contour_pattern".equals(type) && !"hair_dye".equals(type)) {
                writeTagIfNotEmpty("palette_guid", paletteId);
            }
            if ("face_contour_pattern".equals(type)) {
                writeIntTagIfSet("global_intensity", hairDyeEffectParam.getGlobalIntensity());
            }

            // The four grouped types write their colors inside their own switch case below, so
            // this generic block excludes them.
            if (colors != null && !colors.isEmpty() && !"face_art".equals(type) && !"face_contour_pattern".equals(type) && !"eye_shadow".equals(type) && !"hair_dye".equals(type)) {
                startTag("colors");
                for (final TemplateItem colorEntry : colors) {
                    final JSONObject jsonOptions = new JSONObject(colorEntry.getColorData());
                    String level_default = jsonOptions.optString("level_default");
                    String level_max = jsonOptions.optString("level_max");
                    if(!TextUtils.isEmpty(level_max) && !TextUtils.isEmpty(level_default)){
                        // Unlike writePaletteByType, toHexString does not pad. For example,
                        // level_max 100 and level_default 5 give "64" + "5" + "00" + color. A
                        // non-numeric level makes parseInt throw NumberFormatException.
                        writeTagIfNotEmpty("level_color", Integer.toHexString(Integer.parseInt(level_max)) + Integer.toHexString(Integer.parseInt(level_default)) + "00" + colorEntry.getColor());
                    }else{
                        startTag("color");
                        if ("skin_toner".equals(type) && !TextUtils.isEmpty(paletteId)) {
                            writeAttribute("guid", paletteId);
                        }
                        writeText("00" + colorEntry.getColor());
                        endTag("color");
                    }
                }
                endTag("colors");
            }

            if (colors != null && !colors.isEmpty() && !"face_art".equals(type) && !"face_contour_pattern".equals(type) && !"eye_shadow".equals(type) && !"hair_dye".equals(type)) {
                startTag("color_intensities");
                for (final TemplateItem colorEntry : colors) {
                    writeTagIfNotEmpty("color_intensity", colorEntry.getIntensity());
                }
                endTag("color_intensities");
            }

            final EffectItem.IntensityParams intensityParam = EffectItem.IntensityParams.parse(firstEffectItem.getIntensityJson());
            // writeIntTagIfSet treats -1 as unset, so only the values actually present become
            // tags.
            writeIntTagIfSet("intensity", intensityParam.getIntensity());
            writeIntTagIfSet("hidden_intensity", intensityParam.getHiddenIntensity());
            writeIntTagIfSet("radius", intensityParam.getRadius());

            // These calls write child elements, not attributes. The unset markers are -1 for
            // definition and -1000 for the other brow values.
            writeIntAttributeIfChanged2("browdefinition", intensityParam.getBrowDefinition(),-1);
            writeIntAttributeIfChanged2("browcurvature",intensityParam.getBrowCurvature(),-1000);
            writeIntAttributeIfChanged2("browthickness",intensityParam.getBrowThickness(),-1000);
            writeIntAttributeIfChanged2("browpositionx",intensityParam.getBrowPositionX(),-1000);
            writeIntAttributeIfChanged2("browpositiony",intensityParam.getBrowPositionY(),-1000);
            writeIntAttributeIfChanged2("browheadlocation",intensityParam.getBrowHeadLocation(),-1000);
            writeIntAttributeIfChanged2("browtaillocation",intensityParam.getBrowTailLocation(),-1000);



            writeIntTagIfSet("colored_mask_index", hairDyeEffectParam.getColoredMaskIndex());
            writeTagIfNotEmpty("position", hairDyeEffectParam.getPosition());
            writeTagIfNotEmpty("foundation_intensity_mode", hairDyeEffectParam.getFoundationIntensityMode());


            switch (type) {
                case "lipstick":
                    StyleRecord styleFromGuid = null;
                    if (!TextUtils.isEmpty(firstEffectItem.getStyleGuid())) {
                        styleFromGuid = StyleDao.findStyle(YmkDatabase.getReadableDb(), firstEffectItem.getStyleGuid());
                    }
                    if (styleFromGuid != null) {
                        writeTagIfNotEmpty("feather_strength", styleFromGuid.getFeatherStrength());
                        writeTagIfNotEmpty("inner_ratio", styleFromGuid.getInnerRatio());
                    }
                    break;

                case "face_contour_pattern":
                case "eye_shadow":
                    if (!CollectionUtils.isEmpty(effectItems)) {
                        // Items are grouped by the key "patternGuid,maskIndex" in a LinkedHashMap,
                        // so groups keep first-seen order. For example, items (P1,0,A), (P1,0,B)
                        // and (P2,1,A) produce the groups "P1,0" with two palettes and "P2,1" with
                        // one.
                        final Map<String, List<EffectItem>> patternEffectItems = new LinkedHashMap<>();
                        for (final EffectItem effectItem : effectItems) {
                            final int maskIndex = EffectItem.EffectParams.parse(effectItem.getExtraJson()).getMaskIndex();
                            List<EffectItem> tempEffectItems = patternEffectItems.get(effectItem.getPatternGuid() + "," + maskIndex);
                            if (tempEffectItems == null) {
                                tempEffectItems = new ArrayList<>();
                            }
                            tempEffectItems.add(effectItem);
                            patternEffectItems.put(effectItem.getPatternGuid() + "," + maskIndex, tempEffectItems);
                        }

                        if (!CollectionUtils.isEmpty(colors)) {
                            startTag("colors");
                            for (final TemplateItem colorEntry : colors) {
                                startTag("color");
                                writeText("00" + colorEntry.getColor());
                                endTag("color");
                            }
                            endTag("colors");

                            startTag("color_is_shimmers");
                            for(TemplateItem colorEntry : colors){
                                String json=colorEntry.getColorData();
                                final JSONObject jsonOptions = new JSONObject(json);
                                // optBoolean returns false when the key is absent, so a missing
                                // flag is written as "0".
                                String isShimmer=jsonOptions.optBoolean("is_shimmer") ? "1" : "0";
                                writeTagIfNotEmpty("color_is_shimmer",isShimmer);
                            }
                            endTag("color_is_shimmers");
                            startTag("shimmer_intensities");
                            for(TemplateItem colorEntry : colors){
                                String json=colorEntry.getColorData();
                                final JSONObject jsonOptions = new JSONObject(json);
                                // optDouble returns NaN for a missing key, and casting NaN to int
                                // gives 0 in Java, so a missing shimmer intensity is written as 0
                                // rather than skipped.
                                int shimmerIntensity= (int) jsonOptions.optDouble("shimmer_intensity");
                                writeIntTagIfSet("shimmer_intensity",shimmerIntensity);
                            }
                            endTag("shimmer_intensities");
                            startTag("color_intensities");
                            for (final TemplateItem colorEntry : colors) {
                                writeTagIfNotEmpty("color_intensity", colorEntry.getIntensity());
                            }
                            endTag("color_intensities");
                        }

                        startTag("patterns");
                        for (final String guid : patternEffectItems.keySet()) {
                            startTag("pattern");
                            final List<EffectItem> tempEffectItems = patternEffectItems.get(guid);
                            // The group key is split on its comma to recover both parts, so a
                            // pattern guid containing a comma would be split in the wrong place.
                            writeAttribute("pattern_guid", guid.split(",")[0]);
                            writeAttribute("pattern_mask_index", guid.split(",")[1]);

                            startTag("palettes");
                            for (final EffectItem effectItem : Objects.requireNonNull(tempEffectItems)) {
                                startTag("palette");
                                final EffectItem.EffectParams effectParam = EffectItem.EffectParams.parse(effectItem.getExtraJson());
                                writeAttribute("palette_guid", effectParam.getPaletteGuid());
                                writeIntAttribute("palette_color_index", effectParam.getPaletteColorIndex());
                                endTag("palette");
                            }
                            endTag("palettes");
                            endTag("pattern");
                        }

                        endTag("patterns");
                    }
                    break;
                case "hair_dye":
                    writeHairDyeEffect(effectItems, colors);
                    break;

                default:
                    break;
            }
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Hair-dye effects are grouped by pattern and mask index just like eye_shadow. sku_set and the
     * ombre values come from the first item, and every pattern element receives the same list of
     * palettes.
     */
    private void writeHairDyeEffect(@Nonnull final List<EffectItem> effectItems, List<TemplateItem> colors) {
        try {
            if (colors == null) {
                colors = Collections.emptyList();
            }
            if (!CollectionUtils.isEmpty(effectItems)) {
                final Map<String, List<EffectItem>> patternEffectItems = new LinkedHashMap<>();
                final Map<String, Integer> palette2MaskIndex = new LinkedHashMap<>();

                for (final EffectItem itemEffect : effectItems) {
                    final EffectItem.EffectParams hairDyeEffectParam = EffectItem.EffectParams.parse(itemEffect.getExtraJson());
                    final int maskIndex = hairDyeEffectParam.getMaskIndex();
                    final String palette2Guid = hairDyeEffectParam.getPaletteGuid();
                    final int paletteColorIndex = hairDyeEffectParam.getPaletteColorIndex();

                    if (!TextUtils.isEmpty(palette2Guid)) {
                        // The map named palette2MaskIndex stores each palette guid's palette color
                        // index. A later item with the same palette guid replaces the earlier
                        // index, while insertion order is kept.
                        palette2MaskIndex.put(palette2Guid, paletteColorIndex);
                    }

                    List<EffectItem> tempEffectItems = patternEffectItems.get(itemEffect.getPatternGuid() + "," + maskIndex);
                    if (tempEffectItems == null) {
                        tempEffectItems = new ArrayList<>();
                    }
                    tempEffectItems.add(itemEffect);
                    patternEffectItems.put(itemEffect.getPatternGuid() + "," + maskIndex, tempEffectItems);
                }

                final EffectItem.EffectParams firstHairDyeEffectParam = EffectItem.EffectParams.parse(effectItems.get(0).getExtraJson());
                final String skuSet = firstHairDyeEffectParam.getSkuSet();
                final float ombreRange = firstHairDyeEffectParam.getOmbreRange();
                final float ombreLineOffset = firstHairDyeEffectParam.getOmbreLineOffset();
                if (!TextUtils.isEmpty(skuSet)) {
                    writeTagIfNotEmpty("sku_set", skuSet);
                }
                // String.valueOf of a float is never empty, so both ombre tags are always written;
                // for example, a range of 0 becomes "0.0".
                writeTagIfNotEmpty("ombre_range", String.valueOf(ombreRange));
                writeTagIfNotEmpty("ombre_line_offset", String.valueOf(ombreLineOffset));

                if (!CollectionUtils.isEmpty(colors)) {
                    startTag("colors");
                    for (final TemplateItem colorEntry : colors) {
                        startTag("color");
                        writeText("00" + colorEntry.getColor());
                        endTag("color");
                    }
                    endTag("colors");
                }

                startTag("shine_intensities");
                for (final TemplateItem colorEntry : colors) {
                    // Same NaN-to-0 rule as for shimmer: a missing "shine_intensity" is written as
                    // 0. A null colors list was replaced by an empty one above.
                    writeIntTagIfSet("shine_intensity",(int) new JSONObject(colorEntry.getColorData()).optDouble("shine_intensity"));
                }
                endTag("shine_intensities");
                startTag("color_intensities");
                for (final TemplateItem colorEntry : colors) {
                    writeTagIfNotEmpty("color_intensity", colorEntry.getIntensity());
                }
                endTag("color_intensities");


                startTag("patterns");
                for (final String guid : patternEffectItems.keySet()) {
                    startTag("pattern");
                    writeAttribute("pattern_guid", guid.split(",")[0]);
                    writeAttribute("pattern_mask_index", guid.split(",")[1]);

                    startTag("palettes");
                    // With a sku_set, every collected palette is listed with its color index.
                    // Without one, the first item's palette is repeated once per color with
                    // indexes 0..n-1; for example, palette A with 3 colors gives (A,0), (A,1) and
                    // (A,2) under every pattern.
                    if (!TextUtils.isEmpty(skuSet) && !CollectionUtils.isEmpty(palette2MaskIndex)) {
                        for (final Map.Entry<String, Integer> entry : palette2MaskIndex.entrySet()) {
                            startTag("palette");
                            writeAttribute("palette_guid", entry.getKey());
                            writeIntAttribute("palette_color_index", entry.getValue());
                            endTag("palette");
                        }
                    } else {
                        for (int i = 0; i < colors.size(); i++) {
                            startTag("palette");
                            writeAttribute("palette_guid", firstHairDyeEffectParam.getPaletteGuid());
                            writeIntAttribute("palette_color_index", i);
                            endTag("palette");
                        }
                    }
                    endTag("palettes");

                    endTag("pattern");
                }
                endTag("patterns");
            }
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Writes three optional child blocks of <pattern>, in this order: masks, colored masks, tattoo
     * masks. Each block is omitted when it has no entries.
     */
    private void writePatternDetails(@Nonnull final String patternId, @Nullable final String paletteGuid, @Nonnull final String type, @Nonnull final String outputRoot) {
        try {
            writePatternMasks(patternId, paletteGuid, type, outputRoot);
            writeColoredMasks(patternId, type, outputRoot);
            writeTattooMasks(patternId, type, outputRoot);
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    private void writePatternMasks(@Nonnull final String patternId, @Nullable final String paletteGuid, @Nonnull final String type, @Nonnull final String patternRoot) throws IOException {
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(patternId);
        if (masks.isEmpty()) {
            return;
        }
        startTag("pattern_mask");
        for (final YMKPrimitiveData.Mask mask : masks) {
            startTag("mask");
            switch (type) {
                case "eye_brow":
                    writePointAttribute("browhead", mask.getBrowHead());
                    writePointAttribute("browtop", mask.getBrowTop());
                    writePointAttribute("browtail", mask.getBrowTail());
                    writePointAttribute("basicbrowhead", mask.getBasicBrowHead());
                    writePointAttribute("basicbrowtail", mask.getBasicBrowTail());
                    writePointAttribute("basicbrowtop", mask.getBasicBrowTop());
                    writePointAttribute("basiceyehead", mask.getBasicEyeHead());
                    writePointAttribute("basiceyetail", mask.getBasicEyeTail());
                    writePointAttribute("basiceyetop", mask.getBasicEyeTop());
                    writePointAttribute("browhead3d", mask.getBrowHead3d());
                    writePointAttribute("browtop3d", mask.getBrowTop3d());
                    writePointAttribute("browtail3d", mask.getBrowTail3d());
                    writeIntAttributeIfChanged("browcurvature",mask.getBrowCurvature(),-1000);
                    writeIntAttributeIfChanged("browthickness",mask.getBrowThickness(),-1000);
                    writeIntAttributeIfChanged("browpositionx",mask.getBrowPositionX(),-1000);
                    writeIntAttributeIfChanged("browpositiony",mask.getBrowPositionY(),-1000);
                    writeIntAttributeIfChanged("browdefinition",mask.getBrowDefinition(),-1);
                    writeIntAttributeIfChanged("oversizedratio",mask.getOversizedRatio(),-1);
                    writePointAttribute("upperhead3d", mask.getUpperHead3d());
                    writePointAttribute("uppermiddle3d", mask.getUpperMiddle3d());
                    writePointAttribute("uppertail3d", mask.getUpperTail3d());
                    writePointAttribute("lowerhead3d", mask.getLowerHead3d());
                    writePointAttribute("lowermiddle3d", mask.getLowerMiddle3d());
                    writePointAttribute("lowertail3d", mask.getLowerTail3d());
                    writeIntAttributeIfChanged("browheadlocation",mask.getBrowHeadLocation(),-1000);
                    writeIntAttributeIfChanged("browtaillocation",mask.getBrowTailLocation(),-1000);


                    // The brow shape and feather images are optional, so each is written and
                    // copied only when its path is non-empty.
                    String pointsString = mask.getShapeSrc();
                    if (!TextUtils.isEmpty(pointsString)) {
                        writeAttribute("shapesrc", toRelativePath(type, pointsString));
                        copyAsset(pointsString, patternRoot);
                    }

                    String maskString = mask.getSrc();
                    if (!TextUtils.isEmpty(maskString)) {
                        writeAttribute("src", toRelativePath(type, maskString));
                        copyAsset(maskString, patternRoot);
                    }

                    String pointsString3d = mask.getShapeSrc3d();
                    if (!TextUtils.isEmpty(pointsString3d)) {
                        writeAttribute("shapesrc3d", toRelativePath(type, pointsString3d));
                        copyAsset(pointsString3d, patternRoot);
                    }
                    String feather3d = mask.getFeatherSrc3d();
                    if (!TextUtils.isEmpty(feather3d)) {
                        writeAttribute("feathersrc3d", toRelativePath(type, feather3d));
                        copyAsset(feather3d, patternRoot);
                    }

                    // These flags are written as 1 or 0; neither value equals -1, so both
                    // attributes are always present.
                    writeIntAttribute("browgoldenratio", mask.isBrowGoldenRatio() ? 1 : 0);
                    writeIntAttribute("browmatchthickness", mask.isBrowMatchThickness() ? 1 : 0);
                    break;

                case "eye_shadow":
                    writePointAttribute("eyebottom", mask.getEyeBottom());
                    writePointAttribute("eyeleft", mask.getEyeLeft());
                    writePointAttribute("eyeright", mask.getEyeRight());
                    writePointAttribute("eyetop", mask.getEyeTop());
                    final String imageSrc = mask.getSrc();
                    writeAttribute("src", toRelativePath(type, imageSrc));
                    copyAsset(imageSrc, patternRoot);
                    break;
                case "blush":
                    // Locale.US keeps the lowercase form independent of the device locale, so the
                    // written position does not change on devices with other locale rules.
                    writeAttribute("position", mask.getPosition().toString().toLowerCase(Locale.US));
                    final String src0 = mask.getSrc();
                    writeAttribute("src", toRelativePath(type, src0));
                    copyAsset(src0, patternRoot);
                    break;

                case "wig":
                    final String src = mask.getSrc();
                    writeAttribute("src", toRelativePath(type, src));
                    copyAsset(src, patternRoot);
                    // The wig default color and its guid come from the pattern info record; a
                    // missing record leaves both attributes out.
                    final PatternInfo patternInfo = PanelDataCenter.getPatternInfo(patternId);
                    if (patternInfo != null) {
                        writeAttribute("defaultcolor", "00" + patternInfo.getDefaultColor());
                        writeAttribute("defaultcolorguid", patternInfo.getDefaultColorGuid());
                    }
                    writePointAttribute("modelanchorlefteye", mask.getModelAnchorLeftEye());
                    writePointAttribute("modelanchorrighteye", mask.getModelAnchorRightEye());
                    writePointAttribute("modelanchorleftface", mask.getModelAnchorLeftFace());
                    writePointAttribute("modelanchorrightface", mask.getModelAnchorRightFace());
                    writeIntAttribute("wigshadowstrength", mask.getWigShadowStrength());
                    break;
                case "face_art":
                    final String imgPath = mask.getSrc();
                    writeAttribute("src", toRelativePath(type, imgPath));
                    copyAsset(imgPath, patternRoot);
                    writePointAttribute("modelanchorlefttop", mask.getModelAnchorLeftTop());
                    break;

                case "face_contour_pattern":
                    final String facegpu_pattern = mask.getSrc();
                    writeAttribute("src", toRelativePath(type, facegpu_pattern));
                    copyAsset(facegpu_pattern, patternRoot);
                    writePointAttribute("modelanchorlefttop", mask.getModelAnchorLeftTop());
                    writeAttribute("position", mask.getPosition().toString().toLowerCase(Locale.US));
                    break;

                case "eye_contact":
                    final String eyeContactSrc = mask.getSrc();
                    // This guid comes from the caller. Look patterns pass null, which
                    // writeAttribute omits.
                    writeAttribute("defaultcolorguid", paletteGuid);
                    writeAttribute("src", toRelativePath(type, eyeContactSrc));
                    copyAsset(eyeContactSrc, patternRoot);
                    final String eyeContactImageSrc = mask.getImageSrc();
                    writeAttribute("imagesrc", toRelativePath(type, eyeContactImageSrc));
                    copyAsset(eyeContactImageSrc, patternRoot);
                    break;
                case "eye_line":
                case "eye_lash":
                    writePointAttribute("eyebottom", mask.getEyeBottom());
                    writePointAttribute("eyeleft", mask.getEyeLeft());
                    writePointAttribute("eyeright", mask.getEyeRight());
                    writePointAttribute("eyetop", mask.getEyeTop());
                    writeAttribute("position", mask.getPosition().toString().toLowerCase(Locale.US));
                    writeAttribute("src", toRelativePath(type, mask.getSrc()));
                    copyAsset(mask.getSrc(), patternRoot);
                    break;
                default:
                    final String maskSrc = mask.getSrc();
                    copyAsset(maskSrc, patternRoot);
                    writeAttribute("src", toRelativePath(type, maskSrc));
                    writeIntAttribute("eyewearwidth", mask.getEyewearWidth());
                    writePointAttribute("modelanchorleft", mask.getModelAnchorLeft());
                    writePointAttribute("modelanchorlefttop", mask.getModelAnchorLeftTop());
                    writePointAttribute("modelanchorleftbottom", mask.getModelAnchorLeftBottom());
                    writePointAttribute("modelanchorright", mask.getModelAnchorRight());
                    writePointAttribute("modelanchorrighttop", mask.getModelAnchorRightTop());
                    writePointAttribute("modelanchorrightbottom", mask.getModelAnchorRightBottom());
                    // The thumbnail here is the raw path as stored, without conversion to a
                    // relative path and without copying.
                    writeAttribute("thumbnail", mask.getThumbnail());
                    writeIntAttribute("hair_warping_strength", mask.getHairWarpingStrength());
                    break;
            }
            endTag("mask");
        }
        endTag("pattern_mask");
    }

    /**
     * Each colored mask has its own color list at the same index. Both images are copied when
     * present, and the mask's attributes are written before its <color> children, as the
     * serializer requires.
     */
    private void writeColoredMasks(@Nonnull final String patternId, @Nonnull final String type, @Nonnull final String patternRoot) throws IOException {
        final PanelDataCenter.ColoredMaskList coloredMaskList = PanelDataCenter.getColoredMask2(patternId);
        if (coloredMaskList.size() == 0) {
            return;
        }
        startTag("colored_mask");

        for (int i = 0; i < coloredMaskList.size(); i++) {
            final YMKPrimitiveData.Mask mask = coloredMaskList.getMask(i);
            final String imageSrc = mask.getSrc();
            final String imageSrc2 = mask.getSecondSrc();
            if (!TextUtils.isEmpty(imageSrc)) {
                copyAsset(imageSrc, patternRoot);
            }
            if (!TextUtils.isEmpty(imageSrc2)) {
                copyAsset(imageSrc2, patternRoot);
            }

            startTag("mask");
            // toRelativePath returns "" for a path that does not exist, so a missing image leaves
            // no src or secondsrc attribute.
            writeAttribute("src", toRelativePath(type, imageSrc));
            writeAttribute("secondsrc", toRelativePath(type, imageSrc2));
            writeIntAttribute("eyewearwidth", mask.getEyewearWidth());
            writePointAttribute("modelanchorleft", mask.getModelAnchorLeft());
            writePointAttribute("modelanchorlefttop", mask.getModelAnchorLeftTop());
            writePointAttribute("modelanchorleftbottom", mask.getModelAnchorLeftBottom());
            writePointAttribute("modelanchorright", mask.getModelAnchorRight());
            writePointAttribute("modelanchorrighttop", mask.getModelAnchorRightTop());
            writePointAttribute("modelanchorrightbottom", mask.getModelAnchorRightBottom());
            // Unlike in writePatternMasks, the thumbnail is kept only if it exists on disk, and
            // then as the absolute path unchanged.
            writeAttribute("thumbnail", validPathOrEmpty(mask.getThumbnail()));

            final List<YMKPrimitiveData.ColorData> colors = coloredMaskList.getColors(i);
            for(YMKPrimitiveData.ColorData colorData : colors){
                startTag("color");
                writeText(toColorString(colorData));
                endTag("color");
            }
            endTag("mask");
        }

        endTag("colored_mask");
    }

    private void writeTattooMasks(@Nonnull final String patternId, @Nonnull final String type, @Nonnull final String patternRoot) {

        final List<PanelDataCenter.TattooMask> tattooMasks = TemplateUtils.parseTattooMasks(patternId);
        if (tattooMasks.isEmpty()) {
            return;
        }
        try {
            startTag("tattoo_mask");
            for (final PanelDataCenter.TattooMask tattooMask : tattooMasks) {
                startTag("mask");
                switch (type) {
                    case "eye_shadow":
                    case "eye_line":
                    case "eye_lash":
                        writePointAttribute("eyetop", tattooMask.getEyeTop());
                        writePointAttribute("eyeleft", tattooMask.getEyeLeft());
                        writePointAttribute("eyeright", tattooMask.getEyeRight());
                        writePointAttribute("eyebottom", tattooMask.getEyeBottom());
                        if (tattooMask.getPosition() != PanelDataCenter.TattooMask.TattooPosition.NONE) {
                            writeAttribute("position", tattooMask.getPosition().name().toLowerCase(Locale.US));
                        }
                        writeAttribute("side", tattooMask.getSide().name().toLowerCase(Locale.US));
                        writeAttribute("blend_mode", tattooMask.getBlendMode().name().toLowerCase(Locale.US));
                        writeAttribute("intensity", String.valueOf(tattooMask.getIntensity()));
                        final String maskSrc = tattooMask.getSrc();
                        writeAttribute("src", toRelativePath(type, maskSrc));
                        copyAsset(maskSrc, patternRoot);
                        break;
                    case "eye_brow":
                        writePointAttribute("browhead", tattooMask.getBrowHead());
                        writePointAttribute("browtop", tattooMask.getBrowTop());
                        writePointAttribute("browtail", tattooMask.getBrowTail());
                        writeAttribute("side", tattooMask.getSide().name().toLowerCase(Locale.US));
                        writeAttribute("blend_mode", tattooMask.getBlendMode().name().toLowerCase(Locale.US));
                        writeAttribute("intensity", String.valueOf(tattooMask.getIntensity()));
                        final String imgSrc = tattooMask.getSrc();
                        // Only the eye_brow branch tolerates a missing image; the eye branch
                        // always writes src, and toRelativePath returns "" when the file is
                        // absent.
                        if (!TextUtils.isEmpty(imgSrc)) {
                            writeAttribute("src", toRelativePath(type, imgSrc));
                            copyAsset(imgSrc, patternRoot);
                        }
                        break;
                    default:
                        break;
                }
                endTag("mask");
            }
            endTag("tattoo_mask");
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }



    /**
     * A missing "palette_guid" key yields "" from optString, which callers treat as having no
     * palette. Malformed extra JSON is rethrown.
     */
    private static String getPaletteGuid(@Nonnull final EffectItem effectItem) {
        try {
            final JSONObject jsonOptions = new JSONObject(effectItem.getExtraJson());
            return jsonOptions.optString("palette_guid");
        }catch (JSONException e){
            throw Exceptions.propagate(e);
        }
    }

    private static String toColorString(@Nonnull final YMKPrimitiveData.ColorData color){
        // Replaces the first two characters of the hex string with "00"; for example, "FF123456"
        // becomes "00123456".
        return "00" + color.getHexString().substring(2);
    }

    /**
     * A path that does not exist yields "". With folder F: a path containing "/thumb/" maps to
     * "F/thumb/..." (for example "/a/thumb/x.png" gives "F/thumb/x.png"), or to "thumb/..." when F
     * is empty. A path containing "F/thumb_android/" keeps what follows that marker, 15 being the
     * marker's length. Any other path keeps its file name under "F/thumb/".
     */
    private static String toThumbPath(@Nonnull final String type, @Nonnull final String thumbPath) {
        if (!TemplateUtils.isExistingPath(thumbPath)) {
            return "";
        }
        final String dirPath = getFolderName(type);
        if (thumbPath.lastIndexOf("/thumb/") != -1) {
            return dirPath.isEmpty() ? thumbPath.substring(thumbPath.lastIndexOf("/thumb/") + 1) : dirPath + thumbPath.substring(thumbPath.lastIndexOf("/thumb/"));
        } else if (thumbPath.lastIndexOf(dirPath + "/thumb_android/") != -1) {
            return dirPath + "/thumb/" + thumbPath.substring(thumbPath.lastIndexOf("/thumb_android/") + 15);
        } else {
            return dirPath + "/thumb/" + thumbPath.substring(thumbPath.lastIndexOf(File.separator) + 1);
        }
    }

    /**
     * A path that does not exist yields "". An empty type produces "thumb/<name>"; otherwise the
     * result is the type's folder name plus "/<name>". For example, folder F and "/data/m1.png"
     * give "F/m1.png". Only '/' is searched, so the path must use forward slashes.
     */
    private static String toRelativePath(String type, String maskSrc) {
        if (!TemplateUtils.isExistingPath(maskSrc)) {
            return "";
        }

        if (TextUtils.isEmpty(type)) {
            return "thumb" + maskSrc.substring(maskSrc.lastIndexOf('/'));
        }
        return getFolderName(type) + maskSrc.substring(maskSrc.lastIndexOf('/'));
    }

    /**
     * Converts a {@link Point} to a string of the format "x,y" for XML output.
     */
    static String pointToString(Point point){
        // For example, a Point with x 12 and y -3 becomes "12,-3".
        final StringBuilder builder = new StringBuilder();
        builder.append(point.x).append(',').append(point.y);
        return builder.toString();
    }


    /**
     * Copies a file to outDir under its last path segment, and skips paths that do not exist
     * without error. FileOutputStream replaces an existing file, so two sources with the same file
     * name end up as the last one copied.
     */
    private static void copyAsset(@Nonnull final String path, @Nonnull final String outDir) {
        try {
            if (!TemplateUtils.isExistingPath(path)) {
                return;
            }
            final File outputFile = new File(outDir, path.substring(path.lastIndexOf("/") + 1));
            final InputStream in = path.indexOf("assets://") == 0 ?
                    Globals.getInstance().getAssets().open(path.substring(9)) :
                    new FileInputStream(new File(path));
            final OutputStream out = new FileOutputStream(outputFile);
            IO.copy(in, out);
        }catch (Throwable e){
            throw Exceptions.propagate(e);
        }
    }

    private static String getFolderName(@Nonnull final String type) {
        // The type string is the tag name, and TemplateConsts.Type maps it to the folder used both
        // for copied images and for relative paths.
        return TemplateConsts.Type.fromTagName(type).folderName;
    }

    /**
     * Returns the path unchanged only when it is non-empty and exists; otherwise it returns "",
     * which writeAttribute then omits.
     */
    private static String validPathOrEmpty(@Nonnull final String path) {
        return TextUtils.isEmpty(path) || !TemplateUtils.isExistingPath(path) ? "" : path;
    }

    private static boolean makeDirectory(@Nonnull final String filePath) {
        final File file = new File(filePath);
        // mkdirs also returns false when the directory already exists, which is why no caller
        // checks the result.
        return file.mkdirs();
    }


    private void writeIntText(int value)throws IOException{
        serializer.text(""+value);
    }
    /**
     * Text must follow every attribute of the current element, because the serializer rejects
     * attributes once content has been written.
     */
    private void writeText(@Nonnull final String text)throws IOException{
        serializer.text(text);
    }

    /**
     * -1 is the unset marker and writes nothing; 0 and other values become a child element.
     */
    private void writeIntTagIfSet(@Nonnull final String tag, final int value)throws IOException{
        if(-1 == value){
            return;
        }
        startTag(tag);
        writeText(""+value);
        endTag(tag);
    }

    /**
     * Writes a child element holding the value, not an attribute, and skips it when the value
     * equals the given unset marker.
     */
    private void writeIntAttributeIfChanged2(@Nonnull final String tag,final int value,final int defaultIntensity)throws IOException{
        if(defaultIntensity==value){
            return;
        }
        startTag(tag);
        writeText(""+value);
        endTag(tag);
    }

    /**
     * Null or empty values produce no element at all, so callers need no checks of their own.
     */
    private void writeTagIfNotEmpty(@Nonnull final String tag, @Nullable final String value)throws IOException{
        if(TextUtils.isEmpty(value)){
            return;
        }
        startTag(tag);
        writeText(value);
        endTag(tag);
    }

    private void writePointAttribute(@Nonnull final String key, @Nonnull final Point value)throws IOException{
        // Points equal to TemplateConsts.UNSET_POINT are skipped; any other point is written as
        // "x,y".
        if(TemplateConsts.UNSET_POINT.equals(value)){
            return;
        }
        writeAttribute(key,TemplateXmlWriter.pointToString(value));
    }

    /**
     * The null namespace writes plain names without a prefix; each start must be matched by an
     * endTag with the same name in last-in, first-out order.
     */
    private void startTag(@Nonnull String tag)throws IOException{
        serializer.startTag(null,tag);
    }

    private void  endTag(@Nonnull String tag)throws IOException{
        serializer.endTag(null,tag);
    }

    private void writeIntAttribute(@Nonnull final String key, final int value)throws IOException {

        // -1 is the unset marker for plain integer attributes, so a value of -1 is never written.
        writeIntAttributeIfChanged(key, value, -1);
    }

    private void  writeAttribute(@Nonnull final String key,@Nullable final String value)throws IOException{
        // Null and empty values are dropped here, so the document never contains an attribute with
        // an empty value.
        if(TextUtils.isEmpty(value)){
            return;
        }
        serializer.attribute(null,key,value);
    }

    /**
     * The value is written only when it differs from the given marker; for example, (-1000, -1000)
     * writes nothing and (0, -1000) writes "0".
     */
    private void writeIntAttributeIfChanged(@Nonnull final String key, final int value, final int defaultInt)throws IOException {
        if(defaultInt== value){
            return;
        }
        try {
            serializer.attribute(null, key, "" + value);
        }catch (IOException e){
            throw e;
        }
    }
}
