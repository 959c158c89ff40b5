/*
 * Hosts a web shop page and routes custom-scheme links opened inside it. handleUrl claims the ymk
 * and ycsbc schemes and the app's two scheme resources, then acts on the host parsed by
 * DeepLinkParser: it forwards ymk links, opens posts, live shows or the coin balance, changes the
 * top fragment's visibility, goes back, or hands off to DeepLinkActivity. handleIntent loads the
 * intent's RedirectUrl, showing a busy indicator that onPageLoaded hides, or a network error when
 * offline.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.LiveFloatingWindowHelper;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.StringUtils2;
import com.renvivel.utility.DeepLinkParser;

public class PfWebShopActivity extends BaseWebShopActivity {
    private final static String TAG = "PfWebShopActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveFloatingWindowHelper.attachPanel(this);
    }

    @Override
    public boolean handleUrl(final Uri url) {
        Log.d(TAG, " handleDeepLink:" + url);
        // True for any claimed scheme, even when no host below matches, so such links are never
        // passed on.
        boolean isHandled = false;
        final String scheme = url.getScheme();
        final String deepLink_ymk = "ymk";
        if (StringUtils2.isEqual(deepLink_ymk, scheme) ||
                StringUtils2.isEqual("ycsbc", scheme) ||
                StringUtils2.isEqual(PfCommon.getContext().getString(R.string.bc_scheme), scheme) ||
                StringUtils2.isEqual(PfCommon.getContext().getString(R.string.bc_scheme_ybc), scheme)) {
            isHandled = true;
            DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(url);
            if (StringUtils2.isEqual(deepLink_ymk, scheme)) {
                // Forward ymk url to YMK app...
                Intent intentYmk = new Intent(Intent.ACTION_VIEW, url);
                // The back-target flag is added only when the parsed link has a host.
                if (!TextUtils.isEmpty(result.host))
                    intentYmk.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intentYmk);
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_layout))) {
                // Layout links set the discover top bar visibility
                setFragmentVisible(url.getBooleanQueryParameter("discovertopbar", false));
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_back))) {
                handleBackPressed();
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_post))) {
                // The parsed id is used as the post id, with an empty string as the second
                // argument.
                Long postId = result.id;
                openPost(postId, "");
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_live))) {
                Long liveId = result.id;
                String sourceType = url.getQueryParameter("SourceType");
                // A live link without a SourceType query parameter is reported as "DeepLink".
                if (TextUtils.isEmpty(sourceType)) {
                    sourceType = "DeepLink";
                }
                LiveIntentUtils.openLiveById(this, liveId, sourceType);
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_redirect)) || result.host.equals(PfCommon.getContext().getString(R.string.bc_host_profile))) {
                // Redirect to a temp activity and process the deep link there
                startActivity(new Intent().setClass(this, DeepLinkActivity.class).setData(url));
            } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_layout))) {
                setFragmentVisible(url.getBooleanQueryParameter("discovertopbar", false));
            } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_mycoin))) {
                LiveIntentUtils.openCoinBalance(PfWebShopActivity.this, null);
            }
        }
        return isHandled;
    }

    @Override
    public void onPageLoaded(String htmlContent) {
        hideBusyIndicator();
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            openRedirect(intent.getStringExtra("RedirectUrl"), intent.getStringExtra("SourceType"));
        }
    }

    /**
     * An empty or null URL does nothing; it shows neither the busy indicator nor the error.
     */
    private void openRedirect(final String redirectUrl, final String inputSourceType) {
        if (!TextUtils.isEmpty(redirectUrl)) {
            if (NetworkErrorUtils.isNetworkAvailable()) {
                showBusyIndicator();
                openShopUrl(redirectUrl, inputSourceType);
            } else {
                showNetworkError(true);
            }
        }
    }

    @Override
    public boolean isSupportedUri(Uri url) {
        // Always false, so no URL is reported as supported here.
        return false;
    }
}
