/*
 * Acts as a pass-through screen for notification taps: it opens the "DeepLink" string extra
 * through Intents.openUri, tagged "BeautyCircle" and "notification", then closes. If that link is
 * not handled, it opens the resume link built from the app's scheme and host strings; if opening
 * throws or no link is present, it starts MainActivity instead.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.pf.common.utility.Log;

public class BCNotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchBehaviorEnabled = false;
        Intent intent = getIntent();
        String deepLink = null;
        // A missing intent is treated like a missing link and leads to the notifications tab.
        if (intent != null) {
            deepLink = intent.getStringExtra("DeepLink");
        }
        if (!TextUtils.isEmpty(deepLink)) {
            Log.d("DeepLink : " + deepLink);
            try {
                Uri deepLinkUri = Uri.parse(deepLink);
                boolean processed = Intents.openUri(BCNotificationActivity.this, deepLinkUri, "BeautyCircle", "notification");
                if (!processed) {
                    // Fall back to the resume deep link if this one can't be handled.
                    String mainDeepLink =  getString(R.string.bc_scheme) + "://" + getString(R.string.bc_host_resume);
                    deepLinkUri = Uri.parse(mainDeepLink);
                    Intents.openUri(BCNotificationActivity.this, deepLinkUri, "BeautyCircle", "notification");
                }
            } catch (Exception e) {
                // Any exception from parsing or opening lands here and starts MainActivity with a
                // null tab page rather than a specific one.
                Log.e(e);
                e.printStackTrace();
                Intents.startMainActivity(BCNotificationActivity.this, (MainActivity.TabPage)null);
            }
        } else {
            Log.d("No deep link");
            Intents.startMainActivity(BCNotificationActivity.this, MainActivity.TabPage.NOTIFICATIONS);
        }
        // Reached on every path, so the activity does not stay on screen after dispatching.
        finish();
    }

}
