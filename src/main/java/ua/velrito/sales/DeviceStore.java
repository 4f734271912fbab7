package ua.velrito.sales;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Data on the device: an encrypted SQLCipher database whose key is wrapped
 * with an Android Keystore key. An older password-wrapped key is migrated to
 * the Keystore form on the next online login.
 */
public final class DeviceStore {
    private static final String PREFS = "velrito_store";
    private static final String DB_NAME = "velrito-device.db";
    private static final int PBKDF2_ITERATIONS = 310_000;

    /** How long data stays readable after the last online login. */
    public static final long OFFLINE_WINDOW_MS = 8L * 60L * 60L * 1000L; // 8h

    private static DeviceStore instance;
    private static boolean libraryLoaded;

    private final Context context;
    private final SharedPreferences prefs;
    private SQLiteDatabase db;
    private byte[] webKey;
    // Number of background users currently holding the open database.
    private int backgroundHolders;
    private boolean openedForBackground;
    /** Last reason the local database could not be opened (null = none). */
    static volatile String lastError;

    /** Code-tagged failure the UI shows to the user. */
    public static final class StoreException extends Exception {
        public final String code;
        StoreException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private DeviceStore(Context context) {
        // The application context outlives any single screen held by the singleton.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized DeviceStore get(Context context) {
        // The native library is loaded once, before any database call.
        if (!libraryLoaded) {
            System.loadLibrary("sqlcipher");
            libraryLoaded = true;
        }
        if (instance == null) instance = new DeviceStore(context);
        return instance;
    }

    /** Is the local database open right now? */
    public synchronized boolean isOpen() { return db != null && db.isOpen(); }

    /**
     * The open local database, or a code-tagged locked error when it is not open.
     */
    public synchronized SQLiteDatabase db() throws StoreException {
        if (!isOpen()) {
            throw new StoreException("locked", "Дані на пристрої заблоковані. Увійдіть.");
        }
        return db;
    }

    /** Who owns the local data on this device. */
    public String userId() { return prefs.getString("userId", null); }

    /** When the device last had a successful ONLINE login (epoch ms). */
    public long onlineLoginAt() { return prefs.getLong("onlineLoginAt", 0); }

    public boolean exists() {
        // Either key form counts, but only together with the database file.
        return (prefs.contains("wrapK") || prefs.contains("wrap")) && dbFile().exists();
    }

    File dbFile() { return context.getDatabasePath(DB_NAME); }

