/*
 * Declares the callbacks a listener receives for start failure, successful start, data file
 * loading, experiment visits, goal triggers, editor enablement, and restarts that change the
 * running mode.
 */
package com.optimizely.integration;

import com.optimizely.OptimizelyRunningMode;

import java.util.List;

public interface OptimizelyEventListener {
    void onOptimizelyFailedToStart(String reason);

    void onOptimizelyStarted();

    void onOptimizelyDataFileLoaded();

    void onOptimizelyExperimentVisited(OptimizelyExperimentData experimentData);

    void onGoalTriggered(String goalName, List<OptimizelyExperimentData> activeExperimentList);

    void onOptimizelyEditorEnabled();

    /**
     * Receives both the previous and the new running mode.
     */
    void onOptimizelyRestarting(OptimizelyRunningMode previousOptimizelyRunningMode, OptimizelyRunningMode optimizelyRunningMode);
}
