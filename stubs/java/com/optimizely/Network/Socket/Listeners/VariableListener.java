// Stand-in for the old Optimizely Android SDK's live-editor socket listener VariableListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Variable.OptimizelyVariables;

public class VariableListener {
    public VariableListener(OptimizelyVariables variables) {
    }
}
