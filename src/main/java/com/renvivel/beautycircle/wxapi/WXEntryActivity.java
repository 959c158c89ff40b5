/*
 * Passes an incoming WeChat SDK intent to the shared handler in WeChatUtils, when one is set.
 */
package com.renvivel.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.torletro.beautycircle.utility.WeChatUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WeChatUtils.eventHandler != null) {
            api = WXAPIFactory.createWXAPI(this, WeChatUtils.appId, false);
            api.handleIntent(getIntent(), WeChatUtils.eventHandler);
        }
        // Runs whether or not a handler exists, so the activity closes at once and shows no
        // screen.
        finish();
    }

}
