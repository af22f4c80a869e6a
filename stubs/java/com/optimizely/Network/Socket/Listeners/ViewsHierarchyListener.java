// Stand-in for the old Optimizely Android SDK's live-editor socket listener ViewsHierarchyListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class ViewsHierarchyListener {
    public ViewsHierarchyListener(Optimizely optimizely, ViewModule viewModule, OptimizelyEditorModule editorModule) {
    }
}
