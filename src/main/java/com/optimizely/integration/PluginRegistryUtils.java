/*
 * Converts between full dimension names, which are a plugin id, a dot and a base name, and their
 * base names, reading a condition's "name" field or a plugin's dimension list.
 */
package com.optimizely.integration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for interacting and manipulating dimension names
 */
public class PluginRegistryUtils {
    /**
     * For "p.color" the last dot is at 1, giving "color"; a name with no dot gives -1 + 1 = 0, so
     * the whole name is returned.
     */
    public static String getBaseDimName(JSONObject condition) throws JSONException {
        String name = condition.getString("name");
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public static String getFullDimName(JSONObject condition) throws JSONException {
        return condition.getString("name");
    }

    public static List<String> getFullDimNames(OptimizelyPlugin plugin) {
        List<String> dims;
        // A null dimension list yields an empty list, never null.
        if(plugin.getDimensionNames() == null) {
            dims = new ArrayList<String>();
        } else {
            dims = new ArrayList<String>(plugin.getDimensionNames().size());
            for(String dim : plugin.getDimensionNames()) {
                dims.add(plugin.getPluginId() + "." + dim);
            }
        }

        return dims;
    }
}
