/*
 * Shows a star rating bar for one business, with a text label and a clear button, and records each
 * change. setBusiness must be called before the rating changes, and setPageName before a user
 * rating or a clear, or the logging methods throw IllegalStateException. A change first goes
 * through onRatingChanged, which updates the label and the clear button, stores the rating on the
 * business and notifies the listener. User changes and clears then go through submitRating to the
 * application's ratings scheduler, a queued local update and analytics logging. Each change ends
 * with a broadcast limited to this package.
 */
package com.pelnonix.android.ypmobile.instant_rating;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * rating bar to show and rate out current business
 * @exclude
 */
public class InstantRatingBar extends RelativeLayout implements RatingBar.OnRatingBarChangeListener, View.OnClickListener
{
	/**
	 * Indexed by the whole-star rating from 0 to 5; index 0 is the prompt shown while the business
	 * is unrated.
	 */
	private static String[] labels = {"Rate it!", "It's poor", "It's fair", "It's OK", "I like it","I love it"};
	
	private TextView m_leftLable;
	private RatingBar m_ratingBar;
	private View m_clearButton;
	
	public InstantRatingBar(Context context)
	{
		this(context, null);
	}
	
	public InstantRatingBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.instant_rating_bar, this, true);
		
		m_leftLable = (TextView) findViewById(R.id.instant_rating_bar_leftlabel);
		
		m_leftLable.setText(labels[0]);
		
		m_ratingBar = (RatingBar) findViewById(R.id.instant_rating_bar_ratingbar);
		
		m_ratingBar.setOnRatingBarChangeListener(this);
		
		m_clearButton = findViewById(R.id.instant_rating_bar_clearbutton);
		m_clearButton.setOnClickListener(this);
	}

	public void setYPCST(YPCST ypcst) {
		this.ypcst = ypcst;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) 
	{
		// The cast truncates, so a fractional rating such as 3.5 shows the label at index 3; the
		// rating must stay within 0 to 5 for this lookup.
		int index = (int) rating;
		
		m_leftLable.setText(labels[index]);
		
		// The clear button is only shown while there is a rating to clear; INVISIBLE keeps its
		// space in the layout.
		if(rating > 0){
			m_clearButton.setVisibility(View.VISIBLE);
		}else{
			m_clearButton.setVisibility(View.INVISIBLE);
		}
		m_biz.setMyRating((int)rating);
		if(m_listener != null){
			m_listener.onInstantRatingChange(this);
		}
		
		// Only user changes submit here; programmatic changes from setRating and from the clear
		// button arrive with fromUser false.
		if(fromUser){
			submitRating((int) rating, true);
		}
		
		// send broadcast for update the rating status (new ratings comes or abandoned)
		Intent intent = new Intent(InstantRating.ACTION);
        // Restricting the intent to this application's package keeps the broadcast away from
        // receivers in other apps.
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(InstantRating.BROADCAST_ID, getListing());
        intent.putExtra(InstantRating.BROADCAST_RATING, getRating());
        YPApplication.getApplication().sendBroadcast(intent);
	}
	
	/**
	 * Rejects a null business or one with an empty id. m_initRating keeps the rating the business
	 * had when it was set, and loggingRating uses it to tell a first rating from an update.
	 */
	public synchronized void setBusiness(BusinessDetails biz)
	{
		if (biz == null || TextUtils.isEmpty(biz.getID()))
		{
			throw new IllegalArgumentException("invalid business");
		}
		
		m_biz = biz;
		m_ypId = m_biz.getID();
		m_initRating = m_biz.getMyRating();
	}
	
	public void setPageName(String pageName)
	{
	    m_pageName = pageName;
	}
	
	public void setRating(float rating)
	{
		m_ratingBar.setRating(rating);
	}
	
	public float getRating()
	{
		return m_ratingBar.getRating();
	}
	
	/**
	 * Clamps out-of-range values instead of failing: -1 gives labels[0] and 9 gives labels[5].
	 */
	public static String getRatingText(int nRating)
	{
	    if (nRating < 0)
	    {
	        nRating = 0;
	    }
	    else if (nRating >= labels.length)
	    {
	        nRating = labels.length - 1;
	    }
	    
	    return labels[nRating];
	}
	
	public String getListing()
	{
		return m_ypId;
	}
	
	public interface onInstantRatingChangeListener{
		public void onInstantRatingChange(InstantRatingBar bar);
	}

	onInstantRatingChangeListener m_listener;
	public void setListener(onInstantRatingChangeListener listener){
		m_listener = listener;
	}

	@Override
	public void onClick(View v)
	{
		if (v == m_clearButton)
		{
			// This programmatic reset reaches onRatingChanged with fromUser false, so the explicit
			// submit of 0 below is what records the clear, without the rating log.
			m_ratingBar.setRating(0.0F);
			
			submitRating(0, false);
			loggingClearRating();
		}
	}
	
	/**
	 * Sends the rating to the application's ratings scheduler and queues the local update. If the
	 * stored id is empty it is read again from the business, and a missing business or id throws
	 * IllegalStateException.
	 */
	private synchronized void submitRating(int rating, boolean logginNeeded)
	{
		if (m_biz == null)
		{
			throw new IllegalStateException("rating bar has no business associated");
		}
		
		if (TextUtils.isEmpty(m_ypId))
		{
			m_ypId = m_biz.getID();
			if (TextUtils.isEmpty(m_ypId))
			{
				throw new IllegalStateException("rating bar has no business id");
			}
		}
		
		YPApplication.getApplication().getRatingsScheduler().submitRating(m_ypId, rating);

		updateMystuff(m_ypId, rating, m_biz);
		
		if (logginNeeded)
		{
			loggingRating();
		}
	}
	
	/**
	 * Parses the business JSON first; on a JSONException the stack trace is printed and no update
	 * is queued.
	 */
	public static void updateMystuff(String ypId, int rating, String biz)
	{
		try
		{
			updateMystuff(ypId, rating, new BusinessDetails(biz));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void updateMystuff(String ypId, int rating, BusinessDetails biz)
	{
		// The executor is created on first use and is static, so all bars share it. Its single
		// thread runs the queued updates one at a time in submission order, so a later rating for
		// a business is applied after an earlier one. A null business queues nothing.
		if (sUpdateLocalExecutor == null)
		{
			sUpdateLocalExecutor = Executors.newSingleThreadExecutor();
		}
		
		if (biz != null)
		{
			sUpdateLocalExecutor.execute(new UpdateLocalRatingTask(ypId, rating, biz));
		}
	}
	
	public BusinessDetails getBusiness()
	{
		return m_biz;
	}
	
	private void loggingClearRating()
	{
	    if (m_pageName == null)
	    {
	        throw new IllegalStateException("no page name set!");
	    }
	    
	    // A clear is logged with its own click id and carries no rating or business details.
	    String clickID = CLICKID_CLOSE;
        //For Omniture
        HashMap<String, String> ol = new HashMap<String, String>();
        ol.put("prop6", clickID);       // prop6 = click id
        ol.put("prop8", m_pageName);    // prop8 = page name

        ol.put("eVar6", clickID);       // eVar6 = click id
        ol.put("eVar8", m_pageName);    // eVar8 = page name

        YPApplication.getApplication().getOmniLogger().track(ol);

        if (ypcst != null)
            ypcst.sendLinkClick(clickID);
	}
	
	private static final String CLICKID_UNRATED = "1864";
	private static final String CLICKID_RATED = "1865";
	private static final String CLICKID_UPDATE = "1866";
	private static final String CLICKID_CLOSE = "1867";
	
	private void loggingRating()
	{
	    if (m_pageName == null)
	    {
	        throw new IllegalStateException("no page name set!");
	    }
	    
	    String clickID = null;
	    HashMap<String, String> ol = new HashMap<String, String>();
	    // A business that already had the user's rating logs as an update. Otherwise the click id
	    // depends on whether others have rated it, the first-rating event is added, and
	    // m_initRating takes the new rating, so a later change in this bar logs as an update.
	    // Example: with an initial rating of 0 and 3 ratings from others, rating 4 gives
	    // CLICKID_RATED and event30, and rating again gives CLICKID_UPDATE. Clearing does not
	    // reset m_initRating.
	    if (m_initRating != 0)
	    {
	        clickID = CLICKID_UPDATE;
	    }
	    else
	    {
	        int count = m_biz.getRatingCount();
	        if (count > 0)
	        {
	            // listing already has rating from others
	            clickID = CLICKID_RATED;
	        }
	        else
	        {
	            // current user is the first one to rate it
	            clickID = CLICKID_UNRATED;
	        }
	        
	        // add MyStuff ListingRating Event
	        ol.put("events", "event30"); // event30 for first listing rating
	        
	        m_initRating = getRating();
	    }
	    
	    //For Omniture
	    ol.put("prop6", clickID);       // prop6 = click id
	    ol.put("prop8", m_pageName);    // prop8 = page name

	    ol.put("eVar6", clickID);       // eVar6 = click id
	    ol.put("eVar8", m_pageName);    // eVar8 = page name

	    // Concatenates the float rating, so 4 stars logs as "4.0".
	    String rating = "" + getRating();

	    ol.put("prop42", rating);       // prop42 = rating
	    ol.put("eVar42", rating);       // eVar42 = rating

	    String category = m_biz.getHeadingCode();
	    // Falls back to the category when the business has no heading code.
	    if (TextUtils.isEmpty(category))
	    {
	        category = m_biz.getCategory();
	    }
	    ol.put("prop43", category);     // prop43 = heading/category
	    ol.put("eVar43", category);     // eVar43 = heading/category

	    String geo = m_biz.getCity() + "," + m_biz.getState();
	    ol.put("prop44", geo);          // prop44 = geo
	    ol.put("eVar44", geo);          // eVar44 = geo

	    ol.put("prop45", "yes");        // prop45 = paid/unpaid
	    ol.put("eVar45", "yes");        // eVar45 = paid/unpaid

	    YPApplication.getApplication().getOmniLogger().track(ol);

	    // For YPCST
	    YPCST.Listing listing = new YPCST.Listing();
	    listing.impressionId = m_biz.getImpressionID();
	    listing.listingId = m_biz.getListingID();
	    listing.contentProvider = m_biz.getLoggingContentProvider(null);
	    listing.ypId = m_biz.getYpID();
	    listing.type = "listing";

	    // Tracker events are sent only when setYPCST has supplied a tracker.
	    if (ypcst != null)
	        ypcst.sendAdClick(clickID, listing);
	}
	
	/**
	 * The rating the business had before the first rating logged in this bar; zero means unrated.
	 */
	private float m_initRating;
	
	private BusinessDetails m_biz;
	private String m_ypId;
	private String m_pageName;
	
	private static Executor sUpdateLocalExecutor;

	private YPCST ypcst;
}
