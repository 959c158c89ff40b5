/*
 * Supplies the eye shadow pieces of a single-brand live makeup panel through overrides of
 * LiveMakeupPanel: the beauty mode, the live filter, the palette adapter, the edited makeup item
 * and the SKU panel listener that is kept in a field.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

/**
 * Eye shadow panel of the live camera when a single brand supplies its SKUs. It logs the tryout and sends
 * the feature page view when the SKU panel closes.
 */
public final class OneBrandEyeShadowPanel extends LiveMakeupPanel {
    /**
     * Created once per panel instance. Only onClose is overridden, so every other SKU event keeps
     * TryoutListener's handling.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener() {
        @Override
        public void onClose() {
            // Each close sends a new EyeShadow page view.
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        // Pairs with buildEyeShadow in getEditCenter.
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // The class name goes in as the tag string.
        return applySelectedProduct("OneBrandEyeShadowPanel");
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        // Unlike eyeliner and foundation, eye shadow uses its own live palette adapter, which
        // takes no feature mode.
        return new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    MakeupState.MakeupItem getEditCenter() {
        return LiveMakeupDataBuilder.buildEyeShadow();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        // Returns the field, never a new listener.
        return listener;
    }
}
