/*
 * Interactive star rating for one business whose JSON data is held as the view's tag. A rating
 * change updates the label and clear button and rebuilds the business details from the tag. For
 * user changes it logs analytics, submits the rating to the app's ratings scheduler when
 * submitting is on, and broadcasts the new rating inside the app package. The clear button resets
 * the stars to zero, submits zero and logs a clear event. setPageName must be called before any
 * logging runs.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingBarView extends RelativeLayout implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    /**
     * Indexed by the whole-star part of the rating, so index 0 is the unrated prompt and ratings
     * must stay within 0 to 5.
     */
    private static final String[] USER_RATING_LABELS = { "Rate it!", "It's poor", "It's fair", "It's OK", "I like it", "I love it" };
    /**
     * Click ids sent with analytics: unrated and rated mark a first rating of a business with no
     * ratings or with some, update marks a change to an earlier rating, and close marks clearing.
     */
    private static final String CLICKID_UNRATED = "1864", CLICKID_RATED = "1865", 
            CLICKID_UPDATE = "1866", CLICKID_CLOSE = "1867";
    
    private TextView  m_ratingLabel;
    private RatingBar m_ratingBar;
    private Button    m_clearButton;
    /**
     * When false, user rating changes are still logged and broadcast but not submitted; init turns
     * it on.
     */
    private boolean   m_submit;
    private BusinessDetails m_biz;
    private float m_initRating;
    private String m_pageName;
    private YPCST ypcst;

    public RatingBarView( Context context ) {
        super( context );
        init();
    }

    public RatingBarView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }
    
    private void init() {
        inflate( getContext(), R.layout.ratingbar_view, this );
        
        m_ratingLabel = ( TextView  )findViewById( R.id.ratingbar_label );
        m_clearButton = ( Button    )findViewById( R.id.ratingbar_button_clear );
        m_ratingBar   = ( RatingBar )findViewById( R.id.ratingbar_stars );
        
        m_clearButton.setOnClickListener( this );
        
        m_ratingBar.setOnRatingBarChangeListener( this );
        
        m_ratingLabel.setText( USER_RATING_LABELS[ 0 ] );
        
        m_submit = true;
    }

    @Override
    public void onClick( View view ) {
        switch ( view.getId() ) {
            case R.id.ratingbar_button_clear:
                // setRating fires onRatingChanged with user false, which resets the label, hides
                // the button and broadcasts zero but doesn't submit, so zero is submitted on the
                // next line.
                m_ratingBar.setRating( 0.0f );
                submitRating( 0 );
                logClearRating();
                break;
            default:
                break;
        }
    }
    
    public float getRating() {
        return m_ratingBar.getRating();
    }
    
    public void setRating( double rating ) {
        m_ratingBar.setRating( ( float )rating );
    }
    
    public void setSubmit( boolean submit ) {
        m_submit = submit;
    }

    @Override
    public void onRatingChanged( RatingBar bar, float rating, boolean user ) {
        // The label uses the integer part, for example 3.5 gives index 3, "It's OK".
        m_ratingLabel.setText( USER_RATING_LABELS[ ( int )rating ] );
        
        if ( rating > 0.0f ) {
            m_clearButton.setVisibility( View.VISIBLE );
        }
        else {
            m_clearButton.setVisibility( View.INVISIBLE );
        }
        
        try {
			if(getTag() != null) {
				// The details are rebuilt from the tag on every change, and logRating runs before
				// submitRating writes the new user_rating into the tag, so the details reflect the
				// tag as it stood before this change.
				m_biz = new BusinessDetails(getTag().toString());
				m_initRating = m_biz.getMyRating();
				if (user) {
					logRating();
				}
			}
        
            if ( user && m_submit ) {
                submitRating( ( int )rating );
            }
            
            // Zero is broadcast even when set in code, so a clear from onClick reaches receivers
            // although it isn't a user gesture.
            if (user || rating == 0.0f) {
	            String ypID = m_biz.getID();
	            Intent instantRatingUpdate = new Intent("com.pelnonix.android.ypmobile.instant_rating.actionRate");
	            // Limiting the broadcast to this app's package keeps the rating update inside the
	            // app.
	            instantRatingUpdate.setPackage(getContext().getPackageName());
	            instantRatingUpdate.putExtra("id", ypID);
	            instantRatingUpdate.putExtra("rating", rating);
	            getContext().sendBroadcast(instantRatingUpdate);
	        }
            
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * The tag must be a JSONObject with an "id"; its user_rating is overwritten so later rebuilds
     * of the business details from the tag see the new rating.
     */
    private synchronized void submitRating( int rating ) {
        try {
            JSONObject jobj = (JSONObject)getTag();
            String ypid = jobj.getString( "id" );
            
            YPApplication.getApplication().getRatingsScheduler().submitRating( ypid, rating );
            
            jobj.put( "user_rating", rating );
            InstantRatingBar.updateMystuff( ypid, rating, jobj.toString() );
            
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public void setYPCST(YPCST y) {
        ypcst = y;
    }

    public void setPageName(String pageName) {
        m_pageName = pageName;
    }

    private void logClearRating() {
        if (m_pageName == null) throw new IllegalStateException("no page name set!");

        String clickID = CLICKID_CLOSE;

        HashMap<String, String> logs = new HashMap<>();
        logs.put("prop6", clickID);
        logs.put("prop8", m_pageName);
        logs.put("eVar6", clickID);
        logs.put("eVar8", m_pageName);
        
        YPApplication.getApplication().getOmniLogger().track(logs);
        
        if (ypcst != null) {
            ypcst.sendLinkClick(clickID);
        }
    }

    @Override
    public void setTag(Object o) {
        super.setTag(o);
    }

    private void logRating() {
        if (m_pageName == null) throw new IllegalStateException("no page name set!");
        
        HashMap<String, String> logs = new HashMap<>();

        String clickID;
        // A nonzero earlier rating counts as an update; otherwise this is a first rating, tagged
        // event30. Example: an earlier rating of 0 with a rating count of 3 gives CLICKID_RATED.
        if (m_initRating != 0.0f) {
            clickID = CLICKID_UPDATE;
        } else {
            if (m_biz.getRatingCount() > 0)
                clickID = CLICKID_RATED;
            else
                clickID = CLICKID_UNRATED;

            logs.put("events", "event30");
            
            m_initRating = getRating();
        }

        logs.put("prop6", clickID);
        logs.put("prop8", m_pageName);
        
        logs.put("eVar6", clickID);
        logs.put("eVar8", m_pageName);
        
        String myRating = "" + getRating();
        logs.put("prop42", myRating);
        logs.put("eVar42", myRating);
       
        String bizHC = m_biz.getHeadingCode();
        // Falls back to the category when the heading code is null or empty.
        if (TextUtils.isEmpty(bizHC))
            bizHC = m_biz.getCategory();
        logs.put("prop43", bizHC);
        logs.put("eVar43", bizHC);
        
        // Sent as "city,state" with no space.
        String cityState = m_biz.getCity() + "," + m_biz.getState();
        logs.put("prop44", cityState);
        logs.put("eVar44", cityState);

        String userSignedIn = "yes";
        logs.put("prop45", userSignedIn);
        logs.put("eVar45", userSignedIn);
        
        YPApplication.getApplication().getOmniLogger().track(logs);
        
        YPCST.Listing listing = new YPCST.Listing();
        listing.impressionId = m_biz.getImpressionID();
        listing.listingId = m_biz.getListingID();
        listing.ypId = m_biz.getYpID();
        listing.contentProvider = m_biz.getLoggingContentProvider(null);
        listing.type = "listing";
        
        if (ypcst != null) {
            ypcst.sendAdClick(clickID, listing);
        }        
    }
}
