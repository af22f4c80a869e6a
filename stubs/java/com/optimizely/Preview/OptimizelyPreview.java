// Stand-in for the old Optimizely Android SDK's preview manager (not served here): it restarts the
// SDK in the asked mode and keeps the preview settings (experiment id to variation id) in storage.
package com.optimizely.Preview;

import android.app.PendingIntent;

import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.ViewModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OptimizelyPreview {
    private final Optimizely optimizely;
    private PendingIntent previewPendingIntent;

    public OptimizelyPreview(Optimizely optimizely, OptimizelyEditorModule editorModule, ViewModule viewModule, boolean sendNotification) {
        this.optimizely = optimizely;
    }

    public void setPreviewPendingIntent(PendingIntent pendingIntent) {
        this.previewPendingIntent = pendingIntent;
    }

    public void startPreviewActivity() {
        try {
            if (previewPendingIntent != null) {
                previewPendingIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            optimizely.verboseLog(true, "OptimizelyPreview", "Preview intent was cancelled");
        }
    }

    public void restartInNormalMode() {
        restart(OptimizelyRunningMode.NORMAL);
    }

    public void restartInPreviewMode() {
        restart(OptimizelyRunningMode.PREVIEW);
    }

    private void restart(OptimizelyRunningMode mode) {
        optimizely.setRunningMode(mode);
        optimizely.setStartState(Optimizely.OptimizelyStartState.RESTARTING);
        Optimizely.startOptimizelyWithAPIToken(optimizely.getApiToken(), optimizely.getApplication());
    }

    public Map<String, String> loadPreviewSettings() {
        Map<String, String> settings = new HashMap<>();
        String stored = OptimizelyStorageFactory.getStorageInstance(optimizely.getCurrentContext()).getString("com.optimizely.PREVIEW_SETTINGS");
        try {
            JSONObject json = new JSONObject(stored == null ? "{}" : stored);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                settings.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            optimizely.verboseLog(true, "OptimizelyPreview", "Bad preview settings");
        }
        return settings;
    }
}
