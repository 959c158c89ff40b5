// Stand-in for the content server (looks, SKUs, templates), which is outside: a small HTTP server
// on this machine that answers the app's service calls from JSON files in a folder. A call of
// /service/V2/<api> (or /service/<api>) gets <folder>/<api>.json; a call without a file gets
// {"status":"NOTFOUND"}, except init, which answers OK with no service URLs of its own (the app
// then calls <server>/service/V2/<api> for each service). Other files under the folder (zips,
// images) are served by their path. sendMail and phoneSwitch are served as the server does: a
// mail is kept (getMails) and a phone's notification switch is kept (getPhoneSwitch), answered
// {"status":"OK"}; a mail with no subject, no receiver, or a sender or receiver that is not an
// e-mail address, and a switch that is neither True nor False, are refused with HTTP 400 and
// {"status":"ERROR"}.
package com.torletro.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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
        for (String prefix : new String[]{"/service/V2/", "/service/"}) {
            server.createContext(prefix + "sendMail", this::sendMail);
            server.createContext(prefix + "phoneSwitch", this::phoneSwitch);
        }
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

    /** The mails taken so far, oldest first: each the form fields it was sent with. */
    public synchronized List<Map<String, String>> getMails() {
        return new ArrayList<>(mails);
    }

    /** The notification switch a phone (its phoneId) last set: true on, false off, null never set. */
    public synchronized Boolean getPhoneSwitch(String phoneId) {
        return phoneSwitches.get(phoneId);
    }

    private static final Pattern ADDRESS = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");
    private static final String OK = "{\"status\":\"OK\"}";
    private static final String ERROR = "{\"status\":\"ERROR\"}";

    private final List<Map<String, String>> mails = new ArrayList<>();
    private final Map<String, Boolean> phoneSwitches = new HashMap<>();

    /**
     * Takes a mail: the feedback form (sender, receviers joined by commas, subject, text) or an
     * address form (email, subject, content or payload). An empty sender is allowed.
     */
    private void sendMail(HttpExchange exchange) throws IOException {
        Map<String, String> mail = formFields(exchange);
        String receivers = mail.containsKey("receviers") ? mail.get("receviers") : mail.get("email");
        String sender = mail.getOrDefault("sender", "");
        boolean valid = receivers != null && !receivers.isEmpty()
                && (sender.isEmpty() || ADDRESS.matcher(sender).matches());
        if (valid) {
            for (String receiver : receivers.split(",")) {
                valid &= ADDRESS.matcher(receiver.trim()).matches();
            }
        }
        if (valid && (mail.containsKey("subject") || mail.containsKey("payload"))) {
            synchronized (this) {
                mails.add(mail);
            }
            send(exchange, 200, "application/json", OK.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 400, "application/json", ERROR.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keeps a phone's notification switch ("on": True or False, any case) under its phoneId. */
    private void phoneSwitch(HttpExchange exchange) throws IOException {
        Map<String, String> form = formFields(exchange);
        String on = form.get("on");
        if ("true".equalsIgnoreCase(on) || "false".equalsIgnoreCase(on)) {
            synchronized (this) {
                phoneSwitches.put(form.getOrDefault("phoneId", ""), Boolean.parseBoolean(on.toLowerCase()));
            }
            send(exchange, 200, "application/json", OK.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 400, "application/json", ERROR.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The form fields of the query and of a urlencoded body. */
    private static Map<String, String> formFields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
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
