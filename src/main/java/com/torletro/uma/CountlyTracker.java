/*
 * Implements Tracker by forwarding every call to the CountlySdk instance, which is fetched again
 * through CountlyAccess on each call rather than stored in a field. The constructor initializes
 * the SDK before any tracker method can be called on this object.
 */
package com.torletro.uma;

import android.content.Context;

import java.util.Map;

class CountlyTracker implements Tracker {

    CountlyTracker(Context context, String server, String appKey, com.torletro.uma.internal.UmaRequestHook hook) {
        // Passes the application context derived from the given context, not the context itself,
        // together with the server, app key and request hook.
        CountlyAccess.getCountly().init(context.getApplicationContext(), server, appKey, hook);
    }

    @Override
    public void beginSession() {
        CountlyAccess.getCountly().beginSession();
    }

    @Override
    public void endSession() {
        CountlyAccess.getCountly().endSession();
    }

    @Override
    public void recordView(String segment) {
        CountlyAccess.getCountly().recordView(segment);
    }

    @Override
    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        CountlyAccess.getCountly().recordEvent(key, segmentation, count, sum);
    }

    @Override
    public void onTerminate() {
        CountlyAccess.getCountly().onTerminate();
    }

    @Override
    public void setUserId(String id) {
        CountlyAccess.getCountly().setUserId(id);
    }
}
