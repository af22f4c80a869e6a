// Stand-in for the old Optimizely Android SDK's live-editor socket listener StartPreviewListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

public class StartPreviewListener {
    public StartPreviewListener(Optimizely optimizely, OptimizelyEditorModule editorModule) {
    }
}
