/*
 * Checks JSONUtil's optional readers on one object holding a string, a JSON null, an empty string,
 * a number, a mixed array and a plain string.
 */
package com.pelnonix.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {
    @Test
    public void missingAndJsonNullGiveNull() throws Exception {
        JSONObject json = new JSONObject("{\"a\":\"x\",\"n\":null,\"e\":\"\",\"i\":5,\"arr\":[\"p\",null,3],\"s\":\"q\"}");

        assertEquals("x", JSONUtil.optString(json, "a"));
        // Missing keys and JSON null both give null, while an empty string stays empty and a
        // number becomes its text.
        assertNull(JSONUtil.optString(json, "missing"));
        assertNull(JSONUtil.optString(json, "n"));
        assertEquals("", JSONUtil.optString(json, "e"));
        assertEquals("5", JSONUtil.optString(json, "i"));

        // Array elements follow the same rule: null stays null and 3 becomes "3"; a missing key or
        // a non-array value gives null.
        assertArrayEquals(new String[] {"p", null, "3"}, JSONUtil.optStringArray(json, "arr"));
        assertNull(JSONUtil.optStringArray(json, "missing"));
        assertNull(JSONUtil.optStringArray(json, "s"));
    }
}
