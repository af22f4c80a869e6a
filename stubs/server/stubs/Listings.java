/*
 * Part of the stand-in for the app's own API (see ConsumerApi): turns a stored business into the
 * listing object the app's parsers read (data/Business.parse, GasStation.parse, BusinessPhoto,
 * Review.parse) and runs searches over the data set.
 *
 * Listing (Business.parse): name, address, city, state, zip, phone, latitude, longitude, distance
 * (miles from the request's origin), heading_text, heading_code, display_categories, id (GasStation
 * reads the ypid there), impression_data {ypid, listing_id, impression_id, request_id, source} (and
 * listing_id, impression_id, listing_type free|advertiser, improvable at the top for the older screens),
 * average_rating, rating_count, ratings [review], rateable, hours {today {hours [[open, close]]},
 * details [{label, text, hours}]}, open_now "true"/"false", open24_hours, img_paths [photo],
 * media {total_count, data [photo + media_category, yp360 {id}, video_ad {id, video_path, ...}]},
 * tour_id and video_ad {video_id, image_url} for a business with a 360 tour or a video, coupon_flag "Y" + coupons [coupon],
 * features {..., final_<grade>_fuel_price [..], _time [..], _source [..]}, has_menu_text + menus,
 * description {general_info, slogan, ...}, external_url {url} + use_external_url for a business with a
 * website, is_paid, mappable, personalization {in_my_book, collections [collection], notes [note]},
 * is_reviewed_by_current_user and current_user_review [review] for the signed-in user, trip_advisor {rating,
 * review_count, reviews_url, reviews, images} for a business with TripAdvisor data (see TripAdvisorServer).
 * Review (Review.parse): id, ypid, author_name, author_user_id, rating, value, subject, body,
 * created_at "yyyy-MM-dd'T'HH:mm:ssZ", review_source, thumbs_up, current_user_marked_helpful,
 * rating_attribute_scores [{id, name, score}], images [photo], user_info {user {...}}, and for a
 * review the business answered rating_response {body, created_at, updated_at "yyyy-MM-dd HH:mm:ss Z"}.
 * Photo (Image / BusinessPhoto): id, image_path (the CDN id the app appends size suffixes to),
 * full_image_path, caption, user_id, rating_id, ext_id, tags, primary, created_at.
 */
