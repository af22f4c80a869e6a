// Stand-in for the old Optimizely Android SDK's live-editor socket listener DeviceInfoListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

public class DeviceInfoListener {
    public DeviceInfoListener(Optimizely optimizely, OptimizelyEditorModule editorModule) {
    }
}
