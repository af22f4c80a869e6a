/*
 * Stands in for the featured- and shared-collection part of the app's own API (syndication_url), as
 * used by task/mybookfc/*, task/mybooksocial/* and the My Book onboarding questions. Featured
 * collections and the questions come from data/collections.json; who follows what, and the
 * answered questions, are kept in memory.
 *
 * GET v2/my_book/featured_collections [h o f[]=geo:City, ST|natl:true g|lat lon facets[]]
 *     -> {collections [collection], total_count, facets [{facet_name cityState|natl, entries [{term, count}]}]}
 *     A location (g or lat/lon) keeps the collections of its city and the national ones.
 * GET v2/my_book/social/public/collections/{id} limit offset -> {collection, businesses [listing], total_count}; 404
 * PUT v2/my_book/social/collections/{id}/follow | unfollow  -> {collection} (viewer role F or none); 401
 * POST v2/my_book/social/collections/{id}/copy name description -> {collection} a new collection of the
 *     user's own holding the same businesses; 409 for a name in use
 * GET v2/my_book/onboarding_questions -> {questions [{id, collection, question, topic}]} less the answered ones; 401
 * POST v2/my_book/questions question_id answered|skipped -> {question_id}; 404
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class SocialApi {
    private static Map<String, Object> data;
    private static Store owner;
    private static final Map<Long, Set<String>> followed = new ConcurrentHashMap<>();
    private static final Map<Long, Set<String>> answered = new ConcurrentHashMap<>();

    private SocialApi() {
    }

    private static synchronized Map<String, Object> data() throws IOException {
        if (data == null) {
            data = Json.obj(Json.parse(new String(java.nio.file.Files.readAllBytes(Store.dataDir().resolve("collections.json")),
                    java.nio.charset.StandardCharsets.UTF_8)));
        }
        return data;
    }

    static boolean handle(StubServer.Req r) throws IOException {
        synchronized (SocialApi.class) {
            // What users did is kept per run of the server: a new store starts it afresh.
            if (owner != StubServer.store) {
                owner = StubServer.store;
                followed.clear();
                answered.clear();
            }
        }
        String[] s = r.path.split("/");
        if (r.path.equals("v2/my_book/featured_collections")) featured(r);
        else if (r.path.startsWith("v2/my_book/social/public/collections/") && s.length == 6) publicCollection(r, s[5]);
        else if (r.path.startsWith("v2/my_book/social/collections/") && s.length == 6 && !s[5].equals("scope")) action(r, s[4], s[5]);
        else if (r.path.equals("v2/my_book/onboarding_questions")) questions(r);
        else if (r.path.equals("v2/my_book/questions")) answer(r);
        else return false;
        return true;
    }

    /** How many featured collections the user follows in this run of the server (MyBookApi's summary). */
    static synchronized int followedCount(Map<String, Object> user) {
        return owner != StubServer.store ? 0 : followed.getOrDefault(Store.userId(user), Set.of()).size();
    }

    private static List<Map<String, Object>> all() throws IOException {
        return Store.list(data().get("featured"));
    }

    private static Map<String, Object> find(String id) throws IOException {
        for (Map<String, Object> c : all()) if (c.get("unique_collection_id").equals(id)) return c;
        return null;
    }

    /** A featured collection as FeaturedCollection.parse reads it, for the viewer of r. */
    private static Map<String, Object> collection(StubServer.Req r, Map<String, Object> c) {
        String id = (String) c.get("unique_collection_id");
        Map<String, Object> u = r.user();
        int followers = 0;
        for (Set<String> f : followed.values()) if (f.contains(id)) followers++;
        boolean follows = u != null && followed.getOrDefault(Store.userId(u), Set.of()).contains(id);
        Map<String, Object> out = Json.of("code", id, "unique_collection_id", id, "shared_collection_id", id, "name", c.get("name"),
                "description", c.get("description"), "location", c.get("location"), "type", "SHARED", "subtype", c.get("subtype"),
                "scope", "PUBLIC", "icon", c.get("icon"), "owner", c.get("owner"), "views", c.get("views"),
                "count", Json.arr(c.get("businesses")).size(), "follower_count", followers,
                "mybook_shared_url", r.base() + "/collections/" + id);
        out.put("viewer", Json.of("role", follows ? "F" : ""));
        return out;
    }

    private static void featured(StubServer.Req r) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        String geo = null;
        boolean natl = false;
        for (String f : r.all("f[]")) {
            if (f.startsWith("geo:")) geo = f.substring(4).trim();
            if (f.equals("natl:true")) natl = true;
        }
        double[] from = Listings.origin(r);
        Map<String, Object> near = from == null ? null : StubServer.store.nearestPlace(from[0], from[1]);
        String city = near == null ? null : near.get("city") + ", " + near.get("state");
        for (Map<String, Object> c : all()) {
            String loc = (String) c.get("location");
            boolean keep = geo != null ? geo.equalsIgnoreCase(loc) : natl ? loc == null : city == null || loc == null || city.equalsIgnoreCase(loc);
            if (keep) found.add(c);
        }
        int o = Math.max(0, r.intParam("o", 0)), h = r.intParam("h", 20);
        List<Object> out = new ArrayList<>();
        for (int i = o; i < Math.min(found.size(), o + h); i++) out.add(collection(r, found.get(i)));
        Map<String, Object> body = Json.of("collections", out, "total_count", found.size());
        if (!r.all("facets[]").isEmpty()) {
            Map<String, Integer> cities = new java.util.LinkedHashMap<>();
            int national = 0;
            for (Map<String, Object> c : all()) {
                if (c.get("location") == null) national++;
                else cities.merge((String) c.get("location"), 1, Integer::sum);
            }
            List<Object> entries = new ArrayList<>();
            cities.forEach((term, n) -> entries.add(Json.of("term", term, "count", n)));
            body.put("facets", List.of(Json.of("facet_name", "cityState", "entries", entries),
                    Json.of("facet_name", "natl", "entries", List.of(Json.of("term", "T", "count", national)))));
        }
        r.json(body);
    }

    private static void publicCollection(StubServer.Req r, String id) throws IOException {
        Map<String, Object> c = find(id);
        if (c == null) {
            r.error(404, "collection_not_found", "No collection " + id);
            return;
        }
        List<Object> ypids = Json.arr(c.get("businesses"));
        int o = Math.max(0, r.intParam("offset", 0)), h = r.intParam("limit", 10);
        List<Object> out = new ArrayList<>();
        for (int i = o; i < Math.min(ypids.size(), o + h); i++) {
            out.add(Listings.listing(r, StubServer.store.businesses.get((String) ypids.get(i)), null, null, null));
        }
        r.json(Json.of("collection", collection(r, c), "businesses", out, "total_count", ypids.size()));
    }

    private static void action(StubServer.Req r, String id, String what) throws IOException {
        Map<String, Object> user = r.requireUser();
        if (user == null) return;
        Map<String, Object> c = find(id);
        if (c == null) {
            r.error(404, "collection_not_found", "No collection " + id);
            return;
        }
        Set<String> mine = followed.computeIfAbsent(Store.userId(user), k -> ConcurrentHashMap.newKeySet());
        switch (what) {
            case "follow" -> mine.add(id);
            case "unfollow" -> mine.remove(id);
            case "copy" -> {
                Store.Book book = StubServer.store.book(user);
                String name = r.param("name", (String) c.get("name")).trim();
                synchronized (book) {
                    for (Map<String, Object> other : book.collections.values()) {
                        if (name.equalsIgnoreCase((String) other.get("name"))) {
                            r.error(409, "duplicate_name", "You already have a collection named " + name + ".");
                            return;
                        }
                    }
                    String code = "c" + StubServer.store.newId();
                    book.collections.put(code, Json.of("code", code, "name", name, "description", r.param("description", (String) c.get("description")),
                            "type", "USER_DEFINED", "scope", "PRIVATE"));
                    for (Object ypid : Json.arr(c.get("businesses"))) {
                        book.businesses.computeIfAbsent((String) ypid, k -> new LinkedHashSet<>()).add(code);
                        book.businessTimes.put((String) ypid, MyBookApi.stamp());
                    }
                    r.json(Json.of("collection", Listings.collection(book, code)));
                }
                return;
            }
            default -> {
                r.error(404, "not_found", "No such action: " + what);
                return;
            }
        }
        r.json(Json.of("collection", collection(r, c)));
    }

    private static void questions(StubServer.Req r) throws IOException {
        Map<String, Object> user = r.requireUser();
        if (user == null) return;
        Set<String> done = answered.getOrDefault(Store.userId(user), Set.of());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> q : Store.list(data().get("questions"))) if (!done.contains(q.get("id"))) out.add(q);
        r.json(Json.of("questions", out));
    }

    private static void answer(StubServer.Req r) throws IOException {
        Map<String, Object> user = r.requireUser();
        if (user == null) return;
        String id = r.param("question_id");
        for (Map<String, Object> q : Store.list(data().get("questions"))) {
            if (q.get("id").equals(id)) {
                answered.computeIfAbsent(Store.userId(user), k -> ConcurrentHashMap.newKeySet()).add(id);
                r.json(Json.of("question_id", id));
                return;
            }
        }
        r.error(404, "question_not_found", "No question " + id);
    }
}