    /**
     * Online login. Opens (or creates) the local database for the user.
     */
    public synchronized void unlockOnline(String password, String userId, String twoFaToken) throws Exception {
        // A login owns the database it opens, so later background releases must not close it.
        openedForBackground = false;
        String existing = userId();
        if (existing != null && !existing.equals(userId)) {
            // The other user's data stays on the device.
            throw new StoreException("other_user",
                "Планшет закріплений за іншим торговим. Дані цього торгового залишаються на пристрої.");
        }
        // Already open with a device key: only refresh the login timestamps.
        // A key still in the legacy `wrap` form goes through the migration below.
        if (isOpen() && prefs.contains("wrapK")) {
            lastError = null;
            long now = System.currentTimeMillis();
            prefs.edit().putLong("onlineLoginAt", now).putLong("lastSeenAt", now).apply();
            return;
        }
        byte[] dbKey;
        if (prefs.contains("wrapK")) {
            try {
                dbKey = unwrapDevice();
            } catch (Exception e) {
                // Only a confirmed key loss may discard the file; every other failure keeps it.
                if (!keyLost(e)) {
                    // A transient keystore failure must never destroy data:
                    // keep the data and the queue, let the person retry.
                    Log.w("VelritoStore", "keystore unavailable, data kept", e);
                    throw new StoreException("keystore_unavailable",
                        "Сховище ключів планшета тимчасово недоступне. "
                        + "Дані й черга на місці. Спробуйте увійти ще раз; "
                        + "якщо повториться — перезапустіть планшет.");
                }
                // The key is really gone: set the unreadable file aside
                // and start fresh.
                Log.w("VelritoStore", "device key lost, database set aside", e);
                setAsideDatabase("key-lost");
                dbKey = random(32);
                // commit() rather than apply(), so the new wrap is on disk before a database is
                // created under that key. A crash in between must not leave a file whose key was
                // never stored.
                prefs.edit().putString("wrapK", wrapDevice(dbKey)).commit();
            }
        } else if (prefs.contains("wrap")) {
            // Legacy password wrap: try the password, then the second
            // secret. If neither opens it, the file is set aside. The key
            // is then rewrapped with the device key.
            byte[] fileKey = null;
            try {
                fileKey = unwrap(prefs.getString("wrap", ""), password);
            } catch (AEADBadTagException ignored) {}
            // The second secret is tried only when one was supplied.
            if (fileKey == null && twoFaToken != null) {
                try {
                    fileKey = unwrap(prefs.getString("wrap", ""), twoFaToken);
                } catch (AEADBadTagException ignored) {}
            }
            // Neither secret opened the wrap: the old file is kept aside under a new name and a
            // fresh key starts an empty database.
            if (fileKey == null) {
                setAsideDatabase("old-password");
                fileKey = random(32);
            }
            // The new device wrap is committed before the legacy wrap is removed below. A crash
            // between the two commits still leaves a key that opens the file.
            prefs.edit().putString("wrapK", wrapDevice(fileKey)).putString("userId", userId).commit();
            prefs.edit().remove("wrap").remove("salt").commit();
            dbKey = fileKey;
        } else {
            // Without either wrap the existing file cannot be opened. It is refused rather than
            // replaced under a new key.
            if (dbFile().exists()) {
                throw new StoreException("orphan_db", "База без ключа: потрібне втручання підтримки.");
            }
            // Fresh device: new key and its device wrap.
            dbKey = random(32);
            prefs.edit().putString("userId", userId).putString("wrapK", wrapDevice(dbKey)).commit();
        }
        open(dbKey);
        lastError = null;
        long now = System.currentTimeMillis();
        prefs.edit().putLong("onlineLoginAt", now).putLong("lastSeenAt", now).apply();
    }

    /**
     * Opens the local database with the device key, without network.
     */
    public synchronized void openDevice() throws Exception {
        if (isOpen()) return;
        if (!prefs.contains("wrapK")) {
            throw new StoreException("no_data", "На пристрої ще немає даних. Увійдіть зі зв’язком.");
        }
        open(unwrapDevice());
        touch();
    }

    /**
     * Password login without the internet is not supported: always fails
     * with {@code online_required}.
     */
    public synchronized void unlockOffline(String password) throws Exception {
        throw new StoreException("online_required",
            "Для входу з паролем потрібен інтернет. Без мережі застосунок відкривається ПІН-кодом.");
    }

    /**
     * The 32-byte key for the in-database web vault (HKDF of the database key).
     */
    public synchronized byte[] webKey() throws StoreException {
        if (!isOpen() || webKey == null) {
            // Say why the database is not open when the reason is known.
            throw new StoreException("locked", lastError == null
                ? "Дані на пристрої заблоковані. Увійдіть."
                : "Дані на пристрої не відкрито (" + lastError
                    + "). Увійдіть ще раз; якщо повториться — повідомте підтримку.");
        }
        // lock() zeroes the stored array in place, so callers get their own copy.
        return webKey.clone();
    }

    /** Does this device hold a device-wrapped database key? */
    public synchronized boolean hasDeviceKey() { return prefs.contains("wrapK"); }

    /**
     * Background entry: opens the local database with the device key if
     * needed. Refcounted so overlapping background work does not close a
     * database earlier work still needs.
     */
    public synchronized void acquireBackground() throws Exception {
        if (!isOpen()) {
            openDevice();
            openedForBackground = true;
        }
        backgroundHolders++;
    }

    public synchronized void releaseBackground(boolean keepOpen) {
        // A release without a matching acquire never takes the count below zero.
        if (backgroundHolders > 0) backgroundHolders--;
        if (backgroundHolders > 0) return;
        // Closes only when background work opened the database. One opened by a login or a person
        // stays open.
        if (openedForBackground && !keepOpen) lock();
        openedForBackground = false;
    }

