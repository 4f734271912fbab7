/*
 * Loads the shell settings from the velrito-shell.json asset on the first get call and keeps one
 * shared, immutable instance of them. A missing file or bad JSON turns into an
 * IllegalStateException.
 */
package ua.velrito.sales;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Настройки оболочки из assets/velrito-shell.json; файл разбирается один
 *  раз, результат неизменяем и общий. */
public final class ShellConfig {
    private static ShellConfig instance;
    public final String serverUrl, updateUrl, webMode, webVersion, builtAt;

    private ShellConfig(JSONObject parsed) {
        // optString gives an empty string for missing keys, except webMode, which defaults to
        // "bundled".
        serverUrl = parsed.optString("serverUrl");
        updateUrl = parsed.optString("updateUrl");
        webMode = parsed.optString("webMode", "bundled");
        webVersion = parsed.optString("webVersion");
        builtAt = parsed.optString("builtAt", "");
    }

    public static synchronized ShellConfig get(Context context) {
        if (instance == null) {
            try (InputStream in = context.getAssets().open("velrito-shell.json")) {
                byte[] buffer = new byte[in.available()];
                int read = in.read(buffer);
                instance = new ShellConfig(new JSONObject(
                    new String(buffer, 0, read, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // The instance stays null after a failure, so the next get call reads the asset
                // again.
                throw new IllegalStateException(
                    "Нет assets/velrito-shell.json — выполните npm run sync", e);
            }
        }
        return instance;
    }
}
