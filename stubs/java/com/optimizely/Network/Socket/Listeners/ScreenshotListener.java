// Stand-in for the old Optimizely Android SDK's live-editor socket listener ScreenshotListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Network.OptimizelyScreenshot;

public class ScreenshotListener {
    public ScreenshotListener(OptimizelyScreenshot screenshot) {
    }
}
