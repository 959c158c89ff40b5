package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.UserRecommend;
import com.torletro.beautycircle.model.UserSetting;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/*
 * Collection of Network calls to BeautyCircle User API.
 */
public class NetworkUser {
    /** The kinds of user lists that the user-list pages show. */
    public enum UserListType {
        BRAND,
        CELEBRITIES,
        CIRCLE_FOLLOWER,
        EDITORIAL,
        EVENT_SELECTED_USER,
        FACEBOOK_FRIEND,
        FOLLOWER,
        FOLLOWING,
        NOTIFY_REFERENCE,
        RECOMMENDATION,
        SEARCH,
        WEEKLY_STARS
    }

    /**
     * The badge of a user type: celebrities ("Expert"), brands ("Brand") and editorial
     * ("Publisher"); 0 for the other types. The sub type and the weekly star do not change it.
     */
    public static int getBadgeIcon(String userType, String userSubType, Boolean starOfWeek) {
        if ("Expert".equals(userType)) {
            return R.drawable.bc_badge_expert;
        } else if ("Brand".equals(userType)) {
            return R.drawable.bc_badge_brand;
        } else if ("Publisher".equals(userType)) {
            return R.drawable.bc_badge_publisher;
        }
        return 0;
    }

    /** The badge shown by a member's name: the weekly star's, else the badge of the user type (0: none). */
    public static int getMemberBadgeIcon(String userType, Boolean starOfWeek) {
        if (Boolean.TRUE.equals(starOfWeek)) {
            return R.drawable.bc_badge_star_of_week;
        }
        return getBadgeIcon(userType, null, starOfWeek);
    }

    /** Beauty advisors ("BA", the consultation side) wear the good badge. */
    public static boolean hasGoodBadge(String userType) {
        return "BA".equals(userType);
    }

    /** Picks one user endpoint from the init response. */
    private interface UserUrl {
        String of(Key.Init.Response.User user);
    }

