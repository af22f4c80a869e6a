// Stand-in for the old Optimizely Android SDK's preview short-link handler (not served here; there
// is no editor that makes such links).
package com.optimizely.Preview;

import android.content.Intent;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

public class ShortLinkHandler {
    public static void handleStartActivityIntent(Intent intent, Optimizely optimizely, OptimizelyEditorModule editorModule) {
    }
}
