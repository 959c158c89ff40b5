/*
 * A final blush panel on top of MultiBrandPanelBase. It fixes the mode to BLUSH and uses a blush
 * palette adapter with a default-position check. Its createLiveFilter runs on the base panel's
 * background task. It builds an effect configuration from the selected palette, the selected
 * pattern and a resolved colour, saves the setting, and waits until the camera has applied it. Its
 * event listener reuses the base tryout and update behaviour and sends a blush room page-view on
 * close.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class MultiBrandBlushPanel extends MultiBrandPanelBase {
    /**
     * Only onClose is added here, so onStart and onStop come from PanelEventListener. The base
     * onResume calls onClose, so a page view is sent on every resume.
     */
    SkuPanel.SkuEventListener eventListener = new MultiBrandBlushPanel.PanelEventListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * Returns null when the camera has no live filter, no valid palette is selected, no colour
     * resolves, or applying the effect fails. In every case applyCallback judges only from the
     * registry.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (filter == null || !hasValidPaletteSelection()) {
            return null;
        }
        // The cast expects the palette adapter's first selected item to be an ActivatedItem.
        final String paletteId = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteGuid();
        String patternId = patternAdapter.getFirstSelectedItem().getPattern().getPatternGuid();
        YMKPrimitiveData.ColorData data = resolveDefaultProduct(skuUnit, getBeautyMode(), paletteAdapter);
        // With no resolved colour, the mode's effect is applied through CameraBasePanel without
        // this configuration, and no filter is returned.
        if (data == null) {
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.ConfigurationBuilder configurationBuilder = camera.getCameraConfig().getEffectCtrl().createFeature(getBeautyMode()).setAllPatternIds(patternId).setAllPaletteIds(paletteId).setAllColors(Collections.singletonList(data));

        // settingAt(0) is the one combination of pattern, palette and colour set above, saved
        // before the configuration is built.
        PanelDataCenter.saveSetting(getBeautyMode(), configurationBuilder.settingAt(0));

        final ApplyEffectCtrl.EffectConfiguration config = configurationBuilder
                .build();

        try {
            //noinspection ConstantConditions
            camera.getCameraConfig().applyEffect(config).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandBlushPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean isFlingEnabled2() {
        // Flinging through patterns is allowed only while a palette other than the adapter's
        // default position is selected. The cast matches the adapter from createPaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildBlush();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return eventListener;
    }

}
