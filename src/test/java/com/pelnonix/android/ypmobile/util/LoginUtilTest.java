/*
 * Checks LoginUtil's form encoding and request signing. The first test expects percent-encoded
 * names and values with spaces as '+', a null value as an empty value, a number written as its
 * digits and a JSONArray as its encoded JSON text. The second checks generateSigV1 against a fixed
 * hex signature.
 */
package com.pelnonix.android.ypmobile.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {
    @Test
    public void formEncodesNamesAndValues() throws Exception {
        // LinkedHashMap keeps insertion order, so the expected string can list the pairs in the
        // order they are put.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("rating[body]", "Great food & staff");
        params.put("user_id", 42);
        params.put("password", null);
        assertEquals("rating%5Bbody%5D=Great+food+%26+staff&user_id=42&password=",
                LoginUtil.uriEncodeParams(params));

        Map<String, Object> review = new LinkedHashMap<>();
        review.put("rating[images]", new JSONArray().put(new JSONObject().put("id", "7")));
        assertEquals("rating%5Bimages%5D=%5B%7B%22id%22%3A%227%22%7D%5D",
                LoginUtil.uriEncodeObjectJsonParams(review));
    }

    @Test
    public void signsSortedParamsWithSecret() {
        // A HashMap has no fixed iteration order, so a match with one fixed signature shows the
        // result does not depend on the map's order.
        Map<String, String> params = new HashMap<>();
        params.put("merge_history", "true");
        params.put("client_id", "c");
        params.put("access_token", "t+1");
        // HMAC-SHA1("secret", "/invalidate?access_token=t%2B1&client_id=c&merge_history=true")
        assertEquals("4b5bf901d82e1b61a83dc35d3e3c4fd4d53bb319",
                LoginUtil.generateSigV1("/invalidate", "secret", params));
    }
}
