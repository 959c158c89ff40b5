package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import com.torletro.youcammakeup.jniproxy.AccessoryModel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;

/**
 * The accessory an accessory panel edits: the item taken from the makeup state (apply*), its
 * placement as the engine holds it (update*) or as the user draws it (set*Drawing), its flags per
 * pattern, and the item handed back to the makeup state (get*Item).
 */
final class AccessoryEditor {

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
    private final Map<String, Boolean> earringsOffsetEnabled = new HashMap<>();
    private final Map<String, Boolean> earringsLeftEnabled = new HashMap<>();
    private final Map<String, Boolean> earringsRightEnabled = new HashMap<>();
    private boolean necklacePreviewEnabled;
    /** Whether the user changed the accessory since it was taken from the makeup state. */
    private boolean accessoryEdited;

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
        models.put(AccessoryType.LEFT_EARRING, earrings == null ? null : earrings.getLeftItem());
        models.put(AccessoryType.RIGHT_EARRING, earrings == null ? null : earrings.getRightItem());
    }

    /** The placement the engine holds for the accessory, when it holds one. */
    private void update(AccessoryType type, AccessoryModel engineSetting) {
        if (engineSetting != null) {
            models.put(type, engineSetting);
        }
    }

    void updateEyewear() {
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
        update(AccessoryType.LEFT_EARRING, VenusHelper.getInstance().getEarringSetting(AccessoryType.LEFT_EARRING));
    }

    void updateRightEarring() {
        update(AccessoryType.RIGHT_EARRING, VenusHelper.getInstance().getEarringSetting(AccessoryType.RIGHT_EARRING));
    }

    /** The placement the user drew; null keeps the one the accessory has. */
    private void setDrawing(AccessoryType type, AccessoryInfo drawing) {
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
        previewEnabled.put(AccessoryType.EYEWEAR + patternName, enabled);
    }

    void setHairBandPreviewEnabled(String patternName, boolean enabled) {
        previewEnabled.put(AccessoryType.HAIR_BAND + patternName, enabled);
    }

    void setHatPreviewEnabled(String patternName, boolean enabled) {
        previewEnabled.put(AccessoryType.HAT + patternName, enabled);
    }

    void setNecklacePreviewEnabled(boolean enabled) {
        necklacePreviewEnabled = enabled;
    }

    void setEarringsPreviewEnabled(String branchName, boolean enabled) {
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

    private static boolean flag(Map<String, Boolean> flags, String key, boolean fallback) {
        Boolean value = flags.get(key);
        return value != null ? value : fallback;
    }

    MakeupState.EyewearItem getEyewearItem() {
        if (eyewear == null) {
            return null;
        }
        MakeupState.EyewearItem item = new MakeupState.EyewearItem(eyewear.getSkuMetadata(), eyewear.getPatternId(),
                models.get(AccessoryType.EYEWEAR), flag(previewEnabled, AccessoryType.EYEWEAR + eyewear.getPatternId(), eyewear.isVisible()));
        item.setMask(eyewear.getMask());
        return item;
    }

    MakeupState.HairBandItem getHairBandItem() {
        if (hairBand == null) {
            return null;
        }
        MakeupState.HairBandItem item = new MakeupState.HairBandItem(hairBand.getSkuMetadata(), hairBand.getPatternId(),
                models.get(AccessoryType.HAIR_BAND), flag(previewEnabled, AccessoryType.HAIR_BAND + hairBand.getPatternId(), hairBand.isVisible()));
        item.setMask(hairBand.getMask());
        return item;
    }

    MakeupState.HatItem getHatItem() {
        if (hat == null) {
            return null;
        }
        MakeupState.HatItem item = new MakeupState.HatItem(hat.getSkuMetadata(), hat.getPatternId(),
                models.get(AccessoryType.HAT), flag(previewEnabled, AccessoryType.HAT + hat.getPatternId(), hat.isVisible()));
        item.setMask(hat.getMask());
        return item;
    }

    MakeupState.NecklaceItem getNecklaceItem() {
        if (necklace == null) {
            return null;
        }
        MakeupState.NecklaceItem item = new MakeupState.NecklaceItem(necklace.getSkuMetadata(), necklace.getPatternId(),
                models.get(AccessoryType.NECKLACE), necklacePreviewEnabled || necklace.isVisible());
        item.setMask(necklace.getMask());
        return item;
    }

    MakeupState.EarringsItem getEarringsItem() {
        if (earrings == null) {
            return null;
        }
        String branch = earrings.getPatternId();
        MakeupState.EarringsItem item = new MakeupState.EarringsItem(earrings.getSkuMetadata(), branch,
                models.get(AccessoryType.LEFT_EARRING), models.get(AccessoryType.RIGHT_EARRING),
                flag(earringsOffsetEnabled, branch, earrings.isMirrored()),
                flag(previewEnabled, AccessoryType.LEFT_EARRING + branch, earrings.isVisible()),
                flag(earringsLeftEnabled, branch, earrings.isLeftEar()),
                flag(earringsRightEnabled, branch, earrings.isRightEar()));
        item.setMask(earrings.getMask());
        return item;
    }
}
