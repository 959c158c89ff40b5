/*
 * Store and credit network calls exposed through a singleton. Each method waits for
 * NetworkService.ready(), reads its endpoint URL from the static NetworkService.initResponse, and
 * cancels with NOT_INITIALIZED when that URL is missing. Otherwise it builds an HttpRequest from
 * form fields and passes it through a NetTask retry stage and NetworkService.getExecutor(). A
 * final stage parses the response string with Model and completes a SettableFuture that was
 * returned to the caller at once. The product queries are async GETs with a
 * CachePolicies.TimeGapPolicy and NetworkService.CacheSetting. The cart, checkout and credit calls
 * are POSTs with retry and no such policy.
 */
package com.torletro.beautycircle.model.network;

import android.text.TextUtils;

import com.android.vending.billing.util.SkuDetails;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.iab.ChinaIapStub;
import com.torletro.uma.UMAUniqueID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.Model;
import com.renvivel.model.network.iap.credit.IAPCredit;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.renvivel.model.network.store.QueryProductResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;
import com.pf.common.PfCommon;
import com.pf.common.cache.CachePolicies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import ycl.daltarex.store.StoreApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * INSTANCE is the only constant, so all callers share one instance and no state lives in it.
 */
public enum NetworkStore implements StoreApi {
    INSTANCE;

    public ListenableFuture<AddProductResponse> addProduct(final String productId, final Long cartId) {
        // Passes null affiliateType and affiliateId, so neither form field is sent.
        return addProduct(productId, cartId, null, null);
    }

