/*
 * Deletes a saved business through MyBookBusinessesDeleteTask. The request is dispatched by task
 * code from deleteMyBookBusiness, through the inherited execBG, into runTask, and a dialog is
 * shown when the request fails.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;

import java.io.IOException;

public class MyBookTasksUtils extends TasksUtils {

    private final Context mContext;
    private final Activity parentActivity;

    public MyBookTasksUtils(Context context) {
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        parentActivity = (Activity) context;
    }

    public void deleteMyBookBusiness(Business business) {
        execBG(0, business);
    }

    @Override
    public void runTask(int taskCode, Object... p) {
        try {
            switch (taskCode) {
                // Code 0 is the only one handled, and other codes do nothing.
                case 0:
                    runTaskBusinessDeleteRequest(p);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskBusinessDeleteRequest(Object... p) {
        try {
            Business b = (Business) p[0];
            MyBookBusinessesDeleteTask mbbdt = new MyBookBusinessesDeleteTask(mContext);
            mbbdt.setYpid(b.impression.ypId);
            mbbdt.execute();
        } catch (IOException e) {
            showMessageDialog("Uh oh. Minor network issue.");
            e.printStackTrace();
        } catch (Exception e) {
            showMessageDialog("Error. Please try again.");
            e.printStackTrace();
        }
    }

}
