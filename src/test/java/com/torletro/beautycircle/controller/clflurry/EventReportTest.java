/*
 * Runs the analytics client against a local HTTP server and checks which events and segmentation
 * fields it posts. Before each test, a server on a free loopback port records every request body
 * sent to /i, the session's initial source is set, and the client is pointed at that server. After
 * each test the server stops. Each test constructs events, flushes the client, then looks up an
 * event by its key across the recorded bodies.
 */
package com.torletro.beautycircle.controller.clflurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.renvivel.analytics.SessionInfo;
import com.torletro.uma.UMA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest {
    private HttpServer server;
    /**
     * Bodies of every request to /i, in arrival order; the server's handler thread fills it and
     * event() reads it once a test has flushed.
     */
    private final List<String> posted = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the client is initialised; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/i", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posted.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Status 200 with length -1 sends a response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // a session the user started from the launcher (another test may have left a link's source)
        SessionInfo.setInitialSource("direct_launch");
        UMA.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort(), "key", "test");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Walks every recorded body's events array and returns the last event whose key matches, so a
     * later post of the same key wins; returns null when none matches.
     */
    private JsonObject event(String key) {
        JsonObject found = null;
        for (String body : posted) {
            JsonArray events = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("events");
            for (JsonElement e : events) {
                if (key.equals(e.getAsJsonObject().get("key").getAsString())) {
                    found = e.getAsJsonObject();
                }
            }
        }
        return found;
    }

    @Test
    public void eventsReachTheAnalyticsServerWithTheirExtras() {
        // Nothing else is called on these objects, so the test relies on construction alone to
        // queue each event for the flush below.
        new GdprAgreeEvent();
        new PostEngagementEvent(1, 0, 0, 0, 0, 42L, "postview", null);
        UMA.flush();

        JsonObject gdpr = event("All_App_GDPR_Agree");
        assertNotNull("the GDPR event was posted", gdpr);
        assertEquals("direct_launch", gdpr.getAsJsonObject("segmentation").get("initial_source").getAsString());

        JsonObject engagement = event("BC_Post_Engagement").getAsJsonObject("segmentation");
        assertEquals("1", engagement.get("post_view").getAsString());
        assertEquals("42", engagement.get("post_id").getAsString());
        assertFalse("null extras are left out", engagement.has("trending_group"));
    }

    /** A post page's visit share event reports its magazine and medium too. */
    @Test
    public void shareEventReportsItsMagazineAndMedium() {
        new ShareEvent("Facebook", "discover", "visit", "42", "look", "Lips");
        UMA.flush();

        JsonObject share = event("BC_Share").getAsJsonObject("segmentation");
        assertEquals("look", share.get("magazine_id").getAsString());
        assertEquals("Lips", share.get("medium").getAsString());
    }
}
