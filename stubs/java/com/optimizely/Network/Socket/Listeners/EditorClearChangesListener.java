// Stand-in for the old Optimizely Android SDK's live-editor socket listener EditorClearChangesListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class EditorClearChangesListener {
    public EditorClearChangesListener(Optimizely optimizely, OptimizelyEditorModule editorModule, ViewModule viewModule) {
    }
}
