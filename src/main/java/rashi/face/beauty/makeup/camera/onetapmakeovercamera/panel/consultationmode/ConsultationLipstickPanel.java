/*
 * Lipstick panel for consultation mode: it loads SKU palettes into the palette list and, once a
 * valid palette and pattern are selected, turns them into a live camera effect. createLiveFilter
 * reads both selections and resolves the product colors from the SKU controller. It then builds a
 * configuration, saves its first setting through PanelDataCenter and waits for the effect
 * controller to apply it. If no colors resolve, it applies the plain effect for the beauty mode
 * and returns null. Closing the SKU tryout sends a lip-color page-view event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;

public final class ConsultationLipstickPanel extends LiveMakeupPanel {

    /**
     * Listener returned by getSkuPanelMode; its only override sends the lip-color feature page
     * view when the tryout closes.
     */
    SkuPanel.SkuEventListener skuEventListener = new OneBrandBasePanel.TryoutListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // This filter is what a successful call returns; null means nothing was applied, because
        // there was no filter, no valid selection, no colors or a failed apply.
        CLMakeupLiveFilter lipstickLiveFilter = camera.getCameraConfig().getEffectCtrl().getLiveFilter();
        if (lipstickLiveFilter != null && hasValidSelection()) {
            // Both first selected items are read only after hasValidSelection has passed; the cast
            // expects the palette adapter to hold ActivatedItem entries.
            PaletteAdapter.ActivatedItem activated = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
            BasePatternAdapter.PatternItem patternInfo = patternAdapter.getFirstSelectedItem();
            String paletteId = activated.getPalette().getPaletteGuid();
            String patternId = patternInfo.getPattern().getPatternGuid();
            // A null list means no product matched this palette for the lipstick mode, which takes
            // the fallback branch below.
            List<YMKPrimitiveData.ColorData> colorData = resolveProductList(skuController, getBeautyMode(), paletteAdapter);
            if (colorData == null) {
                // Fallback applies the default lipstick effect and reports that no filter was
                // produced.
                CameraBasePanel.applyEffect(camera, getBeautyMode());
                return null;
            }
            // The palette and pattern guids go into look settings, which become the payload
            // attached to every setting in the configuration.
            ApplyEffectCtrl.LookSettings lookSettings = new ApplyEffectCtrl.LookSettings.LookSettingsBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setPaletteId(paletteId)
                    .setPatternId(patternId)
                    .build();
            ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl()
                    .newConfigurationBuilder()
                    .createFeature(getBeautyMode())
                    .setAllPatternIds(patternId)
                    .setAllPaletteIds(paletteId)
                    .setAllColors(colorData)
                    .setAllPayloads(PanelDataCenter.createPayload(lookSettings));
            // Only the first setting is saved, and it is saved before build() and apply(), so the
            // stored setting is written even if applying fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration config = builder.build();
            try {
                // get() blocks until the effect controller finishes, so the returned filter
                // already shows the new lipstick.
                camera.getCameraConfig().getEffectCtrl().apply(config).get();
            } catch (InterruptedException | ExecutionException ex) {
                // If applying is interrupted or fails, the error is logged and null is returned
                // instead of the filter.
                Log.e("OneBrandLipstickPanel", "", ex);
                return null;
            }
            return lipstickLiveFilter;
        }

        return null;
    }

    @Override
    protected boolean isPaletteSelectionMissing() {
        // With no adapter, the selection never counts as missing. The cast relies on
        // createPaletteAdapter supplying the lipstick adapter.
        if (paletteAdapter != null) {
            MultiBrandPaletteAdapter.LipstickPaletteAdapter adapter = (MultiBrandPaletteAdapter.LipstickPaletteAdapter) paletteAdapter;
            return !adapter.isSelectable(paletteAdapter.getFirstSelectedPosition());
        }
        return false;
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }

    @Override
    void loadFilterAsync() {
        // The selection is cleared before the new palettes are set, so a stale index cannot point
        // into the new list. initFromIntent runs last, after the adapter is attached to the
        // recycler view.
        SkuUnit skuUnit = new SkuUnit(this.skuController.getPanel());
        skuUnit.bindItem(this.paletteAdapter);
        this.paletteAdapter.clearSelection();
        // The number of palettes requested follows the controller's color count.
        List<SkuUnit2.Palette> paletteList = skuController.getPalettes(skuController.getColorCount());
        paletteAdapter.setPalettes(paletteList);
        paletteRecyclerView.setAdapter(paletteAdapter);
        initFromIntent();
    }

    @Override
    protected MakeupState.MakeupItem getEditCenter() {
        // Edit-center item built by LiveMakeupDataBuilder for lipstick.
        return LiveMakeupDataBuilder.buildLipstick();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

}
