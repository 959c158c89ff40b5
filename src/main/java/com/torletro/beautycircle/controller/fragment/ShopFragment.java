/*
 * Hosts a web-based shop in a child YcsShopFragment and handles the callbacks it sends back. The
 * child is created lazily on the first showPage, given the store home URL from
 * NetworkService.initResponse when present, and placed in web_fragment_container. handleUrl routes
 * links with the app's schemes by host to native screens or actions and declines every other
 * scheme. A busy indicator is shown when the child is attached and when the home page is reloaded,
 * and onPageLoaded hides it. The shopUrlPending flag links onLoadComplete's home reload to
 * onPageLoaded, which clears the web history once home is showing again.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;

import java.util.Locale;

public class ShopFragment extends PageableListViewFragment implements YcsShopFragment.ShopCallback {
    /**
     * Null until the first showPage; the null check in attachShopFragment makes creation happen
     * once.
     */
    private YcsShopFragment shopFragment;
    private View rootView;

    /**
     * Holds the callback of the latest openPost query; each callback clears it only while it is
     * still the current one.
     */
    private PromisedTask.ResultCallback<CompletePost> postTask;
    /**
     * Null when the init response had no store; then no URL argument is passed and the home reload
     * in onLoadComplete is skipped.
     */
    private String shopHomeUrl;
    /**
     * Set when reloadHome is issued, and cleared by onPageLoaded once a URL containing shopHomeUrl
     * has loaded.
     */
    private boolean shopUrlPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_pf_shop, container, false);
        return rootView;
    }

    private void attachShopFragment() {
        if (shopFragment != null) {
            return;
        }

        showProgress();
        shopFragment = new YcsShopFragment();

        YcsShopFragment.Setting setting = new YcsShopFragment.Setting();
        setting.supportCacheMode = 1;

        Bundle data = new Bundle();
        if (NetworkService.initResponse != null && NetworkService.initResponse.store != null) {
            shopHomeUrl = NetworkService.initResponse.store.home;
            data.putString("YcsShopFragment_PARAM_WEB_URL", shopHomeUrl);
        }
        data.putString("YcsShopFragment_WEB_SETTING", setting.toString());
        data.putBoolean("ShopCameraMode", true);
        shopFragment.setArguments(data);

        // commitNowAllowingStateLoss runs the transaction synchronously, so the child is attached
        // when this returns, and it does not throw after state has been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.web_fragment_container, shopFragment)
                .commitNowAllowingStateLoss();
    }

    private void showProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showBusyIndicator();
        }
    }

    private void hideProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).hideBusyIndicator();
        }
    }

    @Override
    public void showPage(int position) {
        super.showPage(position);
        attachShopFragment();
    }

    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();
        // Marking shopUrlPending after the reload lets onPageLoaded drop the pre-reload history
        // once home reappears.
        if (shopFragment != null && shopFragment.canGoBack() && !TextUtils.isEmpty(shopHomeUrl)) { // only reload when shop is loaded
            showProgress();
            shopFragment.reloadHome(shopHomeUrl);
            shopUrlPending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // JS events are resumed and paused only while this page is shown, keeping the two calls
        // symmetric.
        if (shopFragment != null && pageShown) {
            shopFragment.resumeJsEvents();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shopFragment != null && pageShown) {
            shopFragment.pauseJsEvents();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back navigates the shop's web history first; only when that fails does the superclass
        // handle it.
        return canGoBackInShop() || super.onBackPressed();
    }

    private boolean canGoBackInShop() {
        // When offline, back never navigates inside the shop and falls through to the superclass.
        if (!NetworkErrorUtils.isNetworkAvailable()) {
            return false;
        }

        return shopFragment != null && shopFragment.goBack();
    }

    /**
     * Uses the same canGoBack test that onLoadComplete treats as "shop has loaded".
     */
    public boolean hasLoadedShop() {
        return shopFragment != null && shopFragment.canGoBack();
    }

    @Override
    public boolean handleUrl(Uri uri) {
        String scheme = uri.getScheme();

        // Accepts only "ymk" and the two resource-defined schemes; returning false for anything
        // else leaves the link to the caller.
        if (!StringUtils2.isEqual("ymk", scheme) &&
                !StringUtils2.isEqual(DisplayUtils.getString(R.string.bc_scheme), scheme) &&
                !StringUtils2.isEqual(DisplayUtils.getString(R.string.bc_scheme_ybc), scheme)) {
            return false;
        }

        DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);

        // Any accepted scheme is reported as handled, even when the host matches none of the
        // branches.
        if (result.host.equals(DisplayUtils.getString(R.string.bc_host_action))) {
            if (result.action.equals(DisplayUtils.getString(R.string.host_shopmakeupcam))) {
                Intents.openShopMakeupCam(getActivity(), uri);
            }
        } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_action_redirect))) {
            if (getActivity() != null) {
                startActivity(new Intent().setClass(getActivity(), DeepLinkActivity.class).setData(uri));
            }
        } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_action_back))) {
            onBackPressed();
        } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_post))) {
            openPost(result.id);
        } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_live))) {
            // An absent or empty sourceType, e.g. "?sourceType=", falls back to "DeepLink".
            String sourceType = uri.getQueryParameter("sourceType");
            if (TextUtils.isEmpty(sourceType)) {
                sourceType = "DeepLink";
            }
            LiveIntentUtils.openLiveById(getActivity(), result.id, sourceType);
        } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_signup_dialog))) {
            // Locale.US makes "Title" lowercase to "title" regardless of the device locale.
            final String accountTitle = uri.getQueryParameter("Title".toLowerCase(Locale.US));
            // Stored in a static field before the token request, and may be null when the query
            // lacks it.
            RegisterEvent.sources = uri.getQueryParameter("sourceType");
            AccountManager.requestAccountToken(getActivity(), accountTitle, new AccountManager.AccountCallback() {
                @Override
                public void onFail() {
                    Toasts.showDebug("Get AccountToken Fail");
                }

                @Override
                public void onCancel() {
                    Toasts.showDebug("Get AccountToken Cancel");
                }

                @Override
                public void onSuccess(String accessToken) {
                }
            });
        } else if (result.host.equals(DisplayUtils.getString(R.string.bc_host_mycoin))) {
            String sourceType = "shop_claim_coins";
            LiveIntentUtils.openCoinBalance(getActivity(), sourceType);
        }
        return true;
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Every web error shows the same dialog; the error details are not used.
        showNetworkErrorDialog(true);
    }

    @Override
    public void onPageLoaded(String url) {
        // Once the reloaded home page is shown, drop the older browsing history
        if (shopUrlPending && !TextUtils.isEmpty(url) && url.contains(shopHomeUrl)) {
            // Clearing here means back from the reloaded home page does not return to pages
            // visited before the reload.
            shopFragment.clearHistory();
            shopUrlPending = false;
        }
        // Runs on every page load, pairing with showProgress from attach and reload.
        hideProgress();
    }

    @Override
    public void refresh() {
        // Does nothing until the child has been attached by showPage.
        if (shopFragment != null) {
            shopFragment.reload();
        }
    }

    protected void openPost(final long postId) {
        // The assignment runs before then() is called, so postTask already refers to this callback
        // when a result arrives.
        NetworkPost.queryCompletePost(null, postId, null).then(postTask = new PromisedTask.ResultCallback<CompletePost>() {
            @Override
            protected void onDone(CompletePost result) {
                handlePost(result);
            }

            protected void handlePost(CompletePost completePost) {
                // The callback is captured before clearing so the cancellation check still sees it
                // after postTask is reset.
                PromisedTask.ResultCallback<CompletePost> currTask = postTask;
                clearPostTask();
                // A post opens only when the query returned a post with a main post and the
                // callback was not cancelled.
                if (completePost == null || completePost.mainPost == null || (currTask != null && currTask.isCancelled())) {
                    return;
                }
                Intents.openPost(getActivity(), postId, true, 0, "ymk", null, "YMK_Cam");
            }

            @Override
            protected void onError(int exception) {
                super.onError(exception);
                clearPostTask();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                clearPostTask();
            }

            private void clearPostTask() {
                // The identity check keeps an older query that finishes late from clearing a newer
                // query's callback.
                if (postTask == this)
                    postTask = null;
            }
        });
    }
}
