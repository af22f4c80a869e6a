// Stand-in for the old Optimizely Android SDK's live variables (not served here).
package com.optimizely.Variable;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;

public class OptimizelyVariables {
    private EditorModule editorModule;

    public OptimizelyVariables(Optimizely optimizely) {
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }
}
