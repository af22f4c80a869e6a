// Stand-in for the old Optimizely Android SDK's preview log buffer (not served here).
package com.optimizely.utils;

import java.util.ArrayList;
import java.util.List;

public class OptimizelyLogBuffer {
    private final List<String> lines = new ArrayList<>();

    public synchronized void goal(String line) {
        lines.add("GOAL " + line);
    }

    public synchronized void error(String line) {
        lines.add("ERROR " + line);
    }
}
