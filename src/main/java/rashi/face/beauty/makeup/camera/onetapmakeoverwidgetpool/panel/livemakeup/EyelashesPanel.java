/*
 * Eyelash panel of the live makeup camera: the selected color and pattern become one eyelash
 * effect. Unlike the eyebrow panel it has no sliders; refreshPanel sets the intensity to the
 * default strength for eyelashes. refreshPanel saves the resulting setting through PanelDataCenter
 * and then applies it asynchronously. Closing the product panel sends a page-view event for the
 * eyelashes feature.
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

public final class EyelashesPanel extends AbstractLiveMakeupPanel {

    SkuPanel.SkuEventListener skuListener = new TryoutSkuListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    public EyelashesPanel() {
    }


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    void refreshPanel() {
        int index = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData effect = colorAdapter.getColorAt(index);
        YMKPrimitiveData.ColorData old = BeautyRegistry.getCurrent().getEffect(getBeautyMode());
        // An equal color already in the registry is used instead, so the intensity below is set on
        // the object the registry returned.
        if (old != null && old.equals(effect))
            effect = old;
        // With no color at the selected position, the current effect is reapplied unchanged.
        if (effect == null)
            applyCurrentEffect();
        else {
            final int patternIndex = patternAdapter.getSelectedPosition();
            final PatternItemView.PatternData pattern = patternAdapter.getItemAt(patternIndex);
            // Null when there is no pattern at the selected position.
            final String maskPath = pattern != null ? pattern.imagePath : null;

            // Overwrites any earlier intensity on the color with the default eyelash strength,
            // cast to int.
            effect.setIntensity((int) BeautyRegistry.defaultStrength(BeautyMode.EYE_LASHES));
            ApplyEffectCtrl.ConfigurationBuilder builder = applyEffectCtrl.newModeBuilder(getBeautyMode())
                    .setPatternGuid(maskPath)
                    .setPaletteGuid(colorAdapter.getItemName(index))
                    .setColors(Collections.singletonList(effect));

            // Saved from the builder's first setting before build and apply.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration config = builder.build();
            FutureUtils.attachOn(applyEffectCtrl.apply(config), applyFutureCallback, CallingThread.ANY);
        }
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    void setPatternIndex(final int index) {
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }
}
