/*
 * Wires a sign-up and login panel inside a given root view. It fills the welcome text with the
 * sign-up description and links, attaches click handlers for email, Weibo, WeChat, Facebook, the
 * "more options" buttons and "have an account", and hides the social rows not used in the current
 * region. The activity is held weakly, and every handler returns without acting once it has been
 * collected. setPanelVisible shows or hides the whole root.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinUsageEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.pf.common.utility.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class LoginPanel {
    /**
     * A weak reference, so the panel and its listeners do not keep a finished activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final View rootView;

    /**
     * Each provider listener differs only in the arguments passed to Intents.startLogin and the
     * label passed to RegisterJoinUsageEvent.
     */
    private final View.OnClickListener emailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Activity activity = LoginPanel.this.activityRef.get();
            if (activity == null) {
                return;
            }
            Intents.startLogin(activity, 0, 0, 0, null, true);
            // The event object is created and discarded right away, so whatever it records happens
            // inside its constructor.
            new RegisterJoinUsageEvent("email");
        }
    };
    private final View.OnClickListener weiboClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Activity activity = LoginPanel.this.activityRef.get();
            if (activity == null) {
                return;
            }
            Intents.startLogin(activity, 2, 2, 0, null, true);
            new RegisterJoinUsageEvent("weibo");

        }
    };

    private final View.OnClickListener wechatClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Activity activity = LoginPanel.this.activityRef.get();
            if (activity == null) {
                return;
            }
            Intents.startLogin(activity, 2, 5, 0, null, true);
            new RegisterJoinUsageEvent("wechat");
        }
    };

    private final View.OnClickListener facebookClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Activity activity = LoginPanel.this.activityRef.get();
            if (activity == null) {
                return;
            }
            Intents.startLogin(activity, 2, 1, 0, null, true);
            new RegisterJoinUsageEvent("facebook");
        }
    };

    /**
     * Shared by the three "more" buttons on the Weibo, WeChat and Facebook rows.
     */
    private final View.OnClickListener moreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Activity activity = LoginPanel.this.activityRef.get();
            if (activity == null) {
                return;
            }
            DialogUtils.showMoreLoginOptions(activity);
        }
    };

    private final View.OnClickListener haveAccountClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Activity activity = LoginPanel.this.activityRef.get();
            if (activity == null) {
                return;
            }
            Intents.startLogin(activity, 1, 0, 0, null, true);
            new RegisterJoinUsageEvent("log_in_here");
        }
    };

    /**
     * Setup runs at once, so rootView must already hold the inflated panel layout when this is
     * constructed.
     */
    public LoginPanel(Activity activity, View rootView) {
        this.activityRef = new WeakReference<>(activity);
        this.rootView = rootView;
        this.setupPanel();
    }

    private View findView(int id) {
        return this.rootView.findViewById(id);
    }

    /**
     * All setup is skipped when bc_login_panel is missing. Once it is present, the welcome text,
     * the three provider rows and every button are used without null checks, so the layout must
     * contain them all.
     */
    private void setupPanel() {
        View loginPanel = this.findView(R.id.bc_login_panel);
        if (loginPanel != null) {
            View weiboPanel = this.findView(R.id.bc_weibo_login_panel);
            View fbPanel = this.findView(R.id.bc_fb_login_panel);
            View wechatPanel = this.findView(R.id.bc_wechat_login_panel);
            PostContentTextView welcomeDescription = (PostContentTextView) this.findView(R.id.welcome_description);
            // Fills the sign-up description template with the terms-of-service and privacy-policy
            // URLs, formatting under Locale.US, and parses the result as HTML so the markup
            // renders as styled text.
            welcomeDescription.setText(Html.fromHtml(String.format(Locale.US, com.pf.common.PfCommon.getContext().getResources().getString(R.string.call_history_desc_sign_up),
                    new Object[]{String.format(DisplayUtils.getString(R.string.bc_url_terms_of_service), Locale.US), String.format(DisplayUtils.getString(R.string.bc_url_privacy_policy), Locale.US)})));
            welcomeDescription.setLinkBcSession(false);
            loginPanel.findViewById(R.id.bc_email_login).setOnClickListener(this.emailClickListener);
            loginPanel.findViewById(R.id.bc_weibo_login).setOnClickListener(this.weiboClickListener);
            loginPanel.findViewById(R.id.bc_weibo_more).setOnClickListener(this.moreClickListener);
            loginPanel.findViewById(R.id.bc_wechat_login).setOnClickListener(this.wechatClickListener);
            loginPanel.findViewById(R.id.bc_wechat_more).setOnClickListener(this.moreClickListener);
            loginPanel.findViewById(R.id.bc_fb_login).setOnClickListener(this.facebookClickListener);
            loginPanel.findViewById(R.id.bc_fb_more).setOnClickListener(this.moreClickListener);
            TextView haveAccountView = (TextView) loginPanel.findViewById(R.id.bc_have_an_account);
            haveAccountView.setVisibility(View.VISIBLE);
            haveAccountView.setOnClickListener(this.haveAccountClickListener);

            // In the China region only the WeChat row stays; elsewhere only the Facebook row
            // stays. The Weibo row is hidden in both cases.
            if (AccountManager.isChinaRegion()) {
                fbPanel.setVisibility(View.GONE);
                weiboPanel.setVisibility(View.GONE);
            } else {
                weiboPanel.setVisibility(View.GONE);
                wechatPanel.setVisibility(View.GONE);
            }
        }
    }

    public void setPanelVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so the hidden panel also gives up its space in the
        // layout.
        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
