package com.pf.common.utility;

import android.text.TextUtils;
import android.util.Base64;

import com.pf.common.base.AppCharsets;

public final class Base64Utils {

    /**
     * Encodes the string as URL-safe Base64 without line wraps or padding.
     */
    public static String encodeBase64(final String s) {
        String ret = "";
        // Null or empty input returns an empty string without calling the encoder.
        if (!TextUtils.isEmpty(s)) {
            final byte[] bytes = s.getBytes(AppCharsets.UTF_8);
            ret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return ret;
    }
}
