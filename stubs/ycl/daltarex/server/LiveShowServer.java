// Stand-in for the live show service and its message rooms (an outside server): a small HTTP
// server on this machine that answers the init, join/leave/heartbeat, the shows put on it (listLive
// by status, start time, brand and page, pending until their start; listVideoWall: those on air; getLiveInfo, getStaticLiveInfo;
// listLauncherBanner: those put on the launcher's banner),
// replay join/leave/heartbeat, viewer list, message and gift calls, the banners put on it (the
// init's misc.banner) (the gifts put on it, page by
// page; a gift sent is paid from the sender's coins on the social stand-in, hearts sent are
// counted), the store's products put on a show and the notifications of brands' shows, and serves
// each room's messages as numbered packs per priority, as the app reads them.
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
    private static final byte[] GIFT_IMAGE = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final HttpServer server;
    /**
     * Per room and priority ("hi", "me", "lo"), the packs in the order they were sent; a pack's
     * offset is its index.
     */
    private final Map<Long, Map<String, List<String>>> rooms = new HashMap<>();
    private final Map<Long, Integer> viewers = new HashMap<>();
    /** The social service whose coins (the user's one balance) pay for gifts; null: none. */
    private final com.torletro.beautycircle.server.BeautyCircleServer social;
    /** Per show, the ids of the store's products put on it (getStaticLiveInfo's productIds). */
    private final Map<Long, com.google.gson.JsonArray> products = new HashMap<>();
    /** The live notifications of the brands' shows (listNotification), and the brands (misc.brandList). */
    private final List<JsonObject> notifications = new ArrayList<>();
    private final com.google.gson.JsonArray brands = new com.google.gson.JsonArray();
    /** Per show, the hearts (likes) its viewers have sent. */
    private final Map<Long, Long> hearts = new HashMap<>();
    /** Per show, the viewers watching its replay. */
    private final Map<Long, Integer> replayViewers = new HashMap<>();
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
     * The init's misc.banner: per place ("scheduleTopImg", "scheduleImg", "launcherGirlImg",
     * "launcherFeedImg"), the URL of its banner image.
     */
    private final JsonObject banner = new JsonObject();

    /**
     * Listens on 127.0.0.1 at a free port.
     */
    public LiveShowServer() throws IOException {
        this(null);
    }

    /**
     * Listens on 127.0.0.1 at a free port; gifts are paid from the coins the social service
     * keeps for the signed-in user.
     */
    public LiveShowServer(com.torletro.beautycircle.server.BeautyCircleServer social) throws IOException {
        this.social = social;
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

    /**
     * Stopped from another thread, the JDK's server can leave a connection it accepts at that moment
     * open and unanswered (the app's request then waits out its read timeout); stopped from its own
     * thread, in a handler, it closes every connection it accepted.
     */
    public void stop() {
        server.createContext("/stand-in-stop", exchange -> server.stop(0));
        try {
            new java.net.URL(base() + "/stand-in-stop").openStream().close();
        } catch (IOException e) {
            // the stop closed this request's connection too
        }
    }

    /**
     * Puts a message into a room as the host or the server would, e.g. type "host" or "system".
     */
    public synchronized void publish(long liveId, String type, Object message) {
        append(liveId, type, GSON.toJson(message));
    }

    /** Puts a show on air, as its host starting it would. */
    public synchronized void addLive(long liveId, String hostName, String title) {
        addLive(liveId, hostName, title, System.currentTimeMillis());
    }

    /**
     * Puts a show on that starts at startMillis: on air when that has come (e.g. yesterday),
     * else pending until then.
     */
    public synchronized void addLive(long liveId, String hostName, String title, long startMillis) {
        JsonObject live = new JsonObject();
        live.addProperty("liveId", liveId);
        live.addProperty("hostName", hostName);
        live.addProperty("title", title);
        live.addProperty("status", startMillis <= System.currentTimeMillis() ? "Started" : "Pending");
        live.addProperty("type", "Normal");
        live.addProperty("startTime", isoTime(startMillis));
        lives.add(live);
    }

    /** Ends a show on air, as its host would; its replay is then served at replayUrl, its snapshot by this service. */
    public synchronized void endLive(long liveId, String replayUrl) {
        JsonObject live = live(liveId);
        live.addProperty("status", "Ended");
        live.addProperty("endTime", isoTime(System.currentTimeMillis()));
        live.addProperty("replayUrl", replayUrl);
        com.google.gson.JsonArray snapshots = new com.google.gson.JsonArray();
        snapshots.add(base() + "/snapshot/" + liveId + ".png");
        live.add("snapshots", snapshots);
    }

    /**
     * Ends a show on air as endLive does, its replay post (postId, on the social service) opened
     * from its past-stream row and its link: on the social service given, a live post with the
     * replay URL and the show's snapshot.
     */
    public synchronized void endLive(long liveId, String replayUrl, long postId) {
        endLive(liveId, replayUrl);
        live(liveId).addProperty("postId", postId);
        if (social != null) {
            social.setLiveReplay(postId, liveId, replayUrl, live(liveId).getAsJsonArray("snapshots").get(0).getAsString());
        }
    }

    /** Gives a show the address its stream is pulled from (pullUrl). */
    public synchronized void setPullUrl(long liveId, String pullUrl) {
        live(liveId).addProperty("pullUrl", pullUrl);
    }

    /** Puts a show on the launcher's live banner (isBannerPromote): listLauncherBanner names it. */
    public synchronized void promoteOnBanner(long liveId) {
        live(liveId).addProperty("isBannerPromote", true);
    }

    /** Puts a product of the store (its id on the social service's store) on a show. */
    public synchronized void addProduct(long liveId, String productId) {
        products.computeIfAbsent(liveId, id -> new com.google.gson.JsonArray()).add(productId);
    }

    /**
     * Names a brand (misc.brandList) and, for its users, a notification of a show of the brand
     * that starts at startMillis: sent offsetMinutes before, with its title and message.
     */
    public synchronized void addNotification(long liveId, long brandUserId, String title, long startMillis, long offsetMinutes, String message) {
        JsonObject brand = new JsonObject();
        brand.addProperty("id", brandUserId);
        if (!brands.contains(brand)) {
            brands.add(brand);
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("liveId", liveId);
        notification.addProperty("brandUserId", brandUserId);
        notification.addProperty("title", title);
        notification.addProperty("startTime", isoTime(startMillis));
        notification.addProperty("notifyOffset", offsetMinutes);
        notification.addProperty("notifyMsg", message);
        notifications.add(notification);
    }

    public synchronized int getReplayViewers(long liveId) {
        Integer count = replayViewers.get(liveId);
        return count == null ? 0 : count;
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
        JsonObject images = new JsonObject();
        images.addProperty("store", base() + "/gift/image/" + id + "/store.png");
        images.addProperty("send", base() + "/gift/image/" + id + "/send.png");
        gift.add("images", images);
        gifts.add(gift);
    }

    /**
     * Puts a banner image at a place of the init's misc.banner (e.g. "scheduleTopImg", the
     * schedule's top banner; "scheduleImg", the video wall's schedule entry).
     */
    public synchronized void addBanner(String place, String imageUrl) {
        banner.addProperty(place, imageUrl);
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
        if (path.startsWith("/gift/image/") || path.startsWith("/snapshot/")) {
            // Each gift's pictures (in the shop, when sent) and each ended show's snapshot: a plain one-pixel image.
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, GIFT_IMAGE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(GIFT_IMAGE);
            }
            return;
        }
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
        String now = isoTime(System.currentTimeMillis());
        for (JsonObject live : lives) {
            // a pending show goes on air at its start time
            if (live.get("status").getAsString().equals("Pending") && live.get("startTime").getAsString().compareTo(now) <= 0) {
                live.addProperty("status", "Started");
            }
        }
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
                // The shows of the asked states whose start is in [startTimeFrom, startTimeTo)
                // (ISO times compare as strings), of the brand asked (brandUserId: the brand whose
                // notification names the show), by start time, the page at offset; each says
                // whether the signed-in user (token) set its reminder on the social service.
                List<String> states = new ArrayList<>();
                for (JsonElement state : JsonParser.parseString(form.getOrDefault("status", "[]")).getAsJsonArray()) {
                    states.add(state.getAsString());
                }
                String from = form.get("startTimeFrom");
                String to = form.get("startTimeTo");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject live : lives) {
                    String start = live.get("startTime").getAsString();
                    if (states.contains(live.get("status").getAsString())
                            && (from == null || from.isEmpty() || start.compareTo(from) >= 0)
                            && (to == null || to.isEmpty() || start.compareTo(to) < 0)
                            && (!form.containsKey("brandUserId") || brandOf(live) == parseLong(form.get("brandUserId")))) {
                        JsonObject row = live.deepCopy();
                        row.addProperty("remindMe", social != null && social.isSubscribed(form.get("token"), "LIVE_REMIND", live.get("liveId").getAsLong()));
                        found.add(row);
                    }
                }
                found.sort((a, b) -> a.get("startTime").getAsString().compareTo(b.get("startTime").getAsString()));
                if (!Boolean.parseBoolean(form.get("asc"))) {
                    java.util.Collections.reverse(found);
                }
                return page(found, form).toString();
            }
            case "/live/listVideoWall": {
                List<JsonObject> onAir = new ArrayList<>();
                for (JsonObject live : lives) {
                    String status = live.get("status").getAsString();
                    if (status.equals("Started") || status.equals("Paused")) {
                        onAir.add(info(live));
                    }
                }
                JsonObject response = page(onAir, form);
                response.addProperty("featuredVideoCount", 0);
                return response.toString();
            }
            case "/live/listLauncherBanner": {
                // The shows put on the launcher's banner, as getLiveInfo gives them.
                com.google.gson.JsonArray results = new com.google.gson.JsonArray();
                for (JsonObject live : lives) {
                    if (live.has("isBannerPromote")) {
                        results.add(info(live));
                    }
                }
                JsonObject response = ok();
                response.add("results", results);
                return response.toString();
            }
            case "/live/getLiveInfo": {
                JsonObject live = live(liveId);
                if (live == null) {
                    return error("no such live");
                }
                JsonObject response = info(live);
                response.addProperty("_status", "OK");
                return response.toString();
            }
            case "/live/getStaticLiveInfo": {
                if (live(liveId) == null) {
                    return error("no such live");
                }
                JsonObject response = ok();
                response.addProperty("enableGift", !gifts.isEmpty());
                if (products.containsKey(liveId)) {
                    response.add("productIds", products.get(liveId));
                }
                // the host's messages sent so far, oldest first, for a viewer who joins later
                com.google.gson.JsonArray history = new com.google.gson.JsonArray();
                for (String pack : room(liveId).get("hi")) {
                    JsonObject packed = JsonParser.parseString(pack).getAsJsonObject();
                    if (packed.has("host")) {
                        for (JsonElement message : packed.getAsJsonArray("host")) {
                            JsonObject entry = new JsonObject();
                            entry.addProperty("type", "host");
                            entry.add("data", message);
                            history.add(entry);
                        }
                    }
                }
                response.add("historyMsg", history);
                return response.toString();
            }
            case "/live/getBrandInfo":
                // No brand has put its look (font, like images) on this service.
                return ok().toString();
            case "/replay/replayJoinLive":
                replayViewers.put(liveId, getReplayViewers(liveId) + 1);
                return ok().toString();
            case "/replay/replayLeaveLive":
                replayViewers.put(liveId, Math.max(0, getReplayViewers(liveId) - 1));
                return ok().toString();
            case "/replay/replayHeartBeat":
                return ok().toString();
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
                if ("heart".equals(type)) {
                    hearts.merge(liveId, 1L, Long::sum);
                }
                return ok().toString();
            }
            case "/gift/listGift":
                return page(gifts, form).toString();
            case "/live/listNotification": {
                JsonObject response = new JsonObject();
                response.addProperty("_status", "success");
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                notifications.forEach(list::add);
                response.add("notifications", list);
                return response.toString();
            }
            case "/gift/sendGift": {
                // Each send pays the gift's cost from the sender's coins on the social service
                // (one balance); remain is what is left.
                String token = form.get("token");
                JsonObject gift = null;
                for (JsonObject offered : gifts) {
                    if (offered.get("id").getAsLong() == parseLong(form.get("giftId"))) {
                        gift = offered;
                    }
                }
                if (gift == null || token == null) {
                    return error("no such gift or sender");
                }
                Long remain = social == null ? null : social.spendCoins(token, gift.get("cost").getAsLong(), gift.get("singularName").getAsString());
                if (remain == null) {
                    return error("coin is not enough");
                }
                JsonObject response = ok();
                response.addProperty("remain", remain);
                return response.toString();
            }
            default:
                return null;
        }
    }

    private String init() {
        String base = base();
        JsonObject live = new JsonObject();
        for (String call : new String[]{"joinLive", "leaveLive", "heartBeat", "listLive", "listLiveViewer",
                "listVideoWall", "getLiveInfo", "getStaticLiveInfo", "getBrandInfo", "listNotification", "listLauncherBanner"}) {
            live.addProperty(call, "{write}/live/" + call);
        }
        JsonObject replay = new JsonObject();
        for (String call : new String[]{"replayJoinLive", "replayLeaveLive", "replayHeartBeat"}) {
            replay.addProperty(call, "{write}/replay/" + call);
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
        response.add("replay", replay);
        response.add("message", message);
        response.add("gift", gift);
        JsonObject misc = new JsonObject();
        misc.add("banner", banner.deepCopy());
        misc.add("brandList", brands.deepCopy());
        response.add("misc", misc);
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

    private JsonObject live(long liveId) {
        for (JsonObject live : lives) {
            if (live.get("liveId").getAsLong() == liveId) {
                return live;
            }
        }
        return null;
    }

    /** The brand whose notification names the show; 0: none. */
    private long brandOf(JsonObject live) {
        for (JsonObject notification : notifications) {
            if (notification.get("liveId").getAsLong() == live.get("liveId").getAsLong()) {
                return notification.get("brandUserId").getAsLong();
            }
        }
        return 0;
    }

    /** The show as getLiveInfo gives it: what was put on it and its viewer counts. */
    private JsonObject info(JsonObject live) {
        JsonObject info = live.deepCopy();
        info.addProperty("currentViewers", getViewers(live.get("liveId").getAsLong()));
        info.addProperty("totalHearts", hearts.getOrDefault(live.get("liveId").getAsLong(), 0L));
        return info;
    }

    /** The page at offset (limit items) of the list, with its total size. */
    private static JsonObject page(List<JsonObject> items, Map<String, String> form) {
        int from = (int) Math.min(parseLong(form.get("offset")), items.size());
        int to = (int) Math.min(from + parseLong(form.get("limit")), items.size());
        com.google.gson.JsonArray results = new com.google.gson.JsonArray();
        for (JsonObject item : items.subList(from, to)) {
            results.add(item);
        }
        JsonObject response = ok();
        response.add("results", results);
        response.addProperty("totalSize", items.size());
        return response;
    }

    private static String isoTime(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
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
