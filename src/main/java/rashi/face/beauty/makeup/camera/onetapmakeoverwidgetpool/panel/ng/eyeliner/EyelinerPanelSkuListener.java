/*
 * Feeds sku panel events for the eyeliner panel. It exposes the panel's skuUnit2 as the primary
 * sku unit, does nothing on start, and sends an eyeliner FeatureRoomPageView event when the panel
 * closes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

class EyelinerPanelSkuListener extends EditingSessionPanel.DualSkuPanel {
    final EyelinerPanel panel;

    EyelinerPanelSkuListener(EyelinerPanel panel) {
        // DualSkuPanel is an inner class of EditingSessionPanel, so this qualified super call
        // binds the given panel as its enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return panel.skuUnit2;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onClose() {
        FeatureRoomPageView pageView = new FeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner);
        pageView.send();
    }
}
