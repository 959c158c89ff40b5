/*
 * Binds the hair band slot of the shared makeup state to the accessory editor. createTemplate
 * pushes the stored item into the editor and, if an item exists, sets its preview flag by pattern
 * id and marks the editor edited. refreshState pulls the editor's item back into the state.
 * Pattern selection swaps in the drawing from the controller for this panel's beauty mode and
 * clears the shared preview on an empty name. A loaded SKU starts a fresh item with an empty
 * pattern id.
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

public class HairBandPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_BAND;
    }

    /**
     * Apply and update run unconditionally; the preview flag and edited mark are set only when a
     * hair band item is present.
     */
    @Override
    protected void createTemplate() {
        accessoryEditor.applyHairBand(getMakeupState(), this.saveLookData());
        accessoryEditor.updateHairBand();
        if (getMakeupState().getHairBand() != null) {
            boolean isPreviewEnable = getMakeupState().getHairBand().isVisible();
            // The visibility flag is stored against the selected pattern id, read through
            // getSelectedPatternName.
            accessoryEditor.setHairBandPreviewEnabled(this.getSelectedPatternName(), isPreviewEnable);
            accessoryEditor.setAccessoryEdited(true);
        }
    }

    /**
     * Null when no hair band item is set; otherwise its pattern id, empty after a SKU load.
     */
    @Override
    protected String getSelectedPatternName() {
        return getMakeupState().getHairBand() == null ? null : getMakeupState().getHairBand().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return getMakeupState().getHairBand() == null ? null : getMakeupState().getHairBand().getMask();
    }

    /**
     * Without an activity the intent stays as passed in. With one, it targets the download screen
     * for the hair band category and hides that screen's top new tab.
     */
    @Override
    protected void configureDownloadIntent(Intent intent) {
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAIR_BAND));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hair_band));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    /**
     * The drawing is null when VenusHelper holds no hair band setting. Only a null or empty
     * pattern name clears the preview; nothing here restores it.
     */
    @Override
    protected void onPatternSelected(String patternName) {
        accessoryEditor.setHairBandDrawing(VenusHelper.getInstance().getHairBandSetting() == null ? null : AccessoryDrawingCtrl.getControllerForMode(this.getBeautyMode()).getAccessory());
        if (TextUtils.isEmpty(patternName)) {
            AccessoryDrawingCtrl.clearPreview();
        }
    }

    /**
     * Mirror of createTemplate: it copies the editor's hair band item into the state.
     */
    @Override
    protected void refreshState() {
        MakeupState.HairBandItem item = accessoryEditor.getHairBandItem();
        getMakeupState().setHairBand(item);
    }

    /**
     * Overwrites any existing item with one for the new SKU: empty pattern id, a new transform,
     * flag false.
     */
    @Override
    void onSkuMetadataLoaded(SkuMetadata skuMetadata) {
        AccessoryTransform transform = new AccessoryTransform();
        this.getMakeupState().setHairBand(new MakeupState.HairBandItem(skuMetadata, "", transform, false));
    }

    /**
     * Sends a feature-room page-view event for hair bands and nothing else.
     */
    @Override
    void setupNewColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.HairBand).send();
    }

    /**
     * Hands back the hair band slot of the Stylist singleton, which is shared rather than owned by
     * this panel.
     */
    @Override
    Stylist.AccessoryStylistState getStylistState() {
        return Stylist.getInstance().hairBandState;
    }

    // Copy of the current state with the hair band pattern cleared.
    @Override
    MakeupState createMakeupState() {
        MakeupState state = new MakeupState(this.getMakeupState());
        // The pattern of the copy is cleared only when a hair band item exists in the live state.
        if (this.getCurrentItem() != null) {
            state.getHairBand().setPatternId("");
        }
        return state;
    }

    @Override
    MakeupState.AccessoryItem getCurrentItem() {
        return this.getMakeupState().getHairBand();
    }

    /**
     * Direct visibility toggle without a pattern key, unlike the preview flag in createTemplate.
     */
    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryEditor.setHairBandPreviewVisible(isVisible);
    }

    /**
     * Only the apply step of createTemplate; there is no update or preview-flag sync.
     */
    @Override
    void reapplyAccessory() {
        accessoryEditor.applyHairBand(getMakeupState(), this.saveLookData());
    }
}