package stubs;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Listings {
    static final DateTimeFormatter REVIEW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    static final DateTimeFormatter IMAGE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    static final String[] GRADES = {"regular", "midgrade", "premium", "diesel"};
    private static final String[] FUEL_KEYS = {"regular", "mid", "premium", "diesel"};

    private Listings() {
    }

    static Store store() {
        return StubServer.store;
    }

    /** The listing object for one business, as seen from (lat, lon) by the request's user. */
    static Map<String, Object> listing(StubServer.Req r, Map<String, Object> b, Double lat, Double lon, String requestId) {
        String ypid = (String) b.get("ypid");
        Map<String, Object> o = Json.of("id", ypid, "name", b.get("name"), "address", b.get("address"), "city", b.get("city"),
                "state", b.get("state"), "zip", b.get("zip"), "phone", b.get("phone"), "latitude", b.get("latitude"),
                "longitude", b.get("longitude"), "mappable", true, "rateable", true);
        List<Object> cats = Json.arr(b.get("categories"));
        o.put("heading_text", cats.get(0));
        o.put("heading_code", b.get("heading_code"));
        // The collection a save without one puts the business in (MyBookApi's POST businesses).
        o.put("primary_collection", "favorites");
        o.put("display_categories", Json.copy(cats));
        o.put("is_paid", Boolean.TRUE.equals(b.get("is_paid")));
        // The older screens read the listing type, whether users may improve the listing, and the
        // listing and impression ids at the top level; the newer ones read impression_data.
        o.put("listing_type", Boolean.TRUE.equals(b.get("is_paid")) ? "advertiser" : "free");
        o.put("improvable", true);
        String impressionId = store().newId();
        o.put("listing_id", b.get("listing_id"));
        o.put("impression_id", impressionId);
        o.put("impression_data", Json.of("ypid", ypid, "listing_id", b.get("listing_id"), "impression_id", impressionId,
                "request_id", requestId, "source", "YP", "heading_code", b.get("heading_code")));
        if (lat != null && lon != null) o.put("distance", round(Store.miles(lat, lon, Store.num(b.get("latitude")), Store.num(b.get("longitude"))), 2));

        List<Map<String, Object>> reviews = store().reviewsOf(ypid);
        o.put("rating_count", reviews.size());
        o.put("average_rating", reviews.isEmpty() ? 0.0 : round(reviews.stream().mapToDouble(x -> Store.num(x.get("rating"))).average().orElse(0), 1));
        List<Object> latest = new ArrayList<>();
        for (int i = 0; i < Math.min(r.intParam("ratings[h]", 3), reviews.size()); i++) latest.add(review(r, reviews.get(i), false));
        o.put("ratings", latest);

        hours(o, b);
        List<Object> photos = photos(r, b);
        o.put("img_paths", photos);
        List<Object> media = media(r, b, photos);
        o.put("media", Json.of("total_count", photos.size(), "data", media));
        if (b.get("tour") != null) o.put("tour_id", b.get("tour"));
        if (b.get("video") != null) o.put("video_ad", Json.of("video_id", b.get("video"), "image_url", r.base() + "/cdn/" + b.get("video") + ".jpg"));

        List<Object> coupons = coupons(r, b);
        if (!coupons.isEmpty()) {
            o.put("coupon_flag", "Y");
            o.put("coupons", coupons);
        }
        Map<String, Object> features = b.get("features") == null ? Json.of() : Json.obj(Json.copy(b.get("features")));
        if (b.get("fuel") != null) fuel(features, Json.obj(b.get("fuel")), (String) b.get("fuel_time"), (String) b.get("fuel_source"));
        o.put("features", features);
        if (b.get("menus") != null) {
            o.put("has_menu_text", "true");
            o.put("menu_cat", "menu");
            o.put("menus", Json.copy(b.get("menus")));
        }
        Map<String, Object> desc = b.get("description") == null ? Json.of() : Json.obj(Json.copy(b.get("description")));
        if (b.get("website") != null) {
            desc.put("additional_urls", List.of(Json.of("destination", b.get("website"))));
            o.put("external_url", Json.of("url", b.get("website")));
            o.put("use_external_url", true);
        }
        if (b.get("email") != null) desc.put("email", b.get("email"));
        o.put("description", desc);
        if (b.get("actions") != null) o.put("actions", Json.copy(b.get("actions")));
        if (b.get("trip_advisor") != null) o.put("trip_advisor", TripAdvisorServer.listingPart(r, b));

        Map<String, Object> user = r.user();
        if (user != null) {
            Store.Book book = store().book(user);
            synchronized (book) {
                List<Object> cols = new ArrayList<>();
                for (String code : book.businesses.getOrDefault(ypid, java.util.Set.of())) cols.add(collection(book, code));
                List<Object> notes = new ArrayList<>();
                for (Map<String, Object> n : book.notes) if (ypid.equals(n.get("ypid"))) notes.add(n);
                o.put("personalization", Json.of("in_my_book", book.businesses.containsKey(ypid), "collections", cols,
                        "has_note", !notes.isEmpty(), "notes", notes));
            }
            Map<String, Object> mine = reviews.stream().filter(x -> String.valueOf(x.get("user_id")).equals(String.valueOf(user.get("id")))).findFirst().orElse(null);
            o.put("is_reviewed_by_current_user", mine != null);
            if (mine != null) o.put("current_user_review", review(r, mine, false));
        }
        return o;
    }

    /** The collection object (FavoriteCategory.parse) with its current business count. */
    static Map<String, Object> collection(Store.Book book, String code) {
        Map<String, Object> c = Json.obj(Json.copy(book.collections.get(code)));
        long count = "coupons".equals(code) ? book.coupons.size() : book.businesses.values().stream().filter(s -> s.contains(code)).count();
        c.put("count", count);
        c.put("unique_collection_id", code);
        c.put("viewer", Json.of("role", "O"));
        // The link exists from the start; others can open it once the collection is public.
        c.put("mybook_shared_url", StubServer.url() + "/collections/" + code);
        return c;
    }

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    private static void hours(Map<String, Object> o, Map<String, Object> b) {
        Map<String, Object> place = store().nearestPlace(Store.num(b.get("latitude")), Store.num(b.get("longitude")));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of((String) place.get("time_zone")));
        if (Boolean.TRUE.equals(b.get("open24"))) {
            o.put("open24_hours", true);
            o.put("open_now", "true");
            o.put("hours", Json.of("today", Json.of("hours", List.of(List.of("12:00 AM", "11:59 PM"))),
                    "details", List.of(Json.of("label", "Mon - Sun", "text", "Open 24 Hours", "hours", List.of(List.of("12:00 AM", "11:59 PM"))))));
            return;
        }
        Map<String, Object> week = b.get("hours") == null ? Json.of() : Json.obj(b.get("hours"));
        List<Object> details = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            String label = DayOfWeek.of(d + 1).getDisplayName(TextStyle.SHORT, Locale.US);
            List<Object> span = week.get(DAYS[d]) == null ? null : Json.arr(week.get(DAYS[d]));
            details.add(span == null ? Json.of("label", label, "text", "Closed", "hours", List.of())
                    : Json.of("label", label, "text", clock(span.get(0)) + " - " + clock(span.get(1)), "hours", List.of(List.of(clock(span.get(0)), clock(span.get(1))))));
        }
        List<Object> today = week.get(DAYS[now.getDayOfWeek().getValue() - 1]) == null ? null : Json.arr(week.get(DAYS[now.getDayOfWeek().getValue() - 1]));
        boolean open = today != null && !now.toLocalTime().isBefore(LocalTime.parse((String) today.get(0)))
                && now.toLocalTime().isBefore(LocalTime.parse((String) today.get(1)));
        o.put("open_now", String.valueOf(open));
        o.put("hours", Json.of("today", Json.of("hours", today == null ? List.of() : List.of(List.of(clock(today.get(0)), clock(today.get(1))))), "details", details));
    }

    private static String clock(Object hhmm) {
        return LocalTime.parse((String) hhmm).format(CLOCK);
    }

    /** Data-set photos and photos users linked to the business, newest upload first. */
    /** The media items (MediaData): the photos as "image", then the business's 360 tour and video if it has them. */
    static List<Object> media(StubServer.Req r, Map<String, Object> b, List<Object> photos) {
        List<Object> media = new ArrayList<>();
        for (Object p : photos) {
            Map<String, Object> m = Json.obj(Json.copy(p));
            m.put("media_category", "image");
            media.add(m);
        }
        if (b.get("tour") != null) media.add(Json.of("media_category", "yp360", "id", b.get("tour")));
        Object video = b.get("video");
        if (video != null) {
            media.add(Json.of("media_category", "video_ad", "id", video, "video_path", r.base() + "/cdn/video/" + video + "/" + video + "_360.mp4",
                    "video_thumbnail_path", r.base() + "/cdn/" + video + ".jpg", "video_image_path", r.base() + "/cdn/" + video + ".jpg"));
        }
        return media;
    }

    static List<Object> photos(StubServer.Req r, Map<String, Object> b) {
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> uploaded = store().photosOf((String) b.get("ypid"));
        for (int i = uploaded.size() - 1; i >= 0; i--) out.add(photo(r, uploaded.get(i)));
        int n = 0;
        for (Object p : Json.arr(b.get("photos"))) {
            Map<String, Object> src = Json.obj(p);
            Map<String, Object> ph = Json.of("id", src.get("id"), "image_path", src.get("id"), "caption", src.get("caption"),
                    "ext_id", b.get("ypid"), "tags", src.get("tags"), "primary", n++ == 0 ? 1 : 0, "user_type", "business",
                    "blob_media_type", "image", "created_at", "2022-01-01 12:00:00 +0000", "state", "public");
            ph.put("full_image_path", r.base() + "/cdn/" + src.get("id") + "_800x600.jpg");
            out.add(ph);
        }
        return out;
    }

    /** A stored user photo (see PhotoServer) as the app reads it; the image bytes stay out. */
    static Map<String, Object> photo(StubServer.Req r, Map<String, Object> p) {
        Map<String, Object> o = Json.of();
        p.forEach((k, v) -> {
            if (!k.equals("bytes") && !k.equals("content_type")) o.put(k, v);
        });
        o.put("full_image_path", r.base() + "/cdn/" + p.get("image_path") + "_800x600.jpg");
        Map<String, Object> u = store().userById(p.get("user_id"));
        if (u != null) o.put("user", u.get("display_name"));
        return o;
    }

    private static List<Object> coupons(StubServer.Req r, Map<String, Object> b) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> user = r.user();
        for (Object c : b.get("coupons") == null ? List.of() : Json.arr(b.get("coupons"))) {
            Map<String, Object> coupon = Json.obj(Json.copy(c));
            if (user != null) {
                Store.Book book = store().book(user);
                synchronized (book) {
                    coupon.put("personalization", Json.of("in_my_book", book.coupons.containsKey(coupon.get("id"))));
                }
            }
            out.add(coupon);
        }
        return out;
    }

    /** Fuel prices as BusinessFeatures reads them: one-element string arrays per grade. */
    private static void fuel(Map<String, Object> features, Map<String, Object> fuel, String time, String source) {
        String when = time != null ? time : ZonedDateTime.now(ZoneId.of("UTC")).minusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US));
        for (int g = 0; g < GRADES.length; g++) {
            Object price = fuel.get(GRADES[g]);
            if (price == null) continue;
            String p = String.format(Locale.US, "%.2f", Store.num(price));
            String key = FUEL_KEYS[g];
            features.put("final_" + key + "_fuel_price", List.of(p));
            features.put((g == 1 ? "mid_grade" : key) + "_fuel_price", List.of(p));
            features.put("final_" + key + "_fuel_price_time", List.of(when));
            features.put("final_" + key + "_fuel_price_source", List.of(source != null ? source : "OPIS"));
        }
    }

    /** A review as Review.parse reads it; withBusiness adds the reviewed business (user review lists). */
    static Map<String, Object> review(StubServer.Req r, Map<String, Object> rv, boolean withBusiness) {
        Map<String, Object> author = store().userById(rv.get("user_id"));
        Map<String, Object> viewer = r.user();
        java.util.Set<Long> votes = store().votes((String) rv.get("id"));
        Map<String, Object> o = Json.of("id", rv.get("id"), "ypid", rv.get("ypid"), "rating", rv.get("rating"), "value", rv.get("rating"),
                "subject", rv.get("subject"), "body", rv.get("body"), "created_at", rv.get("created_at"), "review_source", "YP",
                "thumbs_up", votes.size(), "current_user_marked_helpful", viewer != null && votes.contains(Store.userId(viewer)),
                "rating_attribute_scores", rv.get("attributes") == null ? List.of() : rv.get("attributes"), "suppressed", false);
        if (author != null) {
            o.put("author_name", author.get("display_name"));
            o.put("author_user_id", author.get("id"));
            o.put("user_info", Json.of("user", publicUser(author)));
        }
        List<Object> images = new ArrayList<>();
        synchronized (store()) {
            for (Map<String, Object> p : store().photos) {
                if (rv.get("id").equals(p.get("rating_id")) && !Boolean.TRUE.equals(p.get("deleted"))) images.add(photo(r, p));
            }
        }
        o.put("images", images);
        o.put("image_count", images.size());
        Map<String, Object> response = Json.obj(rv.get("response"));
        if (response != null) {
            // The business's answer (data: body, created_at as a review's); Review.parse reads its dates with spaces.
            String at = ZonedDateTime.parse((String) response.get("created_at"), REVIEW_TIME).format(IMAGE_TIME);
            o.put("rating_response", Json.of("body", response.get("body"), "created_at", at, "updated_at", at));
        }
        Map<String, Object> b = store().businesses.get((String) rv.get("ypid"));
        if (withBusiness && b != null) o.put("business", listing(r, b, null, null, null));
        return o;
    }

    /** The user object of UserProfile.parse, without the password. */
    static Map<String, Object> publicUser(Map<String, Object> u) {
        Map<String, Object> o = Json.of();
        u.forEach((k, v) -> {
            if (!k.equals("password")) o.put(k, v);
        });
        return o;
    }

    // ---- search

    /** Where a request is "from": lat/lon, else the place "g" names; null lat when neither. */
    static double[] origin(StubServer.Req r) {
        Double lat = r.doubleParam("lat"), lon = r.doubleParam("lon");
        if (lat != null && lon != null) return new double[] {lat, lon};
        Map<String, Object> p = store().geocode(r.param("g"));
        return p == null ? null : new double[] {Store.num(p.get("latitude")), Store.num(p.get("longitude"))};
    }

    /** Lower-case words with a plural "s" dropped, so "Plumbers" matches "plumber". */
    /** The term with each word unknown to the listings' names and categories replaced by a known
     *  word one edit away; null when no word needed or found a correction. */
    static String spellFix(String term) {
        java.util.Set<String> known = new java.util.HashSet<>();
        for (Map<String, Object> b : store().businesses.values()) {
            known.addAll(words((String) b.get("name")));
            for (Object c : Json.arr(b.get("categories"))) known.addAll(words((String) c));
        }
        List<String> out = new ArrayList<>();
        boolean fixed = false;
        for (String w : term.toLowerCase(Locale.US).trim().split("\\s+")) {
            String fix = null;
            if (!known.contains(words(w).isEmpty() ? w : words(w).get(0))) {
                for (String k : known) if (oneEditApart(w, k)) fix = k;
            }
            fixed |= fix != null;
            out.add(fix != null ? fix : w);
        }
        return fixed ? String.join(" ", out) : null;
    }

    private static boolean oneEditApart(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1 || a.length() < 4) return false;
        int i = 0, j = 0, edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
            if (++edits > 1) return false;
            if (a.length() > b.length()) i++;
            else if (a.length() < b.length()) j++;
            else { i++; j++; }
        }
        return edits + (a.length() - i) + (b.length() - j) <= 1;
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.US).split("[^a-z0-9']+")) {
            if (w.isEmpty()) continue;
            out.add(w.length() > 3 && w.endsWith("s") ? w.substring(0, w.length() - 1) : w);
        }
        return out;
    }

    /** 2: the name holds every word of the term; 1: the categories (or menu items) do; 0: no match. */
    static int match(Map<String, Object> b, String term, boolean menu) {
        List<String> want = words(term);
        if (want.isEmpty()) return 0;
        if (menu) {
            return menuLines(b, term).isEmpty() ? 0 : 1;
        }
        if (words((String) b.get("name")).containsAll(want)) return 2;
        List<String> cats = new ArrayList<>();
        for (Object c : Json.arr(b.get("categories"))) cats.addAll(words((String) c));
        return cats.containsAll(want) ? 1 : 0;
    }

    /** Menu items whose name holds every word of the term, as "name|price" (search_snippet.menu_text). */
    static List<Object> menuLines(Map<String, Object> b, String term) {
        List<Object> out = new ArrayList<>();
        if (b.get("menus") == null) return out;
        List<String> want = words(term);
        for (Object e : Json.arr(Json.obj(b.get("menus")).get("entries"))) {
            Map<String, Object> item = Json.obj(e);
            if ("item".equals(item.get("type")) && words((String) item.get("name")).containsAll(want)) {
                List<Object> prices = Json.arr(item.get("prices"));
                out.add(item.get("name") + "|" + (prices.isEmpty() ? "" : "$" + Json.obj(prices.get(0)).get("price")));
            }
        }
        return out;
    }

    /** Whether a business passes one "key:value" filter of f[]. */
    static boolean passes(Map<String, Object> b, String filter, double distance) {
        int colon = filter.indexOf(':');
        if (colon < 0) return true;
        String key = filter.substring(0, colon).trim(), value = filter.substring(colon + 1).trim();
        switch (key) {
            case "coupon_flag":
                return b.get("coupons") != null && !Json.arr(b.get("coupons")).isEmpty();
            case "coupon_source":
                for (Object c : b.get("coupons") == null ? List.of() : Json.arr(b.get("coupons"))) {
                    if (value.equalsIgnoreCase(String.valueOf(Json.obj(c).get("coupon_source_code")))) return true;
                }
                return false;
            case "radius":
                try {
                    return distance <= Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return true;
                }
            case "mappable":
            case "sort":
                // the order is the sort parameter's; as a refinement it narrows nothing
                return true;
            case "actions":
                return b.get("actions") != null && Json.arr(b.get("actions")).contains(value);
            case "24_hours":
                return Boolean.TRUE.equals(b.get("open24"));
            default:
                Object f = b.get("features") == null ? null : Json.obj(b.get("features")).get(key);
                if (f == null) return false;
                for (Object v : Json.arr(f)) if (String.valueOf(v).equalsIgnoreCase(value)) return true;
                return false;
        }
    }

    static double fuelPrice(Map<String, Object> b, String grade) {
        Object p = b.get("fuel") == null ? null : Json.obj(b.get("fuel")).get(grade);
        return p == null ? 0 : Store.num(p);
    }

    /** The result of a search: the matching businesses in order, before paging. */
    static final class Found {
        final List<Map<String, Object>> all = new ArrayList<>();
        final java.util.Map<String, Double> distance = new java.util.HashMap<>();
        boolean byCategory;
    }

    static Found search(StubServer.Req r, String term, double[] from, double radius) {
        boolean menu = r.flag("menu_search");
        List<String> filters = new ArrayList<>(r.all("f[]"));
        boolean openNow = r.flag("open_now");
        String exclude = r.param("exclude[ypid]");
        String grade = r.param("gas_grade");
        Found found = new Found();
        java.util.Map<String, Integer> score = new java.util.HashMap<>();
        for (Map<String, Object> b : store().businesses.values()) {
            String ypid = (String) b.get("ypid");
            int m = term == null ? 1 : match(b, term, menu);
            if (m == 0 || ypid.equals(exclude)) continue;
            double d = Store.miles(from[0], from[1], Store.num(b.get("latitude")), Store.num(b.get("longitude")));
            if (d > radius) continue;
            // f[] values of one key are alternatives (a filter group with all its options picked
            // narrows nothing); different keys must all pass.
            if (!filters.stream().allMatch(f -> passes(b, f, d) || filters.stream().anyMatch(g -> !g.equals(f)
                    && g.startsWith(f.substring(0, f.indexOf(':') + 1)) && passes(b, g, d)))) continue;
            if (r.param("fq") != null && grade != null && fuelPrice(b, grade) <= 0) continue;
            if (openNow) {
                Map<String, Object> tmp = Json.of();
                hours(tmp, b);
                if (!"true".equals(tmp.get("open_now"))) continue;
            }
            found.all.add(b);
            found.distance.put(ypid, d);
            score.put(ypid, m);
            found.byCategory |= m == 1;
        }
        String sort = r.param("sort", r.param("s", "relevance"));
        Comparator<Map<String, Object>> byDistance = Comparator.comparingDouble(b -> found.distance.get((String) b.get("ypid")));
        Comparator<Map<String, Object>> order;
        if (sort.equals("distance")) order = byDistance;
        else if (sort.equals("name")) order = Comparator.comparing(b -> ((String) b.get("name")).toLowerCase(Locale.US));
        else if (sort.equals("average_rating") || sort.equals("rating")) {
            order = Comparator.<Map<String, Object>>comparingDouble(b -> -avgRating((String) b.get("ypid"))).thenComparing(byDistance);
        } else if (sort.equals("price") && grade != null) {
            order = Comparator.<Map<String, Object>>comparingDouble(b -> fuelPrice(b, grade) > 0 ? fuelPrice(b, grade) : Double.MAX_VALUE).thenComparing(byDistance);
        } else {
            // Best match: near, well rated, and named by the term (a name match counts as 5 miles nearer).
            order = Comparator.comparingDouble(b -> found.distance.get((String) b.get("ypid")) - avgRating((String) b.get("ypid"))
                    - (score.get((String) b.get("ypid")) == 2 ? 5 : 0));
        }
        found.all.sort(order);
        return found;
    }

    static double avgRating(String ypid) {
        return store().reviewsOf(ypid).stream().mapToDouble(x -> Store.num(x.get("rating"))).average().orElse(0);
    }
}
