package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pf.common.utility.Log;
import com.torletro.beautycircle.utility.js.JsEventDispatcher;

import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.PfWebView;

/**
 * Shows one web page: RedirectUrl, under the title Title (no bar with HideTopBar). Back goes back
 * in the page's history first. Subclasses hook the page's life (onWebViewCreated, onPageFinished,
 * shouldOverrideUrlLoading) and talk to it with executeScript.
 */
public class WebViewerExActivity extends BaseFragmentActivity {
    protected WebView webView;
    /** The page that was asked for (RedirectUrl); empty when none was. */
    protected String pageUrl = "";
    /** Runs scripts in the page once it has loaded. */
    protected JsEventDispatcher eventDispatcher;
    private ProgressDialog progressDialog;
    private DialogInterface.OnCancelListener progressCancelListener;
    private View errorView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer_ex);
        String url = getIntent().getStringExtra("RedirectUrl");
        pageUrl = url == null ? "" : url;

        TextView title = findViewById(R.id.web_viewer_title);
        title.setText(getIntent().getStringExtra("Title"));
        title.setVisibility(getIntent().getBooleanExtra("HideTopBar", false) ? View.GONE : View.VISIBLE);
        errorView = findViewById(R.id.web_viewer_error);

        webView = new PfWebView(this);
        eventDispatcher = new JsEventDispatcher(webView);
        webView.setWebViewClient(new Client());
        ((ViewGroup) findViewById(R.id.web_viewer_container)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onWebViewCreated(webView);
        if (!TextUtils.isEmpty(pageUrl)) {
            loadUrl(pageUrl);
        }
    }

    /** The page runs scripts: the subclasses talk to it through them. */
    @SuppressLint("SetJavaScriptEnabled")
    protected void onWebViewCreated(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /** True while the page is the consultation's expired page: back then leaves the app. */
    protected boolean isExpired() {
        return false;
    }

    @Override
    public void handleBackPress() {
        handleBack();
    }

    /** Back in the page's history, else out of the viewer (out of the app when expired). */
    protected boolean handleBack() {
        hideProgressDialog();
        if (!isExpired() && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (isExpired()) {
            Globals.finishAllActivity();
        }
        finish();
        return true;
    }

    /** The script the callable makes runs in the page once the page has loaded. */
    protected void executeScript(Callable<JsEventDispatcher.ScriptSource> script) {
        try {
            eventDispatcher.dispatch(script.call());
        } catch (Exception e) {
            Log.e("WebViewerExActivity", "executeScript", e);
        }
    }

    public void setProgressCancelListener(DialogInterface.OnCancelListener listener) {
        progressCancelListener = listener;
    }

    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.web_viewer_loading));
            progressDialog.setOnCancelListener(dialog -> {
                if (progressCancelListener != null) {
                    progressCancelListener.onCancel(dialog);
                }
            });
        }
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** The error text instead of the page (or the page again). */
    protected void showErrorView(boolean show) {
        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (webView != null) {
            webView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void onPageStarted(WebView view, String url) {
        showErrorView(false);
        showProgressDialog();
    }

    public void onPageFinished(WebView view, String url) {
        hideProgressDialog();
        eventDispatcher.markReady();
    }

    /** A load failed with the WebViewClient error code (ERROR_HOST_LOOKUP, ...). */
    public void showNetworkFailMessage(int errorCode) {
        hideProgressDialog();
        showErrorView(true);
    }

    /** True when the viewer handled the link itself; else the page loads it. */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        if (eventDispatcher != null) {
            eventDispatcher.dispose();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private final class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebViewerExActivity.this.onPageStarted(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebViewerExActivity.this.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return WebViewerExActivity.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                showNetworkFailMessage(error.getErrorCode());
            }
        }
    }
}
