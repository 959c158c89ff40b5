/*
 * Shows a beauty-buzz event page in the web viewer, with automatic URL loading and the bottom bar
 * turned off. The event arrives either as JSON in the eventInfo extra or as an eventId fetched
 * over the network. Either way, showBuzzInfo sets eventId and redirectUrl from it and loads the
 * redirect URL. New intents take the same path. The right button shares the event, and getShareUrl
 * builds a contest deep link from the scheme and host resources plus the event id.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.utility.ShareOutUtils;
import com.renvivel.model.Model;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;

public class BeautyBuzzActivity extends WebViewerActivity {
    private Event.BeautyBuzzInfo buzzInfo;
    private long eventId;
    private String sourceType;
    private String shareSource;
    private boolean shareDialogShowing;
    private boolean fromDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WebViewerActivity.WebViewerConfig config = new WebViewerActivity.WebViewerConfig();
        config.autoLoadUrl = false;
        config.showBottomBar = false;
        // The config is applied before super.onCreate, so the base setup does not load a URL and
        // leaves that to showBuzzInfo.
        applyConfig(config);

        super.onCreate(savedInstanceState);
        setTopBarTitle("");
        getTopBar().setStyle(-469762048, TopBarFragment.Buttons.LEFT_DEFAULT, TopBarFragment.Buttons.RIGHT_DEFAULT, 0);
        topBarHelper.setEnabled(false);

        loadEventFromIntent(getIntent());
        initContent(savedInstanceState, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        // Cleared on every resume; the share dialog's dismiss listener also clears it.
        shareDialogShowing = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i(intent.getData());
        super.onNewIntent(intent);
        setIntent(intent);
        loadEventFromIntent(intent);
    }

    private void loadEventFromIntent(Intent intent) {
        // JSON info takes precedence. eventId is read only when eventInfo is absent, so with JSON
        // present the previous eventId remains until showBuzzInfo replaces it.
        String eventValue = intent.getStringExtra("eventInfo");
        buzzInfo = null;
        if (eventValue != null)
            buzzInfo = Model.fromJson(Event.BeautyBuzzInfo.class, eventValue);
        else
            eventId = intent.getLongExtra("eventId", -1);
        sourceType = intent.getStringExtra("SourceType");
        fromDeepLink = intent.getBooleanExtra("IsFromDeepLink", false);
        // A missing SourceType defaults to banner.
        if (sourceType == null)
            sourceType = "banner";
        // Local info shows at once. Otherwise a request is made only for an id other than -1, and
        // its result is shown when it arrives.
        if (buzzInfo != null)
            showBuzzInfo();
        else if (eventId != -1)
            NetworkEvent.getBeautyBuzzInfo(eventId)
                    .then(new PromisedTask.ResultCallback<NetworkEvent.BeautyBuzzInfoResult>() {
                        @Override
                        protected void onDone(NetworkEvent.BeautyBuzzInfoResult o) {
                            handleResult(o);
                        }

                        protected void handleResult(NetworkEvent.BeautyBuzzInfoResult result) {
                            // A failed or empty response is only logged, and the page stays
                            // unloaded.
                            if (result == null || result.result == null) {
                                Log.e("result:", result);
                                return;
                            }
                            buzzInfo = result.result;
                            showBuzzInfo();
                        }
                    });
        // Deep-link launches drop the deep-link button and restyle the top bar.
        if (fromDeepLink) {
            this.getTopBar().removeButtons(TopBarFragment.Buttons.DEEP_LINK);
            this.getTopBar().setStyle(-1005584384, TopBarFragment.Buttons.LEFT_DEFAULT, TopBarFragment.Buttons.RIGHT_DEFAULT, 0);
        }
    }

    public void showBuzzInfo() {
        if (buzzInfo == null) {
            Log.e("mBuzzInfo: null");
            return;
        }
        // A null id maps to -1, and getShareUrl then returns null because it needs a positive id.
        eventId = buzzInfo.id != null ? buzzInfo.id : -1;
        redirectUrl = buzzInfo.redirectUrl != null ? buzzInfo.redirectUrl.toString() : null;
        // With no web view yet, the URL is only stored in redirectUrl.
        if (webView != null && redirectUrl != null)
            webView.loadUrl(redirectUrl);

    }

    public void onRightSubBtnClick(View v) {
        // Standalone installs go to the main screen; otherwise the launcher opens with an empty
        // argument.
        if (PackageUtils.isStandaloneApp())
            Intents.startMainActivity(this, null);
        else {
            Intents.openLauncher(this, "");
        }

    }

    @Override
    public void onRightBtnClick(View v) {
        if (buzzInfo == null) {
            Log.e("No buzz info.");
            return;
        }

        int titleRes = R.string.bc_freesample_share_title_not_join;
        ShareOutUtils.ShareInfo shareInfo = ShareOutUtils.ShareInfo.from(buzzInfo);
        shareInfo.sourceType = sourceType;
        shareInfo.shareSource = shareSource;
        shareInfo.shareListener = new ShareOutUtils.ShareListener() {
            @Override
            public void onComplete() {
                // trackShare runs only when a share completes, not when the dialog is merely
                // dismissed.
                trackShare();
            }
        };
        ShareOutUtils.share(this, shareInfo, ShareAdapter.ShareListMode.WhiteListWithoutMessage, titleRes, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shareDialogShowing = false;
            }
        });
    }

    @Override
    protected boolean handleBackPressed() {
        return super.handleBackPressed();
    }

    public String getShareUrl(String shareAppId) {
        String shareUrl = null;
        if (eventId > 0) {
            String scheme = getString(R.string.bc_scheme_ybc);
            String host = getString(R.string.bc_host_contest);
            if (shareAppId != null)
                shareUrl = String.format(Locale.US, "%s://%s/%d?%s=%s", scheme, host, eventId, "SourceType", shareAppId);
            else
                shareUrl = String.format(Locale.US, "%s://%s/%d", scheme, host, eventId);
        }
        return shareUrl;
    }

    @Override
    protected boolean showsTopBar() {
        return true;
    }
}
