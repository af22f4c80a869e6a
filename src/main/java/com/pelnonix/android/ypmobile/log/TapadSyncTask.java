/*
 * Requests the sync URL from resources with the advertising ID appended as the path, and returns
 * the raw response bytes from execute.
 */
package com.pelnonix.android.ypmobile.log;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.R;

public class TapadSyncTask extends Task<byte[]>{
    private HttpTask m_task;

    public TapadSyncTask(Context context, String adId) {
        String urlBase = context.getString(R.string.tapad_sync_url);
        m_task = new HttpTask(urlBase);
        m_task.setPath(adId);
    }

    @Override
    public byte[] execute() throws Exception {
        return m_task.execute();
    }
}
