/*
 * Fetches the home-page banner list through a SyndicationTaskArray and converts the returned JSON
 * array into HomeBackgroundImage objects.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.HomeBackgroundImage;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A task to get a list of background images.
 */
public class HomeBackgroundImageTask extends Task<HomeBackgroundImage[]>
{
	private SyndicationTaskArray m_task;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public HomeBackgroundImageTask(Context context)
	{
		m_task = new SyndicationTaskArray(context);
		m_task.setPath("v2/consumer/admin3/settings/hot/homepage_banners");
	}
		
	@Override
	public HomeBackgroundImage[] execute() throws Exception
	{
		HomeBackgroundImage[] images = null;
		// A body that is not valid JSON, or one the parser rejects, yields null instead of an
		// exception, while network and other errors still reach the caller.
		try
		{
			JSONArray jsonArray = m_task.execute();

			images = HomeBackgroundImage.parseJSONArray(jsonArray);
		}
		catch (JSONException jse)
		{
			jse.printStackTrace();
		}
		return images;
	}
}
