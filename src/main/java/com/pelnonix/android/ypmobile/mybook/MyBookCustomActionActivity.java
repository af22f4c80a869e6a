/*
 * Shows a sliding action pane for the business passed as the "business" extra and hides actions
 * that do not apply. Navigate is hidden without Google Play services and SMS without telephony.
 * Review and photo are hidden for closed, unrateable or upload-restricted businesses, and organize
 * and notes are hidden unless the intent asks for them. Tapping an action returns RESULT_OK with
 * the tapped view's id under "result" and a "reviewType" code, then finishes. A touch that no view
 * consumes closes the activity with no result set.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.data.Business;

public class MyBookCustomActionActivity extends YPActivity implements View.OnClickListener {

    /**
     * Used only during onCreate to decide which review and photo actions appear and what the
     * review button says.
     */
    private Business m_business;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_business = (Business) getIntent().getParcelableExtra("business");

        setContentView(R.layout.mybook_custom_action_layout);

        setActionItemsVisibilty();

        // Any result other than SUCCESS hides Navigate. Its click listener is still attached
        // below, but a gone view receives no taps.
        int play = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (play != ConnectionResult.SUCCESS) {
            findViewById(R.id.viewNavigate).setVisibility(View.GONE);
        }

        findViewById(R.id.viewCall).setOnClickListener(this);
        findViewById(R.id.viewNavigate).setOnClickListener(this);
        findViewById(R.id.viewPromotions).setOnClickListener(this);

        if (!AppUtil.isTelephonyServiceEnabled(this)) {
            findViewById(R.id.viewSMS).setVisibility(View.GONE);
        } else {
            findViewById(R.id.viewSMS).setOnClickListener(this);
        }

        findViewById(R.id.viewEmail).setOnClickListener(this);

        // A nonzero closed value hides review and photo. For an open business, the review button
        // gets matching text and a tag.
        if(!(m_business.closed != 0)) {
            Button reviewTypeButton = (Button) findViewById(R.id.viewWriteReview);
            reviewTypeButton.setOnClickListener(this);

            if (m_business.isReviewedByCurrentUser) {
                reviewTypeButton.setText(R.string.bus_profile_update_review_label);
                // The tag holds the string resource id as an Integer, which onClick compares to
                // tell an update from a new review.
                reviewTypeButton.setTag(Integer.valueOf(R.string.bus_profile_update_review_label));
            } else {
                reviewTypeButton.setText(R.string.bus_profile_write_review_label);
                reviewTypeButton.setTag(Integer.valueOf(R.string.bus_profile_write_review_label));
            }
            findViewById(R.id.viewUploadPhoto).setOnClickListener(this);

        } else {
            findViewById(R.id.viewWriteReview).setVisibility(View.GONE);
            findViewById(R.id.viewUploadPhoto).setVisibility(View.GONE);
        }


        findViewById(R.id.viewNotes).setOnClickListener(this);

        if (getIntent().getBooleanExtra("showOrganizeButton", false)) {
            findViewById(R.id.viewOrganise).setOnClickListener(this);
        } else {
            findViewById(R.id.viewOrganise).setVisibility(View.GONE);
        }

        if (getIntent().getBooleanExtra("showNotesButton", false)) {
            findViewById(R.id.viewNotes).setOnClickListener(this);
        } else {
            findViewById(R.id.viewNotes).setVisibility(View.GONE);
        }

        findViewById(R.id.viewFavorite).setOnClickListener(this);
        findViewById(R.id.viewRemove).setOnClickListener(this);

        // These checks run after the closed check, so any one of the three conditions is enough to
        // hide the action.
        if (!m_business.rateable) {
            findViewById(R.id.viewWriteReview).setVisibility(View.GONE);
        }
        if (!m_business.photosUploadAllowed) {
            findViewById(R.id.viewUploadPhoto).setVisibility(View.GONE);
        }

        setupAnimation();
    }

    private void setActionItemsVisibilty() {
        View firstActionGroup = findViewById(R.id.mybook_context_menu_actions_divider);
        firstActionGroup.setVisibility(View.VISIBLE);
        View secondActionGroup = findViewById(R.id.mybook_context_menu_manage_divider);
        secondActionGroup.setVisibility(View.VISIBLE);
    }

    private void setupAnimation() {
        // Slides the pane up from one full height of itself below its place to its resting
        // position, over 300 ms.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation.setDuration(300);
        View paneView = findViewById(R.id.action_pane_scroll_view);
        paneView.startAnimation(animation);
    }

    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("result", v.getId());
        // Only the review button carries a tag here. Update gives 1, write gives 0, and untagged
        // views give -1, so tapping Call returns viewCall's id with reviewType -1.
        if(v.getTag() != null) {
            // Compares the Integer tag against the autoboxed resource id, so the values must match
            // and the types must both be Integer.
            if (v.getTag().equals(R.string.bus_profile_update_review_label)) {
                intent.putExtra("reviewType", 1);
            } else {
                intent.putExtra("reviewType", 0);
            }
        } else {
            intent.putExtra("reviewType", -1);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity finishes before super handles the event, and super's return value is passed
        // back unchanged.
        finish();
        return super.onTouchEvent(event);
    }
}
