/*
 * Lists a business's reviews ten at a time, opens a tapped review in ReviewDetailsActivity, and
 * lets the user write a new review. onCreate parses the JSON review string from the intent into
 * m_reviews, caps m_reviewCount at 10 and attaches ReviewListAdapter, whose getCount returns
 * m_reviewCount. That count is the shared limit: the footer button raises it by ten, and the
 * refresh after a review is written lowers it if the new set is smaller. run starts
 * WriteReviewActivity for a result. onActivityResult then shows a thank-you dialog and starts a
 * background task, and onTaskFinished swaps in the returned reviews and refreshes the counter text
 * and the list.
 */
package com.pelnonix.android.ypmobile.reviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessReviews;
import com.pelnonix.android.ypmobile.common.ReviewDetails;
import com.pelnonix.android.ypmobile.header_bar.HeaderBarCallback;
import com.pelnonix.android.ypmobile.header_bar.HeaderBar_One_Line;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.json.JSONException;

public class ReviewListActivity extends YPActivity implements AdapterView.OnItemClickListener, View.OnClickListener, HeaderBarCallback, TaskListener
{
	/**
	 * Request codes that let onActivityResult tell apart the screens it started.
	 */
	private static final int S_REQUEST_USER_LOGIN = 1;
	private static final int S_REQUEST_WRITE_REVIEW = 2;
	private YPApplication m_app;
	private String m_ypId = null;
	private String m_listingId = null;
	private String m_transactionId = null;
	private String m_impressionId = null;
	private String m_businessName = null;
	private BusinessReviews m_reviews = null;
	private ReviewListAdapter m_adapter = null;
	private AlertDialog m_dialog = null;
	private TextView m_moreText = null;
	/**
	 * Number of rows the list currently shows, from 0 up to m_reviews.getReviewCount().
	 */
	private int m_reviewCount = 10;
	private HeaderBar_One_Line m_headerBar;
	/**
	 * Header icon size before scaling; onCreate replaces both values with the results of
	 * Utilities.convertDensityPixel.
	 */
	private int m_icoWidth = 44;
	private int m_icoHeight = 41;
	/**
	 * Created again in each onResume, and used later by onItemClick to report link clicks.
	 */
	private YPCST ypcst;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_app = (YPApplication) getApplication();

		m_listingId = getIntent().getStringExtra("listingId");
		m_transactionId = getIntent().getStringExtra("transactionId");
		m_impressionId = getIntent().getStringExtra("impressionId");
		m_ypId = getIntent().getStringExtra("ypId");
		m_businessName = getIntent().getStringExtra("businessName");
		String reviewResults = getIntent().getStringExtra("reviews");

		try {
			m_reviews = new BusinessReviews(reviewResults);
		} catch (JSONException e) {
			m_reviews = new BusinessReviews();
		}

		m_adapter = new ReviewListAdapter(this);

		setContentView(R.layout.review_list);

