/*
 * Shows a sign-up prompt through a PromoteRegisterView configured from intent extras for title,
 * description, profile mode and event name. Closing, via the top-bar button or back, cancels any
 * pending login through AccountManager and fades out. When the register flow returns the expected
 * request and result codes, the result is forwarded to this activity's caller, the screen
 * finishes, and an optional RedirectUrl extra is opened.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinUsageEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.pf.common.utility.StringUtils2;

/**
 * Register activity in BC
 */
public class BCRegisterActivity extends BaseActivity {

    private String sourceType, title, desc;
    private int editProfileMode;
    private PromoteRegisterView promoteView;
    private String eventName, redirectUrl;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultBehaviorEnabled = false;

        setContentView(R.layout.bc_activity_bc_register);
        promoteView = (PromoteRegisterView) findViewById(R.id.bc_promote_register_view);
        Intent intent = getIntent();

        sourceType = intent.getStringExtra("SourceType");
        title = intent.getStringExtra("Title");
        desc = intent.getStringExtra("Desc");
        // EditProfileMode falls back to 0 when the extra is absent.
        editProfileMode = intent.getIntExtra("EditProfileMode", 0);
        eventName = intent.getStringExtra("eventName");
        redirectUrl = intent.getStringExtra("RedirectUrl");

        // Only a null title gets the default message; an empty Title extra is shown as is.
        if (title == null) {
            title = getString(R.string.bc_register_message);
        }
        promoteView.show(this, title, null);
        promoteView.setProfileMode(editProfileMode);
        promoteView.setEventName(eventName);

        View v = findViewById(R.id.bc_top_bar_btn_close);
        if (v != null) {
            v.setOnClickListener(closeListener);
        }

        // Created for its constructor's effect, passing whether the campaign is ready; the object
        // is not kept.
        new RegisterJoinPageViewEvent(promoteView.isCampaignReady());

        // The description is applied after show() and only when non-empty, so the view otherwise
        // keeps whatever show() set.
        if (!StringUtils2.isEmpty(desc))
            promoteView.setDesc(desc);
    }

    @Override
    protected void onDestroy() {
        if (promoteView != null) {
            promoteView.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the result back, finish, and follow the redirect URL if one was given.
        if (requestCode == 48144 && resultCode == 48256) {
            // The result is set before finish so the caller receives the register flow's data
            // unchanged.
            setResult(resultCode, data);
            finish();
            overridePendingTransition(0, R.anim.bc_fade_out_short);
            if (!TextUtils.isEmpty(redirectUrl)) {
                // The redirect is opened after finish(), which only schedules the close, so this
                // activity can still start it.
                Intents.openUri(this, Uri.parse(redirectUrl));
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // Login is cancelled before the base back handling, so leaving this screen by back or by
        // the close button abandons sign-in.
        AccountManager.cancelLogin();
        boolean ret = super.handleBackPressed();
        overridePendingTransition(0, R.anim.bc_fade_out_short);
        return ret;
    }

    /**
     * Assigned at construction, so it is already set when onCreate attaches it to the close
     * button.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handleBackPressed();
            new RegisterJoinUsageEvent("back");
        }
    };
}
