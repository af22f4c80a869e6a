/*
 * Collects a five-level smiley rating and free-text feedback and hands them to an email app as a
 * plain-text ACTION_SEND intent. onCreate builds the five tappable rating views in code, restores
 * any draft text that onStop saved through RecordKeeper, and logs the page view. A tap on a rating
 * view updates m_sRating and swaps the images and labels. The submit button calls send, which
 * starts the email activity for a result, and onActivityResult closes this screen when that
 * activity returns.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

public class Feedback extends Activity implements View.OnClickListener
{
	/**
	 * Key under which onStop stores the unsent text and onCreate reads it back, so a draft
	 * survives leaving the screen.
	 */
	private static final String SAVED_FEERBACK_TEXT = "saved_feedback_text";
	
	/**
	 * The unselected images, the selected images and m_aLabels share one index order: index 0 is
	 * Poor and index 4 is Excellent. All three arrays must keep five entries, because the loops
	 * count to 5.
	 */
	private int[] m_aRatingImages = new int[] {R.drawable.smiley_1, R.drawable.smiley_2, 
											   R.drawable.smiley_3, R.drawable.smiley_4, R.drawable.smiley_5 };
	private int[] m_aSelRatingImages = new int[] {R.drawable.smiley_1_selected, R.drawable.smiley_2_selected, 
   											      R.drawable.smiley_3_selected, R.drawable.smiley_4_selected, R.drawable.smiley_5_selected };
	private String[] m_aLabels = new String[] {"Poor", "Fair", "Good", "Very Good", "Excellent"};
	/**
	 * All five rating views get this same id, so onClick can tell them from the submit button with
	 * one case. The view's tag, not its id, tells which of the five was tapped.
	 */
	private static final int RATING_VIEW_ID = 999;
	private LinearLayout m_pRatingFrame;
	private SearchBar m_pSearchBar;
	/**
	 * Stays at this text if the user never taps a rating, and is then put as is into the email
	 * subject and body.
	 */
	private String m_sRating = "No Rating Set";
	
	private static final int EMAIL_REQUEST_CODE = 1;
	
	@Override
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.feedback);
	
		m_pRatingFrame = (LinearLayout)findViewById(R.id.feedback_stars);
		
		findViewById(R.id.feedbackSubmit).setOnClickListener(this);
		
		m_pSearchBar = new SearchBar(this);
		m_pSearchBar.setBarForHeader();
		m_pSearchBar.setPageHeader("Send Feedback");
		
		fillRatingViews();
		
		// Get saved text
		String saved_text = RecordKeeper.getInstance().getString(SAVED_FEERBACK_TEXT);
		((EditText)findViewById(R.id.feedback_text)).setText(saved_text);
		
		// Track activity in Omniture
        String[][] args = { { "pageName", "feedback_form" },
				{ "eVar17", "feedback_form" } }; 
		YPM.manager.getOmniLogger().track(args);
		
		YPM.manager.getRequestLogger().submit("212");
	}

	/*-------------------------------------------------------------*/
	private void fillRatingViews()
	{
		for (int i=0; i< 5; i++)
		{
			LinearLayout image_and_label = new LinearLayout(this);
			image_and_label.setId(RATING_VIEW_ID);
			image_and_label.setOrientation(LinearLayout.VERTICAL);
			// Giving each of the five views a weight of 1.0 splits the frame's width evenly among
			// them.
			image_and_label.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			// The index is stored as an Integer tag and read back in onClick to pick the rating.
			image_and_label.setTag(i);
			image_and_label.setOnClickListener(this);

			ImageView image = new ImageView(this);
			image.setImageResource(m_aRatingImages[i]);
			image_and_label.addView(image);

			TextView label = new TextView(this);
			label.setText(m_aLabels[i]);
			label.setTextSize(12.0f);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			// INVISIBLE rather than GONE keeps the label's space, so the row does not shift when a
			// rating's label is shown.
			label.setVisibility(View.INVISIBLE);
			label.setTextColor(android.graphics.Color.BLACK);
			image_and_label.addView(label);
			
			// onClick later reaches these views by position, so the frame must hold just these
			// five children, in this order.
			m_pRatingFrame.addView(image_and_label);
		}
	}
	
	/*-------------------------------------------------------------*/
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case RATING_VIEW_ID:
			int rating = -1;
			
			try
			{
				// A missing or non-Integer tag throws and is caught below. An index outside 0 to 4
				// also stops here. Either way the current rating stays unchanged.
				rating = (Integer)v.getTag();
				if (rating < 0 || rating > 4)
					break;
			}
			catch (Exception e)
			{	break;	}
			
			m_sRating = m_aLabels[rating];
			
			// Only the tapped view shows its selected image and label, and the other four go back
			// to plain. For example, tapping Good (index 2) sets m_sRating to Good and shows only
			// that label.
			for (int i=0; i<5; i++)
			{
				LinearLayout image_and_label = (LinearLayout)m_pRatingFrame.getChildAt(i);
				ImageView image = (ImageView)image_and_label.getChildAt(0);
				TextView label = (TextView)image_and_label.getChildAt(1);
				
				if (i != rating)
				{
					image.setImageResource(m_aRatingImages[i]);
					label.setVisibility(View.INVISIBLE);
				}
				else
				{
					image.setImageResource(m_aSelRatingImages[i]);
					label.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.feedbackSubmit:
			YPM.manager.getClickLogger().submit("168");
			send();
			break;
		}
	}
	
	
	/*-------------------------------------------------------------*/
	@Override
	protected void onStop()
	{
		// Save the feedback
		android.widget.TextView input_view = (android.widget.TextView)findViewById(R.id.feedback_text);
		String feedback = input_view.getText().toString();	
		
		// Runs on every stop, including after send starts the email app, so the stored draft is
		// whatever the field holds at that moment.
		RecordKeeper.getInstance().store(SAVED_FEERBACK_TEXT, feedback);	
		
		super.onStop();
	}

	
	/*-------------------------------------------------------------*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("Result Code", "" + resultCode);
		// Any result code, sent or cancelled, closes the form once the email activity returns.
		if (requestCode == EMAIL_REQUEST_CODE)
			finish();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	  

	/*-------------------------------------------------------------*/
	private void send()
	{
		// Get the feedback from the user
		android.widget.TextView input_view = (android.widget.TextView)findViewById(R.id.feedback_text);
		String feedback = input_view.getText().toString();		
		
		// Clear keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the email app takes over the screen.
		imm.hideSoftInputFromWindow(input_view.getWindowToken(), 0);
		
		// Setup email intent for feedback
        Intent in = new Intent(android.content.Intent.ACTION_SEND); 
        String[] email = { getResources().getString(R.string.FEEDBACK_ADDRESS) };
        in.putExtra(android.content.Intent.EXTRA_EMAIL, email); 
        // Example: with Very Good chosen and the text Slow load, the subject is "YP rated as Very
        // Good". The body is the two lines "Rating: Very Good" and "Feedback: Slow load".
        in.putExtra(android.content.Intent.EXTRA_SUBJECT, "YP rated as " + m_sRating);
        in.putExtra(android.content.Intent.EXTRA_TEXT, "Rating: " + m_sRating + "\n" + "Feedback: " + feedback);
        in.setType("text/plain");
        
        // Start email intent
        startActivityForResult(in, EMAIL_REQUEST_CODE);
		
        // Track activity in Omniture 
        String[][] logs = { { "prop6", "168" }, { "prop8", "feedback_form" },
        		{ "eVar6", "168" }, { "eVar8", "feedback_form" } }; 
		// Logged after the intent is started, so it counts each submit tap whether or not the
		// email is actually sent.
		YPM.manager.getOmniLogger().track(logs);
	}
}
