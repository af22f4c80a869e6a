// Stand-in for the old Optimizely Android SDK's module loader (not served here): the editor module
// is the tree's OptimizelyEditorModule; no view module or plugin is bundled.
package com.optimizely.integration;

import android.os.AsyncTask;

import com.optimizely.Optimizely;

import java.lang.reflect.Method;

public class OptimizelyClassLoaderTask extends AsyncTask<Void, Void, Void> {
    private final Optimizely optimizely;
    private boolean editorModule;

    public OptimizelyClassLoaderTask(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public OptimizelyClassLoaderTask loadEditorModule(boolean load) {
        this.editorModule = load;
        return this;
    }

    public OptimizelyClassLoaderTask loadViewModule(boolean load) {
        return this;
    }

    public OptimizelyClassLoaderTask loadPlugins(boolean load) {
        return this;
    }

    public OptimizelyClassLoaderTask loadFields(boolean load) {
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (editorModule) {
            try {
                Method shared = Class.forName("com.optimizely.OptimizelyEditorModule").getDeclaredMethod("sharedInstance", Optimizely.class);
                shared.setAccessible(true);
                shared.invoke(null, optimizely);
            } catch (ReflectiveOperationException e) {
                optimizely.verboseLog(true, "OptimizelyClassLoaderTask", "No editor module: %s", e);
            }
        }
        return null;
    }
}
