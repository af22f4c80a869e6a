// Stand-in for the old Optimizely Android SDK's project data (not served here). The data file is
// read from local storage ("com.optimizely.DATA_FILE": experiments, segments and dimensions as
// JSON); there is no CDN here, so every remote fetch ends in onDownloadError.
package com.optimizely.Core;

import android.content.Context;

import com.optimizely.JSON.OptimizelyCustomDimension;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelySegment;
import com.optimizely.LogAndEvent.Result;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed data file, forced variations and custom tags in memory. When the stored data
 * file is present and is valid JSON, loadLocalDataFile clears and refills the experiments,
 * segments and dimensions, reloads the attributes and marks the result as a success. Nothing here
 * reads the view module, the custom tags or shouldLoadData, and the bucketing argument is ignored.
 */
public class OptimizelyData {
    public static final int NO_NETWORK = 1;

    private final Optimizely optimizely;
    private final Map<String, OptimizelyExperiment> experimentsById = new HashMap<>();
    private final List<OptimizelySegment> segments = new ArrayList<>();
    private final List<OptimizelyCustomDimension> customDimensions = new ArrayList<>();
    private final Map<String, String> forcedVariations = new HashMap<>();
    private final Map<String, String> customTags = new HashMap<>();
    private ViewModule viewModule;
    private boolean shouldLoadData = true;

    public OptimizelyData(Optimizely optimizely, OptimizelyBucketing bucketing) {
        this.optimizely = optimizely;
    }

    public Map<String, OptimizelyExperiment> getExperimentsById() {
        return experimentsById;
    }

    public List<OptimizelySegment> getSegments() {
        return segments;
    }

    public List<OptimizelyCustomDimension> getCustomDimensions() {
        return customDimensions;
    }

    public void reloadData() {
        loadLocalDataFile(new Result<Void>(), true);
    }

    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    public void forceVariationForExperiment(String variationId, String experimentId) {
        forcedVariations.put(experimentId, variationId);
    }

    /** The variation forced for an experiment (or code block), or null. */
    public String getForcedVariation(String experimentId) {
        return forcedVariations.get(experimentId);
    }

    public boolean isImplementorAttemptingToForceBucket() {
        return !forcedVariations.isEmpty();
    }

    public void clearForceBucketingSettings() {
        forcedVariations.clear();
    }

    public void setCustomTag(String key, String value) {
        customTags.put(key, value);
    }

    public void setShouldLoadData(boolean shouldLoadData) {
        this.shouldLoadData = shouldLoadData;
    }

    public boolean hasRunnableExperimentsOrPlugins() {
        return !experimentsById.isEmpty();
    }

    public void loadLocalDataFile(Result<Void> result, boolean onMainThread) {
        Context context = optimizely.getCurrentContext();
        String file = context == null ? null : OptimizelyStorageFactory.getStorageInstance(context).getString("com.optimizely.DATA_FILE");
        if (file == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(file);
            experimentsById.clear();
            segments.clear();
            customDimensions.clear();
            JSONArray list = json.optJSONArray("experiments");
            for (int i = 0; list != null && i < list.length(); i++) {
                OptimizelyExperiment experiment = new OptimizelyExperiment(list.getJSONObject(i));
                experimentsById.put(experiment.getId(), experiment);
            }
            list = json.optJSONArray("segments");
            for (int i = 0; list != null && i < list.length(); i++) {
                segments.add(new OptimizelySegment(list.getJSONObject(i)));
            }
            list = json.optJSONArray("dimensions");
            for (int i = 0; list != null && i < list.length(); i++) {
                customDimensions.add(new OptimizelyCustomDimension(list.getJSONObject(i)));
            }
            optimizely.getOptimizelyAttributesManager(context).reloadAttributes();
            result.set(null);
        } catch (JSONException e) {
            optimizely.verboseLog(true, "OptimizelyData", "Bad data file: %s", e.getMessage());
        }
    }

    public void fetchRemoteDataFile(Result<Void> localResult, OptimizelyNetworkResult<String> callback, boolean onMainThread) {
        fetchRemoteDataFile(callback, onMainThread);
    }

    public void fetchRemoteDataFile(OptimizelyNetworkResult<String> callback, boolean onMainThread) {
        if (callback != null) {
            callback.onDownloadError(NO_NETWORK);
        }
    }
}
