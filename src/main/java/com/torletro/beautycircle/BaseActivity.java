package com.torletro.beautycircle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.service.notification.NotificationBanners;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.Toasts;

/**
 * Base of the Beauty Circle screens. It gives them the top bar (R.id.fragment_topbar_panel in the
 * layout), one back path (handleBackPressed), a busy indicator, and the source that opened the
 * current screen, which the analytics events report.
 */
public class BaseActivity extends FragmentActivity {
    /** What opened the current screen, and the id of that thing (a post, a banner, ...). */
    public static String sourceType;
    public static String sourceId;

    /**
     * Sets up the top bar when the screen starts: the activity's label as the title (unless one
     * was set) and the back button.
     */
    protected boolean defaultBehaviorEnabled = true;
    /** Backing out of the task's last screen opens the app's start screen. */
    protected boolean launchBehaviorEnabled = true;
    /** The screen needs a signed-in account; without one it asks for a sign-in, and closes if none comes. */
    protected boolean requireLogin;
    protected boolean showEnterAnimation = true;
    protected boolean showExitAnimation = true;
    /** The video settings changed while this screen showed; players pick them up on return. */
    protected boolean autoPlayPending;

    /** The screen is in front (between onResume and onPause). */
    protected boolean visible;

    private boolean titleSet;
    private ProgressDialog busyDialog;

    /** The Beauty Circle screens that are open now. */
    private static final java.util.List<Activity> openActivities = new java.util.ArrayList<>();

    /** Closes every Beauty Circle screen that is open, as the app's start does. */
    public static void finishAllActivities() {
        java.util.List<Activity> open;
        synchronized (openActivities) {
            open = new java.util.ArrayList<>(openActivities);
        }
        for (Activity activity : open) {
            activity.finish();
        }
    }

