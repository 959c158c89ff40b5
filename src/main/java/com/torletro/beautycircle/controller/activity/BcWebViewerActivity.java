/*
 * Web viewer that always shows its top bar.
 */
package com.torletro.beautycircle.controller.activity;

public class BcWebViewerActivity extends WebViewerActivity {
    @Override
    protected boolean showsTopBar() {
        return true;
    }
}
