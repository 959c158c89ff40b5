/*
 * Builds the network calls behind the notification screens as promise chains that all have the
 * same shape. Each public method waits for NetworkService.ready(), then an anonymous RequestTask
 * takes its URL from the static NetworkService.initResponse and adds form fields.
 * NetTask.getWithRetry() sends the request. The last step is chained after
 * NetworkService.getExecutor() and turns the response string into a model or a PageResult page.
 * The methods differ only in the URL entry, the form fields and the class used for parsing.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.Post;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * The calls behind the notification list and the pages it links to: new-notification counts, the
 * users a notification refers to, a circle's details and a user's posts.
 */
public class NotifyReferenceNetwork {
    /**
     * Builds the request once the init response is there; a null URL fails with NOT_INITIALIZED.
     */
    private abstract static class RequestTask extends PromisedTask<NetworkService, Void, HttpRequest> {
        /**
         * Returns this call's endpoint from the init response, or null when that section of the
         * response is absent.
         */
        abstract String url(Key.Init.Response response);

        /**
         * Called only after a non-null URL has produced the request.
         */
        abstract void addFields(HttpRequest request);

        @Override
        protected HttpRequest run(NetworkService networkService) {
            // initResponse is static state owned by NetworkService; it is checked before url()
            // runs, so the hooks can dereference response without their own null check.
            String url = NetworkService.initResponse == null ? null : url(NetworkService.initResponse);
            if (url == null) {
                fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                return null;
            }
            HttpRequest request = new HttpRequest(url);
            addFields(request);
            return request;
        }
    }

    /**
     * Parses the whole response body into a single NotificationNew with Model.fromJson, not into a
     * page.
     */
    public static PromisedTask<?, ?, NotificationNew> queryNotificationNew(final Long userId) {
        return NetworkService.ready().then(new RequestTask() {
            @Override
            String url(Key.Init.Response response) {
                return response.notify != null ? response.notify.checkNewNotify : null;
            }

            @Override
            void addFields(HttpRequest request) {
                // userId is a boxed Long, so a caller may pass null; what gets sent then depends
                // on HttpRequest.addFormField.
                request.addFormField("userId", userId);
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NotificationNew>() {
                    @Override
                    protected NotificationNew run(String data) {
                        return Model.fromJson(NotificationNew.class, data);
                    }
                });
    }

    /**
     * The users a notification about the reference (a circle) names, one page of them.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listReferenceUsers(final long refId, final Long curUserId,
            final int offset, final int limit) {
        return NetworkService.ready().then(new RequestTask() {
            @Override
            String url(Key.Init.Response response) {
                // Uses the notify section, like queryNotificationNew, but its listNotifyReference
                // entry.
                return response.notify != null ? response.notify.listNotifyReference : null;
            }

            @Override
            void addFields(HttpRequest request) {
                request.addFormField("refId", refId);
                request.addFormField("curUserId", curUserId);
                // offset and limit are passed through unchecked; the page window is left entirely
                // to the server.
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<UserInfo>>() {
                    @Override
                    protected NetworkCommon.PageResult<UserInfo> run(String data) {
                        // PageResult is given the element class along with the raw string, so that
                        // it can build each UserInfo item.
                        return new NetworkCommon.PageResult<>(UserInfo.class, data);
                    }
                });
    }

    /**
     * Here circleId is boxed and curUserId is a primitive long, the reverse of listReferenceUsers,
     * so passing a null Long as curUserId throws NullPointerException at the call site.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleDetail>> getCircleDetails(final Long circleId, final long curUserId,
            final int offset, final int limit) {
        return NetworkService.ready().then(new RequestTask() {
            @Override
            String url(Key.Init.Response response) {
                // Reads the circle section rather than notify, so an init response without it
                // fails this call alone with NOT_INITIALIZED.
                return response.circle != null ? response.circle.getCircleInfo : null;
            }

            @Override
            void addFields(HttpRequest request) {
                request.addFormField("circleId", circleId);
                request.addFormField("curUserId", curUserId);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<CircleDetail>>() {
                    @Override
                    protected NetworkCommon.PageResult<CircleDetail> run(String data) {
                        return new NetworkCommon.PageResult<>(CircleDetail.class, data);
                    }
                });
    }

    /**
     * curUserId is a primitive long here as well, while userId is boxed.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> listUserPosts(final Long userId, final long curUserId,
            final int offset, final int limit) {
        return NetworkService.ready().then(new RequestTask() {
            @Override
            String url(Key.Init.Response response) {
                // The URL comes from the post section's listPostByUser entry.
                return response.post != null ? response.post.listPostByUser : null;
            }

            @Override
            void addFields(HttpRequest request) {
                request.addFormField("userId", userId);
                request.addFormField("curUserId", curUserId);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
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
}
