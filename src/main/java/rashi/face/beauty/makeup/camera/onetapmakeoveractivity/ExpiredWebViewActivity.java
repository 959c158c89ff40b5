/*
 * Web viewer that also counts the page as expired when its URL equals the expired brand page URL
 * from WebPageDownloader, and that loads URLs with http added when they lack a scheme.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.pf.common.utility.IdleHelper;

import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.WebPageDownloader;

public class ExpiredWebViewActivity extends WebViewerExActivity {
    @Override
    protected boolean isExpired() {
        return isExpiredUrl() || super.isExpired();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isExpiredUrl()) {
            IdleHelper.onActivityState(this, false);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                url = "http://" + url;
            }
            if (webView != null) {
                final String fullUrl = url;
                // The load is posted to the view's queue, and webView is checked again in run
                // because it may be null by then; the URL is still recorded in that case.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadUrl(fullUrl);
                        }
                        DeepLinkActivity.recordUri(fullUrl);
                    }
                });
            }
        }
    }

    private boolean isExpiredUrl() {
        String expiredUrl = WebPageDownloader.getExpiredBrandPageUrl();
        // An empty expired URL never matches.
        return !TextUtils.isEmpty(expiredUrl) && pageUrl.equals(expiredUrl);
    }
}
