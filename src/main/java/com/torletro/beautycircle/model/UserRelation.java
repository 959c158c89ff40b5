/*
 * Server record of a user's id, display name and follow state, convertible to a UserInfo.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;

public class UserRelation extends Model {
    public long id;
    public Boolean isFollowed;
    public String displayName;

    private transient UserInfo cachedUserInfo;

    /**
     * Builds the UserInfo once; later changes to these fields, including isFollowed, do not reach
     * the cached copy.
     */
    public UserInfo toUserInfo() {
        if (cachedUserInfo != null) {
            return cachedUserInfo;
        }

        cachedUserInfo = new UserInfo();
        cachedUserInfo.id = id;
        cachedUserInfo.isFollowed = isFollowed;
        cachedUserInfo.displayName = displayName;
        return cachedUserInfo;
    }
}
