/*
 * Builds and sends the requests of a credit system: credit balance, redemption logs, coupon
 * claims, coin groups, coupon details and activity logs. Each request is returned as an
 * asynchronous PromisedTask chain. Every public method except queryPointSystem starts from
 * NetworkService.ready() and reads its endpoint URL from the shared static
 * NetworkService.initResponse.credit. It then fills form fields, posts once with
 * NetTask.postNoRetry() and switches to NetworkService.getExecutor(). Except in claimCoupon, it
 * finally parses the JSON reply into a Model type. The class keeps no state of its own, and
 * queryPointSystem builds its URL from the server list instead.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.Credit;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public class NetworkCredit {
    /**
     * Reply model for queryPointSystem, filled by Model.fromJson. Because credit is an Integer
     * rather than an int, it can hold null.
     */
    public static class PointSystem extends Model {
        public Integer credit;
    }

    /**
     * Fetches credit for the given type, userId and token from the credit.types endpoint and
     * parses the reply as Credit.CreditResponse. The three arguments are sent as form fields as
     * given, with no checks.
     */
    public static PromisedTask<?, ?, Credit.CreditResponse> queryCredit(final String type, final Long userId, final String token) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) {
                // Each link of the path is checked because the init response, its credit section
                // or the endpoint URL may be missing. Any gap fails the task with NOT_INITIALIZED
                // rather than throwing a NullPointerException. The null return only satisfies the
                // method's return type.
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.types == null ) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }

                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.types);
                req.addFormField("type",    type);
                req.addFormField("userId",  userId);
                req.addFormField("token",   token);

                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, Credit.CreditResponse>() {
            @Override
            protected Credit.CreditResponse run(String result) {
                // The executor step hands this task the raw reply body. It is parsed without the
                // null check that queryPointSystem makes.
                return Model.fromJson(Credit.CreditResponse.class, result);
            }
        });
    }

    /**
     * Queries redemption logs from the listRedLog endpoint. The signature is supplied by the
     * caller and sent as is, next to the token and the long timestamp.
     */
    public static PromisedTask<?, ?, Credit.RedeemLogResponse> queryRedeemLog(final String token, final long timeStamp, final String signature) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.listRedLog == null ) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }

                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.listRedLog);
                req.addFormField("token",      token);
                req.addFormField("timeStamp",  timeStamp);
                req.addFormField("signature",  signature);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, Credit.RedeemLogResponse>() {
            @Override
            protected Credit.RedeemLogResponse run(String result) {
                return Model.fromJson(Credit.RedeemLogResponse.class, result);
            }
        });
    }

    /**
     * Paged variant of queryRedeemLog. It uses the same listRedLog endpoint and checks, adds limit
     * and next, and parses the reply as CreditEx.ListRedeemLogResponse instead of
     * Credit.RedeemLogResponse.
     */
    public static PromisedTask<?, ?, CreditEx.ListRedeemLogResponse> listRedeemLogs(final String token, final long timeStamp, final String signature, final int limit, final String next) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.listRedLog == null ) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }

                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.listRedLog);
                req.addFormField("token",      token);
                req.addFormField("timeStamp",  timeStamp);
                req.addFormField("signature",  signature);
                req.addFormField("limit",      limit);
                // next is passed through unchanged, so the caller decides what to send for the
                // first page.
                req.addFormField("next",       next);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, CreditEx.ListRedeemLogResponse>() {
            @Override
            protected CreditEx.ListRedeemLogResponse run(String result) {
                return Model.fromJson(CreditEx.ListRedeemLogResponse.class, result);
            }
        });
    }

    /**
     * Claims a coupon through claimRedLog, the same URL that claimRedeemLog posts to, but with
     * groupId and couponId fields. There is no parsing step, so the caller receives the raw
     * response string.
     */
    public static PromisedTask<?, ?, String> claimCoupon(final String token, final long couponId, final long groupId, final long timeStamp, final String signature) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) throws TaskError {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.claimRedLog == null ) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }

                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.claimRedLog);
                req.addFormField("token",      token);
                req.addFormField("groupId",    groupId);
                req.addFormField("couponId",   couponId);
                req.addFormField("timeStamp",  timeStamp);
                req.addFormField("signature",  signature);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor());
    }

    /**
     * Claims one redemption log. Unlike the other methods, it computes its own signature, so
     * callers pass a user id instead of a signature.
     */
    public static PromisedTask<?, ?, Credit.RedeemLog> claimRedeemLog(final String token, final String logId, final long timeStamp, final long userId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.claimRedLog == null ) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }

                // The signature is computed only after the init check has passed. The same
                // timeStamp value goes into both the signature and the form field. userId is used
                // only in the signature and is never sent as a field.
                String signature = SocialActions.signLogUser(logId, timeStamp, userId);

                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.claimRedLog);
                req.addFormField("token",      token);
                req.addFormField("logId",      logId);
                req.addFormField("timeStamp",  timeStamp);
                req.addFormField("signature",  signature);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, Credit.RedeemLog>() {
            @Override
            protected Credit.RedeemLog run(String result) {
                return Model.fromJson(Credit.RedeemLog.class, result);
            }
        });
    }

    /**
     * Fetches the point-system reply for the account's locale. It does not wait on
     * NetworkService.ready(): the URL is built and the post started on the calling thread. It
     * therefore runs without initResponse, which only decides the apiVersion field.
     */
    public static PromisedTask<?, ?, PointSystem> queryPointSystem() {
        // The locale is read here and read again by a separate call for the locale form field
        // below.
        String serviceUrl = NetworkService.ServerList.getUrl(AccountManager.getLocale());
        // Drops everything from the last slash of the server-list URL, then appends the fixed
        // credit path. A URL shaped like a/b/c becomes a/b/v6.3/credit/check-credit.action?. A URL
        // with no slash makes lastIndexOf return -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        serviceUrl = serviceUrl.substring(0, serviceUrl.lastIndexOf("/"));
        serviceUrl = serviceUrl + "/v6.3/credit/check-credit.action?";
        HttpRequest req = new HttpRequest(serviceUrl);
        // This is called before NetworkService.initResponse is read, so the apiVersion choice below sees
        // whatever create() has set by the time it returns.
        Key.Init.create();
        String augmentedApiVersion;
        // While initResponse is still null, the field carries the four-letter text "null", not an
        // absent value. Otherwise it carries 7.7.
        if (NetworkService.initResponse == null) {
            augmentedApiVersion = "null";
        } else {
            // API version reported once the init response is available
            augmentedApiVersion = "7.7";
        }
        req.addFormField("apiVersion", augmentedApiVersion);
        req.addFormField("locale", AccountManager.getLocale());
        // The request is executed at once rather than chained after ready(). The reply still moves
        // to NetworkService.getExecutor() before it is parsed.
        return NetTask.postNoRetry().execute(req).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, PointSystem>() {
            @Override
            protected PointSystem run(String result) {
                // A null body yields a null PointSystem instead of reaching Model.fromJson, so
                // callers must handle a null result.
                if (result != null) {
                    return Model.fromJson(PointSystem.class, result);
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Lists coin groups of one type for a locale from the listCoinGroup endpoint. It pages by
     * offset and limit, unlike the next-cursor paging of listRedeemLogs and listActivityLogs.
     */
    public static PromisedTask<?, ?, CreditEx.ListCoinGroupResponse> listCoinGroups(final String type, final String locale, final Integer offset, final Integer limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) throws TaskError {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.listCoinGroup == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.listCoinGroup);
                req.addFormField("type", type);
                req.addFormField("locale", locale);
                // offset and limit are boxed Integers and are handed to addFormField as they are,
                // including null.
                req.addFormField("offset", offset);
                req.addFormField("limit", limit);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, CreditEx.ListCoinGroupResponse>() {
            @Override
            protected CreditEx.ListCoinGroupResponse run(String result) throws TaskError {
                return Model.fromJson(CreditEx.ListCoinGroupResponse.class, result);
            }
        });
    }

    /**
     * Lists the coupon details of one group from listCouponDetail, paged by offset and limit like
     * listCoinGroups. No token is sent with this request.
     */
    public static PromisedTask<?, ?, CreditEx.ListCouponDetailResponse> listCouponDetails(final Long groupId, final String locale, final Integer offset, final Integer limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) throws TaskError {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.listCouponDetail == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.listCouponDetail);
                req.addFormField("groupId", groupId);
                req.addFormField("locale", locale);
                req.addFormField("offset", offset);
                req.addFormField("limit", limit);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, CreditEx.ListCouponDetailResponse>() {
            @Override
            protected CreditEx.ListCouponDetailResponse run(String result) throws TaskError {
                return Model.fromJson(CreditEx.ListCouponDetailResponse.class, result);
            }
        });
    }

    /**
     * Lists activity logs of one type from listActLog, paged by the next cursor and limit, and
     * parses the reply into CreditEx.ListActivityLogResponse.
     */
    public static PromisedTask<?, ?, CreditEx.ListActivityLogResponse> listActivityLogs(final String token, final String type, final String next, final Integer limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) throws TaskError {
                if (NetworkService.initResponse == null || NetworkService.initResponse.credit == null || NetworkService.initResponse.credit.listActLog == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest req = new HttpRequest(NetworkService.initResponse.credit.listActLog);
                req.addFormField("token", token);
                req.addFormField("type", type);
                req.addFormField("next", next);
                req.addFormField("limit", limit);
                return req;
            }
        }).then(NetTask.postNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, CreditEx.ListActivityLogResponse>() {
            @Override
            protected CreditEx.ListActivityLogResponse run(String result) throws TaskError {
                return Model.fromJson(CreditEx.ListActivityLogResponse.class, result);
            }
        });
    }
}
