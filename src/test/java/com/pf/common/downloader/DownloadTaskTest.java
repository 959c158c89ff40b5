/*
 * Runs a multi-part download against a local socket server that advertises byte ranges but always
 * answers 200 with the full 600 KiB body. Either of two outcomes passes: the target holds exactly
 * that body, or the download failed and no target file is left. The server thread and the test
 * share only the ServerSocket, whose close in finally ends the serving loop.
 */
package com.pf.common.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.NamedThreadFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A server that says it serves byte ranges but answers every range with 200 and the whole
     * file: the download gives that file, or fails and leaves none, never a mix of copies.
     */
    @Test
    public void aRangeAnsweredWithTheWholeFileGivesNoMixedFile() throws Exception {
        // Byte i holds i mod 251; for example, bytes 250, 251 and 252 are 250, 0 and 1, so data
        // written at a wrong offset almost always differs from the array.
        final byte[] body = new byte[600 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i % 251);
        }
        // Port 0 takes any free loopback port, and the backlog of 50 lets parallel part requests
        // wait while the single thread serves one connection at a time.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // If a client closes before the blank line, readLine returns null, the
                    // NullPointerException lands in the catch below, and the loop takes the next
                    // connection.
                    while (!in.readLine().isEmpty()) {
                        // the request's headers, Range among them, are not read
                    }
                    OutputStream out = socket.getOutputStream();
                    // The length is the whole file, 614400 bytes, whatever range was asked for.
                    out.write(("HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } catch (Exception ignored) {
                    // the client may stop reading, or the server is closed
                }
            }
        });
        serving.start();
        File target = new File(folder.getRoot(), "file.zip");
        try {
            ListenableFuture<MultiPartTaskManager.DownloadResult> download = new MultiPartDownloader(2, NamedThreadFactory.withName("DownloadTaskTest"))
                    .newBuilder()
                    .setUriAndFile(URI.create("http://127.0.0.1:" + server.getLocalPort() + "/file.zip"), target)
                    .setFileSize(body.length)
                    .setTag("file.zip")
                    .build()
                    .start();
            // Polls for up to 30 seconds, draining the main looper each round in case the result
            // is delivered through it, with 20 ms sleeps between checks.
            long deadline = System.currentTimeMillis() + 30000;
            while (!download.isDone() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(download.isDone());
            try {
                download.get();
                assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            } catch (ExecutionException e) {
                assertFalse(target.exists());
            }
        } finally {
            server.close();
        }
    }
}
