package ua.velrito.sales;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.print.PrintDocumentAdapter;
import android.print.VitolPdfWriter;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "VelritoApi")
public class VelritoApiPlugin extends Plugin {

  /**
   * At most four requests run at once and the rest queue. Threads are named "velrito-api", which
   * makes them easy to find in thread dumps.
   */
  private static final ExecutorService REQUESTS =
      Executors.newFixedThreadPool(4, r -> new Thread(r, "velrito-api"));

  // PDF друкуємо напряму з WebView через android.print: виходить справжній PDF, а не
  // картинка. Повертаємо назву файлу, тост і відкриття файлу робимо тут.
  @PluginMethod
  public void savePdf(PluginCall call) {
    // Each run of path separators, characters reserved in file names, or whitespace becomes one
    // space, and the ends are trimmed. For example, "a/b  c" becomes "a b c".
    String name = call.getString("name", "Velrito").replaceAll("[\\\\/:*?\"<>|\\s]+", " ").trim();
    // A name made only of stripped characters falls back to the default.
    if (name.isEmpty()) name = "Velrito";
    // Caps the base name at 80 characters, so the full file name is at most 84 with ".pdf".
    if (name.length() > 80) name = name.substring(0, 80);
    String fileName = name + ".pdf";

    Context ctx = getContext();
    // The WebView print adapter has to be created on the UI thread.
    getActivity().runOnUiThread(() -> {
      try {
        File cacheDir = new File(ctx.getCacheDir(), "pdf");
        cacheDir.mkdirs();
        File out = new File(cacheDir, fileName);

        PrintDocumentAdapter src = getBridge().getWebView().createPrintDocumentAdapter(fileName);
        VitolPdfWriter.write(src, out, new VitolPdfWriter.Done() {
          @Override
          public void ok(File file) {
            // publish() copies or moves the file, so it runs off the UI thread.
            getBridge().execute(() -> {
              try {
                Uri uri = publish(ctx, file, fileName);
                JSObject r = new JSObject();
                r.put("file", fileName);
                // The call resolves before the toast and the viewer, so a missing viewer does not
                // turn a saved file into an error.
                call.resolve(r);
                // Тост підкаже, де шукати файл.
                String where = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? "Завантаження/Velrito" : "Документи застосунку";
                getActivity().runOnUiThread(() ->
                    Toast.makeText(ctx, "PDF збережено: " + where + "/" + fileName,
                        Toast.LENGTH_LONG).show());
                // Одразу відкриваємо збережений файл у переглядачі, якщо він є.
                Intent v = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The file stays saved when no app can open PDFs.
                try { ctx.startActivity(v); } catch (android.content.ActivityNotFoundException ignored) {}
              } catch (Exception e) {
                call.reject("Не вдалося зберегти PDF", "pdf", e);
              }
            });
          }

          @Override
          public void failed(String reason) {
            call.reject("Не вдалося створити PDF: " + reason, "pdf");
          }
        });
      } catch (Exception e) {
        call.reject("Не вдалося створити PDF", "pdf", e);
      }
    });
  }

