/*
 * Shows a dialog about expiring coupons, reading the coupon details from the launching intent each
 * time the activity resumes. If there is no positive count, it finishes instead of showing
 * anything. The dialog's three buttons lead to viewing the coupons, scheduling a reminder, or
 * recording a dismissal, and each logs a tracking event before the activity finishes. The fields
 * m_details, m_dialog and m_firstTime are set in onResume and showDialog and then read by the
 * click handlers. Leaving the screen in onStop, or cancelling the dialog, also ends the activity.
 */
package com.pelnonix.android.ypmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.ypmobile.util.CouponExpirationDetails;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.Calendar;
import java.util.HashMap;

public class CouponExpirationAlertActivity extends YPActivity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Read from the current intent on every resume, and null when the intent has no such extra.
	 */
	private CouponExpirationDetails m_details;
	private AlertDialog m_dialog;
	private YPCST ypcst;
	/**
	 * Is not reset on resume, and stays at zero unless details arrive; only a positive value leads
	 * to the dialog.
	 */
	private int m_expiringCouponCount = 0;
	YPApplication m_app;
	/**
	 * Copied from the details in showDialog, then used by the button handler to choose between the
	 * first-time and subsequent tracking labels.
	 */
	boolean m_firstTime = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_app = YPApplication.getApplication();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // onResume reads getIntent(), so without setIntent a re-delivered intent would leave the
        // old coupon details in place.
        super.onNewIntent(intent);
        
        //Set the new intent when the activity is already running.
        setIntent(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		ypcst = new YPCST();
		// The details are read here rather than in onCreate so that an intent delivered through
		// onNewIntent is picked up on the next resume.
		m_details = (CouponExpirationDetails)getIntent().getParcelableExtra(CouponExpirationDetails.class.getName()); 
		
		if(m_details != null)
		{
			m_expiringCouponCount =  m_details.getExpiringCouponsCount();
		}
		
		if(m_expiringCouponCount > 0)
		{
			showDialog();
		}
		else
		{
			finish();
		}		
	}
	
	/**
	 * Builds a dialog from the details' own message and sends a page-view event split by the
	 * first-time flag. It then replaces any dialog still showing, so at most one is on screen.
	 */
	private void showDialog()
	{  
  		if(m_expiringCouponCount > 0)
  		{
  			HashMap<String, String> logs = new HashMap<String, String>();  			

  			//Show alert dialog
  	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	    	String alertText = m_details.generateAlertMessage();
  	    	builder.setMessage(alertText);
  	    	m_firstTime = m_details.isFirstTime();
  	    	
  	    	if(m_firstTime)
  	    	{
  	    		logs.put("pageName", "first_time_alerts_popup" );
  				logs.put("eVar17", "first_time_alerts_popup" );
  				m_app.getOmniLogger().track(logs);
  	    		
  	    		ypcst.sendRequest("635");
  	    	}
  	    	else
  	    	{
  	    		logs.put("pageName", "subsequent_deals_alerts_popup" );
  				logs.put("eVar17", "subsequent_deals_alerts_popup" );
  				m_app.getOmniLogger().track(logs);
  				
  	    		ypcst.sendRequest("642");
  	    	}
  			
  	    	// All three buttons share this class as listener and are told apart by the which value
  	    	// in onClick.
  	    	builder.setPositiveButton("View", this);
  	    	builder.setNeutralButton("Remind Me", this);
  	    	builder.setNegativeButton("Close", this);
  			// The old dialog is closed before m_dialog is reassigned, because onClick acts only
  			// when the clicked dialog is the one held in m_dialog.
  			if(m_dialog != null && m_dialog.isShowing())
  			{
  				m_dialog.dismiss();
  			}
  			m_dialog = builder.create();
  			// A back press or outside touch goes to onCancel, which records a dismissal just like
  			// Close.
  			m_dialog.setOnCancelListener(this);
  			m_dialog.show();  	    	
  		}
	}

	/**
	 * Marks the alert dismissed first, then opens the listing activity on nav tab 4 with a
	 * "Coupon" category bundle.
	 */
	private void viewCoupons()
	{
		dismiss();

		Bundle args = new Bundle();
		args.putString("Category", "Coupon");
		
		Intent i = new Intent().setClassName(this, "com.pelnonix.android.ypmobile.YPListingActivity");
		i.putExtra("nav_tab", 4);
		i.putExtra("args", args);	
		// If the listing activity is already in the task, the activities above it are cleared
		// instead of stacking a second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(i);
	}
	
	/**
	 * Whenever the activity stops being visible, the dialog is closed and the activity finishes,
	 * so it never waits in the back stack.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(m_dialog != null && m_dialog.isShowing())
		{
			m_dialog.dismiss();
		}
		finish();
	}
	
	/**
	 * Stores the current time in milliseconds under "remind_me_later" and then starts the
	 * expiration alarm; dismiss() resets this value to 0.
	 */
	private void remindMe()
	{
		//start alarm here
		Calendar now = Calendar.getInstance();
		RecordKeeper.getInstance().store("remind_me_later", now.getTimeInMillis());
		RecordKeeper.getInstance().startCouponExpirationAlarm();
	}
	
	/**
	 * Records the dismissal for the current details and clears any pending "remind_me_later" time
	 * by storing 0.
	 */
	private void dismiss() 
	{
		RecordKeeper.getInstance().setCouponExpirationAlertDismissed(m_details);
		RecordKeeper.getInstance().store("remind_me_later", 0l);
	}


	/**
	 * Handles the layout buttons by id; any click, even one with an unmatched id, finishes the
	 * activity.
	 */
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.coupon_expiration_dismiss_button:
			dismiss();
			break;
		case R.id.coupon_expiration_remindme_button:
			remindMe();
			break;
		case R.id.coupon_expiration_viewcoupons_button:
			viewCoupons();
			break;			
		}
		
		finish();
	}

	/**
	 * Acts only for the dialog currently held; a click from any other dialog skips tracking but
	 * still finishes.
	 */
	public void onClick(DialogInterface dialog, int which) 		//for AlertDialog
	{
		HashMap<String, String> logs = new HashMap<String, String>();  
		if(dialog == m_dialog)
		{
			switch(which)
			{
				// Remind Me: tracks link 1776 with the first-time or subsequent label, then
				// schedules the reminder.
				case DialogInterface.BUTTON_NEUTRAL:
					logs.put("prop6", "1776" );
					logs.put("eVar6", "1776" );
					
			     	if(m_firstTime)
		    		{
			     		logs.put("prop8", "first_time_deals_alerts_popup" );
	     				logs.put("eVar8", "first_time_deals_alerts_popup" );
		    		}
			     	else
			     	{
			     		logs.put("prop8", "subsequent_deals_alerts_popup" );
	     				logs.put("eVar8", "subsequent_deals_alerts_popup" );
			     	}
					m_app.getOmniLogger().track(logs);
					
					ypcst.sendLinkClick("1776");
					
					remindMe();
					break;
				// Close: records the dismissal before tracking link 1718.
				case DialogInterface.BUTTON_NEGATIVE:
					dismiss();
					
					logs.put("prop6", "1718" );
					logs.put("eVar6", "1718" );
			     	if(m_firstTime)
		    		{
			     		logs.put("prop8", "first_time_deals_alerts_popup" );
	     				logs.put("eVar8", "first_time_deals_alerts_popup" );
		    		}
			     	else
			     	{
			     		logs.put("prop8", "subsequent_deals_alerts_popup" );
	     				logs.put("eVar8", "subsequent_deals_alerts_popup" );
			     	}
					m_app.getOmniLogger().track(logs);
					ypcst.sendLinkClick("1718");	
					
					break;
				// View: starts the listing screen first, and the finish() below then removes this
				// activity.
				case DialogInterface.BUTTON_POSITIVE:
					viewCoupons();
					
					logs.put("prop6", "1717" );
					logs.put("eVar6", "1717" );
			     	if(m_firstTime)
		    		{
			     		logs.put("prop8", "first_time_deals_alerts_popup" );
	     				logs.put("eVar8", "first_time_deals_alerts_popup" );
		    		}
			     	else
			     	{
			     		logs.put("prop8", "subsequent_deals_alerts_popup" );
	     				logs.put("eVar8", "subsequent_deals_alerts_popup" );
			     	}
					m_app.getOmniLogger().track(logs);
					ypcst.sendLinkClick("1717");
					break;									
			}
		}		
		finish();
	}


	/**
	 * Cancelling counts as a dismissal but sends no tracking event.
	 */
	public void onCancel(DialogInterface dialog) 
	{
		dismiss();
		finish();		
	}
}