    /**
     * A person is at the device: open the local database and keep it open
     * after background work ends.
     */
    public synchronized void openForPerson() throws Exception {
        openDevice(); // idempotent; leaves an open database open
        // Hands ownership to the person: a later releaseBackground leaves the database open.
        openedForBackground = false;
    }

    public synchronized void lock() {
        openedForBackground = false;
        if (db != null) db.close();
        db = null;
        if (webKey != null) Arrays.fill(webKey, (byte) 0);
        webKey = null;
    }

    /** Records local activity. */
    public void touch() {
        long now = System.currentTimeMillis();
        // lastSeenAt only moves forward, so a clock set back never lowers it.
        if (now > prefs.getLong("lastSeenAt", 0)) {
            prefs.edit().putLong("lastSeenAt", now).apply();
        }
    }

    /**
     * Locks the local database once the last online login is older than
     * {@link #OFFLINE_WINDOW_MS} and there is no server session. Returns
     * true when it just expired.
     */
    public synchronized boolean expireIfNeeded() {
        if (!isOpen()) return false;
        // The window is 28,800,000 ms. With no recorded online login (0), the difference is always
        // larger, so only a live session keeps the database open.
        if (System.currentTimeMillis() - onlineLoginAt() <= OFFLINE_WINDOW_MS) return false;
        if (ApiProxy.get().hasSession()) return false; // real server session still alive
        lock();
        return true;
    }

    // Opens the database with the raw key (x'..' form), runs migrations and
    // derives the web vault key; the raw key is wiped afterwards.
    private void open(byte[] rawKey) throws Exception {
        // Closes any earlier handle and wipes the earlier web key before the new one is set.
        lock();
        File file = dbFile();
        // The database directory may not exist yet on first use.
        file.getParentFile().mkdirs();
        // SQLCipher treats the x'...' form as a raw key and skips its own passphrase derivation. A
        // 32-byte key gives 64 hex digits, so the string is 67 characters.
        String keyHex = "x'" + hex(rawKey) + "'";
        SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(
            file, keyHex.getBytes(StandardCharsets.US_ASCII), null, null);
        try {
            opened.enableWriteAheadLogging();
            opened.rawExecSQL("PRAGMA foreign_keys = ON");
            migrate(opened);
        } catch (Exception e) {
            opened.close();
            throw e;
        }
        db = opened;
        webKey = Keys.hkdf(rawKey, "velrito-web-vault-v1", 32);
        // The caller's array is wiped here, so callers must not reuse the key they passed in.
        Arrays.fill(rawKey, (byte) 0);
    }

    private void migrate(SQLiteDatabase opened) throws Exception {
        int version;
        // A new database reports user_version 0, so every numbered script runs.
        try (Cursor cursor = opened.rawQuery("PRAGMA user_version", new String[0])) {
            cursor.moveToFirst();
            version = cursor.getInt(0);
        }
        String[] files = context.getAssets().list("db");
        // The three-digit prefix makes name order equal number order, e.g. 002_a.sql runs before
        // 010_b.sql. Names that do not match the pattern below are skipped.
        Arrays.sort(files);
        for (String name : files) {
            if (!name.matches("\\d{3}_.*\\.sql")) continue;
            int number = Integer.parseInt(name.substring(0, 3));
            if (number <= version) continue;
            // Each script runs in its own transaction together with its user_version bump. A
            // failing script rolls back, and user_version stays at the last file that completed,
            // so the next open resumes there.
            opened.beginTransaction();
            try {
                for (String statement : statements(readAsset("db/" + name))) {
                    opened.execSQL(statement);
                }
                opened.execSQL("PRAGMA user_version = " + number);
                opened.setTransactionSuccessful();
            } finally {
                opened.endTransaction();
            }
        }
    }

