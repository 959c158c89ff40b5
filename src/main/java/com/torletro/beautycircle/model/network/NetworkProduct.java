/*
 * Wraps the product endpoints of the server in chains of asynchronous tasks, one static method per
 * call. Each chain waits on NetworkService.ready(), then builds an HttpRequest from an endpoint
 * URL read from the static NetworkService.initResponse.product. It sends the request through a
 * NetTask step, hands off to NetworkService.getExecutor(), and turns the response string into a
 * model object or null. Write calls use NetTask.postNoRetry() and read calls use
 * NetTask.getWithRetry(). CachedSkuList lets a SKU list page be stored as a Cache record under a
 * key built from its query arguments and the current account key.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.ProductFeature;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;

public class NetworkProduct {
    /**
     * Counts sent back after a rating update, filled by Model.fromJson from the response body; the
     * fields are boxed Long, so they can hold null.
     */
    static public class UpdateRatingResult extends Model {
        public Long ratingCount;
        public Long reviewerCount;
    }

    /**
     * Posts the SKU id, an optional post id, the new rating and the current account token, then
     * parses the reply into UpdateRatingResult. It sends with postNoRetry, unlike the read methods
     * further down, which use getWithRetry.
     */
    static public PromisedTask<?, ?,NetworkProduct.UpdateRatingResult> updateRating(
            final long skuId,
            final Long postId,
            final int rating) {


        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        // Each level of initResponse is checked because the endpoint URLs only
                        // exist once the init response has been stored. If any level is missing,
                        // the step reports NOT_INITIALIZED through fail and returns null instead
                        // of building a request. Every method in this class repeats this guard for
                        // its own endpoint field.
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.updateRating == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.updateRating);
                        request.addFormField("bcSkuId", skuId);
                        request.addFormField("postId", postId);
                        request.addFormField("curRating", rating);
                        // The token is read when this task runs after ready() completes, not when
                        // updateRating is called, so a login change in between is picked up.
                        request.addFormField("token", AccountManager.getAccountToken());
                        return request;
                    }
                })
                .then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkProduct.UpdateRatingResult>() {
                    @Override
                    protected NetworkProduct.UpdateRatingResult run(String result) {
                        // Parses the raw response string; the NetTask and executor steps before
                        // this one supply it as a String.
                        return Model.fromJson(NetworkProduct.UpdateRatingResult.class, result);
                    }
                });
    }

    /**
     * Posts only the SKU id, with no account token, and yields no data: the last step drops the
     * response body and returns null, so callers learn only whether the chain succeeded.
     */
    static public PromisedTask<?, ?, Void> trySku(final long skuId) {
        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.trySku == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.trySku);
                        request.addFormField("bcSkuId", skuId);
                        return request;
                    }
                })
                .then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String result) {
                        return null;
                    }
                });
    }

    /**
     * Unlike updateRating, the token here comes from the caller instead of AccountManager. The
     * comment id and reason are posted as they are, and the response body is dropped in the same
     * way as in trySku.
     */
    static public PromisedTask<?, ?, Void> reportComment(final String token, final long commentId, final String reason) {
        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.reportProdComment == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.reportProdComment);
                        request.addFormField("token", token);
                        request.addFormField("commentId", commentId);
                        request.addFormField("reason", reason);
                        return request;
                    }
                })
                .then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String result) {
                        return null;
                    }
                });
    }

    /**
     * Reply of getSkuInfo; the SKU details sit under the results key of the JSON.
     */
    static public class GetSkuInfoResult extends Model {
        public Sku.SkuInfo results;
    }

    /**
     * A page of Sku objects parsed by the PageResult constructor, carrying the key it should be
     * cached under, so it can be turned into a Cache record through Cache.Cacheable.
     */
    static public class CachedSkuList extends NetworkCommon.PageResult<Sku> implements Cache.Cacheable {
        private String cacheKey;

        /**
         * Leaves cacheKey null, so getCacheId and the id written by toCache are null for an object
         * built this way.
         */
        public CachedSkuList() {
        }

        /**
         * The superclass parses json into a page of Sku; the key is kept as given and not checked
         * against the json.
         */
        public CachedSkuList(final String json, final String cacheKey) {
            super(Sku.class, json);
            this.cacheKey = cacheKey;
        }

        @Override
        public String getCacheId() {
            return cacheKey;
        }

        /**
         * Builds a fresh Cache record on each call. lastModified is set to the current time, type
         * is this class's name, and data holds only the results list serialized as a JSON array.
         */
        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheId();
            cache.lastModified = new Date();
            cache.type = CachedSkuList.class.getName();
            cache.data = Model.listToJsonArray(results).toString();
            return cache;
        }

        // Builds the cache id for a SKU list query.
        static public String buildCacheKey(final String brandName,
                                           final String typeName,
                                           final String categoryName,
                                           final String orderType,
                                           final Integer offset,
                                           final Integer limit) {
            // Plain concatenation turns a null argument into the text "null". For example, brand
            // "A", type "Lip", category null, order "top", offset 0 and limit 20 give
            // "ListSkuTypeResult_A_Lip_null_top_0_20" followed directly by the account key, with
            // no separator. Different accounts therefore get different keys for the same query.
            return "ListSkuTypeResult_" + brandName + "_" + typeName + "_" + categoryName + "_" + orderType + "_" + offset + "_" + limit + AccountManager.getAccountKey();
        }
    }

    /**
     * Reply of getSkuTypes, parsed as a list of Sku.Type under the results key.
     */
    static public class ListSkuTypeResult extends Model {
        public ArrayList<Sku.Type> results;
    }

    /**
     * Reads one page of SKU ids with a retrying GET; offset and limit are boxed, so callers may
     * pass null and the value goes to addFormField unchanged.
     */
    static public PromisedTask<?, ?, NetworkCommon.PageResult<Sku.SkuId>>
            getAllSkuIds(final Integer offset,
                         final Integer limit) {

        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.listAllSkuId == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.listAllSkuId);
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Sku.SkuId>>() {
                    @Override
                    protected NetworkCommon.PageResult<Sku.SkuId> run(String result) {
                        // The PageResult constructor does the parsing, given the element class
                        // Sku.SkuId and the raw response.
                        return new NetworkCommon.PageResult<Sku.SkuId>(Sku.SkuId.class, result);
                    }
                });
    }

    /**
     * Reads one page of product features for the given user id with a retrying GET. No account
     * token is sent.
     */
    static public PromisedTask<?, ?, NetworkCommon.PageResult<ProductFeature>>
            getProductFeaturesByUser(final long userId,
                            final int offset,
                            final int limit) {

        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.listProductFeatureByUser == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.listProductFeatureByUser);
                        request.addFormField("userId", userId);
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<ProductFeature>>() {
                    @Override
                    protected NetworkCommon.PageResult<ProductFeature> run(String result) {
                        return new NetworkCommon.PageResult<ProductFeature>(ProductFeature.class, result);
                    }
                });
    }

    /**
     * Reads the SKU types for one brand name with a retrying GET and parses them into
     * ListSkuTypeResult.
     */
    static public PromisedTask<?, ?, ListSkuTypeResult> getSkuTypes(final String brandName) {

        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.listSkuType == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.listSkuType);
                        request.addFormField("brandName", brandName);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkProduct.ListSkuTypeResult>() {
                    @Override
                    protected ListSkuTypeResult run(String result) {
                        return Model.fromJson(ListSkuTypeResult.class, result);
                    }
                });
    }

    /**
     * Reads one page of SKUs filtered by brand, type, category and order, and wraps it in a
     * CachedSkuList. Its key comes from the same six arguments, so code that later calls
     * buildCacheKey with equal arguments under the same account gets the same key.
     */
    static public PromisedTask<?, ?, CachedSkuList> getSkuList(
            final String brandName,
            final String typeName,
            final String categoryName,
            final String orderType,
            final Integer offset,
            final Integer limit) {

        // The fully qualified name refers to the same NetworkService class in this package that
        // the other methods use by its short name.
        return com.torletro.beautycircle.model.network.NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.listSku == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.listSku);
                        request.addFormField("brandName", brandName);
                        request.addFormField("typeName", typeName);
                        request.addFormField("categoryName", categoryName);
                        request.addFormField("orderType", orderType);
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(com.torletro.beautycircle.model.network.NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkProduct.CachedSkuList>() {
                    @Override
                    protected CachedSkuList run(String result) {
                        // The key is built only after the response arrives, so
                        // AccountManager.getAccountKey is read at that moment. If the account
                        // changes while the request is in flight, the key reflects the new
                        // account.
                        final String cacheKey = CachedSkuList.buildCacheKey(brandName, typeName, categoryName,
                                orderType, offset, limit);
                        return new CachedSkuList(result, cacheKey);
                    }
                });
    }

    /**
     * Reads details of one SKU with a retrying GET. curUserId is boxed and may be null; it is
     * passed to addFormField as it is.
     */
    static public PromisedTask<?, ?, GetSkuInfoResult> getSkuInfo(final long skuId, final Long curUserId) {
        return NetworkService
                .ready()
                .then(new PromisedTask<NetworkService, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkService result) {
                        if (NetworkService.initResponse == null || NetworkService.initResponse.product == null || NetworkService.initResponse.product.getSkuInfo == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(NetworkService.initResponse.product.getSkuInfo);
                        request.addFormField("bcSkuId", skuId);
                        request.addFormField("curUserId", curUserId);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkProduct.GetSkuInfoResult>() {
                    @Override
                    protected GetSkuInfoResult run(String result) {
                        // Parses the response into GetSkuInfoResult, whose results field holds the
                        // SKU details.
                        return Model.fromJson(GetSkuInfoResult.class, result);
                    }
                });
    }
}
