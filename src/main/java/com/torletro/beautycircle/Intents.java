package com.torletro.beautycircle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.AutoPlaySettingActivity;
import com.torletro.beautycircle.controller.activity.BCNotificationActivity;
import com.torletro.beautycircle.controller.activity.EngagementListActivity;
import com.torletro.beautycircle.controller.activity.PhotoViewerActivity;
import com.torletro.beautycircle.controller.activity.RegisterChangePasswordActivity;
import com.torletro.beautycircle.controller.activity.CropImageActivity;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.EmailVerifyActivity;
import com.torletro.beautycircle.controller.activity.EventPostsActivity;
import com.torletro.beautycircle.controller.activity.PfProductReviewActivity;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.you.activity.ChatDialogActivity;
import com.torletro.you.database.Group;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SettingActivity;

import java.util.ArrayList;
import com.torletro.beautycircle.controller.activity.AccountActivity;
import com.torletro.beautycircle.controller.activity.BCRegisterActivity;
import com.torletro.beautycircle.controller.activity.BcWebViewerActivity;
import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.controller.activity.WritePostActivity;
import com.torletro.beautycircle.controller.adapter.PostListDataSource;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkFeedback;

/**
 * Opens the Beauty Circle screens. A link of the app's own scheme ("ybc://host/...") goes to the
 * deep link screen, which routes it by its host; a web link goes to the browser.
 */
public final class Intents {
    /** The pages of the discover tab. */
    public enum TabMode {
        TRENDING_MODE("trending"),
        FOLLOW_MODE("following"),
        SHOP_MODE("shop");

        /** The page's name in the home page logs. */
        public final String pageType;

        TabMode(String pageType) {
            this.pageType = pageType;
        }
    }

    /** The pages of the notifications tab. */
    public enum NotificationTab {
        INVALID,
        YOU,
        FOLLOWING,
        MESSAGES
    }

    /** The kinds of event lists. */
    public enum EventListType {
        FREE_SAMPLE,
        CONTEST,
        WEEKLY_PICKS,
        HOROSCOPE
    }

    private Intents() {
    }

    private static final String ACTIVITY_PACKAGE = "com.torletro.beautycircle.controller.activity.";

    /** Logs that a screen asked for is not part of this program; false. */
    private static boolean notInProgram(String screen) {
        Log.w("Intents", screen + ": the screen is not part of this program");
        return false;
    }

    private static boolean startScreen(Context context, Class<?> screen, Intent intent) {
        return startScreen(context, screen.getName(), intent);
    }

    /**
     * Starts a screen by its full class name (for the screens that are not yet built with this
     * class); false, with a log line, when the app holds no such screen.
     */
    private static boolean startScreen(Context context, String className, Intent intent) {
        if (context == null) {
            return false;
        }
        intent.setClassName(context, className);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("Intents", "no screen " + className);
            return false;
        }
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Opens the main screen on the discover tab's trending page. */
    public static void openHome(Activity activity) {
        openHome(activity, TabMode.TRENDING_MODE);
    }

    /** Opens the main screen on the tab of the given name (a TabPage; any other: the discover tab). */
    public static void openHomeTab(Activity activity, String tabName) {
        for (MainActivity.TabPage page : MainActivity.TabPage.values()) {
            if (page.name().equalsIgnoreCase(tabName)) {
                startMainActivity(activity, page);
                return;
            }
        }
        openHome(activity);
    }

