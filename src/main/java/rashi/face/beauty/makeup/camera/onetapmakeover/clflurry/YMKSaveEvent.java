/*
 * Records a save event in the makeup editor, describing the page, the save button, the event
 * source and whether the look was changed. saveButton and changed are static fields that the Page
 * constants read while the constructor fills params, so setChanged must come before construction.
 * resetFavoriteUse sends the event. For the photo picker on the saving page, it first computes, on
 * the analytics scheduler, a bit map of which look effects differ and sends once that value
 * arrives; in every other case it sends at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.annotation.SuppressLint;

import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public class YMKSaveEvent extends YMKApplyBaseEvent {
    /**
     * Static, so it holds the button of the most recently constructed event.
     */
    private static SaveButton saveButton;
    private static boolean changed;
    private Page page;

    public YMKSaveEvent(Page page, SaveButton btn, boolean userCreate) {
        super("YMK_Save", null);
        // Set before page.addTo below, because LIVE_CAM_PREVIEW's addTo reads this static field.
        saveButton = btn;
        this.page = page;
        // Photo picker sources skip the change flag here, but SAVING_PAGE's addTo adds it anyway.
        switch (currentSource) {
            case PHOTO_PICKER:
                break;
            default:
                addChange(params);
        }
        params.put("effect_guid", EventHelper.getFeatureName());
        params.put("user_create", yesNo(userCreate));
        currentSource.addSourceParam(params);
        // SAVING_PAGE repeats the source param and the change flag; the later puts write the same
        // keys with the same values.
        page.addTo(params);
        putFavoriteUse();
    }

    @Override
    void putVersion() {
        ensureParams();
        params.put("ver", "11");
    }

    public static void applyEditFeature(YMKFeatures.EventFeature feature, MakeupState.MakeupItem saveObj, YMKSaveEvent e) {
        e.setFeature(feature);
        applyFeature(feature, saveObj, e);
        e.setFeature(null);
    }

    public static void applyIntFeature(YMKFeatures.EventFeature feature, int intensity, YMKApplyBaseEvent e) {
        // Face reshaper and eye enlarger skip only the exact value -1000, so -50 is still recorded
        // for them; every other feature skips anything at or below -1, so -50 is dropped and 0 is
        // kept.
        if (feature == YMKFeatures.EventFeature.FaceReshaper || feature == YMKFeatures.EventFeature.EyeEnlarger) {
            if (intensity == -1000) {
                return;
            }
        } else {
            if (intensity <= -1.0F) {
                return;
            }
        }

        // The feature is set only for the duration of the apply call, so later calls on the same
        // event start without one.
        e.setFeature(feature);
        applyIntensityFeature(feature, intensity, e);
        e.setFeature(null);
    }

    public static void applyValue(YMKFeatures.EventFeature feature, int intensity, YMKSaveEvent e) {
        applyIntFeature(feature, intensity, e);
    }

    public static void applyEditBooleanFeature(YMKFeatures.EventFeature feature, Boolean on, YMKApplyBaseEvent e) {
        e.setFeature(feature);
        applyBooleanFeature(feature, on, e);
        e.setFeature(null);
    }

    /**
     * Read each time an event is built and kept for later events until set again.
     */
    public static void setChanged(boolean changed) {
        YMKSaveEvent.changed = changed;
    }

    static private void addChange(Map<String, String> params) {
        params.put("change", yesNo(changed));
    }

    @SuppressLint("CheckResult")
    public void resetFavoriteUse() {
        // In this branch the event goes out only after the background computation finishes, so the
        // method returns before sending.
        if (currentSource == Source.PHOTO_PICKER && page == Page.SAVING_PAGE) {
            YMKSaveEvent ymkSaveEvent = this;
            ensureParams();
            io.reactivex.Single
                    .fromCallable((Callable<String>) YMKSaveEvent::computeChangeCount)
                    .subscribeOn(CLFlurryAgentHelper.scheduler)
                    .subscribe(RxConsumers.of(ymkSaveEvent::setBitMap));
        } else {
            prepare().send();
        }
    }

    static private String computeChangeCount() throws Exception {
        return countChangedEffects(getLookGuid());
    }

    /**
     * Puts the computed bit map, then sends through prepare().
     */
    private void setBitMap(String bitMap) throws Exception {
        params.put("bit_map", bitMap);
        prepare().send();
    }

    /**
     * changedBinaryCode = Σ( getValue(changed effect)) for all changed effect
     */
    private static String countChangedEffects(String cameraSessionId) {
        final MakeupState realMUState = KernelAccess.getEditData();

        final YMKPrimitiveData.PrimitiveResult primitiveResult = PanelDataCenter.getLookItem(cameraSessionId);
        final MakeupState appliedMUState = new MakeupState();
        appliedMUState.applyPrimitive(primitiveResult, null);
        int changedBinaryCode = 0;
        // Each effect of the look whose built state differs from the current edit data adds its
        // BinaryCode bit. For example, a changed wig and lipstick give 512 + 1, returned as "513",
        // and no differences give "0".
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffects(primitiveResult)) {
            if (!isSameEffect(effect, appliedMUState, realMUState)) {
                Log.d("YMKSaveEvent", effect.getBeautyMode() + " is not the same");
                changedBinaryCode += getBinaryValue(effect, realMUState);
            }
        }
        return String.valueOf(changedBinaryCode);
    }

    private static boolean isSameEffect(YMKPrimitiveData.Effect effect, MakeupState appliedMakeupState, MakeupState realMakeupState) {
        // Modes not listed here count as changed, but BinaryCode has no entry for them, so they
        // add 0.
        switch (effect.getBeautyMode()) {
            case WIG:
                return appliedMakeupState.getWig().isSame(realMakeupState.getWig());
            case FACE_CONTOUR:
                return appliedMakeupState.getHighlight().isSame(realMakeupState.getHighlight());
            case SKIN_TONER:
                return appliedMakeupState.getFoundation().isSame(realMakeupState.getFoundation());
            case EYE_BROW:
                return appliedMakeupState.getEyebrow().isSame(realMakeupState.getEyebrow());
            case EYE_LASHES:
                return appliedMakeupState.getEyelashes().isSame(realMakeupState.getEyelashes());
            case EYE_LINES:
                return appliedMakeupState.getEyeLiner().isSame(realMakeupState.getEyeLiner());
            case EYE_SHADOW:
                return appliedMakeupState.getEyeShadow().isSame(realMakeupState.getEyeShadow());
            case BLUSH:
                return appliedMakeupState.getBlush().isSame(realMakeupState.getBlush());
            case LIP_STICK:
                return appliedMakeupState.getLipColor().isSame(realMakeupState.getLipColor());
        }
        return false;
    }

    private static int getBinaryValue(YMKPrimitiveData.Effect effect, MakeupState realMUState) {
        ItemSubType realItemSubType = ItemSubType.NONE;
        final BeautyMode beautyMode = effect.getBeautyMode();
        switch (beautyMode) {
            case EYE_LASHES:
                // A missing eyelashes item or missing SKU metadata counts as "none", and "none" in
                // any letter case becomes an empty query key.
                final String subEffectId = realMUState.getEyelashes() == null || realMUState.getEyelashes().getSkuMetadata() == null ?
                    "none" : realMUState.getEyelashes().getSkuMetadata().getSubType();
                realItemSubType = ItemSubType.findByQueryKey(beautyMode, "none".equalsIgnoreCase(subEffectId) ? "" : subEffectId);
                break;
        }
        // For every mode except eye lashes the sub type stays NONE, which find ignores for those
        // modes.
        final BinaryCode binaryCode = BinaryCode.find(beautyMode, realItemSubType);
        return binaryCode.getValue();
    }

    public enum SaveButton {
        SHARE("share"),
        SAVE("save"),
        /**
         * Writes an empty string as the save button value.
         */
        ELSE(""),
        ;
        private final String name;

        SaveButton(final String name) {
            this.name = name;
        }

        void addTo(Map<String, String> params) {
            params.put("save_btn", name);
        }
    }

    public enum Page {
        LIVECAM_AUTO("livecam_auto"),
        LIVE_CAM_PREVIEW("livecam_preview") {
            @Override
            void addTo(Map<String, String> params) {
                super.addTo(params);
                saveButton.addTo(params);
            }
        },
        SAVING_PAGE("savingpage") {
            @Override
            void addTo(Map<String, String> params) {
                super.addTo(params);
                currentSource.addSourceParam(params);
                addChange(params);
            }
        };

        private final String name;

        Page(final String name) {
            this.name = name;
        }

        void addTo(Map<String, String> params) {
            params.put("page", name);
        }
    }

    /**
     * Maps a beauty mode, plus a sub type for eye lashes, to one bit of the change bit map, from
     * 512 for wig down to 1 for lipstick, with 0 from NONE for anything unmatched.
     */
    private enum BinaryCode {
        // beauty mode, sub type, binary value(bit map value)
        WIG(BeautyMode.WIG, ItemSubType.NONE, 1 << 9),
        FACE_CONTOUR(BeautyMode.FACE_CONTOUR, ItemSubType.NONE, 1 << 8),
        FOUNDATION(BeautyMode.SKIN_TONER, ItemSubType.NONE, 1 << 7),
        EYESHADOW(BeautyMode.EYE_SHADOW, ItemSubType.NONE, 1 << 6),
        BLUSH(BeautyMode.BLUSH, ItemSubType.NONE, 1 << 5),
        EYELINER(BeautyMode.EYE_LINES, ItemSubType.NONE, 1 << 4),
        EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.MASCARA, 1 << 3),
        FAKE_EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES, 1 << 2),
        EYEBROWS(BeautyMode.EYE_BROW, ItemSubType.NONE, 1 << 1),
        LIPSTICK(BeautyMode.LIP_STICK, ItemSubType.NONE, 1 << 0),
        NONE(BeautyMode.UNDEFINED, ItemSubType.NONE, 0)
        ;

        private final BeautyMode beautyMode;
        private final ItemSubType subType;
        private final int value;

        BinaryCode(BeautyMode beautyMode, ItemSubType subType, int value) {
            this.beautyMode = beautyMode;
            this.subType = subType;
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Returns the first constant, in declaration order, with the same mode. For eye lashes the
         * sub type must match too, so sub type EYELASHES skips the MASCARA entry and returns
         * FAKE_EYELASHES, value 4, while an unmatched sub type falls through to NONE.
         */
        private static BinaryCode find(BeautyMode modeToFind, ItemSubType subType) {
            for (BinaryCode binaryCode : values()) {
                if (binaryCode.beautyMode == modeToFind) {
                    switch (modeToFind) {
                        default:
                            return binaryCode;
                        case EYE_LASHES:
                            if (subType == binaryCode.subType) {
                                return binaryCode;
                            }
                            break;  // for eyelashes only
                    }
                }
            }
            return NONE;
        }
    }
}
