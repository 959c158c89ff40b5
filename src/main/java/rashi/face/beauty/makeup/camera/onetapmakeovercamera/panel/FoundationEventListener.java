/*
 * Skin toner panels use this SKU panel listener, bound to the panel as its outer instance; closing
 * sends a live camera page-view event for the Foundation feature.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class FoundationEventListener extends CameraBasePanel.SkuPanelListener {

    FoundationEventListener(SkinTonerPanel foundationPanel) {
        foundationPanel.super();
    }

    @Override
    public void onClose() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
    }

}
