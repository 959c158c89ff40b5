package com.torletro.beautycircle.model.network;

import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/**
 * Posts a form to one endpoint of the init response once the service is ready; the answer carries
 * nothing. The fields are given as name, value pairs.
 */
final class FormPost {
    /** Picks the endpoint from the init response; null when the response has none. */
    interface Endpoint {
        String of(Key.Init.Response init);
    }

    private FormPost() {
    }

    static PromisedTask<?, ?, Void> send(final Endpoint endpoint, final Object... fields) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                String url = NetworkService.initResponse != null ? endpoint.of(NetworkService.initResponse) : null;
                if (url == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(url);
                for (int i = 0; i < fields.length; i += 2) {
                    request.addFormField((String) fields[i], fields[i + 1]);
                }
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String data) {
                        return null;
                    }
                });
    }
}
