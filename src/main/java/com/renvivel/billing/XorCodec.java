/*
 * Turns Base64 text back into a string by XOR with a repeating key. decode first Base64-decodes
 * the text, then XORs the bytes, then builds a String in the platform charset.
 */
package com.renvivel.billing;

import android.util.Log;

import com.android.vending.billing.util.Base64;

public class XorCodec {
    public static String defaultKey = "XOR_KEY_PLACEHOLDER";

    public static String decode(String encodedText, String keyText) {
        byte[] b = base64Decode(encodedText);
        byte[] keyBytes = keyText.getBytes();
        return new String(xor(b, keyBytes));
    }

    /**
     * The key repeats through i % keyBytes.length. With a 3-byte key, bytes 0, 3 and 6 all use key
     * byte 0.
     */
    private static byte[] xor(final byte[] b, final byte[] keyBytes) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; ++i) {
            out[i] = (byte) (b[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    private static byte[] base64Decode(String encodedText) {
        try {
            return Base64.decode(encodedText);
        } catch (Exception e) {
            Log.e("base64Decode", "e = "+e);
            return null;
        }
    }
}
