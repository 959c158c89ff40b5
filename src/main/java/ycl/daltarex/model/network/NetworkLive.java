/*
 * Builds the client-side calls to the live-stream and replay endpoints. Each public method chains
 * four PromisedTask steps onto the runner from NetworkManager.getTaskRunner: build an HttpRequest
 * from an endpoint URL in NetworkManager.keys plus form fields, post it through NetTask, turn the
 * reply into a String with getResponseStep, and parse that String into a Live response type. Most
 * request steps fail with NOT_INITIALIZED when their endpoint URL is still null, so keys has to be
 * loaded before these chains run. The Types and Status enums supply the wire strings that listLive
 * sends.
 */
package ycl.daltarex.model.network;

import static ycl.daltarex.model.network.NetworkManager.DEFAULT_TYPE;
import static ycl.daltarex.model.network.NetworkManager.getResponseStep;
import static ycl.daltarex.model.network.NetworkManager.getTaskRunner;
import static ycl.daltarex.model.network.NetworkManager.keys;

import android.text.TextUtils;

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.socket.msg.MessageSerializer;
import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import ycl.daltarex.model.Live;

/**
 * Holds no state of its own. Every method is static and reads the shared endpoint URLs from
 * NetworkManager.keys inside its request step, so it sees whatever keys holds when that step runs,
 * not when the method was called.
 */
public class NetworkLive {

