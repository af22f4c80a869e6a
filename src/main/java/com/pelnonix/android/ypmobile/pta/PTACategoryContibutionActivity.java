/*
 * Shows a web page from the parent web view screen with its zoom controls turned off, and logs one
 * ADMS page view with the promo id from the intent when the screen is created. While the activity
 * lives, a local broadcast receiver listens for the review-written action. When one arrives, it
 * formats the points-earned text, colors the points, and passes the result to
 * setPTAReviewSubmittedText.
 */
package com.pelnonix.android.ypmobile.pta;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.log.Log;

public class PTACategoryContibutionActivity extends WebViewActivity {

  private final Context mContext = this;

  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    m_webView.getSettings().setBuiltInZoomControls(false);
    logPageView();

    // Registered here and unregistered in onDestroy, so broadcasts are only handled while this
    // activity exists; the action string must match the one checked in onReceive.
    LocalBroadcastManager.getInstance(this).registerReceiver(reviewSubmittedReceiver,
        new IntentFilter("com.pelnonix.android.REVIEW_WRITTEN"));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(reviewSubmittedReceiver);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private void logPageView() {
    // The promo id falls back to 0 when the intent has no promoId extra, so eVar69 is then sent as
    // "0".
    int promoId = getIntent().getIntExtra("promoId", 0);
    Bundle pageView = new Bundle();
    pageView.putString("pageName", "pta_select_business");
    pageView.putString("eVar69", "" + promoId);
    pageView.putString("eVar45", "Android");

    Log.admsPageView(this, pageView);
  }

  private final BroadcastReceiver reviewSubmittedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.pelnonix.android.REVIEW_WRITTEN")) {
        String pointsEarned = intent.getStringExtra("POINTS_EARNED");
        String reviewString = String.format(mContext.getResources().getString(R.string.reviewed_contributed_points), pointsEarned);
        SpannableStringBuilder sb = new SpannableStringBuilder(reviewString);

        // Only non-empty points text is colored; for example, if the formatted text were "You
        // earned 25 points", the span would cover indices 11 to 13.
        if (pointsEarned != null && !pointsEarned.equals("")) {
          ForegroundColorSpan fcs = new ForegroundColorSpan(mContext.getResources().getColor(R.color.ypcolor_yellowbg));
          // indexOf finds the first place the points text occurs in the formatted string, and
          // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span uncolored.
          sb.setSpan(fcs, reviewString.indexOf(pointsEarned),
              reviewString.indexOf(pointsEarned) + pointsEarned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setPTAReviewSubmittedText(sb);
      }
    }
  };
}
