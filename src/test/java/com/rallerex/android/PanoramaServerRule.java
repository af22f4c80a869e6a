package com.rallerex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.xmlapi.ESAPIService;
import com.rallerex.android.xmlapi.ESDataManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubs.panorama.PanoramaHandler;

/**
 * Runs the panorama stub server on a free localhost port and points the panorama service's API and
 * media server settings at it; starts every test with an empty data manager.
 */
public class PanoramaServerRule extends ExternalResource {
    private HttpServer server;
    public String baseUrl;

    @Override
    protected void before() throws Throwable {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new PanoramaHandler());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ESAPIService.sharedService().setAPIServer(new URL(baseUrl));
        ESAPIService.sharedService().setMediaServer(baseUrl);
        ESDataManager.sharedDataManager().flush();
    }

    @Override
    protected void after() {
        ESDownloadManager.sharedManager().cancelAllPendingDownloads();
        ESDownloadManager.sharedManager().setURLCache(null);
        stopServer();
    }

    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }
}
