/*
 * Runs a photo deletion as task 1: it asks the user to confirm in a dialog, then calls the delete
 * request with the user's access token while a loading dialog is shown. A deletion that succeeds
 * is broadcast with the image and business ids; a refusal, a null image id or any failure ends it
 * quietly.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.dialog.DeletePhotoDialog;
import com.pelnonix.android.ypmobile.task.DeleteUserImageTask;

public class PhotoDeleteTaskUtil extends TasksUtils {
    private final Context mContext;
    private Activity mParentActivity;

    public PhotoDeleteTaskUtil(Context context) {
        mContext = context;
        // The context must be an Activity, because the confirmation dialog needs it as parent.
        mParentActivity = (Activity) context;
    }

    @Override
    public void runTask(int taskId, Object... params) {
        switch (taskId) {
            // Only task id 1 is handled, and its exceptions are printed instead of passed on.
            case 1:
                try {
                    runTaskDeletePhoto(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void runTaskDeletePhoto(Object... params) {
        DeleteUserImageTask task = new DeleteUserImageTask(mContext);
        // params must hold the image id and then the business id, both as Strings.
        String imageId = (String) params[0];
        String ypid = (String) params[1];

        // With a null image id the method returns before showing any dialog.
        if (imageId != null) {
            task.setImageIdAndYpid(imageId, ypid);
        } else {
            return;
        }

        DialogTask dialogTask = new DialogTask(mParentActivity);
        dialogTask.setDialog(DeletePhotoDialog.class);
        // Deletion proceeds only when the user confirms with RESULT_OK; if the dialog itself
        // throws, deletion is abandoned.
        try {
            int result = dialogTask.execute();
            if (result != Activity.RESULT_OK) {
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }

        task.setAccessToken(Data.appSession().getUser().accessToken);

        // The reason is sent as the string "6" together with the same access token.
        task.setReason("6", Data.appSession().getUser().accessToken);
        try {
            // The loading dialog is hidden on both the success path and the failure path.
            showLoadingDialog();
            task.execute();
            hideLoadingDialog();
            // Sent only after execute returns normally, so a failed deletion is never announced.
            YPBroadcast.Companion.photoDeleted(mContext, imageId, false, ypid, false);
        } catch (Exception e) {
            e.printStackTrace();
            hideLoadingDialog();
        }
    }
}
