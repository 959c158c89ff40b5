/*
 * Holds a process-wide Config built once from device, package and library values, exposes its
 * version through getVersion, and declares Response, a tree of Model subclasses whose fields are
 * grouped by feature. Init.create must run before getVersion can report the configured version;
 * earlier calls get the text "null". Response and its nested types have only public fields without
 * initialisers, so every field stays null until something assigns it; nothing in this file fills
 * them.
 */
package com.torletro.beautycircle.model.network;

import android.os.Build;

import com.torletro.beautycircle.BcLib;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.android.DeviceUtils;
import com.pf.common.android.PackageUtils;

import java.util.ArrayList;

/**
 * Suppresses unused-member warnings for the whole class, including every nested group.
 */
@SuppressWarnings("unused")
public class Key {
    public static String getVersion() {
        // Returns the four-letter text "null", not a null reference, when create has not yet run,
        // so callers never receive null from this method.
        return Init.instance != null ? Init.instance.version : "null";
    }

    public static class Init {
        /**
         * Public and non-final, so any code can set or clear it; create only fills it while it is
         * null.
         */
        public static Config instance;

        public static void create() {
            // Only the first call builds a Config; later calls keep it, so every value captured at
            // that first construction, such as the screen resolution, stays fixed for as long as
            // instance is kept.
            if (instance == null) {
                instance = new Config();
            }
        }

        /**
         * All fields are final and set during construction, so each library and platform lookup
         * here runs once per Config rather than on each read.
         */
        public static class Config {
            /**
             * The literal fixed here is what getVersion returns once create has run.
             */
            public final String version = "7.7";
            public final String packageName = PackageUtils.getAppFlavor();
            public final String bcLibKey = BcLib.getLibKey();
            public final String platform = "ForAndroid";
            public final String bcLibSecret = BcLib.getLibSecret();
            /**
             * The unique id is computed from whatever context PfCommon.getContext() returns when
             * create first runs.
             */
            public final String uniqueId = UMAUniqueID.getId(PfCommon.getContext());
            public final String deviceModel = Build.MODEL;
            public final String deviceManufacturer = Build.MANUFACTURER;
            /**
             * deviceId takes the value returned by DeviceUtils.getScreenResolution().
             */
            public final String deviceId = DeviceUtils.getScreenResolution();
            public final String pushType = "gcm";
            public final String userAgent = "Mozilla/5.0";
        }

        /**
         * Each group field has its own nested type, and with no initialisers any group can be
         * null, so a reader must check both the group and its field; for example, reading
         * post.like throws a NullPointerException when post is null.
         */
        public static class Response extends Model {
            public String actionCode;
            public Circle circle;
            public Contest contest;
            public Live live;
            public MakeUpChat makeupChat;
            public Message message;
            public Post post;
            public Notify notify;
            public User user;
            public Store store;
            public Credit credit;
            public Product product;
            public Look look;
            public Social social;
            public Trace trace;
            public Campaign campaign;
            public Misc misc;
            public Event event;
            /**
             * discoverTab and tile are lists rather than single values, and are null, not empty,
             * when unset.
             */
            public ArrayList<String> discoverTab;
            public Feed feed;
            public Search search;
            public File file;
            public Cloud cloud;
            public ArrayList<Tile> tile;

            /**
             * Credit here is the nested group type; the Integer field credit in Misc is a
             * different member with the same name.
             */
            public static class Credit extends Model {
                public String types;
                public String listActLog;
                public String listRedLog;
                public String claimRedLog;
                public String markRedLog;
                public String useRed;
                public String listCouponDetail;
                public String listCoinGroup;
            }

            /**
             * Cloud and File both declare getUploadUrl; each group holds its own copy, so setting
             * one leaves the other unchanged.
             */
            public static class Cloud extends Model {
                public String listFiles;
                public String listLog;
                public String createFile;
                public String deleteFile;
                public String getUploadUrl;
                public String getFileDetail;
                public String getConfig;
            }

            /**
             * FbAd is not a Response field itself but the type of both Misc.fbAd and Misc.fbAd_01;
             * its boxed Integers can be null, so unboxing them without a check throws.
             */
            public static class FbAd extends Model {
                public Integer adLimit;
                public Integer adOffset;
            }

