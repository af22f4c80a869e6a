/*
 * Fetches the number of photos for one business id from the "blob/count/ypid/…" endpoint. setYpid
 * must be called before execute, because it sets both the request path and the JSON key that is
 * read.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessPhotosCountTask {

    private YupTask m_task;
    private String m_ypid;

    public BusinessPhotosCountTask(Context context) {
        m_task = new YupTask(context);
    }

    public void setYpid(String ypid) {
        m_ypid = ypid;
        // The id is URL-encoded only for the path; the raw id is used as the response key.
        m_task.setPath("blob/count/ypid/" + Uri.encode(ypid));
    }

    public int execute() throws Exception {

        int count = 0;
        String s = m_task.execute();
        try {
            // For a body like {"<id>":{"count":"12"}} this yields 12. A missing or empty count
            // gives 0, and a missing id key throws a JSONException that is caught, also giving 0.
            JSONObject jsonObject = JSONObjectInstrumentation.init(s);
            jsonObject = jsonObject.getJSONObject(m_ypid);
            s = jsonObject.optString("count");
            if (s != null && !s.isEmpty()) {
                count = Integer.valueOf(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return count;
    }
}
