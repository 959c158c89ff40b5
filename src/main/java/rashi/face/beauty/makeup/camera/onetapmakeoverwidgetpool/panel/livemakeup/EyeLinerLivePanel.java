/*
 * Drives the eye-liner panel of the live camera by supplying the mode, data editor and layout to
 * AbstractLiveMakeupPanel. refreshPanel builds a one-color configuration from the selected color
 * and pattern, saves its first setting and applies it asynchronously through applyEffectCtrl.
 * Closing the SKU panel sends an EyeLiner page-view event. Unlike the eye-contact panel, it sets
 * no size intensity and overrides none of the selection methods.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;

public final class EyeLinerLivePanel extends AbstractLiveMakeupPanel {

    SkuPanel.SkuEventListener skuListener = new TryoutSkuListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildEyeLines();
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_liner;
    }

    @Override
    void setPatternIndex(int pos) {

    }

    @Override
    void refreshPanel() {
        int pos = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData cd = colorAdapter.getColorAt(pos);
        YMKPrimitiveData.ColorData same = BeautyRegistry.getInstance().getEffect(getBeautyMode());
        // Reusing the registry's equal color object means the intensity below is written onto the
        // stored instance.
        if(same != null && same.equals(cd)) {
            cd = same;
        }
        // With no color at the selected position, the current effect is reapplied instead of
        // building a new configuration.
        if (cd == null) {
            applyCurrentEffect();
            return;
        }
        int patternPos = patternAdapter.getSelectedPosition();

        PatternItemView.PatternData pd = patternAdapter.getItemAt(patternPos);
        // Every refresh resets the intensity to the default eye-liner strength, cast to int.
        cd.setIntensity((int)BeautyRegistry.defaultStrength(BeautyMode.EYE_LINES));
        ApplyEffectCtrl.ConfigurationBuilder builder = applyEffectCtrl.newModeBuilder(getBeautyMode())
                .setAllPatternIds(pd != null ? pd.imagePath : null)
                .setAllPaletteIds(colorAdapter.getItemName(pos))
                .setAllColors(Collections.singletonList(cd));
        // The setting is saved before build(), so the stored setting matches the applied one.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration config = builder.build();
        // The future's result is handled by applyFutureCallback on any thread.
        FutureUtils.attachOn(applyEffectCtrl.apply(config), applyFutureCallback, CallingThread.ANY);

    }
}
