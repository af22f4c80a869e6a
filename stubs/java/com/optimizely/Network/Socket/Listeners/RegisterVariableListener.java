// Stand-in for the old Optimizely Android SDK's live-editor socket listener RegisterVariableListener (not served here).
package com.optimizely.Network.Socket.Listeners;

import com.optimizely.Variable.OptimizelyVariables;
import com.optimizely.Optimizely;

public class RegisterVariableListener {
    public RegisterVariableListener(OptimizelyVariables variables, Optimizely optimizely) {
    }
}
