/*
 * Drives the live mascara panel: one list of mascara shades and no pattern sub-list, turning the
 * selected shade into a live camera effect. Data loading and taps both go through the palette
 * adapter's selection. setSelectedIndex pushes the chosen palette into the shared sku unit and
 * then requests the filter, and createLiveFilter reads that same selection to build and apply an
 * effect configuration. The adapter and list are created in initViews and rebuilt by onDataLoaded,
 * so an adapter held from before a reload is no longer the one shown. layoutFullViews and
 * hasBrandName read the same selection to set the accessibility traversal order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.MultiBrandPaletteAdapter.LivePaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class MascaraPanel extends MultiBrandBasePanel {
    /**
     * Fetched again each time initViews runs; it is the main menu list that shows the palettes.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced each time initViews runs; its first selected item supplies the palette id, the
     * palette and the accessibility position used throughout.
     */
    private LivePaletteAdapter adapter;
    /**
     * Returned by getSkuPanelMode; closing the sku panel sends an eyelashes feature page-view
     * event.
     */
    SkuPanel.SkuEventListener skuListener = new MultiBrandBasePanel.PanelEventListener() {
        @Override
        public void onClose() {
            (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes)).send();
        }
    };

    public MascaraPanel() {
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Creates the list and adapter early so getPaletteAdapter has an adapter before data
        // arrives; onDataLoaded replaces both.
        this.initViews();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null without building anything when there is no live filter or makeup is
        // disabled.
        CLMakeupLiveFilter filter = this.camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (filter != null && this.isMakeupEnabled()) {
            // The palette id comes from the adapter's selection, while the pattern and colour come
            // from the sku unit, so both must already reflect the same choice when this runs.
            String paletteId = this.adapter.getFirstSelectedItem().getSkuKey();
            SkuUnit2.Pattern2 pattern = this.skuUnit.getPattern();
            YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(this.skuUnit, this.getBeautyMode(), this.adapter);
            // With no colour resolved, the mode is handed to the shared applyEffect helper and no
            // filter is returned.
            if (colorData == null) {
                CameraBasePanel.applyEffect(this.camera, this.getBeautyMode());
                return null;
            } else {
                // One pattern id, one palette id and a single-colour list are set for every slot
                // of the mode.
                ApplyEffectCtrl.ConfigurationBuilder builder = this.camera.getCameraConfig().getEffectCtrl().newModeBuilder(this.getBeautyMode()).setAllPatternIds(pattern.getPatternId()).setAllPaletteIds(paletteId).setAllColors(Collections.singletonList(colorData));
                // The first setting is stored before build, so the stored setting matches what is
                // about to be applied.
                PanelDataCenter.saveSetting(this.getBeautyMode(), builder.settingAt(0));
                ApplyEffectCtrl.EffectConfiguration configuration = builder.build();

                try {
                    // Blocks until the applied configuration's future completes. An interrupt or
                    // execution failure is logged and falls through to null; an interrupt also
                    // keeps the thread's interrupt status.
                    this.camera.getCameraConfig().applyEffect(configuration).get();
                    // The live filter is returned only after the effect has finished applying.
                    return filter;
                } catch (InterruptedException | ExecutionException e) {
                    Log.e("MultiBrandMascaraPanel", "", e);
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onDataLoaded() {
        // Order matters: the adapter must hold its palettes before refreshPanel runs and before
        // the first selected palette is read.
        this.setupAdapter();
        this.refreshPanel();
        this.onPaletteChanged(this.adapter.getFirstSelectedItem().getPalette());
        this.attachFilterCallback();
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    @Override
    protected void setSelectedIndex(int selectedItemPosition) {
        // Steps run in order: select, set the accessibility position, scroll, then copy the
        // palette into the sku unit and reset its default pattern. Only after that do
        // onPaletteChanged, the accessibility layout and the filter run, because all three read
        // the new state.
        this.adapter.selectSingle(selectedItemPosition);
        this.adapter.setAccessibilityPosition(selectedItemPosition);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(this.recyclerView, selectedItemPosition);
        this.skuUnit.applySelection(this.adapter.getFirstSelectedItem().getPalette());
        this.skuUnit.getDefaultPattern(true);
        this.onPaletteChanged(this.adapter.getFirstSelectedItem().getPalette());
        // Runs after the selection changes so that hasBrandName sees the new palette.
        this.layoutFullViews(this.getActivity());
        this.attachFilterCallback();
    }

    private void setupAdapter() {
        // initViews runs again here, so the adapter built in onSetup is discarded; the new one is
        // bound to the sku panel and filled with the default palettes.
        this.initViews();
        (new SkuUnit(this.skuUnit.getPanel())).bindItem(this.adapter);
        this.adapter.setPalettes(this.skuUnit.getDefaultPalettes());
        // Colour cells go through setSelectedIndex and so re-apply the effect.
        this.adapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                MascaraPanel.this.setSelectedIndex(holder.getAdapterPosition());
                return true;
            }
        });
        // The NONE cell only marks itself selected and resets the panel; it does not touch the sku
        // unit and does not call setSelectedIndex.
        this.adapter.setClickListener(LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                MascaraPanel.this.adapter.selectSingle(holder.getAdapterPosition());
                MascaraPanel.this.adapter.setAccessibilityPosition(MascaraPanel.this.adapter.getFirstSelectedPosition());
                MascaraPanel.this.resetPanel();
                return true;
            }
        });
        // Attached last, after the palettes and click listeners are in place.
        this.recyclerView.setAdapter(this.adapter);
    }

    private void initViews() {
        this.recyclerView = this.getMainMenuRecyclerView();
        this.adapter = (LivePaletteAdapter)this.createPaletteAdapter();
    }

    @Override
    protected PaletteAdapter<?, ?> getPaletteAdapter() {
        return this.adapter;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuListener;
    }

    // Chains the accessibility traversal order of the camera views.
    @Override
    public void layoutFullViews(Activity activity) {
        // The traversal order is rewired only when the activity passes the hang-up filter;
        // otherwise the existing order stays.
        if (HangupFilters.forActivity(activity).pass()) {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWaterMarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View previewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View cameraMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View cameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View patternBtn = activity.findViewById(R.id.liveCamShowPatternButton);
            // The chain runs top bar, preview text, watermark, then brand name or back button. A
            // second chain runs main menu, category, media buttons, mode container. Separately,
            // the pattern button comes before the sub-menu list.
            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWaterMarkContainer, this.hasBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(cameraMainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(cameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
            AccessibilityUtils.setTraversalBefore(patternBtn, R.id.livePanelSubMenuRecyclerView);
        }
    }

    boolean hasBrandName() {
        // Having no adapter counts the same as having no selection (-1).
        int position = this.adapter != null ? this.adapter.getFirstSelectedPosition() : -1;
        if(position != -1) {
            String liveBrand = this.skuUnit.getSelectedSku().getSkuName();
            String livePattern = this.adapter.getFirstSelectedItem().getPalette().getName();
            // True only for a non-empty sku name other than "Perfect" together with a non-empty
            // palette name; with sku "Perfect" the watermark is followed by the back button
            // instead.
            return !"Perfect".equals(liveBrand) && !TextUtils.isEmpty(liveBrand) && !TextUtils.isEmpty(livePattern);
        } else {
            return false;
        }

    }

    // No base class asks for it (nothing reads it).
    protected boolean isSkuEnabled() {
        return true;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        // Mascara has no pattern list, so this and the pattern index, recycler view and adapter
        // hooks below return null or do nothing.
        return null;
    }

    @Override
    protected void setPatternIndex(int selectedItemPosition) {
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter patternAdapter() {
        return null;
    }
}
