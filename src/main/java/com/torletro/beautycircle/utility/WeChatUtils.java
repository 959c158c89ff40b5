package com.torletro.beautycircle.utility;

import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The app's side of the WeChat app's replies: the WeChat app id the replies are read under, and
 * the handler a request waiting for a reply has set (null when none waits; the entry screen then
 * only closes).
 */
public final class WeChatUtils {
    public static String appId;
    public static IWXAPIEventHandler eventHandler;

    private WeChatUtils() {
    }
}
