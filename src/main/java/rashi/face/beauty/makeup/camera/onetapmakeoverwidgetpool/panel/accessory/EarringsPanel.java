/*
 * Connects the earrings slot of the shared makeup state to the accessory editor for the earrings
 * panel. createTemplate pushes the stored item into the editor, refreshes both ears and copies the
 * item's mirror, per-ear and visibility flags onto the branch named by its pattern. refreshState
 * goes the other way and reads the editor's item back into the state. Selecting a pattern
 * refreshes both ear drawings from VenusHelper settings and then clears or restores the shared
 * preview. Loading a SKU starts a fresh item, and the download intent targets the earrings
 * category.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.AccessoryTransform;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExtraDownloadActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

public class EarringsPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    /**
     * Apply and both ear updates run even when there is no earrings item. The flags are copied and
     * the editor is marked edited only when an item exists.
     */
    @Override
    protected void createTemplate() {
        accessoryEditor.applyEarrings(getMakeupState(), this.saveLookData());
        accessoryEditor.updateLeftEarring();
        accessoryEditor.updateRightEarring();
        if (getMakeupState().getEarrings() != null) {
            boolean isOffsetEnable = getMakeupState().getEarrings().isMirrored();
            boolean isLeftEnable = getMakeupState().getEarrings().isLeftEar();
            boolean isRightEnable = getMakeupState().getEarrings().isRightEar();
            boolean isPreviewEnable = getMakeupState().getEarrings().isVisible();
            // All four setters below receive this one branch name, derived from the selected
            // pattern id, so every flag lands on the same branch.
            String branchName = Stylist.getBranchName(getSelectedPatternName());
            accessoryEditor.setEarringsOffsetEnabled(branchName, isOffsetEnable);
            accessoryEditor.setEarringsLeftEnabled(branchName, isLeftEnable);
            accessoryEditor.setEarringsRightEnabled(branchName, isRightEnable);
            accessoryEditor.setEarringsPreviewEnabled(branchName, isPreviewEnable);
            accessoryEditor.setAccessoryEdited(true);
        }
    }

    /**
     * Null when the state holds no earrings item. Otherwise it is the item's pattern id, which is
     * the empty string right after a SKU load or in a copy from createMakeupState.
     */
    @Override
    protected String getSelectedPatternName() {
        return getMakeupState().getEarrings() == null ? null : getMakeupState().getEarrings().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return getMakeupState().getEarrings() == null ? null : getMakeupState().getEarrings().getMask();
    }

    /**
     * Does nothing when getActivity returns null. Otherwise it points the intent at the download
     * screen with the earrings category id, localized name and type, and asks that screen to hide
     * its top new tab.
     */
    @Override
    protected void configureDownloadIntent(Intent intent) {
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EARRINGS));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_earrings));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    /**
     * Only the right ear and the preview are forced on here; the left flag keeps whatever value it
     * had. Each ear's drawing is null when VenusHelper has no setting for that side, else the
     * accessory from that side's drawing controller.
     */
    @Override
    protected void onPatternSelected(String patternName) {
        String branchName = Stylist.getBranchName(patternName);
        accessoryEditor.setEarringsRightEnabled(branchName, true);
        accessoryEditor.setEarringsPreviewEnabled(branchName, true);
        accessoryEditor.setLeftEarringDrawing(VenusHelper.getInstance().getEarringSetting(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING) == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getAccessory());
        accessoryEditor.setRightEarringDrawing(VenusHelper.getInstance().getEarringSetting(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING) == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getAccessory());
        // TextUtils.isEmpty covers both null and "": either clears the shared preview, while any
        // other name restores it.
        if (TextUtils.isEmpty(patternName)) {
            AccessoryDrawingCtrl.clearPreview();
        } else {
            AccessoryDrawingCtrl.restorePreview();
        }
    }

    /**
     * Reverse of createTemplate: it replaces the state's earrings item with whatever the editor
     * now holds.
     */
    @Override
    protected void refreshState() {
        MakeupState.EarringsItem item = accessoryEditor.getEarringsItem();
        getMakeupState().setEarrings(item);
    }

    /**
     * Replaces any earlier item with one for the loaded SKU: an empty pattern id, a new transform
     * per ear and all four flags false.
     */
    @Override
    void onSkuMetadataLoaded(SkuMetadata skuMetadata) {
        AccessoryTransform leftTransform = new AccessoryTransform();
        AccessoryTransform rightTransform = new AccessoryTransform();
        getMakeupState().setEarrings(new MakeupState.EarringsItem(skuMetadata, "", leftTransform, rightTransform, false, false, false, false));
    }

    /**
     * Only sends a feature-room page-view event for earrings; no picker is built here.
     */
    @Override
    void setupNewColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Earrings).send();
    }

    /**
     * Returns the earrings slot of the Stylist singleton, which is shared state rather than owned
     * by this panel.
     */
    @Override
    Stylist.AccessoryStylistState getStylistState() {
        return Stylist.getInstance().earringsState;
    }

    // Copy of the current state with the earrings pattern cleared.
    @Override
    MakeupState createMakeupState() {
        MakeupState state = new MakeupState(this.getMakeupState());
        // With no current item the copy comes back untouched; the copy's item is reached only
        // after this check.
        if (this.getCurrentItem() != null) {
            state.getEarrings().setPatternId("");
        }
        return state;
    }

    @Override
    MakeupState.AccessoryItem getCurrentItem() {
        return this.getMakeupState().getEarrings();
    }

    /**
     * Toggles visibility directly with no branch name, separate from the per-branch preview flag
     * set in createTemplate.
     */
    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryEditor.setEarringsPreviewVisible(isVisible);
    }

    /**
     * Repeats only the first step of createTemplate, without the ear updates or flag copying.
     */
    @Override
    void reapplyAccessory() {
        accessoryEditor.applyEarrings(getMakeupState(), this.saveLookData());
    }
}
