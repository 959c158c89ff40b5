/*
 * Handles sku panel events for the blush panel; on close, it sends a page-view event for the blush
 * feature.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class BlushSkuListener extends CameraBasePanel.SkuPanelListener {
    final BlushMakeupPanel panel;

    BlushSkuListener(BlushMakeupPanel panel) {
        // The qualified super call binds the panel as the enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
    }
}
