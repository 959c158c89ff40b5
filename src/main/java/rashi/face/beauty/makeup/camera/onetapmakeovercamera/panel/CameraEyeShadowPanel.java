/*
 * Turns the selected palette and pattern rows into an eye shadow effect and hands it to the
 * camera's effect control, which applies it asynchronously. createApplyConfiguration reads the
 * first selected palette and pattern keys, resolves one color through resolveDefaultProduct, saves
 * the feature's first setting to PanelDataCenter and only then starts the apply. The palette list
 * is a LivePaletteAdapter for photo or video mode, and initColorPickerStub redraws it after a look
 * changes the effect. Closing the SKU panel logs an eye shadow feature-room page view.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

/**
 * Eye shadow panel of the live camera when its SKUs are not ready: the built-in palettes and patterns,
 * applied with the palette's color.
 */
public final class CameraEyeShadowPanel extends CameraPatternPalettePanel {
    /**
     * Only onClose is overridden; the other events keep CameraBasePanel.SkuPanelListener's
     * handling.
     */
    SkuPanel.SkuEventListener skuListener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        // The selected items are used without a null check, so a palette row and a pattern row
        // must be selected first.
        final String paletteId = paletteAdapter.getFirstSelectedItem().getSkuKey();
        final String patternId = patternAdapter.getFirstSelectedItem().getSkuKey();
        // The color depends on the SKU unit, this panel's mode and the current palette selection.
        final YMKPrimitiveData.ColorData color = resolveDefaultProduct(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        // With no color nothing is applied, and callers get a failed future.
        if (color == null) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // Although an eye shadow palette can hold several colors, this path passes only the one
        // resolved color.
        final ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .createFeature(getBeautyMode())
                .setAllPatternIds(patternId)
                .setAllPaletteIds(paletteId)
                .setAllColors(Collections.singletonList(color));
        // The setting is saved before applyAsync starts, so a failed apply leaves it saved.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        return camera.getCameraConfig().getEffectCtrl().applyAsync(builder.build());
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        // Each call builds a new adapter for the given mode.
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), isVideoMode);
    }

    @Override
    protected MakeupState.MakeupItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildEyeShadow();
    }

    /** Back to the first palette. */
    @Override
    public void resetPanel() {
        // selectSingle(0) selects the first palette; a reset before the adapter exists does
        // nothing.
        if (paletteAdapter != null) {
            paletteAdapter.selectSingle(0);
        }
    }

    /** An effect was applied from the looks panel: the palettes show the colours anew. */
    public void initColorPickerStub() {
        if (paletteAdapter != null) {
            // A full rebind: every palette row is drawn again, and nothing happens before the
            // adapter exists.
            paletteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        // Every call returns the same listener instance.
        return skuListener;
    }
}
