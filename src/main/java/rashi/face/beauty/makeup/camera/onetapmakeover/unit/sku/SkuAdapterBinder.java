package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;

/**
 * Binds a panel's item adapters to its SKU panel: the items' clicks select the SKU panel's items,
 * as SkuUnit.bind does.
 */
public final class SkuAdapterBinder {
    private final SkuUnit unit;

    public SkuAdapterBinder(SkuPanel panel) {
        unit = new SkuUnit(panel);
    }

    public <T extends EditingSessionAdapter<?, ?>> T bind(T adapter) {
        return unit.bind(adapter);
    }
}
