// Stand-in for the old Optimizely Android SDK's kill-switch check (not served here): with no
// action endpoint to ask, the SDK is let run.
package com.optimizely.Network;

import com.optimizely.Optimizely;

public class OptimizelyPreRunActions {
    public static boolean checkIfOptimizelyShouldRun(Optimizely optimizely) {
        return true;
    }
}
