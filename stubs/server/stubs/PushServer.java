/*
 * Stands in for the older push registration server (C2DM_HOST), which c2dm/C2DMService posts the
 * device's push token to. Each call carries an X-Ypc-PushAuth header and one form field, metadata,
 * holding a JSON object; the answer's "code" (also the HTTP status) tells the app whether it took.
 * Registered devices are kept in memory (Store.pushDevices, by token).
 *
 * POST register.php   metadata {appId, dvn, m=register-c2dm-device, tkn, udid, uid}
 *      -> {code 200, message, tkn, udid}; 401 without the auth header, 400 no tkn or another m
 * POST unregister.php metadata {appId, type=c2dm, token} -> {code 200, message, token}; 401, 400, 404 not registered
 */
package stubs;

import java.io.IOException;
import java.util.Map;

final class PushServer {
    private PushServer() {
    }

    static void handle(StubServer.Req r) throws IOException {
        Map<String, Object> meta;
        try {
            meta = Json.obj(Json.parse(r.param("metadata", "")));
        } catch (RuntimeException e) {
            meta = null;
        }
        String auth = r.ex.getRequestHeaders().getFirst("X-Ypc-PushAuth");
        if (!r.method.equals("POST") || !r.path.matches("(un)?register\\.php")) {
            answer(r, 404, "No such resource: " + r.method + " " + r.path, Json.of());
        } else if (auth == null || auth.isBlank()) {
            answer(r, 401, "Missing X-Ypc-PushAuth", Json.of());
        } else if (r.path.equals("register.php")) {
            String token = meta == null ? null : (String) meta.get("tkn");
            if (token == null || token.isBlank() || !"register-c2dm-device".equals(meta.get("m"))) {
                answer(r, 400, "metadata needs m=register-c2dm-device and tkn", Json.of());
                return;
            }
            StubServer.store.pushDevices.put(token, meta);
            answer(r, 200, "Device registered", Json.of("tkn", token, "udid", meta.get("udid")));
        } else {
            String token = meta == null ? null : (String) meta.get("token");
            if (token == null || token.isBlank()) {
                answer(r, 400, "metadata needs token", Json.of());
            } else if (StubServer.store.pushDevices.remove(token) == null) {
                answer(r, 404, "Device not registered", Json.of("token", token));
            } else {
                answer(r, 200, "Device unregistered", Json.of("token", token));
            }
        }
    }

    private static void answer(StubServer.Req r, int code, String message, Map<String, Object> body) throws IOException {
        body.put("code", code);
        body.put("message", message);
        r.json(code, body);
    }
}
