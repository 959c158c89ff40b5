/*
 * Queries and reports a BA's status to the server: whether an id is a BA, plus online, offline and
 * ready reports. Each public method builds the same promise chain. It waits for the
 * DoNetworkManager instance, builds an HttpRequest against an endpoint in manager.response.ba with
 * form fields, and passes it through NetTask.getWithRetry() and
 * DoNetworkManager.newResponseTask(). It then logs the raw reply string and parses it with the
 * shared Gson. The nested Model classes are the Gson targets for those replies, and IsBAResult
 * keeps two nested objects as JSON strings that its getters decode into DoNetworkBrand types.
 */
package com.torletro.beautycircle.utility.doserver;

import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.model.network.NetworkService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renvivel.model.Model;
import com.pf.common.cache.CachePolicies;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public class DoNetworkBA {
    /**
     * Used by every parse step and by IsBAResult's getters; Gson instances are thread-safe, so one
     * static copy serves concurrent tasks, and HTML escaping is off so characters such as < and &
     * are written as-is if it serializes.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Body of the isBA reply. brandInfo and serviceHours arrive as JSON-encoded strings, not
     * objects, so their getters run gson.fromJson on every call, returning a new object each time,
     * or null when the string is null.
     */
    @TypeMarker
    public static class IsBAResult extends Model {
        private long rate;
        private long rateCount;
        private String brandIds;
        private long brandId;
        private boolean isActive;
        private String apnsToken;
        private String brandInfo;
        private String serviceHour;
        private String serviceHours;

        /**
         * Filled from the JSON key mServId, not from the field name.
         */
        @SerializedName("mServId")
        private String serverId;
        private String extraInfo;
        private String locale;

        public long getRate() {
            return rate;
        }

        public long getRateCount() {
            return rateCount;
        }

        public String getBrandIds() {
            return brandIds;
        }

        public long getBrandId() {
            return brandId;
        }

        public boolean isActive() {
            return isActive;
        }

        public String getApnsToken() {
            return apnsToken;
        }

        public DoNetworkBrand.BrandInfo getBrandInfo() {
            return gson.fromJson(brandInfo, DoNetworkBrand.BrandInfo.class);
        }

        public String getServiceHour() {
            return serviceHour;
        }

        public DoNetworkBrand.ServiceHours getServiceHours() {
            return gson.fromJson(serviceHours, DoNetworkBrand.ServiceHours.class);
        }
    }

    /**
     * Envelope whose result key holds the payload. Unlike DoNetworkBrand.Result it declares no
     * alternate key, so a body that uses results instead would leave result null.
     */
    @TypeMarker
    public static class Result<T> extends Model {
        private T result;
        public T getResult() {
            return result;
        }
    }

    /**
     * Same query with no cache settings on the request.
     */
    public static PromisedTask<?, ?, DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryIsBA(final long baId) {
        return queryIsBAWithCache(baId, false);
    }

    /**
     * With useCache false the request carries only baId. With true it is made async and
     * setIgnoreCache(true) is called. A TimeGapPolicy of 1000*60*60*24 = 86,400,000 ms is
     * installed as the success handler, and a NetworkService.CacheSetting callback is set.
     */
    public static PromisedTask<?, ?, DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryIsBAWithCache(final long baId, final boolean useCache) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.ba.isBA);
                        request.addFormField("baId", baId);
                        if (useCache) {
                            request.setAsync(true);
                            request.setIgnoreCache(true);
                            request.setSuccessHandler(new CachePolicies.TimeGapPolicy(1000L * 60 * 60 /*1hr*/ * 24)); // 1 day
                            request.setCallback(new NetworkService.CacheSetting());
                        }
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected Result<IsBAResult> run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBA", "[isBA]" + s);
                        // The anonymous TypeToken subclass keeps the generic argument IsBAResult
                        // at runtime; passing Result.class instead would leave result as a plain
                        // Gson map.
                        return gson.fromJson(s, new com.google.gson.reflect.TypeToken<Result<IsBAResult>>() {
                        }.getType());
                    }
                });
    }

    /**
     * Only the mServId key is mapped, into serverId.
     */
    @TypeMarker
    public static class OnlineResult extends Model {
        @SerializedName("mServId")
        private String serverId;
    }

    /**
     * Sends the login token, push token and locale; app comes from
     * DoNetworkManager.getAppChannel() and os is always Android. The reply is parsed directly as
     * OnlineResult, with no Result envelope.
     */
    public static PromisedTask<?, ?, OnlineResult> reportOnline(
            final String token,
            final String apnsToken,
            final String locale) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.ba.online);
                        request.addFormField("token", token);
                        request.addFormField("app", DoNetworkManager.getAppChannel());
                        request.addFormField("os", "Android");
                        request.addFormField("apnsToken", apnsToken);
                        request.addFormField("locale", locale);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, OnlineResult>() {
                    @Override
                    protected OnlineResult run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBA", "[online]" + s);
                        return gson.fromJson(s, OnlineResult.class);
                    }
                });
    }

    /**
     * Sends the same five fields as reportOnline to the offline endpoint; the reply is only logged
     * and the task resolves to null.
     */
    public static PromisedTask<?, ?, Void> reportOffline(
            final String token,
            final String apnsToken,
            final String locale) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.ba.offline);
                        request.addFormField("token", token);
                        request.addFormField("app", DoNetworkManager.getAppChannel());
                        request.addFormField("os", "Android");
                        request.addFormField("apnsToken", apnsToken);
                        request.addFormField("locale", locale);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBA", "[offline]" + s);
                        return null;
                    }
                });
    }

    /**
     * The push token is read from DeviceIdProvider.getPushToken() when the request is built, not
     * taken from the caller; the reply is only logged and the task resolves to null.
     */
    public static PromisedTask<?, ?, Void> reportReady(
            final String callId,
            final String brandId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.ba.ready);
                        request.addFormField("app", DoNetworkManager.getAppChannel());
                        request.addFormField("apnsToken", DeviceIdProvider.getPushToken());
                        request.addFormField("callId", callId);
                        request.addFormField("brandId", brandId);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBA", "[ready]" + s);
                        return null;
                    }
                });
    }
}
