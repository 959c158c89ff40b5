/*
 * Author details attached to posts and comments. toUserInfo copies them into a new UserInfo,
 * mapping userId to id, avatar to avatarUrl and cover to coverUrl, and shares the Uri objects
 * rather than copying them.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;

public class Creator extends Model {
    public long userId;
    public Boolean isFollowed;
    public String displayName;
    public Uri avatar;
    public Uri cover;
    public String description;
    public String userType;

    /** 是否為本週之星 */
    public Boolean starOfWeek;

    public UserInfo toUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.id = userId;
        userInfo.isFollowed = isFollowed;
        userInfo.displayName = displayName;
        userInfo.avatarUrl = avatar;
        userInfo.coverUrl = cover;
        userInfo.userType = userType;
        userInfo.description = description;
        userInfo.starOfWeek = starOfWeek;
        return userInfo;
    }
}
