// Stand-in for the old Optimizely Android SDK's segments manager (not served here): a segment's
// value is the one stored under its API name.
package com.optimizely.Core;

import com.optimizely.Optimizely;

public class OptimizelySegmentsManager {
    private final Optimizely optimizely;

    public OptimizelySegmentsManager(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public String getSegmentValue(String apiName) {
        if (optimizely.getCurrentContext() == null) {
            return null;
        }
        return OptimizelyStorageFactory.getStorageInstance(optimizely.getCurrentContext()).getString(apiName);
    }
}
