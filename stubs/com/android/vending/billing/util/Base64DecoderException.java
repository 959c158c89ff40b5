// Stand-in for the store billing helper's Base64 decode error (not served): the checked exception
// that its Base64 decoder's callers declare.
package com.android.vending.billing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String s) {
        super(s);
    }
}
