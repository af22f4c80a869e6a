/*
 * A clickable home-screen tile that fetches the first deal of the day for the current location and
 * shows it as a loading, coupon or failure view. Setting a new location calls update, which flags
 * a search, starts background task 19 with the location text and shows the loading view.
 * onTaskFinished parses the reply and keeps the first entry of its deals array. It then asks
 * DotdImageFetcher for the picture, redrawing once right away and again when the image arrives.
 * mDotd is shared between these callbacks and guarded by lock, and mFinding is volatile.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.dotd.DotdCoupon;
import com.pelnonix.android.ypmobile.dotd.DotdImageFetcher;
import com.pelnonix.android.ypmobile.dotd.DotdLoggingWrapper;
import com.pelnonix.android.ypmobile.dotd.DotdSERPActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.tracking.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPLDOTDWidget extends FrameLayout implements TaskListener, View.OnClickListener
{
	private Activity             mActivity;
	private LayoutInflater       mLayoutInflater;	
	private View                 mView;
	private DotdCoupon           mDotd;
	private View                 mCouponView;
	private View                 mLoadingView;
	private View                 mFailureView;
	private ImageView            mImageView;
	private YPLocation           mLocation;

	/**
	 * Guards mDotd, which is replaced in onTaskFinished and read while drawing.
	 */
	private final Object lock = new Object();
	private volatile boolean mFinding; 

	public EPLDOTDWidget(Context context) 
	{
		super(context);
		// The context must be an Activity, or the cast fails; onClick uses it to start
		// DotdSERPActivity.
		mActivity = (Activity)context;
		__init();
	}

	private void __init() 
	{
		setOnClickListener(this);
		mLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = mLayoutInflater.inflate(R.layout.epldotd_item, null);
		mView.setVisibility(View.VISIBLE);
		mCouponView = mView.findViewById(R.id.dotd_widget);
		mCouponView.setVisibility(View.VISIBLE);
		mLoadingView = mView.findViewById(R.id.dotd_widget_loading);
		mLoadingView.setVisibility(View.GONE);
		mFailureView = mView.findViewById(R.id.dotd_widget_failure);
		mFailureView.setVisibility(View.GONE);
		mImageView  = (ImageView)mView.findViewById(R.id.dotd_widget_image);
		setBackgroundResource(R.drawable.list_item);
		updateContentView();
		addView(mView); 
	}
	
	public void setLocation(YPLocation location) 
	{
		// Compares by reference, so passing the same object again does not refetch, while an equal
		// but new object does.
		if(mLocation != location) 
		{ 
			mLocation = location; 
			update(); 
		}
	}
	
	public YPLocation getLocation() 
	{
		return mLocation;
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * Visibility is settled first, then the image and texts are filled from mDotd; with no deal,
	 * only the default icon is set.
	 */
	private void updateContentView()
	{
		setLoadingView(); 
		
	    synchronized(lock)
	    {
			if(mDotd != null)
			{
	            if (mDotd.getImage() != null)
	            {
	                mImageView.setImageBitmap(mDotd.getImage());
	            }
	            else
	            {
	                mImageView.setImageResource(R.drawable.icn_list_dotd);
	            }    

	            TextView tv = (TextView)mView.findViewById(R.id.dotd_widget_name);
	            tv.setText(mDotd.title);
	            TextView timetv = (TextView)mView.findViewById(R.id.dotd_widget_time);
	            // Remaining time is the expiration minus now, in whole seconds; e.g. 90,000 ms
	            // left gives formatDuration(90). A deal that has already expired gives a negative
	            // count.
	            String str =  Utilities.formatDuration((int)((mDotd.getExpirationDate().getTime() - 
	                                                   System.currentTimeMillis())/1000));
	            timetv.setText("Time Left: " +str);
	    	}
	        else
	        {
	            mImageView.setImageResource(R.drawable.icn_list_dotd);
	        }    
	    }
		
		mView.requestLayout();
		mView.invalidate();
	}
    
    private void setLoadingView()
    {
		// While a search runs only the loading view shows. Afterwards the coupon view shows if a
		// deal was found, and the failure view if not.
		if(mFinding) 
		{
			mLoadingView.setVisibility(View.VISIBLE);
			mCouponView.setVisibility(View.GONE);
			mFailureView.setVisibility(View.GONE); 
		} 
		else 
		{
			mLoadingView.setVisibility(View.GONE);
			synchronized(lock)
			{
				mCouponView .setVisibility(mDotd == null ? View.GONE : View.VISIBLE);
				mFailureView.setVisibility(mDotd == null ? View.VISIBLE : View.GONE);
			}
		}
    }
	
    public void update() 
	{
    	// Set before starting the task so the updateContentView call below shows the loading view;
    	// mLocation must already be set.
    	mFinding = true;
    	
		String address = mLocation.getAddress();
		
		// City and state, when both are present, replace the full address, e.g. "Springfield, IL".
		if ( (mLocation.getCity() != null) && (mLocation.getState() != null) )
		{
			address = mLocation.getCity() + ", " + mLocation.getState();
		}
		Bundle bundle = new Bundle();
		bundle.putString("location", address);
		Tasks.execute(19, bundle, this);
		updateContentView();
	}
	
	public void onHTTPresponse(SyndicationResponse response, int request_id) 
	{
	}

	@Override
	public void onTaskFinished(int id, Bundle data) 
	{
		synchronized(lock)
		{
			// Cleared first so a failed parse or an empty deals array leaves no deal, which shows
			// the failure view.
			mDotd = null;
		}
		
		String response = data.getString("response");
		// Cleared before parsing so every path through here ends with the loading view hidden.
		mFinding = false;
		try
		{
			JSONObject jsonDotd = new JSONObject(response);
			if (jsonDotd != null)
	        {
				JSONArray deals = jsonDotd.getJSONArray("deals");
				if (deals.length() > 0)
				{
					synchronized(lock)
					{
						mDotd = DotdCoupon.createFromHomerun(deals.getJSONObject(0));
					}
					// The observer redraws when the image fetch reports a change, so the picture
					// replaces the default icon.
					DotdImageFetcher.getInstance().fetchImage(mDotd, new DataSetObserver()
					{
						@Override
						public void onChanged()
						{
							updateContentView();
				 		}
					});
				}
			}
		} 
		catch (JSONException e) 
		{
		}
		
		updateContentView();
	}

	@Override
	public void onTaskError(int id, Bundle data) 
	{
	}

	@Override
	public void onClick(View v)
	{
		DotdLoggingWrapper.logDotdClick("home_main", null, YPCST.get("main"));
		
		// Taps are logged even during a search or with no deal, but they open the deal list only
		// when a deal is loaded.
		if(!mFinding && mDotd != null)
		{
			Intent intent = new Intent(mActivity, DotdSERPActivity.class);
			mActivity.startActivity(intent);
		}
	}
}
