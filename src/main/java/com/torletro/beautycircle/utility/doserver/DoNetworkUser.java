/*
 * Issues user-related server calls and decodes their replies into the nested Model types below.
 * Each call is a promise chain: it obtains the DoNetworkManager instance, builds an HttpRequest
 * from that instance's response.user endpoint URL plus form fields, and sends it through
 * NetTask.getWithRetry. The reply then passes through DoNetworkManager.newResponseTask, and a
 * final stage logs the body and decodes it with the shared Gson. Result wraps every decoded
 * payload together with an optional paging cursor. Several models keep nested JSON as plain
 * strings that their getters parse on demand, and some requests turn on caching through an async
 * flag, a cache policy and a CacheSetting callback.
 */
package com.torletro.beautycircle.utility.doserver;

import com.torletro.beautycircle.model.network.NetworkService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvivel.model.Model;
import com.pf.common.cache.CachePolicies;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;

import java.util.List;

public class DoNetworkUser {
    /**
     * One Gson instance is shared by every decoding stage and model getter here. Gson instances
     * hold no per-call state, so reuse across concurrent tasks is fine.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Sends the USER role name as curUserRole and decodes the reply as BAInfo entries. For the
     * first page, pass null as next. For later pages, pass the previous Result.getNext().
     */
    public static PromisedTask<?, ?, Result<List<BAInfo>>> listBAs(final long userId, final int limit, final Long next, final boolean useCache) {
        return fetchCalledUsers(userId, DoNetworkManager.UserRole.USER.getName(), limit, next, useCache).then(new PromisedTask<String, Object, Result<List<BAInfo>>>() {
            @Override
            protected Result<List<BAInfo>> run(String s) throws TaskError {
                // The anonymous TypeToken subclass keeps the full generic type. Without it, Gson
                // would fill the list with generic maps instead of BAInfo objects.
                return gson.fromJson(s, new TypeToken<Result<List<BAInfo>>>(){}.getType());
            }
        });
    }

    /**
     * Same request as listBAs, but it sends the BA role name and decodes the reply as CustomerInfo
     * entries.
     */
    public static PromisedTask<?, ?, Result<List<CustomerInfo>>> listCustomers(final long userId, final int limit, final Long next, final boolean useCache) {
        return fetchCalledUsers(userId, DoNetworkManager.UserRole.BA.getName(), limit, next, useCache).then(new PromisedTask<String, Object, Result<List<CustomerInfo>>>() {
            @Override
            protected Result<List<CustomerInfo>> run(String s) throws TaskError {
                return gson.fromJson(s, new TypeToken<Result<List<CustomerInfo>>>(){}.getType());
            }
        });
    }

