/*
 * Extends UserInfo with a token, an account email and an account source name.
 */
package com.torletro.beautycircle.model;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;

public class ShareAccountInfo extends UserInfo {
    public String token;
    public String accountEmail;
    public String accountSource;

    /**
     * A null userinfo gives null; otherwise the inherited fields are copied by passing userinfo's
     * toString() text to Model.fromJson, and the three extra fields are set only if that parse
     * returns an object.
     */
    public static ShareAccountInfo fromUserInfo(UserInfo userinfo, String token,
                                                String accountEmail, AccountManager.AccountSource accountSource) {
        if (userinfo == null) {
            return null;
        }
        ShareAccountInfo shareAccountInfo = Model.fromJson(ShareAccountInfo.class, userinfo.toString());
        if (shareAccountInfo != null) {
            shareAccountInfo.token = token;
            shareAccountInfo.accountEmail = accountEmail;
            // The source is stored as its toString() text; a null source stays null.
            shareAccountInfo.accountSource = accountSource == null ? null : accountSource.toString();
        }
        return shareAccountInfo;
    }
}
