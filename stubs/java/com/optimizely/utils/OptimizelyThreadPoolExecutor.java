// Stand-in for the old Optimizely Android SDK's shared thread pool (not served here).
package com.optimizely.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OptimizelyThreadPoolExecutor {
    private static final ExecutorService INSTANCE = Executors.newFixedThreadPool(4);

    public static ExecutorService instance() {
        return INSTANCE;
    }
}
