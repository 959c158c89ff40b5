package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Comment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Horoscope;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.Tags;
import com.renvivel.model.Model;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import org.json.JSONArray;

import java.util.ArrayList;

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
     * A page of what the user liked, of the target type ("Post"), starting at row offset (the post
     * endpoint listLikedTarget; the same paging fields as listPostsByUser).
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> fetchPage(final String targetType, final Long userId,
            final String token, final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.listLikedTarget == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.listLikedTarget);
                request.addFormField("targetType", targetType);
                request.addFormField("userId", userId);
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
     * The viewer likes a target (targetType "Post", ...).
     */
    public static PromisedTask<?, ?, Void> likePost(final String token, final String targetType, final long targetId) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.post != null ? init.post.like : null;
            }
        }, "token", token, "targetType", targetType, "targetId", targetId);
    }

    /**
     * Takes back the viewer's like of a target (targetType "Post", ...).
     */
    public static PromisedTask<?, ?, Void> unlikePost(final String token, final String targetType, final long targetId) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.post != null ? init.post.unlike : null;
            }
        }, "token", token, "targetType", targetType, "targetId", targetId);
    }

    /** A page of a post's comments, oldest first, starting at row offset. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Comment>> listComments(final long postId, final String token,
            final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.listComment == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.listComment);
                request.addFormField("postId", postId);
                request.addFormField("token", token);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Comment>>() {
                    @Override
                    protected NetworkCommon.PageResult<Comment> run(String data) {
                        return new NetworkCommon.PageResult<>(Comment.class, data);
                    }
                });
    }

    /**
     * Writes a comment under a post: its text, tags and pictures (their URLs); the answer is the
     * comment the server made.
     */
    public static PromisedTask<?, ?, Comment> createComment(final String token, final String targetType, final long postId,
            final String comment, final Tags tags, final ArrayList<String> images) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.createComment == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.createComment);
                request.addFormField("token", token);
                request.addFormField("targetType", targetType);
                request.addFormField("postId", postId);
                request.addFormField("comment", comment);
                request.addFormField("tags", tags != null ? tags.toString() : null);
                request.addFormField("images", images != null ? new JSONArray(images).toString() : null);
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Comment>() {
                    @Override
                    protected Comment run(String data) {
                        return Model.fromJson(Comment.class, data);
                    }
                });
    }

    /**
     * A page of the keywords most posted about now (pageIndex counts from 1), each with a few of
     * its posts.
     */
    public static PromisedTask<?, ?, ArrayList<Post.TopKeyword>> listTopKeywords(final String token, final int pageSize, final int pageIndex) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.search == null
                        || NetworkService.initResponse.search.listTopPostKeyword == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.search.listTopPostKeyword);
                request.addFormField("token", token);
                request.addFormField("pageSize", pageSize);
                request.addFormField("pageIndex", pageIndex);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, ArrayList<Post.TopKeyword>>() {
                    @Override
                    protected ArrayList<Post.TopKeyword> run(String data) {
                        return new NetworkCommon.PageResult<>(Post.TopKeyword.class, data).results;
                    }
                });
    }

    /**
     * Creates a post with its sub posts; action names what the post is (as the writing page gives
     * it) and source where it was written.
     */
    public static PromisedTask<?, ?, YMKCNetworkPost.CreatePostsResult> createPost(final String token, final String source,
            final String action, final Post mainPost, final ArrayList<SubPost> subPosts) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.createPosts == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.createPosts);
                request.addFormField("token", token);
                request.addFormField("postSource", source);
                request.addFormField("postType", action);
                request.addFormField("mainPost", mainPost.toString());
                request.addFormField("subPosts", subPosts != null ? subPosts.toString() : "[]");
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, YMKCNetworkPost.CreatePostsResult>() {
                    @Override
                    protected YMKCNetworkPost.CreatePostsResult run(String data) throws TaskError {
                        YMKCNetworkPost.CreatePostsResult result = Model.fromJson(YMKCNetworkPost.CreatePostsResult.class, data);
                        if (result == null) {
                            throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                        }
                        return result;
                    }
                });
    }

    /**
     * The changes of a post being edited: the main post, its kept sub posts, the new ones and the
     * removed ones (each carrying only its id).
     */
    public static class PostUpdateRequest extends Model {
        public Post mainPost;
        public ArrayList<SubPost> subPosts;
        public ArrayList<SubPost> newSubPosts;
        public ArrayList<SubPost> deletedSubPosts;
    }

    /** Sends the changes of an edited post (edit); source names where it was edited. */
    public static PromisedTask<?, ?, YMKCNetworkPost.CreatePostsResult> updatePosts(final String token, final String source,
            final PostUpdateRequest edit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        || NetworkService.initResponse.post.updatePosts == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.post.updatePosts);
                request.addFormField("token", token);
                request.addFormField("postSource", source);
                request.addFormField("mainPost", edit.mainPost != null ? edit.mainPost.toString() : null);
                request.addFormField("subPosts", edit.subPosts != null ? edit.subPosts.toString() : null);
                request.addFormField("newSubPosts", edit.newSubPosts != null ? edit.newSubPosts.toString() : null);
                request.addFormField("deletedSubPosts", edit.deletedSubPosts != null ? edit.deletedSubPosts.toString() : null);
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, YMKCNetworkPost.CreatePostsResult>() {
                    @Override
                    protected YMKCNetworkPost.CreatePostsResult run(String data) throws TaskError {
                        YMKCNetworkPost.CreatePostsResult result = Model.fromJson(YMKCNetworkPost.CreatePostsResult.class, data);
                        if (result == null) {
                            throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                        }
                        return result;
                    }
                });
    }

    /** Pages of horoscope posts: each entry holds the posts of one period, one per sign. */
    public static class HoroscopeResult extends Model {
        public Integer totalSize;
        public ArrayList<ArrayList<Post>> results;
    }

    /**
     * The horoscope posts of the given type ("Daily", "Monthly") for the periods up to date (in
     * milliseconds), offset and limit counting periods; the viewer is userId.
     */
    public static PromisedTask<?, ?, HoroscopeResult> listHoroscope(final int offset, final int limit, final String type,
            final long date, final Long userId, final boolean getFreshly) {
        return getPosts(new PostUrl() {
            @Override
            public String of(Key.Init.Response.Post post) {
                return post.listHoroscope;
            }
        }, "offset", offset, "limit", limit, "type", type, "date", date, "curUserId", userId, "getFreshly", getFreshly)
                .then(new PromisedTask<String, Void, HoroscopeResult>() {
                    @Override
                    protected HoroscopeResult run(String data) {
                        HoroscopeResult result = Model.fromJson(HoroscopeResult.class, data);
                        // Model's reader takes lists of models only: the periods (lists of posts) are read here
                        try {
                            JSONArray periods = new org.json.JSONObject(data).getJSONArray("results");
                            result.results = new ArrayList<>();
                            for (int i = 0; i < periods.length(); i++) {
                                result.results.add(Model.modelListFromJsonArray(Post.class, periods.getJSONArray(i)));
                            }
                        } catch (org.json.JSONException e) {
                            // no periods: results stay null
                        }
                        return result;
                    }
                });
    }

    /** A page of the looks posted under a horoscope (horoscopeId; null: all of them). */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Horoscope>> listHoroscopeLooks(final Long horoscopeId,
            final int offset, final int limit) {
        return getPosts(new PostUrl() {
            @Override
            public String of(Key.Init.Response.Post post) {
                return post.listPostByHoroscope;
            }
        }, "horoscopeId", horoscopeId, "offset", offset, "limit", limit)
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Horoscope>>() {
                    @Override
                    protected NetworkCommon.PageResult<Horoscope> run(String data) {
                        return new NetworkCommon.PageResult<>(Horoscope.class, data);
                    }
                });
    }

    /**
     * The post ids of a horoscope's looks, in the order the server lists them (one a sign, from
     * Aquarius on); a look without a post gives a null id.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Long>> listHoroscopePosts(final Long horoscopeId) {
        return listHoroscopeLooks(horoscopeId, 0, 12)
                .then(new PromisedTask<NetworkCommon.PageResult<Horoscope>, Void, NetworkCommon.PageResult<Long>>() {
                    @Override
                    protected NetworkCommon.PageResult<Long> run(NetworkCommon.PageResult<Horoscope> looks) {
                        NetworkCommon.PageResult<Long> ids = new NetworkCommon.PageResult<>();
                        ids.totalSize = looks.totalSize;
                        if (looks.results != null) {
                            ids.results = new ArrayList<>();
                            for (Horoscope look : looks.results) {
                                ids.results.add(look.postId);
                            }
                        }
                        return ids;
                    }
                });
    }

    public static PromisedTask<?, ?, Void> deletePost(final String token, final long postId) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.post != null ? init.post.deletePost : null;
            }
        }, "token", token, "postId", postId);
    }

    /** Picks one post endpoint from the init response. */
    private interface PostUrl {
        String of(Key.Init.Response.Post post);
    }

    /**
     * GET of a post endpoint with name/value pairs (null values are left out); fails with
     * NOT_INITIALIZED until init gave the endpoint.
     */
    private static PromisedTask<?, ?, String> getPosts(final PostUrl url, final Object... fields) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                String endpoint = NetworkService.initResponse == null || NetworkService.initResponse.post == null
                        ? null : url.of(NetworkService.initResponse.post);
                if (endpoint == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(endpoint);
                for (int i = 0; i + 1 < fields.length; i += 2) {
                    request.addFormField((String) fields[i], fields[i + 1]);
                }
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor());
    }

    private static PromisedTask<String, Void, NetworkCommon.PageResult<Post>> postPage() {
        return new PromisedTask<String, Void, NetworkCommon.PageResult<Post>>() {
            @Override
            protected NetworkCommon.PageResult<Post> run(String data) {
                return new NetworkCommon.PageResult<>(Post.class, data);
            }
        };
    }

    private static PromisedTask<String, Void, NetworkCommon.GroupPage<Post>> postGroup() {
        return new PromisedTask<String, Void, NetworkCommon.GroupPage<Post>>() {
            @Override
            protected NetworkCommon.GroupPage<Post> run(String data) {
                return new NetworkCommon.GroupPage<>(Post.class, data);
            }
        };
    }

    /** The posts with the given ids, one "postId" field each. */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> listPostsByIds(final Long[] postIds, final String origin,
            final Long viewerId, final String include, final int limit, final boolean getFreshly) {
        Object[] fields = new Object[10 + 2 * (postIds == null ? 0 : postIds.length)];
        int n = 0;
        for (Object field : new Object[]{"origin", origin, "curUserId", viewerId, "include", include,
                "limit", limit, "getFreshly", getFreshly}) {
            fields[n++] = field;
        }
        for (int i = 0; postIds != null && i < postIds.length; i++) {
            fields[n++] = "postId";
            fields[n++] = postIds[i];
        }
        return getPosts(post -> post.listPostByIds, fields).then(postGroup());
    }

    /**
     * A page of the posts (of userId; null: everyone's) from origin, liked as the user curUserId sees
     * them: at most limit posts from row offset on. Its only caller (Post.fetchPostList from the look
     * salon's LookListAdapter) gives the arguments in this order.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> listPosts(final Long userId, final String origin,
            final String include, final Long curUserId, final Integer offset, final Integer limit) {
        return getPosts(post -> post.listPost, "userId", userId, "origin", origin, "include", include,
                "curUserId", curUserId, "offset", offset, "limit", limit).then(postPage());
    }

    /** The posts of one series (seriesType names its kind), as a group page. */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> listSeriesPosts(final Long viewerId, final Long seriesId,
            final String seriesType, final String origRegion, final String origLocale, final Long userId,
            final String postType, final String origin, final Integer getResultFlags) {
        return getPosts(post -> post.listSeriesPost, "curUserId", viewerId, "series_id", seriesId,
                "series_type", seriesType, "orig_region", origRegion, "orig_locale", origLocale, "userId", userId,
                "postType", postType, "origin", origin, "get_result_flags", getResultFlags).then(postGroup());
    }

    /** A page of one series' posts: offset (posts already listed), the page token of the last page and the page size. */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> listSeriesPosts(final Long viewerId, final Long seriesId,
            final String seriesType, final String origRegion, final String origLocale, final Long userId,
            final int offset, final String pageToken, final int limit) {
        return getPosts(post -> post.listSeriesPost, "curUserId", viewerId, "series_id", seriesId,
                "series_type", seriesType, "orig_region", origRegion, "orig_locale", origLocale, "userId", userId,
                "offset", offset, "page_token", pageToken, "limit", limit).then(postGroup());
    }

    /** A page of the user's posts from pageToken on. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> listUserPosts(final long userId, final String origin,
            final Long pageToken, final Integer filterFlags, final Integer getResultFlags) {
        return getPosts(post -> post.listUserPost, "userId", userId, "origin", origin, "page_token", pageToken,
                "filter_flags", filterFlags, "get_result_flags", getResultFlags).then(postPage());
    }

    /**
     * The latest review posts of a product: its one caller, the product page's review list
     * (ReviewPostListAdapter through Post.fetchLatestPosts), passes the product's id, the row to
     * start at and the page size.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> listLatestPosts(final long skuId, final Integer offset,
            final Integer limit) {
        return getPosts(post -> post.listLatestPost, "bcSkuId", skuId, "offset", offset,
                "limit", limit).then(postPage());
    }

    /**
     * The posts filed under one key (getType names the kind of key, e.g. an event's sort order), as the
     * user viewerId sees them: a group page of at most limit posts from pageToken (the last page's seq) on.
     */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> listPostsByKey(final String getType, final long keyId,
            final Long viewerId, final String pageToken, final Integer limit) {
        return getPosts(post -> post.listPostByKey, "getType", getType, "keyId", keyId, "curUserId", viewerId,
                "page_token", pageToken, "limit", limit).then(postGroup());
    }
}
