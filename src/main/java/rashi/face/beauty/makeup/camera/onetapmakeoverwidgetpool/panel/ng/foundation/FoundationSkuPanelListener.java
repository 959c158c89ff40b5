/*
 * Connects the foundation panel to the shared dual-SKU panel. It supplies the panel's series unit
 * as the primary SKU panel and sends a Foundation page-view event on close.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

class FoundationSkuPanelListener extends EditingSessionPanel.DualSkuPanel {

    final FoundationPanel panel;

    FoundationSkuPanelListener(final FoundationPanel panel) {
        // DualSkuPanel is an inner class of EditingSessionPanel, so the enclosing panel is passed
        // by this qualified super call.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return panel.seriesUnit.unit();
    }
}
