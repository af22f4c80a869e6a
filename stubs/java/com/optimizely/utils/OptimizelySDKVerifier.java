// Stand-in for the old Optimizely Android SDK's install check (not served here): it only logs what
// it would verify.
package com.optimizely.utils;

import com.optimizely.Optimizely;

public class OptimizelySDKVerifier {
    public static void verifySDKInstallation(String projectId, String sdkVersion, Optimizely optimizely) {
        optimizely.verboseLog("OptimizelySDKVerifier", "SDK %s for project %s", sdkVersion, projectId);
    }
}
