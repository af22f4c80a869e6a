// Stand-in for the old Optimizely Android SDK's live-editor socket listener CodeBlockListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;

public class CodeBlockListener {
    public CodeBlockListener(OptimizelyCodeBlocks codeBlocks) {
    }
}
