/*
 * Hosts a shopping-cart web page and bridges it with the app through events sent on
 * eventDispatcher and through URL interception. On create it records the current user and account
 * id, sends a country update and, if a cart was saved earlier, a cart update, then registers a
 * weakly held account listener that onDestroy removes. Navigations go first to the two ymk
 * handlers (page ready, cart change), then to the app deep-link schemes, then any non-http URI is
 * handed to Intents.openUri; http(s) pages stay in the WebView. The fields userInfo and accountId
 * are shared with the listener, which compares them with new account state to decide which session
 * and country events to send.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.js.UrlSchemeHandler;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.google.common.collect.ImmutableList;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.BaseQueryShoppingCartResponse;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;

public class ShopCartWebViewActivity extends WebViewerExActivity {

    /**
     * List order matters: shouldOverrideUrlLoading tries these in order and stops at the first
     * that reports the URI handled.
     */
    private final List<UrlSchemeHandler> jsHandlers = ImmutableList.of(
            new WebReadyHandler(),
            new CartUpdateHandler()
    );

    /**
     * Last known user; the account listener compares it with the new user to choose between
     * session-created and session-deleted events, and null means no session.
     */
    private UserInfo userInfo;
    private String accountId;
    /**
     * Kept in a field so onDestroy can remove the exact instance that was registered.
     */
    private WeakAccountListener accountListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressCancelListener(cancelListener);
        userInfo = AccountManager.getUserInfo();
        // The null default keeps a missing id as null rather than the text "null", so the later
        // TextUtils.equals check treats two missing ids as equal.
        accountId = Objects.toString(AccountManager.getUserId(), null);
        YouCamEvent.sendCountryUpdated(eventDispatcher, accountId);

        accountListener = new WeakAccountListener(this);
        AccountManager.addAccountListener(accountListener);

        // Only a cart already saved through SkinCareDaily is announced; with none saved, the page
        // gets no initial cart event.
        BaseQueryShoppingCartResponse cart = SkinCareDaily.loadShoppingCart();
        if (cart != null)
            YouCamEvent.sendCartUpdated(eventDispatcher, cart.cartId, cart.totalQuantity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        // The view-showed event is sent only once a WebView exists.
        if (webView != null) {
            YouCamEvent.sendViewShowed(eventDispatcher);
        }
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super means no account change reaches this activity after destroy.
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    protected boolean handleBack() {
        hideProgressDialog();
        return super.handleBack();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        hideProgressDialog();
    }

    @Override
    public void showNetworkFailMessage(int errorCode) {
        hideProgressDialog();
        // Only network-class error codes switch to the error view; any other code just dismisses
        // the progress dialog.
        if (NetworkErrorUtils.isNetworkError(errorCode)) {
            Log.d("ShopCartWebViewActivity", "showNetworkFailMessage: "+ errorCode);
            showErrorView(true);
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri;
        // Uri.parse throws NullPointerException for a null url, in which case the decision is left
        // to the base class.
        try {
            uri = Uri.parse(url);
        }
        catch (NullPointerException e) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        boolean isHandled = false;
        for (UrlSchemeHandler handler : jsHandlers) {
            isHandled = handler.handle(uri);
            if (isHandled)
                break;
        }
        // App deep-link schemes are checked only when neither ymk handler claimed the URI.
        if (!isHandled) isHandled = handleAppScheme(uri);

        if (isHandled)
            return true;
        else {
            final String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme) || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
                return Intents.openUri(this, uri);
        }
        // http(s) pages are loaded by the WebView itself
        return false;
    }

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };

    /**
     * Returns false unless the scheme matches one of the three app scheme strings; once it
     * matches, the URI is consumed (true) even when its host is neither the back host nor the
     * redirect host.
     */
    private boolean handleAppScheme(Uri uri) {
        if (!Globals.getInstance().getString(R.string.appscheme).equalsIgnoreCase(uri.getScheme()) &&
                !Globals.getInstance().getString(R.string.bc_scheme).equalsIgnoreCase(uri.getScheme()) &&
                !Globals.getInstance().getString(R.string.bc_appscheme).equalsIgnoreCase(uri.getScheme()))
            return false;

        DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);
        if (result.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back)))
            handleBack();
        else if (result.host.equals(getString(R.string.host_redirect)))
            startActivity(new Intent().setClass(this, DeepLinkActivity.class).setData(uri));
        return true;
    }

    /**
     * Holds the activity through a WeakReference so the AccountManager registration does not keep
     * it alive; callbacks after it is collected return immediately.
     */
    private static final class WeakAccountListener implements AccountManager.AccountListener {
        private final WeakReference<ShopCartWebViewActivity> activityRef;
        WeakAccountListener(ShopCartWebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAccountChanged(UserInfo newUserInfo) {
            ShopCartWebViewActivity activity = activityRef.get();
            if (activity == null) return;

            boolean sessionDeleted = false;
            // A change from no user to a user sends session-created with the new id, the current
            // token, and the account source as a string or null.
            if (activity.userInfo == null && newUserInfo != null) {
                AccountManager.AccountSource source = AccountManager.getAccountSource();
                YouCamEvent.sendSessionCreated(activity.eventDispatcher, newUserInfo.id, AccountManager.getAccountToken(),
                        (source != null)? source.toString(): null, RegisterEvent.sources);
            }
            else if (activity.userInfo != null && TextUtils.isEmpty(AccountManager.getAccountToken())) {
                YouCamEvent.sendSessionDeleted(activity.eventDispatcher);
                sessionDeleted = true;
            }

            // The country update is sent only when the id actually changed, e.g. "42" to null or
            // null to "42", not null to null.
            if (!TextUtils.equals(activity.accountId, Objects.toString(AccountManager.getUserId(), null))) {
                activity.accountId = Objects.toString(AccountManager.getUserId(), null);
                YouCamEvent.sendCountryUpdated(activity.eventDispatcher, activity.accountId);
            }
            activity.userInfo = sessionDeleted? null: newUserInfo;
        }
    }

    /**
     * The page reports it is ready by navigating to the ymk scheme with the web-ready host, which
     * marks the dispatcher ready.
     */
    private final class WebReadyHandler extends UrlSchemeHandler {
        WebReadyHandler() {
            super("ymk", Globals.getInstance().getString(R.string.host_web_ready));
        }

        @Override
        protected void onMatched(Uri uri) {
            eventDispatcher.markReady();
        }
    }

    private final class CartUpdateHandler extends UrlSchemeHandler {

        CartUpdateHandler() {
            super("ymk", Globals.getInstance().getString(R.string.host_shop_cart));
        }

        @Override
        protected void onMatched(Uri uri) {
            DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);
            // Any action other than "update" or "delete" is ignored.
            switch (result.action) {
                case "update":
                    String cartId = uri.getQueryParameter("id");
                    String countString = uri.getQueryParameter("count");
                    // Without a count parameter nothing is stored; the count is parsed as a
                    // decimal integer.
                    if (countString != null)
                        updateCart(cartId, Integer.parseInt(countString));
                    break;
                case "delete":
                    String deletedCartId = uri.getQueryParameter("id");
                    // For "delete", only the cart id from the id parameter is saved.
                    SkinCareDaily.saveShoppingCartId(deletedCartId);
                    break;
            }
        }

        /**
         * Changes only a cart already saved: overwrites id and quantity, saves it, then notifies
         * the page; with no saved cart neither saving nor the event happens.
         */
        private void updateCart(String newCartId, int newCartCount) {
            BaseQueryShoppingCartResponse cart = SkinCareDaily.loadShoppingCart();
            if (cart != null) {
                cart.cartId = newCartId;
                cart.totalQuantity = newCartCount;
                SkinCareDaily.saveShoppingCart(cart);
                YouCamEvent.sendCartUpdated(eventDispatcher, newCartId, newCartCount);
            }
        }
    }
}
