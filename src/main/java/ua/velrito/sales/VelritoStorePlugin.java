/*
 * Exposes an encrypted on-device SQLCipher database, a session and PIN gate, an outbox of pending
 * operations and network import/sync to the WebView as Capacitor plugin methods. Each method reads
 * its arguments on the calling thread, then hands a Job to one of three static single-thread
 * executors: local reads and writes, network work, or photo and history prefetch. The result goes
 * back through call.resolve or call.reject. Most database access goes through data(), which
 * refuses while the session gate is closed. Session changes and import or prefetch progress reach
 * the page as listener events.
 */
package ua.velrito.sales;

import android.database.Cursor;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Мост браузера к зашифрованной локальной базе. Вся работа с базой выполняется в собственных
 * потоках, так что основной поток WebView базу не читает и интерфейс не блокирует.
 */
@CapacitorPlugin(name = "VelritoStore")
public class VelritoStorePlugin extends Plugin {

    /** Общий поток для локальной работы с базой. */
    private static final ExecutorService DB_THREAD =
        Executors.newSingleThreadExecutor(r -> new Thread(r, "velrito-db"));

    /** Поток для сетевых операций: импорт, синхронизация, отправка outbox. */
    private static final ExecutorService SYNC_THREAD =
        Executors.newSingleThreadExecutor(r -> new Thread(r, "velrito-sync"));

    /** Поток фоновой подкачки фото и историй, отдельный от SYNC_THREAD. */
    private static final ExecutorService PREFETCH_THREAD =
        Executors.newSingleThreadExecutor(r -> new Thread(r, "velrito-prefetch"));

    /** Признаки записи: отсекают в query всё, кроме чтения. */
    private static final Pattern WRITES = Pattern.compile(
        "\\b(insert|update|delete|replace\\s+into|create|drop|alter|attach|detach|"
            + "pragma|vacuum|reindex|analyze|begin|commit|rollback|savepoint|release)\\b");

    /**
     * A unit of plugin work that returns the resolved payload; any exception it throws becomes a
     * rejection in run().
     */
    private interface Job { JSObject run() throws Exception; }

    /**
     * Local jobs share one thread, so they run one at a time in submission order and never overlap
     * each other on the connection.
     */
    private void submit(PluginCall call, Job job) {
        run(DB_THREAD, call, job);
    }

    /**
     * Сеть и импорт идут отдельно от локальных запросов интерфейса, чтобы долгий обмен
     * не задерживал задачи в `DB_THREAD`.
     */
    private void submitNet(PluginCall call, Job job) {
        run(SYNC_THREAD, call, job);
    }

