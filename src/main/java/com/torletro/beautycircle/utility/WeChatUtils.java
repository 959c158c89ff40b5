package com.torletro.beautycircle.utility;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pf.common.PfCommon;

/**
 * WeChat for sign-in and sharing: the app's id at WeChat and the handler of WeChat's answers
 * (WXEntryActivity hands them on while it is set).
 */
public class WeChatUtils {
    /** The app's id at WeChat; this build is registered under none. */
    public static String appId;

    /** Hears WeChat's answers while a sign-in or share through WeChat runs; null otherwise. */
    public static IWXAPIEventHandler eventHandler;

    /** Whether WeChat is installed on the device. */
    public static boolean isAvailable() {
        IWXAPI api = WXAPIFactory.createWXAPI(PfCommon.getContext(), appId, false);
        return api.isWXAppInstalled();
    }
}
