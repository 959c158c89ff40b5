/*
 * getText ignores its argument and returns null for every id.
 */
package com.torletro.beautycircle.utility;

import com.pfAD.StringResolverBase;

public class StringResolver extends StringResolverBase {

    public static String getText(int resId) {
        return null;
    }
}
