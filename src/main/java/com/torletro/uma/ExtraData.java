/*
 * Acts as the request hook that supplies query fragments and a signature header for outgoing
 * requests. getTokenFor builds active-user and session parameters and records the request time in
 * shared preferences as the last-seen time. It fixes the session start on its first call and
 * raises a per-token index on each call. getBaseUrl, getUserAgent and getDeviceId report these
 * same session fields, and so return -1 values until getTokenFor has run. applyHeaders adds a
 * signature header when a signer exists.
 */
package com.torletro.uma;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torletro.uma.internal.ThrowableUtils;
import com.torletro.uma.internal.UmaRequestHook;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Supplies vendor info, session and active-user parameters and signs requests.
 */
final class ExtraData implements UmaRequestHook {
    private final Context appContext;

    /**
     * Populates an immutable vendor info.
     */
    private final String vendorInfo;

    /**
     * Session id (in seconds) and index of the current token.
     */
    private long sessionStartSeconds = -1;
    private int sessionIndex = -1;

    ExtraData(Context appContext, String vendorInfo) {
        this.appContext = appContext.getApplicationContext();
        try {
            // Null or empty input yields an empty fragment; otherwise the value is URL-encoded and
            // prefixed with an ampersand so it can be appended directly.
            this.vendorInfo = TextUtils.isEmpty(vendorInfo)
                ? ""
                : "&vendor_info=" + URLEncoder.encode(vendorInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ThrowableUtils.wrap(e);
        }
    }

    @Override
    public String getAccessToken() {
        return vendorInfo;
    }

    /**
     * Returns active-user and session parameters and records the time as last seen.
     */
    @Override
    public String getTokenFor(long timeMillis) {
        try {
            // Example: a first call with timeMillis 1700500 fixes the session id at 1700 and index
            // 0, and the next call keeps 1700 and uses index 1.
            if (sessionStartSeconds < 0) {
                sessionStartSeconds = timeMillis / 1000;
            }
            ++sessionIndex;

            String sessionId = "&session_id=" + sessionStartSeconds;
            String index = "&session_id_idx=" + sessionIndex;
            // The active-user part reads the stored last-seen time, so it must run before the
            // finally block overwrites that time with this call's time.
            return buildActiveUserParam(timeMillis) + sessionId + index;
        } finally {
            saveLastSeen(timeMillis);
        }
    }

    @Override
    public String getBaseUrl() {
        return "&session_id=" + sessionStartSeconds
            + "&session_id_idx=" + sessionIndex;
    }

    @Override
    public String getUserAgent() {
        return sessionStartSeconds + "";
    }

    @Override
    public String getDeviceId() {
        return sessionIndex + "";
    }

    @Override
    public void applyHeaders(String content, URLConnection connection) {
        RequestSigner signer = RequestSigner.getInstance();
        if (signer == null) {
            return;
        }
        try {
            // Signing failures are only logged, which leaves the connection without the UMA-H
            // header.
            connection.setRequestProperty("UMA-H", signer.signString(content));
        } catch (Throwable t) {
            UMA.logger.d("UMAExtraData", "", t);
        }
    }

    /**
     * Builds an active user URL parameter for current active periods.
     */
    private String buildActiveUserParam(long currentTime) {
        if (isNewUser()) {
            return "&new_user=1&qmwd_active_user=" + UMAActiveUser.allPeriodsMask;
        }
        long lastSeen = getLastSeen();
        // A clock moved backwards would give a negative gap, so the active-user parameter is
        // dropped entirely.
        if (currentTime < lastSeen) {
            UMA.logger.e("UMAExtraData", "The seen time is in the future. System clock has been adjusted to past?");
            return "";
        }
        return "&qmwd_active_user=" + UMAActiveUser.activeMask(currentTime, lastSeen);
    }

    private boolean isNewUser() {
        return !prefs().contains("LAST_SEEN_EPOCH_MS");
    }

    private long getLastSeen() {
        return prefs().getLong("LAST_SEEN_EPOCH_MS", Long.MIN_VALUE);
    }

    private void saveLastSeen(long currentTime) {
        prefs().edit().putLong("LAST_SEEN_EPOCH_MS", currentTime).apply();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("UMAExtraData", Context.MODE_PRIVATE);
    }
}
