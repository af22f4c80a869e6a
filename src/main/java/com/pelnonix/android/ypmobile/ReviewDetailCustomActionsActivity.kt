/*
 * Shows an action sheet of review actions that slides up into place and returns the id of the
 * tapped button to the caller. onCreate hides the social section, shows the review section, and
 * turns on the edit/delete, write-review and add-photo buttons according to boolean intent extras.
 * Any touch that reaches the activity itself closes the sheet without setting a result.
 */
package com.pelnonix.android.ypmobile

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button

class ReviewDetailCustomActionsActivity : YPActivity(), View.OnClickListener {
    private fun setupAnimation() {
        // Moves the panel on Y from one full height of itself below its place up to that place, so
        // it slides up over 300 ms; a startTime of -1 starts it on the first drawn frame.
        val animation: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
            0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
            0f)

        animation.startTime=-1
        animation.duration=300
        findViewById<View>(R.id.custom_actions)
            .startAnimation(animation)
    }

    override fun onClick(view: View) {
        val data = Intent()
        // The caller tells the actions apart by comparing this id with the button ids.
        data.putExtra("result", view.id)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_action_sheet)
        findViewById<View>(R.id.social_custom_actions).visibility=View.GONE
        findViewById<View>(R.id.review_detail_custom_actions).visibility=View.VISIBLE
        val isPrivateReview = intent.getBooleanExtra("isPrivateReview", false)
        val isAddPhoto = intent.getBooleanExtra("isAddPhoto", false)
        val isWriteReview = intent.getBooleanExtra("isWriteReview", false)
        val mEditReview = findViewById<Button>(R.id.review_detail_custom_actions_edit_review)
        val mDeleteReview =
            findViewById<Button>(R.id.review_detail_custom_actions_delete_review)
        val mWriteReview =
            findViewById<Button>(R.id.custom_actions_button_write_a_review)
        val mAddPhoto = findViewById<Button>(R.id.custom_actions_button_add_photo)
        // Edit and delete are shown and listened to only for a private review; otherwise they are
        // hidden.
        if (isPrivateReview) {
            mEditReview.visibility=View.VISIBLE
            mEditReview.setOnClickListener(this)
            mDeleteReview.visibility=View.VISIBLE
            mDeleteReview.setOnClickListener(this)
        } else {
            mEditReview.visibility=View.GONE
            mDeleteReview.visibility=View.GONE
        }
        // Write-review and add-photo are made visible only when their flag is true; when it is
        // false, their visibility is left as the layout sets it.
        if (isWriteReview) {
            mWriteReview.visibility=View.VISIBLE
            mWriteReview.setOnClickListener(this)
        }
        if (isAddPhoto) {
            mAddPhoto.visibility=View.VISIBLE
            mAddPhoto.setOnClickListener(this)
        }
        setupAnimation()
    }

    override fun onTouchEvent(event: MotionEvent) : Boolean{
        // Touches not consumed by a view dismiss the sheet, and since no result is set, the caller
        // receives RESULT_CANCELED.
        finish()
        return super.onTouchEvent(event)
    }
}
