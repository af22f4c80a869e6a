/*
 * Shows a quick-action overlay that fades in a container and slides two option buttons outward as
 * soon as it is created. It also offers add-photo and add-review entries that launch a UGC search
 * flow. Back press or a tap on the container schedules a collapse: the buttons shrink back, the
 * container fades out, and the activity finishes when that fade ends. A pause flag set in onPause
 * makes any button or expand animation that ends afterwards call finishAfterTransition, so the
 * overlay closes once it leaves the foreground. Both entry methods write the stored bottom
 * navigation id back into the app session before finishing.
 */
package com.pelnonix.android.ypmobile

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.intent.UGCSearchIntent
import com.pelnonix.android.ypmobile.log.Log

class UGCActivity : YPContainerActivity(), View.OnClickListener {

    /**
     * Set in onPause and never reset, so every animation end after the first pause takes the
     * finishing path.
     */
    private var mActivityOnPause = false
    private lateinit var mHomeFabContainer: LinearLayout
    private lateinit var mPhotoButton: LinearLayout
    private lateinit var mReviewButton: LinearLayout
    /**
     * Comes from the "previousBottomNavId" extra, defaulting to 0 when absent, and is restored as
     * the session's current bottom nav id when either option opens.
     */
    private var mPreviousBottomNavId = 0

    private fun expandUGCOptions() {
        mHomeFabContainer.animate().alpha(1f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (mActivityOnPause)
                    finishAfterTransition()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
        // The photo button ends 16 dp right and 16 dp up, the review button 16 dp left and 16 dp
        // up, both at full scale; hideItems is false, so they stay visible.
        slideAnimation(mPhotoButton, ViewUtil.convertDp(16, this).toFloat(), ViewUtil.convertDp(-16, this).toFloat(), 1f, 1f, false).start()
        slideAnimation(mReviewButton, ViewUtil.convertDp(-16, this).toFloat(), ViewUtil.convertDp(-16, this).toFloat(), 1f, 1f, false).start()
    }

    private fun rotateAndCollapse() {
        // Defers the collapse by 10 ms on the calling thread's looper; each repeated back press or
        // tap posts another collapse.
        Handler().postDelayed({
            closeUGCOptions()
        }, 10)
    }

    /**
     * Builds but does not start a set that animates translation and scale together from the view's
     * current values to the given end values. The listener acts on both buttons whatever view is
     * passed: start shows both, and end hides both only when hideItems is true.
     */
    private fun slideAnimation(view: View?, xTranslation: Float, yTranslation: Float, xScale: Float, yScale: Float, hideItems: Boolean): AnimatorSet {
        val translationX = ObjectAnimator.ofFloat(view, "translationX", xTranslation)
        val translationY = ObjectAnimator.ofFloat(view, "translationY", yTranslation)
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", xScale)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", yScale)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(translationX, translationY, scaleX, scaleY)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mReviewButton.visibility = View.VISIBLE
                mPhotoButton.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                if (mActivityOnPause)
                    finishAfterTransition()
                if (hideItems) {
                    mReviewButton.visibility = View.INVISIBLE
                    mPhotoButton.visibility = View.INVISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })

        return animatorSet
    }

    fun closeUGCOptions() {
        // Translation 0 returns each button to its layout position, and scale 0 shrinks it to
        // nothing; hideItems makes both invisible afterwards.
        slideAnimation(mPhotoButton, 0f, 0f, 0f, 0f, true).start()
        slideAnimation(mReviewButton, 0f, 0f, 0f, 0f, true).start()
        // A view property animator keeps one listener, so this replaces the one set when
        // expanding; the fade's end hides the container and finishes whether or not the activity
        // paused.
        mHomeFabContainer.animate().alpha(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                mHomeFabContainer.visibility = View.GONE
                finish()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    override fun onBackPressed() {
        rotateAndCollapse()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.home_fab_container -> rotateAndCollapse()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPreviousBottomNavId = intent.getIntExtra("previousBottomNavId", 0)
        setContentView(R.layout.activity_ugc)
        mHomeFabContainer = findViewById(R.id.home_fab_container) as LinearLayout
        mReviewButton = findViewById(R.id.home_fab_add_review) as LinearLayout
        mPhotoButton = findViewById(R.id.home_fab_add_photo) as LinearLayout
        mHomeFabContainer.setOnClickListener(this)
        expandUGCOptions()
        Log.admsAndYpcstPageView(this, "quick_action_page", "1179", null)
    }

    override fun onPause() {
        super.onPause()
        mActivityOnPause = true
    }

    /**
     * Starts the add-photo variant of the search flow and then finishes directly, skipping the
     * collapse animation.
     */
    fun openAddPhoto(v: View) {
        val search = UGCSearchIntent(this)
        search.isUgcFlowAddPhoto(true)
        startActivity(search)
        Data.appSession().currentBottomNavId = mPreviousBottomNavId
        Log.admsAndYpcstViewClick(this, v.id)
        finish()
    }

    fun openAddReview(v: View) {
        val search = UGCSearchIntent(this)
        search.isUGCFlow(true)
        startActivity(search)
        Data.appSession().currentBottomNavId = mPreviousBottomNavId
        Log.admsAndYpcstViewClick(this, v.id)
        finish()
    }

}
