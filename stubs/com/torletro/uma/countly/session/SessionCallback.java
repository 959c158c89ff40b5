// Stand-in for the session callback of the bundled usage-analytics SDK (outside code).
package com.torletro.uma.countly.session;

public interface SessionCallback {
    void onSessionStart(String id, String index);

    void onSessionEnd(String id, String index);
}
