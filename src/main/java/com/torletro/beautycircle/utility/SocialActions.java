/*
 * Wraps social network calls so that point actions are recorded as their results pass through. It
 * also shows point hint toasts, keeps a pending-share flag and a daily open-app time in
 * preferences, and builds signed query strings. Each wrapper chains a PromisedTask whose run
 * passes the value on, or yields null. Its deliverResult records the point before calling super,
 * so the point is recorded ahead of any later handler. The toast methods first wait for the
 * asynchronous credit-enabled check and show nothing if it yields false or fails.
 */
package com.torletro.beautycircle.utility;

import android.content.Context;
import android.text.format.DateUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.model.Comment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.YMKCNetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.PfCommon;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UrlUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class SocialActions {
    /**
     * The LikePost point is recorded in deliverResult() before super.deliverResult() passes the result on.
     * run() yields null because the chain carries no value.
     */
    public static PromisedTask<?, ?, Void> likePost(String gplusId, String emailId, long postId) {
        return NetworkPost.likePost(gplusId, emailId, postId).then(new PromisedTask<Void, Void, Void>() {
            @Override
            protected void deliverResult(Void result) {
                // Handle Point Action
                PointHelper.INSTANCE.recordPointAction( PointActionSetting.LikePost, 0L, false);
                super.deliverResult(result);
            }

            @Override
            protected Void run(Void param) {
                return null;
            }
        });
    }

    @Deprecated
    public static PromisedTask<?, ?, Comment> createComment(String gplusId, String emailId, long postId, String message, Tags tags, ArrayList<String> images) {
        // Passes the comment through unchanged and records no point.
        return NetworkPost.createComment(gplusId, emailId, postId, message, tags, images).then(new PromisedTask<Comment, Void, Comment>() {
            @Override
            protected void deliverResult(Comment result) {
                super.deliverResult(result);
            }

            @Override
            protected Comment run(Comment param) {
                return param;
            }
        });
    }

    public static PromisedTask<?, ?, Void> followUser(String emailId, long toFollowUserId, final boolean follow) {
        return NetworkUser.followUser(emailId, toFollowUserId).then(new PromisedTask<Void, Void, Void>() {
            @Override
            protected void deliverResult(Void result) {
                // Following records a FollowUser point. Unfollowing instead removes that action's
                // entry from the point cache, looked up by its code name.
                if (follow) {
                    PointHelper.INSTANCE.recordPointAction(PointActionSetting.FollowUser, 0L, false);
                } else {
                    PointHelper.INSTANCE.getPointCache().remove(PointActionSetting.FollowUser.getCodeName());
                }
                super.deliverResult(result);
            }

            @Override
            protected Void run(Void param) {
                return null;
            }
        });
    }

    public static PromisedTask<?, ?, YMKCNetworkPost.CreatePostsResult > createPost(String gplusId, String emailId, String action, Post selectedPost, ArrayList<SubPost> subPosts)
    {
        return  NetworkPost.createPost(gplusId, emailId, action, selectedPost, subPosts).then(new PromisedTask<YMKCNetworkPost.CreatePostsResult,Void, YMKCNetworkPost.CreatePostsResult>(){
            protected void deliverResult(YMKCNetworkPost.CreatePostsResult result)
            {
                // The point is tied to the main post's id. With no main post, no point is
                // recorded, but the result is still delivered.
                if (result.mainPost != null) {
                    PointHelper.INSTANCE.recordPointAction(PointActionSetting.CreatePost, result.mainPost.postId, false);
                }
                super.deliverResult(result);
            }

            protected YMKCNetworkPost.CreatePostsResult run(YMKCNetworkPost.CreatePostsResult param)
            {
                return param;
            }
        });
    }

    public static void showGetPointHint(String key, final int point) {
        // Always passes showSmall as true, so repeat calls still get the small toast.
        showPointHintOnce(key, point, true);
    }

    /**
     * The large hint shows once per key. Its flag is read with a default of true and set to false
     * after the first showing, so later calls fall through to the small toast.
     */
    public static void showPointHintOnce(final String key, final int point, final boolean showSmall) {
        FutureUtils.attach(BcFeatureUtils.isCreditEnabledAsync(),
                new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleResult(result);
                    }

                    public void handleResult(final Boolean result) {
                        if(result){  // Only actual earn a point then show hint
                            if (BeautyCircleLogger.getInstance().getBoolean(key, true)) {
                                ToastHelper.showToastWithText(R.layout.bc_dialog_get_point_hint, R.id.bc_dialog_point_message, point);
                                BeautyCircleLogger.getInstance().putBoolean(key, false);
                            } else {
                                // Show small toast
                                PfCommon.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With showSmall false, a repeat call shows nothing.
                                        if (showSmall) {
                                            ToastHelper.showToast(R.layout.bc_dialog_get_point_hint_small);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    // A failed credit check shows no hint.
                    @Override
                    public void onFailure(Throwable t) {
                    }
                }
        );
    }

    public static void showPointHintSmall() {
        FutureUtils.attach(BcFeatureUtils.isCreditEnabledAsync(),
                new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleResult(result);
                    }

                    public void handleResult(final Boolean result) {
                        // The small toast shows on every call while credit is enabled, with no
                        // preference flag involved.
                        if(result){  // Only actual earn a point then show hint
                            // Show small toast
                            PfCommon.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(R.layout.bc_dialog_get_point_hint_small);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }
        );
    }

    private static final String PREF_KEY_SHARE_POST = "PREF_KEY_SHARE_POST";
    private static final String PREF_KEY_OPEN_APP_TIMESTAMP = "PREF_KEY_OPEN_APP_TIMESTAMP";

    public static void recordSharePost(boolean shareOK, Long postId) {
        // Without an account token, nothing is recorded and nothing is stored.
        if (AccountManager.getAccountToken() != null) {
            if (shareOK) {
                // A successful share records a ShareToOther point against the post id, with the
                // third argument true.
                PointHelper.INSTANCE.recordPointAction(PointActionSetting.ShareToOther, postId, true);
            }
            // The stored flag reflects the last call: true after a successful share and false
            // after a failed one. awardPendingSharePoints reads it later.
            BeautyCircleLogger.getInstance().putBoolean(PREF_KEY_SHARE_POST, shareOK);
        }
    }

    public static void awardPendingSharePoints() {
        PreferencesWrapper logger = BeautyCircleLogger.getInstance();
        final String key = PREF_KEY_SHARE_POST;
        Boolean shareOK = logger.getBoolean(key, false);
        // A pending share records another ShareToOther point with id 0 and false, then clears the
        // flag through recordSharePost(false, 0L). That clear happens only with an account token,
        // so while logged out the flag stays true.
        if (shareOK) {
            PointHelper.INSTANCE.recordPointAction(PointActionSetting.ShareToOther, 0L, false);
            recordSharePost(false, 0L);
        }
    }

    public static Long truncateToDay(Long millis) {
        // Integer division floors to a whole number of days since the epoch. For example,
        // 90,000,000 ms becomes 86,400,000, the start of that UTC day.
        return (millis / DateUtils.DAY_IN_MILLIS) * DateUtils.DAY_IN_MILLIS;
    }

    public static String signTimestampUser(long timestamp, long emailId){
        // The fields are joined in a fixed order into one string, which UrlUtils.sign then signs.
        // Each sign method below follows the same pattern.
        return UrlUtils.sign("timeStamp=" + timestamp + "&userId=" + emailId, "YOUR_SIGNING_KEY", "");
    }

    public static String signLogUser(String logId, long timestamp, long emailId){
        // Only logId is URL-encoded before signing. The numbers are appended as decimal text.
        return UrlUtils.sign("logId=" + UrlUtils.encode(logId) + "&timeStamp=" + timestamp + "&userId=" + emailId, "YOUR_SIGNING_KEY", "");
    }

    public static String signPagedQuery(int limit, String next, Long timestamp, Long emailId){
        // next is appended as given. A null Long timestamp or user id appears in the string as the
        // text null.
        return UrlUtils.sign("limit=" + limit + "&next=" + next + "&timeStamp=" + timestamp + "&userId=" + emailId, "YOUR_SIGNING_KEY", "");
    }

    public static String signCouponGroupQuery(long couponId, long groupId, Long timestamp, Long emailId){
        return UrlUtils.sign("couponId=" + couponId + "&groupId=" + groupId + "&timeStamp=" + timestamp + "&userId=" + emailId, "YOUR_SIGNING_KEY", "");
    }

    public static void awardOpenAppPoints() {
        Context context = PfCommon.getContext();
        final String name = "BeautyCircle";
        PreferencesWrapper preferencesWrapper = new PreferencesWrapper(context, name);
        // The stored value is the end of the last rewarded local day. It reads as 0 when never
        // set, so the first call passes the check below.
        long lastPointTimeMillis = preferencesWrapper.getLong(PREF_KEY_OPEN_APP_TIMESTAMP, 0L);

        long currentMiliSeconds = System.currentTimeMillis();
        // A call at or before that stored end-of-day time returns early. This allows at most one
        // recorded OpenApp point per local day.
        if (currentMiliSeconds <= lastPointTimeMillis) {
            return;
        }

        // Without a token, nothing is recorded or stored, so a later call after sign-in still
        // qualifies.
        if (AccountManager.getAccountToken() != null) {
            // The action id is the start of the current UTC day, so every call on the same UTC day
            // uses the same id.
            Long timeStamp = truncateToDay(System.currentTimeMillis());
            PointHelper.INSTANCE.recordPointAction(PointActionSetting.OpenApp, timeStamp,  false);

            // Store the end of today
            Calendar tomorrow = Calendar.getInstance();
            // Despite the variable name, this sets 23:59:59 of the current local day. The
            // millisecond field keeps its current value.
            tomorrow.set(Calendar.HOUR_OF_DAY, 23);
            tomorrow.set(Calendar.MINUTE, 59);
            tomorrow.set(Calendar.SECOND, 59);
            preferencesWrapper.putLong(PREF_KEY_OPEN_APP_TIMESTAMP, tomorrow.getTimeInMillis());
        }
    }
}
