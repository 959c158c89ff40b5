/*
 * Keeps the working copy of one accessory panel's item while the user edits it, between the makeup
 * state, the engine and the preview drawing. An apply* call takes the item from a makeup state and
 * seeds the placement map. update* then replaces a placement with the engine's current setting,
 * and set*Drawing replaces it with the user's drawing; each keeps the old placement when given
 * null. Preview and earring flags are recorded per pattern or branch name. Each get*Item builds a
 * new item from the kept item, the stylist's picked pattern and mask, the latest placement and the
 * recorded flags. Without a prior apply it returns null, except that earrings can be made from the
 * picked pattern.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import com.torletro.youcammakeup.jniproxy.AccessoryModel;
import com.torletro.youcammakeup.jniproxy.AccessoryTransform;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;

/**
 * The accessory an accessory panel edits: the item taken from the makeup state (apply*), its
 * placement as the engine holds it (update*) or as the user draws it (set*Drawing), its flags per
 * pattern, and the item handed back to the makeup state (get*Item).
 */
final class AccessoryEditor {

    /**
     * Each stays null until its apply call finds one in the state, and the matching get*Item then
     * returns null.
     */
    private MakeupState.EyewearItem eyewear;
    private MakeupState.HairBandItem hairBand;
    private MakeupState.HatItem hat;
    private MakeupState.NecklaceItem necklace;
    private MakeupState.EarringsItem earrings;
    /** The face the accessory is placed on (-1: none known). */
    private int faceIndex = -1;
    /** The placement of each accessory, as last drawn or read from the engine. */
    private final Map<AccessoryType, AccessoryModel> models = new EnumMap<>(AccessoryType.class);
    /** Whether each accessory's preview (its drawing) shows. */
    private final Map<AccessoryType, Boolean> previewVisible = new EnumMap<>(AccessoryType.class);
    /** The preview flag of each accessory, by its pattern (branch) name. */
    private final Map<String, Boolean> previewEnabled = new HashMap<>();
    /**
     * Keyed by branch name alone. getEarringsItem reads them with the pattern it resolves, falling
     * back to the item's own values.
     */
    private final Map<String, Boolean> earringsOffsetEnabled = new HashMap<>();
    private final Map<String, Boolean> earringsLeftEnabled = new HashMap<>();
    private final Map<String, Boolean> earringsRightEnabled = new HashMap<>();
    private boolean necklacePreviewEnabled;
    /** Whether the user changed the accessory since it was taken from the makeup state. */
    private boolean accessoryEdited;

    /**
     * All apply calls share one faceIndex. If the state has no eyewear, the placement is set to
     * null, replacing any earlier one.
     */
    void applyEyewear(MakeupState state, int faceIndex) {
        this.faceIndex = faceIndex;
        eyewear = state.getEyewear() == null ? null : new MakeupState.EyewearItem(state.getEyewear());
        models.put(AccessoryType.EYEWEAR, eyewear == null ? null : eyewear.getItem());
    }

    void applyHairBand(MakeupState state, int faceIndex) {
        this.faceIndex = faceIndex;
        hairBand = state.getHairBand() == null ? null : new MakeupState.HairBandItem(state.getHairBand());
        models.put(AccessoryType.HAIR_BAND, hairBand == null ? null : hairBand.getItem());
    }

    void applyHat(MakeupState state, int faceIndex) {
        this.faceIndex = faceIndex;
        hat = state.getHat() == null ? null : new MakeupState.HatItem(state.getHat());
        models.put(AccessoryType.HAT, hat == null ? null : hat.getItem());
    }

    void applyNecklace(MakeupState state, int faceIndex) {
        this.faceIndex = faceIndex;
        necklace = state.getNecklace() == null ? null : new MakeupState.NecklaceItem(state.getNecklace());
        models.put(AccessoryType.NECKLACE, necklace == null ? null : necklace.getItem());
    }

    void applyEarrings(MakeupState state, int faceIndex) {
        this.faceIndex = faceIndex;
        earrings = state.getEarrings() == null ? null : new MakeupState.EarringsItem(state.getEarrings());
        // Both ears take their placements from the one earrings item, or both are cleared.
        models.put(AccessoryType.LEFT_EARRING, earrings == null ? null : earrings.getLeftItem());
        models.put(AccessoryType.RIGHT_EARRING, earrings == null ? null : earrings.getRightItem());
    }

    /** The placement the engine holds for the accessory, when it holds one. */
    private void update(AccessoryType type, AccessoryModel engineSetting) {
        // A null setting keeps the placement from the apply call or the last drawing, rather than
        // erasing it.
        if (engineSetting != null) {
            models.put(type, engineSetting);
        }
    }

    void updateEyewear() {
        // Reads whatever the VenusHelper singleton holds at call time, so the order against
        // drawings decides which placement wins.
        update(AccessoryType.EYEWEAR, VenusHelper.getInstance().getEyewearSetting());
    }

