/*
 * Fetches category autosuggestions by wrapping a SyndicationTask fixed to the hypersuggest
 * categories path with include_my_book set. The setters add the query text, coordinates and cache
 * options to that wrapped request, so they must be called before execute. execute then parses the
 * response's "suggestions" array.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AutosuggestCategories;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public final class AutosuggestCategoriesTask extends Task {

	private final SyndicationTask mTask;

	public AutosuggestCategoriesTask(Context context) {
		mTask = new SyndicationTask(context);
		mTask.setPath("v2/hypersuggest/categories");
		mTask.setParam("include_my_book", Boolean.TRUE);
	}

	@Override
	public AutosuggestCategories[] execute() throws Exception {
		JSONObject jsonObject = mTask.execute();
		// optJSONArray returns null rather than throwing when "suggestions" is absent, so
		// parseArray receives null in that case.
		JSONArray items = jsonObject.optJSONArray("suggestions");
		return AutosuggestCategories.parseArray(items);
	}

	public final void loadFromCachedDataFirst(boolean loadFromCachedDataFirst) {
		mTask.loadFromCachedDataFirst(loadFromCachedDataFirst);
	}

	public final void setCacheFile(File cacheFile) {
		mTask.setCacheFile(cacheFile);
	}

	public final void setConstraint(String constraint) {
		mTask.setParam("q", constraint);
	}

	public final void setLatitude(double latitude) {
		// Coordinates are sent as decimal strings, for example 34.05 becomes "34.05".
		mTask.setParam("lat", String.valueOf(latitude));
	}

	public final void setLongitude(double longitude) {
		mTask.setParam("lon", String.valueOf(longitude));
	}


}
