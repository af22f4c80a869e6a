/*
 * Contract for an editor component: setup of the edit and preview modes, socket messaging with
 * batch brackets, screenshot delivery, gesture binding, and hooks for pausing and resuming
 * activities.
 */
package com.optimizely;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public interface EditorModule {
    void initialize(boolean withPreviewMode);
    void start();
    boolean sendMap(Map<String, Object> message);
    void setupPreviewMode();
    void setupEditMode();
    void sendScreenShotToEditor();
    void replayPreviewSettings();
    void setViewModule(ViewModule module);
    void enableGesture(View view);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void socketBatchBegin();
    void socketBatchEnd();
}
