// Stand-in for the old Optimizely Android SDK's visual-editing module contract (not served here).
package com.optimizely;

import okhttp3.OkHttpClient;

public interface ViewModule {
    void setEditorModule(EditorModule editorModule);

    void initialize(OkHttpClient httpClient);
}