    /**
     * joinLive
     */
    public static PromisedTask<?, ?, Live.JoinLiveResponse> joinLive(final String token, final long liveId) {
        // Posts with postNoRetry, like the join, leave, heartbeat, viewer, brand-info and
        // purchase-log calls. The info and listing calls use postWithRetry instead.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        // When the endpoint URL has not been set, the step reports NOT_INITIALIZED
                        // through fail and returns null instead of building a request.
                        if (keys.live.joinLive == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.joinLive);
                        request.addFormField("token", token);
                        request.addFormField("liveId", liveId);
                        // Profile fields are attached only when the token is non-empty and the
                        // account has a non-zero id, a non-empty display name and a non-null
                        // avatar URL. If any check fails, the request still goes out with just
                        // token and liveId.
                        if (!TextUtils.isEmpty(token)) {
                            final UserInfo userInfo = DaltaRex.getAccount().getUserInfo();
                            if (userInfo != null && userInfo.id != 0 && !TextUtils.isEmpty(userInfo.displayName) && userInfo.avatarUrl != null) {
                                request.addFormField("userId", userInfo.id);
                                request.addFormField("displayName", userInfo.displayName);
                                request.addFormField("avatarUrl", userInfo.avatarUrl.toString());
                            }
                        }
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.JoinLiveResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.JoinLiveResponse run(String s) {
                        // A null body from getResponseStep fails the chain with the fixed error
                        // code shared by the parsers in this class, instead of passing null to the
                        // JSON parser.
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.JoinLiveResponse.class, s);
                    }
                });
    }

    /**
     * leaveLive
     */
    public static PromisedTask<?, ?, Live.BaseResponse> leaveLive(final String token, final long liveId) {
        // Same four-step chain as joinLive, but it sends only token and liveId and never adds
        // profile fields.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.leaveLive == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.leaveLive);
                        request.addFormField("token", token);
                        request.addFormField("liveId", liveId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.BaseResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.BaseResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.BaseResponse.class, s);
                    }
                });
    }

    /**
     * Sends one heartbeat per call, with token and liveId. Nothing here repeats it, so any
     * periodic schedule is driven by the caller.
     */
    public static PromisedTask<?, ?, Live.HeartBeatResponse> heartBeat(final String token, final long liveId) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.heartBeat == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.heartBeat);
                        request.addFormField("token", token);
                        request.addFormField("liveId", liveId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.HeartBeatResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.HeartBeatResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.HeartBeatResponse.class, s);
                    }
                });
    }

    /**
     * The replay calls read their URLs from keys.replay rather than keys.live. They send no token,
     * only liveId and, for the heartbeat, a stay time.
     */
    public static PromisedTask<?, ?, Live.BaseResponse> replayJoinLive(final long liveId) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.replay.replayJoinLive == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.replay.replayJoinLive);
                        request.addFormField("liveId", liveId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.BaseResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.BaseResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.BaseResponse.class, s);
                    }
                });
    }

    /**
     * Mirror of replayJoinLive against the replayLeaveLive URL, with the same single liveId field
     * and BaseResponse parsing.
     */
    public static PromisedTask<?, ?, Live.BaseResponse> replayLeaveLive(final long liveId) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.replay.replayLeaveLive == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.replay.replayLeaveLive);
                        request.addFormField("liveId", liveId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.BaseResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.BaseResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }

                        return Model.fromJson(Live.BaseResponse.class, s);
                    }
                });
    }

    /**
     * addStayTimeMillis is the time to add, in milliseconds; it is converted to seconds before
     * being sent.
     */
    public static PromisedTask<?, ?, Live.BaseResponse> replayHeartBeat(final long liveId, final long addStayTimeMillis) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.replay.replayHeartBeat == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.replay.replayHeartBeat);
                        request.addFormField("liveId", liveId);
                        // Integer division truncates to whole seconds: 2500 ms is sent as 2, 61999
                        // ms as 61, and anything under 1000 ms as 0.
                        request.addFormField("addStayTime", addStayTimeMillis / 1000);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.BaseResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.BaseResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }

                        return Model.fromJson(Live.BaseResponse.class, s);
                    }
                });
    }

    /**
     * Posts a single brand user id and parses the reply into BrandInfo.
     */
    public static PromisedTask<?, ?, Live.BrandInfo> getBrandInfo(final long brandUserId) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) throws TaskError {
                        HttpRequest request = new HttpRequest(keys.live.getBrandInfo);
                        // One id is sent under the field name brandUserIds.
                        request.addFormField("brandUserIds", brandUserId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.BrandInfo>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.BrandInfo run(String s) throws TaskError {
                        return Model.fromJson(Live.BrandInfo.class, s);
                    }
                });
    }

    /**
     * getLiveInfo
     */
    public static PromisedTask<?, ?, Live.GetLiveInfoResponse> getLiveInfo(final long liveId) {
        // Uses postWithRetry and sends liveId, the account token when there is one, and the device
        // locale.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.getLiveInfo == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.getLiveInfo);
                        request.addFormField("liveId", liveId);
                        // The token is read from the current account when the step runs and added
                        // only if it is non-empty. A signed-out caller still gets a request
                        // carrying liveId and deviceLocale.
                        if (!TextUtils.isEmpty(DaltaRex.getAccount().getToken())) {
                            request.addFormField("token", DaltaRex.getAccount().getToken());
                        }
                        // deviceLocale is the default locale tag from Locales, added on every call
                        // whether or not a token is present.
                        request.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.GetLiveInfoResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.GetLiveInfoResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        // Parses with MessageSerializer.gson instead of Model.fromJson; it is the
                        // only parser in this class that does so.
                        return MessageSerializer.gson.fromJson(s, Live.GetLiveInfoResponse.class);
                    }
                });
    }

    /**
     * getStaticLiveInfo
     */
    public static PromisedTask<?, ?, Live.GetStaticLiveInfoResponse> getStaticLiveInfo(final long liveId) {
        // Sends the same fields as getLiveInfo (liveId, an optional account token, deviceLocale)
        // with retries, but posts to the getStaticLiveInfo URL and parses with Model.fromJson.
        return getTaskRunner(DEFAULT_TYPE)
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.getLiveInfo == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.getStaticLiveInfo);
                        request.addFormField("liveId", liveId);
                        if (!TextUtils.isEmpty(DaltaRex.getAccount().getToken())) {
                            request.addFormField("token", DaltaRex.getAccount().getToken());
                        }
                        request.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
                        return request;
                    }
                })
                .then(NetTask.postWithRetry())
                .then(getResponseStep())
                .then(new PromisedTask<String, Void, Live.GetStaticLiveInfoResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.GetStaticLiveInfoResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.GetStaticLiveInfoResponse.class, s);
                    }
                });
    }

    /**
     * listLiveViewer
     */
    public static PromisedTask<?, ?, Live.ListLiveViewerResponse> listLiveViewer(final long liveId) {
        // Posts only liveId, with no token, and no retry.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.listLiveViewer == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.listLiveViewer);
                        request.addFormField("liveId", liveId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.ListLiveViewerResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.ListLiveViewerResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.ListLiveViewerResponse.class, s);
                    }
                });
    }

    /**
     * listLauncherBanner
     */
    public static PromisedTask<?, ?, Live.ListLauncherBannerResponse> listLauncherBanner() {
        // Sends no form fields: a bare request goes to the listLauncherBanner URL with
        // postWithRetry.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.listLauncherBanner == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        return new HttpRequest(keys.live.listLauncherBanner);
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.ListLauncherBannerResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.ListLauncherBannerResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.ListLauncherBannerResponse.class, s);
                    }
                });
    }

    /**
     * Overload for callers that filter by brand. brandIds is passed through unchanged to
     * listLiveInternal.
     */
    public static PromisedTask<?, ?, Live.ListLiveResponse> listLive(final List<String> hostUserIds, final String startTimeFrom, final String startTimeTo, final long offset, final long limit, final boolean asc, final List<Status> status, final long brandUser, final List<String> brandIds) {
        return listLiveInternal(hostUserIds, startTimeFrom, startTimeTo, offset, limit, asc, status, brandUser, brandIds);
    }

    /**
     * Passes an empty brand list, so listLiveInternal adds neither withProduct nor brandFilters.
     */
    public static PromisedTask<?, ?, Live.ListLiveResponse> listLive(final List<String> hostUserIds, final String startTimeFrom, final String startTimeTo, final long offset, final long limit, final boolean asc, final List<Status> status, final long brandUser) {
        return listLiveInternal(hostUserIds, startTimeFrom, startTimeTo, offset, limit, asc, status, brandUser, Collections.<String>emptyList());
    }

    /**
     * listLive
     */
    private static PromisedTask<?, ?, Live.ListLiveResponse> listLiveInternal(final List<String> hostUserIds, final String startTimeFrom, final String startTimeTo, final long offset, final long limit, final boolean asc, final List<Status> status, final long brandUser, final List<String> brandIds) {
        // Shared by both listLive overloads. hostUserIds and status must be non-null: the first is
        // turned into a string with toString and the second is iterated, so null for either throws
        // inside the request step.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.listLive == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(keys.live.listLive);
                        // Only when the developer preference is on is types sent, as the JSON
                        // array ["Normal","Training"]. Otherwise the field is left out.
                        if (DaltaRexPrefs.isDeveloperShowTrainingLive()) {
                            request.addFormField("types", MessageSerializer.gson.toJson(Arrays.asList(Types.Normal.value, Types.Training.value)));
                        }

                        // hostUserIds goes out in List.toString form, not as JSON: the ids "12"
                        // and "34" become [12, 34], and an empty list becomes [].
                        request.addFormField("hostUserIds", hostUserIds.toString());
                        request.addFormField("startTimeFrom", startTimeFrom);
                        request.addFormField("startTimeTo", startTimeTo);
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        request.addFormField("asc", asc);
                        // A non-empty brandIds adds withProduct=true alongside the JSON-encoded
                        // brand list, for example ["a","b"]. An empty list skips both fields.
                        if (!CollectionUtils.isEmpty(brandIds)) {
                            request.addFormField("withProduct", true);
                            request.addFormField("brandFilters", MessageSerializer.gson.toJson(brandIds));
                        }
                        // As in getLiveInfo, the token comes from the current account rather than
                        // from a parameter and is omitted when it is empty.
                        if (!TextUtils.isEmpty(DaltaRex.getAccount().getToken())) {
                            request.addFormField("token", DaltaRex.getAccount().getToken());
                        }
                        // Each Status is mapped to its wire string and the list is JSON-encoded:
                        // [Started, Ended] is sent as ["Started","Ended"], and an empty list sends
                        // [].
                        final List<String> jsonArray = new ArrayList<>();
                        for (final Status s : status) {
                            jsonArray.add(s.value);
                        }
                        request.addFormField("status", MessageSerializer.gson.toJson(jsonArray));

                        // A brandUser of 0 means no brand filter, so brandUserId is left out.
                        if (brandUser != 0) {
                            request.addFormField("brandUserId", brandUser);
                        }

                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.ListLiveResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.ListLiveResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.ListLiveResponse.class, s);
                    }
                });
    }

    /**
     * listVideoWall
     */
    public static PromisedTask<?, ?, Live.ListVideoWallResponse> listVideoWall(final long offset, final long limit, final String testCase, final long brandUser) {
        // Sends offset, limit and testCase as given, with retries, and adds brandUserId only for a
        // non-zero brandUser, as listLive does.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.listVideoWall == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.listVideoWall);
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        request.addFormField("testCase", testCase);
                        if (brandUser != 0) {
                            request.addFormField("brandUserId", brandUser);
                        }
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.ListVideoWallResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.ListVideoWallResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.ListVideoWallResponse.class, s);
                    }
                });
    }

    /**
     * Posts without retry. liveId is always sent; the user id is optional.
     */
    public static PromisedTask<?, ?, Live.BaseResponse> logProductPurchase(final long liveId, final long userIdParam) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.logProductPurchase == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }

                        HttpRequest request = new HttpRequest(keys.live.logProductPurchase);
                        request.addFormField("liveId", liveId);
                        // Only a positive user id is sent. A value of 0 or below leaves userId
                        // out, so the request carries liveId alone.
                        if (userIdParam > 0) {
                            request.addFormField("userId", userIdParam);
                        }
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postNoRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.BaseResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.BaseResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.BaseResponse.class, s);
                    }
                });
    }

    /**
     * listNotification
     */
    public static PromisedTask<?, ?, Live.ListNotificationResponse> listNotification(final String token, final long userId) {
        // Token and userId come from the arguments, not from the account as in getLiveInfo and
        // listLive. The call uses postWithRetry.
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.listNotification == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.listNotification);
                        request.addFormField("token", token);
                        request.addFormField("userId", userId);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.ListNotificationResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.ListNotificationResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.ListNotificationResponse.class, s);
                    }
                });
    }

    /**
     * listBrandLive
     */
    public static PromisedTask<?, ?, Live.ListBrandLiveResponse> listBrandLive(final String token, final long userId, final List<Long> brandUserIds, final Integer offset, final Integer limit, final Boolean asc) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.listBrandLive == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.listBrandLive);
                        request.addFormField("token", token);
                        request.addFormField("userId", userId);
                        // brandUserIds is encoded with Model.listToJsonArray and left out when
                        // null. offset, limit and asc are boxed values passed to addFormField as
                        // given.
                        if (brandUserIds != null) {
                            request.addFormField("brandUserIds", Model.listToJsonArray(brandUserIds));
                        }
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        request.addFormField("asc", asc);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.ListBrandLiveResponse>() {
                    @Override
                    @SuppressWarnings("SpellCheckingInspection")
                    protected Live.ListBrandLiveResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.ListBrandLiveResponse.class, s);
                    }
                });
    }

    /**
     * videoTime is sent as the caller's int, with no unit conversion, unlike replayHeartBeat,
     * which turns milliseconds into seconds before sending.
     */
    public static PromisedTask<?, ?, Live.CaptionOffsetResponse> getCaptionOffsetByVideotime(long liveId, int videoTime) {
        return getTaskRunner(DEFAULT_TYPE)
                //建立 HttpRequest
                .then(new PromisedTask<NetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(NetworkManager input) {
                        if (keys.live.getCaptionOffsetByVideotime == null) {
                            fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                            return null;
                        }
                        HttpRequest request = new HttpRequest(keys.live.getCaptionOffsetByVideotime);
                        request.addFormField("liveId", liveId);
                        request.addFormField("videoTime", videoTime);
                        return request;
                    }
                })
                //執行網路連線
                .then(NetTask.postWithRetry())
                //取得回應String
                .then(getResponseStep())
                //Parsing response json
                .then(new PromisedTask<String, Void, Live.CaptionOffsetResponse>() {
                    @Override
                    protected Live.CaptionOffsetResponse run(String s) {
                        if (s == null) {
                            fail(-2147483645);
                            return null;
                        }
                        return Model.fromJson(Live.CaptionOffsetResponse.class, s);
                    }
                });
    }


    /**
     * Wire strings for live types. In this class only Normal and Training are sent, and only
     * through listLive's developer-only types field.
     */
    public static enum Types {
        Normal("Normal"),
        Preview("Preview"),
        Training("Training"),
        Brand("Brand");

        public final String value;

        Types(String value) {
            this.value = value;
        }

    }

    /**
     * Maps live states to the strings sent in listLive's status array. value is set once in the
     * constructor and is not reassigned anywhere in this class.
     */
    public static enum Status {
        Pending("Pending"),
        Started("Started"),
        Ended("Ended"),
        Cancelled("Cancelled"),
        Paused("Paused");


        private Status(String v) {
            value = v;
        }

        private String value;

        /**
         * Scans the constants in declaration order for an exact, case-sensitive match on value.
         * Any other input, including null or "started" in lower case, falls back to Cancelled
         * instead of failing.
         */
        public static Status fromValue(String v) {
            for (Status c : Status.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            return Cancelled;
        }
    }
}
