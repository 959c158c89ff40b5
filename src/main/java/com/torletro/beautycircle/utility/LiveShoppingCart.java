/*
 * Keeps the current shopping cart, a cart id plus a total item count, in DaltaRexPrefs and adapts
 * it to the Models interface. saveCart and clearCart write straight to the preferences. Reads come
 * either as a one-off snapshot or as an Rx stream that maps each stored response to a
 * CartSnapshot. queryCart refreshes the stored cart from the network using the stored id, so a
 * cart must have been saved before it can do anything. A cookie string is held alongside it in a
 * volatile field, so a value set on one thread is visible to readers on others.
 */
package com.torletro.beautycircle.utility;

import android.text.TextUtils;

import com.torletro.beautycircle.model.network.NetworkStore;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.network.store.BaseQueryShoppingCartResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;
import com.pf.common.futures.FutureUtils;

import io.reactivex.functions.Function;
import daltarex.DaltaRexPrefs;

/**
 * Cart store backed by DaltaRexPrefs. Item.getName is the cart id and getId the total quantity.
 */
public class LiveShoppingCart implements Models {

    /** The cookies of the shop pages the user visited (the consult's web views), merged. */
    private volatile String cookieString = "";

    /**
     * Null is stored as an empty string, so getCookieString never returns null.
     */
    public void setCookieString(String cookieString) {
        this.cookieString = cookieString != null ? cookieString : "";
    }

    public String getCookieString() {
        return cookieString;
    }

    @Override
    public io.reactivex.Observable<Item> observeCart() {
        return DaltaRexPrefs.getShoppingCartObservable().map(new Function<BaseQueryShoppingCartResponse, Item>() {
            @Override
            public Item apply(BaseQueryShoppingCartResponse baseQueryShoppingCartResponse) throws Exception {
                return toCartItem(baseQueryShoppingCartResponse);
            }

            public Item toCartItem(final BaseQueryShoppingCartResponse baseQueryShoppingCartResponse) {
                // A response with an empty or null cart id becomes an empty id with quantity -1
                // rather than null, because an Rx map function may not return null;
                // ShoppingCartWidget treats the empty id as no cart.
                return !TextUtils.isEmpty(baseQueryShoppingCartResponse.cartId) ?
                        new CartSnapshot(baseQueryShoppingCartResponse.cartId, baseQueryShoppingCartResponse.totalQuantity) :
                        new CartSnapshot("", -1);
            }
        });
    }

    @Override
    public Item getCartSnapshot() {
        final BaseQueryShoppingCartResponse baseQueryShoppingCartResponse = DaltaRexPrefs.getShoppingCart();
        // Unlike observeCart, a stored response is wrapped as is, so the snapshot's id may be
        // empty; null is returned only when the preferences hand back no response.
        return baseQueryShoppingCartResponse != null ?
                new CartSnapshot(baseQueryShoppingCartResponse.cartId, baseQueryShoppingCartResponse.totalQuantity) :
                null;
    }

    @Override
    public void saveCart(final String cartId, final int totalQuantity) {
        BaseQueryShoppingCartResponse baseQueryShoppingCartResponse = new BaseQueryShoppingCartResponse();
        baseQueryShoppingCartResponse.cartId = cartId;
        baseQueryShoppingCartResponse.totalQuantity = totalQuantity;
        DaltaRexPrefs.setShoppingCart(baseQueryShoppingCartResponse);
    }

    /**
     * The cart id argument is ignored, and the single stored cart is cleared whatever id is
     * passed.
     */
    @Override
    public void clearCart(final String cartId) {
        DaltaRexPrefs.clearShoppingCart();
    }


    /**
     * Does nothing without a stored snapshot. The stored id must parse as a long, e.g. "1234"
     * becomes 1234L, while an empty or null id throws NumberFormatException, which is swallowed,
     * so no request is sent.
     */
    public void queryCart(final String locale) {
        final Item cartItem = getCartSnapshot();
        if (cartItem != null) {
            // The catch covers both the parse failure and any exception thrown while starting the
            // request, so this method never throws.
            try {
                final Long cartId = Long.parseLong(cartItem.getName());final ListenableFuture<QueryShoppingCartResponse> future =
                        NetworkStore.INSTANCE.queryShoppingCart(cartId, locale);
                // On success the full server response overwrites the stored cart; failures are
                // dropped and the old stored value stays.
                FutureUtils.attach(future, new FutureCallback<QueryShoppingCartResponse>() {
                    @Override
                    public void onSuccess(QueryShoppingCartResponse queryShoppingCartResponse) {
                        storeCart(queryShoppingCartResponse);
                    }

                    public void storeCart(final QueryShoppingCartResponse queryShoppingCartResponse) {
                        DaltaRexPrefs.setShoppingCart(queryShoppingCartResponse);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });
            } catch (Throwable tr) {
                //ignore it
            }
        }
    }

    /**
     * Fields are final, so a snapshot never reflects later saves; call getCartSnapshot again to
     * get fresh values.
     */
    private final class CartSnapshot implements Item {

        private final String cartId;
        private final int totalQuantity;

        public CartSnapshot(final String cartId, final int totalQuantity) {
            this.cartId = cartId;
            this.totalQuantity = totalQuantity;
        }

        @Override
        public String getName() {
            return cartId;
        }

        @Override
        public int getId() {
            return totalQuantity;
        }
    }
}
