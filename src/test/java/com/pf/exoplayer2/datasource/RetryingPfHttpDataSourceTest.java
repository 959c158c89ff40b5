/*
 * Tests the HTTP data source that the retrying factory builds, against a local JDK HttpServer that
 * serves a ten-byte body and honours an open-ended Range header. One test opens at an offset,
 * reads to the end and checks the bytes, then opens a path the server does not know and expects
 * the 404 to surface as an exception.
 */
package com.pf.exoplayer2.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RetryingPfHttpDataSourceTest {
    /**
     * Ten ASCII digits, so any byte's value equals its offset and a wrong range shows up as the
     * wrong digits.
     */
    private static final byte[] BODY = "0123456789".getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server is
        // running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/seg.ts", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Parses a header of the form "bytes=4-": the six characters of "bytes=" are skipped
            // and the number runs up to the dash, so from is 4; an end offset after the dash is
            // ignored.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            // With a range, the answer is 206 and the length counts only the rest of the body (10
            // - 4 = 6 bytes); without one, it is 200 with all 10.
            exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, from, BODY.length - from);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void readsTheRequestedRangeAndRefusesAnErrorStatus() throws Exception {
        DataSource source = new RetryingPfHttpDataSourceFactory("test", null, 2000, 2000, false).createDataSource();
        // Position 4 makes the source send a Range header, and open returns the length the server
        // declared, 6.
        long length = source.open(new DataSpec.Builder().setUri(Uri.parse(base + "/seg.ts")).setPosition(4).build());
        assertEquals(6, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4];
        int read;
        // The four-byte buffer is smaller than the six bytes left, so the loop must gather more
        // than one read until the source reports end of input.
        while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, read);
        }
        source.close();
        assertEquals("456789", new String(out.toByteArray(), StandardCharsets.US_ASCII));

        try {
            // No context matches /missing.ts, so the JDK server answers 404 itself.
            source.open(new DataSpec(Uri.parse(base + "/missing.ts")));
            fail("a 404 opens nothing");
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(404, e.responseCode);
        }
    }
}
