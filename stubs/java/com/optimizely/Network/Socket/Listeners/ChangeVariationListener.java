// Stand-in for the old Optimizely Android SDK's live-editor socket listener ChangeVariationListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.Optimizely;
import com.optimizely.Variable.OptimizelyVariables;
import com.optimizely.ViewModule;

public class ChangeVariationListener {
    public ChangeVariationListener(Optimizely optimizely, ViewModule viewModule, OptimizelyCodeBlocks codeBlocks, OptimizelyVariables variables) {
    }
}
