// Stand-in for the old Optimizely Android SDK's live-editor socket listener AssetListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class AssetListener {
    public AssetListener(OptimizelyEditorModule editorModule, ViewModule viewModule) {
    }
}
