/*
 * Drives sign-in and session state through the VelritoApi and VelritoStore plugin calls. Login
 * opens the device store, and a logout or a server 401 closes it. The tests also cover lock,
 * unlock and rekey; the numeric PIN gate with its five tries; stop, start and restart; back
 * handling; and the background-state and app-settings calls. Session state is read from the
 * session call, whose state takes values such as open, pin and login, and from the events the host
 * records. host.restart shows what a fresh start keeps and what it recomputes.
 */
package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.velrito.sales.Calls.code;
import static ua.velrito.sales.Calls.login;
import static ua.velrito.sales.Calls.ok;
import static ua.velrito.sales.Calls.request;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.velrito.sales.host.Host;

/** Sign-in and the session: lifecycle, back, background state, the device store, the PIN gate and the web key. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void loginOpensTheDeviceStoreAndKeepsTheCookieNatively() throws Exception {
        Host host = Host.launch();
        assertFalse(ok(host, "VelritoApi", "session").getBoolean("hasSession"));
        // The login reply carries the device store's state, and the last event sent to the page
        // reports state open.
        JSONObject reply = login(host);
        assertEquals(200, reply.getInt("status"));
        assertTrue(reply.getJSONObject("device").getBoolean("open"));
        assertEquals("open", host.events.get(host.events.size() - 1).getJSONObject("data").getString("state"));
        assertEquals("open", ok(host, "VelritoStore", "session").getString("state"));
        assertTrue(ok(host, "VelritoApi", "session").getBoolean("hasSession"));
        JSONObject me = request(host, "GET", "/api/me", null);
        assertEquals(200, me.getInt("status"));
        assertEquals("u1", new JSONObject(me.getString("body")).getJSONObject("user").getString("id"));

        // Logging out through the proxy clears the native cookie and closes the device store, so
        // the state returns to login.
        request(host, "POST", "/api/logout", null);
        assertFalse(ok(host, "VelritoApi", "session").getBoolean("hasSession"));
        assertEquals("login", ok(host, "VelritoStore", "session").getString("state"));
        assertFalse(DeviceStore.get(host.app).isOpen());
    }

    @Test
    public void wrongPasswordOpensNothingAndAServer401EndsTheSession() throws Exception {
        Host host = Host.launch();
        JSONObject wrong = login(host, "olena", "nope");
        assertEquals(401, wrong.getInt("status"));
        // A rejected login has no device section and leaves no store file behind.
        assertFalse(wrong.has("device"));
        assertFalse(DeviceStore.get(host.app).exists());

        login(host);
        // After the server reset, the old cookie is answered 401, which ends the session and sets
        // the state back to login.
        Host.server.reset();
        assertEquals(401, request(host, "GET", "/api/me", null).getInt("status"));
        assertFalse(ok(host, "VelritoApi", "session").getBoolean("hasSession"));
        assertEquals("login", ok(host, "VelritoStore", "session").getString("state"));

        Calls.serverDown(() -> {
            // With no server, the request call rejects with code offline instead of returning a
            // status.
            assertEquals("offline", code(host, "VelritoApi", "request", "method", "GET", "path", "/api/me"));
        });
    }

    @Test
    public void storeStatusLockUnlockAndRekey() throws Exception {
        Host host = Host.launch();
        JSONObject before = ok(host, "VelritoStore", "status");
        assertFalse(before.getBoolean("exists"));
        // status omits outboxPending until a store is open.
        assertFalse(before.has("outboxPending"));
        login(host);
        JSONObject open = ok(host, "VelritoStore", "status");
        assertTrue(open.getBoolean("open"));
        assertEquals("u1", open.getString("userId"));
        assertEquals(0, open.getInt("outboxPending"));
        assertTrue(open.getBoolean("metered"));

        ok(host, "VelritoStore", "lock");
        assertFalse(ok(host, "VelritoStore", "status").getBoolean("open"));
        assertEquals("locked", code(host, "VelritoStore", "query", "sql", "SELECT 1"));
        // An empty password is an error, and the right password gets online_required, so unlock
        // does not reopen the store here; rekey with the same password does.
        assertEquals("error", code(host, "VelritoStore", "unlock", "password", ""));
        assertEquals("online_required", code(host, "VelritoStore", "unlock", "password", "kava-2026"));

        assertTrue(ok(host, "VelritoStore", "rekey", "password", "kava-2026").getBoolean("open"));
        assertTrue(DeviceStore.get(host.app).isOpen());
    }

    @Test
    public void pinGateSetsChecksAndLandsOnLoginAfterFiveFailures() throws Exception {
        Host host = Host.launch();
        // Setting a PIN needs an open store; before login the call is rejected as locked.
        assertEquals("locked", code(host, "VelritoStore", "pinSet", "pin", "1234"));
        login(host);
        assertEquals("pin_format", code(host, "VelritoStore", "pinSet", "pin", "12a4"));
        assertTrue(ok(host, "VelritoStore", "pinSet", "pin", "1234").getBoolean("pinEnabled"));
        // Once a PIN exists, changing it needs the current one; without current, the call gives
        // wrong_pin.
        assertEquals("wrong_pin", code(host, "VelritoStore", "pinSet", "pin", "5678"));
        ok(host, "VelritoStore", "pinSet", "pin", "5678", "current", "1234");
        String key = ok(host, "VelritoStore", "webKey").getString("key");
        // Base64 flag 0 is the default alphabet; the web key decodes to 32 bytes.
        assertEquals(32, android.util.Base64.decode(key, 0).length);

        // After a restart the gate is pin, and the web key is withheld until a correct pinCheck.
        // The first wrong PIN reports 4 tries left.
        host.restart();
        assertEquals("pin", ok(host, "VelritoStore", "session").getString("state"));
        assertEquals("locked", code(host, "VelritoStore", "webKey"));
        JSONObject wrong = ok(host, "VelritoStore", "pinCheck", "pin", "0000");
        assertEquals("wrong", wrong.getString("result"));
        assertEquals(4, wrong.getInt("left"));
        assertEquals("ok", ok(host, "VelritoStore", "pinCheck", "pin", "5678").getString("result"));
        // The key given after the PIN check equals the one from before the restart.
        assertEquals(key, ok(host, "VelritoStore", "webKey").getString("key"));

        assertEquals("wrong_pin", code(host, "VelritoStore", "pinDisable", "current", "1234"));
        assertFalse(ok(host, "VelritoStore", "pinDisable", "current", "5678").getBoolean("pinEnabled"));
        ok(host, "VelritoStore", "pinSet", "pin", "1111");
        host.restart();
        // Four wrong tries keep the pin gate, and the fifth returns login; the next restart also
        // opens at login.
        for (int i = 0; i < 4; i++) ok(host, "VelritoStore", "pinCheck", "pin", "9999");
        assertEquals("login", ok(host, "VelritoStore", "pinCheck", "pin", "9999").getString("result"));
        host.restart();
        assertEquals("login", ok(host, "VelritoStore", "session").getString("state"));
    }

    @Test
    public void pinForgotEndsTheSession() throws Exception {
        Host host = Host.launch();
        login(host);
        // Clearing the events makes index 0 the event that pinForgot sends.
        host.events.clear();
        assertEquals("login", ok(host, "VelritoStore", "pinForgot").getString("state"));
        assertEquals("login", host.events.get(0).getJSONObject("data").getString("state"));
    }

    @Test
    public void lifecycleKeepsTheGateAcrossStopAndRecomputesItOnRestart() throws Exception {
        Host host = Host.launch();
        login(host);
        // Stopping and starting flip BackgroundSync.foreground and keep the open state. A restart
        // recomputes the gate, and with no PIN set it lands on login.
        host.stop();
        assertFalse(BackgroundSync.foreground);
        host.start();
        assertTrue(BackgroundSync.foreground);
        assertEquals("open", ok(host, "VelritoStore", "session").getString("state"));
        host.restart();
        assertEquals("login", ok(host, "VelritoStore", "session").getString("state"));
    }

    @Test
    public void backAsksThePageFirst() throws Exception {
        Host host = Host.launch();
        // The page's reply decides the result: with 1, back returns false, and with 0 it returns
        // true, so the page is asked first.
        assertFalse(host.back("1"));
        assertTrue(host.back("0"));
    }

    @Test
    public void backgroundStateAndAppSettings() throws Exception {
        Host host = Host.launch();
        JSONObject state = ok(host, "VelritoApi", "backgroundState");
        assertTrue(state.getBoolean("optimized"));
        assertFalse(state.getBoolean("restricted"));
        ok(host, "VelritoApi", "openAppSettings");
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ua.velrito.sales", settings.getDataString());
        // The settings intent names this package as its data and must carry
        // FLAG_ACTIVITY_NEW_TASK, checked here as a bit.
        assertNotEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
