/*
 * Stands in for the app's own API (syndication_url / HTTP_HOST): search, business pages, reviews,
 * nearby, suggestions, gas prices, showtimes, directions, short URLs, admin settings. Listing shape:
 * see Listings. Every call also carries api_key, prof, vrid, ypc[...], app_id (ignored here).
 *
 * GET v2/consumer/search, v2/consumer/search/voice, v2/businesses/chain_search   (BusinessSearchTask,
 *     BusinessNearByTask, GasPriceTask, CouponsSearchTask)
 *   q | uc[] term (uc[]=all: every listing; q="gas station" for gas), lat+lon | g place, h page size, o offset, limit, sort
 *   (relevance|distance|name|average_rating) or s (distance|price), f[] "key:value" filters, the
 *   values of one key alternatives
 *   (coupon_flag:Y, coupon_source:<a coupon's coupon_source_code>, radius:<mi>, actions:<a>, mappable:1,
 *   24_hours:1, <feature>:<v> e.g. uber_service:ATM), open_now, menu_search,
 *   gas_grade + fq, exclude[ypid], oauth_token, record_history.
 *   -> {search_result {business_listings [listing]}, search_metadata {relevant_count, search_term,
 *      search_radius, headings [{code, name}], facets, filters, slim_filters, original_request {q, uc},
 *      did_you_mean (a misspelt term that found nothing: the results are the corrected term's)},
 *      geo_location {city, state, geo_type, latitude, longitude, canonical_description, zip [..]},
 *      search_type NAME_SEARCH|CATEGORY_SEARCH, request_id}; no match: empty listing array.
 *   Errors (HttpTaskResponseException; SRP shows the zero state): 400 no term, 400 unknown place.
 * GET v2/consumer/business/find_listings_by_coupon q -> {businesses [listing]} (coupon title match); no q:
 *   the businesses with a coupon near lat+lon|g|geo_location, nearest first; offset limit -> total_available
 * GET v2/consumer/business ypid [lid] -> {business: listing, request_id, related_coupons [listing]}; 404
 * GET v2/consumer/business/media ypid h o -> {media {total_count, data [photo]}}
 * GET v1/businesses/{ypid}/business_reviews limit offset -> {business_reviews [review], total_available,
 *   original_request {business_id}, request_id}
 * GET v1/business_listings/listing_ids ids[] -> {businesses [listing]}
 * GET v1/business_listings/{listing_id} format=json -> {business: listing} (the older business page, C2DM's
 *   business push); 404
 * GET v2/consumer/businesses/nearby lat lon h -> {businesses [listing]} by distance
 * GET v2/consumer/nearby lat+lon|g -> {response [{type coupons|businesses, name, group [listing]}]}
 * GET v2/hypersuggest/{categories|headings|locations|menus|my_book} q lat lon -> {suggestions [..]};
 *     my_book (asked with no user, by the add-to-My-Book and review searches): businesses by name, with
 *     primary_collection c when asked with c; promo_points {review_points, photo_points, total_points,
 *     points_tier} when asked with promo_id;
 *     v2/autosuggest/menus q as .../menus (Syndication.runAutoSuggestRequest)
 * POST v2/fuel/prices access_token ypid prices[regular|mid_grade|premium|diesel] -> {fuel_prices}
 * GET v2/movie_theatres/showtimes theatre_id days -> ShowtimesResult shape; 404 unknown theatre
 * GET v2/directions start_lat start_lon end_lat end_lon -> {total_distance mi, total_driving_time s, original_request}
 * GET v1/locations/radius_and_type lat lon -> {geo_type, radius}
 * GET v1/facets/restaurants lat lon [refinements[radius] mi] [refinements[coupon_flag]=Y] -> {facets
 *   {heading_text [{name, count}], coupon_flag [{name Y|N, count}]}} the restaurants within the radius
 *   (RestaurantSummaryTask); 400 no location
 * POST shorturls shorturl[url] -> 201, Location: .../shorturls/<id>.json
 * GET v2/consumer/admin3/settings/hot/{all_purpose_flag|homepage_banners} (data/settings.json)
 * POST v2/listing_improvement listing_improvement[name|phones|address|feedback|source|listing_id|closed] [oauth_token]
 *     -> 201 {listing_improvement} kept for review (StubServer.listingChanges); 400 without a name or listing_id
 * GET survey -> {id, description, url} (the current user survey, survey_url)
 * PUT v2/listings/{listing_id}/profile Bearer token, JSON {mdm {app, username, listing {...}}} -> {mdm:
 *     listing as it stands}, the edit kept for review; 401 signed out, 404 unknown listing, 400 no listing
 * Older screens (Syndication.java, MultipleBusinessCouponsActivity, FragmentCoupon): GET v2/businesses and
 *   v2/businesses/voice_search search_term|category[]|q|uc[] (All: every listing) [refinements[coupon_flag]=Y |
 *   refinements[features]=COUPON: the listings with coupons; with one of them a category[] or uc[] is a deals
 *   category (the app's coupon_categories, e.g. Automotive): the listings whose coupon_category (data) it is]
 *   lat+lon|where|geo_location offset limit -> {businesses
 *   [listing], total_available}; v2/businesses/find_listings_by_coupon as above; businesses/{ypid}/
 *   business_reviews as v1/...; POST v1/session user_name password -> {attributes {user_name, id,
 *   first_name, last_name}, access_token}, 401 on a wrong password; POST v1/user user[user_name|email|new_password|
 *   new_password_confirmation|zip_code|terms] -> {attributes {user_name, id}}, 401 {field [msg]}.
 * POST v1/logger/log_clicks | log_requests | log_impressions  clicks | requests | impressions |
 *   event_impressions (a JSON array of entries) -> {request_id, logged n}; 400 without one
 *   (tracking/Syndication).
 * GET v2/dotd location ("City, ST" or a place the geocoder knows) -> {deals [{deal_id, title, lowdown,
 *   merchant_name, listing_id, region_name, category, value, current_price, starting_price, end_at, url,
 *   show_url, primary_image {tiny, thumb {url}}}]} the coupons of the businesses within the radius; 400 unknown place
 * POST v2/dotd/subscriptions email location subscribe -> {email, location, subscribed}; 400 no email
 * POST v2/quick_ratings rating_info [{ypid, rating, rating_attributes}] oauth_token | vrid -> {ratings n};
 *   v2/quick_ratings/clear clear_rating_info [{ypid}] -> {cleared n}; 400 not a list or an unknown
 *   ypid, 401 neither token nor vrid (instant_rating/SubmitRatingScheduler); GET v2/quick_ratings
 *   oauth_token | vrid -> {quick_ratings [{ypid, rating}]}
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ConsumerApi {
    static final double DEFAULT_RADIUS = 30;
    /** Deal ends as DotdCoupon parses them (java.util.Date's text form). */
    private static final java.time.format.DateTimeFormatter END_AT = java.time.format.DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

    private ConsumerApi() {
    }

    private static Store store() {
        return StubServer.store;
    }

    static boolean handle(StubServer.Req r) throws IOException {
        String p = r.path;
        switch (p) {
            case "v2/consumer/search", "v2/consumer/search/voice", "v2/businesses/chain_search" -> search(r);
            case "v2/consumer/business/find_listings_by_coupon", "v2/businesses/find_listings_by_coupon" -> couponListings(r);
            case "v2/consumer/business" -> business(r);
            case "v2/consumer/business/media" -> media(r);
            case "v1/business_listings/listing_ids" -> listingIds(r);
            case "v2/consumer/businesses/nearby" -> nearbyBusinesses(r);
            case "v2/consumer/nearby" -> nearbyGroups(r);
            case "v2/fuel/prices" -> reportFuel(r);
            case "v2/movie_theatres/showtimes" -> showtimes(r);
            case "v2/directions" -> directions(r);
            case "v1/locations/radius_and_type" -> radius(r);
            case "v1/facets/restaurants" -> restaurantFacets(r);
            case "shorturls" -> shortUrl(r);
            case "v2/businesses", "v2/businesses/voice_search" -> legacySearch(r);
            case "v1/session" -> legacySignIn(r);
            case "v1/user" -> legacyRegister(r);
            case "v2/dotd" -> dotd(r);
            case "v2/dotd/subscriptions" -> {
                if (r.param("email", "").isEmpty()) r.error(400, "invalid_request", "email is required");
                else r.json(Json.of("email", r.param("email"), "location", r.param("location"), "subscribed", !"false".equals(r.param("subscribe"))));
            }
            case "v2/quick_ratings", "v2/quick_ratings/clear" -> quickRatings(r, p.endsWith("clear"));
            case "v2/listing_improvement" -> listingImprovement(r);
            case "survey" -> r.json(Json.of("id", "3", "description", "Tell us how we are doing", "url", "https://survey.example.com/ypm/3"));
            case "v1/logger/log_clicks", "v1/logger/log_requests", "v1/logger/log_impressions" -> logged(r);
            default -> {
                if (p.startsWith("v2/hypersuggest/")) suggest(r, p.substring("v2/hypersuggest/".length()));
                else if (p.equals("v2/autosuggest/menus")) suggest(r, "menus");
                else if (p.matches("(v1/)?businesses/[^/]+/business_reviews")) reviews(r, p.split("/")[p.startsWith("v1/") ? 2 : 1]);
                else if (p.startsWith("v2/consumer/admin3/settings/hot/")) settings(r, p.substring(p.lastIndexOf('/') + 1));
                else if (p.matches("v2/listings/[^/]+/profile")) profile(r, p.split("/")[2]);
                else if (p.matches("v1/business_listings/[^/]+")) listingById(r, p.split("/")[2]);
                else return false;
            }
        }
        return true;
    }

    private static void search(StubServer.Req r) throws IOException {
        String term = r.param("q", r.param("uc[]"));
        if (term == null || term.isBlank()) {
            r.error(400, "missing_search_term", "Please enter what you are searching for.");
            return;
        }
        Map<String, Object> place = null;
        double[] from = Listings.origin(r);
        if (r.doubleParam("lat") == null) place = store().geocode(r.param("g"));
        if (from == null) {
            r.error(400, "invalid_location", r.param("g") == null ? "Please enter a location." : "We couldn't find " + r.param("g") + ".");
            return;
        }
        if (place == null) place = store().nearestPlace(from[0], from[1]);
        double radius = r.doubleParam("radius_override") != null ? r.doubleParam("radius_override") : DEFAULT_RADIUS;
        // The deals screens' "All" category (uc[]=all) asks for every listing that passes the filters.
        Listings.Found found = Listings.search(r, "all".equals(r.param("uc[]")) ? null : term, from, radius);
        // A term that finds nothing is spell-checked against the words of the listings: the
        // corrected term's results are answered, with the correction as did_you_mean.
        String didYouMean = found.all.isEmpty() ? Listings.spellFix(term) : null;
        if (didYouMean != null) found = Listings.search(r, didYouMean, from, radius);
        String requestId = store().newId();
        int offset = Math.max(0, r.intParam("o", 0));
        int size = r.intParam("h", r.intParam("limit", 30));
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(found.all.size(), offset + size); i++) {
            Map<String, Object> b = found.all.get(i);
            Map<String, Object> l = Listings.listing(r, b, from[0], from[1], requestId);
            if (r.flag("menu_search")) l.put("search_snippet", Json.of("menu_text", Listings.menuLines(b, term)));
            page.add(l);
        }
        Map<String, Object> user = r.user();
        if (user != null && r.flag("record_history")) {
            Store.Book book = store().book(user);
            synchronized (book) {
                book.activities.add(Json.of("type", "searches", "query", term, "geo", r.param("g", place.get("city") + ", " + place.get("state")),
                        "geoinfo", Json.of("city", place.get("city"), "state", place.get("state"), "lat", from[0], "lon", from[1]),
                        "ts", MyBookApi.stamp()));
            }
        }
        r.json(Json.of("search_result", Json.of("business_listings", page, "show_top_recommended", false),
                "search_metadata", metadata(r, term, found, radius, found.all.isEmpty() ? null : didYouMean),
                "geo_location", geo(place, from),
                "search_type", found.byCategory || found.all.isEmpty() ? "CATEGORY_SEARCH" : "NAME_SEARCH",
                "request_id", requestId));
    }

    private static Map<String, Object> metadata(StubServer.Req r, String term, Listings.Found found, double radius, String didYouMean) {
        Map<String, Integer> headings = new LinkedHashMap<>();
        Map<String, String> codes = new LinkedHashMap<>();
        int coupons = 0;
        for (Map<String, Object> b : found.all) {
            String h = (String) Json.arr(b.get("categories")).get(0);
            headings.merge(h, 1, Integer::sum);
            codes.putIfAbsent(h, (String) b.get("heading_code"));
            if (Listings.passes(b, "coupon_flag:Y", 0)) coupons++;
        }
        List<Object> headingList = new ArrayList<>(), headingFacet = new ArrayList<>();
        headings.forEach((h, n) -> {
            headingList.add(Json.of("code", codes.get(h), "name", h));
            headingFacet.add(Json.of("name", h, "count", n));
        });
        List<Object> radiusOptions = new ArrayList<>();
        for (String miles : new String[] {"1", "5", "10", "20"}) radiusOptions.add(Json.of("label", "Within " + miles + " miles", "key", "radius", "value", miles));
        Map<String, Object> metadata = Json.of("relevant_count", found.all.size(), "total_available", found.all.size(), "search_term", term,
                "search_radius", String.valueOf((int) radius), "headings", headingList,
                "facets", Json.of("heading_text", headingFacet, "features", List.of(Json.of("name", "COUPON", "count", coupons))),
                "slim_filters", List.of(Json.of("label", "Deals", "options", List.of(Json.of("label", "Coupons", "key", "coupon_flag", "value", "Y")))),
                "filters", List.of(Json.of("label", "Sort", "options", List.of(Json.of("label", "Best Match", "key", "sort", "value", "relevance"),
                        Json.of("label", "Distance", "key", "sort", "value", "distance"), Json.of("label", "Name", "key", "sort", "value", "name"))),
                        Json.of("label", "Distance", "options", radiusOptions)),
                "original_request", Json.of("q", r.param("q", term), "uc", r.all("uc[]")));
        if (didYouMean != null) metadata.put("did_you_mean", didYouMean);
        return metadata;
    }

    private static Map<String, Object> geo(Map<String, Object> place, double[] from) {
        return Json.of("city", place.get("city"), "state", place.get("state"), "geo_type", "city",
                "latitude", from[0], "longitude", from[1], "canonical_description", place.get("city") + ", " + place.get("state"),
                "zip", List.of(Json.arr(place.get("zips")).get(0)));
    }

    private static void couponListings(StubServer.Req r) throws IOException {
        List<String> want = Listings.words(r.param("q", ""));
        double[] from = Listings.origin(r);
        Map<String, Object> place = from == null ? store().geocode(r.param("geo_location")) : null;
        if (place != null) from = new double[] {Store.num(place.get("latitude")), Store.num(place.get("longitude"))};
        List<Map<String, Object>> found = new ArrayList<>();
        // No term (the older screens' "All" coupons): every business with a coupon near the place.
        if (want.isEmpty() && from != null) {
            for (Map<String, Object> b : Listings.search(r, null, from, DEFAULT_RADIUS).all) if (Listings.passes(b, "coupon_flag:Y", 0)) found.add(b);
        }
        for (Map<String, Object> b : store().businesses.values()) {
            for (Object c : b.get("coupons") == null ? List.of() : Json.arr(b.get("coupons"))) {
                if (!want.isEmpty() && Listings.words((String) Json.obj(c).get("coupon_title")).containsAll(want)) {
                    found.add(b);
                    break;
                }
            }
        }
        int offset = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", found.size());
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) out.add(Listings.listing(r, found.get(i), from == null ? null : from[0], from == null ? null : from[1], null));
        r.json(Json.of("businesses", out, "total_available", found.size()));
    }

    static Map<String, Object> business(StubServer.Req r, String ypid) throws IOException {
        Map<String, Object> b = ypid == null ? null : store().businesses.get(ypid);
        if (b == null) r.error(404, "business_not_found", "Business not found: " + ypid);
        return b;
    }

    private static void business(StubServer.Req r) throws IOException {
        Map<String, Object> b = business(r, r.param("ypid"));
        if (b == null) return;
        double[] from = Listings.origin(r);
        String requestId = store().newId();
        Map<String, Object> user = r.user();
        if (user != null && r.flag("record_history")) {
            Store.Book book = store().book(user);
            synchronized (book) {
                book.activities.removeIf(a -> b.get("ypid").equals(a.get("ypid")));
                book.activities.add(Json.of("type", "businesses", "ypid", b.get("ypid"), "label", "viewed", "ts", MyBookApi.stamp()));
            }
        }
        List<Object> related = new ArrayList<>();
        if (r.flag("include_related_coupons")) {
            Listings.Found near = Listings.search(r, (String) Json.arr(b.get("categories")).get(0),
                    new double[] {Store.num(b.get("latitude")), Store.num(b.get("longitude"))}, 10);
            for (Map<String, Object> o : near.all) {
                if (o != b && Listings.passes(o, "coupon_flag:Y", 0)) related.add(Listings.listing(r, o, from == null ? null : from[0], from == null ? null : from[1], requestId));
            }
        }
        r.json(Json.of("business", Listings.listing(r, b, from == null ? null : from[0], from == null ? null : from[1], requestId),
                "request_id", requestId, "related_coupons", related));
    }

    private static void media(StubServer.Req r) throws IOException {
        Map<String, Object> b = business(r, r.param("ypid"));
        if (b == null) return;
        List<Object> photos = Listings.photos(r, b);
        int o = r.intParam("o", 0), h = r.intParam("h", photos.size());
        List<Object> data = Listings.media(r, b, photos.subList(Math.min(o, photos.size()), Math.min(photos.size(), o + h)));
        r.json(Json.of("media", Json.of("total_count", photos.size(), "data", data)));
    }

    /**
     * A business the results lack, told by a user (AddBusinessTask), or a correction of a listing
     * (listing_id; the older ImproveActivity).
     */
    private static void listingImprovement(StubServer.Req r) throws IOException {
        String name = r.param("listing_improvement[name]");
        String listingId = r.param("listing_improvement[listing_id]");
        if (!r.method.equals("POST") || (name == null || name.isBlank()) && listingId == null) {
            r.error(400, "missing_name", "Please enter the business name.");
            return;
        }
        Map<String, Object> user = r.user();
        Map<String, Object> change = Json.of("type", "listing_improvement", "id", store().newId(), "name", name,
                "phones", r.param("listing_improvement[phones]"), "address", r.param("listing_improvement[address]"),
                "feedback", r.param("listing_improvement[feedback]"), "source", r.param("listing_improvement[source]"),
                "user_id", user == null ? null : user.get("id"), "listing_id", listingId,
                "closed", r.param("listing_improvement[closed]"));
        synchronized (store().listingChanges) {
            store().listingChanges.add(change);
        }
        r.json(201, Json.of("listing_improvement", change));
    }

    /** An edit of a listing's profile (EditBusinessTask): kept for review, so the listing stays as it is. */
    private static void profile(StubServer.Req r, String listingId) throws IOException {
        Map<String, Object> user = r.requireUser();
        if (user == null) return;
        Map<String, Object> b = store().businesses.values().stream().filter(x -> listingId.equals(x.get("listing_id"))).findFirst().orElse(null);
        if (b == null) {
            r.error(404, "not_found", "No listing " + listingId);
            return;
        }
        Object mdm = r.body.length == 0 ? null : Json.obj(Json.parse(new String(r.body, java.nio.charset.StandardCharsets.UTF_8))).get("mdm");
        Object listing = mdm instanceof Map ? Json.obj(mdm).get("listing") : null;
        if (!r.method.equals("PUT") || !(listing instanceof Map)) {
            r.error(400, "invalid_listing", "The listing is missing.");
            return;
        }
        synchronized (store().listingChanges) {
            store().listingChanges.add(Json.of("type", "profile", "listing_id", listingId, "user_id", user.get("id"), "listing", listing));
        }
        r.json(Json.of("mdm", Listings.listing(r, b, null, null, store().newId())));
    }

    private static void reviews(StubServer.Req r, String ypid) throws IOException {
        if (business(r, ypid) == null) return;
        List<Map<String, Object>> all = store().reviewsOf(ypid);
        int offset = r.intParam("offset", 0), limit = r.intParam("limit", 10);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(Listings.review(r, all.get(i), false));
        r.json(Json.of("business_reviews", page, "total_available", all.size(),
                "original_request", Json.of("business_id", ypid), "request_id", store().newId()));
    }

    /** The older business page's download (Syndication.getBusinessDetails): one listing by its listing id. */
    private static void listingById(StubServer.Req r, String listingId) throws IOException {
        for (Map<String, Object> b : store().businesses.values()) {
            if (listingId.equals(b.get("listing_id"))) {
                r.json(Json.of("business", Listings.listing(r, b, null, null, store().newId())));
                return;
            }
        }
        r.error(404, "business_not_found", "No listing " + listingId);
    }

    private static void listingIds(StubServer.Req r) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String id : r.all("ids[]")) {
            for (Map<String, Object> b : store().businesses.values()) {
                if (id.equals(b.get("listing_id")) || id.equals(b.get("ypid"))) out.add(Listings.listing(r, b, null, null, null));
            }
        }
        r.json(Json.of("businesses", out));
    }

    private static void nearbyBusinesses(StubServer.Req r) throws IOException {
        double[] from = Listings.origin(r);
        if (from == null) {
            r.error(400, "invalid_location", "Please enter a location.");
            return;
        }
        List<Map<String, Object>> all = new ArrayList<>(store().businesses.values());
        all.sort((a, b) -> Double.compare(Store.miles(from[0], from[1], Store.num(a.get("latitude")), Store.num(a.get("longitude"))),
                Store.miles(from[0], from[1], Store.num(b.get("latitude")), Store.num(b.get("longitude")))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : all.subList(0, Math.min(all.size(), r.intParam("h", 30)))) out.add(Listings.listing(r, b, from[0], from[1], null));
        r.json(Json.of("businesses", out));
    }

    private static void nearbyGroups(StubServer.Req r) throws IOException {
        double[] from = Listings.origin(r);
        if (from == null) {
            r.error(400, "invalid_location", "Please enter a location.");
            return;
        }
        String requestId = store().newId();
        Listings.Found all = Listings.search(r, null, from, 10);
        List<Object> deals = new ArrayList<>(), top = new ArrayList<>();
        for (Map<String, Object> b : all.all) {
            if (Listings.passes(b, "coupon_flag:Y", 0)) deals.add(Listings.listing(r, b, from[0], from[1], requestId));
        }
        all.all.sort((a, b) -> Double.compare(Listings.avgRating((String) b.get("ypid")), Listings.avgRating((String) a.get("ypid"))));
        for (Map<String, Object> b : all.all.subList(0, Math.min(6, all.all.size()))) top.add(Listings.listing(r, b, from[0], from[1], requestId));
        List<Object> groups = new ArrayList<>();
        if (!deals.isEmpty()) groups.add(Json.of("type", "coupons", "name", "Deals Nearby", "group", deals, "tracking", Json.of("moi", "deals")));
        if (!top.isEmpty()) groups.add(Json.of("type", "businesses", "name", "Top Rated Nearby", "group", top, "tracking", Json.of("moi", "top_rated"),
                "categories", List.of(Json.of("heading_text", Json.arr(all.all.get(0).get("categories")).get(0)))));
        r.json(Json.of("response", groups.subList(0, Math.min(groups.size(), r.intParam("max_modules", 5))), "request_id", requestId));
    }

    private static void suggest(StubServer.Req r, String kind) throws IOException {
        String q = r.param("q", "").trim().toLowerCase(Locale.US);
        double[] from = Listings.origin(r);
        List<Object> out = new ArrayList<>();
        switch (kind) {
            case "categories" -> {
                java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                for (Map<String, Object> b : store().businesses.values()) {
                    for (Object c : Json.arr(b.get("categories"))) {
                        if (startsWord((String) c, q) && seen.add((String) c)) {
                            out.add(Json.of("description", c, "serv_code", Integer.parseInt((String) b.get("heading_code")) % 100000));
                        }
                    }
                }
            }
            case "headings", "my_book" -> {
                java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                if (kind.equals("headings")) {
                    for (Map<String, Object> b : store().businesses.values()) {
                        for (Object c : Json.arr(b.get("categories"))) {
                            if (startsWord((String) c, q) && seen.add((String) c)) out.add(Json.of("suggestion", c, "source", "heading"));
                        }
                    }
                }
                for (Map<String, Object> b : store().businesses.values()) {
                    if (!startsWord((String) b.get("name"), q)) continue;
                    if (from != null && Store.miles(from[0], from[1], Store.num(b.get("latitude")), Store.num(b.get("longitude"))) > DEFAULT_RADIUS) continue;
                    Map<String, Object> s = Json.of("suggestion", b.get("name"), "ypid", b.get("ypid"), "source", kind.equals("my_book") ? "my_book" : "business",
                            "address_text", b.get("address"), "postal_city", b.get("city"), "directory_state", b.get("state"), "zip", b.get("zip"), "rateable", true);
                    // An add to My Book names the collection it was asked for (c); it goes there.
                    if (kind.equals("my_book") && r.param("c") != null) s.put("primary_collection", r.param("c"));
                    // Asked for a school's promo (the PTA search), each business carries the points a review earns.
                    if (r.param("promo_id") != null) s.put("promo_points", Json.of("review_points", 10, "photo_points", 5, "total_points", 15, "points_tier", 1));
                    if (from != null) s.put("distance", Listings.round(Store.miles(from[0], from[1], Store.num(b.get("latitude")), Store.num(b.get("longitude"))), 2));
                    out.add(s);
                }
            }
            case "locations" -> {
                for (Map<String, Object> pl : store().places) {
                    String name = pl.get("city") + ", " + pl.get("state");
                    boolean zip = Json.arr(pl.get("zips")).stream().anyMatch(z -> ((String) z).startsWith(q));
                    if (!q.isEmpty() && (name.toLowerCase(Locale.US).startsWith(q) || zip)) {
                        out.add(Json.of("suggestion", name, "centroid", pl.get("latitude") + "," + pl.get("longitude")));
                    }
                }
            }
            case "menus" -> {
                java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                for (Map<String, Object> b : store().businesses.values()) {
                    if (b.get("menus") == null) continue;
                    for (Object e : Json.arr(Json.obj(b.get("menus")).get("entries"))) {
                        Map<String, Object> item = Json.obj(e);
                        String name = (String) item.get("name");
                        if ("item".equals(item.get("type")) && startsWord(name, q) && seen.add(name)) out.add(Json.of("suggestion", name));
                    }
                }
            }
            default -> {
                r.error(404, "not_found", "No such suggestion list: " + kind);
                return;
            }
        }
        r.json(Json.of("suggestions", out.subList(0, Math.min(out.size(), 10))));
    }

    /** Whether the text, or one of its words, starts with the typed prefix (ignoring case). */
    private static boolean startsWord(String text, String prefix) {
        String t = text.toLowerCase(Locale.US);
        return t.startsWith(prefix) || t.contains(" " + prefix);
    }

    private static void reportFuel(StubServer.Req r) throws IOException {
        if (!r.method.equals("POST")) {
            r.error(405, "method_not_allowed", "POST a price report");
            return;
        }
        if (r.requireUser() == null) return;
        Map<String, Object> b = business(r, r.param("ypid"));
        if (b == null) return;
        Map<String, Object> reported = Json.of();
        String[] keys = {"regular", "mid_grade", "premium", "diesel"};
        for (int g = 0; g < keys.length; g++) {
            Double price = r.doubleParam("prices[" + keys[g] + "]");
            if (price == null) continue;
            if (price <= 0 || price > 20) {
                r.error(422, "invalid_price", "Price out of range: " + price);
                return;
            }
            reported.put(Listings.GRADES[g], price);
        }
        if (reported.isEmpty()) {
            r.error(400, "missing_prices", "No prices given.");
            return;
        }
        synchronized (b) {
            Map<String, Object> fuel = b.get("fuel") == null ? Json.of() : Json.obj(b.get("fuel"));
            fuel.putAll(reported);
            b.put("fuel", fuel);
            b.put("fuel_time", java.time.ZonedDateTime.now(java.time.ZoneId.of("UTC")).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)));
            b.put("fuel_source", "user");
        }
        r.json(Json.of("fuel_prices", Json.of("ypid", b.get("ypid"), "prices", reported)));
    }

    private static void showtimes(StubServer.Req r) throws IOException {
        String id = r.param("theatre_id");
        Map<String, Object> t = null;
        for (Map<String, Object> s : store().showtimes) if (s.get("theatre_id").equals(id)) t = s;
        if (t == null) {
            r.error(404, "theatre_not_found", "No showtimes for theatre " + id);
            return;
        }
        Map<String, Object> b = store().businesses.get((String) t.get("ypid"));
        Map<String, Object> place = store().nearestPlace(Store.num(b.get("latitude")), Store.num(b.get("longitude")));
        LocalDate today = LocalDate.now(java.time.ZoneId.of((String) place.get("time_zone")));
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < Math.max(1, Math.min(7, r.intParam("days", 1))); d++) {
            LocalDate day = today.plusDays(d);
            boolean weekend = day.getDayOfWeek().getValue() >= 6;
            List<Object> movies = new ArrayList<>();
            for (Object m : Json.arr(t.get("movies"))) {
                Map<String, Object> movie = Json.obj(m);
                if (Boolean.TRUE.equals(movie.get("weekend_only")) && !weekend) continue;
                List<Object> times = new ArrayList<>();
                for (Object hm : Json.arr(movie.get("times"))) {
                    String before = (String) movie.get("bargain_before");
                    times.add(Json.of("datetime", day + "T" + hm + ":00", "is_bargain_price", before != null && ((String) hm).compareTo(before) < 0));
                }
                movies.add(Json.of("movie_id", movie.get("movie_id"), "root_id", movie.get("root_id"), "run_time", movie.get("run_time"),
                        "title", Json.of("text", movie.get("title"), "language", "en"), "showtimes", times,
                        "ratings", List.of(Json.of("code", movie.get("rating"), "ratings_body", "MPAA", "area", "US"))));
            }
            days.add(Json.of("day", day.toString(), "movies", movies));
        }
        r.json(Json.of("theatre_id", id, "theatre_name", b.get("name"),
                "location", Json.of("address", Json.of("street1", b.get("address"), "city", b.get("city"), "state", b.get("state"), "postal_code", b.get("zip")),
                        "geo_code", Json.of("latitude", String.valueOf(b.get("latitude")), "longitude", String.valueOf(b.get("longitude"))),
                        "telephone", b.get("phone")),
                "theatre_days", days));
    }

    private static void directions(StubServer.Req r) throws IOException {
        Double sLat = r.doubleParam("start_lat"), sLon = r.doubleParam("start_lon"), eLat = r.doubleParam("end_lat"), eLon = r.doubleParam("end_lon");
        if (sLat == null || sLon == null || eLat == null || eLon == null) {
            r.error(400, "missing_coordinates", "start_lat, start_lon, end_lat and end_lon are required");
            return;
        }
        // Road distance taken as 1.3 times the straight line, driven at 30 mph on average.
        double miles = Listings.round(Store.miles(sLat, sLon, eLat, eLon) * 1.3, 3);
        r.json(Json.of("total_distance", miles, "total_driving_time", Math.round(miles / 30 * 3600),
                "original_request", Json.of("start_lat", sLat, "start_lon", sLon, "end_lat", eLat, "end_lon", eLon)));
    }

    private static void restaurantFacets(StubServer.Req r) throws IOException {
        double[] from = Listings.origin(r);
        if (from == null) {
            r.error(400, "invalid_location", "Please enter a location.");
            return;
        }
        Double radius = r.doubleParam("refinements[radius]");
        Map<String, Integer> headings = new java.util.TreeMap<>(), coupons = new java.util.TreeMap<>();
        for (Map<String, Object> b : Listings.search(r, "Restaurants", from, radius != null ? radius : DEFAULT_RADIUS).all) {
            boolean coupon = Listings.passes(b, "coupon_flag:Y", 0);
            if ("Y".equals(r.param("refinements[coupon_flag]")) && !coupon) continue;
            for (Object heading : Json.arr(b.get("categories"))) headings.merge((String) heading, 1, Integer::sum);
            coupons.merge(coupon ? "Y" : "N", 1, Integer::sum);
        }
        r.json(Json.of("facets", Json.of("heading_text", facet(headings), "coupon_flag", facet(coupons))));
    }

    private static List<Object> facet(Map<String, Integer> counts) {
        List<Object> entries = new ArrayList<>();
        counts.forEach((name, count) -> entries.add(Json.of("name", name, "count", count)));
        return entries;
    }

    private static void radius(StubServer.Req r) throws IOException {
        double[] from = Listings.origin(r);
        if (from == null) {
            r.error(400, "invalid_location", "lat and lon are required");
            return;
        }
        Map<String, Object> place = store().nearestPlace(from[0], from[1]);
        double d = Store.miles(from[0], from[1], Store.num(place.get("latitude")), Store.num(place.get("longitude")));
        r.json(Json.of("geo_type", d < 15 ? "city" : "rural", "radius", d < 15 ? 5.0 : 20.0));
    }

    private static void dotd(StubServer.Req r) throws IOException {
        Map<String, Object> place = store().geocode(r.param("location"));
        if (place == null) {
            r.error(400, "invalid_location", "Unknown location");
            return;
        }
        double lat = Store.num(place.get("latitude")), lon = Store.num(place.get("longitude"));
        List<Object> deals = new ArrayList<>();
        for (Map<String, Object> b : store().businesses.values()) {
            if (Store.miles(lat, lon, Store.num(b.get("latitude")), Store.num(b.get("longitude"))) > DEFAULT_RADIUS) continue;
            // The deal's picture (DotdCoupon reads primary_image tiny and thumb): the business's first photo.
            List<Map<String, Object>> photos = Store.list(b.get("photos"));
            String image = photos.isEmpty() ? "" : r.base() + "/cdn/" + photos.get(0).get("id");
            Map<String, Object> primary = Json.of("tiny", Json.of("url", image.isEmpty() ? "" : image + "_60x60.jpg"),
                    "thumb", Json.of("url", image.isEmpty() ? "" : image + "_120x90.jpg"));
            for (Map<String, Object> c : Store.list(b.get("coupons"))) {
                int value = (int) Store.num(c.getOrDefault("coupon_estimated_dollars", 0));
                deals.add(Json.of("deal_id", c.get("id"), "title", c.get("coupon_title"), "lowdown", c.get("coupon_description"),
                        "merchant_name", b.get("name"), "listing_id", b.get("listing_id"), "region_name", b.get("city") + ", " + b.get("state"),
                        "category", ((List<?>) b.getOrDefault("categories", List.of("Deals"))).get(0),
                        "value", value, "current_price", 0, "starting_price", value, "end_at", END_AT.format(LocalDate.parse((String) c.get("coupon_expiration_date")).atTime(23, 59, 59).atZone(java.time.ZoneId.of("GMT"))),
                        "primary_image", primary,
                        "url", r.base() + "/dotd/" + c.get("id"), "show_url", r.base() + "/dotd/" + c.get("id")));
            }
        }
        r.json(Json.of("deals", deals));
    }

    private static void quickRatings(StubServer.Req r, boolean clear) throws IOException {
        Map<String, Object> user = r.user();
        String owner = user != null ? String.valueOf(user.get("id")) : r.param("vrid");
        if (owner == null) {
            r.error(401, "invalid_token", "Unauthorized: sign in or send vrid");
            return;
        }
        if (r.method.equals("GET")) {
            List<Object> out = new ArrayList<>();
            store().quickRatings.getOrDefault(owner, Map.of()).forEach((ypid, stars) -> out.add(Json.of("ypid", ypid, "rating", stars)));
            r.json(Json.of("quick_ratings", out));
            return;
        }
        Object list;
        try {
            list = Json.parse(r.param(clear ? "clear_rating_info" : "rating_info", ""));
        } catch (RuntimeException e) {
            list = null;
        }
        if (!(list instanceof List)) {
            r.error(400, "invalid_request", (clear ? "clear_rating_info" : "rating_info") + " (a JSON array) is required");
            return;
        }
        Map<String, Integer> mine = store().quickRatings.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
        for (Object o : Json.arr(list)) {
            String ypid = String.valueOf(Json.obj(o).get("ypid"));
            if (!store().businesses.containsKey(ypid)) {
                r.error(400, "invalid_request", "Unknown ypid " + ypid);
                return;
            }
            if (clear) mine.remove(ypid);
            else mine.put(ypid, (int) Store.num(Json.obj(o).get("rating")));
        }
        r.json(clear ? Json.of("cleared", Json.arr(list).size()) : Json.of("ratings", Json.arr(list).size()));
    }

    private static void logged(StubServer.Req r) throws IOException {
        String batch = null;
        for (String name : List.of("clicks", "requests", "impressions", "event_impressions")) {
            if (r.param(name) != null) batch = r.param(name);
        }
        Object entries;
        try {
            entries = batch == null ? null : Json.parse(batch);
        } catch (RuntimeException e) {
            entries = null;
        }
        if (!(entries instanceof List)) {
            r.error(400, "invalid_request", "clicks, requests or impressions (a JSON array) is required");
            return;
        }
        synchronized (store().logged) {
            store().logged.addAll(Json.arr(entries));
        }
        r.json(Json.of("request_id", store().newId(), "logged", Json.arr(entries).size()));
    }

    private static void shortUrl(StubServer.Req r) throws IOException {
        String url = r.param("shorturl[url]");
        if (!r.method.equals("POST") || url == null || url.isBlank()) {
            r.error(400, "missing_url", "shorturl[url] is required");
            return;
        }
        String id = Integer.toString(Math.abs(url.hashCode()), 36);
        store().shortUrls.put(id, url);
        r.header("Location", r.base() + "/shorturls/" + id + ".json");
        r.json(201, Json.of("shorturl", Json.of("id", id, "url", url)));
    }

    private static void settings(StubServer.Req r, String name) throws IOException {
        Object s = store().settings.get(name);
        if (s == null) {
            r.error(404, "not_found", "No setting " + name);
        } else if (name.equals("homepage_banners")) {
            String today = LocalDate.now().toString();
            List<Object> live = new ArrayList<>();
            for (Object o : Json.arr(s)) {
                Map<String, Object> banner = Json.obj(Json.copy(o));
                if (today.compareTo((String) banner.get("start_date")) < 0 || today.compareTo((String) banner.get("end_date")) > 0) continue;
                banner.put("image_url", r.base() + "/cdn/" + banner.get("image_id") + "_1080x600.jpg");
                live.add(banner);
            }
            r.json(live);
        } else {
            r.json(s);
        }
    }

    /** The older screens' sign-in: the same accounts and tokens as the login server. */
    private static void legacySignIn(StubServer.Req r) throws IOException {
        Map<String, Object> u = store().userByEmail(r.param("user_name"));
        if (u == null || !u.get("password").equals(r.param("password"))) {
            r.error(401, "not_authenticated", "User Name or Password Incorrect");
            return;
        }
        r.json(Json.of("attributes", Json.of("user_name", r.param("user_name"), "id", u.get("id"), "first_name", u.get("first_name"),
                "last_name", u.get("last_name")), "access_token", store().issueToken(u)));
    }

    /** The older screens' sign-up (UserRegisterActivity): a new account, or 401 {field [msg]} for each bad field. */
    private static void legacyRegister(StubServer.Req r) throws IOException {
        String name = r.param("user[user_name]", "").trim(), email = r.param("user[email]", "").trim(), password = r.param("user[new_password]", "");
        Map<String, Object> errors = new java.util.LinkedHashMap<>();
        if (name.isEmpty()) errors.put("user_name", List.of("can't be blank"));
        if (password.length() < 6) errors.put("new_password", List.of("is too short (minimum is 6 characters)"));
        if (!password.equals(r.param("user[new_password_confirmation]"))) errors.put("new_password_confirmation", List.of("doesn't match the password"));
        if (!r.param("user[zip_code]", "").matches("\\d{5}")) errors.put("zip_code", List.of("is not a valid zip code"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || store().userByEmail(email) != null) errors.put("email", List.of("is invalid or already taken"));
        if (!"1".equals(r.param("user[terms]"))) errors.put("terms", List.of("must be accepted"));
        if (!errors.isEmpty()) {
            r.json(401, errors);
            return;
        }
        Map<String, Object> u = store().addUser(Json.of("email", email, "password", password, "first_name", name, "last_name", "", "display_name", name,
                "zip_code", r.param("user[zip_code]"), "verified", false, "created_at", java.time.ZonedDateTime.now().format(Listings.IMAGE_TIME), "email_opt_in", "1".equals(r.param("user[marketing_output]"))));
        r.json(Json.of("attributes", Json.of("user_name", name, "id", u.get("id"))));
    }

    /** The older screens' search: search_term or category[], where or lat/lon, offset, limit. */
    private static void legacySearch(StubServer.Req r) throws IOException {
        // The older deals tab (FragmentCoupon) sends its category as uc[] ("All": every listing) or
        // its term as q, with refinements[coupon_flag]=Y; the home's deals row refinements[features]=COUPON.
        String term = r.param("search_term", r.param("category[]", r.param("q", r.param("uc[]"))));
        boolean coupons = "Y".equals(r.param("refinements[coupon_flag]")) || "COUPON".equals(r.param("refinements[features]"));
        // A category (category[], or uc[] without q) asked for with coupons is a deals category: it
        // finds the listings the data set places under it (coupon_category), not by their categories' words.
        boolean couponCategory = coupons && term != null && !"all".equalsIgnoreCase(term) && r.param("search_term") == null
                && (r.param("category[]") != null || r.param("q") == null);
        double[] from = Listings.origin(r);
        if (from == null) {
            Map<String, Object> p = store().geocode(r.param("where", r.param("geo_location")));
            if (p != null) from = new double[] {Store.num(p.get("latitude")), Store.num(p.get("longitude"))};
        }
        if (term == null || from == null) {
            r.error(400, term == null ? "missing_search_term" : "invalid_location", term == null ? "search_term is required" : "Unknown location");
            return;
        }
        Listings.Found found = Listings.search(r, "all".equalsIgnoreCase(term) || couponCategory ? null : term, from, DEFAULT_RADIUS);
        if (coupons) found.all.removeIf(b -> !Listings.passes(b, "coupon_flag:Y", 0));
        if (couponCategory) found.all.removeIf(b -> !term.equalsIgnoreCase((String) b.get("coupon_category")));
        int offset = Math.max(0, r.intParam("offset", 0)), limit = r.intParam("limit", 10);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(found.all.size(), offset + limit); i++) page.add(Listings.listing(r, found.all.get(i), from[0], from[1], null));
        r.json(Json.of("businesses", page, "total_available", found.all.size(), "request_id", store().newId()));
    }
}
