/*
 * Web view fragment for a virtual try-on page. On creation it reads the try-on type from its
 * arguments, and once the activity exists it queues a script built from that type. Page actions
 * arrive through a bridge whose getName is control. A virtualTryOnResult action parses a list of
 * SKU GUIDs, stores it in SkuManager2 under the type and notifies the listener on the UI thread;
 * backToAPP only notifies the listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.List;

import com.torletro.beautycircle.utility.js.JsEventDispatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.json.TypeMarker;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.JsCallFactory;

public class VirtualTryOnFragment extends WebViewFragment {

    private String virtualType;
    private VirtualTryOnListener listener;

    /**
     * Reports each finished page load to the inherited pageLoadCallback.
     */
    private final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoadCallback.onPageLoaded();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        executeJsEvent(this::fetchTryOnData);
    }

    private JsEventDispatcher.ScriptSource fetchTryOnData() throws Exception {
        return JsCallFactory.buildSetVirtualTryOnType(virtualType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments virtualType stays null, and that null reaches both the script and the
        // bridge.
        if (getArguments() != null) {
            virtualType = getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }

    @Override
    protected WebViewFragment.JsBridge createJsBridge(WebView webView) {
        // The bridge keeps the virtualType value it receives here; later changes to the field do
        // not reach it.
        return new VirtualTryOnFragment.JsBridge(webView, this, virtualType);
    }

    @Override
    protected void addClient(WebView webView) {
        webView.setWebViewClient(pageClient);
    }

    public void setListener(VirtualTryOnListener listener) {
        this.listener = listener;
    }

    /**
     * Both dispatch methods do nothing when no listener is set.
     */
    public void dispatchBackToApp() {
        if (listener != null) {
            listener.onBackToApp();
        }
    }

    public void dispatchTryOnResult() {
        if (listener != null) {
            listener.onTryOnResult();
        }
    }

    /**
     * Expected JSON for virtualTryOnResult: a skuItemGUIDs array of strings.
     */
    @TypeMarker
    private static final class TryOnResult {
        @SerializedName("skuItemGUIDs")
        private final List<String> skuItemGUIDs = Collections.emptyList();
    }

    static class JsBridge extends WebViewFragment.DefaultJsBridge {

        private final WebView webView;
        private final VirtualTryOnFragment fragment;
        private final String virtualType;
        protected final Gson gson = new GsonBuilder().create();

        JsBridge(WebView webView, VirtualTryOnFragment fragment, String type) {
            this.webView = webView;
            this.fragment = fragment;
            this.virtualType = type;
        }

        @JavascriptInterface
        @Override
        public void action(String action, String jsonParam) {
            // Action names match without regard to case, and other actions are ignored. JavaScript
            // interface calls arrive off the UI thread, so listener calls are posted through
            // Globals.runOnUiThread.
            if ("virtualTryOnResult".equalsIgnoreCase(action)) {
                final TryOnResult res = gson.fromJson(jsonParam, TryOnResult.class);
                SkuManager2.getInstance().setVirtualTryOnSkus(virtualType, res.skuItemGUIDs);
                Globals.runOnUiThread(() -> fragment.dispatchTryOnResult());
            } else if ("backToAPP".equalsIgnoreCase(action)) {
                Globals.runOnUiThread(() -> fragment.dispatchBackToApp());
            }
        }

        @Override
        public String getName() {
            return "control";
        }
    }

    public interface VirtualTryOnListener {
        void onBackToApp();
        void onTryOnResult();
    }
}
