/*
 * Gathers a makeup pick from several sources and presents each one through the TemplateItem
 * getters: pattern, palette, color set, SKU, mode, sub type and selected color. The sources are
 * download-and-use data, an SKU try-it link or color-picker launch parameters read from an
 * Activity, a stored edit session, a live camera registry and BA item settings. Static factories
 * choose the nested adapter, and each adapter wraps its source in BaseTemplate. Most getters read
 * the wrapped source at call time. SessionTemplate instead fetches its item once, when it is
 * constructed. BaseTemplate supplies the shared sub-type lookup through SkuManager, and a toString
 * built from every getter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils2;
import com.pf.makeupcam.camera.BaItemSettings;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.makeupcam.camera.MakeupSettingList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;

/**
 * The sole constructor is private, so the nested adapters below are the only subclasses; callers
 * obtain instances from the static factories.
 */
public abstract class MakeupTemplate implements TemplateItem {

    /**
     * True when a pattern is named but no palette is: pattern "p1" with a null or "" palette gives
     * true, and both set gives false. The answer goes through the subclass getters, so it follows
     * the source's current state.
     */
    public boolean isPatternOnly() {
        return !TextUtils.isEmpty(getPatternId()) && TextUtils.isEmpty(getPaletteId());
    }

    /**
     * Private so that only nested classes can extend this class.
     */
    private MakeupTemplate() {}

    /**
     * Checks the Activity's launch data in a fixed order: download-and-use first, then the SKU
     * try-it URL, then the color-picker params. It wraps the first one found, so earlier kinds win
     * when several are present. It returns null when none applies.
     */
    public static MakeupTemplate fromActivity(Activity activity) {
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(activity);
        if (useTemplate != null) {
            return new DownloadUseTemplate(useTemplate);
        }
        SkuTemplateUtils.SkuTryItUrl skuTryItUrl = SkuTemplateUtils.parseTryItUrl(activity);
        if (skuTryItUrl != null) {
            return new SkuTryItTemplate(skuTryItUrl);
        }
        ColorPickerUnit.LaunchParams colorPickerItem = ColorPickerUnit.parseLaunchParams(activity);
        if (colorPickerItem != null) {
            return new ColorPickerTemplate(colorPickerItem);
        }
        return null;
    }

    public static MakeupTemplate fromSkuTryIt(SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        return new SkuTryItTemplate(skuTryItUrl);
    }

