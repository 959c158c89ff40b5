// Stand-in for the content server (looks, SKUs, templates), which is outside: a small HTTP server
// on this machine that answers the app's service calls from JSON files in a folder. A call of
// /service/V2/<api> (or /service/<api>) gets <folder>/<api>.json; a call without a file gets
// {"status":"NOTFOUND"}, except init, which answers OK with no service URLs of its own (the app
// then calls <server>/service/V2/<api> for each service). Other files under the folder (zips,
// images) are served by their path.
package com.torletro.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ContentServer {

    private static final String INIT_ANSWER = "{\"status\":\"OK\",\"result\":\"OK\",\"urls\":{}}";
    private static final String NOT_FOUND = "{\"status\":\"NOTFOUND\"}";

    private final HttpServer server;
    private final File root;

    /** Listens on 127.0.0.1 at the port (0: any free one) and serves the folder. */
    public ContentServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's content_server_domain setting names, e.g. http://127.0.0.1:8180. */
    public String getDomain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream ignored = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String api = serviceName(path);
            if (api != null) {
                File file = new File(root, api + ".json");
                if (file.isFile()) {
                    send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
                } else {
                    String answer = "init".equals(api) ? INIT_ANSWER : NOT_FOUND;
                    send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The API name of a service path, or null for another path. */
    static String serviceName(String path) {
        for (String prefix : new String[]{"/service/V2/", "/service/"}) {
            if (path.startsWith(prefix) && path.length() > prefix.length() && path.indexOf('/', prefix.length()) < 0) {
                return path.substring(prefix.length());
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server: java ... ContentServer [port] [folder]; 8180 and ./content by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        File root = new File(args.length > 1 ? args[1] : "content");
        ContentServer server = new ContentServer(port, root).start();
        System.out.println("content server at " + server.getDomain() + " serving " + root.getAbsolutePath());
    }
}
