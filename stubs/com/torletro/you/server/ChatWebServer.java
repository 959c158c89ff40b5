// Stand-in: the chat module's web server (media part of its "friends" API) is outside this
// project. This small server answers what FriendsManager and UploadMediaHelper ask of it: it hands
// out upload URLs (media/uploadMedia), takes the files PUT to them (ETag = MD5 of the body), and on a
// completion call (media/complete/<id>) stores a media record built from the files it really got.
// It also keeps the chats (group/createGroup, listGroups, groupInfo, listGroupMembers, addGroupMembers, updateGroup:
// a member's answer to the request) and the blocked users (user/blockUser, listBlockedUsers) of the
// users who call it, each known by token; chat/heartbeatV2 answers "1" (chat on) for a known user.
// Sticker packs put on it (addStickerPack) are given to a user by sticker/fetchUserPacks, listed by
// sticker/user.pack.list and described by sticker/pack.info (with the stickers put in it with
// addSticker); user/searchUsers and usersInfo answer
// from the users it has seen. Broadcasts put on it (addBroadcast) come from its official chat:
// app/init answers "1" while a cursor is behind them, app/initWithNewInstall hands out the official
// chat and the messages after the cursor as XML. followship/listFollowings pages through the users
// a user follows (put on it with addFollowing, as following them on the social server would).
// A user's chat address is "<user id>@chat.localhost"; a one-to-one ("Dual") chat is known to each
// member by the other member's address, a group chat by its own. broadcast/officialGroup hands out the
// official chat with its broadcasts when msrId names one of them.
// It listens on this machine only, at the port of the u_server_domain_url setting.
package com.torletro.you.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ChatWebServer {
    private final AtomicLong nextMediaId = new AtomicLong(1000);
    /** media id -> the media's form of uploadMedia */
    private final Map<Long, Map<String, String>> media = new ConcurrentHashMap<>();
    /** "id/name" -> bytes PUT there */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong nextGroupId = new AtomicLong(1);
    /** every chat, in the order they were made, with its members' statuses */
    private final List<JSONObject> allGroups = new CopyOnWriteArrayList<>();
    /** token -> user id, given out on first sight */
    private final Map<String, Long> users = new ConcurrentHashMap<>();
    private final AtomicLong nextUserId = new AtomicLong(100);
    /** token -> the user ids that user blocked */
    private final Map<String, List<Long>> blocked = new ConcurrentHashMap<>();
    /** the sticker packs the server offers, by id */
    private final Map<Long, JSONObject> stickerPacks = new ConcurrentHashMap<>();
    /** token -> the ids of the packs given to that user */
    private final Map<String, List<Long>> userPacks = new ConcurrentHashMap<>();
    /** token -> the ids of the users that user follows, in the order followed */
    private final Map<String, List<Long>> followings = new ConcurrentHashMap<>();
    /** the texts of the official chat's broadcasts, oldest first */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private static final long OFFICIAL_GROUP_ID = 9000;
    private static final String OFFICIAL_JID = "official@chat.localhost";
    private static final String DOMAIN = "@chat.localhost";
    private static final int PAGE_SIZE = 20;
    private ServerSocket server;
    private ExecutorService workers;
    private String base;

    /**
     * Starts listening on 127.0.0.1 (port 0: any free one) and returns the URL to set as domain.
     */
    public synchronized String start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool();
        base = "http://127.0.0.1:" + server.getLocalPort();
        final ServerSocket listening = server;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    // one accepted as stop() runs is closed, not left unanswered
                    synchronized (this) {
                        if (server != listening) {
                            socket.close();
                            return;
                        }
                        workers.execute(() -> serve(socket));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        return base;
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            workers.shutdownNow();
            server = null;
        }
    }

    /** Sends a broadcast from the official chat. */
    public void addBroadcast(String text) {
        broadcasts.add(text);
    }

    /** The user of token follows the user userId. */
    public void addFollowing(String token, long userId) {
        userId(token);
        followings.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>()).add(userId);
    }

    /** Offers a sticker pack; order is its place among a user's packs. */
    public void addStickerPack(long packId, String name, int order) throws JSONException {
        stickerPacks.put(packId, new JSONObject().put("packId", packId).put("name", name).put("order", order)
                .put("imageUrl", base + "/file/pack" + packId));
    }

    /** Adds a sticker to the pack, its picture served at its URL. */
    public void addSticker(long packId, long stickerId, byte[] picture) throws JSONException {
        files.put("sticker" + stickerId, picture);
        JSONObject pack = stickerPacks.get(packId);
        if (!pack.has("stickers")) {
            pack.put("stickers", new JSONArray());
        }
        pack.getJSONArray("stickers").put(new JSONObject().put("stickerId", stickerId).put("packId", packId)
                .put("url", base + "/file/sticker" + stickerId));
    }

    /** The bytes uploaded for a media under a name (small, big, voice, part1...), or null. */
    public byte[] getFile(long mediaId, String name) {
        return files.get(mediaId + "/" + name);
    }

    /** One request per connection (HTTP/1.1 with "Connection: close"). */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase(Locale.US).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            String path = request[1].contains("?") ? request[1].substring(0, request[1].indexOf('?')) : request[1];
            if (request[0].equals("GET") && request[1].contains("?")) {
                body = request[1].substring(request[1].indexOf('?') + 1).getBytes(StandardCharsets.UTF_8);
            }
            handle(s.getOutputStream(), request[0], path, body);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void handle(OutputStream exchange, String method, String path, byte[] body) throws IOException {
        try {
            if (method.equals("POST") && path.equals("/media/uploadMedia")) {
                reply(exchange, 200, uploadMedia(form(body)).toString(), null);
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                String key = path.substring("/upload/".length());
                files.put(key, body);
                reply(exchange, 200, "", md5(body));
            } else if (method.equals("POST") && path.startsWith("/media/complete/")) {
                long id = Long.parseLong(path.substring("/media/complete/".length()));
                JSONObject result = complete(id);
                if (result == null) {
                    reply(exchange, 400, "{\"status\":\"files missing\"}", null);
                } else {
                    reply(exchange, 200, new JSONObject().put("result", result).toString(), null);
                }
            } else if (path.equals("/chat/heartbeatV2")) {
                Map<String, String> form = form(body);
                boolean known = users.containsValue(Long.parseLong(form.get("u")));
                reply(exchange, 200, new JSONObject().put("status", "OK").put("result", known ? "1" : "0").toString(), null);
            } else if (path.startsWith("/user/")) {
                reply(exchange, 200, user(path.substring("/user/".length()), form(body), formValues(body, "userId")).toString(), null);
            } else if (path.equals("/broadcast/officialGroup")) {
                String xml = officialGroup(form(body).get("msrId"));
                reply(exchange, xml == null ? 404 : 200, xml == null ? "" : xml, null);
            } else if (path.startsWith("/app/")) {
                reply(exchange, 200, app(path.substring("/app/".length()), form(body)).toString(), null);
            } else if (path.startsWith("/sticker/")) {
                reply(exchange, 200, sticker(path.substring("/sticker/".length()), form(body), formValues(body, "packId")).toString(), null);
            } else if (path.equals("/followship/listFollowings")) {
                reply(exchange, 200, listFollowings(form(body)).toString(), null);
            } else if (path.startsWith("/group/")) {
                reply(exchange, 200, group(path.substring("/group/".length()), form(body), formValues(body, "userId")).toString(), null);
            } else if (method.equals("GET") && path.startsWith("/file/")) {
                byte[] file = files.get(path.substring("/file/".length()));
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, null);
            } else {
                reply(exchange, 404, "", null);
            }
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()), null);
        }
    }

    private JSONObject uploadMedia(Map<String, String> form) throws JSONException {
        long id = nextMediaId.getAndIncrement();
        media.put(id, form);
        String type = form.get("mediaType");
        String upload = base + "/upload/" + id + "/";
        JSONObject answer = new JSONObject();
        if ("Audio".equals(type)) {
            answer.put("original", new JSONObject().put("1", upload + "voice"));
        } else if ("Video".equals(type)) {
            answer.put("thumbnail", new JSONObject().put("1", upload + "small"));
            JSONObject parts = new JSONObject();
            int count = form.containsKey("partAmount") ? Integer.parseInt(form.get("partAmount")) : 1;
            for (int i = 1; i <= count; i++) {
                parts.put(String.valueOf(i), upload + "part" + i);
            }
            answer.put("original", parts);
        } else {
            answer.put("thumbnail", new JSONObject().put("1", upload + "small"));
            answer.put("original", new JSONObject().put("1", upload + "big"));
        }
        answer.put("complete", base + "/media/complete/" + id);
        answer.put("timeout", System.currentTimeMillis() / 1000 + 3600);
        return answer;
    }

    /** The API's answer: {"status":"OK", "result" or "results"} or {"status":"error","message"}. */
    private JSONObject group(String api, Map<String, String> form, List<String> userIds) throws JSONException {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("status", "error").put("message", "no token");
        }
        long me = userId(token);
        JSONObject answer = new JSONObject().put("status", "OK");
        if (api.equals("createGroup")) {
            long id = nextGroupId.getAndIncrement();
            JSONArray members = new JSONArray().put(me);
            JSONObject statuses = new JSONObject().put(String.valueOf(me), "APPROVED");
            for (String member : userIds) {
                members.put(Long.parseLong(member));
                statuses.put(member, "PENDING");
            }
            JSONObject group = new JSONObject().put("groupId", id).put("groupType", form.get("groupType"))
                    .put("jid", "group" + id + DOMAIN).put("memberCount", members.length())
                    .put("members", members).put("statuses", statuses).put("creator", me)
                    .put("chatId", "avatar-" + id).put("albumId", "chat-" + id);
            group.put("displayName", form.containsKey("displayName") ? form.get("displayName") : "");
            allGroups.add(group);
            return answer.put("result", seenBy(group, me));
        }
        List<Object> mine = new ArrayList<>();
        JSONObject asked = null;
        for (JSONObject group : allGroups) {
            if (group.getJSONObject("statuses").has(String.valueOf(me))) {
                mine.add(seenBy(group, me));
                if (String.valueOf(group.getLong("groupId")).equals(form.get("groupId"))) {
                    asked = group;
                }
            }
        }
        if (api.equals("listGroups")) {
            return answer.put("results", page(mine, Integer.parseInt(form.get("pageIndex"))));
        }
        if (asked == null) {
            return new JSONObject().put("status", "error").put("message", "no such group");
        }
        switch (api) {
            case "groupInfo":
                return answer.put("results", new JSONArray().put(seenBy(asked, me)));
            case "listGroupMembers": {
                List<Object> friends = new ArrayList<>();
                JSONArray members = asked.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    friends.add(friend(members.getLong(i), false));
                }
                return answer.put("results", page(friends, Integer.parseInt(form.get("pageIndex"))));
            }
            case "addGroupMembers": {
                for (String member : userIds) {
                    if (!asked.getJSONObject("statuses").has(member)) {
                        asked.getJSONArray("members").put(Long.parseLong(member));
                        asked.getJSONObject("statuses").put(member, "PENDING");
                    }
                }
                asked.put("memberCount", asked.getJSONArray("members").length());
                return answer.put("result", seenBy(asked, me));
            }
            case "updateGroup": {
                if (form.containsKey("displayName")) {
                    asked.put("displayName", form.get("displayName"));
                }
                if (form.containsKey("isMessageRequestApproved")) {
                    asked.getJSONObject("statuses").put(String.valueOf(me),
                            Boolean.parseBoolean(form.get("isMessageRequestApproved")) ? "APPROVED" : "DECLINED");
                }
                if (Boolean.parseBoolean(form.get("isUserBlocked"))) {
                    blocked.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>()).add(asked.getLong("creator"));
                }
                return answer.put("result", seenBy(asked, me));
            }
            default:
                return new JSONObject().put("status", "error").put("message", "unknown api " + api);
        }
    }

    private JSONObject listFollowings(Map<String, String> form) throws JSONException {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("status", "error").put("message", "no token");
        }
        List<Long> mine = blocked.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>());
        List<Object> friends = new ArrayList<>();
        for (long id : followings.getOrDefault(token, new ArrayList<>())) {
            friends.add(friend(id, mine.contains(id)).put("isFollowing", true));
        }
        return new JSONObject().put("status", "OK").put("results", page(friends, Integer.parseInt(form.get("pageIndex"))));
    }

    /** The group as one member sees it: with their own status; a one-to-one chat by the other member's address. */
    private static JSONObject seenBy(JSONObject group, long userId) throws JSONException {
        JSONObject copy = new JSONObject(group.toString());
        copy.remove("statuses");
        JSONArray members = group.getJSONArray("members");
        if ("Dual".equals(group.optString("groupType")) && members.length() == 2) {
            copy.put("jid", (members.getLong(0) == userId ? members.getLong(1) : members.getLong(0)) + DOMAIN);
        }
        return copy.put("status", group.getJSONObject("statuses").getString(String.valueOf(userId)));
    }

    /**
     * The users a message of the user sender to the address to reaches (the chat server's relay):
     * its chat's other members who did not block the sender.
     */
    public List<Long> receivers(long sender, String to) throws JSONException {
        List<Long> receivers = new ArrayList<>();
        for (long id : members(sender, to)) {
            if (!blockedBy(id).contains(sender)) {
                receivers.add(id);
            }
        }
        return receivers;
    }

    /**
     * The other members of the sender's chat with the address to: the other member of a one-to-one
     * chat addressed by that member's address, or the other members of the group chat addressed by
     * its own; none for no such chat.
     */
    public List<Long> members(long sender, String to) throws JSONException {
        for (JSONObject group : allGroups) {
            JSONArray members = group.getJSONArray("members");
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < members.length(); i++) {
                ids.add(members.getLong(i));
            }
            if (!ids.contains(sender)) {
                continue;
            }
            boolean dual = "Dual".equals(group.optString("groupType")) && ids.size() == 2;
            if (dual ? to.equals(seenBy(group, sender).getString("jid")) : to.equals(group.getString("jid"))) {
                ids.remove(sender);
                return ids;
            }
        }
        return new ArrayList<>();
    }

    private JSONObject user(String api, Map<String, String> form, List<String> userIds) throws JSONException {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("status", "error").put("message", "no token");
        }
        List<Long> mine = blocked.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>());
        JSONObject answer = new JSONObject().put("status", "OK");
        switch (api) {
            case "blockUser":
                mine.add(Long.parseLong(form.get("userId")));
                return answer.put("result", "OK");
            case "unblockUser":
                mine.remove(Long.valueOf(form.get("userId")));
                return answer.put("result", "OK");
            case "listBlockedUsers": {
                List<Object> friends = new ArrayList<>();
                for (long id : mine) {
                    friends.add(friend(id, true));
                }
                return answer.put("results", page(friends, Integer.parseInt(form.get("pageIndex"))));
            }
            case "userInfo":
                return answer.put("result", friend(userId(token), false));
            case "usersInfo": {
                JSONArray found = new JSONArray();
                for (String id : userIds) {
                    if (users.containsValue(Long.valueOf(id))) {
                        found.put(friend(Long.parseLong(id), mine.contains(Long.valueOf(id))));
                    }
                }
                return answer.put("results", found);
            }
            case "searchUsers": {
                String query = form.get("query").toLowerCase(Locale.US);
                List<Long> ids = new ArrayList<>(new TreeSet<>(users.values()));
                JSONArray found = new JSONArray();
                int offset = Integer.parseInt(form.get("offset"));
                int limit = Integer.parseInt(form.get("limit"));
                int matched = 0;
                for (long id : ids) {
                    JSONObject user = friend(id, mine.contains(id));
                    if (user.getString("displayName").toLowerCase(Locale.US).contains(query)
                            && matched++ >= offset && found.length() < limit) {
                        found.put(user);
                    }
                }
                return answer.put("results", found);
            }
            default:
                return new JSONObject().put("status", "error").put("message", "unknown api " + api);
        }
    }

    private JSONObject app(String api, Map<String, String> form) throws JSONException {
        String cursor = form.get("cursor");
        int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        JSONObject answer = new JSONObject().put("status", "OK");
        switch (api) {
            case "init":
                return answer.put("result", from < broadcasts.size() ? "1" : "0");
            case "initWithNewInstall":
                return answer.put("result", officialMessages(from));
            default:
                return new JSONObject().put("status", "error").put("message", "unknown api " + api);
        }
    }

    /** The official chat and its broadcasts from the one numbered from, as XML. */
    private String officialMessages(int from) {
        StringBuilder xml = new StringBuilder("<messages groupId='" + OFFICIAL_GROUP_ID + "' displayName='Official' avatar=''"
                + " cursor='" + broadcasts.size() + "' from='" + OFFICIAL_JID + "'>");
        for (int i = from; i < broadcasts.size(); i++) {
            xml.append("<message from='").append(OFFICIAL_JID).append("' id='broadcast-").append(i).append("'><body>")
                    .append(broadcasts.get(i).replace("&", "&amp;").replace("<", "&lt;")).append("</body></message>");
        }
        return xml.append("</messages>").toString();
    }

    /** The official chat with all its broadcasts, or null when msrId names none of them. */
    private String officialGroup(String msrId) {
        for (int i = 0; i < broadcasts.size(); i++) {
            if (("broadcast-" + i).equals(msrId)) {
                return officialMessages(0);
            }
        }
        return null;
    }

    private JSONObject sticker(String api, Map<String, String> form, List<String> packIds) throws JSONException {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("status", "error").put("message", "no token");
        }
        JSONObject answer = new JSONObject().put("status", "OK");
        switch (api) {
            case "fetchUserPacks":
                userPacks.put(token, new CopyOnWriteArrayList<>(new TreeSet<>(stickerPacks.keySet())));
                return answer.put("result", "OK");
            case "user.pack.list": {
                List<Object> refs = new ArrayList<>();
                for (long id : userPacks.getOrDefault(token, new ArrayList<>())) {
                    JSONObject pack = stickerPacks.get(id);
                    refs.add(new JSONObject().put("packId", id).put("order", pack.getInt("order")).put("shown", true));
                }
                int size = Integer.parseInt(form.get("pageSize"));
                int page = Integer.parseInt(form.get("pageIndex"));
                JSONArray results = new JSONArray();
                for (int i = (page - 1) * size; i >= 0 && i < Math.min(refs.size(), page * size); i++) {
                    results.put(refs.get(i));
                }
                return answer.put("results", results);
            }
            case "pack.info": {
                JSONArray results = new JSONArray();
                for (String id : packIds) {
                    JSONObject pack = stickerPacks.get(Long.valueOf(id));
                    if (pack != null) {
                        results.put(new JSONObject().put("packId", pack.getLong("packId")).put("name", pack.getString("name"))
                                .put("imageUrl", pack.getString("imageUrl")).put("stickers", pack.optJSONArray("stickers")));
                    }
                }
                return answer.put("results", results);
            }
            default:
                return new JSONObject().put("status", "error").put("message", "unknown api " + api);
        }
    }

    /** The users the user with this id blocked. */
    private List<Long> blockedBy(long userId) {
        for (Map.Entry<String, Long> user : users.entrySet()) {
            if (user.getValue() == userId) {
                return blocked.getOrDefault(user.getKey(), new ArrayList<>());
            }
        }
        return new ArrayList<>();
    }

    /** Whether the token is the one of the user with this id (the chat server's sign-in). */
    public boolean isUser(String id, String token) {
        Long known = users.get(token);
        return known != null && String.valueOf(known).equals(id);
    }

    private long userId(String token) {
        return users.computeIfAbsent(token, t -> nextUserId.getAndIncrement());
    }

    private static JSONObject friend(long id, boolean isBlocked) throws JSONException {
        return new JSONObject().put("userId", id).put("jid", id + DOMAIN)
                .put("displayName", "User " + id).put("isBlocked", isBlocked);
    }

    /** Page number page (from 1) of PAGE_SIZE items. */
    private static JSONArray page(List<?> items, int page) {
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            results.put(items.get(i));
        }
        return results;
    }

    /** The media record, or null when a file the media needs has not been uploaded. */
    private JSONObject complete(long id) throws JSONException {
        Map<String, String> form = media.get(id);
        if (form == null) {
            return null;
        }
        String type = form.get("mediaType");
        String original = "Audio".equals(type) ? "voice" : "Video".equals(type) ? "part1" : "big";
        String thumbnail = "Audio".equals(type) ? null : "small";
        boolean snapshot = "Photo".equals(type) && getFile(id, "big") == null;
        if (snapshot) {
            original = "small";
        }
        if (getFile(id, original) == null || (thumbnail != null && getFile(id, thumbnail) == null)) {
            return null;
        }
        JSONObject record = new JSONObject().put("mediaId", id).put("mediaType", type)
                .put("createTime", System.currentTimeMillis());
        record.put("original", file(id, original));
        if (thumbnail != null) {
            record.put("thumbnail", file(id, thumbnail));
        }
        return record;
    }

    private JSONObject file(long id, String name) throws JSONException {
        return new JSONObject().put("url", md5(getFile(id, name))).put("downloadUrl", base + "/file/" + id + "/" + name);
    }

    private static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static List<String> formValues(byte[] body, String name) throws UnsupportedEncodingException {
        List<String> values = new ArrayList<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith(name + "=")) {
                values.add(URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void reply(OutputStream out, int code, String body, String eTag) throws IOException {
        reply(out, code, body.getBytes(StandardCharsets.UTF_8), eTag);
    }

    private static void reply(OutputStream out, int code, byte[] body, String eTag) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
        if (eTag != null) {
            head.append("ETag: ").append(eTag).append("\r\n");
        }
        head.append("Content-Type: application/json; charset=UTF-8\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