            public static class Misc extends Model {
                /**
                 * Marked deprecated, so any use compiles with a deprecation warning.
                 */
                @Deprecated public String deeplink;
                public String universalLink;
                public String bcWebsiteUrl;
                public FbAd fbAd;
                public FbAd fbAd_01;
                /**
                 * sku and credit are boxed Integers here, unlike Response.credit, which is a
                 * Credit group.
                 */
                public Integer sku;
                public Integer credit;
                public String acne;
                public String listDyTxt;
                public String listTile;
                public String getServerTime;
                /**
                 * chatType is a list of strings and is null when unset.
                 */
                public ArrayList<String> chatType;
                public String qrCode;
                public String bcwMKDPromotionUrl;
                public String postLocale;
                public String userTab;
            }

            public static class Event extends Model {
                public String viewEventDetail;
                public String listBeautyBuzz;
                public String getBeautyBuzzInfo;
                public String listEventUser;
                public String getBrandEventInfo;
                public String listBrandEvent;
                public String joinEvent;
                public String redeemEventProd;
                public String getReceiveUserInfo;
                public String loadFreeGiftAddressInputPage;
            }

            /**
             * Inside Key the simple name File resolves to this nested class, so code here that
             * needs java.io.File must write its full name.
             */
            public static class File extends Model {
                public String getReqUrl;
                public String getUploadUrl;
                public String getExtReqCn;
                public String getExtUploadCn;
                public String uploadFileCN;
                public String uploadFile;
                public String downloadFile;
                public String initMultipartUpload;
                public String endMultipartUpload;
            }

            public static class Feed extends Model {
                public String listFeedReact;
                public String listMyFeed;
            }

            public static class Search extends Model {
                public String searchCircle;
                public String listCircleSuggestion;
                public String searchPeople;
                public String listPeopleSuggestion;
                public String searchPost;
                public String searchPostByTag;
                public String listPostKeywordSuggestion;
                public String listPostTagSuggestion;
                public String searchSku;
                public String listTopPostKeyword;
                public String listTopPostTag;
                public String listRecentKeywordByUserId;
                public String removeRecentKeywordByUserId;
            }

            /**
             * Contest.deletePost and Post.deletePost are distinct fields in distinct groups and
             * are set separately.
             */
            public static class Contest extends Model {
                public String contestInfo;
                public String createSubmission;
                public String deletePost;
                public String queryVoteStatus;
                public String reportPost;
                public String contestList;
                public String sharePost;
                public String votePost;
                public String votePageURL;
            }

            /**
             * Singular and plural variants such as queryProductById and queryProductByIds, or
             * queryProductBySku and queryProductBySkus, are independent fields.
             */
            public static class Store extends Model {
                public String perfectcolor;
                public String queryProduct;
                public String queryShoppingCart;
                public String addProduct;
                public String home;
                public String looks;
                public String wishlist;
                public String orderlist;
                public String checkout;
                public String search;
                public String profile;
                public String queryProductByLook;
                public String queryProductByLooks;
                public String queryProductById;
                public String queryProductByIds;
                public String queryProductBySku;
                public String queryProductBySkus;
                public String orderTracking;
                public String listSkincareProducts;
                public String listSkincareProducts4Acne;
            }


            /**
             * MakeUpChat, Message and Live each declare their own domainUrl, so the three values
             * are read and set separately.
             */
            public static class MakeUpChat extends Model {
                public String domainUrl;
            }

            public static class Campaign extends Model {
                public String listGroup;
            }

            public static class Social extends Model {
                public String getBanner;
                public String findingPage;
                public String userHomepage;
            }

            /**
             * The comment fields here (listComment, createComment, updateComment, deleteComment)
             * share names with fields of Post but belong only to this group.
             */
            public static class Product extends Model {
                public String queryProdInfo;
                public String queryProdInfoByBarcode;
                public String listTypes;
                public String listSkuType;
                public String listProducts;
                public String listProdByText;
                public String listSku;
                public String listAllSkuId;
                public String trySku;
                public String queryProdStore;
                public String listPriceRange;
                public String listPriceRangAndName;
                public String listBrandIndexs;
                public String listBrands;
                public String getSkuInfo;
                public String userCollection;
                public String addToCollection;
                public String removeFromCollection;
                public String listComment;
                public String createComment;
                public String updateRating;
                public String updateComment;
                public String deleteComment;
                public String reportProdComment;
                public String listProductFeatureByUser;
            }

