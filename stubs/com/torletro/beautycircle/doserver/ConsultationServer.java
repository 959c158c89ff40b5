// Stand-in for the consultation ("do") server (an outside server): a small HTTP server on this
// machine that answers DoNetworkManager's init with the list of its endpoints (under the {read} and
// {write} domains the app fills in) and keeps the brands, beauty advisors and calls put on it
// (addBrand, addAdvisor, addCall), answering the calls the consultation screens make from them: the
// brand list and a brand, whether a user is an advisor, advisors going on and off line, the server
// time and texts (setServerText), the customers' reviews, a user's called advisors or customers,
// the call history, a user's stats (the ratings and lengths of its calls), the gift groups (none), the device update and call ids for new
// calls. It serves a customer's call to a brand: the call is created when an advisor of the brand is
// online, and the advisor answers it at once (as the advisor's app would); the call's status,
// its sides' info, media, messages sent (none come from the advisor) and leaving (the call's length
// in seconds) are served, and a left call joins the call history under the caller's name (setAccounts);
// the rating (and report) given for a call is kept (getRating) and counts in the advisor's stats. Advisors' own calls (callers waiting for them) are not served:
// no caller ever waits.
package com.torletro.beautycircle.doserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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

public final class ConsultationServer {

    /** The lowest app version the consultation takes (misc.appVer.minimum); the app (1.0.0) meets it. */
    private static final String MINIMUM_VERSION = "1.0.0";

    private static final class Advisor {
        final long userId;
        final String name;
        final long brandId;
        boolean online;

        Advisor(long userId, String name, long brandId) {
            this.userId = userId;
            this.name = name;
            this.brandId = brandId;
        }
    }

    private static final class Call {
        final long userId;
        final String userName;
        final long advisorId;
        final long time;
        /** The call's length in seconds. */
        final long length;
        /** The customer's rating of the advisor (0: none). */
        int rate;

        Call(long userId, String userName, long advisorId, long time, long length, int rate) {
            this.userId = userId;
            this.userName = userName;
            this.advisorId = advisorId;
            this.time = time;
            this.length = length;
            this.rate = rate;
        }
    }

    /** A customer's call (participant 0) answered by an advisor (participant 1). */
    private static final class LiveCall {
        final String callId;
        final String callToken;
        final long brandId;
        final Advisor advisor;
        final long createdAt = System.currentTimeMillis();
        final String[] state = {"joined", "joined"};
        final int[] streamMask = new int[2];
        long userId;
        /** The call in the history, once the customer left. */
        Call ended;

        LiveCall(String callId, long brandId, Advisor advisor) {
            this.callId = callId;
            this.callToken = "call-token-" + callId;
            this.brandId = brandId;
            this.advisor = advisor;
        }
    }

    private final HttpServer server;
    private final String apiPath;
    /** The brands in the order added (the first is the default brand), by id. */
    private final Map<Long, JsonObject> brands = new LinkedHashMap<>();
    private final Map<Long, Advisor> advisors = new LinkedHashMap<>();
    /** The BeautyCircle server whose sign-in tokens name the app's users. */
    private com.torletro.beautycircle.server.BeautyCircleServer accounts;
    /** The calls, newest last. */
    private final List<Call> calls = new ArrayList<>();
    /** The customers' reviews of the consultation, in the order added. */
    private final List<String> reviews = new ArrayList<>();
    /** The texts the app shows (e.g. "call.page.title"), by key. */
    private final Map<String, String> texts = new HashMap<>();
    /** The call ids handed out (getCallId), in order. */
    private final List<String> callIds = new ArrayList<>();
    /** The calls created, by call id. */
    private final Map<String, LiveCall> liveCalls = new LinkedHashMap<>();
    /** The ratings given for calls (rate, comment, reportEDId, reportReason as sent), by call id. */
    private final Map<String, Map<String, String>> ratings = new HashMap<>();

