// Stand-in for the old Optimizely Android SDK's audience helpers (not served here). A condition is
// a list led by its operator ("or"), a map of attribute "id" and "value" ("attribute"), or a
// third-party dimension as a JSONObject ("third_party").
package com.optimizely.Audiences;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AudienceUtils {
    public static String findOperator(Object condition) {
        if (condition instanceof List) {
            return String.valueOf(((List) condition).get(0));
        }
        if (condition instanceof Map) {
            return "attribute";
        }
        return condition instanceof JSONObject ? "third_party" : null;
    }
}
