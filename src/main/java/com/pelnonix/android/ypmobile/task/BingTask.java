/*
 * Sends a request to the Bing endpoint read from string resources, with the key as a query
 * parameter, and turns the JSON reply into Location objects. Callers set a path or parameters,
 * then call execute(), which reads the bytes, parses the JSON and walks each resource set's
 * resources. Only United States results that have a point, an address, coordinates, a city and a
 * state are kept. Malformed entries are skipped one by one instead of failing the whole parse.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingTask extends Task<Location[]> {
	private HttpTask m_task;

	public BingTask(Context context) {
		String url = context.getString(R.string.bing_url);
		String key = context.getString(R.string.bing_key);

		m_task = new HttpTask(url);
		m_task.setParam("key", key);
	}

	public void setPath(String path) {
		m_task.setPath(path);
	}

	public void setParam(String name, String value) {
		m_task.setParam(name, value);
	}
	
	@Override
	public Location[] execute() throws Exception {
		byte[] data = m_task.execute();
		String json = new String(data);
		JSONObject jsonObj = new JSONObject(json);
		Location[] locations = parseLocations(jsonObj);
		return locations;
	}

	private static Location[] parseLocations(JSONObject jsonObj) throws JSONException {
		JSONArray jsonSets = jsonObj.optJSONArray("resourceSets");
		if (jsonSets == null) {
			// A reply without "resourceSets" gives an empty array, not null.
			return new Location[0];
		}
		
		List<Location> list = new ArrayList<Location>();
		
		int size = jsonSets.length();
		for (int i = 0; i < size; i++) {
			JSONObject jsonSet = jsonSets.optJSONObject(i);
			if (jsonSet == null) {
				continue;
			}
			
			JSONArray jsonResources = jsonSet.optJSONArray("resources");
			if (jsonResources == null) {
				continue;
			}
			
			int size2 = jsonResources.length();
			for (int j = 0; j < size2; j++) {
				JSONObject jsonResource = jsonResources.optJSONObject(j);
				if (jsonResource == null) {
					continue;
				}
				
				JSONObject jsonPoint = jsonResource.optJSONObject("point");
				JSONObject jsonAddress = jsonResource.optJSONObject("address");
				String entityType = JSONUtil.optString(jsonResource, "entityType");
				// Resources lacking either a point or an address are skipped; entityType is read
				// first only so it is at hand for the street check below.
				if (jsonPoint == null || jsonAddress == null) {
					continue;
				}
				
				JSONArray jsonCoords = jsonPoint.optJSONArray("coordinates");
				String street = JSONUtil.optString(jsonAddress, "addressLine");
				String city = JSONUtil.optString(jsonAddress, "locality");
				String state = JSONUtil.optString(jsonAddress, "adminDistrict");
				String zip = JSONUtil.optString(jsonAddress, "postalCode");
				String country = JSONUtil.optString(jsonAddress, "countryRegion");
				// At least two coordinates are needed, because index 0 is used as latitude and
				// index 1 as longitude.
				if (jsonCoords == null || jsonCoords.length() < 2) {
					continue;
				}
				// The street is dropped when it is the literal "street" or when the entity is not
				// an Address, so a city-level match yields a Location with a null street.
				if ("street".equalsIgnoreCase(street)) {
					street = null;
				}
				if (!"Address".equalsIgnoreCase(entityType)) {
					street = null;
				}
				// Non-US results and results with no city or state are dropped; zip may still be
				// null.
				if (!"United States".equalsIgnoreCase(country)
						|| city == null || state == null) {
					continue;
				}
				
				double latitude = jsonCoords.optDouble(0);
				double longitude = jsonCoords.optDouble(1);
				
				Location location = new Location();
				location.street = street;
				location.city = city;
				location.state = state;
				location.latitude = latitude;
				location.longitude = longitude;
				location.zip = zip;
				// The display name is built from the parts after cleanup, so it omits a dropped
				// street.
				location.fullName = UIUtil.formatAddress(street, city, state, zip);
				list.add(location);
			}
		}
		
		Location[] locations = new Location[list.size()];
		list.toArray(locations);
		return locations;
	}
}