    // Shared request behind listBAs and listCustomers.
    private static PromisedTask<?, ?, String> fetchCalledUsers(final long userId, final String role, final int limit, final Long next, final boolean useCache) {
        // Each then stage receives the previous stage's output. The manager instance becomes an
        // HttpRequest, the request becomes a sent reply, the reply becomes a string body, and that
        // body is logged.
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.listCalledUser);
                post.addFormField("curUserId", userId);
                post.addFormField("curUserRole", role);
                post.addFormField("limit", limit);
                // A null cursor leaves the field out entirely, which is how a first-page request
                // differs from a follow-up request.
                if (next != null) {
                    post.addFormField("next", next);
                }
                if (useCache) {
                    post.setAsync(true);
                    // 5 * 60 * 1000 = 300000 ms, that is, five minutes. Caching here applies only
                    // when useCache is true. listReviews always caches, and listGiftGroups uses an
                    // app-lifetime policy instead.
                    post.setSuccessHandler(new CachePolicies.TimeGapPolicy(5 * 60 * 1000L));
                    post.setCallback(new NetworkService.CacheSetting());
                }
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, String>() {
            @Override
            protected String run(String s) {
                // The body is returned unchanged, so listBAs and listCustomers can each decode the
                // same string into their own element type.
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[listCalledUser]" + s);
                return s;
            }
        });
    }

    /**
     * No cache settings are applied, so each call goes through the full send path.
     */
    public static PromisedTask<?, ?, Result<Stats>> getStats(final long userId) {
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.getStats);
                post.addFormField("userId", userId);
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, Result<Stats>>() {
            @Override
            protected Result<Stats> run(String s) {
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[getStats]" + s);
                return gson.fromJson(s, new TypeToken<Result<Stats>>(){}.getType());
            }
        });
    }

    /**
     * The result is Void and the body is only logged. Callers therefore learn only whether the
     * chain completed or failed, not what the server answered.
     */
    public static PromisedTask<?, ?, Void> claimGift(final String token, final long typeId) {
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.claimGift);
                post.addFormField("token", token);
                post.addFormField("typeId", typeId);
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String s) {
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[claimGift]" + s);
                return null;
            }
        });
    }

    public static PromisedTask<?, ?, Void> updateDevice(final String token, final String apnsToken) {
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.updateDevice);
                post.addFormField("token", token);
                // The app channel comes from DoNetworkManager, and os is always the fixed text
                // "Android". The push token is sent under the field name apnsToken.
                post.addFormField("app", DoNetworkManager.getAppChannel());
                post.addFormField("os", "Android");
                post.addFormField("apnsToken", apnsToken);
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String s) {
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[updateDevice]" + s);
                return null;
            }
        });
    }

    /**
     * Takes no parameters and always caches, using AppLifePolicy rather than a time gap.
     */
    public static PromisedTask<?, ?, Result<List<GiftGroup>>> listGiftGroups() {
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.listGiftGroup);
                post.setAsync(true);
                post.setSuccessHandler(new CachePolicies.AppLifePolicy());
                post.setCallback(new NetworkService.CacheSetting());
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, Result<List<GiftGroup>>>() {
            @Override
            protected Result<List<GiftGroup>> run(String s) {
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[listGiftGroup]" + s);
                return gson.fromJson(s, new TypeToken<Result<List<GiftGroup>>>(){}.getType());
            }
        });
    }

    public static PromisedTask<?, ?, Result<List<GiftDetail>>> getGiftDetails(final long groupId, final long userId) {
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.getGiftDetail);
                // groupId selects a GiftGroup, as returned by GiftGroup.getGroupId from
                // listGiftGroups. userId is sent alongside it.
                post.addFormField("groupId", groupId);
                post.addFormField("userId", userId);
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, Result<List<GiftDetail>>>() {
            @Override
            protected Result<List<GiftDetail>> run(String s) {
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[getGiftDetail]" + s);
                return gson.fromJson(s, new TypeToken<Result<List<GiftDetail>>>(){}.getType());
            }
        });
    }

    /**
     * Convenience overload that requests the first page: offset 0, limit 20.
     */
    public static PromisedTask<?, ?, Result<List<String>>> listReviews(String locale) {
        return listReviews(locale, 0L, 20);
    }
    public static PromisedTask<?, ?, Result<List<String>>> listReviews(final String locale, final long offset, final int limit) {
        return DoNetworkManager.getInstanceTask().then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(DoNetworkManager that) {
                final HttpRequest post = new HttpRequest(that.response.user.listReview);
                post.addFormField("locale", locale);
                post.addFormField("offset", offset);
                post.addFormField("limit", limit);
                post.setAsync(true);
                // 24 * 60 * 60 * 1000 = 86400000 ms, one day. Unlike fetchCalledUsers, caching is
                // applied on every call.
                post.setSuccessHandler(new CachePolicies.TimeGapPolicy(24 * 60 * 60 * 1000L));
                post.setCallback(new NetworkService.CacheSetting());
                return post;
            }
        }).then(NetTask.getWithRetry()).then(DoNetworkManager.newResponseTask()).then(new PromisedTask<String, Void, Result<List<String>>>() {
            @Override
            protected Result<List<String>> run(String s) {
                DoNetworkManager.getLogger().logInfo("DoNetworkUser", "[listReview]" + s);
                return gson.fromJson(s, new TypeToken<Result<List<String>>>(){}.getType());
            }
        });
    }

    /**
     * Decoded from the infos string of a GiftGroup, not directly from a response body.
     */
    @TypeMarker
    public static class AvailableTypeAndInfo extends Model {
        private String type;
        private String on;

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }
    }

    @TypeMarker
    public static class GiftInfo extends Model {
        private String type;
        private long amount;
        private String imgUrl;
        private String title;
        /**
         * The JSON key "desc" fills this field.
         */
        @SerializedName("desc")
        private String description;
        private int onViewed;
        private long calledLen;

        public long getAmount() {
            return amount;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public int getOnViewed() {
            return onViewed;
        }

        public long getCalledLen() {
            return calledLen;
        }
    }

    @TypeMarker
    public static class GiftGroup extends Model {
        private long groupId;
        /**
         * Holds JSON text rather than an object. It is decoded only when getAvailableTypeAndInfo
         * is called.
         */
        private String infos;
        private long beginTime;
        private long endTime;

        public long getGroupId() {
            return groupId;
        }

        public AvailableTypeAndInfo getAvailableTypeAndInfo() {
            // Parses infos again on every call and returns a fresh object. Malformed text makes
            // Gson throw here, because this getter has no fallback, unlike the BAInfo getters.
            return gson.fromJson(infos, AvailableTypeAndInfo.class);
        }
    }

    @TypeMarker
    public static class GiftDetail extends Model {
        private long groupId;
        private long typeId;
        private String infos;
        private long beginTime;
        private long endTime;
        /**
         * The boxed Boolean lets a missing key stay null, which is distinct from an explicit
         * false.
         */
        private Boolean claimed;

        public long getTypeId() {
            return typeId;
        }

        public GiftInfo getGiftInfo() {
            // Like GiftGroup, this parses on each call with no exception handling.
            return gson.fromJson(infos, GiftInfo.class);
        }

        public Boolean getClaimed() {
            return claimed;
        }
    }

    @TypeMarker
    public static class BCAccountInfo extends Model {
        /**
         * Gson builds these through the no-arg constructor and then sets the final fields by
         * reflection. The constructor's defaults therefore remain only for keys missing from the
         * JSON.
         */
        private final String iconUrl;
        private final long userId;
        private final String avatar;
        private final String name;

        /**
         * The placeholder account returned when nested JSON is absent or cannot be parsed: userId
         * -1 and empty strings.
         */
        BCAccountInfo() {
            iconUrl = "";
            userId = -1L;
            avatar = "";
            name = "";
        }
        BCAccountInfo(String iconUrl, long userId, String avatar, String name) {
            this.iconUrl = iconUrl;
            this.userId = userId;
            this.avatar = avatar;
            this.name = name;
        }

        public long getUserId() {
            return userId;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }
    }

    @TypeMarker
    public static class BAInfo extends Model {
        /**
         * JSON text describing the BA account. getBaAccount decodes it on demand.
         */
        private String baInfo;
        private String brandInfo;
        private boolean isActive;
        private long id;

        public BCAccountInfo getBaAccount() {
            try {
                // Only null is tested here. Any parse failure is caught below, and the caller
                // still receives the placeholder account rather than an exception.
                return baInfo != null ? gson.fromJson(baInfo, BCAccountInfo.class) : new BCAccountInfo();
            } catch (Throwable t) {
                Log.d("DoNetworkUser", "", t);
                return new BCAccountInfo();
            }
        }

        public BCAccountInfo getBrandAccount() {
            try {
                // Uses an emptiness check rather than a null check. create stores "" in brandInfo,
                // so an entry built by create reports the placeholder account as its brand.
                return !StringUtils2.isEmpty(brandInfo) ? gson.fromJson(brandInfo, BCAccountInfo.class) : new BCAccountInfo();
            } catch (Throwable t) {
                Log.d("DoNetworkUser", "", t);
                return new BCAccountInfo();
            }
        }

        public boolean isActive() {
            return isActive;
        }

        /**
         * Autoboxed from a primitive, so this never returns null; a missing key yields 0.
         */
        public Long getId() {
            return id;
        }

        /**
         * Builds an entry locally without a server reply. For example, create(true, 7, "a", "n")
         * stores baInfo as the JSON of an account with userId 7, and getBaAccount later decodes
         * that JSON back to userId 7, avatar "a", name "n". The id is reused as both the entry id
         * and the account userId.
         */
        public static BAInfo create(boolean isActive, long id, String avatar, String name) {
            final BAInfo ret = new BAInfo();
            final BCAccountInfo account = new BCAccountInfo("", id, avatar, name);
            ret.baInfo = new Gson().toJson(account);
            ret.brandInfo = "";
            ret.id = id;
            ret.isActive = isActive;
            return ret;
        }
    }

    @TypeMarker
    public static class CustomerInfo extends Model {
        /**
         * JSON text for the customer's account. getUserAccount decodes it with the same
         * placeholder fallback as BAInfo.
         */
        private String userInfo;
        private long id;

        public BCAccountInfo getUserAccount() {
            try {
                return userInfo != null ? gson.fromJson(userInfo, BCAccountInfo.class) : new BCAccountInfo();
            } catch (Throwable t) {
                Log.d("DoNetworkUser", "", t);
                return new BCAccountInfo();
            }
        }

        public Long getId() {
            return id;
        }
    }

    @TypeMarker
    public static class Result<T> extends Model {
        /**
         * Accepts either key, "result" or "results", so replies using either spelling fill the
         * same field.
         */
        @SerializedName(value = "result", alternate = { "results" })
        private T result;
        /**
         * Paging cursor, null when the reply has none. Passing it as next to listBAs or
         * listCustomers requests the following page.
         */
        private Long next;

        public Long getNext() {
            return next;
        }

        public T getResult() {
            return result;
        }
    }

    /**
     * Decoded from the getStats reply. Its primitive fields are 0 when the matching keys are
     * absent.
     */
    @TypeMarker
    public static class Stats extends Model {
        private long rate;
        private long rateCount;
        private long callLen;

        public long getRate() {
            return rate;
        }

        public long getRateCount() {
            return rateCount;
        }

        public long getCallLen() {
            return callLen;
        }
    }
}