    /** Posts the token and a user id to a user endpoint; the answer carries nothing. */
    private static PromisedTask<?, ?, Void> postUserAction(final UserUrl url, final String token, final Long userId) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? url.of(init.user) : null;
            }
        }, "token", token, "targetId", userId);
    }

    public static PromisedTask<?, ?, Void> followUser(String token, long userId) {
        return postUserAction(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.followUser;
            }
        }, token, userId);
    }

    public static PromisedTask<?, ?, Void> unfollowUser(String token, Long userId) {
        return postUserAction(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.unfollowUser;
            }
        }, token, userId);
    }

    /** Takes the user out of the viewer's recommendations. */
    public static PromisedTask<?, ?, Void> hideRecommendUser(String token, Long userId) {
        return postUserAction(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.removeRecommendedUser;
            }
        }, token, userId);
    }

    /** The users recommended to follow, as the server lists them. */
    public static class RecommandUserResult extends Model {
        public Integer totalSize;
        public ArrayList<UserRecommend> result;

        public NetworkCommon.PageResult<UserRecommend> toPage() {
            NetworkCommon.PageResult<UserRecommend> page = new NetworkCommon.PageResult<>();
            page.totalSize = totalSize;
            page.results = result != null ? result : new ArrayList<UserRecommend>();
            return page;
        }
    }

    /**
     * The users recommended to userId for the given kind of list (type), from row offset (null:
     * the first); with useCache a cached answer may be given.
     */
    public static PromisedTask<?, ?, RecommandUserResult> listRecommendUsers(final String type, final Long userId,
            final Integer offset, final int limit, final boolean useCache) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.user == null
                        || NetworkService.initResponse.user.recommandUser == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.user.recommandUser);
                request.addFormField("type", type);
                request.addFormField("userId", userId);
                request.addFormField("offset", offset);
                request.addFormField("limit", limit);
                request.setAsync(useCache);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, RecommandUserResult>() {
                    @Override
                    protected RecommandUserResult run(String data) {
                        return Model.fromJson(RecommandUserResult.class, data);
                    }
                });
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
                // the signed-in user's own info (its coins, which gifts and coupons spend) is asked
                // of the server, not answered from the cache
                boolean useCache = cacheValid && (curUserId == null || !curUserId.equals(userId));
                request.setAsync(useCache);
                request.setIgnoreCache(!useCache);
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

    /**
     * Whether the server no longer accepts the signed-in account's token: the profile read with it
     * fails with 420 (the token is unknown). Waits for the answer on the calling thread.
     */
    public static boolean isTokenExpired() throws InterruptedException {
        final String token = AccountManager.getAccountToken();
        if (token == null) {
            return false;
        }
        try {
            queryUserInfo(AccountManager.getUserId(), AccountManager.getUserId(), token).get();
            return false;
        } catch (PromisedTask.TaskError e) {
            return e.errorCode == 420;
        }
    }

    /** Asks the server to mail the signed-in user (token) the link that verifies the e-mail. */
    public static PromisedTask<?, ?, Void> sendVerifyEmail(String token) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? init.user.verifyMail : null;
            }
        }, "token", token);
    }

    /** The privacy settings of the user (userId) as the server keeps them. */
    public static PromisedTask<?, ?, UserSetting> getUserSetting(final Long userId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.user == null
                        || NetworkService.initResponse.user.getSetting == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.user.getSetting);
                request.addFormField("userId", userId);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, UserSetting>() {
                    @Override
                    protected UserSetting run(String data) {
                        return Model.fromJson(UserSetting.class, data);
                    }
                });
    }

    /** Changes the signed-in user's (token) privacy settings; a null setting is not sent and stays as it is. */
    public static PromisedTask<?, ?, Void> updateUserSetting(final String token, final Boolean autoFollow,
                                                             final Boolean messageNotFollowed) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.user == null
                        || NetworkService.initResponse.user.updateSetting == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.user.updateSetting);
                request.addFormField("token", token);
                if (autoFollow != null) {
                    request.addFormField("autoFollow", autoFollow);
                }
                if (messageNotFollowed != null) {
                    request.addFormField("messageNotFollowed", messageNotFollowed);
                }
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String data) {
                        return null;
                    }
                });
    }

    /**
     * Sends the server the signed-in user's (token) profile as changed here (its region, ...); the
     * account keeps the new info only once the server took it.
     */
    public static PromisedTask<?, ?, Void> updateUserInfo(String token, UserInfo userInfo) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? init.user.updateUser : null;
            }
        }, "token", token, "userInfo", userInfo != null ? userInfo.toString() : null);
    }

    /** Posts the form to an endpoint of the user API (skin logs, sign-in, ...); the answer is the server's text. */
    private static PromisedTask<?, ?, String> postSkinLog(final UserUrl url, final Object... fields) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                String endpoint = NetworkService.initResponse != null && NetworkService.initResponse.user != null
                        ? url.of(NetworkService.initResponse.user) : null;
                if (endpoint == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(endpoint);
                for (int i = 0; i < fields.length; i += 2) {
                    if (fields[i + 1] instanceof Iterable) {
                        // A list goes as one field a value.
                        for (Object value : (Iterable<?>) fields[i + 1]) {
                            request.addFormField((String) fields[i], value);
                        }
                    } else {
                        request.addFormField((String) fields[i], fields[i + 1]);
                    }
                }
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor());
    }

    /**
     * Stores one skin record of the signed-in user (token) on the server: type is the kind of
     * analysis ("SkinCare", "Acne"), uid the record's time, the URLs those of its uploaded images
     * (empty for a deleted record), info the record itself as JSON, and uploadResults the upload
     * targets the images went to (null when none were uploaded). The request is sent at the call (the
     * upload chains also call it as a statement); the Single gives the server's answer.
     */
    public static Single<String> createUserSkinLog(final String token, final String type, final String uid,
                                                   final String avatarUrl, final String originalUrl, final String info,
                                                   final NetworkFile.GetUploadUrlResults uploadResults) {
        final PromisedTask<?, ?, String> request = postSkinLog(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.createSkinLog;
            }
        }, "token", token, "type", type, "uid", uid, "avatarUrl", avatarUrl, "originalUrl", originalUrl,
                "info", info, "uploadResults", uploadResults != null ? uploadResults.toString() : null);
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return request.get();
            }
        });
    }

    private interface StoreUrl {
        String of(Key.Init.Response.Store store);
    }

    /** Posts the fields (name, value pairs) to a store endpoint; the answer is the server's JSON. */
    private static PromisedTask<?, ?, String> postStoreQuery(final StoreUrl url, final Object... fields) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                String endpoint = NetworkService.initResponse != null && NetworkService.initResponse.store != null
                        ? url.of(NetworkService.initResponse.store) : null;
                if (endpoint == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(endpoint);
                for (int i = 0; i < fields.length; i += 2) {
                    if (fields[i + 1] instanceof Iterable) {
                        // A list goes as one field a value.
                        for (Object value : (Iterable<?>) fields[i + 1]) {
                            request.addFormField((String) fields[i], value);
                        }
                    } else {
                        request.addFormField((String) fields[i], fields[i + 1]);
                    }
                }
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor());
    }

    /**
     * The store's skin care products (JSON list) for the acne camera's result: its GEA grade, pimple and
     * blackhead counts, the survey answers (sees a doctor, skin feels tight), the locale and the country.
     * The flag after the counts and the two values after the locale are false and null at every call;
     * their fields are not known, so they are not sent.
     */
    public static PromisedTask<?, ?, String> querySkinCareProducts(String token, int grade, int pimpleCount,
            int blackheadCount, boolean flag, boolean doctor, boolean tight, String locale, String extra1,
            String extra2, String countryCode) {
        return postStoreQuery(new StoreUrl() {
            @Override
            public String of(Key.Init.Response.Store store) {
                return store.listSkincareProducts;
            }
        },
                "token", token, "grade", grade, "pimple", pimpleCount, "blackhead", blackheadCount,
                "doctor", doctor, "tight", tight, "locale", locale, "countryCode", countryCode);
    }

    /**
     * The store's skin care products (JSON list) for an acne diary record: its GEA grade, pimple score and
     * pimple count, the survey answers (sees a doctor, skin feels tight), the device and the country. The
     * flag after the counts and the two values after the device id are false and null at every call;
     * their fields are not known, so they are not sent.
     */
    public static PromisedTask<?, ?, String> queryAcneProducts(String token, int grade, int pimpleScore,
            int pimpleCount, boolean flag, boolean doctor, boolean tight, String deviceId, String extra1,
            String extra2, String countryCode) {
        return postStoreQuery(new StoreUrl() {
            @Override
            public String of(Key.Init.Response.Store store) {
                return store.listSkincareProducts4Acne;
            }
        },
                "token", token, "grade", grade, "pimpleScore", pimpleScore, "pimple", pimpleCount,
                "doctor", doctor, "tight", tight, "deviceId", deviceId, "countryCode", countryCode);
    }

    /** The error code as the account screens append it to their messages: " (code)". */
    public static final class ErrorCode {
        private ErrorCode() {
        }

        public static String format(int code) {
            return " (" + code + ")";
        }
    }

    /** What a sign-in answers: the token that the account's requests carry, and its user. */
    public static class SignInResult extends Model {
        public String token;
        public UserInfo userInfo;
    }

    /** Signs in the account of the e-mail address with its password; fails with 421 (no such account) or 419 (wrong password). */
    public static PromisedTask<?, ?, SignInResult> signIn(String email, String password) {
        return postSkinLog(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.signIn;
            }
        }, "email", email, "password", password).then(new PromisedTask<String, Void, SignInResult>() {
            @Override
            protected SignInResult run(String data) throws TaskError {
                SignInResult result = Model.fromJson(SignInResult.class, data);
                if (result == null || result.token == null) {
                    throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                }
                return result;
            }
        });
    }

    /** Makes a new account that signs in with the e-mail address and password; fails with 421 (no e-mail address) or 422 (taken). */
    public static PromisedTask<?, ?, String> createAccount(String email, String password) {
        return postSkinLog(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.createCLAccount;
            }
        }, "email", email, "password", password);
    }

    /** Asks the server to mail the account of this e-mail address a way to set a new password. */
    public static PromisedTask<?, ?, Void> forgetPassword(String email) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? init.user.forgetPassword : null;
            }
        }, "email", email);
    }

    /** Changes the signed-in user's (token) password from the old one to the new one. */
    public static PromisedTask<?, ?, Void> changePassword(String token, String oldPassword, String newPassword) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? init.user.changePassword : null;
            }
        }, "token", token, "oldPassword", oldPassword, "newPassword", newPassword);
    }

    /** Removes the signed-in user's (token) skin record of the given type and uid from the server. */
    public static PromisedTask<?, ?, Void> deleteUserSkinLog(String token, String type, String uid) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? init.user.deleteSkinLog : null;
            }
        }, "token", token, "type", type, "uid", uid);
    }

    /**
     * The signed-in user's (token) skin records of the given type for the period ("1d", "180d")
     * that ends on date (yyyyMMdd), as the server's JSON list.
     */
    public static PromisedTask<?, ?, String> listUserSkinLog(String token, String type, String date, String period) {
        return postSkinLog(new UserUrl() {
            @Override
            public String of(Key.Init.Response.User user) {
                return user.listSkinLog;
            }
        }, "token", token, "type", type, "date", date, "period", period);
    }

    /** Sends the server the signed-in user's (token) store subscription of the given type, with its signed receipt. */
    public static PromisedTask<?, ?, Void> updateIAP(String token, String type, String receipt) {
        return FormPost.send(new FormPost.Endpoint() {
            @Override
            public String of(Key.Init.Response init) {
                return init.user != null ? init.user.updateIAPReceipt : null;
            }
        }, "token", token, "type", type, "receipt", receipt);
    }

    /** The server's record of the signed-in user's (token) store subscriptions. */
    public static PromisedTask<?, ?, UserInfo.CheckIAPResponse> checkIAP(final String token) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.user == null
                        || NetworkService.initResponse.user.checkIAP == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.user.checkIAP);
                request.addFormField("token", token);
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, UserInfo.CheckIAPResponse>() {
                    @Override
                    protected UserInfo.CheckIAPResponse run(String data) {
                        return Model.fromJson(UserInfo.CheckIAPResponse.class, data);
                    }
                });
    }

    /** Whether the signed-in user chose a user id (the unique id others find the user by). */
    public static boolean isUserIdSet() {
        UserInfo userInfo = AccountManager.getUserInfo();
        return userInfo != null && userInfo.uniqueId != null && !userInfo.uniqueId.isEmpty();
    }

    /**
     * Whether this device's push registration is known to the server for the signed-in account;
     * false makes the next sync send it again.
     */
    public static void setTokenRegistered(boolean registered) {
        NetworkService.setDeviceSynced(registered);
    }

    /** Tells the server to stop sending this device the pushes of the account (token). */
    public static PromisedTask<?, ?, Void> unregister(final String token) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                HttpRequest request = NetworkService.createRegisterRequest(token, true);
                if (request == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                }
                return request;
            }
        }).then(NetTask.postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String data) {
                        return null;
                    }
                });
    }

    /** GETs a user endpoint with name/value pairs (a list: one field a value) and yields the body; NOT_INITIALIZED until init gave it. */
    private static PromisedTask<?, ?, String> getUsers(final UserUrl url, final Object... fields) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                String endpoint = NetworkService.initResponse == null || NetworkService.initResponse.user == null
                        ? null : url.of(NetworkService.initResponse.user);
                if (endpoint == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(endpoint);
                for (int i = 0; i < fields.length; i += 2) {
                    if (fields[i + 1] instanceof Iterable) {
                        // A list goes as one field a value.
                        for (Object value : (Iterable<?>) fields[i + 1]) {
                            request.addFormField((String) fields[i], value);
                        }
                    } else {
                        request.addFormField((String) fields[i], fields[i + 1]);
                    }
                }
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor());
    }

    private static PromisedTask<String, Void, NetworkCommon.PageResult<UserInfo>> userPage() {
        return new PromisedTask<String, Void, NetworkCommon.PageResult<UserInfo>>() {
            @Override
            protected NetworkCommon.PageResult<UserInfo> run(String data) {
                return new NetworkCommon.PageResult<>(UserInfo.class, data);
            }
        };
    }

    /** What a user follows: the users and the circles, each a page. */
    public static class ListFollowingResult extends Model {
        public Users users;
        public Circles circles;

        public static class Users extends Model {
            public Integer totalSize;
            public ArrayList<UserInfo> results;
        }

        public static class Circles extends Model {
            public Integer totalSize;
            public ArrayList<CircleDetail> results;
        }
    }

    /** The users (type "User"), circles ("Circle") or both ("All") that userId follows, as curUserId sees them. */
    public static PromisedTask<?, ?, ListFollowingResult> listFollowing(final long userId, final Long curUserId, final String type,
            final int offset, final int limit) {
        return getUsers(user -> user.listFollowing, "userId", userId, "curUserId", curUserId, "type", type,
                "offset", offset, "limit", limit)
                .then(new PromisedTask<String, Void, ListFollowingResult>() {
                    @Override
                    protected ListFollowingResult run(String data) {
                        return Model.fromJson(ListFollowingResult.class, data);
                    }
                });
    }

    /** A page of the users who follow userId, as curUserId sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listFollowers(final long userId, final Long curUserId,
            final int offset, final int limit) {
        return getUsers(user -> user.listFollower, "userId", userId, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(userPage());
    }

    /** A page of the users of the given user types ("Expert", "Brand", "Publisher"), as curUserId sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listUsersByType(final Long curUserId, final int offset,
            final int limit, final ArrayList<String> userTypes) {
        return listUsers(userTypes, null, curUserId, offset, limit);
    }

    /** A page of the users of the given user types in the given regions (null: any), as curUserId sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listUsers(final ArrayList<String> userTypes,
            final ArrayList<String> regions, final Long curUserId, final int offset, final int limit) {
        return getUsers(user -> user.listByType, "curUserId", curUserId, "userType", userTypes, "region", regions,
                "offset", offset, "limit", limit)
                .then(userPage());
    }

    /** A page of the weekly stars (the users with the star-of-the-week badge), as curUserId sees them. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listWeeklyStars(final Long curUserId, final int offset,
            final int limit) {
        return getUsers(user -> user.listByBadgeType, "curUserId", curUserId, "badgeType", "StarOfWeek", "offset", offset,
                "limit", limit)
                .then(userPage());
    }

    /** A page of the user's friends on a social network (type, e.g. "Facebook") who use the app. */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> listSocialFriends(final Long userId, final String type,
            final int offset, final int limit) {
        return getUsers(user -> user.listFriend, "userId", userId, "type", type, "offset", offset, "limit", limit)
                .then(userPage());
    }
}
