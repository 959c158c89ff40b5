/*
 * Describes one recommended user as received from the server: identity, avatar, follower count,
 * some posts and the source of the recommendation. getSourceText turns the source value into a
 * localized label, and toUserInfo converts the record into a UserInfo that is cached on first use
 * and kept in step with the local follow flag.
 */
package com.torletro.beautycircle.model;

import android.content.Context;
import android.net.Uri;

import com.torletro.beautycircle.R;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.Defaults;

import java.util.List;

public class UserRecommend extends Model {
    public Long user_id;
    public String user_name;
    public String unique_id;
    public Uri avatar_url;
    public String source;//recommendation source
    public String source_user_name;//If the source is following/follower, it should be the first following/follower's name
    public Integer source_user_count; //source user count
    public Integer follower_count;
    public List<Post> post;//contains post_id, post_img;
    /**
     * Local follow state, starting false; toUserInfo copies it into the cached UserInfo on every
     * call.
     */
    public boolean mIsFollowed = false;

    public static class Post extends Model {
        public Long post_id;
        public Uri post_img;
    }

    //recommendation sources
    public static final String UGC = "UGC";
    public static final String PGC = "PGC";
    public static final String FOLLOWING = "following";
    public static final String FOLLOWER = "follower";
    public static final String MY_FOLLOWER = "myfollower";
    public static final String FACEBOOK = "facebook";
    public static final String WEIBO = "weibo";
    public static final String NEW_USER = "new_user";
    public static final String LIVE_CASTER = "live_caster";
    public static final String FEATURE_STAR = "feature_star";

    @Override
    public Long getTimestamp() {
        // Returns the user id in place of a timestamp.
        return user_id;
    }

    /**
     * Returns null when there is no application context or no source; any source not matched below
     * falls back to the popular label.
     */
    public String getSourceText() {
        Context context = PfCommon.getContext();
        if (context == null || source == null) {
            return null;
        }
        switch (source) {
            case UGC:
                return context.getString(R.string.bc_recommendation_suggestion);
            case PGC:
                return context.getString(R.string.bc_recommendation_popular);
            case FOLLOWING:
            case FOLLOWER:
                // The named user is counted apart from the others, so a count of 3 passes 2 as the
                // number of others; a null count or a count of 1 uses the plain followed label.
                if (source_user_count != null && source_user_count > 1) {
                    return context.getString(R.string.bc_recommendation_followed_plus, source_user_name, source_user_count - 1);
                } else {
                    return context.getString(R.string.bc_recommendation_followed, source_user_name);
                }
            case NEW_USER:
                return context.getString(R.string.bc_recommendation_new_user);
            case LIVE_CASTER:
                return context.getString(R.string.bc_recommendation_live_caster);
            case FEATURE_STAR:
                return context.getString(R.string.bc_recommendation_feature_star);
            case WEIBO:
                return context.getString(R.string.bc_recommendation_weibo);
            case FACEBOOK:
                return context.getString(R.string.bc_recommendation_facebook);
            case MY_FOLLOWER:
                return context.getString(R.string.bc_recommendation_my_follower);
        }

        return context.getString(R.string.bc_recommendation_popular);
    }

    /**
     * Transient, so Java serialization skips it; built once by toUserInfo.
     */
    private transient UserInfo cachedUserInfo;

    /**
     * Only the follow flag is refreshed on later calls; the other fields keep their first-call
     * values, and every caller shares the one returned instance.
     */
    public UserInfo toUserInfo() {
        if (cachedUserInfo != null) {
            cachedUserInfo.isFollowed = mIsFollowed;
            return cachedUserInfo;
        }

        cachedUserInfo = new UserInfo();
        cachedUserInfo.id = Defaults.orZero(user_id);
        cachedUserInfo.uniqueId = unique_id;
        cachedUserInfo.isFollowed = mIsFollowed;
        cachedUserInfo.displayName = user_name;
        cachedUserInfo.avatarUrl = avatar_url;
        cachedUserInfo.followerCount = follower_count;
        return cachedUserInfo;
    }
}
