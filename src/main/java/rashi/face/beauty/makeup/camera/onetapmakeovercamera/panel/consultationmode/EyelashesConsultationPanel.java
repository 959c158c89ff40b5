/*
 * Drives the live false-eyelash preview in consultation mode with a single palette list and no
 * pattern selector. It builds and owns its own LiveEyelashesPaletteAdapter and RecyclerView fields
 * and wires their color and none triggers. The pattern comes from skuUnit instead of a pattern
 * adapter. A tap or fling goes through setSelectedIndex, which updates the adapter, the SKU unit,
 * the palette callback, the accessibility order and the filter callback, in that order. The none
 * row resets the panel instead. createLiveFilter turns the SKU unit's pattern and the resolved
 * default product color into one effect and waits for it to apply.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraPatternPalettePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class EyelashesConsultationPanel extends MultiBrandBasePanel {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container and kept in the inherited
        // rootView field.
        rootView = inflater.inflate(R.layout.panel_live_cam_base_eyelashes, container, false);
        return rootView;
    }
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        // No filter is returned when the camera has no live filter yet or the base check finds no
        // valid palette selection.
        if (filter == null || !hasValidPaletteSelection()) {
            return null;
        }

        String sku = paletteAdapter.getFirstSelectedItem().getPalette().getPaletteGuid();
        // The pattern comes from the SKU unit, since the pattern hooks below return null.
        SkuUnit2.Pattern2 pattern = skuUnit.getPattern();
        YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuUnit, getBeautyMode(), paletteAdapter);
        // When no product color can be resolved, CameraBasePanel.applyEffect is called for this
        // mode instead and no filter is returned.
        if (colorData == null) {
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }
        // Every slot gets the same pattern, the palette GUID as SKU, and the one resolved color.
        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getMakeupCtrl()
                .getApplyEffectCtrl()
                .newModeBuilder(getBeautyMode())
                .setAllPatternIds(pattern.getPatternGuid())
                .setAllPaletteIds(sku)
                .setAllColors(Collections.singletonList(colorData));

        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration effectConfiguration = builder.build();

        try {
            // get() blocks until the async apply finishes; only success returns the filter, and an
            // interruption or failure is logged and gives null.
            camera.getCameraConfig().getMakeupCtrl().applyEffectAsync(effectConfiguration).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelashesPanel", "", e);
            return null;
        }
    }
    @Override
    protected void onSetup() {
        super.onSetup();
        // Fills recyclerView and paletteAdapter before data arrives; setupPalette calls
        // initAdapters again on load, replacing this adapter with a fresh one.
        initAdapters();
    }

    @Override
    protected void onDataLoaded() {
        // setupPalette runs first so the restored selection lands on the new adapter;
        // onPaletteChanged then sees the restored palette, and the filter callback is attached
        // last.
        setupPalette();
        restoreSelections();
        if (paletteAdapter != null) {
            onPaletteChanged(paletteAdapter.getFirstSelectedItem().getPalette());
        }
        attachFilterCallback();
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.EYELASHES;
    }
    private void setupPalette() {
        initAdapters();

        // A second SkuUnit over the same panel is bound to the adapter, while the palettes come
        // from the panel's own skuUnit defaults.
        SkuUnit leftSkuUnit = new SkuUnit(skuUnit.getPanel());
        leftSkuUnit.bindItem(paletteAdapter);
        paletteAdapter.setPalettes(skuUnit.getDefaultPalettes());
        // COLOR rows select through setSelectedIndex, while the NONE row goes through noneListener
        // and resets the panel.
        paletteAdapter.setClickListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorListener);
        paletteAdapter.setClickListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneListener);
        recyclerView.setAdapter(paletteAdapter);
    }

    /**
     * Owned by this class, not the base panel; each initAdapters call reassigns both.
     */
    private RecyclerView recyclerView;
    private LiveEyelashesPaletteAdapter paletteAdapter;
    private void initAdapters() {
        recyclerView = getMainMenuRecyclerView();

        paletteAdapter = (LiveEyelashesPaletteAdapter) createPaletteAdapter();
    }

    @Override
    protected void setSelectedIndex(int position) {
        paletteAdapter.selectSingle(position);
        paletteAdapter.setAccessibilityPosition(position);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(recyclerView, position);
        // The SKU unit must take the palette's SKU before layoutFullViews, because hasBrandName
        // reads skuUnit.getSelectedSku() to choose the accessibility order.
        this.skuUnit.setSelectedSku(paletteAdapter.getFirstSelectedItem().getPalette().getSku());
        // The returned default pattern is not used here.
        this.skuUnit.getDefaultPattern(true);
        onPaletteChanged(paletteAdapter.getFirstSelectedItem().getPalette());
        layoutFullViews(getActivity());
        attachFilterCallback();
    }




    @Override
    protected PaletteAdapter<?, ?> getPaletteAdapter() {
        // Returns this class's own adapter, which onFling reads through this method.
        return paletteAdapter;
    }



    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new LiveEyelashesPaletteAdapter(getActivity());
    }



    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        PaletteAdapter<?, ?> paletteAdapter = getPaletteAdapter();
        // Flings are ignored when there is no adapter, when the list is empty, or while
        // LiveMakeupCtrl reports busy.
        if (paletteAdapter == null || paletteAdapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // The next index is one step from the current selection, or from row 0 when nothing is
        // selected, within the item count.
        final int position = CameraPatternPalettePanel.nextFlingIndex(direction, 1,
                paletteAdapter.getItemCount(), paletteAdapter.hasSelection() ? paletteAdapter.getSelectedPositions() : java.util.Collections.singleton(0));
        // -1 from nextFlingIndex means no move.
        if (position != -1) {
            RecyclerViewScrollUtils.scrollToPosition(getMainMenuRecyclerView(), position);
            // setSelectedIndex then runs the same selection chain as a tap.
            setSelectedIndex(position);
        }
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildEyeLashes();
    }

    SkuPanel.SkuEventListener skuListener = new PanelEventListener() {
        @Override
        public void onClose() {
            // Closing the SKU panel sends a page-view event for the false-eyelash feature.
            LiveCamFeatureRoomPageView liveCamFeatureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures
                    .EventFeature.FakeEyelashes);
            liveCamFeatureRoomPageView.send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    private final SelectableAdapter.Trigger colorListener = new SelectableAdapter.Trigger() {
        @Override
        public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
            LiveBaseFragment.logTryoutShown();
            setSelectedIndex(viewHolder.getAdapterPosition());
            return true;
        }
    };

    private final SelectableAdapter.Trigger noneListener = new SelectableAdapter.Trigger() {
        @Override
        public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
            LiveBaseFragment.logTryoutShown();
            // Unlike colorListener, this selects the none row directly and resets the panel,
            // without touching the SKU unit, the accessibility layout or the filter callback.
            paletteAdapter.selectSingle(viewHolder.getAdapterPosition());
            paletteAdapter.setAccessibilityPosition(paletteAdapter.getFirstSelectedPosition());
            resetPanel();
            return true;
        }
    };
    @Override
    protected void setPatternIndex(int position) {
        // Do nothing
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternSelector) {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter patternAdapter() {
        return null;
    }

    // No base class asks for it (nothing reads it).
    protected boolean isSkuEnabled() {
        return true;
    }
    @Override
    public void  layoutFullViews(Activity activity) {
        // Nothing is reordered when HangupFilters rejects the activity.
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        View cameraTopLayout = activity.findViewById(R.id.cameraTopBarContainer);
        View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
        View consultationModeText = activity.findViewById(R.id.consultation_mode_preview_text);
        View tuningMenu = activity.findViewById(R.id.live_makeup_main_menu);
        View LiveCameraCategory = activity.findViewById(R.id.liveCameraCategoryContainer);
        View mediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        View livePanelPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
        // Builds the accessibility traversal chain top bar, preview text, brand watermark, then
        // brand name or back button; separately, the tuning menu precedes the category bar, the
        // category bar the media buttons, the media buttons the mode container, and the pattern
        // button the sub menu list.
        AccessibilityUtils.setTraversalBefore(cameraTopLayout, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(consultationModeText, R.id.brand_watermark_container);
        // hasBrandName picks the stop after the watermark: the product brand name if there is one,
        // otherwise the back button.
        AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, hasBrandName()  ? R.id.product_brand_name :
                R.id.onebrand_back_button);
        AccessibilityUtils.setTraversalBefore(tuningMenu, R.id.liveCameraCategoryContainer);
        AccessibilityUtils.setTraversalBefore(LiveCameraCategory, R.id.cameraMediaButtonContainer);
        AccessibilityUtils.setTraversalBefore(mediaButtonContainer, R.id.cameraModeContainer);
        AccessibilityUtils.setTraversalBefore(livePanelPatternButton, R.id.livePanelSubMenuRecyclerView);
    }
    boolean hasBrandName() {
        // A null adapter is treated as position -1, which yields false.
        int paletteIndex = paletteAdapter != null ? paletteAdapter.getFirstSelectedPosition() : -1;
        boolean result = false;
        if (paletteIndex != -1) {
            String productTitle = skuUnit.getSelectedSku().getDisplayVendor();
            String paletteTitle = paletteAdapter.getFirstSelectedItem().getPalette().getSku().getDisplayVendor();

            // True only when the SKU unit's selected vendor is non-empty and not "Perfect" and the
            // palette SKU's vendor is non-empty. Example: a selected vendor of "Perfect" gives
            // false, so the watermark is followed by the back button.
            result = !"Perfect".equals(productTitle) && !TextUtils.isEmpty(productTitle) && !TextUtils.isEmpty(paletteTitle);
        }

        return result;
    }
}
