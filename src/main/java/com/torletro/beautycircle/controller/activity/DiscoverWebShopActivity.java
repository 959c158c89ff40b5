/*
 * Shop web page activity that puts a shadow line above the bottom bar, leaves fullscreen mode and
 * attaches the live floating panel. The incoming intent's RedirectUrl and SourceType extras are
 * loaded only when the network is up; otherwise setFragmentVisible(true) is called. Links from the
 * page reach handleUrl, which takes ymk, bc and ybc scheme URIs, parses them with DeepLinkParser
 * and dispatches by host to a deep link handler, DeepLinkActivity, back handling, a post or a live
 * stream. Those three schemes are always consumed and any other scheme is left to the base class.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.utility.LiveFloatingWindowHelper;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.StringUtils2;
import com.renvivel.utility.DeepLinkParser;

public class DiscoverWebShopActivity extends BaseWebShopActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initViews();
        // The shadow inflated by initLayout is made visible here, after it has been inserted.
        findViewById(R.id.general_bottombar_shadow).setVisibility(View.VISIBLE);
        // Clears the fullscreen flag so the status bar shows over this page.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LiveFloatingWindowHelper.attachPanel(this);
    }

    /** Puts the bottom bar's shadow line into the shop layout, just above the bottom bar. */
    private void initLayout() {
        View bottomBar = findViewById(R.id.general_bottom_bar);
        ViewGroup parent = (ViewGroup) bottomBar.getParent();
        View shadow = getLayoutInflater().inflate(R.layout.bc_general_bottombar_shadow, parent, false);
        // Inserting at the bottom bar's own index moves the bar one slot later, so the shadow sits
        // directly before it.
        parent.addView(shadow, parent.indexOfChild(bottomBar));
    }

    @Override
    public boolean isSupportedUri(Uri uri) {
        // No URI counts as supported here, whatever its scheme.
        return false;
    }

    @Override
    public boolean handleUrl(Uri uri) {
        Log.d(uri);
        String scheme = uri.getScheme();
        if (StringUtils2.isEqual("ymk", scheme) ||
            StringUtils2.isEqual(PfCommon.getContext().getString(R.string.bc_scheme), scheme) ||
            StringUtils2.isEqual(PfCommon.getContext().getString(R.string.bc_scheme_ybc), scheme)) {
            DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);
            // For the action host only the shopmakeupcam action is forwarded; any other action is
            // consumed but ignored.
            if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action))) {
                if (result.action.equals(PfCommon.getContext().getString(R.string.host_shopmakeupcam))) {
                    Intents.handleDeepLink(this, uri);
                }
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_redirect))) {
                // Redirect links are handed to DeepLinkActivity with the URI as intent data.
                startActivity(new Intent().setClass(this, DeepLinkActivity.class).setData(uri));
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_back))) {
                handleBackPressed();
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_post))) {
                openPost(result.id, "");
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_live))) {
                // SourceType falls back to "DeepLink" when the parameter is missing or empty.
                String sourceType = uri.getQueryParameter("SourceType");
                if (TextUtils.isEmpty(sourceType)) {
                    sourceType = "DeepLink";
                }
                com.torletro.beautycircle.utility.LiveIntentUtils.openLiveById(this, result.id, sourceType);
            } else if ("action_makeupcam".equals(result.host) || "ymk".equals(scheme)) {
                Intents.handleDeepLink(this, uri);
            }
            // Returns true for all three schemes even when no host branch matched.
            return true;
        }
        return false;
    }

    @Override
    public void onPageLoaded(String url) {
        // Hides the busy indicator shown by openRedirectUrl once the page finishes.
        hideBusyIndicator();
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("RedirectUrl");
            String sourceType = intent.getStringExtra("SourceType");
            // Both extras may be null; an empty URL leads openRedirectUrl to load nothing.
            openRedirectUrl(url, sourceType);
        }
    }

    private void openRedirectUrl(String url, String sourceType) {
        if (!TextUtils.isEmpty(url)) {
            if (NetworkErrorUtils.isNetworkAvailable()) {
                showBusyIndicator();
                openShopUrl(url, sourceType);
            } else {
                // Offline, the busy indicator is never shown and no URL is loaded.
                setFragmentVisible(true);
            }
        }
    }
}
