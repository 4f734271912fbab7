/*
 * Keeps an offline copy of product photos and per-client purchase history on the device, one run
 * at a time across the whole process. run() takes a static lock, then calls photos() and history()
 * in that order, and records the run's error counts in the meta table. photos() reads the wanted
 * asset ids from synced product rows, clears stale files and downloads the missing ones on four
 * worker threads through retry() and download(). history() fetches each client that has no saved
 * history, or a stale one, one after another into client_history. Both phases share the
 * consecutive-drop counter, so five connection drops in a row stop the rest of the prefetch.
 */
package ua.velrito.sales;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Prefetches data for offline work.
 *
 * 1. Product photos referenced by the products table. Files land in
 *    files/media/{assetId}: an existing file is never re-downloaded and a
 *    downloaded one is verified against its own name (SHA-256).
 *    Files no longer referenced by any product are deleted.
 * 2. Purchase history per client, stored in client_history.
 */
public final class DevicePrefetch {
  /**
   * Only 64 lowercase hex characters, the same form download() builds from the SHA-256 digest, so
   * an id can be compared to the hash and used directly as a file name.
   */
  private static final java.util.regex.Pattern ASSET = java.util.regex.Pattern.compile("^[a-f0-9]{64}$");
  /**
   * 10 MiB, that is 10485760 bytes; download() fails with too_large once the streamed total goes
   * past this.
   */
  private static final long MAX_IMAGE = 10L * 1024 * 1024;
  // Re-pull a customer's history that is already on the device if it's older
  // than this. Hash-checked photos are never re-pulled.
  public static final long HISTORY_REFRESH_MS = 7L * 24 * 60 * 60 * 1000;

  // Consecutive connection drops after which the rest of the prefetch is
  // skipped. Resets on any success.
  private static final int OFFLINE_AFTER = 5;

  private final Context context;
  private final SQLiteDatabase db;
  /**
   * Shared by the photo workers and the history loop, hence atomic; dropped() counts only
   * IOExceptions, and succeeded() resets it.
   */
  private final java.util.concurrent.atomic.AtomicInteger dropsInRow = new java.util.concurrent.atomic.AtomicInteger();
  /**
   * Once set it stays true for the life of this instance; queued photo tasks and the history loop
   * read it between items.
   */
  private volatile boolean offline;

  public DevicePrefetch(Context context, SQLiteDatabase db) {
    this.context = context;
    this.db = db;
  }

  private void succeeded() { dropsInRow.set(0); }

  private void dropped(Exception e) {
    // Only an IOException is counted. An HTTP status error or a hash mismatch leaves the count as
    // it is, without resetting it.
    if (e instanceof IOException && dropsInRow.incrementAndGet() >= OFFLINE_AFTER) offline = true;
  }

  /** Само-retry на короткий обрив: 2 спроби з 2-с і 6-с паузою. Все інше — одразу. */
  private static final long[] RETRY_PAUSES_MS = { 2000, 6000 };

  /** Збій, який має сенс повторити (5xx / 408 / 429, пошкоджений файл). */
  private static final class Transient extends Exception {
    Transient(String m) { super(m); }
  }

  private interface Attempt<T> { T run() throws Exception; }

  /**
   * Runs body at most three times. After a Transient or IOException it sleeps 2 s, then 6 s, and
   * the third failure is rethrown. Any other exception, such as an IllegalStateException for a
   * 404, is thrown on the first try.
   */
  private static <T> T retry(Attempt<T> body) throws Exception {
    int attempt = 0;
    while (true) {
      try {
        return body.run();
      } catch (Transient | IOException e) {
        if (attempt >= RETRY_PAUSES_MS.length) throw e;
        Thread.sleep(RETRY_PAUSES_MS[attempt]);
        attempt++;
      }
    }
  }

  /** Короткий опис причини збою. */
  static String reason(Exception e) {
    if (e instanceof java.net.SocketTimeoutException) return "сервер не відповів вчасно";
    if (e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException) return "немає зв’язку";
    if (e instanceof IOException) return "обрив зв’язку";
    // String.valueOf turns a null message into "null". An "http_503" message becomes the
    // server-response text followed by 503.
    String m = String.valueOf(e.getMessage());
    if (m.startsWith("http_")) return "відповідь сервера " + m.substring(5);
    if (m.equals("too_large")) return "фото більше 10 МБ";
    if (m.equals("hash_mismatch")) return "файл пошкоджено під час передачі";
    return m;
  }

