// Stand-in for the old Optimizely Android SDK's activity lifecycle callbacks (not served here):
// they tell the SDK and its editor module when an activity comes to the front or leaves it.
package com.optimizely.Core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;

public class OptimizelyLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final EditorModule editorModule;

    public OptimizelyLifecycleCallbacks(Optimizely optimizely, EditorModule editorModule, ViewModule viewModule) {
        this.editorModule = editorModule;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Optimizely.setAppInForeground(true);
        if (editorModule != null) {
            editorModule.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Optimizely.setAppInForeground(false);
        if (editorModule != null) {
            editorModule.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
