package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the stand-in API that the app's search and sign-in screens rest on. */
public class StubServerTest {
    private int status;

    @Before
    public void start() throws IOException {
        StubServer.start(0);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    private Map<String, Object> call(String method, String pathAndQuery) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url() + "/" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static List<String> names(Map<String, Object> search) {
        List<String> out = new ArrayList<>();
        for (Object b : Json.arr(Json.obj(search.get("search_result")).get("business_listings"))) out.add((String) Json.obj(b).get("name"));
        return out;
    }

    @Test
    public void searchFiltersByTermPlaceAndCouponsSortsAndPages() throws IOException {
        Map<String, Object> all = call("GET", "v2/consumer/search?q=pizza&g=Chicago,%20IL&sort=distance");
        assertEquals(List.of("Windy City Pizza", "Evanston Pizza Kitchen"), names(all));
        assertEquals(List.of("Windy City Pizza"), names(call("GET", "v2/consumer/search?q=pizza&g=60601&f%5B%5D=coupon_flag:Y")));

        Map<String, Object> second = call("GET", "v2/consumer/search?q=restaurants&lat=34.05&lon=-118.25&sort=distance&h=2&o=2");
        assertEquals(List.of("Taqueria El Sol", "Trattoria Roma"), names(second));
        assertEquals(5L, Json.obj(second.get("search_metadata")).get("relevant_count"));

        assertTrue(names(call("GET", "v2/consumer/search?q=zebra&g=Chicago")).isEmpty());
        call("GET", "v2/consumer/search?q=pizza&g=Atlantis");
        assertEquals(400, status);
    }

    @Test
    public void signInChecksThePasswordAndItsTokenKeepsFavourites() throws IOException {
        Map<String, Object> bad = call("POST", "login/oauth/access_token?client_id=c&client_secret=s&grant_type=password&username=ann.lee@example.com&password=nope");
        assertEquals(401, status);
        assertEquals("not_authenticated", bad.get("error_reason"));

        String token = (String) call("POST", "login/oauth/access_token?client_id=c&client_secret=s&grant_type=password&username=ann.lee@example.com&password=sunny-day-1").get("access_token");
        assertNotNull(token);
        call("GET", "v2/my_book/businesses");
        assertEquals(401, status);
        call("POST", "v2/my_book/businesses?ypid=460002&oauth_token=" + token);
        Map<String, Object> saved = call("GET", "v2/my_book/businesses?oauth_token=" + token);
        assertEquals("Taqueria El Sol", Json.obj(Json.arr(saved.get("businesses")).get(0)).get("name"));
    }
}
