/*
 * Sends the signed-in user's notification requests to the server: subscribing or unsubscribing to
 * one item's notifications, and fetching a page of notifications. Subscribe and unsubscribe share
 * one helper. It takes the register or unregister endpoint from the init response's notify section
 * and sends token, refId and type through FormPost. The listing waits for NetworkService to be
 * ready and builds a form request against the listNotify endpoint. It posts that request with
 * NetTask.postNoRetry and parses the reply into a page on the service executor.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.NotificationList;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * The signed-in user's notifications (a page of them), and the subscription to notifications about
 * one item (a live show's reminder: type "LIVE_REMIND") and its removal.
 */
public class NetworkNotify {
    private static PromisedTask<?, ?, Void> post(final boolean register, final String token, final Long refId,
            final String type) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                Key.Init.Response.Notify notify = init.notify;
                // When register is true the endpoint is registerNotify, otherwise
                // unregisterNotify; a missing notify section gives a null endpoint.
                return notify == null ? null : register ? notify.registerNotify : notify.unregisterNotify;
            }
        }, "token", token, "refId", refId, "type", type);
    }

    public static PromisedTask<?, ?, Void> subscribe(String token, Long refId, String type) {
        return post(true, token, refId, type);
    }

    public static PromisedTask<?, ?, Void> unsubscribe(String token, Long refId, String type) {
        return post(false, token, refId, type);
    }

    public static PromisedTask<?, ?, NetworkCommon.PageResult<NotificationList>> listNotify(final String token, final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                Key.Init.Response.Notify notify = NetworkService.initResponse != null
                        ? NetworkService.initResponse.notify : null;
                // Fails with NOT_INITIALIZED when init has not supplied the notify section or its
                // list endpoint; returning null then builds no request.
                if (notify == null || notify.listNotify == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(notify.listNotify);
                request.addFormField("token", token);
                // The offset and limit are sent as given, with no range check here.
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<NotificationList>>() {
                    @Override
                    protected NetworkCommon.PageResult<NotificationList> run(String data) {
                        // Reads the raw response string as a page of NotificationList entries.
                        return new NetworkCommon.PageResult<>(NotificationList.class, data);
                    }
                });
    }
}
