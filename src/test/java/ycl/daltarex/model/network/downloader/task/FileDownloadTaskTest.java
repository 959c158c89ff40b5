/*
 * Starts a JDK HttpServer on loopback that serves a fixed JSON body at "/lo/3" and drives
 * FileDownloadTask against it. A request for that path should write the exact bytes to the file
 * and complete the future with that file. A request for "/lo/4", which has no handler, should fail
 * the future with a message starting "404" and leave the file missing or empty.
 */
package ycl.daltarex.model.network.downloader.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {

    /**
     * The body is encoded as UTF-8 bytes once, so the Content-Length and the byte comparison use
     * the same array.
     */
    private static final byte[] PACK = "{\"heart\":[{\"userId\":\"7\"}]}".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a context, so the JDK server answers any request for "/lo/4" with its
        // own 404 response.
        server.createContext("/lo/3", exchange -> {
            // Sending the exact length gives the client a fixed-length body rather than a chunked
            // one.
            exchange.sendResponseHeaders(200, PACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PACK);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private URI uri(String path) {
        // The port is read from the bound address because it is only known after the server has
        // been created.
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void writesTheBodyToTheFileAndEndsWithIt() throws Exception {
        // createTempFile leaves an empty file on disk. That is why the failure test accepts a file
        // that still exists as long as it is empty.
        File file = File.createTempFile("msg-lo", "3");
        FileDownloadTask task = new FileDownloadTask(uri("/lo/3"), file, 5000, 5000);
        task.download();
        assertArrayEquals(PACK, Files.readAllBytes(task.getFuture().get(5, TimeUnit.SECONDS).toPath()));
    }

    @Test
    public void aMissingMessageFailsAndLeavesNoFile() throws Exception {
        File file = File.createTempFile("msg-lo", "4");
        FileDownloadTask task = new FileDownloadTask(uri("/lo/4"), file, 5000, 5000);
        task.download();
        try {
            task.getFuture().get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // The cause's message is also used as the assertion message, so a failing run shows
            // what the task reported.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("404"));
        }
        assertFalse(file.exists() && file.length() > 0);
    }
}
