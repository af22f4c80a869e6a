/*
 * Screen that lets a user leave preview mode or start it while Optimizely is active. onCreate
 * saves the storage and editor module only when the shared instance is active, and both button
 * handlers do nothing unless those two fields were set. The preview button switches the running
 * mode to PREVIEW and fetches the remote data file. When the download succeeds, the app restarts
 * in preview mode; when it fails, a toast is shown.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Preview.R;

public class EditInfoActivity extends OptlyActivity {
    Optimizely optimizely = Optimizely.sharedInstance();
    OptimizelyEditorModule optimizelyEditorModule;
    OptimizelyStorage optimizelyStorage;

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_info);

        // When inactive, finish() only schedules the end of the activity, so the code below still
        // runs and sets the action bar title while both fields stay null.
        if (optimizely.isActive()) {
            optimizelyStorage = OptimizelyStorageFactory.getStorageInstance(this);
            optimizelyEditorModule = (OptimizelyEditorModule)optimizely.getEditorModule();
        } else {
            finish();
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.edit_info_ab_title);
        }
    }

    public void onExitButtonClick(View view) {
        if (optimizelyStorage != null && optimizelyEditorModule != null) {
            optimizelyEditorModule.getPreviewManager().restartInNormalMode();
        }
    }

    public void onPreviewButtonClick(final View view) {
        if (optimizelyStorage != null && optimizelyEditorModule !=  null) {
            // The mode is set before the fetch starts, so it stays PREVIEW even when the download
            // later reports an error.
            optimizely.setRunningMode(OptimizelyRunningMode.PREVIEW);

            OptimizelyNetworkResult<String> networkResult = new OptimizelyNetworkResult<String>() {
                @Override
                public void onDownloadFinished(String result) {
                    // view.post queues the restart on the thread that owns the view instead of
                    // running it inside the download callback.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            optimizelyEditorModule.getPreviewManager().restartInPreviewMode();
                        }
                    });
                }

                @Override
                public void onDownloadError(int what) {
                    Toast.makeText(view.getContext(), "Unable to get preview settings", Toast.LENGTH_LONG).show();
                }
            };

            optimizely.getOptimizelyData().fetchRemoteDataFile(networkResult, false);
        }
    }
}
