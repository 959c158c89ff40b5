/*
 * Blush panel for the one-brand live camera: it fixes the beauty mode to blush and builds its live
 * filter and multi-brand palette adapter. It also supplies the blush edit-center item and a SKU
 * event listener that sends a blush feature page-view when the panel closes. Horizontal fling is
 * allowed only while the first selected palette entry is not selectable.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public final class BlushPanel extends LiveMakeupPanel {
    /**
     * The listener returned by getSkuPanelMode; onClose sends the blush feature page-view, and
     * onStart is left as the inherited tryout report.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener(){
        @Override
        public void onClose(){
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        return applySelectedProduct("OneBrandBlushPanel");
    }

    @Override
    protected boolean isFlingEnabled2() {
        // Fling is allowed only when the first selected palette position is not selectable.
        // paletteAdapter must be a MultiBrandPaletteExAdapter.
        return paletteAdapter!=null &&  !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter)paletteAdapter).isSelectable(paletteAdapter.getFirstSelectedPosition());
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        // Creating the extended multi-brand adapter here is what makes the cast in isFlingEnabled2
        // hold.
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    MakeupState.MakeupItem getEditCenter() {
        // Fresh blush item from the live data builder, which tryout reporting reads through
        // getEditCenter.
        return LiveMakeupDataBuilder.buildBlush();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode(){
        return listener;
    }
}
