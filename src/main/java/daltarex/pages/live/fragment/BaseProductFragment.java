/*
 * Base for product panels that holds two host callbacks while attached: the live-action callback
 * and a StoreApi for store calls. onAttach uses the host context for each one the host implements
 * and a default for the other, and onDetach nulls both. The default StoreApi answers every call
 * with an already-failed future carrying UnsupportedOperationException, so callers get an
 * onFailure instead of a null future. Util adds a product lookup by id and a parser from a string
 * to a source type.
 */
package daltarex.pages.live.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.network.iap.credit.IAPCredit;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;

import java.util.List;

import ycl.daltarex.store.StoreApi;

public class BaseProductFragment extends Fragment {

    /**
     * Package-visible default. Each of its five methods returns Futures.immediateFailedFuture, so
     * a FutureCallback attached to any result runs onFailure right away.
     */
    static final StoreApi defaultProductListener = new StoreApi() {
        @Override
        public ListenableFuture<AddProductResponse> addProduct(String lookCompositeId, Long itemId, String ssoId, String cartId) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException("Not implemented"));
        }

        @Override
        public ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(List<String> lookCompositeId) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException("Not implemented"));
        }

        @Override
        public ListenableFuture<CheckoutResponse> checkout(Long lookCompositeId, String productId, String variantId, String quantity, String ssoId) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException("Not implemented"));
        }

        @Override
        public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long ssoId) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException("Not implemented"));
        }

        @Override
        public ListenableFuture<IAPCredit.IAPCreditResponse> getIapCredit() {
            return Futures.immediateFailedFuture(new UnsupportedOperationException("Not implemented"));
        }
    };
    /**
     * Set in onAttach to the host or AudienceFragment.defaultActionCallback; null only outside
     * attach.
     */
    protected AudienceFragment.LiveActionCallback audienceListener;
    protected StoreApi productListener;


    public BaseProductFragment() {
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AudienceFragment.LiveActionCallback) {
            audienceListener = (AudienceFragment.LiveActionCallback) context;
        } else {
            audienceListener = AudienceFragment.defaultActionCallback;
        }
        if (context instanceof StoreApi) {
            productListener = (StoreApi) context;
        } else {
            productListener = defaultProductListener;
        }
    }

    public void onDetach() {
        super.onDetach();
        audienceListener = null;
        productListener = null;
    }

    public static class Util {

        /**
         * Linear scan that returns the first response whose productId equals the argument. It
         * returns null for a null or empty list or when nothing matches. Responses with a null
         * productId are skipped, and a null productId argument never matches because equals(null)
         * is false.
         */
        public static QueryProductByLookResponse findProduct(final List<QueryProductByLookResponse> lookResponses, final String productId) {
            if (lookResponses == null || lookResponses.isEmpty()) {
                return null;
            }
            for (final QueryProductByLookResponse response : lookResponses) {
                if (response.productId != null && response.productId.equals(productId)) {
                    return response;
                }
            }
            return null;
        }

        /**
         * fromValue returns UNKNOWN for null or empty input and for any string other than "SBN";
         * for example "sbn" also gives UNKNOWN, because the match is case-sensitive.
         */
        public static enum SourceType {
            SBN("SBN"),
            UNKNOWN("");

            private final String value;

            private SourceType(String value) {
                this.value = value;
            }

            public static SourceType fromValue(String value) {
                if (!TextUtils.isEmpty(value)) {
                    for (SourceType type : SourceType.values()) {
                        if (type.value.equals(value)) {
                            return type;
                        }
                    }
                }
                return SourceType.UNKNOWN;
            }
        }
    }

    public interface OnProductClickListener {
        void onProductSelected(QueryProductByLookResponse product);

        void onProductActionClick(final View itemView, final QueryProductByLookResponse product, final ActionType action);

        /**
         * Each action carries a private string value: POST holds "SBN" and BUY_NOW holds the empty
         * string.
         */
        enum ActionType {
            POST("SBN"),
            BUY_NOW("");

            private final String value;

            private ActionType(String value) {
                this.value = value;
            }
        }
    }

}
