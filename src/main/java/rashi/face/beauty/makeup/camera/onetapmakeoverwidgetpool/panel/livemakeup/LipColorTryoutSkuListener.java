/*
 * SKU listener bound to the lip color panel through panel.super(); closing the SKU panel sends a
 * lip color page view event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class LipColorTryoutSkuListener extends AbstractLiveMakeupPanel.TryoutSkuListener {
    final LipColorPanel panel;

    LipColorTryoutSkuListener(LipColorPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor)).send();
    }
}