    private String readAsset(String path) throws Exception {
        StringBuilder sql = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Any "--" ends the line, even inside a quoted string, so scripts must not use it
                // in literals.
                int comment = line.indexOf("--");
                if (comment >= 0) line = line.substring(0, comment);
                sql.append(line).append('\n');
            }
        }
        return sql.toString();
    }

    private static List<String> statements(String script) {
        List<String> out = new ArrayList<>();
        // Every ';' splits a statement, so scripts cannot hold semicolons inside literals or
        // trigger bodies.
        for (String part : script.split(";")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    /** Moves the current database files aside (deleted only if the rename
     *  fails): used when the key is lost or the old password wrap cannot be
     *  opened. */
    private void setAsideDatabase(String reason) {
        lock();
        File file = dbFile();
        String stamp = reason + "-" + System.currentTimeMillis();
        // With write-ahead logging on, the -wal and -shm files belong to the main file. All parts
        // get the same stamp so an aside copy stays whole.
        for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) {
            File part = new File(file.getPath() + suffix);
            if (part.exists() && !part.renameTo(new File(file.getPath() + "." + stamp + suffix))) {
                part.delete();
            }
        }
        // Keep only the two most recent aside copies.
        File parent = file.getParentFile();
        // Only main files are counted and sorted newest first. With three aside copies, the oldest
        // one and its companion files are deleted.
        File[] old = parent.listFiles((dir, n) -> n.startsWith(DB_NAME + ".") && !n.endsWith("-wal")
            && !n.endsWith("-shm") && !n.endsWith("-journal"));
        if (old != null && old.length > 2) {
            Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = 2; i < old.length; i++) {
                for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) {
                    new File(old[i].getPath() + suffix).delete();
                }
            }
        }
    }

    /**
     * True only when the device key is really lost, judged anywhere in the
     * cause chain; other (transient) errors must never destroy data.
     */
    static boolean keyLost(Throwable error) {
        // Walks the whole cause chain, so a key loss wrapped in another exception still counts.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof AEADBadTagException
                || cause instanceof UnrecoverableKeyException) {
                return true;
            }
            String name = cause.getClass().getName();
            // Matched by class name, so no reference to the keystore class is needed here.
            if ("android.security.keystore.KeyPermanentlyInvalidatedException".equals(name)) {
                return true;
            }
            // Corrupted wrap blob.
            if (cause instanceof IllegalArgumentException
                && String.valueOf(cause.getMessage()).contains("bad base-64")) {
                return true;
            }
            if (cause.getCause() == cause) break;
        }
        return false;
    }

    // --- key wrapping ---

    /** Wraps with the Keystore key. */
    private String wrapDevice(byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, Keys.kek(context));
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(key);
        byte[] blob = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
        return b64(blob);
    }

    private byte[] unwrapDevice() throws Exception {
        byte[] blob = Base64.decode(prefs.getString("wrapK", ""), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, Keys.kek(context),
            new GCMParameterSpec(128, blob, 0, 12));
        // The blob is the 12-byte IV followed by ciphertext and a 128-bit tag, as written by
        // wrapDevice; for a 32-byte key that is 12 + 32 + 16 = 60 bytes. The 12 here must match
        // the IV length wrapDevice stores.
        return cipher.doFinal(blob, 12, blob.length - 12);
    }

    // --- password wrapping (legacy blob) ---

    private String wrap(byte[] key, String password) throws Exception {
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, kek(password), new GCMParameterSpec(128, iv));
        byte[] ciphertext = cipher.doFinal(key);
        byte[] blob = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
        return b64(blob);
    }

    private byte[] unwrap(String wrapped, String password) throws Exception {
        byte[] blob = Base64.decode(wrapped, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, kek(password), new GCMParameterSpec(128, blob, 0, 12));
        return cipher.doFinal(blob, 12, blob.length - 12);
    }

    private SecretKeySpec kek(String password) throws Exception {
        byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP);
        PBEKeySpec spec = new PBEKeySpec(
            password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(derived, "AES");
    }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        return value;
    }

    private static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        // Each byte becomes two lowercase digits, e.g. (byte) -1 gives "ff".
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }
}
