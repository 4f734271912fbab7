package ua.velrito.sales;

import android.content.ContentValues;
import android.database.Cursor;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.json.JSONObject;

/**
 * Очередь отложенных запросов на одной БД.
 *
 * Два канала в одной таблице: основной (строгий порядок, цепочки по
 * dependsOn) и файлы. Канал файлов идёт после основной очереди и
 * пропускает записи, чей next_attempt_at ещё не наступил, — отложенная
 * запись не блокирует соседние.
 */
public final class Outbox {

    private final SQLiteDatabase db;

    /** Размер порции тела, читаемой из SQLite за один запрос. */
    static final int BODY_CHUNK = 512 * 1024;

    public Outbox(SQLiteDatabase db) {
        this.db = db;
    }

    // Кладём запрос. Возвращает true, если записан новый operationId,
    // false — повтор того же id (конфликт игнорируется, вторая запись
    // не создаётся). body принимаем и строкой, и объектом.
    public boolean enqueue(JSONObject spec) throws Exception {
        // operationId must be 8 to 200 characters from letters, digits and _ . : -. Anything else
        // throws before the database is touched.
        String opId = spec.getString("operationId");
        if (!opId.matches("[A-Za-z0-9_.:-]{8,200}"))
            throw new IllegalArgumentException(
                "operationId: 8–200 символов [A-Za-z0-9_.:-]");
        String method = spec.optString("method", "POST");
        String path = spec.getString("path");
        // Only paths under /api/ are queued. The flush sends the method and path exactly as
        // stored.
        if (!path.startsWith("/api/"))
            throw new IllegalArgumentException(
                "path должен начинаться с /api/");
        ContentValues cv = new ContentValues();
        cv.put("operation_id", opId);
        cv.put("lane", spec.optString("lane", "main"));
        cv.put("kind", spec.getString("kind"));
        cv.put("customer_id", spec.optString("customerId", null));
        cv.put("entity_id", spec.optString("entityId", null));
        cv.put("depends_on", spec.optString("dependsOn", null));
        cv.put("method", method);
        cv.put("path", path);
        Object body = spec.has("body") ? spec.get("body") : null;
        // An object or array body is stored as its JSON text, so readBody returns text in either
        // case.
        cv.put("body", body == null ? null
            : body instanceof String ? (String) body : body.toString());
        cv.put("created_at", Instant.now().toString());
        // Правка вытесняет прежние ещё не отправленные (pending) записи
        // с тем же replaces; уже ушедшие в сеть не трогаем.
        String replaces = spec.optString("replaces", null);
        // The delete runs before the insert and skips rows with this operationId, so enqueueing
        // the same id again never removes its own row.
        if (replaces != null && !replaces.isEmpty()) {
            cv.put("replaces", replaces);
            db.execSQL("DELETE FROM outbox WHERE replaces = ?"
                    + " AND state = 'pending'"
                    + " AND operation_id <> ?",
                new Object[] { replaces, opId });
        }
        // With CONFLICT_IGNORE a duplicate operation_id makes the insert return -1, which becomes
        // false.
        return db.insertWithOnConflict("outbox", null, cv,
            SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /** Отмечает операцию выполненной: ставит done_at и переводит
     *  незавершённые состояния в 'accepted'. */
    public void done(String opId) {
        // done_at is always set. Any state outside the four listed, including 'accepted', is kept.
        db.execSQL("UPDATE outbox SET done_at = ?,"
            + " state = CASE WHEN state IN"
            + "   ('pending','sending','conflict','rejected')"
            + "   THEN 'accepted' ELSE state END"
            + " WHERE operation_id = ?",
            new Object[] { Instant.now().toString(), opId });
    }

    /** Чистка: принятое старше 7 дней. */
    public void prune() {
        // The cutoff is now minus 604,800,000 ms. Both sides are Instant.toString text and are
        // compared as text.
        String cutoff = Instant.ofEpochMilli(System.currentTimeMillis()
            - 7L * 24 * 3600 * 1000).toString();
        db.execSQL("DELETE FROM outbox WHERE state = 'accepted'"
            + " AND coalesce(done_at, accepted_at) < ?", new String[] { cutoff });
    }

    /** Возвращает зависшие sending в pending и ограничивает
     *  next_attempt_at ожидающих записей сроком +60 с. */
    public void recover() {
        // flushLocked calls this while holding SENDING, so any 'sending' row seen here was left by
        // an interrupted pass.
        db.execSQL("UPDATE outbox SET state = 'pending'"
            + " WHERE state = 'sending'");
        String cutoff = Instant.ofEpochMilli(
            System.currentTimeMillis() + MAX_RETRY_MS).toString();
        // Caps waits at the retry ceiling: a row due in 10 minutes becomes due in 60 s. NULL or
        // earlier next_attempt_at is left alone.
        db.execSQL("UPDATE outbox SET next_attempt_at = ?"
            + " WHERE state = 'pending' AND next_attempt_at > ?",
            new Object[] { cutoff, cutoff });
    }

    // ── flush ─────────────────────────────────────────────────────

    /** Один flush за раз; второй вызов сразу возвращается с pending = -1. */
    private static final ReentrantLock
        SENDING = new ReentrantLock();

    /**
     * pending = -1 means another flush held the lock and nothing was sent.
     */
    public static final class FlushResult {
        public int accepted, conflicts, rejected, pending;
        public final Map<String, Integer> acceptedByKind =
            new TreeMap<>();
        public boolean needsLogin;   // нет сессии или ответ 401
        public boolean offline;      // сеть недоступна
        public boolean waiting;      // голова основной очереди ждёт next_attempt_at
        /** Принятые заказы, в ответе которых order.status = 'conflict'. */
        public int termsChanged;
    }

    // Голова канала: первая pending-запись без незавершённой зависимости.
    static final String HEAD_SQL =
        "SELECT seq, operation_id, method, path, attempts, kind,"
        + " next_attempt_at"
        + " FROM outbox o"
        + " WHERE lane = ? AND state = 'pending' %s"
        + " AND (depends_on IS NULL OR NOT EXISTS"
        + "   (SELECT 1 FROM outbox d"
        + "    WHERE d.operation_id = o.depends_on"
        + "    AND d.state <> 'accepted'))"
        + " ORDER BY seq LIMIT 1";

    static final long MAX_RETRY_MS = 60_000;

    /** Бэкофф: 15 с, удваивается до потолка 60 с. */
    static long retryDelayMs(int attempts) {
        // Attempts 1, 2 and 3 give 15, 30 and 60 s. The shift stops at 4, and attempts below 1
        // give 15 s.
        return Math.min(15_000L << Math.min(Math.max(attempts - 1, 0), 4),
            MAX_RETRY_MS);
    }

    public FlushResult flush() {
        // The lock is static, so every Outbox instance shares it, and tryLock never waits.
        if (!SENDING.tryLock()) {
            FlushResult busy = new FlushResult();
            busy.pending = -1;
            return busy;
        }
        try { return flushLocked(); } finally { SENDING.unlock(); }
    }

    private FlushResult flushLocked() {
        FlushResult r = new FlushResult();
        // Runs before the session check so that stuck 'sending' rows are eligible in this same
        // pass.
        recover();  // sending-зависшее вернули в очередь
        try {
            if (!ApiProxy.get().sessionIsOwners())
                r.needsLogin = true;
        } catch (Exception e) {
            r.offline = true;
        }
        if (!r.needsLogin && !r.offline) {
            flushLane("main", true, r);   // порядок строгий
            // Файлы — после основной очереди, если она не упёрлась
            // в сеть или вход.
            if (!r.offline && !r.needsLogin)
                flushLane("files", false, r);
        }
        // Counted after both lanes, so rows put back for retry during this pass are included.
        try (Cursor c = db.rawQuery(
            "SELECT count(*) FROM outbox WHERE state IN ('pending','sending')",
            new String[0])) {
            c.moveToFirst();
            r.pending = c.getInt(0);
        }
        return r;
    }

    /** `strict` — основной канал: отложенная голова останавливает проход
     *  (waiting), повторяемая ошибка — тоже (offline). Нестрогий канал
     *  выбирает только записи с наступившим next_attempt_at и после
     *  повторяемой ошибки идёт дальше. */
    private void flushLane(String lane, boolean strict, FlushResult r) {
        // The strict lane has no time filter in SQL. A head that is not yet due must stop the
        // lane, not let a later row go ahead of it.
        String sql = String.format(HEAD_SQL,
            strict ? "" : "AND (next_attempt_at IS NULL OR next_attempt_at <= ?) ");
        while (true) {
            // На каждом проходе — свежее текущее время.
            String now = Instant.now().toString();
            long seq;
            String opId, method, path, kind;
            int attempts;
            try (Cursor c = db.rawQuery(sql, strict
                    ? new String[] { lane }
                    : new String[] { lane, now })) {
                if (!c.moveToFirst()) return;
                // Column 6 is next_attempt_at, compared as text against now.
                if (strict && !c.isNull(6)) {
                    String t = c.getString(6);
                    if (t.compareTo(now) > 0) { r.waiting = true; return; }
                }
                seq = c.getLong(0);
                opId = c.getString(1);
                method = c.getString(2); path = c.getString(3);
                // This is the next attempt number. The claiming UPDATE stores it, and it also
                // selects the backoff.
                attempts = c.getInt(4) + 1;
                kind = c.getString(5);
            }
            // Кука сессии; если её нет — проверяем сессию и читаем снова.
            String cookie = ApiProxy.get().ownersCookie();
            if (cookie == null) {
                boolean lease;
                try { lease = ApiProxy.get().sessionIsOwners(); }
                catch (Exception e) { r.offline = true; return; }
                cookie = lease ? ApiProxy.get().ownersCookie() : null;
                if (cookie == null) { r.needsLogin = true; return; }
            }

            // Счётчик попыток растёт в том же UPDATE, что и переход в
            // sending; если запись уже забрана, берём следующую голову.
            if (update("UPDATE outbox SET state = 'sending', attempts = ?"
                    + " WHERE seq = ? AND state = 'pending'",
                    attempts, seq) != 1)
                continue;
            // Null means the row has no body and the request is sent without one.
            String body = readBody(seq);
            int status;
            String text;
            try {
                Map<String, String> hdr = new HashMap<>();
                hdr.put("Content-Type", "application/json");
                hdr.put("Accept", "application/json");
                ApiProxy.Response resp = ApiProxy.get().request(
                    method, path, hdr,
                    body == null ? null
                        : body.getBytes(StandardCharsets.UTF_8),
                    cookie);
                status = resp.status;
                text = resp.readText();
            } catch (Exception e) {
                // Status 0 stores http_status as NULL. Both lanes stop after a transport error.
                retry(seq, attempts, 0, String.valueOf(e));
                r.offline = true;
                return;
            }

            if (status >= 200 && status < 300) {
                // The update requires state 'sending', so a row changed elsewhere during the
                // request is not overwritten.
                update("UPDATE outbox SET state = 'accepted',"
                    + " http_status = ?, response = ?,"
                    + " accepted_at = ?, last_error = NULL"
                    + " WHERE seq = ? AND state = 'sending'",
                    status, text,
                    Instant.now().toString(), seq);
                // Статус 'saved' пишется только если для операции ещё
                // нет записи.
                db.execSQL("INSERT OR IGNORE INTO operation_status"
                    + "(operation_id, status, updated_at)"
                    + " VALUES(?, 'saved', ?)",
                    new Object[] { opId, Instant.now().toString() });
                r.accepted++;
                // An order with changed terms counts in accepted and termsChanged but not in
                // acceptedByKind.
                if (termsChanged(kind, text)) r.termsChanged++;
                else r.acceptedByKind.merge(kind, 1, Integer::sum);
                continue;
            }

            if (status == 401) {  // сессия протухла: стоп
                // next_attempt_at is left as it was. The attempts increment from the claim stays.
                update("UPDATE outbox SET state = 'pending',"
                    + " http_status = 401"
                    + " WHERE seq = ? AND state = 'sending'", seq);
                r.needsLogin = true;
                return;
            }
            if (status == 409) {  // конфликт: автоматически не повторяем
                // HEAD_SQL never picks 'conflict' rows again. Rows depending on one wait until
                // done() marks it accepted.
                update("UPDATE outbox SET state = 'conflict',"
                    + " http_status = ?, last_error = ?"
                    + " WHERE seq = ? AND state = 'sending'",
                    status, text, seq);
                r.conflicts++;
                continue;
            }
            if (retryable(status)) {
                retry(seq, attempts, status, text);
                // In the files lane the row is now due at least 15 s later, so the time filter
                // stops this pass from picking it again.
                if (strict) { r.offline = true; return; }
                continue;
            }
            // Прочие 4xx повтором не лечатся.
            update("UPDATE outbox SET state = 'rejected',"
                + " http_status = ?, last_error = ?"
                + " WHERE seq = ? AND state = 'sending'",
                status, text, seq);
            // This also covers 1xx and any other status not handled above.
            r.rejected++;
        }
    }

    private void retry(long seq, int attempts, int status, String error) {
        update("UPDATE outbox SET state = 'pending', http_status = ?,"
            + " last_error = ?, next_attempt_at = ?"
            + " WHERE seq = ? AND state = 'sending'",
            status == 0 ? null : status, error,
            Instant.ofEpochMilli(System.currentTimeMillis()
                + retryDelayMs(attempts)).toString(), seq);
    }

    /** 408/429/5xx/3xx — повторяем; прочие 4xx — нет. */
    static boolean retryable(int status) {
        // All 3xx and every status from 500 up count as retryable.
        return status == 408 || status == 429 || status >= 500 || status >= 300 && status < 400;
    }

    // Заказ принят, но сервер вернул order.status = 'conflict'.
    static boolean termsChanged(String kind, String text) {
        if (!"order".equals(kind) || text == null) return false;
        try {
            // Ответ без объекта order — optJSONObject вернёт null.
            JSONObject order =
                new JSONObject(text).optJSONObject("order");
            // Any parse failure gives false, so a malformed response counts as a plain accepted
            // order.
            return order != null && "conflict".equals(order.optString("status"));
        }
        catch (Exception e) { return false; }
    }

    // ── большие тела порциями ──────────────────────────────────────

    // length() и substr() в SQLite считают символы текста, поэтому
    // тело читается порциями по BODY_CHUNK символов.
    private static final String LEN_SQL =
        "SELECT length(body) FROM outbox WHERE seq = ?";
    private static final String CHUNK_SQL =
        "SELECT substr(body, ?, ?) FROM outbox WHERE seq = ?";

    static int[] bodyChunks(int codePoints) {
        // SQLite substr is 1-based. For example, 1,200,000 characters give starts 1, 524289 and
        // 1048577. Zero or a negative length gives none.
        int n = codePoints <= 0 ? 0
            : (codePoints + BODY_CHUNK - 1) / BODY_CHUNK;
        int[] starts = new int[n];
        for (int i = 0; i < n; i++) starts[i] = i * BODY_CHUNK + 1;
        return starts;
    }

    private String readBody(long seq) {
        int points;
        try (Cursor c = db.rawQuery(LEN_SQL,
                new String[] { String.valueOf(seq) })) {
            // A NULL body yields null and no request body.
            if (!c.moveToFirst() || c.isNull(0)) return null;
            points = c.getInt(0);
        }
        StringBuilder sb = new StringBuilder(points);
        for (int start : bodyChunks(points)) {
            try (Cursor c = db.rawQuery(CHUNK_SQL,
                    new String[] { String.valueOf(start),
                        String.valueOf(BODY_CHUNK),
                        String.valueOf(seq) })) {
                // If a chunk is missing mid-read, the whole body becomes null instead of sending
                // part of it.
                if (!c.moveToFirst() || c.isNull(0)) return null;
                sb.append(c.getString(0));
            }
        }
        return sb.toString();
    }

    private int update(String sql, Object... args) {
        // Биндим по типу значения: null, число или строка.
        try (SQLiteStatement st = db.compileStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                // Numbers bind through longValue, so fractions are dropped. Any other object binds
                // as its toString.
                if (a == null) st.bindNull(i + 1);
                else if (a instanceof Number)
                    st.bindLong(i + 1, ((Number) a).longValue());
                else st.bindString(i + 1, a.toString());
            }
            // Returns the count of changed rows. flushLane treats 1 as having won the claim.
            return st.executeUpdateDelete();
        }
    }
}
