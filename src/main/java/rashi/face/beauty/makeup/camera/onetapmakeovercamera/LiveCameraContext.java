package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import com.pf.makeupcam.camera.ApplyEffectCtrl;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;

/**
 * What a live makeup panel asks of the camera it is attached to: where its events come from, the
 * host of its SKU unit, and the effect control that applies its makeup.
 */
public interface LiveCameraContext {
    /** The camera mode that the panel's live camera events report. */
    YMKLiveCamEvent.Mode getLiveCamSource();

    /** The tab that the panel's live camera events report. */
    LiveCategoryCtrl.TabCategory getLiveCamSourceId();

    /** The camera page that the panel's SKU unit opens items and the cart on. */
    CameraPageView getSkuUnitHost();

    /** True when the camera only previews (no shot is taken). */
    boolean isPreviewOnly();

    /** The panel's SKU list was shown (index > 0) or hidden (index 0). */
    void onVisibilityChanged(SkuUnit skuUnit, int skuIndex);

    ApplyEffectCtrl getApplyEffectCtrl();
}