    void updateHairBand() {
        update(AccessoryType.HAIR_BAND, VenusHelper.getInstance().getHairBandSetting());
    }

    void updateHat() {
        update(AccessoryType.HAT, VenusHelper.getInstance().getHatSetting());
    }

    void updateNecklace() {
        update(AccessoryType.NECKLACE, VenusHelper.getInstance().getNecklaceSetting());
    }

    void updateLeftEarring() {
        // Each ear is read on its own, so one ear can update while the other keeps its placement.
        update(AccessoryType.LEFT_EARRING, VenusHelper.getInstance().getEarringSetting(AccessoryType.LEFT_EARRING));
    }

    void updateRightEarring() {
        update(AccessoryType.RIGHT_EARRING, VenusHelper.getInstance().getEarringSetting(AccessoryType.RIGHT_EARRING));
    }

    /** The placement the user drew; null keeps the one the accessory has. */
    private void setDrawing(AccessoryType type, AccessoryInfo drawing) {
        // Only the drawing's model is kept.
        if (drawing != null) {
            models.put(type, drawing.getModel());
        }
    }

    void setEyewearDrawing(AccessoryInfo drawing) {
        setDrawing(AccessoryType.EYEWEAR, drawing);
    }

    void setHairBandDrawing(AccessoryInfo drawing) {
        setDrawing(AccessoryType.HAIR_BAND, drawing);
    }

    void setHatDrawing(AccessoryInfo drawing) {
        setDrawing(AccessoryType.HAT, drawing);
    }

    void setNecklaceDrawing(AccessoryInfo drawing) {
        setDrawing(AccessoryType.NECKLACE, drawing);
    }

    void setLeftEarringDrawing(AccessoryInfo drawing) {
        setDrawing(AccessoryType.LEFT_EARRING, drawing);
    }

    void setRightEarringDrawing(AccessoryInfo drawing) {
        setDrawing(AccessoryType.RIGHT_EARRING, drawing);
    }

    void setEyewearPreviewEnabled(String patternName, boolean enabled) {
        // The key is the type's string form followed by the pattern name, so equal pattern names
        // under different types stay apart.
        previewEnabled.put(AccessoryType.EYEWEAR + patternName, enabled);
    }

    void setHairBandPreviewEnabled(String patternName, boolean enabled) {
        previewEnabled.put(AccessoryType.HAIR_BAND + patternName, enabled);
    }

    void setHatPreviewEnabled(String patternName, boolean enabled) {
        previewEnabled.put(AccessoryType.HAT + patternName, enabled);
    }

    void setNecklacePreviewEnabled(boolean enabled) {
        // The necklace has one key with no pattern, so its flag holds across pattern changes.
        necklacePreviewEnabled = enabled;
        previewEnabled.put(String.valueOf(AccessoryType.NECKLACE), enabled);
    }

    void setEarringsPreviewEnabled(String branchName, boolean enabled) {
        // Stored under the left-earring type plus the branch. This one entry sets the preview flag
        // for the whole pair.
        previewEnabled.put(AccessoryType.LEFT_EARRING + branchName, enabled);
    }

    void setEarringsOffsetEnabled(String branchName, boolean enabled) {
        earringsOffsetEnabled.put(branchName, enabled);
    }

    void setEarringsLeftEnabled(String branchName, boolean enabled) {
        earringsLeftEnabled.put(branchName, enabled);
    }

    void setEarringsRightEnabled(String branchName, boolean enabled) {
        earringsRightEnabled.put(branchName, enabled);
    }

    void setEyewearPreviewVisible(boolean visible) {
        previewVisible.put(AccessoryType.EYEWEAR, visible);
    }

    void setHairBandPreviewVisible(boolean visible) {
        previewVisible.put(AccessoryType.HAIR_BAND, visible);
    }

    void setHatPreviewVisible(boolean visible) {
        previewVisible.put(AccessoryType.HAT, visible);
    }

    void setNecklacePreviewVisible(boolean visible) {
        previewVisible.put(AccessoryType.NECKLACE, visible);
    }

    void setEarringsPreviewVisible(boolean visible) {
        // The two ears' preview visibility always changes together.
        previewVisible.put(AccessoryType.LEFT_EARRING, visible);
        previewVisible.put(AccessoryType.RIGHT_EARRING, visible);
    }

    void setAccessoryEdited(boolean edited) {
        accessoryEdited = edited;
    }

    boolean isAccessoryEdited() {
        return accessoryEdited;
    }

    int getFaceIndex() {
        return faceIndex;
    }

    /**
     * The pattern the panel picked for the accessory: the one it gave the stylist (Stylist.setPattern, on a pattern
     * tap, a template's default, None), else the item's own.
     */
    private static String pattern(MakeupState.AccessoryItem item) {
        final SkuUnit2.Pattern2 picked = Stylist.getInstance().getPattern();
        // A pattern held by the stylist overrides the item's own. With none picked, the item's id
        // is used.
        return picked != null ? picked.getId() : item.getPatternId();
    }

