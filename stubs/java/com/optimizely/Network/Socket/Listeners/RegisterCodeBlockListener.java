// Stand-in for the old Optimizely Android SDK's live-editor socket listener RegisterCodeBlockListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.Optimizely;

public class RegisterCodeBlockListener {
    public RegisterCodeBlockListener(OptimizelyCodeBlocks codeBlocks, Optimizely optimizely) {
    }
}
