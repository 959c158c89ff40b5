/*
 * Hosts a WebView set up from a JSON Setting model passed in the fragment arguments. onCreate also
 * reads the page URL, a utm source value and a browser-mode flag from those arguments. In
 * onActivityCreated, setupWebView finds the WebView in the inflated layout and applies settings,
 * cookies, cache paths and the JavaScript bridge, then loads the stored URL. The refresh layout is
 * set up next and the JsEventDispatcher last. loadUrl adds query fields and a default scheme, and
 * after the first load it turns link-driven changes into a page event instead of a reload.
 * onDestroyView stops and destroys the WebView.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.utility.js.JsEventDispatcher;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.model.Model;
import com.renvivel.analytics.SessionInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class WebViewFragment extends Fragment {
    /**
     * Defaults used when no setting JSON is passed: JavaScript and wide viewport on, zoom and
     * pull-to-refresh off, cache mode LOAD_DEFAULT.
     */
    public static class Setting extends Model {
        boolean javaScriptEnabled = true;
        boolean wideViewPort = true;
        boolean zoomControls;
        boolean pullToRefresh;
        int cacheMode = WebSettings.LOAD_DEFAULT;
    }

    public interface JsBridge {
        String getName();

        @JavascriptInterface
        void action(String name, String param);
    }

    /**
     * Registered as "control" and ignores every action.
     */
    public static class DefaultJsBridge implements JsBridge {
        @Override
        public String getName() {
            return "control";
        }

        @Override
        @JavascriptInterface
        public void action(String name, String param) {
        }
    }

    /**
     * Told when the page has finished loading (by the subclasses that watch it).
     */
    public interface PageLoadCallback {
        void onPageLoaded();
    }

    /**
     * Starts empty. onCreate fills it from the arguments, and loadUrl stores the raw URL here when
     * no WebView exists yet.
     */
    protected String url = "";
    protected WebView webView;
    private String urlSource;
    private boolean browserMode;
    /**
     * Becomes true after the first loadUrl that reaches a WebView. Being private and never reset,
     * it sends every later link load down the event path.
     */
    private boolean urlLoaded = false;
    protected JsEventDispatcher jsEventDispatcher;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    protected boolean resumed;
    private WebSettings settings;
    private Setting setting;
    protected PageLoadCallback pageLoadCallback;

    /**
     * Static, so all instances share it; getWebViewCacheDir fills it lazily. It is set back to
     * null when the directory cannot be made, so the next call tries again.
     */
    private static File webViewCacheDir;

    private final WebViewClient webViewClient = new WebViewClient();

    /**
     * Turns the spinner off at once; a pull does not reload the page.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Only inflates the layout. The WebView inside it is configured later in onActivityCreated,
     * once getView() returns this root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_fragment_layout, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A default Setting is made first, so setupWebView can read it even when there are no
        // arguments or the setting string is empty.
        setting = new Setting();
        if (getArguments() != null) {
            url = getArguments().getString("WebViewFragment_PARAM_WEB_URL");
            final String settingStr = getArguments().getString("WebViewFragment_WEB_SETTING");
            urlSource = getArguments().getString("WebViewFragment_WEB_URL_SOURCE");
            browserMode = getArguments().getBoolean("WebViewFragment_WEB_BROWSER_MODE");
            if (!TextUtils.isEmpty(settingStr)) {
                setting = Model.fromJson(Setting.class, settingStr);
            }
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupWebView needs the view from onCreateView. The dispatcher is built after it so that
        // it wraps the WebView found there.
        setupWebView();
        setupRefreshLayout();

        jsEventDispatcher = new JsEventDispatcher(webView);
    }

    private void setupWebView() {
        // Destroys a WebView left over from an earlier call before looking up the new one.
        if (webView != null) {
            webView.destroy();
        }
        // Without a view, nothing is configured and the stored URL stays unloaded.
        if (getView() == null) {
            return;
        }
        //noinspection deprecation
        webView = (WebView) getView().findViewById(R.id.web_view);
        if (webView != null) {
            settings = webView.getSettings();
            // Remote content debugging is a process-wide static switch, turned on only for
            // debuggable builds on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PfCommon.isDebuggable()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            addClient(webView);
            if (setting.javaScriptEnabled) {
                settings.setJavaScriptEnabled(true);
                addJsInterface(webView);
            }
            if (setting.wideViewPort) {
                settings.setUseWideViewPort(true);
            }
            settings.setLoadWithOverviewMode(true);
            if (setting.zoomControls) {
                settings.setBuiltInZoomControls(true);
                settings.setSupportZoom(true);
            }

            // Enable mix content for Android 5.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // File-URL pages may not read other files or cross-origin content, while
            // setAllowFileAccess below still lets the WebView open file URLs.
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);

            // Add app info to user agent header
            String userAgent = settings.getUserAgentString();
            // Adds a parenthesised suffix to the user agent: package name, version name and the
            // UMAUniqueID value, separated by spaces.
            userAgent += " (" + PfCommon.getContext().getPackageName();
            userAgent += " " + Globals.getVersionName();
            userAgent += " " + UMAUniqueID.getId(PfCommon.getContext()) + ")";
            settings.setUserAgentString(userAgent);

            settings.setDefaultTextEncodingName("utf-8");

            settings.setAppCacheEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // DOM storage and web databases go in the app-private "database" directory.
            String databasePath = PfCommon.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            settings.setDatabasePath(databasePath);
            webViewCacheDir = getWebViewCacheDir(PfCommon.getContext());
            // The directory can be null if it could not be created; the app cache path is then
            // left unset.
            if (webViewCacheDir != null) {
                settings.setAppCachePath(webViewCacheDir.getPath());
            }
            setCacheMode(setting.cacheMode);

            // CookieSyncManager must exist before getInstance is used at startSync. Cookie manager
            // failures are only logged, so setup still reaches loadUrl.
            CookieSyncManager.createInstance(getActivity());
            try {
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().acceptCookie();
            } catch (Exception e) {
                Log.w("WebViewFragment", e.toString());
            }
            CookieSyncManager.getInstance().startSync();

            // Loads the URL from the arguments, or one stored by a loadUrl call made before the
            // WebView existed.
            loadUrl(url);
        }
    }

    /**
     * Always a full page load, since isFromLink is false.
     */
    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    /**
     * Builds the final URL in order: the utm_source query field, a default scheme, then in browser
     * mode the initial_source and initial_id fields. Example: once a page has loaded, a call with
     * isFromLink true sends YouCamEvent.sendUrlChanged and the WebView keeps its page. With
     * isFromLink false, the same URL is loaded fresh.
     */
    public void loadUrl(String url, boolean isFromLink) {
        if (!TextUtils.isEmpty(url)) {
            String resultUrl = appendUtmSource(url);
            Uri uri = Uri.parse(resultUrl);
            // Uri.parse finds no scheme when the input starts with a bare host name, so http is
            // prefixed. This check runs after utm_source is appended.
            if (uri.getScheme() == null) {
                // Add a default scheme
                resultUrl = "http://" + resultUrl;
            }
            if (browserMode) {
                HttpRequest request = new HttpRequest(resultUrl);
                request.addFormField("initial_source", SessionInfo.getInitialSource());
                request.addFormField("initial_id", SessionInfo.getInitialId());
                resultUrl = request.buildUrl();
            }
            if (webView != null) {
                Log.d("WebView Load Url:" + resultUrl);
                // Runs on both branches, so an unfinished load ends even when only an event is
                // sent.
                webView.stopLoading();
                if (urlLoaded && isFromLink) {
                    if (jsEventDispatcher != null) {
                        YouCamEvent.sendUrlChanged(jsEventDispatcher, resultUrl);
                    }
                } else {
                    webView.loadUrl(resultUrl);
                }
                // Set on the event branch too, even when jsEventDispatcher is null and nothing is
                // sent.
                urlLoaded = true;
            } else {
                // With no WebView yet, the URL is kept as given in url for setupWebView to load.
                this.url = url;
            }
        } else {
            // An empty or null URL only shows a debug toast and leaves the stored url unchanged.
            Toasts.showDebug("[DiscoverFragment] Url is empty");
        }
    }

    private String appendUtmSource(String url) {
        HttpRequest request = new HttpRequest(url);
        request.addFormField("utm_source", urlSource);
        return request.buildUrl();
    }

    @Nullable
    public static File getWebViewCacheDir(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        if (webViewCacheDir == null) {
            webViewCacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
        }

        if (!webViewCacheDir.exists()) {
            if (!webViewCacheDir.mkdirs()) {
                webViewCacheDir = null;
            }
        }
        return webViewCacheDir;
    }

    @Override
    public void onDestroyView() {
        // Released before the view hierarchy goes, so a later onActivityCreated starts from a null
        // field and builds a fresh WebView.
        releaseWebView();
        super.onDestroyView();
    }

    private void releaseWebView() {
        if (webView != null) {
            // Stops any load before destroy. The field is nulled in every case, so onResume and
            // loadUrl skip a destroyed view.
            webView.stopLoading();
            webView.destroy();
        }
        webView = null;
    }

    private void setCacheMode(int mode) {
        if (settings != null) {
            // Cache-first mode is kept only when offline. With a network it becomes LOAD_DEFAULT,
            // so the page is fetched online but read from cache offline. Other modes pass through
            // unchanged, and the call does nothing without settings.
            if (mode == WebSettings.LOAD_CACHE_ELSE_NETWORK && NetworkErrorUtils.isNetworkAvailable()) {
                mode = WebSettings.LOAD_DEFAULT;
            }
            Log.d("WebView updateCacheMode:" + mode);
            settings.setCacheMode(mode);
        }
    }

    /**
     * Called only when the setting enables JavaScript.
     */
    protected void addJsInterface(WebView webView) {
        JsBridge bridge = createJsBridge(webView);
        webView.addJavascriptInterface(bridge, bridge.getName());
    }

    public void setPageLoadCallback(PageLoadCallback pageLoadCallback) {
        this.pageLoadCallback = pageLoadCallback;
    }

    /**
     * Override to expose a different bridge; it is called once for each setupWebView pass that has
     * JavaScript enabled.
     */
    protected JsBridge createJsBridge(WebView webView) {
        return new DefaultJsBridge();
    }

    /**
     * Override to use another client. The plain WebViewClient keeps link navigation inside this
     * WebView.
     */
    protected void addClient(WebView webView) {
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Exceptions from building the script or from dispatching it are logged and swallowed. This
     * includes a null jsEventDispatcher before onActivityCreated.
     */
    protected void executeJsEvent(Callable<JsEventDispatcher.ScriptSource> callable) {
        try {
            jsEventDispatcher.dispatch(callable.call());
        } catch (Exception e) {
            Log.e("WebViewFragment", "executeJSEvent exception", e);
        }
    }

    /**
     * Pull-to-refresh is enabled, with the theme color in all four scheme slots, only when the
     * setting asks for it. Otherwise the layout is disabled and a pull does nothing.
     */
    private void setupRefreshLayout() {
        if (getView() != null) {
            refreshLayout = (BiDirectionSwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh_layout);
            if (refreshLayout != null) {
                if (setting.pullToRefresh) {
                    refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style,
                            R.color.bc_color_main_style, R.color.bc_color_main_style);
                    refreshLayout.setOnRefreshListener(refreshListener);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        }
    }
}
