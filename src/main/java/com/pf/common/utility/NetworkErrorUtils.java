package com.pf.common.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebViewClient;

import com.pf.common.PfCommon;

/**
 * Whether the device is online, and receivers told when that changes.
 */
public final class NetworkErrorUtils {

    private NetworkErrorUtils() {
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(PfCommon.getContext());
    }

    /**
     * True when the active network is connected (or connecting).
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when a page load's WebViewClient error code says the network failed (host lookup,
     * connect, timeout, I/O), not the page itself.
     */
    public static boolean isNetworkError(int errorCode) {
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_IO;
    }

    /** No network is connected or connecting. */
    public static boolean isNetworkOff() {
        return !isNetworkAvailable();
    }

    /** True when the active network is connected (not only connecting). */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) PfCommon.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi. */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) PfCommon.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The active network's kind ("WIFI", "MOBILE", ...), or "NONE" when there is none. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnectedOrConnecting() ? info.getTypeName() : "NONE";
    }

    /**
     * The receiver hears of every change of connectivity.
     */
    @SuppressWarnings("deprecation")
    public static void registerNetworkReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A receiver that is not registered is ignored.
     */
    public static void unregisterNetworkReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w("NetworkErrorUtils", "receiver not registered", e);
        }
    }
}
