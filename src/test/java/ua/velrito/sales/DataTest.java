package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.velrito.sales.Calls.code;
import static ua.velrito.sales.Calls.login;
import static ua.velrito.sales.Calls.ok;
import static ua.velrito.sales.Calls.options;
import static ua.velrito.sales.Calls.request;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.velrito.sales.host.Host;

/** Local data through VelritoStore: queries, import, sync, prefetch, histories and the outbox. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    static JSONArray rows(Host host, String sql, Object... params) throws Exception {
        JSONArray args = new JSONArray();
        for (Object param : params) args.put(param);
        return ok(host, "VelritoStore", "query", "sql", sql, "params", args).getJSONArray("rows");
    }

    @Test
    public void importFillsTheTypedTablesAndQueriesReadThem() throws Exception {
        Host host = Host.launch();
        assertEquals("authentication_required", code(host, "VelritoStore", "importSnapshot"));
        login(host);
        host.events.clear();
        JSONObject imported = ok(host, "VelritoStore", "importSnapshot");
        assertEquals(27, imported.getLong("rows"));
        assertEquals("snap-1", imported.getString("snapshotId"));
        assertEquals("importProgress", host.events.get(0).getString("event"));
        assertEquals("customers", host.events.get(0).getJSONObject("data").getString("section"));
        JSONObject status = ok(host, "VelritoStore", "status");
        assertEquals("snap-1", status.getString("snapshotId"));
        assertTrue(status.has("generatedAt") && status.has("syncAt"));

        JSONArray found = rows(host, "SELECT id FROM customers WHERE search LIKE ? ORDER BY id", "%кав'ярня%");
        assertEquals("c2", found.getJSONObject(0).getString("id"));
        JSONArray big = rows(host, "SELECT count(*) AS n FROM transactions"
            + " WHERE json_extract(data, '$.qty') > ?", 5);
        assertEquals(1, big.getJSONObject(0).getInt("n"));
        assertEquals(3, rows(host, "SELECT * FROM points").length());
        assertEquals(2, rows(host, "SELECT * FROM extra_rows WHERE section = 'recommendations'").length());
    }

    @Test
    public void deviceSyncGoesFullThenUnchangedThenChanges() throws Exception {
        Host host = Host.launch();
        login(host);
        JSONObject full = ok(host, "VelritoStore", "syncDevice");
        assertEquals("full", full.getString("mode"));
        assertEquals(2, full.getInt("pages"));
        assertEquals(25, full.getLong("rows"));
        assertEquals("unchanged", ok(host, "VelritoStore", "syncDevice").getString("mode"));

        request(host, "PUT", "/api/customers/c2", "{\"name\":\"Зерно\",\"partyId\":\"p2\",\"version\":1}");
        request(host, "DELETE", "/api/customers/c1", null);
        request(host, "POST", "/api/orders",
            "{\"customerId\":\"c2\",\"lines\":[{\"productId\":\"pr1\",\"qty\":1,\"price\":420}]}");
        request(host, "POST", "/api/visits", "{\"id\":\"v1\",\"customerId\":\"c2\"}");
        JSONObject changes = ok(host, "VelritoStore", "syncDevice");
        assertEquals("changes", changes.getString("mode"));
        assertEquals(5, changes.getLong("version"));
        assertEquals("5", ok(host, "VelritoStore", "status").getString("syncVersion"));
        assertEquals("Зерно", rows(host, "SELECT json_extract(data, '$.name') AS n FROM sync_rows"
            + " WHERE s = 'customers' AND k = 'c2'").getJSONObject(0).getString("n"));
        assertEquals(0, rows(host, "SELECT * FROM sync_rows WHERE customer_id = 'c1'"
            + " OR json_extract(data, '$.ownerId') = 'c1' OR (s = 'customers' AND k = 'c1')").length());
        assertEquals("c2", rows(host, "SELECT customer_id FROM sync_orders").getJSONObject(0).getString("customer_id"));

        assertEquals("changes", ok(host, "VelritoStore", "syncDevice", "since", 1).getString("mode"));
        assertEquals("full", ok(host, "VelritoStore", "syncDevice", "full", true).getString("mode"));
        assertEquals(1, rows(host, "SELECT k FROM sync_rows WHERE s = 'visits'").length());
    }

    @Test
    public void deviceSyncIsUnavailableWhereTheServerHasNone() throws Exception {
        Host host = Host.launch();
        login(host, "petro", "chai-2026");
        JSONObject sync = ok(host, "VelritoStore", "syncDevice");
        assertFalse(sync.getBoolean("available"));
        assertEquals(404, sync.getInt("status"));
    }

    @Test
    public void prefetchDownloadsPhotosAndHistoriesAndCleansUp() throws Exception {
        Host host = Host.launch();
        login(host);
        ok(host, "VelritoStore", "syncDevice");
        File stray = new File(DevicePrefetch.mediaDir(host.app), "stray");
        assertTrue(stray.createNewFile());
        host.events.clear();
        JSONObject result = ok(host, "VelritoStore", "prefetch", "refreshHistory", true);
        assertEquals(3, result.getInt("photosDownloaded"));
        assertEquals(1, result.getInt("photosRemoved"));
        assertEquals(3, result.getInt("historyDownloaded"));
        assertFalse(stray.exists());
        assertEquals("prefetchProgress", host.events.get(0).getString("event"));
        JSONObject status = ok(host, "VelritoStore", "status");
        assertEquals(3, status.getJSONObject("prefetch").getInt("photos"));
        assertTrue(status.has("historyAt"));
        JSONObject history = ok(host, "VelritoStore", "loadHistory", "customerId", "c1");
        assertEquals(2, new JSONObject(history.getString("data")).getJSONArray("transactions").length());
    }

    @Test
    public void clientHistoryIsSavedAndLoaded() throws Exception {
        Host host = Host.launch();
        login(host);
        ok(host, "VelritoStore", "saveHistory", "customerId", "c2", "snapshotId", "s1", "data", "{\"x\":1}");
        JSONObject loaded = ok(host, "VelritoStore", "loadHistory", "customerId", "c2");
        assertTrue(loaded.getBoolean("found"));
        assertEquals("s1", loaded.getString("snapshotId"));
        assertEquals("{\"x\":1}", loaded.getString("data"));
        assertFalse(ok(host, "VelritoStore", "loadHistory", "customerId", "c9").getBoolean("found"));
        assertEquals("error", code(host, "VelritoStore", "saveHistory", "data", "{}"));
    }

    static void enqueue(Host host, String id, String kind, String method, String path, Object body,
            Object... more) throws Exception {
        JSONObject op = options("operationId", id, "kind", kind, "method", method, "path", path, "body", body);
        for (int i = 0; i < more.length; i += 2) op.put((String) more[i], more[i + 1]);
        assertTrue(host.call("VelritoStore", "enqueue", op).getBoolean("success"));
    }

    @Test
    public void outboxSendsAndSortsTheAnswers() throws Exception {
        Host host = Host.launch();
        login(host);
        assertEquals("error", code(host, "VelritoStore", "enqueue",
            "operationId", "bad id", "kind", "order", "path", "/api/orders"));
        JSONObject order = new JSONObject("{\"customerId\":\"c2\",\"lines\":[{\"productId\":\"pr2\",\"qty\":3,\"price\":85.5}]}");
        enqueue(host, "op-order-0001", "order", "POST", "/api/orders", order);
        assertFalse(ok(host, "VelritoStore", "enqueue", "operationId", "op-order-0001", "kind", "order",
            "path", "/api/orders").getBoolean("added"));
        enqueue(host, "op-stale-0002", "note", "PUT", "/api/customers/c2", options("name", "x", "version", 7));
        enqueue(host, "op-junk-0003", "visit", "POST", "/api/visits", "not json");
        enqueue(host, "op-note-0004", "note", "POST", "/api/notes", options("text", "a"), "replaces", "n1");
        enqueue(host, "op-note-0005", "note", "POST", "/api/notes", options("text", "b"), "replaces", "n1");

        JSONObject flushed = ok(host, "VelritoStore", "flush");
        assertEquals(2, flushed.getInt("accepted"));
        assertEquals(1, flushed.getInt("conflicts"));
        assertEquals(1, flushed.getInt("rejected"));
        assertEquals(0, flushed.getInt("pending"));
        JSONArray operations = ok(host, "VelritoStore", "outbox").getJSONArray("operations");
        assertEquals(4, operations.length());
        assertEquals("op-note-0005", operations.getJSONObject(0).getString("operation_id"));
        assertEquals("saved", operations.getJSONObject(0).getString("status_1c"));
        assertEquals("conflict", operations.getJSONObject(2).getString("state"));
        ok(host, "VelritoStore", "queueDone", "operationId", "op-stale-0002");
        assertEquals("accepted", rows(host, "SELECT state FROM outbox WHERE operation_id = ?",
            "op-stale-0002").getJSONObject(0).getString("state"));
        assertEquals(1, ok(host, "VelritoStore", "status").getInt("outboxAttention"));

        enqueue(host, "op-late-0006", "visit", "POST", "/api/visits", options("customerId", "c2"));
        Calls.serverDown(() -> {
            JSONObject offline = ok(host, "VelritoStore", "flush");
            assertTrue(offline.getBoolean("offline"));
            assertEquals(1, offline.getInt("pending"));
        });
        JSONObject late = rows(host, "SELECT state, next_attempt_at FROM outbox WHERE operation_id = ?",
            "op-late-0006").getJSONObject(0);
        assertEquals("pending", late.getString("state"));
        assertFalse(late.isNull("next_attempt_at"));
        assertEquals(0, ok(host, "VelritoStore", "flush").getInt("accepted"));
        assertEquals(1, ok(host, "VelritoStore", "flush", "force", true).getInt("accepted"));
    }
}