    /**
     * Listens on 127.0.0.1 at the port and path of the given init URL (port 0: a free port).
     */
    public ConsultationServer(String initUrl) throws IOException {
        java.net.URI uri = java.net.URI.create(initUrl);
        apiPath = uri.getPath().substring(0, uri.getPath().lastIndexOf('/'));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Stopped from another thread, the JDK's server can leave a connection it accepts at that moment
     * open and unanswered (the app's request then waits out its read timeout); stopped from its own
     * thread, in a handler, it closes every connection it accepted.
     */
    public void stop() {
        server.createContext("/stand-in-stop", exchange -> server.stop(0));
        try {
            new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/stand-in-stop").openStream().close();
        } catch (IOException e) {
            // the stop closed this request's connection too
        }
    }

    /** The init URL of this server (the BeautyCircle init's makeupChat.domainUrl). */
    public String getInitUrl() {
        return base() + "/init";
    }

    /** Takes the tokens of the BeautyCircle server's sign-ins as the app's users. */
    public synchronized void setAccounts(com.torletro.beautycircle.server.BeautyCircleServer social) {
        accounts = social;
    }

    /**
     * Adds a brand (its id, name and fee a minute) served every day around the clock; the first
     * brand added is the default brand.
     */
    public synchronized void addBrand(long brandId, String name, int fee) {
        JsonObject info = new JsonObject();
        info.addProperty("userId", brandId);
        info.addProperty("name", name);
        JsonObject extraInfo = new JsonObject();
        extraInfo.addProperty("name", name);
        JsonObject hours = new JsonObject();
        hours.addProperty("bDay", 0);
        hours.addProperty("bHr", 0);
        hours.addProperty("bMin", 0);
        hours.addProperty("eDay", 6);
        hours.addProperty("eHr", 23);
        hours.addProperty("eMin", 59);
        JsonArray normal = new JsonArray();
        normal.add(hours);
        JsonObject serviceHours = new JsonObject();
        serviceHours.add("normal", normal);
        serviceHours.add("special", new JsonArray());
        JsonObject brand = new JsonObject();
        brand.addProperty("id", brandId);
        brand.addProperty("info", info.toString());
        brand.addProperty("extraInfo", extraInfo.toString());
        brand.addProperty("fee", fee);
        brand.addProperty("serviceHours", serviceHours.toString());
        brands.put(brandId, brand);
    }

    /** Adds a beauty advisor of a brand; online tells whether the advisor takes calls now. */
    public synchronized void addAdvisor(long userId, String name, long brandId, boolean online) {
        Advisor advisor = new Advisor(userId, name, brandId);
        advisor.online = online;
        advisors.put(userId, advisor);
    }

    /** Whether the advisor is online (as added, or as the app's online/offline set it). */
    public synchronized boolean isOnline(long userId) {
        return advisors.get(userId).online;
    }

    /** Records a call of the user (userName) with the advisor at time (ms). */
    public synchronized void addCall(long userId, String userName, long advisorId, long time) {
        addCall(userId, userName, advisorId, time, 0, 0);
    }

    /** Records a call of the user with the advisor at time (ms) that lasted length seconds, rated rate by the user (0: not rated). */
    public synchronized void addCall(long userId, String userName, long advisorId, long time, long length, int rate) {
        calls.add(new Call(userId, userName, advisorId, time, length, rate));
    }

    /** Adds a customer's review of the consultation. */
    public synchronized void addReview(String review) {
        reviews.add(review);
    }

    /** Sets a text the app shows, under its key (e.g. "call.page.title": the call page's title). */
    public synchronized void setServerText(String key, String value) {
        texts.put(key, value);
    }

    /** The call ids handed out to callers so far, in order. */
    public synchronized List<String> getCallIds() {
        return new ArrayList<>(callIds);
    }

    /** The calls created so far (ids in order). */
    public synchronized List<String> getCreatedCalls() {
        return new ArrayList<>(liveCalls.keySet());
    }

    /** How a side (0 the customer, 1 the advisor) of a created call stands: "joined" or "leaved"; null without such a call. */
    public synchronized String getCallState(String callId, int participantId) {
        LiveCall call = liveCalls.get(callId);
        return call == null ? null : call.state[participantId];
    }

    /** The rating given for a created call (its fields rate, comment, reportEDId, reportReason as sent); null before one. */
    public synchronized Map<String, String> getRating(String callId) {
        return ratings.get(callId);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + apiPath;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(readBody(exchange.getRequestBody()), contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else {
            parseForm(readBody(exchange.getRequestBody()), params);
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.startsWith(apiPath + "/") ? path.substring(apiPath.length() + 1) : "";
        int status = 200;
        String body;
        synchronized (this) {
            switch (action) {
                case "init":
                    body = init().toString();
                    break;
                case "brand/listBrand":
                    body = listBrand(params).toString();
                    break;
                case "brand/getBrand": {
                    JsonObject brand = brandOf(parseLong(params.get("id")));
                    if (brand == null) {
                        status = 404;
                        body = "{\"status\":\"no such brand\"}";
                    } else {
                        body = result(brand).toString();
                    }
                    break;
                }
                case "brand/getServiceHours": {
                    JsonObject brand = params.containsKey("brandId") ? brands.get(parseLong(params.get("brandId")))
                            : brands.values().stream().findFirst().orElse(null);
                    JsonObject hours = new JsonObject();
                    if (brand != null) {
                        hours.add("serviceHours", brand.get("serviceHours"));
                    }
                    body = hours.toString();
                    break;
                }
                case "ba/isBA": {
                    Advisor advisor = advisors.get(parseLong(params.get("baId")));
                    JsonObject isBA = new JsonObject();
                    if (advisor != null) {
                        JsonObject brand = brandOf(advisor.brandId);
                        isBA.addProperty("brandId", advisor.brandId);
                        isBA.addProperty("brandIds", String.valueOf(advisor.brandId));
                        isBA.addProperty("isActive", advisor.online);
                        JsonObject stats = stats(advisor.userId);
                        isBA.add("rate", stats.get("rate"));
                        isBA.add("rateCount", stats.get("rateCount"));
                        if (brand != null) {
                            isBA.add("brandInfo", brand.get("info"));
                            isBA.add("extraInfo", brand.get("extraInfo"));
                            isBA.add("serviceHours", brand.get("serviceHours"));
                        }
                    }
                    // Not an advisor: no result.
                    body = advisor != null ? result(isBA).toString() : "{}";
                    break;
                }
                case "ba/online":
                case "ba/offline": {
                    Advisor advisor = accounts == null ? null : advisors.get(accounts.userOf(params.get("token")));
                    if (advisor == null) {
                        status = 403;
                        body = "{\"status\":\"not an advisor\"}";
                    } else {
                        advisor.online = action.equals("ba/online");
                        body = "{}";
                    }
                    break;
                }
                case "misc/getServerTime": {
                    JsonObject time = new JsonObject();
                    time.addProperty("timestamp", System.currentTimeMillis());
                    body = time.toString();
                    break;
                }
                case "misc/getServerText": {
                    // The texts of the keys asked (one "keys" field; the app asks one key at a time).
                    JsonArray results = new JsonArray();
                    String value = texts.get(params.get("keys"));
                    if (value != null) {
                        JsonObject text = new JsonObject();
                        text.addProperty("key", params.get("keys"));
                        text.addProperty("value", value);
                        results.add(text);
                    }
                    JsonObject serverTexts = new JsonObject();
                    serverTexts.add("results", results);
                    body = serverTexts.toString();
                    break;
                }
                case "user/listCalledUser":
                    body = listCalledUser(parseLong(params.get("curUserId")), "BA".equals(params.get("curUserRole"))).toString();
                    break;
                case "call/listCallHistory":
                    body = listCallHistory(params).toString();
                    break;
                case "call/getCallId": {
                    String callId = "call-" + (callIds.size() + 1);
                    callIds.add(callId);
                    JsonObject id = new JsonObject();
                    id.addProperty("callId", callId);
                    if ("Guest".equals(params.get("type"))) {
                        id.addProperty("accessToken", "guest-" + callId);
                        id.addProperty("guestId", callIds.size());
                    }
                    body = id.toString();
                    break;
                }
                case "call/isClientExist": {
                    // The callers waiting for the brands' advisors: the video call is not served,
                    // so no caller ever waits; ask again in 3 s.
                    JsonObject clients = new JsonObject();
                    clients.add("clients", new JsonArray());
                    clients.addProperty("nextTimeOut", 3);
                    body = clients.toString();
                    break;
                }
                case "call/create": {
                    LiveCall call = createCall(params);
                    if (call == null) {
                        // No advisor of the brand is online: all are busy.
                        status = 814;
                        body = "{\"status\":\"no advisor online\"}";
                    } else {
                        JsonObject created = new JsonObject();
                        created.addProperty("result", 0);
                        created.addProperty("callId", call.callId);
                        created.addProperty("callToken", call.callToken);
                        created.addProperty("participantId", 0);
                        created.addProperty("sserverIp", "127.0.0.1");
                        created.addProperty("sserverPort", server.getAddress().getPort());
                        created.addProperty("downloadUrl", base() + "/call/msg/" + call.callId);
                        created.addProperty("accessToken", params.containsKey("accessToken") ? params.get("accessToken") : params.get("token"));
                        body = created.toString();
                    }
                    break;
                }
                case "call/getCallStatus":
                case "call/getCallInfo":
                case "call/updateMedia":
                case "call/sendMsg":
                case "call/leave": {
                    LiveCall call = liveCalls.get(params.get("callId"));
                    if (call == null || !call.callToken.equals(params.get("callToken"))) {
                        status = 404;
                        body = "{\"status\":\"no such call\"}";
                    } else {
                        body = callAction(action, call, params).toString();
                    }
                    break;
                }
                case "call/rate": {
                    if (!liveCalls.containsKey(params.get("callId"))) {
                        status = 404;
                        body = "{\"status\":\"no such call\"}";
                    } else {
                        Map<String, String> rating = new HashMap<>();
                        for (String field : new String[]{"rate", "comment", "reportEDId", "reportReason"}) {
                            if (params.containsKey(field)) {
                                rating.put(field, params.get(field));
                            }
                        }
                        ratings.put(params.get("callId"), rating);
                        // A customer's rating (an advisor's joinType is 10001) rates the advisor.
                        Call ended = liveCalls.get(params.get("callId")).ended;
                        if (ended != null && !"10001".equals(params.get("joinType"))) {
                            ended.rate = (int) parseLong(params.get("rate"));
                        }
                        body = "{\"success\":true}";
                    }
                    break;
                }
                case "user/listReview": {
                    int offset = (int) Math.min(reviews.size(), Math.max(0, parseLong(params.get("offset"))));
                    int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : reviews.size();
                    JsonArray page = new JsonArray();
                    reviews.subList(offset, Math.min(reviews.size(), offset + limit)).forEach(page::add);
                    body = result(page).toString();
                    break;
                }
                case "user/getStats":
                    body = result(stats(parseLong(params.get("userId")))).toString();
                    break;
                case "user/listGiftGroup":
                    body = result(new JsonArray()).toString();
                    break;
                case "user/updateDevice":
                    body = "{}";
                    break;
                default:
                    status = 404;
                    body = "{\"status\":\"unknown action\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject init() {
        JsonObject domain = new JsonObject();
        domain.addProperty("read", base());
        domain.addProperty("write", base());
        JsonObject ba = new JsonObject();
        ba.addProperty("isBA", "{read}/ba/isBA");
        ba.addProperty("online", "{write}/ba/online");
        ba.addProperty("offline", "{write}/ba/offline");
        JsonObject brand = new JsonObject();
        brand.addProperty("listBrand", "{read}/brand/listBrand");
        brand.addProperty("getBrand", "{read}/brand/getBrand");
        brand.addProperty("getServiceHours", "{read}/brand/getServiceHours");
        JsonObject appVer = new JsonObject();
        appVer.addProperty("current", MINIMUM_VERSION);
        appVer.addProperty("minimum", MINIMUM_VERSION);
        JsonObject misc = new JsonObject();
        misc.addProperty("getServerTime", "{read}/misc/getServerTime");
        misc.addProperty("getServerText", "{read}/misc/getServerText");
        misc.add("appVer", appVer);
        JsonObject user = new JsonObject();
        user.addProperty("listCalledUser", "{read}/user/listCalledUser");
        user.addProperty("listReview", "{read}/user/listReview");
        user.addProperty("getStats", "{read}/user/getStats");
        user.addProperty("listGiftGroup", "{read}/user/listGiftGroup");
        user.addProperty("updateDevice", "{write}/user/updateDevice");
        JsonObject call = new JsonObject();
        call.addProperty("listCallHistory", "{read}/call/listCallHistory");
        call.addProperty("getCallId", "{write}/call/getCallId");
        call.addProperty("isClientExist", "{read}/call/isClientExist");
        for (String name : new String[]{"create", "getCallStatus", "getCallInfo", "updateMedia", "sendMsg", "leave", "rate"}) {
            call.addProperty(name, "{write}/call/" + name);
        }
        JsonObject response = new JsonObject();
        response.addProperty("enableConsult", true);
        response.add("domain", domain);
        response.add("ba", ba);
        response.add("brand", brand);
        response.add("misc", misc);
        response.add("user", user);
        response.add("call", call);
        return response;
    }

    /** A call to the brand (or the callee asked for), answered by an online advisor of it; null when none is online. */
    private LiveCall createCall(Map<String, String> params) {
        long brandId = parseLong(params.get("brandId"));
        long calleeId = parseLong(params.get("calleeId"));
        for (Advisor advisor : advisors.values()) {
            if (advisor.online && (calleeId != 0 ? advisor.userId == calleeId : advisor.brandId == brandId)) {
                String callId = params.get("callId") != null ? params.get("callId") : "call-" + (liveCalls.size() + 1);
                LiveCall call = new LiveCall(callId, advisor.brandId, advisor);
                call.streamMask[1] = 5;
                liveCalls.put(callId, call);
                return call;
            }
        }
        return null;
    }

    /** A call's status, the other side's info, a media update, a message sent, or a side leaving. */
    private JsonObject callAction(String action, LiveCall call, Map<String, String> params) {
        long userId = parseLong(params.get(params.containsKey("guestId") ? "guestId" : "userId"));
        boolean advisorSide = userId != 0 && userId == call.advisor.userId;
        if (!advisorSide && userId != 0) {
            call.userId = userId;
        }
        JsonObject response = new JsonObject();
        switch (action) {
            case "call/getCallStatus": {
                JsonArray joined = new JsonArray();
                for (int id = 0; id < 2; id++) {
                    JsonObject participant = new JsonObject();
                    participant.addProperty("participantId", id);
                    participant.addProperty("streamMask", call.streamMask[id]);
                    participant.addProperty("idleTime", 0);
                    participant.addProperty("state", call.state[id]);
                    participant.addProperty("timeLimit", 0);
                    joined.add(participant);
                }
                response.addProperty("nextTimeOut", 3);
                response.add("joinedParticipants", joined);
                break;
            }
            case "call/getCallInfo": {
                // The side that asks gets the other side's info.
                JsonObject exInfo = new JsonObject();
                exInfo.addProperty("platform", "android");
                exInfo.addProperty("appVersion", MINIMUM_VERSION);
                exInfo.addProperty("templateVersion", "38.0");
                JsonObject info = new JsonObject();
                info.addProperty("brandId", call.brandId);
                info.addProperty("edId", "");
                info.addProperty("userId", advisorSide ? call.userId : call.advisor.userId);
                info.addProperty("name", advisorSide ? "" : call.advisor.name);
                info.addProperty("avatar", "");
                info.addProperty("exInfo", exInfo.toString());
                info.addProperty("participantId", advisorSide ? 0 : 1);
                response.addProperty("result", 0);
                response.add("info", info);
                break;
            }
            case "call/updateMedia":
                call.streamMask[advisorSide ? 1 : 0] = (int) parseLong(params.get("streamMask"));
                break;
            case "call/leave":
                if (!"leaved".equals(call.state[advisorSide ? 1 : 0])) {
                    call.state[advisorSide ? 1 : 0] = "leaved";
                    if (!advisorSide) {
                        call.state[1] = "leaved";
                        call.ended = new Call(call.userId, accounts == null ? "" : accounts.displayNameOf(call.userId), call.advisor.userId, call.createdAt,
                                (System.currentTimeMillis() - call.createdAt) / 1000, 0);
                        calls.add(call.ended);
                    }
                }
                response.addProperty("spentFee", 0);
                response.addProperty("duration", (System.currentTimeMillis() - call.createdAt) / 1000);
                break;
            default:
                // A message sent: the advisor's side takes it.
                break;
        }
        return response;
    }

    /** A brand with its count of advisors online now ("active"). */
    private JsonObject brandOf(long brandId) {
        JsonObject brand = brands.get(brandId);
        if (brand == null) {
            return null;
        }
        JsonObject served = brand.deepCopy();
        int active = 0;
        for (Advisor advisor : advisors.values()) {
            if (advisor.brandId == brandId && advisor.online) {
                active++;
            }
        }
        served.addProperty("active", active);
        return served;
    }

    /** The brands from offset on (at most limit), the default (first) brand, and how many advisors are online. */
    private JsonObject listBrand(Map<String, String> params) {
        List<JsonObject> all = new ArrayList<>();
        int online = 0;
        for (long id : brands.keySet()) {
            JsonObject brand = brandOf(id);
            online += brand.get("active").getAsInt();
            all.add(brand);
        }
        int offset = (int) Math.min(all.size(), Math.max(0, parseLong(params.get("offset"))));
        int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : all.size();
        JsonArray list = new JsonArray();
        all.subList(offset, Math.min(all.size(), offset + limit)).forEach(list::add);
        JsonObject result = new JsonObject();
        result.addProperty("freeBACount", online);
        result.add("brands", list);
        if (!all.isEmpty()) {
            result.add("defBrand", all.get(0));
        }
        return result;
    }

    /** The advisors a user called (as a user), or the users who called an advisor (as a BA), newest first. */
    private JsonObject listCalledUser(long curUserId, boolean asAdvisor) {
        JsonArray list = new JsonArray();
        List<Long> listed = new ArrayList<>();
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            long other = asAdvisor ? call.userId : call.advisorId;
            if ((asAdvisor ? call.advisorId : call.userId) != curUserId || listed.contains(other)) {
                continue;
            }
            listed.add(other);
            JsonObject account = new JsonObject();
            account.addProperty("userId", other);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", other);
            if (asAdvisor) {
                account.addProperty("name", call.userName);
                entry.addProperty("userInfo", account.toString());
            } else {
                Advisor advisor = advisors.get(other);
                account.addProperty("name", advisor != null ? advisor.name : "");
                entry.addProperty("baInfo", account.toString());
                entry.addProperty("isActive", advisor != null && advisor.online);
                JsonObject brand = advisor != null ? brands.get(advisor.brandId) : null;
                if (brand != null) {
                    entry.add("brandInfo", brand.get("info"));
                }
            }
            list.add(entry);
        }
        return result(list);
    }

    /** A user's stats: the sum and count of the customers' ratings of the user's calls as an advisor, and the user's calls' length in seconds. */
    private JsonObject stats(long userId) {
        long rate = 0;
        long rateCount = 0;
        long callLen = 0;
        for (Call call : calls) {
            if (call.userId == userId || call.advisorId == userId) {
                callLen += call.length;
            }
            if (call.advisorId == userId && call.rate > 0) {
                rate += call.rate;
                rateCount++;
            }
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("rate", rate);
        stats.addProperty("rateCount", rateCount);
        stats.addProperty("callLen", callLen);
        return stats;
    }

    /** The calls between the current user (of the role) and the user, newest first. */
    private JsonObject listCallHistory(Map<String, String> params) {
        long curUserId = parseLong(params.get("curUserId"));
        long userId = parseLong(params.get("userId"));
        boolean asAdvisor = "BA".equals(params.get("curUserRole"));
        JsonArray list = new JsonArray();
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if ((asAdvisor ? call.advisorId : call.userId) == curUserId && (asAdvisor ? call.userId : call.advisorId) == userId) {
                JsonObject history = new JsonObject();
                history.addProperty("eventId", "");
                history.addProperty("products", "{\"cart\":[],\"like\":[]}");
                history.addProperty("time", call.time);
                list.add(history);
            }
        }
        JsonObject response = new JsonObject();
        response.add("results", list);
        return response;
    }

    private static JsonObject result(com.google.gson.JsonElement value) {
        JsonObject result = new JsonObject();
        result.add("result", value);
        return result;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The text fields of a multipart form body (as the app's POST requests send them). */
    private static void parseMultipart(String body, String boundary, Map<String, String> into) {
        for (String part : body.split("--" + boundary)) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || valueAt < 0) {
                continue;
            }
            String value = part.substring(valueAt + 4);
            into.put(part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
