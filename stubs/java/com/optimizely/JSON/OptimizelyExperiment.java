// Stand-in for the old Optimizely Android SDK's experiment model (not served here).
package com.optimizely.JSON;

import org.json.JSONObject;

public class OptimizelyExperiment {
    private final JSONObject json;

    public OptimizelyExperiment(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getState() {
        return json.optString("state");
    }

    public boolean isVisitedEver() {
        return json.optBoolean("visited");
    }
}
