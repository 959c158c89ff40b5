// Stand-in for the content server (looks, SKUs, templates), which is outside: a small HTTP server
// on this machine that answers the app's service calls (/service/V2/<api> or /service/<api>).
// The makeup items (looks, ...) put on it with addMakeupItem, the SKUs put on it with addSku and
// the files put on it with putFile are its content: the calls that ask for items, SKUs or a
// category's tree are answered from the request's parameters over that content (one handler an
// API); so are the products put under barcodes (addBarcode), the notices (addNotice), the skin care
// brands and products (addSkincareBrand, addSkincareProduct) and the server's clock. init answers
// OK with no service URLs of its own (the app then calls <server>/service/V2/<api> for each
// service) and names this server as the AI server (aiServerDomain); status answers OK with the
// time its content last changed. Any other call gets {"status":"NOTFOUND"}. Files under the folder
// (zips, images) and the files put on it are served by their path.
// The face-matching models are not rebuilt: uploadForAiBa reads the uploaded face photo (a request
// without one is refused) and recommends the looks put on it (the items of a category whose name
// has "look"), in the order put, each a lower similarity than the one before; the AI camera's look
// transfer (/api/look-transfer) reads the uploaded image (refused without one) and answers the
// first of those looks for the asked class (c_id), or no look when none is put.
// The notification campaigns put on it with addCampaign are answered by lastModified: those changed
// after the asked time; the init names the hours notifications are allowed in when given them
// with setNotifyHours.
// The theme colour codes put on it by country with setColorCode are answered by colorCode (the
// asked country's; none: no code).
// The makeup collections put on it with addMakeupCollection (a collection's GUID and its payload:
// title, the looks it holds) are answered by makeupCollection: those of the asked GUIDs.
// The files put under names with addNamedItem (e.g. the sample photos' zips) are answered by names:
// the URL of each asked name that has one.
// The banners put on it with addBanner (image zip, action URL, type: e.g. the launcher's live
// banner) are answered by ad unit (banner; adUnits: on for a unit with banners). The init names its
// web store pages (info.iapUrl and storeUrl: /iap, /store and their sub-pages), which list the
// packages put on it with addStorePackage, each with the buy link (ymk://iap_purchase) the store
// page's WebViewClient takes, and a restore link (ymk://iap_restore); buying stays with the
// billing stand-in, which answers unpaid. sendMail and phoneSwitch are served as the server does: a
// mail is kept (getMails) and a phone's notification switch is kept (getPhoneSwitch), answered
// {"status":"OK"}; a mail with no subject, no receiver, or a sender or receiver that is not an
// e-mail address, and a switch that is neither True nor False, are refused with HTTP 400 and
// {"status":"ERROR"}.
// The shop-the-look items put on it with addShopItem (a look's GUID, its shop thumbnail and link, in
// place or not) are answered by type and in-place flag (shopTheLook): the camera's premium looks.
// The tutorial posts put on it by help button with addButtonPost are answered by buttonPost: the
// editor panels' help buttons.
package com.torletro.contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class ContentServer {

    private static final String NOT_FOUND = "{\"status\":\"NOTFOUND\"}";

    private final HttpServer server;
    private final File root;
    /** The answer of each API that is answered from the content, by the request's form fields. */
    private final Map<String, Function<Map<String, String>, String>> handlers = new HashMap<>();
    /** The makeup items put on it, by category id (their tree order), and each category's internal name. */
    private final Map<Long, List<JsonObject>> categoryItems = new LinkedHashMap<>();
    private final Map<Long, String> categoryNames = new HashMap<>();
    /** The SKUs put on it, by GUID. */
    private final Map<String, JsonObject> skus = new LinkedHashMap<>();
    /** The products put under barcodes (SKU GUIDs, by code). */
    private final Map<String, String> barcodes = new LinkedHashMap<>();
    /** The notices, skin care brands (with "def" and "products") and skin care products put on it. */
    private final List<JsonObject> notices = new ArrayList<>();
    private final Map<String, JsonObject> skincareBrands = new LinkedHashMap<>();
    private final Map<String, JsonObject> skincareProducts = new LinkedHashMap<>();
    /** The banners put on it, by ad unit id, and the web store's packages (their buy links' target). */
    private final Map<String, List<JsonObject>> banners = new LinkedHashMap<>();
    private final List<JsonObject> storePackages = new ArrayList<>();
    /** The notification campaigns put on it, and the hours notifications are allowed in (none: the init names none). */
    private final List<JsonObject> campaigns = new ArrayList<>();
    private int[] notifyHours;
    /** The theme colour codes put on it, by country code. */
    private final Map<String, String> colorCodes = new HashMap<>();
    /** The makeup collections put on it, by GUID. */
    private final Map<String, JsonObject> makeupCollections = new LinkedHashMap<>();
    /** The URLs put under names. */
    private final Map<String, String> namedItems = new LinkedHashMap<>();
    /** The files put on it, by path. */
    private final Map<String, byte[]> files = new HashMap<>();
    /** When the content last changed (the status call's lastModified). */
    private long lastModified = 1;
    /** The shop-the-look items put on it, by type (look, MakeupCollection). */
    private final Map<String, List<JsonObject>> shopItems = new LinkedHashMap<>();
    /** The tutorial posts (their ids on the BeautyCircle server) put on it by help button id. */
    private final Map<String, Long> buttonPosts = new LinkedHashMap<>();

    /** Listens on 127.0.0.1 at the port (0: any free one) and serves the folder. */
    public ContentServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        handlers.put("status", fields -> status());
        handlers.put("makeupTree", this::makeupTree);
        handlers.put("makeupIds", fields -> makeupItems("id", fields.get("mkIds")));
        handlers.put("makeupItemByGuids", fields -> makeupItems("guid", fields.get("guids")));
        handlers.put("makeupItemByGuidsAlt", handlers.get("makeupItemByGuids"));
        for (String api : new String[]{"skusByGuid", "skusByGuidAlt", "skusByGuidMainBody", "skusByGuidMainBodyAlt", "skusByGuidsV2"}) {
            handlers.put(api, fields -> skusByGuids(fields.get("guids")));
        }
        handlers.put("skuTree", fields -> skuTree(fields.get("type")));
        handlers.put("init", fields -> init());
        handlers.put("serverTimestamp", fields -> "{\"status\":\"OK\",\"timestamp\":" + System.currentTimeMillis() / 1000 + "}");
        handlers.put("uploadForAiBa", this::uploadForAiBa);
        handlers.put("barcodes", fields -> barcodes(fields.get("barcodes")));
        handlers.put("noticeList", this::noticeList);
        handlers.put("skincareStatus", fields -> "{\"status\":\"OK\",\"skincareListLastModified\":" + lastModified + "}");
        handlers.put("skincareBrandList", fields -> skincareList("brandIds", skincareBrands, null));
        handlers.put("skincareBrands", fields -> skincareList("brandIds", skincareBrands, fields.get("brandIds")));
        handlers.put("skincareProducts", fields -> skincareList("productIds", skincareProducts, fields.get("productIds")));
        handlers.put("banner", fields -> banners(fields.getOrDefault("adUnitIDs", "")));
        handlers.put("adUnits", this::adUnits);
        handlers.put("lastModified", this::campaigns);
        handlers.put("colorCode", fields -> colorCode(fields.get("country")));
        handlers.put("makeupCollection", fields -> makeupCollections(fields.getOrDefault("guids", "")));
        handlers.put("names", fields -> namedItems(fields.getOrDefault("names", "")));
        server.createContext("/api/look-transfer", this::lookTransfer);
        server.createContext("/iap", this::storePage);
        server.createContext("/store", this::storePage);
        for (String prefix : new String[]{"/service/V2/", "/service/"}) {
            server.createContext(prefix + "sendMail", this::sendMail);
            server.createContext(prefix + "phoneSwitch", this::phoneSwitch);
        }
        handlers.put("shopTheLook", fields -> shopTheLook(fields.get("type"), fields.get("inplace")));
        handlers.put("buttonPost", fields -> buttonPosts());
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    /**
     * Stopped from another thread, the JDK's server can leave a connection it accepts at that moment
     * open and unanswered (the app's request then waits out its read timeout); stopped from its own
     * thread, in a handler, it closes every connection it accepted.
     */
    public void stop() {
        server.createContext("/stand-in-stop", exchange -> server.stop(0));
        try {
            new java.net.URL(getDomain() + "/stand-in-stop").openStream().close();
        } catch (IOException e) {
            // the stop closed this request's connection too
        }
    }

    /** The address the app's content_server_domain setting names, e.g. http://127.0.0.1:8180. */
    public String getDomain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Puts a makeup item (its metadata as the server lists it: id, guid, name, thumbnail,
     * downloadurl, ...) in the category of the id and internal name (e.g. "looks").
     */
    public synchronized void addMakeupItem(long categoryId, String internalName, String itemJson) {
        categoryItems.computeIfAbsent(categoryId, id -> new ArrayList<>()).add(JsonParser.parseString(itemJson).getAsJsonObject());
        categoryNames.put(categoryId, internalName);
        lastModified++;
    }

    /** Puts a SKU (its metadata as the server lists it: skuGUID, type, items, ...). */
    public synchronized void addSku(String skuJson) {
        JsonObject sku = JsonParser.parseString(skuJson).getAsJsonObject();
        skus.put(sku.get("skuGUID").getAsString(), sku);
        lastModified++;
    }

    /** Puts the product of the SKU's GUID (put with addSku: its type and first item) under the barcode. */
    public synchronized void addBarcode(String code, String skuGuid) {
        barcodes.put(code, skuGuid);
    }

    /**
     * Puts a banner in the ad unit (e.g. PF_YMK_LAUNCHER_BANNER_ROTATE, the launcher's) of the type
     * (LIVE_BANNER, EVENT_BANNER, ...), its image (a zip of banner_4to3.jpg and banner_16to9.jpg, e.g.
     * put with putFile) and the URL a tap opens; its id.
     */
    public synchronized String addBanner(String adUnitId, String type, String imageUrl, String actionUrl) {
        List<JsonObject> unit = banners.computeIfAbsent(adUnitId, id -> new ArrayList<>());
        JsonObject banner = new JsonObject();
        banner.addProperty("adUnitItemID", adUnitId + "-" + (unit.size() + 1));
        banner.addProperty("type", type);
        banner.addProperty("actionURL", actionUrl);
        banner.addProperty("adImageURL", imageUrl);
        banner.addProperty("rotationMS", 5000);
        banner.addProperty("endDate", Long.MAX_VALUE / 2);
        banner.addProperty("lastModified", ++lastModified);
        unit.add(banner);
        return banner.get("adUnitItemID").getAsString();
    }

    /** Puts a package on the web store: its product id, title and free trial days. */
    public synchronized void addStorePackage(String productId, String title, int trialDays) {
        JsonObject target = new JsonObject();
        target.addProperty("pid", productId);
        target.addProperty("trialDay", trialDays);
        target.addProperty("title", title);
        storePackages.add(target);
    }

    /** Puts a notice (as the server lists it: noticeId, publishDate in ms, feature, ...). */
    public synchronized void addNotice(String noticeJson) {
        notices.add(JsonParser.parseString(noticeJson).getAsJsonObject());
        lastModified++;
    }

    /** Puts a skin care brand (its payload: brandId, brandName, brandImage, ...), the default or not, with its products' ids. */
    public synchronized void addSkincareBrand(String payloadJson, boolean isDefault, String... productIds) {
        JsonObject brand = entry("brandId", payloadJson);
        brand.addProperty("def", isDefault);
        JsonArray products = new JsonArray();
        for (String id : productIds) {
            JsonObject product = new JsonObject();
            product.addProperty("productId", id);
            product.addProperty("lastModified", lastModified);
            products.add(product);
        }
        brand.add("products", products);
        skincareBrands.put(brand.get("brandId").getAsString(), brand);
    }

    /** Puts a skin care product (its payload: productId, productName, imageUrl, skinCareScore, ...). */
    public synchronized void addSkincareProduct(String payloadJson) {
        JsonObject product = entry("productId", payloadJson);
        skincareProducts.put(product.get("productId").getAsString(), product);
    }

    /** A listed entry: the payload's id, the time it was put and the payload. */
    private JsonObject entry(String idField, String payloadJson) {
        JsonObject payload = JsonParser.parseString(payloadJson).getAsJsonObject();
        JsonObject entry = new JsonObject();
        entry.add(idField, payload.get(idField));
        entry.addProperty("lastModified", ++lastModified);
        entry.add("payload", payload);
        return entry;
    }

    /** Serves the bytes at the path (e.g. "/looks/rose.zip"); the file's URL. */
    public synchronized String putFile(String path, byte[] content) {
        files.put(path, content);
        return getDomain() + path;
    }

    private synchronized String status() {
        return "{\"status\":\"OK\",\"lastModified\":" + lastModified + ",\"mk_status\":{\"lastModified\":" + lastModified
                + "},\"mk_category_status\":{\"lastModified\":\"" + lastModified + "\",\"categoryList\":[],\"category\":[]}}";
    }

    /** The categories (the asked one, or all for none or -1) with their items' ids, GUIDs and times. */
    private synchronized String makeupTree(Map<String, String> fields) {
        long asked = parseLong(fields.get("categoryId"), -1);
        JsonArray tree = new JsonArray();
        for (Map.Entry<Long, List<JsonObject>> category : categoryItems.entrySet()) {
            if (asked != -1 && asked != category.getKey()) {
                continue;
            }
            JsonObject node = new JsonObject();
            node.addProperty("categoryId", String.valueOf(category.getKey()));
            node.addProperty("lastModified", String.valueOf(lastModified));
            node.addProperty("internalName", categoryNames.get(category.getKey()));
            node.add("subCategoryList", new JsonArray());
            JsonArray items = new JsonArray();
            for (JsonObject item : category.getValue()) {
                JsonObject entry = new JsonObject();
                entry.add("mkId", item.get("id"));
                entry.add("guid", item.get("guid"));
                entry.addProperty("lastModified", lastModified);
                items.add(entry);
            }
            node.add("makeupItems", items);
            tree.add(node);
        }
        JsonObject answer = ok();
        answer.add("makeupItemTree", tree);
        return answer.toString();
    }

    /** The items whose field (id or guid) is one of the comma-separated values asked for. */
    private synchronized String makeupItems(String field, String asked) {
        List<String> wanted = asked == null ? new ArrayList<>() : Arrays.asList(asked.split(","));
        JsonArray list = new JsonArray();
        for (List<JsonObject> items : categoryItems.values()) {
            for (JsonObject item : items) {
                if (item.has(field) && wanted.contains(item.get(field).getAsString())) {
                    list.add(item);
                }
            }
        }
        JsonObject answer = ok();
        answer.addProperty("totalCount", list.size());
        answer.add("itemList", list);
        return answer.toString();
    }

    /** The SKUs of the GUIDs asked for (a JSON array); a GUID it does not hold is listed as not found (statusCode 1). */
    private synchronized String skusByGuids(String asked) {
        JsonArray list = new JsonArray();
        for (JsonElement guid : asked == null ? new JsonArray() : JsonParser.parseString(asked).getAsJsonArray()) {
            JsonObject sku = skus.get(guid.getAsString());
            if (sku == null) {
                sku = new JsonObject();
                sku.addProperty("skuGUID", guid.getAsString());
                sku.addProperty("statusCode", 1);
            }
            list.add(sku);
        }
        JsonObject answer = ok();
        answer.add("skus", list);
        return answer.toString();
    }

    /** The SKUs of the type asked for, as the SKU tree lists them (GUID and time). */
    private synchronized String skuTree(String type) {
        JsonArray list = new JsonArray();
        for (JsonObject sku : skus.values()) {
            if (sku.has("type") && sku.get("type").getAsString().equals(type)) {
                JsonObject node = new JsonObject();
                node.add("skuGUID", sku.get("skuGUID"));
                node.addProperty("lastModified", lastModified);
                list.add(node);
            }
        }
        JsonObject answer = ok();
        answer.add("skus", list);
        return answer.toString();
    }

    /** The init: no service URLs of its own, and this server as the AI server. */
    private String init() {
        JsonObject answer = ok();
        answer.addProperty("result", "OK");
        answer.add("urls", new JsonObject());
        answer.addProperty("aiServerDomain", getDomain());
        JsonObject info = new JsonObject();
        info.addProperty("iapUrl", getDomain() + "/iap");
        info.addProperty("storeUrl", getDomain() + "/store");
        answer.add("info", info);
        synchronized (this) {
            if (notifyHours != null) {
                answer.addProperty("allowNotifyBeginHour", notifyHours[0]);
                answer.addProperty("allowNotifyEndHour", notifyHours[1]);
            }
        }
        return answer.toString();
    }

    /** The looks put on it (the items of a category whose internal name has "look"), in the order put. */
    private synchronized List<JsonObject> looks() {
        List<JsonObject> looks = new ArrayList<>();
        for (Map.Entry<Long, List<JsonObject>> category : categoryItems.entrySet()) {
            if (categoryNames.get(category.getKey()).toLowerCase().contains("look")) {
                looks.addAll(category.getValue());
            }
        }
        return looks;
    }

    /** The looks recommended for the uploaded face photo (field "file"); null (refused) without a photo. */
    private String uploadForAiBa(Map<String, String> fields) {
        if (fields.getOrDefault("file", "").isEmpty()) {
            return null;
        }
        List<JsonObject> looks = looks();
        JsonArray list = new JsonArray();
        for (int i = 0; i < looks.size(); i++) {
            JsonObject look = looks.get(i);
            JsonObject recommendation = new JsonObject();
            recommendation.add("id", look.get("id"));
            recommendation.addProperty("postid", "");
            recommendation.addProperty("large_thumbnail", look.has("thumbnail") ? look.get("thumbnail").getAsString() : "");
            recommendation.addProperty("small_thumbnail", look.has("thumbnail") ? look.get("thumbnail").getAsString() : "");
            recommendation.addProperty("similarity", String.valueOf(1 - (i + 1f) / (looks.size() + 1)));
            recommendation.addProperty("zip_url", look.has("downloadurl") ? look.get("downloadurl").getAsString() : "");
            list.add(recommendation);
        }
        JsonObject answer = ok();
        answer.addProperty("base_path", "");
        answer.add("recommendations", list);
        return answer.toString();
    }

    /** The AI camera's look transfer: the first look put on it for the uploaded image (field "image"). */
    private void lookTransfer(HttpExchange exchange) throws IOException {
        Map<String, String> fields = formFields(exchange);
        if (fields.getOrDefault("image", "").isEmpty()) {
            send(exchange, 400, "application/json", ERROR.getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JsonObject> looks = looks();
        JsonObject answer = new JsonObject();
        if (!looks.isEmpty()) {
            answer.addProperty("class_id", parseLong(fields.get("c_id"), 0));
            answer.addProperty("conf", 1.0);
            answer.add("look_guid", looks.get(0).get("guid"));
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The asked codes (a JSON array) that have a product put under them, each with the SKU's type and first item. */
    private synchronized String barcodes(String asked) {
        JsonArray list = new JsonArray();
        for (JsonElement code : asked == null ? new JsonArray() : JsonParser.parseString(asked).getAsJsonArray()) {
            String guid = barcodes.get(code.getAsString());
            if (guid == null) {
                continue;
            }
            JsonObject sku = skus.getOrDefault(guid, new JsonObject());
            JsonArray items = sku.has("items") ? sku.getAsJsonArray("items") : new JsonArray();
            JsonObject barcode = new JsonObject();
            barcode.add("barcode", code);
            barcode.addProperty("skuGUID", guid);
            barcode.addProperty("skuItemGUID", items.size() > 0 ? items.get(0).getAsJsonObject().get("itemGUID").getAsString() : "");
            barcode.addProperty("type", sku.has("type") ? sku.get("type").getAsString() : "");
            list.add(barcode);
        }
        JsonObject answer = ok();
        answer.add("barcodes", list);
        return answer.toString();
    }

    /** The banners of the asked ad units (comma-separated), a result each. */
    private synchronized String banners(String adUnitIds) {
        JsonArray result = new JsonArray();
        for (String id : adUnitIds.split(",")) {
            JsonObject unit = new JsonObject();
            unit.addProperty("adUnitID", id);
            unit.addProperty("adUnitVersion", String.valueOf(lastModified));
            JsonObject content = new JsonObject();
            content.add("adUnit", unit);
            JsonArray list = new JsonArray();
            banners.getOrDefault(id, new ArrayList<>()).forEach(list::add);
            content.add("banners", list);
            result.add(content);
        }
        JsonObject answer = ok();
        answer.add("result", result);
        return answer.toString();
    }

    /** Each asked ad unit (adUnitIDs, comma-separated) is on when banners are put in it. */
    private synchronized String adUnits(Map<String, String> fields) {
        JsonArray result = new JsonArray();
        for (String id : fields.getOrDefault("adUnitIDs", "").split(",")) {
            JsonObject unit = new JsonObject();
            unit.addProperty("adUnitID", id);
            unit.addProperty("on", banners.containsKey(id));
            result.add(unit);
        }
        JsonObject answer = ok();
        answer.add("result", result);
        return answer.toString();
    }

    /**
     * Puts a notification campaign (as the server lists it: campaignID, lastModified, rules,
     * actions with their message, ...).
     */
    public synchronized void addCampaign(String campaignJson) {
        campaigns.add(JsonParser.parseString(campaignJson).getAsJsonObject());
    }

    /** The hours of the day (begin up to end, 0-24) the init allows notifications in. */
    public synchronized void setNotifyHours(int begin, int end) {
        notifyHours = new int[]{begin, end};
    }

    /** Puts the URL of a file (e.g. one put with putFile) under the name the app asks for it by. */
    public synchronized void addNamedItem(String name, String url) {
        namedItems.put(name, url);
        lastModified++;
    }

    /** The asked names (comma-separated) that have a URL put under them, each with its URL. */
    private synchronized String namedItems(String names) {
        JsonArray list = new JsonArray();
        for (String name : names.split(",")) {
            if (namedItems.containsKey(name)) {
                JsonObject item = new JsonObject();
                item.addProperty("name", name);
                item.addProperty("url", namedItems.get(name));
                item.addProperty("lastModified", lastModified);
                list.add(item);
            }
        }
        JsonObject answer = ok();
        answer.add("items", list);
        return answer.toString();
    }

    /**
     * Puts the tutorial post (its id on the BeautyCircle server) that a help button opens, by the
     * button's id (e.g. tutorial_button_edit_earrings: the editor's earrings panel).
     */
    public synchronized void addButtonPost(String buttonId, long postId) {
        buttonPosts.put(buttonId, postId);
    }

    /** Each help button put on it with its tutorial post. */
    private synchronized String buttonPosts() {
        JsonArray list = new JsonArray();
        buttonPosts.forEach((buttonId, postId) -> {
            JsonObject item = new JsonObject();
            item.addProperty("buttonId", buttonId);
            item.addProperty("postId", postId);
            list.add(item);
        });
        JsonObject answer = ok();
        answer.add("resultList", list);
        return answer.toString();
    }

    /** The theme colour code (e.g. yellow) the default config names for the country (a code such as US). */
    public synchronized void setColorCode(String country, String code) {
        colorCodes.put(country, code);
    }

    /** The asked country's colour code, none when none is put. */
    private synchronized String colorCode(String country) {
        JsonObject answer = ok();
        if (colorCodes.containsKey(country)) {
            answer.addProperty("colorCode", colorCodes.get(country));
        }
        return answer.toString();
    }

    /**
     * Puts a makeup collection as the server lists it: guid, type (MakeupCollection), payload
     * (collectionGUID, title, subItems: the looks, each its apiType and guid, put with addMakeupItem).
     */
    public synchronized void addMakeupCollection(String collectionJson) {
        JsonObject collection = JsonParser.parseString(collectionJson).getAsJsonObject();
        makeupCollections.put(collection.get("guid").getAsString(), collection);
        lastModified++;
    }

    /** The collections of the asked GUIDs (comma-separated) that are put on it. */
    private synchronized String makeupCollections(String guids) {
        JsonArray list = new JsonArray();
        for (String guid : guids.split(",")) {
            if (makeupCollections.containsKey(guid)) {
                list.add(makeupCollections.get(guid));
            }
        }
        JsonObject answer = ok();
        answer.add("result", list);
        return answer.toString();
    }

    /** The campaigns changed after the asked time (lastModified). */
    private synchronized String campaigns(Map<String, String> fields) {
        long since = parseLong(fields.get("lastModified"), 0);
        JsonArray list = new JsonArray();
        for (JsonObject campaign : campaigns) {
            if (campaign.get("lastModified").getAsLong() > since) {
                list.add(campaign);
            }
        }
        JsonObject answer = ok();
        answer.add("campaigns", list);
        return answer.toString();
    }

    /** The web store page: the packages put on it, each with its buy link, and the restore link. */
    private void storePage(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><ul>");
        synchronized (this) {
            for (int i = 0; i < storePackages.size(); i++) {
                JsonObject target = storePackages.get(i);
                page.append("<li><a href=\"ymk://iap_purchase?eid=").append(i + 1).append("&item=%5B%5D&target=")
                        .append(java.net.URLEncoder.encode(target.toString(), "UTF-8").replace("+", "%20")).append("\">")
                        .append(target.get("title").getAsString()).append("</a></li>");
            }
        }
        page.append("</ul><a href=\"ymk://iap_restore?eid=restore\">Restore</a></body></html>");
        send(exchange, 200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The notices published since beginDate, newest first: count of them from the start-th (1: the first). */
    private synchronized String noticeList(Map<String, String> fields) {
        long begin = parseLong(fields.get("beginDate"), 0);
        List<JsonObject> since = new ArrayList<>();
        for (JsonObject notice : notices) {
            if (notice.get("publishDate").getAsLong() >= begin) {
                since.add(notice);
            }
        }
        since.sort((a, b) -> Long.compare(b.get("publishDate").getAsLong(), a.get("publishDate").getAsLong()));
        int start = (int) Math.max(0, Math.min(parseLong(fields.get("start"), 1) - 1, since.size()));
        int end = (int) Math.min(start + parseLong(fields.get("count"), since.size()), since.size());
        JsonArray list = new JsonArray();
        since.subList(start, end).forEach(list::add);
        JsonObject answer = ok();
        answer.addProperty("totalCount", since.size());
        answer.add("notices", list);
        return answer.toString();
    }

    /** The skin care entries of the asked ids (a JSON array), or all (with no payload: the brand list) for null. */
    private synchronized String skincareList(String listName, Map<String, JsonObject> entries, String asked) {
        JsonArray list = new JsonArray();
        if (asked == null) {
            for (JsonObject entry : entries.values()) {
                JsonObject listed = entry.deepCopy();
                listed.remove("payload");
                list.add(listed);
            }
        } else {
            for (JsonElement id : JsonParser.parseString(asked).getAsJsonArray()) {
                if (entries.containsKey(id.getAsString())) {
                    list.add(entries.get(id.getAsString()));
                }
            }
        }
        JsonObject answer = ok();
        answer.add(listName, list);
        return answer.toString();
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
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

    /**
     * The form fields of the query and of a urlencoded or multipart body (a file part's value is its
     * bytes as ISO-8859-1 text); a field given more than once has its values joined by commas.
     */
    private static Map<String, String> formFields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String body = new String(bytes, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/")) {
            String raw = new String(bytes, StandardCharsets.ISO_8859_1);
            body = "";
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : raw.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                java.util.regex.Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (head > 0 && name.find() && name.start() < head) {
                    String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                    fields.put(name.group(1), part.substring(0, head).contains("filename=") ? value
                            : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.merge(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"),
                        (first, next) -> first + "," + next);
            }
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String api = serviceName(path);
            if (api != null) {
                String answer = answer(api, formFields(exchange));
                send(exchange, answer != null ? 200 : 400, "application/json", (answer != null ? answer : ERROR).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] put;
            synchronized (this) {
                put = files.get(path);
            }
            File file = new File(root, path).getCanonicalFile();
            if (put != null) {
                send(exchange, 200, "application/octet-stream", put);
            } else if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The API's answer: its handler's (null: refused), else not found. */
    private String answer(String api, Map<String, String> fields) {
        Function<Map<String, String>, String> handler = handlers.get(api);
        return handler != null ? handler.apply(fields) : NOT_FOUND;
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

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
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

    /**
     * Puts a shop-the-look item of the type (look, MakeupCollection), as the server lists it: guid
     * (a look put with addMakeupItem), thumbnailURL, actionLink, actionImageURL, inplace (listed in
     * the camera's premium looks), ...
     */
    public synchronized void addShopItem(String type, String itemJson) {
        shopItems.computeIfAbsent(type, t -> new ArrayList<>()).add(JsonParser.parseString(itemJson).getAsJsonObject());
        lastModified++;
    }

    /** The shop items of the asked type whose in-place flag is the asked one ("true" or "false"). */
    private synchronized String shopTheLook(String type, String inplace) {
        JsonArray list = new JsonArray();
        for (JsonObject item : shopItems.getOrDefault(type, new ArrayList<>())) {
            if (String.valueOf(item.has("inplace") && item.get("inplace").getAsBoolean()).equals(inplace)) {
                list.add(item);
            }
        }
        JsonObject answer = ok();
        answer.add("itemList", list);
        return answer.toString();
    }
}
