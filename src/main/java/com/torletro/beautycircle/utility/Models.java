package com.torletro.beautycircle.utility;

/**
 * Common models
 */

public interface Models {
    /** The stored cart as an Item (getName the cart id, getId the total quantity), on each change. */
    io.reactivex.Observable<Item> observeCart();

    Item getCartSnapshot();

    void saveCart(String cartId, int totalQuantity);

    void clearCart(String cartId);

    /**
     * Minimal contract for a selectable entry with an integer id and a display name.
     */
    interface Item {
        int getId();
        String getName();
    }
}
