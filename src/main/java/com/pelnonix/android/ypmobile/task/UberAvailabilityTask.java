/*
 * Checks whether any product is listed for a coordinate. execute queries the products endpoint
 * with a server token and the latitude and longitude set by the caller, and parse reduces the
 * reply to a boolean.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UberAvailabilityTask extends Task<Boolean>
{
	private HttpTask m_task;
	
	public UberAvailabilityTask(Context context)
	{
		String host = context.getString(R.string.uber_host);
		m_task = new HttpTask(host);
		m_task.setPath("v1/products");
		
		setServerToken(context);
	}
	
	@Override
	public Boolean execute() throws Exception
	{
		byte[] responseData = m_task.execute();
		String text = new String(responseData);
		JSONObject json = new JSONObject(text);
		return parse(json);
	}
	
	public static boolean parse(JSONObject json)
	{
		// Only a products array with at least one entry gives true; a missing key, a non-array
		// value or {"products":[]} gives false.
		JSONArray product = json.optJSONArray("products");
		return product != null && product.length() > 0;
	}
	
	private void setServerToken(Context context)
	{
  		String token = context.getString(R.string.uber_server_token);
  		m_task.setParam("server_token", token);
	}
	
	public void setLatitude(double latitude)
  	{
  		m_task.setParam("latitude", latitude);
  	}
  	
  	public void setLongitude(double longitude)
  	{  		  			
  		m_task.setParam("longitude", longitude);  		
  	}
}
