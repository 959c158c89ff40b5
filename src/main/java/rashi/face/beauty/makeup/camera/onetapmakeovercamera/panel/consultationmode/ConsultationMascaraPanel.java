/*
 * Mascara panel for consultation mode: it keeps its own palette recycler view and adapter and has
 * no pattern list, so the pattern always comes from the SKU controller. setFilterApplied rebuilds
 * the palette list from the controller's default palettes, restores the selection and announces
 * the selected series. Tapping a color entry goes through setSelectedIndex, which updates the
 * controller's palette and default pattern and applies the palette's colors. Tapping the none
 * entry selects it and resets the panel. createLiveFilter turns the selected palette, the
 * controller's pattern and one default product color into a configuration, saves its first setting
 * and waits for it to apply.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;

public final class ConsultationMascaraPanel extends OneBrandBasePanel {

    /**
     * Listener returned by getSkuPanelMode; its only override sends the eyelashes feature page
     * view when the tryout closes.
     */
    SkuPanel.SkuEventListener skuEventListener = new OneBrandBasePanel.TryoutListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    /**
     * initViews reassigns these two fields, both from setupMenuViews and again from setupPalette,
     * so each palette setup starts with a newly created adapter.
     */
    private RecyclerView paletteRecyclerView;
    private MultiBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;

    @Override
    protected void setupMenuViews() {
        // The base menu setup runs before initViews reads the recycler view and creates the
        // adapter.
        super.setupMenuViews();
        initViews();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = camera.getCameraConfig().getEffectCtrl().getLiveFilter();
        if (filter != null && hasValidSelection()) {
            // The palette guid comes from the adapter's first selection. The pattern comes from
            // the controller, because this panel has no pattern adapter.
            String defaultPaletteId = paletteAdapter.getFirstSelectedItem().getPalette().getPaletteGuid();
            SkuUnit2.Pattern2 pattern = skuController.getPattern();
            // Mascara uses a single default color; null leads to the fallback that applies the
            // plain effect and returns no filter.
            YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuController, getBeautyMode(), paletteAdapter);
            if (colorData == null) {
                CameraBasePanel.applyEffect(camera, getBeautyMode());
                return null;
            }
            // The single color is wrapped in a one-element list for setAllColors.
            ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl()
                    .newConfigurationBuilder()
                    .createFeature(getBeautyMode())
                    .setAllPatternIds(pattern.getGuid())
                    .setAllPaletteIds(defaultPaletteId)
                    .setAllColors(Collections.singletonList(colorData));
            // The first setting is saved before build() and apply(), so it is stored even when
            // applying later fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration config = builder.build();
            try {
                camera.getCameraConfig().getEffectCtrl().apply(config).get();
            } catch (InterruptedException | ExecutionException ex) {
                // The interrupt flag is restored before logging, so code further up the thread can
                // still see the interruption; the panel then returns null.
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Log.e("OneBrandMascaraPanel", "", ex);
                return null;
            }
            return filter;

        }

        return null;
    }

    @Override
    protected void setFilterApplied(boolean isFilterApplied) {
        // The order matters: setupPalette creates a fresh adapter, restoreSelection then selects
        // an entry in it, and onSeriesSelected reads that first selected item. Action buttons are
        // rebuilt only when a filter was applied.
        setupPalette();
        restoreSelection();
        onSeriesSelected(paletteAdapter.getFirstSelectedItem().getPalette());
        if (isFilterApplied) {
            initExclusiveActionButtons();
        }
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    private void setupPalette() {
        initViews();
        SkuUnit skuUnit = new SkuUnit(this.skuController.getPanel());
        skuUnit.bindItem(this.paletteAdapter);
        List<SkuUnit2.Palette> paletteList = this.skuController.getDefaultPalettes();
        this.paletteAdapter.setPalettes(paletteList);
        // Listeners are registered by view-type ordinal. COLOR rows go through setSelectedIndex;
        // the NONE row only selects itself and resets the panel, with no colors applied.
        this.paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        setSelectedIndex(holder.getAdapterPosition());
                        return true;
                    }
                }
        );
        this.paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new SelectableAdapter.Trigger() {
                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                        paletteAdapter.selectSingle(holder.getAdapterPosition());
                        resetPanel();
                        return true;
                    }
                }
        );
        paletteRecyclerView.setAdapter(paletteAdapter);
    }


    @Override
    protected void setSelectedIndex(int index) {
        // setSelectedIndex selects the row and scrolls to it once the list is laid out. It then
        // reads the palette back from the adapter and stores it on the controller before calling
        // getDefaultPattern(true). createLiveFilter later reads that pattern through getPattern.
        // Last come the series notification, the palette's colors and rebuilt action buttons.
        paletteAdapter.selectSingle(index);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(paletteRecyclerView, index);
        SkuUnit2.Palette palette = paletteAdapter.getFirstSelectedItem().getPalette();
        ConsultationMascaraPanel.this.skuController.setPalette(palette);
        this.skuController.getDefaultPattern(true);
        onSeriesSelected(palette);
        applyPaletteColors(palette.getColors());
        this.initExclusiveActionButtons();
    }

    private void initViews() {
        // The cast relies on createPaletteAdapter returning a LivePaletteAdapter.
        paletteRecyclerView = getRecyclerView();
        paletteAdapter = (MultiBrandPaletteAdapter.LivePaletteAdapter) createPaletteAdapter();
    }

    /**
     * Mascara has no pattern list, so the pattern view and both pattern-adapter methods return
     * null and setPatternIndex does nothing.
     */
    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected PaletteAdapter<?, ?> getPrimaryAdapter() {
        return paletteAdapter;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        // The adapter is created in the MASCARA feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {
    }

    @Override
    protected boolean isMakeupEnabled() {
        return true;
    }

    @Override
    protected MakeupState.MakeupItem getEditCenter() {
        // Edit-center item built by LiveMakeupDataBuilder for eyelashes.
        return LiveMakeupDataBuilder.buildEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }
}
