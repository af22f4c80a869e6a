// Stand-in for the old Optimizely Android SDK's live-editor socket listener ViewPropertyListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Optimizely;
import com.optimizely.ViewModule;

public class ViewPropertyListener {
    public ViewPropertyListener(Optimizely optimizely, ViewModule viewModule) {
    }
}
