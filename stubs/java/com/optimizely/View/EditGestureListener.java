// Stand-in for the old Optimizely Android SDK's edit gesture (not served here; no gesture opens
// the editor).
package com.optimizely.View;

import android.view.View;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class EditGestureListener {
    public static void wrap(View view, Optimizely optimizely, OptimizelyEditorModule editorModule, ViewModule viewModule) {
    }
}
