/*
 * Keeps the app's gate state (login, pin or open) in one lazily built instance and stores the
 * session data in the private "velrito_session" preferences: login flag, user, lease end,
 * last-seen mark, background time, PIN salt, PIN MAC and the failure count. The constructor runs
 * coldStart, and the lifecycle callbacks and PIN methods then move the state, with most
 * transitions sending a describe() snapshot to the listener. The PIN is never stored; only an
 * HMAC-SHA256 of salt then PIN, keyed by Keys.pinMac, is kept and compared byte-wise. Every public
 * method synchronizes on the single instance, so transitions and preference edits do not
 * interleave.
 */
package ua.velrito.sales;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;

import javax.crypto.Mac;

import org.json.JSONObject;

/**
 * Ворота открытия оболочки.
 *
 * Автомат состояний:
 *   login → (успешный вход) → open
 *   pin   → (верный пин) → open
 *   open  → (фон > 30 мин при включённом пине) → pin
 *   pin   → (пять неверных пинов подряд) → login
 *   * → (истёк офлайн-лиз, 401) → login
 *
 * Стартовое состояние: пин включён, лиз валиден и лимит ошибок не
 * исчерпан — 'pin', иначе 'login'.
 */
public final class SessionGate {

    public static final String LOGIN = "login", PIN = "pin", OPEN = "open";
    /**
     * Thirty minutes, which is 1,800,000 ms; onForeground locks only when the measured background
     * time is strictly greater than this.
     */
    public static final long BACKGROUND_LOCK_MS = 30L * 60 * 1000;
    /**
     * Counts consecutive wrong PINs; the fifth wrong PIN in checkPin ends the session, and
     * describe reports 5 minus pinFails as the attempts left.
     */
    public static final int MAX_PIN_FAILS = 5;
    // Защита офлайн-лиза от правки часов: откат назад больше чем на
    // 5 минут от последней отметки — лиз не валиден.
    private static final long CLOCK_SLACK_MS = 5L * 60 * 1000;

    /**
     * Created on the first get call and kept for the life of the process, always built on the
     * application context.
     */
    private static SessionGate instance;

    public interface Listener {
        void changed(JSONObject state);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private Listener listener;
    /**
     * Held only in memory; coldStart recomputes it at construction and again in onClosed.
     */
    private String state = LOGIN;

    private SessionGate(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("velrito_session", Context.MODE_PRIVATE);
        coldStart();
    }

    public static synchronized SessionGate get(Context context) {
        if (instance == null) instance = new SessionGate(context);
        return instance;
    }

    public synchronized void setListener(Listener value) { listener = value; }

    public synchronized String state() { return state; }

    public synchronized boolean isOpen() { return OPEN.equals(state); }

    public synchronized boolean pinEnabled() { return prefs.contains("pinMac"); }

    private long leaseUntil() {
        return prefs.getLong("leaseUntil", 0L);
    }

    /**
     * The lease needs loggedIn, a current time before leaseUntil and a clock that is not more than
     * 5 minutes behind lastSeenAt. For example, with lastSeenAt at 10:00, a time of 9:54 gives
     * 9:59 < 10:00, so the lease is rejected, while 9:56 passes this check.
     */
    private boolean leaseValid() {
        long now = System.currentTimeMillis();
        long lastSeen = prefs.getLong("lastSeenAt", 0L);
        if (now + CLOCK_SLACK_MS < lastSeen) return false;       // часы откатили
        return prefs.getBoolean("loggedIn", false) && now < leaseUntil();
    }

    /**
     * lastSeenAt only moves forward, so setting the clock back cannot pull the mark down with it.
     */
    private void seen() {
        long now = System.currentTimeMillis();
        if (now > prefs.getLong("lastSeenAt", 0L))
            prefs.edit().putLong("lastSeenAt", now).apply();
    }

    /**
     * A failed check calls end(), which clears loggedIn, so a later PIN cannot reopen a lapsed
     * session. No listener is notified here; callers do that.
     */
    private void coldStart() {
        if (pinEnabled() && leaseValid() && prefs.getInt("pinFails", 0) < MAX_PIN_FAILS)
            state = PIN;
        else
            end();
    }

    /** Успешный вход; без срока офлайн-лиза берётся 8 часов. */
    public synchronized void onLogin(String userId, String username, long offlineUntil) {
        // commit writes synchronously, so the new lease and the reset failure count are stored
        // before the state turns open and the listener is told.
        prefs.edit()
            .putBoolean("loggedIn", true)
            .putString("userId", userId)
            .putString("username", username)
            .putLong("leaseUntil", offlineUntil > 0 ? offlineUntil
                : System.currentTimeMillis() + 8L * 3600 * 1000)
            .putInt("pinFails", 0)
            .remove("backgroundAt")
            .putLong("lastSeenAt", System.currentTimeMillis())
            .commit();
        set(OPEN);
    }

    public synchronized void onBackground() {
        if (OPEN.equals(state))
            prefs.edit().putLong("backgroundAt", System.currentTimeMillis()).apply();
    }

    public synchronized void onForeground() {
        if (!OPEN.equals(state)) return;
        // A missing backgroundAt defaults to the current time, so the elapsed time is about zero
        // and no PIN lock follows.
        long background = System.currentTimeMillis()
            - prefs.getLong("backgroundAt", System.currentTimeMillis());
        prefs.edit().remove("backgroundAt").apply();
        // The lease is checked before the PIN lock. end() does not notify, so the change is
        // reported explicitly.
        if (!leaseValid()) {
            end();
            notifyChanged();
            return;
        }
        seen();
        if (pinEnabled() && background > BACKGROUND_LOCK_MS)
            set(PIN);
    }

