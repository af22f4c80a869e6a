/*
 * Stands in for the app's events API (HTTP_HOST), which the older events screens call
 * (Syndication.doEventSearch, doEventCatSearch, getEventDetails; EventSERPActivity, EventMIPActivity).
 * Data set: data/events.json (an event's "in_days" and "time" place it relative to today; "cat_code"
 * is one of assets/ypmobile_event_categories.json's codes).
 *
 * GET v1/events search_term | cat_id ("" or "0" = all; a parent code such as "music" takes its
 *   children), when "M/d/yyyy to MM/dd/yyyy" (the events starting in the range; none = from today on),
 *   geo_location (a place the geocoder knows) | lat+lon, offset, limit (10), sort (ignored)
 *   -> {events [{event: {id, name, start_time, end_time (yyyy-MM-ddTHH:mm:ssZ), venue_name, address, city, state, zip,
 *      latitude, longitude, price, description, headings, category}}], total_available} the events
 *      within 30 mi matching the term (words of the name, category or venue; "All", "All Events" = all),
 *      soonest first; 400 unknown place or neither term nor category.
 * GET v1/events/{id} -> {event}; 404 unknown id.
 */
package stubs;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EventsApi {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final Map<String, String> PARENTS = Map.of("concerts", "music", "festivals", "music");

    private EventsApi() {
    }

    static boolean handle(StubServer.Req r) throws IOException {
        if (r.path.equals("v1/events")) search(r);
        else if (r.path.startsWith("v1/events/")) details(r, r.path.substring("v1/events/".length()));
        else return false;
        return true;
    }

    private static void search(StubServer.Req r) throws IOException {
        String term = r.param("search_term"), cat = r.param("cat_id");
        double[] from = Listings.origin(r);
        if (from == null) {
            Map<String, Object> p = StubServer.store.geocode(r.param("geo_location"));
            if (p != null) from = new double[] {Store.num(p.get("latitude")), Store.num(p.get("longitude"))};
        }
        if ((term == null && cat == null) || from == null) {
            r.error(400, from == null ? "invalid_location" : "missing_search_term", from == null ? "Unknown location" : "search_term or cat_id is required");
            return;
        }
        LocalDate[] range = range(r.param("when"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : StubServer.store.events) {
            LocalDate day = LocalDate.now().plusDays((long) Store.num(e.get("in_days")));
            if (day.isBefore(range[0]) || (range[1] != null && day.isAfter(range[1]))) continue;
            if (Store.miles(from[0], from[1], Store.num(e.get("latitude")), Store.num(e.get("longitude"))) > ConsumerApi.DEFAULT_RADIUS) continue;
            if (cat != null ? inCategory(e, cat) : matches(e, term)) found.add(e);
        }
        found.sort(Comparator.comparingDouble(e -> Store.num(e.get("in_days"))));
        int offset = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", 10);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.add(Json.of("event", event(found.get(i))));
        r.json(Json.of("events", page, "total_available", found.size()));
    }

    private static void details(StubServer.Req r, String id) throws IOException {
        for (Map<String, Object> e : StubServer.store.events) {
            if (e.get("id").equals(id)) {
                r.json(Json.of("event", event(e)));
                return;
            }
        }
        r.error(404, "not_found", "No such event: " + id);
    }

    private static boolean inCategory(Map<String, Object> e, String cat) {
        String code = (String) e.get("cat_code");
        return cat.isEmpty() || cat.equals("0") || cat.equals(code) || cat.equals(PARENTS.get(code));
    }

    private static boolean matches(Map<String, Object> e, String term) {
        List<String> words = Listings.words(term);
        words.removeAll(List.of("all", "event"));
        List<String> text = Listings.words(e.get("name") + " " + e.get("cat_code") + " " + PARENTS.getOrDefault((String) e.get("cat_code"), "")
                + " " + e.get("venue_name"));
        return text.containsAll(words);
    }

    /** The first and last day of "when" (today on, when absent or unreadable). */
    private static LocalDate[] range(String when) {
        LocalDate[] range = {LocalDate.now(), null};
        if (when == null) return range;
        String[] ends = when.split("\\s*to\\s*|\\+to\\+");
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        try {
            for (int i = 0; i < Math.min(2, ends.length); i++) {
                range[i] = format.parse(ends[i].trim()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            }
        } catch (ParseException e) {
            return new LocalDate[] {LocalDate.now(), null};
        }
        return range;
    }

    private static Map<String, Object> event(Map<String, Object> e) {
        ZonedDateTime start = LocalDate.now().plusDays((long) Store.num(e.get("in_days"))).atTime(LocalTime.parse((String) e.get("time"))).atZone(ZoneId.systemDefault());
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : new String[] {"id", "name", "venue_name", "address", "city", "state", "zip", "latitude", "longitude", "price",
                "description", "headings"}) o.put(k, e.get(k));
        o.put("category", e.get("cat_code"));
        o.put("start_time", start.format(TIME));
        o.put("end_time", start.plusHours((long) Store.num(e.get("hours"))).format(TIME));
        return o;
    }
}
