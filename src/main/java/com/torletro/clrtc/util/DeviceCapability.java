package com.torletro.clrtc.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What this device's audio needs in a call, looked up by model in a device list:
 * {"softwareAec": ["MODEL", ...], "lowSampleRate": ["MODEL", ...]}. Models compare without case.
 */
public final class DeviceCapability {

    public static final class Capability {
        private final boolean softwareAecRequired;
        private final boolean lowSampleRateRequired;

        Capability(boolean softwareAecRequired, boolean lowSampleRateRequired) {
            this.softwareAecRequired = softwareAecRequired;
            this.lowSampleRateRequired = lowSampleRateRequired;
        }

        /**
         * The device's own echo cancelling is not to be trusted.
         */
        public boolean isSoftwareAecRequired() {
            return softwareAecRequired;
        }

        /**
         * The device records well only at 16 kHz.
         */
        public boolean isLowSampleRateRequired() {
            return lowSampleRateRequired;
        }
    }

    private static volatile Capability capability = new Capability(false, false);

    private DeviceCapability() {
    }

    /**
     * Reads the device list from the raw resource; an unreadable list leaves every need unset.
     */
    public static void init(Context context, int rawRes) {
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            capability = lookUp(read(in), Build.MODEL);
        } catch (Exception e) {
            capability = new Capability(false, false);
        }
    }

    public static Capability getCapability() {
        return capability;
    }

    static Capability lookUp(String json, String model) throws Exception {
        JSONObject list = new JSONObject(json);
        String key = model == null ? "" : model.toUpperCase(Locale.US);
        return new Capability(models(list.optJSONArray("softwareAec")).contains(key),
                models(list.optJSONArray("lowSampleRate")).contains(key));
    }

    private static Set<String> models(JSONArray array) {
        Set<String> models = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            models.add(array.optString(i).toUpperCase(Locale.US));
        }
        return models;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
