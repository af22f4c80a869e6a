// Stand-in for the old Optimizely Android SDK's editor screenshots (not served here): there is no
// editor to send them to.
package com.optimizely.Network;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

public class OptimizelyScreenshot {
    public OptimizelyScreenshot(Optimizely optimizely, OptimizelyEditorModule editorModule, ViewModule viewModule) {
    }

    public void sendScreenShotToEditor() {
    }
}
