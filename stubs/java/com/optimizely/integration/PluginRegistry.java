// Stand-in for the old Optimizely Android SDK's plugin registry (not served here): no plugin is
// bundled, so a dimension finds a plugin only once one is registered.
package com.optimizely.integration;

import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PluginRegistry {
    private final Optimizely optimizely;
    private final Map<String, OptimizelyPlugin> pluginsByDimension = new HashMap<>();

    public PluginRegistry(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void registerPlugin(OptimizelyPlugin plugin) {
        for (String dimension : PluginRegistryUtils.getFullDimNames(plugin)) {
            pluginsByDimension.put(dimension, plugin);
        }
    }

    public OptimizelyPlugin getPluginForDimension(String fullDimensionName) {
        return pluginsByDimension.get(fullDimensionName);
    }

    public void loadPluginConfigs() {
    }

    public void startDelayedPlugins() {
        for (OptimizelyPlugin plugin : pluginsByDimension.values()) {
            plugin.start(optimizely, new JSONObject());
        }
    }
}
