/*
 * Relays SKU panel events for the eye color panel; closing the panel sends a page-view event for
 * the eye-color feature.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class CameraEyeColorSkuListener extends CameraBasePanel.SkuPanelListener {

    final CameraEyeColorPanel panel;

    CameraEyeColorSkuListener(CameraEyeColorPanel panel) {
        // A qualified superclass constructor call, needed because SkuPanelListener is an inner
        // class bound to a panel instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }
}
