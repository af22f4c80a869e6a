/*
 * Fetches movie showtimes for one theatre through a wrapped SyndicationTask and parses the reply
 * into ShowtimesResult. The theatre id and the number of days are set before execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.ShowtimesResult;

import org.json.JSONObject;

public final class ShowtimesTask extends Task {

    private SyndicationTask mTask;

    public ShowtimesTask(Context context) {
        mTask = new SyndicationTask(context);
        mTask.setPath("v2/movie_theatres/showtimes");
    }

    @Override
    public ShowtimesResult execute() throws Exception {
        JSONObject jsonObject = this.mTask.execute();
        return ShowtimesResult.Companion.parse(jsonObject);
    }

    public final void setDays(int days) {
        // days goes out as a decimal string, so 3 becomes "3".
        this.mTask.setParam("days", Integer.toString(days));
    }

    public final void setTheaterId(String theaterId) {
        this.mTask.setParam("theatre_id", theaterId);
    }
}
