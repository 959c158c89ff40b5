/*
 * Ties the hat slot of the shared makeup state to the accessory editor. createTemplate applies the
 * state, updates the hat and, if an item exists, records its visibility under the selected pattern
 * id. refreshState copies the editor's hat item back into the state. Choosing a pattern refreshes
 * the hat drawing from the controller for this panel's beauty mode and clears the preview on an
 * empty name. A loaded SKU resets the slot to an item with an empty pattern id.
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

public class HatPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    /**
     * Apply and update happen even without a hat item; the preview flag and edited mark need one.
     */
    @Override
    protected void createTemplate() {
        accessoryEditor.applyHat(getMakeupState(), this.saveLookData());
        accessoryEditor.updateHat();
        if (getMakeupState().getHat() != null) {
            boolean isPreviewEnable = getMakeupState().getHat().isVisible();
            accessoryEditor.setHatPreviewEnabled(this.getSelectedPatternName(), isPreviewEnable);
            accessoryEditor.setAccessoryEdited(true);
        }
    }

    /**
     * Null with no hat item, else its pattern id, possibly empty.
     */
    @Override
    protected String getSelectedPatternName() {
        return getMakeupState().getHat() == null ? null : getMakeupState().getHat().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return getMakeupState().getHat() == null ? null : getMakeupState().getHat().getMask();
    }

    /**
     * No-op when getActivity returns null. Otherwise the intent opens the download screen on the
     * hat category with the top new tab hidden.
     */
    @Override
    protected void configureDownloadIntent(Intent intent) {
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAT));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hat));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    /**
     * The drawing is null when VenusHelper has no hat setting, otherwise the mode's controller
     * accessory. A null or empty name clears the preview.
     */
    @Override
    protected void onPatternSelected(String patternName) {
        accessoryEditor.setHatDrawing(VenusHelper.getInstance().getHatSetting() == null ? null : AccessoryDrawingCtrl.getControllerForMode(this.getBeautyMode()).getAccessory());
        if (TextUtils.isEmpty(patternName)) {
            AccessoryDrawingCtrl.clearPreview();
        }
    }

    /**
     * Copies the editor's hat item into the state, the opposite direction to createTemplate.
     */
    @Override
    protected void refreshState() {
        MakeupState.HatItem item = accessoryEditor.getHatItem();
        getMakeupState().setHat(item);
    }

    /**
     * Replaces the slot with an item for the new SKU, with an empty pattern id, a new transform
     * and the flag false.
     */
    @Override
    void onSkuMetadataLoaded(SkuMetadata skuMetadata) {
        AccessoryTransform transform = new AccessoryTransform();
        this.getMakeupState().setHat(new MakeupState.HatItem(skuMetadata, "", transform, false));
    }

    /**
     * Only logs a feature-room page view for hats.
     */
    @Override
    void setupNewColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Hat).send();
    }

    /**
     * Shared hat slot of the Stylist singleton.
     */
    @Override
    Stylist.AccessoryStylistState getStylistState() {
        return Stylist.getInstance().hatState;
    }

    // Copy of the current state with the hat pattern cleared.
    @Override
    MakeupState createMakeupState() {
        MakeupState state = new MakeupState(this.getMakeupState());
        // With no hat item the copy is returned as is.
        if (this.getCurrentItem() != null) {
            state.getHat().setPatternId("");
        }
        return state;
    }

    @Override
    MakeupState.AccessoryItem getCurrentItem() {
        return this.getMakeupState().getHat();
    }

    /**
     * Toggles visibility without a pattern key.
     */
    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryEditor.setHatPreviewVisible(isVisible);
    }

    /**
     * Re-runs only the apply step of createTemplate.
     */
    @Override
    void reapplyAccessory() {
        accessoryEditor.applyHat(getMakeupState(), this.saveLookData());
    }
}
