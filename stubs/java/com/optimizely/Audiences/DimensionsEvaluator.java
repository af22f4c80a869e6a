// Stand-in for the old Optimizely Android SDK's audience condition evaluator contract (not served here).
package com.optimizely.Audiences;

public interface DimensionsEvaluator<T> {
    boolean evaluate(T condition);
}
