// Stand-in for the live show service and its message rooms (an outside server): a small HTTP
// server on this machine that answers the init, join/leave/heartbeat, viewer list, message and gift
// calls (the gifts put on it, page by page) and serves each room's messages as numbered packs per
// priority, as the app reads them.
package ycl.daltarex.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveShowServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    /**
     * Per room and priority ("hi", "me", "lo"), the packs in the order they were sent; a pack's
     * offset is its index.
     */
    private final Map<Long, Map<String, List<String>>> rooms = new HashMap<>();
    private final Map<Long, Integer> viewers = new HashMap<>();
    /** The shows on air (listLive answers them), in the order added. */
    private final List<JsonObject> lives = new ArrayList<>();
    /**
     * Per room, the viewers listLiveViewer names (put on it with addViewer).
     */
    private final Map<Long, List<JsonObject>> viewerList = new HashMap<>();
    /**
     * The gifts the service offers, in the order they were put on it.
     */
    private final List<JsonObject> gifts = new ArrayList<>();

    /**
     * Listens on 127.0.0.1 at a free port.
     */
    public LiveShowServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The URL the app is given as its init URL (DaltaRex.setUserToken).
     */
    public String getInitUrl() {
        return base() + "/init";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Puts a message into a room as the host or the server would, e.g. type "host" or "system".
     */
    public synchronized void publish(long liveId, String type, Object message) {
        append(liveId, type, GSON.toJson(message));
    }

    /** Puts a show on air, as its host starting it would. */
    public synchronized void addLive(long liveId, String hostName, String title) {
        JsonObject live = new JsonObject();
        live.addProperty("liveId", liveId);
        live.addProperty("hostName", hostName);
        live.addProperty("title", title);
        live.addProperty("status", "Started");
        lives.add(live);
    }

    /**
     * Offers a gift (listGift pages through the gifts in the order they were added).
     */
    public synchronized void addGift(long id, int cost, String name) {
        JsonObject gift = new JsonObject();
        gift.addProperty("id", id);
        gift.addProperty("cost", cost);
        gift.addProperty("singularName", name);
        gift.addProperty("pluralName", name + "s");
        gift.addProperty("limit", 0);
        gifts.add(gift);
    }

    /**
     * Names a viewer in the room's viewer list.
     */
    public synchronized void addViewer(long liveId, long userId, String displayName) {
        JsonObject viewer = new JsonObject();
        viewer.addProperty("userId", userId);
        viewer.addProperty("displayName", displayName);
        viewerList.computeIfAbsent(liveId, id -> new ArrayList<>()).add(viewer);
    }

    public synchronized int getViewers(long liveId) {
        Integer count = viewers.get(liveId);
        return count == null ? 0 : count;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        String body;
        synchronized (this) {
            body = answer(path, form);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> form) {
        if (path.equals("/init")) {
            return init();
        }
        if (path.startsWith("/msg/")) {
            // /msg/<liveId>/<priority>/<offset>
            String[] parts = path.split("/");
            if (parts.length != 5) {
                return null;
            }
            List<String> packs = room(Long.parseLong(parts[2])).get(parts[3]);
            int offset = Integer.parseInt(parts[4]);
            return packs == null || offset >= packs.size() ? null : packs.get(offset);
        }
        long liveId = parseLong(form.get("liveId"));
        switch (path) {
            case "/live/joinLive": {
                viewers.put(liveId, getViewers(liveId) + 1);
                Map<String, List<String>> room = room(liveId);
                JsonObject offset = new JsonObject();
                for (String priority : new String[]{"hi", "me", "lo"}) {
                    offset.addProperty(priority, room.get(priority).size());
                }
                JsonObject response = ok();
                response.addProperty("downloadUrl", base() + "/msg/" + liveId);
                response.add("msgOffset", offset);
                return response.toString();
            }
            case "/live/listLive": {
                JsonObject response = ok();
                com.google.gson.JsonArray results = new com.google.gson.JsonArray();
                for (JsonObject live : lives) {
                    results.add(live);
                }
                response.add("results", results);
                response.addProperty("totalSize", lives.size());
                return response.toString();
            }
            case "/live/leaveLive":
                viewers.put(liveId, Math.max(0, getViewers(liveId) - 1));
                return ok().toString();
            case "/live/listLiveViewer": {
                com.google.gson.JsonArray results = new com.google.gson.JsonArray();
                for (JsonObject viewer : viewerList.getOrDefault(liveId, new ArrayList<JsonObject>())) {
                    results.add(viewer);
                }
                JsonObject response = ok();
                response.add("results", results);
                return response.toString();
            }
            case "/live/heartBeat": {
                JsonObject response = ok();
                response.addProperty("nextTimeout", 30);
                return response.toString();
            }
            case "/message/sendMessage":
            case "/message/sendMsg": {
                String type = form.get("type");
                String data = form.get("data");
                if (type == null || data == null) {
                    return error("missing type or data");
                }
                append(liveId, type, data);
                return ok().toString();
            }
            case "/gift/listGift": {
                int from = (int) Math.min(parseLong(form.get("offset")), gifts.size());
                int to = (int) Math.min(from + parseLong(form.get("limit")), gifts.size());
                com.google.gson.JsonArray results = new com.google.gson.JsonArray();
                for (JsonObject gift : gifts.subList(from, to)) {
                    results.add(gift);
                }
                JsonObject response = ok();
                response.add("results", results);
                response.addProperty("totalSize", gifts.size());
                return response.toString();
            }
            case "/gift/sendGift": {
                JsonObject response = ok();
                response.addProperty("remain", 0);
                return response.toString();
            }
            default:
                return null;
        }
    }

    private String init() {
        String base = base();
        JsonObject live = new JsonObject();
        for (String call : new String[]{"joinLive", "leaveLive", "heartBeat", "listLive", "listLiveViewer"}) {
            live.addProperty(call, "{write}/live/" + call);
        }
        JsonObject message = new JsonObject();
        message.addProperty("sendMessage", "{write}/message/sendMessage");
        message.addProperty("sendMsg", "{write}/message/sendMsg");
        JsonObject gift = new JsonObject();
        gift.addProperty("listGift", "{write}/gift/listGift");
        gift.addProperty("sendGift", "{write}/gift/sendGift");
        JsonObject domain = new JsonObject();
        domain.addProperty("write", base);
        JsonObject response = new JsonObject();
        response.add("domain", domain);
        response.add("live", live);
        response.add("message", message);
        response.add("gift", gift);
        return response.toString();
    }

    /**
     * Host and system messages go out first (hi), chat, gifts and captions next (me), hearts last
     * (lo).
     */
    private void append(long liveId, String type, String data) {
        String priority = "host".equals(type) || "system".equals(type) ? "hi" : "heart".equals(type) ? "lo" : "me";
        JsonElement message = JsonParser.parseString(data);
        JsonObject pack = new JsonObject();
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add(message);
        pack.add(type, list);
        room(liveId).get(priority).add(pack.toString());
    }

    private Map<String, List<String>> room(long liveId) {
        Map<String, List<String>> room = rooms.get(liveId);
        if (room == null) {
            room = new LinkedHashMap<>();
            room.put("hi", new ArrayList<String>());
            room.put("me", new ArrayList<String>());
            room.put("lo", new ArrayList<String>());
            rooms.put(liveId, room);
        }
        return room;
    }

    private static JsonObject ok() {
        JsonObject response = new JsonObject();
        response.addProperty("_status", "OK");
        return response;
    }

    private static String error(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("_status", "ERROR");
        response.addProperty("errorCode", message);
        return response.toString();
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The fields of a multipart or url-encoded form body, and of the query.
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseEncoded(query, form);
        }
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int nameAt = part.indexOf("name=\"");
                int bodyAt = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || bodyAt < 0) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(bodyAt + 4);
                form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        } else if (!body.isEmpty()) {
            parseEncoded(body, form);
        }
        return form;
    }

    private static void parseEncoded(String encoded, Map<String, String> form) {
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
