/*
 * Defines a plugin contract: an identifier, declared dimension names, dependencies, code blocks,
 * required permissions and live variables, plus hooks for events, activity lifecycle callbacks,
 * per-activity visual changes, audience and code-block evaluation, and starting and stopping.
 */
package com.optimizely.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.optimizely.JSON.OptimizelyView;
import com.optimizely.Optimizely;

import java.util.List;

import org.json.JSONObject;

// PUBLIC
public interface OptimizelyPlugin {

    String getPluginId();

    List<String> getDimensionNames();

    List<String> getDependencies();

    List<String> getCodeBlocks();

    List<String> getRequiredPermissions(Context context);

    List<String> getLiveVariables();

    OptimizelyEventListener getOptimizelyEventsListener();

    Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks();

    List<OptimizelyView> getVisualChangesForActivity(Activity activity, String eventName);

    boolean evaluateDimensions(String audiencePredicate, JSONObject variables);

    String evaluateCodeBlock(String codeBlock);

    /**
     * Takes the Optimizely instance and a JSONObject and returns a boolean, while stop() takes no
     * arguments and returns nothing.
     */
    boolean start(Optimizely optimizely, JSONObject jsonObject);

    void stop();

}
