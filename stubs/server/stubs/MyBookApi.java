/*
 * Stands in for the My Book (favourites) part of the app's own API (syndication_url), as used by
 * task/mybook/*, task/favorite/* and the history tasks. Every call needs oauth_token (401 without);
 * what a user saves is kept in memory (Store.Book) and read back. Shapes: listing/collection see
 * Listings (each collection has its mybook_shared_url, which opens once it is public); note
 * (BusinessNote.parse) {noteid, ypid, notes, ts, uvrid}.
 *
 * GET    v2/my_book/collections [roles s order]          -> {collections [collection], total_count (saved businesses)}
 * GET    v2/my_book/possible_collections                  -> {collections [collection]}
 * POST   v2/my_book/collections name description icon_id  -> {collection}; 400 no name, 409 same name
 * GET    v2/my_book/collections/{code} h o s order lat lon -> {collection, businesses [listing], total_count}; 404
 * GET    v2/my_book/collections/{code}/nearby lat lon h o  -> same, by distance
 * PUT    v2/my_book/collections/{code} name description icon_id -> {collection}
 * DELETE v2/my_book/collections/{code}                    -> {collection}; 403 for the default ones
 * PUT    v2/my_book/social/collections/{code}/scope visibility=public|private -> {collection}
 * GET    v2/my_book/businesses [h o s=activity|name|distance order lat lon] -> {businesses, total_count}
 * GET    v2/my_book/businesses/nearby lat lon h o         -> {businesses, total_count} by distance
 * POST   v2/my_book/businesses ypid [c]                   -> listing (personalization.collections)
 * PUT    v2/my_book/businesses ypid c[]                   -> listing, in exactly those collections
 * DELETE v2/my_book/businesses ypid                       -> {ypid}; 404 when not saved
 * GET    v2/my_book/coupons h o                           -> {coupons [coupon + business], total_count}
 * POST   v2/my_book/coupons ypid coupons[]                -> {coupons [..]}; 404 unknown coupon
 * DELETE v2/my_book/coupons coupon_id                     -> {coupon_id}
 * GET    v2/my_book/notes | v2/consumer/businesses/notes ypid -> {notes [note]}
 * POST   v2/my_book/notes ypid note | v2/my_book/notes/{ts} note -> note; DELETE v2/my_book/notes/{ts}
 * GET    v2/my_book/users [recent_businesses recent_coupons] -> {recent_businesses, recent_coupons,
 *        personalization {listings "n", coupons "n", owned_collections "n", followed_collections "n", notes "n"}}
 * GET    v2/my_book/activities type=businesses|searches limit offset -> {activities [{business, ts,
 *        type, label, is_reviewed_by_current_user} | {query, geo, geoinfo, ts}]}
 * DELETE v2/my_book/activities | v2/my_book/activities/click/{ts}
 * GET    v2/my_book/preferences [type] -> {shortcuts [{name}], interests [{code, selected}], locations {}}
 * POST   v2/my_book/preferences type[shortcuts][] type[interests][] type[locations][id]
 * POST   v2/my_book/calls ypid calls                      -> {ypid, calls}
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Routes each My Book request by its third path segment to one handler, after requireUser has
 * already answered any request without a signed-in user, and runs that handler while holding the
 * lock on the user's Store.Book, so requests sharing a Book never interleave. Saved businesses
 * live in book.businesses as a map from ypid to a set of collection codes, and book.businessTimes
 * holds each ypid's save stamp, which drives the default activity sort. A business whose set
 * becomes empty is removed, and deleting a user-defined collection strips its code from every set
 * in the same way. Notes and history are listed by walking their lists backwards. Business, coupon
 * and history lists are then cut to one page by h/o or offset/limit, with total_count giving the
 * size before paging. stamp() hands out strictly increasing millisecond values, so two saves or
 * notes in the same millisecond still get distinct ts values that later paths can address.
 */
final class MyBookApi {
    private static long lastStamp;

    private MyBookApi() {
    }

    private static Store store() {
        return StubServer.store;
    }

