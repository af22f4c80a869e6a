/*
 * Stands in for the YPCST tracking server (ypcst_url): every event the app sends, as
 * /ypcst/<event>/<key>?<fields>, is answered 200 and kept in memory in arrival order, so a test
 * can read what a page view, click or impression carried.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrackingServer {
    /** One event: its path below /ypcst/ ("p/ypcst_key") and the first value of each field. */
    public static final class Hit {
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();

        Hit(String path) {
            this.path = path;
        }
    }

    private static final List<Hit> HITS = new ArrayList<>();

    private TrackingServer() {
    }

    static void handle(StubServer.Req r) throws IOException {
        Hit hit = new Hit(r.path);
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (!e.getValue().isEmpty()) hit.fields.put(e.getKey(), e.getValue().get(0));
        }
        r.json(Map.of("status", "ok"));
        synchronized (HITS) {
            HITS.add(hit);
            HITS.notifyAll();
        }
    }

    /** Waits up to timeoutMillis for the first event whose path starts with prefix; null if none came. */
    public static Hit await(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (HITS) {
            while (true) {
                for (Hit h : HITS) if (h.path.startsWith(prefix)) return h;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                HITS.wait(left);
            }
        }
    }

    public static void clear() {
        synchronized (HITS) {
            HITS.clear();
        }
    }
}
