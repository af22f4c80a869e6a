/*
 * Lists a business's reviews ten at a time, opens a tapped review in ReviewDetailsActivity, and
 * lets a signed-in user write a new review. m_reviewCount is the number of rows the adapter
 * exposes. The footer's more button raises it by ten, capped at the total, and the footer text
 * reports it against the total. The header's right button goes straight to WriteReviewActivity
 * when the user is logged in, or to UserLoginActivity first otherwise. onActivityResult chains a
 * successful login into writing a review. After a review is submitted it requests fresh reviews,
 * and onHTTPresponse swaps them in and redraws.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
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

import com.pelnonix.android.ypmobile.common.BusinessReviews;
import com.pelnonix.android.ypmobile.common.ReviewDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.json.JSONException;

public class ReviewListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, SearchbarCallback, SyndicationCallback {
  /**
   * Request codes that let onActivityResult tell a returning login screen from a returning
   * write-review screen.
   */
  private static final int      S_REQUEST_USER_LOGIN   = 1;
  private static final int      S_REQUEST_WRITE_REVIEW = 2;
  /**
   * m_id travels as "ypId" and is also used for the refresh request; m_businessId travels as
   * "listingId" and to the details screen.
   */
  private String                m_id                   = null;
  private String                m_businessId           = null;
  private String                m_businessName         = null;
  private BusinessReviews       m_reviews              = null;
  private ReviewListAdapter     m_adapter              = null;
  private AlertDialog           m_dialog               = null;
  private TextView              m_moreText             = null;
  /**
   * Number of visible rows and the adapter's getCount; after onCreate it never exceeds the total
   * number of loaded reviews.
   */
  private int                   m_reviewCount          = 10;

  private Syndication           m_syndication          = null;

  /**
   * Header icon size, converted through Utilities.convertDensityPixel in onCreate before it is
   * applied.
   */
  private int                   m_icoWidth             = 44;
  private int                   m_icoHeight            = 41;   
 
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    m_syndication = new Syndication(this);
    m_id = getIntent().getStringExtra("id");
    m_businessId = getIntent().getStringExtra("businessId");
    m_businessName = getIntent().getStringExtra("businessName");
    String reviewResults = getIntent().getStringExtra("reviews");
    try {
      m_reviews = new BusinessReviews(reviewResults);
    } catch (JSONException e) {
      m_reviews = new BusinessReviews();
    }
    m_adapter = new ReviewListAdapter(this);
    setContentView(R.layout.review_list);
    ListView listView = (ListView) findViewById(R.id.review_list_view);
    // The footer is added before setAdapter, so it sits at list position m_reviewCount, just after
    // the last visible review.
    LinearLayout footer = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.review_list_footer, null);
    listView.addFooterView(footer);
    Button moreButton = (Button)footer.findViewById(R.id.review_list_more_button);
    moreButton.setOnClickListener(this);
    m_moreText = (TextView) findViewById(R.id.review_list_more_text);
    // With 25 reviews the list starts at "Showing 10 of 25 reviews" with the button visible; with
    // 7 it shows all 7 and hides the button.
    if (m_reviews.getReviewCount() > 10) {
      m_reviewCount = 10;
      moreButton.setVisibility(View.VISIBLE);
      m_moreText.setText("Showing " + m_reviewCount + " of " + m_reviews.getReviewCount() + " reviews");
      m_moreText.setVisibility(View.VISIBLE); 
      
    } else {
      m_reviewCount = m_reviews.getReviewCount();
      moreButton.setVisibility(View.GONE);
      m_moreText.setText("Showing " + m_reviewCount + " of " + m_reviews.getReviewCount() + " reviews");
      m_moreText.setVisibility(View.VISIBLE);
    }
    listView.setAdapter(m_adapter);
    listView.setClickable(true);
    listView.setOnItemClickListener(this);
    SearchBar searchBar = new SearchBar(this);
    searchBar.setPageHeader("Reviews", "Write");
    searchBar.setBarForHeader();
    searchBar.setRightCallback(this);
    ImageView yp_icon = (ImageView) findViewById(R.id.headerIcon);
    ViewGroup.LayoutParams params = yp_icon.getLayoutParams();
   
    m_icoWidth = Utilities.convertDensityPixel(m_icoWidth, this);
    m_icoHeight = Utilities.convertDensityPixel(m_icoHeight, this);
    params.width = m_icoWidth;
    params.height = m_icoHeight;
    yp_icon.setLayoutParams(params);
    // The adapter reads m_reviewCount directly, so this redraw picks up the count chosen above.
    m_adapter.notifyDataSetChanged();
    
    Hashtable<String, String> map = new Hashtable<String, String>();
    
    map.put("pageName", "reviews");
    map.put("eVar17", "reviews");

    YPM.manager.getOmniLogger().track(map);
    
  }
  
  @Override
  protected void onResume() {
    Hashtable<String, String> ht = new Hashtable<String, String>();
    ht.put("pageName", "reviews");
    ht.put("eVar17", "reviews");
    // log our app has been un paused
    YPM.manager.getOmniLogger().track(ht);
    super.onResume();
  }
  
  @Override
  public void onItemClick(android.widget.AdapterView<?> av, View view, int position, long id) {
    // Taps on the footer arrive with position equal to m_reviewCount and are ignored. The whole
    // reviews JSON is sent with the index, so the details screen can page through every loaded
    // review, not just the visible ones.
    if (m_reviewCount > position && m_reviewCount != 0) {
      Intent intent = new Intent(this, ReviewDetailsActivity.class);
      intent.putExtra("businessId", m_businessId);
      intent.putExtra("businessName", m_businessName);
      intent.putExtra("position", position);
      intent.putExtra("reviews", m_reviews.getJSON());
      YPM.manager.startChildActivity(getResources().getString(R.string.YPM_REVIEW_READ), intent, false);
    }
  }
   
  public void onClick(View v) {
    int id = v.getId();
    
    if (id == R.id.review_list_more_button) {
      // Paging with 25 reviews: 10 becomes 20; on the next tap 20+10 is not below 25, so the count
      // jumps to 25 and the button hides. With exactly 20 reviews, 10+10 also takes the else
      // branch and hides the button.
      if (m_reviewCount + 10 < m_reviews.getReviewCount()) {
        m_reviewCount += 10;
        m_moreText.setText("Showing " + m_reviewCount + " of " + m_reviews.getReviewCount() + " reviews");
        m_moreText.setVisibility(View.VISIBLE);
      } else {
        m_reviewCount = m_reviews.getReviewCount();
        // The id belongs to the more button, so this hides the button that was just tapped.
        findViewById(id).setVisibility(View.GONE);
        m_moreText.setText("Showing " + m_reviewCount + " of " + m_reviews.getReviewCount() + " reviews");
        m_moreText.setVisibility(View.VISIBLE);
      }
    
      m_adapter.notifyDataSetChanged();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case S_REQUEST_USER_LOGIN:
        // UserLoginActivity reports 0 for signed in and 1 otherwise. Because 0 is also the value
        // of Activity.RESULT_CANCELED, the login state is checked as well before continuing to
        // WriteReviewActivity.
        if (resultCode == 0 && RecordKeeper.getInstance().isUserLoggedIn()) {
          Intent intent = new Intent(this, WriteReviewActivity.class);
          intent.putExtra("listingId", m_businessId);
          intent.putExtra("ypId", m_id);
          startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
        }
        break;
      case S_REQUEST_WRITE_REVIEW:
        // Unlike the login screen, the write-review screen signals success with the standard
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK && RecordKeeper.getInstance().isUserLoggedIn()) {          
          __showDialog("Thank You", "Your review has been submitted.");
          // refresh reviews
          SyndicationRequest.getBusinessReviews(m_syndication, this, 0, m_id);
        }
        break;
    }
  }
  
  /**
   * The dialog is built only once. Later calls show the same instance again, keeping the title and
   * message from the first call.
   */
  private void __showDialog(String title, String message) {

    if (m_dialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      m_dialog = builder.create();
      m_dialog.setTitle(title);
      m_dialog.setMessage(message);
      m_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            __dismissDialog();
          }
      });
      m_dialog.show();
    }

    m_dialog.show();
  }
  
  private void __dismissDialog() {
    if (m_dialog != null) {
      if (m_dialog.isShowing()) {
        m_dialog.dismiss();
      }
    }
  }
  
  /**
   * SearchbarCallback action for the "Write" header button registered with setRightCallback in
   * onCreate; the search arguments are not used.
   */
  public void run(String what, String where, YPLocation location) {
    if (RecordKeeper.getInstance().isUserLoggedIn() == true) {
      Intent intent = new Intent(this, WriteReviewActivity.class);
      intent.putExtra("listingId", m_businessId);
      intent.putExtra("ypId", m_id);
      startActivityForResult(intent, S_REQUEST_WRITE_REVIEW);
    } else {
      Intent intent = new Intent(this, UserLoginActivity.class);
      startActivityForResult(intent, S_REQUEST_USER_LOGIN);
    }  
  }
  
  /**
   * Parses the refreshed review list. If fewer reviews come back than are shown, the visible count
   * is clamped down. Any exception, including a parse failure, leaves the previous list and view
   * untouched.
   */
  public void onHTTPresponse(SyndicationResponse response, int requestId) {
    try {
      m_reviews = new BusinessReviews(response.getResponseText());
    
      if (m_reviews.getReviewCount() < m_reviewCount) {
        m_reviewCount = m_reviews.getReviewCount();
      }
    
      // The view updates are posted with runOnUiThread, since the syndication callback is not
      // assumed to run on the UI thread.
      runOnUiThread(new Runnable() {
          public void run() {
            View moreButton = findViewById(R.id.review_list_more_button);
            // With 10 shown and a new total of 26, the more button becomes visible again; with 10
            // shown of 10, it stays hidden.
            moreButton.setVisibility(m_reviewCount < m_reviews.getReviewCount() ? View.VISIBLE : View.GONE);
            m_moreText.setText("Showing " + m_reviewCount + " of " + m_reviews.getReviewCount() + " reviews");
            m_adapter.notifyDataSetChanged();
          }
      });
    } catch (Exception e) {
      
    }
  }
  
  /**
   * Reads the outer m_reviews and m_reviewCount directly instead of keeping its own copy. Every
   * change to either must be followed by notifyDataSetChanged to redraw.
   */
  private class ReviewListAdapter extends BaseAdapter {
    Context m_context = null;
    
    public ReviewListAdapter(Context context) {
      m_context = context;
    }

    public int getCount() {
      return (m_reviewCount);
    }
    
    public Object getItem(int position) {
      // Positions past the visible range, such as the footer row, return null and id -1.
      return ((position < m_reviewCount) ? m_reviews.getReviewAt(position) : null);
    }
    
    public long getItemId(int position) {
      return ((position < m_reviewCount) ? position : -1);
    }
    
    @SuppressWarnings({ "deprecation", "deprecation" })
    public View getView(int position, View convertView, ViewGroup parent) {
      ReviewDetails review = m_reviews.getReviewAt(position);
      View v = convertView;
      // Recycled rows are reused as they are. A new row is inflated only when there is none to
      // reuse, so every field below must be set on each call.
      if (v == null) {
        v = ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.review_list_item, null);
      }
      ImageView rating = (ImageView) v.findViewById(R.id.list_item_review_rating_star);
      float ratingVal = review.getRating();
      
      // load appropriate rating star
      if (ratingVal <= 0.5f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star05));
      } else if (ratingVal <= 1.0f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star1));
      } else if (ratingVal <= 1.5f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star15));
      } else if (ratingVal <= 2.0f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star2));
      } else if (ratingVal <= 2.5f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star25));
      } else if (ratingVal <= 3.0f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star3));
      } else if (ratingVal <= 3.5f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star35));
      } else if (ratingVal <= 4.0f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star4));
      } else if (ratingVal <= 4.5f) {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star45));
      } else {
        rating.setImageDrawable(getResources().getDrawable(R.drawable.star5));
      }

      TextView providerView = (TextView) v.findViewById(R.id.list_item_review_provider);
      providerView.setText("Provided by " + review.getSource());
      TextView subjectView = (TextView) v.findViewById(R.id.list_item_review_subject);
      subjectView.setText(review.getSubject());
      TextView authorView = (TextView) v.findViewById(R.id.list_item_review_author);
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
      // Same rule as the details screen: "by " is prefixed only when the user name lacks it.
      if (review.getUserName().startsWith("by ")) {
        authorView.setText(review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));
      } else {
        authorView.setText("by " + review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));
      }
      TextView bodyView = (TextView) v.findViewById(R.id.list_item_review_body);
      bodyView.setText(review.getBody());

      return (v);
    }    
  }
}
