/*
 * Shows a sign-up page that offers email plus one social provider chosen by locale, along with a
 * link for existing accounts. Each provider button sends a popup-download analytics event, calls
 * BcLib.onLoginStart, then opens the account screen through Intents.startAccountActivity with its
 * own argument triple. When the account flow comes back with the expected request and result
 * codes, the pending registration action runs and the page closes. The back button, the back key
 * and a root finish all reach finishActivity, which records a cancel event first, while Globals
 * holds this page's name only between onPause and onResume.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinUsageEvent;
import com.torletro.beautycircle.utility.DialogUtils;
import com.pf.common.utility.Locales;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKPopupDownloadEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.BCRegistrationUtils;

public class BCRegisterActivity extends BaseFragmentActivity {

    /**
     * Email, log-in and social logins all start the same account activity; the first argument is 0
     * here, 1 for the existing-account link and 2 for every social provider, whose second argument
     * differs per provider.
     */
    private View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.onLoginStart();
            Intents.startAccountActivity(BCRegisterActivity.this, 0, 0 , 0);
            new RegisterJoinUsageEvent("email");
        }
    };
    private View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.onLoginStart();
            Intents.startAccountActivity(BCRegisterActivity.this, 2, 2, 0);
            new RegisterJoinUsageEvent("weibo");
        }
    };
    /**
     * Shared by all three "more" buttons; unlike the other login listeners it opens the options
     * dialog without calling BcLib.onLoginStart.
     */
    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.showMoreLoginOptions(BCRegisterActivity.this);
        }
    };
    private View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.onLoginStart();
            Intents.startAccountActivity(BCRegisterActivity.this, 2, 5, 0);
            new RegisterJoinUsageEvent("wechat");
        }
    };
    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.onLoginStart();
            Intents.startAccountActivity(BCRegisterActivity.this, 2, 1, 0);
            new RegisterJoinUsageEvent("facebook");
        }
    };

    private View.OnClickListener logInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.onLoginStart();
            Intents.startAccountActivity(BCRegisterActivity.this, 1, 0, 0);
            new RegisterJoinUsageEvent("log_in_here");
        }
    };

    /**
     * Goes through finishActivity rather than finish so the cancel event is sent before the page
     * closes.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishActivity();
            new RegisterJoinUsageEvent("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the name stored by onPause, so while this page is in front Globals holds no
        // paused page.
        Globals.getInstance().setPausedPage(null);
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new RegisterJoinPageViewEvent(false);
    }

    @Override
    protected void onPause() {
        // Records this page's name before the superclass pause runs; onResume clears it again.
        Globals.getInstance().setPausedPage("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bc_register);

        // The weibo, wechat and fb "more" buttons share moreListener; the locale branch below
        // decides which login panels stay visible.
        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(moreListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(moreListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(moreListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInListener);

        if (Locales.isDefaultChinese()) {
            // Chinese locale: Email, WeChat
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        }
        else {
            // Other locales: Email, Facebook
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }

        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    /** Facebook sign-in (and sharing) is offered outside the Chinese locale, as the register panels are. */
    public static boolean isFacebookEnabled() {
        return !Locales.isDefaultChinese();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Only the first key-down of a back press is consumed and tracked; repeats fall through to
        // the superclass, and onKeyUp acts only on a tracked event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Finishes only when no fragment is on the back stack and the press was tracked by
        // onKeyDown and not canceled; otherwise the superclass handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            finishActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration finished: run the pending action and close this page
        if(requestCode == 48144 && resultCode == 48256) {
            BCRegistrationUtils.runPendingAction();
            finish();
        }
    }

    @Override
    public boolean shouldFinishWhenRoot() {
        // Starts the launcher activity, then returns true to let this root page finish.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true;
    }

    @Override
    @Deprecated
    public boolean finishActivity() {
        (new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL)).send();
        // Falls back to finish() when the superclass reports it did not close the page; the method
        // returns true in both cases.
        if (!super.finishActivity()) {
            finish();
        }
        return true;
    }
}
