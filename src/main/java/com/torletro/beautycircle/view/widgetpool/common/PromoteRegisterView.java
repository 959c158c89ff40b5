/*
 * A FrameLayout that shows a sign-up and login prompt, inflating one of four layouts chosen by a
 * styled view-mode attribute in the constructor. Calling init (or show) afterwards stores the host
 * Activity, fills the title, subtitle and terms text, sets which promotions show and attaches
 * click handlers to whichever buttons the inflated layout contains. Each login handler first tells
 * the optional PromoteListener, then starts a login screen through Intents using the stored
 * profile mode and event name and logs a usage event. For modes 1 and 2, loadCampaign fetches a
 * campaign group asynchronously and points the makeup promotion at the first usable campaign link.
 * init must run before any click, because every handler reads the activity field.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinUsageEvent;
import com.torletro.beautycircle.controller.clflurry.ViewLogEvent;
import com.torletro.beautycircle.model.Campaign;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.torletro.beautycircle.utility.DialogUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Locales;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.util.Locale;

public class PromoteRegisterView extends FrameLayout {

    /**
     * Each login click handler calls this before it starts its own flow, so the host learns which
     * action was chosen while the view still launches the screen itself.
     */
    public interface PromoteListener {
        /**
         * @param action 0:Email, 1:Login, 2:Social login, -1:More
         */
        void onPromoteAction(int action);
    }

    /**
     * Optional; every handler checks it for null before calling it.
     */
    PromoteListener listener;
    /**
     * Assigned only in init. The handlers pass it to Intents, DialogUtils and AccountManager, so a
     * click before init passes null.
     */
    Activity activity;
    /**
     * Passed unchanged to every Intents.startLogin call and read at click time, so it can be set
     * before or after init.
     */
    private int profileMode = 0;
    private String eventName = "";
    /**
     * Set to true only inside the loadCampaign callback and never reset.
     */
    boolean hasCampaign;
    /**
     * Read from the view-mode attribute in inflateLayout. It picks the layout and limits
     * loadCampaign to modes 1 and 2.
     */
    private int viewMode;
    /**
     * Static, so long presses on the titles of different instances add to the same count.
     */
    static int clickCount = 0;
    /**
     * Every third long press on a title clears the count and opens the server picker, but only
     * when the host activity is a BaseActivity. Returning false leaves the long press unconsumed.
     */
    protected View.OnLongClickListener titleLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            clickCount++;
            if (clickCount >= 3) {
                clickCount = 0;
                if (activity instanceof BaseActivity) {
                    BcLib.showServerPicker(activity, ((BaseActivity) activity).serverModeListener);
                }
            }
            return false;
        }
    };

    /**
     * Inflation happens here, so every later findViewById looks among the children of the layout
     * that viewMode selected.
     */
    public PromoteRegisterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context, attrs, defStyleAttr);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setProfileMode(int mode) {
        profileMode = mode;
    }

    public void setEventName(String name) {
        this.eventName = name;
    }

    /**
     * Only recolors the title. The title's text is left as it was, and desc goes to the subtitle.
     */
    public void setDesc(String desc) {
        TextView title = (TextView) findViewById(R.id.bc_register_title);
        if (title != null) {
            title.setTextColor(DisplayUtils.getColor(R.color.bc_color_app_main_style));
        }
        setSubtitle(desc);
    }

    public boolean isCampaignReady() {
        return hasCampaign;
    }

    public void setPromoteVisibility(boolean showCloud, boolean showMkd, boolean showDiscount) {
        View cloud = findViewById(R.id.bc_register_promote_cloud);
        View mkd = findViewById(R.id.bc_register_promote_mkd);
        View discount = findViewById(R.id.bc_register_promote_discount);
        // In the YBC flavor all three promotions are hidden whatever flags the caller passed. Any
        // promotion view missing from the current layout is skipped.
        if (PackageUtils.isYbcAppFlavor()) {
            showCloud = false;
            showMkd = false;
            showDiscount = false;
        }
        if (cloud != null) {
            cloud.setVisibility(showCloud ? VISIBLE : GONE);
        }
        if (mkd != null) {
            mkd.setVisibility(showMkd ? VISIBLE : GONE);
        }
        if (discount != null) {
            discount.setVisibility(showDiscount ? VISIBLE : GONE);
        }
    }

    public void setListener(PromoteListener listener) {
        this.listener = listener;
    }

    /**
     * A resource id of 0 becomes null, which hides the title.
     */
    public void setTitle(int stringId) {
        setTitle(stringId == 0 ? null : DisplayUtils.getString(stringId));
    }

    /**
     * Text is parsed as HTML. Null keeps the old text but hides the view, and empty text also
     * hides it. The long-press listener is attached again on each call.
     */
    public void setTitle(String text) {
        TextView title = (TextView) findViewById(R.id.bc_register_title);
        if (title != null) {
            if (text != null) title.setText(Html.fromHtml(text));
            title.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
            title.setOnLongClickListener(titleLongClickListener);
        }
    }

    /**
     * Unlike setTitle, only null hides the subtitle. An empty string leaves an empty, visible
     * view.
     */
    public void setSubtitle(String text) {
        TextView subtitle = (TextView) findViewById(R.id.bc_register_desc);
        if (subtitle != null) {
            if (text != null) subtitle.setText(Html.fromHtml(text));
            subtitle.setVisibility(text == null ? GONE : VISIBLE);
        }
    }

    /**
     * Reports action 0 and starts login with the code pair (0, 0). The other login handlers follow
     * the same steps with their own codes and usage-event labels.
     */
    private final View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onPromoteAction(0);
            BcLib.onLoginStart();
            Intents.startLogin(activity, 0, 0, profileMode, eventName, false);
            new RegisterJoinUsageEvent("email");
        }
    };

    /**
     * Weibo, WeChat and Facebook all report action 2, so the listener cannot tell them apart. Only
     * the second startLogin code differs: 2, 5 and 1.
     */
    private final View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onPromoteAction(2);
            BcLib.onLoginStart();
            Intents.startLogin(activity, 2, 2, profileMode, eventName, false);
            new RegisterJoinUsageEvent("weibo");
        }
    };

    private final View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onPromoteAction(2);
            BcLib.onLoginStart();
            Intents.startLogin(activity, 2, 5, profileMode, eventName, false);
            new RegisterJoinUsageEvent("wechat");
        }
    };

    private final View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onPromoteAction(2);
            BcLib.onLoginStart();
            Intents.startLogin(activity, 2, 1, profileMode, eventName, false);
            new RegisterJoinUsageEvent("facebook");
        }
    };

    /**
     * Reports -1 and only opens the options dialog. It neither calls onLoginStart nor logs a usage
     * event.
     */
    private final View.OnClickListener moreLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onPromoteAction(-1);
            DialogUtils.showMoreLoginOptions(activity);
        }
    };

    /**
     * Reports action 1 and starts login with first code 1, unlike the email handler's 0.
     */
    private final View.OnClickListener loginHereListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onPromoteAction(1);
            BcLib.onLoginStart();
            Intents.startLogin(activity, 1, 0, profileMode, eventName, false);
            new RegisterJoinUsageEvent("log_in_here");
        }
    };

    /**
     * Shared by the header panel and the register-now button. Clicks from any other view leave
     * RegisterEvent.sources at its previous value.
     */
    private View.OnClickListener accountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* UsageEvent */
            if (v.getId() == R.id.bc_virtual_login_panel) {
                RegisterEvent.sources = "me_header";
            } else if (v.getId() == R.id.register_now_btn) {
                RegisterEvent.sources = "me_register_now";
                new RegisterJoinUsageEvent("register_now");
            }

            // A successful token request is ignored here. A failure or cancel only shows a debug
            // toast.
            AccountManager.requestAccountToken(activity, "", new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String userId) {}

                @Override
                public void onFail() {
                    Toasts.showDebug("Get AccountToken Fail");
                }

                @Override
                public void onCancel() {
                    Toasts.showDebug("Get AccountToken Cancel");
                }
            });
        }
    };

    private void setupAccountButtons() {
        View bcVirtualLoginPanel = findViewById(R.id.bc_virtual_login_panel);
        View registerNowBtn = findViewById(R.id.register_now_btn);

        // Both views must exist. If either is missing, neither gets the listener.
        if (bcVirtualLoginPanel != null && registerNowBtn != null) {
            bcVirtualLoginPanel.setOnClickListener(accountListener);
            registerNowBtn.setOnClickListener(accountListener);
        }
    }

    private void setupLoginButtons() {
        View bcEmailLogin = findViewById(R.id.bc_email_login);
        View bcWeiboLogin = findViewById(R.id.bc_weibo_login);
        View bcWeiboMore = findViewById(R.id.bc_weibo_more);
        View bcWechatLogin = findViewById(R.id.bc_wechat_login);
        View bcWechatMore = findViewById(R.id.bc_wechat_more);
        View bcFbLogin = findViewById(R.id.bc_fb_login);
        View bcFbMore = findViewById(R.id.bc_fb_more);
        View bcHaveAnAccount = findViewById(R.id.bc_have_an_account);

        if (bcEmailLogin != null)
            bcEmailLogin.setOnClickListener(emailLoginListener);
        // Each social button is wired only when its "more" companion also exists.
        if (bcWeiboLogin != null && bcWeiboMore != null) {
            bcWeiboLogin.setOnClickListener(weiboLoginListener);
            bcWeiboMore.setOnClickListener(moreLoginListener);
        }
        if (bcWechatLogin != null && bcWechatMore != null) {
            bcWechatLogin.setOnClickListener(wechatLoginListener);
            bcWechatMore.setOnClickListener(moreLoginListener);
        }
        if (bcFbLogin != null && bcFbMore != null) {
            bcFbLogin.setOnClickListener(facebookLoginListener);
            bcFbMore.setOnClickListener(moreLoginListener);
        }
        if (bcHaveAnAccount != null) {
            bcHaveAnAccount.setOnClickListener(loginHereListener);
        }

        View bcFbLoginPanel = findViewById(R.id.bc_fb_login_panel);
        View bcWeiboLoginPanel = findViewById(R.id.bc_weibo_login_panel);
        View bcWechatLoginPanel = findViewById(R.id.bc_wechat_login_panel);

        // In the China region the Facebook and Weibo panels are hidden, leaving WeChat. Elsewhere
        // Weibo and WeChat are hidden, leaving Facebook. Each pair is hidden only if both panels
        // are present.
        if (AccountManager.isChinaRegion()) {
            if (bcFbLoginPanel != null && bcWeiboLoginPanel != null) {
                bcFbLoginPanel.setVisibility(GONE);
                bcWeiboLoginPanel.setVisibility(GONE);
            }
        } else {
            if (bcWeiboLoginPanel != null && bcWechatLoginPanel != null) {
                bcWeiboLoginPanel.setVisibility(GONE);
                bcWechatLoginPanel.setVisibility(GONE);
            }
        }
    }

    private void setupDescription() {
        // The default locale tag is placed into each URL template first. Both resulting URLs are
        // then placed into the sign-up text, which is formatted with Locale.US and parsed as HTML.
        String termsPolicyDesc = String.format(Locale.US,
                DisplayUtils.getString(R.string.bc_register_desc_sign_up),
                String.format(DisplayUtils.getString(R.string.bc_url_terms_of_service), Locales.getDefaultLocaleTag()),
                String.format(DisplayUtils.getString(R.string.bc_url_privacy_policy), Locales.getDefaultLocaleTag())
        );

        // The cast requires the layout to declare this view as a PostContentTextView.
        PostContentTextView registerDesc = (PostContentTextView) findViewById(R.id.register_description_text);
        if (registerDesc != null) {
            registerDesc.setText(Html.fromHtml(termsPolicyDesc));
        }
    }

    /**
     * Same as init with the title layout hidden.
     */
    public void show(Activity activity, String title, String desc) {
        init(activity, title, desc, false);
    }

    public void init(Activity activity, String title, String desc, boolean shouldShowTitle) {
        // Stored before the setup calls so the handlers they attach can read it.
        this.activity = activity;

        setTitle(title);
        setSubtitle(desc);
        // Cloud and makeup are requested as visible. Discount shows only when the live tab is
        // enabled and discount promotion is not disabled, and the flavor check can still override
        // all three.
        setPromoteVisibility(true, true, BcFeatureUtils.isLiveTabEnabled() && !BcLib.isPromoteDiscountDisabled());
        setupAccountButtons();
        setupLoginButtons();
        setupDescription();

        TextView mkdSubtitle = (TextView) findViewById(R.id.bc_register_promote_mkd_subtitle);
        if (mkdSubtitle != null) {
            mkdSubtitle.setText(Html.fromHtml(DisplayUtils.getString(R.string.bc_promote_register_mkd_subtitle)));
        }

        // The whole title area follows shouldShowTitle, separately from the title text visibility
        // that setTitle sets.
        View view = findViewById(R.id.bc_title_layout);
        if (view != null) {
            view.setVisibility(shouldShowTitle ? VISIBLE : GONE);
        }
    }

    public void loadCampaign() {
        // Modes 0 and 3 return here, so hasCampaign stays false for them.
        if (viewMode != 1 && viewMode != 2) return;
        // The result arrives asynchronously, so isCampaignReady may still return false right after
        // this call.
        CampaignGroup.findByName("LoginMKDpromote_v2").then(new PromisedTask.ResultCallback<CampaignGroup>() {
            @Override
            public void onDone(CampaignGroup result) {
                CampaignGroup campaignGroup = result;
                if (campaignGroup == null || campaignGroup.campaigns == null) return;
                for (final Campaign item : campaignGroup.campaigns) {
                    // A campaign is skipped if it is null, has no link or has neither cover URL.
                    // For example, with [null, no covers, 720 cover plus link], the third is used
                    // and the loop stops there.
                    if (item == null || (item.coverURL_1080 == null && item.coverURL_720 == null) || item.link == null) continue;
                    final Uri link = item.link;
                    View promoteMkd = findViewById(R.id.bc_register_promote_mkd);
                    if (promoteMkd != null) {
                        promoteMkd.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ViewLogEvent("show");
                                new RegisterJoinUsageEvent("mkd");

                                // Reads the activity field at click time and opens the link with
                                // code 3.
                                Intents.openWebPage(activity, link.toString(), 3);
                            }
                        });
                    }
                    hasCampaign = true;
                    break;
                }
            }

            // Errors are ignored, so hasCampaign stays false and the makeup view keeps any earlier
            // click handling.
            @Override
            public void onError(int errorCode) {
            }
        });
    }

    private void inflateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is added and viewMode stays 0.
        if (inflater == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PromoteRegisterView, defStyleAttr, 0);
        viewMode = a.getInteger(R.styleable.PromoteRegisterView_bc_promote_view_mode, 0);
        // The styled attributes are released right after the one value is read.
        a.recycle();

        switch (viewMode) {
            case 1:
                inflater.inflate(R.layout.bc_view_promote_register_mode_page_notification, this, true);
                break;
            case 2:
                inflater.inflate(R.layout.bc_view_promote_register_mode_page_me, this, true);
                break;
            case 3:
                inflater.inflate(R.layout.bc_view_promote_register_mode_skin_care, this, true);
                break;
            // Because the default label sits with case 0, any unknown mode, such as 5, gets the
            // standard layout.
            default:
            case 0:
                inflater.inflate(R.layout.bc_view_promote_register, this, true);
                break;
        }
    }
}
