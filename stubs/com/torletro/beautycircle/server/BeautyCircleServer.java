// Stand-in for the BeautyCircle social server (an outside server): a small HTTP server on this
// machine that answers the init call with the endpoint URLs and keeps posts in memory, answering
// the post calls the app makes (list all posts, a series' posts (the home feed), a user's posts or the posts of given ids, read a post, edit one and its parts, unlike, delete), and keeps the
// ratings users give products, the brand events (free samples), the looks posted under the
// horoscope, the users of each type (brands, ...), the circles users follow and their own, the look types
// (categories) a shared look is posted under, and takes the look files the app uploads. Its init
// gives the lowest app version with the acne part of skin care (misc.acne); it keeps each user's
// skin logs (skin and acne records: create, list for a period, delete) and hands out upload URLs
// (get-upload-url) whose files it keeps and serves back, and lists the store's skin care products
// for a skin or acne result. It keeps the users each user follows (follow, unfollow: a follow
// tells the followed user in a notification), finds posts by tag and lists the most used tags,
// recommends the listed users a user does not follow, and lists the horoscope posts put on it,
// the coins each user has and the coin groups (coupons, features) put on it, and exchanges coins
// for a group's coupons (the coupon wallet lists them) or the live service's gifts, and lists each
// user's coin log; it lists the coin packages on sale, answers the point system check, gives users'
// info (the signed-in user's with its coins) and the store's products by id. It signs in
// the accounts put on it (e-mail and password) and those signed up through it, each with a new token.
// It keeps the profile fields a signed-in user changes (update-user: the region, ...).
// Its init names the consultation and live show servers given to it. It serves the legal pages
// (terms of service, privacy policy) the app's settings point at, each with its ETag.
// It gives the Following feed (the posts of followed users), a user's followers and a product's review posts.
package com.torletro.beautycircle.server;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class BeautyCircleServer {

    private static final class StoredPost {
        final long postId;
        final long userId;
        final String title;
        final Set<String> likedBy = new HashSet<>();
        /** Its tags (the hashtags of its text), lower case. */
        final Set<String> tags = new LinkedHashSet<>();
        /** Its text and its files (the post's attachments), as the app created it; null: none. */
        String content;
        JsonObject attachments;
        /** Its parts after the first (sub posts: each its id, text and files), as the app left them. */
        JsonArray subPosts = new JsonArray();
        /** Its comments, oldest first. */
        final List<JsonObject> comments = new ArrayList<>();
        private long nextCommentId = 1;
        /** A live show's post (postType LIVE): the show's live tag (its id, status and replay URL); null: another post. */
        JsonObject liveTag;

        StoredPost(long postId, long userId, String title) {
            this.postId = postId;
            this.userId = userId;
            this.title = title;
        }
    }

    /** The lowest app version given the acne part of skin care (misc.acne); the app (1.0.0) meets it. */
    private static final String ACNE_VERSION = "1.0.0";

    private final HttpServer server;
    private final String apiPath;
    private final Map<Long, StoredPost> posts = new LinkedHashMap<>();
    /** Each token names the user it signs in. */
    private final Map<String, Long> tokens = new HashMap<>();
    private long nextPostId = 1;
    /** The brand events (free samples, ...) and the horoscope looks, in the order added. */
    private final List<JsonObject> brandEvents = new ArrayList<>();
    private final List<JsonObject> horoscopeLooks = new ArrayList<>();
    /** The rating each user gave each product (SKU id to user to stars). */
    private final Map<Long, Map<Long, Integer>> ratings = new HashMap<>();
    /** The products (SKU id to its info, as get-sku-info gives it) and each user's review post of each (SKU id to user to post). */
    private final Map<Long, JsonObject> skus = new HashMap<>();
    private final Map<Long, Map<Long, Long>> reviewPosts = new HashMap<>();
    /** The cloud album's files by file name: the after image and the makeup metadata kept with each. */
    private final Map<String, JsonObject> cloudFiles = new HashMap<>();
    /** The users of the user lists, and the circles each user follows (user id to circles). */
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Long, List<JsonObject>> followedCircles = new HashMap<>();
    /** Each account's own circles (user id to circles): its reviews' circle, made with the account. */
    private final Map<Long, List<JsonObject>> userCircles = new HashMap<>();
    private long nextCircleId = 1;
    /** Each user's skin logs (user id, then type "SkinCare"/"Acne", then uid to the log). */
    private final Map<Long, Map<String, Map<String, JsonObject>>> skinLogs = new HashMap<>();
    /** The files PUT to the upload URLs this server handed out, by their path after "files/". */
    private final Map<String, byte[]> files = new HashMap<>();
    /** The skin care products the store offers for a skin or acne result, in the order added. */
    private final List<JsonObject> skinCareProducts = new ArrayList<>();
    private long nextFileId = 1;
    private long nextNotifyId = 1;
    private long nextCouponId = 1;
    /** The look types (categories of look posts), and the types of the files uploaded (file id to type). */
    private final List<JsonObject> lookTypes = new ArrayList<>();
    private final Map<Long, String> uploadedFiles = new LinkedHashMap<>();
    /** The posts filed under each key (event id, ...) in the order filed, and the title of each key's page. */
    private final Map<Long, List<Long>> keyPosts = new HashMap<>();
    private final Map<Long, String> keyTitles = new HashMap<>();
    /** The users each user follows (user id to followed user ids, in the order followed). */
    private final Map<Long, Set<Long>> followedUsers = new HashMap<>();
    /** Each user's notifications, oldest first (a follow tells the followed user). */
    private final Map<Long, List<JsonObject>> notifications = new HashMap<>();
    /** The notifications each user subscribed to (register-notify): "type:refId", e.g. a live show's reminder. */
    private final Map<Long, Set<String>> subscriptions = new HashMap<>();
    /** The horoscope periods by type ("Daily", "Monthly"): each its start (ms) and its posts, one a sign from Aquarius on. */
    private final Map<String, TreeMap<Long, List<Long>>> horoscopes = new HashMap<>();
    /** Each user's coins: bought (credit) and time-limited ones. */
    private final Map<Long, long[]> coins = new HashMap<>();
    /** The coin groups (a type: "Coupon", "Feature", "Earn"; its info, JSON text), in the order added. */
    private final List<JsonObject> coinGroups = new ArrayList<>();
    /** The coupons of each coin group (its id, info JSON text and price in coins), and the coupons each user exchanged coins for. */
    private final Map<Long, List<JsonObject>> coupons = new HashMap<>();
    private final Map<Long, List<JsonObject>> couponWallets = new HashMap<>();
    private final Map<Long, String> couponExtraInfo = new HashMap<>();
    /** The coin packages on sale (credit types "PayType": the store product id and the coins it gives), in the order added. */
    private final List<JsonObject> payTypes = new ArrayList<>();
    /** Each user's coin log, oldest first: its type ("earn", "use"), group (what the coins were for), time and amount. */
    private final Map<Long, List<JsonObject>> coinLogs = new HashMap<>();
    /** The coin log's groups: the id of each title, in the order first used. */
    private final Map<String, Long> coinLogGroups = new LinkedHashMap<>();
    /** The store's products (queryProductByIds) by id, in the order added. */
    private final Map<String, JsonObject> storeProducts = new LinkedHashMap<>();
    /** The links on the web shop's home page (title to URL: a try-on, an app page), in the order added. */
    private final Map<String, String> shopLinks = new LinkedHashMap<>();
    /** The accounts that sign in with an e-mail and password: each its e-mail, password, user id and name. */
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private long nextAccountId = 100001;
    /** The legal pages put on it (name to HTML); one never put is a page that names it. */
    private final Map<String, String> documents = new HashMap<>();
    private long nextToken = 1;
    /** The consultation server's init URL the init hands on (makeupChat.domainUrl); null: none. */
    private String makeupChatUrl;
    /** The live show service's init URL the init hands on (live.domainUrl); null: none. */
    private String liveUrl;

    /**
     * Listens on 127.0.0.1 at the port and path of the given init URL (the app's setting).
     */
    public BeautyCircleServer(String initUrl) throws IOException {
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

    /** Names the consultation server (its init URL on this machine) in the init's makeupChat.domainUrl. */
    public synchronized void setMakeupChatUrl(String initUrl) {
        makeupChatUrl = initUrl;
    }

    /** Names the live show service (its init URL on this machine) in the init's live.domainUrl, with the live tab on. */
    public synchronized void setLiveUrl(String initUrl) {
        liveUrl = initUrl;
    }

    public synchronized void addUser(String token, long userId) {
        tokens.put(token, userId);
    }

    /** The user a token signs in (one this server gave at sign-in, or put on it), or null. */
    public synchronized Long userOf(String token) {
        return tokens.get(token);
    }

    /**
     * Puts up a document of the legal pages (/legal/<name>, e.g. terms_of_service_en_US.html, the
     * app's bc_url_terms_of_service setting): a new text gives it a new ETag.
     */
    public synchronized void putDocument(String name, String html) {
        documents.put(name, html);
    }

    /** An account that signs in with the e-mail and password: the user userId, named displayName. */
    public synchronized void addAccount(String email, String password, long userId, String displayName) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.addProperty("id", userId);
        account.addProperty("displayName", displayName);
        accounts.put(email.toLowerCase(), account);
        // the account's own circle of reviews, which the review page files a review under
        JsonObject circle = new JsonObject();
        circle.addProperty("id", nextCircleId++);
        circle.addProperty("circleName", "My reviews");
        circle.addProperty("defaultType", "MY_REVIEWS");
        userCircles.put(userId, new ArrayList<>(List.of(circle)));
    }

    /** The id of the account signed up or put on it with the e-mail; null: none. */
    public synchronized Long getAccountUserId(String email) {
        JsonObject account = accounts.get(email.toLowerCase());
        return account != null ? account.get("id").getAsLong() : null;
    }

    /** Stores a post as its author would create it, with the tags (hashtags) of its text; returns its id. */
    public synchronized long addPost(long userId, String title, String... tags) {
        long id = nextPostId++;
        StoredPost post = new StoredPost(id, userId, title);
        for (String tag : tags) {
            post.tags.add(tag.toLowerCase());
        }
        posts.put(id, post);
        return id;
    }

    /** Puts up the horoscope of a period (type "Daily"/"Monthly", from start in ms): the stored posts, one a sign from Aquarius on. */
    public synchronized void addHoroscope(String type, long start, Long... postIds) {
        horoscopes.computeIfAbsent(type, k -> new TreeMap<>()).put(start, java.util.Arrays.asList(postIds));
    }

    /** Gives the user coins: bought ones (credit) and time-limited ones. */
    public synchronized void addCoins(long userId, long credit, long timeLimitCoins) {
        long[] balance = coins.computeIfAbsent(userId, k -> new long[2]);
        balance[0] += credit;
        balance[1] += timeLimitCoins;
        if (credit > 0) {
            logCoins(userId, "earn", "Coins bought", credit);
        }
        if (timeLimitCoins > 0) {
            logCoins(userId, "earn", "Time-limited coins", timeLimitCoins);
        }
    }

    /**
     * The signed-in user of the token pays coins (time-limited ones first) for what title names,
     * as the live service's gifts are paid; returns the coins left, or null when the token names
     * no user or the coins fall short.
     */
    public synchronized Long spendCoins(String token, long amount, String title) {
        Long user = tokens.get(token);
        long[] balance = user == null ? null : coins.computeIfAbsent(user, k -> new long[2]);
        if (balance == null || balance[0] + balance[1] < amount) {
            return null;
        }
        long fromLimited = Math.min(balance[1], amount);
        balance[1] -= fromLimited;
        balance[0] -= amount - fromLimited;
        logCoins(user, "use", title, amount);
        return balance[0] + balance[1];
    }

    /**
     * Makes the post the replay post of an ended live show (the live service names it): a LIVE post
     * with the replay URL and the show's snapshot, which is also its file (its cover).
     */
    public synchronized void setLiveReplay(long postId, long liveId, String replayUrl, String snapshotUrl) {
        JsonObject liveTag = new JsonObject();
        liveTag.addProperty("liveId", liveId);
        liveTag.addProperty("status", "Ended");
        liveTag.addProperty("replayUrl", replayUrl);
        JsonArray snapshots = new JsonArray();
        snapshots.add(snapshotUrl);
        liveTag.add("snapshots", snapshots);
        posts.get(postId).liveTag = liveTag;
        JsonObject metadata = new JsonObject();
        metadata.addProperty("originalUrl", snapshotUrl);
        JsonObject cover = new JsonObject();
        cover.addProperty("fileId", nextFileId++);
        cover.addProperty("fileType", "PostCover");
        cover.addProperty("metadata", metadata.toString());
        JsonArray files = new JsonArray();
        files.add(cover);
        posts.get(postId).attachments = new JsonObject();
        posts.get(postId).attachments.add("files", files);
    }

    /** Whether the signed-in user of the token subscribed to the notifications of type about refId. */
    public synchronized boolean isSubscribed(String token, String type, long refId) {
        Long user = tokens.get(token);
        return user != null && subscriptions.getOrDefault(user, new HashSet<>()).contains(type + ":" + refId);
    }

    /** Adds a product to the store (queryProductByIds): its id, brand, name and price. */
    public synchronized void addProduct(String productId, String brandName, String productName, String price) {
        JsonObject product = new JsonObject();
        product.addProperty("productId", productId);
        product.addProperty("brandName", brandName);
        product.addProperty("productName", productName);
        product.addProperty("sellingPrice", price);
        product.addProperty("originalPrice", price);
        product.addProperty("formattedSellingPrice", price);
        product.addProperty("formattedOriginalPrice", price);
        product.addProperty("imageUrl", base() + "/files/product/" + productId + ".png");
        product.addProperty("valid", true);
        storeProducts.put(productId, product);
    }

    /** Adds a product to the store as above, with the picture its imageUrl serves. */
    public synchronized void addProduct(String productId, String brandName, String productName, String price, byte[] picture) {
        addProduct(productId, brandName, productName, price);
        files.put("product/" + productId + ".png", picture);
    }

    /** Puts a link on the web shop's home page: its title and URL. */
    public synchronized void addShopLink(String title, String url) {
        shopLinks.put(title, url);
    }

    private void logCoins(long userId, String type, String title, long amount) {
        coinLogGroups.putIfAbsent(title, (long) coinLogGroups.size() + 1);
        JsonObject info = new JsonObject();
        info.addProperty("amount", amount);
        JsonObject log = new JsonObject();
        log.addProperty("type", type);
        log.addProperty("groupId", coinLogGroups.get(title));
        log.addProperty("timestamp", System.currentTimeMillis());
        log.addProperty("info", info.toString());
        coinLogs.computeIfAbsent(userId, k -> new ArrayList<>()).add(log);
    }

    /**
     * Adds a coin group of the type ("Coupon": coupons bought with coins, "Feature", "Earn") with
     * its info (JSON text: title, description, amount, ...) and, for coupons, the extra info its
     * coupon page shows (JSON text: background, banner, detail); returns its id.
     */
    public synchronized long addCoinGroup(String type, String info, String extraInfo) {
        JsonObject group = new JsonObject();
        group.addProperty("id", coinGroups.size() + 1);
        group.addProperty("codeName", type);
        group.addProperty("info", info);
        coinGroups.add(group);
        couponExtraInfo.put((long) coinGroups.size(), extraInfo);
        return coinGroups.size();
    }

    /** Adds a coupon to a coin group: its info (JSON text: discount, ...) and its price in coins; returns its id. */
    public synchronized long addCoupon(long groupId, String info, long amount) {
        JsonObject coupon = new JsonObject();
        coupon.addProperty("id", nextCouponId);
        coupon.addProperty("info", info);
        coupon.addProperty("amount", amount);
        coupons.computeIfAbsent(groupId, k -> new ArrayList<>()).add(coupon);
        return nextCouponId++;
    }

    /** Puts a coupon of a coin group in the user's coupon wallet, as an exchange of it would, without spending coins. */
    public synchronized void addToWallet(long userId, long groupId, long couponId) {
        for (JsonObject coupon : coupons.getOrDefault(groupId, new ArrayList<>())) {
            if (coupon.get("id").getAsLong() == couponId) {
                JsonObject log = new JsonObject();
                log.addProperty("groupId", groupId);
                log.addProperty("couponId", couponId);
                log.add("info", coupon.get("info"));
                couponWallets.computeIfAbsent(userId, k -> new ArrayList<>()).add(log);
            }
        }
    }

    /** Puts a coin package on sale: the store product id (billing) and the coins it gives. */
    public synchronized void addPayType(String productId, int amount) {
        JsonObject info = new JsonObject();
        info.addProperty("amount", amount);
        JsonObject payType = new JsonObject();
        payType.addProperty("productId", productId);
        payType.addProperty("type", "PayType");
        payType.add("info", info);
        payTypes.add(payType);
    }

    /** The user's coins: bought (credit) and time-limited ones. */
    public synchronized long[] getCoins(long userId) {
        return coins.getOrDefault(userId, new long[2]).clone();
    }

    /** The ids of the users the user follows, in the order followed. */
    public synchronized List<Long> getFollowedUsers(long userId) {
        return new ArrayList<>(followedUsers.getOrDefault(userId, new LinkedHashSet<>()));
    }

    /** The user follows the target (as from the user's own device); the target is told in a notification. */
    public synchronized void follow(long user, long target) {
        if (followedUsers.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(target)) {
            JsonObject sender = new JsonObject();
            sender.addProperty("userId", user);
            sender.addProperty("displayName", displayNameOf(user));
            JsonObject notify = new JsonObject();
            notify.addProperty("notifyId", nextNotifyId++);
            notify.addProperty("notifyType", "FollowUser");
            notify.addProperty("content", displayNameOf(user) + " started following you");
            notify.add("sender", sender);
            notify.addProperty("createdTime", System.currentTimeMillis());
            notify.addProperty("isRead", false);
            notifications.computeIfAbsent(target, k -> new ArrayList<>()).add(notify);
        }
    }

    /** How many users like the post. */
    public synchronized int getLikeCount(long postId) {
        StoredPost post = posts.get(postId);
        return post != null ? post.likedBy.size() : 0;
    }

    public synchronized void like(String token, long postId) {
        StoredPost post = posts.get(postId);
        if (post != null) {
            post.likedBy.add(token);
        }
    }

    /** Adds a brand event of the type ("event": a free sample) giving quantity samples from start to end (ms). */
    public synchronized long addBrandEvent(String eventType, int quantity, long start, long end) {
        JsonObject event = new JsonObject();
        event.addProperty("id", brandEvents.size() + 1);
        event.addProperty("eventType", eventType);
        event.addProperty("quantity", quantity);
        event.addProperty("startTime", start);
        event.addProperty("endTime", end);
        brandEvents.add(event);
        return brandEvents.size();
    }

    /** Adds a look posted under the horoscope, with its title, as the post postId. */
    public synchronized void addHoroscopeLook(String title, long postId) {
        JsonObject look = new JsonObject();
        look.addProperty("id", horoscopeLooks.size() + 1);
        look.addProperty("title", title);
        look.addProperty("postId", postId);
        horoscopeLooks.add(look);
    }

    /** Adds a user of a type ("Brand", "Expert", "Publisher", ...) in a region (e.g. "YMK"). */
    public synchronized void addListedUser(long userId, String displayName, String userType, String region) {
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("displayName", displayName);
        user.addProperty("userType", userType);
        user.addProperty("region", region);
        users.add(user);
    }

    /** Makes the user follow a circle (its id and name). */
    public synchronized void addFollowedCircle(long userId, long circleId, String circleName) {
        JsonObject circle = new JsonObject();
        circle.addProperty("id", circleId);
        circle.addProperty("circleName", circleName);
        circle.addProperty("isFollowed", true);
        followedCircles.computeIfAbsent(userId, k -> new ArrayList<>()).add(circle);
    }

    /** Files a stored post under a key (an event's id, ...), whose page is titled title. */
    public synchronized void addKeyPost(long keyId, String title, long postId) {
        keyTitles.put(keyId, title);
        keyPosts.computeIfAbsent(keyId, k -> new ArrayList<>()).add(postId);
    }

    /** Adds a look type (a category the look sharing page offers). */
    public synchronized void addLookType(long id, String name) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("name", name);
        lookTypes.add(type);
    }

    /** The type ("LookEffect", "Photo") of each file uploaded, in upload order. */
    public synchronized List<String> getUploadedFileTypes() {
        return new ArrayList<>(uploadedFiles.values());
    }

    /** The init URL of this server (its port may be one the system chose). */
    public String getInitUrl() {
        return base() + "/init.action";
    }

    /**
     * Adds a skin care product of the store (its id, brand and name), offered for every skin or
     * acne result; its brand image and image are files of this server.
     */
    public synchronized void addSkinCareProduct(String productId, String brandName, String productName) {
        JsonObject product = new JsonObject();
        product.addProperty("productId", productId);
        product.addProperty("brandName", brandName);
        product.addProperty("brandImageUrl", base() + "/files/brand/" + productId + ".png");
        product.addProperty("productName", productName);
        product.addProperty("imageUrl", base() + "/files/product/" + productId + ".png");
        skinCareProducts.add(product);
    }

    /** Keeps a skin log of the user (type "SkinCare" or "Acne", uid its time yyyyMMddHHmmssZ, info the record's JSON), as create-skin-log does. */
    public synchronized void addSkinLog(long userId, String type, String uid, String info) {
        JsonObject log = new JsonObject();
        log.addProperty("uid", uid);
        log.addProperty("info", info);
        log.addProperty("isDeleted", false);
        skinLogs.computeIfAbsent(userId, k -> new HashMap<>()).computeIfAbsent(type, k -> new TreeMap<>()).put(uid, log);
    }

    /** The uids of the user's skin logs of the type ("SkinCare", "Acne"), oldest first. */
    public synchronized List<String> getSkinLogUids(long userId, String type) {
        return new ArrayList<>(skinLogs.getOrDefault(userId, new HashMap<>()).getOrDefault(type, new TreeMap<>()).keySet());
    }

    /** The stars the user gave the product (SKU id), or null. */
    /** Keeps a photo in the cloud album: its after image and the makeup metadata (JSON text) stored with it. */
    public synchronized void addCloudFile(String fileName, String afterUrl, String metadata) {
        JsonObject after = new JsonObject();
        after.addProperty("downloadUrl", afterUrl);
        JsonObject file = new JsonObject();
        file.add("after", after);
        file.add("image", after);
        file.addProperty("metadata", metadata);
        // when it was taken, as the album lists its files
        file.addProperty("localTime", new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS", java.util.Locale.US).format(new java.util.Date()));
        cloudFiles.put(fileName, file);
    }

    /** Puts a product (SKU) on it: its brand, its name, its picture (served as its image and default image) and its items (each by its name, its guid "item-" and the index). */
    public synchronized void addSku(long skuId, String brandName, String skuName, byte[] picture, String... itemNames) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < itemNames.length; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("guid", "item-" + i);
            item.addProperty("nameS", itemNames[i]);
            item.addProperty("nameL", itemNames[i]);
            items.add(item);
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("skuName", skuName);
        metadata.addProperty("skuLongName", skuName);
        metadata.add("skuItems", items);
        JsonObject sku = new JsonObject();
        sku.addProperty("id", skuId);
        sku.addProperty("brandName", brandName);
        sku.addProperty("skuName", skuName);
        // the product's details travel as JSON text
        sku.addProperty("metadata", metadata.toString());
        files.put("sku/" + skuId + ".png", picture);
        sku.addProperty("imgOri", base() + "/files/sku/" + skuId + ".png");
        sku.addProperty("defaultImg", base() + "/files/sku/" + skuId + ".png");
        skus.put(skuId, sku);
    }

    public synchronized Integer getRating(long skuId, long userId) {
        Map<Long, Integer> byUser = ratings.get(skuId);
        return byUser != null ? byUser.get(userId) : null;
    }

    /**
     * Keeps a user's review of a product (SKU id), as the app's full review leaves it: the stars and a review post titled
     * title, whose file is the product cover the review page draws (metadata isDefaultCover 1, which review lists leave out).
     */
    public synchronized void addReview(long skuId, long userId, int stars, String title) {
        ratings.computeIfAbsent(skuId, k -> new HashMap<>()).put(userId, stars);
        long postId = addPost(userId, title);
        JsonObject cover = new JsonObject();
        cover.addProperty("fileId", nextFileId++);
        cover.addProperty("metadata", "{\"isDefaultCover\":1}");
        JsonArray files = new JsonArray();
        files.add(cover);
        posts.get(postId).attachments = new JsonObject();
        posts.get(postId).attachments.add("files", files);
        reviewPosts.computeIfAbsent(skuId, k -> new HashMap<>()).put(userId, postId);
    }

    /** Adds a part to the user's review post of the product (addReview): its text and a photo; returns the part's id. */
    public synchronized long addReviewPart(long skuId, long userId, String text) {
        JsonObject photo = new JsonObject();
        photo.addProperty("fileId", nextFileId);
        photo.addProperty("fileType", "Photo");
        photo.addProperty("fileUri", base() + "/files/part" + nextFileId++ + ".jpg");
        JsonArray files = new JsonArray();
        files.add(photo);
        JsonObject attachments = new JsonObject();
        attachments.add("files", files);
        JsonObject part = new JsonObject();
        part.addProperty("subPostId", nextPostId);
        part.addProperty("content", text);
        part.add("attachments", attachments);
        posts.get(reviewPosts.get(skuId).get(userId)).subPosts.add(part);
        return nextPostId++;
    }

    /** The texts of the parts of the user's review post of the product, in order. */
    public synchronized List<String> getReviewParts(long skuId, long userId) {
        List<String> texts = new ArrayList<>();
        posts.get(reviewPosts.get(skuId).get(userId)).subPosts.forEach(part -> texts.add(part.getAsJsonObject().get("content").getAsString()));
        return texts;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + apiPath;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String filePath = exchange.getRequestURI().getPath();
        if (filePath.startsWith("/legal/")) {
            serveDocument(exchange, filePath.substring(7));
            return;
        }
        if (filePath.equals(apiPath + "/shop/home.html")) {
            serveShopHome(exchange);
            return;
        }
        if (filePath.startsWith(apiPath + "/files/")) {
            serveFile(exchange, filePath.substring(apiPath.length() + 7));
            return;
        }
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(readBody(exchange.getRequestBody(), StandardCharsets.ISO_8859_1), contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else {
            parseForm(readBody(exchange.getRequestBody(), StandardCharsets.UTF_8), params);
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.startsWith(apiPath + "/") ? path.substring(apiPath.length() + 1) : "";
        if (path.endsWith("/credit/check-credit.action")) {
            // the point system check, at the init URL's folder under its own API version (v6.3)
            action = "credit/check-credit.action";
        }
        int status = 200;
        String body;
        synchronized (this) {
            switch (action) {
                case "init.action":
                    body = init().toString();
                    break;
                case "post/list-post-by-user.action":
                    body = listPostByUser(params).toString();
                    break;
                case "post/list-post.action":
                    body = listPost(params).toString();
                    break;
                case "post/list-post-by-key.action":
                    body = listPostByKey(params).toString();
                    break;
                case "post/list-liked-target.action":
                    body = listLikedTarget(params).toString();
                    break;
                case "post/list-series-post.action":
                    body = listSeriesPost(params).toString();
                    break;
                case "post/list-latest-post.action": {
                    // a product's review posts (those update-rating kept), newest first
                    List<StoredPost> reviews = new ArrayList<>();
                    for (long postId : reviewPosts.getOrDefault(parseLong(params.get("bcSkuId")), new HashMap<>()).values()) {
                        if (posts.containsKey(postId)) {
                            reviews.add(posts.get(postId));
                        }
                    }
                    reviews.sort((a, b) -> Long.compare(b.postId, a.postId));
                    body = page(reviews, params, params.get("token")).toString();
                    break;
                }
                case "feed/list-my-feed.action":
                    body = listMyFeed(params).toString();
                    break;
                case "post/list-post-by-ids.action":
                    body = listPostByIds(exchange.getRequestURI().getRawQuery(), params.get("token")).toString();
                    break;
                case "post/query-complete-post-by-id.action": {
                    StoredPost post = posts.get(parseLong(params.get("postId")));
                    if (post == null) {
                        status = 404;
                        body = "{\"status\":\"post not found\"}";
                    } else {
                        JsonObject complete = new JsonObject();
                        complete.add("mainPost", toJson(post, params.get("token")));
                        complete.add("subPosts", post.subPosts);
                        body = complete.toString();
                    }
                    break;
                }
                case "post/unlike.action": {
                    StoredPost post = posts.get(parseLong(params.get("targetId")));
                    if (post == null) {
                        status = 404;
                        body = "{\"status\":\"post not found\"}";
                    } else {
                        post.likedBy.remove(params.get("token"));
                        body = "{}";
                    }
                    break;
                }
                case "post/delete-post.action": {
                    StoredPost post = posts.get(parseLong(params.get("postId")));
                    Long user = tokens.get(params.get("token"));
                    if (post == null) {
                        status = 404;
                        body = "{\"status\":\"post not found\"}";
                    } else if (user == null || user != post.userId) {
                        status = 403;
                        body = "{\"status\":\"not the author\"}";
                    } else {
                        posts.remove(post.postId);
                        body = "{}";
                    }
                    break;
                }
                case "event/list-brand-event.action": {
                    List<JsonObject> matching = new ArrayList<>();
                    for (JsonObject event : brandEvents) {
                        if (event.get("eventType").getAsString().equals(params.get("eventType"))) {
                            matching.add(event);
                        }
                    }
                    body = page(matching, params).toString();
                    break;
                }
                case "cloud/get-file-detail.action": {
                    JsonObject file = cloudFiles.get(params.get("fileName"));
                    if (file == null) {
                        status = 404;
                        body = "{\"status\":\"no such file\"}";
                    } else {
                        body = file.toString();
                    }
                    break;
                }
                case "post/list-post-by-horoscope.action":
                    body = page(horoscopeLooks, params).toString();
                    break;
                case "user/list-by-type.action": {
                    List<JsonObject> matching = new ArrayList<>();
                    for (JsonObject user : users) {
                        if (user.get("userType").getAsString().equals(params.get("userType"))
                                && (params.get("region") == null || user.get("region").getAsString().equals(params.get("region")))) {
                            JsonObject seen = user.deepCopy();
                            seen.addProperty("isFollowed", followedUsers.getOrDefault(parseLong(params.get("curUserId")), new HashSet<>())
                                    .contains(user.get("id").getAsLong()));
                            matching.add(seen);
                        }
                    }
                    body = page(matching, params).toString();
                    break;
                }
                case "user/list-follower.action": {
                    // the users who follow userId, in id order, each followed or not by curUserId
                    List<JsonObject> followers = new ArrayList<>();
                    for (Map.Entry<Long, Set<Long>> follower : new TreeMap<>(followedUsers).entrySet()) {
                        if (follower.getValue().contains(parseLong(params.get("userId")))) {
                            JsonObject user = new JsonObject();
                            user.addProperty("id", follower.getKey());
                            user.addProperty("displayName", displayNameOf(follower.getKey()));
                            user.addProperty("isFollowed", followedUsers.getOrDefault(parseLong(params.get("curUserId")), new HashSet<>()).contains(follower.getKey()));
                            followers.add(user);
                        }
                    }
                    body = page(followers, params).toString();
                    break;
                }
                case "user/list-following.action": {
                    List<JsonObject> circles = followedCircles.getOrDefault(parseLong(params.get("userId")), new ArrayList<>());
                    List<JsonObject> followed = new ArrayList<>();
                    for (long id : followedUsers.getOrDefault(parseLong(params.get("userId")), new LinkedHashSet<>())) {
                        JsonObject user = new JsonObject();
                        user.addProperty("id", id);
                        user.addProperty("displayName", displayNameOf(id));
                        user.addProperty("isFollowed", followedUsers.getOrDefault(parseLong(params.get("curUserId")), new HashSet<>()).contains(id));
                        followed.add(user);
                    }
                    JsonObject following = new JsonObject();
                    following.add("users", page(followed, params));
                    following.add("circles", page(circles, params));
                    body = following.toString();
                    break;
                }
                case "store/list-skincare-products.action":
                case "store/list-skincare-products-4-acne.action": {
                    JsonArray products = new JsonArray();
                    skinCareProducts.forEach(products::add);
                    body = products.toString();
                    break;
                }
                case "file/get-upload-url.action":
                    body = getUploadUrls(params.get("files")).toString();
                    break;
                case "user/create-skin-log.action":
                case "user/delete-skin-log.action":
                case "user/list-skin-log.action": {
                    Long user = tokens.get(params.get("token"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                        break;
                    }
                    Map<String, JsonObject> logs = skinLogs.computeIfAbsent(user, k -> new HashMap<>())
                            .computeIfAbsent(params.get("type"), k -> new TreeMap<>());
                    if (action.startsWith("user/create")) {
                        JsonObject log = new JsonObject();
                        log.addProperty("uid", params.get("uid"));
                        log.addProperty("info", params.get("info"));
                        log.addProperty("isDeleted", false);
                        logs.put(params.get("uid"), log);
                        body = "{}";
                    } else if (action.startsWith("user/delete")) {
                        logs.remove(params.get("uid"));
                        body = "{}";
                    } else {
                        body = listSkinLogs(logs, params.get("date"), params.get("period")).toString();
                    }
                    break;
                }
                case "circle/list-circle-by-user.action":
                    body = page(userCircles.getOrDefault(parseLong(params.get("userId")), new ArrayList<>()), params).toString();
                    break;
                case "look/list-look-type.action":
                    body = page(lookTypes, params).toString();
                    break;
                case "file/upload-file.action": {
                    if (!tokens.containsKey(params.get("token"))) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        long fileId = uploadedFiles.size() + 1;
                        uploadedFiles.put(fileId, params.get("fileType"));
                        String storedPath = (nextFileId++) + "/" + params.get("file.name");
                        files.put(storedPath, params.get("file").getBytes(StandardCharsets.ISO_8859_1));
                        JsonObject file = new JsonObject();
                        file.addProperty("fileId", fileId);
                        file.addProperty("originalUrl", base() + "/files/" + storedPath);
                        body = file.toString();
                    }
                    break;
                }
                case "product/update-rating.action": {
                    Long user = tokens.get(params.get("token"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        Map<Long, Integer> byUser = ratings.computeIfAbsent(parseLong(params.get("bcSkuId")), k -> new HashMap<>());
                        byUser.put(user, (int) parseLong(params.get("curRating")));
                        if (params.get("postId") != null && !params.get("postId").isEmpty()) {
                            reviewPosts.computeIfAbsent(parseLong(params.get("bcSkuId")), k -> new HashMap<>()).put(user, parseLong(params.get("postId")));
                        }
                        long total = 0;
                        for (int stars : byUser.values()) {
                            total += stars;
                        }
                        JsonObject counts = new JsonObject();
                        counts.addProperty("ratingCount", total);
                        counts.addProperty("reviewerCount", byUser.size());
                        body = counts.toString();
                    }
                    break;
                }
                case "search/search-post-by-tag.action": {
                    List<StoredPost> tagged = new ArrayList<>();
                    for (StoredPost post : posts.values()) {
                        if (params.get("tag") != null && post.tags.contains(params.get("tag").toLowerCase())) {
                            tagged.add(0, post);
                        }
                    }
                    body = page(tagged, params, tokenOf(params.get("curUserId"))).toString();
                    break;
                }
                case "post/create-posts.action": {
                    // a post the signed-in user writes: its title, text, tags (keywords, hashtags) and files
                    Long user = tokens.get(params.get("token"));
                    if (user == null || params.get("mainPost") == null) {
                        status = user == null ? 403 : 400;
                        body = "{\"status\":\"" + (user == null ? "not signed in" : "no post") + "\"}";
                        break;
                    }
                    JsonObject main = com.google.gson.JsonParser.parseString(params.get("mainPost")).getAsJsonObject();
                    List<String> postTags = new ArrayList<>();
                    JsonObject mainTags = main.has("tags") && main.get("tags").isJsonObject() ? main.getAsJsonObject("tags") : new JsonObject();
                    for (String kind : new String[]{"keywords", "userDefTags"}) {
                        if (mainTags.has(kind) && mainTags.get(kind).isJsonArray()) {
                            mainTags.getAsJsonArray(kind).forEach(tag -> postTags.add(tag.getAsString()));
                        }
                    }
                    long postId = addPost(user, main.has("title") ? main.get("title").getAsString() : "", postTags.toArray(new String[0]));
                    posts.get(postId).content = main.has("content") ? main.get("content").getAsString() : null;
                    posts.get(postId).attachments = main.has("attachments") && main.get("attachments").isJsonObject() ? main.getAsJsonObject("attachments") : null;
                    JsonObject created = new JsonObject();
                    created.addProperty("postId", postId);
                    JsonObject answer = new JsonObject();
                    answer.add("mainPost", created);
                    body = answer.toString();
                    break;
                }
                case "post/update-posts.action": {
                    // an edit of the signed-in user's post: its text and files, and its parts (those kept, then the new ones; one left out is gone)
                    Long user = tokens.get(params.get("token"));
                    JsonObject main = params.get("mainPost") == null ? new JsonObject() : com.google.gson.JsonParser.parseString(params.get("mainPost")).getAsJsonObject();
                    StoredPost post = main.has("postId") ? posts.get(main.get("postId").getAsLong()) : null;
                    if (user == null || post == null || post.userId != user) {
                        status = user == null ? 403 : 404;
                        body = "{\"status\":\"" + (user == null ? "not signed in" : "post not found") + "\"}";
                        break;
                    }
                    post.content = main.has("content") ? main.get("content").getAsString() : null;
                    post.attachments = main.has("attachments") && main.get("attachments").isJsonObject() ? main.getAsJsonObject("attachments") : null;
                    JsonArray parts = new JsonArray();
                    for (String kind : new String[]{"subPosts", "newSubPosts"}) {
                        com.google.gson.JsonElement given = params.get(kind) == null ? null : com.google.gson.JsonParser.parseString(params.get(kind));
                        if (given != null && given.isJsonArray()) {
                            for (com.google.gson.JsonElement part : given.getAsJsonArray()) {
                                if (!part.getAsJsonObject().has("subPostId")) {
                                    part.getAsJsonObject().addProperty("subPostId", nextPostId++);
                                }
                                parts.add(part);
                            }
                        }
                    }
                    post.subPosts = parts;
                    JsonObject updated = new JsonObject();
                    updated.addProperty("postId", post.postId);
                    JsonObject answer = new JsonObject();
                    answer.add("mainPost", updated);
                    body = answer.toString();
                    break;
                }
                case "post/like.action": {
                    StoredPost post = posts.get(parseLong(params.get("targetId")));
                    if (!tokens.containsKey(params.get("token"))) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else if (post == null) {
                        status = 404;
                        body = "{\"status\":\"post not found\"}";
                    } else {
                        post.likedBy.add(params.get("token"));
                        body = "{}";
                    }
                    break;
                }
                case "post/create-comment.action":
                case "post/list-comment.action": {
                    // a post's comments, oldest first; a signed-in user writes one
                    StoredPost post = posts.get(parseLong(params.get("postId")));
                    Long user = tokens.get(params.get("token"));
                    if (post == null) {
                        status = 404;
                        body = "{\"status\":\"post not found\"}";
                    } else if (action.startsWith("post/list")) {
                        body = page(post.comments, params).toString();
                    } else if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        JsonObject creator = new JsonObject();
                        creator.addProperty("userId", user);
                        creator.addProperty("displayName", displayNameOf(user));
                        JsonObject comment = new JsonObject();
                        comment.addProperty("commentId", post.nextCommentId++);
                        comment.addProperty("comment", params.get("comment"));
                        comment.add("creator", creator);
                        comment.addProperty("createdTime", System.currentTimeMillis());
                        post.comments.add(comment);
                        body = comment.toString();
                    }
                    break;
                }
                case "store/checkout.action": {
                    // the web shop's page of the cart (none kept here: an empty cart), which the app opens
                    String page = "shop/cart-" + (nextFileId++) + ".html";
                    files.put(page, ("<html><body><h1>Your cart</h1><p>Cart " + params.getOrDefault("cartId", "")
                            + " is empty.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    JsonObject answer = new JsonObject();
                    answer.addProperty("targetUrl", base() + "/files/" + page);
                    body = answer.toString();
                    break;
                }
                case "cloud/get-config.action":
                    // the signed-in user's album: its version (the files' listing asks by it) and space
                    status = tokens.containsKey(params.get("token")) ? 200 : 403;
                    body = status == 200 ? "{\"version\":1,\"used\":0,\"totalSize\":1073741824}" : "{\"status\":\"not signed in\"}";
                    break;
                case "cloud/list-files.action": {
                    // the album's photos, each its name, its image and when it was taken; one page (seq null)
                    JsonArray listed = new JsonArray();
                    for (Map.Entry<String, JsonObject> stored : cloudFiles.entrySet()) {
                        JsonObject file = new JsonObject();
                        file.addProperty("fileName", stored.getKey());
                        file.add("downloadUrl", stored.getValue().getAsJsonObject("after").get("downloadUrl"));
                        file.add("localTime", stored.getValue().get("localTime"));
                        file.addProperty("cloudFileType", "PHOTO");
                        listed.add(file);
                    }
                    JsonObject answer = new JsonObject();
                    answer.add("results", listed);
                    body = answer.toString();
                    break;
                }
                case "product/get-sku-info.action": {
                    // a product with its ratings (total stars, raters) and the rating and review post of curUserId
                    long skuId = parseLong(params.get("bcSkuId"));
                    if (!skus.containsKey(skuId)) {
                        status = 404;
                        body = "{\"status\":\"no such product\"}";
                        break;
                    }
                    JsonObject info = skus.get(skuId).deepCopy();
                    Map<Long, Integer> byUser = ratings.getOrDefault(skuId, new HashMap<>());
                    long total = 0;
                    for (int stars : byUser.values()) {
                        total += stars;
                    }
                    info.addProperty("ratingCount", total);
                    info.addProperty("reviewerCount", byUser.size());
                    long viewer = parseLong(params.get("curUserId"));
                    if (byUser.containsKey(viewer)) {
                        info.addProperty("curRating", byUser.get(viewer));
                    }
                    if (reviewPosts.getOrDefault(skuId, new HashMap<>()).containsKey(viewer)) {
                        info.addProperty("curPostId", reviewPosts.get(skuId).get(viewer));
                    }
                    JsonObject answer = new JsonObject();
                    answer.add("results", info);
                    body = answer.toString();
                    break;
                }
                case "search/search-post.action": {
                    // the posts whose title or tags hold the keyword, newest first
                    String keyword = params.getOrDefault("keyword", "").toLowerCase();
                    List<StoredPost> found = new ArrayList<>();
                    for (StoredPost post : posts.values()) {
                        if (!keyword.isEmpty() && (post.title.toLowerCase().contains(keyword) || post.tags.contains(keyword)
                                || (post.content != null && post.content.toLowerCase().contains(keyword)))) {
                            found.add(0, post);
                        }
                    }
                    body = page(found, params, tokenOf(params.get("curUserId"))).toString();
                    break;
                }
                case "search/search-people.action": {
                    // the users (listed ones and accounts) whose names hold the keyword
                    String keyword = params.getOrDefault("keyword", "").toLowerCase();
                    List<JsonObject> found = new ArrayList<>();
                    List<JsonObject> people = new ArrayList<>(users);
                    for (JsonObject account : accounts.values()) {
                        JsonObject person = new JsonObject();
                        person.add("id", account.get("id"));
                        person.add("displayName", account.get("displayName"));
                        people.add(person);
                    }
                    for (JsonObject user : people) {
                        if (!keyword.isEmpty() && user.get("displayName").getAsString().toLowerCase().contains(keyword)) {
                            found.add(user);
                        }
                    }
                    body = page(found, params).toString();
                    break;
                }
                case "search/list-top-post-keyword.action":
                    body = listTopPostKeyword(params).toString();
                    break;
                case "user/recommand-user.action": {
                    long userId = parseLong(params.get("userId"));
                    Set<Long> followed = followedUsers.getOrDefault(userId, new HashSet<>());
                    JsonArray result = new JsonArray();
                    for (JsonObject user : users) {
                        long id = user.get("id").getAsLong();
                        if (id != userId && !followed.contains(id)) {
                            JsonObject recommend = new JsonObject();
                            recommend.addProperty("user_id", id);
                            recommend.addProperty("user_name", user.get("displayName").getAsString());
                            result.add(recommend);
                        }
                    }
                    int offset = (int) Math.max(0, parseLong(params.get("offset")));
                    int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : result.size();
                    JsonArray rows = new JsonArray();
                    for (int i = offset; i < result.size() && i < offset + limit; i++) {
                        rows.add(result.get(i));
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("totalSize", result.size());
                    answer.add("result", rows);
                    body = answer.toString();
                    break;
                }
                case "user/follow-user.action":
                case "user/unfollow-user.action": {
                    Long user = tokens.get(params.get("token"));
                    long target = parseLong(params.get("targetId"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else if (action.startsWith("user/unfollow")) {
                        followedUsers.getOrDefault(user, new HashSet<>()).remove(target);
                        body = "{}";
                    } else {
                        follow(user, target);
                        body = "{}";
                    }
                    break;
                }
                case "notify/list-notify.action": {
                    Long user = tokens.get(params.get("token"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        List<JsonObject> newest = new ArrayList<>(notifications.getOrDefault(user, new ArrayList<>()));
                        Collections.reverse(newest);
                        body = page(newest, params).toString();
                    }
                    break;
                }
                case "notify/register-notify.action":
                case "notify/unregister-notify.action": {
                    Long user = tokens.get(params.get("token"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        Set<String> subscribed = subscriptions.computeIfAbsent(user, k -> new HashSet<>());
                        String key = params.get("type") + ":" + parseLong(params.get("refId"));
                        if (action.startsWith("notify/register")) {
                            subscribed.add(key);
                        } else {
                            subscribed.remove(key);
                        }
                        body = "{}";
                    }
                    break;
                }
                case "credit/check-credit.action":
                    body = "{\"credit\":1}";
                    break;
                case "credit/types.action": {
                    Long user = tokens.get(params.get("token"));
                    if ("PayType".equals(params.get("type"))) {
                        JsonArray onSale = new JsonArray();
                        payTypes.forEach(onSale::add);
                        JsonObject answer = new JsonObject();
                        answer.add("payTypes", onSale);
                        body = answer.toString();
                    } else if (user == null || user != parseLong(params.get("userId"))) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        long[] balance = coins.getOrDefault(user, new long[2]);
                        JsonObject credit = new JsonObject();
                        credit.addProperty("credit", balance[0]);
                        credit.addProperty("timeLimitCoin", balance[1]);
                        JsonObject answer = new JsonObject();
                        answer.add("credit", credit);
                        body = answer.toString();
                    }
                    break;
                }
                case "credit/list-coin-group.action": {
                    List<JsonObject> ofType = new ArrayList<>();
                    for (JsonObject group : coinGroups) {
                        if (group.get("codeName").getAsString().equals(params.get("type"))) {
                            ofType.add(group);
                        }
                    }
                    body = page(ofType, params).toString();
                    break;
                }
                case "credit/list-coupon-detail.action": {
                    JsonObject detail = page(coupons.getOrDefault(parseLong(params.get("groupId")), new ArrayList<>()), params);
                    detail.addProperty("extraInfo", couponExtraInfo.get(parseLong(params.get("groupId"))));
                    body = detail.toString();
                    break;
                }
                case "credit/claim-red-log.action": {
                    Long user = tokens.get(params.get("token"));
                    JsonObject coupon = null;
                    for (JsonObject offered : coupons.getOrDefault(parseLong(params.get("groupId")), new ArrayList<>())) {
                        if (offered.get("id").getAsLong() == parseLong(params.get("couponId"))) {
                            coupon = offered;
                        }
                    }
                    long[] balance = user == null ? null : coins.computeIfAbsent(user, k -> new long[2]);
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else if (coupon == null) {
                        status = 404;
                        body = "{\"status\":\"no such coupon\"}";
                    } else if (balance[0] + balance[1] < coupon.get("amount").getAsLong()) {
                        // 601: not enough coins
                        status = 601;
                        body = "{\"status\":\"not enough coins\"}";
                    } else {
                        // the time-limited coins go first; the coin log names the coupon's group
                        JsonObject groupInfo = com.google.gson.JsonParser.parseString(coinGroups.get((int) parseLong(params.get("groupId")) - 1).get("info").getAsString()).getAsJsonObject();
                        spendCoins(params.get("token"), coupon.get("amount").getAsLong(), groupInfo.has("title") ? groupInfo.get("title").getAsString() : "Coupon");
                        JsonObject log = new JsonObject();
                        log.addProperty("groupId", parseLong(params.get("groupId")));
                        log.addProperty("couponId", coupon.get("id").getAsLong());
                        log.add("info", coupon.get("info"));
                        couponWallets.computeIfAbsent(user, k -> new ArrayList<>()).add(log);
                        body = log.toString();
                    }
                    break;
                }
                case "post/list-horoscope.action":
                    body = listHoroscope(params).toString();
                    break;
                case "credit/list-red-log.action": {
                    Long user = tokens.get(params.get("token"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        // the user's coupons, a page of limit from the row next names ("" or none: the first); next null at the end
                        List<JsonObject> wallet = couponWallets.getOrDefault(user, new ArrayList<>());
                        int from = (int) parseLong(params.get("next"));
                        int to = params.containsKey("limit") ? (int) Math.min(wallet.size(), from + parseLong(params.get("limit"))) : wallet.size();
                        JsonArray logs = new JsonArray();
                        Map<Long, JsonObject> groups = new LinkedHashMap<>();
                        for (JsonObject log : wallet.subList(Math.min(from, to), to)) {
                            logs.add(log);
                            long groupId = log.get("groupId").getAsLong();
                            JsonObject group = new JsonObject();
                            group.addProperty("groupId", groupId);
                            group.add("info", coinGroups.get((int) groupId - 1).get("info"));
                            group.addProperty("extraInfo", couponExtraInfo.get(groupId));
                            groups.put(groupId, group);
                        }
                        JsonObject answer = new JsonObject();
                        JsonArray groupList = new JsonArray();
                        groups.values().forEach(groupList::add);
                        answer.add("groups", groupList);
                        answer.add("logs", logs);
                        answer.addProperty("next", to < wallet.size() ? String.valueOf(to) : null);
                        body = answer.toString();
                    }
                    break;
                }
                case "credit/list-act-log.action": {
                    Long user = tokens.get(params.get("token"));
                    if (user == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        // the user's coin log of the type (earn, use), newest first, a page of limit from the row next names; next null at the end
                        List<JsonObject> ofType = new ArrayList<>();
                        for (JsonObject log : coinLogs.getOrDefault(user, new ArrayList<>())) {
                            if (log.get("type").getAsString().equals(params.get("type"))) {
                                ofType.add(0, log);
                            }
                        }
                        int from = (int) Math.min(parseLong(params.get("next")), ofType.size());
                        int to = params.containsKey("limit") ? (int) Math.min(ofType.size(), from + parseLong(params.get("limit"))) : ofType.size();
                        JsonArray logs = new JsonArray();
                        Map<Long, JsonObject> groups = new LinkedHashMap<>();
                        for (JsonObject log : ofType.subList(from, to)) {
                            logs.add(log);
                            for (Map.Entry<String, Long> title : coinLogGroups.entrySet()) {
                                if (title.getValue() == log.get("groupId").getAsLong()) {
                                    JsonObject group = new JsonObject();
                                    group.addProperty("groupId", title.getValue());
                                    group.addProperty("subTitle", title.getKey());
                                    groups.put(title.getValue(), group);
                                }
                            }
                        }
                        JsonObject answer = new JsonObject();
                        JsonArray groupList = new JsonArray();
                        groups.values().forEach(groupList::add);
                        answer.add("groups", groupList);
                        answer.add("logs", logs);
                        answer.addProperty("next", to < ofType.size() ? String.valueOf(to) : null);
                        body = answer.toString();
                    }
                    break;
                }
                case "user/sign-in.action": {
                    // 421: no account has the e-mail (an empty one too); 419: the password is wrong
                    JsonObject account = accounts.get(String.valueOf(params.get("email")).trim().toLowerCase());
                    if (account == null) {
                        status = 421;
                        body = "{\"status\":\"no such account\"}";
                    } else if (!account.get("password").getAsString().equals(params.get("password"))) {
                        status = 419;
                        body = "{\"status\":\"wrong password\"}";
                    } else {
                        String token = "token-" + account.get("id").getAsLong() + "-" + nextToken++;
                        tokens.put(token, account.get("id").getAsLong());
                        JsonObject userInfo = account.deepCopy();
                        userInfo.remove("password");
                        JsonObject answer = new JsonObject();
                        answer.addProperty("token", token);
                        answer.add("userInfo", userInfo);
                        body = answer.toString();
                    }
                    break;
                }
                case "store/query-product-by-ids.action": {
                    // the store's products of the repeated productId fields of the query, in their order
                    JsonArray found = new JsonArray();
                    String query = exchange.getRequestURI().getRawQuery();
                    for (String pair : query == null ? new String[0] : query.split("&")) {
                        JsonObject product = pair.startsWith("productId=") ? storeProducts.get(URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8)) : null;
                        if (product != null) {
                            found.add(product);
                        }
                    }
                    body = found.toString();
                    break;
                }
                case "user/create-account.action": {
                    // 421: no e-mail address; 422: an account has it already
                    String email = String.valueOf(params.get("email")).trim();
                    if (!email.contains("@")) {
                        status = 421;
                        body = "{\"status\":\"no e-mail address\"}";
                    } else if (accounts.containsKey(email.toLowerCase())) {
                        status = 422;
                        body = "{\"status\":\"account exists\"}";
                    } else {
                        long userId = nextAccountId++;
                        addAccount(email, params.get("password"), userId, email.substring(0, email.indexOf('@')));
                        body = "{\"userId\":" + userId + "}";
                    }
                    break;
                }
                case "user/forget-password.action":
                    // the mail with the way to a new password goes to a known account only
                    status = accounts.containsKey(String.valueOf(params.get("email")).trim().toLowerCase()) ? 200 : 421;
                    body = status == 200 ? "{}" : "{\"status\":\"no such account\"}";
                    break;
                case "user/update-user.action": {
                    // the signed-in user's account keeps the fields of the profile sent (its region, ...)
                    Long user = tokens.get(params.get("token"));
                    JsonObject account = null;
                    for (JsonObject known : accounts.values()) {
                        account = user != null && known.get("id").getAsLong() == user ? known : account;
                    }
                    if (account == null) {
                        status = 403;
                        body = "{\"status\":\"not signed in\"}";
                    } else {
                        for (Map.Entry<String, com.google.gson.JsonElement> field : com.google.gson.JsonParser.parseString(params.get("userInfo")).getAsJsonObject().entrySet()) {
                            if (!field.getKey().equals("id")) {
                                account.add(field.getKey(), field.getValue());
                            }
                        }
                        body = "{}";
                    }
                    break;
                }
                case "user/info.action": {
                    // a user (as listed with addUser of a type, else by its id and name), as curUserId sees it;
                    // the signed-in user's own info carries the coins
                    long userId = parseLong(params.get("userId"));
                    JsonObject info = null;
                    for (JsonObject user : users) {
                        if (user.get("id").getAsLong() == userId) {
                            info = user.deepCopy();
                        }
                    }
                    if (info == null) {
                        // one not listed by type (a signed-in user, a customer, ...) by its id and name
                        info = new JsonObject();
                        info.addProperty("id", userId);
                        info.addProperty("displayName", displayNameOf(userId));
                    }
                    info.addProperty("isFollowed", followedUsers.getOrDefault(parseLong(params.get("curUserId")), new HashSet<>()).contains(userId));
                    int followerCount = 0;
                    for (Set<Long> followed : followedUsers.values()) {
                        followerCount += followed.contains(userId) ? 1 : 0;
                    }
                    info.addProperty("followerCount", followerCount);
                    info.addProperty("followingCount", followedUsers.getOrDefault(userId, new HashSet<>()).size());
                    Long user = tokens.get(params.get("token"));
                    if (user != null && user == userId) {
                        long[] balance = coins.getOrDefault(user, new long[2]);
                        JsonObject credit = new JsonObject();
                        credit.addProperty("credit", balance[0]);
                        credit.addProperty("timeLimitCoin", balance[1]);
                        info.add("credit", credit);
                    }
                    body = info.toString();
                    break;
                }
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
        JsonObject post = new JsonObject();
        post.addProperty("listPostByUser", base() + "/post/list-post-by-user.action");
        post.addProperty("listPostByIds", base() + "/post/list-post-by-ids.action");
        post.addProperty("listPost", base() + "/post/list-post.action");
        post.addProperty("listLikedTarget", base() + "/post/list-liked-target.action");
        post.addProperty("listPostByKey", base() + "/post/list-post-by-key.action");
        post.addProperty("listSeriesPost", base() + "/post/list-series-post.action");
        post.addProperty("listLatestPost", base() + "/post/list-latest-post.action");
        post.addProperty("queryCompletePostById", base() + "/post/query-complete-post-by-id.action");
        post.addProperty("unlike", base() + "/post/unlike.action");
        post.addProperty("deletePost", base() + "/post/delete-post.action");
        post.addProperty("listPostByHoroscope", base() + "/post/list-post-by-horoscope.action");
        post.addProperty("listHoroscope", base() + "/post/list-horoscope.action");
        JsonObject search = new JsonObject();
        search.addProperty("searchPostByTag", base() + "/search/search-post-by-tag.action");
        search.addProperty("listTopPostKeyword", base() + "/search/list-top-post-keyword.action");
        search.addProperty("searchPost", base() + "/search/search-post.action");
        search.addProperty("searchPeople", base() + "/search/search-people.action");
        post.addProperty("createPosts", base() + "/post/create-posts.action");
        post.addProperty("updatePosts", base() + "/post/update-posts.action");
        post.addProperty("like", base() + "/post/like.action");
        post.addProperty("createComment", base() + "/post/create-comment.action");
        post.addProperty("listComment", base() + "/post/list-comment.action");
        JsonObject credit = new JsonObject();
        credit.addProperty("types", base() + "/credit/types.action");
        credit.addProperty("listCoinGroup", base() + "/credit/list-coin-group.action");
        credit.addProperty("listCouponDetail", base() + "/credit/list-coupon-detail.action");
        credit.addProperty("claimRedLog", base() + "/credit/claim-red-log.action");
        credit.addProperty("listRedLog", base() + "/credit/list-red-log.action");
        credit.addProperty("listActLog", base() + "/credit/list-act-log.action");
        JsonObject notify = new JsonObject();
        notify.addProperty("listNotify", base() + "/notify/list-notify.action");
        notify.addProperty("registerNotify", base() + "/notify/register-notify.action");
        notify.addProperty("unregisterNotify", base() + "/notify/unregister-notify.action");
        JsonObject event = new JsonObject();
        event.addProperty("listBrandEvent", base() + "/event/list-brand-event.action");
        JsonObject product = new JsonObject();
        product.addProperty("updateRating", base() + "/product/update-rating.action");
        product.addProperty("getSkuInfo", base() + "/product/get-sku-info.action");
        JsonObject cloud = new JsonObject();
        cloud.addProperty("getFileDetail", base() + "/cloud/get-file-detail.action");
        cloud.addProperty("getConfig", base() + "/cloud/get-config.action");
        cloud.addProperty("listFiles", base() + "/cloud/list-files.action");
        JsonObject file = new JsonObject();
        file.addProperty("getUploadUrl", base() + "/file/get-upload-url.action");
        JsonObject user = new JsonObject();
        user.addProperty("createSkinLog", base() + "/user/create-skin-log.action");
        user.addProperty("deleteSkinLog", base() + "/user/delete-skin-log.action");
        user.addProperty("listSkinLog", base() + "/user/list-skin-log.action");
        user.addProperty("listByType", base() + "/user/list-by-type.action");
        user.addProperty("listFollowing", base() + "/user/list-following.action");
        user.addProperty("listFollower", base() + "/user/list-follower.action");
        user.addProperty("followUser", base() + "/user/follow-user.action");
        user.addProperty("unfollowUser", base() + "/user/unfollow-user.action");
        user.addProperty("recommandUser", base() + "/user/recommand-user.action");
        user.addProperty("userInfo", base() + "/user/info.action");
        user.addProperty("signIn", base() + "/user/sign-in.action");
        user.addProperty("createCLAccount", base() + "/user/create-account.action");
        user.addProperty("forgetPassword", base() + "/user/forget-password.action");
        user.addProperty("updateUser", base() + "/user/update-user.action");
        JsonObject store = new JsonObject();
        store.addProperty("listSkincareProducts", base() + "/store/list-skincare-products.action");
        store.addProperty("listSkincareProducts4Acne", base() + "/store/list-skincare-products-4-acne.action");
        store.addProperty("checkout", base() + "/store/checkout.action");
        store.addProperty("home", base() + "/shop/home.html");
        store.addProperty("queryProductByIds", base() + "/store/query-product-by-ids.action");
        JsonObject misc = new JsonObject();
        misc.addProperty("acne", ACNE_VERSION);
        // the point system (coins) is on
        misc.addProperty("credit", 1);
        JsonObject look = new JsonObject();
        look.addProperty("listLookType", base() + "/look/list-look-type.action");
        file.addProperty("uploadFile", base() + "/file/upload-file.action");
        JsonObject feed = new JsonObject();
        feed.addProperty("listMyFeed", base() + "/feed/list-my-feed.action");
        JsonObject circle = new JsonObject();
        circle.addProperty("listCircleByUser", base() + "/circle/list-circle-by-user.action");
        JsonObject response = new JsonObject();
        response.add("feed", feed);
        response.add("circle", circle);
        response.add("misc", misc);
        response.add("search", search);
        response.add("notify", notify);
        response.add("credit", credit);
        response.add("look", look);
        response.add("cloud", cloud);
        response.add("file", file);
        response.add("store", store);
        response.add("user", user);
        response.add("post", post);
        response.add("product", product);
        response.add("event", event);
        if (makeupChatUrl != null) {
            JsonObject makeupChat = new JsonObject();
            makeupChat.addProperty("domainUrl", makeupChatUrl);
            response.add("makeupChat", makeupChat);
        }
        if (liveUrl != null) {
            JsonObject live = new JsonObject();
            live.addProperty("domainUrl", liveUrl);
            response.add("live", live);
            JsonArray discoverTab = new JsonArray();
            discoverTab.add("LIVE");
            response.add("discoverTab", discoverTab);
        }
        return response;
    }

    /** The user's posts, newest first, those whose title holds the query, from offset on. */
    private JsonObject listPostByUser(Map<String, String> params) {
        long userId = parseLong(params.get("userId"));
        String query = params.get("query");
        List<StoredPost> matching = new ArrayList<>();
        for (StoredPost post : posts.values()) {
            if (post.userId == userId && (query == null || query.isEmpty()
                    || post.title.toLowerCase().contains(query.toLowerCase()))) {
                matching.add(0, post);
            }
        }
        int offset = (int) Math.max(0, parseLong(params.get("offset")));
        int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : matching.size();
        JsonArray results = new JsonArray();
        for (int i = offset; i < matching.size() && i < offset + limit; i++) {
            results.add(toJson(matching.get(i), params.get("token")));
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalSize", matching.size());
        page.add("results", results);
        return page;
    }

    /** The posts filed under a key (keyId: an event, ...), in the order filed, as a group page from page_token (the last page's seq) on; seq "" ends the list. */
    private JsonObject listPostByKey(Map<String, String> params) {
        List<Long> filed = keyPosts.getOrDefault(parseLong(params.get("keyId")), new ArrayList<>());
        int offset = (int) Math.max(0, parseLong(params.get("page_token")));
        int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : filed.size();
        String viewerToken = null;
        for (Map.Entry<String, Long> token : tokens.entrySet()) {
            if (params.containsKey("curUserId") && token.getValue() == parseLong(params.get("curUserId"))) {
                viewerToken = token.getKey();
            }
        }
        JsonArray results = new JsonArray();
        for (int i = offset; i < filed.size() && i < offset + limit; i++) {
            results.add(toJson(posts.get(filed.get(i)), viewerToken));
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalSize", filed.size());
        page.addProperty("seq", offset + limit < filed.size() ? String.valueOf(offset + limit) : "");
        page.addProperty("evtTitle", keyTitles.get(parseLong(params.get("keyId"))));
        page.add("results", results);
        return page;
    }

    /** The posts (targetType "Post") the user userId liked, newest first, from offset on, at most limit of them. */
    private JsonObject listLikedTarget(Map<String, String> params) {
        long userId = parseLong(params.get("userId"));
        List<StoredPost> liked = new ArrayList<>();
        String likerToken = null;
        for (StoredPost post : posts.values()) {
            for (String token : post.likedBy) {
                if ("Post".equals(params.get("targetType")) && tokens.get(token) != null && tokens.get(token) == userId) {
                    liked.add(0, post);
                    likerToken = token;
                    break;
                }
            }
        }
        return page(liked, params, likerToken);
    }

    /** All stored posts, newest first, from offset on, at most limit of them, liked as the user curUserId sees them. */
    private JsonObject listPost(Map<String, String> params) {
        String viewerToken = null;
        for (Map.Entry<String, Long> token : tokens.entrySet()) {
            if (params.containsKey("curUserId") && token.getValue() == parseLong(params.get("curUserId"))) {
                viewerToken = token.getKey();
            }
        }
        List<StoredPost> newest = new ArrayList<>(posts.values());
        Collections.reverse(newest);
        return page(newest, params, viewerToken);
    }

    /**
     * A page of a series' posts (the feed's categories; posts here carry no series, so every
     * series lists all posts), newest first, as a group page: from the row "page_token" names (the
     * last page's seq; none: the first), at most "limit"; seq "" ends the list. Liked or not as the
     * viewer sees them: curUserId, else userId (the signed-in user, as the Home feed sends it).
     */
    private JsonObject listSeriesPost(Map<String, String> params) {
        List<StoredPost> newest = new ArrayList<>(posts.values());
        Collections.reverse(newest);
        Map<String, String> range = new HashMap<>(params);
        range.put("offset", String.valueOf(parseLong(params.get("page_token"))));
        JsonObject page = page(newest, range, tokenOf(params.getOrDefault("curUserId", params.get("userId"))));
        long next = parseLong(params.get("page_token")) + page.getAsJsonArray("results").size();
        page.addProperty("seq", next < newest.size() ? String.valueOf(next) : "");
        return page;
    }

    /** The posts of the users userId follows, newest first, as a group page from the row seq names; seq "" ends the list. */
    private JsonObject listMyFeed(Map<String, String> params) {
        Set<Long> followed = followedUsers.getOrDefault(parseLong(params.get("userId")), new HashSet<>());
        List<StoredPost> newest = new ArrayList<>();
        for (StoredPost post : posts.values()) {
            if (followed.contains(post.userId)) {
                newest.add(0, post);
            }
        }
        Map<String, String> range = new HashMap<>(params);
        range.put("offset", String.valueOf(parseLong(params.get("seq"))));
        JsonObject page = page(newest, range, tokenOf(params.get("userId")));
        long next = parseLong(params.get("seq")) + page.getAsJsonArray("results").size();
        page.addProperty("seq", next < newest.size() ? String.valueOf(next) : "");
        return page;
    }

    /** A page of the posts, as the viewer sees them: from "offset" on, at most "limit" (all when not given). */
    private JsonObject page(List<StoredPost> all, Map<String, String> params, String viewerToken) {
        int offset = (int) Math.max(0, Math.min(all.size(), parseLong(params.get("offset"))));
        long limit = params.containsKey("limit") ? parseLong(params.get("limit")) : all.size();
        JsonArray results = new JsonArray();
        for (int i = offset; i < all.size() && i - offset < limit; i++) {
            results.add(toJson(all.get(i), viewerToken));
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalSize", all.size());
        page.add("results", results);
        return page;
    }

    /** The token that signs in the user of the id (a number as text; null: none). */
    private String tokenOf(String userId) {
        for (Map.Entry<String, Long> token : tokens.entrySet()) {
            if (userId != null && token.getValue() == parseLong(userId)) {
                return token.getKey();
            }
        }
        return null;
    }

    /** The name of the account (addAccount, sign-up) or of the listed user (addListedUser), else "User " and the id. */
    public synchronized String displayNameOf(long userId) {
        for (JsonObject account : accounts.values()) {
            if (account.get("id").getAsLong() == userId) {
                return account.get("displayName").getAsString();
            }
        }
        for (JsonObject user : users) {
            if (user.get("id").getAsLong() == userId) {
                return user.get("displayName").getAsString();
            }
        }
        return "User " + userId;
    }

    /**
     * The tags of the stored posts, those on the most posts first, a page of pageSize from
     * pageIndex (counting from 1); each with its newest posts (at most three).
     */
    private JsonObject listTopPostKeyword(Map<String, String> params) {
        Map<String, List<StoredPost>> byTag = new LinkedHashMap<>();
        for (StoredPost post : posts.values()) {
            for (String tag : post.tags) {
                byTag.computeIfAbsent(tag, k -> new ArrayList<>()).add(0, post);
            }
        }
        List<Map.Entry<String, List<StoredPost>>> ranked = new ArrayList<>(byTag.entrySet());
        ranked.sort((a, b) -> b.getValue().size() - a.getValue().size());
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<StoredPost>> entry : ranked) {
            JsonArray tagPosts = new JsonArray();
            for (StoredPost post : entry.getValue().subList(0, Math.min(3, entry.getValue().size()))) {
                JsonObject tagPost = new JsonObject();
                tagPost.addProperty("postId", post.postId);
                tagPosts.add(tagPost);
            }
            JsonObject row = new JsonObject();
            row.addProperty("tag", entry.getKey());
            row.add("posts", tagPosts);
            rows.add(row);
        }
        long size = params.containsKey("pageSize") ? parseLong(params.get("pageSize")) : rows.size();
        Map<String, String> range = new HashMap<>();
        range.put("offset", String.valueOf((Math.max(1, parseLong(params.get("pageIndex"))) - 1) * size));
        range.put("limit", String.valueOf(size));
        return page(rows, range);
    }

    /**
     * The horoscope periods of the type that start by date (ms), newest first, from offset on (at
     * most limit): each the list of its posts (one a sign) as the viewer curUserId sees them.
     */
    private JsonObject listHoroscope(Map<String, String> params) {
        List<List<Long>> periods = new ArrayList<>(horoscopes.getOrDefault(params.get("type"), new TreeMap<>())
                .headMap(parseLong(params.get("date")), true).descendingMap().values());
        int offset = (int) Math.max(0, parseLong(params.get("offset")));
        int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : periods.size();
        String viewerToken = tokenOf(params.get("curUserId"));
        JsonArray results = new JsonArray();
        for (int i = offset; i < periods.size() && i < offset + limit; i++) {
            JsonArray signs = new JsonArray();
            for (Long postId : periods.get(i)) {
                signs.add(posts.containsKey(postId) ? toJson(posts.get(postId), viewerToken) : null);
            }
            results.add(signs);
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalSize", periods.size());
        page.add("results", results);
        return page;
    }

    /** The stored posts of the "postId" fields of the query (each may repeat), as a group page. */
    private JsonObject listPostByIds(String query, String viewerToken) throws IOException {
        JsonArray results = new JsonArray();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("postId=") && posts.containsKey(parseLong(URLDecoder.decode(pair.substring(7), "UTF-8")))) {
                results.add(toJson(posts.get(parseLong(URLDecoder.decode(pair.substring(7), "UTF-8"))), viewerToken));
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalSize", results.size());
        page.add("results", results);
        return page;
    }

    /**
     * An upload target for each file of the JSON list (its name and content type): the URL to PUT
     * it to and the URL it is then read from.
     */
    private JsonObject getUploadUrls(String filesJson) {
        JsonArray results = new JsonArray();
        if (filesJson != null) {
            for (com.google.gson.JsonElement element : com.google.gson.JsonParser.parseString(filesJson).getAsJsonArray()) {
                JsonObject info = element.getAsJsonObject();
                String name = info.get("fileName").getAsString();
                String path = (nextFileId++) + "/" + name;
                JsonObject result = new JsonObject();
                result.addProperty("fileName", name);
                if (info.has("contentType")) {
                    result.add("contentType", info.get("contentType"));
                }
                result.addProperty("upload", base() + "/files/" + path);
                result.addProperty("download", base() + "/files/" + path);
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    /** Keeps the body PUT to a file path; answers a GET of it with the bytes kept. */
    /** A legal page with its ETag (the text's hash), which the app compares to see a changed page. */
    private void serveDocument(HttpExchange exchange, String name) throws IOException {
        String html;
        synchronized (this) {
            html = documents.get(name);
        }
        if (html == null) {
            html = "<html><body><h1>" + name + "</h1></body></html>";
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(html.hashCode()) + "\"");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The web shop's home page (the init's store.home): the store's products, each its brand, name and price, and its links. */
    private void serveShopHome(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Shop</h1><ul>");
        synchronized (this) {
            for (JsonObject product : storeProducts.values()) {
                html.append("<li>").append(product.get("brandName").getAsString()).append(' ')
                        .append(product.get("productName").getAsString()).append(' ')
                        .append(product.get("sellingPrice").getAsString()).append("</li>");
            }
            shopLinks.forEach((title, url) -> html.append("<li><a href=\"").append(url).append("\">").append(title).append("</a></li>"));
        }
        byte[] bytes = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        int status = 200;
        synchronized (this) {
            if ("PUT".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                files.put(path, body.toByteArray());
                bytes = new byte[0];
            } else if (files.containsKey(path)) {
                bytes = files.get(path);
            } else {
                status = 404;
                bytes = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The skin logs taken in the period ("1d", "180d": that many days) that ends on date
     * (yyyyMMdd), newest first; a log's uid is its time (yyyyMMddHHmmssZ).
     */
    private static JsonObject listSkinLogs(Map<String, JsonObject> logs, String date, String period) {
        java.time.LocalDate end = java.time.LocalDate.parse(date, java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        java.time.LocalDate start = end.minusDays(parseLong(period.replace("d", "")) - 1);
        JsonArray results = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : logs.entrySet()) {
            java.time.LocalDate day = java.time.LocalDate.parse(entry.getKey().substring(0, 8), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
            if (!day.isBefore(start) && !day.isAfter(end)) {
                JsonArray newerFirst = new JsonArray();
                newerFirst.add(entry.getValue());
                newerFirst.addAll(results);
                results = newerFirst;
            }
        }
        JsonObject list = new JsonObject();
        list.add("results", results);
        return list;
    }

    /** The rows from offset on (at most limit of them) with the total count. */
    private static JsonObject page(List<JsonObject> rows, Map<String, String> params) {
        int offset = (int) Math.max(0, parseLong(params.get("offset")));
        int limit = params.containsKey("limit") ? (int) parseLong(params.get("limit")) : rows.size();
        JsonArray results = new JsonArray();
        for (int i = offset; i < rows.size() && i < offset + limit; i++) {
            results.add(rows.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalSize", rows.size());
        page.add("results", results);
        return page;
    }

    private JsonObject toJson(StoredPost post, String viewerToken) {
        JsonObject creator = new JsonObject();
        creator.addProperty("userId", post.userId);
        creator.addProperty("displayName", displayNameOf(post.userId));
        creator.addProperty("isFollowed", viewerToken != null && tokens.get(viewerToken) != null
                && followedUsers.getOrDefault(tokens.get(viewerToken), new HashSet<>()).contains(post.userId));
        JsonObject json = new JsonObject();
        json.addProperty("postId", post.postId);
        json.addProperty("title", post.title);
        json.add("creator", creator);
        json.addProperty("likeCount", post.likedBy.size());
        json.addProperty("commentCount", post.comments.size());
        if (post.content != null) {
            json.addProperty("content", post.content);
        }
        if (post.attachments != null) {
            json.add("attachments", post.attachments);
        }
        json.addProperty("isLiked", viewerToken != null && post.likedBy.contains(viewerToken));
        if (post.liveTag != null) {
            JsonObject tags = new JsonObject();
            tags.add("liveTag", post.liveTag);
            json.add("tags", tags);
            json.addProperty("postType", "LIVE");
        }
        return json;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readBody(InputStream in, java.nio.charset.Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), charset);
    }

    /**
     * The parts of a multipart form body (as the app's POST requests send their fields), read as
     * ISO-8859-1 so that bytes stay whole: a text part is decoded as UTF-8; a file part keeps its
     * bytes (one char a byte) under its name, and its file name under "name.name".
     */
    private static void parseMultipart(String body, String boundary, Map<String, String> into) {
        for (String part : body.split("--" + boundary)) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || valueAt < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(valueAt + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            int fileNameAt = part.substring(0, valueAt).indexOf("filename=\"");
            if (fileNameAt >= 0) {
                into.put(name + ".name", part.substring(fileNameAt + 10, part.indexOf('"', fileNameAt + 10)));
                into.put(name, value);
            } else {
                into.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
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
