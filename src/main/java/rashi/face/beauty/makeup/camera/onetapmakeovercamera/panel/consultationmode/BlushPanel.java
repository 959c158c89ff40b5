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
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

/**
 * Blush panel. It adds page-view reporting to the shared tryout listener.
 */
public final class BlushPanel extends LiveMakeupPanel {
    /**
     * onStart still logs the tryout. onClose, called on every resume, sends the blush page view.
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
        // Runs off the main thread through loadFilterAsync and blocks until the effect is applied.
        // It returns null when there is no live filter or valid selection, when no default color
        // exists (the plain mode effect is applied instead), or when applying fails.
        final CLMakeupLiveFilter filter = camera.getApplyEffectCtrl().getLiveSession().getFilter();
        CLMakeupLiveFilter tempFilter = null;
        if (filter != null && hasValidSelection()) {
            // Assumes the palette and pattern adapters hold these item types.
            final String primarySku = ((PaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getSkuKey();
            final String secondarySku = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPatternId();
            final YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuController, getBeautyMode(), paletteAdapter);
            if (colorData == null) {
                CameraBasePanel.applyEffect(camera,getBeautyMode());
            } else {
                ApplyEffectCtrl.ConfigurationBuilder builder = camera.getApplyEffectCtrl().newConfigurationBuilder()
                        .createFeature(getBeautyMode())
                        .setAllPatternIds(secondarySku)
                        .setAllPaletteIds(primarySku)
                        .setAllColors(Collections.singletonList(colorData));
                PanelDataCenter.getPatternIds(getBeautyMode(),builder.settingAt(0));
                ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
                try {
                    camera.getApplyEffectCtrl().applyAsync(configuration).get();
                    tempFilter =  filter;
                } catch (InterruptedException e) {
                    Log.e("OneBrandBlushPanel", "", e);
                } catch (ExecutionException e) {
                    Log.e("OneBrandBlushPanel", "", e);
                }
            }
        } else {
            tempFilter = null;
        }
        return tempFilter;
    }

    @Override
    protected boolean isFlingEnabled2() {
        // Fling is allowed only when the first selected palette position is not selectable.
        // paletteAdapter must be a MultiBrandPaletteExAdapter.
        return paletteAdapter!=null &&  !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter)paletteAdapter).isSelectable(paletteAdapter.getFirstSelectedPosition());
    }

    @Override
    protected PaletteAdapter<?, ?> getSecondaryAdapter() {
        // A new adapter is built on every call.
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    MakeupState.MakeupItem getEditCenter() {
        return LiveMakeupDataBuilder.create();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode(){
        return listener;
    }
}
