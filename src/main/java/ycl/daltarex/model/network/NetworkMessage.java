/*
 * Sends a user's chat messages to a live show in two ways: a plain post, and a post during a
 * replay that also carries a video time. Each public method wraps its request in a Form whose
 * build() runs inside post's task chain, so the endpoint keys are read only when that step runs.
 * The chain takes the task runner of DEFAULT_TYPE, builds the request, posts it once without
 * retry, applies the shared response step and parses the body into a BaseResponse. Priority names
 * the three folders of the message files.
 */
package ycl.daltarex.model.network;

import static ycl.daltarex.model.network.NetworkManager.DEFAULT_TYPE;
import static ycl.daltarex.model.network.NetworkManager.getResponseStep;
import static ycl.daltarex.model.network.NetworkManager.getTaskRunner;
import static ycl.daltarex.model.network.NetworkManager.keys;

import android.content.Context;

import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.renvivel.model.Model;

import app.socket.msg.MessageSerializer;
import app.socket.msg.MessageType;
import ycl.daltarex.model.Message;

/**
 * The message calls of the live service. Messages come back through the message files of the
 * three priorities, which the messengers download under downloadUrl/&lt;priority&gt;/&lt;offset&gt;.
 */
public class NetworkMessage {

    /**
     * Each constant's name serves as both its folder name and its path, so HI gives "hi" from
     * getName and from getPath.
     */
    public enum Priority {
        HI("hi"),
        ME("me"),
        LO("lo");

        private final String name;

        Priority(String name) {
            this.name = name;
        }

        /**
         * The folder of this priority's message files.
         */
        public String getName() {
            return name;
        }

        public String getPath() {
            return name;
        }
    }

    /**
     * Posts one message of the user to the show's room.
     */
    public static PromisedTask<?, ?, Message.BaseResponse> sendMessage(final long userId, final long liveId, final String type, final MessageType message) {
        return post(new Form() {
            @Override
            HttpRequest build() {
                // A missing message key set or a missing sendMessage endpoint yields null, which
                // post turns into a NOT_INITIALIZED failure.
                if (keys.message == null || keys.message.sendMessage == null) {
                    return null;
                }
                HttpRequest request = new HttpRequest(keys.message.sendMessage);
                request.addFormField("userId", userId);
                request.addFormField("liveId", liveId);
                request.addFormField("type", type);
                // The message object travels as Gson JSON through MessageSerializer, in the single
                // "data" field.
                request.addFormField("data", MessageSerializer.gson.toJson(message));
                return request;
            }
        });
    }

    /**
     * Posts a message given while a replay plays, with the second of the video it belongs to.
     */
    public static PromisedTask<?, ?, Message.BaseResponse> send(Context context, final long liveId, final String type, final MessageType message, final int videoTime) {
        return post(new Form() {
            @Override
            HttpRequest build() {
                // This checks sendMsg, a different endpoint key from the sendMessage used by
                // sendMessage.
                if (keys.message == null || keys.message.sendMsg == null) {
                    return null;
                }
                HttpRequest request = new HttpRequest(keys.message.sendMsg);
                request.addFormField("liveId", liveId);
                request.addFormField("type", type);
                request.addFormField("data", MessageSerializer.gson.toJson(message));
                // Beyond liveId, type and data, the replay second is the only extra field, and no
                // userId is sent.
                request.addFormField("videoTime", videoTime);
                return request;
            }
        });
    }

    /**
     * Holds request construction until post's chain calls build(), so keys set after the call but
     * before that step are still seen.
     */
    private abstract static class Form {
        abstract HttpRequest build();
    }

    /**
     * The steps run in order: runner, build, single post, response step, then JSON parse. Each
     * step feeds its output to the next.
     */
    private static PromisedTask<?, ?, Message.BaseResponse> post(final Form form) {
        return getTaskRunner(DEFAULT_TYPE)
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        HttpRequest request = form.build();
                        if (request == null) {
                            // Fails the chain with the NOT_INITIALIZED code when the form had no
                            // endpoint to build from.
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                        }
                        return request;
                    }
                })
                .then(NetTask.postNoRetry())
                .then(getResponseStep())
                .then(new PromisedTask<String, Void, Message.BaseResponse>() {
                    @Override
                    protected Message.BaseResponse run(String s) {
                        // A null body fails the chain with its own fixed code, distinct from
                        // NOT_INITIALIZED, and is not parsed.
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        // Model.fromJson maps the body string onto Message.BaseResponse.
                        return Model.fromJson(Message.BaseResponse.class, s);
                    }
                });
    }
}
