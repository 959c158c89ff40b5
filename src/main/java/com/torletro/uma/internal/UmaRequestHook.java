/*
 * Defines the values and header step that outgoing requests draw on: an access token, a token for
 * a given timestamp, base URL, user agent and device id. DEFAULT supplies empty strings and leaves
 * connections unchanged.
 */
package com.torletro.uma.internal;

import java.net.URLConnection;

public interface UmaRequestHook {

    String getAccessToken();
    String getTokenFor(long timestamp);

    void applyHeaders(String requestType, URLConnection connection);
    String getBaseUrl();
    String getUserAgent();
    String getDeviceId();

    // No-op hook: every value is empty and no headers are applied
    static final UmaRequestHook DEFAULT = new DefaultRequestHook();

    /**
     * Exposed as a static nested class, so callers can subclass it and override only the methods
     * they need.
     */
    static class DefaultRequestHook implements UmaRequestHook {

        @Override
        public String getAccessToken() { return ""; }
        @Override
        public String getTokenFor(long timestamp) { return ""; }
        @Override
        public void applyHeaders(String requestType, URLConnection connection) { }
        @Override
        public String getUserAgent() { return ""; }
        @Override
        public String getBaseUrl() { return ""; }
        @Override
        public String getDeviceId() { return ""; }
    }
}
