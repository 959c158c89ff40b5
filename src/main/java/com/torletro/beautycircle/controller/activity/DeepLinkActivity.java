/*
 * Routes an incoming link URI, taken from a "DeepLink" string extra or else from the intent data,
 * to the matching screen of the app by comparing its parsed host with host string resources.
 * Before routing it waits for the GDPR helper's callback and for NetworkService readiness. It then
 * records referrer source and id in SessionInfo and the tracking helpers, and appends the URI to a
 * static list. Most hosts open a screen and then finish this activity. Post links instead load the
 * post from the local database, fall back to a network query, and open a live stream, the post
 * page or a by-id post page from their callbacks.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.BHomeLog;
import com.torletro.beautycircle.controller.clflurry.BenchmarkNetworkLog;
import com.torletro.beautycircle.controller.clflurry.BroadcastSource;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.clflurry.ViewLogEvent;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.GdprUtils;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.you.database.Group;
import com.renvivel.analytics.SessionInfo;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.util.ArrayList;

/**
 * Activity for processing Deep link
 */
public class DeepLinkActivity extends BaseActivity {
    /**
     * Static list shared by every instance of this activity, so its entries last for the whole
     * process; code here only adds to it, from recordUri and from each routeUri call.
     */
    public static ArrayList<Uri> handledUris = new ArrayList<Uri>();

