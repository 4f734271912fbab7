/*
 * Keeps a local SQLCipher copy of server device data in step with the server, either by rebuilding
 * it from a paged snapshot or by applying paged change sets since the stored version. Every public
 * entry point runs under one process-wide reentrant lock, so only one exchange runs at a time.
 * Progress lives in the meta table: device.version and device.epoch decide the next request and
 * are written only in the transaction that finishes a snapshot or the last change page.
 */
package ua.velrito.sales;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native device snapshot/change sync. Uses its own line-buffered reader for large local writes. */
public final class DeviceSync {

    /**
     * Outcome of one sync: mode is "full", "changes" or "unchanged"; version is the server version
     * now held; rows counts rows written or deleted; pages counts snapshot parts after part 0, or
     * change pages applied; ms is set only by the sync and changesSince paths.
     */
    public static final class Result {
        public String mode;
        public long version;
        public long rows;
        public int pages;
        public long ms;
    }

    /**
     * Raised for HTTP 404 or 403, carrying the status and the response body as its message.
     */
    public static final class Unavailable extends Exception {
        public final int status;
        Unavailable(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Signals HTTP 410; callers answer it by restarting or falling back to a full snapshot.
     */
    private static final class Gone extends Exception {}

    private interface Step {
        Result run() throws Exception;
    }

    /**
     * Static, so it serialises exchanges across all instances. It is reentrant because syncLocked
     * and changesSinceLocked call full(), which takes it again on the same thread.
     */
    private static final ReentrantLock EXCHANGE = new ReentrantLock();

    private static Result one(Step step) throws Exception {
        EXCHANGE.lock();
        try {
            return step.run();
        } finally {
            EXCHANGE.unlock();
        }
    }

    private final SQLiteDatabase db;

    public DeviceSync(SQLiteDatabase db) {
        this.db = db;
    }

    public Result sync() throws Exception {
        return one(this::syncLocked);
    }

    /**
     * With no stored version the device has never finished a sync, so it loads a snapshot;
     * otherwise it asks for changes since that version, and a 410 for that version leads to a full
     * snapshot.
     */
    private Result syncLocked() throws Exception {
        final long t0 = System.currentTimeMillis();
        final String version = meta("device.version");
        Result result;
        if (version == null) {
            result = full();
        } else {
            try {
                result = changes(Long.parseLong(version), meta("device.epoch"));
            } catch (Gone gone) {
                result = full();
            }
        }
        result.ms = System.currentTimeMillis() - t0;
        return result;
    }

    public Result full() throws Exception {
        return one(this::fullLocked);
    }

    private Result fullLocked() throws Exception {
        // A 410 means the version pinned by part 0 is gone, and anything the failed attempt wrote
        // is rolled back, so each retry starts clean. After three 410s in a row it gives up with
        // an IOException.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return fullOnce();
            } catch (Gone gone) {
                // The server answered 410 during the snapshot; start it again.
            }
        }
        throw new IOException("Дані на сервері змінюються під час завантаження. Повторіть пізніше.");
    }

    private Result fullOnce() throws Exception {
        // Part 0 is plain JSON with the version, the count of further parts, sections, meta and
        // epoch. It is fetched before the transaction, so a failure here leaves local data
        // untouched.
        JSONObject first = getJson("/api/device/snapshot?part=0", null);
        long version = first.getLong("version");
        int parts = first.getInt("parts");
        Result result = new Result();
        result.mode = "full";
        result.version = version;

        // Clearing and refilling share one transaction: if any part fails, endTransaction rolls
        // back and the previous local copy survives.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM sync_rows");
            db.execSQL("DELETE FROM sync_sections");
            db.execSQL("DELETE FROM meta WHERE key LIKE 'device.meta.%'");
            JSONArray sections = first.optJSONArray("sections");
            if (sections != null) {
                for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    db.execSQL("INSERT OR REPLACE INTO sync_sections(s, path, key, rows) VALUES(?,?,?,?)",
                            new Object[]{section.getString("s"), section.optString("path", null),
                                    section.opt("key") == null ? null : String.valueOf(section.opt("key")), section.optLong("rows")});
                }
            }
            applyMeta(first.optJSONObject("meta"));

