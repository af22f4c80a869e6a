// Stand-in for the old Optimizely Android SDK's crash reporting (not served here; crashes are not
// collected).
package com.optimizely.crashreporting;

import com.optimizely.Optimizely;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OptimizelyUncaughtExceptionHandler {
    public static void start(Optimizely optimizely) {
    }

    public static String transformStackTraceToString(Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
