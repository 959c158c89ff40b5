/*
 * Runs scripts in a WebView, holding each back until the page is marked ready and then running it
 * on the main thread. markReady opens the gate, dispatch runs a script or makes it wait, and
 * dispose stops any later script from running, including ones already waiting.
 */
package com.torletro.beautycircle.utility.js;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

public final class JsEventDispatcher {
    public interface ScriptSource {
        String toScript();
    }

    /**
     * Completed by markReady; callbacks attached before that wait, and ones attached later run
     * right away.
     */
    private final SettableFuture<Boolean> readyFuture = SettableFuture.create();
    private final WebView webView;
    /**
     * Volatile because dispose and the ready callback may run on different threads.
     */
    private volatile boolean disposed;

    public JsEventDispatcher(WebView webView) {
        this.webView = Preconditions2.checkNotNull(webView, "webView can't be null");
    }

    public void markReady() {
        readyFuture.set(true);
    }

    public void dispose() {
        disposed = true;
    }

    public void dispatch(final ScriptSource script) {
        if (disposed) {
            return;
        }

        // Scripts are run on the main thread once the page has been marked ready.
        FutureUtils.attachOn(readyFuture, new DefaultFutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ready) {

                // Checked again because dispose may have been called while the script was waiting
                // for readiness.
                if (disposed) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script.toScript(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            Log.d("JSEventHandler", "javascript event " + script + " return " + result);
                        }
                    });
                } else {
                    // Older WebViews have no evaluateJavascript, so the javascript: URL from
                    // toScript is loaded instead and no result comes back.
                    webView.loadUrl(script.toScript());
                }
            }
        }, CallingThread.MAIN);

    }
}
