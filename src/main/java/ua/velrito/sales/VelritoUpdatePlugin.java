/*
 * Lets the web layer check for, download and install app updates, delegating manifest, staging and
 * state work to Updates. Network and file work runs on one shared background thread, so check,
 * downloadWeb and downloadApk queue in order rather than overlap. Each of these fetches the
 * manifest again instead of reusing an earlier check. installApk only works after downloadApk has
 * stored a file on this plugin instance. Failures are rejected with code "signature" for a
 * SecurityException, otherwise a generic code.
 */
package ua.velrito.sales;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "VelritoUpdate")
public class VelritoUpdatePlugin extends Plugin {
  /**
   * Static, so every instance of this plugin shares the one thread, and tasks run strictly in
   * submission order.
   */
  private static final ExecutorService UPDATE_THREAD =
    Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "velrito-update"));

  /**
   * Set by downloadApk on the update thread and read by installApk; null until a download
   * succeeds.
   */
  private File downloadedApk;

  private ShellConfig config() {
    return ShellConfig.get(getContext());
  }

  @PluginMethod
  public void check(PluginCall call) {
    UPDATE_THREAD.execute(() -> {
      try {
        JSONObject current = Updates.state(getContext(), config());
        JSONObject manifest = Updates.fetchManifest(getContext(), config());
        long installedCode = Updates.versionCode(getContext());
        JSObject result = new JSObject();
        result.put("current", current);
        JSONObject web = manifest.optJSONObject("web");
        if (web != null) {
          // The web update counts as available only if the installed native code meets the
          // bundle's minVersionCode and the version is neither the active nor the failed one; e.g.
          // minVersionCode 12 with installed 11 gives false.
          String version = web.getString("version");
          boolean available =
            web.optLong("minVersionCode", 0) <= installedCode &&
            !version.equals(current.optString("activeWebVersion")) &&
            !version.equals(current.optString("failedWebVersion"));
          result.put("web", new JSObject().put("version", version).put("available", available));
        }
        JSONObject apk = manifest.optJSONObject("apk");
        if (apk != null) {
          result.put(
            "apk",
            new JSObject()
              .put("versionCode", apk.getLong("versionCode"))
              .put("versionName", apk.optString("versionName"))
              .put("available", apk.getLong("versionCode") > installedCode)
          );
        }
        // A missing top-level minVersionCode defaults to 0, so required is then always false; 15
        // against installed 14 gives true.
        result.put("required", manifest.optLong("minVersionCode", 0) > installedCode);
        call.resolve(result);
      } catch (Exception error) {
        // getMessage() can be null, and String.valueOf then yields the text "null".
        call.reject(
          String.valueOf(error.getMessage()),
          error instanceof SecurityException ? "signature" : "unavailable",
          error
        );
      }
    });
  }

  @PluginMethod
  public void downloadWeb(PluginCall call) {
    // Read on the calling thread before the task is queued; an absent value becomes false.
    boolean applyNow = Boolean.TRUE.equals(call.getBoolean("applyNow", false));
    UPDATE_THREAD.execute(() -> {
      try {
        JSONObject manifest = Updates.fetchManifest(getContext(), config());
        JSONObject web = manifest.getJSONObject("web");
        String basePath = Updates.stageWeb(getContext(), config(), web, applyNow);
        // The promise resolves before the new base path is set, and the bridge switch is posted to
        // the main thread.
        call.resolve(new JSObject().put("version", web.getString("version")).put("applied", applyNow));
        if (applyNow) {
          getBridge().executeOnMainThread(() -> getBridge().setServerBasePath(basePath));
        }
      } catch (Exception error) {
        call.reject(String.valueOf(error.getMessage()), error instanceof SecurityException ? "signature" : "failed", error);
      }
    });
  }

  @PluginMethod
  public void notifyReady(PluginCall call) {
    // Runs directly on the caller's thread, not on the update thread; version may be null if
    // omitted.
    Updates.markReady(getContext(), call.getString("version"));
    call.resolve();
  }

  @PluginMethod
  public void state(PluginCall call) {
    try {
      // Also runs on the caller's thread, so it does not wait for queued downloads.
      call.resolve(JSObject.fromJSONObject(Updates.state(getContext(), config())));
    } catch (Exception error) {
      call.reject(String.valueOf(error.getMessage()));
    }
  }

  @PluginMethod
  public void downloadApk(PluginCall call) {
    UPDATE_THREAD.execute(() -> {
      try {
        JSONObject manifest = Updates.fetchManifest(getContext(), config());
        JSONObject apk = manifest.getJSONObject("apk");
        downloadedApk = Updates.downloadApk(getContext(), config(), apk);
        call.resolve(new JSObject().put("versionCode", apk.getLong("versionCode")).put("size", downloadedApk.length()));
      } catch (Exception error) {
        call.reject(String.valueOf(error.getMessage()), error instanceof SecurityException ? "signature" : "failed", error);
      }
    });
  }

  @PluginMethod
  public void installApk(PluginCall call) {
    // isFile() also catches a file removed after the download finished.
    if (downloadedApk == null || !downloadedApk.isFile()) {
      call.reject("Спочатку завантажте оновлення", "not_downloaded");
      return;
    }
    // Without permission to install packages, the per-app settings screen opens and the call is
    // rejected, so the user must call installApk again.
    if (!getContext().getPackageManager().canRequestPackageInstalls()) {
      Intent settings = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName())
      );
      settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(settings);
      call.reject(
        "Дозвольте встановлення оновлень для Velrito і натисніть «Встановити» ще раз",
        "permission_required"
      );
      return;
    }
    // Throws IllegalArgumentException if the file lies outside the paths configured for this
    // FileProvider authority.
    Uri apkUri = FileProvider.getUriForFile(
      getContext(),
      getContext().getPackageName() + ".fileprovider",
      downloadedApk
    );
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
    // The read grant lets the package installer open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    // Resolving means only that the installer was launched, not that installation succeeded.
    call.resolve();
  }
}
