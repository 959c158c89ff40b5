/*
 * Supplies the wig panel's SKU panel events: closing sends a feature-room page view for the wig
 * feature, and the panel's skuUnit2 is returned as the primary SKU unit.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

class WigSkuPanelHelper extends EditingSessionPanel.DualSkuPanel {
    final WigPanel wigPanel;

    WigSkuPanelHelper(WigPanel panel) {
        // Qualified superclass call that binds this inner-class instance to the given panel as its
        // enclosing instance.
        panel.super();
        wigPanel = panel;
    }

    @Override
    public void onClose() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Wig).send();
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return wigPanel.skuUnit2;
    }
}
