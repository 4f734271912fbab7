/*
 * Stand-in for the sales server and the update server, which are not here: a JDK HttpServer on
 * 127.0.0.1 at the port of velrito-shell.json's serverUrl, answering from its data folder
 * (stubs/server/data: users, one small sales data set, product photos named by their SHA-256, the
 * update folder) and from the writes it receives. Sessions are velrito_session cookies; every GET
 * carries an ETag and answers 304 to a matching If-None-Match. Writes under /api/ change the
 * device data: each bumps the data version and lands in the change log that /api/device/changes
 * pages through. Started by the host's part and by the tests.
 */
package ua.velrito.sales.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's login, data, change-feed, media and update endpoints from in-memory state that
 * reset() loads from the data folder, so reset() must run before requests are served. handle()
 * routes each request while holding the instance lock, which serializes it with every other
 * request and with reset, start and stop; it then adds the body-hash ETag and the 304 check
 * outside that lock. Snapshot part N returns every SNAPSHOT_PARTS-th section, starting at section
 * N-1. The change feed keeps only the newest log entry for each section and key after since, and
 * pages through them CHANGES_PAGE entries at a time by a numeric cursor. PUT rejects a mismatched
 * version with 409.
 */
public final class SalesServer {
    /** Sections of the device data, where each sits in /api/bootstrap. */
    private static final String[][] SECTIONS = {
        {"customers", "customers"}, {"products", "products"}, {"productGroups", "productGroups"},
        {"transactions", "transactions"}, {"tasks", "tasks"}, {"contacts", "contacts"},
        {"parties", "sales.parties"}, {"points", "sales.points"}, {"contracts", "sales.contracts"},
        {"prices", "sales.prices"}, {"warehouses", "sales.warehouses"}};
    private static final int SNAPSHOT_PARTS = 2, CHANGES_PAGE = 4;

    private final int port;
    private final File data;
    private HttpServer http;

    private JSONArray users;
    private JSONObject recommendations;
    private final Map<String, Map<String, JSONObject>> rows = new LinkedHashMap<>();
    /** Change log: {version, s, k, r} with r null for a delete. */
    private final List<JSONObject> log = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private long version;
    private String epoch;
    private int nextId;

    public SalesServer(int port, File data) {
        this.port = port;
        this.data = data;
    }

