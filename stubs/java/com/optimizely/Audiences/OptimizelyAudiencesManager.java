// Stand-in for the old Optimizely Android SDK's audiences manager (not served here).
package com.optimizely.Audiences;

import com.optimizely.Optimizely;

public class OptimizelyAudiencesManager {
    private final DimensionsEvaluatorFactory evaluators;

    public OptimizelyAudiencesManager(Optimizely optimizely, DimensionsEvaluatorFactory evaluators) {
        this.evaluators = evaluators;
    }
}