    /**
     * A StoreException rejects with its own code, such as "locked" or "wrong_pin". Any other
     * exception rejects with code "error" and the exception attached. String.valueOf turns a null
     * message into the text "null" rather than failing inside the catch.
     */
    private static void run(ExecutorService pool, PluginCall call, Job job) {
        pool.execute(() -> {
            try {
                call.resolve(job.run());
            } catch (DeviceStore.StoreException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), "error", e);
            }
        });
    }

    /**
     * Both accessors look the singleton up through the plugin context on every call instead of
     * caching it.
     */
    private DeviceStore store() {
        return DeviceStore.get(getContext());
    }

    private SessionGate gate() {
        return SessionGate.get(getContext());
    }

    /** Подписка на изменения сессии и планирование фоновой синхронизации. */
    @Override
    public void load() {
        // Every gate state change is pushed to the page as a "session" event. A failure to convert
        // or send is swallowed because the page can still poll the session method.
        gate().setListener(state -> {
            try {
                notifyListeners("session", JSObject.fromJSONObject(state));
            } catch (Exception e) {
                // интерфейс переспросит состояние через session
            }
        });
        // Runs once when Capacitor loads the plugin, so periodic background sync is scheduled even
        // before the page calls anything.
        BackgroundSync.schedule(getContext());
    }

    /** Рабочее соединение только при открытой сессии. */
    private net.zetetic.database.sqlcipher.SQLiteDatabase data() throws DeviceStore.StoreException {
        // Checking the gate before store().db() means a locked session yields the "locked"
        // rejection code instead of a database error. Every job that calls data() inherits this
        // rule.
        if (!gate().isOpen()) {
            throw new DeviceStore.StoreException(
                "locked", "Дані на пристрої заблоковані. Увійдіть."
            );
        }
        return store().db();
    }

    /**
     * Состояние локальной базы и сессии; данные из базы добавляются, только если
     * хранилище и сессия открыты.
     */
    @PluginMethod
    public void status(PluginCall call) {
        // Fields that need no open database (existence, user, login time, session, network) are
        // always filled. The meta and outbox figures are added only when both the store and the
        // gate are open.
        submit(call, () -> {
            DeviceStore store = store();
            JSObject result = new JSObject();
            result.put("exists", store.exists());
            result.put("open", store.isOpen() && gate().isOpen());
            result.put("userId", store.userId());
            long onlineAt = store.onlineLoginAt();
            // A stored login time of 0 means none was recorded and is reported as null. Otherwise
            // it becomes an ISO-8601 instant string.
            result.put("onlineLoginAt",
                onlineAt == 0 ? null : Instant.ofEpochMilli(onlineAt).toString());
            result.put("offlineUntil", gate().describe().opt("offlineUntil"));
            result.put("session", JSObject.fromJSONObject(gate().describe()));
            // лимитируемость сети берём у системы; без активной сети — null
            android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // With no active network, "metered" is null rather than false, so the page can tell
            // "offline" apart from "unmetered".
            boolean hasNetwork = manager != null && manager.getActiveNetwork() != null;
            result.put("metered", hasNetwork ? manager.isActiveNetworkMetered() : null);
            // Calling store.db() directly is allowed here only because this same condition already
            // proved both store and gate open. That is the same check data() makes.
            if (store.isOpen() && gate().isOpen()) {
                net.zetetic.database.sqlcipher.SQLiteDatabase db = store.db();
                result.put("snapshotId", metaString(db, "snapshot.snapshotId"));
                result.put("generatedAt", metaString(db, "snapshot.generatedAt"));
                result.put("syncAt", metaString(db, "sync.at"));
                result.put("syncVersion", metaString(db, "device.version"));
                // Pending and sending rows count as work still in flight. Rejected and conflict
                // rows are counted separately as needing the user's attention.
                result.put("outboxPending", count(db,
                    "SELECT count(*) FROM outbox WHERE state IN ('pending','sending')"));
                result.put("outboxAttention", count(db,
                    "SELECT count(*) FROM outbox WHERE state IN ('rejected','conflict')"));
                // статистика подкачки необязательна: ошибка не ломает статус
                try { result.put("prefetch", DevicePrefetch.stats(getContext(), db)); } catch (Exception e) { }
                // This meta key is written by prefetch() only when a full history refresh was
                // requested.
                result.put("historyAt", metaString(db, "prefetch.historyAt"));
            }
            return result;
        });
    }

    /** Офлайн-разблокировка хранилища паролем. */
    @PluginMethod
    public void unlock(PluginCall call) {
        // Arguments are read before submitting so the background job never touches the call's
        // data. The empty-password check runs inside the job so it rejects through run().
        String secret = call.getString("password");
        submit(call, () -> {
            if (secret == null || secret.isEmpty()) {
                throw new IllegalArgumentException("Потрібен пароль");
            }
            store().unlockOffline(secret);
            return new JSObject().put("open", true);
        });
    }

    /** Смена пароля хранилища: новый пароль, текущий пользователь и прежний пароль. */
    @PluginMethod
    public void rekey(PluginCall call) {
        // Either password may be null here. Validation is left to unlockOnline.
        String newPassword = call.getString("password");
        String oldPassword = call.getString("oldPassword");
        submit(call, () -> {
            // идентификатор пользователя берём из хранилища
            String uid = store().userId();
            store().unlockOnline(newPassword, uid, oldPassword);
            return new JSObject().put("open", true);
        });
    }

    /** Закрыть хранилище. */
    @PluginMethod
    public void lock(PluginCall call) {
        // Going through DB_THREAD puts the lock behind any local job already queued, so those
        // finish before the store closes.
        submit(call, () -> {
            store().lock();
            return new JSObject().put("open", false);
        });
    }

    /**
     * Проверка, что SQL — одна инструкция только для чтения. Строковые литералы,
     * идентификаторы и комментарии заменяются пробелами, после чего остаток проверяется
     * по префиксу, отсутствию `;` и признакам записи.
     */
    static boolean readOnlySql(String sql) {
        // A null statement is rejected outright, so query() never reaches the database with it.
        if (sql == null) {
            return false;
        }
        // Builds a copy in which each quoted string, quoted identifier and comment collapses to
        // one space. Keywords or semicolons inside them then cannot trip or fool the checks below.
        StringBuilder neutral = new StringBuilder(sql.length());
        for (int index = 0; index < sql.length(); index++) {
            char current = sql.charAt(index);
            // Single quotes, double quotes and backticks close on the same character. A square
            // bracket closes on "]".
            if (current == '\'' || current == '"' || current == '`' || current == '[') {
                char close = current == '[' ? ']' : current;
                // внутри кавычек и идентификаторов удвоенный закрывающий символ — экранирование
                for (index++; index < sql.length(); index++) {
                    if (sql.charAt(index) == close) {
                        // A doubled closing quote is an escape. In 'it''s' the second quote is
                        // skipped and the scan continues to the final quote. Brackets have no such
                        // escape, so "]" always ends the identifier.
                        if (close != ']' && index + 1 < sql.length()
                            && sql.charAt(index + 1) == close) {
                            index++;
                            continue;
                        }
                        break;
                    }
                }
                // Reaching the end without a closing character means an unterminated literal or
                // identifier.
                if (index >= sql.length()) {
                    return false; // незакрытая кавычка — отказ
                }
                neutral.append(' ');
            } else if (current == '-' && index + 1 < sql.length() && sql.charAt(index + 1) == '-') {
                // A "--" comment runs to the newline. The index lands on the newline and the loop
                // increment steps past it. Without a newline the whole rest is comment, so
                // scanning stops.
                int newline = sql.indexOf('\n', index);
                if (newline < 0) {
                    break;
                }
                neutral.append(' ');
                index = newline;
            } else if (current == '/' && index + 1 < sql.length() && sql.charAt(index + 1) == '*') {
                int end = sql.indexOf("*/", index + 2);
                if (end < 0) {
                    return false;
                }
                neutral.append(' ');
                index = end + 1;
            } else {
                neutral.append(current);
            }
        }

        // Lowercasing with Locale.ROOT keeps keyword matching independent of the device language.
        String source = neutral.toString().toLowerCase(Locale.ROOT).trim();
        // Trailing semicolons are dropped. For "select 1;;" only "select 1" remains and passes,
        // while "select 1; drop t" still keeps an inner semicolon.
        while (source.endsWith(";")) {
            source = source.substring(0, source.length() - 1).trim();
        }
        // Only statements that begin with SELECT or WITH can pass. A WITH statement is still
        // checked for write keywords below.
        if (!source.startsWith("select") && !source.startsWith("with")) {
            return false;
        }
        // одна инструкция: иначе после SELECT можно было бы дописать запись
        if (source.indexOf(';') >= 0) {
            return false;
        }
        // Any listed keyword as a whole word, even a bare column or alias named "release", makes
        // the statement fail. Names that only contain one, like "created_at", pass because of the
        // word boundaries.
        return !WRITES.matcher(source).find();
    }

    /** Произвольный SELECT с параметрами; строки возвращаются с типизированными значениями. */
    @PluginMethod
    public void query(PluginCall call) {
        // A missing sql argument becomes "", which readOnlySql rejects. Missing params become an
        // empty array.
        String sql = call.getString("sql", "");
        JSArray params = call.getArray("params", new JSArray());
        submit(call, () -> {
            if (!readOnlySql(sql)) {
                throw new IllegalArgumentException("query: только SELECT");
            }
            // touch() runs before data() checks the gate.
            store().touch();
            JSArray rows = new JSArray();
            // Bind values come from toArgs, so JSON null binds as SQL NULL and other values keep
            // their JSON type.
            try (Cursor cursor = data().rawQuery(sql, toArgs(params))) {
                String[] columns = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    JSObject row = new JSObject();
                    for (int i = 0; i < columns.length; i++) {
                        // Values keep their SQL storage class: integers as long, reals as double,
                        // NULL as JSON null. Text and anything else are read as strings.
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER ->
                                row.put(columns[i], cursor.getLong(i));
                            case Cursor.FIELD_TYPE_FLOAT ->
                                row.put(columns[i], cursor.getDouble(i));
                            case Cursor.FIELD_TYPE_NULL ->
                                row.put(columns[i], JSONObject.NULL);
                            default ->
                                row.put(columns[i], cursor.getString(i));
                        }
                    }
                    rows.put(row);
                }
            }
            return new JSObject().put("rows", rows);
        });
    }

    /**
     * Скачать и импортировать снимок потоком. `path` — относительный API-путь;
     * по умолчанию `/api/bootstrap`. Прогресс импорта уходит событием
     * `importProgress` { section, rows }.
     */
    @PluginMethod
    public void importSnapshot(PluginCall call) {
        // The path is relative to the API base that ApiProxy uses.
        String path = call.getString("path", "/api/bootstrap");
        submitNet(call, () -> {
            long start = System.currentTimeMillis();
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Accept", "application/json");
            ApiProxy.Response response = ApiProxy.get().request("GET", path, headers, null);
            // Any non-200 reply aborts before the database is touched. A 401 maps to
            // "authentication_required" so the page can prompt a login. Other statuses become
            // "http_" plus the number, such as "http_503", with the response body as the message.
            if (response.status != 200) {
                String detail = response.readText();
                throw new DeviceStore.StoreException(
                    response.status == 401 ? "authentication_required" : "http_" + response.status, detail
                );
            }
            SnapshotImporter importer;
            // The connection is disconnected also when data() throws on a locked store.
            try {
                // The importer reads the response body as a stream. Each progress callback becomes
                // an "importProgress" event to the page while the import is still running.
                importer = new SnapshotImporter(
                    data(),
                    (section, rows) -> {
                        JSObject progress = new JSObject();
                        progress.put("section", section);
                        progress.put("rows", rows);
                        notifyListeners("importProgress", progress);
                    }
                );
                importer.importStream(response.body, path);
            } finally {
                // The finally block releases the HTTP connection whether the import finishes or
                // throws.
                response.connection.disconnect();
            }
            JSObject result = new JSObject();
            result.put("rows", importer.rows);
            result.put("ms", System.currentTimeMillis() - start);
            // The snapshot id is read from meta after the import, so it is the one the import just
            // stored.
            result.put(
                "snapshotId",
                metaString(store().db(), "snapshot.snapshotId")
            );
            result.put("bytesOnDisk", store().dbFile().length());
            return result;
        });
    }

    /**
     * Синхронизация устройства. {@code full:true} — полный срез; {@code since:int} —
     * изменения с указанной версии; иначе обычная синхронизация по курсору.
     */
    @PluginMethod
    public void syncDevice(PluginCall call) {
        // full takes priority over since. With full:true, since is ignored. Without either, the
        // cursor-based sync() runs.
        boolean full = Boolean.TRUE.equals(call.getBoolean("full", false));
        Integer since = call.getInt("since");
        submitNet(call, () -> {
            DeviceSync sync = new DeviceSync(data());
            JSObject result = new JSObject();
            try {
                DeviceSync.Result done = full ? sync.full()
                    : (since != null ? sync.changesSince(since.longValue()) : sync.sync());
                result.put("available", true);
                result.put("mode", done.mode);
                result.put("version", done.version);
                result.put("rows", done.rows);
                result.put("pages", done.pages);
                result.put("ms", done.ms);
                result.put("bytesOnDisk", store().dbFile().length());
            } catch (DeviceSync.Unavailable unavailable) {
                result.put("available", false);
                result.put("status", unavailable.status);
            }
            return result;
        });
    }

    /**
     * Подкачка фото и истории клиентов (DevicePrefetch). {@code photos} и {@code history}
     * по умолчанию включены; {@code refreshHistory} — полное обновление историй.
     * Прогресс: событие {@code prefetchProgress} { stage, done, total }.
     */
    @PluginMethod
    public void prefetch(PluginCall call) {
        // photos and history are off only when explicitly false, so missing or null values leave
        // them on. refreshHistory is on only when explicitly true.
        boolean photos = !Boolean.FALSE.equals(call.getBoolean("photos", true));
        boolean history = !Boolean.FALSE.equals(call.getBoolean("history", true));
        boolean refreshHistory = Boolean.TRUE.equals(call.getBoolean("refreshHistory", false));
        // Runs on its own thread with its own resolve/reject handling instead of run(), so long
        // downloads block neither local queries nor sync.
        PREFETCH_THREAD.execute(() -> {
            try {
                DevicePrefetch.Result result = new DevicePrefetch(getContext(), data()).run(
                    photos,
                    history,
                    refreshHistory,
                    (stage, done, total) -> {
                        JSObject event = new JSObject();
                        event.put("stage", stage);
                        event.put("done", done);
                        event.put("total", total);
                        notifyListeners("prefetchProgress", event);
                    }
                );
                // A full refresh stamps "prefetch.historyAt", which status() reports. A plain
                // history pass stamps only "prefetch.historyCheckAt".
                if (history) {
                    store().db().execSQL(
                        "INSERT OR REPLACE INTO meta(key, value) VALUES(?,?)",
                        new Object[]{refreshHistory ? "prefetch.historyAt" : "prefetch.historyCheckAt",
                                     Instant.now().toString()}
                    );
                }
                JSObject out = new JSObject();
                out.put("busy", result.busy);
                out.put("photosWanted", result.photosWanted);
                out.put("photosDownloaded", result.photosDownloaded);
                out.put("photosRemoved", result.photosRemoved);
                out.put("photosFailed", result.photosFailed);
                out.put("photoBytes", result.photoBytes);
                out.put("historyClients", result.historyClients);
                out.put("historyDownloaded", result.historyDownloaded);
                out.put("historyFailed", result.historyFailed);
                out.put("historyBytes", result.historyBytes);
                out.put("ms", result.ms);
                // The per-error counters are copied one by one into a JS object.
                JSObject errors = new JSObject();
                for (java.util.Map.Entry<String, Integer> error : result.errors.entrySet()) {
                    errors.put(error.getKey(), error.getValue());
                }
                out.put("errors", errors);
                call.resolve(out);
            } catch (DeviceStore.StoreException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), "error", e);
            }
        });
    }

    /** Сохранить историю клиента: одна запись на клиента, целиком. */
    @PluginMethod
    public void saveHistory(PluginCall call) {
        // snapshotId may be null and is stored as NULL.
        String customerId = call.getString("customerId");
        String snapshotId = call.getString("snapshotId");
        String json = call.getString("data");
        submit(call, () -> {
            if (customerId == null || json == null) {
                throw new IllegalArgumentException("saveHistory: customerId і data обов’язкові");
            }
            // INSERT OR REPLACE overwrites any row that conflicts on the table's unique key. The
            // whole JSON text is stored as given, without parsing.
            data().execSQL(
                "INSERT OR REPLACE INTO client_history(customer_id, snapshot_id, saved_at, data)"
                    + " VALUES(?,?,?,?)",
                new Object[]{customerId, snapshotId, Instant.now().toString(), json}
            );
            return new JSObject().put("saved", true);
        });
    }

    /** Сохранённая история клиента: { found, snapshotId, savedAt, data } или found:false. */
    @PluginMethod
    public void loadHistory(PluginCall call) {
        String customerId = call.getString("customerId");
        submit(call, () -> {
            // found starts false and is switched on only when a row exists, so an unknown customer
            // resolves normally with found:false.
            JSObject result = new JSObject().put("found", false);
            try (Cursor cursor = data().rawQuery(
                "SELECT snapshot_id, saved_at, data FROM client_history WHERE customer_id = ?",
                customerId
            )) {
                if (cursor.moveToFirst()) {
                    result.put("found", true);
                    result.put("snapshotId", cursor.isNull(0) ? null : cursor.getString(0));
                    result.put("savedAt", cursor.getString(1));
                    result.put("data", cursor.getString(2));
                }
            }
            return result;
        });
    }

    /** Записать операцию в outbox. */
    @PluginMethod
    public void enqueue(PluginCall call) {
        // The whole call payload is the operation. enqueue's boolean, which may report a duplicate
        // that was not added, is returned as "added".
        JSObject operation = call.getData();
        submit(call, () -> new JSObject().put("added", new Outbox(data()).enqueue(operation)));
    }

    /**
     * Отправить накопленные операции и разобрать статусы.
     * `force` — сбросить отложенное время следующей попытки для ожидающих операций.
     */
    @PluginMethod
    public void flush(PluginCall call) {
        // Only an explicit true forces. A missing or null value means a normal flush.
        boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));
        submitNet(call, () -> {
            net.zetetic.database.sqlcipher.SQLiteDatabase db = data();
            if (force) {
                // Clearing next_attempt_at makes every pending operation due at once. Rows in
                // other states keep their backoff.
                db.execSQL("UPDATE outbox SET next_attempt_at = NULL WHERE state = 'pending'");
            }
            // Runs on the network thread, so a slow server does not hold up local queries from the
            // page.
            Outbox.FlushResult result = new Outbox(db).flush();
            JSObject outcome = new JSObject();
            outcome.put("accepted", result.accepted);
            outcome.put("rejected", result.rejected);
            outcome.put("conflicts", result.conflicts);
            outcome.put("pending", result.pending);
            outcome.put("offline", result.offline);
            outcome.put("needsLogin", result.needsLogin);
            return outcome;
        });
    }

    /** Последние операции outbox с их статусом обработки. */
    @PluginMethod
    public void outbox(PluginCall call) {
        submit(call, () -> {
            JSArray operations = new JSArray();
            // Returns the newest 500 operations by seq. The LEFT JOIN keeps operations with no
            // status row and leaves their status_1c, document_1c and message columns null.
            try (Cursor cursor = data().rawQuery(
                "SELECT o.operation_id, o.lane, o.kind, o.customer_id, o.entity_id,"
                    + " o.state, o.attempts, o.http_status, o.last_error, o.created_at,"
                    + " o.accepted_at, s.status AS status_1c, s.document_1c, s.message"
                    + " FROM outbox o LEFT JOIN operation_status s ON s.operation_id = o.operation_id"
                    + " ORDER BY o.seq DESC LIMIT 500",
                new String[0]
            )) {
                String[] names = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    JSObject row = new JSObject();
                    for (int i = 0; i < names.length; i++) {
                        // Unlike query(), every non-null value comes back as a string, including
                        // attempts and http_status.
                        row.put(names[i], cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
                    }
                    operations.put(row);
                }
            }
            return new JSObject().put("operations", operations);
        });
    }

    /** Снимок состояния сессии. */
    @PluginMethod
    public void session(PluginCall call) {
        submit(call, () -> JSObject.fromJSONObject(gate().describe()));
    }

    /**
     * Ключ базы в base64, только при открытой сессии. Локальный буфер ключа
     * затирается после кодирования.
     */
    @PluginMethod
    public void webKey(PluginCall call) {
        submit(call, () -> {
            // The gate check is repeated here because this path reads the key without calling
            // data().
            if (!gate().isOpen()) {
                throw new DeviceStore.StoreException(
                    "locked", "Дані на пристрої заблоковані. Увійдіть."
                );
            }
            byte[] raw = store().webKey();
            try {
                return new JSObject().put("key", android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP));
            } finally {
                // The raw key bytes are zeroed in finally, after encoding, even if encoding
                // throws.
                java.util.Arrays.fill(raw, (byte) 0);
            }
        });
    }

    /** Проверка ПІН-коду. */
    @PluginMethod
    public void pinCheck(PluginCall call) {
        String pin = call.getString("pin", "");
        // A missing pin is passed on as "". The gate's reply, not an exception, tells the page
        // whether it matched.
        submit(call, () -> JSObject.fromJSONObject(gate().checkPin(pin)));
    }

    /** ПІН забыт — сессия сбрасывается как при потере авторизации. */
    @PluginMethod
    public void pinForgot(PluginCall call) {
        submit(call, () -> {
            // Handled like a lost login. The resolved value is the session state after the reset.
            gate().onUnauthorized();
            return JSObject.fromJSONObject(gate().describe());
        });
    }

    /** Задать или сменить ПІН. Если ПІН уже включён, требуется верный текущий. */
    @PluginMethod
    public void pinSet(PluginCall call) {
        String pin = call.getString("pin");
        String current = call.getString("current");
        submit(call, () -> {
            // The current PIN is required only while a PIN is enabled. Setting the first PIN needs
            // no current value.
            if (gate().pinEnabled() && !gate().verifyPin(current)) {
                throw new DeviceStore.StoreException("wrong_pin", "Невірний поточний ПІН-код.");
            }
            gate().setPin(pin);
            return JSObject.fromJSONObject(gate().describe());
        });
    }

    /** Снять ПІН; текущий ПІН передаётся для проверки. */
    @PluginMethod
    public void pinDisable(PluginCall call) {
        String current = call.getString("current");
        submit(call, () -> {
            // Checking the current PIN is left to the gate.
            gate().disablePin(current);
            return JSObject.fromJSONObject(gate().describe());
        });
    }

    /** Поставить операцию в очередь и запросить фоновую отправку. */
    @PluginMethod
    public void queue(PluginCall call) {
        JSObject operation = call.getData();
        submit(call, () -> {
            // Same insert as enqueue(), but it also asks BackgroundSync to send right away.
            boolean added = new Outbox(data()).enqueue(operation);
            // операция только что появилась: просим отправку сразу, не дожидаясь периодического запуска
            BackgroundSync.now(getContext());
            return new JSObject().put("added", added);
        });
    }

    /** Отметить операцию как завершённую в outbox. */
    @PluginMethod
    public void queueDone(PluginCall call) {
        String operationId = call.getString("operationId");
        submit(call, () -> {
            new Outbox(data()).done(operationId);
            return new JSObject().put("done", true);
        });
    }

    /**
     * JSON null becomes a Java null so it binds as SQL NULL. Other entries pass through as the
     * parsed JSON objects, such as String, Integer, Double or Boolean.
     */
    private static Object[] toArgs(JSONArray array) throws Exception {
        Object[] args = new Object[array.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = array.isNull(i) ? null : array.get(i);
        }
        return args;
    }

    /**
     * Returns null when the key is missing or on any error, so status() never fails over one meta
     * value.
     */
    private static String metaString(net.zetetic.database.sqlcipher.SQLiteDatabase db, String key) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{key})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A value stored as JSON text like "\"abc\"" is decoded to abc. Other values are
            // returned as stored. A NULL value fails startsWith and ends up as null through the
            // catch.
            String value = cursor.getString(0);
            // строковые значения в meta могут быть JSON-кодированными — раскодируем
            return value.startsWith("\"")
                ? new org.json.JSONTokener(value).nextValue().toString() : value;
        } catch (Exception e) {
            return null;
        }
    }

    private static long count(net.zetetic.database.sqlcipher.SQLiteDatabase db, String sql) {
        // Meant for count(*) statements, which always yield exactly one row. That is why
        // moveToFirst's result is not checked.
        try (Cursor cursor = db.rawQuery(sql, new String[0])) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
