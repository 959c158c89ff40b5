/*
 * When the SKU panel closes, sends a page-view event for the eyelashes feature. panel.super()
 * binds the inner SkuPanelListener superclass to the given panel.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class EyelashesPanelListener extends CameraBasePanel.SkuPanelListener {
    final CameraEyelashesPanel panel;

    EyelashesPanelListener(CameraEyelashesPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes)).send();
    }
}
