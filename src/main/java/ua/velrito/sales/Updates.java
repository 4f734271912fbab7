package ua.velrito.sales;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.plugin.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Web bundle and APK updates. The manifest at ShellConfig.updateUrl names a web bundle (a zip) and
 * an APK, each with its SHA-256. A web bundle is unpacked into files/web/<version> and becomes the
 * folder the bridge serves, at once or from the next start. An applied bundle must be confirmed
 * with markReady; one that was not by the next start is rolled back and remembered as failed.
 */
final class Updates {
    private static final String PREFS = "velrito_update";
    private static final String ACTIVE = "active", READY = "ready", PREVIOUS = "previous",
        STAGED = "staged", FAILED = "failed";

    private Updates() {
    }

    /** Before the bridge exists: roll back an unconfirmed bundle, activate a staged one, and leave
     *  in Capacitor's persisted base path the folder to serve, or none for the bundled app. */
    static synchronized void beforeBoot(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        String active = prefs.getString(ACTIVE, null);
        // The bundle had its start and never confirmed: back to the last confirmed one.
        if (active != null && !prefs.getBoolean(READY, false)) {
            editor.putString(FAILED, active);
            active = prefs.getString(PREVIOUS, null);
            editor.putString(ACTIVE, active).putBoolean(READY, true).remove(PREVIOUS);
        }
        String staged = prefs.getString(STAGED, null);
        if (staged != null) {
            editor.remove(STAGED);
            if (webDir(context, staged).isDirectory()) {
                activate(editor, active, staged);
                active = staged;
            }
        }
        editor.commit();
        SharedPreferences.Editor capacitor = context.getSharedPreferences(
            WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (active == null) capacitor.remove(WebView.CAP_SERVER_PATH);
        else capacitor.putString(WebView.CAP_SERVER_PATH, webDir(context, active).getAbsolutePath());
        capacitor.commit();
    }

    private static void activate(SharedPreferences.Editor editor, String confirmed, String version) {
        editor.putString(ACTIVE, version).putBoolean(READY, false);
        if (confirmed != null) editor.putString(PREVIOUS, confirmed);
        else editor.remove(PREVIOUS);
    }

    static synchronized JSONObject state(Context context, ShellConfig config) throws Exception {
        SharedPreferences prefs = prefs(context);
        PackageInfo info = packageInfo(context);
        return new JSONObject()
            .put("activeWebVersion", prefs.getString(ACTIVE, config.webVersion))
            .put("failedWebVersion", prefs.getString(FAILED, null))
            .put("stagedWebVersion", prefs.getString(STAGED, null))
            .put("bundledWebVersion", config.webVersion)
            .put("builtAt", config.builtAt)
            .put("versionCode", versionCode(context))
            .put("versionName", info.versionName);
    }

    static JSONObject fetchManifest(Context context, ShellConfig config) throws Exception {
        HttpURLConnection conn = open(new URL(config.updateUrl));
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } finally {
            conn.disconnect();
        }
    }

    static long versionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** Downloads and unpacks the web bundle; returns the folder the bridge serves it from. */
    static String stageWeb(Context context, ShellConfig config, JSONObject web, boolean applyNow)
            throws Exception {
        String version = web.getString("version");
        File zip = download(config, web, new File(updatesDir(context), "web-" + version + ".zip"));
        File dir = webDir(context, version);
        File tmp = new File(dir.getPath() + ".part");
        delete(tmp);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(tmp, entry.getName());
                if (entry.isDirectory()) { target.mkdirs(); continue; }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) { copy(in, out); }
            }
        } finally {
            zip.delete();
        }
        delete(dir);
        if (!tmp.renameTo(dir)) throw new IOException("Не вдалося розгорнути оновлення");
        synchronized (Updates.class) {
            SharedPreferences prefs = prefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (applyNow) {
                activate(editor, prefs.getBoolean(READY, true) ? prefs.getString(ACTIVE, null)
                    : prefs.getString(PREVIOUS, null), version);
                editor.remove(STAGED);
            } else {
                editor.putString(STAGED, version);
            }
            editor.commit();
        }
        return dir.getAbsolutePath();
    }

    /** Confirms the active bundle; a null version confirms whichever is active. */
    static synchronized void markReady(Context context, String version) {
        SharedPreferences prefs = prefs(context);
        String active = prefs.getString(ACTIVE, null);
        if (active != null && (version == null || version.equals(active))) {
            prefs.edit().putBoolean(READY, true).remove(PREVIOUS).commit();
        }
    }

    static File downloadApk(Context context, ShellConfig config, JSONObject apk) throws Exception {
        return download(config, apk,
            new File(updatesDir(context), "velrito-" + apk.getLong("versionCode") + ".apk"));
    }

    /** Downloads entry.url (resolved against updateUrl) into target; a SHA-256 other than
     *  entry.sha256 throws SecurityException and leaves no file. */
    private static File download(ShellConfig config, JSONObject entry, File target) throws Exception {
        HttpURLConnection conn = open(new URL(new URL(config.updateUrl), entry.getString("url")));
        File tmp = new File(target.getPath() + ".part");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new DigestInputStream(conn.getInputStream(), sha);
             OutputStream out = new FileOutputStream(tmp)) {
            copy(in, out);
        } finally {
            conn.disconnect();
        }
        if (!DeviceStore.hex(sha.digest()).equalsIgnoreCase(entry.getString("sha256"))) {
            tmp.delete();
            throw new SecurityException("Підпис оновлення не збігається");
        }
        if (!tmp.renameTo(target)) throw new IOException("Не вдалося зберегти оновлення");
        return target;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(120_000);
        int status = conn.getResponseCode();
        if (status != 200) {
            conn.disconnect();
            throw new IOException(url.getPath() + ": HTTP " + status);
        }
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static File updatesDir(Context context) {
        File dir = new File(context.getFilesDir(), "updates");
        dir.mkdirs();
        return dir;
    }

    private static File webDir(Context context, String version) {
        return new File(new File(context.getFilesDir(), "web"), version);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
