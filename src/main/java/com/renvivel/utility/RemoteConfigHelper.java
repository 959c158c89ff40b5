/*
 * Answers each lookup from a map of key to text parsed from a defaults resource on first use and
 * kept for the process; getString returns the text and getBoolean parses it, and both give the
 * caller's fallback when the key is absent.
 */
package com.renvivel.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's remote settings (A/B tests and switches). The remote config service is not part of
 * this build, so each setting is the value of its defaults resource (an XML defaultsMap of
 * entry/key/value), or the caller's fallback when the resource has none. Events for the service's
 * analytics are logged.
 */
public final class RemoteConfigHelper {

    private static final String TAG = "RemoteConfigHelper";
    /**
     * Keyed by resource id and touched only inside the synchronized defaults; a resource that
     * fails midway keeps the entries read so far, so it is not parsed again.
     */
    private static final Map<Integer, Map<String, String>> defaultsByResource = new HashMap<>();

    private RemoteConfigHelper() {
    }

    public static String getString(boolean developerMode, int defaultsRes, String key, String fallback) {
        String value = defaults(defaultsRes).get(key);
        return value != null ? value : fallback;
    }

    public static boolean getBoolean(boolean developerMode, int defaultsRes, String key, boolean fallback) {
        String value = defaults(defaultsRes).get(key);
        // Only "true" in any letter case reads as true; "1" or "yes" read as false, not as the
        // fallback.
        return value != null ? Boolean.parseBoolean(value.trim()) : fallback;
    }

    public static void logEvent(Context context, String name, Bundle params) {
        Log.d(TAG, name + " " + params);
    }

    /** The settings of a defaults resource, read once. */
    static synchronized Map<String, String> defaults(int defaultsRes) {
        Map<String, String> values = defaultsByResource.get(defaultsRes);
        if (values == null) {
            values = read(defaultsRes);
            defaultsByResource.put(defaultsRes, values);
        }
        return values;
    }

    private static Map<String, String> read(int defaultsRes) {
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = null;
        try {
            parser = PfCommon.getContext().getResources().getXml(defaultsRes);
            // tag names the element whose text comes next; clearing it at every end tag keeps the
            // whitespace after a closing key from replacing that key.
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        // Each entry starts empty, so one that lacks a key or value is dropped
                        // instead of borrowing the previous entry's.
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        // Keys are trimmed and values kept as written, so key " ab " with value
                        // "on" stores "ab" to "on"; a later entry with the same key replaces the
                        // earlier one.
                        values.put(key.trim(), value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read remote config defaults", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return values;
    }
}
