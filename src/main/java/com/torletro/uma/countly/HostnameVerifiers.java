package com.torletro.uma.countly;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Hostname verifiers that the pinned-certificate checks delegate to.
 */
final class HostnameVerifiers {

    /**
     * The platform's own hostname check.
     */
    static final HostnameVerifier BASE = HttpsURLConnection.getDefaultHostnameVerifier();

    private HostnameVerifiers() {
    }
}
