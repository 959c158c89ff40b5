/*
 * Binds a shopping cart icon and an optional count badge to the stored cart, and turns clicks on
 * the icon into a checkout. The builder collects the activity, views, callback and analytics
 * values. Construction reads a cart snapshot, paints the badge, subscribes to cart changes on the
 * main thread and installs the click handler. Views and the activity are held weakly, so the
 * widget shows nothing once they are gone. Adding a product sends the current cart id to the
 * server and saves the returned cart. Checkout asks the server for a target URL, which goes to the
 * callback or opens in the web shop screen. Because the constructor subscribes, call
 * unsubscribeCartChanges when done.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PfWebShopActivity;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.analytics.SessionInfo;
import com.pf.common.PfCommon;
import com.pf.common.futures.FutureUtils;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ShoppingCartWidget {

    /**
     * Affiliate values sent with addProduct; the builder keeps only the string value, not the
     * enum.
     */
    public enum AffiliateType {
        ONE_ON_ONE_DURING_CALL("1to1_during_call"),
        ONE_ON_ONE_RECENT_CALL("1to1_recent_call");

        final String affiliateType;

        AffiliateType(final String affiliateType) {
            this.affiliateType = affiliateType;
        }

        public String getValue() {
            return affiliateType;
        }
    }

    /**
     * Source values sent with checkout; UNDEFINE sends an empty string.
     */
    public enum SourceType {
        SHOPCART_CAM("shopcart_cam"),
        SHOPCART_DISCOVER("shopcart_discover"),
        SHOPCART_POST("shopcart_post"),
        UNDEFINE("");

        final String sourceType;

        public String getValue() {
            return sourceType;
        }

        SourceType(final String sourceType) {
            this.sourceType = sourceType;
        }
    }

    private static final String TAG = "ShoppingCartWidget";
    /**
     * Weak references keep the widget from holding the activity and views alive, so every use
     * calls get again and must handle null.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<View> viewRef;
    private final WeakReference<TextView> countViewRef;
    private final View.OnClickListener clickListener;
    private final LiveShoppingCart cartStore;
    private final String sourceType;
    private final String shoppingCartTag;

    /**
     * Latest cart from the store, or null when the stream reports no cart id; getCartId and
     * checkout read it.
     */
    private Models.Item cartInfo;
    /**
     * Starts already disposed, so calling unsubscribeCartChanges before any subscription does
     * nothing.
     */
    private Disposable cartSubscription = Disposables.disposed();
    /**
     * Stays -1 until setLiveId is called and is sent as is with checkout.
     */
    private long liveId = -1L;

    /**
     * Sets drop duplicate ids; buildProductsRequest merges this set with selectedProductIds into
     * one cart set.
     */
    private final Collection<String> productIds = new HashSet<>();

    private final Collection<String> selectedProductIds = new HashSet<>();

    private final String affiliateType;

    public LiveShoppingCart getCartStore() {
        return cartStore;
    }

    public Long getCartId() {
        try {
            // A null cartInfo throws NullPointerException and a non-numeric id throws
            // NumberFormatException, and both become null, e.g. "5678" gives 5678L and "" gives
            // null.
            return Long.valueOf(cartInfo.getName());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public DoNetworkCall.Products buildProductsRequest() {
        final DoNetworkCall.Products products = new DoNetworkCall.Products();
        // A new set, so an id present in both collections appears once and the request does not
        // share the widget's sets; the like set is always empty.
        Set<String> productSet = new HashSet<>();
        productSet.addAll(productIds);
        productSet.addAll(selectedProductIds);
        products.setCart(productSet);
        products.setLike(Collections.<String>emptySet());
        return products;
    }

    public void addSelectedProduct(final String productId) {
        selectedProductIds.add(productId);
    }

    public void addProductId(final String productId) {
        productIds.add(productId);
    }

    public boolean hasNoProducts() {
        return productIds.isEmpty() && selectedProductIds.isEmpty();
    }

    public boolean hasNoSelectedProducts() {
        return selectedProductIds.isEmpty();
    }

    public static final class Builder {
        private Activity activity;
        private View shoppingCartHolder;
        private TextView countView;
        private FutureCallback<String> callback;
        private View.OnClickListener clickListener;
        private String sourceType;
        private String affiliateType;
        private String tag;

        public Builder(final Activity activity, final View shoppingCartHolder) {
            // Only the activity and holder view are required; the other fields stay null if unset,
            // and a null sourceType or affiliateType is then sent to the server as null.
            this.activity = Preconditions2.checkNotNull(activity, "activity should not be null");
            this.shoppingCartHolder = Preconditions2.checkNotNull(shoppingCartHolder, "shoppingCartHolder should not be null");
        }

        public Builder setCountView(final TextView countView) {
            this.countView = countView;
            return this;
        }

        /*
         * Use the callback to handle the redirect event in the APP
         * Implement the onSuccess callback to receive the redirect url
         * If the callback is not set, the system will launch the ShopCheckoutActivity to handle the redirect url
         */
        public Builder setCallback(final FutureCallback<String> callback) {
            this.callback = callback;
            return this;
        }

        public Builder setClickListener(final View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Builder setSourceType(SourceType sourceType) {
            // Stores the enum's string value, so passing null throws NullPointerException.
            this.sourceType = sourceType.getValue();
            return this;
        }

        public Builder setAffiliateType(AffiliateType affiliateType) {
            this.affiliateType = affiliateType.getValue();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }
    }

    /**
     * Each widget creates its own LiveShoppingCart, but every instance reads and writes the same
     * static DaltaRexPrefs cart.
     */
    private ShoppingCartWidget(final Builder builder) {
        this.activityRef = new WeakReference<>(builder.activity);
        this.viewRef = new WeakReference<>(builder.shoppingCartHolder);
        this.countViewRef = new WeakReference<>(builder.countView);
        this.clickListener = builder.clickListener;
        this.sourceType = builder.sourceType;
        this.shoppingCartTag = builder.tag;
        this.affiliateType = builder.affiliateType;
        this.cartStore = new LiveShoppingCart();
        // Must run last, because it reads cartStore and the view and listener fields assigned
        // above.
        bindClickListener(builder.callback);
    }

    public void addProduct(final String productId) {
        // The cart id is null when no cart is stored or its id is not numeric, and it is passed to
        // the server that way.
        final Long cartId = getCartId();
        FutureCallback<AddProductResponse> futureCallback = new FutureCallback<AddProductResponse>() {
            @Override
            public void onSuccess(AddProductResponse addProductResponse) {
                handleAddProduct(addProductResponse);
            }

            public void handleAddProduct(final AddProductResponse addProductResponse) {
                Log.e(TAG, "addProduct onSuccess, AddProductResponse=" + addProductResponse);
                // Stops on a null response or when the activity no longer passes HangupFilters, so
                // in those cases nothing is saved either.
                if(addProductResponse == null || !HangupFilters.forActivity(activityRef.get()).pass()) return;

                // toast message
                Toasts.showCustomView(activityRef.get(), R.layout.add_to_cart);
                // Update live shopping cart
                updateCartItem(addProductResponse.cartId, addProductResponse.totalQuantity);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "addProduct onFailure", throwable);
            }
        };
        FutureUtils.attach(NetworkStore.INSTANCE.addProduct(productId, cartId, affiliateType, shoppingCartTag), futureCallback);
    }

    /**
     * Writes through to the shared store only; the badge is not repainted here and changes only
     * when the cart stream emits.
     */
    public void updateCartItem(String cartId, int itemCount) {
        cartStore.saveCart(cartId, itemCount);
    }

    public void subscribeCartChanges() {
        // Overwrites cartSubscription, so unsubscribeCartChanges disposes only the most recent
        // subscription.
        cartSubscription = cartStore.observeCart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Models.Item>() {
                           @Override
                           public void accept(final Models.Item item) throws Exception {
                               updateCartInfo(item);
                           }

                           public void updateCartInfo(final Models.Item item) {
                               // An empty cart id, which observeCart emits for a response without
                               // one, clears cartInfo, so getCartId returns null and the badge
                               // hides.
                               cartInfo = TextUtils.isEmpty(item.getName()) ? null : item;
                               updateBadge(cartInfo);
                           }
                       },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Exception {
                                handleError(throwable);
                            }

                            public void handleError(final Throwable e) throws Exception {
                                Log.e(TAG, " Error ", e);
                            }
                        }
                );
    }

    public void unsubscribeCartChanges() {
        cartSubscription.dispose();
    }

    private void bindClickListener(final FutureCallback<String> callback) {
        // Seeds cartInfo and the badge synchronously before the stream emits; unlike the stream
        // path, this snapshot is kept even if its id is empty.
        cartInfo = cartStore.getCartSnapshot();
        updateBadge(cartInfo);
        // Keep cart information updated
        subscribeCartChanges();

        // If the holder view is already gone nothing is bound; otherwise the caller's click
        // listener runs before checkout on every click.
        if (viewRef.get() != null) {
            viewRef.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (clickListener != null) clickListener.onClick(view);
                    checkout(callback);
                }
            });
        }
    }

    public ListenableFuture<Void> checkout(final FutureCallback<String> callback) {
        // Only logged: checkout still proceeds and sends a null cart id.
        if (cartInfo == null) {
            Log.d(TAG, "shopping cart is null");
        }
        final UserInfo userInfo = AccountManager.getUserInfo();
        String locale;
        // The locale comes from the user profile region, then the account region, then the device
        // default tag, each used only when the one before it is empty.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.region)) {
            locale = userInfo.region;
        } else {
            locale = AccountManager.getAccountRegion();
        }
        if (TextUtils.isEmpty(locale)) {
            locale = Locales.getDefaultLocaleTag();
        }
        final Long cartId = getCartId();

        Log.d(TAG, " checkout product with shopping cart id " + cartId + " locale " + locale);

        // Completed by the network callback: set to null on success, and failed on a null response
        // or a network error.
        final SettableFuture<Void> future = SettableFuture.create();
        FutureCallback<CheckoutResponse> futureCallback = new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse checkoutResponse) {
                handleCheckout(checkoutResponse);
            }

            public void handleCheckout(CheckoutResponse checkoutResponse) {
                if (checkoutResponse != null) {
                    // Appends the session's initial source and id as form fields to the target URL
                    // before the URL is handed on.
                    final HttpRequest request = new HttpRequest(checkoutResponse.targetUrl);
                    request.addFormField("initial_source", SessionInfo.getInitialSource());
                    request.addFormField("initial_id", SessionInfo.getInitialId());

                    // A caller-supplied callback receives the URL; otherwise, if the activity
                    // still exists, the web shop screen opens with browser mode 1 and live id 0.
                    if (callback != null) {
                        callback.onSuccess(request.buildUrl());
                    } else{
                        final Activity activity = activityRef.get();
                        if (activity != null) {
                            startCheckoutActivity(activity,
                                    request.buildUrl(),
                                    1,
                                    Long.valueOf(0),
                                    PfCommon.getContext().getString(R.string.ycs_shopping_cart_title));
                        }
                    }
                    future.set(null);
                } else {
                    // A null response counts as a failure, so both the callback and the returned
                    // future see an error.
                    final Throwable e = new Throwable("checkout product return null abort shopping");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    Log.d(TAG, "", e);
                    future.setException(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(throwable);
                }
                // Task errors log only their numeric code, while other throwables are logged with
                // their stack trace.
                if (throwable instanceof PromisedTask.TaskError) {
                    int errorCode = ((PromisedTask.TaskError) throwable).errorCode;
                    Log.d(TAG, " checkout TaskError " + errorCode);
                } else {
                    Log.d(TAG, " checkout error ", throwable);
                }
                future.setException(throwable);
            }
        };

        // Sends the cart id, locale, source type and liveId (-1 unless set), with null and an
        // empty string as the second and fifth arguments.
        FutureUtils.attach(NetworkStore.INSTANCE.checkout(cartId, null, locale, sourceType, "",liveId), futureCallback);
        return future;
    }

    /**
     * Static, so it works without a widget: it packs the URL, browser mode, live id and title as
     * extras and starts PfWebShopActivity from the given context.
     */
    public static void startCheckoutActivity(Context activityRef, String redirectUrl, int browserMode, Long liveId, String title) {
        Intent intent = new Intent();
        intent.setClass(activityRef, PfWebShopActivity.class);
        intent.putExtra("RedirectUrl", redirectUrl);
        intent.putExtra("BrowserMode", browserMode);
        intent.putExtra("LiveId", liveId);
        intent.putExtra("Title", title);
        activityRef.startActivity(intent);
    }

    private void updateBadge(final Models.Item item) {
        if(countViewRef.get() == null) return;
        // A null item or quantity 0 gives empty text; e.g. quantity 3 shows "3".
        final String cartDisplayTxt = item != null && item.getId() != 0 ? String.valueOf(item.getId()) : "";
        countViewRef.get().setText(cartDisplayTxt);
        // The badge is visible only with a nonzero count and a holder view that is itself visible;
        // otherwise it is GONE, so a hidden cart icon never shows a badge.
        countViewRef.get().setVisibility(item != null && item.getId() != 0 && viewRef.get() !=null && viewRef.get().getVisibility() == View.VISIBLE?View.VISIBLE: View.GONE);
    }

    /**
     * Call before checkout to send this live id instead of -1.
     */
    public void setLiveId(long liveId) {
        this.liveId = liveId;
    }
}
