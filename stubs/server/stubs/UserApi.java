/*
 * Stands in for the users and ratings (reviews) part of the app's own API (syndication_url):
 * UserProfileTask, ProfileUpdateTask, SubmitReviewTask, EditReviewTask, DeleteUserReviewTask,
 * UserReviewsTask, UserImagesTask, GetReviewByReviewId, SubmitHelpfulVoteForReviewTask,
 * FlagReviewTask, GetUserAttributeTasks. Reviews users write are kept (Store.reviews) and show up
 * in the business's listing, its review list and the user's profile. Review shape: see Listings.
 *
 * GET    v2/users/profile oauth_token | user_id -> {user {id, email, first_name, last_name, display_name,
 *        zip_code, city, state, avatar_url, verified, created_at "yyyy-MM-dd HH:mm:ss Z", ...},
 *        reviews {count}, images {count}, current_user}; 401 without either, 404 unknown user_id
 * POST   v2/users/update_by_id/{id} first_name last_name display_name zip_code ... (or user[...]) -> profile; 403 other user
 * GET    v2/users/reviews [ids[]] [ypid] limit offset | v2/users/{id}/reviews -> {ratings [review + business],
 *        total_helpful_votes, request_id}
 * PUT    v2/users/reviews ypid value(1-5) body [subject attribute[n] images] -> {ratings {rating_id}}; 400 bad value
 *        or empty body; a second review of the same business replaces the first; images (JSON
 *        [{id, caption}] or images[n][id]) attaches the user's uploaded photos to the review
 * POST   v1/business_reviews review[ypid] review[value] review[body] review[subject] oauth_token
 *        (the older review form, Syndication.runSubmitReviewRequest) as the PUT above
 * POST   v2/users/reviews/{id} value|rating[value] body|rating[body] ... -> {ratings {rating_id}}; 403 not yours
 * DELETE v2/users/reviews/{id} -> {rating_id}; 403, 404
 * GET    v2/users/images [user_id] limit offset -> {images [photo], total_count}
 * GET    v2/ratings/get_rating_by_id id -> {rating: review}; 404
 * POST   v2/ratings/scores rating_score[rating_id] rating_score[score] (1 helpful, 0 or -1 not) rating_score[user_id] or token -> {rating_score {rating_id, thumbs_up}}
 * PUT    v2/ratings/{id}/flag email notes -> {rating_id, flagged}
 * GET    promos/user_attributes -> {new_user_attributes [{attribute_name, attribute_state}]}
 * GET    promos/verify code -> {promo {id, code, name, org_name, city, state, start_date, end_date}}; 404 {message} unknown code
 * GET    promos/top_recommended oauth_token lat+lon|g -> {top_rated_categories [{heading_text, child_categories
 *        [{heading_text}]}], request_id}: for a user with promos (users.json), the categories of the
 *        businesses within 30 mi rated 4 stars or more on average, best first, each under its broadest
 *        category (the one most businesses of the data set carry); none for a user without; 401
 * GET    pta/dashboard/{promo id}/{token} (the PTA site, pta_insider_web_url) -> the school's dashboard
 *        page (HTML): its name, members and their reviews, the user's own; 401 unknown token, 404 not a member
 */
