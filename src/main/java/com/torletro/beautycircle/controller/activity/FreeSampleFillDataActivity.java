/*
 * Shows a brand event's sample application form inside the web viewer and closes once the form
 * reports it was submitted. onCreate reads a JSON-encoded BrandEventInfo from the intent, sets up
 * the content, then calls loadEventPage. loadEventPage puts the organizer's logo or name on the
 * top bar and loads the event's apply URL, with the account token and an optional Instagram id
 * added as form fields. Back presses step back through web history, and at the start of history a
 * dialog asks before leaving. When the page navigates to an event deep link with submitted=true,
 * the activity finishes with RESULT_OK.
 */
package com.torletro.beautycircle.controller.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HttpRequest;

import ui.dialogs.AlertDialog;

public class FreeSampleFillDataActivity extends WebViewerActivity {
    /**
     * Stays null when the "brandEventInfo" extra is absent, and then loadEventPage does nothing.
     */
    Event.BrandEventInfo brandEventInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopBarTitle(getString(R.string.bc_discovery_sample));
        getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.SHOW_DISCARD, 0, 0);
        topBarHelper.setEnabled(false);

        String info = getIntent().getStringExtra("brandEventInfo");
        if (info != null) {
            brandEventInfo = Model.fromJson(Event.BrandEventInfo.class, info);
        }
        // loadEventPage runs after initContent and skips loading while webView is still null.
        initContent(savedInstanceState, false);
        loadEventPage();
    }

    @SuppressLint("AddJavascriptInterface")
    private void loadEventPage() {
        String token = AccountManager.getAccountToken();
        // With no event info or no account token, the page stays blank and the top bar keeps the
        // title set in onCreate.
        if (brandEventInfo == null || token == null) {
            return;
        }
        // The logo takes precedence over the name, and if neither is present the sample title from
        // onCreate remains.
        if (brandEventInfo.organizerLogo != null) {
            // Update the brand logo
            getTopBar().setLogo(brandEventInfo.organizerLogo);
        } else if (brandEventInfo.organizerName != null) {
            getTopBar().setTitle(brandEventInfo.organizerName);
        }

        if (webView != null && brandEventInfo != null) {
            redirectUrl = NetworkEvent.getEventApplyUrl(Defaults.orZero(brandEventInfo.id));
            if (redirectUrl != null) {
                // buildUrl folds the form fields into a new URL, which replaces redirectUrl before
                // it is loaded.
                HttpRequest request = new HttpRequest(redirectUrl);
                request.addFormField("isQualified", "1");
                request.addFormField("token", AccountManager.getAccountToken());
                String socialId = getIntent().getStringExtra("InstagramId");
                // A missing or empty Instagram id leaves the socialId field out of the request.
                if (!TextUtils.isEmpty(socialId)) {
                    request.addFormField("socialId", socialId);
                }
                redirectUrl = request.buildUrl();
                urlLoaded = true;
                webView.loadUrl(redirectUrl);
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // The back press is always consumed: with no page history, leaving needs confirmation, and
        // otherwise the web view steps back one page.
        if (webView == null || !webView.canGoBack()) {
            new AlertDialog.StyledBuilder(FreeSampleFillDataActivity.this).useDefaultStyle().
                    setPositiveButton(R.string.bc_dialog_button_abort_apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the abort button runs the default back handling, while the
                            // continue button just dismisses the dialog.
                            FreeSampleFillDataActivity.super.handleBackPressed();
                        }
                    }).
                    setNegativeButton(R.string.bc_dialog_button_continue_fill, null).
                    setMessage(R.string.bc_freesample_fill_data_incompleted).show();

            return true;
        } else {
            webView.goBack();
            return true;
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is reported as handled.
        if (url == null) {
            return true;
        }
        Uri uri = Uri.parse(url);
        DeepLinkParser.DeepLinkResult deepLink = DeepLinkParser.parse(uri);
        if (deepLink != null) {
            if (deepLink.host != null) {
                // Only the event host with submitted=true closes the screen, so
                // "...?submitted=true" finishes with RESULT_OK, while "submitted=false", a missing
                // parameter or any other link returns false.
                if (deepLink.host.equals(getString(R.string.bc_host_event))) {
                    String query = uri.getQueryParameter("submitted");
                    if ("true".equals(query)) {
                        // the request is submitted, finish the activity now.
                        setResult(RESULT_OK);
                        finish();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean showsTopBar() {
        return true;
    }
}
