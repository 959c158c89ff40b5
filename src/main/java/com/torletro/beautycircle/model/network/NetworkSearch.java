/*
 * Runs search queries against the endpoints named in the search group of the loaded init response.
 * Each public method hands search a lambda that picks one endpoint URL and a lambda that fills the
 * form fields. The chain waits for NetworkService.ready, GETs with retry, turns the response into
 * its body (a non-2xx status fails with that code), then parses the body into a page of model
 * objects or a list of strings. The class keeps no state of its own; it reads
 * NetworkService.initResponse when each request is built.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Sku;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/*
 * Collection of Network calls to BeautyCircle Search API.
 */
public class NetworkSearch {
    /**
     * Parsed from the body's JSON; results holds the tag strings that the two tag queries yield.
     */
    public static class StringsResult extends Model {
        public ArrayList<String> results;
    }

    /**
     * May return null when the server does not name that endpoint, which fails the whole chain.
     */
    private interface UrlOf {
        String get(Key.Init.Response.Search search);
    }

    /**
     * Called once per request, after the endpoint is known and before the GET is sent.
     */
    private interface Fields {
        void addTo(HttpRequest request);
    }

    /**
     * GETs the search endpoint that url picks, with the given fields, and yields the body; a
     * missing endpoint fails with NOT_INITIALIZED.
     */
    private static PromisedTask<?, ?, String> search(final UrlOf url, final Fields fields) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // A missing init response, a missing search group and a null URL from url all end
                // in the same NOT_INITIALIZED failure.
                String endpoint = NetworkService.initResponse == null || NetworkService.initResponse.search == null
                        ? null : url.get(NetworkService.initResponse.search);
                if (endpoint == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(endpoint);
                fields.addTo(request);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor());
    }

    /**
     * Shared by every paged query; the class token tells PageResult which model type each result
     * row is parsed into.
     */
    private static <T> PromisedTask<String, Void, NetworkCommon.PageResult<T>> pageOf(final Class<T> cls) {
        return new PromisedTask<String, Void, NetworkCommon.PageResult<T>>() {
            @Override
            protected NetworkCommon.PageResult<T> run(String data) {
                return new NetworkCommon.PageResult<>(cls, data);
            }
        };
    }

    private static PromisedTask<String, Void, StringsResult> strings() {
        return new PromisedTask<String, Void, StringsResult>() {
            @Override
            protected StringsResult run(String data) {
                return Model.fromJson(StringsResult.class, data);
            }
        };
    }

    /** Tags that start like the typed text. */
    public static PromisedTask<?, ?, StringsResult> searchTags(final String keyword) {
        // Sends only the keyword, as the form field "keyword"; no paging fields are sent.
        return search(s -> s.listPostTagSuggestion, r -> r.addFormField("keyword", keyword)).then(strings());
    }

    /** The most used tags, offered before anything is typed. */
    public static PromisedTask<?, ?, StringsResult> listDefaultTags() {
        // The empty lambda adds no fields, so the GET goes to listTopPostTag exactly as named.
        return search(s -> s.listTopPostTag, r -> { }).then(strings());
    }

    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> searchPostsByTag(final String tag, final int offset,
            final int limit, final Long curUserId) {
        // The tag and keyword post searches send the same paging fields and yield the same Post
        // page.
        return search(s -> s.searchPostByTag, r -> {
            r.addFormField("tag", tag);
            r.addFormField("offset", offset);
            r.addFormField("limit", limit);
            r.addFormField("curUserId", curUserId);
        }).then(pageOf(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> searchPostsByKeyword(final String keyword, final int offset,
            final int limit, final Long curUserId) {
        return search(s -> s.searchPost, r -> {
            r.addFormField("keyword", keyword);
            r.addFormField("offset", offset);
            r.addFormField("limit", limit);
            r.addFormField("curUserId", curUserId);
        }).then(pageOf(Post.class));
    }

    /**
     * The parameter order here (curUserId before offset and limit) differs from the post searches,
     * so callers must match it.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleDetail>> searchCircle(final String keyword, final Long curUserId,
            final int offset, final int limit) {
        return search(s -> s.searchCircle, r -> {
            r.addFormField("keyword", keyword);
            r.addFormField("curUserId", curUserId);
            r.addFormField("offset", offset);
            r.addFormField("limit", limit);
        }).then(pageOf(CircleDetail.class));
    }

    /**
     * People whose names match the keyword; with suggestion, the short list offered while typing.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> searchUsers(final String keyword, final Long curUserId,
            final int offset, final int limit, final boolean suggestion) {
        // The endpoint is picked when the request is built: suggestion true goes to
        // listPeopleSuggestion, false to searchPeople, with the same four fields either way.
        return search(s -> suggestion ? s.listPeopleSuggestion : s.searchPeople, r -> {
            r.addFormField("keyword", keyword);
            r.addFormField("curUserId", curUserId);
            r.addFormField("offset", offset);
            r.addFormField("limit", limit);
        }).then(pageOf(UserInfo.class));
    }

    /** Products whose names match the keyword, within a category and a brand when given. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Sku>> searchSkus(final String keyword, final String categoryId,
            final String brandId, final int offset, final int limit) {
        // Category and brand narrow the product search; both are added to the form just as they
        // are passed.
        return search(s -> s.searchSku, r -> {
            r.addFormField("keyword", keyword);
            r.addFormField("categoryId", categoryId);
            r.addFormField("brandId", brandId);
            r.addFormField("offset", offset);
            r.addFormField("limit", limit);
        }).then(pageOf(Sku.class));
    }
}
