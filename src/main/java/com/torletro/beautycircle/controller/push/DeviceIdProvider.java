package com.torletro.beautycircle.controller.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.PfCommon;

/*
 * Holds this device's push registration (the token and the push service's type) that the
 * servers send notifications to; it is kept across starts. Nothing registered reads as "".
 */
public final class DeviceIdProvider {
    private static final String PREFS = "BC_DEVICE_ID";
    private static final String KEY_TOKEN = "PUSH_TOKEN";
    private static final String KEY_TYPE = "PUSH_TYPE";

    private DeviceIdProvider() {
    }

    private static SharedPreferences prefs() {
        return PfCommon.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void register(String token, String type) {
        prefs().edit().putString(KEY_TOKEN, token).putString(KEY_TYPE, type).apply();
    }

    public static String getPushToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    public static String getPushType() {
        return prefs().getString(KEY_TYPE, "");
    }

    /** The push token under the name the consultation servers give it. */
    public static String getApnsToken() {
        return getPushToken();
    }
}
