package com.pelnonix.android.ypmobile.instant_rating;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.json.JSONException;

/**
 * Background task for updating user's rating in local database.
 *
 */
public class UpdateLocalRatingTask implements Runnable
{
	private static final String TAG = "UpdateLocalRating";
	private static final String[] PROJECTION = new String[] { "_id" };
	private String m_listingId;
	private BusinessDetails m_biz;
	private int m_rating;
	
	/**
	 * Ctor with the parameter being rating values.
	 * 
	 * @param listingId	Listing id
	 * @param rating		Rating (0 to 5 inclusive)
	 * @param biz			Rated business
	 */
	public UpdateLocalRatingTask(String listingId, int rating, BusinessDetails biz)
	{
		// 0 is accepted, and saveToMyRatings treats it as deleting an existing row.
		if (rating < 0 || rating > 5)
			throw new IllegalArgumentException("rating must between 0 and 5");
		if (TextUtils.isEmpty(listingId))
			throw new IllegalArgumentException("empty listing id");
		m_rating = rating;
		m_listingId = listingId;
		m_biz = biz;
	}
	
	@Override
	public void run() {
		try {
			// Both steps share one catch, so an exception in updateMyStuff skips saveToMyRatings.
			// Exceptions are only logged.
			updateMyStuff();
			saveToMyRatings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Helper method for saving user rating into local table that lists
	 * user's ratings.
	 */
	private void saveToMyRatings()
	{
		ContentResolver cr = YPApplication.getApplication().getContentResolver();
		// Rows are keyed by listingid, and only the first match is used.
		Cursor c = cr.query(InstantRating.CONTENT_URI, PROJECTION, "listingid=?", new String[]{m_listingId}, null);
		try
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				// the id is the only projected column
				Uri uri = Uri.withAppendedPath(InstantRating.CONTENT_URI, "/" + c.getInt(0));
				// Zero removes an existing row. With no existing row, the insert branch below
				// still stores a row holding 0.
				if (m_rating == 0) {
					cr.delete(uri, null, null);
				} else {
					ContentValues values = new ContentValues();					
					values.put("business_json", m_biz.getJSONObject().toString());
					values.put("user_rating", Double.valueOf(m_rating));
					cr.update(uri, values, null, null);
				}
			} else {
				ContentValues values = new ContentValues();
				values.put("listingid", m_listingId);
				values.put("business_json", m_biz.getJSONObject().toString());
				values.put("user_rating", Double.valueOf(m_rating));
				cr.insert(InstantRating.CONTENT_URI, values);
			}
		}
		finally
		{
			c.close();
		}
	}
	
	/**
	 * If this business is among the favorites or history, replace the stored
	 * entry with the business's current data.
	 */
	private void updateMyStuff()
	{
		try
		{
			// Tags the JSON as a business before it is stored. A failure to tag is ignored and the
			// entry is still written.
			m_biz.getJSONObject().put("ypobjectType", "business");
		}
		catch(JSONException e)
		{
		}
		RecordKeeper rk = RecordKeeper.getInstance();
		if (rk.isFavorite(m_biz))
		{
			// Delete then store replaces the saved entry. Nothing is added for a business that was
			// not already saved.
			rk.deleteFavorite(m_biz);
			rk.storeFavorites(m_biz.getJSONObject(), 0);
		}
		
		if (rk.isHistory(m_biz))
		{
			rk.deleteHistory(m_biz);
			rk.storeHistory(m_biz.getJSONObject());
		}
	}
}
