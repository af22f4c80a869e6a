// Stand-in for the old Optimizely Android SDK's app version lookup (not served here).
package com.optimizely.utils;

import android.content.pm.PackageManager;

import com.optimizely.Optimizely;

public class VersionResolver {
    private final Optimizely optimizely;

    public VersionResolver(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public String appVersion() {
        try {
            return optimizely.getCurrentContext().getPackageManager()
                    .getPackageInfo(optimizely.getCurrentContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
