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
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;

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
     * Opens the e-mail sign-in of the sign-up screen: title and description resources (0: the
     * screen's own), the profile step to edit after it (editProfileMode), the event that asked for
     * it, and whether a finished sign-in goes straight back.
     */
    public static void startLogin(Activity activity, int titleRes, int descRes, int editProfileMode, String eventName, boolean finishOnDone) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, BCRegisterActivity.class)
                .putExtra("EditProfileMode", editProfileMode)
                .putExtra("eventName", eventName)
                .putExtra("FinishOnDone", finishOnDone);
        if (titleRes != 0) {
            intent.putExtra("Title", activity.getString(titleRes));
        }
        if (descRes != 0) {
            intent.putExtra("Desc", activity.getString(descRes));
        }
        activity.startActivity(intent);
    }
}
