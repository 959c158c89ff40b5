/*
 * Tests that LivePlayer moves on to the next entry of its playlist when the current stream cannot
 * be played. A local HttpServer records every requested path and serves a one-segment HLS
 * playlist, its segment and a truncated WAV file, answering 404 to anything else. Each test builds
 * the embedded live layout, starts playback on a failing first entry, pumps the Robolectric main
 * looper until the second entry's segment is requested, then releases the player and checks the
 * recorded request order. One test fails through an HTTP 404, the other through a file that cannot
 * be parsed.
 */
package com.pf.exoplayer2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    /**
     * A three-line HLS media playlist: one two-second segment, seg0.ts, closed by ENDLIST so the
     * player has no reason to reload it.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
            + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
    /** A WAV file cut off after its RIFF header: reading its format ends in an EOFException without a message. */
    private static final byte[] CUT_WAV = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};
    /**
     * Written on the server's thread and read on the test thread, so it uses a list that is safe
     * for that without locking.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context at "/" receives every path, so unknown paths reach this handler and get a 404
        // from it.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The segment is four 188-byte MPEG-TS packets' worth of zero bytes, 752 in all.
            byte[] body = path.equals("/live/index.m3u8") ? PLAYLIST.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/live/seg0.ts") ? new byte[188 * 4]
                    : path.equals("/cut/clip.wav") ? CUT_WAV : null;
            // A length of -1 tells the JDK server that the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the 404 answers too, for which no body stream was opened.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aStreamThatFailsToLoadGivesWayToTheNextOfThePlaylist() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.daltarex_fragment_live_embedded, null);
        final List<Integer> errorCounts = new CopyOnWriteArrayList<>();
        LivePlayer.Listener listener = new LivePlayer.ListenerAdapter() {
            @Override
            public void onLoadError(IOException e, int retryCount) {
                errorCounts.add(retryCount);
            }
        };
        LivePlayer player = LivePlayer.create(activity, (AspectRatioFrameLayout) root.findViewById(R.id.video_frame),
                listener, false, null);
        player.attachControls(root.findViewById(R.id.status_view), false);
        // The order matters: the missing stream comes first, and the working one is the entry to
        // fall back to.
        player.setPlaylist(base + "/gone/index.m3u8", base + "/live/index.m3u8");

        player.play(activity, true, Uri.parse(base + "/gone/index.m3u8"), 0, LivePlayer.VideoControlMode.NORMAL);
        // Each pass advances the main looper by 20 ms of virtual time and then sleeps 5 ms of real
        // time so the loader and server threads can run; it stops early once the fallback segment
        // has been requested, or after 1000 passes.
        for (int i = 0; i < 1000 && !requests.contains("/live/seg0.ts"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Released before the asserts, so a failing assert does not leave the player's threads
        // running.
        player.release();

        assertEquals("/gone/index.m3u8", requests.get(0));
        assertEquals("the playlist error reaches the listener as the first retry", Integer.valueOf(1), errorCounts.get(0));
        // An index above 0 shows the fallback playlist was asked for after the first request.
        assertTrue(requests.toString(), requests.indexOf("/live/index.m3u8") > 0);
        assertTrue("the next stream's segment is loaded: " + requests, requests.contains("/live/seg0.ts"));
        // Asserts that the player does not report itself prepared once released.
        assertFalse(player.isPrepared());
    }

    @Test
    public void aFileCutShortGivesWayToTheNextOfThePlaylist() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.daltarex_fragment_live_embedded, null);
        LivePlayer player = LivePlayer.create(activity, (AspectRatioFrameLayout) root.findViewById(R.id.video_frame),
                new LivePlayer.ListenerAdapter() {
                }, false, null);
        player.attachControls(root.findViewById(R.id.status_view), false);
        player.setPlaylist(base + "/cut/clip.wav", base + "/live/index.m3u8");

        // Here the server answers 200, so the failure comes from parsing the truncated WAV rather
        // than from an HTTP status.
        player.play(activity, true, Uri.parse(base + "/cut/clip.wav"), 0, LivePlayer.VideoControlMode.NORMAL);
        for (int i = 0; i < 1000 && !requests.contains("/live/seg0.ts"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        player.release();

        assertEquals("/cut/clip.wav", requests.get(0));
        assertTrue("the next stream's segment is loaded: " + requests, requests.contains("/live/seg0.ts"));
    }
}
