// Stand-in for the old Optimizely Android SDK's live-editor socket listener ViewListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class ViewListener {
    public ViewListener(Optimizely optimizely, ViewModule viewModule, OptimizelyEditorModule editorModule) {
    }
}