  /**
   * Кладе готовий PDF туди, де його видно в телефоні:
   *  • Android 10+ (Q): через MediaStore у загальне сховище Завантаження/Velrito;
   *  • до Q: у «Документи» застосунку, віддаючи Uri через FileProvider.
   * Тимчасовий файл у кеші в обох випадках зникає.
   */
  private static Uri publish(Context ctx, File tmp, String fileName) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      android.content.ContentValues cv = new android.content.ContentValues();
      cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, fileName);
      cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/pdf");
      cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
          android.os.Environment.DIRECTORY_DOWNLOADS + "/Velrito");
      android.content.ContentResolver cr = ctx.getContentResolver();
      Uri uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      // A null from insert means no Downloads row was created, and the call is rejected.
      if (uri == null) throw new IOException("Завантаження недоступні");
      moveInto(tmp, cr.openOutputStream(uri));
      return uri;
    } else {
      File dir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
      File out = new File(dir, fileName);
      // The cache and external storage are different mounts, so the file is copied, not renamed.
      // A failed copy reaches the catch in ok() and the call is rejected.
      moveInto(tmp, new java.io.FileOutputStream(out));
      // The authority must match the FileProvider declared for this package, or getUriForFile
      // throws.
      return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", out);
    }
  }

  /** Копіює тимчасовий файл у {@code target}, закриває його і видаляє файл. */
  private static void moveInto(File tmp, java.io.OutputStream target) throws IOException {
    try (java.io.OutputStream o = target;
         java.io.InputStream in = new java.io.FileInputStream(tmp)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
    }
    tmp.delete();
  }

  @PluginMethod
  public void request(PluginCall call) {
    String method = call.getString("method", "POST");
    String path = call.getString("path", "");
    String body = call.getString("body");

    // Headers are copied into a plain map before work moves to the pool thread.
    JSObject h = call.getObject("headers", new JSObject());
    Map<String, String> headers = new HashMap<>();
    Iterator<String> it = h.keys();
    while (it.hasNext()) {
      String k = it.next();
      headers.put(k, h.getString(k));
    }

    // Any exception, not only a network one, is reported to JS with the code "offline".
    REQUESTS.execute(() -> {
      try {
        ApiProxy.Response resp = ApiProxy.get().request(method, path, headers,
            body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        JSObject result = new JSObject();
        JSObject rh = new JSObject();
        for (Map.Entry<String, String> e : resp.headers.entrySet()) {
          rh.put(e.getKey(), e.getValue());
        }
        String text = resp.readText();
        result.put("status", resp.status);
        result.put("headers", rh);
        result.put("body", text);

        // Після вдалого входу відкриваємо зашифроване сховище пристрою.
        if ("POST".equals(method) && "/api/login".equals(path) && resp.status == 200) {
          // The request body must be JSON with "password". Otherwise this ends in the generic
          // branch with code "error".
          result.put("device", openDeviceStore(body, text, resp.loginCookie));
        }

        call.resolve(result);
      } catch (Exception e) {
        call.reject("Немає зв’язку із сервером", "offline", e);
      }
    });
  }

  /**
   * Відчиняє зашифроване сховище пристрою паролем із вдалого входу. Помилка тут не валить
   * вхід: результат повертається у полі "device" відповіді.
   *
   * Після відкриття запускаємо фонову синхронізацію і одноразово питаємо дозвіл на
   * сповіщення.
   */
  private JSObject openDeviceStore(String loginRequestJson, String loginResponseJson,
                                   String cookie) {
    JSObject out = new JSObject();
    try {
      JSONObject req = new JSONObject(loginRequestJson);
      JSONObject res = new JSONObject(loginResponseJson);
      String userId = res.getJSONObject("user").getString("id");
      // The store is unlocked before the login is adopted. If unlocking throws, the cookie is
      // adopted with a null user instead.
      DeviceStore.get(getContext()).unlockOnline(req.getString("password"), userId, null);
      ApiProxy.get().adoptLogin(cookie, userId);
      // The value stays 0 when offlineUntil is missing or not an ISO-8601 instant.
      long until = 0;
      try { until = java.time.Instant.parse(res.optString("offlineUntil", "")).toEpochMilli(); }
      catch (Exception ignored) {}
      SessionGate.get(getContext()).onLogin(userId,
          req.optString("username", "").trim().toLowerCase(java.util.Locale.ROOT), until);
      BackgroundSync.schedule(getContext());
      askNotificationsOnce();
      out.put("open", true);
    } catch (DeviceStore.StoreException e) {
      // Для сховища іншого користувача вхід не переприймаємо без користувача.
      if (!"other_user".equals(e.code)) ApiProxy.get().adoptLogin(cookie, null);
      out.put("open", false);
      out.put("code", e.code);
      out.put("message", e.getMessage());
      DeviceStore.lastError = e.code + ": " + e.getMessage();
    } catch (Exception e) {
      ApiProxy.get().adoptLogin(cookie, null);
      out.put("open", false);
      out.put("code", "error");
      // valueOf turns a null message into the text "null", so the field is always a string.
      out.put("message", String.valueOf(e.getMessage()));
      DeviceStore.lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
      Log.e("VelritoStore", "device store open failed", e);
    }
    return out;
  }

  /**
   * На Android 13+ один раз просить дозвіл POST_NOTIFICATIONS.
   */
  private void askNotificationsOnce() {
    // The POST_NOTIFICATIONS permission exists only from API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getActivity() == null) return;
    SharedPreferences sp = getContext().getSharedPreferences("velrito_session", Context.MODE_PRIVATE);
    if (sp.getBoolean("notificationsAsked", false)) return;
    // The flag is saved before the dialog shows, so a dismissed dialog is never shown again.
    sp.edit().putBoolean("notificationsAsked", true).apply();
    getActivity().runOnUiThread(() -> getActivity().requestPermissions(
        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7001));
  }

  /** Адреса сервера і чи є збережена сесія. */
  @PluginMethod
  public void session(PluginCall call) {
    JSObject r = new JSObject();
    r.put("serverUrl", ApiProxy.get().serverUrl());
    r.put("hasSession", ApiProxy.get().hasSession());
    call.resolve(r);
  }

  /**
   * Чи обмежує система роботу у фоні: оптимізація акумулятора і фонові обмеження
   * Android 9+.
   */
  @PluginMethod
  public void backgroundState(PluginCall call) {
    Context ctx = getContext();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // Reports true when the app is not exempt from battery optimization, and false when there is
    // no PowerManager.
    boolean optimized = pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    boolean restricted = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      ActivityManager am =
          (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      restricted = am != null && am.isBackgroundRestricted();
    }
    JSObject r = new JSObject();
    r.put("optimized", optimized);
    r.put("restricted", restricted);
    call.resolve(r);
  }

  /** Відчиняє сторінку цього застосунку в системних Налаштуваннях. */
  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Context ctx = getContext();
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", ctx.getPackageName(), null));
    // Needed so the start also works from a non-Activity context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(i);
    call.resolve();
  }
}
