// Stand-in for the store billing helper's Base64 utility (not served): decodes standard Base64 through
// the JDK's decoder; only the member the app calls.
package com.android.vending.billing.util;

public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
