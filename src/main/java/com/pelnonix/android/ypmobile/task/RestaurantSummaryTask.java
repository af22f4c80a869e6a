/*
 * Requests facet counts for restaurant results, such as headings, coupons, price ranges, ambiance,
 * ratings and service types, and parses them into a RestaurantSummary. The constructor fixes the
 * query and the facet list, and setFilter, setDistance and setLocation add refinement and position
 * parameters before execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantSummary;

import org.json.JSONObject;

/**
 * A task to get the summary data for the Restaurant Tab.
 */
public class RestaurantSummaryTask extends Task<RestaurantSummary>
{
	private SyndicationTask m_task;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public RestaurantSummaryTask(Context context)
	{
		m_task = new SyndicationTask(context);
		m_task.setPath("v1/facets/restaurants");
		m_task.setParam("q", "restaurants");
		m_task.setParam("flimit", "80");
		String[] options = 
		{
				"heading_text",
				"coupon_flag",
				"price_range",
				"ambiance",
				"average_rating",
				"service_type"
		};
		// All six facet names are passed together as one array value under facets[].
		m_task.setParam("facets[]", options);
	}
	
	/**
	 * Sets the filter.
	 * 
	 * @param filter the filter.
	 */
	public void setFilter(RestaurantFilter filter)
	{
		// Each bit of filter.features maps to a refinement parameter: 0x1 to 0x8 are price levels
		// 1 to 4, 0x1000 to 0x8000 are ambiance values, and the other bits add rating, menu,
		// coupon, booking and online-ordering refinements. For example, features 0x1005 sends
		// price levels 1 and 3 plus the casual ambiance.
		if ((filter.features & 0x1) != 0)
			m_task.setParam("refinements[price_range][]", 1);		
		
		if ((filter.features & 0x2) != 0)
			m_task.setParam("refinements[price_range][]", 2);		
		
		if ((filter.features & 0x4) != 0)
			m_task.setParam("refinements[price_range][]", 3);
		
		if ((filter.features & 0x8) != 0)
			m_task.setParam("refinements[price_range][]", 4);
		
		if ((filter.features & 0x1000) != 0)
			m_task.setParam("refinements[ambiance][]", "casual");
		
		if ((filter.features & 0x2000) != 0)
			m_task.setParam("refinements[ambiance][]", "family");		
		
		if ((filter.features & 0x4000) != 0)
			m_task.setParam("refinements[ambiance][]", "groups");
		
		if ((filter.features & 0x8000) != 0)
			m_task.setParam("refinements[ambiance][]", "romantic");		
		
		if ((filter.features & 0x10) != 0)
			m_task.setParam("refinements[combined_rating]", "[4+TO+5]");
		
		if ((filter.features & 0x20) != 0)
			m_task.setParam("refinements[menu_b][]", true);
		
		// The coupon bit sets two parameters: the coupon refinement and the coupon_search switch.
		if ((filter.features & 0x40) != 0)
		{
			m_task.setParam("refinements[coupon_flag]", "Y");
			m_task.setParam("coupon_search", true);
		}			
		
		if ((filter.features & 0x80) != 0)
			m_task.setParam("refinements[features][]", "BOOK_A_TABLE");
		
		if ((filter.features & 0x100) != 0)
			m_task.setParam("refinements[actions][]", "order_online");
		
		// A distance of 0 sends no radius refinement.
		if (filter.distance != 0)
			m_task.setParam("refinements[radius]", filter.distance);
	}
	
	/**
	 * Sets the distance (search radius).
	 * 
	 * @param distance the distance.
	 */
	public void setDistance(double distance)
	{
		m_task.setParam("refinements[radius]", distance);
	}
	
	/**
	 * Sets the location.
	 * 
	 * @param location the location.
	 */
	public void setLocation(Location location)
	{
		// A null location leaves lat and lon unset.
		if (location != null)
		{
			m_task.setParam("lat", location.latitude);
			m_task.setParam("lon", location.longitude);
		}
	}
	
	@Override
	public RestaurantSummary execute() throws Exception
	{
		JSONObject json = m_task.execute();	
		return RestaurantSummary.parse(json);
	}

}
