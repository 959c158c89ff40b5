/*
 * Shows a full-screen dialog holding a WebView that loads the URL given to newInstance. The
 * WebView is created in code and placed inside a SwipeRefreshLayout, and pulling down reloads the
 * page. If the WebView cannot be created, a toast is shown and onActivityCreated dismisses the
 * dialog. Links whose host is handled by handleUrl are caught by webViewClient before the WebView
 * loads them. onDestroyView detaches and destroys the WebView.
 */
package daltarex.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import daltarex.R;

import w.PfWebView;

public class WebDialogFragment extends DialogFragment {

    WebView webView;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Reloads the page and clears the refresh indicator at once, so the indicator does not wait
     * for the page to finish loading.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (webView != null) {
                webView.reload();
            }

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * The URL is kept in the arguments Bundle under "url", which the fragment framework keeps when
     * it recreates the fragment. onCreateView reads it back with the same key.
     */
    public static WebDialogFragment newInstance(String url) {
        WebDialogFragment result = new WebDialogFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        result.setArguments(args);

        return result;
    }

    /**
     * Fragments must have a public no-argument constructor so the framework can recreate them.
     */
    public WebDialogFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.daltarex_fullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.daltarex_web_view_dialog, container, false);

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.bc_pull_to_refresh_layout);

        // If the WebView cannot be built, the error is logged and webView stays null, so the
        // finally block shows the toast. If construction succeeds but addView throws, webView is
        // not null and no toast appears.
        try {
            webView = new PfWebView(root.getContext());

            swipeRefresh.addView(webView);
        } catch (Exception e) {
            Log.wtf("QuizDialog", e);
        } finally {
            if (webView == null) {
                Toasts.showResource(R.string.lviecore_webview_not_install);
            }
        }

        // Without a WebView the empty layout is returned, and onActivityCreated then closes the
        // dialog.
        if(webView == null) {
            return root;
        }
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new WebChromeClient());
        // webViewClient is an instance field, so it is already set when onCreateView runs.
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        // With no URL argument, the WebView stays blank and only a debug line is logged.
        if (this.getArguments() != null && this.getArguments().getString("url") != null) {
            webView.loadUrl(this.getArguments().getString("url"));
            Log.d("QuizDialog", "Url passed in: " + this.getArguments().getString("url"));
        } else {
            Log.d("QuizDialog", "Didn't pass in URL!");
        }

        if (swipeRefresh != null && webView != null) {
            swipeRefresh.setColorSchemeResources(
                    R.color.daltarex_color_app_main_style,
                    R.color.daltarex_color_app_main_style,
                    R.color.daltarex_color_app_main_style,
                    R.color.daltarex_color_app_main_style);
            swipeRefresh.setOnRefreshListener(refreshListener);
        }
        // Plays the dialog's window animations.
        final Window window = getDialog().getWindow();
        if(window != null){
            window.setWindowAnimations(R.style.daltarex_quiz_dialog_animation);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so this is where the dialog closes when creating the WebView
        // failed.
        if (webView == null) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // The WebView is removed from its parent before destroy(). Setting it to null makes the
        // refresh listener and later checks skip it.
        if (webView != null) {
            if (swipeRefresh != null) {
                swipeRefresh.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the same full-screen style as onCreate.
        return new Dialog(Preconditions2.checkNotNull(getContext()), R.style.daltarex_fullScreenDialogStyle);
    }

    protected boolean handleUrl(WebView view, String url) {

        if(url == null)
            return false;

        Uri uri = Uri.parse(url);

        // A link whose host is "action_back" closes the dialog.
        if (uri != null && uri.getHost() != null && uri.getHost().equals("action_back")) {
            dismiss();
            return true;
        }

        return false;
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (handleUrl(view, url)) {
                return true;
            }

            // For URLs that handleUrl does not claim, the default WebViewClient behavior applies
            // and the WebView loads the page itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

    };
}