            /**
             * This Post shadows com.torletro.beautycircle.model.Post inside Response; PostDao
             * works with the other one.
             */
            public static class Post extends Model {
                /**
                 * Single and batch forms such as createPost and createPosts, or updatePost and
                 * updatePosts, are separate fields.
                 */
                public String createPost;
                public String createPosts;
                public String deletePost;
                public String updatePost;
                public String updatePosts;
                public String queryPostById;
                public String queryCompletePostById;
                public String listPostByUser;
                public String listPostBySku;
                public String listPostByCircle;
                public String listTrending;
                public String listLookPostByUser;
                public String listPostByLookType;
                public String listHoroscope;
                public String listPostByHoroscope;
                public String listPostByTopKeyword;
                public String listPostByLookAct;
                public String listPostBySpecEvt;
                public String reportInappropriate;
                public String circleInPost;
                public String listRecircleIn;
                public String listCircleIn;
                public String listPostPhoto;
                public String shareOutToFacebook;
                public String listComment;
                public String createComment;
                public String updateComment;
                public String deleteComment;
                public String listRelatedPost;
                public String like;
                public String unlike;
                public String listLike;
                public String listLikedTarget;
                public String createSubPost;
                public String updateSubPost;
                public String deleteSubPost;
                public String listSubPost;
                public String listPostByIds;
                public String listPost;
                public String listSeriesPost;
                public String listUserPost;
                public String listLatestPost;
                public String listPostByKey;
            }

            /**
             * Tile is the element type of Response.tile, a list, so one response can carry many
             * entries of link, name and imgUrl.
             */
            public static class Tile extends Model {
                public String link;
                public String name;
                public String imgUrl;
            }

            /**
             * Trace, Notify, Circle, User and Look follow the same pattern: one String per named
             * member, each null until assigned.
             */
            public static class Trace extends Model {
                public String sendReEvent;
                public String sendRpEvent;
                public String sendRtEvent;
            }

            public static class Notify extends Model {
                public String listNotify;
                public String registerNotify;
                public String unregisterNotify;
                public String setNotifyReaded;
                public String getNotifySetting;
                public String setNotifySetting;
                public String listNotifyReference;
                public String checkNewNotify;
            }

            public static class Message extends Model {
                public String domainUrl;
                public String queryBroadcastMessages;
                public String listBroadcastMessages;
                public String heartbeatOfBroadcastMessages;
            }

            public static class Circle extends Model {
                public String getCircleInfo;
                public String listCircleTagGroup;
                public String listFollowerByCircle;
                public String listCircleType;
                public String createCircle;
                public String updateCircle;
                public String followCircle;
                public String unfollowCircle;
                public String deleteCircle;
                public String listCircleByUser;
                public String listCircle;
            }

            /**
             * followUser and unfollowUser sit beside follow and unfollow as separate fields.
             */
            public static class User extends Model {
                public String userInfo;
                public String getSetting;
                public String updateSetting;
                public String createSkinLog;
                public String deleteSkinLog;
                public String listSkinLog;
                public String checkUniqueId;
                public String updateDevice;
                public String follow;
                public String unfollow;
                public String listFollower;
                public String listFollowing;
                public String listDefaultCover;
                public String signIn;
                public String signInCL;
                public String getCLAccountToken;
                public String signOut;
                public String changePassword;
                public String forgetPassword;
                public String listFriend;
                public String listByType;
                public String listByLookSource;
                public String verifyMail;
                public String changeEmail;
                public String deleteUser;
                public String createCLAccount;
                public String bindAccount;
                public String listBinding;
                public String querySocialRelation;
                public String unbindAccount;
                public String registerPage;
                public String followUser;
                public String unfollowUser;
                public String listByBadgeType;
                public String recommandUser;
                public String removeRecommendedUser;
                public String reportUser;
                public String updateUser;
                public String blockUser;
                public String unblockUser;
                public String listBlockedUser;
                public String listBrandUser;
                public String subscribeMail;
                public String updateIAPReceipt;
                public String checkIAP;
            }

            public static class Look extends Model {
                public String listLookByUser;
                public String createLook;
                public String listLookType;
                public String tryLook;
            }

            public static class Live extends Model {
                public String domainUrl;
            }
        }
    }
}
