/*
 * Shows an account deletion web page without a top bar and intercepts its links by host. The
 * logout host signs out and opens discover, the discover host is opened in the app, the layout
 * host is swallowed, and the delete-confirm host only sets a flag. Any other URL goes to
 * WebViewerActivity. Once that flag is set, pressing back signs out instead of going back
 * normally.
 */
package com.torletro.beautycircle.controller.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.pf.common.utility.DisplayUtils;

public class DeleteAccountActivity extends WebViewerActivity {
    /**
     * Set only by the delete-confirm link and read on back press; it is not saved across
     * recreation.
     */
    private boolean deleteConfirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewerConfig cfg = new WebViewerConfig();
        cfg.showTopBar = false;
        applyConfig(cfg);
    }

    @Override
    protected boolean allowsRefresh() {
        return true;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true consumes the URL, so an empty link loads nothing.
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (DisplayUtils.getString(R.string.bc_host_logout).equals(host)) {
            logout();
            return true;

        } else if (DisplayUtils.getString(R.string.bc_host_discover).equals(host)) {
            Intents.openUri(this, uri);
            return true;

        } else if (DisplayUtils.getString(R.string.bc_host_layout).equals(host)) {
            return true;

        } else if (DisplayUtils.getString(R.string.bc_delete_confirm).equals(host)) {
            deleteConfirmed = true;
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private void logout(){
        AccountManager.signOut();
        // After sign-out the app is sent to the discover host through the ybc scheme.
        Intents.openUri(this, Uri.parse("ybc://" + DisplayUtils.getString(R.string.bc_host_discover)));
    }

    @Override
    protected boolean handleBackPressed() {
        // After deletion is confirmed, back press logs out and reports it as handled.
        if (deleteConfirmed) {
            logout();
            return true;
        } else
            return super.handleBackPressed();
    }
}
