/*
 * Sends the call-related requests to the server and turns each JSON reply into one of the nested
 * model classes. Every request follows the same chain: wait for the DoNetworkManager instance,
 * build an HttpRequest of form fields against a URL from param.response.call, send it with
 * NetTask, pass the reply through DoNetworkManager.newResponseTask, and then parse or log the
 * resulting string. All the chains share one static Gson and one AtomicLong counter. Some methods
 * tag their "start" and "end" log lines with the counter's number so the two can be matched. The
 * nested Model classes mirror the reply JSON, and ExInfo and Products also go out as JSON text
 * inside form fields.
 */
package com.torletro.beautycircle.utility.doserver;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.model.network.FeedbackUploader;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkService.CacheSetting;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.cache.CachePolicies;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DoNetworkCall {

    private static final String TAG = "DoNetworkCall";

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Starts at 0, and getAndIncrement gives each numbered request a distinct value even across
     * threads. Only rate, createCall, isClientExist, preJoinCall, confirmJoinCall, reJoin,
     * getCallStatus, sendHeartbeat and leaveCall take a number; the other requests log without
     * one.
     */
    private static final AtomicLong callCounter = new AtomicLong(0);

    /**
     * Passes null for both report arguments, so the emptiness check in rateCallWithReport leaves
     * the report fields out of the request.
     */
    public static PromisedTask<?, ?, DoNetworkCall.RateResponse> rateCall(
            boolean access, final String token, final String callId, final int rate,
            final String comment, final int joinType, final String consultId,
            FeedbackUploader uploader) {
        // The feedback uploader is passed straight through, and its buildFeedback runs inside the
        // request-building step.
        return rateCallWithReport(access, token, callId, rate, comment, joinType, consultId,
                uploader, null, null);
    }

    /**
     * Sends a rating for a call, with optional feedback fields and an optional report. The reply
     * is parsed into a RateResponse. The uploader must be non-null, because it is dereferenced
     * without a check.
     */
    public static PromisedTask<?, ?, DoNetworkCall.RateResponse> rateCallWithReport(boolean access,
            final String token,
            final String callId, final int rate, final String comment, final int joinType,
            final String consultId, final FeedbackUploader uploader,
            final String reportEdId, final String reportReason) {

        // The number is taken when the chain is built, not when the request is sent, so log
        // numbers follow the order in which callers invoked this method.
        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        // buildFeedback has to run before getFeedback below. If getFeedback still
                        // returns null, the timeZone, osVersion and sr fields are simply not sent.
                        uploader.buildFeedback();
                        final HttpRequest req = new HttpRequest(param.response.call.rate);
                        // The same token value goes under "accessToken" when access is true and
                        // under "token" when it is false.
                        req.addFormField(access ? "accessToken" : "token", token);
                        req.addFormField("callId", callId);
                        req.addFormField("rate", rate);
                        req.addFormField("comment", comment);
                        req.addFormField("joinType", joinType);
                        NetworkFeedback.FeedbackParam feedbackParam = uploader.getFeedback();
                        if (feedbackParam != null) {
                            req.addFormField("timeZone", feedbackParam.timeZone);
                            req.addFormField("osVersion", feedbackParam.osVersion);
                            req.addFormField("sr", feedbackParam.sr);
                        }
                        req.addFormField("consultId", consultId);

                        // Both report values must be non-empty for either to be sent. For example,
                        // reportEdId "x" with reportReason "" sends neither field.
                        if (!TextUtils.isEmpty(reportEdId) && !TextUtils.isEmpty(reportReason)) {
                            req.addFormField("reportEDId", reportEdId);
                            req.addFormField("reportReason", reportReason);
                        }

                        // Logged while the request is being built, so a request that is built and
                        // then fails during sending still leaves this start line without a
                        // matching end line.
                        DoNetworkManager.getLogger().logInfo(TAG, "[rate] start: #" + requestId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.RateResponse>() {
                    @Override
                    protected DoNetworkCall.RateResponse run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[rate] end: #" + requestId + ", Response: " + param);
                        // Gson returns null for an empty reply string, so callers can receive a
                        // null RateResponse rather than an exception.
                        return gson.fromJson(param, DoNetworkCall.RateResponse.class);
                    }
                });
    }

    /**
     * Asks the server to create a call and parses the reply into a CreateCallInfo. That reply
     * includes the call token, the participant id, and the server address and ports.
     */
    public static PromisedTask<?, ?, DoNetworkCall.CreateCallInfo> createCall(
            boolean access, final String callId, final String token, final String brandId,
            final String stunPasswd, final String fingerPrint, final int joinType,
            final Long calleeId, final DoNetworkCall.ExInfo exInfo) {
        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.create);
                        req.addFormField("callId", callId);
                        // The token field name is chosen by access, as in rateCallWithReport.
                        req.addFormField(access ? "accessToken" : "token", token);
                        req.addFormField("brandId", brandId);
                        req.addFormField("stunPasswd", stunPasswd);
                        req.addFormField("fingerPrint", fingerPrint);
                        req.addFormField("joinType", joinType);
                        // exInfo travels as JSON text in a single form field. If exInfo is null,
                        // gson.toJson sends the literal string "null".
                        req.addFormField("exInfo", gson.toJson(exInfo));
                        // calleeId is optional, and the field is added only for a non-null value.
                        if (calleeId != null) {
                            req.addFormField("calleeId", calleeId);
                        }

                        DoNetworkManager.getLogger().logInfo(TAG, "[createCall] start: #" + requestId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.CreateCallInfo>() {
                    @Override
                    protected DoNetworkCall.CreateCallInfo run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[createCall] end: #" + requestId + ", Response: " + param);
                        return gson.fromJson(param, DoNetworkCall.CreateCallInfo.class);
                    }
                });
    }

    /**
     * Asks whether clients exist for the given call, brand and join type. This device is
     * identified by the app channel and the APNs token from DeviceIdProvider.
     */
    public static PromisedTask<?, ?, IsClientExistInfo> isClientExist(final String callId, final String brandId, final int joinType) {
        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.isClientExist);
                        // Both identity values are read while the request is built, so a token
                        // that changes between the call and the send is picked up.
                        req.addFormField("app", DoNetworkManager.getAppChannel());
                        req.addFormField("apnsToken", DeviceIdProvider.getApnsToken());
                        req.addFormField("callId", callId);
                        req.addFormField("brandId", brandId);
                        req.addFormField("joinType", joinType);
                        DoNetworkManager.getLogger().logInfo(TAG, "[isClientExist] start: #" + requestId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, IsClientExistInfo>() {
                    @Override
                    protected IsClientExistInfo run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[isClientExist] end: #" + requestId + ", Response: " + param);
                        // The reply carries a list of Client entries plus a nextTimeOut value.
                        return gson.fromJson(param, IsClientExistInfo.class);
                    }
                });
    }

    /**
     * @return after task completed, task result could safely cast to {@link DoNetworkCall.PreJoinCallInfo}
     */
    public static PromisedTask<?, ?, DoNetworkCall.PreJoinCallInfo> preJoinCall(
            final String token, final long brandId, final String callId, final String joinToken,
            final String stunPasswd, final String fingerPrint, final int joinType,
            final DoNetworkCall.ExInfo exInfo) {
        // Numbered like the other join steps so its start and end log lines can be matched.
        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.preJoin);
                        req.addFormField("token", token);
                        // brandId is a long here, whereas createCall takes it as a String; both
                        // are added to the form the same way.
                        req.addFormField("brandId", brandId);
                        req.addFormField("callId", callId);
                        req.addFormField("joinToken", joinToken);
                        req.addFormField("stunPasswd", stunPasswd);
                        req.addFormField("fingerPrint", fingerPrint);
                        req.addFormField("joinType", joinType);
                        // Serialized with the shared Gson in the same way as createCall's exInfo.
                        req.addFormField("exInfo", gson.toJson(exInfo));

                        DoNetworkManager.getLogger().logInfo(TAG, "[preJoinCall] start: #" + requestId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.PreJoinCallInfo>() {
                    @Override
                    protected DoNetworkCall.PreJoinCallInfo run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[preJoinCall] end: #" + requestId + ", Response: " + param);
                        return gson.fromJson(param, DoNetworkCall.PreJoinCallInfo.class);
                    }
                });
    }

    /**
     * Confirms the join for a call using only the token and call id. The reply is parsed as a
     * DownloadMessage, which carries a download URL and a MsgOffset.
     */
    public static PromisedTask<?, ?, DoNetworkCall.DownloadMessage> confirmJoinCall(
            final String token, final String callId
    ) {
        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.confirmJoin);
                        req.addFormField("token", token);
                        req.addFormField("callId", callId);

                        DoNetworkManager.getLogger().logInfo(TAG, "[confirmJoinCall] start: #" + requestId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.DownloadMessage>() {
                    @Override
                    protected DoNetworkCall.DownloadMessage run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[confirmJoinCall] end: #" + requestId + ", Response: " + param);
                        return gson.fromJson(param, DoNetworkCall.DownloadMessage.class);
                    }
                });
    }

    /**
     * Rejoins a call the participant was already in, and parses the reply as a DownloadMessage
     * like confirmJoinCall.
     */
    public static PromisedTask<?, ?, DoNetworkCall.DownloadMessage> reJoinCall(
            final boolean isGuest,
            final String callId, final String stunPasswd,
            final String fingerPrint, final String callToken,
            final int participantId, final long userId) {

        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.reJoin);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        req.addFormField("participantId", participantId);
                        // isGuest only changes the field name. The same userId value is sent as
                        // "guestId" or as "userId".
                        req.addFormField(isGuest ? "guestId" : "userId", userId);
                        req.addFormField("fingerPrint", fingerPrint);
                        req.addFormField("stunPasswd", stunPasswd);

                        DoNetworkManager.getLogger().logInfo(TAG, "[reJoin] start: #" + requestId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.DownloadMessage>() {
                    @Override
                    protected DoNetworkCall.DownloadMessage run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[reJoin] end: #" + requestId + ", Response: " + param);
                        return gson.fromJson(param, DoNetworkCall.DownloadMessage.class);
                    }
                });
    }

    /**
     * Builds the status request that getCallStatus and sendHeartbeat both send to the
     * getCallStatus URL with identical fields. The caller's requestId is passed in so the start
     * log carries the caller's number, but the tag is always "[getCallStatus]", even for a
     * heartbeat.
     */
    private static PromisedTask<?, ?, HttpRequest> buildCallStatusRequest(
            final boolean isGuest, final long requestId,
            final String callId, final String callToken,
            final int participantId, final long userId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.getCallStatus);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        req.addFormField("participantId", participantId);
                        req.addFormField(isGuest ? "guestId" : "userId", userId);

                        DoNetworkManager.getLogger().logInfo(TAG, "[getCallStatus] start: #" + requestId);
                        return req;
                    }
                });
    }

    /**
     * Polls the call's status and parses it into a CallStatus. The reply's nextTimeOut is
     * available to schedule the next poll.
     */
    public static PromisedTask<?, ?, DoNetworkCall.CallStatus> getCallStatus(
            final boolean isGuest, final String callId, final String callToken,
            final int participantId, final long userId) {
        final long requestId = callCounter.getAndIncrement();
        return buildCallStatusRequest(isGuest, requestId, callId, callToken, participantId, userId)
                .then(NetTask.<String>getNoRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.CallStatus>() {
                    @Override
                    protected DoNetworkCall.CallStatus run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[getCallStatus] end: #" + requestId + ", Response: " + param);
                        return gson.fromJson(param, DoNetworkCall.CallStatus.class);
                    }
                });
    }

    /**
     * Sends the same request as getCallStatus, but with retries. The reply is logged under
     * "[heartbeat]" and then dropped, and the task completes with a null Void.
     */
    public static PromisedTask<?, ?, Void> sendHeartbeat(
            final boolean isGuest, final String callId, final String callToken,
            final int participantId, final long userId) {
        final long requestId = callCounter.getAndIncrement();
        return buildCallStatusRequest(isGuest, requestId, callId, callToken, participantId, userId)
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[heartbeat] end: #" + requestId + ", Response: " + param);
                        return null;
                    }
                });
    }

    /**
     * Looks up a call's info by participant id and parses it into a CallInfo. The request takes no
     * counter number and logs only the reply.
     */
    public static PromisedTask<?, ?, DoNetworkCall.CallInfo> getCallInfo(
            final String callId, final String callToken,
            final int participantId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.getCallInfo);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        req.addFormField("participantId", participantId);

                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.CallInfo>() {
                    @Override
                    protected DoNetworkCall.CallInfo run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[getCallInfo]" + param);
                        return gson.fromJson(param, DoNetworkCall.CallInfo.class);
                    }
                });
    }

    /**
     * The call's info as getCallInfo gives it, asked for the participant by user id (a transferred
     * call, whose participant id this side does not know yet).
     */
    public static PromisedTask<?, ?, DoNetworkCall.CallInfo> getCallInfoForUser(
            final String callId, final String callToken, final long userId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.getCallInfo);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        // userId takes the place of participantId here; the endpoint is the same
                        // one getCallInfo uses.
                        req.addFormField("userId", userId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.CallInfo>() {
                    @Override
                    protected DoNetworkCall.CallInfo run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[getCallInfoForUser]" + param);
                        return gson.fromJson(param, DoNetworkCall.CallInfo.class);
                    }
                });
    }

    /**
     * Posts a message of the given type and data into the call. Both strings are sent exactly as
     * passed, and the reply is only logged.
     */
    public static PromisedTask<?, ?, Void> sendMsg(
            final boolean isGuest, final String callId, final String callToken,
            final int participantId, final long userId, final String type,
            final String data) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.sendMsg);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        req.addFormField("participantId", participantId);
                        req.addFormField(isGuest ? "guestId" : "userId", userId);
                        req.addFormField("type", type);
                        req.addFormField("data", data);

                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[sendMsg]" + param);
                        return null;
                    }
                });
    }

    /**
     * Reports the participant's current streamMask to the server. The result is a Void that is
     * always null.
     */
    public static PromisedTask<?, ?, Void> updateMedia(
            final boolean isGuest, final String callId, final String callToken,
            final int participantId, final long userId, final int streamMask) {

        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.updateMedia);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        req.addFormField("participantId", participantId);
                        req.addFormField(isGuest ? "guestId" : "userId", userId);
                        req.addFormField("streamMask", streamMask);

                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[updateMedia]" + param);
                        return null;
                    }
                });
    }

    /**
     * Leaves the call and parses the reply into a LeaveCallSummary, which holds the fee spent and
     * the duration. closeReason is sent and also written into the start log.
     */
    public static PromisedTask<?, ?, DoNetworkCall.LeaveCallSummary> leaveCall(
            final boolean isGuest, final String callId, final String callToken,
            final int participantId, final long userId,
            final DoNetworkCall.Products products, final String closeReason) {
        final long requestId = callCounter.getAndIncrement();
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.leave);
                        req.addFormField("callId", callId);
                        req.addFormField("callToken", callToken);
                        req.addFormField("participantId", participantId);
                        req.addFormField(isGuest ? "guestId" : "userId", userId);
                        req.addFormField("closeReason", closeReason);
                        // Products is optional. When it is present, its cart and like sets are
                        // serialized into one JSON "products" field.
                        if (products != null) {
                            req.addFormField("products", gson.toJson(products));
                        }

                        DoNetworkManager.getLogger().logInfo(TAG, "[leaveCall] start: #" + requestId + ", reason:" + closeReason);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.LeaveCallSummary>() {
                    @Override
                    protected DoNetworkCall.LeaveCallSummary run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[leaveCall] end: #" + requestId + ", Response: " + param);
                        return gson.fromJson(param, DoNetworkCall.LeaveCallSummary.class);
                    }
                });
    }

    /**
     * Requests one page of call history for userId, as seen by the current user and role. To page,
     * pass a null next for the first page, then pass the getNext() value from the previous
     * CallHistoryResponse.
     */
    public static PromisedTask<?, ?, DoNetworkCall.CallHistoryResponse> listCallHistory(
            final long curUserId, final DoNetworkManager.UserRole curUserRole,
            final long userId, final int limit, final Long next, boolean useCache) {

        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.listCallHistory);
                        req.addFormField("curUserId", curUserId);
                        // curUserRole is dereferenced here, so it must be non-null.
                        req.addFormField("curUserRole", curUserRole.getName());
                        req.addFormField("userId", userId);
                        req.addFormField("limit", limit);
                        if (next != null) {
                            req.addFormField("next", next);
                        }

                        // With useCache, the request runs asynchronously with a TimeGapPolicy of 5
                        // * 60000 = 300000 ms and NetworkService's CacheSetting callback. Without
                        // it, none of these three settings are applied.
                        if (useCache) {
                            req.setAsync(true);
                            req.setSuccessHandler(new CachePolicies.TimeGapPolicy(5 * DateUtils.MINUTE_IN_MILLIS));
                            req.setCallback(new CacheSetting());
                        }
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.CallHistoryResponse>() {
                    @Override
                    protected DoNetworkCall.CallHistoryResponse run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[listCallHistory]" + param);
                        return gson.fromJson(param, DoNetworkCall.CallHistoryResponse.class);
                    }
                });
    }

    /**
     * Sends "User" with the account's id when AccountManager has user info, and "Guest" with id 0
     * otherwise.
     */
    public static PromisedTask<?, ?, GetCallIdResponse> getCallId() {
        String type = "Guest";
        long userId = 0;
        final UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo != null) {
            type = "User";
            userId = userInfo.id;
        }
        // The type and id are read from AccountManager when getCallId is called, not when the
        // request is later built.
        return requestCallId(type, userId);
    }

    private static PromisedTask<?, ?, GetCallIdResponse> requestCallId(
            final String type, final long userId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.getCallId);
                        req.addFormField("type", type);
                        // Only a positive id is sent. A guest's 0 is dropped, and so is a
                        // logged-in user whose id is 0 or negative, which leaves type "User" with
                        // no userId.
                        if (userId > 0) {
                            req.addFormField("userId", userId);
                        }
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, GetCallIdResponse>() {
                    @Override
                    protected GetCallIdResponse run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[getCallId]" + param);
                        // The reply holds the call id, an access token and an optional guest id;
                        // see GetCallIdResponse.getGuestId for how a missing id is reported.
                        return gson.fromJson(param, GetCallIdResponse.class);
                    }
                });
    }

    /**
     * Tells the server the participant has started streaming, using the same guestId or userId
     * choice as the other in-call requests. The reply is only logged.
     */
    public static PromisedTask<?, ?, Void> startStreaming(
            final boolean isGuest, final String callId,
            final int participantId, final String callToken, final long userId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.startStreaming);
                        req.addFormField("callId", callId);
                        req.addFormField("participantId", participantId);
                        req.addFormField("callToken", callToken);
                        req.addFormField(isGuest ? "guestId" : "userId", userId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[startStreaming]" + param);
                        return null;
                    }
                });
    }

    /**
     * Reports an issue with the user role fixed to the BA role's name.
     */
    public static PromisedTask<?, ?, DoNetworkCall.ReportIssueResponse> reportIssue(
            final String token, final int imgNum, final NetworkFeedback.FeedbackParam feedback) {
        return reportIssueWithRole(token, DoNetworkManager.UserRole.BA.getName(), imgNum, feedback);
    }

    /**
     * Sends an issue report for the given role. feedback must be non-null, since its description,
     * timeZone, osVersion and sr are read directly. The description goes out as the "comment"
     * field.
     */
    private static PromisedTask<?, ?, DoNetworkCall.ReportIssueResponse> reportIssueWithRole(
            final String token, final String userRole,
            final int imgNum, final NetworkFeedback.FeedbackParam feedback){
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.reportIssue);
                        req.addFormField("token", token);
                        req.addFormField("comment", feedback.description);
                        // imgNum is sent as given. The reply's screenshots list holds
                        // GetUploadUrlResult entries that carry upload URLs and headers.
                        req.addFormField("imgNum", imgNum);
                        req.addFormField("userRole", userRole);
                        req.addFormField("timeZone", feedback.timeZone);
                        req.addFormField("osVersion", feedback.osVersion);
                        req.addFormField("sr", feedback.sr);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, DoNetworkCall.ReportIssueResponse>() {
                    @Override
                    protected DoNetworkCall.ReportIssueResponse run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[reportIssue]" + param);
                        return gson.fromJson(param, DoNetworkCall.ReportIssueResponse.class);
                    }
                });
    }

    /**
     * Sends both the token and the accessToken along with the call id. Once the reply has been
     * logged, the task yields a new plain Object, so callers can only tell that the request
     * completed.
     */
    public static PromisedTask<?, ?, Object> bindHistory(final String token, final String accessToken, final String callId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager param) {
                        final HttpRequest req = new HttpRequest(param.response.call.bindHistory);
                        req.addFormField("token", token);
                        req.addFormField("accessToken", accessToken);
                        req.addFormField("callId", callId);
                        return req;
                    }
                })
                .then(NetTask.<String>getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Object>() {
                    @Override
                    protected Object run(String param) {
                        DoNetworkManager.getLogger().logInfo(TAG, "[bindHistory]" + param);
                        return new Object();
                    }
                });
    }

    /**
     * Parsed reply of isClientExist. Gson fills the private fields by reflection; there are no
     * setters.
     */
    @TypeMarker
    public static class IsClientExistInfo extends Model {
        private List<DoNetworkCall.Client> clients;
        private int nextTimeOut;
        public List<DoNetworkCall.Client> getClients() {
            return clients;
        }
        public int getNextTimeOut() {
            return nextTimeOut;
        }
    }

    /**
     * One client entry from isClientExist. Numeric fields missing from the JSON stay 0, and string
     * fields stay null.
     */
    @TypeMarker
    public static class Client extends Model {
        private String callId;
        private String joinToken;
        private long idleTime;
        private long brandId;
        private int channelId;

        public long getIdleTime() {
            return idleTime;
        }
        public int getChannelId() {
            return channelId;
        }
        public String getCallId() {
            return callId;
        }
        public String getJoinToken() {
            return joinToken;
        }
        public long getBrandId() {
            return brandId;
        }
    }

    /**
     * Reply shape shared by confirmJoinCall and reJoinCall.
     */
    @TypeMarker
    public static class DownloadMessage extends Model {
        private String downloadUrl;
        private DoNetworkCall.MsgOffset msgOffset;

        public String getDownloadUrl() { return downloadUrl; }
        public DoNetworkCall.MsgOffset getMsgOffset() { return msgOffset; }
    }

    /**
     * Three public longs, filled directly from the JSON keys me, hi and lo.
     */
    @TypeMarker
    public static class MsgOffset extends Model {
        public long me;
        public long hi;
        public long lo;
    }

    /**
     * Reply of createCall. The server's "result" key is mapped onto resultCode.
     */
    @TypeMarker
    public static class CreateCallInfo extends Model {
        @SerializedName("result")
        private int resultCode;
        private String callId;
        private String callToken;
        private int participantId;
        private String sserverIp;
        private List<Integer> sserverPorts;
        private int sserverPort;
        private String stunSrvUserName;
        private String stunSrvPasswd;
        private String downloadUrl;
        private String accessToken;

        public String getCallId() {
            return callId;
        }
        public String getAccessToken() {
            return accessToken;
        }
        public String getCallToken() {
            return callToken;
        }
        public int getParticipantId() {
            return participantId;
        }
        public String getSserverIp() {
            return sserverIp;
        }
        public String getStunSrvUserName() {
            return stunSrvUserName;
        }
        public String getStunSrvPasswd() {
            return stunSrvPasswd;
        }
        public String getDownloadUrl() {
            return downloadUrl;
        }
        /**
         * Prefers the port list and falls back to the single port. For example, sserverPorts
         * [5000, 5001] gives {5000, 5001}, while a missing or empty list with sserverPort 4000
         * gives {4000}. If neither is present, the result is {0}.
         */
        public int[] getSserverPortArray() {
            if (CollectionUtils.isEmpty(sserverPorts)) {
                return new int[] {sserverPort};
            } else {
                return Ints.toArray(sserverPorts);
            }
        }
    }

    /**
     * Reply of preJoinCall. It has the same server and STUN fields as CreateCallInfo, plus the
     * MsgOffset.
     */
    @TypeMarker
    public static class PreJoinCallInfo extends Model {
        private String callToken;
        private int participantId;
        private String sserverIp;
        private List<Integer> sserverPorts;
        private int sserverPort;
        private String stunSrvUserName;
        private String stunSrvPasswd;
        private DoNetworkCall.MsgOffset msgOffset;

        public String getCallToken() {
            return callToken;
        }
        public DoNetworkCall.MsgOffset getMsgOffset() {
            return msgOffset;
        }
        public int getParticipantId() {
            return participantId;
        }
        public String getSserverIp() {
            return sserverIp;
        }
        public String getStunSrvUserName() {
            return stunSrvUserName;
        }
        public String getStunSrvPasswd() {
            return stunSrvPasswd;
        }
        /**
         * The same fallback as CreateCallInfo's: the single sserverPort is wrapped in a
         * one-element array only when the list is null or empty.
         */
        public int[] getSserverPortArray() {
            if (CollectionUtils.isEmpty(sserverPorts)) {
                return new int[] {sserverPort};
            } else {
                return Ints.toArray(sserverPorts);
            }
        }
    }

    /**
     * Reply of a status poll. availableBA is read from the JSON key "availableBa" and is an
     * Integer, so it is null when the key is absent. The older "participants" list is kept
     * separate from joinedParticipants.
     */
    @TypeMarker
    public static class CallStatus extends Model {
        private int nextTimeOut;
        @SerializedName("participants")
        @Deprecated
        private List<CallStatusParticipant> callStatusParticipants;
        private List<CallStatusParticipant> joinedParticipants;
        private QoSControl qos;
        @SerializedName("availableBa")
        private Integer availableBA;
        private boolean outOfCoin;

        public Integer getAvailableBA() {
            return availableBA;
        }
        public int getNextTimeOut() {
            return nextTimeOut;
        }

        /**
         * Returns the first joined participant whose id is not myParticipantId, or null if there
         * is none. For example, ids [3, 7] with mine 3 give 7, and ids [3] give null.
         * joinedParticipants must be present in the reply, because the loop dereferences it.
         */
        public DoNetworkCall.CallStatusParticipant findOtherParticipant(int myParticipantId) {
            for (DoNetworkCall.CallStatusParticipant cc : joinedParticipants) {
                if (cc.getParticipantId() != myParticipantId) {
                    return cc;
                }
            }
            return null;
        }
    }

    /**
     * One participant's entry in a status reply. The state is kept as the server's raw string.
     */
    @TypeMarker
    public static class CallStatusParticipant extends Model {
        private int participantId;
        private int streamMask;
        private long idleTime;
        private String state;
        private int timeLimit;

        public long getIdleTime() {
            return idleTime;
        }
        public int getParticipantId() {
            return participantId;
        }
        public int getStreamMask() {
            return streamMask;
        }
        public String getState() { return state; }
        public int getTimeLimit() {
            return timeLimit;
        }
    }

    /**
     * Filled from the status reply's "qos" object; the class exposes no accessor.
     */
    @TypeMarker
    public static class QoSControl extends Model {
        private long bitrate;
    }

    /**
     * Reply of getCallInfo and getCallInfoForUser. resultCode comes from the "result" key.
     */
    @TypeMarker
    public static class CallInfo extends Model {
        @SerializedName("result")
        private int resultCode;
        private DoNetworkCall.CallInfoParticipant info;

        public DoNetworkCall.CallInfoParticipant getInfo() {
            return info;
        }
    }

    /**
     * Info about one participant. exInfo stays as the JSON text the server returned until
     * getExInfo parses it.
     */
    @TypeMarker
    public static class CallInfoParticipant extends Model {
        private long brandId;
        private String edId;
        private long userId;
        private String name;
        private String avatar;
        private String exInfo;
        private int participantId;

        public long getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }
        public long getBrandId() {
            return brandId;
        }
        public String getAvatar() {
            return avatar;
        }
        public String getEdId() {
            return edId;
        }
        /**
         * Parses the stored JSON text again on each call. A parse failure of any kind yields a
         * default ExInfo, with empty versions, the six default features and empty codec lists. A
         * null exInfo string makes Gson return null, so this method then returns null rather than
         * a default.
         */
        public DoNetworkCall.ExInfo getExInfo() {
            ExInfo exInfo = null;
            try {
                exInfo = gson.fromJson(this.exInfo, ExInfo.class);
            } catch (Throwable th) {
                exInfo = new ExInfo();
            }
            return exInfo;
        }
    }

    /**
     * Capability info sent with createCall and preJoinCall, and read back through
     * CallInfoParticipant.getExInfo. platform is final and always serialized as "android".
     */
    @TypeMarker
    public static class ExInfo extends Model {

        private final String platform = "android";
        private String appVersion;
        private String templateVersion;
        private List<String> feature;
        private List<Integer> decode;
        private List<Integer> encode;

        /**
         * Copies the Iterable into a new ArrayList, so later changes to the caller's collection do
         * not reach this object.
         */
        public void setDecode(Iterable<Integer> decode) {
            this.decode = Lists.newArrayList(decode);
        }
        public void setEncode(Iterable<Integer> encode) {
            this.encode = Lists.newArrayList(encode);
        }

        /**
         * Package-private no-argument constructor. Gson uses it when parsing, so keys missing from
         * the JSON keep these defaults. getExInfo also uses it as its fallback.
         */
        ExInfo() {
            appVersion = "";
            templateVersion = "";
            // Arrays.asList gives a fixed-size list, so adding to the list returned by getFeature
            // throws UnsupportedOperationException.
            feature = Arrays.asList("eye_shadow", "eye_lash", "eye_line", "lipstick", "blush", "skin_toner");
            decode = new ArrayList<>();
            encode = new ArrayList<>();
        }

        /**
         * Keeps the caller's feature list itself rather than a copy, and starts both codec lists
         * empty.
         */
        public ExInfo(String appVersion, String templateVersion, List<String> feature) {
            this.appVersion = appVersion;
            this.templateVersion = templateVersion;
            this.feature = feature;
            decode = new ArrayList<>();
            encode = new ArrayList<>();
        }

        public List<Integer> getEncode() {
            return encode;
        }
        public List<Integer> getDecode() {
            return decode;
        }
        public String getTemplateVersion() {
            return templateVersion;
        }
        public List<String> getFeature() {
            return feature;
        }
    }

    /**
     * Cart and like sets sent with leaveCall and copied by CallHistory.createHistory. The setters
     * store the sets as given.
     */
    @TypeMarker
    public static class Products extends Model {
        private Set<String> cart;
        private Set<String> like;

        public void setCart(Set<String> cart) {
            this.cart = cart;
        }
        public void setLike(Set<String> like) {
            this.like = like;
        }
    }

    /**
     * Reply of leaveCall. Missing values stay 0.
     */
    @TypeMarker
    public static class LeaveCallSummary extends Model {
        private int spentFee;
        private long duration;

        public int getSpentFee() {
            return spentFee;
        }
        public long getDuration() {
            return duration;
        }
    }

    /**
     * One page of call history. getNext gives the value to pass as next to listCallHistory for the
     * following page.
     */
    @TypeMarker
    public static class CallHistoryResponse extends Model {
        private List<DoNetworkCall.CallHistory> results;
        private Long next;

        public List<DoNetworkCall.CallHistory> getResults() {
            return results;
        }

        public Long getNext() {
            return next;
        }

        /**
         * Wraps a single entry as a one-item page whose next is null.
         */
        public static DoNetworkCall.CallHistoryResponse ofHistory(DoNetworkCall.CallHistory history) {
            DoNetworkCall.CallHistoryResponse r = new DoNetworkCall.CallHistoryResponse();
            r.results = new ArrayList<>();
            r.results.add(history);
            r.next = null;
            return r;
        }
    }

    /**
     * One history entry. Its products are held as JSON text and parsed on demand.
     */
    @TypeMarker
    public static class CallHistory extends Model {
        private String eventId;
        // JSON text of a ProductsHistory
        private String products;
        private long time;

        /**
         * Parses on each call. A null or empty products string gives null instead of a
         * ProductsHistory.
         */
        public DoNetworkCall.ProductsHistory getProductsHistory() {
            return gson.fromJson(products, DoNetworkCall.ProductsHistory.class);
        }
        public long getTime() {
            return time;
        }

        /**
         * Builds a history entry locally from a time and an optional Products, with eventId set to
         * "". A null products gives empty cart and like lists. A non-null one must have both sets
         * set, because addAll is called on each, and the lists follow the sets' iteration order.
         */
        public static CallHistory createHistory(long time, Products products) {
            CallHistory h = new CallHistory();
            h.time = time;
            ProductsHistory p = new ProductsHistory();
            p.cart = new ArrayList<>();
            p.like = new ArrayList<>();
            if(products != null) {
                p.cart.addAll(products.cart);
                p.like.addAll(products.like);
            }
            // Serialized with a new default Gson, not the shared instance, so HTML escaping stays
            // on for this text.
            h.products = new Gson().toJson(p);
            h.eventId = "";
            return h;
        }
    }

    /**
     * Parsed form of CallHistory's products text. Only the cart list has an accessor.
     */
    @TypeMarker
    public static class ProductsHistory extends Model {
        private List<String> cart;
        private List<String> like;

        public List<String> getCart() {
            return cart;
        }
    }

    /**
     * Reply of rateCall and rateCallWithReport. success is false whenever the key is missing.
     */
    @TypeMarker
    public static class RateResponse extends Model {
        private boolean success;

        private String feedback;

        public boolean isSuccess() {
            return success;
        }
        public String getFeedback() {
            return feedback;
        }
    }

    /**
     * Reply of reportIssue. It holds one upload target for the feedback itself and a list of them
     * for screenshots.
     */
    @TypeMarker
    public static class ReportIssueResponse extends Model {
        private GetUploadUrlResult feedback;
        private List<GetUploadUrlResult> screenshots;

        public GetUploadUrlResult getFeedback() {
            return feedback;
        }
        public List<GetUploadUrlResult> getScreenshots() {
            return screenshots;
        }
    }

    /**
     * A pair of upload and download URLs, plus the headers that go with the upload.
     */
    @TypeMarker
    public static class GetUploadUrlResult extends Model {
        private String upload;
        private String download;
        private DoNetworkCall.Header header;

        public String getUpload() {
            return upload;
        }
        public DoNetworkCall.Header getHeader() {
            return header;
        }
    }

    /**
     * The JSON keys "x-amz-acl" and "Content-Type" are not valid Java names, so SerializedName
     * maps them onto these fields.
     */
    @TypeMarker
    public static class Header extends Model {
        @SerializedName("x-amz-acl")
        private String xAmzAcl;
        @SerializedName("Content-Type")
        private String contentType;

        public String getXAmzAcl() {
            return xAmzAcl;
        }
        public String getContentType() {
            return contentType;
        }
    }

    /**
     * Reply of getCallId. guestId is a Long, so its absence can be told apart from 0.
     */
    @TypeMarker
    public static class GetCallIdResponse extends Model {
        private String callId;
        private String accessToken;
        private Long guestId;

        public String getCallId() {
            return callId;
        }
        public String getAccessToken() {
            return accessToken;
        }
        // A missing guest id or one of 0 is reported as -1
        public Long getGuestId() {
            if (guestId == null) {
                return -1L;
            }
            // The null check has to come first. Comparing a null Long with 0 unboxes it and throws
            // a NullPointerException. For example, a guestId of 42 is returned as 42.
            long result;
            if(guestId == 0) {
                result = -1;
            } else {
                result = guestId;
            }
            return result;
        }
    }
}
