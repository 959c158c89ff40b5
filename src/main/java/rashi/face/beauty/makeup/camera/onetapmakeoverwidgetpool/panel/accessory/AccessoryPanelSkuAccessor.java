/*
 * Links the accessory panel to the session's dual SKU panel: it reports the panel's SKU controller
 * as primary and has the panel set up a new color picker on close.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

class AccessoryPanelSkuAccessor extends EditingSessionPanel.DualSkuPanel {
    final AccessoryPanel accessoryPanel;

    AccessoryPanelSkuAccessor(AccessoryPanel accessoryPanel) {
        // Binds this inner-class instance to the given panel as its enclosing instance.
        accessoryPanel.super();
        this.accessoryPanel = accessoryPanel;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return this.accessoryPanel.skuController;
    }

    @Override
    public void onClose() {
        accessoryPanel.setupNewColorPicker();
    }
}
