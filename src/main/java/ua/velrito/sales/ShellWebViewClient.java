/*
 * Serves requests the WebView makes to the localhost host. Paths under /api/ are answered
 * natively, and every other request goes to the inherited Capacitor handling. A GET for
 * /api/media/<id> is first looked up in the DevicePrefetch file cache and streamed from disk. If
 * that yields nothing, the request is forwarded through ApiProxy, and the upstream status, headers
 * and body become a WebResourceResponse. Requests with a body and proxy exceptions become small
 * JSON error replies built by json.
 */
package ua.velrito.sales;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Локальна оболонка localhost обслуговується нативно: /api/* іде через
 * ApiProxy, а /api/media/<id> — напряму з кешу DevicePrefetch. Решта
 * лишається на штатному BridgeWebViewClient.
 */
public class ShellWebViewClient extends BridgeWebViewClient {

    /**
     * Application context taken from the bridge at construction; localMedia passes it to
     * DevicePrefetch to locate cached files.
     */
    private final Context context;

    public ShellWebViewClient(Bridge bridge) {
        super(bridge);
        context = bridge.getContext();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"localhost".equals(url.getHost())) return super.shouldInterceptRequest(view, request);
        String path = url.getPath();
        if (path != null && path.startsWith("/api/")) {
            // Local media is tried first, and a null result for any reason makes the same request
            // fall through to the network proxy.
            WebResourceResponse local = localMedia(request, url);
            return local != null ? local : proxy(request, url);
        }
        return super.shouldInterceptRequest(view, request);
    }

    /** Медіа з кешу DevicePrefetch без мережі; якщо файла в кеші немає —
     *  null, і запит іде звичайним шляхом через ApiProxy. */
    private WebResourceResponse localMedia(WebResourceRequest request, Uri url) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        List<String> seg = url.getPathSegments();
        // Only exactly three segments match: /api/media/abc passes, while /api/media or
        // /api/media/abc/thumb go to the proxy.
        if (seg.size() != 3 || !"api".equals(seg.get(0)) || !"media".equals(seg.get(1))) return null;
        File f = DevicePrefetch.mediaFile(context, seg.get(2));
        if (f == null) return null;
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(f));
            // Тип визначається за magic bytes, а не за розширенням файла.
            in.mark(16);
            // mark(16) lets up to 16 bytes be read and rewound, so reset undoes the 12-byte probe
            // and the response stream still starts at byte zero.
            byte[] head = new byte[12];
            int got = in.read(head);
            in.reset();
            // read returns -1 for an empty file, so Math.max clamps it to an empty prefix; a
            // 5-byte file gives got = 5 and a five-byte array to sniffMime.
            WebResourceResponse response = new WebResourceResponse(
                DevicePrefetch.sniffMime(Arrays.copyOf(head, Math.max(got, 0))), null, in);
            response.setStatusCodeAndReasonPhrase(200, "OK");
            Map<String, String> hdr = new HashMap<>();
            hdr.put("Cache-Control", "private, max-age=31536000, immutable");
            response.setResponseHeaders(hdr);
            return response;
        } catch (Exception e) {
            // Any open or read error falls back to the proxy instead of failing the request.
            return null;
        }
    }

    private WebResourceResponse proxy(WebResourceRequest request, Uri url) {
        String method = request.getMethod().toUpperCase(Locale.ROOT);
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            // Тіло запиту WebView сюди не передає, тож такі запити мають іти через VelritoApi.
            return json(405, "{\"error\":\"shell_body_lost\","
                + "\"message\":\"Запит із тілом має йти через VelritoApi.\"}");
        }
        String path = url.getEncodedPath()
            + (url.getEncodedQuery() == null ? "" : "?" + url.getEncodedQuery());
        Map<String, String> headers = new HashMap<>(request.getRequestHeaders());
        try {
            ApiProxy.Response api = ApiProxy.get().request(method, path, headers, null);
            if (api.status == 304) {
                // A 304 carries no body, so the connection is released here before the empty reply
                // is built.
                api.connection.disconnect();
                Map<String, String> notModified = new HashMap<>(api.headers);
                notModified.put("X-Velrito-Not-Modified", "1");
                WebResourceResponse response = new WebResourceResponse(
                    "application/json", "utf-8", new ByteArrayInputStream(new byte[0]));
                // 304 віддається як 200 з позначкою X-Velrito-Not-Modified.
                response.setStatusCodeAndReasonPhrase(200, "Not Modified");
                response.setResponseHeaders(notModified);
                return response;
            }
            // Редиректи 3xx віддаються як 502.
            int status = api.status < 300 || api.status >= 400 ? api.status : 502;
            String type = api.headers.getOrDefault("Content-Type", "application/json; charset=utf-8");
            // For "text/html; charset=UTF-8", mime is "text/html" and charset is everything after
            // charset=, here "UTF-8". Without that parameter charset stays null, and a missing
            // header defaults to JSON in UTF-8.
            String mime = type.split(";", 2)[0].trim();
            String charset = null;
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.contains("charset=")) charset = type.substring(lower.indexOf("charset=") + 8).trim();
            // A null upstream body is replaced by an empty stream, so the WebView always gets a
            // readable one.
            WebResourceResponse response = new WebResourceResponse(
                mime, charset, api.body == null ? new ByteArrayInputStream(new byte[0]) : api.body);
            response.setStatusCodeAndReasonPhrase(status, api.reason);
            // Case-insensitive keys make the removal below also drop a header spelled
            // content-type.
            Map<String, String> reply = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            reply.putAll(api.headers);
            // Content-Type ми вже віддаємо через mime/charset аргументи.
            reply.remove("Content-Type");
            response.setResponseHeaders(reply);
            return response;
        } catch (Exception e) {
            // Any exception, including one from ApiProxy, is logged and reported as a 503 offline
            // JSON reply.
            Logger.warn("VelritoApi", "GET " + path + ": " + e);
            return json(503, "{\"error\":\"offline\",\"message\":\"Немає зв’язку із сервером.\"}");
        }
    }

    /**
     * Builds an uncacheable UTF-8 JSON reply. The reason phrase is Service Unavailable for 503 and
     * Method Not Allowed for any other status, matching the two statuses proxy passes in.
     */
    private static WebResourceResponse json(int status, String body) {
        WebResourceResponse response = new WebResourceResponse(
            "application/json", "utf-8",
            new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        response.setStatusCodeAndReasonPhrase(status, status == 503 ? "Service Unavailable" : "Method Not Allowed");
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        response.setResponseHeaders(headers);
        return response;
    }
}
