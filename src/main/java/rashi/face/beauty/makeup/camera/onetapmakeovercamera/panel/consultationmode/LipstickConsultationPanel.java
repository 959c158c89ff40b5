/*
 * Lipstick consultation panel, where a palette adapter fed with the selected SKU's palettes and a
 * pattern adapter together choose the lip effect. createLiveFilter pairs the selected palette guid
 * and pattern guid with the product's resolved color list, saves the setting in PanelDataCenter
 * and waits for the camera. A selection at the adapter's default position counts as no selection,
 * so nothing is applied. Closing the panel sends a LipColor page view through its listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class LipstickConsultationPanel extends MultiBrandPanelBase {


    SkuPanel.SkuEventListener skuListener = new LipColorEventListener(this);


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    /**
     * Applies the selected lipstick palette and pattern and blocks until processed. Both adapters
     * need a selection. Returns the live filter on success and null otherwise. When no colors
     * resolve, CameraBasePanel.applyEffect applies the mode instead.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter liveFilter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (liveFilter != null && hasValidPaletteSelection()) {
            PaletteAdapter.ActivatedItem activatedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
            BasePatternAdapter.PatternItem patternItem = patternAdapter.getFirstSelectedItem();
            // A palette with no pattern selected applies nothing and returns null, before any
            // colors are resolved.
            if (patternItem == null) {
                return null;
            }
            String styleKey = activatedItem.getPalette().getPaletteGuid();
            String patternKey = patternItem.getPattern().getPatternGuid();
            // The whole color list of the selected product is passed on, not a single default
            // color.
            List<YMKPrimitiveData.ColorData> ml = resolveProductList(skuUnit, this.getBeautyMode(), this.paletteAdapter);
            if (ml==null){
                CameraBasePanel.applyEffect(camera,getBeautyMode());
                return null;
            }
            // Look keys: the palette guid is set as the pattern id and the pattern guid as the
            // extra id. getLookParams turns this look into the payloads.
            ApplyEffectCtrl.LookSettings panelLookType=new ApplyEffectCtrl.LookSettings.LookSettingsBuilder()
                    .setBeautyMode(this.getBeautyMode())
                    .setPatternId(styleKey)
                    .setExtraId(patternKey)
                    .build();

            ApplyEffectCtrl.EffectConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().createFeature(this.getBeautyMode())
                    .setAllPatternIds(patternKey)
                    .setAllPaletteIds(styleKey)
                    .setAllColors(ml)
                    .setAllPayloads(PanelDataCenter.getLookParams(panelLookType));
            // Saved before the apply, so the setting stays recorded in PanelDataCenter if the
            // apply fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration ec = builder.build();
            try {
                camera.getCameraConfig().applyEffect(ec).get();
            } catch (InterruptedException | ExecutionException e) {
                // make it a fail case
                Log.e("MultiBrandLipstickPanel", "", e);
                return null;
            }
            return liveFilter;
        }

        return null;
    }


    @Override
    protected boolean hasValidPaletteSelection() {
        // True only when an adapter exists and its first selected position is not the default one.
        // The cast holds because createPaletteAdapter makes a LipstickPaletteAdapter.
        if (paletteAdapter != null && !((MultiBrandPaletteAdapter.LipstickPaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getFirstSelectedPosition())) {
            return true;
        }
        return false;
    }


    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());

    }

    /**
     * Rebinds the palette list in order: bind a new SkuUnit over the same panel, drop the old
     * selection, load only the selected SKU's palettes, then attach the adapter and its listeners.
     */
    @Override
    void initPaletteAdapter() {
        // Set up SKU unit
        new SkuUnit(skuUnit.getPanel()).bindItem(paletteAdapter);
        // Cleared first, so a position from the previous palette list does not stay selected in
        // the new one.
        paletteAdapter.clearSelection();
        paletteAdapter.setPalettes(skuUnit.getPaletteItemsFor(skuUnit.getSelectedSku()));
        paletteRecyclerView.setAdapter(paletteAdapter);

        setupPaletteListeners();
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildLipstick();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }
}
