// Stand-in for the old Optimizely Android SDK's visual change model (not served here).
package com.optimizely.JSON;

public class OptimizelyView {
}
