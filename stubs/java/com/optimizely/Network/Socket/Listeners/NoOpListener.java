// Stand-in for the old Optimizely Android SDK's live-editor socket listener NoOpListener (not served here).
package com.optimizely.Network.Socket.Listeners;

public class NoOpListener {
    public NoOpListener() {
    }
}
