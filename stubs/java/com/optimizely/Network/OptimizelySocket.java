// Stand-in for the old Optimizely Android SDK's live-editor socket (not served here): it keeps its
// listeners; with no editor to connect to, messages are dropped.
package com.optimizely.Network;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OptimizelySocket {
    public static String SOCKET_HOSTNAME = "localhost";

    private final List<Object> listeners = new ArrayList<>();

    public OptimizelySocket(String apiToken, String deviceId, Optimizely optimizely) {
    }

    public void addListener(String event, Object listener) {
        listeners.add(listener);
    }

    public void sendMap(Map<String, Object> message) {
    }

    public void sendObjectImmediate(JsonObject message) {
    }

    public void batchBegin() {
    }

    public void batchEnd() throws IOException {
    }

    public void startSocket() {
    }

    public void stopSocket() {
    }
}
