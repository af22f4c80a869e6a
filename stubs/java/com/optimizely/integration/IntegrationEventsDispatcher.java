// Stand-in for the old Optimizely Android SDK's integration events (not served here): it tells the
// registered listeners.
package com.optimizely.integration;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrationEventsDispatcher {
    private final List<OptimizelyEventListener> listeners = new CopyOnWriteArrayList<>();

    public IntegrationEventsDispatcher(Optimizely optimizely) {
    }

    public static OptimizelyExperimentData getStateForExperiment(OptimizelyData data, OptimizelyExperiment experiment) {
        OptimizelyExperimentData state = new OptimizelyExperimentData();
        state.state = experiment.getState();
        state.visitedEver = experiment.isVisitedEver();
        return state;
    }

    public void addListener(OptimizelyEventListener listener) {
        listeners.add(listener);
    }

    public void sendOptimizelyStarted() {
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyStarted();
        }
    }

    public void sendOptimizelyFailedToStart(String reason) {
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyFailedToStart(reason);
        }
    }

    public void sendOptimizelyEditorEnabled() {
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyEditorEnabled();
        }
    }
}
