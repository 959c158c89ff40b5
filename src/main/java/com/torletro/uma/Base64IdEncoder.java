package com.torletro.uma;

import android.util.Base64;

/**
 * Encodes binary IDs as URL-safe Base64 without line breaks, with '=' padding replaced by '~'.
 */
final class Base64IdEncoder {
    /**
     * Outputs the binary in URL-safe Base64 without line breaks.
     *
     * @param binary The bytes to encode.
     * @return Base64 string with '=' replaced with '~'.
     */
    public static String encode(byte[] binary) {
        String base64 = Base64.encodeToString(binary, Base64.NO_WRAP | Base64.URL_SAFE);
        // URL-safe output uses '-' and '_', and '~' replaces padding, matching ID_PATTERN in
        // UMAUniqueID.
        return base64.replace('=', '~');
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

}
