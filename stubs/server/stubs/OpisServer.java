/*
 * Stands in for the OPIS realtime gas price service (opisUrl debug setting, R.string.opis_url;
 * GasWidgetService, gas/GasStationRequestManager), answering XML from the stations with fuel
 * prices in data/businesses.json. Paths below opis/RealtimePriceService/RealtimePriceService.asmx/:
 *
 * GET Authenticate?CustomerToken=<token>   -> <string>ticket</string>; 400 without a token
 * GET GetLatLongSortedWithDistanceResults?UserTicket&Latitude&Longitude&Distance|distance (miles,
 *     default 50)&isFilteredByDistance&UserLatitude&UserLongitude&SortByProduct
 *     -> <ArrayOfStationPricesByLatLong> of <StationPricesByLatLong>, nearest first
 * GET GetCityStateSortedResults?UserTicket&City&State&SortByProduct
 *     -> <ArrayOfStationPrices> of <StationPrices>, the stations of that city
 * A station: Station_Name, Brand_Name, Address1, City, State, Zip, Phone, LATITUDE, LONGITUDE,
 * <Grade>_Price and <Grade>_Date ("yyyy-MM-dd'T'HH:mm:ssZ") for Unleaded, MidGrade, Premium and
 * Diesel where the station sells it, distancetostation (miles from UserLatitude/UserLongitude,
 * lat/long searches only). A ticket this server did not issue: 500 with a <string> fault.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Authenticate issues random UUID tickets into a process-wide concurrent set, and both search
 * calls check UserTicket against that set. Searches keep only the StubServer.store businesses that
 * have a fuel map. They filter either by radius around Latitude/Longitude (50 miles unless given)
 * or by case-insensitive city and state. The XML is built by hand through field, which skips null
 * values and escapes &, < and >. Prices are printed to three decimals, and a station without
 * fuel_time is dated three hours before the current UTC time. Lat/long results are sorted by
 * distance from the user point, which defaults to the search centre.
 */
final class OpisServer {
    private static final String[] TAGS = {"Unleaded", "MidGrade", "Premium", "Diesel"};
    private static final Set<String> TICKETS = ConcurrentHashMap.newKeySet();

    private OpisServer() {
    }

    static void handle(StubServer.Req r) throws IOException {
        String call = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (call.equals("Authenticate")) {
            String token = r.param("CustomerToken");
            if (token == null || token.isEmpty()) {
                xml(r, 400, "<string>CustomerToken is required</string>");
                return;
            }
            String ticket = UUID.randomUUID().toString();
            TICKETS.add(ticket);
            xml(r, 200, "<string>" + ticket + "</string>");
            return;
        }
        if (!TICKETS.contains(r.param("UserTicket", ""))) {
            xml(r, 500, "<string>Invalid UserTicket</string>");
            return;
        }
        List<Map<String, Object>> stations = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        if (call.equals("GetLatLongSortedWithDistanceResults")) {
            Double lat = r.doubleParam("Latitude"), lon = r.doubleParam("Longitude");
            if (lat == null || lon == null) {
                xml(r, 400, "<string>Latitude and Longitude are required</string>");
                return;
            }
            Double radius = r.doubleParam("Distance") != null ? r.doubleParam("Distance") : r.doubleParam("distance");
            double userLat = r.doubleParam("UserLatitude") != null ? r.doubleParam("UserLatitude") : lat;
            double userLon = r.doubleParam("UserLongitude") != null ? r.doubleParam("UserLongitude") : lon;
            for (Map<String, Object> b : StubServer.store.businesses.values()) {
                if (b.get("fuel") != null && miles(b, lat, lon) <= (radius != null ? radius : 50)) stations.add(b);
            }
            stations.sort(Comparator.comparingDouble(b -> miles(b, userLat, userLon)));
            out.append("<ArrayOfStationPricesByLatLong>");
            for (Map<String, Object> b : stations) out.append(station("StationPricesByLatLong", b, miles(b, userLat, userLon)));
            out.append("</ArrayOfStationPricesByLatLong>");
        } else if (call.equals("GetCityStateSortedResults")) {
            for (Map<String, Object> b : StubServer.store.businesses.values()) {
                if (b.get("fuel") != null && String.valueOf(b.get("city")).equalsIgnoreCase(r.param("City", ""))
                        && String.valueOf(b.get("state")).equalsIgnoreCase(r.param("State", ""))) stations.add(b);
            }
            out.append("<ArrayOfStationPrices>");
            for (Map<String, Object> b : stations) out.append(station("StationPrices", b, null));
            out.append("</ArrayOfStationPrices>");
        } else {
            xml(r, 404, "<string>No such call: " + call + "</string>");
            return;
        }
        xml(r, 200, out.toString());
    }

    private static double miles(Map<String, Object> b, double lat, double lon) {
        return Store.miles(lat, lon, Store.num(b.get("latitude")), Store.num(b.get("longitude")));
    }

    private static String station(String tag, Map<String, Object> b, Double distance) {
        StringBuilder s = new StringBuilder("<").append(tag).append(">");
        field(s, "Station_Name", b.get("name"));
        field(s, "Brand_Name", b.get("name"));
        field(s, "Address1", b.get("address"));
        field(s, "City", b.get("city"));
        field(s, "State", b.get("state"));
        field(s, "Zip", b.get("zip"));
        field(s, "Phone", b.get("phone"));
        field(s, "LATITUDE", b.get("latitude"));
        field(s, "LONGITUDE", b.get("longitude"));
        Map<String, Object> fuel = Json.obj(b.get("fuel"));
        String when = ZonedDateTime.now(ZoneId.of("UTC")).minusHours(3)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US));
        for (int g = 0; g < TAGS.length; g++) {
            Object price = fuel.get(Listings.GRADES[g]);
            if (price == null) continue;
            field(s, TAGS[g] + "_Price", String.format(Locale.US, "%.3f", Store.num(price)));
            field(s, TAGS[g] + "_Date", b.get("fuel_time") != null ? b.get("fuel_time") : when);
        }
        if (distance != null) field(s, "distancetostation", String.format(Locale.US, "%.2f", distance));
        return s.append("</").append(tag).append(">").toString();
    }

    private static void field(StringBuilder s, String name, Object value) {
        if (value == null) return;
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        s.append("<").append(name).append(">").append(text).append("</").append(name).append(">");
    }

    private static void xml(StubServer.Req r, int status, String body) throws IOException {
        r.send(status, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }
}
