package ua.velrito.sales;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Блокирующий прокси к серверу через HttpURLConnection. Пропускает только
 * пути /api/: метод, путь, разрешённые заголовки и тело уходят как есть, а
 * ответ отдаётся потоком. Сеансовую cookie прокси хранит сам в SharedPreferences.
 */
public final class ApiProxy {

    private static final String PREFS = "velrito_api";

    /** Имя сеансовой cookie сервера. */
    static final String SESSION_COOKIE = "velrito_session";

    /**
     * COOKIE holds the whole "velrito_session=..." pair exactly as it is sent in the Cookie header.
     * SESSION_USER is removed or rewritten whenever COOKIE changes, so an owner never refers to a
     * different cookie.
     */
    private static final String COOKIE = "session_cookie";
    private static final String SESSION_USER = "session_user"; // id пользователя, которому принадлежит cookie

    /** Заголовки запроса, которые передаются на сервер. */
    private static final Set<String> PASS_REQUEST = ApiProxyCollections.setOf(
            "accept", "accept-language", "content-type", "if-none-match",
            "x-requested-with");

    /**
     * There is one proxy per process. init creates it, and get throws until init has run.
     */
    private static ApiProxy instance;

    private final Context context;
    private final SharedPreferences prefs;
    /** Базовый адрес сервера. */
    private final String serverUrl;

    private ApiProxy(Context context, String serverUrl) {
        // Only the application context is kept, so the process-wide instance holds no activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.serverUrl = serverUrl;
    }

    public static synchronized ApiProxy init(Context context) {
        if (instance == null) {
            // Only the first init call reads the server address. Later calls return the same
            // instance whatever context they pass.
            instance = new ApiProxy(context, ShellConfig.get(context).serverUrl);
        }
        return instance;
    }

    public static synchronized ApiProxy get() {
        if (instance == null) {
            throw new IllegalStateException("ApiProxy не инициализирован");
        }
        return instance;
    }

    public String serverUrl() {
        return serverUrl;
    }

    public Response request(String method, String path, Map<String, String> headers,
                            byte[] body) throws IOException {
        return request(method, path, headers, body, null);
    }

