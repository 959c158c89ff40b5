/*
 * Adapts the panel to the dual SKU listener: the eyelashes SKU manager is primary and the mascara
 * one is secondary. Closing sends one feature-usage event chosen by the selected tab.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureUsageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

class PanelSkuListener extends EditingSessionPanel.DualSkuPanel {
    final EyelashesPanel panel;

    PanelSkuListener(EyelashesPanel panel) {
        // Qualified super call that binds this inner-class instance to the given panel.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        // The eyelashes tab reports FakeEyelashes and the mascara tab reports Eyelashes.
        // getSelectedMode returns only those two values.
        switch (this.panel.tabs.getSelectedMode()) {
            case EYELASHES:
                new FeatureUsageEvent(YMKFeatures.EventFeature.FakeEyelashes).send();
                break;
            case MASCARA:
                new FeatureUsageEvent(YMKFeatures.EventFeature.Eyelashes).send();
                break;
            default:
                break;
        }
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return this.panel.eyelashesController.getSkuManager();
    }

    @Override
    protected SkuUnit2 getSecondarySkuPanel() {
        return this.panel.mascaraController.getSkuManager();
    }
}
