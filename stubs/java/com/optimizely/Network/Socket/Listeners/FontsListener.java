// Stand-in for the old Optimizely Android SDK's live-editor socket listener FontsListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.ViewModule;

public class FontsListener {
    public FontsListener(ViewModule viewModule) {
    }
}
