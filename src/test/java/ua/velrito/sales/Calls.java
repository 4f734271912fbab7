package ua.velrito.sales;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;

import ua.velrito.sales.host.Host;

/** Plugin calls as the page makes them, with their options given as name, value pairs. */
final class Calls {
    private Calls() {
    }

    /** A test step that may throw. */
    interface Body {
        void run() throws Exception;
    }

    /** Runs body with the stand-in server stopped, then starts it again. */
    static void serverDown(Body body) throws Exception {
        Host.server.stop();
        try {
            body.run();
        } finally {
            Host.server.start();
        }
    }

    static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /** The data of a call that must succeed. */
    static JSONObject ok(Host host, String plugin, String method, Object... pairs) throws Exception {
        JSONObject reply = host.call(plugin, method, options(pairs));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONObject data = reply.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** The error code of a call that must fail. */
    static String code(Host host, String plugin, String method, Object... pairs) throws Exception {
        JSONObject reply = host.call(plugin, method, options(pairs));
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").optString("code");
    }

    static JSONObject request(Host host, String method, String path, String body) throws Exception {
        return ok(host, "VelritoApi", "request", "method", method, "path", path,
            "headers", options("Content-Type", "application/json", "Accept", "application/json"),
            "body", body == null ? JSONObject.NULL : body);
    }

    static JSONObject login(Host host, String username, String password) throws Exception {
        return request(host, "POST", "/api/login",
            options("username", username, "password", password).toString());
    }

    /** Olena, the user with device sync, signed in. */
    static JSONObject login(Host host) throws Exception {
        return login(host, "olena", "kava-2026");
    }
}
