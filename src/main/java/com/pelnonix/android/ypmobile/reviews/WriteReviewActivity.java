/*
 * Collects a star rating, a title and a body for one listing, submits them through the shared task
 * runner, and closes with RESULT_OK only when the server answers 200. The submit button is enabled
 * only while the title is non-empty, the body has at least 25 characters, the rating is above zero
 * and the cancel button is enabled. Both the text watcher and a click on the rating view re-run
 * that check. Pressing submit while signed out first opens the login screen and resumes the
 * submission in onActivityResult. While a request is pending both buttons are disabled, and the
 * task callbacks turn them back on and show a dialog after a failure.
 */
package com.pelnonix.android.ypmobile.reviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.header_bar.HeaderBar_One_Line;
import com.pelnonix.android.ypmobile.login.YPLoginActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.ui.RatingStarTouchView;
import com.pelnonix.android.ypmobile.util.TaskListener;

import java.util.Hashtable;

/********* Write a Review Activity class ***********/
public class WriteReviewActivity extends YPActivity implements View.OnClickListener, TextWatcher, TaskListener
{
	private static String TAG = "com.pelnonix.android.ypmobile.reviews";
	/**
	 * Used both as the login request code and as the "source" extra, and matched again in
	 * onActivityResult.
	 */
	private static final int S_REQUEST_USER_LOGIN = 1;

	private YPApplication m_app;
	private HeaderBar_One_Line m_headerbar;
	/**
	 * One dialog is created lazily and reused for every later error message.
	 */
	private AlertDialog m_dialog;
	/**
	 * Listing and ypId come from intent extras and are sent unchanged with the review, so they
	 * stay null if the caller left them out.
	 */
	private String m_listingId = null;
	private String m_ypId = null;
	private Button m_submitBtn = null;
	private Button m_cancelBtn = null;
	
	public WriteReviewActivity()
	{
		m_dialog  = null;
	}
	
	public void onCreate(Bundle _savedInstanceState)
	{
		// super
		super.onCreate(_savedInstanceState);
		
		// application
		m_app = (YPApplication)this.getApplication();
		
		// default to canceled
		setResult(Activity.RESULT_CANCELED);
		
		// get any input params
		m_listingId = this.getIntent().getStringExtra("listingId");
		m_ypId = this.getIntent().getStringExtra("ypId");
		
		// set the layout
		this.setContentView(R.layout.write_review);
		
		// create our new headerbar
        m_headerbar = new HeaderBar_One_Line(this, "Write a Review");
        
        // get the submit button
        m_submitBtn = (Button)this.findViewById(R.id.write_review_submit);
        // Starts disabled because the fields start empty, and only the validation in onClick or
        // afterTextChanged turns it on.
        m_submitBtn.setEnabled(false);
        m_submitBtn.setOnClickListener(this);
        
        // get cancel button
        m_cancelBtn = (Button)this.findViewById(R.id.write_review_cancel);
        m_cancelBtn.setOnClickListener(this);
        
        // get text review title
        EditText title = (EditText)this.findViewById(R.id.write_review_title);
        // Both fields share this activity as watcher, so any edit in either one re-validates the
        // form.
        title.addTextChangedListener(this);
        
        // get text review body
        EditText body = (EditText)this.findViewById(R.id.write_review_body);
        body.addTextChangedListener(this);
        
        // attach listener to the rating star touch view
        RatingStarTouchView rating = (RatingStarTouchView)this.findViewById(R.id.write_review_rating);
        // A click on the rating view is treated as a rating change and runs the same validation
        // branch in onClick.
        rating.setOnClickListener(this);
	}
	
	protected void onDestroy()
	{
		// clean up headerbar
		m_headerbar.cleanup();
		
		// super
		super.onDestroy();
	}
	
