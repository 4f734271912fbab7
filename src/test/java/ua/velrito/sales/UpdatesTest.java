/*
 * Exercises the app's update flow under Robolectric: each test launches the app through Host,
 * drives the VelritoUpdate plugin as the page would, restarts the app to see which web bundle the
 * bridge serves, and reads the update state back. The tests cover a staged bundle that stays
 * active once notifyReady confirms it, and an unconfirmed bundle that is rolled back on the next
 * start. They also cover an APK that needs downloading and the install-unknown-apps permission
 * before the installer is started, a bundle refused for a wrong SHA-256, and a minVersionCode that
 * hides the bundle and makes the APK required. The last two replace the server's manifest and
 * bundle through serving.
 */
package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ua.velrito.sales.Calls.code;
import static ua.velrito.sales.Calls.ok;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.velrito.sales.host.Host;

/** Web and APK updates, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    /**
     * The bridge's server base path shows which web bundle the WebView serves: a folder under
     * files/web named by version for a downloaded bundle, otherwise (as with the active 1.0.0 in
     * the rollback test) a path outside files/web.
     */
    private static String basePath(Host host) {
        return host.activity().getBridge().getServerBasePath();
    }

    @Test
    public void aStagedBundleIsServedFromTheNextStartAndStaysOnceConfirmed() throws Exception {
        Host host = Host.launch();
        // With the server's default data both a web bundle and an APK are newer than what is
        // installed, but neither is required.
        JSONObject check = ok(host, "VelritoUpdate", "check");
        assertTrue(check.getJSONObject("web").getBoolean("available"));
        assertTrue(check.getJSONObject("apk").getBoolean("available"));
        assertFalse(check.getBoolean("required"));

        // Without applyNow the bundle is only staged: applied is false and 1.1.0 is served only
        // after the next restart.
        assertFalse(ok(host, "VelritoUpdate", "downloadWeb").getBoolean("applied"));
        assertEquals("1.1.0", ok(host, "VelritoUpdate", "state").getString("stagedWebVersion"));
        host.restart();
        assertTrue(basePath(host).endsWith("files/web/1.1.0"));
        assertTrue(new File(basePath(host), "index.html").isFile());
        // Confirming the version before the second restart is what keeps 1.1.0; in
        // anUnconfirmedBundleIsRolledBack a restart without this call reverts to 1.0.0.
        ok(host, "VelritoUpdate", "notifyReady", "version", "1.1.0");
        host.restart();
        assertEquals("1.1.0", ok(host, "VelritoUpdate", "state").getString("activeWebVersion"));
        // Once 1.1.0 is active, the same manifest no longer offers a web update.
        assertFalse(ok(host, "VelritoUpdate", "check").getJSONObject("web").getBoolean("available"));
    }

    @Test
    public void anUnconfirmedBundleIsRolledBack() throws Exception {
        Host host = Host.launch();
        // applyNow switches the running bridge to the new bundle at once; settle lets the work the
        // app posts after its reply run before the path is read.
        assertTrue(ok(host, "VelritoUpdate", "downloadWeb", "applyNow", true).getBoolean("applied"));
        host.settle();
        assertTrue(basePath(host).endsWith("files/web/1.1.0"));
        // No notifyReady came before this restart, so the start finds 1.1.0 unconfirmed, records
        // it as failed, returns to 1.0.0 and stops offering it in check.
        host.restart();
        JSONObject state = ok(host, "VelritoUpdate", "state");
        assertEquals("1.0.0", state.getString("activeWebVersion"));
        assertEquals("1.1.0", state.getString("failedWebVersion"));
        assertFalse(basePath(host).contains("files/web"));
        assertFalse(ok(host, "VelritoUpdate", "check").getJSONObject("web").getBoolean("available"));
    }

    @Test
    public void apkIsDownloadedThenHandedToTheInstaller() throws Exception {
        Host host = Host.launch();
        // Installing before any download fails with not_downloaded instead of starting anything.
        assertEquals("not_downloaded", code(host, "VelritoUpdate", "installApk"));
        JSONObject apk = ok(host, "VelritoUpdate", "downloadApk");
        assertEquals(2, apk.getLong("versionCode"));
        assertTrue(apk.getLong("size") > 0);
        // Without the install permission the call fails with permission_required and opens the
        // system's unknown-app-sources settings page, read here as the next started activity.
        assertEquals("permission_required", code(host, "VelritoUpdate", "installApk"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(host.app).getNextStartedActivity().getAction());
        // For this permission Host.grant sets the package manager's canRequestPackageInstalls, so
        // the retry passes the check and starts the installer.
        host.grant(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        ok(host, "VelritoUpdate", "installApk");
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK reaches the installer as a content URI from the app's file provider, not as a
        // file path.
        assertEquals("content://ua.velrito.sales.fileprovider/updates/velrito-2.apk", install.getDataString());
    }

    /** Serves a manifest and a bundle in the stand-in server's place while body runs. */
    private static void serving(String manifest, byte[] zip, Calls.Body body) throws Exception {
        // Any request whose path ends in .zip gets the given bytes and every other path gets the
        // manifest, both with status 200, for as long as body runs.
        RulesTest.instead(exchange -> RulesTest.answer(exchange, 200,
            exchange.getRequestURI().getPath().endsWith(".zip") ? zip : manifest.getBytes(StandardCharsets.UTF_8)),
            body);
    }

    @Test
    public void aWrongHashIsRefused() throws Exception {
        Host host = Host.launch();
        serving("{}", "not the bundle".getBytes(StandardCharsets.UTF_8), () -> {
            try {
                // The declared sha256 does not match the served bytes, so stageWeb must throw
                // SecurityException; fail() turns a silent success into a test failure.
                Updates.stageWeb(host.app, ShellConfig.get(host.app),
                    new JSONObject().put("version", "9").put("url", "w.zip").put("sha256", "00".repeat(32)), true);
                fail();
            } catch (SecurityException expected) {
            }
        });
        // The refused bundle leaves the active version at 1.0.0.
        assertEquals("1.0.0", Updates.state(host.app, ShellConfig.get(host.app)).getString("activeWebVersion"));
    }

    @Test
    public void minVersionCodeGatesTheBundleAndRequiresTheApk() throws Exception {
        Host host = Host.launch();
        // Both the top-level minVersionCode and the bundle's ask for versionCode 2, above the
        // installed app's, so check hides the bundle and reports the APK as required.
        String manifest = "{\"minVersionCode\":2,\"web\":{\"version\":\"2.0.0\",\"minVersionCode\":2},"
            + "\"apk\":{\"versionCode\":2,\"versionName\":\"2.0\"}}";
        serving(manifest, new byte[0], () -> {
            JSONObject check = ok(host, "VelritoUpdate", "check");
            assertFalse(check.getJSONObject("web").getBoolean("available"));
            assertTrue(check.getBoolean("required"));
        });
    }
}
