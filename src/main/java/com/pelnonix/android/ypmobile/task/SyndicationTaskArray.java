/*
 * Sends a request to the syndication API and parses the reply body as a JSON array. The
 * constructor preloads the shared headers, credentials and visitor id, plus position parameters
 * taken from the app session. Callers then set a path, which also strips those position
 * parameters, and call execute. Depending on m_lookInCache and m_cache, execute sends the request
 * directly or through a cache task.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.CacheHttpTask;
import com.pelnonix.android.task.CachedHttpTask;
import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.util.SyndicationUtil;

import java.io.File;

import org.json.JSONArray;

/**
 * A task to perform search requests and return an array of search results.
 */
public class SyndicationTaskArray extends Task<JSONArray>
{
	private HttpTask m_task;
	private boolean m_lookInCache;
	private File m_cache;
	private Location m_location;
	
	/**
	 * Built once from the first context passed in and then shared by every later instance.
	 */
	private static String m_userAgent;	
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public SyndicationTaskArray(Context context)
	{
		if (m_userAgent == null)
			m_userAgent = SyndicationUtil.createUserAgent(context);
		
		String base =
				Data.debugSettings().syndicationUrl().get();
		String key =
				context.getString(R.string.syndication_api_key);
		String partner =
				context.getString(R.string.syndication_partner);		
		String prof =
				context.getString(R.string.syndication_profile);
		// The app's unique id is sent twice, once as vrid and once as the hashed visitor id.
		String vrid =
				Data.appSettings().uniqueAppId().get();
		
		m_task = new HttpTask(base);
		m_task.setHeader("User-Agent", m_userAgent);
		m_task.setHeader("X-YPC-Only-Log-Search", "1");
		m_task.setHeader("X-YPC-No-Log-Impression", "1");
		m_task.setHeader("X-YPC-No-Log-Click", "1");
		m_task.setParam("api_key", key);
		m_task.setParam("prof", prof);
		m_task.setParam("vrid", vrid);
		m_task.setParam("ypc[partner_id]", partner);		
		m_task.setParam("ypc[hashed_visitor]", vrid);
		m_task.setParam("app_id", "MOB");
		
		m_location = Data.appSession().getLocation();
		if (m_location != null)
		{
			double accuracy = m_location.accuracy;
			int source = m_location.source;
			// accuracy is only sent for device-sourced locations
			if (source == 0)
				m_task.setParam("geo_accuracy", accuracy);
		}
		
		android.location.Location deviceLoc = Data.appSession().getLastDeviceLocation();		
		if (deviceLoc != null)
		{
			m_task.setParam("user_lat", deviceLoc.getLatitude());
			m_task.setParam("user_lon", deviceLoc.getLongitude());
		}
	}
	
	/**
	 * Sets the path for the task.
	 * 
	 * @param path the path.
	 */
	public void setPath(String path)
	{
		m_task.setPath(path);
		
		// Removes the three position parameters added by the constructor, so once a path is set
		// the request carries none of geo_accuracy, user_lat or user_lon.
		m_task.removeParam("geo_accuracy");
		m_task.removeParam("user_lat");
		m_task.removeParam("user_lon");
	}
		
    @Override
	public JSONArray execute() throws Exception
	{	
		byte[] responseData;
		if (m_lookInCache)
			responseData = new CachedHttpTask(m_task, m_cache).execute();
		else if (m_cache != null)
			responseData = new CacheHttpTask(m_task, m_cache).execute();
		else
			responseData = m_task.execute();	
							
		// The body is decoded with the platform default charset, which is UTF-8 on Android, and
		// anything other than a JSON array throws JSONException.
		String text = new String(responseData);
		JSONArray json = new JSONArray(text);	
				
		return json;
	}
}
