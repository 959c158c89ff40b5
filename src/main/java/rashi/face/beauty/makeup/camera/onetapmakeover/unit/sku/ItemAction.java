package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.app.Activity;

/**
 * Perform item actions in SkuUnit
 */

public interface ItemAction {
    /**
     * Perform add to cart action.
     * @param act for start activity
     * @param item the SkuUnit item
     */
    void openCart(Activity act, SkuUnit2.ItemHolder<?> item);

    /**
     * Perform free sample action.
     * @param act for start activity
     * @param item the SkuUnit item
     */
    void openFreeSample(Activity act, SkuUnit2.ItemHolder<?> item);

    /**
     * Perform more info action.
     * @param act for start activity
     * @param item the SkuUnit item
     */
    void openMoreInfo(Activity act, SkuUnit2.ItemHolder<?> item);

    /**
     * Perform detail action.
     * @param act for start activity
     * @param item the SkuUnit item
     */
    void openDetail(Activity act, SkuUnit2.ItemHolder<?> item);
}