    /** Пересчитывает состояние как при холодном старте. */
    public synchronized void onClosed() {
        // The earlier state is compared so the listener hears only about a real change.
        String before = state;
        coldStart();
        if (!before.equals(state)) notifyChanged();
    }

    /** Ответ 401: завершаем сессию, если она ещё не завершена. */
    public synchronized void onUnauthorized() {
        // The session ends when the state is not login or the preferences still say loggedIn. When
        // both already show logged out, the method returns without notifying, so repeated 401
        // responses notify once.
        if (!LOGIN.equals(state) || prefs.getBoolean("loggedIn", false))
            end();
        else
            return;
        notifyChanged();
    }

    private void end() {
        state = LOGIN;
        prefs.edit().putBoolean("loggedIn", false).remove("backgroundAt").apply();
    }

    /** Попытка пина. */
    public synchronized JSONObject checkPin(String pin) throws Exception {
        JSONObject result = new JSONObject();
        // Outside the pin state nothing is counted: open answers "ok", and login answers "login".
        if (!PIN.equals(state)) {
            result.put("result", OPEN.equals(state) ? "ok" : LOGIN);
            return result;
        }
        if (!leaseValid()) {
            end(); notifyChanged();
            result.put("result", LOGIN);
            return result;
        }
        String mac = mac(pin, prefs.getString("pinSalt", ""));
        if (same(mac, prefs.getString("pinMac", "-"))) {
            // On a match, DeviceStore.openForPerson is called, the failure count resets and
            // lastSeenAt moves before the state opens.
            DeviceStore.get(context).openForPerson();
            prefs.edit().putInt("pinFails", 0).apply();
            seen();
            set(OPEN);
            result.put("result", "ok");
            return result;
        }
        // left holds the failure count after this attempt, not the remainder. A stored 3 becomes 4
        // and the reply says 1 left, while a stored 4 becomes 5 and forces login.
        int left = prefs.getInt("pinFails", 0) + 1;
        prefs.edit().putInt("pinFails", left).commit();
        if (left >= MAX_PIN_FAILS) {
            end(); notifyChanged();
            result.put("result", LOGIN);
        } else {
            result.put("result", "wrong").put("left", MAX_PIN_FAILS - left);
        }
        return result;
    }

    public synchronized void setPin(String pin) throws Exception {
        if (!OPEN.equals(state))
            throw new DeviceStore.StoreException("locked", "Спершу увійдіть.");
        if (pin == null || !pin.matches("\\d{4}"))
            throw new DeviceStore.StoreException("pin_format", "ПІН-код — 4 цифри.");
        // A fresh 16-byte random salt is drawn on each setPin, so the same PIN stores a different
        // MAC each time.
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        prefs.edit()
            .putString("pinSalt", salt)
            .putString("pinMac", mac(pin, salt))
            .putInt("pinFails", 0)
            .commit();
        notifyChanged();
    }

    public synchronized void disablePin(String pin) throws Exception {
        if (!OPEN.equals(state))
            throw new DeviceStore.StoreException("locked", "Спершу увійдіть.");
        // With no PIN set, disabling succeeds without any check. String.valueOf turns a null pin
        // into the text "null" before hashing.
        if (pinEnabled()) {
            String mac = mac(String.valueOf(pin), prefs.getString("pinSalt", ""));
            if (!same(mac, prefs.getString("pinMac", "-")))
                throw new DeviceStore.StoreException("wrong_pin", "Невірний ПІН-код.");
        }
        prefs.edit().remove("pinSalt").remove("pinMac").remove("pinFails").commit();
        notifyChanged();
    }

    /** Проверка пина вне автомата: состояние и счётчик ошибок не меняются. */
    public synchronized boolean verifyPin(String pin) throws Exception {
        // This check neither updates pinFails nor moves the state.
        if (!pinEnabled()) return false;
        String mac = mac(String.valueOf(pin), prefs.getString("pinSalt", ""));
        return same(mac, prefs.getString("pinMac", "-"));
    }

    /** Снимок состояния для слушателя. */
    public synchronized JSONObject describe() {
        JSONObject result = new JSONObject();
        try {
            result.put("state", state);
            String userId = prefs.getString("userId", null);
            String username = prefs.getString("username", null);
            result.put("userId", userId == null ? JSONObject.NULL : userId);
            result.put("username", username == null ? JSONObject.NULL : username);
            long offlineUntil = leaseUntil();
            result.put("offlineUntil", offlineUntil == 0L ? JSONObject.NULL
                : Instant.ofEpochMilli(offlineUntil).toString());
            result.put("pinEnabled", pinEnabled());
            result.put("pinFailsLeft", MAX_PIN_FAILS - prefs.getInt("pinFails", 0));
            // Any exception while filling the snapshot is swallowed, so the listener may get a
            // partial object.
            result.put("hasData", DeviceStore.get(context).exists());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Setting the current value is a no-op, so the listener is not called twice for one state.
     */
    private void set(String value) {
        if (value.equals(state)) return;
        state = value;
        notifyChanged();
    }

    private void notifyChanged() {
        if (listener != null) listener.changed(describe());
    }

    private String mac(String pin, String saltBase64) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key comes from Keys.pinMac. The decoded salt goes in first and the PIN's UTF-8 bytes
        // last, and the result is Base64 without line wraps.
        mac.init(Keys.pinMac(context));
        mac.update(Base64.decode(saltBase64, Base64.NO_WRAP));
        return Base64.encodeToString(mac.doFinal(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    static boolean same(String left, String right) {
        byte[] a = left.getBytes(StandardCharsets.UTF_8);
        byte[] b = right.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the bytes without stopping early at the first difference.
        return MessageDigest.isEqual(a, b);
    }
}
