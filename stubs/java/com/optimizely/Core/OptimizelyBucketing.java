// Stand-in for the old Optimizely Android SDK's bucketing (not served here); it keeps the modules
// it is given.
package com.optimizely.Core;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;

public class OptimizelyBucketing {
    private ViewModule viewModule;
    private EditorModule editorModule;

    public OptimizelyBucketing(Optimizely optimizely) {
    }

    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }
}
