/*
 * Registers a reminder on the server through the setReminder endpoint from the loaded
 * DoNetworkManager config. The chain waits for the shared instance, posts the token, brand, push
 * token and device id, and retries through NetTask.getWithRetry. It checks the status with ApiTask
 * and only logs the reply body, completing with null. Result lets Gson read a payload under either
 * "results" or "result".
 */
package com.torletro.beautycircle.utility.doserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvivel.model.Model;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public final class DoNetworkNotify {
    private static final Gson gson = new Gson();

    @TypeMarker
    public static class Result<T> extends Model {
        /**
         * Gson uses "results" when present and also accepts the alternate name "result".
         */
        @SerializedName(value = "results", alternate = "result")
        private T result;
    }

    public static PromisedTask<?, ?, Void> setReminder(final boolean isAccessToken, final String token, final String apnsToken,
                                                       final long brandId, final String deviceId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager instance) {
                        HttpRequest httpRequest = new HttpRequest(instance.response.notify.setReminder);
                        // isAccessToken chooses the form field name, "accessToken" or "token", and
                        // the value is the same token either way.
                        httpRequest.addFormField(isAccessToken ? "accessToken" : "token", token);
                        httpRequest.addFormField("brandId", brandId);
                        httpRequest.addFormField("apnsToken", apnsToken);
                        httpRequest.addFormField("deviceId", deviceId);
                        return httpRequest;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String json) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkNotify", "[setReminder]" + json);
                        return null;
                    }
                });
    }
}
