/*
 * Connects SKU panel events to BlushPanel: it exposes the panel's skuUnit as the primary SKU unit
 * and sends a blush page-view event on close.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

class BlushSkuListener extends EditingSessionPanel.DualSkuPanel {
    final BlushPanel blushPanel;

    BlushSkuListener(BlushPanel blushPanel) {
        // The qualified super call makes the given panel the enclosing instance of DualSkuPanel.
        blushPanel.super();
        this.blushPanel = blushPanel;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return this.blushPanel.skuUnit;
    }

    @Override
    public void onClose() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.Blush)).send();
    }

    public void onHide() {
    }
}
