/*
 * Shows one review at a time from a set passed in through the launching intent, with previous and
 * next buttons to step through it and a header icon that returns home. onCreate wires the three
 * clickable views, reads the intent extras, parses the JSON review string into BusinessReviews,
 * then calls __updateView. After that, onClick drives every change by moving m_position and
 * redrawing. m_position is the shared cursor: __updateView reads the review at that index, and
 * updateReviewDetailsBar derives the 1-based counter and the button states from it.
 */
package com.pelnonix.android.ypmobile.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessReviews;
import com.pelnonix.android.ypmobile.common.ReviewDetails;
import com.pelnonix.android.ypmobile.util.ReviewStarFilter;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.json.JSONException;

public class ReviewDetailsActivity extends YPActivity implements View.OnClickListener
{
	private YPApplication m_app;
	protected String m_listingId = null;
	protected String m_ypId = null;
	protected String m_businessName = null;
	/**
	 * Zero-based index into m_reviews of the review on screen; onCreate sets it from the
	 * "position" extra, defaulting to 0, and onClick moves it by one.
	 */
	protected int m_position = -1;
	protected BusinessReviews m_reviews = null;
	private TextView m_pReviewCounter;
	private ImageButton m_pReviewPrev;
	private ImageButton m_pReviewNext;
	private View m_pHeaderIcon;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_app = (YPApplication)getApplication();
		setContentView(R.layout.review_details);

		m_pReviewCounter = (TextView)findViewById(R.id.review_details_counter);
		m_pReviewPrev = (ImageButton)findViewById(R.id.review_details_prev);
		m_pReviewNext = (ImageButton)findViewById(R.id.review_details_next);
		m_pHeaderIcon = findViewById(R.id.reviewDetailsHeaderIcon);

		// All three views share this activity as listener, and onClick tells them apart by
		// reference.
		m_pReviewPrev.setOnClickListener(this);
		m_pReviewNext.setOnClickListener(this);
		m_pHeaderIcon.setOnClickListener(this);

		m_listingId = getIntent().getStringExtra("listingId");
		m_ypId = getIntent().getStringExtra("ypId");
		m_businessName = getIntent().getStringExtra("businessName");
		m_position = getIntent().getIntExtra("position", 0);
		String reviewResults = getIntent().getStringExtra("reviews");

		try
		{
			m_reviews = new BusinessReviews(reviewResults);
		}
		catch (JSONException e)
		{
			m_reviews = new BusinessReviews();
		}
		__updateView();

	}

	private void __updateView()
	{
		ReviewDetails review = m_reviews.getReviewAt(m_position);

		// The counter and buttons are refreshed on every redraw, so they always match the current
		// m_position.
		updateReviewDetailsBar();

		TextView tv;
		ImageView iv;

		tv = (TextView)findViewById(R.id.review_details_business_name);
		tv.setText(m_businessName);

		iv = (ImageView)findViewById(R.id.review_details_ratings);
		ReviewStarFilter.fillRatingStar(iv, review.getRating());

		tv = (TextView)findViewById(R.id.review_details_provider);
		tv.setText("Provided by " + review.getSource());

		tv = (TextView)findViewById(R.id.review_details_subject);
		tv.setText(review.getSubject());

		tv = (TextView)findViewById(R.id.review_details_author);
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
		// Some user names already begin with "by ", so the prefix is added only when it is
		// missing; both "Ann" and "by Ann" end up as "by Ann at <source> on MM/dd/yy".
		if (review.getUserName().startsWith("by "))
			tv.setText(review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));
		else
			tv.setText("by " + review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));

		tv = (TextView)findViewById(R.id.review_details_body);
		tv.setText(review.getBody());

		// Every redraw sends a page-view event, including each prev or next step.
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("pageName", "review_details");
		map.put("eVar17", "review_details");
		m_app.getOmniLogger().track(map);
	}


	private void updateReviewDetailsBar()
	{
		// Converts the cursor to 1-based for display; with m_position 0 and 5 reviews the bar
		// reads "1 of 5", prev is disabled and next is enabled.
		int review_id = m_position + 1;
		m_pReviewCounter.setText(review_id + " of " + m_reviews.getReviewCount());
		// Each button's enabled state and background come from the same test, so a disabled button
		// also looks disabled.
		m_pReviewPrev.setEnabled(review_id > 1);
		m_pReviewPrev.setBackgroundResource((review_id > 1)?R.drawable.left_button:R.drawable.left_button_disabled);
		m_pReviewNext.setEnabled(review_id < m_reviews.getReviewCount());
		m_pReviewNext.setBackgroundResource((review_id < m_reviews.getReviewCount())?R.drawable.right_button:R.drawable.right_button_disabled);
	}

	@Override
	public void onClick(View v)
	{
		// Prev and next move the cursor by exactly one; because the buttons are disabled on the
		// first and last review, clicks cannot step past either end.
		if(v == m_pReviewPrev)
		{
			m_position--;
            __updateView();
		}
		else if(v == m_pReviewNext)
		{
			m_position++;
            __updateView();
		}
		else if (v == m_pHeaderIcon)
		{
			Intent intent = new Intent(m_app.getHomeIntentAction());
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing home activity forward and finishes the
			// activities above it in the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

}
