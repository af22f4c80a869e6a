// Stand-in for the old Optimizely Android SDK's live-editor socket listener EditorDisconnectedListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.OptimizelyEditorModule;

public class EditorDisconnectedListener {
    public EditorDisconnectedListener(OptimizelyEditorModule editorModule) {
    }
}