  /** Рахує збій у errors за причиною. */
  private static void count(Result r, String what, Exception e) {
    // The key joins the phase label with the reason, so three photo timeouts give a single entry
    // with the count 3.
    r.errors.merge(what + ": " + reason(e), 1, Integer::sum);
  }

  /**
   * Filled in by run() and its phases and returned to the caller. Photo totals are written only
   * after every worker has finished.
   */
  public static final class Result {
    public boolean busy;                 // another prefetch run is in progress
    public int photosWanted, photosDownloaded, photosFailed, photosRemoved;
    public long photoBytes;
    public int historyClients, historyDownloaded, historyFailed;
    public long historyBytes, ms;
    /** Причина → кількість. */
    public final Map<String, Integer> errors = new java.util.concurrent.ConcurrentHashMap<>();
  }

  public interface Progress { void report(String phase, int done, int total); }

  public static File mediaDir(Context context) {
    File dir = new File(context.getFilesDir(), "media");
    if (!dir.isDirectory()) dir.mkdirs();
    return dir;
  }

  /** The cached photo for a valid asset id, or null if it isn't on disk. */
  public static File mediaFile(Context context, String assetId) {
    if (assetId == null || !ASSET.matcher(assetId).matches()) return null;
    File f = new File(mediaDir(context), assetId);
    return f.isFile() ? f : null;
  }

  public static String sniffMime(byte[] b) {
    // Compares the leading bytes against fixed signatures, each only after checking that the array
    // is long enough, and falls back to the generic binary type.
    if (b.length >= 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8 && (b[2] & 255) == 0xFF) return "image/jpeg";
    if (b.length >= 8 && (b[0] & 255) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47) return "image/png";
    if (b.length >= 12 && b[0] == 0x52 && b[1] == 0x49 && b[2] == 0x46 && b[3] == 0x46
      && b[8] == 0x57 && b[9] == 0x45 && b[10] == 0x42 && b[11] == 0x50) return "image/webp";
    return "application/octet-stream";
  }

  /**
   * Static, so it blocks runs from every instance. tryLock never waits: a second caller gets a
   * Result with busy set and all counts at zero.
   */
  private static final java.util.concurrent.locks.ReentrantLock RUNNING = new java.util.concurrent.locks.ReentrantLock();

  public Result run(boolean doPhotos, boolean doHistory, boolean refreshStale, Progress progress) throws Exception {
    Result result = new Result();
    if (!RUNNING.tryLock()) { result.busy = true; return result; }
    try {
      long t0 = System.currentTimeMillis();
      if (doPhotos) photos(result, progress);
      if (doHistory) history(result, refreshStale, progress);
      result.ms = System.currentTimeMillis() - t0;
      // Зберегти підсумок збоїв прогону в meta.
      try {
        JSONObject err = new JSONObject();
        for (Map.Entry<String, Integer> e : result.errors.entrySet()) err.put(e.getKey(), e.getValue());
        db.execSQL("INSERT OR REPLACE INTO meta(key, value) VALUES('prefetch.errors', ?)", new Object[] { err.toString() });
      } catch (Exception ignored) {}
      return result;
    } finally {
      RUNNING.unlock();
    }
  }