    /** Fresh data from the data folder: no sessions, no writes, a new epoch. */
    public synchronized void reset() throws IOException, JSONException {
        users = new JSONArray(read("users.json"));
        JSONObject sales = new JSONObject(read("sales.json"));
        recommendations = sales.getJSONObject("recommendations");
        rows.clear();
        for (String[] section : SECTIONS) {
            Map<String, JSONObject> byKey = new LinkedHashMap<>();
            JSONArray list = sales.getJSONArray(section[0]);
            for (int i = 0; i < list.length(); i++) {
                byKey.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
            rows.put(section[0], byKey);
        }
        log.clear();
        orders.clear();
        sessions.clear();
        version = 1;
        nextId = 1;
        epoch = HexFormat.of().formatHex(random(4));
    }

    public synchronized void start() throws IOException {
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        http = null;
    }

    /** One answer: status, headers and body. */
    private static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", type);
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String code, String message) throws JSONException {
            return json(status, new JSONObject().put("error", code).put("message", message));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
            String etag = reply.headers.get("ETag");
            if ("GET".equals(exchange.getRequestMethod()) && reply.status == 200) {
                if (etag == null) {
                    etag = "\"" + HexFormat.of().formatHex(sha256(reply.body)).substring(0, 16) + "\"";
                    reply.headers.put("ETag", etag);
                }
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    Reply notModified = new Reply(304, reply.headers.get("Content-Type"), new byte[0]);
                    notModified.headers.put("ETag", etag);
                    reply = notModified;
                }
            }
        } catch (Exception e) {
            reply = Reply.json(500, "{\"error\":\"server\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        boolean empty = reply.status == 304 || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/update/")) return update(path);
        if (!path.startsWith("/api/")) return Reply.error(404, "not_found", path);
        if (path.equals("/api/login") && method.equals("POST")) return login(body);
        String token = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        JSONObject user = token == null ? null : sessions.get(token);
        if (user == null) return Reply.error(401, "unauthorized", "Увійдіть.");
        String[] parts = path.substring("/api/".length()).split("/");
        if (method.equals("GET")) {
            switch (parts[0]) {
                case "me": return Reply.json(200, new JSONObject().put("user", publicUser(user)));
                case "bootstrap": return Reply.json(200, bootstrap());
                case "media": return media(parts);
                case "device":
                    if (!user.optBoolean("deviceSync")) return Reply.error(404, "not_found", path);
                    return parts.length > 1 && parts[1].equals("snapshot") ? snapshot(query) : changes(query);
                case "customers":
                    if (parts.length == 3 && parts[2].equals("history")) return history(parts[1]);
                    break;
                default:
            }
            return Reply.error(404, "not_found", path);
        }
        if (path.equals("/api/logout") && method.equals("POST")) {
            sessions.remove(token);
            Reply reply = Reply.json(200, new JSONObject().put("ok", true));
            reply.headers.put("Set-Cookie", "velrito_session=; Max-Age=0; Path=/");
            return reply;
        }
        return write(method, parts, body);
    }

    private Reply login(byte[] body) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return Reply.error(400, "bad_request", "JSON");
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equalsIgnoreCase(request.optString("username").trim())
                    && user.getString("password").equals(request.optString("password"))) {
                String token = HexFormat.of().formatHex(random(16));
                sessions.put(token, user);
                Reply reply = Reply.json(200, new JSONObject().put("user", publicUser(user))
                    .put("offlineUntil", Instant.now().plusSeconds(8 * 3600).toString()));
                reply.headers.put("Set-Cookie", "velrito_session=" + token + "; Path=/; HttpOnly");
                return reply;
            }
        }
        return Reply.error(401, "invalid_credentials", "Невірний логін або пароль.");
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id"))
            .put("username", user.getString("username")).put("name", user.getString("name"));
    }

    /** POST /api/<section> creates, PUT /api/<section>/<id> updates at the stored version,
     *  DELETE /api/<section>/<id> removes; POST /api/orders checks each line's price. */
    private Reply write(String method, String[] parts, byte[] body) throws Exception {
        JSONObject record = null;
        if (body.length > 0) {
            try {
                record = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return Reply.error(400, "bad_request", "Тіло запиту — не JSON.");
            }
        }
        if (parts[0].equals("orders") && method.equals("POST") && record != null) return order(record);
        Map<String, JSONObject> section = rows.computeIfAbsent(parts[0], name -> new LinkedHashMap<>());
        if (method.equals("DELETE") && parts.length == 2) {
            if (section.remove(parts[1]) == null) return Reply.error(404, "not_found", parts[1]);
            change(parts[0], parts[1], null);
            return Reply.json(200, new JSONObject().put("deleted", parts[1]));
        }
        if (record == null) return Reply.error(400, "bad_request", "Потрібне тіло запиту.");
        if (method.equals("POST") && parts.length == 1) {
            String id = record.optString("id", parts[0] + "-" + nextId++);
            record.put("id", id).put("version", 1);
        } else if (method.equals("PUT") && parts.length == 2) {
            JSONObject stored = section.get(parts[1]);
            if (stored == null) return Reply.error(404, "not_found", parts[1]);
            if (record.optLong("version", -1) != stored.getLong("version")) {
                return Reply.json(409, new JSONObject().put("error", "stale").put("current", stored));
            }
            record.put("id", parts[1]).put("version", stored.getLong("version") + 1);
        } else {
            return Reply.error(405, "method_not_allowed", method);
        }
        section.put(record.getString("id"), record);
        change(parts[0], record.getString("id"), record);
        return Reply.json(method.equals("POST") ? 201 : 200, record);
    }

    private Reply order(JSONObject order) throws Exception {
        JSONArray lines = order.optJSONArray("lines");
        boolean changed = false;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            Double price = price(line.optString("productId"));
            if (price == null) return Reply.error(400, "unknown_product", line.optString("productId"));
            if (Math.abs(price - line.optDouble("price", price)) > 0.001) {
                line.put("serverPrice", price);
                changed = true;
            }
        }
        version++;
        order.put("id", order.optString("id", "order-" + nextId++))
            .put("status", changed ? "conflict" : "accepted").put("version", version);
        orders.add(order);
        return Reply.json(201, new JSONObject().put("order", order));
    }

    private Double price(String productId) throws JSONException {
        for (JSONObject price : rows.get("prices").values()) {
            if (productId.equals(price.optString("productId"))) return price.getDouble("price");
        }
        return null;
    }

    private void change(String section, String key, JSONObject record) throws JSONException {
        version++;
        log.add(new JSONObject().put("version", version).put("s", section).put("k", key)
            .put("r", record == null ? JSONObject.NULL : new JSONObject(record.toString())));
    }

    private JSONObject bootstrap() throws JSONException {
        JSONObject snapshot = new JSONObject().put("snapshotId", "snap-" + version)
            .put("generatedAt", Instant.now().toString()).put("version", version);
        JSONObject sales = new JSONObject();
        for (Map.Entry<String, Map<String, JSONObject>> section : rows.entrySet()) {
            JSONArray list = new JSONArray(section.getValue().values());
            String path = path(section.getKey());
            if (path.startsWith("sales.")) sales.put(path.substring(6), list);
            else snapshot.put(path, list);
        }
        JSONArray open = new JSONArray();
        for (JSONObject order : orders) if ("accepted".equals(order.getString("status"))) open.put(order);
        return snapshot.put("openOrders", open).put("sales", sales)
            .put("recommendations", recommendations);
    }

    /** Where a stored collection sits in /api/bootstrap: its SECTIONS path, else its own name. */
    private static String path(String name) {
        for (String[] section : SECTIONS) if (section[0].equals(name)) return section[1];
        return name;
    }

    /** part=0: version, epoch, parts, sections, meta; part=N&version=V: JSON lines, 410 when V
     *  is no longer the current version. */
    private Reply snapshot(Map<String, String> query) throws Exception {
        int part = Integer.parseInt(query.getOrDefault("part", "0"));
        if (part == 0) {
            JSONArray sections = new JSONArray();
            for (Map.Entry<String, Map<String, JSONObject>> section : rows.entrySet()) {
                sections.put(new JSONObject().put("s", section.getKey()).put("path", path(section.getKey()))
                    .put("key", "id").put("rows", section.getValue().size()));
            }
            return Reply.json(200, new JSONObject().put("version", version).put("epoch", epoch)
                .put("parts", SNAPSHOT_PARTS).put("sections", sections)
                .put("meta", new JSONObject().put("snapshotId", "snap-" + version)
                    .put("generatedAt", Instant.now().toString())));
        }
        if (!String.valueOf(version).equals(query.get("version"))) {
            return Reply.error(410, "gone", "Версія даних змінилася.");
        }
        StringBuilder lines = new StringBuilder();
        List<String> names = new ArrayList<>(rows.keySet());
        for (int i = part - 1; i < names.size(); i += SNAPSHOT_PARTS) {
            for (Map.Entry<String, JSONObject> row : rows.get(names.get(i)).entrySet()) {
                lines.append(new JSONObject().put("s", names.get(i)).put("k", row.getKey())
                    .put("r", row.getValue())).append('\n');
            }
        }
        return new Reply(200, "application/x-ndjson", lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The changes after since, the last of each row, CHANGES_PAGE a page; 410 for another epoch. */
    private Reply changes(Map<String, String> query) throws Exception {
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        if (query.containsKey("epoch") && !epoch.equals(query.get("epoch")) || since > version) {
            return Reply.error(410, "gone", "Потрібен повний зріз.");
        }
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject change : log) {
            if (change.getLong("version") <= since) continue;
            String key = change.getString("s") + "\n" + change.getString("k");
            last.remove(key);
            last.put(key, change);
        }
        List<JSONObject> all = new ArrayList<>(last.values());
        int from = Integer.parseInt(query.getOrDefault("cursor", "0"));
        int to = Math.min(all.size(), from + CHANGES_PAGE);
        JSONArray changes = new JSONArray();
        for (JSONObject change : all.subList(Math.min(from, to), to)) {
            JSONObject out = new JSONObject().put("s", change.getString("s")).put("k", change.getString("k"));
            if (change.isNull("r")) out.put("op", "del"); else out.put("r", change.get("r"));
            changes.put(out);
        }
        JSONObject page = new JSONObject().put("changes", changes).put("to", version)
            .put("epoch", epoch).put("more", to < all.size());
        if (to < all.size()) page.put("cursor", String.valueOf(to));
        if (from == 0) {
            JSONArray changedOrders = new JSONArray();
            for (JSONObject order : orders) if (order.getLong("version") > since) changedOrders.put(order);
            page.put("orders", changedOrders).put("meta", new JSONObject().put("snapshotId", "snap-" + version));
        }
        Reply reply = Reply.json(200, page);
        reply.headers.put("ETag", "\"v-" + version + "\"");
        return reply;
    }

    private Reply media(String[] parts) throws Exception {
        File file = new File(new File(data, "media"), (parts.length == 2 ? parts[1] : "") + ".png");
        if (parts.length != 2 || !parts[1].matches("[0-9a-f]{64}") || !file.isFile()) {
            return Reply.error(404, "not_found", "media");
        }
        return new Reply(200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private Reply history(String customerId) throws Exception {
        if (!rows.get("customers").containsKey(customerId)) return Reply.error(404, "not_found", customerId);
        JSONArray transactions = new JSONArray();
        for (JSONObject t : rows.get("transactions").values()) {
            if (customerId.equals(t.optString("customerId"))) transactions.put(t);
        }
        return Reply.json(200, new JSONObject().put("customerId", customerId)
            .put("snapshotId", "snap-" + version).put("transactions", transactions));
    }

    /** The update server: manifest.json computed from data/update, web.zip zipped from its web
     *  folder, velrito.apk as it is. */
    private Reply update(String path) throws Exception {
        File folder = new File(data, "update");
        byte[] zip = zip(new File(folder, "web"));
        byte[] apk = Files.readAllBytes(new File(folder, "velrito.apk").toPath());
        switch (path) {
            case "/update/web.zip": return new Reply(200, "application/zip", zip);
            case "/update/velrito.apk": return new Reply(200, "application/vnd.android.package-archive", apk);
            case "/update/manifest.json":
                JSONObject manifest = new JSONObject(read("update/update.json"));
                manifest.getJSONObject("web").put("url", "web.zip")
                    .put("sha256", HexFormat.of().formatHex(sha256(zip)));
                manifest.getJSONObject("apk").put("url", "velrito.apk")
                    .put("sha256", HexFormat.of().formatHex(sha256(apk)));
                return Reply.json(200, manifest);
            default:
                return Reply.error(404, "not_found", path);
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addTo(out, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addTo(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addTo(out, file, prefix + file.getName() + "/");
                continue;
            }
            ZipEntry entry = new ZipEntry(prefix + file.getName());
            entry.setTime(0);
            out.putNextEntry(entry);
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("velrito_session")) return nameValue[1];
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            out.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
