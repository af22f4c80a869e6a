/*
 * Checks ESURLCache, which maps a URL to a file under its root folder, and its use by the shared
 * ESDownloadManager. The first two tests write into a fresh TemporaryFolder directly. The third
 * downloads every full-resolution tile of panorama 1001 from the PanoramaServerRule server, stops
 * the server and downloads again, expecting the same paths, so the second pass must succeed with
 * no server.
 */
package com.rallerex.android.cache;

import static com.rallerex.android.PanoramaServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallerex.android.PanoramaServerRule;
import com.rallerex.android.base.ESError;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.download.ESDownloadManagerTextureListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESURLCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public PanoramaServerRule server = new PanoramaServerRule();

    @Test
    public void keepsFilesByUrlPathInsideItsDirectory() throws Exception {
        ESURLCache cache = new ESURLCache(folder.getRoot());
        URL tile = new URL("http://a.test/MOBILE/AA/AA/5/UA8/T_01_02.JPG");
        File file = cache.putFile(tile, new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);

        assertEquals(new File(folder.getRoot(), "MOBILE/AA/AA/5/UA8/T_01_02.JPG"), file);
        assertEquals(3, file.length());
        // Only the URL path decides the file: the same path under another host finds the file
        // stored for a.test.
        assertEquals(file, cache.getFile(new URL("http://b.test/MOBILE/AA/AA/5/UA8/T_01_02.JPG")));
        // The expected file shows the query folded into the name: GET with ids=panorama:5 becomes
        // GET/panorama-5.xml, and the locale does not appear.
        assertEquals(new File(folder.getRoot(), "V2/API.SVC/XML/GET/panorama-5.xml"),
                cache.putFile(new URL("http://a.test/V2/API.SVC/XML/GET?locale=en&ids=panorama:5"), new ByteArrayInputStream(new byte[1]), 1));
        // A path that climbs above the root with .. gets no file, and putFile answers null.
        assertNull(cache.putFile(new URL("http://a.test/../escape.txt"), new ByteArrayInputStream(new byte[1]), 1));
        // removeFile reports true for the file it deleted, after which a lookup of the same URL
        // gives null.
        assertTrue(cache.removeFile(tile));
        assertNull(cache.getFile(tile));
    }

    @Test
    public void aChunkedResponseWithoutContentLengthIsCached() throws Exception {
        ESURLCache cache = new ESURLCache(folder.getRoot());
        // The response carries no Content-Length header, as a chunked reply would not, yet both
        // bytes must still be stored.
        HttpResponse chunked = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        File file = cache.putFile("http://a.test/MOBILE/AA/AA/5/Q77/T_01_01.PVR", new ByteArrayInputStream(new byte[] {1, 2}), chunked);
        assertEquals(2, file.length());
    }

    @Test
    public void downloadedTilesAreServedFromTheCacheOnceTheServerIsGone() throws Exception {
        ESDownloadManager manager = ESDownloadManager.sharedManager();
        manager.setURLCache(new ESURLCache(folder.getRoot()));
        Map<String, String> first = downloadTiles(manager);
        // A failed download ends the wait early, leaving a "failed" entry and fewer than 32 tiles,
        // so this size check catches it.
        assertEquals(32, first.size());
        assertTrue(first.get("4,8").endsWith("/MOBILE/AA/AA/1001/UA8/T_04_08.JPG") && new File(first.get("4,8")).length() > 0);

        server.stopServer();
        // Equal maps mean every tile came back with the same path after the server stopped.
        assertEquals(first, downloadTiles(manager));
    }

    /** Full-resolution tiles of panorama 1001 by "line,tile", as the download listener gets them. */
    private static Map<String, String> downloadTiles(ESDownloadManager manager) {
        // The listener fills the map while await polls it from this thread. A concurrent map keeps
        // those reads and writes apart if they run on different threads.
        Map<String, String> tiles = new ConcurrentHashMap<>();
        manager.downloadFullResolutionPanorama(1001, new ESDownloadManagerTextureListener() {
            public void finishedLoadingTexture(ESDownloadManager m, String path, Dictionary<String, Object> info) {
                Dictionary<?, ?> request = (Dictionary<?, ?>) info.get(ESDownloadManager.ESDownloadManagerUserInfoRequestKey);
                // The request dictionary stored under the user-info request key carries the tile's
                // y and x, which become the "y,x" key.
                tiles.put(request.get("y") + "," + request.get("x"), path);
            }
            public void downloadManagerFailed(ESDownloadManager m, Dictionary<String, Object> info, ESError error) {
                // A failure is stored under "failed", which also ends the wait below.
                tiles.put("failed", error.getErrorMessage());
            }
            public void downloadManagerCancelled(ESDownloadManager m, Dictionary<String, Object> info) {
            }
        }, null);
        await("32 tiles", () -> tiles.size() == 32 || tiles.containsKey("failed"));
        return tiles;
    }
}