    @Override
    public ListenableFuture<AddProductResponse> addProduct(
            final String productId, final Long cartId, final String affiliateType, final String affiliateId) {
        // The future completes later, either from the final stage's run with the parsed response
        // or from its onError.
        final SettableFuture<AddProductResponse> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // Endpoint URLs come from NetworkService.initResponse; until they are loaded the task
                // is cancelled with NOT_INITIALIZED and no request is built.
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.addProduct == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.store.addProduct);
                request.addFormField("productId", productId);
                // A null cartId leaves the field out entirely rather than sending an empty value.
                if(cartId != null)
                    request.addFormField("cartId", cartId);
                if (affiliateType != null)
                    request.addFormField("affiliateType", affiliateType);
                if (affiliateId != null)
                    request.addFormField("affiliateId", affiliateId);
                // deviceId is always sent, taken from UMAUniqueID for the app context.
                request.addFormField("deviceId", UMAUniqueID.getId(PfCommon.getContext()));
                return request;
            }
        }).then(NetTask.postWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        // super.onError runs before the future is failed with the same task
                        // error.
                        super.onError(error);
                        future.setException(error);
                    }

                    @Override
                    protected Void run(String response) {
                        // The stage returns null because its output type is Void; the parsed
                        // result reaches the caller only through the future.
                        AddProductResponse result = Model.fromJson(AddProductResponse.class, response);
                        future.set(result);
                        return null;
                    }
                });
        return future;
    }

    @Deprecated
    public ListenableFuture<QueryProductResponse> queryProductsByIds(final List<String> productIds, final String language, final String currency, final String locale) {
        final SettableFuture<QueryProductResponse> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.queryProductByIds == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.store.queryProductByIds);
                for (String id : productIds)
                    request.addFormField("productId", id);
                // Null or empty language, currency and locale are left out.
                if (!TextUtils.isEmpty(language))
                    request.addFormField("language", language);
                if (!TextUtils.isEmpty(currency))
                    request.addFormField("currency", currency);
                if (!TextUtils.isEmpty(locale))
                    request.addFormField("locale", locale);

                request.setAsync(true);
                // The time gap is five minutes: 5*60*1000 = 300,000 ms. The request is then sent
                // through NetTask.getWithRetry().
                request.setSuccessHandler(new CachePolicies.TimeGapPolicy(5*60*1000));
                request.setCallback(new NetworkService.CacheSetting());
                return request;
            }
        }).then(NetTask.getWithRetry()).then(NetworkService.getExecutor())
           .then(new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String response) {
                // The body is parsed as a list of ProductDetail and wrapped in a new
                // QueryProductResponse; only its products field is set here.
                ArrayList<QueryProductResponse.ProductDetail> products = Model.listFromJson(QueryProductResponse.ProductDetail.class, response);
                QueryProductResponse res = new QueryProductResponse();
                res.products = products;
                future.set(res);
                return null;
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
                future.setException(error);
            }
        });
        return future;
    }

    @Override
    public ListenableFuture<CheckoutResponse> checkout(final Long cartId, final String currency, final String locale,
                                                       final String sourceType, final String affiliateType) {
        // Delegates with baId -1, which the six-argument overload treats as "no baId".
        return checkout(cartId, currency, locale, sourceType, affiliateType, -1);
    }

    public ListenableFuture<CheckoutResponse> checkout(final Long cartId, final String currency, final String locale,
                                                       final String sourceType, final String affiliateType, final long baId) {
        final SettableFuture<CheckoutResponse> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.checkout == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.store.checkout);
                if (cartId != null) {
                    request.addFormField("cartId", cartId);
                }
                request.addFormField("deviceId", UMAUniqueID.getId(PfCommon.getContext()));
                if (!TextUtils.isEmpty(currency)) {
                    request.addFormField("currency", currency);
                }
                if (!TextUtils.isEmpty(locale)) {
                    request.addFormField("locale", locale);
                }
                if (!TextUtils.isEmpty(sourceType)) {
                    request.addFormField("sourceType", sourceType);
                }
                if (!TextUtils.isEmpty(affiliateType)) {
                    request.addFormField("affiliateType", affiliateType);
                }
                if (baId != -1) {
                    request.addFormField("baId", baId);
                }
                return request;
            }
        }).then(NetTask.postWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {
            @Override
            protected void onError(PromisedTask.TaskError error) {
                // Any task error that reaches this stage fails the future with that same error.
                future.setException(error);
            }

            @Override
            protected Void run(String response) {
                CheckoutResponse res = Model.fromJson(CheckoutResponse.class, response);
                future.set(res);
                return null;
            }
        });
        return future;
    }

    @Override
    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(final Long cartId) {
        // The empty cookie makes the two-argument overload skip the Cookie header.
        return queryShoppingCart(cartId, "");
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(final Long cartId, final String cookie) {
        final SettableFuture<QueryShoppingCartResponse> future = SettableFuture.create();

        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.queryShoppingCart == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.store.queryShoppingCart);
                if(cartId != null)
                    request.addFormField("cartId", cartId);
                request.addFormField("deviceId", UMAUniqueID.getId(PfCommon.getContext()));
                // A non-empty cookie sets the request headers to a map holding only the Cookie
                // entry.
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    request.setHeaders(headers);
                }
                return request;
            }
        }).then(NetTask.postWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {

                    @Override
                    protected void onNetworkError(int httpCode) {
                        super.onNetworkError(httpCode);
                        future.set(null);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        future.setException(error);
                    }

                    @Override
                    protected Void run(String response) {
                        QueryShoppingCartResponse resp = Model.fromJson(QueryShoppingCartResponse.class, response);
                        future.set(resp);
                        return null;
                    }
                });

        return future;
    }

    @Override
    public ListenableFuture<IAPCredit.IAPCreditResponse> getIapCredit() {
        // Unlike the store calls, the endpoint is checked under initResponse.credit, and the
        // request posts a single type=PayType field.
        final SettableFuture<IAPCredit.IAPCreditResponse> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.types == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.credit.types);
                request.addFormField("type", "PayType");
                return request;
            }
        }).then(NetTask.postWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        future.setException(error);
                    }

                    @Override
                    protected Void run(String response) {
                        IAPCredit.IAPCreditResponse resp = Model.fromJson(IAPCredit.IAPCreditResponse.class, response);
                        // Get IAP price/title by basic information (productId)
                        if (resp != null && !CollectionUtils.isEmpty(resp.payTypes) && ChinaIapStub.getBillingHelper() != null) {
                            for (IAPCredit.PayType pt : resp.payTypes) {
                                SkuDetails sd = ChinaIapStub.getBillingHelper().a(pt.productId);
                                // A pay type for which the helper returns null gets no CoinDetail.
                                if (sd != null) {
                                    IAPCredit.CoinDetail cd = new IAPCredit.CoinDetail();
                                    cd.title = sd.b();
                                    cd.price = sd.a();
                                    // The entry is dropped when coinDetails or the productId is
                                    // null. Otherwise it is keyed by product id, so a pay type
                                    // with productId P fills coinDetails[P].
                                    if (resp.coinDetails != null && pt.productId != null)
                                        resp.coinDetails.put(pt.productId, cd);
                                }
                            }
                        }
                        // If parsing gave null, the enrichment was skipped and the future is set
                        // to null.
                        future.set(resp);
                        return null;
                    }
                });

        return future;
    }

    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductBySkus(final Iterable<String> skuIds) {
        // skuIds must not be null, since it is iterated inside the request stage. Each id becomes
        // an itemGuid field, and the account locale is always appended, even when it is empty.
        final SettableFuture<List<QueryProductBySkuResponse>> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.queryProductBySku == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                String apiUri = NetworkService.initResponse.store.queryProductBySkus;
                // Besides the null check above, this URL must be non-empty; a null or empty value
                // also cancels with NOT_INITIALIZED.
                if (TextUtils.isEmpty(apiUri)) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(apiUri);
                for (String id : skuIds)
                    request.addFormField("itemGuid", id);
                // Add locale
                request.addFormField("locale", AccountManager.getLocale());
                request.setAsync(true);
                // The time gap is one hour: 60*60*1000 = 3,600,000 ms.
                request.setSuccessHandler(new CachePolicies.TimeGapPolicy(60*60*1000));
                request.setCallback(new NetworkService.CacheSetting());
                return request;
            }
        }).then(NetTask.getWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        future.setException(error);
                    }

                    @Override
                    protected Void run(String response) {
                        // The body is parsed as a list of QueryProductBySkuResponse and handed to
                        // the future as is.
                        ArrayList<QueryProductBySkuResponse> result = Model.listFromJson(
                                QueryProductBySkuResponse.class, response);
                        future.set(result);
                        return null;
                    }
                });

        return future;
    }

    public ListenableFuture<List<QueryProductByLookResponse>> queryProductByLooks(final Iterable<String> lookIds) {
        // Sends one lookGuid field per look id plus the locale, with the same one-hour gap as
        // queryProductBySkus. The URL here is only checked for null, not for emptiness.
        final SettableFuture<List<QueryProductByLookResponse>> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.queryProductByLooks == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                String apiUri = NetworkService.initResponse.store.queryProductByLooks;
                HttpRequest request = new HttpRequest(apiUri);
                for (String id : lookIds)
                    request.addFormField("lookGuid", id);
                // Add locale
                request.addFormField("locale", AccountManager.getLocale());
                request.setAsync(true);
                request.setSuccessHandler(new CachePolicies.TimeGapPolicy(60*60*1000));
                request.setCallback(new NetworkService.CacheSetting());
                return request;
            }
        }).then(NetTask.getWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        future.setException(error);
                    }

                    @Override
                    protected Void run(String response) {
                        // The body is parsed as a list of QueryProductByLookResponse, without
                        // further processing.
                        ArrayList<QueryProductByLookResponse> result = Model.listFromJson(
                                QueryProductByLookResponse.class, response);
                        future.set(result);
                        return null;
                    }
                });

        return future;
    }

    @Override
    public ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(final List<String> productIds) {
        // Sends one productId field per entry to the queryProductByIds endpoint and parses the
        // body as QueryProductByLookResponse items. productIds must not be null.
        final SettableFuture<List<QueryProductByLookResponse>> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.store == null || NetworkService.initResponse.store.queryProductByIds == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.store.queryProductByIds);
                for (String id : productIds) {
                    request.addFormField("productId", id);
                }
                // The locale field is skipped when AccountManager.getLocale() returns null or
                // empty.
                if (!TextUtils.isEmpty(AccountManager.getLocale()))
                    request.addFormField("locale", AccountManager.getLocale());

                request.setAsync(true);
                // Uses the same five-minute gap (300,000 ms) as queryProductsByIds.
                request.setSuccessHandler(new CachePolicies.TimeGapPolicy(5*60*1000));
                request.setCallback(new NetworkService.CacheSetting());

                return request;
            }
        }).then(NetTask.getWithRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String response) {
                        ArrayList<QueryProductByLookResponse> products = Model.listFromJson(QueryProductByLookResponse.class, response);
                        future.set(products);
                        return null;
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        future.setException(error);
                    }
                });
        return future;
    }
}
