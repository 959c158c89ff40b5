package com.torletro.beautycircle.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.ShareEvent;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;

import java.io.File;

/**
 * Shows a web page (the "RedirectUrl" extra) with the Beauty Circle top bar. Links of the app's
 * own scheme open the app's screens instead of loading in the page. Subclasses change the setup
 * (applyConfig), take links first (shouldOverrideUrlLoading), and decide what back does.
 */
public class WebViewerActivity extends BaseActivity {

    /** What the page shows around the web content. */
    public static class WebViewerConfig {
        /** The top bar's own buttons (share, refresh) are offered. */
        public boolean featureEnabled = true;
        public boolean showTopBar = true;
        /** The page of the "RedirectUrl" extra loads when the screen starts; off for screens that load their own. */
        public boolean autoLoadUrl = true;
        public boolean showBottomBar = true;
    }

    /** Turns the top bar's own buttons (featureEnabled) on or off. */
    public class TopBarHelper {
        public void setEnabled(boolean enabled) {
            config.featureEnabled = enabled;
        }
    }

    protected WebView webView;
    private View topBarPanel;
    private WebViewerConfig config = new WebViewerConfig();
    protected final TopBarHelper topBarHelper = new TopBarHelper();
    /** The page the viewer shows, and whether it was loaded. */
    protected String redirectUrl;
    protected boolean urlLoaded;
    /** When the screen came to the front (System.currentTimeMillis). */
    protected long resumeTime;

    /** Where web pages keep their cache. */
    public static File getWebViewCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "webview");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout topBar = new FrameLayout(this);
        topBar.setId(R.id.fragment_topbar_panel);
        topBarPanel = topBar;
        root.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView = new WebView(this);
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_topbar_panel, new TopBarFragment())
                    .commitNow();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewerActivity.this.shouldOverrideUrlLoading(view, url);
            }
        });
        if (getIntent().getBooleanExtra("FullScreen", false)) {
            config.showTopBar = false;
        }
        topBarPanel.setVisibility(showsTopBar() ? View.VISIBLE : View.GONE);
        String title = getIntent().getStringExtra("Title");
        if (!TextUtils.isEmpty(title)) {
            setTopBarTitle(title);
        }

        String url = getIntent().getStringExtra("RedirectUrl");
        if (!TextUtils.isEmpty(url) && config.autoLoadUrl) {
            redirectUrl = url;
            initContent(savedInstanceState, true);
        }
    }

    /** Loads the page (redirectUrl) when loadUrl; screens that load their own page pass false. */
    protected void initContent(Bundle savedInstanceState, boolean loadUrl) {
        if (loadUrl && redirectUrl != null) {
            webView.loadUrl(redirectUrl);
            urlLoaded = true;
        }
    }

    /** The page was shared out: reported as a share of the screen's source. */
    protected void trackShare() {
        new ShareEvent(null, sourceType, "share", null, null, null);
    }

    public void applyConfig(WebViewerConfig config) {
        this.config = config;
        if (topBarPanel != null) {
            topBarPanel.setVisibility(showsTopBar() ? View.VISIBLE : View.GONE);
        }
    }

    protected WebViewerConfig getConfig() {
        return config;
    }

    protected boolean showsTopBar() {
        return config.showTopBar;
    }

    /** Lets the page run its scripts and take touches (true) or shows it only (false). */
    @SuppressLint("SetJavaScriptEnabled")
    protected void enableInteraction(boolean enabled) {
        webView.getSettings().setJavaScriptEnabled(enabled);
        webView.setEnabled(enabled);
    }

    /**
     * A link the page is about to open: the app's own links (ybc://) open the app's screens;
     * others load in the page. True when the link was taken here.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if (getString(R.string.bc_scheme_ybc).equals(uri.getScheme())) {
            return Intents.openUri(this, uri);
        }
        return false;
    }

    /** Back goes back in the page's history first. */
    protected boolean isWebNavigable() {
        return false;
    }

    /** The page reloads when the user comes back to it. */
    protected boolean allowsRefresh() {
        return false;
    }

    /** The page closes through handleClose, which subclasses extend. */
    protected boolean isCustomized() {
        return false;
    }

    /** Goes back one page in the web history; false when there is none. */
    protected boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    protected boolean handleClose() {
        return super.handleBackPressed();
    }

    @Override
    protected boolean handleBackPressed() {
        if (isWebNavigable() && goBack()) {
            return true;
        }
        if (isCustomized()) {
            return handleClose();
        }
        return super.handleBackPressed();
    }

    private boolean paused;

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            if (paused && allowsRefresh()) {
                webView.reload();
            }
        }
        paused = false;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
