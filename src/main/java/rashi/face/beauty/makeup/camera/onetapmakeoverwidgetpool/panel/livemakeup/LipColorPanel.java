/*
 * Drives the live-camera lipstick panel: the color grid and the pattern grid feed refreshPanel,
 * which picks the color and fills in a default intensity. It then builds look settings from the
 * palette guid and the pattern image path, saves the setting and applies it asynchronously.
 * Choosing a pattern changes the lipstick type that the color adapter draws with. Saved color and
 * pattern positions are restored by matching BeautyRegistry data against the adapters, with the
 * base class deciding when nothing matches.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;

public final class LipColorPanel extends AbstractLiveMakeupPanel {
    SkuPanel.SkuEventListener skuListener=new LipColorTryoutSkuListener(this);
    /**
     * The index maps to a LipstickType, and the swatches are redrawn because LipstickAdapter draws
     * holographic items differently.
     */
    @Override
    void setPatternIndex(int index) {
        ((LipstickAdapter) this.colorAdapter).setLipstickType(YMKPrimitiveData.LipstickType.fromIndex(index));
        this.colorAdapter.notifyDataSetChanged();
    }

    /**
     * Fling gestures are ignored in this panel.
     */
    @Override
    public void onFlingStart() {
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    /**
     * With no saved effect and the first color selected, the gloss type's ordinal is used as the
     * position. Otherwise the saved pattern path, or a fixed default path when none is saved, is
     * matched against each pattern item's image path.
     */
    @Override
    int getSavedPatternPosition() {
        if (BeautyRegistry.getCurrent().getEffect(this.getBeautyMode()) == null && this.colorAdapter.getSelectedPosition() == 0) {
            return YMKPrimitiveData.LipstickType.GLOSS.ordinal();
        } else {
            String curPath = BeautyRegistry.getCurrent().getPath(this.getBeautyMode());
            if (curPath == null) {
                curPath = "patten_lipstick_03";
            }

            // Linear search that skips null items; when nothing matches, the base class decides.
            for(int i = 0; i < this.patternAdapter.getCount(); ++i) {
                if (this.patternAdapter.getItemAt(i) != null && this.patternAdapter.getItemAt(i).imagePath.equals(curPath)) {
                    return i;
                }
            }

            return super.getSavedPatternPosition();
        }
    }

    @Override
    int findSavedColorIndex() {
        // Restores the color position by comparing each color with the registry's saved color
        // using equals, and the first match wins; with no saved color or no match, the base class
        // decides.
        YMKPrimitiveData.ColorData savedColor = BeautyRegistry.getCurrent().getEffect(this.getBeautyMode());
        if (savedColor == null) {
            return super.findSavedColorIndex();
        } else {
            for(int i = 0; i < this.colorAdapter.getCount(); ++i) {
                if (this.colorAdapter.getColorAt(i) != null && this.colorAdapter.getColorAt(i).equals(savedColor)) {
                    return i;
                }
            }

            return super.findSavedColorIndex();
        }
    }

    @Override
    void refreshPanel() {
        int pos = this.colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData colorData = this.colorAdapter.getColorAt(pos);
        YMKPrimitiveData.ColorData curEffect = BeautyRegistry.getCurrent().getEffect(this.getBeautyMode());
        // Reusing the registry instance keeps its stored intensity when the same color is picked
        // again.
        if (curEffect != null && curEffect.equals(colorData)) {
            colorData = curEffect;
        }

        if (colorData == null) {
            // With no color to apply, the current effect is reapplied and nothing is saved.
            this.applyCurrentEffect();
        } else {
            int patternPos = this.patternAdapter.getSelectedPosition();
            PatternItemView.PatternData pattern = this.patternAdapter.getItemAt(patternPos);
            // A color without a positive intensity gets the lipstick default strength truncated to
            // int, e.g. 55.8 becomes 55; the value is written into the color object itself.
            colorData.setIntensity(colorData.getIntensity() > 0 ? colorData.getIntensity() : (int)BeautyRegistry.defaultStrength(BeautyMode.LIP_STICK));
            // With no pattern selected, the path is null and is passed that way to both the look
            // settings and the configuration.
            String path = pattern != null ? pattern.imagePath : null;
            String guid = this.colorAdapter.getItemName(pos);
            // The look settings carry the palette guid as the pattern id and the image path as the
            // extra id, and PanelDataCenter turns them into the payload.
            ApplyEffectCtrl.LookSettings lookSettings = (new ApplyEffectCtrl.LookSettings.LookSettingsBuilder()).setBeautyMode(this.getBeautyMode()).setPatternId(guid).setExtraId(path).build();
            ApplyEffectCtrl.ConfigurationBuilder builder = this.applyEffectCtrl.newModeBuilder(this.getBeautyMode()).setAllPatternIds(path).setAllPaletteIds(guid).setAllColors(Collections.singletonList(colorData)).setAllPayloads(PanelDataCenter.getLookParams(lookSettings));
            // The first setting is saved before the configuration is built and applied
            // asynchronously.
            PanelDataCenter.saveSetting(this.getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
            FutureUtils.attachOn(applyEffectCtrl.apply(configuration), this.applyFutureCallback, CallingThread.ANY);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_lip_color;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildLipstick();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    BeautyToolPanelAdapter createColorAdapter() {
        return new LipstickAdapter(this.getActivity(), this.getBeautyMode());
    }
}