    /** A unique, increasing millisecond time: notes and history entries are addressed by it. */
    static synchronized long stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return lastStamp;
    }

    static boolean handle(StubServer.Req r) throws IOException {
        String p = r.path;
        if (!p.startsWith("v2/my_book/") && !p.equals("v2/consumer/businesses/notes")) return false;
        Map<String, Object> user = r.requireUser();
        if (user == null) return true;
        Store.Book book = store().book(user);
        synchronized (book) {
            String[] s = p.split("/");
            String head = p.startsWith("v2/consumer/") ? "notes" : s.length > 2 ? s[2] : "";
            switch (head) {
                case "collections", "possible_collections" -> collections(r, book, s);
                case "social" -> scope(r, book, s);
                case "businesses" -> businesses(r, book, s.length > 3 && s[3].equals("nearby"));
                case "coupons" -> coupons(r, book);
                case "notes" -> notes(r, book, s.length > 3 && s[1].equals("my_book") ? s[3] : null);
                case "users" -> summary(r, book);
                case "activities" -> activities(r, book, user, s.length > 4 ? s[4] : null);
                case "preferences" -> preferences(r, book);
                case "calls" -> r.json(Json.of("ypid", r.param("ypid"), "calls", r.param("calls")));
                default -> r.error(404, "not_found", "No such My Book resource: " + p);
            }
        }
        return true;
    }

    private static void collections(StubServer.Req r, Store.Book book, String[] s) throws IOException {
        if (s.length == 3) {
            if (r.method.equals("POST")) {
                Map<String, Object> c = Json.of("type", "USER_DEFINED", "scope", "PRIVATE");
                if (!edit(r, book, c)) return;
                String code = "c" + store().newId();
                c.put("code", code);
                book.collections.put(code, c);
                r.json(Json.of("collection", Listings.collection(book, code)));
                return;
            }
            List<Object> out = new ArrayList<>();
            for (String code : book.collections.keySet()) out.add(Listings.collection(book, code));
            r.json(Json.of("collections", out, "total_count", book.businesses.size()));
            return;
        }
        String code = s[3];
        if (!book.collections.containsKey(code)) {
            r.error(404, "collection_not_found", "No collection " + code);
            return;
        }
        switch (r.method) {
            case "PUT", "POST" -> {
                if (edit(r, book, book.collections.get(code))) r.json(Json.of("collection", Listings.collection(book, code)));
            }
            case "DELETE" -> {
                if (!"USER_DEFINED".equals(book.collections.get(code).get("type"))) {
                    r.error(403, "forbidden", "This collection can't be deleted.");
                    return;
                }
                Map<String, Object> gone = Listings.collection(book, code);
                book.collections.remove(code);
                for (Set<String> cols : book.businesses.values()) cols.remove(code);
                book.businesses.values().removeIf(Set::isEmpty);
                r.json(Json.of("collection", gone));
            }
            default -> {
                List<String> ypids = new ArrayList<>();
                book.businesses.forEach((ypid, cols) -> {
                    if (cols.contains(code)) ypids.add(ypid);
                });
                Map<String, Object> out = page(r, book, ypids, s.length > 4 && s[4].equals("nearby"));
                out.put("collection", Listings.collection(book, code));
                r.json(out);
            }
        }
    }

    /** Applies name, description and icon_id; false (after answering 400/409) when the name is bad. */
    private static boolean edit(StubServer.Req r, Store.Book book, Map<String, Object> c) throws IOException {
        String name = r.param("name");
        if (name != null) {
            if (name.isBlank()) {
                r.error(400, "missing_name", "Please name the collection.");
                return false;
            }
            for (Map<String, Object> other : book.collections.values()) {
                if (other != c && name.trim().equalsIgnoreCase((String) other.get("name"))) {
                    r.error(409, "duplicate_name", "You already have a collection named " + name.trim() + ".");
                    return false;
                }
            }
            c.put("name", name.trim());
        } else if (c.get("name") == null) {
            r.error(400, "missing_name", "Please name the collection.");
            return false;
        }
        if (r.param("description") != null) c.put("description", r.param("description"));
        if (r.param("icon_id") != null) c.put("icon", r.param("icon_id"));
        return true;
    }

    private static void scope(StubServer.Req r, Store.Book book, String[] s) throws IOException {
        String code = s.length > 4 ? s[4] : null;
        Map<String, Object> c = code == null ? null : book.collections.get(code);
        if (c == null) {
            r.error(404, "collection_not_found", "No collection " + code);
            return;
        }
        boolean pub = "public".equalsIgnoreCase(r.param("visibility"));
        c.put("scope", pub ? "PUBLIC" : "PRIVATE");
        r.json(Json.of("collection", Listings.collection(book, code)));
    }

    /** One page (h, o) of saved businesses sorted by s/order, or by distance from lat/lon. */
    private static Map<String, Object> page(StubServer.Req r, Store.Book book, List<String> ypids, boolean nearby) {
        double[] from = Listings.origin(r);
        String sort = nearby ? "distance" : r.param("s", "activity");
        List<Map<String, Object>> list = new ArrayList<>();
        for (String y : ypids) list.add(store().businesses.get(y));
        Comparator<Map<String, Object>> order = switch (sort) {
            case "name" -> Comparator.comparing(b -> ((String) b.get("name")).toLowerCase(Locale.US));
            case "distance" -> from == null ? Comparator.comparing(b -> 0)
                    : Comparator.comparingDouble(b -> Store.miles(from[0], from[1], Store.num(b.get("latitude")), Store.num(b.get("longitude"))));
            default -> Comparator.comparingLong(b -> book.businessTimes.get((String) b.get("ypid")));
        };
        if (!sort.equals("distance") && "desc".equalsIgnoreCase(r.param("order", sort.equals("activity") ? "desc" : "asc"))) order = order.reversed();
        list.sort(order);
        int o = Math.max(0, r.intParam("o", 0)), h = r.intParam("h", 50);
        List<Object> out = new ArrayList<>();
        for (int i = o; i < Math.min(list.size(), o + h); i++) out.add(Listings.listing(r, list.get(i), from == null ? null : from[0], from == null ? null : from[1], null));
        return Json.of("businesses", out, "total_count", list.size());
    }

    private static void businesses(StubServer.Req r, Store.Book book, boolean nearby) throws IOException {
        if (r.method.equals("GET")) {
            r.json(page(r, book, new ArrayList<>(book.businesses.keySet()), nearby));
            return;
        }
        String ypid = r.param("ypid");
        Map<String, Object> b = ConsumerApi.business(r, ypid);
        if (b == null) return;
        switch (r.method) {
            case "POST", "PUT" -> {
                List<String> codes = r.method.equals("PUT") ? r.all("c[]") : r.all("c");
                if (codes.isEmpty() && !r.method.equals("PUT")) codes = List.of("favorites");
                for (String code : codes) {
                    if (!book.collections.containsKey(code) || code.equals("coupons")) {
                        r.error(404, "collection_not_found", "No collection " + code);
                        return;
                    }
                }
                Set<String> cols = book.businesses.computeIfAbsent(ypid, k -> new LinkedHashSet<>());
                if (r.method.equals("PUT")) cols.clear();
                cols.addAll(codes);
                if (cols.isEmpty()) book.businesses.remove(ypid);
                book.businessTimes.put(ypid, stamp());
                r.json(Listings.listing(r, b, null, null, null));
            }
            case "DELETE" -> {
                if (book.businesses.remove(ypid) == null) {
                    r.error(404, "not_saved", "This business is not in your favorites.");
                    return;
                }
                book.businessTimes.remove(ypid);
                r.json(Json.of("ypid", ypid));
            }
            default -> r.error(405, "method_not_allowed", r.method);
        }
    }

    private static void coupons(StubServer.Req r, Store.Book book) throws IOException {
        switch (r.method) {
            case "POST" -> {
                Map<String, Object> b = ConsumerApi.business(r, r.param("ypid"));
                if (b == null) return;
                List<Object> saved = new ArrayList<>();
                for (String id : r.all("coupons[]")) {
                    Map<String, Object> c = coupon(b, id);
                    if (c == null) {
                        r.error(404, "coupon_not_found", "No coupon " + id);
                        return;
                    }
                    book.coupons.put(id, Json.of("ypid", b.get("ypid"), "ts", stamp()));
                    saved.add(c);
                }
                r.json(Json.of("coupons", saved));
            }
            case "DELETE" -> {
                String id = r.param("coupon_id");
                if (book.coupons.remove(id) == null) {
                    r.error(404, "coupon_not_found", "Coupon " + id + " is not saved.");
                    return;
                }
                r.json(Json.of("coupon_id", id));
            }
            default -> {
                List<Object> all = savedCoupons(r, book);
                int o = Math.max(0, r.intParam("o", 0)), h = r.intParam("h", 50);
                r.json(Json.of("coupons", all.subList(Math.min(o, all.size()), Math.min(all.size(), o + Math.max(0, h))), "total_count", all.size()));
            }
        }
    }

    private static Map<String, Object> coupon(Map<String, Object> b, String id) {
        for (Object c : b.get("coupons") == null ? List.of() : Json.arr(b.get("coupons"))) {
            if (id.equals(Json.obj(c).get("id"))) return Json.obj(Json.copy(c));
        }
        return null;
    }

    /** Saved coupons, newest first, each with its business as BusinessCoupon.parse reads it. */
    private static List<Object> savedCoupons(StubServer.Req r, Store.Book book) {
        List<Object> out = new ArrayList<>();
        List<Map.Entry<String, Map<String, Object>>> entries = new ArrayList<>(book.coupons.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map<String, Object> b = store().businesses.get((String) entries.get(i).getValue().get("ypid"));
            Map<String, Object> c = coupon(b, entries.get(i).getKey());
            c.put("personalization", Json.of("in_my_book", true));
            c.put("business", Listings.listing(r, b, null, null, null));
            out.add(c);
        }
        return out;
    }

    private static void notes(StubServer.Req r, Store.Book book, String ts) throws IOException {
        if (r.method.equals("GET")) {
            String ypid = r.param("ypid");
            List<Object> out = new ArrayList<>();
            for (int i = book.notes.size() - 1; i >= 0; i--) {
                if (ypid == null || ypid.equals(book.notes.get(i).get("ypid"))) out.add(book.notes.get(i));
            }
            r.json(Json.of("notes", out));
            return;
        }
        Map<String, Object> note = null;
        for (Map<String, Object> n : book.notes) if (String.valueOf(n.get("ts")).equals(ts)) note = n;
        if (ts != null && note == null) {
            r.error(404, "note_not_found", "No note " + ts);
            return;
        }
        if (r.method.equals("DELETE")) {
            book.notes.remove(note);
            r.json(note);
            return;
        }
        String text = r.param("note");
        if (text == null || text.isBlank()) {
            r.error(400, "missing_note", "The note is empty.");
            return;
        }
        if (note == null) {
            Map<String, Object> b = ConsumerApi.business(r, r.param("ypid"));
            if (b == null) return;
            note = Json.of("noteid", store().newId(), "ypid", b.get("ypid"), "uvrid", r.param("vrid"), "ts", stamp());
            book.notes.add(note);
        }
        note.put("notes", text);
        r.json(note);
    }

    private static void summary(StubServer.Req r, Store.Book book) throws IOException {
        List<Object> recent = new ArrayList<>();
        List<String> ypids = new ArrayList<>(book.businessTimes.keySet());
        ypids.sort(Comparator.comparingLong(y -> -book.businessTimes.get(y)));
        if (r.flag("recent_businesses")) {
            for (String y : ypids.subList(0, Math.min(5, ypids.size()))) recent.add(Listings.listing(r, store().businesses.get(y), null, null, null));
        }
        List<Object> coupons = r.flag("recent_coupons") ? savedCoupons(r, book) : new ArrayList<>();
        r.json(Json.of("recent_businesses", recent, "recent_coupons", coupons.subList(0, Math.min(5, coupons.size())),
                "personalization", Json.of("listings", String.valueOf(book.businesses.size()), "coupons", String.valueOf(book.coupons.size()),
                        "owned_collections", String.valueOf(book.collections.size()), "followed_collections",
                        String.valueOf(SocialApi.followedCount(r.user())), "notes", String.valueOf(book.notes.size()))));
    }

    private static void activities(StubServer.Req r, Store.Book book, Map<String, Object> user, String ts) throws IOException {
        String type = r.param("type");
        if (r.method.equals("DELETE")) {
            int before = book.activities.size();
            book.activities.removeIf(a -> ts != null ? String.valueOf(a.get("ts")).equals(ts) : type == null || type.equals(a.get("type")));
            if (ts != null && before == book.activities.size()) {
                r.error(404, "not_found", "No history entry " + ts);
                return;
            }
            r.json(Json.of("deleted", before - book.activities.size()));
            return;
        }
        List<Object> out = new ArrayList<>();
        for (int i = book.activities.size() - 1; i >= 0; i--) {
            Map<String, Object> a = book.activities.get(i);
            if (type != null && !type.equals(a.get("type"))) continue;
            Map<String, Object> o = Json.obj(Json.copy(a));
            Map<String, Object> b = a.get("ypid") == null ? null : store().businesses.get((String) a.get("ypid"));
            if (b != null) {
                Map<String, Object> l = Listings.listing(r, b, null, null, null);
                o.put("business", l);
                o.put("is_reviewed_by_current_user", l.get("is_reviewed_by_current_user"));
            }
            out.add(o);
        }
        int o = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", 50);
        r.json(Json.of("activities", out.subList(Math.min(o, out.size()), Math.min(out.size(), o + Math.max(0, limit))), "total_count", out.size()));
    }

    private static void preferences(StubServer.Req r, Store.Book book) throws IOException {
        Map<String, Object> prefs = book.preferences;
        if (r.method.equals("POST")) {
            if (r.params.containsKey("type[shortcuts][]")) prefs.put("shortcuts", r.all("type[shortcuts][]"));
            if (r.params.containsKey("type[interests][]")) prefs.put("interests", r.all("type[interests][]"));
            Map<String, Object> locations = Json.of();
            r.params.forEach((k, v) -> {
                if (k.startsWith("type[locations][") && !k.equals("type[locations][]")) locations.put(k.substring(16, k.length() - 1), v.get(v.size() - 1));
            });
            if (!locations.isEmpty() || r.params.containsKey("type[locations][]")) prefs.put("locations", locations);
        }
        List<Object> shortcuts = new ArrayList<>(), interests = new ArrayList<>();
        for (Object s : (List<?>) prefs.getOrDefault("shortcuts", List.of())) shortcuts.add(Json.of("name", s));
        for (Object s : (List<?>) prefs.getOrDefault("interests", List.of())) interests.add(Json.of("code", s, "name", s, "selected", true));
        r.json(Json.of("shortcuts", shortcuts, "interests", interests, "locations", prefs.getOrDefault("locations", Json.of())));
    }
}