    /** The colour mask picked for the pattern (Stylist.setMask), else the item's own. */
    private static YMKPrimitiveData.Mask mask(String pattern, MakeupState.AccessoryItem item) {
        final YMKPrimitiveData.Mask picked = Stylist.getInstance().getMask(pattern);
        // The lookup uses the resolved pattern, so a mask picked for another pattern is not used.
        return picked != null ? picked : item.getMask();
    }

    private static boolean flag(Map<String, Boolean> flags, String key, boolean fallback) {
        // A missing key means the flag was never set for that key, and the item's own value is
        // used.
        Boolean value = flags.get(key);
        return value != null ? value : fallback;
    }

    MakeupState.EyewearItem getEyewearItem() {
        if (eyewear == null) {
            return null;
        }
        // Resolved once and used both for the item and for the preview key. For example, after
        // setEyewearPreviewEnabled("a", false), pattern "a" gives a hidden item. Pattern "b",
        // which has no entry, keeps eyewear.isVisible().
        String pattern = pattern(eyewear);
        // A new item is built on every call. Its metadata comes from the item taken at apply time
        // and its placement from the latest update or drawing, which may be null.
        MakeupState.EyewearItem item = new MakeupState.EyewearItem(eyewear.getSkuMetadata(), pattern,
                models.get(AccessoryType.EYEWEAR), flag(previewEnabled, AccessoryType.EYEWEAR + pattern, eyewear.isVisible()));
        item.setMask(mask(pattern, eyewear));
        return item;
    }

    MakeupState.HairBandItem getHairBandItem() {
        if (hairBand == null) {
            return null;
        }
        String pattern = pattern(hairBand);
        MakeupState.HairBandItem item = new MakeupState.HairBandItem(hairBand.getSkuMetadata(), pattern,
                models.get(AccessoryType.HAIR_BAND), flag(previewEnabled, AccessoryType.HAIR_BAND + pattern, hairBand.isVisible()));
        item.setMask(mask(pattern, hairBand));
        return item;
    }

    MakeupState.HatItem getHatItem() {
        if (hat == null) {
            return null;
        }
        String pattern = pattern(hat);
        MakeupState.HatItem item = new MakeupState.HatItem(hat.getSkuMetadata(), pattern,
                models.get(AccessoryType.HAT), flag(previewEnabled, AccessoryType.HAT + pattern, hat.isVisible()));
        item.setMask(mask(pattern, hat));
        return item;
    }

    MakeupState.NecklaceItem getNecklaceItem() {
        if (necklace == null) {
            return null;
        }
        String pattern = pattern(necklace);
        // Uses the necklace's pattern-less key, the same one setNecklacePreviewEnabled writes.
        MakeupState.NecklaceItem item = new MakeupState.NecklaceItem(necklace.getSkuMetadata(), pattern,
                models.get(AccessoryType.NECKLACE), flag(previewEnabled, String.valueOf(AccessoryType.NECKLACE), necklace.isVisible()));
        item.setMask(mask(pattern, necklace));
        return item;
    }

    MakeupState.EarringsItem getEarringsItem() {
        final SkuUnit2.Pattern2 picked = Stylist.getInstance().getPattern();
        // Only earrings can be created here: with no taken item, a picked pattern with a non-empty
        // id makes one. It is stored in the field, so later calls reuse that pair.
        if (earrings == null && picked != null && !picked.getId().isEmpty()) {
            // The makeup state held no earrings: a pair for the picked pattern, made as the panel makes a
            // fresh one (EarringsPanel.onSkuMetadataLoaded).
            earrings = new MakeupState.EarringsItem(picked.getSku(), "", new AccessoryTransform(), new AccessoryTransform(), false, false, false, false);
            // The new pair's placements replace whatever the ear entries held, including drawings
            // made before the pair existed.
            models.put(AccessoryType.LEFT_EARRING, earrings.getLeftItem());
            models.put(AccessoryType.RIGHT_EARRING, earrings.getRightItem());
        }
        // Reached with no item when no pattern is picked or the picked id is empty.
        if (earrings == null) {
            return null;
        }
        String branch = pattern(earrings);
        // Each flag falls back to the item's own getter: offset to isMirrored, preview to
        // isVisible, and each ear flag to its ear. A pair created above was given four false
        // flags.
        MakeupState.EarringsItem item = new MakeupState.EarringsItem(earrings.getSkuMetadata(), branch,
                models.get(AccessoryType.LEFT_EARRING), models.get(AccessoryType.RIGHT_EARRING),
                flag(earringsOffsetEnabled, branch, earrings.isMirrored()),
                flag(previewEnabled, AccessoryType.LEFT_EARRING + branch, earrings.isVisible()),
                flag(earringsLeftEnabled, branch, earrings.isLeftEar()),
                flag(earringsRightEnabled, branch, earrings.isRightEar()));
        // The mask follows the branch resolved above, as for the other accessories.
        item.setMask(mask(branch, earrings));
        return item;
    }
}