    /**
     * Adds a URI string to handledUris without routing it; Uri.parse throws NullPointerException
     * for a null string, so a null input is ignored by the catch below.
     */
    public static void recordUri(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            handledUris.add(uri);
        } catch (NullPointerException e) {
            // Unable to parse
        }
    }

    /**
     * Set to true only inside the two messaging runnables when a chat is opened, and reset to
     * false by every routeUri call before the host dispatch.
     */
    public static boolean openedFromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the BaseActivity animation flags before any routing starts.
        showEnterAnimation = false;
        showExitAnimation = false;
        Intent intent = getIntent();
        // An intent without a data URI is finished unrouted, even if it carries a "DeepLink" extra
        // that processDeepLink would otherwise prefer.
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        // Both the agree callback and the non-blocking callback lead to the same routeIntent, so
        // routing continues on either path; until one of them is called, nothing is routed and the
        // activity stays open.
        GdprUtils.showWithCallbacks(this,
                new GdprUtils.OnAgreeListener() {
                    @Override
                    public void onAgreeBtnClick() {
                        routeIntent(intent);
                    }
                },
                new GdprUtils.OnNonBlockListener() {
                    @Override
                    public void onNonBlock() {
                        routeIntent(intent);
                    }
                });
    }

    private void routeIntent(final Intent intent) {
        // If the network service is already initialized, the link is routed at once; otherwise
        // routing waits for the ready promise to settle.
        if (NetworkService.isInitialized()) {
            processDeepLink(intent);
        } else {
            NetworkService.ready().then(new PromisedTask.ResultCallback() {
                @Override
                protected void onDone(Object result) {
                    processDeepLink(intent);
                }

                @Override
                protected void onError(int errorCode) {
                    // The error path still routes the link, so a failed initialization delays
                    // routing but does not drop the link.
                    super.onError(errorCode);
                    processDeepLink(intent);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent goes through the same GDPR and readiness steps as the one handled in
        // onCreate.
        handleIntent(intent);
    }

    private void processDeepLink(Intent intent) {
        // Stays true unless routeUri returns false, which happens only for post links and for a
        // signed-in signup-dialog link that opens a redirect; if parsing the extra throws, the
        // value stays true and the activity finishes.
        boolean finishCurrentTask = true;
        // A "DeepLink" string extra takes precedence over the intent's data URI.
        final String deepLink = intent.getStringExtra("DeepLink");
        if (deepLink == null) {
            finishCurrentTask = routeUri(intent.getData());
        } else {
            try {
                finishCurrentTask = routeUri(Uri.parse(deepLink));
            } catch (Exception e) {
                Log.e(e);
            }
        }

        if (finishCurrentTask) {
            finish();
        }
    }

    private boolean routeUri(Uri uri) {
        Log.d("processIntentUri:", uri);
        DeepLinkParser.DeepLinkResult deeplinkResult = DeepLinkParser.parse(uri);
        // The URI is recorded before the host is checked, so unknown or host-less links are also
        // added to the list.
        handledUris.add(uri);
        String sourceType = uri.getQueryParameter("SourceType");
        String sourceId = uri.getQueryParameter("SourceId");
        // The capitalized "SourceType" parameter wins; the lowercase spelling is only a fallback,
        // while the source id is read only from "SourceId".
        if (sourceType == null) {
            sourceType = uri.getQueryParameter("sourceType");
        }

        // Example: a link with no source type, opened in a session flagged as from push whose
        // initial source is "push_notification", is attributed as "Push_Notification" with the
        // session's initial id.
        if (sourceType == null && SessionInfo.fromPush && "push_notification".equals(SessionInfo.getInitialSource())) {
            sourceType = "Push_Notification";
            sourceId = SessionInfo.getInitialId();
        }

        // Both referrer values are written even when null, replacing any earlier ones.
        SessionInfo.setReferrerSource(sourceType);
        SessionInfo.setReferrerId(sourceId);
        // Clearing the flag means only the first link routed after a push can take the push
        // attribution above.
        SessionInfo.fromPush = false;

        String affiliateType = uri.getQueryParameter("affiliateType");
        String campaign = uri.getQueryParameter("campaign");
        // Read from the activity's getIntent(), not from the intent handed to processDeepLink.
        String referrerCampaign = getIntent().getStringExtra("referrerCampaign");
        boolean isRedirectMode = uri.getBooleanQueryParameter("ReDirectMode", false);
        BaseActivity.setSourceInfo(sourceType, campaign);
        // recordSource works on its own copies of the values, so the "deeplink" default it may
        // apply does not change sourceType here.
        recordSource(uri, sourceType, sourceId);
        openedFromPush = false;

        Log.d("host=", deeplinkResult.host, ", id=", deeplinkResult.id);
        // Hosts are compared with string resources in order and the first match wins; a null or
        // unknown host opens nothing and falls through to return true, so the activity just
        // finishes.
        if (deeplinkResult.host == null) {
            Log.e("host is null");
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_feed))) {
            Intents.openHome(this, Intents.TabMode.FOLLOW_MODE);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_discover))) {
            String defaultType = uri.getQueryParameter("defaultType");
            // An id opens discover for that id; otherwise a defaultType opens discover with -1L;
            // otherwise the trending tab of home opens.
            if (deeplinkResult.id != null) {
                Intents.openDiscover(this, "", deeplinkResult.id, null, false, true, false, sourceType);
            } else if (defaultType != null) {
                Intents.openDiscover(this, "", -1L, defaultType, false, false, true, sourceType);
            } else {
                Intents.openHome(this, Intents.TabMode.TRENDING_MODE);
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_post))) {
            // A missing id becomes -1L, so openPost's null check never stops a post link.
            Long postId = (deeplinkResult.id != null) ? deeplinkResult.id : -1L;
            openPost(postId, sourceType, referrerCampaign, sourceId, affiliateType, uri);
            // Returning false keeps the activity alive while the post loads; any finishing is left
            // to openPost's callbacks.
            return false;
        } else if (deeplinkResult.host.equals(DisplayUtils.getString(R.string.bc_host_shop))) {
            // With the shop enabled, the shop tab of the main activity opens; otherwise the
            // separate shop screen opens.
            if (NetworkService.isShopEnabled()) {
                Intents.startMainActivity(this, MainActivity.TabPage.SHOP);
            } else {
                Intents.openShop(this);
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_profile))) {
            // This parameter only creates a BHomeLog click event and does not change where the
            // link goes.
            if (uri.getBooleanQueryParameter("Following", false)) {
                new BHomeLog("click", "following", "follow_profile", false, 0L);
            }

            // A missing id or the signed-in user's own id opens the ME tab instead of a profile
            // page.
            if (deeplinkResult.id != null && !deeplinkResult.id.equals(AccountManager.getUserId())) {
                String goTab = uri.getQueryParameter("tab");
                String subtabID = uri.getQueryParameter("subtab");
                MeTabItem.MeListMode goTabMode = MeTabItem.MeListMode.Unknown;

                // The tab name is matched case-insensitively against each mode's toString();
                // unmatched or absent names leave the mode as Unknown.
                if (goTab != null) {
                    if (goTab.equalsIgnoreCase(MeTabItem.MeListMode.Circle.toString())) {
                        goTabMode = MeTabItem.MeListMode.Circle;
                    } else if (goTab.equalsIgnoreCase(MeTabItem.MeListMode.Post.toString())) {
                        goTabMode = MeTabItem.MeListMode.Post;
                    } else if(goTab.equalsIgnoreCase(MeTabItem.MeListMode.Like.toString())) {
                        goTabMode = MeTabItem.MeListMode.Like;
                    } else if(goTab.equalsIgnoreCase(MeTabItem.MeListMode.Follower.toString())) {
                        goTabMode = MeTabItem.MeListMode.Follower;
                    } else if(goTab.equalsIgnoreCase(MeTabItem.MeListMode.Following.toString())) {
                        goTabMode = MeTabItem.MeListMode.Following;
                    } else if(goTab.equalsIgnoreCase(MeTabItem.MeListMode.Products.toString())) {
                        goTabMode = MeTabItem.MeListMode.Products;
                    } else if(goTab.equalsIgnoreCase(MeTabItem.MeListMode.Photos.toString())) {
                        goTabMode = MeTabItem.MeListMode.Photos;
                    } else if(goTab.equalsIgnoreCase(MeTabItem.MeListMode.Look.toString())) {
                        goTabMode = MeTabItem.MeListMode.Look;
                    }
                }

                boolean goProductsTab = goTabMode == MeTabItem.MeListMode.Products;

                Intents.openUserProfile(this, deeplinkResult.id, goTabMode, subtabID, sourceType, campaign, goProductsTab);
            } else {
                Intents.startMainActivity(this, MainActivity.TabPage.ME);
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_notifications))) {
            String goTab = uri.getQueryParameter("tab");
            Intents.NotificationTab goTabMode = Intents.NotificationTab.INVALID;

            if (goTab != null) {
                // The MESSAGES tab is chosen only when messaging is enabled; otherwise the mode
                // stays INVALID.
                if (goTab.equalsIgnoreCase(Intents.NotificationTab.FOLLOWING.toString())) {
                    goTabMode = Intents.NotificationTab.FOLLOWING;
                } else if(goTab.equalsIgnoreCase(Intents.NotificationTab.YOU.toString())) {
                    goTabMode = Intents.NotificationTab.YOU;
                } else if(goTab.equalsIgnoreCase(Intents.NotificationTab.MESSAGES.toString())) {
                    if(BcLib.isMessagingEnabled())
                       goTabMode = Intents.NotificationTab.MESSAGES;
                }
            }

            Intents.openNotifications(this, goTabMode);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_create_post))) {
            Intents.openCreatePost(this);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_circle))) {
            String uid = uri.getQueryParameter("uid");
            Long userId = -1L;
            // A missing or non-numeric uid falls back to -1L; the circle id from the parser is
            // passed on even when null.
            if (uid != null) {
                try {
                    userId = Long.parseLong(uid);
                } catch (NumberFormatException e) {
                    Log.i("uid=", uid, ", ", e);
                }
            }
            Intents.openCircle(this, userId, deeplinkResult.id);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_resume))) {
            // The launcher opens only when this activity is the top activity.
            if(PfCommon.isTopActivity(this))
                Intents.openLauncher(this, "");
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_event))
                || deeplinkResult.host.equals(getString(R.string.bc_host_free_sample))
                || deeplinkResult.host.equals(getString(R.string.bc_host_free_sample_apply))
        ) {
            // The free sample event page is not part of this program.
            Log.w("DeepLinkActivity", "free sample event page: the screen is not part of this program");
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_free_sample_listuser))) {
            Intents.openUserList(this, NetworkUser.UserListType.EVENT_SELECTED_USER, 0L, deeplinkResult.id);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_free_sample_message))) {
            Intents.openFreeSampleMessage(this, deeplinkResult.id);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_beautyist))) {
            Intents.openUserList(this, NetworkUser.UserListType.CELEBRITIES, null, null);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_contest))) {
            if (deeplinkResult.id == null) {
                Intents.openEventList(this, Intents.EventListType.CONTEST, true, null, false);
            } else {
                // IsFromDeepLink defaults to true when the parameter is absent.
                boolean isFromDeepLink = uri.getBooleanQueryParameter("IsFromDeepLink", true);
                Intents.openContest(this,deeplinkResult.id, sourceType, isFromDeepLink);
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_look_salon))) {
            Intents.openLookSalon(this, uri.getQueryParameter("tab"), true);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_search_tag))) {
            if (deeplinkResult.param != null) {
                // Nothing opens without a parsed parameter; the tag search and the plain search
                // differ only in the second argument.
                Intents.startSearchActivity(this, true, deeplinkResult.param, false, "deeplink");
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_search))) {
            if (deeplinkResult.param != null) {
                Intents.startSearchActivity(this, false, deeplinkResult.param, false, "deeplink");
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_weekly_picks))) {
            Intents.openEventList(this, Intents.EventListType.WEEKLY_PICKS, true, null, false);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_bc_message))) {
            // The messages tab opens first and the chat opens on top of it once messaging is
            // ready.
            Intents.openNotifications(this, Intents.NotificationTab.MESSAGES);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    BroadcastSource.source = "push_notification";
                    // A "Group" extra wins over "msrId"; both are read from getIntent(), and with
                    // neither extra only the messages tab is shown.
                    if (getIntent().hasExtra("Group")) {
                        openedFromPush = true;
                        String groupData = getIntent().getStringExtra("Group");
                        Group group = new Group(groupData);
                        Intents.openChat(DeepLinkActivity.this, group, null, false);
                    } else if (getIntent().hasExtra("msrId")) {
                        openedFromPush = true;
                        String msrId = getIntent().getStringExtra("msrId");
                        Intents.openChat(DeepLinkActivity.this, null,
                                msrId, false);
                    }
                }
            };
            // If messaging is not ready, the runnable is stored as the single pending messaging
            // task, replacing any earlier one, and messaging initialization starts with this
            // host's benchmark timing.
            if (NetworkService.isMessagingReady()) {
                runnable.run();
            } else {
                NetworkService.pendingMessagingTask = runnable;
                BenchmarkNetworkLog.defaultTiming = BenchmarkNetworkLog.bcMessageTiming;
                NetworkService.initMessaging();
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_messages))) {
            Intents.openNotifications(this, Intents.NotificationTab.MESSAGES);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Here the chat id comes from the "MSRId" query parameter, and a parser
                    // parameter equal to "preview" in any case opens the chat in preview mode.
                    final String msrId = uri.getQueryParameter("MSRId");
                    final boolean isPreview = "preview".equalsIgnoreCase(deeplinkResult.param);
                    if (msrId != null) {
                        openedFromPush = true;
                        Intents.openChat(DeepLinkActivity.this, null,
                                msrId, isPreview);
                    }
                }
            };
            // Same deferral as the previous host, but with the messages benchmark timing.
            if (NetworkService.isMessagingReady()) {
                runnable.run();
            } else {
                NetworkService.pendingMessagingTask = runnable;
                BenchmarkNetworkLog.defaultTiming = BenchmarkNetworkLog.messagesTiming;
                NetworkService.initMessaging();
            }

        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_bc_feedback))) {
            Intents.openFeedback(this, 0, EditFeedbackActivity.defaultFeedbackConfig());
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_horoscope))) {
            String horoscopeType = uri.getQueryParameter("sign");
            // The sign is upper-cased when present; a missing sign is passed on as null.
            if(null!= horoscopeType)
                horoscopeType = horoscopeType.toUpperCase();
            Intents.openHoroscope(this, horoscopeType,true);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_comment))) {
            long id = (deeplinkResult.id != null) ? deeplinkResult.id : -1L;
            Long commentId = null;
            try {
                // Long.parseLong throws NumberFormatException for a null or non-numeric "s", so a
                // missing comment id leaves commentId null and the comments open without one.
                commentId = Long.parseLong(uri.getQueryParameter("s"));
            } catch (NumberFormatException e) {
                Log.i("s=", uri.getQueryParameter("s"), ", ", e);
            }
            Intents.openComments(this, null, id, commentId, false, 2, referrerCampaign);
        }  else if (deeplinkResult.host.equals(getString(R.string.bc_host_signup))) {
            Intents.openSignUpDialogWithRedirect(this, null, null, null);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_weeklystar))) {
            Intents.openUserList(this, NetworkUser.UserListType.WEEKLY_STARS, null, null);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_signup_dialog))) {
            String regMkd = uri.getQueryParameter("mkd");
            String redirectUrl = uri.getQueryParameter("RedirectUrl");
            String title = uri.getQueryParameter("title");
            String source = null;
            // Only the exact value "1" marks the signup as "mkd" and logs the join_now view.
            if ("1".equals(regMkd)) {
                source = "mkd";
                new ViewLogEvent("join_now");
            }
            if ("shop_claim_coins".equals(uri.getQueryParameter("SourceType")))
                RegisterEvent.sources = "shop_claim_coins";
            // Signed in with a redirect: the redirect opens and false keeps this activity alive;
            // signed in without a redirect: nothing opens; signed out: the signup dialog opens,
            // with an empty redirect passed as null.
            if (AccountManager.getUserInfo() != null) {
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Intents.openUri(this, Uri.parse(redirectUrl));
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(redirectUrl)) {
                    Intents.openSignUpDialogWithRedirect(this, source, title, null);
                } else {
                    Intents.openSignUpDialogWithRedirect(this, source, title, redirectUrl);
                }
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_product))) {
            String bcSkuId = uri.getQueryParameter("bcSkuId");
            String itemGuid = uri.getQueryParameter("itemGuid");
            long result = 0;
            try {
                // A missing or non-numeric bcSkuId leaves result at 0, and only ids greater than 0
                // open a product.
                result = Long.parseLong(bcSkuId);
            } catch (Exception e) {
                Log.i(e);
            }
            if(result>0)
                Intents.openProduct(this, result, itemGuid, false, null, sourceType, sourceId);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_engagement_list))) {
            String listType = uri.getQueryParameter("Title");
            if(listType != null){
                // The Title value is compared with count-title resources only to pick which click
                // event to log; it is passed on unchanged either way.
                if(listType.equals(getString(R.string.bc_countpattern_like_count_title)))
                    new BHomeLog("click", "following", "follow_like", false, 0L);
                else if(listType.equals(getString(R.string.bc_countpattern_comment_count_title)))
                    new BHomeLog("click", "following", "follow_comment", false, 0L);
                else if(listType.equals(getString(R.string.bc_countpattern_circle_count_title)))
                    new BHomeLog("click", "following", "follow_circlein", false, 0L);
            }
            Intents.openEngagementList(this, deeplinkResult.listParam, listType);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_live))) {
            // The "DeepLink" default applies only to this call, after recordSource has already
            // stored the session source; without an id nothing opens.
            if (TextUtils.isEmpty(sourceType)) {
                sourceType = "DeepLink";
            }
            if (deeplinkResult.id != null) {
                LiveIntentUtils.openLiveById(this, deeplinkResult.id, sourceType);
            }
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_live_schedule))) {
            Intents.openLiveSchedule(this);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_live_show_schedule))) {
            String brandUserID = uri.getQueryParameter("brandUserId");
            long id = 0;
            // The brand user id parameter is spelled "brandUserId" here and "BRAND_USER_ID" for
            // the EPG host below; if it is missing, empty or non-numeric, the id stays 0 and the
            // EPG opens in the same mode either way.
            if (brandUserID != null&&!TextUtils.isEmpty(brandUserID)) {
                try {
                    id = Long.parseLong(uri.getQueryParameter("brandUserId"));
                } catch (NumberFormatException e) {
                    Log.i("brandUserId=", brandUserID, ", ", e);
                }
            }
            LiveIntentUtils.openEpg(this, LiveConst.LiveEpgMode.Epg, id);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_live_epg))) {
            String brandUserID = uri.getQueryParameter("BRAND_USER_ID");
            long id = 0;
            if (brandUserID != null&&!TextUtils.isEmpty(brandUserID)) {
                try {
                    id = Long.parseLong(uri.getQueryParameter("BRAND_USER_ID"));
                } catch (NumberFormatException e) {
                    Log.i("BRAND_USER_ID=", brandUserID, ", ", e);
                }
            }
            LiveIntentUtils.openEpg(this, LiveConst.LiveEpgMode.Epg, id);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_live_onair))) {
            // An empty exclusion list means no live stream is skipped when picking the most viewed
            // one.
            ArrayList<String> excludeLiveIds = new ArrayList<>();
            LiveIntentUtils.openMostViewedLive(excludeLiveIds, this);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_special_event))) {
            String locale = uri.getQueryParameter("locale");
            String typeName = uri.getQueryParameter("typeName");
            // Special events pass a typeName and false with no source type, while shop lists pass
            // true and sourceType with no typeName.
            Intents.openEventPage(this, deeplinkResult.id, locale, false, null, uri, sourceId, typeName);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_shop_list))) {
            String locale = uri.getQueryParameter("locale");
            Intents.openEventPage(this, deeplinkResult.id, locale, true, sourceType, uri, sourceId, null);
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_upgrade))) {
            // Opens the store listing for this app's own package name.
            PackageUtils.openStoreListing(this, PfCommon.getContext().getPackageName(), "BeautyCircle","suggest_update_app");
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_follow_us))) {
            BcUtils.openFacebookPage(this);
        } else if (deeplinkResult.host.equals(getString(R.string.ycs_host_launcher))) {
            Intents.openLauncher(this, "");
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_login))) {
            AccountManager.login(deeplinkResult.param);
        } else if (deeplinkResult.host.equals(DisplayUtils.getString(R.string.bc_host_mycoin))) {
            // sourceId is reassigned earlier in this method, so a final copy is needed for the
            // anonymous callback; only success opens the coin balance, while failure and cancel
            // just show debug toasts.
            final String coinSourceId = sourceId;
            AccountManager.requestAccountToken(this, DisplayUtils.getString(R.string.bc_live_coin_title), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String session) {
                    LiveIntentUtils.openCoinBalance(DeepLinkActivity.this,coinSourceId);
                }
                @Override
                public void onFail() {
                    Toasts.showDebug("getAccountToken Fail");
                }

                @Override
                public void onCancel() {
                    Toasts.showDebug("getAccountToken Cancel");
                }
            });

        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_action))) {
            // String.replaceFirst treats the scheme resource as a regular expression and swaps its
            // first match for "ymk", so a link under that scheme is reopened under the "ymk"
            // scheme with the rest of the URI unchanged.
            Intents.openUri(this, Uri.parse(uri.toString().replaceFirst(getString(R.string.bc_scheme_ybc), "ymk")));
        } else if (deeplinkResult.host.equals(getString(R.string.bc_host_action_redirect))) {
            // The redirect host forwards the same URI unchanged to openUri.
            Intents.openUri(this, uri);
        }
        // Every branch that does not return early ends here, so the caller finishes the activity.
        return true;
    }

    /**
     * Loads a post for the link and opens it, showing a progress dialog that the user cannot
     * cancel. The database task cancels and fails when no row exists, and its onError then queries
     * the server and feeds that result into the same callback. The callback opens a started live
     * stream, the post page or a by-id post page. A null postId or a failing HangupFilters check
     * returns before the dialog is shown.
     */
    private void openPost(final Long postId, final String fromSource, final String campaign, final String sourceId, final String affiliateType, final Uri uri) {
        if (postId == null || !HangupFilters.forActivity(this).pass())
            return;

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.bc_waiting_text));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        // The callback is shared by the database chain and the network fallback chain, so both
        // results end in handlePost or onError.
        final PromisedTask.ResultCallback callback = new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                handlePost((Post) result);
            }

            protected void handlePost(Post post) {
                // When the HangupFilters check fails, the result is dropped before the dialog is
                // dismissed.
                if (!HangupFilters.forActivity(DeepLinkActivity.this).pass())
                    return;

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    // Example: a post whose live tag has status "Started" and a liveId opens that
                    // live stream and finishes the activity, and a "Message" source is first
                    // recorded as "Recommend_msg".
                    if (post.tags != null
                            && post.tags.liveTag != null
                            && "Started".equals(post.tags.liveTag.status)
                            && post.tags.liveTag.liveId != null) {
                        if("Message".equals(fromSource)) {
                            LiveSourceTracker.setSource("Recommend_msg");
                        }
                        LiveIntentUtils.openLiveById(DeepLinkActivity.this, post.tags.liveTag.liveId);
                        DeepLinkActivity.this.finish();
                    } else {
                        if (PostPageHelper.isSupported(post)) {
                            Intents.openPost(DeepLinkActivity.this, post, "DeepLink");
                        } else {
                            // Unsupported posts, and any throwable such as the
                            // NullPointerException from a null post after the network returns
                            // nothing, all fail with the same code.
                            fail(-2147483644);
                        }
                    }
                } catch (Throwable e) {
                    fail(-2147483644);
                }
            }

            @Override
            protected void onError(int errorCode) {
                if (!HangupFilters.forActivity(DeepLinkActivity.this).pass()) {
                    return;
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The ForceHideRelatedPost extra is read from getIntent(), and affiliateType is
                // passed in place of sourceId whenever it is present.
                boolean isHideRelatedPostPage = DeepLinkActivity.this.getIntent().getBooleanExtra("ForceHideRelatedPost", false);
                Intents.openPostById(DeepLinkActivity.this, postId, true, 0, fromSource, campaign, fromSource,
                        affiliateType == null ? sourceId : affiliateType, uri,isHideRelatedPostPage);
                DeepLinkActivity.this.finish();
            }
        };

        Post.loadPostFromDb(postId)
            .then(new PromisedTask<Post, Void, Post>() {
                @Override
                protected Post run(Post post) throws TaskError {
                    // A missing local row cancels and fails this task instead of passing null on
                    // to the callback.
                    if (post == null) {
                        cancel();
                        fail(-2147483645);
                        return null;
                    } else {
                        return post;
                    }
                }

                @Override
                protected void onError(int errorCode) {
                    NetworkPost.queryCompletePost(null, postId, null).then(
                            new PromisedTask<CompletePost, Void, Post>() {
                                @Override
                                protected Post run(CompletePost completePost) throws TaskError {
                                    // A null network response maps to a null post, which
                                    // handlePost then turns into a failure.
                                    return (completePost != null) ? completePost.mainPost : null;
                                }
                            }
                    ).then((PromisedTask) callback);
                }
            }).then(callback);
    }

    /**
     * Stores the link's source as the session's initial source unless the link sets
     * LinkedFromNotification to true. An empty source is replaced by "deeplink" before it is
     * stored in SessionInfo and the live tracking parameters. The change affects only this
     * method's copy of the value.
     */
    private static void recordSource(Uri uri, String fromSource, String sourceId){
        boolean isFromNotification = uri.getBooleanQueryParameter("LinkedFromNotification", false);
        if(!isFromNotification){
            if(TextUtils.isEmpty(fromSource))
                fromSource = "deeplink";
            SessionInfo.setInitialSourceAndId(fromSource, sourceId);
            LiveIntentUtils.setClflurryParams(sourceId,fromSource);
        }
    }
}
