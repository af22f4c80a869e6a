// Stand-in for the old Optimizely Android SDK's custom dimension model (not served here).
package com.optimizely.JSON;

import org.json.JSONObject;

public class OptimizelyCustomDimension {
    private final JSONObject json;

    public OptimizelyCustomDimension(JSONObject json) {
        this.json = json;
    }

    public String getKey() {
        return json.optString("key");
    }

    public String getId() {
        return json.optString("id");
    }

    public String getSegmentId() {
        return json.optString("segment_id");
    }
}
