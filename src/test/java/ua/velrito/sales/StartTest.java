/*
 * Checks a fresh launch. The bridge uses ShellWebViewClient, the bundled index page is served
 * through it, and the VelritoApi, VelritoStore and VelritoUpdate plugins each answer. Unique work
 * named velrito-sync is already queued. host.call returns the whole reply, so the values sit under
 * data.
 */
package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.velrito.sales.host.Host;

/** The shell starts with its plugins, its WebView client and its background work. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithThreePluginsAndTheShellClient() throws Exception {
        Host host = Host.launch();
        assertTrue(host.activity().getBridge().getWebViewClient() instanceof ShellWebViewClient);
        assertTrue(Host.text(Host.read(host.get("GET", "/index.html", Map.of()).getData()))
            .contains("Velrito 1.0.0"));
        JSONObject session = host.call("VelritoApi", "session", null);
        // serverUrl is the loopback port that the test server and RulesTest.instead listen on.
        assertEquals("http://127.0.0.1:18431", session.getJSONObject("data").getString("serverUrl"));
        assertEquals("login", host.call("VelritoStore", "status", null)
            .getJSONObject("data").getJSONObject("session").getString("state"));
        assertEquals("1.0.0", host.call("VelritoUpdate", "state", null)
            .getJSONObject("data").getString("activeWebVersion"));
        // getWorkInfosForUniqueWork returns a future; get() waits for the list.
        assertFalse(WorkManager.getInstance(host.app)
            .getWorkInfosForUniqueWork("velrito-sync").get().isEmpty());
    }
}
