/*
 * Checks how ESDataManager's panorama requests turn server XML into entities, feeding the response
 * through the URL cache rather than the network. getPanorama points the API service at a local
 * address, stores the given XML under the panorama's request URL in a fresh ESURLCache, starts the
 * request and waits for the listener call it expects. Both the data manager and the API service
 * are shared singletons, which dropCache resets after each test. The last test uses a JDK
 * HttpServer that answers 404 to check a network failure.
 */
package com.rallerex.android.xmlapi;

import static com.rallerex.android.PanoramaServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rallerex.android.cache.ESURLCache;
import com.rallerex.android.entity.ESMediaResourceType;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.entity.ESTransition;
import com.rallerex.android.entity.ESWorldTag;
import com.rallerex.android.entity.ESWorldTagType;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESPanoramaResponseParserTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void dropCache() {
        // Each test leaves a cache and parsed entities in the shared manager. Clearing both keeps
        // one test's panoramas from answering the next.
        ESDataManager.sharedDataManager().setURLCache(null);
        ESDataManager.sharedDataManager().flush();
    }

    /** Requests the panorama with its response already in the data manager's URL cache. */
    private Map<String, Object> getPanorama(long id, InputStream cachedResponse, boolean failure) throws Exception {
        // The cache key is the URL that PanoramaByIDURL builds from this server, so the server
        // must be set before the response is stored.
        ESAPIService.sharedService().setAPIServer(new URL("http://127.0.0.1:9"));
        ESURLCache cache = new ESURLCache(folder.getRoot());
        // The length argument is 0 whatever the stream holds; the test only requires that a file
        // came back.
        assertTrue(cache.putFile(ESAPIService.sharedService().PanoramaByIDURL(id), cachedResponse, 0) != null);
        ESDataManager.sharedDataManager().setURLCache(cache);
        AtomicReference<Map<String, Object>> result = new AtomicReference<>();
        // Only the callback matching the failure flag stores the data. If the other one is called,
        // the result stays null and the wait fails.
        ESDataManager.sharedDataManager().startGetPanoramaById(id, null, new ESAPIRequestDataListener() {
            public void requestCompleted(Map<String, Object> data) { if (!failure) result.set(data); }
            public void requestFailed(Map<String, Object> data) { if (failure) result.set(data); }
        });
        await("the parsed response", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void buildsPanoramasTransitionsAndWorldTagsFromTheResponse() throws Exception {
        Map<String, Object> result = getPanorama(5, getClass().getResourceAsStream("panorama-5.xml"), false);
        ESDataManager manager = ESDataManager.sharedDataManager();

        // The panoramas map is keyed by Long, so the lookup uses 5L; an Integer 5 would find
        // nothing.
        ESPanoramaInternal lobby = (ESPanoramaInternal) ((Map<?, ?>) ((Map<?, ?>) result.get("response")).get("panoramas")).get(5L);
        // The parsed panorama must be the same instance the manager registers for id 5.
        assertSame(lobby, manager.networkForPanorama(5));
        assertTrue(lobby.isFullyDefined());
        assertEquals("Lobby", lobby.getName());
        assertEquals(47.5, lobby.getLatitude(), 1e-9);
        assertEquals(30f, lobby.getAltitudeMeters(), 0f);
        assertEquals(6f, lobby.getRigHeightFeet(), 0f);
        assertEquals(-40f, lobby.getLookDownMinPitch(), 0f);
        assertEquals(10f, lobby.getDefaultDropoff().getYaw(), 1e-4f);
        assertEquals("http://media.test/MOBILE/tiles/5/UA8", lobby.getMediaResources(ESMediaResourceType.Pano_PvrFormat1).get(0).getUrl().toString());

        assertEquals(1, lobby.getConnections().size());
        // The connection is the manager's own entity for panorama 6, although only panorama 5 was
        // requested.
        assertSame(manager.networkForPanorama(6), lobby.getConnections().get(0));
        ESTransition transition = lobby.getTransitionToPanorama(6);
        assertEquals(-10f, transition.getHotspotDirPhi(), 1e-4f);
        assertEquals(-15f, transition.getHotspotDirTheta(), 0f);
        assertEquals(20f, transition.getEndLookDirection().getYaw(), 1e-4f);

        // The world tag is looked up by its id, 3, on the panorama that holds it.
        ESWorldTag tag = lobby.getWorldTag(3);
        assertEquals(ESWorldTagType.Photo, tag.getTagType());
        assertEquals("Hours", tag.getTitle());
        assertEquals(-90f, tag.getYaw(), 1e-4f);
        assertEquals("http://media.test/hours.jpg", tag.getMediaUrl().toString());
    }

    @Test
    public void anUnsuccessfulStatusFailsTheRequestWithTheServersMessage() throws Exception {
        // The status says 404 and not successful, and the error element carries the message the
        // failure must report.
        String xml = "<response><status code=\"404\" is_successful=\"false\"/><error message=\"Panorama 7 not found\"/></response>";
        Map<String, Object> result = getPanorama(7, new ByteArrayInputStream(xml.getBytes("UTF-8")), true);

        Map<?, ?> status = (Map<?, ?>) result.get("status");
        assertEquals(false, status.get("isSuccessful"));
        // The expected 404 is boxed as an Integer and compared with equals, so the parsed code
        // must be an Integer, not a Long.
        assertEquals(404, status.get("code"));
        // The errors are held as a list of exceptions whose messages are the server's texts.
        assertEquals("Panorama 7 not found", ((Exception) ((List<?>) status.get("errors")).get(0)).getMessage());
    }

    @Test
    public void aPanoramaWithoutUnitsKeepsItsOtherValues() throws Exception {
        // rig_height is given without a unit and must read back as 0 feet, while the name and
        // latitude stay as given.
        String xml = "<response><status code=\"200\" is_successful=\"true\"/><panorama id=\"panorama:8\" name=\"Porch\" rig_height=\"6\">"
                + "<oriented_geolocation latitude=\"47.5\" longitude=\"-122.25\" altitude=\"30\"/></panorama></response>";
        Map<String, Object> result = getPanorama(8, new ByteArrayInputStream(xml.getBytes("UTF-8")), false);

        ESPanoramaInternal porch = (ESPanoramaInternal) ((Map<?, ?>) ((Map<?, ?>) result.get("response")).get("panoramas")).get(8L);
        assertEquals("Porch", porch.getName());
        assertEquals(0f, porch.getRigHeightFeet(), 0f);
        assertEquals(47.5, porch.getLatitude(), 1e-9);
    }

    @Test
    public void aPanoramaWithTwoDropoffsLeavesTheNextOneItsDefaultDropoff() throws Exception {
        // Panorama 5 carries two dropoffs and panorama 8 carries one, with yaw 190. Panorama 8
        // must still end fully defined, with a default dropoff yaw of 10.
        String xml = "<response><status code=\"200\" is_successful=\"true\"/><panorama id=\"panorama:5\" name=\"Lobby\">"
                + "<dropoff type=\"9\" panorama_id=\"panorama:5\" yaw=\"180\" pitch=\"0\"/><dropoff type=\"1\" panorama_id=\"panorama:5\" yaw=\"0\" pitch=\"0\"/></panorama>"
                + "<panorama id=\"panorama:8\" name=\"Porch\"><dropoff type=\"9\" panorama_id=\"panorama:8\" yaw=\"190\" pitch=\"0\"/></panorama></response>";
        // Panorama 8 is requested although the response lists panorama 5 first.
        Map<String, Object> result = getPanorama(8, new ByteArrayInputStream(xml.getBytes("UTF-8")), false);

        ESPanoramaInternal porch = (ESPanoramaInternal) ((Map<?, ?>) ((Map<?, ?>) result.get("response")).get("panoramas")).get(8L);
        assertTrue(porch.isFullyDefined());
        assertEquals(10f, porch.getDefaultDropoff().getYaw(), 1e-4f);
    }

    @Test
    public void twoRequestsCompletingTogetherBothReachTheirListeners() throws Exception {
        ESAPIService.sharedService().setAPIServer(new URL("http://127.0.0.1:9"));
        ESURLCache cache = new ESURLCache(folder.getRoot());
        ESDataManager.sharedDataManager().setURLCache(cache);
        // _thread is ESAPIRequest's private worker thread; renaming it breaks this lookup.
        Field thread = ESAPIRequest.class.getDeclaredField("_thread");
        thread.setAccessible(true);
        List<Long> completed = new ArrayList<>();
        for (long id : new long[] {5, 6}) {
            // The same panorama-5.xml resource is stored under each id's URL, with a fresh stream
            // opened for each.
            assertTrue(cache.putFile(ESAPIService.sharedService().PanoramaByIDURL(id), getClass().getResourceAsStream("panorama-5.xml"), 0) != null);
            ESAPIRequest request = ESDataManager.sharedDataManager().startGetPanoramaById(id, null, new ESAPIRequestDataListener() {
                public void requestCompleted(Map<String, Object> data) { completed.add(id); }
                public void requestFailed(Map<String, Object> data) { }
            });
            // Both responses are parsed, and their messages queued, before the main looper runs.
            ((Thread) thread.get(request)).join(10000);
        }
        // Both listeners must be called, one for each id.
        await("both requests to complete", () -> completed.size() == 2);
    }

    @Test
    public void anHttpErrorFailsTheRequest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404, and the length -1 tells HttpServer to send no body.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        server.start();
        try {
            ESAPIService.sharedService().setAPIServer(new URL("http://127.0.0.1:" + server.getAddress().getPort()));
            AtomicReference<Map<String, Object>> failed = new AtomicReference<>();
            ESDataManager.sharedDataManager().startGetPanoramaById(7, null, new ESAPIRequestDataListener() {
                public void requestCompleted(Map<String, Object> data) { }
                public void requestFailed(Map<String, Object> data) { failed.set(data); }
            });
            await("the failure", () -> failed.get() != null);
        } finally {
            // Stopping in finally releases the port even when the wait fails.
            server.stop(0);
        }
    }
}
