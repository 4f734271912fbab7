/*
 * The host's part: what Android and the page do around the app, under Robolectric. It starts the
 * app as a fresh process would (app singletons cleared, a new keystore, the WebView package,
 * WorkManager with a test driver, the stand-in server at ShellConfig's serverUrl), launches
 * MainActivity, plays the page (plugin calls through Capacitor's androidBridge interface, the
 * page's own requests through the bridge's WebView client), the user (stop, start, restart, back)
 * and the device (network, permissions, WorkManager runs), and reports what the device shows.
 */
package ua.velrito.sales.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ua.velrito.sales.MainActivity;
import ua.velrito.sales.ShellConfig;
import ua.velrito.sales.server.SalesServer;

public final class Host {
    private static final String[][] EVENTS = {
        {"VelritoStore", "session"}, {"VelritoStore", "importProgress"},
        {"VelritoStore", "prefetchProgress"}};
    private static final String[] WORK = {"velrito-sync-now", "velrito-sync"};

    /** The stand-in server, one for the whole run; each launch gives it fresh data. */
    public static SalesServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    /** Plugin events as {"event","plugin","data"}, in arrival order. */
    public final List<JSONObject> events = new ArrayList<>();
    private final Map<String, String[]> listeners = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private int callbacks, scriptsSeen, toastsSeen;

    /** Starts the app as a fresh process on a new device would. */
    public static Host launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String[] field : new String[][] {{"ShellConfig", "instance"}, {"ApiProxy", "instance"},
                {"SessionGate", "instance"}, {"DeviceStore", "instance"}, {"DeviceStore", "lastError"}}) {
            Field f = Class.forName("ua.velrito.sales." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        KeystoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        if (server == null) {
            server = new SalesServer(URI.create(ShellConfig.get(app).serverUrl).getPort(),
                new File("stubs/server/data"));
        }
        server.reset();
        server.start();
        synchronized (Renderer.SCRIPTS) { Renderer.SCRIPTS.clear(); }
        Renderer.backAnswer = "0";
        Renderer.printFailure = null;
        Host host = new Host();
        host.create();
        return host;
    }

    public MainActivity activity() { return controller.get(); }

    public WebView webView() { return activity().getBridge().getWebView(); }

    private void create() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        listeners.clear();
        for (String[] event : EVENTS) {
            String id = post(event[0], "addListener", new JSONObject().put("eventName", event[1]));
            listeners.put(id, event);
        }
    }

    public void stop() { controller.pause().stop(); idle(); }

    public void start() { controller.restart().resume(); idle(); }

    /** The user closes the app and opens it again: a real close, then a new MainActivity. */
    public void restart() throws Exception {
        activity().finish();
        controller.pause().stop().destroy();
        idle();
        create();
    }

    /** System back, with the page answering window.__velritoBack() as given. */
    public boolean back(String pageAnswer) {
        Renderer.backAnswer = pageAnswer;
        activity().getOnBackPressedDispatcher().onBackPressed();
        idle();
        return shadowOf(activity()).isTaskMovedToBack();
    }

    public void network(String type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ("none".equals(type)) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED,
            "wifi".equals(type) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
            0, true, NetworkInfo.State.CONNECTED));
    }

    /** The user grants a permission; installing unknown apps is granted on its settings page. */
    public void grant(String permission) {
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        } else {
            shadowOf(app).grantPermissions(permission);
        }
    }

    /** WorkManager runs the enqueued BackgroundSync work as if its constraints and delays were
     *  met; returns each unique work's initial delay before and its state afterwards. */
    public JSONObject worker() throws Exception {
        WorkManager manager = WorkManager.getInstance(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        JSONObject states = new JSONObject();
        for (String name : WORK) {
            long delay = -1;
            for (WorkInfo info : manager.getWorkInfosForUniqueWork(name).get()) {
                if (info.getState().isFinished()) continue;
                delay = info.getInitialDelayMillis();
                driver.setAllConstraintsMet(info.getId());
                if (name.equals(WORK[0])) driver.setInitialDelayMet(info.getId());
                else driver.setPeriodDelayMet(info.getId());
            }
            idle();
            for (WorkInfo info : manager.getWorkInfosForUniqueWork(name).get()) {
                states.put(name, new JSONObject().put("delayMs", delay).put("state", info.getState().name())
                    .put("runAttemptCount", info.getRunAttemptCount()));
            }
        }
        return states;
    }

    /** A plugin call as the page makes it; returns Capacitor's reply: success, data or error. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = post(plugin, method, options == null ? new JSONObject() : options);
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            JSONObject reply = replies.remove(id);
            if (reply != null) {
                settle();
                return reply;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to " + plugin + "." + method);
    }

    /** Runs the main looper a little longer, for work the app posts after a reply. */
    public void settle() throws Exception {
        for (int i = 0; i < 20; i++) { idle(); Thread.sleep(10); }
    }

    private String post(String plugin, String method, JSONObject options) throws Exception {
        String id = "h" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Runs the main looper and sorts the scripts evaluated meanwhile into replies and events. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> fresh;
        synchronized (Renderer.SCRIPTS) {
            fresh = new ArrayList<>(Renderer.SCRIPTS.subList(scriptsSeen, Renderer.SCRIPTS.size()));
            scriptsSeen = Renderer.SCRIPTS.size();
        }
        for (String script : fresh) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                String[] event = listeners.get(message.getString("callbackId"));
                if (event == null) {
                    replies.put(message.getString("callbackId"), message);
                } else {
                    events.add(new JSONObject().put("event", event[1]).put("plugin", event[0])
                        .put("data", message.optJSONObject("data")));
                }
            } catch (Exception e) {
                throw new IllegalStateException(script, e);
            }
        }
    }

    /** The page's own request to https://localhost, handed to the bridge's WebView client.
     *  Null when the client leaves the request to the WebView. */
    public WebResourceResponse get(String method, String url, Map<String, String> headers) {
        Uri uri = Uri.parse(url.startsWith("/") ? "https://localhost" + url : url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        return activity().getBridge().getWebViewClient().shouldInterceptRequest(webView(), request);
    }

    public static byte[] read(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    /** What the device showed since the last look: toasts, started activities, notifications. */
    public List<JSONObject> device() throws Exception {
        List<JSONObject> shown = new ArrayList<>();
        List<?> toasts = shadowOf(app).getShownToasts();
        if (toasts.size() > toastsSeen) {
            toastsSeen = toasts.size();
            shown.add(new JSONObject().put("toast", ShadowToast.getTextOfLatestToast()));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            shown.add(new JSONObject().put("intent", new JSONObject()
                .put("action", intent.getAction()).put("data", String.valueOf(intent.getData()))
                .put("type", intent.getType()).put("flags", intent.getFlags())));
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!notificationsSeen.add(n)) continue;
            shown.add(new JSONObject().put("notification", new JSONObject()
                .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        }
        return shown;
    }

    /** A JSON object's entries as a string map. */
    public static Map<String, String> strings(JSONObject object) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (object == null) return map;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    public static String text(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }
}
