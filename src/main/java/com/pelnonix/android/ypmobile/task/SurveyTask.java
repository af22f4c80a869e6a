/*
 * Fetches a survey definition from the URL held in debug settings and parses the JSON reply into a
 * Survey.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Survey;

import org.json.JSONObject;

public class SurveyTask extends Task<Survey> {
	private HttpTask m_task;

	public SurveyTask(Context context) {
		// The URL is read once, at construction, so a later change to the setting does not affect
		// an existing instance.
		String url = Data.debugSettings().surveyUrl().get();
		m_task = new HttpTask(url);
	}

	@Override
	public Survey execute() throws Exception {
		byte[] data = m_task.execute();
		String json = new String(data);
		JSONObject jsonObj = new JSONObject(json);
		Survey survey = Survey.parse(jsonObj);
		return survey;
	}
}
