/*
 * Tests the rules the offline data jobs rest on. For Outbox: retry timing, dependencies between
 * operations, lanes, stopping on 401 and chunked body reads. For DeviceSync: falling back to a
 * full sync and keeping old data when a part fails. For SnapshotImporter: where each section
 * lands. It also covers VelritoStorePlugin.readOnlySql and DevicePrefetch's failure counts. The
 * static helpers instead and answer let this class and ProxyTest replace the server with a local
 * HttpServer handler for the length of a block. db and one read the device store directly so
 * stored rows can be checked.
 */
package ua.velrito.sales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ua.velrito.sales.Calls.login;
import static ua.velrito.sales.Calls.options;
import static ua.velrito.sales.DataTest.enqueue;

import android.database.Cursor;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.velrito.sales.host.Host;

/** The rules the data jobs rest on: Outbox, DeviceSync, SnapshotImporter, readOnlySql,
 *  DevicePrefetch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The device store's SQLCipher database for the host's app; every caller here signs in first.
     */
    private static SQLiteDatabase db(Host host) throws Exception {
        return DeviceStore.get(host.app).db();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows; the cursor is closed either way.
     */
    private static String one(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs body with another server in the stand-in's place. */
    static void instead(HttpHandler handler, Calls.Body body) throws Exception {
        // Running inside serverDown frees the loopback port 18431, where serverUrl points, so the
        // replacement can bind it. The replacement is stopped at once even when body throws.
        Calls.serverDown(() -> {
            HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18431), 0);
            other.createContext("/", handler);
            other.start();
            try {
                body.run();
            } finally {
                other.stop(0);
            }
        });
    }

    static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body)
            throws java.io.IOException {
        // In com.sun.net.httpserver, -1 means no body and a positive length fixes the body size. 0
        // would mean a chunked body of unknown length, which the oversized-photo handler below
        // uses on purpose.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void backoffDoublesUpToAMinute() {
        // The delay is 15 s for attempts 0 and 1 and then doubles: attempt 2 gives 30 s and
        // attempt 3 gives 60 s. It is still 60 s at attempt 12.
        assertEquals(15_000, Outbox.retryDelayMs(0));
        assertEquals(15_000, Outbox.retryDelayMs(1));
        assertEquals(30_000, Outbox.retryDelayMs(2));
        assertEquals(60_000, Outbox.retryDelayMs(3));
        assertEquals(60_000, Outbox.retryDelayMs(12));
        // 503, 429 and 302 count as retryable; 400 and 409 do not.
        assertTrue(Outbox.retryable(503) && Outbox.retryable(429) && Outbox.retryable(302));
        assertFalse(Outbox.retryable(400) || Outbox.retryable(409));
    }

    @Test
    public void aDependentWaitsForItsOperation() throws Exception {
        Host host = Host.launch();
        login(host);
        // The server rejects this version as a conflict, and the second operation names the first
        // in dependsOn.
        enqueue(host, "op-stale-0001", "note", "PUT", "/api/customers/c1", options("version", 9));
        enqueue(host, "op-after-0002", "note", "POST", "/api/notes", options("text", "x"),
            "dependsOn", "op-stale-0001");
        Outbox outbox = new Outbox(db(host));
        // The conflict is counted, and the dependent stays pending because the operation it names
        // has not finished.
        Outbox.FlushResult first = outbox.flush();
        assertEquals(1, first.conflicts);
        assertEquals(1, first.pending);
        // Marking the conflicted operation done releases its dependent, and the next flush sends
        // it.
        outbox.done("op-stale-0001");
        assertEquals(1, outbox.flush().accepted);
    }

    @Test
    public void theFilesLanePassesAWaitingRowAndTheMainLaneStops() throws Exception {
        Host host = Host.launch();
        login(host);
        enqueue(host, "op-file-0001", "photo", "POST", "/api/files", options("n", 1), "lane", "files");
        enqueue(host, "op-file-0002", "photo", "POST", "/api/files", options("n", 2), "lane", "files");
        enqueue(host, "op-main-0003", "note", "POST", "/api/notes", options("n", 3));
        enqueue(host, "op-main-0004", "note", "POST", "/api/notes", options("n", 4));
        // Moving next_attempt_at 50 s ahead on the first row of each lane makes both lane heads
        // wait.
        String later = Instant.now().plusSeconds(50).toString();
        db(host).execSQL("UPDATE outbox SET next_attempt_at = ? WHERE operation_id IN"
            + " ('op-file-0001', 'op-main-0003')", new Object[] {later});
        // In the files lane the waiting head is passed and the second photo is accepted. In the
        // main lane the waiting head holds back op-main-0004, which stays pending. waiting is set
        // because rows were held back.
        Outbox.FlushResult result = new Outbox(db(host)).flush();
        assertTrue(result.waiting);
        assertEquals(1, result.accepted);
        assertEquals("accepted", one(db(host), "SELECT state FROM outbox WHERE operation_id = ?", "op-file-0002"));
        assertEquals("pending", one(db(host), "SELECT state FROM outbox WHERE operation_id = ?", "op-main-0004"));
    }

    @Test
    public void a401StopsTheFlush() throws Exception {
        Host host = Host.launch();
        login(host);
        enqueue(host, "op-note-0001", "note", "POST", "/api/notes", options("n", 1));
        // After the reset the stored cookie is answered 401. The flush stops with needsLogin,
        // leaves the row pending and records the status.
        Host.server.reset();
        Outbox.FlushResult result = new Outbox(db(host)).flush();
        assertTrue(result.needsLogin);
        assertEquals(1, result.pending);
        assertEquals("401", one(db(host), "SELECT http_status FROM outbox"));
    }

    @Test
    public void largeBodiesAreReadInChunks() throws Exception {
        // Chunk starts are 1-based offsets 524,288 apart. A 1,200,000-byte body therefore starts
        // chunks at 1, 524,289 and 1,048,577, and an empty body gives no chunks.
        assertArrayEquals(new int[] {1, 524289, 1048577}, Outbox.bodyChunks(1_200_000));
        assertEquals(0, Outbox.bodyChunks(0).length);
        Host host = Host.launch();
        login(host);
        // Each ї takes two bytes in UTF-8, so this text is 2 × BODY_CHUNK + 20 bytes and the
        // stored response spans three chunks. The contains check shows the response was read back
        // whole.
        String text = "ї".repeat(Outbox.BODY_CHUNK + 10);
        enqueue(host, "op-big-00001", "note", "POST", "/api/notes", options("text", text));
        assertEquals(1, new Outbox(db(host)).flush().accepted);
        assertTrue(one(db(host), "SELECT response FROM outbox").contains(text));
    }

    @Test
    public void aNewEpochFallsBackToAFullSnapshot() throws Exception {
        Host host = Host.launch();
        login(host);
        // The first sync against this server is followed by a reset and a new login, after which
        // the next sync must come back in full mode.
        new DeviceSync(db(host)).sync();
        Host.server.reset();
        login(host);
        assertEquals("full", new DeviceSync(db(host)).sync().mode);
    }

    @Test
    public void aFailedPartKeepsTheOldData() throws Exception {
        Host host = Host.launch();
        login(host);
        // This full sync against the normal server leaves 25 sync rows and device.version 1, which
        // the checks after the failure compare against.
        new DeviceSync(db(host)).full();
        instead(exchange -> {
            // Only the part=0 request succeeds, declaring version 9 and one part; every other
            // request gets 500 with no body.
            boolean first = exchange.getRequestURI().getQuery().equals("part=0");
            answer(exchange, first ? 200 : 500, first
                ? "{\"version\":9,\"parts\":1,\"sections\":[]}".getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }, () -> {
            try {
                new DeviceSync(db(host)).full();
                fail();
            } catch (DeviceStore.StoreException e) {
                // The failure surfaces as StoreException with code http_500, and the row count and
                // version below are still those of the earlier full sync.
                assertEquals("http_500", e.code);
            }
        });
        assertEquals("25", one(db(host), "SELECT count(*) FROM sync_rows"));
        assertEquals("1", one(db(host), "SELECT value FROM meta WHERE key = 'device.version'"));
    }

    @Test
    public void snapshotSectionsGoToTablesExtrasAndMeta() throws Exception {
        Host host = Host.launch();
        login(host);
        SQLiteDatabase db = db(host);
        // Top-level scalars and settings go to meta as snapshot.<key> with JSON text values.
        // customers goes to its table. The nested sales.prices and sales.receivables.balances go
        // to prices and balances, with camelCase fields in snake_case columns. news has no table,
        // so its items go to extra_rows keyed by id, or by index when the item has none; "plain"
        // at index 1 shows this.
        String snapshot = "{\"snapshotId\":\"s9\",\"version\":3,\"settings\":{\"a\":1},"
            + "\"customers\":[{\"id\":\"x1\",\"name\":\"X\"}],"
            + "\"sales\":{\"prices\":[{\"id\":\"q1\",\"productId\":\"pr1\"}],"
            + "\"receivables\":{\"balances\":[{\"partyId\":\"p1\",\"contractId\":\"k1\"}]}},"
            + "\"news\":[{\"id\":\"n1\",\"customerId\":\"x1\"},\"plain\"]}";
        SnapshotImporter importer = new SnapshotImporter(db, null);
        importer.importStream(
            new ByteArrayInputStream(snapshot.getBytes(StandardCharsets.UTF_8)), "test");
        assertEquals("X", one(db, "SELECT name FROM customers WHERE id = 'x1'"));
        assertEquals("pr1", one(db, "SELECT product_id FROM prices"));
        assertEquals("k1", one(db, "SELECT contract_id FROM balances WHERE party_id = 'p1'"));
        assertEquals("x1", one(db, "SELECT customer_id FROM extra_rows WHERE row_key = 'n1'"));
        assertEquals("\"plain\"", one(db, "SELECT data FROM extra_rows WHERE row_key = '1'"));
        assertEquals("\"s9\"", one(db, "SELECT value FROM meta WHERE key = 'snapshot.snapshotId'"));
        assertEquals("3", one(db, "SELECT value FROM meta WHERE key = 'snapshot.version'"));
        assertEquals("{\"a\":1}", one(db, "SELECT value FROM meta WHERE key = 'snapshot.settings'"));

        // An item that is not an object makes the import throw ClassCastException. customers then
        // still holds only x1, so y1 was not kept.
        try {
            importer.importStream(new ByteArrayInputStream(
                "{\"customers\":[{\"id\":\"y1\"},5]}".getBytes(StandardCharsets.UTF_8)), "test");
            fail();
        } catch (ClassCastException expected) {
        }
        assertEquals("x1", one(db, "SELECT group_concat(id) FROM customers"));
    }

    @Test
    public void onlyOneReadingStatementPasses() {
        // Accepted: a quoted semicolon with a doubled quote, trailing semicolons, a WITH query, a
        // bracketed identifier and a keyword inside a line comment.
        assertTrue(VelritoStorePlugin.readOnlySql("SELECT 'delete; it''s' FROM t;;"));
        assertTrue(VelritoStorePlugin.readOnlySql("WITH x AS (SELECT updated_at FROM t) SELECT * FROM x"));
        assertTrue(VelritoStorePlugin.readOnlySql("SELECT [order] FROM t -- drop\n WHERE 1"));
        assertFalse(VelritoStorePlugin.readOnlySql("SELECT 1; DELETE FROM t"));
        assertFalse(VelritoStorePlugin.readOnlySql("SELECT 'open"));
        assertFalse(VelritoStorePlugin.readOnlySql("SELECT release FROM t"));
        assertFalse(VelritoStorePlugin.readOnlySql("PRAGMA user_version"));
        assertFalse(VelritoStorePlugin.readOnlySql(null));
    }

    @Test
    public void photosFailOnAWrongHashOrWhenTooLarge() throws Exception {
        Host host = Host.launch();
        login(host);
        new DeviceSync(db(host)).full();
        String large = "fe5fb8657a79fe7d5035593515f2b4fa93759df0acf0fa6badb51f258de740b8";
        instead(exchange -> {
            // Requests for this id get an oversized body; every other media request gets text that
            // can't match its hash.
            if (exchange.getRequestURI().getPath().endsWith(large)) {
                // Length 0 streams the body chunked, so its size shows only while reading. The
                // write can fail once the client stops reading past the limit, which is why that
                // exception is ignored.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[10 * 1024 * 1024 + 1]);
                } catch (java.io.IOException ignored) {
                }
            } else {
                answer(exchange, 200, "not the photo".getBytes(StandardCharsets.UTF_8));
            }
        }, () -> {
            DevicePrefetch.Result result = new DevicePrefetch(host.app, db(host)).run(true, false, false, null);
            // Three photos fail, and the errors map counts them per message: one for size and two
            // for corrupted content.
            assertEquals(3, result.photosFailed);
            assertEquals(Integer.valueOf(1), result.errors.get("фото: фото більше 10 МБ"));
            assertEquals(Integer.valueOf(2), result.errors.get("фото: файл пошкоджено під час передачі"));
        });
        // No failed download leaves a file in the media directory.
        File[] left = DevicePrefetch.mediaDir(host.app).listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void repeatedDropsSkipTheRestOfThePrefetch() throws Exception {
        Host host = Host.launch();
        login(host);
        new DeviceSync(db(host)).full();
        Calls.serverDown(() -> {
            // With the server unreachable, all three photo and all three history fetches count as
            // failed, yet the history error message is counted only twice, so the last history
            // fetch was skipped after repeated drops.
            DevicePrefetch.Result result = new DevicePrefetch(host.app, db(host)).run(true, true, false, null);
            assertEquals(3, result.photosFailed);
            assertEquals(3, result.historyFailed);
            assertEquals(Integer.valueOf(2), result.errors.get("історія: немає зв’язку"));
        });
    }
}