  private void photos(Result result, Progress progress) throws Exception {
    java.util.Set<String> wanted = new java.util.HashSet<>();
    try (Cursor c = db.rawQuery(
      "SELECT DISTINCT json_extract(data, '$.photo.assetId') FROM sync_rows " +
      "WHERE s = 'products' AND json_extract(data, '$.photo.assetId') IS NOT NULL")) {
      while (c.moveToNext()) {
        String id = c.getString(0);
        // Ids that don't match ASSET are dropped here, so they are never downloaded and never kept
        // on disk.
        if (id != null && ASSET.matcher(id).matches()) wanted.add(id);
      }
    }
    result.photosWanted = wanted.size();

    // Clean up first: partial downloads and anything no longer referenced.
    File dir = mediaDir(context);
    File[] files = dir.listFiles();
    java.util.Set<String> present = new java.util.HashSet<>();
    if (files != null) {
      for (File f : files) {
        String name = f.getName();
        // A leftover .part file or a file that no product uses any longer is deleted.
        // photosRemoved counts only deletes that succeed. Files that are kept are not hashed
        // again.
        if (name.endsWith(".part") || !wanted.contains(name)) {
          if (f.delete()) result.photosRemoved++;
        } else {
          present.add(name);
        }
      }
    }

    java.util.List<String> missing = new java.util.ArrayList<>();
    for (String id : wanted) if (!present.contains(id)) missing.add(id);
    if (missing.isEmpty()) return;

    // Four download threads. Each task catches its own exceptions, so one failed photo never stops
    // the others.
    java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4,
      r -> new Thread(r, "velrito-media"));
    java.util.concurrent.atomic.AtomicLong done = new java.util.concurrent.atomic.AtomicLong();
    java.util.concurrent.atomic.AtomicLong bytes = new java.util.concurrent.atomic.AtomicLong();
    java.util.concurrent.atomic.AtomicLong failed = new java.util.concurrent.atomic.AtomicLong();
    try {
      java.util.List<java.util.concurrent.Future<?>> tasks = new java.util.ArrayList<>();
      for (String assetId : missing) {
        tasks.add(pool.submit(() -> {
          // After going offline, tasks still queued count as failed without making a request, and
          // as done, so the final progress report is still sent.
          if (offline) failed.incrementAndGet();
          else try {
            // Returns the byte count of the verified file, which is added to photoBytes only on
            // success.
            long b = retry(() -> download(dir, assetId));
            bytes.addAndGet(b);
            succeeded();
          } catch (Exception e) {
            failed.incrementAndGet();
            count(result, "фото", e);
            dropped(e);
          }
          long n = done.incrementAndGet();
          // Reports every 25th completion and the last one. With 60 missing photos the reports
          // come at 25, 50 and 60, sent from the worker threads.
          if (progress != null && (n % 25 == 0 || n == missing.size())) {
            progress.report("photos", (int) n, missing.size());
          }
        }));
      }
      // Waits for every task before the totals are read. shutdownNow in the finally block
      // interrupts the workers if this wait throws.
      for (java.util.concurrent.Future<?> t : tasks) t.get();
    } finally {
      pool.shutdownNow();
    }
    result.photosFailed = (int) failed.get();
    // Every missing id ends up either counted in failed or downloaded, so the difference gives the
    // number of downloads.
    result.photosDownloaded = missing.size() - result.photosFailed;
    result.photoBytes = bytes.get();
  }

  private long download(File dir, String assetId) throws Exception {
    Map<String, String> h = new HashMap<>();
    h.put("Accept", "image/*");
    ApiProxy.Response response = ApiProxy.get().request("GET", "/api/media/" + assetId, h, null);
    // The file is written under a .part name and renamed only after the hash matches, so a file
    // with the bare id always holds verified content.
    File tmp = new File(dir, assetId + ".part");
    try {
      try (java.io.InputStream in = response.body) {
        // Транзитні статуси (5xx/408/429) — retry повторить запит; решта — ні.
        if (response.status >= 500 || response.status == 408 || response.status == 429) throw new Transient("http_" + response.status);
        if (response.status != 200 || in == null) throw new IllegalStateException("http_" + response.status);
        // Verify SHA-256 while streaming; the name is the content id.
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (FileOutputStream out = new FileOutputStream(tmp)) {
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) {
            total += n;
            // The check comes before the write, so at most MAX_IMAGE bytes ever reach the .part
            // file.
            if (total > MAX_IMAGE) throw new IllegalStateException("too_large");
            sha.update(buf, 0, n);
            out.write(buf, 0, n);
          }
        }
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving the 64-character
        // form that ASSET matches.
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        // A mismatch is Transient, so a file that arrived damaged is downloaded again up to twice.
        if (!hex.toString().equals(assetId)) throw new Transient("hash_mismatch");
        if (!tmp.renameTo(new File(dir, assetId))) throw new IllegalStateException("rename");
        return total;
      }
    } finally {
      response.connection.disconnect();
      // After a successful rename the .part file no longer exists. After any failure its partial
      // content is deleted here.
      if (tmp.exists()) tmp.delete();
    }
  }

  private void history(Result result, boolean refreshStale, Progress progress) throws Exception {
    java.util.List<String> missing = new java.util.ArrayList<>();
    // A client with no saved history is always fetched; with refreshStale, a
    // saved copy older than HISTORY_REFRESH_MS is fetched again.
    long cutoff = System.currentTimeMillis() - HISTORY_REFRESH_MS;
    try (Cursor c = db.rawQuery(
      "SELECT s.row_id, h.saved_at FROM sync_rows s " +
      "LEFT JOIN client_history h ON h.customer_id = s.row_id " +
      "WHERE s.s = 'customers' AND s.row_id IS NOT NULL")) {
      while (c.moveToNext()) {
        // Counts every customer row, whether or not it gets fetched.
        result.historyClients++;
        String id = c.getString(0);
        String savedAt = c.isNull(1) ? null : c.getString(1);
        boolean need = (savedAt == null);
        if (!need && refreshStale) {
          // With refreshStale, a copy saved 8 days ago comes before the 7-day cutoff and is
          // fetched again. Without refreshStale, only clients with no saved row are fetched.
          try { need = java.time.Instant.parse(savedAt).toEpochMilli() < cutoff; }
          catch (Exception parseError) { need = true; } // unreadable date → re-fetch
        }
        if (need) missing.add(id);
      }
    }

    int processed = 0;
    for (String customerId : missing) {
      // Once offline, every client not yet processed, including this one, counts as failed and no
      // more requests are sent.
      if (offline) { result.historyFailed += missing.size() - processed; break; }
      try {
        // Само-retry на короткий обрив (2 і 6 с).
        String json = retry(() -> {
          Map<String, String> h = new HashMap<>();
          h.put("Accept", "application/json");
          ApiProxy.Response response = ApiProxy.get().request("GET",
            "/api/customers/" + java.net.URLEncoder.encode(customerId, "UTF-8") + "/history",
            h, null);
          // The body is read before the status is checked, and it is used only when the status is
          // 200.
          String body = response.readText();
          if (response.status >= 500 || response.status == 408 || response.status == 429) throw new Transient("http_" + response.status);
          if (response.status != 200) throw new IllegalStateException("http_" + response.status);
          return body;
        });
        // snapshotId is null when the response has none. saved_at is written with
        // Instant.toString, which Instant.parse reads back on the next run.
        String snapshotId = new JSONObject(json).optString("snapshotId", null);
        db.execSQL("INSERT OR REPLACE INTO client_history(customer_id, snapshot_id, saved_at, data) VALUES(?,?,?,?)",
          new Object[] { customerId, snapshotId, java.time.Instant.now().toString(), json });
        result.historyDownloaded++;
        // Adds the length of the JSON string.
        result.historyBytes += json.length();
        succeeded();
      } catch (Exception e) {
        result.historyFailed++;
        count(result, "історія", e);
        dropped(e);
        // Немає авторизації (401): решта запитів теж не пройде — стоп.
        if (String.valueOf(e.getMessage()).equals("http_401")) break;
      }
      processed++;
      // Reports every 10th client and the last one.
      if (progress != null && (processed % 10 == 0 || processed == missing.size())) {
        progress.report("history", processed, missing.size());
      }
    }
  }

  /**
   * Reads what is already on the device without changing it. Without a database, only the photo
   * file count and size are returned.
   */
  public static JSONObject stats(Context context, SQLiteDatabase db) throws Exception {
    JSONObject out = new JSONObject();
    File dir = mediaDir(context);
    File[] files = dir.listFiles();
    int photos = 0; long photoBytes = 0;
    if (files != null) {
      for (File f : files) {
        // Counts every file that doesn't end in .part, whether or not a product still uses it.
        if (!f.getName().endsWith(".part")) { photos++; photoBytes += f.length(); }
      }
    }
    out.put("photos", photos);
    out.put("photoBytes", photoBytes);
    if (db != null) {
      try (Cursor c = db.rawQuery(
        "SELECT count(DISTINCT json_extract(data, '$.photo.assetId')) FROM sync_rows " +
        "WHERE s = 'products' AND json_extract(data, '$.photo.assetId') IS NOT NULL")) {
        if (c.moveToFirst()) out.put("photosWanted", c.getLong(0));
      }
      try (Cursor c = db.rawQuery("SELECT count(*) FROM sync_rows WHERE s = 'customers'")) {
        if (c.moveToFirst()) out.put("clients", c.getLong(0));
      }
      try (Cursor c = db.rawQuery("SELECT count(*), coalesce(sum(length(data)),0), min(saved_at) FROM client_history")) {
        if (c.moveToFirst()) {
          out.put("historyClients", c.getLong(0));
          out.put("historyBytes", c.getLong(1));
          // min(saved_at) over the stored strings, or JSON null when client_history is empty.
          out.put("historyOldest", c.isNull(2) ? JSONObject.NULL : c.getString(2));
        }
      }
    }
    return out;
  }
}
