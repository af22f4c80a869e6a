// Stand-in for the old Optimizely Android SDK's storage factory (not served here).
package com.optimizely.Core;

import android.content.Context;

public class OptimizelyStorageFactory {
    public static OptimizelyStorage getStorageInstance(Context context) {
        return new OptimizelyStorage(context.getSharedPreferences("com.optimizely", Context.MODE_PRIVATE));
    }
}
