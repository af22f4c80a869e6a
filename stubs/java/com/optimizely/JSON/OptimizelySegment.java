// Stand-in for the old Optimizely Android SDK's segment model (not served here).
package com.optimizely.JSON;

import org.json.JSONObject;

public class OptimizelySegment {
    private final JSONObject json;

    public OptimizelySegment(JSONObject json) {
        this.json = json;
    }

    public String getApiName() {
        return json.optString("api_name");
    }

    public String getSegmentId() {
        return json.optString("id");
    }
}
