/*
 * Reports BC_PostID events that describe how a post was reached and what was done with it. Four
 * convenience constructors forward to the full nineteen-argument constructor and fill the
 * arguments they lack with null, or with -1 for the post index. A separate constructor reports
 * stay times. Both reporting paths pass their map through addShopLookSource, which reads the
 * class-wide source stored by setShopLookSource, so that setter must run before construction for
 * the source to be included.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class PostIdEvent extends SessionInfo {

    /**
     * Shared by every instance until setShopLookSource replaces them. They are separate from the
     * fields with the same names in ShopLookPageEvent.
     */
    private static String shopLookSourceType;
    private static String shopLookSourceId;

    /**
     * post_type and live_status come from post when post is non-null, but lookStatus and
     * eventLocale come from the caller. No post index is sent.
     */
    public PostIdEvent(String source, String operation, Long postID, Long userID, String formeraction, String waterfall,
                       String cildorself, String searchkeyword, String sourcenotification, String entranceOfPost, String entranceOfPostId, Post post,
                       Boolean lookStatus, String eventLocale) {
        this(
                source
                , operation
                , postID
                , userID
                , formeraction
                , waterfall
                , cildorself
                , searchkeyword
                , sourcenotification
                , entranceOfPost
                , entranceOfPostId
                , null
                , null
                , post != null ? post.postType : null
                , post != null ? post.getLiveStatus() : null
                , null
                , lookStatus
                , eventLocale
                , -1
        );
    }

    /**
     * Derives the look status and locale from post as well. With a null post, look_status is
     * omitted, and post_type, live_status and event_locale are stored as null values.
     */
    public PostIdEvent(String source, String operation, Long postID, Long userID, String formeraction, String waterfall,
                       String cildorself, String searchkeyword, String sourcenotification, String entranceOfPost, String entranceOfPostId, Post post) {
        this(
                source
                , operation
                , postID
                , userID
                , formeraction
                , waterfall
                , cildorself
                , searchkeyword
                , sourcenotification
                , entranceOfPost
                , entranceOfPostId
                , null
                , null
                , post != null ? post.postType : null
                , post != null ? post.getLiveStatus() : null
                , null
                , post != null ? post.isFirstButtonWithoutLink() : null
                , post != null ? post.getFirstSpecLocale() : null
                , -1
        );
    }

    /**
     * Same as the twelve-argument form, but it forwards postIndex, so 3 is reported as post_index
     * 3.
     */
    public PostIdEvent(String source, String operation, Long postID, Long userID, String formeraction, String waterfall,
                       String cildorself, String searchkeyword, String sourcenotification, String entranceOfPost, String entranceOfPostId, Post post,
                       int postIndex) {
        this(
                source
                , operation
                , postID
                , userID
                , formeraction
                , waterfall
                , cildorself
                , searchkeyword
                , sourcenotification
                , entranceOfPost
                , entranceOfPostId
                , null
                , null
                , post != null ? post.postType : null
                , post != null ? post.getLiveStatus() : null
                , null
                , post != null ? post.isFirstButtonWithoutLink() : null
                , post != null ? post.getFirstSpecLocale() : null
                , postIndex
        );
    }


    /**
     * Horoscope variant: it sends the horoscope type and ID with an explicit post type and leaves
     * live status, product, look status and locale unset.
     */
    public PostIdEvent(String source, String operation, Long postID, Long userID, String formeraction, String waterfall,
                       String cildorself, String searchkeyword, String sourcenotification, String entranceOfPost, String entranceOfPostId,
                       String horoscopeType, Long horoscopeId, String postType) {
        this(
                source
                , operation
                , postID
                , userID
                , formeraction
                , waterfall
                , cildorself
                , searchkeyword
                , sourcenotification
                , entranceOfPost
                , entranceOfPostId
                , horoscopeType
                , horoscopeId
                , postType
                , null
                , null
                , null
                , null
                , -1
        );
    }


    public PostIdEvent(String source, String operation, Long postID, Long userID, final String formeraction, final String waterfall, final String cildorself, final String searchkeyword, final String sourcenotification, String entranceOfPost, String entranceOfPostId,
                       String horoscopeType, Long horoscopeId, String postType, final String liveStatus, final Long productId, final Boolean lookStatus, final String eventLocale, int postIndex) {
        super("BC_PostID");
        Map<String, String> extras = new HashMap<>();
        extras.put("source", source);
        extras.put("formeraction", formeraction);
        extras.put("waterfall", waterfall);
        extras.put("operation", operation);
        extras.put("post_type", postType);
        // A null postID or userID leaves its key out entirely rather than storing null.
        if (postID != null) {
            extras.put("postID", postID.toString());
        }
        if (userID != null) {
            extras.put("userID", userID.toString());
        }
        extras.put("referral_post_id", cildorself);
        extras.put("search_keyword", searchkeyword);
        extras.put("source_notification", sourcenotification);
        // For any operation other than show and related_post_show, test_id and group_id are
        // present as keys with null values.
        if (!"show".equals(operation) && !"related_post_show".equals(operation)) {
            extras.put("test_id", null);
            extras.put("group_id", null);
        }
        extras.put("entrance_of_post", entranceOfPost);
        // Checked at construction time: 0 when AccountManager has no user info, otherwise 1.
        extras.put("sign_in", AccountManager.getUserInfo() == null ? "0" : "1");
        extras.put("entrance_of_post_id", entranceOfPostId);

        extras.put("horoscope_type", horoscopeType);
        if (horoscopeId != null) {
            extras.put("horoscope_id", horoscopeId.toString());
        }
        if (productId != null) {
            extras.put("product_id", productId.toString());
        }
        extras.put("live_status", liveStatus);

        // true becomes soldout and false becomes normal. A null value omits the key.
        if (lookStatus != null) {
            extras.put("look_status", lookStatus ? "soldout" : "normal");
        }
        extras.put("event_locale", eventLocale);
        // The -1 passed by the delegating constructors fails this check, so post_index appears
        // only for an index of 0 or more.
        if (postIndex >= 0) {
            extras.put("post_index", Integer.toString(postIndex));
        }
        extras.put("ver", "22");
        this.setExtras(addShopLookSource(extras));
        fillAndReport();
    }


    /**
     * Reports stay times in the same BC_PostID event, without operation, source or IDs. Both
     * durations are sent as decimal strings.
     */
    public PostIdEvent(long staytime, long relatedPoststaytime, String postType, String liveStatus,
                       String entranceOfPost, String entranceOfPostId, String eventLocale) {
        super("BC_PostID");
        Map<String, String> extras = new HashMap<>();
        extras.put("staytime", Long.toString(staytime));
        extras.put("related_post_staytime", Long.toString(relatedPoststaytime));
        extras.put("post_type", postType);
        extras.put("live_status", liveStatus);
        extras.put("entrance_of_post", entranceOfPost);
        extras.put("entrance_of_post_id", entranceOfPostId);
        extras.put("event_locale", eventLocale);
        extras.put("ver", "22");

        this.setExtras(addShopLookSource(extras));
        fillAndReport();
    }


    /**
     * Stores the type and ID statically, and every later PostIdEvent reads them until this is
     * called again.
     */
    public static void setShopLookSource(String sourceType, String sourceId) {
        shopLookSourceType = sourceType;
        shopLookSourceId = sourceId;
    }

    /**
     * Changes and returns the same map. The type key is always written, even as null. The ID is
     * added only when it is non-empty and the type is one listed in isSourceWithId. For example,
     * type ymk_top_banner with ID 42 yields both keys, while type search with ID 42 yields only
     * the type.
     */
    static Map<String, String> addShopLookSource(Map<String, String> extras) {
        extras.put("shop_look_source_type", shopLookSourceType);
        if (!TextUtils.isEmpty(shopLookSourceId) && isSourceWithId()) {
            extras.put("shop_look_source_id", shopLookSourceId);
        }
        return extras;
    }

    /**
     * Exact, case-sensitive match against five source types; a null or unlisted type gives false.
     */
    private static boolean isSourceWithId() {
        return "ymk_top_banner".equals(shopLookSourceType) ||
                "ymk_launcher_tile".equals(shopLookSourceType) ||
                "ycp_launcher_tile".equals(shopLookSourceType) ||
                "Push_Notification".equals(shopLookSourceType) ||
                "Broadcast_Room".equals(shopLookSourceType);
    }
}