            // One compiled statement is reused for every snapshot row.
            SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO sync_rows(s, k, data) VALUES(?,?,?)");
            try {
                // Every part request names the version from part 0, so all parts come from one
                // server state; parts = 3 requests parts 1, 2 and 3 and ends with pages = 3, while
                // parts = 0 loads no rows.
                for (int part = 1; part <= parts; part++) {
                    ApiProxy.Response response = request(
                            "/api/device/snapshot?part=" + part + "&version=" + version,
                            null
                    );
                    // Each part is newline-delimited JSON with one row per line, read through a
                    // 256 KiB buffer instead of as one string; blank lines are skipped.
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.body, StandardCharsets.UTF_8), 256 * 1024)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.isEmpty()) continue;
                            JSONObject item = new JSONObject(line);
                            insert.bindString(1, item.getString("s"));
                            insert.bindString(2, item.getString("k"));
                            insert.bindString(3, item.get("r").toString());
                            insert.executeInsert();
                            insert.clearBindings();
                            result.rows++;
                        }
                    } finally {
                        response.connection.disconnect();
                    }
                    result.pages++;
                }
            } finally {
                insert.close();
            }

            // Version and epoch are committed with the rows, so they never describe a half-loaded
            // snapshot.
            setMeta("device.version", String.valueOf(version));
            setMeta("device.epoch", first.optString("epoch", ""));
            setMeta("device.syncAt", Instant.now().toString());
            setMeta("device.source", "snapshot");
            setMeta("device.fullAt", Instant.now().toString());
            // Drops local client history for customers that did not come back in the new snapshot.
            db.execSQL("DELETE FROM client_history WHERE customer_id NOT IN (SELECT row_id FROM sync_rows WHERE s = 'customers')");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)")) {
            checkpoint.moveToFirst();
        }
        return result;
    }

    public Result changesSince(long since) throws Exception {
        return one(() -> changesSinceLocked(since));
    }

    private Result changesSinceLocked(long since) throws Exception {
        long t0 = System.currentTimeMillis();
        Result result;
        try {
            result = changes(since, meta("device.epoch"));
        } catch (Gone gone) {
            result = full();
        }
        result.ms = System.currentTimeMillis() - t0;
        return result;
    }

    /**
     * The first request carries If-None-Match, so since = 120 sends "v-120" and a 304 means
     * nothing changed; later pages follow the server's cursor instead. Each page commits in its
     * own transaction, but version and epoch are written only with the last page, so an
     * interrupted run starts again from since.
     */
    private Result changes(long since, String expectedEpoch) throws Exception {
        Result result = new Result();
        result.mode = "changes";
        result.version = since;
        String cursor = null;
        while (true) {
            StringBuilder path = new StringBuilder("/api/device/changes?since=").append(since);
            if (expectedEpoch != null && !expectedEpoch.isEmpty()) {
                path.append("&epoch=").append(URLEncoder.encode(expectedEpoch, "UTF-8"));
            }
            if (cursor != null) path.append("&cursor=").append(URLEncoder.encode(cursor, "UTF-8"));
            Map<String, String> headers = new HashMap<>();
            if (cursor == null) headers.put("If-None-Match", "\"v-" + since + "\"");
            ApiProxy.Response response = request(path.toString(), headers);
            if (response.status == 304) {
                response.connection.disconnect();
                result.mode = "unchanged";
                // Only the sync time moves; version and epoch stay as they were.
                setMeta("device.syncAt", Instant.now().toString());
                return result;
            }
            JSONObject page = new JSONObject(response.readText());
            db.beginTransaction();
            try {
                result.rows += apply(page);
                boolean more = page.optBoolean("more", false);
                // The last page's to value becomes the new version; a page without an epoch keeps
                // the expected one, or empty when there was none.
                if (!more) {
                    setMeta("device.version", String.valueOf(page.getLong("to")));
                    setMeta("device.epoch", page.optString("epoch", expectedEpoch == null ? "" : expectedEpoch));
                    setMeta("device.syncAt", Instant.now().toString());
                    setMeta("device.source", "changes");
                    result.version = page.getLong("to");
                }
                db.setTransactionSuccessful();
                result.pages++;
                // Returning here still commits, since setTransactionSuccessful has run and the
                // finally block ends the transaction.
                if (!more) return result;
                cursor = page.getString("cursor");
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Counts deletes as well as upserts; metadata and orders from the page are applied but not
     * counted.
     */
    private long apply(JSONObject page) throws Exception {
        long rows = 0;
        JSONArray changes = page.optJSONArray("changes");
        if (changes != null) {
            try (SQLiteStatement upsert = db.compileStatement("INSERT OR REPLACE INTO sync_rows(s, k, data) VALUES(?,?,?)");
                 SQLiteStatement remove = db.compileStatement("DELETE FROM sync_rows WHERE s = ? AND k = ?")) {
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    String space = change.getString("s");
                    String key = change.getString("k");
                    if ("del".equals(change.optString("op"))) {
                        // Dependents are found through this row's row_id, so they must be removed
                        // before the row itself is deleted.
                        forgetDependents(space, key);
                        remove.bindString(1, space);
                        remove.bindString(2, key);
                        remove.executeUpdateDelete();
                    } else {
                        upsert.bindString(1, space);
                        upsert.bindString(2, key);
                        upsert.bindString(3, change.get("r").toString());
                        upsert.executeInsert();
                    }
                    rows++;
                }
            }
        }
        applyMeta(page.optJSONObject("meta"));
        JSONArray orders = page.optJSONArray("orders");
        if (orders != null) {
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                db.execSQL("INSERT OR REPLACE INTO sync_orders(id, customer_id, data) VALUES(?,?,?)",
                        new Object[]{order.getString("id"), order.optString("customerId", null), order.toString()});
            }
        }
        return rows;
    }

    /**
     * Deleting a customer or party cascades locally: rows in other spaces pointing at its row_id
     * go, as do contacts and client profiles owned by it, and for customers client history too.
     * Other spaces, or a key not held locally, change nothing.
     */
    private void forgetDependents(String space, String key) {
        if (!"customers".equals(space) && !"parties".equals(space)) return;
        String rowId = null;
        try (Cursor found = db.rawQuery("SELECT row_id FROM sync_rows WHERE s = ? AND k = ?", space, key)) {
            if (found.moveToFirst()) rowId = found.getString(0);
        }
        if (rowId == null) return;
        if ("customers".equals(space)) {
            db.execSQL("DELETE FROM sync_rows WHERE s <> 'customers' AND customer_id = ?", new Object[]{rowId});
            db.execSQL("DELETE FROM client_history WHERE customer_id = ?", new Object[]{rowId});
            db.execSQL("DELETE FROM sync_rows WHERE s IN ('contacts','client_profiles') AND json_extract(data,'$.ownerId') = ?", new Object[]{rowId});
        } else {
            db.execSQL("DELETE FROM sync_rows WHERE s <> 'parties' AND party_id = ?", new Object[]{rowId});
            db.execSQL("DELETE FROM sync_rows WHERE s IN ('contacts','client_profiles') AND json_extract(data,'$.ownerId') = ?", new Object[]{rowId});
        }
    }

    /**
     * Mirrors server metadata into device.meta.* keys as JSON text: a JSON null deletes the key, a
     * string is stored quoted and anything else via toString, so {"a":"x","b":5} stores a as "x"
     * with its quotes and b as 5.
     */
    private void applyMeta(JSONObject values) throws Exception {
        if (values == null) return;
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = values.get(key);
            if (value == JSONObject.NULL) {
                db.execSQL("DELETE FROM meta WHERE key = ?", new Object[]{"device.meta." + key});
            } else {
                setMeta("device.meta." + key, value instanceof String ? JSONObject.quote((String) value) : value.toString());
            }
        }
    }

    private JSONObject getJson(String path, Map<String, String> headers) throws Exception {
        return new JSONObject(request(path, headers).readText());
    }

    /**
     * Adds the Accept header to the given map in place. Statuses 200 and 304 return the open
     * response; any other status has its body read, then becomes Gone for 410, Unavailable for 404
     * and 403, or a StoreException named authentication_required for 401 and http_<status>
     * otherwise, such as http_500.
     */
    private ApiProxy.Response request(String path, Map<String, String> headers) throws Exception {
        if (headers == null) headers = new HashMap<>();
        headers.put("Accept", "application/json, application/x-ndjson");
        ApiProxy.Response response = ApiProxy.get().request("GET", path, headers, null);
        if (response.status == 200 || response.status == 304) return response;
        String body = response.readText();
        if (response.status == 410) throw new Gone();
        if (response.status == 404 || response.status == 403) throw new Unavailable(response.status, body);
        throw new DeviceStore.StoreException(response.status == 401 ? "authentication_required" : "http_" + response.status, body);
    }

    /**
     * Returns null when the key has no row.
     */
    private String meta(String key) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE key = ?", key)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void setMeta(String key, String value) {
        db.execSQL("INSERT OR REPLACE INTO meta(key, value) VALUES(?,?)", new Object[]{key, value});
    }
}
