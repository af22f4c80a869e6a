/*
 * onCreate fills m_businesses once, either by parsing the "listings" extra or by reading the
 * ratings provider, and then gives the list to RatingsAdapter. Each row binds its business's name,
 * address and stored rating to an InstantRatingBar tagged with PAGE_NAME.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.instant_rating.InstantRating;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Businesses to rate, each with an InstantRatingBar that submits the rating and keeps it in the
 * local ratings provider: the businesses handed over in "listings" (a JSON array of business
 * records), or else the ones the user rated before, highest first.
 */
public class InstantRatingsActivity extends Activity
{
	private static final String PAGE_NAME = "instant_ratings";

	/**
	 * Filled only in onCreate and read by the adapter afterwards.
	 */
	private final ArrayList<BusinessDetails> m_businesses = new ArrayList<BusinessDetails>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instant_ratings);
		// A JSONException stops the filling part way through, but the businesses added before it
		// stay and the list is still shown.
		try
		{
			String listings = getIntent().getStringExtra("listings");
			if (listings != null)
			{
				JSONArray array = new JSONArray(listings);
				for (int i = 0; i < array.length(); i++)
				{
					m_businesses.add(new BusinessDetails(array.getJSONObject(i)));
				}
			}
			else
			{
				loadMyRatings();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		ListView list = (ListView) findViewById(R.id.instant_ratings_list);
		// When no businesses were loaded, the empty view shows in place of the list.
		list.setEmptyView(findViewById(R.id.instant_ratings_empty));
		list.setAdapter(new RatingsAdapter());
	}

	private void loadMyRatings() throws JSONException
	{
		// The projection's order fixes the column indexes 0 and 1 that are read below.
		Cursor c = getContentResolver().query(InstantRating.CONTENT_URI,
				new String[] { InstantRating.BUSINESS_JSON, InstantRating.USER_RATING }, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				BusinessDetails biz = new BusinessDetails(c.getString(0));
				// The stored rating is cut to a whole number, e.g. 3.7 becomes 3.
				biz.setMyRating((int) c.getDouble(1));
				m_businesses.add(biz);
			}
		}
		finally
		{
			// Closing in finally frees the cursor even when a record fails to parse.
			c.close();
		}
	}

	private class RatingsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_businesses.size();
		}

		@Override
		public BusinessDetails getItem(int position)
		{
			return m_businesses.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Positions double as ids, since the list does not change after onCreate.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				// Rows are inflated only when there is no view to reuse; every field below is set
				// again, so a reused row never keeps the business it showed before.
				view = LayoutInflater.from(InstantRatingsActivity.this).inflate(R.layout.instant_ratings_item, parent, false);
			}
			BusinessDetails biz = getItem(position);
			((TextView) view.findViewById(R.id.instant_ratings_item_name)).setText(biz.getName());
			((TextView) view.findViewById(R.id.instant_ratings_item_address)).setText(biz.getAddress());
			InstantRatingBar bar = (InstantRatingBar) view.findViewById(R.id.instant_ratings_item_bar);
			// The business is set before the rating, so the bar knows what it rates.
			bar.setBusiness(biz);
			bar.setPageName(PAGE_NAME);
			bar.setRating(biz.getMyRating());
			return view;
		}
	}
}
