/*
 * Stands in for TripAdvisor: the trip_advisor object the API passes on in a listing (Listings) for
 * a business with TripAdvisor data in data/businesses.json, and the reviews page it links to.
 *
 * Listing part (TripAdvisor.parse): trip_advisor {rating, review_count, reviews_url (the page below),
 * reviews [{id, published_date e.g. "2024-10-02T08:15:00-0700", rating, helpful_votes, trip_type, travel_date,
 * title, text, url (the review on the page below), user {username, user_location {id, name}}}]
 * (TripAdvReview.parse), images [{id, caption, published_date, user {username, user_location {name}},
 * images {thumbnail|small|medium|large|original {width, height, url (the image host, PhotoServer)}}}]
 * (TripAdvImage)}.
 * GET tripadvisor/{ypid}/reviews -> text/html: the business's rating, review count and its reviews
 *     (title, rating, author, place, date, text), each anchored by its id; 404 for a business without
 *     TripAdvisor data.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TripAdvisorServer {
    /** The image sizes TripAdvImage reads, with their width and height. */
    private static final Object[][] SIZES = {{"thumbnail", 50, 50}, {"small", 150, 150}, {"medium", 250, 167},
        {"large", 550, 367}, {"original", 1024, 683}};

    private TripAdvisorServer() {
    }

    /** The business's TripAdvisor data as a listing carries it, with addresses on this server. */
    static Map<String, Object> listingPart(StubServer.Req r, Map<String, Object> b) {
        Map<String, Object> ta = Json.obj(Json.copy(b.get("trip_advisor")));
        String page = reviewsUrl(r, b);
        ta.put("reviews_url", page);
        for (Object rv : Json.arr(ta.get("reviews"))) Json.obj(rv).put("url", page + "#" + Json.obj(rv).get("id"));
        for (Object im : ta.get("images") == null ? List.of() : Json.arr(ta.get("images"))) {
            Map<String, Object> sizes = Json.of();
            for (Object[] s : SIZES) {
                sizes.put((String) s[0], Json.of("width", s[1], "height", s[2],
                        "url", r.base() + "/cdn/" + Json.obj(im).get("id") + "_" + s[1] + "x" + s[2] + ".jpg"));
            }
            Json.obj(im).put("images", sizes);
        }
        return ta;
    }

    static String reviewsUrl(StubServer.Req r, Map<String, Object> b) {
        return r.base() + "/tripadvisor/" + b.get("ypid") + "/reviews";
    }

    /** Whether the id is one of a business's TripAdvisor photos (the image host serves those). */
    static boolean isPhoto(String id) {
        for (Map<String, Object> b : StubServer.store.businesses.values()) {
            Object ta = b.get("trip_advisor");
            Object images = ta == null ? null : Json.obj(ta).get("images");
            for (Object im : images == null ? List.of() : Json.arr(images)) if (id.equals(Json.obj(im).get("id"))) return true;
        }
        return false;
    }

    static void handle(StubServer.Req r) throws IOException {
        String[] s = r.path.split("/");
        Map<String, Object> b = s.length == 2 && s[1].equals("reviews") ? StubServer.store.businesses.get(s[0]) : null;
        if (b == null || b.get("trip_advisor") == null) {
            r.send(404, "text/html; charset=utf-8", "<html><body>No TripAdvisor reviews here.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> ta = Json.obj(b.get("trip_advisor"));
        List<String> html = new ArrayList<>();
        html.add("<html><head><title>" + esc(b.get("name")) + " reviews</title></head><body><h1>" + esc(b.get("name")) + "</h1>");
        html.add("<p>Rated " + ta.get("rating") + " of 5 from " + ta.get("review_count") + " reviews. The latest:</p>");
        for (Object o : Json.arr(ta.get("reviews"))) {
            Map<String, Object> rv = Json.obj(o);
            Map<String, Object> user = Json.obj(rv.get("user"));
            html.add("<div id=\"" + esc(rv.get("id")) + "\"><h2>" + esc(rv.get("title")) + "</h2><p>" + rv.get("rating") + " of 5, by "
                    + esc(user.get("username")) + ", " + esc(Json.obj(user.get("user_location")).get("name")) + ", on "
                    + String.valueOf(rv.get("published_date")).substring(0, 10) + "</p><p>" + esc(rv.get("text")) + "</p></div>");
        }
        html.add("</body></html>");
        r.send(200, "text/html; charset=utf-8", String.join("\n", html).getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
