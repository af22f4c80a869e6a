/*
 * Shows a single review from a JSON review list passed in the launching intent, and lets the user
 * step through the list one review at a time. onCreate binds the counter, the previous and next
 * buttons and the header icon. It then reads the business name, the starting index and the reviews
 * JSON from the extras and renders once through __updateView. Previous and next clicks move
 * m_position by one and render again. updateReviewDetailsBar disables whichever button would leave
 * the list. The header icon opens EPLActivity as a child activity through YPM.manager.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.BusinessReviews;
import com.pelnonix.android.ypmobile.common.ReviewDetails;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.json.JSONException;

public class ReviewDetailsActivity extends Activity implements View.OnClickListener {
  protected String              m_businessId   = null;
  protected String              m_businessName = null;
  /**
   * Zero-based index into m_reviews; it stays -1 only until onCreate reads the "position" extra.
   */
  protected int                 m_position     = -1;
  protected BusinessReviews     m_reviews      = null;

  private TextView              m_pReviewCounter;
  private ImageButton           m_pReviewPrev;
  private ImageButton           m_pReviewNext;
  private View                  m_pHeaderIcon;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.review_details);
    m_pReviewCounter = (TextView) findViewById(R.id.review_details_counter);
    m_pReviewPrev = (ImageButton) findViewById(R.id.review_details_prev);
    m_pReviewNext = (ImageButton) findViewById(R.id.review_details_next);
    m_pHeaderIcon = findViewById(R.id.reviewDetailsHeaderIcon);
    m_pReviewPrev.setOnClickListener(this);
    m_pReviewNext.setOnClickListener(this);
    m_pHeaderIcon.setOnClickListener(this);
        
    m_businessId = getIntent().getStringExtra("businessId");
    m_businessName = getIntent().getStringExtra("businessName");
    // When no "position" extra is present, the screen opens on the first review.
    m_position = getIntent().getIntExtra("position", 0);
    String reviewResults = getIntent().getStringExtra("reviews");
    try {
      m_reviews = new BusinessReviews(reviewResults);
    } catch (JSONException e) {
      m_reviews = new BusinessReviews();
    }
    
    __updateView();
  }
    
  @SuppressWarnings({ "deprecation", "deprecation" })
  private void __updateView() {
    ReviewDetails review = m_reviews.getReviewAt(m_position);

    updateReviewDetailsBar();

    TextView businessNameView = (TextView) findViewById(R.id.review_details_business_name);
    businessNameView.setText(m_businessName);

    ImageView rating = (ImageView) findViewById(R.id.review_details_ratings);
    BusinessItemViewFiller.fillRatingStar(rating, review.getRating());

    TextView providerView = (TextView) findViewById(R.id.review_details_provider);
    providerView.setText("Provided by " + review.getSource());

    TextView subjectView = (TextView) findViewById(R.id.review_details_subject);
    subjectView.setText(review.getSubject());

    TextView authorView = (TextView) findViewById(R.id.review_details_author);
    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
    // Some user names already begin with "by ", so the prefix is added only when it is missing;
    // "Sam" becomes "by Sam at <source> on MM/dd/yy".
    if (review.getUserName().startsWith("by ")) {
      authorView.setText(review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));
    } else {
      authorView.setText("by " + review.getUserName() + " at " + review.getSource() + " on " + formatter.format(review.getCreatedAt()));
    }
        
    TextView bodyView = (TextView)findViewById(R.id.review_details_body);
    bodyView.setText(review.getBody());

    // The page view is tracked on every render, so each previous or next step logs another view.
    Hashtable<String, String> map = new Hashtable<String, String>();
    
    map.put("pageName", "review_details");
    map.put("eVar17", "review_details");

    YPM.manager.getOmniLogger().track(map);
    
    return; 
  }

  private void updateReviewDetailsBar() {
    // Converts the zero-based position into the one-based number shown to the user; position 0 of
    // 5 reviews displays "1 of 5".
    int review_id = m_position + 1;
    
    m_pReviewCounter.setText(review_id + " of " + m_reviews.getReviewCount());
    
    // Previous is disabled on the first review and next on the last, which is what keeps onClick's
    // ++ and -- within 0..count-1. With 3 reviews at position 2, review_id is 3, so next is
    // disabled.
    m_pReviewPrev.setEnabled(review_id > 1);
    m_pReviewPrev.setBackgroundResource(review_id > 1 ? R.drawable.left_button : R.drawable.left_button_disabled);

    m_pReviewNext.setEnabled(review_id < m_reviews.getReviewCount());
    m_pReviewNext.setBackgroundResource(review_id < m_reviews.getReviewCount() ? R.drawable.right_button : R.drawable.right_button_disabled);
  }
    
  public void onClick(View v) {
    if (v == m_pReviewPrev) {
      --m_position;
      __updateView();
    } else if (v == m_pReviewNext) {
      ++m_position;
      __updateView();
    } else if (v == m_pHeaderIcon) {
      Intent intent = new Intent(YPM.manager, EPLActivity.class);
      YPM.manager.startChildActivity(getResources().getString(R.string.YPM_EPL), intent, true);
    }
  }
};
