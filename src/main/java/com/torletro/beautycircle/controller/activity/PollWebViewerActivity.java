/*
 * Web viewer for a poll page. It applies a config with featureEnabled false and intercepts
 * navigation to the "live_vote" host to note that a vote happened. On close after a vote, it
 * returns RESULT_OK carrying the "Position" extra it was started with (-1 if absent).
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class PollWebViewerActivity extends WebViewerActivity {
    private boolean voted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewerActivity.WebViewerConfig c = new WebViewerActivity.WebViewerConfig();
        c.featureEnabled = false;
        applyConfig(c);
    }

    @Override
    protected boolean isCustomized() {
        return true;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String uri) {
        if (uri != null) {
            final Uri x = Uri.parse(uri);
            // Returning true consumes this navigation, so the page is not loaded, and the vote is
            // recorded for handleClose.
            if ("live_vote".equals(x.getHost())) {
                voted = true;
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, uri);
    }

    @Override
    protected boolean handleClose() {
        if (voted) {
            int n = getIntent().getIntExtra("Position", -1);
            Intent intent = new Intent();
            intent.putExtra("Position", n);
            setResult(RESULT_OK, intent);
        }
        return super.handleClose();
    }
}
