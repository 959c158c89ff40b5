/*
 * Builds and starts the app's remote calls for users, groups, follow lists, stickers, app
 * start-up, heartbeats and live sharing. Each method assembles an ordered list of name/value
 * RequestParam entries, most of them beginning with the session token read from UserSession. It
 * then hands that list, a service name, a method name and a result element class to a
 * FriendCallbacks.UnitClosingTask. The task is configured through chained with-calls and started
 * by execute, and the returned FriendCallbacks goes back to the caller. Methods taking an Executor
 * let the caller choose where the task runs.
 */
package com.torletro.you.friends;

import android.os.AsyncTask;

import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.sticker.StickerPackRef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class FriendRequests {
    /**
     * Sends only the session token and delivers a single UserInfo to the callback.
     */
    public static FriendCallbacks<UserInfo> getUserInfo(FriendsManager manager,
                                                        FriendCallbacks.ResultCallback2<UserInfo> callback,
                                                        FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        // The token is read from UserSession each time a request is built; nothing here caches it
        // between calls.
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));

        // execute is the last link in the chain, so every with-call configures the task before it
        // starts, and the started task is what the method returns.
        return new FriendCallbacks.UnitClosingTask<>("user", "userInfo", paramList, UserInfo.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Posts a new group: groupType is always sent, displayName only when it has text, and each
     * member id becomes its own userId parameter.
     */
    public static FriendCallbacks<Group> createGroup(FriendsManager manager,
                                                     List<Long> userIds,
                                                     String displayName,
                                                     String groupType,
                                                     FriendCallbacks.ResultCallback2<Group> callback,
                                                     FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupType", groupType));

        // An empty name is left out entirely, while updateGroup sends any non-null name, including
        // an empty one.
        if (displayName != null && !displayName.isEmpty())
            paramList.add(new RequestParam("displayName", displayName));

        // userIds must not be null, because the for-each loop throws NullPointerException on a
        // null list. For ids [4, 9] the request carries userId=4 and then userId=9 as two
        // parameters with the same name.
        for (Long userId : userIds) {
            paramList.add(new RequestParam("userId", String.valueOf(userId)));
        }

        // withPost is set for this call; the simple user calls such as blockUser leave it out.
        return new FriendCallbacks.UnitClosingTask<>("group", "createGroup", paramList, Group.class)
                .withManager(manager)
                .withPost()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Blocks one user by id and delivers the reply to the callback typed as a String.
     */
    public static FriendCallbacks<String> blockUser(FriendsManager manager,
                                                    long userId,
                                                    FriendCallbacks.ResultCallback2<String> callback,
                                                    FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("userId", String.valueOf(userId)));

        return new FriendCallbacks.UnitClosingTask<>("user", "blockUser", paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Same two parameters as blockUser; only the method name unblockUser differs.
     */
    public static FriendCallbacks<String> unblockUser(FriendsManager manager,
                                                      long userId,
                                                      FriendCallbacks.ResultCallback2<String> callback,
                                                      FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("userId", String.valueOf(userId)));

        return new FriendCallbacks.UnitClosingTask<>("user", "unblockUser", paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    public static FriendCallbacks<Friend> listGroupMembers(FriendsManager manager,
                                                           long groupId,
                                                           int pageIndex,
                                                           FriendCallbacks.ResultCallback2<List<Friend>> callback,
                                                           FriendCallbacks.ErrorCallback errorCallback) {
        // Overload that runs the request on AsyncTask.THREAD_POOL_EXECUTOR, where it may run at
        // the same time as other requests.
        return listGroupMembers(manager, AsyncTask.THREAD_POOL_EXECUTOR, groupId, pageIndex, callback, errorCallback);
    }

    /**
     * Fetches one page of a group's members. The task is typed by the element class Friend, while
     * the callback receives a List<Friend>.
     */
    public static FriendCallbacks<Friend> listGroupMembers(FriendsManager manager,
                                                           Executor executor,
                                                           long groupId,
                                                           int pageIndex,
                                                           FriendCallbacks.ResultCallback2<List<Friend>> callback,
                                                           FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupId", String.valueOf(groupId)));
        // pageIndex is sent as decimal text with no range check here, so a negative value goes out
        // as is, for example "-1".
        paramList.add(new RequestParam("pageIndex", String.valueOf(pageIndex)));

        // List-style requests in this class also call withDefaults; single-object and action calls
        // such as createGroup and blockUser do not.
        return new FriendCallbacks.UnitClosingTask<>("group", "listGroupMembers", paramList, Friend.class)
                .withManager(manager)
                .withDefaults()
                .withPost()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(executor)
                .execute();
    }

    /**
     * Sends only the fields the caller wants to change: each nullable argument left null is
     * omitted from the request.
     */
    public static FriendCallbacks<Group> updateGroup(FriendsManager manager,
                                                     long groupId,
                                                     String displayName,
                                                     Boolean isNotificationDisabled,
                                                     Boolean isMessageRequestApproved,
                                                     Boolean isUserBlocked,
                                                     FriendCallbacks.ResultCallback2<Group> callback,
                                                     FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupId", String.valueOf(groupId)));

        if (displayName != null) {
            paramList.add(new RequestParam("displayName", displayName));
        }

        // String.valueOf on a Boolean gives "true" or "false", so each flag has three states:
        // Boolean.TRUE sends true, Boolean.FALSE sends false, and null sends nothing.
        if (isNotificationDisabled != null) {
            paramList.add(new RequestParam("isNotificationDisabled", String.valueOf(isNotificationDisabled)));
        }

        if (isMessageRequestApproved != null) {
            paramList.add(new RequestParam("isMessageRequestApproved", String.valueOf(isMessageRequestApproved)));
        }

        if (isUserBlocked != null) {
            paramList.add(new RequestParam("isUserBlocked", String.valueOf(isUserBlocked)));
        }

        return new FriendCallbacks.UnitClosingTask<>("group", "updateGroup", paramList, Group.class)
                .withManager(manager)
                .withPost()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Leaves the given group under the token's identity. Unlike createGroup and updateGroup, the
     * task is not configured withPost.
     */
    public static FriendCallbacks<String> leaveGroup(FriendsManager manager,
                                                     long groupId,
                                                     FriendCallbacks.ResultCallback2<String> callback,
                                                     FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupId", String.valueOf(groupId)));

        return new FriendCallbacks.UnitClosingTask<>("group", "leaveGroup", paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Removes one member per call. Only a single userId parameter is sent, so removing several
     * users takes one call for each.
     */
    public static FriendCallbacks<String> deleteMembers(FriendsManager manager,
                                                        long groupId,
                                                        long userId,
                                                        FriendCallbacks.ResultCallback2<String> callback,
                                                        FriendCallbacks.ErrorCallback errorCallback) {
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupId", String.valueOf(groupId)));
        paramList.add(new RequestParam("userId", String.valueOf(userId)));

        return new FriendCallbacks.UnitClosingTask<>("group", "deleteMembers", paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Invoke API to extract friend blocked list any time.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<Friend> listBlockedUsers(FriendsManager manager,
                                                           Executor executor,
                                                           int pageIndex,
                                                           FriendCallbacks.ResultCallback2<List<Friend>> callback,
                                                           FriendCallbacks.ErrorCallback errorCallback) {
        // Sends only the token and the page index. No page size is sent here, unlike in
        // listStickerPacks.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("pageIndex", String.valueOf(pageIndex)));

        return new FriendCallbacks.UnitClosingTask<>("user", "listBlockedUsers", paramList, Friend.class)
                .withManager(manager)
                .withDefaults()
                .withPost()
                .withExecutor(executor)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .execute();
    }

    /**
     * Invoke API to extract group list any time.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<Group> listGroups(FriendsManager manager,
                                                    Executor executor,
                                                    int pageIndex,
                                                    FriendCallbacks.ResultCallback2<List<Group>> callback,
                                                    FriendCallbacks.ErrorCallback errorCallback) {
        // Same paging shape as listBlockedUsers, but on the group service with Group elements.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("pageIndex", String.valueOf(pageIndex)));

        return new FriendCallbacks.UnitClosingTask<>("group", "listGroups", paramList, Group.class)
                .withManager(manager)
                .withDefaults()
                .withPost()
                .withExecutor(executor)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .execute();
    }

    /**
     * Invoke API to get the info of a group any time.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<Group> getGroupInfo(FriendsManager manager,
                                                      long groupId,
                                                      FriendCallbacks.ResultCallback2<List<Group>> callback,
                                                      FriendCallbacks.ErrorCallback errorCallback) {
        // One groupId is sent, but the callback is typed for List<Group>, so callers read the
        // group out of the delivered list.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupId", String.valueOf(groupId)));

        return new FriendCallbacks.UnitClosingTask<>("group", "groupInfo", paramList, Group.class)
                .withManager(manager)
                .withPost()
                .withDefaults()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Invoke API to add users in the members of group.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<Group> addGroupMembers(FriendsManager manager,
                                                         long groupId,
                                                         List<Long> userIds,
                                                         FriendCallbacks.ResultCallback2<Group> callback,
                                                         FriendCallbacks.ErrorCallback errorCallback) {
        // A null userIds list is accepted here and sends only the token and groupId, whereas
        // createGroup throws on a null list. Unboxing each Long to long throws
        // NullPointerException if the list holds a null element.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("groupId", String.valueOf(groupId)));

        if (userIds != null) {
            for (long id : userIds) {
                paramList.add(new RequestParam("userId", String.valueOf(id)));
            }
        }

        return new FriendCallbacks.UnitClosingTask<>("group", "addGroupMembers", paramList, Group.class)
                .withManager(manager)
                .withPost()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    public static FriendCallbacks<Friend> listFollowings(FriendsManager manager,
                                                         Executor executor,
                                                         int pageIndex,
                                                         FriendCallbacks.ResultCallback2<List<Friend>> callback,
                                                         FriendCallbacks.ErrorCallback errorCallback) {
        // Pages through the followship service's listFollowings results as Friend elements, on the
        // caller's executor.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("pageIndex", String.valueOf(pageIndex)));

        return new FriendCallbacks.UnitClosingTask<>("followship", "listFollowings", paramList, Friend.class)
                .withManager(manager)
                .withDefaults()
                .withPost()
                .withExecutor(executor)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .execute();
    }

    /**
     * Invoke the app init API for a new install.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<String> initAppWithNewInstall(FriendsManager manager,
                                                             Executor executor,
                                                             String country,
                                                             String locale,
                                                             String ap,
                                                             String version,
                                                             String cursor,
                                                             boolean isNewInstalled,
                                                             FriendCallbacks.ResultCallback2<String> callback,
                                                             FriendCallbacks.ErrorCallback errorCallback) {
        // Parameters go out in a fixed order: platform, country, locale, ap, version,
        // isNewInstalled, then the optional cursor and token. The platform value is always the
        // literal "android".
        List<RequestParam> paramList = new ArrayList<>();

        paramList.add(new RequestParam("platform", "android"));
        paramList.add(new RequestParam("country", country));
        paramList.add(new RequestParam("locale", locale));
        paramList.add(new RequestParam("ap", ap));
        paramList.add(new RequestParam("version", version));
        // The boolean is sent as the text "true" or "false".
        paramList.add(new RequestParam("isNewInstalled", String.valueOf(isNewInstalled)));

        // Only a null cursor is omitted; an empty string is still sent as an empty cursor value.
        if (cursor != null) {
            paramList.add(new RequestParam("cursor", cursor));
        }

        // The token is only sent when the user has one
        if (UserSession.getInstance().getToken() != null && !UserSession.getInstance().getToken().isEmpty()) {
            paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        }

        // The service and path come from FriendsManager constants rather than literals; initApp
        // uses the same SERVICE constant with its own path.
        return new FriendCallbacks.UnitClosingTask<>(FriendsManager.SERVICE, FriendsManager.INIT_APP_WITH_NEW_INSTALL_PATH, paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(executor)
                .execute();
    }

    /**
     * Invoke the app init API.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<String> initApp(FriendsManager manager,
                                                  Executor executor,
                                                  String country,
                                                  String locale,
                                                  String ap,
                                                  String version,
                                                  String cursor,
                                                  FriendCallbacks.ResultCallback2<String> callback,
                                                  FriendCallbacks.ErrorCallback errorCallback) {
        // Builds the same parameters as initAppWithNewInstall but without the isNewInstalled flag,
        // and it never adds the token, even when the session has one.
        List<RequestParam> paramList = new ArrayList<>();

        paramList.add(new RequestParam("platform", "android"));
        paramList.add(new RequestParam("country", country));
        paramList.add(new RequestParam("locale", locale));
        paramList.add(new RequestParam("ap", ap));
        paramList.add(new RequestParam("version", version));

        if (cursor != null) {
            paramList.add(new RequestParam("cursor", cursor));
        }

        // Uses INIT_APP_PATH where initAppWithNewInstall uses INIT_APP_WITH_NEW_INSTALL_PATH; the
        // rest of the chain matches.
        return new FriendCallbacks.UnitClosingTask<>(FriendsManager.SERVICE, FriendsManager.INIT_APP_PATH, paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(executor)
                .execute();
    }

    public static FriendCallbacks<String> sendHeartbeat(FriendsManager manager,
                                                  FriendCallbacks.ResultCallback2<String> callback,
                                                  FriendCallbacks.ErrorCallback errorCallback) {
        // Sends no token; the user is identified by the "u" parameter holding the session user id
        // and the "cv" parameter holding the current version, on the chat service's heartbeatV2
        // method.
        List<RequestParam> paramList = new ArrayList<>();

        paramList.add(new RequestParam("u", String.valueOf(UserSession.getInstance().getUserId())));
        paramList.add(new RequestParam("cv", UserSession.getInstance().getCurrentVersion()));

        return new FriendCallbacks.UnitClosingTask<>("chat", "heartbeatV2", paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }

    /**
     * Invoke API to list the user's sticker packs any time.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<StickerPackRef> listStickerPacks(FriendsManager manager,
                                                             Executor executor,
                                                             int pageIndex,
                                                             int pageSize,
                                                             FriendCallbacks.ResultCallback2<List<StickerPackRef>> callback,
                                                             FriendCallbacks.ErrorCallback errorCallback) {
        // The only paged call here that also sends pageSize; it is not configured withPost.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("pageIndex", String.valueOf(pageIndex)));
        paramList.add(new RequestParam("pageSize", String.valueOf(pageSize)));

        return new FriendCallbacks.UnitClosingTask<>("sticker", "user.pack.list", paramList, StickerPackRef.class)
                .withManager(manager)
                .withDefaults()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(executor)
                .execute();
    }

    /**
     * Invoke API to get the info of the given sticker packs any time.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<StickerPackObj> getStickerPackInfo(FriendsManager manager,
                                                                Executor executor,
                                                                List<StickerPackRef> packList,
                                                                FriendCallbacks.ResultCallback2<List<StickerPackObj>> callback,
                                                                FriendCallbacks.ErrorCallback errorCallback) {
        // packList must not be null, and an empty list sends only the token. Each pack adds one
        // packId parameter, so packs with ids 12 and 40 yield packId=12 and packId=40.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));

        for (StickerPackRef pack : packList) {
            paramList.add(new RequestParam("packId", Long.toString(pack.getPackId())));
        }

        return new FriendCallbacks.UnitClosingTask<>("sticker", "pack.info", paramList, StickerPackObj.class)
                .withManager(manager)
                .withDefaults()
                .withPost()
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(executor)
                .execute();
    }

    /**
     * Notify back-end to send event to notify followers that they are streaming.
     *
     * @return The FriendCallbacks object encapsulating everything needed to do the request.
     */
    public static FriendCallbacks<String> shareLiveToFollowers(FriendsManager manager,
                                                               long postId,
                                                               long casterId,
                                                               String casterName,
                                                               String title,
                                                               String imageUrl,
                                                               FriendCallbacks.ResultCallback2<String> callback,
                                                               FriendCallbacks.ErrorCallback errorCallback) {
        // Both ids are sent as decimal text through Long.toString, so postId 1024 becomes "1024".
        // casterName, title and imageUrl are added as given, without checks.
        List<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("token", UserSession.getInstance().getToken()));
        paramList.add(new RequestParam("postId", Long.toString(postId)));
        paramList.add(new RequestParam("casterId", Long.toString(casterId)));
        paramList.add(new RequestParam("casterName", casterName));
        paramList.add(new RequestParam("title", title));
        paramList.add(new RequestParam("imageUrl", imageUrl));

        return new FriendCallbacks.UnitClosingTask<>("misc", "shareLiveToFollowers", paramList, String.class)
                .withManager(manager)
                .withCallback(callback)
                .withErrorCallback(errorCallback)
                .withExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .execute();
    }
}
