package com.pelnonix.android.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-preserving JSON reads: unlike JSONObject.optString, which gives "" for a missing key and
 * "null" for a JSON null, these give null for both.
 */
public class JSONUtil
{
    /**
     * The value under key as a string (numbers and booleans in their JSON text), or null when the
     * key is missing or holds JSON null.
     */
    public static String optString(JSONObject json, String key)
    {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /**
     * The array under key as strings, or null when the key is missing or does not hold an array.
     * JSON null entries stay null, and an empty array gives an empty array.
     */
    public static String[] optStringArray(JSONObject json, String key)
    {
        JSONArray array = json.optJSONArray(key);
        if (array == null)
            return null;

        String[] strings = new String[array.length()];
        for (int ii = 0; ii < strings.length; ++ii)
        {
            Object value = array.opt(ii);
            strings[ii] = value == null || value == JSONObject.NULL ? null : value.toString();
        }
        return strings;
    }
}
