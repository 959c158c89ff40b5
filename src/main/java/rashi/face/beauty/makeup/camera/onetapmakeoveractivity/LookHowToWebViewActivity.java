package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.DeepLinkActivity;

public class LookHowToWebViewActivity extends WebViewerExActivity {

    @Override
    public void loadUrl(final String rawUrl) {
        if (!TextUtils.isEmpty(rawUrl)) {
            String url = Uri.parse(rawUrl).getScheme() == null ? "http://" + rawUrl : rawUrl;

            if (webView != null) {
                final String finalUrl = url;
                webView.post(new Runnable() {
                    public void run() {
                        // The view is checked again because it may be cleared before the posted
                        // task runs; the URL is still recorded then.
                        if (webView != null) {
                            webView.loadUrl(finalUrl);
                        }
                        DeepLinkActivity.recordUri(finalUrl);
                    }
                });
            }
        }
    }

}
