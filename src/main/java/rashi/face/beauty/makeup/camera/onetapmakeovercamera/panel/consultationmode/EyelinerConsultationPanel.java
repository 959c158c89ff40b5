/*
 * Drives the live eyeliner preview in consultation mode from the palette and pattern adapters held
 * by the base panel. createLiveFilter resolves one product color for the selected palette through
 * resolveDefaultProduct and applies it with the selected pattern on every slot. It saves the
 * setting and waits for the async apply before handing back the live filter. The palette list is a
 * MultiBrandPaletteAdapter.LivePaletteAdapter in EYE_LINE mode, and isSelectionMissing flags a
 * selection that is not a color position.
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

/**
 * The eyeliner panel.
 */
public final class EyelinerConsultationPanel extends MultiBrandPanelBase {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        // No filter is returned when the camera has no live filter yet or the base check finds no
        // valid palette selection.
        if (filter == null || !hasValidPaletteSelection()) {
            return null;
        }

        // The palette row is cast to ActivatedItem to read its GUID, which serves as the SKU id;
        // the pattern comes from the base panel's pattern adapter.
        String sku = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteGuid();
        String pattern = patternAdapter.getFirstSelectedItem().getPattern().getPatternGuid();
        YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuUnit, getBeautyMode(), paletteAdapter);
        // Without a resolvable color, CameraBasePanel.applyEffect is called for this mode and no
        // filter is returned.
        if (colorData == null) {
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getMakeupCtrl()
                .getApplyEffectCtrl()
                .newModeBuilder(getBeautyMode())
                .setAllPatternIds(pattern)
                .setAllPaletteIds(sku)
                .setAllColors(Collections.singletonList(colorData));

        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration effectConfiguration = builder.build();

        try {
            // Blocks until the effect is applied. On interruption, the thread's interrupt flag is
            // set again after logging so callers can still see it, and null is returned.
            camera.getCameraConfig().getMakeupCtrl().applyEffectAsync(effectConfiguration).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelinerPanel", "", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    @Override
    protected boolean isSelectionMissing() {
        // True when an adapter exists but its first selected position is not a color position in
        // the live palette adapter.
        return paletteAdapter != null &&
                !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isColorPosition(paletteAdapter.getFirstSelectedPosition());
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        return LiveMakeupDataBuilder.buildEyeLines();
    }

    /**
     * Closing the SKU panel sends a page-view event for the eyeliner feature.
     */
    SkuPanel.SkuEventListener skuListener = new PanelEventListener() {
        @Override
        public void onClose() {
            LiveCamFeatureRoomPageView liveCamFeatureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures
                    .EventFeature.EyeLiner);
            liveCamFeatureRoomPageView.send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }
}
