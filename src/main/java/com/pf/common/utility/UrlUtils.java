package com.pf.common.utility;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of URL parts.
 */
public final class UrlUtils {

    private static final String UTF_8 = "UTF-8";

    private UrlUtils() {
    }

    /**
     * Form-encodes the text (UTF-8); null gives "".
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * The signature of a query: HMAC-SHA256 of the query followed by the salt, under the key the
     * caller gives, in lower-case hex.
     */
    public static String sign(String query, String key, String salt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((query + salt).getBytes(UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Decodes form-encoded text (UTF-8); null gives "".
     */
    public static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * The "RedirectUrl" of a link whose redirect is not one form field (it holds its own '&'):
     * everything after "RedirectUrl=", still encoded; null when the link has none.
     */
    public static String extractRedirect(String url) {
        if (url == null) {
            return null;
        }
        final String key = "redirecturl=";
        final int start = url.toLowerCase(java.util.Locale.US).indexOf(key);
        return start < 0 ? null : url.substring(start + key.length());
    }

    /** The link without surrounding blanks, as a web link ("http://") when it names no scheme; "" for null. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String text = url.trim();
        return text.isEmpty() || Uri.parse(text).getScheme() != null ? text : "http://" + text;
    }

    /** True for no link or an empty one. */
    public static boolean isEmpty(Uri uri) {
        return uri == null || TextUtils.isEmpty(uri.toString());
    }

    /**
     * The host of the link, without its "www." when withoutWww is set; "" when it has none.
     */
    public static String getDomain(String url, boolean withoutWww) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return "";
        }
        return withoutWww && host.startsWith("www.") ? host.substring(4) : host;
    }
}
