package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.renvivel.model.Model;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * Collection of Network calls to BeautyCircle Post API.
 */
public class NetworkPost {
    /**
     * A page of the user's posts, optionally only those matching query, starting at row offset.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> listPostsByUser(final Long userId, final String query,
            final Long viewerId, final String token, final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.listPostByUser == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.listPostByUser);
                request.addFormField("userId", userId);
                request.addFormField("query", query);
                request.addFormField("curUserId", viewerId);
                request.addFormField("token", token);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Post>>() {
                    @Override
                    protected NetworkCommon.PageResult<Post> run(String data) {
                        return new NetworkCommon.PageResult<>(Post.class, data);
                    }
                });
    }

    /**
     * The post with its sub-posts; a post the server doesn't know gives a null CompletePost.
     */
    public static PromisedTask<?, ?, CompletePost> queryCompletePost(final String token, final long postId, final String locale) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.queryCompletePostById == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.queryCompletePostById);
                request.addFormField("token", token);
                request.addFormField("postId", postId);
                request.addFormField("locale", locale);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, CompletePost>() {
                    @Override
                    protected CompletePost run(String data) {
                        return Model.fromJson(CompletePost.class, data);
                    }
                });
    }

    /**
     * Takes back the viewer's like of a target (targetType "Post", ...).
     */
    public static PromisedTask<?, ?, Void> unlikePost(final String token, final String targetType, final long targetId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.unlike == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.unlike);
                request.addFormField("token", token);
                request.addFormField("targetType", targetType);
                request.addFormField("targetId", targetId);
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

    public static PromisedTask<?, ?, Void> deletePost(final String token, final long postId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.deletePost == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.deletePost);
                request.addFormField("token", token);
                request.addFormField("postId", postId);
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
