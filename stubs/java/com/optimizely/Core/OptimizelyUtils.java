// Stand-in for the old Optimizely Android SDK's utilities (not served here).
package com.optimizely.Core;

import android.content.Context;

import com.optimizely.Optimizely;
import com.optimizely.utils.VersionResolver;

public class OptimizelyUtils {
    public static boolean isAppStoreApp(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /** A version is disabled when a crash stored it under "com.optimizely.DISABLED_VERSION". */
    public static boolean isDisabled(Optimizely optimizely, VersionResolver resolver) {
        String disabled = OptimizelyStorageFactory.getStorageInstance(optimizely.getCurrentContext()).getString("com.optimizely.DISABLED_VERSION");
        return disabled != null && disabled.equals(resolver.appVersion());
    }

    public static String deviceId() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }
}
