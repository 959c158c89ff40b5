/*
 * Turns a MakeupState into a list of YMKPrimitiveData.Effect objects, one or more for each feature
 * the state holds, and then flattens those effects into a TemplateBundle of effect templates and
 * per-color template items. toEffects does the per-feature conversion and hands the shared makeup
 * and accessory cases to toSimpleEffect and toItemEffect; the state overload of buildTemplate
 * chains toEffects straight into the effect-list buildTemplate. A second group of static helpers
 * manages the shareLook folder under the app's files directory: they clear it, derive template,
 * thumbnail and temp paths inside it, and pick a free display name when a custom look is saved,
 * with a running save counter kept in preferences.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvivel.utility.DirectoryUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EffectItem;
import com.pf.ymk.template.EffectTemplates;
import com.pf.ymk.template.LocalizedString;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public class TemplateHelper {

    /**
     * Checks each feature getter in a fixed order and skips the null ones, so the order of the
     * returned list follows the order of these blocks; buildTemplate later numbers the templates
     * in that same order. Several branches call setIntensity on the ColorData objects the state
     * items return before adding them.
     */
    public static List<YMKPrimitiveData.Effect> toEffects(MakeupState state) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        if (state.getFaceArt() != null) {
            MakeupState.FaceArtItem item = state.getFaceArt();
            // Each face-art id becomes its own Effect whose color list holds just that id's color
            // from getColorById.
            for (String id : item.getIds()) {
                List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
                colors.add(item.getColorById(id));
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_ART,
                    id,
                    colors,
                    new EffectTemplates.Shape.ShapeBuilder().build(),
                    null,
                    new EffectTemplates.Params.ParamBuilder().build()));
            }
        }
        // The alternate face-art slot is converted the same way but tagged as MUSTACHE.
        if (state.getFaceArtAlt() != null) {
            MakeupState.FaceArtItem item = state.getFaceArtAlt();
            for (String id : item.getIds()) {
                List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
                colors.add(item.getColorById(id));
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.MUSTACHE,
                    id,
                    colors,
                    new EffectTemplates.Shape.ShapeBuilder().build(),
                    null,
                    new EffectTemplates.Params.ParamBuilder().build()));
            }
        }
        if (state.getWig() != null) {
            MakeupState.WigItem wigItem = state.getWig();
            String id = wigItem.getPatternId();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            YMKPrimitiveData.ColorData colorData = wigItem.getColor();
            // Wig intensity is stored as 100 minus strength, truncated by the int cast: a strength
            // of 30.6 gives 69.4 and so an intensity of 69.
            colorData.setIntensity((int) (100 - wigItem.getStrength()));
            colors.add(colorData);
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.WIG,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().build(),
                null,
                new EffectTemplates.Params.ParamBuilder()
                    .withSku(wigItem.getSkuMetadata().getSkuGuid())
                    .build()));
        }
        if (state.getEyeShadow() != null) {
            MakeupState.EyeShadowItem eyeshadowItem = state.getEyeShadow();
            // Every unit shares this same color list, so each eye-shadow effect carries all the
            // colors; units differ only in pattern, palette color index, mask index and the
            // resolved palette id passed as SKU.
            final List<YMKPrimitiveData.ColorData> colorDataList = eyeshadowItem.getColors();
            for (MakeupState.EyeShadowItem.ColorUnit colorUnit : eyeshadowItem.getUnits()) {
                String id = colorUnit.getPatternId();
                final String paletteId;
                // The unit's own palette id is kept only when PanelDataCenter reports it
                // available; otherwise a database lookup replaces it.
                if (PanelDataCenter.isPaletteAvailable(colorUnit.getPaletteId())) {
                    paletteId = colorUnit.getPaletteId();
                } else {
                    // Otherwise look up a palette ID by effect ID and color count.
                    paletteId = PanelRecordStore.findRecordId(YmkDatabase.getReadableDb(), id, colorDataList.size());
                }
                // Fall back to any palette with the same color count.
                String finalId = paletteId != null ? paletteId : PanelRecordStore.findRecordId(YmkDatabase.getReadableDb(), null, colorDataList.size());
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.EYE_SHADOW,
                    id,
                    colorDataList,
                    new EffectTemplates.Shape.ShapeBuilder().build(),
                    null,
                    new EffectTemplates.Params.ParamBuilder()
                        .setPaletteColorIndex(colorUnit.getPaletteColorIndex())
                        .setPatternMaskIndex(colorUnit.getPatternMaskIndex())
                        .withSku(finalId)
                        .build()));
            }
        }
        if (state.getEyebrow() != null) {
            MakeupState.EyebrowItem item = state.getEyebrow();
            String id = item.getPatternId();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            YMKPrimitiveData.ColorData data = item.getColor();
            // Eyebrow strength is truncated to an int intensity, so 45.8 becomes 45; the shape
            // carries the brow style and seven geometry values, and the item's palette id goes in
            // the palette slot.
            data.setIntensity((int) item.getStrength());
            colors.add(data);
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.EYE_BROW,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().withStyle(item.getMode())
                    .withParams(item.getLength(), item.getArch(), item.getTilt(), item.getThickness(), item.getDensity(), item.getOffsetX(), item.getOffsetY())
                    .build(),
                item.getPaletteId(),
                new EffectTemplates.Params.ParamBuilder()
                    .withSku(item.getSkuMetadata().getSkuGuid())
                    .build()));
        }
        if (state.getEyeColor() != null) {
            MakeupState.EyeColorItem item = state.getEyeColor();
            String id = item.getPatternId();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            // All eye-color colors get the same truncated strength as intensity, while the
            // separate size strength is placed on the shape instead.
            for (YMKPrimitiveData.ColorData data : item.getColors()) {
                data.setIntensity((int) item.getStrength());
                colors.add(data);
            }
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.EYE_CONTACT,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().withIntensity((int) item.getSizeStrength()).build(),
                null,
                new EffectTemplates.Params.ParamBuilder()
                    .withSku(item.getSkuMetadata().getSkuGuid())
                    .build()));
        }
        // Eyeliner, eyelashes, lip color and blush all take the shared toSimpleEffect path.
        if (state.getEyeLiner() != null) {
            effects.add(toSimpleEffect(BeautyMode.EYE_LINES, state.getEyeLiner()));
        }
        if (state.getEyelashes() != null) {
            effects.add(toSimpleEffect(BeautyMode.EYE_LASHES, state.getEyelashes()));
        }
        if (state.getLipColor() != null) {
            effects.add(toSimpleEffect(BeautyMode.LIP_STICK, state.getLipColor()));
        }
        if (state.getBlush() != null) {
            effects.add(toSimpleEffect(BeautyMode.BLUSH, state.getBlush()));
        }
        if (state.getFoundation() != null) {
            MakeupState.FoundationItem item = state.getFoundation();
            String id = item.getPatternId();
            String paletteId = item.getPaletteId();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            for (YMKPrimitiveData.ColorData data : item.getColors()) {
                data.setIntensity((int) item.getStrength());
                colors.add(data);
            }
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.SKIN_TONER,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().build(),
                paletteId,
                new EffectTemplates.Params.ParamBuilder()
                    .withSku(item.getSkuMetadata().getSkuGuid())
                    .setFoundationIntensityMode(item.getIntensityMode().name().toLowerCase(Locale.US))
                    .build()));
        }
        // The hair-dye color list is built once and then reused by every per-SKU effect created
        // below.
        if (state.getHairDye() != null) {
            MakeupState.ContourItem item = state.getHairDye();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            List<YMKPrimitiveData.ColorData> colorDataList = item.getColors();
            if (!CollectionUtils.isEmpty(colorDataList)) {
                boolean isReversed = item.isColorReversed();
                List<Integer> lightnessList = item.getColorIntensities();
                List<Integer> saturationList = item.getShineIntensities();
                for (int i = 0; i < colorDataList.size(); ++i) {
                    // Walk the colors backwards when the item is reversed.
                    int index = isReversed ? colorDataList.size() - 1 - i : i;
                    YMKPrimitiveData.ColorData colorData = colorDataList.get(index);
                    // A lightness or shine list that is null, empty or shorter than the index
                    // leaves that color's existing value unchanged.
                    if (!CollectionUtils.isEmpty(lightnessList) && lightnessList.size() > index) {
                        colorData.setIntensity(lightnessList.get(index));
                    }
                    if (!CollectionUtils.isEmpty(saturationList) && saturationList.size() > index) {
                        colorData.setTint(saturationList.get(index));
                    }
                    colors.add(colorData);
                }
            }
            // When the item has no names, its single SKU guid is used so that at least one
            // hair-dye effect is still produced.
            List<String> skuIds = item.getNames();
            if (CollectionUtils.isEmpty(skuIds)) {
                skuIds = Collections.singletonList(item.getSkuMetadata().getSkuGuid());
            }
            for (String sku : skuIds) {
                EffectTemplates.Params.ParamBuilder builder = new EffectTemplates.Params.ParamBuilder().withSku(sku);
                String shadeId = item.getSkuSetGuid();
                if (!TextUtils.isEmpty(shadeId)) {
                    builder.setSkuSet(shadeId);
                }
                // Only a legacy value of zero or more sets the amount, but the shape style below
                // receives the cast legacy value in every case.
                if (item.getLegacyValue() > -1) {
                    builder.withAmount((int) item.getLegacyValue());
                }
                // The ombre line offset is set only when the intensity falls inside
                // TemplateConsts.UNIT_RANGE.
                if (TemplateConsts.UNIT_RANGE.contains(item.getIntensity())) {
                    builder.setOmbreLineOffset(item.getIntensity());
                }
                builder.withIntensityIndex(0);
                // Without a pattern id the effect id stays empty and no tint index is set; the
                // intensity index is always 0.
                String id = "";
                if (!TextUtils.isEmpty(item.getPatternId())) {
                    id = item.getPatternId();
                    builder.withTintIndex(0);
                }
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.HAIR_DYE,
                    id,
                    colors,
                    new EffectTemplates.Shape.ShapeBuilder().withStyle((int) item.getLegacyValue()).build(),
                    "",
                    builder.build()));
            }
        }
        if (state.getDoubleEyelid() != null) {
            MakeupState.DoubleEyelidItem item = state.getDoubleEyelid();
            String id = item.getPatternId();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            colors.add(item.getColor());
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.DOUBLE_EYELID,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().build(),
                null,
                new EffectTemplates.Params.ParamBuilder().build()));
        }
        if (state.getEyewear() != null) {
            effects.add(toItemEffect(BeautyMode.EYE_WEAR, state.getEyewear()));
        }
        if (state.getHairBand() != null) {
            effects.add(toItemEffect(BeautyMode.HAIR_BAND, state.getHairBand()));
        }
        if (state.getNecklace() != null) {
            effects.add(toItemEffect(BeautyMode.NECKLACE, state.getNecklace()));
        }
        if (state.getEarrings() != null) {
            effects.add(toItemEffect(BeautyMode.EARRINGS, state.getEarrings()));
        }
        if (state.getHat() != null) {
            effects.add(toItemEffect(BeautyMode.HAT, state.getHat()));
        }
        // One shared list gathers the highlight's selected color, then the shading's selected
        // color; an index outside its list adds nothing. With highlight index 1 of 3 colors and
        // shading index 5 of 4, only the highlight color is added.
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        if (state.getHighlight() != null) {
            int selectedIndex = state.getHighlight().getColorIndex();
            if (selectedIndex >= 0 && selectedIndex < state.getHighlight().getColors().size()) {
                colors.add(state.getHighlight().getColors().get(selectedIndex));
            }
        }
        if (state.getShading() != null) {
            int selectedIndex = state.getShading().getColorIndex();
            if (selectedIndex >= 0 && selectedIndex < state.getShading().getColors().size()) {
                colors.add(state.getShading().getColors().get(selectedIndex));
            }
        }
        // Both contour effects below receive the same combined color list, and each uses its color
        // index as both intensity index and palette color index.
        if (state.getHighlight() != null) {
            MakeupState.HighlightItem item = state.getHighlight();
            String id = item.getPatternId();
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_CONTOUR,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().build(),
                null,
                new EffectTemplates.Params.ParamBuilder()
                    .setPatternMaskIndex(item.getMaskIndex())
                    .withIntensityIndex(item.getColorIndex())
                    .withSku(item.getSkuMetadata().getSkuGuid())
                    .setPaletteColorIndex(item.getColorIndex())
                    .build()));
        }
        if (state.getShading() != null) {
            MakeupState.HighlightItem item = state.getShading();
            String id = item.getPatternId();
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_CONTOUR,
                id,
                colors,
                new EffectTemplates.Shape.ShapeBuilder().build(),
                null,
                new EffectTemplates.Params.ParamBuilder()
                    .setPatternMaskIndex(item.getMaskIndex())
                    .withIntensityIndex(item.getColorIndex())
                    .withSku(item.getSkuMetadata().getSkuGuid())
                    .setPaletteColorIndex(item.getColorIndex())
                    .build()));
        }
        return effects;
    }

    /**
     * Each effect gets two fresh ids: id1 names its effect template and keys its item list in the
     * bundle, and id2 is given to every color item of that effect and linked to the template
     * through withKeys. The running sortOrder gives templates index strings "0", "1", "2" in input
     * order, separate from the effect's own sort order.
     */
    static TemplateBundle buildTemplate(String title, Iterable<YMKPrimitiveData.Effect> effects,
                                         YMKPrimitiveData.SourceType sourceType) {
        TemplateBundle bundle = new TemplateBundle();
        int sortOrder = 0;
        for (YMKPrimitiveData.Effect effect : effects) {
            String id1 = TemplateUtils.generateId();
            String id2 = TemplateUtils.generateId();
            String typeKey = TemplateConsts.toTagName(effect.getMode());
            // The list is registered before the color loop, so an effect with no colors, such as
            // an accessory, still gets an empty entry under its id.
            bundle.itemsByKey.put(id1, new ArrayList<>());
            // Save Color Data
            for (YMKPrimitiveData.ColorData color : effect.getColors()) {
                // Each color's hue, saturation, brightness, alpha, encoded mode and gloss are
                // packed into JSON, while its hex string and intensity are also stored as separate
                // text fields of the item.
                JSONObject jsonObject = YMKPrimitiveData.ColorData.ColorJson.toJson(color.getHue(), color.getSaturation(), color.getBrightness(), color.getAlpha(), YMKPrimitiveData.ColorData.ColorJson.encodeMode(color.getMode()), color.getGloss(), "");

                TemplateItem item = new TemplateItem(id2,
                    typeKey,
                    TemplateUtils.formatColor(color.getHexString()),
                    String.valueOf(color.getIntensity()),
                    sourceType.name(),
                    jsonObject.toString(),
                    "",
                    "");
                List<TemplateItem> items = bundle.itemsByKey.get(id1);
                if (items != null) {
                    items.add(item);
                }
            }
            // Save Effect Data
            bundle.templates.add(new EffectTemplates.EffectTemplateBuilder(id1, title, effect.getId(), typeKey)
                .withKeys(id2, String.valueOf(effect.getSortOrder()))
                .withShapeJson(effect.getShape().toJsonObject().toString())
                .withIndex(String.valueOf(sortOrder++))
                .withParamsJson(effect.getParams().toJsonObject().toString())
                .withVisible(effect.isVisible())
                .build());
        }
        return bundle;
    }

    /**
     * Convenience overload that converts the state with toEffects and builds the bundle from the
     * result.
     */
    static TemplateBundle buildTemplate(String title, MakeupState state, YMKPrimitiveData.SourceType sourceType) {
        return buildTemplate(title, toEffects(state), sourceType);
    }

    /**
     * Shared conversion for makeup items whose effect needs only pattern, palette, colors and SKU:
     * every color gets the item's truncated strength as intensity, and the shape is left at
     * builder defaults.
     */
    private static YMKPrimitiveData.Effect toSimpleEffect(
                    BeautyMode beautyMode,
                    MakeupState.MakeupItem item) {
        String id = item.getPatternId();
        String paletteId = item.getPaletteId();
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        for (YMKPrimitiveData.ColorData data : item.getColors()) {
            data.setIntensity((int) item.getStrength());
            colors.add(data);
        }
        return new YMKPrimitiveData.Effect(beautyMode,
            id,
            colors,
            new EffectTemplates.Shape.ShapeBuilder().build(),
            paletteId,
            new EffectTemplates.Params.ParamBuilder()
                .withSku(item.getSkuMetadata().getSkuGuid())
                .build());
    }

    /**
     * Accessories carry no colors; the index records where the selected mask sits in the pattern's
     * mask list, 0 when no mask is set and -1 if indexOf does not find it, and the position is
     * stored by its name.
     */
    private static YMKPrimitiveData.Effect toItemEffect(
                BeautyMode beautyMode,
                MakeupState.AccessoryItem item) {
        int index;
        if (item.getMask() != null) {
            index = PanelDataCenter.getMasks(item.getPatternId()).indexOf(item.getMask());
        } else {
            index = 0;
        }
        YMKPrimitiveData.Effect.Position position = item.getPosition();
        return new YMKPrimitiveData.Effect(beautyMode,
            item.getPatternId(),
            Collections.emptyList(),
            new EffectTemplates.Shape.ShapeBuilder().build(),
            null,
            new EffectTemplates.Params.ParamBuilder()
                .withSku(item.getSkuMetadata().getSkuGuid())
                .withIndex(index)
                .withPosition(position.name)
                .build());
    }

    /**
     * Output of buildTemplate: templates holds one entry per effect in input order, and itemsByKey
     * maps each template id to that effect's color items.
     */
    static class TemplateBundle {
        List<EffectItem> templates = new ArrayList<>();
        Map<String, List<TemplateItem>> itemsByKey = new HashMap<>();
    }

    /**
     * Deletes the whole shareLook folder if present and then recreates it, so the folder exists
     * and is empty afterwards.
     */
    public static void clearShareLooks() {
        File dir = new File(getShareDir());
        if (dir.exists()) {
            FileUtils2.deleteRecursively(dir);
        }
        DirectoryUtils.ensureDirectory(dir.getAbsolutePath());
    }

    /**
     * The trailing slash matters because getTempDir appends "temp" directly to this string.
     */
    public static String getShareDir() {
        return Globals.getInstance().getFilesDir() + "/shareLook/";
    }

    /**
     * Template files are named by id with a .mklk extension inside the share folder.
     */
    static String getTemplatePath(String templateId) {
        return new File(getShareDir(), templateId + ".mklk").getPath();
    }

    /**
     * Yields a path under shareLook/temp named after the argument, ending with a separator so
     * callers can append file names.
     */
    public static String getTempDir(String name) {
        return getShareDir() + "temp" + File.separator + name + File.separator;
    }

    /**
     * The bitmap is recycled after writing, so callers must not use it after this returns; the
     * result is the absolute path of the id-named thumbnail JPEG.
     */
    public static String saveThumbnail(String id, Bitmap b) {
        File file = new File(new File(getShareDir()), id + "_thumbnail.jpg");
        Bitmaps.BitmapCodec.JPEG_90.writeToFile(b, file);
        b.recycle();
        return file.getAbsolutePath();
    }

    /**
     * Picks the next free two-digit name for a custom look, starting from the stored counter (1 by
     * default), and inserts the look under it. With the counter at 3 and custom names "03" and
     * "04" already taken, it tries 03 and 04, inserts "05" and stores 6.
     */
    public static void saveTemplate(String id) {
        int index = PreferenceHelper.getInt("KEY_SAVE_COUNT", 1);
        List<String> templateNameList = PanelDataCenter.getTemplateNames(YMKPrimitiveData.SourceType.CUSTOM);
        // Use the first two-digit name that no custom look has yet.
        while (true) {
            // Numbers below 10 get a leading zero, so 1 becomes "01"; from 100 onward the name
            // simply grows to three digits.
            String name = index < 10 ? "0" + index : String.valueOf(index);
            index++;
            if (!templateNameList.contains(name)) {
                LocalizedString localizedString = new LocalizedString();
                localizedString.setDefault(name);
                PanelDataCenter.insertLook(id, localizedString.getLocalized());
                break;
            }
        }
        // The counter saved here is one past the name just used, so the next save starts searching
        // after it.
        PreferenceHelper.putInt("KEY_SAVE_COUNT", index);
    }
}
