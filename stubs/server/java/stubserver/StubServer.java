// Server stand-in for tests and local runs: the app's API (/api/v4) and web pages, in memory, on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each user's rows per table (users named by e-mail, as the app's sync and share calls do),
 * stamps every stored row with a rising server "updated" and serves rows newer than the client's
 * watermark. Flags are stored as ints 0/1, and missing columns get their defaults, as in a table.
 */
public class StubServer {

    /** Columns and their defaults per table, with the keys the app's converters read. */
    private static final Map<String, String> COLUMNS = new HashMap<>();
    static {
        COLUMNS.put("shopping_list", "{user_id:'',login_id:'',id:'',name:'',created:0,sort_type:0,ordinal_number:0,"
                + "address:'',latitude:0,longitude:0,store_map:'',code_shared:'',updated:0,is_deleted:0}");
        COLUMNS.put("category", "{user_id:'',login_id:'',id:'',name:'',created:0,id_shopping_list:'',ordinal_number:0,"
                + "updated:0,is_deleted:0}");
        COLUMNS.put("product", "{user_id:'',login_id:'',id:'',name:'',created:0,note:'',quantity:0,unit:'',unit_price:0,"
                + "status:0,ordinal_number:0,image:'',last_used:0,number_of_uses:0,list_price:0,id_category:'',"
                + "id_shopping_list:'',code:'',hide_share:0,updated:0,is_deleted:0}");
        COLUMNS.put("product_image", "{login_id:'',product_id:'',data:'',updated:0,is_deleted:0}");
        COLUMNS.put("user", "{id:'',login_id:'',created:0,display_name:'',email:'',currency:'',updated:0}");
        COLUMNS.put("catalog", "{user_id:'',author_email:'',author_name:'',author_currency:'',list_src_id:'',"
                + "list_src_name:'',list_src_address:'',list_src_map:'',list_dest:'',created:0,is_activated:1,"
                + "is_accepted:0,is_deleted:0,updated:0}");
    }
    private static final String[] CATEGORY_KEYS = {"id", "name", "created", "id_shopping_list", "ordinal_number", "updated", "is_deleted"};
    private static final String[] PRODUCT_EX_KEYS = {"id", "name", "created", "note", "unit", "unit_price", "id_category",
            "id_shopping_list", "code", "hide_share", "updated", "is_deleted"};
    private static final String[] IMAGE_KEYS = {"product_id", "data", "updated", "is_deleted"};

    private static volatile String minAppVersion = "0";
    private static volatile int pageSize = 50;

    private final HttpServer server;
    /** user e-mail -> table -> row key -> row */
    private final Map<String, Map<String, Map<String, JSONObject>>> data = new HashMap<>();
    /** share code -> {author e-mail, list id} */
    private final Map<String, String[]> shareCodes = new HashMap<>();
    /** sent-list code -> posted body */
    private final Map<String, String> sentLists = new HashMap<>();
    /** Firebase uid -> device id -> token */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private long lastStamp;

    /** sync/check answers 400 for an app_version below this one (dotted numbers); "0" lets every version in. */
    public static void setMinAppVersion(String version) {
        minAppVersion = version;
    }

