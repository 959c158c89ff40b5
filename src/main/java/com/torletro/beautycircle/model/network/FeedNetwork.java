/*
 * Builds the two feed queries from URLs in the shared NetworkService.initResponse.feed. Each waits
 * for NetworkService.ready(), checks that its endpoint is set, sends its fields as a no-retry GET
 * on NetworkService's executor and wraps the raw body in a NetworkCommon page type.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Creator;
import com.torletro.beautycircle.model.Post;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * Collection of Network calls to BeautyCircle Feed API.
 */
public class FeedNetwork {
    /**
     * GET via NetTask.getNoRetry(), not a NoRetry variant. The body is parsed as a page of Post groups.
     * It fails with NOT_INITIALIZED until the feed endpoint is configured.
     */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> listMyFeed(final Long userId, final String seq, final Integer limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // initResponse is read only after ready() resolves. A missing feed section or URL
                // reports NOT_INITIALIZED through fail, and null is returned in place of a
                // request.
                if (NetworkService.initResponse == null || NetworkService.initResponse.feed == null
                        || NetworkService.initResponse.feed.listMyFeed == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.feed.listMyFeed);
                // userId, seq and limit are added as given, with no null checks, unlike
                // CloudNetwork.listFiles.
                httpRequest.addFormField("userId", userId);
                httpRequest.addFormField("seq", seq);
                httpRequest.addFormField("limit", limit);
                return httpRequest;
            }
        }).then(NetTask.<Void>getNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.GroupPage<Post>>() {
                    @Override
                    protected NetworkCommon.GroupPage<Post> run(String data) {
                        // GroupPage parses the body itself, given Post.class, and yields grouped
                        // posts rather than the flat PageResult that listFeedReact returns.
                        return new NetworkCommon.GroupPage<>(Post.class, data);
                    }
                });
    }

    /**
     * GET via NetTask.getNoRetry() that pages Creator entries for actKey, using seq and limit. It fails
     * with NOT_INITIALIZED until the feed endpoint is configured.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Creator>> listFeedReact(final String actKey, final String seq, final Integer limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.feed == null
                        || NetworkService.initResponse.feed.listFeedReact == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.feed.listFeedReact);
                httpRequest.addFormField("actKey", actKey);
                httpRequest.addFormField("seq", seq);
                httpRequest.addFormField("limit", limit);
                return httpRequest;
            }
        }).then(NetTask.<Void>getNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Creator>>() {
                    @Override
                    protected NetworkCommon.PageResult<Creator> run(String data) {
                        // The flat PageResult of Creator entries is parsed by the page type from
                        // the raw body.
                        return new NetworkCommon.PageResult<>(Creator.class, data);
                    }
                });
    }
}
