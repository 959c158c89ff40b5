/*
 * Connects the eyewear slot of the shared makeup state to the accessory editor. createTemplate
 * applies the state, updates the eyewear and, when an item exists, copies its visibility into the
 * editor. refreshState copies the editor's item back into the state, so edits make a round trip
 * state to editor to state. Selecting a pattern refreshes the eyewear drawing from the drawing
 * controller for this panel's beauty mode. Loading a SKU starts a new item with an empty pattern
 * id.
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

public class EyeWearPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    /**
     * Apply and update always run; the preview flag and the edited mark follow only when the state
     * has an eyewear item.
     */
    @Override
    protected void createTemplate() {
        accessoryEditor.applyEyewear(this.getMakeupState(), this.saveLookData());
        accessoryEditor.updateEyewear();
        if (this.getMakeupState().getEyewear() != null) {
            boolean isPreviewEnable = this.getMakeupState().getEyewear().isVisible();
            // The preview flag is keyed by the raw pattern id here, whereas the earrings panel
            // derives a branch name first.
            accessoryEditor.setEyewearPreviewEnabled(this.getSelectedPatternName(), isPreviewEnable);
            accessoryEditor.setAccessoryEdited(true);
        }
    }

    /**
     * Null with no eyewear item; otherwise the item's pattern id, which may be empty.
     */
    @Override
    protected String getSelectedPatternName() {
        return getMakeupState().getEyewear() == null ? null : getMakeupState().getEyewear().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return getMakeupState().getEyewear() == null ? null : getMakeupState().getEyewear().getMask();
    }
    
    /**
     * Leaves the intent untouched when getActivity returns null.
     */
    @Override
    protected void configureDownloadIntent(Intent intent) {
        if (this.getActivity() != null) {
            // This panel opens ExtraDownloadActivity and does not set the hide-new-tab
            // extra that the other accessory panels pass.
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EYE_WEAR));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_eyewear));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
        }
    }

    /**
     * The drawing is null when VenusHelper has no eyewear setting. A null or empty pattern clears
     * the shared preview, and a non-empty one leaves the preview as it is.
     */
    @Override
    protected void onPatternSelected(String patternName) {
        accessoryEditor.setEyewearDrawing(VenusHelper.getInstance().getEyewearSetting() == null ? null : AccessoryDrawingCtrl.getControllerForMode(this.getBeautyMode()).getAccessory());
        if (TextUtils.isEmpty(patternName)) {
            AccessoryDrawingCtrl.clearPreview();
        }
    }

    /**
     * Writes the editor's current eyewear item back into the state, the reverse of createTemplate.
     */
    @Override
    protected void refreshState() {
        MakeupState.EyewearItem item = accessoryEditor.getEyewearItem();
        getMakeupState().setEyewear(item);
    }

    /**
     * Replaces any earlier item with one for the loaded SKU, with an empty pattern id, a new
     * transform and the flag false.
     */
    @Override
    void onSkuMetadataLoaded(SkuMetadata skuMetadata) {
        AccessoryTransform transform = new AccessoryTransform();
        this.getMakeupState().setEyewear(new MakeupState.EyewearItem(skuMetadata, "", transform, false));
    }

    /**
     * Only reports a feature-room page view for eyewear.
     */
    @Override
    void setupNewColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeWear).send();
    }

    /**
     * The eyewear slot of the Stylist singleton is shared with any other user of that singleton.
     */
    @Override
    Stylist.AccessoryStylistState getStylistState() {
        return Stylist.getInstance().eyewearState;
    }

    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryEditor.setEyewearPreviewVisible(isVisible);
    }

    // Copy of the current state with the eyewear pattern cleared.
    @Override
    MakeupState createMakeupState() {
        MakeupState state = new MakeupState(this.getMakeupState());
        // Only a state that already has an eyewear item gets its copy's pattern cleared; otherwise
        // the copy is returned as is.
        if (this.getCurrentItem() != null) {
            state.getEyewear().setPatternId("");
        }
        return state;
    }

    @Override
    MakeupState.AccessoryItem getCurrentItem() {
        return this.getMakeupState().getEyewear();
    }

    /**
     * Reapplies the state to the editor without the update or preview-flag steps of
     * createTemplate.
     */
    @Override
    void reapplyAccessory() {
        accessoryEditor.applyEyewear(getMakeupState(), this.saveLookData());
    }
}
