// Stand-in for the old Optimizely Android SDK's experiment state for integrations (not served here).
package com.optimizely.integration;

public class OptimizelyExperimentData {
    public String state;
    public boolean visitedEver;
}
