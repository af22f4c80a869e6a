package com.optimizely.Audiences;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.optimizely.Optimizely;
import com.optimizely.crashreporting.OptimizelyUncaughtExceptionHandler;
import com.optimizely.integration.OptimizelyPlugin;
import com.optimizely.integration.PluginRegistryUtils;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for evaluating third party dimensions. Picks the appropriate plugin through the PluginRegistry
 * Wraps the evaluation in a asynctask and stops waiting for it if the timeout for evaluation is surpassed
 */
public class ThirdPartyEvaluator implements DimensionsEvaluator<JSONObject> {

    private static final String COMPONENT = ThirdPartyEvaluator.class.getSimpleName();

    // The instance of SDK
    private Optimizely optimizely;

    public ThirdPartyEvaluator(Optimizely optlyInstance) {
        this.optimizely = optlyInstance;
    }

    /**
     * executeOnExecutor needs API 11. This annotation only silences lint and does not guard older
     * devices.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean evaluate(final JSONObject condition) {
        try {
            // These throw JSONException when the condition has no name; that is logged below and
            // the result is false.
            final String fullPluginName = PluginRegistryUtils.getFullDimName(condition);
            final String dimName = PluginRegistryUtils.getBaseDimName(condition);
            final OptimizelyPlugin plugin = optimizely.getPluginRegistry().getPluginForDimension(fullPluginName);
            // With no plugin registered for the dimension, the result is false and nothing is
            // logged.
            if (plugin != null) {

                // initialize asynctask
                AsyncTask<Void, Void, Boolean> dimensionEvaluatorTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return plugin.evaluateDimensions(dimName, condition);
                    }
                };

                // execute the task on the threadpool executor
                dimensionEvaluatorTask.executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

                // get and return result of task execution
                try {
                    // The caller blocks for at most 10 ms. On timeout the task keeps running on
                    // the pool, but its result is discarded and the match is false.
                    return dimensionEvaluatorTask.get(10, TimeUnit.MILLISECONDS); // timeout is 10 ms
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // Interruption, a plugin exception or a timeout is reported as a non-fatal
                    // component error and gives false.
                    optimizely.errorInComponent(false, COMPONENT, PluginRegistryUtils.getFullDimName(condition),
                            OptimizelyUncaughtExceptionHandler.transformStackTraceToString(e));
                }
            }
        } catch (JSONException e) {
            optimizely.verboseLog(false, COMPONENT, "Failure processing third party plugin, missing name",
                    new Object[]{e});
        }
        // Every failure path ends here as no match.
        return false;
    }
}
