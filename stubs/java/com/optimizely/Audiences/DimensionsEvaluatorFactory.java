// Stand-in for the old Optimizely Android SDK's evaluator factory (not served here): it hands out
// the tree's evaluators by operator.
package com.optimizely.Audiences;

import com.optimizely.Optimizely;

public class DimensionsEvaluatorFactory {
    private final Optimizely optimizely;

    public DimensionsEvaluatorFactory(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public DimensionsEvaluator get(String operator) {
        switch (String.valueOf(operator)) {
            case "or":
                return new OrDimensionsEvaluator(this);
            case "attribute":
                return optimizely.getOptimizelyAttributesManager(optimizely.getCurrentContext());
            case "third_party":
                return new ThirdPartyEvaluator(optimizely);
            default:
                throw new IllegalArgumentException("Unknown audience operator " + operator);
        }
    }
}
