/*
 * Base for handlers bound to one URI scheme and host: handle calls onMatched and returns true only
 * when both match, otherwise it returns false without acting.
 */
package com.torletro.beautycircle.utility.js;

import android.net.Uri;

public abstract class UrlSchemeHandler {
    private final String scheme;
    private final String host;

    protected UrlSchemeHandler(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    public boolean handle(Uri uri) {
        if (!matches(uri)) {
            return false;
        }
        onMatched(uri);
        return true;
    }

    private boolean matches(Uri uri) {
        String s = uri.getScheme();
        String h = uri.getHost();
        // The comparison is exact and case-sensitive; a URI with no scheme or host never matches.
        return scheme.equals(s) && host.equals(h);
    }

    protected abstract void onMatched(Uri uri);
}
