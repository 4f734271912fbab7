/*
 * Exercises ApiProxy in two ways: through the WebView request path (host.get) and by direct calls.
 * It covers cookie forwarding, ETag revalidation, the refusal of bodies this path can't carry,
 * offline and redirect answers, and media served from the prefetch cache. It also covers the rules
 * for which session cookie the proxy keeps. Tests that need other server behaviour either swap in
 * a handler with RulesTest.instead or take the server away with Calls.serverDown. Each test starts
 * from Host.launch, and most sign in first through Calls.login.
 */
package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.velrito.sales.Calls.login;
import static ua.velrito.sales.Calls.ok;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.velrito.sales.host.Host;

/** The page's own requests through ShellWebViewClient, and ApiProxy's cookie rules. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    @Test
    public void pageRequestsGoThroughTheProxyWithTheStoredCookie() throws Exception {
        Host host = Host.launch();
        login(host);
        WebResourceResponse me = host.get("GET", "/api/me", Map.of("Accept", "application/json"));
        assertEquals(200, me.getStatusCode());
        assertTrue(Host.text(Host.read(me.getData())).contains("\"u1\""));
        // The ETag of the first answer is replayed below as If-None-Match.
        String etag = me.getResponseHeaders().get("Etag");

        // A matching If-None-Match does not reach the page as a 304. The page sees 200 with an
        // empty body and X-Velrito-Not-Modified set to 1.
        WebResourceResponse same = host.get("GET", "/api/me", Map.of("If-None-Match", etag));
        assertEquals(200, same.getStatusCode());
        assertEquals("1", same.getResponseHeaders().get("X-Velrito-Not-Modified"));
        assertEquals(0, Host.read(same.getData()).length);

        // host.get carries no body, so a POST arriving this way is answered 405 with
        // shell_body_lost in its body.
        WebResourceResponse post = host.get("POST", "/api/orders", Map.of());
        assertEquals(405, post.getStatusCode());
        assertTrue(Host.text(Host.read(post.getData())).contains("shell_body_lost"));
        // A full URL on another host gets no response object at all.
        assertNull(host.get("GET", "https://example.org/api/me", Map.of()));

        // With the server unreachable, the proxy produces the 503 itself and puts offline in the
        // body.
        Calls.serverDown(() -> {
            WebResourceResponse offline = host.get("GET", "/api/me", Map.of());
            assertEquals(503, offline.getStatusCode());
            assertTrue(Host.text(Host.read(offline.getData())).contains("offline"));
        });
    }

    @Test
    public void mediaComesFromTheCacheWhenItIsThere() throws Exception {
        Host host = Host.launch();
        login(host);
        // The media id doubles as the file name inside DevicePrefetch.mediaDir, which the write
        // below relies on.
        String id = "fe5fb8657a79fe7d5035593515f2b4fa93759df0acf0fa6badb51f258de740b8";
        WebResourceResponse fromServer = host.get("GET", "/api/media/" + id, Map.of());
        assertEquals("image/png", fromServer.getMimeType());
        assertNotNull(fromServer.getResponseHeaders().get("Etag"));
        byte[] png = Host.read(fromServer.getData());

        try (FileOutputStream out = new FileOutputStream(new File(DevicePrefetch.mediaDir(host.app), id))) {
            out.write(png);
        }
        // With the server gone, the same request still returns 200 with the same MIME type and
        // byte count, so it was served from the file written above.
        Calls.serverDown(() -> {
            WebResourceResponse cached = host.get("GET", "/api/media/" + id, Map.of());
            assertEquals(200, cached.getStatusCode());
            assertEquals("image/png", cached.getMimeType());
            assertEquals(png.length, Host.read(cached.getData()).length);
        });
    }

    @Test
    public void redirectsBecome502AndTheCharsetIsTakenFromContentType() throws Exception {
        Host host = Host.launch();
        // Every request is answered with a 302 whose Content-Type spells the charset parameter
        // name with a capital letter.
        RulesTest.instead(exchange -> {
            exchange.getResponseHeaders().add("Location", "/elsewhere");
            exchange.getResponseHeaders().add("Content-Type", "text/html; Charset=ISO-8859-1");
            RulesTest.answer(exchange, 302, "moved".getBytes(StandardCharsets.ISO_8859_1));
        }, () -> {
            WebResourceResponse moved = host.get("GET", "/api/me", Map.of());
            // The redirect is not followed but reported as 502. Content-Type is split into MIME
            // type and encoding, with the parameter name matched regardless of case, and is then
            // left out of the response headers.
            assertEquals(502, moved.getStatusCode());
            assertEquals("text/html", moved.getMimeType());
            assertEquals("ISO-8859-1", moved.getEncoding());
            assertFalse(moved.getResponseHeaders().containsKey("Content-Type"));
        });
    }

    @Test
    public void sessionPairReadsOnlyTheSessionCookie() {
        // Only the name=value pair of velrito_session is returned, without its attributes.
        assertEquals("velrito_session=abc", ApiProxy.sessionPair("velrito_session=abc; Path=/; HttpOnly"));
        // An empty value, or a Max-Age of 0 even with spaces around the equals sign, gives the
        // empty string rather than null.
        assertEquals("", ApiProxy.sessionPair("velrito_session=; Path=/"));
        assertEquals("", ApiProxy.sessionPair("velrito_session=abc; Max-Age = 0"));
        // A cookie whose name merely starts with velrito_session, or a missing header, gives null,
        // which is distinct from the empty string above.
        assertNull(ApiProxy.sessionPair("velrito_session2=abc"));
        assertNull(ApiProxy.sessionPair(null));
    }

    @Test
    public void aStale401KeepsTheNewerCookie() throws Exception {
        Host host = Host.launch();
        login(host);
        ApiProxy proxy = ApiProxy.get();
        // The last argument sends an old cookie explicitly, and the server answers 401. The proxy
        // still keeps the session stored at login, so the follow-up request through the host gets
        // 200.
        ApiProxy.Response stale = proxy.request("GET", "/api/me", null, null, "velrito_session=old");
        stale.readText();
        assertEquals(401, stale.status);
        assertTrue(proxy.hasSession());
        assertEquals(200, Calls.request(host, "GET", "/api/me", null).getInt("status"));
    }

    @Test
    public void theLoginCookieIsNotKeptBeforeAdoption() throws Exception {
        Host.launch();
        ApiProxy proxy = ApiProxy.get();
        // A login sent straight through the proxy hands back its cookie in loginCookie, but
        // hasSession stays false because nothing was adopted.
        ApiProxy.Response response = proxy.request("POST", "/api/login",
            Map.of("Content-Type", "application/json"),
            "{\"username\":\"olena\",\"password\":\"kava-2026\"}".getBytes(StandardCharsets.UTF_8));
        response.readText();
        assertTrue(response.loginCookie.startsWith("velrito_session="));
        assertFalse(proxy.hasSession());
    }

    @Test
    public void aCookieStoredDuringTheOwnerLookupKeepsItsOwnOwner() throws Exception {
        Host.launch();
        ApiProxy proxy = ApiProxy.get();
        proxy.adoptLogin("velrito_session=a", null);
        // A lookup made with cookie a is answered as user u2, and during that very request cookie
        // b is adopted; any other cookie is answered as u1.
        RulesTest.instead(exchange -> {
            boolean old = "velrito_session=a".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            if (old) proxy.adoptLogin("velrito_session=b", null);
            RulesTest.answer(exchange, 200, ("{\"user\":{\"id\":\"" + (old ? "u2" : "u1") + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        }, () -> {
            // The first check uses cookie a, sees u2 and returns false, and that result must not
            // be pinned on cookie b, which arrived meanwhile. The second check uses b, sees u1 and
            // returns true.
            assertFalse(proxy.sessionBelongsTo("u1"));
            assertTrue(proxy.sessionBelongsTo("u1"));
        });
    }

    @Test
    public void anotherUsersSessionIsDroppedAfterMe() throws Exception {
        Host host = Host.launch();
        login(host);
        ApiProxy proxy = ApiProxy.get();
        // A second user's login is made directly and its cookie adopted, replacing the session of
        // the user who signed in.
        ApiProxy.Response petro = proxy.request("POST", "/api/login", Map.of(),
            "{\"username\":\"petro\",\"password\":\"chai-2026\"}".getBytes(StandardCharsets.UTF_8));
        petro.readText();
        proxy.adoptLogin(petro.loginCookie, null);
        // The adopted session belongs to another user than the signed-in one, so sessionIsOwners
        // is false. After that, hasSession is false both on the proxy and through the VelritoApi
        // session call.
        assertFalse(proxy.sessionIsOwners());
        assertFalse(proxy.hasSession());
        assertFalse(ok(host, "VelritoApi", "session").getBoolean("hasSession"));
    }
}
