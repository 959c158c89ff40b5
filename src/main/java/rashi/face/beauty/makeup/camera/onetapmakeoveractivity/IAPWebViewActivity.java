package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pf.common.utility.Log;
import com.renvivel.model.Model;
import com.torletro.beautycircle.utility.js.BcEventMessage;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RedirectLinkController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;

/**
 * The web store page. Its "ymk://" links are store actions handled by IAPWebStoreHelper, and the
 * replies the helper sends to its listeners go back into the page. Before the live preview opens,
 * the helper hands over the item (setItemMeta) and drops this listener; it is added again when the
 * page comes back to the front.
 */
public class IAPWebViewActivity extends WebViewerExActivity implements IAPWebStoreHelper.IapEventListener {
    private static final String TAG = "IAPWebViewActivity";

    private IAPUtils iapUtils;
    private RedirectLinkController redirectLinkController;
    /** The item whose live preview was opened last from this page. */
    private IAPWebStoreHelper.ItemMetaData itemMeta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        iapUtils = new IAPUtils();
        redirectLinkController = new RedirectLinkController();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        IAPWebStoreHelper.addListener(this);
        super.onResume();
        redirectLinkController.retryPending();
    }

    public void setItemMeta(IAPWebStoreHelper.ItemMetaData metaData) {
        itemMeta = metaData;
    }

    @Override
    public void onEvent(String eid, String action, Model data) {
        Log.d(TAG, "onEvent action: " + action + ", item: " + (itemMeta == null ? null : itemMeta.guid));
        if (action == null) {
            return;
        }
        switch (action) {
            case "layout":
                break;
            case "action_back":
                handleBack();
                break;
            case "web_ready":
                eventDispatcher.markReady();
                break;
            default:
                if (data != null) {
                    BcEventMessage.send(eventDispatcher, data);
                }
                break;
        }
    }

    /** "ymk" links are store actions; only http(s) links load in the page. */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri link = Uri.parse(url);
        String scheme = link.getScheme();
        if ("ymk".equals(scheme)) {
            if (link.getHost() != null) {
                IAPWebStoreHelper.handleWebAction(this, link.getHost(), link, iapUtils, redirectLinkController);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
                } catch (Exception e) {
                    Log.e(TAG, "Not support deeplink : " + link);
                    return true;
                }
            }
        }
        return !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!iapUtils.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        IAPWebStoreHelper.removeListener(this);
        iapUtils.dispose();
        super.onDestroy();
    }
}