    /** Rows per page of product_image and catalog_product_image. */
    public static void setPageSize(int size) {
        pageSize = size;
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Device id -> token of the devices subscribed for a Firebase uid. */
    public synchronized Map<String, String> devices(String userId) {
        return new HashMap<>(devices.getOrDefault(userId, new HashMap<>()));
    }

    /** Copies of the rows stored for a user (e-mail) and table. */
    public synchronized List<JSONObject> rows(String userId, String tableName) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(userId, tableName).values()) {
            out.add(copy(row));
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + s.port());
    }

    // ---- HTTP

    private static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString());
    }

    private static Reply status(int code) {
        return new Reply(code, "text/plain; charset=utf-8", "");
    }

    private static Reply page(String title, String content) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (path.startsWith("/api/v4/")) {
                    reply = api(method, path.substring("/api/v4".length()).split("/"), q, body, ex.getRequestHeaders());
                } else {
                    reply = web(method, path.split("/"), q, body);
                }
            }
        } catch (JSONException | RuntimeException e) {
            reply = json(400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** p is the path after /api/v4 split on "/", so p[0] is "". */
    private Reply api(String method, String[] p, Map<String, String> q, String body, Headers headers) throws JSONException {
        String route = p.length > 1 ? p[1] : "";
        if (route.equals("sync") && p.length == 3 && p[2].equals("check") && method.equals("GET")) {
            return versionAtLeast(q.getOrDefault("app_version", "0"), minAppVersion)
                    ? json(200, new JSONObject().put("message", "ok"))
                    : json(400, new JSONObject().put("message", "update the app"));
        }
        if (route.equals("sync") && p.length == 2 && method.equals("GET")) {
            return pull(q);
        }
        if (route.equals("sync") && p.length == 2 && method.equals("POST")) {
            return push(q.get("tableName"), q.get("userId"), new JSONArray(body));
        }
        if (route.equals("cloud-messaging") && p.length == 4 && method.equals("POST")) {
            JSONObject b = new JSONObject(body);
            if (p[3].equals("subscribe")) {
                devices.computeIfAbsent(b.getString("user_id"), k -> new HashMap<>()).put(b.getString("id"), b.getString("token"));
                return json(201, new JSONObject());
            }
            if (p[3].equals("unsubscribe")) {
                devices.getOrDefault(b.getString("user_id"), new HashMap<>()).remove(b.getString("id"));
                return json(201, new JSONObject());
            }
        }
        if (route.equals("share") && p.length == 3 && p[2].equals("stores") && method.equals("GET")) {
            return stores(Double.parseDouble(headers.getFirst("minLat")), Double.parseDouble(headers.getFirst("maxLat")),
                    Double.parseDouble(headers.getFirst("minLng")), Double.parseDouble(headers.getFirst("maxLng")));
        }
        if (route.equals("share") && p.length == 5 && p[2].equals("users") && p[4].equals("share_catalogs") && method.equals("POST")) {
            return createShareCode(p[3], new JSONObject(body).getString("listId"));
        }
        if (route.equals("share") && p.length == 6 && p[2].equals("users") && p[4].equals("share_catalogs") && method.equals("DELETE")) {
            return deleteShareCode(p[3], p[5]);
        }
        if (route.equals("share") && p.length == 5 && p[2].equals("catalogs") && p[4].equals("info") && method.equals("GET")) {
            return catalogInfo(p[3]);
        }
        if (route.equals("share") && p.length == 5 && p[2].equals("users") && p[4].equals("catalog_exchange") && method.equals("POST")) {
            JSONObject b = new JSONObject(body);
            return exchange(p[3], b.getString("listId"), b.getString("authorEmail"), b.getString("authorListId"));
        }
        return status(404);
    }

    private Reply web(String method, String[] p, Map<String, String> q, String body) throws JSONException {
        String path = String.join("/", p);
        if (method.equals("POST") && p.length == 5 && p[1].equals("user") && p[2].equals("lists") && p[4].equals("send")) {
            String code = freshCode(sentLists.keySet());
            sentLists.put(code, new JSONObject(body).toString());
            return json(201, new JSONObject().put("code", code));
        }
        if (!method.equals("GET")) {
            return status(404);
        }
        if (path.equals("/share") && q.containsKey("list")) {
            String sent = sentLists.get(q.get("list"));
            if (sent == null) {
                return status(404);
            }
            if ("json".equals(q.get("view"))) {
                return json(200, sent);
            }
            JSONObject list = new JSONObject(sent);
            JSONArray items = list.optJSONArray("items");
            StringBuilder sb = new StringBuilder("<ul>");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                sb.append("<li>").append(esc(item.optString("name"))).append(" (").append(esc(item.optString("category"))).append(")</li>");
            }
            return page(list.optString("name"), "<p>" + esc(list.optString("address")) + "</p>" + sb + "</ul>");
        }
        if (path.equals("/share/catalog")) {
            String[] owner = shareCodes.get(q.getOrDefault("id", ""));
            JSONObject list = owner == null ? null : table(owner[0], "shopping_list").get(owner[1]);
            if (list == null || list.optInt("is_deleted") != 0) {
                return page("Catalog", "<p>This catalog is no longer shared.</p>");
            }
            StringBuilder sb = new StringBuilder("<ul>");
            for (JSONObject product : table(owner[0], "product").values()) {
                if (owner[1].equals(product.optString("id_shopping_list")) && product.optInt("is_deleted") == 0) {
                    sb.append("<li>").append(esc(product.optString("name"))).append("</li>");
                }
            }
            return page(list.optString("name"), "<p>" + esc(list.optString("address")) + "</p>" + sb + "</ul>");
        }
        if (path.equals("/user/addresses")) {
            return page("Delivery addresses", "<p>No delivery address yet.</p>");
        }
        if (p.length == 5 && p[1].equals("user") && p[2].equals("lists") && p[4].equals("orders")) {
            return page("Orders", "<p>No order for list " + esc(p[3]) + " yet.</p>");
        }
        if (path.equals("/privacy")) {
            return page("Privacy policy", "<p>Data you sync is kept on this server for your account only.</p>");
        }
        if (path.equals("/terms")) {
            return page("Terms of use", "<p>Use this service for your own shopping lists.</p>");
        }
        return status(404);
    }

    // ---- sync

    private Reply pull(Map<String, String> q) throws JSONException {
        String tableName = q.get("tableName");
        String user = q.get("userId");
        long since = Long.parseLong(q.getOrDefault("updated", "0"));
        List<JSONObject> rows = new ArrayList<>();
        if (tableName.startsWith("catalog_")) {
            rows = shared(user, q.get("listId"), tableName);
        } else if (tableName.equals("catalog")) {
            for (JSONObject row : table(user, "catalog").values()) {
                rows.add(withAuthor(row));
            }
        } else if (COLUMNS.containsKey(tableName)) {
            for (JSONObject row : table(user, tableName).values()) {
                rows.add(copy(row));
            }
        } else {
            return status(400);
        }
        rows.removeIf(row -> row.optLong("updated") <= since);
        rows.sort(Comparator.comparingLong(row -> row.optLong("updated")));
        if (tableName.equals("product_image") || tableName.equals("catalog_product_image")) {
            int current = Integer.parseInt(q.getOrDefault("current", "1"));
            int from = Math.min(Math.max(current - 1, 0) * pageSize, rows.size());
            int to = Math.min(from + pageSize, rows.size());
            return json(200, new JSONObject().put("total", rows.size()).put("pageSize", pageSize)
                    .put("current", current).put("rows", new JSONArray(rows.subList(from, to))));
        }
        return json(200, new JSONObject().put("rows", new JSONArray(rows)));
    }

    private Reply push(String tableName, String user, JSONArray in) throws JSONException {
        if (!COLUMNS.containsKey(tableName)) {
            return status(400);
        }
        Map<String, JSONObject> rows = table(user, tableName);
        JSONArray stored = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject r = in.getJSONObject(i);
            String key = key(tableName, r);
            if (key.isEmpty() || key.equals("||")) {
                continue;
            }
            JSONObject row = rows.containsKey(key) ? rows.get(key) : blank(tableName);
            merge(row, r);
            row.put("updated", stamp());
            rows.put(key, row);
            stored.put(new JSONObject().put("id", tableName.equals("product_image") ? row.getString("product_id")
                    : tableName.equals("catalog") ? row.getString("list_src_id") : row.getString("id")));
        }
        return json(200, stored);
    }

    private static String key(String tableName, JSONObject r) {
        if (tableName.equals("product_image")) {
            return r.optString("product_id");
        }
        if (tableName.equals("catalog")) {
            return r.optString("author_email") + "|" + r.optString("list_src_id") + "|" + r.optString("list_dest");
        }
        return r.optString("id");
    }

    /** The authors' categories, products or images of the lists shared with this user (one list with listId). */
    private List<JSONObject> shared(String user, String listId, String tableName) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JSONObject catalog : table(user, "catalog").values()) {
            String author = catalog.optString("author_email");
            String src = catalog.optString("list_src_id");
            if (catalog.optInt("is_deleted") != 0 || (listId != null && !listId.equals(src)) || !seen.add(author + "|" + src)) {
                continue;
            }
            Set<String> products = new HashSet<>();
            for (JSONObject product : table(author, "product").values()) {
                if (!src.equals(product.optString("id_shopping_list"))) {
                    continue;
                }
                products.add(product.optString("id"));
                if (tableName.equals("catalog_product")) {
                    out.add(pick(product, PRODUCT_EX_KEYS).put("has_image", "1".equals(product.optString("image")) ? 1 : 0));
                }
            }
            if (tableName.equals("catalog_category")) {
                for (JSONObject category : table(author, "category").values()) {
                    if (src.equals(category.optString("id_shopping_list"))) {
                        out.add(pick(category, CATEGORY_KEYS));
                    }
                }
            }
            if (tableName.equals("catalog_product_image")) {
                for (JSONObject image : table(author, "product_image").values()) {
                    if (products.contains(image.optString("product_id"))) {
                        out.add(pick(image, IMAGE_KEYS));
                    }
                }
            }
        }
        return out;
    }

    /** A receiver's catalog row with the author's current name, currency and list fields. */
    private JSONObject withAuthor(JSONObject catalog) throws JSONException {
        JSONObject row = copy(catalog);
        JSONObject profile = profile(catalog.optString("author_email"));
        JSONObject list = table(catalog.optString("author_email"), "shopping_list").get(catalog.optString("list_src_id"));
        if (profile != null) {
            row.put("author_name", profile.optString("display_name")).put("author_currency", profile.optString("currency"));
        }
        if (list != null) {
            row.put("list_src_name", list.optString("name")).put("list_src_address", list.optString("address"))
                    .put("list_src_map", list.optString("store_map"));
        }
        return row;
    }

    // ---- share

    private Reply stores(double minLat, double maxLat, double minLng, double maxLng) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Map<String, Map<String, JSONObject>>> user : data.entrySet()) {
            for (JSONObject list : user.getValue().getOrDefault("shopping_list", new HashMap<>()).values()) {
                double lat = list.optDouble("latitude");
                double lng = list.optDouble("longitude");
                if (list.optInt("is_deleted") == 0 && lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng) {
                    out.put(new JSONObject().put("user_id", user.getKey()).put("id", list.optString("id"))
                            .put("name", list.optString("name")).put("address", list.optString("address"))
                            .put("latitude", lat).put("longitude", lng));
                }
            }
        }
        return json(200, out);
    }

    private Reply createShareCode(String email, String listId) throws JSONException {
        shareCodes.values().removeIf(owner -> owner[0].equals(email) && owner[1].equals(listId));
        String code = freshCode(shareCodes.keySet());
        shareCodes.put(code, new String[]{email, listId});
        return json(200, new JSONObject().put("shareCode", code));
    }

    /** Removes the code and marks the exchanges of that list as unshared by the author. */
    private Reply deleteShareCode(String email, String code) throws JSONException {
        String[] owner = shareCodes.get(code);
        if (owner == null || !owner[0].equals(email)) {
            return status(404);
        }
        shareCodes.remove(code);
        for (Map<String, Map<String, JSONObject>> tables : data.values()) {
            for (JSONObject catalog : tables.getOrDefault("catalog", new HashMap<>()).values()) {
                if (email.equals(catalog.optString("author_email")) && owner[1].equals(catalog.optString("list_src_id"))
                        && catalog.optInt("is_deleted") == 0) {
                    catalog.put("is_deleted", 1).put("updated", stamp());
                }
            }
        }
        return json(200, new JSONObject());
    }

    private Reply catalogInfo(String code) throws JSONException {
        String[] owner = shareCodes.get(code);
        JSONObject list = owner == null ? null : table(owner[0], "shopping_list").get(owner[1]);
        if (list == null || list.optInt("is_deleted") != 0) {
            return status(204);
        }
        JSONObject profile = profile(owner[0]);
        boolean placed = !list.optString("address").isEmpty() && (list.optDouble("latitude") != 0 || list.optDouble("longitude") != 0);
        return json(200, new JSONObject().put("name", list.optString("name")).put("address", list.optString("address"))
                .put("longitude", list.optDouble("longitude")).put("latitude", list.optDouble("latitude"))
                .put("listId", owner[1]).put("shareMode", placed ? 1 : 2).put("authorId", owner[0])
                .put("authorName", profile == null ? "" : profile.optString("display_name"))
                .put("currency", profile == null ? "" : profile.optString("currency")));
    }

    /** 201 when the receiver's catalog row is created (or a deleted one comes back), 202 when it is there already. */
    private Reply exchange(String email, String listDest, String authorEmail, String authorListId) throws JSONException {
        JSONObject r = new JSONObject().put("user_id", email).put("author_email", authorEmail)
                .put("list_src_id", authorListId).put("list_dest", listDest);
        Map<String, JSONObject> catalogs = table(email, "catalog");
        JSONObject row = catalogs.get(key("catalog", r));
        if (row != null && row.optInt("is_deleted") == 0) {
            return status(202);
        }
        if (row == null) {
            row = blank("catalog");
            merge(row, r);
            row.put("created", System.currentTimeMillis());
            catalogs.put(key("catalog", r), row);
        }
        row.put("is_activated", 1).put("is_accepted", 0).put("is_deleted", 0).put("updated", stamp());
        return status(201);
    }

    // ---- storage

    private Map<String, JSONObject> table(String user, String tableName) {
        return data.computeIfAbsent(String.valueOf(user), k -> new HashMap<>())
                .computeIfAbsent(tableName, k -> new LinkedHashMap<>());
    }

    /** The user row of this e-mail, or null before the user has synced a profile. */
    private JSONObject profile(String email) {
        JSONObject first = null;
        for (JSONObject row : table(email, "user").values()) {
            if (email.equals(row.optString("email"))) {
                return row;
            }
            first = first == null ? row : first;
        }
        return first;
    }

    /** A server time for "updated", rising by at least 1 ms per stored row. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static JSONObject blank(String tableName) throws JSONException {
        return new JSONObject(COLUMNS.get(tableName));
    }

    /** Copies the given values over the row: booleans become 0/1 and nulls keep the column as it is. */
    private static void merge(JSONObject row, JSONObject values) throws JSONException {
        for (String k : keys(values)) {
            Object v = values.get(k);
            if (v instanceof Boolean) {
                row.put(k, (Boolean) v ? 1 : 0);
            } else if (v != JSONObject.NULL) {
                row.put(k, v);
            }
        }
    }

    private static JSONObject pick(JSONObject row, String[] names) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : names) {
            out.put(k, row.opt(k));
        }
        return out;
    }

    private static JSONObject copy(JSONObject row) {
        try {
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    private static String freshCode(Set<String> taken) {
        String code;
        do {
            code = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        } while (taken.contains(code));
        return code;
    }

    private static boolean versionAtLeast(String version, String min) {
        String[] a = version.split("\\.");
        String[] b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return true;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
