/*
 * Runs NetTask against a loopback HttpServer made fresh for each test. /echo answers with the
 * request's method and raw query, with a 404 when the path ends in /missing, and /nobody answers
 * 404 with no body. The tests check how fields and query values are encoded, that an error status
 * still gives a response with its body, that an async GET is answered from a cache once the server
 * is gone, and that no server fails with BAD_REQUEST.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetTaskTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and backlog 0 leaves the queue length to the system; base is
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // getRawQuery keeps the encoding the client sent and is null when there is no query,
            // which the missing case expects as query=null.
            byte[] body = ("method=" + exchange.getRequestMethod() + " query=" + exchange.getRequestURI().getRawQuery())
                    .getBytes(StandardCharsets.UTF_8);
            int status = exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/nobody", exchange -> {
            // A length of -1 tells HttpServer there is no body, so the response has nothing to
            // read.
            exchange.sendResponseHeaders(404, -1);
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
    public void getSendsTheFormFieldsAsQueryAndReturnsStatusAndBody() throws Exception {
        HttpRequest request = new HttpRequest(base + "/echo");
        // The space in a b is expected as %20, not +, and the int 3 as its decimal text.
        request.addFormField("name", "a b");
        request.addFormField("n", 3);
        NetTask.NetTaskResponse response = NetTask.getNoRetry().execute(request).get(10, TimeUnit.SECONDS);
        assertEquals(200, response.statusCode);
        assertEquals("method=GET query=name=a%20b&n=3", response.body);

        // an error status is an answer too: its body comes from the error stream
        NetTask.NetTaskResponse missing = NetTask.getNoRetry().execute(new HttpRequest(base + "/echo/missing"))
                .get(10, TimeUnit.SECONDS);
        assertEquals(404, missing.statusCode);
        assertEquals("method=GET query=null", missing.body);
    }

    @Test
    public void aQueryValueKeepsItsEqualsSigns() throws Exception {
        // The value's = signs are expected as %3D, while the = after the key stays as it is.
        NetTask.NetTaskResponse response = NetTask.getNoRetry().execute(new HttpRequest(base + "/echo?sig=YQ=="))
                .get(10, TimeUnit.SECONDS);
        assertEquals("method=GET query=sig=YQ%3D%3D", response.body);
    }

    @Test
    public void anErrorStatusWithoutABodyIsAnAnswerWithAnEmptyBody() throws Exception {
        NetTask.NetTaskResponse response = NetTask.getNoRetry().execute(new HttpRequest(base + "/nobody"))
                .get(10, TimeUnit.SECONDS);
        assertEquals(404, response.statusCode);
        assertEquals("", response.body);
    }

    @Test
    public void anAsyncGetIsKeptAndAnsweredFromTheCacheWhenTheServerIsGone() throws Exception {
        HttpRequest request = new HttpRequest(base + "/echo?v=1");
        request.setAsync(true);
        assertEquals("method=GET query=v=1", NetTask.getNoRetry().execute(request).get(10, TimeUnit.SECONDS).body);

        // With the server stopped, only a cached copy can answer the same URL, so the 200 and the
        // body must match the first answer.
        server.stop(0);
        HttpRequest again = new HttpRequest(base + "/echo?v=1");
        again.setAsync(true);
        NetTask.NetTaskResponse cached = NetTask.getNoRetry().execute(again).get(10, TimeUnit.SECONDS);
        assertEquals(200, cached.statusCode);
        assertEquals("method=GET query=v=1", cached.body);
    }

    @Test
    public void aServerThatIsNotThereFailsWithBadRequest() throws Exception {
        // Nothing listens on the port, so the connection fails, and the expected code is
        // BAD_REQUEST.
        server.stop(0);
        try {
            NetTask.getNoRetry().execute(new HttpRequest(base + "/echo")).get(10, TimeUnit.SECONDS);
            fail("no server, no response");
        } catch (PromisedTask.TaskError e) {
            assertEquals(NetTask.ErrorCode.BAD_REQUEST.getCode(), e.errorCode);
        }
    }
}
