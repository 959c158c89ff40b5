/*
 * Client calls for the event endpoints. Four calls wait for NetworkService.ready() and look up
 * their URL in the event block of the shared NetworkService.initResponse. They fail with
 * NOT_INITIALIZED when that URL is absent, and otherwise send through getWithRetry on the service
 * executor and parse the response text. getEventApplyUrl differs: it neither waits nor sends, and
 * only builds a URL string from the same shared init response.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Event;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * Collection of Network calls to BeautyCircle Event API.
 */
public class NetworkEvent {
    /**
     * Lets getBeautyBuzzInfo parse the response with Model.fromJson: the body's result field is
     * read into one BeautyBuzzInfo.
     */
    public static class BeautyBuzzInfoResult extends Model {
        public Event.BeautyBuzzInfo result;
    }

    /**
     * The page where the user applies for a brand event's free gift, or null before the init
     * response is there.
     */
    public static String getEventApplyUrl(long brandEventId) {
        // There is no wait on NetworkService.ready() here, so the method runs on the caller's
        // thread and reads whatever init response is already stored; an early call gets null
        // rather than blocking.
        if (NetworkService.initResponse == null || NetworkService.initResponse.event == null
                || NetworkService.initResponse.event.loadFreeGiftAddressInputPage == null) {
            return null;
        }
        // The HttpRequest is never executed; it only joins the endpoint and the brandEventId field
        // into one URL through buildUrl.
        HttpRequest request = new HttpRequest(NetworkService.initResponse.event.loadFreeGiftAddressInputPage);
        request.addFormField("brandEventId", brandEventId);
        return request.buildUrl();
    }

    public static PromisedTask<?, ?, BeautyBuzzInfoResult> getBeautyBuzzInfo(final long eventId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // These checks run inside the task after ready(), so a missing endpoint shows up
                // as a failed task rather than the null return that getEventApplyUrl gives.
                if (NetworkService.initResponse == null || NetworkService.initResponse.event == null
                        || NetworkService.initResponse.event.getBeautyBuzzInfo == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.event.getBeautyBuzzInfo);
                request.addFormField("eventId", eventId);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, BeautyBuzzInfoResult>() {
                    @Override
                    protected BeautyBuzzInfoResult run(String data) {
                        // The task yields the wrapper itself; callers read the info from its
                        // result field.
                        return Model.fromJson(BeautyBuzzInfoResult.class, data);
                    }
                });
    }

    public static PromisedTask<?, ?, NetworkCommon.PageResult<Event.BeautyBuzzInfo>> listBeautyBuzz(final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.event == null
                        || NetworkService.initResponse.event.listBeautyBuzz == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.event.listBeautyBuzz);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Event.BeautyBuzzInfo>>() {
                    @Override
                    protected NetworkCommon.PageResult<Event.BeautyBuzzInfo> run(String data) {
                        // Unlike getBeautyBuzzInfo, the list is parsed straight into a PageResult
                        // of BeautyBuzzInfo rows, with no wrapper class.
                        return new NetworkCommon.PageResult<>(Event.BeautyBuzzInfo.class, data);
                    }
                });
    }

    /**
     * The users of an event whose state is one of stateFilter (all of them when it is null).
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listEventUsers(final long eventId, final Long curUserId,
            final String[] stateFilter, final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.event == null
                        || NetworkService.initResponse.event.listEventUser == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.event.listEventUser);
                request.addFormField("eventId", eventId);
                request.addFormField("curUserId", curUserId);
                // A null stateFilter adds no state field, and so does an empty array. Otherwise
                // "state" is added once per entry: {"a", "b"} adds two state fields, first a and
                // then b.
                if (stateFilter != null) {
                    for (String state : stateFilter) {
                        request.addFormField("state", state);
                    }
                }
                // The paging fields are added after the state fields, and the form keeps the order
                // of these calls.
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<UserInfo>>() {
                    @Override
                    protected NetworkCommon.PageResult<UserInfo> run(String data) {
                        return new NetworkCommon.PageResult<>(UserInfo.class, data);
                    }
                });
    }
    /** A page of the brand events of a type ("event": the free samples) in the user's locale. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Event.BrandEvent>> listBrandEvent(final String eventType,
            final int offset, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.event == null
                        || NetworkService.initResponse.event.listBrandEvent == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.event.listBrandEvent);
                // eventType is sent as given with no check here, and the locale is read from
                // AccountManager when the request is built.
                request.addFormField("eventType", eventType);
                request.addFormField("locale", AccountManager.getLocale());
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Event.BrandEvent>>() {
                    @Override
                    protected NetworkCommon.PageResult<Event.BrandEvent> run(String data) {
                        // Each row of the page is read as an Event.BrandEvent.
                        return new NetworkCommon.PageResult<>(Event.BrandEvent.class, data);
                    }
                });
    }
}
