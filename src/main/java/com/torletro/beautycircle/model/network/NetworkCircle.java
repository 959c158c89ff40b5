/*
 * Client calls for the circle endpoints. Each read call waits for NetworkService.ready() and takes
 * its URL from the shared static NetworkService.initResponse. It fails with NOT_INITIALIZED when
 * that URL is absent. Otherwise it hands the built request to NetTask.getWithRetry(), continues on
 * NetworkService.getExecutor(), and parses the response text into a NetworkCommon.PageResult of
 * the row type. followCircle and unfollowCircle go through FormPost.send instead, which posts
 * token and circleId with postNoRetry and yields no value.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * Collection of Network calls to BeautyCircle Circle API.
 */
public class NetworkCircle {
    /**
     * A page of the circle types (the categories posts are sorted into), in the user's locale,
     * starting at row offset.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleType>> listCircleTypes(final int offset, final int limit) {
        // The build step runs only after NetworkService.ready() completes, so the endpoint lookup
        // sees the init response as it stands then, not as it stood when listCircleTypes was
        // called.
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // Each level is tested in turn because initResponse, its circle block and the
                // listCircleType URL may each be missing; reading a deeper field first would throw
                // NullPointerException instead of giving callers the error code.
                if (NetworkService.initResponse == null || NetworkService.initResponse.circle == null
                        || NetworkService.initResponse.circle.listCircleType == null) {
                    // fail reports NOT_INITIALIZED down the chain; the null returned after it is
                    // not used as a request.
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.circle.listCircleType);
                // The locale is read from AccountManager each time a page request is built, so
                // each page carries the locale current at that moment.
                request.addFormField("locale", AccountManager.getLocale());
                // offset and limit are passed through unchecked; for example, offset 20 with limit
                // 10 asks for the page that starts at row 20.
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<CircleType>>() {
                    @Override
                    protected NetworkCommon.PageResult<CircleType> run(String data) {
                        // PageResult is built from the raw response text, and CircleType.class
                        // tells it which row type to read.
                        return new NetworkCommon.PageResult<>(CircleType.class, data);
                    }
                });
    }
    /** A page of the circles of a user (userId), as the viewer (curUserId) sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleBasic>> getCircles(final long userId, final long curUserId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.circle == null
                        || NetworkService.initResponse.circle.listCircleByUser == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                // Only userId and curUserId are sent; unlike listCircle there are no offset or
                // limit fields.
                HttpRequest request = new HttpRequest(NetworkService.initResponse.circle.listCircleByUser);
                request.addFormField("userId", userId);
                request.addFormField("curUserId", curUserId);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<CircleBasic>>() {
                    @Override
                    protected NetworkCommon.PageResult<CircleBasic> run(String data) {
                        return new NetworkCommon.PageResult<>(CircleBasic.class, data);
                    }
                });
    }

    /** A page of the circles of a user (userId), with their details, as the viewer (curUserId) sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleDetail>> listCircle(final long userId, final Long curUserId,
            final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.circle == null
                        || NetworkService.initResponse.circle.listCircle == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.circle.listCircle);
                request.addFormField("userId", userId);
                // curUserId is a boxed Long here, unlike the primitive long in getCircles, so a
                // caller may pass null.
                request.addFormField("curUserId", curUserId);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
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
     * FormPost.send checks the init response itself and posts the pairs "token"/token and
     * "circleId"/circleId once, with no retry; the task yields no value, so success only means it
     * completed.
     */
    public static PromisedTask<?, ?, Void> followCircle(String token, long circleId) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                // FormPost calls this only with a non-null init response, so only the circle block
                // needs a null test; a missing block or URL gives null, which FormPost turns into
                // NOT_INITIALIZED.
                return init.circle != null ? init.circle.followCircle : null;
            }
        }, "token", token, "circleId", circleId);
    }

    public static PromisedTask<?, ?, Void> unfollowCircle(String token, long circleId) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                // Same as followCircle, but the URL is the circle block's unfollowCircle entry.
                return init.circle != null ? init.circle.unfollowCircle : null;
            }
        }, "token", token, "circleId", circleId);
    }

    /** A page of the users who follow a circle (circleId) of userId, as curUserId sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listCircleFollowers(final long circleId, final long userId,
            final Long curUserId, final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.circle == null
                        || NetworkService.initResponse.circle.listFollowerByCircle == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.circle.listFollowerByCircle);
                // circleId picks the circle and userId its owner; of the five fields, only
                // curUserId may be null.
                request.addFormField("circleId", circleId);
                request.addFormField("userId", userId);
                request.addFormField("curUserId", curUserId);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<UserInfo>>() {
                    @Override
                    protected NetworkCommon.PageResult<UserInfo> run(String data) {
                        // Followers are read as UserInfo rows, the same row type that
                        // NetworkEvent.listEventUsers returns.
                        return new NetworkCommon.PageResult<>(UserInfo.class, data);
                    }
                });
    }
}
