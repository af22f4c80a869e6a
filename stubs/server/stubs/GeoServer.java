/*
 * Stands in for the geocoder (bing_url; BingTask / BingGeoTask / BingReverseGeoTask) and the
 * weather feed (WEATHER_HOST; util/Weather.download), answering from data/places.json and the
 * business addresses in data/businesses.json.
 *
 * GET geo/...?query=<address or place>[,USA]   forward geocoding
 * GET geo/.../<lat>,<lon>                      reverse geocoding (nearest business address within
 *                                              0.1 mi, else the nearest place)
 *   -> {resourceSets [{estimatedTotal, resources [{entityType Address|PopulatedPlace|Postcode1,
 *      point {coordinates [lat, lon]}, address {addressLine, locality, adminDistrict, postalCode,
 *      countryRegion "United States", formattedAddress}}]}]}; nothing found: empty resources
 * GET weather?metric=0&slat=<lat>&slon=<lon>   -> XML <adc_database> with <local> (city,
 *   adminArea code=, primaryPostalCode, time), <currentconditions> (temperature, realfeel,
 *   humidity, weathertext, weathericon, observationtime) and <forecast> (url, day number=1..3 with
 *   daycode, obsdate, url, daytime {hightemperature, lowtemperature, weathericon}) for the nearest
 *   place; 400 without coordinates. metric=1 gives Celsius.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GeoServer {
    private GeoServer() {
    }

    private static Store store() {
        return StubServer.store;
    }

    static void handleGeocoder(StubServer.Req r) throws IOException {
        List<Object> found = new ArrayList<>();
        String last = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (last.matches("-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?")) {
            String[] ll = last.split(",");
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            Map<String, Object> near = null;
            for (Map<String, Object> b : store().businesses.values()) {
                if (Store.miles(lat, lon, Store.num(b.get("latitude")), Store.num(b.get("longitude"))) < 0.1) near = b;
            }
            Map<String, Object> place = store().nearestPlace(lat, lon);
            found.add(near != null ? address(near) : place(place, lat, lon, null));
        } else {
            String q = r.param("query", r.param("q", "")).replaceAll("(?i),\\s*usa$", "").trim();
            if (q.isEmpty()) {
                r.error(400, "missing_query", "query is required");
                return;
            }
            for (Map<String, Object> b : store().businesses.values()) {
                String full = b.get("address") + ", " + b.get("city");
                if (q.toLowerCase(Locale.US).startsWith(full.toLowerCase(Locale.US)) || q.equalsIgnoreCase((String) b.get("address"))) found.add(address(b));
            }
            Map<String, Object> place = store().geocode(q);
            if (found.isEmpty() && place != null) {
                String zip = q.matches(".*\\b\\d{5}\\b.*") ? q.replaceAll(".*\\b(\\d{5})\\b.*", "$1") : null;
                found.add(place(place, Store.num(place.get("latitude")), Store.num(place.get("longitude")), zip));
            }
        }
        r.json(Json.of("resourceSets", List.of(Json.of("estimatedTotal", found.size(), "resources", found)), "statusCode", 200));
    }

    private static Map<String, Object> address(Map<String, Object> b) {
        return Json.of("entityType", "Address", "point", Json.of("type", "Point", "coordinates", List.of(b.get("latitude"), b.get("longitude"))),
                "address", Json.of("addressLine", b.get("address"), "locality", b.get("city"), "adminDistrict", b.get("state"),
                        "postalCode", b.get("zip"), "countryRegion", "United States",
                        "formattedAddress", b.get("address") + ", " + b.get("city") + ", " + b.get("state") + " " + b.get("zip")));
    }

    private static Map<String, Object> place(Map<String, Object> p, double lat, double lon, String zip) {
        String postal = zip != null ? zip : (String) Json.arr(p.get("zips")).get(0);
        return Json.of("entityType", zip != null ? "Postcode1" : "PopulatedPlace", "point", Json.of("type", "Point", "coordinates", List.of(lat, lon)),
                "address", Json.of("locality", p.get("city"), "adminDistrict", p.get("state"), "postalCode", postal,
                        "countryRegion", "United States", "formattedAddress", p.get("city") + ", " + p.get("state")));
    }

    static void handleWeather(StubServer.Req r) throws IOException {
        Double lat = r.doubleParam("slat"), lon = r.doubleParam("slon");
        if (lat == null || lon == null) {
            r.send(400, "text/plain", "slat and slon are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> p = store().nearestPlace(lat, lon);
        Map<String, Object> w = Json.obj(p.get("weather"));
        boolean metric = "1".equals(r.param("metric"));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of((String) p.get("time_zone")));
        String link = r.base() + "/weather?slat=" + lat + "&amp;slon=" + lon;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n");
        x.append("<local><city>").append(p.get("city")).append("</city><adminArea code=\"").append(p.get("state")).append("\">")
                .append(p.get("state_name")).append("</adminArea><primaryPostalCode>").append(Json.arr(p.get("zips")).get(0))
                .append("</primaryPostalCode><time>").append(now.format(DateTimeFormatter.ofPattern("HH:mm"))).append("</time></local>\n");
        x.append("<currentconditions><observationtime>").append(now.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)))
                .append("</observationtime><temperature>").append(temp(w.get("temperature"), metric)).append("</temperature><realfeel>")
                .append(temp(w.get("realfeel"), metric)).append("</realfeel><humidity>").append(w.get("humidity")).append("</humidity><weathertext>")
                .append(w.get("text")).append("</weathertext><weathericon>").append(w.get("icon")).append("</weathericon></currentconditions>\n");
        x.append("<forecast><url>").append(link).append("</url>\n");
        List<Object> highs = Json.arr(w.get("high")), lows = Json.arr(w.get("low")), icons = Json.arr(w.get("icons"));
        for (int d = 0; d < highs.size(); d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            x.append("<day number=\"").append(d + 1).append("\"><daycode>").append(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
                    .append("</daycode><obsdate>").append(day.format(DateTimeFormatter.ofPattern("M/d/yyyy"))).append("</obsdate><url>")
                    .append(link).append("&amp;day=").append(d + 1).append("</url><daytime><hightemperature>").append(temp(highs.get(d), metric))
                    .append("</hightemperature><lowtemperature>").append(temp(lows.get(d), metric)).append("</lowtemperature><weathericon>")
                    .append(icons.get(d)).append("</weathericon></daytime><nighttime><lowtemperature>").append(temp(lows.get(d), metric))
                    .append("</lowtemperature></nighttime></day>\n");
        }
        x.append("</forecast>\n</adc_database>\n");
        r.send(200, "text/xml; charset=utf-8", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long temp(Object fahrenheit, boolean metric) {
        double f = Store.num(fahrenheit);
        return Math.round(metric ? (f - 32) * 5 / 9 : f);
    }
}
