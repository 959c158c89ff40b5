/*
 * Collects launch attribution and the current analytics session, then reports them. The initial
 * source and id, the referrer source and id, and the session ids sit in static fields that the
 * whole process shares. The listener fills the session ids when a session starts, and the static
 * setters or onPushNotification fill the attribution. Each instance carries a launch id and an
 * extras map, and fillAndReport copies the shared values into that map before it hands the
 * instance to Reporter.
 */
package com.renvivel.analytics;

import android.text.TextUtils;

import com.torletro.uma.countly.CountlySdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SessionInfo {
    /**
     * Defaults to direct_launch, and fillAndReport also falls back to that text when this has been
     * set to null.
     */
    private static String initialSource = "direct_launch";
    private static String initialId;
    private static String referrerSource = "direct_launch";
    private static String referrerId = "";
    private static String sessionId = "";
    private static String sessionIdIdx = "";
    public static boolean fromPush = false;

    /**
     * Until onSessionStart has run, fillAndReport sends empty strings for session_id and
     * session_id_idx.
     */
    public static final CountlySdk.Listener countlyListener = new CountlySdk.Listener() {
        @Override
        public void onSessionStart(String cmId, String cmIdIdx) {
            sessionId = cmId;
            sessionIdIdx = cmIdIdx;
        }

        @Override
        public void onSessionEnd(String cmId, String cmIdIdx) {
            // nothing to do.
        }
    };

    protected final String launchId; // identity

    /**
     * Null while there is nothing to send: setExtras leaves it null for an empty map, and
     * fillAndReport creates it when needed.
     */
    protected Map<String,String> extras;
    protected int schemaVersion;

    public SessionInfo(String launchId) {
        this.launchId = launchId;
        this.extras = null;
        this.schemaVersion = 1;
    }

    public String getLaunchId(){
        return launchId;
    }

    public Map<String,String> getExtras(){
        return extras;
    }
    /**
     * Removes the entries with null values from the caller's own map, then keeps that same map, or
     * null if nothing is left. For example, {a=1, b=null} becomes {a=1}, and {b=null} leaves
     * extras null.
     */
    public void setExtras(Map<String, String> map){
        // Keys are collected first and removed after the loop, because removing entries while
        // walking the entry set would throw ConcurrentModificationException in the usual map
        // types.
        Collection<String> removeList = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null) removeList.add(key);
        }
        for (String key : removeList) {
            map.remove(key);
        }
        extras = map.isEmpty() ? null : map;
    }

    public int getSchemaVersion(){
        return schemaVersion;
    }


    /**
     * Marks the launch as coming from a push. A null or empty id is stored as an empty string,
     * which fillAndReport then leaves out.
     */
    public static void onPushNotification(String initialId) {
        initialSource = "push_notification";
        SessionInfo.initialId = TextUtils.isEmpty(initialId) ? "" : initialId;
        SessionInfo.fromPush = true;
    }

    /**
     * Stores both values as given, null included, unlike the referrer setters.
     */
    public static void setInitialSourceAndId(String initialSource, String initialId) {
        SessionInfo.initialSource = initialSource;
        SessionInfo.initialId = initialId;
    }

    /**
     * Puts the shared values into extras, overwriting the same keys on every call, and passes this
     * instance to Reporter.report.
     */
    public void fillAndReport(){
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put("initial_source", (initialSource == null) ? "direct_launch" : initialSource);
        // initial_id is sent only when it is non-empty, so a null id set through setInitialId is
        // simply absent.
        if (!TextUtils.isEmpty(initialId)) {
            extras.put("initial_id", initialId);
        }
        extras.put("session_id", sessionId);
        extras.put("session_id_idx", sessionIdIdx);
        Reporter.report(this);
    }

    public static String getInitialId() {
        return initialId;
    }

    public static void setInitialId(String initialId) {
        SessionInfo.initialId = initialId;
    }

    public static String getInitialSource() {
        return initialSource;
    }

    public static void setInitialSource(String initialSource) {
        SessionInfo.initialSource = initialSource;
    }

    /**
     * A null or empty id keeps the previous value, so the referrer can be replaced but cannot be
     * cleared through this setter.
     */
    public static void setReferrerId(String referrerId) {
        SessionInfo.referrerId = TextUtils.isEmpty(referrerId) ? SessionInfo.referrerId : referrerId;
    }

    public static void setReferrerSource(String referrerSource) {
        SessionInfo.referrerSource = TextUtils.isEmpty(referrerSource) ? SessionInfo.referrerSource : referrerSource;
    }

    public static String getReferrerSource() {
        return referrerSource;
    }

    public static String getReferrerId() {
        return referrerId;
    }
}
