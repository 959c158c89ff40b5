/*
 * Runs UMA against a JDK HttpServer inside the test, bound to a free loopback port, whose /i
 * handler records each request body. An event logged without consent is never queued. One logged
 * with consent is queued, and flush then sends it as the only upload.
 */
package com.torletro.uma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torletro.uma.countly.CountlySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UMATest {

    @Test
    public void eventsGoToTheServerOnlyWithConsent() throws Exception {
        List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port; init reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/i", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                bodies.add(out.toString(StandardCharsets.UTF_8.name()));
            }
            // Length -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            UMA.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort(), "key", "store");

            UMA.setConsent(false);
            UMA.logEvent("live_watch");
            assertFalse(CountlySdk.hasPendingEvents());

            UMA.setConsent(true);
            UMA.logEvent("live_like");
            assertTrue(CountlySdk.hasPendingEvents());
            UMA.flush();

            assertFalse(CountlySdk.hasPendingEvents());
            // A single body that holds live_like and not live_watch shows the refused event was
            // dropped, not held back for a later upload.
            assertEquals(1, bodies.size());
            assertTrue(bodies.get(0), bodies.get(0).contains("\"key\":\"live_like\""));
            assertFalse(bodies.get(0).contains("live_watch"));
        } finally {
            // In finally, so the server's port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
