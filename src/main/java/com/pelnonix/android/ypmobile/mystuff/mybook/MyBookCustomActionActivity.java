/*
 * Shows a slide-up action menu for one bookmarked business and reports the action the user picked
 * back to the caller. The menu is built from the business passed in the intent. Directions, call,
 * review, photo, organize and notes buttons are hidden when Play services or telephony are
 * unavailable, when the business is closed, not rateable or bars photo uploads, or when the
 * caller's flags are off. A tap on any wired button ends the screen with RESULT_OK, carrying the
 * clicked view's id and a review type. A touch that reaches the activity itself ends it without
 * setting a result.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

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

    private Business m_business;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller must supply a "business" extra, since the closed, rateable and photo checks
        // below read it without a null check.
        m_business = intent.getParcelableExtra("business");
        setContentView(R.layout.mybook_custom_action_menu);
        setActionItemsVisibilty();

        // If Google Play services are not available then hide
        // the directions option
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            findViewById(R.id.mybook_context_menu_getDirections).setVisibility(View.GONE);
        }

        findViewById(R.id.mybook_context_menu_shareBusiness).setOnClickListener(this);
        findViewById(R.id.mybook_context_menu_getDirections).setOnClickListener(this);
        findViewById(R.id.mybook_context_menu_getDetails).setOnClickListener(this);

        // if telephony service is disabled, don't show the call option
        if (!AppUtil.isTelephonyServiceEnabled(this)) {
            findViewById(R.id.mybook_context_menu_callBusiness).setVisibility(View.GONE);
        } else {
            findViewById(R.id.mybook_context_menu_callBusiness).setOnClickListener(this);
        }

        findViewById(R.id.mybook_context_menu_viewMore).setOnClickListener(this);

        // If the business is closed then don't show add review and upload photo
        if (m_business.closed == 0) {
            Button reviewButton = (Button) findViewById(R.id.mybook_context_menu_addReview);
            reviewButton.setOnClickListener(this);
            if (m_business.isReviewedByCurrentUser) {
                // If user has already reviewed this business then change the
                // text on the button
                reviewButton.setText(R.string.update_review);
                // The string id doubles as a tag, so onClick can tell an update from an add.
                reviewButton.setTag(R.string.update_review);
            } else {
                reviewButton.setText(R.string.add_review);
                reviewButton.setTag(R.string.add_review);
            }
            findViewById(R.id.mybook_context_menu_addPhoto).setOnClickListener(this);
        } else {
            findViewById(R.id.mybook_context_menu_addReview).setVisibility(View.GONE);
            findViewById(R.id.mybook_context_menu_addPhoto).setVisibility(View.GONE);
        }

        findViewById(R.id.mybook_context_menu_addNotes).setOnClickListener(this);
        // if organize button is true then show the organize option
        if (getIntent().getBooleanExtra("showOrganizeButton", false)) {
            findViewById(R.id.mybook_context_menu_organize).setOnClickListener(this);
        } else {
            findViewById(R.id.mybook_context_menu_organize).setVisibility(View.GONE);
        }

        // if show notes is true then show the add notes option
        if (getIntent().getBooleanExtra("showNotesButton", false)) {
            findViewById(R.id.mybook_context_menu_addNotes).setOnClickListener(this);
        } else {
            findViewById(R.id.mybook_context_menu_addNotes).setVisibility(View.GONE);
        }

        // Remove and cancel are always wired, and like every other button they return the clicked
        // id to the caller.
        findViewById(R.id.mybook_context_menu_remove).setOnClickListener(this);
        findViewById(R.id.mybook_context_menu_cancel).setOnClickListener(this);

        // if business is not rateable, then hide the add/update review button
        if (!m_business.rateable) {
            findViewById(R.id.mybook_context_menu_addReview).setVisibility(View.GONE);
        }

        // if business doesn't allow photo uploads then hide the add photo button
        if (!m_business.photosUploadAllowed) {
            findViewById(R.id.mybook_context_menu_addPhoto).setVisibility(View.GONE);
        }
        setupAnimation();
    }

    private void setActionItemsVisibilty() {
            findViewById(R.id.mybook_context_menu_actions_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.mybook_context_menu_manage_divider).setVisibility(View.VISIBLE);
    }


    private void setupAnimation() {
        // Moves the menu layout from one full height of itself below its place up to its laid-out
        // position, with no horizontal shift.
        Animation animate =
            new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        // The 300 ms slide starts when the view is first drawn.
        animate.setStartTime(Animation.START_ON_FIRST_FRAME);
        animate.setDuration(300);

        View contentLayout = findViewById(R.id.mybook_custom_menu_option_layout);
        contentLayout.startAnimation(animate);

    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("result", view.getId());

        // Only the review button carries a tag, so reviewType is 1 for update review, 0 for add
        // review and -1 for every other button.
        if (view.getTag() != null) {
            if (view.getTag().equals(R.string.update_review)) {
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
        // The activity's own onTouchEvent receives only touches that no child view handled, and
        // each of those dismisses the menu without a result.
        finish();
        return super.onTouchEvent(event);
    }

}