package stubs;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserApi {
    private UserApi() {
    }

    private static Store store() {
        return StubServer.store;
    }

    static boolean handle(StubServer.Req r) throws IOException {
        String p = r.path;
        String[] s = p.split("/");
        if (p.equals("v2/users/profile")) profile(r);
        else if (p.startsWith("v2/users/update_by_id/")) update(r, s[3]);
        else if (p.equals("v2/users/reviews") && r.method.equals("PUT")) submit(r, null);
        else if (p.equals("v1/business_reviews") && r.method.equals("POST")) submit(r, null);
        else if (p.equals("v2/users/reviews")) list(r, null);
        else if (p.startsWith("v2/users/reviews/")) review(r, s[3]);
        else if (p.matches("v2/users/[^/]+/reviews")) list(r, s[2]);
        else if (p.equals("v2/users/images")) images(r);
        else if (p.equals("v2/ratings/get_rating_by_id")) rating(r);
        else if (p.equals("v2/ratings/scores")) vote(r);
        else if (p.matches("v2/ratings/[^/]+/flag")) flag(r, s[2]);
        else if (p.equals("promos/user_attributes")) attributes(r);
        else if (p.equals("promos/verify")) verifyPromo(r);
        else if (p.equals("promos/top_recommended")) topRecommended(r);
        else if (s.length == 4 && p.startsWith("pta/dashboard/")) dashboard(r, s[2], s[3]);
        else return false;
        return true;
    }

    /** The body UserProfile.parse reads. */
    static Map<String, Object> profileJson(Map<String, Object> u, boolean current) {
        Map<String, Object> user = Listings.publicUser(u);
        String uid = String.valueOf(u.get("id"));
        long reviews, images;
        synchronized (store()) {
            reviews = store().reviews.stream().filter(x -> uid.equals(String.valueOf(x.get("user_id")))).count();
            images = store().photos.stream().filter(x -> uid.equals(String.valueOf(x.get("user_id")))).count();
        }
        return Json.of("user", user, "reviews", Json.of("count", reviews), "images", Json.of("count", images), "current_user", current);
    }

    private static void profile(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.user();
        String id = r.param("user_id");
        if (id == null && me == null) {
            r.error(401, "invalid_token", "Unauthorized: sign in required");
            return;
        }
        Map<String, Object> u = id == null ? me : store().userById(id);
        if (u == null) {
            r.error(404, "user_not_found", "No user " + id);
            return;
        }
        Map<String, Object> out = profileJson(u, u == me);
        if (u != me) Json.obj(out.get("user")).remove("email");
        r.json(out);
    }

    private static void update(StubServer.Req r, String id) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        if (!String.valueOf(me.get("id")).equals(id)) {
            r.error(403, "forbidden", "You can only change your own profile.");
            return;
        }
        synchronized (store()) {
            for (String k : new String[] {"first_name", "last_name", "display_name", "zip_code", "city", "state", "street_address", "phone_number", "location"}) {
                String v = r.param(k, r.param("user[" + k + "]"));
                if (v != null) me.put(k, v.trim());
            }
        }
        r.json(profileJson(me, true));
    }

    private static String field(StubServer.Req r, String key) {
        return r.param(key, r.param("rating[" + key + "]", r.param("review[" + key + "]")));
    }

    /** Writes a new review (id null) or changes one; answers {ratings {rating_id}}. */
    private static void submit(StubServer.Req r, Map<String, Object> existing) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        Map<String, Object> b = existing != null ? store().businesses.get((String) existing.get("ypid")) : ConsumerApi.business(r, field(r, "ypid"));
        if (b == null) return;
        String value = field(r, "value"), body = field(r, "body");
        double rating;
        try {
            rating = value == null && existing != null ? Store.num(existing.get("rating")) : Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            rating = 0;
        }
        if (rating < 1 || rating > 5) {
            r.error(400, "invalid_rating", "Please rate this business from 1 to 5 stars.");
            return;
        }
        if ((body == null || body.isBlank()) && existing == null) {
            r.error(400, "missing_body", "Please write a few words about this business.");
            return;
        }
        synchronized (store()) {
            Map<String, Object> rv = existing;
            if (rv == null) {
                for (Map<String, Object> x : store().reviews) {
                    if (x.get("ypid").equals(b.get("ypid")) && String.valueOf(x.get("user_id")).equals(String.valueOf(me.get("id")))) rv = x;
                }
            }
            if (rv == null) {
                rv = Json.of("id", store().newId(), "ypid", b.get("ypid"), "user_id", me.get("id"));
                store().reviews.add(rv);
            }
            rv.put("rating", (long) rating);
            if (body != null) rv.put("body", body);
            if (field(r, "subject") != null) rv.put("subject", field(r, "subject"));
            rv.put("created_at", ZonedDateTime.now().format(Listings.REVIEW_TIME));
            List<Object> attrs = new ArrayList<>();
            for (int i = 0; r.param("attribute[" + i + "]") != null; i++) {
                attrs.add(Json.of("id", i + 1, "name", "attribute " + (i + 1), "score", r.intParam("attribute[" + i + "]", 0)));
            }
            if (!attrs.isEmpty()) rv.put("attributes", attrs);
            for (String photoId : photoIds(r)) {
                Map<String, Object> p = store().photo(photoId);
                if (p != null && String.valueOf(p.get("user_id")).equals(String.valueOf(me.get("id")))) {
                    p.put("rating_id", rv.get("id"));
                    p.put("ext_id", b.get("ypid"));
                }
            }
            r.json(Json.of("ratings", Json.of("rating_id", rv.get("id"), "ypid", b.get("ypid"))));
        }
    }

    /** The photo ids of the "images" parameter: a JSON list of {id, caption}, or images[n][id] fields. */
    private static List<String> photoIds(StubServer.Req r) {
        List<String> ids = new ArrayList<>();
        String images = r.param("images");
        if (images != null && images.trim().startsWith("[")) {
            for (Object o : Json.arr(Json.parse(images))) ids.add(String.valueOf(Json.obj(o).get("id")));
        }
        r.params.forEach((k, v) -> {
            if (k.matches("images\\[\\d*]\\[id]")) ids.addAll(v);
        });
        return ids;
    }

    private static void review(StubServer.Req r, String id) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        Map<String, Object> rv = store().review(id);
        if (rv == null) {
            r.error(404, "review_not_found", "No review " + id);
            return;
        }
        if (!String.valueOf(rv.get("user_id")).equals(String.valueOf(me.get("id")))) {
            r.error(403, "forbidden", "You can only change your own reviews.");
            return;
        }
        if (r.method.equals("DELETE")) {
            synchronized (store()) {
                store().reviews.remove(rv);
            }
            r.json(Json.of("rating_id", id));
        } else {
            submit(r, rv);
        }
    }

    private static void list(StubServer.Req r, String userId) throws IOException {
        Map<String, Object> me = r.user();
        List<String> ids = r.all("ids[]");
        String ypid = r.param("ypid");
        String uid = userId != null ? userId : r.param("user_id", me == null ? null : String.valueOf(me.get("id")));
        if (uid == null && ids.isEmpty()) {
            r.error(401, "invalid_token", "Unauthorized: sign in required");
            return;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (store()) {
            for (Map<String, Object> x : store().reviews) {
                if (!ids.isEmpty() ? ids.contains(x.get("id")) : uid.equals(String.valueOf(x.get("user_id"))) && (ypid == null || ypid.equals(x.get("ypid")))) found.add(x);
            }
        }
        found.sort((a, b) -> ((String) b.get("created_at")).compareTo((String) a.get("created_at")));
        int o = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", 20);
        List<Object> out = new ArrayList<>();
        long votes = 0;
        for (int i = 0; i < found.size(); i++) {
            votes += store().votes((String) found.get(i).get("id")).size();
            if (i >= o && i < o + limit) out.add(Listings.review(r, found.get(i), true));
        }
        r.json(Json.of("ratings", out, "total_helpful_votes", votes, "total_count", found.size(), "request_id", store().newId()));
    }

    private static void images(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.user();
        String uid = r.param("user_id", me == null ? null : String.valueOf(me.get("id")));
        if (uid == null) {
            r.error(401, "invalid_token", "Unauthorized: sign in required");
            return;
        }
        List<Map<String, Object>> mine = new ArrayList<>();
        synchronized (store()) {
            for (Map<String, Object> p : store().photos) {
                if (uid.equals(String.valueOf(p.get("user_id"))) && !Boolean.TRUE.equals(p.get("deleted"))) mine.add(0, p);
            }
        }
        int o = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", 20);
        List<Object> out = new ArrayList<>();
        for (int i = o; i < Math.min(mine.size(), o + limit); i++) out.add(Listings.photo(r, mine.get(i)));
        r.json(Json.of("images", out, "total_count", mine.size()));
    }

    private static void rating(StubServer.Req r) throws IOException {
        Map<String, Object> rv = store().review(r.param("id", ""));
        if (rv == null) {
            r.error(404, "review_not_found", "No review " + r.param("id"));
            return;
        }
        r.json(Json.of("rating", Listings.review(r, rv, true)));
    }

    private static void vote(StubServer.Req r) throws IOException {
        // The app names the voter by rating_score[user_id] and sends no token.
        String voter = r.param("rating_score[user_id]", null);
        Map<String, Object> me = voter != null ? store().userById(voter) : r.requireUser();
        if (me == null) {
            if (voter != null) r.error(404, "user_not_found", "No user " + voter);
            return;
        }
        String id = r.param("rating_score[rating_id]", "");
        if (store().review(id) == null) {
            r.error(404, "review_not_found", "No review " + id);
            return;
        }
        if (r.intParam("rating_score[score]", 1) > 0) store().votes(id).add(Store.userId(me));
        else store().votes(id).remove(Store.userId(me));
        r.json(Json.of("rating_score", Json.of("rating_id", id, "thumbs_up", store().votes(id).size())));
    }

    private static void flag(StubServer.Req r, String id) throws IOException {
        Map<String, Object> rv = store().review(id);
        if (rv == null) {
            r.error(404, "review_not_found", "No review " + id);
            return;
        }
        synchronized (store()) {
            List<Object> flags = rv.get("flags") == null ? new ArrayList<>() : Json.arr(rv.get("flags"));
            flags.add(Json.of("email", r.param("email"), "notes", r.param("notes")));
            rv.put("flags", flags);
        }
        r.json(Json.of("rating_id", id, "flagged", true));
    }

    private static void attributes(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        List<Object> out = new ArrayList<>();
        Object attrs = me.get("user_attributes");
        for (Object a : attrs == null ? List.of() : Json.arr(attrs)) out.add(a);
        r.json(Json.of("new_user_attributes", out));
    }

    /** The top-rated categories near the request's place for a school member (TopCategoriesTask). */
    private static void topRecommended(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        double[] from = Listings.origin(r);
        if (from == null) {
            r.error(400, "invalid_location", "Please enter a location.");
            return;
        }
        // A category's breadth: how many businesses of the data set carry it.
        Map<Object, Integer> breadth = new java.util.HashMap<>();
        for (Map<String, Object> b : store().businesses.values()) for (Object c : Json.arr(b.get("categories"))) breadth.merge(c, 1, Integer::sum);
        Map<Object, List<Object>> children = new java.util.LinkedHashMap<>();
        List<Map<String, Object>> near = Listings.search(r, null, from, ConsumerApi.DEFAULT_RADIUS).all;
        near.sort((a, b) -> Double.compare(Listings.avgRating((String) b.get("ypid")), Listings.avgRating((String) a.get("ypid"))));
        for (Map<String, Object> b : me.get("promos") == null ? List.<Map<String, Object>>of() : near) {
            if (Listings.avgRating((String) b.get("ypid")) < 4) continue;
            List<Object> cats = Json.arr(b.get("categories"));
            Object broadest = cats.stream().max(java.util.Comparator.comparing(breadth::get)).get();
            List<Object> kids = children.computeIfAbsent(broadest, k -> new ArrayList<>());
            for (Object c : cats) if (!c.equals(broadest) && !kids.contains(Json.of("heading_text", c))) kids.add(Json.of("heading_text", c));
        }
        List<Object> out = new ArrayList<>();
        children.forEach((heading, kids) -> out.add(Json.of("heading_text", heading, "child_categories", kids)));
        r.json(Json.of("top_rated_categories", out, "request_id", store().newId()));
    }

    /** The school's dashboard page PTADashboardActivity shows: the promo's members and reviews. */
    private static void dashboard(StubServer.Req r, String promoId, String token) throws IOException {
        Map<String, Object> me = store().userForToken(token);
        if (me == null) {
            r.send(401, "text/html; charset=utf-8", "<html><body>Please sign in.</body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> promo = null;
        List<String> members = new ArrayList<>();
        synchronized (store()) {
            for (Map<String, Object> u : store().users) {
                for (Object o : u.get("promos") == null ? List.of() : Json.arr(u.get("promos"))) {
                    if (!promoId.equals(String.valueOf(Json.obj(o).get("id")))) continue;
                    members.add(String.valueOf(u.get("id")));
                    if (u == me) promo = Json.obj(o);
                }
            }
        }
        if (promo == null) {
            r.send(404, "text/html; charset=utf-8", "<html><body>You are not a member of this school.</body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        long reviews, mine;
        synchronized (store()) {
            reviews = store().reviews.stream().filter(x -> members.contains(String.valueOf(x.get("user_id")))).count();
            mine = store().reviews.stream().filter(x -> String.valueOf(me.get("id")).equals(String.valueOf(x.get("user_id")))).count();
        }
        String html = "<html><head><title>" + promo.get("org_name") + "</title></head><body><h1>" + promo.get("org_name") + "</h1><p>"
                + promo.get("name") + ", " + promo.get("city") + ", " + promo.get("state") + "</p><p>" + members.size() + " members, "
                + reviews + " reviews</p><p>Your reviews: " + mine + "</p></body></html>";
        r.send(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The one school promo the stand-in runs (GetPromoDetailsTask, Promo.parse). */
    private static void verifyPromo(StubServer.Req r) throws IOException {
        if (!"LINC".equalsIgnoreCase(r.param("code", ""))) {
            r.json(404, Json.of("message", "That promo code is not valid."));
            return;
        }
        r.json(Json.of("promo", Json.of("id", 301, "code", "LINC", "name", "Lincoln PTA reviews",
                "org_name", "Lincoln Elementary", "city", "Los Angeles", "state", "CA",
                "start_date", "2026-09-01 00:00:00 -0700", "end_date", "2031-06-30 00:00:00 -0700")));
    }
}
