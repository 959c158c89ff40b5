/*
 * Hosts a shop web page in a WebView inside a fragment and connects it to the app's account, cart
 * and navigation. onCreate reads the URL, a JSON settings object, a source tag and a browser-mode
 * flag from the arguments. onActivityCreated configures the WebView, loads the pending URL, wraps
 * the WebView in a JS event dispatcher and pushes session, account and cart state into the page.
 * Each navigation passes through shouldOverrideUrlLoading, where app URL-scheme handlers and then
 * the host callback can claim it before non-web schemes go to the system. A URL given before the
 * WebView exists waits in pendingUrl until initWebView loads it.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.Models.Item;
import com.torletro.beautycircle.utility.LiveShoppingCart;
import com.torletro.beautycircle.utility.js.JsEventDispatcher;
import com.torletro.beautycircle.utility.js.UrlSchemeHandler;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.torletro.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.analytics.SessionInfo;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import ui.discretescrollview.DiscreteScrollView;
import utility.OverScrollInterceptHelper;

public class YcsShopFragment extends Fragment {
    private WebView webView;
    private WebSettings webSettings;
    private Setting setting;
    private File appCacheDir;
    private BiDirectionSwipeRefreshLayout refreshLayout;
    /**
     * Set in onAttach from the parent fragment, the host context or the no-op fallback, and set to
     * null in onDetach, so every use checks for null.
     */
    ShopCallback callback;
    /**
     * Becomes true in onPageFinished and is not reset in this class; reloadHome uses it to tell
     * whether the first page ever finished loading.
     */
    private boolean preLoadSuccess;
    /**
     * When true, loadUrlOrSendEvent also adds initial_source and initial_id form fields from the
     * session info to the URL.
     */
    private boolean browserMode;
    /**
     * Sent as the utm_source field on every URL that passes through loadUrlOrSendEvent.
     */
    private String urlSource;
    /**
     * Once true, loadUrlOrSendEvent can send a URL-changed event instead of navigating, and
     * reload() calls webView.reload instead of loading pendingUrl.
     */
    private boolean urlLoaded = false;

    /**
     * Created in onActivityCreated around the configured WebView; stays null before that, so the
     * public event methods check it first.
     */
    private JsEventDispatcher jsEvents;
    private FragmentAccountListener accountListener;
    private UserInfo userInfo;
    private String accountId;
    /**
     * Starts as an already disposed Disposable so the dispose() calls in onActivityCreated and
     * onDestroy work before any subscription exists.
     */
    private Disposable subscription = Disposables.disposed();
    /**
     * Shared by the cart URL handler, which writes page cart changes into it, and by the cart
     * subscription and snapshot in onActivityCreated, which send cart updates back to the page.
     */
    LiveShoppingCart eventSource = new LiveShoppingCart();

    /**
     * Implemented by the parent fragment or hosting activity to react to refresh, page loads,
     * errors, and URLs that no built-in handler claimed.
     */
    public interface ShopCallback {
        void refresh();
        void onPageLoaded(String url);
        boolean handleUrl(Uri uri);
        void onReceivedError(int errorCode, String description, String failingUrl);
    }

    /**
     * Fallback when no host implements ShopCallback; handleUrl returns false so navigation falls
     * through to the scheme check in shouldOverrideUrlLoading.
     */
    private final ShopCallback noOpCallback = new ShopCallback() {
        public void refresh() {}
        public void onPageLoaded(String url) {}
        public boolean handleUrl(Uri uri) {return false;}
        public void onReceivedError(int errorCode, String description, String failingUrl) {}
    };

    /**
     * LOAD_CACHE_ELSE_NETWORK is turned into LOAD_DEFAULT while the network is available, so
     * cache-first loading applies only offline. For example, that setting with the network up is
     * applied as LOAD_DEFAULT, and with the network down it stays cache-first. Does nothing until
     * initWebView has set webSettings.
     */
    private void updateCacheMode(int mode) {
        if (webSettings != null) {
            if (mode == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                if (NetworkErrorUtils.isNetworkAvailable()) {
                    mode = WebSettings.LOAD_DEFAULT;
                }
            }
            Log.d("WebView updateCacheMode:"+mode);
            webSettings.setCacheMode(mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ycs_fragment_shop, container, false);
    }

    /**
     * Nulls the field after destroying it, so the many null checks in this class skip work once
     * the view is gone.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Needs setting from onCreate and the inflated view; it ends by loading pendingUrl, so the URL
     * from the arguments is loaded only here.
     */
    private void initWebView() {
        //clear previous webView
        if (webView != null) {
            webView.destroy();
        }

        if (getView() == null) {
            return;
        }

        webView = getView().findViewById(R.id.web_view);

        if (webView != null) {
            Log.d("WebView Setting JavaScript: "+setting.supportJavaScript);
            Log.d("WebView Setting FitScreen: "+setting.supportFitScreen);
            Log.d("WebView Setting Zoom: "+setting.supportZoom);
            Log.d("WebView Setting PullToRefresh: "+setting.supportPullToRefresh);
            Log.d("WebView Setting Cache Mode: "+setting.supportCacheMode);

            webSettings = webView.getSettings();

            // Chrome Developer Tool
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PfCommon.isDebuggable()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // All navigation and page events go through webClient, which is where URL scheme
            // handling happens.
            webView.setWebViewClient(webClient);

            if (setting.supportJavaScript) {
                webSettings.setJavaScriptEnabled(true);
                // The bridge is exposed to page scripts under the name "_WebView" only when
                // JavaScript is enabled.
                webView.addJavascriptInterface(new VideoEndBridge(), "_WebView");
            }

            if (setting.supportFitScreen) {
                webSettings.setUseWideViewPort(true);
            }

            webSettings.setLoadWithOverviewMode(true);
            if (setting.supportZoom) {
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // allow mixed content in compatibility mode, since HTTPS sites may refer to HTTP resources.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webSettings.setAllowUniversalAccessFromFileURLs(false);

            // The user agent gets a suffix with the app version name and a unique device id; its
            // format depends on the app flavor.
            String originalUA = webSettings.getUserAgentString();
            String newUA;
            if (PackageUtils.isYbcAppFlavor()) {
                newUA = originalUA + " (xxxxxxxxxxxxxx "+BcLib.getAppVersionName()+" "+UMAUniqueID.getId(PfCommon.getContext())+")";
            } else {
                newUA = originalUA + " (com.xxxxxxxxxxxxxx."+PackageUtils.getAppFlavor().toLowerCase(Locale.US)+" "+BcLib.getAppVersionName()+" "+UMAUniqueID.getId(PfCommon.getContext())+")";
            }
            webSettings.setUserAgentString(newUA);

            webSettings.setDefaultTextEncodingName("utf-8");

            webSettings.setAppCacheEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            // Web database files go to a private app directory named "database".
            String databasePath = PfCommon.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(databasePath);

            // If the cache directory can't be created, the app cache path is left unset.
            appCacheDir = getWebViewCacheDir(PfCommon.getContext());
            if (appCacheDir != null) {
                webSettings.setAppCachePath(appCacheDir.getPath());
            }
            // Text zoom is fixed at 100 percent.
            webSettings.setTextZoom(100);

            updateCacheMode(setting.supportCacheMode);

            // Cookie setup errors are only logged, so a failure there doesn't stop the page from
            // loading.
            CookieSyncManager.createInstance(getActivity());
            try {
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().acceptCookie();
            } catch (Exception e) {
                Log.w(YcsShopFragment.class.getSimpleName(), e.toString());
            }
            CookieSyncManager.getInstance().startSync();

            // With the default empty pendingUrl, loadUrl shows a toast and loads nothing.
            loadUrl(pendingUrl);
        }
    }

    /**
     * Returns a directory under the app cache dir, creating it if needed; returns null when the
     * context is null or the directory can't be created.
     */
    private File getWebViewCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        String dirName = "org.chromium.android_webview";
        File file = new File(context.getCacheDir(), dirName);
        boolean success = file.exists() || file.mkdirs();
        return success ? file : null;
    }

    /**
     * Reads the fragment's setting field; when pull-to-refresh is off the layout is disabled, so
     * the pull gesture does nothing.
     */
    private void setupRefreshLayout(Setting setting) {
        if (getView() == null) {
            return;
        }
        refreshLayout = getView().findViewById(R.id.bc_pull_to_refresh_layout);
        if (refreshLayout != null) {
            if (this.setting.supportPullToRefresh) {
                refreshLayout.setColorSchemeResources(R.color.bc_color_main_style,
                        R.color.bc_color_main_style,
                        R.color.bc_color_main_style,
                        R.color.bc_color_main_style);

                refreshLayout.setOnRefreshListener(refreshListener);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: initWebView must run before the dispatcher is created, since the
        // dispatcher is built around the webView field.
        super.onActivityCreated(savedInstanceState);
        initWebView();
        setupRefreshLayout(setting);
        jsEvents = new JsEventDispatcher(webView);
        AccountManager.AccountSource source = AccountManager.getAccountSource();
        // The page first gets a session-created event with user id, token, account source (null
        // when there is none) and registration sources.
        YouCamEvent.sendSessionCreated(jsEvents, AccountManager.getUserId(), AccountManager.getAccountToken(), source != null? source.toString() : null, RegisterEvent.sources);
        userInfo = AccountManager.getUserInfo();
        // The account id is kept as a string or null so the account listener can detect a change
        // by string comparison.
        accountId = java.util.Objects.toString(AccountManager.getUserId(), null);
        YouCamEvent.sendAccountIdEvent(jsEvents, accountId);
        // Drops a listener from an earlier onActivityCreated so the account manager never holds
        // two listeners for this fragment.
        if (accountListener != null) {
            AccountManager.removeAccountListener(accountListener);
        }
        accountListener = new FragmentAccountListener(this);
        AccountManager.addAccountListener(accountListener);
        // send initial item
        Item item = eventSource.getCartSnapshot();
        // The current cart snapshot is sent before subscribing, so the page starts with the cart
        // state as it is now.
        if (item != null) {
            YouCamEvent.sendCartUpdated(jsEvents, item.getName(), item.getId());
        }
        // Disposes any earlier cart subscription so updates are not delivered twice.
        subscription.dispose();
        subscription = eventSource.observeCart().subscribe(new Consumer<Item>() {
            @Override
            public void accept(Item item) {
                // Items with an empty name are not sent to the page.
                if (!TextUtils.isEmpty(item.getName())) {
                    YouCamEvent.sendCartUpdated(jsEvents, item.getName(), item.getId());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("YcsShopFragment", " Error ", throwable);
            }
        });
    }

    public void loadUrl(final String url) {
        // Always navigates, even when a page is already loaded.
        loadUrlOrSendEvent(url, false);
    }

    public void loadUrlOrSendEvent(String url, boolean sendEventIfLoaded) {
        if (TextUtils.isEmpty(url)) {
            Toasts.showText("[YcsShopFragment] Url is empty");
            return;
        }
        // The undecorated URL is what gets stored as pending, so it is decorated only once, when
        // initWebView passes it back through here.
        final String rawUrl = url;
        url = appendUtmSource(url);
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url ;
        }

        final boolean isBrowserMethod = browserMode;
        if (isBrowserMethod) {
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.addFormField("initial_source", SessionInfo.getInitialSource());
            httpRequest.addFormField("initial_id", SessionInfo.getInitialId());
            url = httpRequest.buildUrl();
        }

        if (webView != null) {
            Log.d("WebView Load Url:"+url);
            webView.stopLoading();

            // In this branch the page handles the new URL itself through the event; the WebView
            // does not navigate.
            if (urlLoaded && sendEventIfLoaded) {
                JsEventDispatcher jsEvents = this.jsEvents;
                if (jsEvents != null) {
                    YouCamEvent.sendUrlChanged(jsEvents, url);
                }
            } else {
                webView.loadUrl(url);
            }
            // Set even when only an event was sent, so the next call with sendEventIfLoaded also
            // sends an event.
            urlLoaded = true;
        } else {
            // Stored until initWebView runs; a later call replaces an earlier pending URL.
            pendingUrl = rawUrl;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Tells the page it was hidden; hosts call this on their own, separately from onPause.
     */
    public void pauseJsEvents() {
        JsEventDispatcher jsEvents = this.jsEvents;
        if (jsEvents != null) {
            YouCamEvent.sendViewHided(jsEvents);
        }
    }

    /**
     * Tells the page it is visible again; this pairs with pauseJsEvents.
     */
    public void resumeJsEvents() {
        JsEventDispatcher jsEvents = this.jsEvents;
        if (jsEvents != null) {
            YouCamEvent.sendViewShowed(jsEvents);
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            // The WebView resumes before the fragment's own resume.
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The WebView belongs to the view hierarchy, so it is destroyed with the view rather than
        // in onDestroy.
        destroyWebView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the cart subscription, the dispatcher and the account listener, which
        // onActivityCreated set up.
        subscription.dispose();
        JsEventDispatcher jsEvents = this.jsEvents;
        if (jsEvents != null) {
            jsEvents.dispose();
        }
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachCallback(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults apply unless the arguments carry a non-empty settings JSON, which replaces the
        // whole Setting object.
        setting = new Setting();
        if (getArguments() != null) {
            // Becomes the URL that initWebView loads once the view exists.
            pendingUrl = getArguments().getString("YcsShopFragment_PARAM_WEB_URL");
            String jsonSetting = getArguments().getString("YcsShopFragment_WEB_SETTING");
            urlSource = getArguments().getString("YcsShopFragment_WEB_URL_SOURCE");
            browserMode = getArguments().getBoolean("YcsShopFragment_WEB_BROWSER_MODE");
            if (!TextUtils.isEmpty(jsonSetting)) {
                setting = Model.fromJson(Setting.class, jsonSetting);
            }
        }
    }

    // the parent fragment or the host context receives the callbacks when it implements them
    private void attachCallback(Context context) {
        // A parent fragment that implements ShopCallback takes priority over the host context.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof ShopCallback) {
            callback = (ShopCallback) parentFragment;
        } else if (context instanceof ShopCallback) {
            callback = (ShopCallback) context;
        } else {
            callback = noOpCallback;
        }
    }

    private void detachCallback() {
        // After detach the callback is null, so later WebView events skip the host calls.
        callback = null;
    }

    /**
     * Parsed from the settings JSON; by default JavaScript and wide viewport are on, zoom and
     * pull-to-refresh are off, and the cache mode is LOAD_DEFAULT.
     */
    public static class Setting extends Model {
        public boolean supportJavaScript = true;
        public boolean supportFitScreen = true;
        public boolean supportZoom;
        public boolean supportPullToRefresh;
        public int supportCacheMode = WebSettings.LOAD_DEFAULT;
    }

    private final WebViewClient webClient = new ShopWebViewClient() {
        //Override this to modify links.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading, so no navigation happens while the
            // fragment is not added and resumed, or while it is being removed.
            if (!isAdded() || isRemoving() || !isResumed()) {
                return true;
            }
            Log.d("WebView shouldOverrideUrlLoading:"+(url != null ? url : "null"));

            Uri uri;
            try {
                // A null url makes Uri.parse throw; the request is then consumed and nothing
                // loads.
                uri = Uri.parse(url);
            } catch (NullPointerException e) {
                //NullPointerException: uri == null
                return true;
            }
            String scheme = uri.getScheme();

            // check the app's own URL schemes first
            boolean isHandled = false;
            // Handlers are built fresh for each request from the URL's scheme and tried in order;
            // the first one that claims the URI stops the loop.
            Iterable<UrlSchemeHandler> handlers = ImmutableList.of(
                    new WebReadyHandler(scheme),
                    new CartEventHandler(scheme, eventSource));
            for (UrlSchemeHandler h : handlers) {
                isHandled = h.handle(uri);
                if (isHandled) {
                    break;
                }
            }
            // then let the callback handle it
            isHandled = !isHandled && callback != null
                    ? callback.handleUrl(uri) : isHandled;
            if (isHandled) {
                return true;
            } else if (scheme == null
                    || TextUtils.isEmpty(scheme)
                    || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return HangupFilters.forActivity(getActivity()).pass() && Intents.openUri(getActivity(), uri);
            } else {
                return false;
            }
        }
    };

    /**
     * A WebView that passes every touch and over-scroll to a helper set for horizontal over-scroll
     * inside a DiscreteScrollView parent, with a 180 dp threshold; both overrides still return the
     * default WebView result.
     */
    public static final class RecyclerViewFitWebView extends WebView {
        private final OverScrollInterceptHelper overScrollHelper = OverScrollInterceptHelper.create(this)
                .setParentType(DiscreteScrollView.class)
                .setDirection(OverScrollInterceptHelper.To.HORIZONTAL)
                .setThreshold(DisplayUtils.dpToPx(180))
                .build();

        public RecyclerViewFitWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RecyclerViewFitWebView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            overScrollHelper.onTouchEvent(event);
            return super.onTouchEvent(event);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            overScrollHelper.onScrolled(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    public class ShopWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are only logged and passed to the host; nothing is retried here.
            Log.d("WebView onReceivedError:"+errorCode+" ,description:"+description);
            if (callback != null) {
                callback.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            // Ignored once the WebView is destroyed; otherwise the first finished page sets
            // preLoadSuccess, which reloadHome reads.
            if (webView != null) {
                Log.d("WebView onPageFinished:"+url+" history:"+getHistorySize()+", canGoBack:"+webView.canGoBack());
                preLoadSuccess = true;
                if (callback != null) {
                    callback.onPageLoaded(url);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (webView != null) {
                Log.d("WebView onPageStarted:"+url+" history:"+getHistorySize()+", canGoBack:"+webView.canGoBack());
                // The cache mode is worked out again at each page start, so it follows the network
                // state at that moment.
                updateCacheMode(setting.supportCacheMode);
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Hands the refresh to the host and stops the spinner right away, so the indicator does not
     * wait for a reload.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (callback != null) {
                callback.refresh();
            }

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Empty until onCreate reads the argument URL or loadUrlOrSendEvent runs before the WebView
     * exists.
     */
    private String pendingUrl = "";

    public void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    /**
     * Does nothing while offline. Before any URL has been loaded it loads pendingUrl directly
     * instead of reloading, then marks the URL as loaded.
     */
    public void reload() {
        if (NetworkErrorUtils.isNetworkAvailable()) {
            if (webView != null) {
                Log.d("WebView reload");
                if (urlLoaded) {
                    webView.reload();
                } else {
                    webView.stopLoading();
                    webView.loadUrl(pendingUrl);
                    urlLoaded = true;
                }
            }
        }
    }

    /**
     * Returns false when there is no history to go back to, so the host can run its own back
     * handling.
     */
    public boolean goBack() {
        if (canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    /**
     * Clears history and loads the URL when the WebView has more than one history entry or no page
     * has finished loading yet. For example, history 3 reloads; history 1 with preLoadSuccess true
     * does nothing; history 0 with preLoadSuccess false reloads.
     */
    public void reloadHome(String url) {
        if (webView != null) {
            int history = getHistorySize();
            boolean reloadHome;
            if (history > 1) { //canGoBack
                reloadHome = true;
            } else {
                if (!preLoadSuccess) {
                    reloadHome = true;
                } else {
                    reloadHome = false;
                }
            }
            Log.d("WebView history:"+history+", canGoBack"+webView.canGoBack()+", PreLoadSuccess:"+preLoadSuccess+", ReloadHome:"+reloadHome);
            if (reloadHome) {
                webView.clearHistory();
                loadUrl(url);
            }
        }
    }

    /**
     * Returns 0 when the WebView or its back-forward list is missing.
     */
    private int getHistorySize() {
        if (webView != null) {
            WebBackForwardList history = webView.copyBackForwardList();
            if (history != null) {
                return history.getSize();
            }
        }
        return 0;
    }

    private String appendUtmSource(String url) {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addFormField("utm_source", urlSource);
        return httpRequest.buildUrl();
    }

    /**
     * Holds the fragment weakly so the account manager's listener list does not keep it alive;
     * after collection, events are ignored.
     */
    private static final class FragmentAccountListener implements  AccountManager.AccountListener {
        private final WeakReference<YcsShopFragment> fragmentRef;

        public FragmentAccountListener(YcsShopFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onAccountChanged(UserInfo userInfo) {
            YcsShopFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            boolean explicitLogout = false;
            // A login is when the stored user info was null and the new one is not; a logout is
            // when there was a user but the token is now empty.
            if (fragment.userInfo == null && userInfo != null) {
                AccountManager.AccountSource source = AccountManager.getAccountSource();
                YouCamEvent.sendSessionCreated(fragment.jsEvents, userInfo.id,  AccountManager.getAccountToken(), source != null? source.toString() : null, RegisterEvent.sources);
            } else if (fragment.userInfo != null && TextUtils.isEmpty(AccountManager.getAccountToken())) {
                explicitLogout = true;
                YouCamEvent.sendSessionDeleted(fragment.jsEvents);
            }

            // An account-id event is sent only when the id string changes, with null compared as
            // null.
            if (!TextUtils.equals(fragment.accountId, java.util.Objects.toString(AccountManager.getUserId(), null))) {
                fragment.accountId = java.util.Objects.toString(AccountManager.getUserId(), null);
                YouCamEvent.sendAccountIdEvent(fragment.jsEvents, fragment.accountId);
            }

            // After a logout the stored user is cleared, so the next login is seen as a new
            // session.
            fragment.userInfo = explicitLogout ? null : userInfo;
        }
    }

    /**
     * Claims the web-ready host under the URL's scheme and marks the dispatcher ready.
     */
    final class WebReadyHandler extends UrlSchemeHandler {
        WebReadyHandler(String scheme) {
            super(scheme, PfCommon.getContext().getString(R.string.host_web_ready));
        }

        @Override
        protected void onMatched(Uri uri) {
            jsEvents.markReady();
        }
    }

    /**
     * Page scripts call JavaScript interface methods on a background thread, so any work here has
     * to be posted to the main looper.
     */
    private class VideoEndBridge {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void notifyVideoEnd() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // no action on video end
                }
            });
        }
    }

    /**
     * Claims the cart host and applies "update" and "delete" actions to the shared cart; other
     * actions are ignored.
     */
    public static final class CartEventHandler extends UrlSchemeHandler {
        private final LiveShoppingCart cart;

        public CartEventHandler(String scheme, LiveShoppingCart cart) {
            super(scheme, PfCommon.getContext().getString(R.string.host_shop_cart));
            this.cart = cart;
        }

        @Override
        protected void onMatched(Uri uri) {
            DeepLinkParser.DeepLinkResult parser = DeepLinkParser.parse(uri);
            switch (parser.action) {
                case "update":
                    String updateId = uri.getQueryParameter("id");
                    String updateCount = uri.getQueryParameter("count");
                    // An update without a count does nothing; the count must parse as an int.
                    if (updateCount != null) {
                        cart.saveCart(updateId, Integer.parseInt(updateCount));
                    }

                    break;

                case "delete":
                    String deleteId = uri.getQueryParameter("id");
                    cart.clearCart(deleteId);
                    break;
            }
        }
    }
}
