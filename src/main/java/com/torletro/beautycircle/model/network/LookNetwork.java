/*
 * Wraps the look endpoints found in NetworkService.initResponse.look. Each call waits for
 * NetworkService.ready(), fails with NOT_INITIALIZED if its URL is missing, sends on
 * NetworkService's executor and then handles the body. listLookTypes is a GET without fields that
 * returns a page of LookType; tryLook is a POST whose reply body is dropped.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.LookType;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * Collection of Network calls to BeautyCircle Look API.
 */
public class LookNetwork {
    public static PromisedTask<?, ?, NetworkCommon.PageResult<LookType>> listLookTypes() {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // The check runs inside the task after ready(), so a missing look section or URL
                // fails the chain and null stands in for the request.
                if (NetworkService.initResponse == null || NetworkService.initResponse.look == null
                        || NetworkService.initResponse.look.listLookType == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                // The request carries no form fields, so every call asks the server for the same
                // list.
                return new HttpRequest(NetworkService.initResponse.look.listLookType);
            }
        }).then(NetTask.<Void>getNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<LookType>>() {
                    @Override
                    protected NetworkCommon.PageResult<LookType> run(String data) {
                        return new NetworkCommon.PageResult<>(LookType.class, data);
                    }
                });
    }

    public static PromisedTask<?, ?, Void> tryLook(final long postId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.look == null
                        || NetworkService.initResponse.look.tryLook == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest tryLookRequest = new HttpRequest(NetworkService.initResponse.look.tryLook);
                tryLookRequest.addFormField("postId", postId);
                // The user id is read from AccountManager when the request is built, after ready()
                // resolves, not when tryLook is called.
                tryLookRequest.addFormField("userId", AccountManager.getUserId());
                return tryLookRequest;
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String data) {
                        // The reply body is not read; the chain's success or failure is the only
                        // signal, and its result is always null.
                        return null;
                    }
                });
    }
}
