package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

/**
 * A SKU request or download that can be cancelled; its steps poll {@link #isCanceled} and stop.
 */
interface CancelableSku {
    boolean isCanceled();
}