    /** Opens the main screen on the discover tab's page (trending, following or shop). */
    public static void openHome(Activity activity, TabMode tabMode) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("TabPage", MainActivity.TabPage.DISCOVERY);
        intent.putExtra("TabMode", tabMode);
        activity.startActivity(intent);
    }

    public static void openShop(Activity activity) {
        startMainActivity(activity, MainActivity.TabPage.SHOP);
    }

    /**
     * Opens the notifications page on a tab: the main screen's notifications tab, on the page of
     * the tab (null or INVALID: through the notification screen, on the page it shows by default).
     */
    public static void openNotifications(Activity activity, NotificationTab tab) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (tab == null || tab == NotificationTab.INVALID || intent == null) {
            startScreen(activity, BCNotificationActivity.class, new Intent().putExtra("NotificationTab", tab));
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("TabPage", MainActivity.TabPage.NOTIFICATIONS);
        intent.putExtra("NotificationTab", tab);
        activity.startActivity(intent);
    }

    /**
     * Opens the post composer on what the makeup side shares (title, description, image, tags,
     * the look's link); the opener hears back on request 48166. backTarget, when given, is where the composer goes
     * back to.
     */
    public static void launchShareIn(Activity activity, Intent backTarget, ShareInActivity.ShareInParam param) {
        ArrayList<String> paths = new ArrayList<>();
        if (!TextUtils.isEmpty(param.imageUri)) {
            paths.add(param.imageUri);
        }
        Intent intent = new Intent(activity, ShareInActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, param.title)
                .putExtra(Intent.EXTRA_TEXT, param.description)
                .putStringArrayListExtra("FilePath", paths)
                .putStringArrayListExtra("smartTags", param.keywords)
                .putExtra("ExtLookUrl", param.extLookUrl);
        if (backTarget != null) {
            intent.putExtra("BackTarget", backTarget);
        }
        activity.startActivityForResult(intent, 48166);
    }

    /** As {@link #launchShareIn}. */
    public static void openShareIn(Activity activity, Intent backTarget, ShareInActivity.ShareInParam param) {
        launchShareIn(activity, backTarget, param);
    }

    /** Opens the tag picker on the post's tags; the picked tags come back on request 48169 as "smartTags". */
    public static void openSmartTags(Activity activity, ArrayList<String> tags) {
        activity.startActivityForResult(new Intent().setClassName(activity,
                "com.torletro.beautycircle.controller.activity.AddPostTagActivity")
                .putStringArrayListExtra("smartTags", tags), 48169);
    }

    /** Opens the post composer with nothing in it. */
    public static void openCreatePost(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, WritePostActivity.class));
    }

    /** Opens the post composer with a photo (its URI as text) in it. */
    public static void openCreatePostWithImage(Activity activity, String imageUri) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(imageUri);
        startCreatePostWithImages(activity, 0L, paths, null, false, null, null, null, null);
    }

    /**
     * Opens the post composer: circleId names the circle to post in (0: none), filePaths the
     * photos to post, content the text; forceToFeed posts to the feed; sourceType, sourceId,
     * smartTags and postJson (a post to edit) go with it when given.
     */
    public static void startCreatePostWithImages(Activity activity, long circleId, ArrayList<String> filePaths, String content,
            boolean forceToFeed, String sourceType, String sourceId, ArrayList<String> smartTags, String postJson) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, WritePostActivity.class)
                .putExtra("CircleId", circleId)
                .putStringArrayListExtra("FilePath", filePaths)
                .putExtra("Content", content)
                .putExtra("IsForceToFeed", forceToFeed)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId)
                .putStringArrayListExtra("smartTags", smartTags)
                .putExtra("CompletePost", postJson));
    }

    /** Opens the post composer on a post (JSON, null: a new one); forceToFeed posts to the feed. */
    public static void startCreatePostActivity(Activity activity, String postJson, boolean forceToFeed) {
        startCreatePostWithImages(activity, 0L, null, null, forceToFeed, null, null, null, postJson);
    }

    /**
     * Starts making a post: the user picks its photo from the gallery (request 48138, whose answer
     * the home page takes to the composer); with no gallery, the composer opens at once, posting to
     * the feed when forceToFeed.
     */
    public static void startCreatePostFlow(Activity activity, boolean forceToFeed) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 48138);
        } catch (ActivityNotFoundException e) {
            startCreatePostActivity(activity, null, forceToFeed);
        }
    }

    /** Opens the launcher (the app's start screen) with the deep link it should follow ("": none). */
    public static void openLauncher(Activity activity, String deepLink) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            return;
        }
        if (!TextUtils.isEmpty(deepLink)) {
            intent.putExtra("DeepLink", deepLink);
        }
        activity.startActivity(intent);
    }

    /** Opens the product page of a SKU (skuId, itemGuid); fromYmk when the camera asked for it. */
    public static void openProduct(Activity activity, long skuId, String itemGuid, boolean fromYmk, String formerPage,
            String sourceType, String sourceId) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, PfProductReviewActivity.class)
                .putExtra("bcSkuId", skuId)
                .putExtra("itemGuid", itemGuid)
                .putExtra("isFromYMK", fromYmk)
                .putExtra("former_page", formerPage)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId));
    }

    /** Writes a review of a SKU (full review or a rating only) for one of its items (itemIndex). */
    public static void startWriteReview(Activity activity, boolean isFullReview, Sku.SkuInfo skuInfo, int itemIndex) {
        if (activity == null || skuInfo == null) {
            return;
        }
        // the product page reloads the product on the answer (request 48172)
        startForResult(activity, new Intent().setClassName(activity, ACTIVITY_PACKAGE + "WriteProductReviewActivity")
                .putExtra("isFullReview", isFullReview)
                .putExtra("skuInfo", skuInfo.toString())
                .putExtra("bcSkuId", skuInfo.id)
                .putExtra("itemIndex", itemIndex), 48172);
    }

    /** Edits the review post (postId, or the post itself as JSON) of a SKU. */
    public static void startEditReview(Activity activity, Long postId, String postJson, long skuId, Sku.SkuInfo skuInfo) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent().setClassName(activity, ACTIVITY_PACKAGE + "WriteProductReviewActivity")
                .putExtra("bcSkuId", skuId)
                .putExtra("CompletePost", postJson)
                .putExtra("isFullReview", true);
        if (postId != null) {
            intent.putExtra("PostId", postId.longValue());
        }
        if (skuInfo != null) {
            intent.putExtra("skuInfo", skuInfo.toString());
        }
        activity.startActivityForResult(intent, 48172);
    }

    /** Opens the list of users named by the keys (listParam) under a title. */
    public static void openEngagementList(Activity activity, ArrayList<String> keys, String title) {
        if (activity == null) {
            return;
        }
        startScreen(activity, EngagementListActivity.class, new Intent()
                .putExtra("Title", title)
                .putExtra("actKey", keys != null ? TextUtils.join(",", keys) : null));
    }

    /**
     * Opens an event's page: eventId in the given locale, on its shop page when isShopMode;
     * sourceType/sourceId name what opened it, typeName the event's kind, and uri the link.
     */
    public static void openEventPage(Activity activity, Long eventId, String locale, boolean isShopMode, String sourceType,
            Uri uri, String sourceId, String typeName) {
        if (activity == null || eventId == null) {
            return;
        }
        activity.startActivity(new Intent(activity, EventPostsActivity.class)
                .setData(uri)
                .putExtra("eventId", eventId.longValue())
                .putExtra("locale", locale)
                .putExtra("IsShopMode", isShopMode)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId)
                .putExtra("typeName", typeName));
    }

    /** Opens a photo of the cloud album (CloudAlbumDetailActivity); extras name the file (UserId, fileName, version, ...). */
    public static void openCloudPhoto(Activity activity, Bundle extras) {
        if (activity == null) {
            return;
        }
        startScreen(activity, ACTIVITY_PACKAGE + "CloudAlbumDetailActivity", new Intent().putExtras(extras));
    }

    /** Opens a beauty buzz event's page (BeautyBuzzActivity); sourceType names what opened it (null: a banner). */
    public static void startEventActivity(Activity activity, Event.BeautyBuzzInfo buzzInfo, String sourceType, boolean fromDeepLink) {
        if (activity == null || buzzInfo == null) {
            return;
        }
        startScreen(activity, ACTIVITY_PACKAGE + "BeautyBuzzActivity", new Intent()
                .putExtra("eventInfo", buzzInfo.toString())
                .putExtra("SourceType", sourceType)
                .putExtra("IsFromDeepLink", fromDeepLink));
    }

    /**
     * Opens a list of events of a kind; fromDeepLink when a link opened it, title heads it (null:
     * its own), and backToMain goes back to the main screen on leaving.
     */
    public static void openEventList(Activity activity, EventListType type, boolean fromDeepLink, String title, boolean backToMain) {
        if (activity == null) {
            return;
        }
        startScreen(activity, ACTIVITY_PACKAGE + "FreeSampleListActivity", new Intent()
                .putExtra("eventListType", type)
                .putExtra("IsFromDeepLink", fromDeepLink)
                .putExtra("Title", title)
                .putExtra("BackToBC", backToMain));
    }

    /** A contest's page: not part of this program (logs so). */
    public static void openContest(Activity activity, Long contestId, String sourceType, boolean fromDeepLink) {
        notInProgram("openContest");
    }

    /** The message of a free sample event: not part of this program (logs so). */
    public static void openFreeSampleMessage(Activity activity, Long eventId) {
        notInProgram("openFreeSampleMessage");
    }

    /** The look salon (the list screen's looks), on its tab ("nail"; any other: makeup); from a link its bar leads home. */
    public static void openLookSalon(Activity activity, String tab, boolean fromDeepLink) {
        startScreen(activity, PostListActivity.class, new Intent()
                .putExtra("postListType", PostListActivity.PostListType.LOOK)
                .putExtra("tab", tab)
                .putExtra("BackToBC", fromDeepLink));
    }

    /** The horoscope page, on the fortune of a sign (type, e.g. "LEO"; null: the looks). */
    public static void openHoroscope(Activity activity, String type, boolean fromDeepLink) {
        if (activity == null) {
            return;
        }
        startScreen(activity, ACTIVITY_PACKAGE + "FreeSampleListActivity", new Intent()
                .putExtra("eventListType", EventListType.HOROSCOPE)
                .putExtra("sign", type)
                .putExtra("IsFromDeepLink", fromDeepLink));
    }

    /** The developer page of one preferences file (prefName) and its entries. */
    public static void openPreferenceInfo(Activity activity, String prefName) {
        startScreen(activity, ACTIVITY_PACKAGE + "PreferenceInfoActivity", new Intent().putExtra("PrefTagName", prefName));
    }

    /** A user's circle: not part of this program (logs so). */
    public static void openCircle(Activity activity, Long userId, Long circleId) {
        notInProgram("openCircle");
    }

    /** A circle's page, by its details (its creator's circle; see openCircle). */
    public static void goCircleDetail(Activity activity, CircleDetail circle) {
        openCircle(activity, circle.circleCreatorId, circle.id);
    }

    /** The circle editor (circle null: a new circle): not part of this program (logs so). */
    public static void goEditCircle(Activity activity, CircleDetail circle, boolean editMode) {
        notInProgram("goEditCircle");
    }

    /** The list screen (PostListActivity) of a kind; backToMain: its bar leads back to the main screen. */
    public static void goPostList(Activity activity, PostListActivity.PostListType type, boolean backToMain) {
        startScreen(activity, PostListActivity.class, new Intent()
                .putExtra("postListType", type)
                .putExtra("BackToBC", backToMain));
    }

    /** The posts a user (userId) liked, in the list screen. */
    public static void goLikedPosts(Activity activity, Long userId) {
        startScreen(activity, PostListActivity.class, new Intent()
                .putExtra("postListType", PostListActivity.PostListType.USER_LIKE)
                .putExtra("UserId", userId));
    }

    /** The posts of a circle type: not part of this program (logs so). */
    public static void goCircleType(Activity activity, String circleTypeName, Long circleTypeId, String defaultType,
            boolean fromDeepLink, boolean showTop, boolean shopMode, String sourceType) {
        notInProgram("goCircleType");
    }

    /** Opens the discover page of a circle type; see goCircleType. */
    public static void openDiscover(Activity activity, String circleTypeName, Long circleTypeId, String defaultType,
            boolean fromDeepLink, boolean showTop, boolean shopMode, String sourceType) {
        goCircleType(activity, circleTypeName, circleTypeId, defaultType, fromDeepLink, showTop, shopMode, sourceType);
    }

    /** Opens the live schedule (the programme of live shows). */
    public static void openLiveSchedule(Activity activity) {
        LiveIntentUtils.openEpg(activity);
    }

    /**
     * A user's page, on its list of listMode (the user's posts or likes): one's own is the main
     * screen's Me tab, another's opens in the list screen.
     */
    public static void openUserProfile(Activity activity, Long userId, MeTabItem.MeListMode listMode, String subTab,
            String sourceType, String campaign, boolean goProductsTab) {
        if (activity == null || userId == null) {
            return;
        }
        if (userId.equals(AccountManager.getUserId())) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("TabPage", MainActivity.TabPage.ME)
                        .putExtra("ListMode", listMode));
            }
            return;
        }
        startScreen(activity, PostListActivity.class, new Intent()
                .putExtra("postListType", PostListActivity.PostListType.USER_PROFILE)
                .putExtra("UserId", userId.longValue())
                .putExtra("ListMode", listMode)
                .putExtra("SourceType", sourceType));
    }

    public static void openUserProfile(Activity activity, Long userId, MeTabItem.MeListMode listMode, String subTab) {
        openUserProfile(activity, userId, listMode, subTab, null, null, false);
    }

    public static void openUserProfile(Activity activity, Long userId, MeTabItem.MeListMode listMode) {
        openUserProfile(activity, userId, listMode, null, null, null, false);
    }

    /** A list of users of a kind (the users userId follows, ..., of refId: a circle, an event) in the list screen. */
    public static void openUserList(Activity activity, NetworkUser.UserListType type, Long refId, Long userId) {
        Intent intent = new Intent()
                .putExtra("postListType", PostListActivity.PostListType.USER_LIST)
                .putExtra("UserListType", type);
        if (refId != null) {
            intent.putExtra("RefId", refId.longValue());
        }
        if (userId != null) {
            intent.putExtra("UserId", userId.longValue());
        }
        startScreen(activity, PostListActivity.class, intent);
    }

    /** Opens a post's comments (by the post, or by postId); commentId is the comment to show. */
    public static void openComments(Activity activity, Post post, long postId, Long commentId, boolean showKeyboard,
            int commentSource, String referrerCampaign) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(postPageIntent(activity, post != null ? post.postId : postId, post != null ? post.toString() : null,
                false, null, 0, BaseActivity.sourceType, BaseActivity.sourceId, null, referrerCampaign)
                .putExtra("ShowComments", true)
                .putExtra("CommentId", commentId)
                .putExtra("ShowKeyboard", showKeyboard)
                .putExtra("CommentSource", commentSource), POST_PAGE);
    }

    /** Opens a chat: of a group, or the one with msrId; isPreview opens it to look only. */
    public static void openChat(Activity activity, Group group, String msrId, boolean isPreview) {
        startScreen(activity, ChatDialogActivity.class, new Intent()
                .putExtra("Group", group)
                .putExtra("msrId", msrId)
                .putExtra("isPreview", isPreview));
    }

    /**
     * Follows a link opened inside another screen (a live show's): the deep link screen takes it
     * with its source, the intent underneath and the live show it came from.
     */
    public static void handleDeepLinkWithIntent(Activity activity, Uri uri, String sourceType, String sourceId,
            Intent underlyingIntent, Long liveId) {
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId)
                .putExtra("UnderlyingIntent", underlyingIntent);
        if (liveId != null) {
            intent.putExtra("LiveId", liveId.longValue());
        }
        startScreen(activity, linkScreen(uri), intent);
    }

    /** The deep link screen of a link: the app's for its action links (ymk://...), this one for the rest. */
    private static Class<?> linkScreen(Uri uri) {
        return ActionUrlHelper.isActionUrlScheme(uri.getScheme())
                ? rashi.face.beauty.makeup.camera.onetapmakeoveractivity.DeepLinkActivity.class : DeepLinkActivity.class;
    }

    /** Follows a link opened from a card of the app: the deep link screen takes it with its source. */
    public static void openDeepLink(Activity activity, Uri uri, String sourceType, String sourceId) {
        handleDeepLinkWithIntent(activity, uri, sourceType, sourceId, null, null);
    }

    /**
     * A link opened from a live room: the deep link screen, as handleDeepLinkWithIntent opens it
     * without an underlying screen. forceHideRelatedPost keeps a post it opens from listing related
     * posts; fromLive marks the live room as the opener (the room's id goes with it).
     */
    public static void handleDeepLink(Activity activity, Uri uri, String sourceType, String sourceId,
            boolean fromLive, boolean forceHideRelatedPost, Long liveId) {
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId)
                .putExtra("ForceHideRelatedPost", forceHideRelatedPost);
        if (fromLive && liveId != null) {
            intent.putExtra("LiveId", liveId.longValue());
        }
        startScreen(activity, linkScreen(uri), intent);
    }

    /** Opens a page in the app's viewer from any context; browserMode as in openWebPage. */
    public static void openUrl(Context context, String url, int browserMode) {
        if (context instanceof Activity) {
            openWebPage((Activity) context, url, browserMode);
        } else if (context != null && !TextUtils.isEmpty(url)) {
            startScreen(context, BcWebViewerActivity.class, new Intent()
                    .putExtra("RedirectUrl", url)
                    .putExtra("BrowserMode", browserMode));
        }
    }

    /** Shows a picture full screen; sourceType and sourceId name what showed it. */
    public static void openImageViewer(Activity activity, Uri imageUri, String sourceType, String sourceId) {
        if (activity == null || imageUri == null) {
            return;
        }
        startScreen(activity, PhotoViewerActivity.class, new Intent()
                .putExtra("PhotoUri", imageUri.toString())
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId));
    }

    /** The crop screen (for the avatar's crop setting, ...): not part of this program (logs so). */
    public static void openCropImage(Activity activity, ArrayList<Uri> images, CropImageActivity.CropSettings cropSettings, int requestCode) {
        notInProgram("openCropImage");
    }

    /** The profile editor: not part of this program (logs so). */
    public static void openProfileEditor(Activity activity, int editMode) {
        notInProgram("openProfileEditor");
    }

    /** The beauty profile: not part of this program (logs so). */
    public static void openBeautyProfile(Activity activity, int page) {
        notInProgram("openBeautyProfile");
    }

    /** Opens the page that sends the mail to verify the user's e-mail; source names the opener. */
    public static void openEmailVerify(Activity activity, String source) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, EmailVerifyActivity.class).putExtra("source", source), 48141);
    }

    public static void openVideoAutoplaySetting(Activity activity) {
        if (activity == null) {
            return;
        }
        startScreen(activity, AutoPlaySettingActivity.class, new Intent());
    }

    public static void openChangePassword(Activity activity) {
        if (activity == null) {
            return;
        }
        startScreen(activity, RegisterChangePasswordActivity.class, new Intent());
    }

    /** Opens the app's settings. */
    public static void openSettings(Activity activity) {
        startScreen(activity, SettingActivity.class, new Intent());
    }

    /** The e-mail subscriptions page: not part of this program (logs so). */
    public static void openEmailSubscriptions(Activity activity) {
        notInProgram("openEmailSubscriptions");
    }

    /** The full screen video player: not part of this program (logs so). */
    public static void openVideoPlayer(Activity activity, Uri videoUri, Object viewType, Object orientation,
            int height, int width, int position, String title) {
        notInProgram("openVideoPlayer");
    }

    /** Plays a video full screen from its thumbnail (the video player is not part of this program). */
    public static void playVideo(Activity activity, Uri videoUri, Object viewType, Object orientation,
            int width, int height, int position, Uri thumbnailUri) {
        openVideoPlayer(activity, videoUri, viewType, orientation, height, width, position, null);
    }

    /** Plays a post's live show again; list and keyword name the list it was opened from. */
    public static void openLiveReplay(Activity activity, Post post, PostListDataSource list, String keyword) {
        if (activity == null || post == null || post.tags == null || post.tags.liveTag == null || post.tags.liveTag.liveId == null) {
            return;
        }
        LiveIntentUtils.openLiveById(activity, post.tags.liveTag.liveId.longValue());
    }

    /** Builds an intent for a screen and starts it from the given context. */
    public static final class Launcher {
        private final Context context;
        private final Intent intent = new Intent();

        private Launcher(Context context) {
            this.context = context;
        }

        public static Launcher from(Context context) {
            return new Launcher(context);
        }

        public Launcher setTarget(Class<?> target) {
            intent.setClass(context, target);
            return this;
        }

        public Launcher setAction(String action) {
            intent.setAction(action);
            return this;
        }

        public Launcher setData(Uri data) {
            intent.setData(data);
            return this;
        }

        public Launcher putExtras(Bundle extras) {
            intent.putExtras(extras);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }

        /** Starts the screen; a context that is no activity starts it in a new task. */
        public void start() {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Opens a link: one of the app's own scheme goes to the deep link screen with the source that
     * opened it, any other to the app that views it. Returns false when nothing can open it.
     */
    public static boolean openUri(Activity activity, Uri uri, String sourceType, String sourceId) {
        if (activity == null || uri == null || TextUtils.isEmpty(uri.getScheme())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (uri.getScheme().equals(activity.getString(R.string.bc_scheme_ybc))) {
            intent.setClass(activity, DeepLinkActivity.class);
            intent.putExtra("SourceType", sourceType);
            intent.putExtra("SourceId", sourceId);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean openUri(Activity activity, Uri uri) {
        return openUri(activity, uri, null, null);
    }

    /**
     * Opens a shop page's camera link (ymk://action/shopmakeupcam/...) in shop camera mode: the
     * camera opens the link's category, and its products lead back to the shop.
     */
    public static void openShopMakeupCam(Activity activity, Uri uri) {
        if (activity != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).putExtra("ShopCameraMode", true));
        }
    }

    /** Opens a link from a screen, in shop camera mode when the screen was opened in it (the shop a shop camera reopened). */
    public static void handleDeepLink(Activity activity, Uri uri) {
        if (activity != null && activity.getIntent().getBooleanExtra("ShopCameraMode", false)) {
            openShopMakeupCam(activity, uri);
        } else {
            openUri(activity, uri);
        }
    }

    /**
     * Follows an action link (a banner's, a product's): a web link opens in the app's viewer, any
     * other goes to openUri with the source that led to it.
     */
    public static boolean handleActionUrl(Activity activity, Uri uri, String sourceType, String sourceId) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            openWebPage(activity, uri.toString());
            return true;
        }
        return openUri(activity, uri, sourceType, sourceId);
    }

    /** Opens a product's detail link (as an action link) from the page that names sourceType. */
    public static boolean openDetailLink(Activity activity, String detailLink, String sourceType) {
        return startActionUrl(activity, detailLink, sourceType);
    }

    public static boolean startActionUrl(Activity activity, String url, String sourceType) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return handleActionUrl(activity, Uri.parse(url), sourceType, null);
    }

    public static boolean startActionUrl(Activity activity, String url) {
        return startActionUrl(activity, url, null);
    }

    /** Opens the post composer to circle a post in. */
    public static void openCircleIn(Activity activity, Post post) {
        if (activity == null || post == null) {
            return;
        }
        WritePostActivity.circleIn(activity, post);
    }

    /**
     * Opens a post's page at its comments: commentId (null: none) is the comment to show, and
     * showKeyboard opens the keyboard to write one; commentSource names what opened them.
     */
    public static void openPostComments(Activity activity, Post post, Long commentId, boolean showKeyboard, int commentSource) {
        if (activity == null || post == null) {
            return;
        }
        activity.startActivityForResult(postPageIntent(activity, post.postId, post.toString(), false, null, 0,
                BaseActivity.sourceType, BaseActivity.sourceId, null, null)
                .putExtra("ShowComments", true)
                .putExtra("CommentId", commentId)
                .putExtra("ShowKeyboard", showKeyboard)
                .putExtra("CommentSource", commentSource), POST_PAGE);
    }

    /**
     * Opens the main screen on a page (null: the page it shows by default), above the screens
     * opened on top of it.
     */
    public static void startMainActivity(Activity activity, MainActivity.TabPage tabPage) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (tabPage != null) {
            Bundle extras = new Bundle();
            extras.putSerializable("TabPage", tabPage);
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens a web page in the app's viewer. browserMode and liveId go with it for the page that
     * was opened from a live show (0 and null otherwise); title names the page (null: none);
     * fullScreen shows the page without the top bar.
     */
    public static void openWebPage(Activity activity, String url, int browserMode, Long liveId, String title, boolean fullScreen) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, BcWebViewerActivity.class)
                .putExtra("RedirectUrl", url)
                .putExtra("BrowserMode", browserMode)
                .putExtra("Title", title)
                .putExtra("FullScreen", fullScreen);
        if (liveId != null) {
            intent.putExtra("LiveId", liveId);
        }
        activity.startActivity(intent);
    }

    public static void openWebPage(Activity activity, String url, int browserMode, Long liveId, String title) {
        openWebPage(activity, url, browserMode, liveId, title, false);
    }

    public static void openWebPage(Activity activity, String url, Long liveId, String title, boolean fullScreen) {
        openWebPage(activity, url, 0, liveId, title, fullScreen);
    }

    public static void openWebPage(Activity activity, String url, int browserMode) {
        openWebPage(activity, url, browserMode, null, null, false);
    }

    public static void openWebPage(Activity activity, String url) {
        openWebPage(activity, url, 0, null, null, false);
    }

    /**
     * Opens the search screen with the posts found for a keyword (a tag when isTag is set); with
     * pickPost set, a tapped post goes back to the caller. source names what opened it.
     */
    public static void startSearchActivity(Activity activity, boolean isTag, String keyword, boolean pickPost, String source) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, PfSearchActivity.class)
                .putExtra("SearchKeyword", keyword)
                .putExtra("IsTag", isTag)
                .putExtra("PickPost", pickPost)
                .putExtra("SourceType", source));
    }

    /**
     * Opens the sign-up and sign-in screen: source names what asked for it, title heads the screen
     * (null: its own), and redirectUrl is opened once the user is signed in (null: none).
     */
    public static void openSignUpDialogWithRedirect(Activity activity, String source, String title, String redirectUrl) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, BCRegisterActivity.class)
                .putExtra("SourceType", source)
                .putExtra("Title", title)
                .putExtra("RedirectUrl", redirectUrl));
    }

    /**
     * Opens the account screen on a way of signing in, for its result (request 48144, answered
     * 48256 once signed in): loginMode 0 signs up by e-mail, 1 signs in with an account, 2 signs
     * in through another service, accountSource naming it (1 Facebook, 2 Weibo, 5 WeChat).
     * editProfileMode is the profile step after it, eventName the event that asked for it, and
     * finishOnDone closes the screen once signed in.
     */
    public static void startLogin(Activity activity, int loginMode, int accountSource, int editProfileMode, String eventName, boolean finishOnDone) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, AccountActivity.class)
                .putExtra("LoginMode", loginMode)
                .putExtra("AccountSource", accountSource)
                .putExtra("EditProfileMode", editProfileMode)
                .putExtra("eventName", eventName)
                .putExtra("FinishOnDone", finishOnDone), 48144);
    }

    /**
     * Opens the account screen on a way of signing in (as startLogin) for its result: request
     * 48144, answered 48256 once signed in.
     */
    public static void startAccountActivity(Activity activity, int loginMode, int accountSource, int editProfileMode) {
        activity.startActivityForResult(new Intent(activity, AccountActivity.class)
                .putExtra("LoginMode", loginMode)
                .putExtra("AccountSource", accountSource)
                .putExtra("EditProfileMode", editProfileMode), 48144);
    }

    /**
     * The list a post page is opened from; the page takes it, once, when its intent says
     * "HasListAdapter", and pages through it.
     */
    public static PostListDataSource postListAdapter;

    /** The request a post's page is opened for: back from it, the lists it was opened from reload (their likes, comments, ...). */
    private static final int POST_PAGE = 48148;

    /**
     * Opens a post's page. Either the post itself (postJson, shown at once) or its id is given.
     * hasList hands the page the list (list) it was opened from; listType names that list's kind;
     * sourceType and sourceId name what opened the page, pageName the page for the logs, and
     * referrerCampaign the campaign (or live show) that led to it.
     */
    private static Intent postPageIntent(Activity activity, Long postId, String postJson, boolean hasList, PostListDataSource list,
            int listType, String sourceType, String sourceId, String pageName, String referrerCampaign) {
        Intent intent = new Intent(activity, PostActivity.class)
                .putExtra("ListType", listType)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId)
                .putExtra("PageName", pageName)
                .putExtra("referrerCampaign", referrerCampaign);
        if (postId != null) {
            intent.putExtra("PostId", postId.longValue());
        }
        if (postJson != null) {
            intent.putExtra("Post", postJson);
        }
        postListAdapter = hasList ? list : null;
        intent.putExtra("HasListAdapter", hasList && list != null);
        return intent;
    }

    private static void openPostPage(Activity activity, Long postId, String postJson, boolean hasList, PostListDataSource list,
            int listType, String sourceType, String sourceId, String pageName, String referrerCampaign) {
        if (activity == null || (postId == null && postJson == null)) {
            return;
        }
        activity.startActivityForResult(postPageIntent(activity, postId, postJson, hasList, list, listType, sourceType, sourceId, pageName, referrerCampaign), POST_PAGE);
    }

    /**
     * Opens a post of a list: the page pages through the list (when hasList), reloads the post
     * (forceRefresh) and opens with its text expanded (expanded); keyword and listKey name the list.
     */
    public static void openPost(Activity activity, Post post, boolean hasList, PostListDataSource list, int listType,
            boolean forceRefresh, boolean expanded, String keyword, String listKey) {
        if (activity == null || post == null) {
            return;
        }
        activity.startActivityForResult(postPageIntent(activity, post.postId, post.toString(), hasList, list, listType,
                BaseActivity.sourceType, BaseActivity.sourceId, listKey, null)
                .putExtra("ForceRefresh", forceRefresh)
                .putExtra("Expanded", expanded)
                .putExtra("SearchKeyword", keyword), POST_PAGE);
    }

    public static void openPost(Activity activity, Post post, PostListDataSource list, String sourceType) {
        if (post == null) {
            return;
        }
        openPostPage(activity, post.postId, post.toString(), list != null, list, 0, sourceType, null, null, null);
    }

    public static void openPost(Activity activity, Post post, String sourceType) {
        openPost(activity, post, null, sourceType);
    }

    public static void openPost(Activity activity, String postJson, boolean hasList, int listType, String sourceType, String sourceId, String referrerCampaign) {
        openPostPage(activity, null, postJson, hasList, null, listType, sourceType, sourceId, null, referrerCampaign);
    }

    public static void openPost(Activity activity, long postId, boolean hasList, int listType, String sourceType, String sourceId, String pageName) {
        openPostPage(activity, postId, null, hasList, null, listType, sourceType, sourceId, pageName, null);
    }

    public static void openPostById(Activity activity, Long postId, boolean hasList, int listType, String sourceType, String sourceId, String pageName, String referrerCampaign) {
        openPostPage(activity, postId, null, hasList, null, listType, sourceType, sourceId, pageName, referrerCampaign);
    }

    /**
     * Opens a post's page from a link (link: the link that named it); hideRelatedPosts keeps the
     * page from showing the related posts.
     */
    public static void openPostById(Activity activity, Long postId, boolean hasList, int listType, String sourceType, String sourceId,
            String pageName, String referrerCampaign, Uri link, boolean hideRelatedPosts) {
        if (activity == null || postId == null) {
            return;
        }
        activity.startActivity(postPageIntent(activity, postId, null, hasList, null, listType, sourceType, sourceId, pageName, referrerCampaign)
                .setData(link)
                .putExtra("ForceHideRelatedPost", hideRelatedPosts));
    }

    /**
     * Opens the feedback pages with their settings, in the given layouts of the edit and preview
     * pages (0: their own).
     */
    public static void startEditFeedbackActivity(Activity activity, NetworkFeedback.FeedbackConfig config, int editRes, int previewRes) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditFeedbackActivity.class).putExtra("FeedbackConfig", config);
        if (editRes != 0) {
            intent.putExtra("feedbackEditRes", editRes);
        }
        if (previewRes != 0) {
            intent.putExtra("feedbackPreviewRes", previewRes);
        }
        activity.startActivity(intent);
    }

    /** Opens the feedback pages about a subject (feedbackRes, 0: none) with their own layouts. */
    public static void openFeedback(Activity activity, int feedbackRes, NetworkFeedback.FeedbackConfig config) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, EditFeedbackActivity.class)
                .putExtra("FeedbackConfig", config)
                .putExtra("feedbackRes", feedbackRes));
    }

    /**
     * Shares a list of settings as text through the apps that take it: the entries (split at
     * entrySeparator) one a line, each key and value (split at keyValueSeparator) as "key: value".
     */
    public static void shareText(Activity activity, String subject, String text, String entrySeparator, String keyValueSeparator) {
        StringBuilder body = new StringBuilder();
        for (String entry : TextUtils.split(text, java.util.regex.Pattern.quote(entrySeparator))) {
            body.append(entry.replaceFirst(java.util.regex.Pattern.quote(keyValueSeparator), ": ")).append('\n');
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(Intent.createChooser(send, subject));
    }
}
