// Stand-in for the old Optimizely Android SDK's preview floating button (not served here; no
// button is drawn).
package com.optimizely.Preview;

import android.app.Activity;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class PreviewFloatingActionButton {
    public static void start(Optimizely optimizely, ViewModule viewModule, OptimizelyEditorModule editorModule) {
    }

    public static void show(Activity activity) {
    }

    public static void hide(Activity activity) {
    }
}
