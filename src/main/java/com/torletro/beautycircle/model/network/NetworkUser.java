package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/*
 * Collection of Network calls to BeautyCircle User API.
 */
public class NetworkUser {
    /** The kinds of user lists that the user-list pages show. */
    public enum UserListType {
        BRAND,
        CELEBRITIES,
        EDITORIAL,
        EVENT_SELECTED_USER,
        FACEBOOK_FRIEND,
        NOTIFY_REFERENCE,
        RECOMMENDATION,
        SEARCH,
        WEEKLY_STARS
    }

    /**
     * While false, the next user-info query goes to the server rather than to a cached answer.
     */
    private static volatile boolean cacheValid = true;

    public static void setCacheValid(boolean valid) {
        cacheValid = valid;
    }

    /**
     * The profile of userId as curUserId sees it (isFollowed, ...).
     */
    public static PromisedTask<?, ?, UserInfo> queryUserInfo(final Long userId, final Long curUserId, final String token) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.user == null
                        || NetworkService.initResponse.user.userInfo == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.user.userInfo);
                request.addFormField("userId", userId);
                request.addFormField("curUserId", curUserId);
                request.addFormField("token", token);
                request.setAsync(cacheValid);
                request.setIgnoreCache(!cacheValid);
                cacheValid = true;
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, UserInfo>() {
                    @Override
                    protected UserInfo run(String data) {
                        return Model.fromJson(UserInfo.class, data);
                    }
                });
    }

    /**
     * Reads the signed-in user's profile and stores it with the account, telling the account
     * listeners; it fails when no one is signed in or the token is no longer known.
     */
    public static PromisedTask<?, ?, Void> fetchUserInfo(final String token) {
        return queryUserInfo(AccountManager.getUserId(), AccountManager.getUserId(), token)
                .then(new PromisedTask<UserInfo, Void, Void>() {
                    @Override
                    protected Void run(UserInfo userInfo) {
                        if (token == null || userInfo == null) {
                            fail(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                            return null;
                        }
                        AccountManager.updateAccount(token, userInfo, true);
                        return null;
                    }
                });
    }
}
