/*
 * Builds the two gift calls as chains of promised tasks. The task runner waits for the live
 * endpoints, a step builds a form request for the gift endpoint, the request is posted, the body
 * is taken out, and the JSON is parsed into the response model. listGifts posts with postWithRetry
 * and sendGift with postNoRetry. A failing step ends the chain with its error code.
 */
package ycl.daltarex.model.network;

import static ycl.daltarex.model.network.NetworkManager.DEFAULT_TYPE;
import static ycl.daltarex.model.network.NetworkManager.getResponseStep;
import static ycl.daltarex.model.network.NetworkManager.getTaskRunner;
import static ycl.daltarex.model.network.NetworkManager.keys;

import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.renvivel.model.Model;

import ycl.daltarex.model.Gift;

/**
 * The gift calls of the live service, built like NetworkLive's: endpoint from keys, post, body,
 * parse.
 */
public class GiftNetwork {

    /**
     * One page of the gifts that can be sent, in cost order (asc: cheapest first).
     */
    public static PromisedTask<?, ?, Gift.ListGiftResponse> listGifts(final long offset, final long limit, final boolean asc) {
        return getTaskRunner(DEFAULT_TYPE)
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        // keys stays null until an init response is read, and the gift endpoints
                        // may be absent from it. Failing with NOT_INITIALIZED and returning null
                        // stops the chain before any post.
                        if (keys.gift == null || keys.gift.listGift == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.gift.listGift);
                        // offset and limit page through the list, and asc picks the cost order;
                        // all are sent as form fields.
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        request.addFormField("asc", asc);
                        return request;
                    }
                })
                .then(NetTask.postWithRetry())
                .then(getResponseStep())
                .then(new PromisedTask<String, Void, Gift.ListGiftResponse>() {
                    @Override
                    protected Gift.ListGiftResponse run(String s) {
                        // A null body fails the chain with a fixed error code instead of being
                        // parsed; sendGift uses the same code.
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Gift.ListGiftResponse.class, s);
                    }
                });
    }

    /**
     * Sends count of the gift to the host of the live show; the answer holds what remains of a
     * limited gift.
     */
    public static PromisedTask<?, ?, Gift.SendGiftResponse> sendGift(final String token, final long giftId, final long liveId, final long count) {
        return getTaskRunner(DEFAULT_TYPE)
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        // Checks sendGift's own endpoint, so listing can be available while
                        // sending is not; it fails the same way.
                        if (keys.gift == null || keys.gift.sendGift == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.gift.sendGift);
                        request.addFormField("token", token);
                        request.addFormField("giftId", giftId);
                        request.addFormField("liveId", liveId);
                        // The count is sent under the field name amount.
                        request.addFormField("amount", count);
                        return request;
                    }
                })
                .then(NetTask.postNoRetry())
                .then(getResponseStep())
                .then(new PromisedTask<String, Void, Gift.SendGiftResponse>() {
                    @Override
                    protected Gift.SendGiftResponse run(String s) {
                        // Same null-body check as listGifts; otherwise the body is parsed into
                        // SendGiftResponse.
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Gift.SendGiftResponse.class, s);
                    }
                });
    }
}