	/**
	 * Builds the dialog on first use, and after that only swaps its title and message, so an error
	 * always replaces the one shown before.
	 */
	private void __showDialog(String _title, String _msg)
	{
		if (m_dialog == null)
		{
			// create our dlg if we don't have one
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			m_dialog  = b.create();
			m_dialog.setTitle(_title);
			m_dialog.setMessage(_msg);
			m_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface _dialog, int _id)
				{
					__dismissDialog();
				}
			});
			
			// show the dialog
			m_dialog.show();
		}
		else
		{
			// reuse the existing dialog with the new text
			m_dialog.setTitle(_title);
			m_dialog.setMessage(_msg);
		}
		
		// show it.
		m_dialog.show();
	}
	
	private void __dismissDialog()
	{
		if (m_dialog != null && m_dialog.isShowing())
			m_dialog.dismiss();
	}
	
	/**
	 * Reads the current form into request parameters, for example three stars gives
	 * "review[value]" = "3". It then disables both buttons and hands the bundle to Tasks, which
	 * replies on the main thread through onTaskFinished or onTaskError.
	 */
	private void __submitReview()
	{
		// parameters
		Bundle b = new Bundle();
		
		// req params
		b.putString("review[listing_id]", m_listingId);
		b.putString("review[ypid]", m_ypId);
		RatingStarTouchView rating = (RatingStarTouchView)this.findViewById(R.id.write_review_rating);
		int iRating = rating.getRating();
		Integer intRating = new Integer(iRating);
		b.putString("review[value]", intRating.toString());
		
		// subject / body
		b.putString("review[subject]", ((EditText)this.findViewById(R.id.write_review_title)).getText().toString());
		b.putString("review[body]", ((EditText)this.findViewById(R.id.write_review_body)).getText().toString());
		
		// source
		b.putString("review[source]", "YPMOBILE");
		
		// run on ui thread disable
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_submitBtn.setEnabled(false);
				m_cancelBtn.setEnabled(false);
			}
		});
		
		// launch a request to submit a review
		Tasks.execute(Tasks.SUBMIT_REVIEW, b, this);
		
		// TrackEventOmnitureCall for rate & review module event
		Hashtable<String, String> theDataInfo = new Hashtable<String, String>();
		theDataInfo.put("prop6", "135");
		theDataInfo.put("prop8", "review_rate_it");
		theDataInfo.put("eVar6", "135");
		theDataInfo.put("eVar8", "review_rate_it");
		theDataInfo.put("events", "event10");
		m_app.getOmniLogger().track(theDataInfo);
	}
	
	@Override
	public void onClick(View _v)
	{
		if (_v.getId() == R.id.write_review_submit)
		{
			// Show login screen if needed
			if (YPApplication.getApplication().m_userInfo.isYPSignedIn())
				__submitReview();
			else
			{
				// go to login
				Intent intent = new Intent(this, YPLoginActivity.class);
				intent.putExtra("source", S_REQUEST_USER_LOGIN);
				intent.putExtra("caption", getResources().getString(R.string.login_caption_reviews));
				startActivityForResult(intent, S_REQUEST_USER_LOGIN);
			}
		}
		else if (_v.getId() == R.id.write_review_cancel)
			this.finish();
		else if (_v.getId() == R.id.write_review_rating)
		{
			// get our edits
			EditText title = (EditText)this.findViewById(R.id.write_review_title);
			EditText body = (EditText)this.findViewById(R.id.write_review_body);
			RatingStarTouchView rating = (RatingStarTouchView)this.findViewById(R.id.write_review_rating);
			Button btn = (Button)this.findViewById(R.id.write_review_submit);
			
			// Example: title "Great", rating 4 and a 24-character body keep submit disabled, and a
			// 25th character enables it, unless a request is still pending.
			if (title.getText().length() > 0 && body.getText().length() >= 25 && rating.getRating() > 0 && m_cancelBtn.isEnabled())
				btn.setEnabled(true);
			else
				btn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable _arg0)
	{
		// get our edits
		EditText title = (EditText)this.findViewById(R.id.write_review_title);
		EditText body = (EditText)this.findViewById(R.id.write_review_body);
		RatingStarTouchView rating = (RatingStarTouchView)this.findViewById(R.id.write_review_rating);
		Button btn = (Button)this.findViewById(R.id.write_review_submit);
		
		// Same rule as the rating branch in onClick.
		if (title.getText().length() > 0 && body.getText().length() >= 25 && rating.getRating() > 0 && m_cancelBtn.isEnabled())
			btn.setEnabled(true);
		else
			btn.setEnabled(false);
	}

	/**
	 * These two watcher callbacks do nothing, so validation runs once per edit, in
	 * afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence _str, int _offset, int _count, int _after)
	{
	}

	@Override
	public void onTextChanged(CharSequence _str, int _offset, int _before, int _count)
	{
	}
	
	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _intent)
	{
		// super
		super.onActivityResult(_requestCode, _resultCode, _intent);
		
		// request
		switch (_requestCode)
		{
			// Submits only when the user is now signed in and the login screen returned one of the
			// four sign-in or sign-up codes; any other result leaves the form as it was.
			case S_REQUEST_USER_LOGIN:
			{
				// Check to see if we logged in successfully
				if (YPApplication.getApplication().m_userInfo.isYPSignedIn())
					if (_resultCode == YPLoginActivity.YP_SIGN_IN ||
						_resultCode == YPLoginActivity.YP_SIGN_IN_FACEBOOK ||
						_resultCode == YPLoginActivity.YP_SIGN_UP ||
						_resultCode == YPLoginActivity.YP_SIGN_UP_FACEBOOK)
						__submitReview();
				break;
			}
		}
	}
	
	@Override
	public void onTaskFinished(int _id, Bundle _bundle)
	{
		// Once the activity is finishing, for example after cancel, the response is ignored so no
		// dialog is raised on a closing screen.
		boolean bCancelled = this.isFinishing();
		
		// not canceled?
		if (bCancelled == false)
		{
			// response code and text
			int responseCode = _bundle.getInt("response_code");
			String responseTxt = _bundle.getString("response");
			Log.d(TAG, "Response Code: " + responseCode);
			Log.d(TAG, "Response Text: " + responseTxt);
			
			// 200
			if (responseCode == 200)
			{
				// set result and finish
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
			else
			{
				// hopefully we get an error message...
				if (responseCode == 400)
				{
					try
					{
						__showDialog("Review Error", responseTxt);
					}
					catch (Exception e)
					{
						// default
						__showDialog("Network Error", "Could not connect to server");
					}
				}
				else
				{
					// default
					__showDialog("Network Error", "Could not connect to server");
				}
				
				// Both buttons come back on after any non-200 answer so the user can edit and
				// retry.
				enableButtons();
			}
		}
	}

	@Override
	public void onTaskError(int _id, Bundle _bundle)
	{
		// Reached when the request threw. Tasks then sends no data, so this bundle is empty, the
		// logged code is 0 and the text is null.
		boolean bCancelled = this.isFinishing();
		
		// not canceled?
		if (bCancelled == false)
		{
			// response code and text
			int responseCode = _bundle.getInt("response_code");
			String responseTxt = _bundle.getString("response");
			Log.d(TAG, "Response Code Error: " + responseCode);
			Log.d(TAG, "Response Text Error: " + responseTxt);
			
			// show dialog
			__showDialog("Network Error", "Could not connect to server");
			
			enableButtons();
		}
	}

	/**
	 * Turns the buttons back on, on the UI thread, so the user can edit and retry.
	 */
	private void enableButtons()
	{
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_submitBtn.setEnabled(true);
				m_cancelBtn.setEnabled(true);
			}
		});
	}
}