    /**
     * Face contour keeps the sub type so the highlight and contour parts stay apart. Every other
     * mode drops the sub type and reads the mode's general setting through fromSessionMode.
     */
    public static MakeupTemplate fromSession(SessionState sessionState,
                                             BeautyMode beautyMode,
                                             ItemSubType subType) {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return new SessionTemplate(sessionState, beautyMode, subType);
        }
        return fromSessionMode(sessionState, beautyMode);
    }

    public static MakeupTemplate fromSessionMode(SessionState sessionState, BeautyMode beautyMode) {
        return new SessionTemplate(sessionState, beautyMode);
    }

    /**
     * Wraps the registry itself, so each getter reflects the registry's state at the moment it is
     * called.
     */
    public static MakeupTemplate fromLiveSession(BeautyRegistry liveMakeup,
                                                 BeautyMode beautyMode,
                                                 ItemSubType subType) {
        return new LiveTemplate(liveMakeup, beautyMode, subType);
    }

    /** The palette and pattern a BA item (deep link) picked for the mode, while that pick is in force. */
    public static MakeupTemplate from(BaItemSettings settings, BeautyMode beautyMode, ItemSubType subType) {
        return new BaItemTemplate(settings, beautyMode, subType);
    }

    /**
     * Every getter returns null, or the NO_SKU_ID marker, while the mode's pick is not in force;
     * the BA item names no SKU and no color.
     */
    private static class BaItemTemplate extends BaseTemplate<BaItemSettings> {
        /**
         * Stored even when the pick is off, since each getter checks isEnabled again on every
         * call.
         */
        final BeautyMode mode;
        final ItemSubType subType;

        BaItemTemplate(BaItemSettings settings, BeautyMode mode, ItemSubType subType) {
            super(settings);
            this.mode = mode;
            // A null sub type becomes NONE, so getSubType here never returns null. That getSubType
            // override also means this adapter never takes the SKU metadata lookup in
            // BaseTemplate.
            this.subType = subType != null ? subType : ItemSubType.NONE;
        }

        @Override
        public String getPatternId() {
            return source.isEnabled(mode) ? source.getPatternGuid(mode) : null;
        }

        @Override
        public String getPaletteId() {
            return source.isEnabled(mode) ? source.getPaletteGuid(mode) : null;
        }

        @Override
        public String getColorId() {
            return null;
        }

        @Override
        public String getSkuId() {
            // A fixed marker rather than null; BA items carry no SKU, and toString prints this
            // marker.
            return "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            // UNDEFINED marks a mode whose pick is off, in step with the null pattern and palette
            // ids.
            return source.isEnabled(mode) ? mode : BeautyMode.UNDEFINED;
        }

        @Override
        public ItemSubType getSubType() {
            return subType;
        }

        @Override
        public String getSelectedColor() {
            return null;
        }

        @Override
        public String toString() {
            return "BaItem [" + super.toString() + "]";
        }
    }

    private static class ColorPickerTemplate extends BaseTemplate<ColorPickerUnit.LaunchParams> {
        ColorPickerTemplate(ColorPickerUnit.LaunchParams source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return source.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return source.getPaletteId();
        }

        @Override
        public String getColorId() {
            // The launch params' SKU set id serves as the color id.
            return source.getSkuSetId();
        }

        @Override
        public String getSkuId() {
            return source.getSkuId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return source.getMode();
        }

        @Override
        public String toString() {
            return "ColorPickerItem [" + super.toString() + "]";
        }

        @Override
        public String getSelectedColor() {
            // The sub-palette index string from the launch params is returned unchanged as the
            // selected color.
            return source.getSubPaletteIndex();
        }

        @Override
        public boolean isColorPicker() {
            // Only this adapter answers true; BaseTemplate answers false for all the others.
            return true;
        }
    }

    private static class LiveTemplate extends BaseTemplate<BeautyRegistry> {
        final BeautyMode mode;
        /**
         * The NONE default is overwritten by the constructor, so a null argument leaves this field
         * null.
         */
        ItemSubType subType = ItemSubType.NONE;

        LiveTemplate(BeautyRegistry liveMakeup,
                     BeautyMode beautyMode,
                     ItemSubType subType) {
            super(liveMakeup);
            this.mode = beautyMode;
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            // A disabled mode gives null. Face contour reads its pattern from the MakeupConfig
            // extra because it has two parts. Other modes use the registry's path entry.
            if (hasSession()) {
                if (mode == BeautyMode.FACE_CONTOUR) {
                    return resolvePattern(getSource().getExtra(mode));
                } else {
                    return getSource().getPath(mode);
                }
            }
            return null;
        }

        /**
         * Chooses between the highlight and contour pattern names. If either is empty, only the
         * one matching subType can be returned, and only when it is set: highlight "h" with an
         * empty contour gives "h" for HIGHLIGHT and null for CONTOUR. If both are set and equal,
         * the shared name wins whatever subType is. If they differ, subType picks one, and NONE
         * gives null. A null config gives null.
         */
        private String resolvePattern(Object makeupConfigObj) {
            MakeupConfig makeupConfig = (MakeupConfig) makeupConfigObj;
            if (makeupConfig != null) {
                String highlightPatternId = makeupConfig.getHighlight() != null ? makeupConfig.getHighlight().getName() : null;
                String shadingPatternId = makeupConfig.getContour() != null ? makeupConfig.getContour().getName() : null;

                boolean isNull = StringUtils2.isEmpty(highlightPatternId) || TextUtils.isEmpty(shadingPatternId);
                if (isNull) {
                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightPatternId)) {
                        return highlightPatternId;
                    } else if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(shadingPatternId)) {
                        return shadingPatternId;
                    }
                } else {
                    // Both names are non-empty on this branch, so equals cannot be called on null.
                    if (highlightPatternId.equals(shadingPatternId)) {
                        return highlightPatternId;
                    }

                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightPatternId)) {
                        return highlightPatternId;
                    } else if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(shadingPatternId)) {
                        return shadingPatternId;
                    }
                }
            }
            return null;
        }

        @Override
        public String getPaletteId() {
            if (hasSession()) {
                if (mode == BeautyMode.FACE_CONTOUR) {
                    return resolvePalette(getSource().getExtra(mode));
                }
                // Outside face contour, the registry's name entry for the mode serves as the
                // palette id.
                return getSource().getName(mode);
            }
            return null;
        }

        @Override
        public String getColorId() {
            if (hasSession()) {
                // The registry's label for the mode serves as the color id; a disabled mode gives
                // null.
                return getSource().getLabel(mode);
            }
            return null;
        }

        /**
         * Applies the same choice as resolvePattern, but to each part's category instead of its
         * name. For example, categories "c1" and "c1" give "c1" for any subType, while "c1" and
         * "c2" give "c2" only for CONTOUR.
         */
        private String resolvePalette(Object makeupConfigObj) {
            MakeupConfig makeupConfig = (MakeupConfig) makeupConfigObj;
            if (makeupConfig != null) {
                String highlightPaletteId = makeupConfig.getHighlight() != null ? makeupConfig.getHighlight().getCategory() : null;
                String shadingPaletteId = makeupConfig.getContour() != null ? makeupConfig.getContour().getCategory() : null;

                boolean isNull = StringUtils2.isEmpty(highlightPaletteId) || TextUtils.isEmpty(shadingPaletteId);
                if (isNull) {
                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightPaletteId)) {
                        return highlightPaletteId;
                    }
                    if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(shadingPaletteId)) {
                        return shadingPaletteId;
                    }
                } else {
                    if (highlightPaletteId.equals(shadingPaletteId)) {
                        return highlightPaletteId;
                    }

                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightPaletteId)) {
                        return highlightPaletteId;
                    }
                    if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(shadingPaletteId)) {
                        return shadingPaletteId;
                    }
                }
            }
            return null;
        }


        @Override
        public String getSkuId() {
            // Face contour looks up the SKU by sub type and other modes look it up by mode. The
            // lookup runs even when the mode is disabled; the result is then discarded for
            // NO_SKU_ID, as it is when no metadata is found.
            SkuMetadata sm = null;
            if (mode == BeautyMode.FACE_CONTOUR) {
                sm = LiveMakeupDataBuilder.getSkuForSubType(mode, subType);
            } else {
                sm = LiveMakeupDataBuilder.getSku(mode);
            }
            return hasSession() && sm != null ? sm.getSkuGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            return mode;
        }

        @Override
        public String getSelectedColor() {
            String selectedColor = null;
            // Only eye shadow and face contour can yield a selected color; every other mode
            // returns null. Unlike the id getters, this method does not check whether the mode is
            // enabled.
            switch (mode) {
                case EYE_SHADOW: {
                    MakeupSettingList makeupSettings = (MakeupSettingList) getSource().getExtra(mode);
                    if (makeupSettings != null) {
                        List<MakeupSettingList.MakeupSetting> settingList = makeupSettings.getSettings();
                        if (!CollectionUtils.isEmpty(settingList)) {
                            // Joins the string form of each setting's colors with ", " and looks
                            // for an exact match among the color sets of the first setting's
                            // category. With no match, the result stays null.
                            String combinedColors = Joiner.on(", ").join(Lists.transform(settingList, MakeupSettingList.MakeupSetting::getColors));
                            List<String> paletteColors = PanelDataCenter.queryColorSets(settingList.get(0).getCategory(), null);
                            for (String item : paletteColors) {
                                if (combinedColors.equals(item)) {
                                    selectedColor = item;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case FACE_CONTOUR: {
                    Object extra = getSource().getExtra(mode);
                    MakeupConfig makeupConfig = (MakeupConfig) extra;
                    if (makeupConfig != null) {
                        if (makeupConfig.getHighlight() != null && makeupConfig.getContour() != null) {
                            String highlightColorId = makeupConfig.getHighlight().getCategory();
                            String shadingColorId = makeupConfig.getContour().getCategory();

                            // Both parts share one palette: look for the combined pair first
                            boolean isNotNull = !TextUtils.isEmpty(highlightColorId) && !TextUtils.isEmpty(shadingColorId);
                            // Tried only when both parts share a category and the highlight has at
                            // least two colors. The string "highlightIndex, contourIndex" is
                            // checked against the palette's combined contour-plus-highlight sets:
                            // indexes 2 and 0 give "2, 0", which is returned only if listed.
                            if (isNotNull && highlightColorId.equals(shadingColorId)
                                    && makeupConfig.getHighlight().getColors().size() >= 2) {
                                List<Integer> sameColors = Collections.singletonList(TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT));
                                List<String> colorList = PanelDataCenter.queryColorSets(highlightColorId, sameColors);
                                if (!CollectionUtils.isEmpty(colorList)
                                        && colorList.contains(makeupConfig.getHighlight().getColorIndex() + ", " + makeupConfig.getContour().getColorIndex())) {
                                    selectedColor = makeupConfig.getHighlight().getColorIndex() + ", " + makeupConfig.getContour().getColorIndex();
                                }
                            }
                        }

                        // Fallback when no pair matched. The part chosen by subType (contour for
                        // anything but HIGHLIGHT) must have at least two colors. Its own index,
                        // for example "3", is returned only if listed among its category's sets at
                        // that part's pattern position.
                        if (TextUtils.isEmpty(selectedColor)) {
                            MakeupConfig.ItemSetting itemSetting = subType == ItemSubType.HIGHLIGHT ? makeupConfig.getHighlight() : makeupConfig.getContour();
                            if (itemSetting != null && itemSetting.getColors().size() >= 2) {
                                int position = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getPosition() : TemplateConsts.PatternPosition.CONTOUR.getPosition();
                                List<String> colorList = PanelDataCenter.queryColorSets(itemSetting.getCategory(), Collections.singletonList(position));
                                if (!CollectionUtils.isEmpty(colorList) && colorList.contains(String.valueOf(itemSetting.getColorIndex()))) {
                                    selectedColor = String.valueOf(itemSetting.getColorIndex());
                                }
                            }
                        }
                    }
                    break;
                }
            }
            return selectedColor;
        }

        @Override
        public String toString() {
            return "LiveSetting [mMode=" + mode + ", " + "super={" + super.toString() + "}]";
        }

        /**
         * Gates pattern, palette, color id and SKU id on whether the registry has this mode
         * switched on.
         */
        private boolean hasSession() {
            return getSource().isEnabled(mode);
        }
    }

    private static class SessionTemplate extends BaseTemplate<SessionState> {
        final MakeupState editCenter;
        final BeautyMode mode;
        final MakeupState.MakeupItem generalColor;
        ItemSubType subType = ItemSubType.NONE;

        SessionTemplate(SessionState source, BeautyMode mode) {
            super(source);
            this.mode = mode;
            this.editCenter = source.getEditData();
            // The item is fetched once here; the id getters read it instead of asking the session
            // again.
            this.generalColor = source.getEditData().getSettingFor(mode);
        }

        SessionTemplate(SessionState source, BeautyMode mode, ItemSubType subType) {
            super(source);
            this.mode = mode;
            this.editCenter = source.getEditData();
            // HIGHLIGHT takes getShading from the edit data; every other sub type, including NONE,
            // takes getHighlight.
            this.generalColor = (subType == ItemSubType.HIGHLIGHT ? source.getEditData().getShading() : source.getEditData().getHighlight());
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            return generalColor != null ? generalColor.getPatternId() : null;
        }

        @Override
        public String getPaletteId() {
            return generalColor != null ? generalColor.getPaletteId() : null;
        }

        @Override
        public String getColorId() {
            return generalColor != null ? generalColor.getSkuSetGuid() : null;
        }

        @Override
        public String getSkuId() {
            // Gives NO_SKU_ID when there is no item or the item carries no SKU metadata.
            return generalColor != null && generalColor.getSkuMetadata() != null ? generalColor.getSkuMetadata().getSkuGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            // UNDEFINED marks a mode with no stored item, so callers can tell an empty session
            // from a set one.
            return generalColor != null ? mode : BeautyMode.UNDEFINED;
        }

        @Override
        public String getSelectedColor() {
            String selectedColor = null;
            // Face contour, eye shadow and hair dye resolve a selected color from the session's
            // stored items; other modes return null.
            switch (mode) {
                case FACE_CONTOUR: {
                    if (this.editCenter != null) {
                        if (hasColorFields()) {
                            String shadingColorName = editCenter.getShading().getPaletteId();
                            String highlightColorName = editCenter.getHighlight().getPaletteId();
                            // Both parts share one palette: look for the combined pair first
                            boolean isNotNull = !TextUtils.isEmpty(shadingColorName) && !TextUtils.isEmpty(highlightColorName);
                            // The combined pair is tried only when both parts name the same
                            // palette and the shading part has at least two colors. The candidate
                            // is "shadingIndex, highlightIndex": 1 and 4 give "1, 4", which is
                            // kept only if the palette lists it.
                            if (isNotNull && shadingColorName.equals(highlightColorName)
                                    && editCenter.getShading().getColors().size() >= 2) {
                                List<Integer> sameColors = Collections.singletonList(TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT));
                                List<String> colorList = PanelDataCenter.queryColorSets(shadingColorName, sameColors);
                                if (!CollectionUtils.isEmpty(colorList)
                                        && colorList.contains(editCenter.getShading().getColorIndex() + ", " + editCenter.getHighlight().getColorIndex())) {
                                    selectedColor = editCenter.getShading().getColorIndex() + ", " + editCenter.getHighlight().getColorIndex();
                                }
                            }
                        }

                        // Fallback as in the live variant. It uses the item chosen by subType,
                        // which needs at least two colors, and takes that item's own index if the
                        // palette lists it at the matching pattern position.
                        if (TextUtils.isEmpty(selectedColor)) {
                            MakeupState.HighlightItem highlightItem = subType == ItemSubType.HIGHLIGHT ? editCenter.getShading() : editCenter.getHighlight();
                            if (highlightItem != null && highlightItem.getColors().size() >= 2) {
                                int position = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getPosition() : TemplateConsts.PatternPosition.CONTOUR.getPosition();
                                List<String> colorList = PanelDataCenter.queryColorSets(highlightItem.getPaletteId(), Collections.singletonList(position));
                                if (!CollectionUtils.isEmpty(colorList) && colorList.contains(String.valueOf(highlightItem.getColorIndex()))) {
                                    selectedColor = String.valueOf(highlightItem.getColorIndex());
                                }
                            }
                        }
                    }
                    break;
                }
                case EYE_SHADOW: {
                    if (this.editCenter != null) {
                        MakeupState.EyeShadowItem eyeShadow = this.editCenter.getEyeShadow();
                        if (eyeShadow != null && eyeShadow.isValid()) {
                            List<MakeupState.EyeShadowItem.ColorUnit> colorUnits = eyeShadow.getUnits();
                            // Each unit's palette color index becomes a string, joined with ", ":
                            // indexes 0, 2, 1 give "0, 2, 1". This must equal one of the palette's
                            // color sets exactly, or the result stays null.
                            String bindToColors = Joiner.on(", ").join(Lists.transform(colorUnits, unit -> String.valueOf(unit.getPaletteColorIndex())));
                            List<String> paletteColors = PanelDataCenter.queryColorSets(eyeShadow.getPaletteId(), null);
                            for (String item : paletteColors) {
                                if (bindToColors.equals(item)) {
                                    selectedColor = item;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case HAIR_DYE: {
                    if (this.editCenter != null) {
                        MakeupState.ContourItem hairDye = this.editCenter.getHairDye();
                        // Requires the item to be enabled and to carry exactly two colors. The
                        // palette's first color set is then taken as selected, without comparing
                        // any indexes.
                        if (hairDye != null && hairDye.isEnabledFlag() &&
                                !CollectionUtils.isEmpty(hairDye.getColors()) && hairDye.getColors().size() == 2) {
                            List<String> colorList = PanelDataCenter.queryColorSets(hairDye.getPaletteId(), null);
                            if (!CollectionUtils.isEmpty(colorList)) {
                                selectedColor = colorList.get(0);
                            }
                        }
                    }
                    break;
                }
            }
            return selectedColor;
        }

        @Override
        public String toString() {
            return "Session [mMode=" + mode + ", " +
                    "mGeneralColor=" + generalColor + ", " +
                    "super={" + super.toString() + "}]";
        }

        /**
         * Both parts must exist and name a palette before the combined lookup dereferences them.
         */
        private boolean hasColorFields() {
            return editCenter.getShading() != null && editCenter.getHighlight() != null &&
                    !TextUtils.isEmpty(editCenter.getShading().getPaletteId()) &&
                    !TextUtils.isEmpty(editCenter.getHighlight().getPaletteId());
        }
    }

    private static class SkuTryItTemplate extends BaseTemplate<SkuTemplateUtils.SkuTryItUrl> {
        SkuTryItTemplate(SkuTemplateUtils.SkuTryItUrl source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return source.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return source.getPaletteId();
        }

        @Override
        public String getColorId() {
            return source.getFocusSkuSetGuid();
        }

        @Override
        public String getSkuId() {
            return source.skuGuid;
        }

        @Override
        public BeautyMode getBeautyMode() {
            // Maps the link's type field to a mode through SkuTemplateUtils.
            return SkuTemplateUtils.toBeautyMode(source.type);
        }

        @Override
        public String getSelectedColor() {
            // A null or empty sub-palette list gives null rather than "".
            if (CollectionUtils.isEmpty(source.getSubPalettes())) {
                return null;
            }
            String selectedColor = "";
            // Trims each entry and joins the entries with ", ": [" 1", "2 "] gives "1, 2". A first
            // entry that trims to "" leaves the string empty, so the next entry is appended
            // without a separator.
            for (String color : source.getSubPalettes()) {
                selectedColor += TextUtils.isEmpty(selectedColor) ? color.trim() : ", " + color.trim();
            }
            return selectedColor;
        }

        @Override
        public String toString() {
            return "SkuTryIt [" + super.toString() + "]";
        }
    }

    private static class DownloadUseTemplate extends BaseTemplate<DownloadUseUtils.UseTemplate> {
        DownloadUseTemplate(DownloadUseUtils.UseTemplate source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return source.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return source.getPaletteId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return source.beautyMode;
        }

        @Override
        public String toString() {
            return "DownloadUse [" + super.toString() + "]";
        }

        @Override
        public String getColorId() {
            return null;
        }

        @Override
        public String getSkuId() {
            // A fixed SKU id string; nothing is read from the download data for it.
            return "Perfect";
        }

        @Override
        public String getSelectedColor() {
            return null;
        }
    }

    /**
     * Holds the wrapped source and provides the sub-type lookup, toString and the false
     * isColorPicker shared by the adapters.
     */
    private abstract static class BaseTemplate<T> extends MakeupTemplate {
        /**
         * Set once by the constructor; subclasses read it directly or through getSource.
         */
        final T source;

        BaseTemplate(T source) {
            this.source = source;
        }

        @Override
        public T getSource() {
            return source;
        }

        @Override
        public ItemSubType getSubType() {
            // Derives the sub type from the SKU's metadata together with the current mode. Only
            // BaItemTemplate overrides this method. Every other adapter reaches SkuManager here,
            // including LiveTemplate and SessionTemplate despite their own subType fields.
            SkuMetadata met = SkuManager.getInstance().getMetadata(getSkuId());
            return ItemSubType.findByQueryKey(getBeautyMode(), met.getSubType());
        }

        @Override
        public String toString() {
            // Calls every getter, including getSubType with its SKU lookup, so logging an instance
            // does all of that work.
            return "PatternId=" + getPatternId() + ", "
                    + "PaletteId=" + getPaletteId() + ", "
                    + "SkuId=" + getSkuId() + ", "
                    + "BeautyMode=" + getBeautyMode() + ", "
                    + "ItemSubType=" + getSubType();
        }

        @Override
        public boolean isColorPicker() {
            return false;
        }
    }
}
