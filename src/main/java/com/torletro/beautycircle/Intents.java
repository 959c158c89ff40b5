package com.torletro.beautycircle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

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
        WEEKLY_PICKS
    }

    private static final String DEEP_LINK_ACTIVITY = "com.torletro.beautycircle.controller.activity.DeepLinkActivity";

    private Intents() {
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
            intent.setClassName(activity, DEEP_LINK_ACTIVITY);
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
        activity.startActivity(postPageIntent(activity, post.postId, post.toString(), false, null, 0,
                BaseActivity.sourceType, BaseActivity.sourceId, null, null)
                .putExtra("ShowComments", true)
                .putExtra("CommentId", commentId)
                .putExtra("ShowKeyboard", showKeyboard)
                .putExtra("CommentSource", commentSource));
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
     * Opens the sign-up screen on a way of signing in: loginMode 0 signs up by e-mail, 1 signs in
     * with an account, 2 signs in through another service, accountSource naming it (1 Facebook,
     * 2 Weibo, 5 WeChat). editProfileMode is the profile step after it, eventName the event that
     * asked for it, and finishOnDone closes the screen once signed in.
     */
    public static void startLogin(Activity activity, int loginMode, int accountSource, int editProfileMode, String eventName, boolean finishOnDone) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, BCRegisterActivity.class)
                .putExtra("LoginMode", loginMode)
                .putExtra("AccountSource", accountSource)
                .putExtra("EditProfileMode", editProfileMode)
                .putExtra("eventName", eventName)
                .putExtra("FinishOnDone", finishOnDone));
    }

    /**
     * The list a post page is opened from; the page takes it, once, when its intent says
     * "HasListAdapter", and pages through it.
     */
    public static PostListDataSource postListAdapter;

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
        activity.startActivity(postPageIntent(activity, postId, postJson, hasList, list, listType, sourceType, sourceId, pageName, referrerCampaign));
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
        activity.startActivity(postPageIntent(activity, post.postId, post.toString(), hasList, list, listType,
                BaseActivity.sourceType, BaseActivity.sourceId, listKey, null)
                .putExtra("ForceRefresh", forceRefresh)
                .putExtra("Expanded", expanded)
                .putExtra("SearchKeyword", keyword));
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
}
