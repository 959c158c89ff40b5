/*
 * Describes the store operations used by the app, each returning a Guava ListenableFuture that
 * completes with the service response. They cover querying a user's shopping cart, checking out a
 * cart with delivery details, adding a product in a given size and color, looking up products for
 * a list of look ids, and reading in-app purchase credit.
 */
package ycl.daltarex.store;

import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.network.iap.credit.IAPCredit;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;

import java.util.List;

public interface StoreApi {

    ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long userId);

    ListenableFuture<CheckoutResponse> checkout(Long shoppingCartId, String salesNum,
                                                       String address, String phoneNumber,
                                                       String recipient);

    ListenableFuture<AddProductResponse> addProduct(String productId, Long userId, String size, String color);

    ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(List<String> lookIds);

    ListenableFuture<IAPCredit.IAPCreditResponse> getIapCredit();

}
