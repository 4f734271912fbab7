/*
 * The start command's run: launches the app through Host and plays each JSON line of the calls
 * file as the page, the user or the device would, printing one JSON line per reply and then what
 * the device showed. Lines: {"call":"Plugin.method","options":{..}}, {"get":"/api/..",
 * "method":"GET","headers":{..}}, {"host":"stop"|"start"|"restart"}, {"host":"back","page":"1"},
 * {"host":"network","type":"wifi"|"cellular"|"none"}, {"host":"grant","permission":".."},
 * {"host":"worker"}, {"host":"server","up":false} (the stand-in server stops or starts; "reset":true gives it fresh
 * data and forgets its sessions).
 */
package ua.velrito.sales.host;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        Host host = Host.launch();
        print(new JSONObject().put("host", "launched"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("velrito.calls")),
                StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            JSONObject in = new JSONObject(line);
            JSONObject out;
            if (in.has("call")) {
                String[] name = in.getString("call").split("\\.", 2);
                out = new JSONObject().put("call", in.getString("call"))
                    .put("reply", host.call(name[0], name[1], in.optJSONObject("options")));
            } else if (in.has("get")) {
                out = response(host.get(in.optString("method", "GET"), in.getString("get"),
                    Host.strings(in.optJSONObject("headers")))).put("get", in.getString("get"));
            } else {
                out = host(host, in);
            }
            for (JSONObject event : host.events) print(event);
            host.events.clear();
            print(out);
            for (JSONObject shown : host.device()) print(shown);
        }
    }

    private static JSONObject host(Host host, JSONObject in) throws Exception {
        String what = in.getString("host");
        JSONObject out = new JSONObject().put("host", what);
        switch (what) {
            case "stop" -> host.stop();
            case "start" -> host.start();
            case "restart" -> host.restart();
            case "back" -> out.put("movedToBack", host.back(in.optString("page", "0")));
            case "network" -> host.network(in.getString("type"));
            case "grant" -> host.grant(in.getString("permission"));
            case "worker" -> out.put("work", host.worker());
            case "server" -> {
                if (in.optBoolean("reset")) Host.server.reset();
                if (in.optBoolean("up", true)) Host.server.start(); else Host.server.stop();
            }
            default -> throw new IllegalArgumentException("unknown host line: " + what);
        }
        return out.put("done", true);
    }

    private static JSONObject response(WebResourceResponse response) throws Exception {
        if (response == null) return new JSONObject().put("intercepted", false);
        byte[] body = Host.read(response.getData());
        JSONObject out = new JSONObject().put("status", response.getStatusCode())
            .put("reason", response.getReasonPhrase()).put("mimeType", response.getMimeType())
            .put("encoding", response.getEncoding())
            .put("headers", response.getResponseHeaders() == null ? null
                : new JSONObject(response.getResponseHeaders()));
        if (response.getMimeType().startsWith("image/")) {
            return out.put("bytes", body.length).put("sha256",
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)));
        }
        return out.put("body", Host.text(body));
    }

    private static void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }
}
