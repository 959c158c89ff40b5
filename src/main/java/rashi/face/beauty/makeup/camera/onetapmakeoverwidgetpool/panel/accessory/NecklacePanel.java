/*
 * Links the necklace slot of the shared makeup state to the accessory editor. createTemplate
 * applies the state, updates the necklace and, if an item exists, passes its visibility to the
 * editor and marks it edited. refreshState reads the editor's item back into the state. Pattern
 * selection refreshes the necklace drawing from the controller for this panel's beauty mode and
 * clears the preview on an empty name. A loaded SKU starts a new item with an empty pattern id.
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

public class NecklacePanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.NECKLACE;
    }

    /**
     * The first two calls run regardless of whether an item exists; the flag and edited mark need
     * a necklace item.
     */
    @Override
    protected void createTemplate() {
        accessoryEditor.applyNecklace(getMakeupState(), this.saveLookData());
        accessoryEditor.updateNecklace();
        if (getMakeupState().getNecklace() != null) {
            boolean isPreviewEnable = getMakeupState().getNecklace().isVisible();
            // Unlike the other accessory panels, the necklace preview flag takes no pattern or
            // branch name, only the boolean.
            accessoryEditor.setNecklacePreviewEnabled(isPreviewEnable);
            accessoryEditor.setAccessoryEdited(true);
        }
    }

    /**
     * Null with no necklace item; otherwise its pattern id, which may be empty.
     */
    @Override
    protected String getSelectedPatternName() {
        return getMakeupState().getNecklace() == null ? null : getMakeupState().getNecklace().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return getMakeupState().getNecklace() == null ? null : getMakeupState().getNecklace().getMask();
    }

    /**
     * Does nothing without an activity. With one, it sends the download screen the necklace
     * category id, localized name and type, plus the hide-top-new-tab flag.
     */
    @Override
    protected void configureDownloadIntent(Intent intent) {
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.NECKLACE));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_necklace));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NECKLACE);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    /**
     * The drawing is null when VenusHelper has no necklace setting. A null or empty pattern clears
     * the shared preview; a named pattern leaves it untouched.
     */
    @Override
    protected void onPatternSelected(String patternName) {
        accessoryEditor.setNecklaceDrawing(VenusHelper.getInstance().getNecklaceSetting() == null ? null : AccessoryDrawingCtrl.getControllerForMode(this.getBeautyMode()).getAccessory());
        if (TextUtils.isEmpty(patternName)) {
            AccessoryDrawingCtrl.clearPreview();
        }
    }

    /**
     * Moves the editor's necklace item into the state, the reverse of createTemplate.
     */
    @Override
    protected void refreshState() {
        MakeupState.NecklaceItem item = accessoryEditor.getNecklaceItem();
        getMakeupState().setNecklace(item);
    }

    /**
     * Any previous item is replaced by one for this SKU: empty pattern id, a new transform, flag
     * false.
     */
    @Override
    void onSkuMetadataLoaded(SkuMetadata skuMetadata) {
        AccessoryTransform transform = new AccessoryTransform();
        this.getMakeupState().setNecklace(new MakeupState.NecklaceItem(skuMetadata, "", transform, false));
    }

    /**
     * Sends a feature-room page-view event for necklaces; nothing else happens here.
     */
    @Override
    void setupNewColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Necklace).send();
    }

    /**
     * Returns the necklace slot of the Stylist singleton, shared rather than owned by this panel.
     */
    @Override
    Stylist.AccessoryStylistState getStylistState() {
        return Stylist.getInstance().necklaceState;
    }

    // Copy of the current state with the necklace pattern cleared.
    @Override
    MakeupState createMakeupState() {
        MakeupState state = new MakeupState(this.getMakeupState());
        // Only a state that already holds a necklace item gets its copy's pattern cleared.
        if (this.getCurrentItem() != null) {
            state.getNecklace().setPatternId("");
        }
        return state;
    }

    @Override
    MakeupState.AccessoryItem getCurrentItem() {
        return this.getMakeupState().getNecklace();
    }

    /**
     * A direct visibility switch, separate from the preview flag set in createTemplate.
     */
    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryEditor.setNecklacePreviewVisible(isVisible);
    }

    /**
     * Applies the state again without the update or preview-flag steps.
     */
    @Override
    void reapplyAccessory() {
        accessoryEditor.applyNecklace(getMakeupState(), this.saveLookData());
    }
}
