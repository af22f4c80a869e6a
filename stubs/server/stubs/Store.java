/*
 * Part of the stand-in servers (see StubServer): the data set they answer from (places, businesses,
 * users, reviews, showtimes, events, admin settings in data/*.json) and what users add while it runs (accounts, tokens,
 * My Book collections, saved businesses and coupons, notes, history, reviews, votes, photos, push devices), kept
 * in memory only.
 */
package stubs;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Store {
    static final long TOKEN_SECONDS = 30L * 24 * 3600;

    final List<Map<String, Object>> places;
    final Map<String, Map<String, Object>> businesses = new LinkedHashMap<>();
    final List<Map<String, Object>> users = new ArrayList<>();
    final List<Map<String, Object>> reviews = new ArrayList<>();
    final List<Map<String, Object>> showtimes;
    final List<Map<String, Object>> events;
    final Map<String, Object> settings;
    final List<Map<String, Object>> photos = new ArrayList<>();
    final Map<String, Set<Long>> helpfulVotes = new ConcurrentHashMap<>();
    final Map<String, String> shortUrls = new ConcurrentHashMap<>();
    /** The devices registered for push (PushServer), by token, with what they sent. */
    final Map<String, Map<String, Object>> pushDevices = new ConcurrentHashMap<>();
    /** New businesses and listing edits users sent, awaiting review. */
    final List<Map<String, Object>> listingChanges = new ArrayList<>();
    /** The older trackers' logged clicks, requests and impressions, in arrival order. */
    final List<Object> logged = new ArrayList<>();
    /** The places each visitor (vid) or user (id) sent to the location tracker, in arrival order. */
    final Map<String, List<String>> trackedLocations = new ConcurrentHashMap<>();
    /** The quick ratings (ypid -> rating) of each visitor (vrid) or signed-in user (id). */
    final Map<String, Map<String, Integer>> quickRatings = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Book> books = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(990000);

    /** One user's My Book: collections, saved businesses (with their collections), coupons, notes, history. */
    static final class Book {
        final Map<String, Map<String, Object>> collections = new LinkedHashMap<>();
        final Map<String, Set<String>> businesses = new LinkedHashMap<>();
        final Map<String, Long> businessTimes = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> coupons = new LinkedHashMap<>();
        final List<Map<String, Object>> notes = new ArrayList<>();
        final List<Map<String, Object>> activities = new ArrayList<>();
        final Map<String, Object> preferences = new LinkedHashMap<>();
    }

    Store(Path dir) throws IOException {
        places = list(read(dir, "places.json"));
        for (Map<String, Object> b : list(read(dir, "businesses.json"))) businesses.put((String) b.get("ypid"), b);
        users.addAll(list(read(dir, "users.json")));
        reviews.addAll(list(read(dir, "reviews.json")));
        showtimes = list(read(dir, "showtimes.json"));
        events = list(read(dir, "events.json"));
        settings = Json.obj(read(dir, "settings.json"));
    }

    /** -Dstubs.data, else stubs/server/stubs/data under the working directory or two levels above the classes. */
    static Path dataDir() {
        String prop = System.getProperty("stubs.data");
        if (prop != null) return Paths.get(prop);
        Path rel = Paths.get("stubs", "server", "stubs", "data");
        if (Files.isDirectory(rel)) return rel;
        try {
            Path classes = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.getParent().getParent().resolve(rel);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Path dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    // ---- users and tokens

    synchronized Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users) if (((String) u.get("email")).equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    synchronized Map<String, Object> userById(Object id) {
        for (Map<String, Object> u : users) if (String.valueOf(u.get("id")).equals(String.valueOf(id))) return u;
        return null;
    }

    synchronized Map<String, Object> addUser(Map<String, Object> u) {
        u.put("id", Long.valueOf(newId()));
        users.add(u);
        return u;
    }

    synchronized void removeUser(Map<String, Object> u) {
        users.remove(u);
        tokens.values().removeIf(id -> id.equals(userId(u)));
        books.remove(userId(u));
    }

    String issueToken(Map<String, Object> user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId(user));
        return t;
    }

    void revoke(String token) {
        if (token != null) tokens.remove(token);
    }

    Map<String, Object> userForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : userById(id);
    }

    static long userId(Map<String, Object> u) {
        return ((Number) u.get("id")).longValue();
    }

    /** The user's My Book, created with the default collections on first use. */
    Book book(Map<String, Object> user) {
        return books.computeIfAbsent(userId(user), id -> {
            Book b = new Book();
            b.collections.put("favorites", Json.of("code", "favorites", "name", "Favorites", "description", "Places I like", "type", "DEFAULT", "scope", "PRIVATE", "icon", "favorites"));
            b.collections.put("coupons", Json.of("code", "coupons", "name", "Coupons", "description", "Saved coupons", "type", "SYSTEM", "scope", "PRIVATE", "icon", "coupons"));
            return b;
        });
    }

    // ---- places (geocoding) and distance

    /** The place a "g" text names: a zip code, "City, ST", "City ST" or a city name; null if unknown. */
    Map<String, Object> geocode(String text) {
        if (text == null) return null;
        String t = text.trim().toLowerCase(Locale.US).replaceAll(",?\\s*usa$", "");
        if (t.isEmpty()) return null;
        for (Map<String, Object> p : places) {
            for (Object z : Json.arr(p.get("zips"))) if (t.contains((String) z)) return p;
        }
        for (Map<String, Object> p : places) {
            String city = ((String) p.get("city")).toLowerCase(Locale.US);
            String st = ((String) p.get("state")).toLowerCase(Locale.US);
            String stName = ((String) p.get("state_name")).toLowerCase(Locale.US);
            String rest = t.startsWith(city) ? t.substring(city.length()).replaceAll("^[,\\s]+", "").replaceAll("\\s+\\d{5}$", "") : null;
            if (rest != null && (rest.isEmpty() || rest.equals(st) || rest.equals(stName))) return p;
            for (Object n : Json.arr(p.get("neighborhoods"))) {
                if (t.startsWith(((String) n).toLowerCase(Locale.US))) return p;
            }
        }
        return null;
    }

    Map<String, Object> nearestPlace(double lat, double lon) {
        Map<String, Object> best = null;
        double bestD = Double.MAX_VALUE;
        for (Map<String, Object> p : places) {
            double d = miles(lat, lon, num(p.get("latitude")), num(p.get("longitude")));
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = 3958.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    // ---- reviews

    synchronized List<Map<String, Object>> reviewsOf(String ypid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : reviews) if (ypid.equals(r.get("ypid"))) out.add(r);
        out.sort((a, b) -> ((String) b.get("created_at")).compareTo((String) a.get("created_at")));
        return out;
    }

    synchronized Map<String, Object> review(String id) {
        for (Map<String, Object> r : reviews) if (r.get("id").equals(id)) return r;
        return null;
    }

    synchronized List<Map<String, Object>> photosOf(String ypid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : photos) if (ypid.equals(p.get("ext_id")) && !Boolean.TRUE.equals(p.get("deleted"))) out.add(p);
        return out;
    }

    synchronized Map<String, Object> photo(String idOrPath) {
        for (Map<String, Object> p : photos) if (idOrPath.equals(p.get("id")) || idOrPath.equals(p.get("image_path"))) return p;
        return null;
    }

    Set<Long> votes(String reviewId) {
        return helpfulVotes.computeIfAbsent(reviewId, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
    }
}
