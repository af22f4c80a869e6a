/*
 * Stands in for every server the app talks to, on one port of this machine:
 *   /            the app's own API (syndication_url, HTTP_HOST, HTTPS_HOST)   ConsumerApi, MyBookApi, UserApi, EventsApi
 *   /login/      the sign-in / OAuth server (login_url)                        LoginServer
 *   /photos/     the photo upload API (yup_url)                                PhotoServer
 *   /cdn/        the photo CDN and image hosts (photos_cdn_url_default)        PhotoServer
 *   /geo/        the geocoder (bing_url)                                       GeoServer
 *   /weather     the weather feed (WEATHER_HOST)                               GeoServer
 *   /ypcst/      the YPCST tracking server (ypcst_url)                         TrackingServer
 *   /opis/       the OPIS gas price service (opis_url)                         OpisServer
 *   /tripadvisor/ TripAdvisor's reviews pages (trip_advisor.reviews_url)       TripAdvisorServer
 *   /c2dm/       the older push registration server (C2DM_HOST)                PushServer
 *   /pta/        the PTA site's school dashboard (pta_insider_web_url)         UserApi
 *   /V2/API.SVC/, /MOBILE/  the 360 panorama service (com/rallerex)            panorama/PanoramaHandler
 * Answers are computed from the data set in stubs/server/stubs/data (or -Dstubs.data=DIR) and from
 * what earlier requests stored (in memory). Start: java -cp DIR stubs.StubServer [port], or from a
 * test StubServer.start(0). Run from the repository root (data paths are relative to it).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.panorama.PanoramaHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final PanoramaHandler PANORAMA = new PanoramaHandler();
    private static HttpServer server;
    static Store store;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub servers on http://localhost:" + port + "/");
    }

    /** Starts on the port (0 picks a free one) with a fresh copy of the data set; returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = new Store(Store.dataDir());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The base address, e.g. http://localhost:8080 (no trailing slash). */
    public static synchronized String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The new businesses and listing edits sent so far, oldest first: what a reviewer would get. */
    public static List<Map<String, Object>> listingChanges() {
        Store s = store;
        synchronized (s.listingChanges) {
            return new ArrayList<>(s.listingChanges);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getPath();
        if (raw.startsWith("/V2/API.SVC/") || raw.startsWith("/MOBILE/")) {
            PANORAMA.handle(ex);
            return;
        }
        try {
            Req r = new Req(ex);
            String p = r.path;
            if (p.startsWith("login/")) LoginServer.handle(r.sub("login/"));
            else if (p.startsWith("photos/")) PhotoServer.handleApi(r.sub("photos/"));
            else if (p.startsWith("cdn/")) PhotoServer.handleImage(r.sub("cdn/"));
            else if (p.startsWith("geo/")) GeoServer.handleGeocoder(r.sub("geo/"));
            else if (p.equals("weather")) GeoServer.handleWeather(r);
            else if (p.startsWith("ypcst/")) TrackingServer.handle(r.sub("ypcst/"));
            else if (p.startsWith("opis/")) OpisServer.handle(r.sub("opis/"));
            else if (p.startsWith("tripadvisor/")) TripAdvisorServer.handle(r.sub("tripadvisor/"));
            else if (p.startsWith("c2dm/")) PushServer.handle(r.sub("c2dm/"));
            else if (!ConsumerApi.handle(r) && !EventsApi.handle(r) && !SocialApi.handle(r) && !MyBookApi.handle(r) && !UserApi.handle(r)) {
                r.error(404, "not_found", "No such resource: " + r.method + " /" + p);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                byte[] b = Json.write(Json.of("error", List.of(String.valueOf(t)), "message", String.valueOf(t))).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** One request: its method, path below the stand-in's prefix, parameters (query and form body) and body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, List<String>> params;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            String raw = ex.getRequestURI().getRawPath();
            this.path = decode(raw.replaceAll("^/+", ""));
            this.params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                this.body = out.toByteArray();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("application/json") && body.length > 0) {
                Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8))).forEach((k, v) -> add(k, String.valueOf(v)));
            }
        }

        private Req(Req r, String path) {
            this.ex = r.ex;
            this.method = r.method;
            this.path = path;
            this.params = r.params;
            this.body = r.body;
        }

        Req sub(String prefix) {
            return new Req(this, path.substring(prefix.length()));
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        String param(String name, String dflt) {
            String v = param(name);
            return v == null || v.isEmpty() ? dflt : v;
        }

        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(name, List.of())) if (!v.isEmpty()) out.add(v);
            return out;
        }

        int intParam(String name, int dflt) {
            try {
                return Integer.parseInt(param(name, String.valueOf(dflt)).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        Double doubleParam(String name) {
            try {
                String v = param(name);
                return v == null || v.isEmpty() ? null : Double.valueOf(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        boolean flag(String name) {
            String v = param(name);
            return "true".equalsIgnoreCase(v) || "1".equals(v);
        }

        /** The address clients used to reach this server, e.g. http://localhost:8080. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
        }

        /** The access token sent as oauth_token, access_token or an Authorization: Bearer header. */
        String token() {
            String t = param("oauth_token", param("access_token"));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (t == null && auth != null && auth.startsWith("Bearer ")) t = auth.substring(7).trim();
            return t;
        }

        /** The signed-in user the token belongs to, or null. */
        Map<String, Object> user() {
            return store.userForToken(token());
        }

        /** The signed-in user; when there is none this answers 401 and returns null. */
        Map<String, Object> requireUser() throws IOException {
            Map<String, Object> u = user();
            if (u == null) error(401, "invalid_token", "Unauthorized: sign in required");
            return u;
        }

        void json(int status, Object body) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
        }

        void json(Object body) throws IOException {
            json(200, body);
        }

        /** The error shape the app reads: "error" (list), "error_reason" and "message". */
        void error(int status, String reason, String message) throws IOException {
            json(status, Json.of("error", List.of(message), "error_reason", reason, "message", message));
        }

        void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        void header(String name, String value) {
            ex.getResponseHeaders().set(name, value);
        }
    }
}
