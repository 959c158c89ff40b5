package com.renvivel.model.network.account;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * A user's account as the server sends it. Boxed fields stay null when the reply leaves them out.
 * moreInfo and attribute hold JSON text.
 */
public class UserInfo extends Model {
    public Long id;
    public String displayName;
    public String name;
    public Uri avatarUrl;
    public Uri coverUrl;
    public Uri iconUrl;
    public String description;
    public String userType;
    public String userSubType;
    public Boolean starOfWeek;
    public Boolean isFollowed;
    public Integer followerCount;
    public Integer followingCount;
    public Integer postCount;
    public String uniqueId;
    public String email;
    public String receiveEmail;
    public SubscribeMail subscribeMail;
    public String gender;
    public String birthDay;
    public String phone;
    public String address;
    public String region;
    public String attribute;
    public String moreInfo;
    public Credit credit;
    public Date lastModified;
    /** Whether a list shows this user; kept on this device only. */
    public transient boolean visible = true;

    public static final Comparator<UserInfo> comparatorOfDisplayName = new Comparator<UserInfo>() {
        @Override
        public int compare(UserInfo a, UserInfo b) {
            String x = a.displayName != null ? a.displayName : "";
            String y = b.displayName != null ? b.displayName : "";
            return x.compareToIgnoreCase(y);
        }
    };

    public static class SubscribeMail extends Model {
        public String email;
        public Boolean isValid;
        public Boolean isEmailVerified;
    }

    /** The server's answer to a subscription check: one entry per store subscription. */
    public static class CheckIAPResponse extends Model {
        public ArrayList<CheckIAPInfo> results;
    }

    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }

    public static class MoreInfo extends Model {
        public String brandType;
    }

    /** Lists of users key their rows by the user id. */
    @Override
    public Long getId() {
        return id;
    }

    public boolean isFollowing() {
        return isFollowed != null && isFollowed;
    }

    /** The moreInfo JSON as an object, or null when there is none. */
    public MoreInfo getMoreInfo() {
        return moreInfo == null || moreInfo.isEmpty() ? null : Model.fromJson(MoreInfo.class, moreInfo);
    }
}