    /**
     * Выполняет запрос и отдаёт ответ потоком. Если {@code sessionCookie} не
     * задан, берётся сохранённая cookie (кроме запросов входа).
     */
    public Response request(String method, String path, Map<String, String> headers,
                            byte[] body, String sessionCookie) throws IOException {
        if (!path.startsWith("/api/")) {
            throw new IOException("Прокси пропускает только /api/");
        }
        // Прокси ведёт сеанс по своей cookie; общий обработчик cookie ему мешает.
        if (CookieHandler.getDefault() != null) {
            // This clears the process-wide default handler, which affects every HttpURLConnection
            // in the process. Without it, the system store could add or absorb cookies beside the
            // one set here.
            CookieHandler.setDefault(null);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        // Редиректы не выполняются: ответ отдаётся вызывающему как есть.
        conn.setInstanceFollowRedirects(false);
        // The read timeout bounds each read, not the whole response, so a slow stream may take
        // longer than 120 s in total.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(120_000);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);

        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Names are compared in lower case, so "Content-Type" passes. Cookie, Origin and
                // all other unlisted headers from the caller are dropped.
                if (PASS_REQUEST.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
        }
        // Запрос оформляется как same-origin запрос со страницы самого сервера.
        conn.setRequestProperty("Origin", serverUrl);
        conn.setRequestProperty("Referer", serverUrl + "/");
        conn.setRequestProperty("Sec-Fetch-Site", "same-origin");
        // Запрос входа без явной cookie уходит без сохранённой.
        boolean isLogin = path.startsWith("/api/login");
        // An explicit cookie is used even for login. Otherwise login goes out with no cookie at
        // all.
        if (sessionCookie == null && !isLogin) {
            sessionCookie = prefs.getString(COOKIE, null);
        }
        if (sessionCookie != null) {
            conn.setRequestProperty("Cookie", sessionCookie);
        }

        // The body is ignored for GET and HEAD. A fixed length sends an exact Content-Length,
        // which is 0 for an empty array.
        if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }

        // This call sends the request, so response headers are only available after it.
        int status = conn.getResponseCode();
        // Cookie входа не сохраняется, а отдаётся вызывающему в ответе.
        String loginCookie = isLogin ? sessionCookie(conn.getHeaderFields()) : null;
        if (!isLogin) {
            storeCookie(conn.getHeaderFields());
        }
        // При 401 (кроме входа) и после выхода оболочка уведомляется.
        if ((status == 401 && !isLogin)
                || (path.startsWith("/api/logout") && status < 500)) {
            // Сохранённая cookie удаляется, только если запрос шёл именно с ней.
            if (status == 401) {
                // The cookie is removed only if it is still the one this request used. A cookie
                // stored meanwhile by another response survives a stale 401.
                synchronized (this) {
                    if (sessionCookie != null
                            && sessionCookie.equals(prefs.getString(COOKIE, null))) {
                        prefs.edit().remove(COOKIE).remove(SESSION_USER).commit();
                    }
                }
            }
            // Logout notifies the shell on any status below 500. A 5xx on logout changes nothing.
            SessionGate.get(context).onUnauthorized();
            // После выхода хранилище запирается.
            if (path.startsWith("/api/logout")) {
                DeviceStore.get(context).lock();
            }
        }

        // Names are case-insensitive, and repeated headers are joined with ", ". The null key is
        // the status line and is skipped.
        Map<String, String> resp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() != null
                    && !DROP_RESPONSE.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                resp.put(e.getKey(), String.join(", ", e.getValue()));
            }
        }
        // The error stream may be null; readText then returns "".
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // Без текста статуса подставляется «Status».
        String reason = conn.getResponseMessage();
        // The connection stays open until readText runs or the caller disconnects it.
        Response response = new Response(status,
                reason == null || reason.isEmpty() ? "Status" : reason, resp, in, conn);
        response.loginCookie = loginCookie;
        return response;
    }

    /** Заголовки ответа, которые не передаются вызывающему. */
    private static final Set<String> DROP_RESPONSE = ApiProxyCollections.setOf(
            "set-cookie", "content-length", "content-encoding", "transfer-encoding",
            "connection");

    /**
     * Сохраняет cookie сеанса, полученную при входе, вместе с её владельцем.
     * Пустая cookie игнорируется.
     */
    public synchronized void adoptLogin(String cookie, String userId) {
        if (cookie == null || cookie.isEmpty()) return;
        // Cookie and owner are written in one commit.
        SharedPreferences.Editor editor = prefs.edit().putString(COOKIE, cookie);
        if (userId != null) {
            editor.putString(SESSION_USER, userId);
        } else {
            editor.remove(SESSION_USER);
        }
        editor.commit();
    }

    /**
     * Сохранённая cookie, если она принадлежит владельцу устройства или
     * владелец неизвестен; иначе null.
     */
    public synchronized String ownersCookie() {
        String cookie = prefs.getString(COOKIE, null);
        String user = DeviceStore.get(context).userId();
        // The cookie is returned as is while the device owner is unknown.
        if (cookie == null) return null;
        if (user == null) return cookie;
        return user.equals(prefs.getString(SESSION_USER, null)) ? cookie : null;
    }

    /** Пара {@code velrito_session=...} из заголовка Set-Cookie; {@code ""}
     *  завершает сеанс; null — заголовок другой cookie. Имя сравнивается целиком. */
    static String sessionPair(String header) {
        if (header == null) return null;
        // Only the part before the first ';' is the pair. "velrito_session=abc; Path=/" gives
        // "velrito_session=abc", and "velrito_session2=x" gives null.
        String pair = header.split(";", 2)[0].trim();
        int eq = pair.indexOf('=');
        if (eq <= 0 || !SESSION_COOKIE.equals(pair.substring(0, eq).trim())) return null;
        // This check runs on the whole header with spaces removed, so "Max-Age = 0" also counts.
        if (pair.length() == eq + 1
                // Max-Age=0 означает удаление cookie.
                || header.toLowerCase(Locale.ROOT).replace(" ", "").contains("max-age=0")) {
            return "";
        }
        return pair;
    }

    /** Последняя сеансовая cookie из заголовков Set-Cookie ответа. */
    private static String sessionCookie(Map<String, List<String>> headers) {
        String found = null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !"set-cookie".equalsIgnoreCase(e.getKey())) continue;
            for (String header : e.getValue()) {
                String pair = sessionPair(header);
                // If several headers set the session, the last one wins.
                if (pair != null) found = pair;
            }
        }
        return found;
    }

    public boolean hasSession() {
        return prefs.contains(COOKIE);
    }

    /** Удаляет сохранённую cookie и её владельца. */
    public void clearSession() {
        prefs.edit().remove(COOKIE).remove(SESSION_USER).commit();
    }

    /** Запоминает владельца сохранённой cookie, если она есть. */
    public void setSessionUser(String userId) {
        if (userId != null && prefs.contains(COOKIE)) {
            prefs.edit().putString(SESSION_USER, userId).commit();
        }
    }

    /** Принадлежит ли сохранённый сеанс владельцу этого устройства. */
    public boolean sessionIsOwners() throws IOException {
        return sessionBelongsTo(DeviceStore.get(context).userId());
    }

    /**
     * Принадлежит ли сохранённый сеанс пользователю {@code ownerId}. Чужой
     * сеанс сбрасывается. Если владелец сеанса неизвестен, он узнаётся
     * через /api/me.
     */
    public boolean sessionBelongsTo(String ownerId) throws IOException {
        if (!hasSession()) return false;
        if (ownerId == null) return true; // владелец неизвестен — подходит любой сеанс
        String cookie;
        String user;
        synchronized (this) {
            cookie = prefs.getString(COOKIE, null);
            user = prefs.getString(SESSION_USER, null);
        }
        if (user == null) {
            // Узнаём владельца сеанса по /api/me и запоминаем.
            Response me = request("GET", "/api/me",
                    Collections.singletonMap("Accept", "application/json"), null, cookie);
            // The body is read first so the connection is disconnected on every outcome below.
            String body = me.readText();
            if (me.status == 401) return false;
            if (me.status != 200) throw new IOException("/api/me: HTTP " + me.status);
            try {
                user = new JSONObject(body).getJSONObject("user").getString("id");
            } catch (JSONException e) {
                throw new IOException("/api/me: " + e.getMessage());
            }
            // The owner is kept only for the cookie it was learned with. A cookie stored in the
            // meantime keeps its own owner, learned later.
            synchronized (this) {
                if (Objects.equals(cookie, prefs.getString(COOKIE, null))) setSessionUser(user);
            }
        }
        if (ownerId.equals(user)) return true;
        Log.w("VelritoSync", "session of another user is dropped");
        // Only the cookie judged foreign is dropped, not one stored in the meantime.
        synchronized (this) {
            if (Objects.equals(cookie, prefs.getString(COOKIE, null))) clearSession();
        }
        return false;
    }

    /** Сохраняет сеансовую cookie из заголовков Set-Cookie ответа: пустое
     *  значение сбрасывает сеанс, новая cookie сбрасывает её владельца. */
    private void storeCookie(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !"set-cookie".equalsIgnoreCase(e.getKey())) continue;
            for (String header : e.getValue()) {
                String pair = sessionPair(header);
                if (pair == null) continue;
                // An unchanged value keeps its owner. A new value clears the owner so it is
                // learned again through /api/me.
                synchronized (this) {
                    if (pair.isEmpty()) {
                        prefs.edit().remove(COOKIE).remove(SESSION_USER).commit();
                    } else if (!pair.equals(prefs.getString(COOKIE, null))) {
                        prefs.edit().putString(COOKIE, pair)
                                .remove(SESSION_USER).commit();
                    }
                }
            }
        }
    }

    /** Ответ с телом в виде потока. */
    public static final class Response {
        public final int status;
        public final String reason;
        public final Map<String, String> headers;
        public final InputStream body;
        public final HttpURLConnection connection;
        /** Сеансовая cookie из ответа входа, иначе null. */
        public String loginCookie;

        Response(int status, String reason, Map<String, String> headers,
                 InputStream body, HttpURLConnection connection) {
            this.status = status;
            this.reason = reason;
            this.headers = headers;
            this.body = body;
            this.connection = connection;
        }

        /**
         * The whole body is decoded as UTF-8 whatever charset the response declares. The stream is
         * closed and the connection disconnected even when the body is null.
         */
        public String readText() throws IOException {
            try {
                if (body == null) return "";
                try (InputStream in = body) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[65536];
                    for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                    return buf.toString(StandardCharsets.UTF_8.name());
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
