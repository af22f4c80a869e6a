// Stand-in for the old Optimizely Android SDK's running modes (the SDK is not served here).
package com.optimizely;

public enum OptimizelyRunningMode {
    NORMAL,
    PREVIEW,
    EDIT
}
