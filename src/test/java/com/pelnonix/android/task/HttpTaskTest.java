/*
 * Runs HttpTask and its two caching wrappers against a JDK HttpServer on the loopback address. The
 * count path answers with a rising number, users answers 422 with a JSON error body, and gone
 * answers 404 with no body. The counter tells a fresh network answer from a cached one, since each
 * real request to count returns the next number. CacheHttpTask is expected to try the network
 * first and fall back to the cache on failure. CachedHttpTask is expected to read the cache first,
 * only for the same URI, and to fetch again when the file is cut short.
 */
package com.pelnonix.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    /**
     * Each test gets its own empty folder for cache files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Base URL using the port the system chose.
     */
    private String host;
    /** Requests for "count", each answered with its number. */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        Data.setContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread, not the test's, so the counter is atomic.
        server.createContext("/count", x -> answer(x, 200, "answer " + hits.incrementAndGet()));
        server.createContext("/users", x -> answer(x, 422, "{\"email\":[\"has already been taken\"]}"));
        // A length of -1 sends the status with no body at all.
        server.createContext("/gone", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Zero seconds: open exchanges are not waited for.
        server.stop(0);
    }

    /**
     * The exact byte length must go out with the headers before the body; closing the stream ends
     * the exchange.
     */
    private static void answer(com.sun.net.httpserver.HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Decodes a task result as UTF-8, matching how answer encodes it.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void errorStatusRaisesResponseExceptionWithTheBody() throws Exception {
        HttpTask task = new HttpTask(host, "users");
        // An array value becomes one query parameter per element, in order, so ids=1&ids=2.
        task.setParam("ids", new String[] {"1", "2"});
        assertEquals(host + "/users?ids=1&ids=2", task.buildUri().toString());
        try {
            task.execute();
            fail("a 422 answer must throw");
        } catch (HttpTaskResponseException e) {
            assertEquals(422, e.getStatusCode());
            // The error text is the response body exactly as sent.
            assertEquals("{\"email\":[\"has already been taken\"]}", e.getError());
        }
    }

    @Test
    public void errorStatusWithoutBodyStillRaisesResponseException() throws Exception {
        try {
            new HttpTask(host, "gone").execute();
            fail("a 404 answer must throw");
        } catch (HttpTaskResponseException e) {
            assertEquals(404, e.getStatusCode());
            // No body gives an empty error string, not null.
            assertEquals("", e.getError());
        }
    }

    @Test
    public void cacheHttpTaskFallsBackToTheCacheWhenTheNetworkFails() throws Exception {
        // The cache subdirectory does not exist before the first call.
        File cache = new File(folder.getRoot(), "cache/count.bin");
        // Each network success overwrites the cache: first with answer 1, then with answer 2.
        assertEquals("answer 1", text(new CacheHttpTask(new HttpTask(host, "count"), cache).execute()));
        assertEquals("answer 2", text(new CacheHttpTask(new HttpTask(host, "count"), cache).execute()));

        // With the server gone the request fails, and the last stored answer is returned instead.
        server.stop(0);
        assertEquals("answer 2", text(new CacheHttpTask(new HttpTask(host, "count"), cache).execute()));
        try {
            // The cache holds one URI only; another one has nothing to fall back to.
            new CacheHttpTask(new HttpTask(host, "other"), cache).execute();
            fail("no cache entry for this URI");
        } catch (Exception expected) {
            // The failure comes out as an IOException.
            assertTrue(expected instanceof java.io.IOException);
        }
    }

    @Test
    public void cachedHttpTaskReadsTheCacheFirst() throws Exception {
        File cache = new File(folder.getRoot(), "count.bin");
        // The first call finds no cache file and fetches; the second reads the file, so the server
        // sees only one hit.
        assertEquals("answer 1", text(new CachedHttpTask(new HttpTask(host, "count"), cache).execute()));
        assertEquals("answer 1", text(new CachedHttpTask(new HttpTask(host, "count"), cache).execute()));
        assertEquals(1, hits.get());

        HttpTask other = new HttpTask(host, "count");
        // The extra parameter changes the URI, so the stored entry does not match and the server
        // is asked again.
        other.setParam("page", 2);
        assertEquals("answer 2", text(new CachedHttpTask(other, cache).execute()));
    }

    @Test
    public void cachedHttpTaskFetchesAgainWhenTheCacheIsCutShort() throws Exception {
        File cache = new File(folder.getRoot(), "count.bin");
        assertEquals("answer 1", text(new CachedHttpTask(new HttpTask(host, "count"), cache).execute()));
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(cache, "rw")) {
            // Dropping the last three bytes leaves a damaged entry, which is treated as missing
            // and fetched again.
            file.setLength(file.length() - 3);
        }
        assertEquals("answer 2", text(new CachedHttpTask(new HttpTask(host, "count"), cache).execute()));
    }
}
