// Stand-in, not the real class: AccountHoldInfo reads a held account's token through a decoder of hidden
// strings that is in no file of the first commit. No working decoder is written for it, so every decode
// is refused.
package com.renvivel.billing;

public class StringXORer {
    public static final String DEFAULT_KEY = "";

    public static String decode(String encodedText, String keyText) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