		// Show the first 10 reviews; the footer button reveals more
		ListView listView = (ListView) findViewById(R.id.review_list_view);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.review_list_footer, null);
		// The footer is added before setAdapter, because older Android versions require that
		// order.
		listView.addFooterView(footer);

		Button moreButton = (Button)footer.findViewById(R.id.review_list_more_button);
		moreButton.setOnClickListener(this);
		m_moreText = (TextView) findViewById(R.id.review_list_more_text);

		// With more than 10 reviews the list starts at 10 and shows the More button, so 23 reviews
		// gives "Showing 10 of 23 reviews". Otherwise every review is shown and the button is
		// hidden, so 1 review gives "Showing 1 of 1 review".
		if (m_reviews.getReviewCount() > 10) {
			m_reviewCount = 10;

			moreButton.setVisibility(View.VISIBLE);
			int reviewCount = m_reviews.getReviewCount();
			m_moreText.setText("Showing " + m_reviewCount + " of " + reviewCount + ((reviewCount != 1)?" reviews":" review"));
			m_moreText.setVisibility(View.VISIBLE);
		} else {
			m_reviewCount = m_reviews.getReviewCount();

			moreButton.setVisibility(View.GONE);
			int reviewCount = m_reviews.getReviewCount();
			m_moreText.setText("Showing " + m_reviewCount + " of " + reviewCount + ((reviewCount != 1)?" reviews":" review"));
			m_moreText.setVisibility(View.VISIBLE);
		}
		listView.setAdapter(m_adapter);
		listView.setClickable(true);
		listView.setOnItemClickListener(this);

		m_headerBar = new HeaderBar_One_Line(this, "Reviews");
		// Passes this activity as the callback for the header's Write button.
		m_headerBar.setHeaderButton("Write", this);
		ImageView yp_icon = (ImageView)findViewById(R.id.headerIcon);
		ViewGroup.LayoutParams params = yp_icon.getLayoutParams();
		// Scales the 44x41 icon size with Utilities.convertDensityPixel before applying it as the
		// icon's width and height.
		m_icoWidth = Utilities.convertDensityPixel(m_icoWidth, this);
		m_icoHeight = Utilities.convertDensityPixel(m_icoHeight, this);
		params.width = m_icoWidth;
		params.height = m_icoHeight;
		yp_icon.setLayoutParams(params);

		m_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		// Each resume logs a page view and sends a request through a new YPCST instance.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("pageName", "reviews");
		ht.put("eVar17", "reviews");
		m_app.getOmniLogger().track(ht);

		ypcst = new YPCST();
		ypcst.sendRequest("269");

		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		m_headerBar.cleanup();

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only rows below the shown count open details. The footer row's position equals
		// m_reviewCount, so a tap on it fails this test. The full review set goes along as JSON
		// with the tapped index, so the details screen can step through every review, including
		// ones not yet shown here.
		if (m_reviewCount> position && m_reviewCount!=0) {
			Intent intent = new Intent(this, ReviewDetailsActivity.class);
			intent.putExtra("listingId", m_listingId);
			intent.putExtra("ypId", m_ypId);
			intent.putExtra("businessName", m_businessName);
			intent.putExtra("position", position);
			intent.putExtra("reviews", m_reviews.getJSON());
			startActivity(intent);

			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put("eVar6", "85");
			ht.put("eVar8", "reviews");
			ht.put("prop6", "85");
			ht.put("prop8", "reviews");
			m_app.getOmniLogger().track(ht);

			// Relies on ypcst having been created in onResume, which runs before any item can be
			// tapped.
			ypcst.sendLinkClick("85");
		}
	}

	private class ReviewListAdapter extends BaseAdapter
	{
		Context m_context = null;
		public ReviewListAdapter(Context context)
		{
			m_context = context;
		}

		@Override
		public int getCount()
		{
			// Returns the shown limit rather than the full size, so rows past it are not built
			// until the limit rises.
			return m_reviewCount;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the shown limit yield null here and -1 from getItemId.
			return (position < m_reviewCount) ? m_reviews.getReviewAt(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (position < m_reviewCount) ? position : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReviewDetails review = m_reviews.getReviewAt(position);
			View v = convertView;
			// Reuses the recycled row when the list supplies one and inflates a new row only when
			// convertView is null.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.review_list_item, null);
			}
			ImageView iv = (ImageView)v.findViewById(R.id.list_item_review_rating_star);
			float ratingVal = review.getRating();
			// Picks the star image by rounding the rating up to the next half step. For example,
			// 3.2 first matches <= 3.5f and shows star35. Any value at or below 0.5, including 0,
			// shows star05, and anything above 4.5 shows star5.
			if(ratingVal <= .5f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star05));
			else if(ratingVal <= 1f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star1));
			else if(ratingVal <= 1.5f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star15));
			else if(ratingVal <= 2f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star2));
			else if(ratingVal <= 2.5f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star25));
			else if(ratingVal <= 3f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star3));
			else if(ratingVal <= 3.5f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star35));
			else if(ratingVal <= 4f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star4));
			else if(ratingVal <= 4.5f)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star45));
			else
				iv.setImageDrawable(getResources().getDrawable(R.drawable.star5));


			TextView tv = (TextView)v.findViewById(R.id.list_item_review_provider);
			tv.setText("Provided by " + review.getSource());

			tv = (TextView)v.findViewById(R.id.list_item_review_subject);
			tv.setText(review.getSubject());

			tv = (TextView)v.findViewById(R.id.list_item_review_author);
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
			// Adds the "by " prefix only when the user name does not already start with it.
			if (review.getUserName().startsWith("by "))
				tv.setText(review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));
			else
				tv.setText("by " + review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));

			tv = (TextView)v.findViewById(R.id.list_item_review_body);
			tv.setText(review.getBody());

			return v;
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.review_list_more_button) {
			// Adds ten while that still leaves some reviews hidden; otherwise it shows them all
			// and hides the button. With 23 reviews the count goes from 10 to 20, and then,
			// because 30 is not below 23, to 23 with the button hidden. With exactly 20, the first
			// press sets 20 and hides the button.
			if (m_reviewCount+10 < m_reviews.getReviewCount()) {
				m_reviewCount += 10;

				int reviewCount = m_reviews.getReviewCount();
				m_moreText.setText("Showing " + m_reviewCount + " of " + reviewCount + ((reviewCount != 1)?" reviews":" review"));
				m_moreText.setVisibility(View.VISIBLE);
			} else {
				m_reviewCount = m_reviews.getReviewCount();

				findViewById(R.id.review_list_more_button).setVisibility(View.GONE);
				int reviewCount = m_reviews.getReviewCount();
				m_moreText.setText("Showing " + m_reviewCount + " of " + reviewCount + ((reviewCount != 1)?" reviews":" review"));
				m_moreText.setVisibility(View.VISIBLE);
			}
			// Makes the list call getCount again so the new limit takes effect.
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case S_REQUEST_USER_LOGIN:
			// Acts only when the result is RESULT_CANCELED and the user is signed in; it then
			// opens the review form for this listing.
			if (resultCode == RESULT_CANCELED && YPApplication.getApplication().m_userInfo.isYPSignedIn()) {
				Intent intent = new Intent(this, WriteReviewActivity.class);
				intent.putExtra("listingId", m_listingId);
				intent.putExtra("ypId", m_ypId);
				startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
			}
			break;
		case S_REQUEST_WRITE_REVIEW:
			// On the same condition, thanks the user and starts a background task for this
			// business with caching turned off; the reply arrives in onTaskFinished because this
			// activity is the listener.
			if (resultCode == RESULT_CANCELED && YPApplication.getApplication().m_userInfo.isYPSignedIn()) {
				__showDialog("Thank You", "Your review has been submitted.");

				Bundle params = new Bundle();
				params.putString("business_id", m_ypId);
				params.putBoolean("should_cache", false);
				Tasks.execute(8, params, this);
			}
			break;
		}
	}

	private void __showDialog(String title, String message)
	{
		// The dialog is built once and reused, so later calls keep the title and message from the
		// first call.
		if(m_dialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			m_dialog = builder.create();
			m_dialog.setTitle(title);
			m_dialog.setMessage(message);
			m_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					__dismissDialog();
				}
            });
			m_dialog.show();
		}
		m_dialog.show();
	}

	private void __dismissDialog()
	{
		// Dismisses the dialog only if it exists and is on screen.
		if(m_dialog != null && m_dialog.isShowing())
			m_dialog.dismiss();
	}

	@Override
	public void run() {
		// Logs the write-review click before opening WriteReviewActivity for a result.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("eVar8", "reviews");
		ht.put("prop8", "reviews");
		ht.put("eVar6", "23");
		ht.put("prop6", "23");
		m_app.getOmniLogger().track(ht);

		Intent intent = new Intent(this, WriteReviewActivity.class);
		intent.putExtra("listingId", m_listingId);
		intent.putExtra("ypId", m_ypId);
		startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
	}

	@Override
	public void onTaskFinished(int task, Bundle data) {
		// Ignores the reply once the activity is finishing. If the new set is smaller,
		// m_reviewCount is clamped down: showing 10 with 7 returned gives 7, "Showing 7 of 7
		// reviews", and a hidden button. A parse failure throws before m_reviews is reassigned, so
		// the old list stays.
		if (!isFinishing()) {
			String response = data.getString("response");
			try {
				m_reviews = new BusinessReviews(response);
				if (m_reviews.getReviewCount() < m_reviewCount) {
					m_reviewCount = m_reviews.getReviewCount();
				}
				int reviewCount = m_reviews.getReviewCount();
				findViewById(R.id.review_list_more_button).setVisibility((m_reviewCount < reviewCount) ? View.VISIBLE : View.GONE);
				m_moreText.setText("Showing " + m_reviewCount + " of " + reviewCount + ((reviewCount != 1)?" reviews":" review"));
				m_adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onTaskError(int task, Bundle data) {
	}
}
