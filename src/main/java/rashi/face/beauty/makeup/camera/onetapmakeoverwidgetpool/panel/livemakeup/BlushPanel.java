/*
 * Drives the live-camera blush panel. It supplies the blush beauty mode, layout and data editor.
 * On refresh it turns the selected color and pattern into an effect configuration, saves that
 * setting and applies it asynchronously. When the blush SKU panel closes, its listener sends a
 * feature page-view event.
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

public final class BlushPanel extends AbstractLiveMakeupPanel{

    /**
     * One listener instance is created per panel and handed out by getSkuPanelMode. Closing the
     * SKU panel sends the Blush feature room page-view event.
     */
    SkuPanel.SkuEventListener listener = new TryoutSkuListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildBlush();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_blush;
    }

    @Override
    void refreshPanel() {
        // If the registry's current blush color equals the selection, that registry object is
        // configured instead of the adapter's copy. A null selection reapplies the current effect
        // and stops.
        int colorIndex = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData colorData = colorAdapter.getColorAt(colorIndex);
        YMKPrimitiveData.ColorData existingColorData = BeautyRegistry.getCurrent().getEffect(getBeautyMode());
        if (existingColorData != null && existingColorData.equals(colorData)){
            colorData = existingColorData;
        }
        if(colorData == null){
            applyCurrentEffect();
            return;
        }
        // A null pattern gives a null pattern GUID rather than failing.
        int skuIndex =  patternAdapter.getSelectedPosition();
        PatternItemView.PatternData pattern = patternAdapter.getItemAt(skuIndex);

        // Strength is reset to the blush default on every refresh and truncated to int. The write
        // lands on whichever color object was chosen above.
        colorData.setStrength((int)BeautyRegistry.defaultStrength(BeautyMode.BLUSH));

        final ApplyEffectCtrl.ConfigurationBuilder configBuilder = applyEffectCtrl.newModeBuilder(getBeautyMode()).setPatternGuid(pattern!=null?pattern.imagePath:null).setPaletteGuid(colorAdapter.getItemName(colorIndex)).setColors(Collections.singletonList(colorData));
        // The setting at index 0, the only color in the list, is saved to PanelDataCenter before
        // the configuration is built and applied.
        PanelDataCenter.saveSetting(getBeautyMode(), configBuilder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration config = configBuilder.build();
        // The effect is applied asynchronously, and applyFutureCallback may run on any thread.
        FutureUtils.attachOn(applyEffectCtrl.apply(config), this.applyFutureCallback, CallingThread.ANY);
    }

    @Override
    void setPatternIndex(final int index) {
    }
}