    public static void setSourceInfo(String type, String id) {
        sourceType = type;
        sourceId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (openActivities) {
            openActivities.add(this);
        }
        if (showEnterAnimation) {
            overridePendingTransition(R.anim.bc_fade_in_short, 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (defaultBehaviorEnabled) {
            initTopBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (requireLogin && AccountManager.getAccountToken() == null) {
            AccountManager.requestAccountToken(this, null, new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String accountToken) {
                }

                @Override
                public void onFail() {
                    finish();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /** The top bar of the layout, or null when the layout has none. */
    public TopBarFragment getTopBar() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        return fragment instanceof TopBarFragment ? (TopBarFragment) fragment : null;
    }

    /**
     * Puts the default title (the activity's label) and the back button on the top bar; a title
     * the screen gave its top bar stays.
     */
    protected void initTopBar() {
        TopBarFragment topBar = getTopBar();
        if (topBar == null) {
            return;
        }
        if (!titleSet && !topBar.hasTitle()) {
            topBar.setTitle(getTitle());
        }
        topBar.showBackButton();
    }

    /** Shows the top bar's right button; its tap goes to onRightBtnClick. */
    protected void initRightButton() {
        TopBarFragment topBar = getTopBar();
        if (topBar != null) {
            topBar.showRightButton();
        }
    }

    public void setTopBarTitle(String title) {
        titleSet = true;
        TopBarFragment topBar = getTopBar();
        if (topBar != null) {
            topBar.setTitle(title);
        }
    }

    public void setTopBarTitle(int titleResId) {
        setTopBarTitle(getString(titleResId));
    }

    /** Runs after the user switched the server (developer option): the screen starts anew. */
    public final Runnable serverModeListener = new Runnable() {
        @Override
        public void run() {
            recreate();
        }
    };

    /** Whether the notifications tab shows that something new arrived. */
    protected boolean notificationAlert;

    public void showMessage(String message) {
        Toasts.showText(message);
    }

    /** Developer mode was just turned on; screens with developer options override this. */
    public void onDeveloperModeChanged() {
    }

    /** The bottom bar's Add tab was picked; the start screen overrides this. */
    public void onAddTabSelected() {
    }

    /** A bottom bar tab other than Add was picked. */
    public void onOtherTabSelected() {
    }

    public void setNotificationAlert(boolean hasNewAlert) {
        notificationAlert = hasNewAlert;
    }

    /** The screen shows what was found for a keyword: the keyword is its title. */
    public void setSearchKeyword(String keyword) {
        setTopBarTitle(keyword);
    }

    /** The top bar's right button was tapped. */
    public void onRightBtnClick(View view) {
    }

    /** The top bar's second right button was tapped. */
    public void onRightSubBtnClick(View view) {
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /**
     * Goes back; subclasses take the back press first and return true when they handled it.
     * Backing out of the task's last screen opens the start screen.
     */
    protected boolean handleBackPressed() {
        if (launchBehaviorEnabled && isTaskRoot()) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null && !getClass().getName().equals(launch.getComponent().getClassName())) {
                startActivity(launch);
            }
        }
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        if (showExitAnimation) {
            overridePendingTransition(0, R.anim.bc_fade_out_short);
        }
    }

    public void showBusyIndicator() {
        if (busyDialog == null) {
            busyDialog = new ProgressDialog(this);
        }
        busyDialog.setCancelable(false);
        busyDialog.setOnCancelListener(null);
        if (!isFinishing()) {
            busyDialog.show();
        }
    }

    /**
     * The busy indicator that the user may cancel; the listener (when not null) hears of the
     * cancel.
     */
    public void showBusyIndicator(DialogInterface.OnCancelListener onCancelListener) {
        showBusyIndicator();
        busyDialog.setCancelable(true);
        busyDialog.setOnCancelListener(onCancelListener);
    }

    /** Shows the busy indicator with how far the running work is, in percent. */
    public void updateProgress(int percent) {
        showBusyIndicator();
        busyDialog.setMessage(percent + "%");
    }

    /**
     * The busy indicator under a title with how far the work is (progress, 0 to 1); the user may
     * cancel it (cancelListener hears of it). onComplete runs once the work is full.
     */
    public void showProgressDialog(final String title, final float progress, final DialogInterface.OnClickListener cancelListener,
            final Runnable onComplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBusyIndicator(cancelListener == null ? null : new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
                busyDialog.setTitle(title);
                busyDialog.setMessage((int) (progress * 100) + "%");
                if (progress >= 1.0f && onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    public void hideBusyIndicator() {
        if (busyDialog != null && busyDialog.isShowing()) {
            busyDialog.dismiss();
        }
    }

    /**
     * Tells the user that a request of the page failed: that the network is off, or else that the
     * network request failed (errorCode is the request's error code).
     */
    public void handleError(int errorCode) {
        hideBusyIndicator();
        Toasts.showResource(NetworkErrorUtils.isNetworkAvailable(this) ? R.string.bc_error_network_error : R.string.bc_error_network_off);
    }

    /** A request of the page failed: the user is told (as handleError); closePage also closes the page. */
    public void onRequestFailed(boolean closePage) {
        handleError(0);
        if (closePage) {
            finish();
        }
    }

    /** Tells the user that the page could not load because the network is off or failed. */
    public void showNetworkError(boolean show) {
        if (show) {
            handleError(0);
        }
    }

    /** The banner of an ongoing live over the top of the screen; hidden until a live is set. */
    private NotificationBanners notificationBanner;

    public NotificationBanners getNotificationBanner() {
        if (notificationBanner == null) {
            notificationBanner = new LiveBanner();
        }
        return notificationBanner;
    }

    public NotificationBanners setNotificationBanner(NotificationBanners.BannerInfo info) {
        return getNotificationBanner().setInfo(info);
    }

    /** The banner's view (bc_view_notification_banner), put over the screen's content when first shown. */
    private class LiveBanner extends NotificationBanners {
        private View view;

        @Override
        public void show() {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.bc_view_notification_banner, null);
                ((ViewGroup) findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
            final BannerInfo shown = info;
            Glide.with(BaseActivity.this).load(shown.hostAvatar).into((ImageView) view.findViewById(R.id.bc_notification_banner_avatar));
            ((TextView) view.findViewById(R.id.bc_notification_banner_name)).setText(shown.hostName);
            TextView button = (TextView) view.findViewById(R.id.bc_notification_banner_button);
            button.setText(shown.buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    try {
                        shown.onClick.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (openActivities) {
            openActivities.remove(this);
        }
        hideBusyIndicator();
        super.onDestroy();
    }
}
