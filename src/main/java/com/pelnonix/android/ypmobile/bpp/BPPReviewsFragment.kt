/*
 * Drives the reviews section of a business page: it shows YP and TripAdvisor reviews and lets the
 * user rate, tag, write and attach photos to a review, then submit or edit it. A LoaderManager
 * loader runs BusinessReviewsLoader, which refreshes the reviews held by the shared BPPViewModel
 * in the background, and onLoadFinished rebuilds the views through setupReviews. Form actions run
 * as numbered tasks that runTask dispatches: error display, sign-in, submit, edit and details
 * refresh, with photos uploaded before the review request. A submit refused with 422 refetches the
 * business and becomes an edit of the user's current review. Companion flags carry download
 * requests from contentChanged into the loader.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.adapters.WriteReviewGalleryRecyclerViewAdapter
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.TripAdvisor
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.databinding.FragmentReviewsKeywordTest1Binding
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.fragments.YPFragment
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent
import com.pelnonix.android.ypmobile.intent.BusinessReviewsIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.EditReviewTask
import com.pelnonix.android.ypmobile.task.MultiplePhotoUploadTask
import com.pelnonix.android.ypmobile.task.MultiplePhotosLinkToBusinessTask
import com.pelnonix.android.ypmobile.task.SubmitReviewTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView
import com.pelnonix.android.ypmobile.view.RatingAttributeItemEditView
import com.pelnonix.android.ypmobile.view.RestaurantReviewItemView
import com.pelnonix.android.ypmobile.view.SlidingTabLayout
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own listener for clicks, rating bars, the review text and focus, so every form event
 * arrives in one of the overrides below. It also receives the loader's results for an array of
 * Review. Form state such as mRatingCount, selectedRattingKeywordArray and mSelectedImages lives
 * in fields; the business is always read from mBppViewModel, which onAttach picks by the host
 * activity's tab id.
 */
class BPPReviewsFragment : YPFragment(),
    LoaderManager.LoaderCallbacks<Array<Review>>, View.OnClickListener,
    RatingBar.OnRatingBarChangeListener, RatingAttributeItemEditView.CustomRatingBarChangeListener, TextWatcher,
    View.OnFocusChangeListener {

    private lateinit var bindingReviews: FragmentReviewsKeywordTest1Binding
    private var mBppViewModel: BPPViewModel? = null
    private var mCallback: OnReviewFragmentListener? = null
    /**
     * Set in onViewCreated when the view is rebuilt from saved state, and consumed once by
     * onResume, which then refreshes the YP tab's rating and count.
     */
    private var mConfigurationChange = false
    /**
     * Tab views in the order setCustomTabData receives them, so index 0 is the YP tab; stays null
     * until setupReviews first builds the TripAdvisor tabs.
     */
    private var mCustomTabViewArray: ArrayList<View>? = null
    /**
     * One-shot flag: disableAnchorToReviewOnce sets it, onLoadFinished passes it to
     * onReviewsUpdated and then clears it, so it affects a single load only.
     */
    private var mDisableAnchorToReview = false
    /**
     * True only until the end of the next setupReviews call; it decides whether the tab layout and
     * pager are built or only refreshed.
     */
    private var mFirstTime = false
    /**
     * Set by updateReviewBoxBackground; while true, updateCharacterCount shows a count of 25 or
     * less in the error colour instead of the hint colour.
     */
    private var mIsCountErrorShown = false
    private var mLoader: BusinessReviewsLoader? = null
    /**
     * Whole-star rating last chosen by the user, floored in onRatingChanged; it also decides the
     * keyword set and the rating type.
     */
    private var mRatingCount = 0f
    /**
     * Review id taken from a successful submit response; passed to the add-photo screen when
     * photos were attached.
     */
    private var mReviewId: String? = null
    private var mReviewsAdapter: ReviewsFragmentPagerAdapter? = null
    private var mYpReviewsFragment: YPReviewsFragment? = null
    private val mPagename = "MIP+_write_reviews"
    private var mSelectedImages = ArrayList<Image>()
    // The "images" entry and photo results of a submit refused with 422, for the edit that follows.
    private var mRefusedSubmitPhotos: Pair<Any?, ArrayList<Image>>? = null
    private val mDeletedImages = ArrayList<Image>()
    /**
     * Keyword capsules the user has selected; submit and edit append them to the body as hashtags,
     * and a non-empty list lifts the 25 character minimum in isFormError.
     */
    private val selectedRattingKeywordArray: MutableList<String> = ArrayList()
    /**
     * Rating group the current keywords were built for; onRatingChanged compares the new group
     * against it before showReviewKeywords overwrites it.
     */
    private var ratingType = RatingType.ThreeStar

    companion object {
        /**
         * These companion fields are written by newInstance and contentChanged and read by
         * BusinessReviewsLoader, which is a nested class with no reference to the fragment; being
         * in the companion, they are shared by every instance.
         */
        private var mDownloadReviews = false
        private var mReviewAction: String? = null
        private var mReviewDataChanged = false

        /**
         * Stores its arguments in the companion fields, not in the fragment's arguments bundle, so
         * the last call wins for all instances.
         */
        fun newInstance(downloadReviews: Boolean, reviewAction: String?): BPPReviewsFragment {
            val fragment = BPPReviewsFragment()
            mDownloadReviews = downloadReviews
            mReviewAction = reviewAction
            return fragment
        }
    }

    /**
     * OneStar stands for a floored rating of 1 or 2; ThreeStar for 0 and 3 to 5. Crossing between
     * them clears the selected keywords.
     */
    private enum class RatingType {
        OneStar, ThreeStar
    }
    /**
     * Resets the draft after a submit or edit. Setting the rating to 0 fires onRatingChanged,
     * which makes the write container visible and marks the draft as updated, so hiding the
     * container and reporting false must come after that line, as they do here.
     */
    private fun clearReviewData() {
        if (isAdded) {
            requireActivity().runOnUiThread {
                selectedRattingKeywordArray.clear()
                mSelectedImages.clear()
                bindingReviews.photosListUploaded.adapter?.notifyDataSetChanged()
                bindingReviews.writeReviewBody.setText("")
                bindingReviews.reviewOverallRating.rating = 0f
                bindingReviews.writeReviewContainer.visibility = View.GONE
                setReviewDraftUpdated(false)
            }
        }
    }

    /**
     * Refetches the business with its detail task and stores it in the view model. With addReview
     * true it then edits the business's currentReview through task 15, which is how a submit
     * refused with 422 becomes an edit. Does nothing when the business has no impression.
     */
    private fun downloadDetails(addReview: Boolean) {
        if (mBppViewModel?.business!!.impression != null) {
            val task =
                BusinessDetailsTask(requireContext(), mBppViewModel?.business!!.impression.listingId!!)
            val appSession = Data.appSession()
            val user = appSession.user
            if (user != null) {
                if (user.isSignedInToYP) {
                    task.setAccessToken(user.accessToken)
                }
            }
            try {
                mBppViewModel?.business = task.execute()
                // The refetched business may lack an impression id, so one is generated for the
                // app before later calls read it.
                if (mBppViewModel?.business!!.impression.impressionId == null) {
                    mBppViewModel?.business!!.impression.impressionId = AppUtil.generateUniqueAppId(
                        requireContext()
                    )
                }
                execUI(8)
                // Task 15 maps to runTaskEditReview(true, reviewId); true makes the edit log the
                // after-login event instead of the rating-submitted event.
                if (addReview) {
                    val currentReview = mBppViewModel?.business!!.currentReview
                    val reviewId = currentReview.id
                    execBG(15, true, reviewId)
                }
            } catch (uhe: UnknownHostException) {
                //no internet access
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The name is a format pattern with one %d; e.g. "pkg:id/rating_star%d" with index 3 becomes
     * "pkg:id/rating_star3". Passing null type and package makes getIdentifier parse that fully
     * qualified name; it returns 0 when nothing matches.
     */
    private fun getResId(resName: String, index: Int): Int {
        return requireContext().resources.getIdentifier(
            String.format(resName, index),
            null,
            null
        )
    }

    /**
     * With true returns only LocalImage entries, with false only the others, both in their
     * original order. E.g. [local A, remote B, local C] gives [A, C] for true and [B] for false.
     */
    private fun getSelectedLocalImages(selectedGivenType: Boolean): ArrayList<Image> {
        val localImages =ArrayList<Image>()

        for (i in mSelectedImages.indices) {
            val isLocalType = mSelectedImages[i] is LocalImage
            if (selectedGivenType) {
                if (isLocalType) {

                    localImages.add(mSelectedImages[i] as LocalImage)
                }
            } else {
                if (!isLocalType) {

                    localImages.add(mSelectedImages[i])
                }
            }
        }
        return localImages
    }

    private fun getViewPagerPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            /**
             * Shrinks the pager to the newly selected page when YP has no ratings or when the YP
             * rating count differs from the TripAdvisor review count; e.g. 4 and 4 leave the
             * height alone. Then logs the tab and moves the border line of the View-all button.
             */
            override fun onPageSelected(position: Int) {
                val business = mBppViewModel!!.business!!
                val count: Int = if (business.tripAdvisor == null) {
                    0
                } else {
                    business.tripAdvisor.reviewCount
                }
                val ratingCount = business.ratingCount
                if (ratingCount == 0) {
                    bindingReviews.reviewsViewpager.shrinkPageToContent(position)
                } else if (ratingCount != count) {
                    bindingReviews.reviewsViewpager.shrinkPageToContent(position)
                }
                val secondaryActionItem: BPPSecondaryActionItem =
                    bindingReviews.businessMipBtnReviewViewall
                // Only two pages exist, so positions other than 0 and 1 log nothing.
                when (position) {
                    0 -> {
                        BPPLogging.logClick(
                            requireContext(),
                            R.id.review_tab_yp,
                            business
                        )
                        if (secondaryActionItem.visibility == View.VISIBLE) {
                            secondaryActionItem.hideTopBoarderLine()
                        }
                    }
                    1 -> {
                        BPPLogging.logClick(
                            requireContext(),
                            R.id.review_tab_tripadvisor,
                            business
                        )
                        if (secondaryActionItem.visibility == View.VISIBLE) {
                            secondaryActionItem.showTopBoarderLine()
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }

    /**
     * hideSoftInputFromWindow needs a window token, so nothing is done when no view in the
     * activity has focus.
     */
    private fun hideKeyboard() {
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (requireActivity().currentFocus != null) {

            imm.hideSoftInputFromWindow(
                requireActivity().currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }


    /**
     * Returns true when the form cannot be submitted. Without keywords it needs a rating and 25 to
     * 4000 trimmed characters; with at least one keyword any length up to 4000 passes, including
     * none. E.g. rating 4 and 10 characters is an error with no keyword and valid with one.
     */
    private fun isFormError(): Boolean {
        val rating =
            bindingReviews.reviewOverallRating.rating
        val reviewText = bindingReviews.writeReviewBody.editableText.toString()
        // Trims every character at or below a space from both ends, like String.trim. For "  ab  "
        // st stops at 2 and en at 3, so the text is "ab" with length 2; an all-blank text ends
        // with st past en and gives an empty string.
        var st = 0
        var en = reviewText.length - 1
        var moveStart = true
        run {
            while (st <= en) {
                val charAtPosition = if (moveStart) st else en
                val cont = reviewText[charAtPosition].code <= ' '.code
                if (moveStart) {
                    if (!cont) moveStart = false else st++
                } else {
                    if (!cont) break else en--
                }
            }
        }
        val filteredText = reviewText.subSequence(st, en + 1).toString()
        val length = filteredText.length
        val bl = if (selectedRattingKeywordArray.size > 0) {
            rating != 0f && length <= 4000
        } else {
            rating != 0f && length <= 4000 && length >= 25
        }
        return !bl
    }

    /**
     * Task 4: params[0] must be an Intent and params[1], when present, an Int request code.
     */
    private fun launchActivity(vararg params: Any?) {
        val intent = params[0] as Intent

        // A missing or negative request code starts the activity without expecting a result.
        val requestCode = if (params.size > 1) params[1] as Int else -1

        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }
    }

    /**
     * Sends the add-photo click with the page name and the business category code; the fixed
     * property values are passed as they stand.
     */
    private fun logAddAPhotoClicked() {

        val categoryCode = LogUtil.getCategoryCode(mBppViewModel?.business!!)

        val adb = Bundle()
        adb.putString("prop6", "1783")
        adb.putString("eVar6", "1783")
        adb.putString("prop8", mPagename)
        adb.putString("eVar8", mPagename)
        adb.putString("prop65", categoryCode)

        Log.admsClick(requireContext(), adb)
    }

    /**
     * Starts from the business's click events and appends one more event; user_id is added only
     * when the signed-in user has a non-empty id.
     */
    private fun logEventAfterLogin() {

        val sb = StringBuilder(LogUtil.getClickEvents(mBppViewModel?.business!!))

        val adb = Bundle()
        val user = Data.appSession().user
        if (user != null) {
            if (!TextUtils.isEmpty(user.profile.userId)) {
                adb.putString("user_id", user.profile.userId)
            }
        }

        sb.append(",").append("event10")
        adb.putString("events", sb.toString())
        Log.admsClick(requireContext(), adb)
    }

    /**
     * @param signInAndSubmit is true when the user still has to sign in before submitting
     */
    private fun logRatingSubmitted(signInAndSubmit: Boolean) {

        // With signInAndSubmit true only the page properties are sent, with no events and no ypcst
        // click; these are sent once the review itself is submitted.
        val sb = StringBuilder(LogUtil.getClickEvents(mBppViewModel?.business!!))

        val categoryCode = LogUtil.getCategoryCode(mBppViewModel?.business!!)

        val adb = Bundle()
        adb.putString("prop6", "135")
        adb.putString("eVar6", "135")
        adb.putString("prop8", mPagename)
        adb.putString("eVar8", mPagename)
        adb.putString("prop65", categoryCode)

        // The events appended depend on whether the add-photos layout is visible when the submit
        // succeeds.
        if (!signInAndSubmit) {

            if (bindingReviews.addPhotosLayout.visibility == View.VISIBLE) {
                sb.append(",").append("event10")
            } else {
                sb.append(",").append("event36")
                sb.append(",").append("event10")
            }

            adb.putString("events", sb.toString())
        }
        Log.admsClick(requireContext(), adb)

        if (!signInAndSubmit) {

            val ypcstBundle = Bundle()

            ypcstBundle.putString("linkType", "135")
            ypcstBundle.putParcelable("business", mBppViewModel?.business!!)

            Log.ypcstClick(requireContext(), ypcstBundle)
        }


    }

    private fun logReviewKeywordCapsule() {

        val adb = Bundle()
        adb.putString("prop6", "2255")
        adb.putString("eVar6", "2255")
        adb.putString("prop8", mPagename)
        adb.putString("eVar8", mPagename)
        Log.admsClick(requireContext(), adb)
    }

    private fun logWriteReviewImpression() {

        val b = Bundle()
        b.putParcelable("business", mBppViewModel?.business!!)

        Log.ypcstImpression(requireContext(), b)
    }

    /**
     * Hides the keyboard, then takes one of three paths: task 12 shows the form errors, task 1
     * signs the user in and then submits, and task 2 with false submits at once for a signed-in
     * user.
     */
    private fun onClickSubmitButton() {

        val fa: FragmentActivity = requireActivity()

        AppUtil.hideVirtualKeyboard(fa, bindingReviews.writeReviewBody)

        val user = Data.appSession().user

        // Validation comes first, so a signed-out user with an invalid form sees the errors and is
        // not sent to sign-in.
        if (isFormError()) {
            execUI(12)
        } else if (user == null || !user.isSignedInToYP) {

            logRatingSubmitted(true)
            execBG(1)

        } else {
            execBG(2, false)
        }
    }

    /**
     * Maps the tapped star to a rating from 1 to 5, lights that many stars, then opens the edit or
     * the write flow depending on whether the current user has reviewed this business. An unknown
     * view id leaves the rating at 0 and lights no star.
     */
    private fun onClickWriteReview(ratingViewId: Int) {
        val business = mBppViewModel!!.business

        var rating = 0

        when (ratingViewId) {
            R.id.rating_star1 -> rating = 1
            R.id.rating_star2 -> rating = 2
            R.id.rating_star3 -> rating = 3
            R.id.rating_star4 -> rating = 4
            R.id.rating_star5 -> rating = 5
        }


        toggleRatingStar(rating, true)

        if (business!!.isReviewedByCurrentUser) {
            BPPUtil.onClickEditReview(requireContext())
        } else {
            BPPUtil.onClickWriteReview(requireContext(), rating)
        }


    }

    private fun runTaskActivityFinish() {
        requireActivity().finish()
    }

    /**
     * Sends an edit of an existing review. Unlike submit, the fields are nested under rating[...]
     * and the user id travels in the params. Photos come from a refused submit when there is one,
     * otherwise they are uploaded here. Does nothing when no user is in the session.
     */
    private fun runTaskEditReview(hasLoggedIn: Boolean, reviewId: String) {
        val params = HashMap<String, Any>()
        // The float rating is truncated; e.g. 4.0 gives "4".
        var rate = bindingReviews.reviewOverallRating.rating.toInt().toString() + ""

        params["rating[value]"] = rate
        var ratingBody = bindingReviews.writeReviewBody.text.toString()
        // Selected keywords follow the typed text on a new line, each prefixed with " #"; e.g.
        // "Nice place" with Tasty and Quick becomes "Nice place\n #Tasty #Quick". The text itself
        // is not trimmed here.
        val sb = StringBuilder(ratingBody)
        if (selectedRattingKeywordArray != null) {
            if (selectedRattingKeywordArray.size > 0) {
                sb.append("\n")
                for (item in selectedRattingKeywordArray) {
                    sb.append(" #").append(item)
                }
                ratingBody = sb.toString()
            }
        }
        params["rating[body]"] = ratingBody
        var user: User? = null
        if (Data.appSession().user != null) {
            user = Data.appSession().user
        }
        if (user != null) {
            showLoadingDialog()

            params["user_id"] = user!!.profile.userId.toString() + ""
            params["oauth_token"] = user!!.accessToken.token!!

            // After a refused submit its already uploaded photos are sent, not uploaded again.
            val refusedSubmitPhotos = mRefusedSubmitPhotos
            // Cleared before use, so the photos of one refused submit are reused by one edit only,
            // whether it succeeds or fails.
            mRefusedSubmitPhotos = null
            refusedSubmitPhotos?.first?.let { params["rating[images]"] = it }
            // Reuses the uploaded photos of the refused submit, or uploads the currently selected
            // images and writes their ids and captions under rating[images].
            val bussinessIdImagesMapToLinkAPhoto =
                refusedSubmitPhotos?.second ?: uploadReviewPhotos("rating[images]", params)
            val task =
                EditReviewTask(requireContext(), reviewId)
            task.setPostParams(params)
            try {

                hideKeyboard()
                task.execute()

                if (hasLoggedIn) {
                    logEventAfterLogin()
                } else {
                    logRatingSubmitted(false)
                }

                hideLoadingDialog()
                // -1 is the value of Activity.RESULT_OK, so the host activity reports success to
                // its caller.
                requireActivity().setResult(-1)

                // When photos went with the review the add-photo screen opens with the review id
                // and the number of selected images; the edit broadcast is still sent after it.
                if (bussinessIdImagesMapToLinkAPhoto != null && bussinessIdImagesMapToLinkAPhoto.size > 0) {
                    var photoUploaded = 0

                    photoUploaded = mSelectedImages.size

                    startPhotoErrorScreen(
                            reviewId,
                            photoUploaded,
                            bussinessIdImagesMapToLinkAPhoto,
                            1,
                            true
                    )
                }

                sendBroadcast(false)
                clearReviewData()
            } catch (e: HttpTaskResponseException) {
                hideLoadingDialog()
                // A 422 on edit is broadcast as a written review and no message is shown; the
                // draft is not cleared.
                if (e.statusCode == 422) {
                    sendBroadcast(true)
                    e.printStackTrace()
                    return
                }
                showMessageDialog("We couldn't complete your request. Please try again.")
                e.printStackTrace()
                return
            } catch (e: Exception) {
                hideLoadingDialog()

                // Other failures show a message only when the network is off; otherwise they are
                // only printed.
                if (!AppUtil.isNetworkEnabled(requireContext())) {
                    showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
                }
                e.printStackTrace()
                return
            }


            // Reached only on success, since every catch returns; the photo flag is read from
            // params.
            val fabricHelper = FirebaseAnalyticsHelper.getInstance(requireContext())
            fabricHelper?.eventSubmitReview(
                    mBppViewModel?.business!!,
                    bindingReviews.reviewOverallRating.rating.toDouble(),
                    params.containsKey("images")
            )
        }
    }

    /**
     * Creates a new review from the listing identifiers of the impression, the rating, the body
     * with keywords and the user's token, after uploading the selected photos under "images". Does
     * nothing when no user is in the session. Task 2 runs it with isAfterLogInSubmit choosing
     * which event is logged.
     */
    private fun runTaskSubmitReview(isAfterLogInSubmit: Boolean) {
        val params = HashMap<String, Any>()
        params["listing_id"] = mBppViewModel?.business!!.impression.listingId!!
        params["ypid"] = mBppViewModel?.business!!.impression.ypId!!
        params["source"] = "YPMOBILE"
        params["request_id"] = mBppViewModel?.business!!.impression.requestId!!
        // Truncated like the edit rating; e.g. 3.0 gives "3".
        params["value"] = bindingReviews.reviewOverallRating.rating.toInt().toString() + ""
        var ratingBody = bindingReviews.writeReviewBody.text.toString()
        val sb = StringBuilder(ratingBody)
        if (selectedRattingKeywordArray != null) {
            if (selectedRattingKeywordArray.size > 0) {
                sb.append("\n")
                for (item in selectedRattingKeywordArray) {
                    sb.append(" #").append(item)
                }
                ratingBody = sb.toString()
            }
        }
        params["body"] = ratingBody
        var user: User? = null
        if (Data.appSession().user != null) {
            user = Data.appSession().user
        }
        if (user != null) {
            showLoadingDialog()
            params["oauth_token"] = user!!.accessToken.token!!

            // The upload happens before the review request, so a refused or failed submit has
            // already uploaded its photos.
            val bussinessIdImagesMapToLinkAPhoto =
                uploadReviewPhotos("images", params)
            val task =
                SubmitReviewTask(requireContext())
            task.setUserId(user!!.profile.userId)
            task.setPostParams(params)

            try {
                hideKeyboard()
                val result = task.execute()
                // The response must hold ratings.rating_id; if either key is missing getJSONObject
                // or getString throws, and the generic catch below handles it.
                val ratingObjectinResult = result.getJSONObject("ratings")
                val ratingId = ratingObjectinResult.getString("rating_id")
                if (!TextUtils.isEmpty(ratingId)) {
                    mReviewId = ratingId
                }

                if (isAfterLogInSubmit) {
                    logEventAfterLogin()
                } else {
                    logRatingSubmitted(false)
                }

                hideLoadingDialog()
                requireActivity().setResult(-1)
                // With photos the add-photo screen opens for the new review id instead of sending
                // the written broadcast; without photos the broadcast is sent at once.
                if (bussinessIdImagesMapToLinkAPhoto != null && bussinessIdImagesMapToLinkAPhoto.size > 0) {

                    val photoUploaded = mSelectedImages.size

                    startPhotoErrorScreen(
                            mReviewId,
                            photoUploaded,
                            bussinessIdImagesMapToLinkAPhoto,
                            1,
                            true
                    )
                } else {
                    sendBroadcast(true)
                }
                clearReviewData()
            } catch (e: HttpTaskResponseException) {
                hideLoadingDialog()
                if (e.statusCode == 422) {
                    // A 422 on submit runs downloadDetails with addReview true. That refetches the
                    // business, then edits its currentReview through task 15 instead of creating a
                    // second review. The edit reuses the photos uploaded above.
                    mRefusedSubmitPhotos = Pair(params["images"], bussinessIdImagesMapToLinkAPhoto)
                    execBG(7, true)
                    e.printStackTrace()
                    return
                }
                showMessageDialog("We couldn't complete your request. Please try again.")
                e.printStackTrace()
                return
            } catch (e: Exception) {
                hideLoadingDialog()
                if (!AppUtil.isNetworkEnabled(requireContext())) {
                    showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
                }
                e.printStackTrace()
                return
            }


            // Reached only after a successful submit, since each catch above returns.
            val fabricHelper = FirebaseAnalyticsHelper.getInstance(requireContext())
            fabricHelper?.eventSubmitReview(
                    mBppViewModel?.business!!,
                    bindingReviews.reviewOverallRating.rating.toDouble(),
                    params.containsKey("images")
            )
        }
    }

    /**
     * Runs the sign-in flow, then submits the review.
     */
    private fun runTaskUserLogin() {
        // Task 1. The second argument to the sign-in task is passed as it stands. Any exception
        // stops the flow before the submit, and it is only printed.
        val task =
            JoinLandingActivityTask(activity, 2)
        try {
            task.execute()
            execBG(2, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Send broadcast whenever a review is added or edited or review Photo is added
     */
    private fun sendBroadcast(reviewAdded: Boolean) {
        // true announces a written review and false an edited one, both keyed by the business's
        // ypId.
        if (reviewAdded) {
            YPBroadcast.reviewWritten(
                    requireContext(),
                    null,
                    mBppViewModel?.business!!.impression.ypId
            )
        } else {
            YPBroadcast.reviewEdited(
                    requireContext(),
                    null,
                    mBppViewModel?.business!!.impression.ypId
            )
        }
    }

    /**
     * Uses the user's picture with initials when an avatar URL exists. Otherwise it picks a
     * background colour from the user id when it has more than one character, else from the
     * display name's ASCII value, else from "00"; e.g. a user id "7" with name "Ann" takes its
     * colour from "Ann". With no user or profile it shows the default icon on the "00" colour
     * without initials.
     */
    private fun setAvatar(avatar: CircularNetworkImageView) {
        val user = Data.appSession().user

        if(user != null && user.profile != null && user.profile.avatarUrl != null){
            avatar.setUserInitials(user.profile.displayName, 19)
            avatar.setImageGlideDownload(user.profile.avatarUrl)
        }else{

            var avatarColorId: Int = 0
            var picId = PhotoUtil.getDefaultAvatarIcon()
            var userId: String ? = null
            if (user != null && user.profile != null) {

                userId = user.profile.userId
                if (TextUtils.isEmpty(userId) || userId!!.length <= 1) {
                    if (TextUtils.isEmpty(user.profile.displayName)) {
                        avatarColorId = PhotoUtil.getAvatarBackgroundColor(
                                requireContext(),
                                "00"
                        )

                    } else {
                        val name = user.profile.displayName
                        var colorStr = PhotoUtil.getAsciiValue(name!!)
                        avatarColorId = PhotoUtil.getAvatarBackgroundColor(requireContext(), colorStr)
                    }
                } else {

                    avatarColorId = PhotoUtil.getAvatarBackgroundColor(requireContext(), userId)
                }


                // getAvatarBackgroundColor returns a colour resource id, so it is resolved through
                // resources before use.
                avatar.setBackgroundColor(resources.getColor(avatarColorId))
                avatar.setLocalDrawableResource(picId)
                avatar.setUserInitials(user.profile.displayName, 19)
            } else {

                avatarColorId = PhotoUtil.getAvatarBackgroundColor(requireContext(), "00")
                avatar.setBackgroundColor(resources.getColor(avatarColorId))
                avatar.setLocalDrawableResource(picId)
            }
        }
    }

    /**
     * Called by the tab layout for each tab view it creates. Position 0 gets the YP average and
     * rating count; any other position gets the TripAdvisor rating and review count. Each view is
     * also recorded in mCustomTabViewArray, in call order, for later refreshes.
     */
    private fun setCustomTabData(view: View, position: Int) {
        val tripAdvisor: TripAdvisor?
        val activeFragmentPosition =
                bindingReviews.reviewsViewpager.currentItem // position of the active fragment

        mCustomTabViewArray?.add(view)
        val tabsLayout = view.findViewById<View>(R.id.reviews_tabbed_layout)
        
        tabsLayout.setBackgroundColor(Color.WHITE)

        when (position) {
            0 -> {
                val rbValue = view.findViewById<TextView>(R.id.YP_rating_textView)
                view.findViewById<View>(R.id.tab_custom_rating_row).visibility = View.VISIBLE
                val ratingBar = view.findViewById<RatingBar>(R.id.yp_rating_stars)

                setRatingBarTextView(ratingBar, rbValue)

                view.findViewById<View>(R.id.yp_logo).visibility = View.VISIBLE
            }
            else -> {
                val taTextView = view.findViewById<TextView>(R.id.ta_rating_textView)
                view.findViewById<View>(R.id.ta_owl).visibility = View.VISIBLE
                view.findViewById<View>(R.id.tab_custom_rating_row).visibility = View.VISIBLE
                val tripRating = view.findViewById<RatingBar>(R.id.trip_rating)

                // Safe to dereference only because setupReviews builds these tabs when tripAdvisor
                // is non-null with at least one review.
                tripRating.rating = mBppViewModel!!.business!!.tripAdvisor.rating.toFloat()
                tripRating.secondaryProgress = 0
                tripRating.visibility = View.VISIBLE

                tripAdvisor = mBppViewModel!!.business!!.tripAdvisor
                val taValue = tripAdvisor.reviewCount

                val text =
                        if (taValue == 1) {
                            String.format("(%d)", taValue)
                        } else {
                            String.format("(%d)", taValue)
                        }
                taTextView.text = text

            }
        }
    }

    /**
     * Fills a tab's rating bar with the business average and its text with the rating count in
     * parentheses; e.g. 12 ratings show "(12)".
     */
    private fun setRatingBarTextView(ratingBar: RatingBar, rbValue: TextView) {
        val business = mBppViewModel!!.business!!
        ratingBar.rating = business.averageRating.toFloat()

        ratingBar.secondaryProgress = 0

        ratingBar.visibility = View.VISIBLE

        val text =
                if (business.ratingCount == 1) {
                    String.format("(%d)", business.ratingCount)
                } else {
                    String.format(
                        "(%d)",
                        business.ratingCount
                    )
                }
        rbValue.text = text
    }

    /**
     * Tells the listener whether the review draft has changed.
     */
    private fun setReviewDraftUpdated(isReviewDraftUpdated: Boolean) {
        mCallback?.onReviewDraftChanged(isReviewDraftUpdated)
    }

    /**
     * Binds the selected images to a horizontal single-row grid. The adapter gets the list object
     * itself, so replacing mSelectedImages, as onActivityResult does, needs this method to run
     * again.
     */
    private fun setSelectedGalleryPhotosAdapter() {
        if (!isAdded || requireActivity().isFinishing) {
            // Can't do any fragment operations at this point
            return
        }

        // activity is null when detached, which the isAdded check above rules out.
        val layoutManager = activity?.let {
            GridLayoutManager(it, 1, LinearLayoutManager.HORIZONTAL, false)
        }

        val adapter =
            WriteReviewGalleryRecyclerViewAdapter(
                (requireActivity()),
                mSelectedImages
            )

        // Removed photos are collected in mDeletedImages; the adapter receives the same list and
        // handles the removal from mSelectedImages itself.
        adapter.writeReviewGalleryListener = object : WriteReviewGalleryRecyclerViewAdapter.WriteReviewGalleryListener {
            override fun onRemovePhoto(image: Image) {
                mDeletedImages.add(image)
            }
        }
        bindingReviews.photosListUploaded.visibility = View.VISIBLE
        bindingReviews.photosListUploaded.layoutManager = layoutManager
        bindingReviews.photosListUploaded.adapter = adapter
    }

    /**
     * This method will set the selected tab on new data.
     */
    private fun setSelectedTab() {
        // Chooses the TripAdvisor tab when the business is rateable, has no YP reviews and has
        // TripAdvisor reviews; leaves the tab as it is when the business is not rateable or has no
        // YP reviews; otherwise chooses the YP tab. E.g. rateable, 0 YP reviews and 8 TripAdvisor
        // reviews gives tab 1.
        val selectedTabPosition =
                if (mBppViewModel!!.business!!.rateable &&
                        mBppViewModel!!.business!!.reviews.isEmpty() &&
                        mBppViewModel!!.business!!.tripAdvisor != null &&
                        mBppViewModel!!.business!!.tripAdvisor.reviewCount > 0
                ) {
                    1
                } else if (!mBppViewModel!!.business!!.rateable ||
                        mBppViewModel!!.business!!.reviews.isEmpty()
                ) {
                    return
                } else {
                    0
                }

        // Posted with a short delay so the page change happens after the pager has its adapter and
        // tabs in place.
        bindingReviews.reviewsViewpager.postDelayed(
            { bindingReviews.reviewsViewpager.currentItem = selectedTabPosition },
            10
        )
    }

    /**
     * This method will set YP rating and number of reviews on the tab after the reviews have been updated.
     */
    private fun setYPRatingOnTab() {
        // Refreshes only the first recorded tab view, which setCustomTabData filled for position
        // 0.
        if (mCustomTabViewArray != null) {
            if (mCustomTabViewArray!![0] != null) {
                val rbValue =
                    mCustomTabViewArray!![0].findViewById<TextView>(R.id.YP_rating_textView)
                val ratingBar =
                    mCustomTabViewArray!![0].findViewById<RatingBar>(R.id.yp_rating_stars)

                setRatingBarTextView(ratingBar, rbValue)
            }
        }
    }

    /**
     * Rebuilds every part of the reviews section from the current business: greeting, avatar,
     * empty-reviews message, character count, the rating bar, the write-review block, the YP and
     * TripAdvisor review views and the View-all button. It runs after every load and on view
     * restore, so each step must tolerate repeated calls.
     */
    private fun setupReviews() {
        val business = mBppViewModel!!.business

        bindingReviews.reviewOverallRating.rating = mRatingCount

        bindingReviews.writeReviewSubmitBtn.setOnClickListener(this)
        setAvatar(bindingReviews.reviewAvatar)
        if (Data.appSession().user != null) {
            bindingReviews.reviewUserName.text =
                    String.format("Hi %s", Data.appSession().user!!.profile.displayName)
        } else {
            bindingReviews.reviewUserName.text = "Hi there!"
        }

        // The no-reviews message replaces the default only when both YP and TripAdvisor have no
        // reviews.
        if (mBppViewModel?.business!!.ratingCount == 0 && (mBppViewModel?.business!!.tripAdvisor == null || mBppViewModel?.business!!.tripAdvisor.reviewCount == 0)) {
            bindingReviews.reviewMessage.text =
                    getString(R.string.mip_yp_review_tab_no_reviews)
        }

        //show the total characters count to the user
        if (TextUtils.isEmpty(bindingReviews.writeReviewBody.editableText.toString())) {
            // TextUtils.isEmpty and length both count untrimmed text here, unlike
            // afterTextChanged.
            updateCharacterCount(0)
        } else {
            updateCharacterCount(bindingReviews.writeReviewBody.editableText.toString().length)
        }

        // Setting the rating with the listener attached would run onRatingChanged and mark the
        // draft as changed, so the listener is detached for the set and attached again after it.
        bindingReviews.reviewOverallRating.onRatingBarChangeListener = null
        bindingReviews.reviewOverallRating.rating = mRatingCount
        bindingReviews.reviewOverallRating.onRatingBarChangeListener = this

        val moreReviewsBtn: View = bindingReviews.businessMipReviewsViewAllTop

        // The top View-all button appears whenever there is at least one rating, while the bottom
        // one further down needs more than five.
        if (business!!.ratingCount > 0 && business.reviews != null) {
            moreReviewsBtn.visibility = View.VISIBLE
            moreReviewsBtn.setOnClickListener(this)
        } else {
            moreReviewsBtn.visibility = View.GONE
        }
        // The write-review block is hidden once the current user has reviewed the business.
        if (!business.isReviewedByCurrentUser) {
            bindingReviews.addReviewLayout.visibility = View.VISIBLE
        } else {
            bindingReviews.addReviewLayout.visibility = View.GONE
        }

        // With TripAdvisor reviews the section uses two tabs: on the first call the pager, tab
        // colours and listeners are set up, later calls only refresh the YP page and the YP tab.
        // Without them a single YP reviews fragment is placed in yp_review_content instead.
        if (business.tripAdvisor != null && business.tripAdvisor.reviewCount > 0) {
            if (mFirstTime) {
                // If mFirstTime is true then it's the first time this method is called.
                // Set the tabs and
                // on subsequent calls setupReviews() will cycle through this code block
                // but since mFirstTime is false it won't mess with our user's attempts to page
                // in at the tab layout :-)
                mCustomTabViewArray =ArrayList()
                val tabs = bindingReviews.reviewsTabLayout

                tabs.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {

                    override fun getIndicatorColor(position: Int): Int {
                        return resources.getColor(R.color.yp_primary_yellow)
                    }

                    override fun getDividerColor(position: Int): Int {
                        return resources.getColor(R.color.transparent)
                    }
                })

                tabs.setCustomTabView(
                        R.layout.view_yp_tab_custom_view,
                        R.id.YP_rating_textView,
                        false
                ) { view, position -> setCustomTabData(view, position) }
                bindingReviews.reviewsViewpager.adapter = mReviewsAdapter

                // Start on 1st tab
                bindingReviews.reviewsViewpager.currentItem = 0

                // Size the WrapContentViewPager to the content of the displayed page.
                bindingReviews.reviewsViewpager.shrinkPageToContent(0)

                // Spread the tabs evenly across the layout
                tabs.setDistributeEvenly(true)

                // Tell the SlidingTabLayout this is our viewpager reference
                tabs.setViewPager(bindingReviews.reviewsViewpager)

                tabs.setOnPageChangeListener(getViewPagerPageChangeListener())
                bindingReviews.ypReviewContent.visibility = View.GONE
                // Set the tab that should be pre-selected if available
                setSelectedTab()
            } else {
                // Update the YP reviews and the review count shown on the YP tab
                mYpReviewsFragment?.updateReviews(business)
                // Refreshes the YP tab view only when both tab views have been recorded.
                if(mCustomTabViewArray != null){

                    if(mCustomTabViewArray!!.size > 1){
                        val taBatView:View = mCustomTabViewArray!!.get(0)
                        val ratingBar = taBatView.findViewById<RatingBar>(R.id.yp_rating_stars)
                        val rbValue = taBatView.findViewById<TextView>(R.id.YP_rating_textView)
                        setRatingBarTextView(ratingBar,rbValue)
                    }

                }

            }
        } else if ((business.ratingCount <= 0 || mYpReviewsFragment != null) && (!mFirstTime || business.ratingCount <= 0)) {

            // Update YP count
            if (mYpReviewsFragment != null) {
                if (business.ratingCount > 0) {
                    mYpReviewsFragment!!.updateReviews(business)
                } else {
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.remove(mYpReviewsFragment!!).commitAllowingStateLoss()
                    mYpReviewsFragment = null

                }
            }
        } else {
            // Reached when there are no TripAdvisor reviews, on the first call and with at least
            // one rating, or later with ratings but no YP fragment yet. E.g. first load with 3
            // ratings adds the fragment; the next load with 3 ratings only updates it; a load with
            // 0 ratings removes it; a first load with 0 ratings adds nothing.
            bindingReviews.reviewsTabLayout.visibility = View.GONE
            bindingReviews.ypReviewContent.visibility = View.VISIBLE
            mYpReviewsFragment = YPReviewsFragment()
            val ypReviewFragmentBundle = Bundle()
            ypReviewFragmentBundle.putParcelable("business_object", business)
            mYpReviewsFragment!!.arguments = ypReviewFragmentBundle
            val transaction = childFragmentManager.beginTransaction()
            // commitAllowingStateLoss lets the add run even when a load finishes after the state
            // has been saved.
            transaction.add(R.id.yp_review_content,mYpReviewsFragment!!).commitAllowingStateLoss()
        }

        val reviewsViewAllButton: BPPSecondaryActionItem =
                bindingReviews.businessMipBtnReviewViewall
        // The bottom View-all button needs more than five ratings; e.g. 6 ratings show "View all 6
        // reviews".
        if (business.ratingCount > 5) {
            reviewsViewAllButton.visibility = View.VISIBLE
            reviewsViewAllButton.hideTopBoarderLine()
            reviewsViewAllButton.showBottomBoarderLine()
            reviewsViewAllButton.setPadding(0,ViewUtil.convertDp(10,requireActivity()),0,0)

            val reviewsViewAllToShow =
                String.format("View all %s reviews", business.ratingCount)
            reviewsViewAllButton.setDrawableAndTitle(
                R.drawable.ic_review_star_blue,
                reviewsViewAllToShow
            )
            reviewsViewAllButton.setOnClickListener(this)
        } else {
            reviewsViewAllButton.visibility = View.GONE
        }


        // Cleared last, so every branch above still sees the first-call value during this call.
        mFirstTime = false
    }

    /**
     * Shows at most one message for the form. The branches are checked in order: rating and text
     * both missing, missing rating with a short or too long text, then text errors alone, then a
     * missing rating alone. Text errors alone return before the rating bar is swapped; the other
     * branches end by replacing the main rating bar with the red error bar. Keywords are not taken
     * into account here.
     */
    private fun showErrorUi() {
        val rating: Float =
                bindingReviews.reviewOverallRating.rating
        val reviewText: String =
                bindingReviews.writeReviewBody.editableText.toString()
        // Same trimming as in isFormError, so the error shown matches the check that triggered it.
        var st = 0
        var en: Int = reviewText.length - 1
        var moveStart = true
        run {
            while (st <= en) {
                val charAtPosition: Int = if (moveStart) st else en
                val cont: Boolean = reviewText[charAtPosition].code <= ' '.code
                if (moveStart) {
                    if (!cont) moveStart = false else st++
                } else {
                    if (!cont) break else en--
                }
            }
        }
        val filteredText: String = reviewText.subSequence(st, en + 1).toString()
        val length: Int = filteredText.length

        // Clear all error states seen for form
        bindingReviews.reviewErrorView.visibility = View.GONE
        // E.g. rating 0 and 10 characters takes the second branch and also swaps the rating bar;
        // rating 3 and 10 characters takes the fourth and returns; rating 0 and 30 characters
        // takes the rating-only branch; rating 3 and 30 characters returns with nothing shown.
        when {
            rating == 0f && length == 0 -> {
                val errorMessage =
                    getString(R.string.review_error_missing_rating_review)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
                updateReviewBoxBackground(
                    R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_provide_your_exp
                )
            }
            rating == 0f && length < 25 -> {
                val errorMessage =
                    getString(R.string.review_error_missing_rating_review_below_25)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
                updateReviewBoxBackground(
                    R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_more_details
                )
            }
            rating == 0f && length > 4000 -> {
                val errorMessage =
                    getString(R.string.review_error_missing_rating_review_above_4000)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
                updateReviewBoxBackground(
                    R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_less_details
                )
            }
            // Text errors for a rated review return early, so the rating bar stays as the user set
            // it.
            length in 1..24 -> {
                val errorMessage =
                    getString(R.string.review_error_review_length_below_25)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
                updateReviewBoxBackground(
                    R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_more_details
                )
                return
            }
            length > 4000 -> {
                val errorMessage =
                    getString(R.string.review_error_review_length_above_4000)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
                updateReviewBoxBackground(
                    R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_less_details
                )
                return
            }
            length == 0 -> {
                val errorMessage = getString(R.string.review_error_missing_review)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
                updateReviewBoxBackground(
                    R.drawable.bg_form_field_error, R.color.error_red_color, true, R.string.review_provide_your_exp
                )
                return
            }
            // Only the missing-rating message; the review box keeps its current background.
            rating == 0f -> {
                val errorMessage = getString(R.string.review_error_missing_rating)
                bindingReviews.reviewErrorView.text = errorMessage
                bindingReviews.reviewErrorView.visibility = View.VISIBLE
            }
            else -> return
        }
        // Hides the normal rating bar and shows the error bar with 0 stars; touching that bar
        // brings the normal one back in onRatingChanged.
        updateRatingBar(
                R.id.review_overall_rating_error,
                0f,
                R.color.error_red_color
        )

    }

    /**
     * Rebuilds the keyword capsules for the current rating. The rating type is recomputed first so
     * onRatingChanged can compare against it on the next change. Tapping a capsule toggles its
     * text in selectedRattingKeywordArray; selecting also opens the write container, sets the
     * rating to 5 if none was given and logs the tap.
     */
    private fun showReviewKeywords() {
        ratingType = if (mRatingCount > 0 && mRatingCount < 3) {
            RatingType.OneStar
        } else {
            RatingType.ThreeStar
        }

        val keywordsArray = BPPUtil.getRattingKeywordArray(requireActivity(), mBppViewModel?.business!!, mRatingCount)

        bindingReviews.ratingKeywordContainer.removeAllViews()
        var text: String
        for (item in keywordsArray) {

            //Avoid rendering a blank capsule
            if (TextUtils.isEmpty(item.trim { it <= ' ' })) {
                // Keywords that are empty after trimming get no capsule and cannot be selected.
                continue
            }

            val itemView = RestaurantReviewItemView(requireActivity())
            itemView.setData(item)
            val tv = (itemView).findViewById<View>(R.id.ratting_keyword_item_text) as Button

            tv.setOnClickListener { v ->
                val button = v as Button
                if (button.isSelected) {
                    // Just show that the capsule is deselected.  If the user doesn't select another / different
                    // capsule tab then no need to make the write review container invisible.
                    button.isSelected = false
                    text = button.text as String

                    selectedRattingKeywordArray.remove(text)
                } else {
                    bindingReviews.writeReviewContainer.visibility = View.VISIBLE
                    button.isSelected = true
                    text = button.text as String

                    selectedRattingKeywordArray.add(text)

                    // This programmatic rating change fires onRatingChanged, which rebuilds the
                    // capsules; the selection survives through the check at the end of this loop.
                    if (bindingReviews.reviewOverallRating.rating == 0f) {
                        bindingReviews.reviewOverallRating.rating = 5f
                    }

                    logReviewKeywordCapsule()
                }

                // The listener is told about every capsule change, selection or deselection.
                if (mCallback != null) {
                    mCallback!!.onReviewAttributesCapsuleChanged()
                }
            }
            bindingReviews.ratingKeywordContainer.visibility = View.VISIBLE
            itemView.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            bindingReviews.ratingKeywordContainer.addView(itemView)

            // Restores the selected look when the capsules are rebuilt, so a rebuild after a
            // rating change keeps the user's choices on screen.
            if (selectedRattingKeywordArray.contains(item)) {
                itemView.isSelected = true
            }
        }
    }

    /**
     * Opens the add-photo screen for the business, passing the review id, the uploaded images, the
     * number of images the user picked and a source value; the caller passes source 1 and true for
     * showing the business page after closing.
     */
    private fun startPhotoErrorScreen(
        reviewId: String?,
        photoPickerCount: Int,
        businessImages: ArrayList<Image>,
        source: Int,
        shouldShowBPPAfterClosing: Boolean
    ) {
        val addPhotoIntent = AddPhotoIntent(requireContext())
        addPhotoIntent.setBusiness(mBppViewModel?.business!!)
        addPhotoIntent.launchBPPOnSuccess(shouldShowBPPAfterClosing)
        addPhotoIntent.fromReview(reviewId, businessImages as ArrayList<Parcelable?>, photoPickerCount, source)
        startActivity(addPhotoIntent)
    }
    
    /**
     * Sets the selected or normal star image on stars 1 up to rating; stars above rating are left
     * as they are. A rating of 0 changes nothing.
     */
    private fun toggleRatingStar(rating: Int, toSelect: Boolean) {
        val packageName = requireContext().packageName
        val root: View = bindingReviews.root

        var i = 1
        while (i <= rating) {
            // Each star is found by its generated resource name, e.g. rating_star2 for i = 2.
            val star = root.findViewById<View>(
                getResId(
                    "$packageName:id/rating_star%d",
                    i
                )
            ) as ImageView
            star.setImageResource(if (toSelect) R.drawable.ic_bpp_review_big_star_selected else R.drawable.ic_bpp_review_big_star)
            i++
        }
    }

    /**
     * Up to 25 characters the count is shown against the minimum of 25, red only while the error
     * state is on; 26 to 4000 are shown against the maximum of 4000 in the hint colour; above 4000
     * against 4000 in red. A count of exactly 25 still takes the first branch.
     */
    private fun updateCharacterCount(count: Int) {
        if (count <= 25) {
            bindingReviews.reviewCharacterCount.text =
                String.format(resources.getString(R.string.review_characters_count), count, 25, resources.getString(R.string.minimum))
            if (mIsCountErrorShown) {
                bindingReviews.reviewCharacterCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.error_red_color))
            } else {
                bindingReviews.reviewCharacterCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.common_hint_text_color))
            }
        } else if (count in 25..4000) {
            bindingReviews.reviewCharacterCount.text =
                String.format(resources.getString(R.string.review_characters_count), count, 4000, resources.getString(R.string.maximum))
            bindingReviews.reviewCharacterCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.common_hint_text_color))
        } else if (count > 4000) {
            bindingReviews.reviewCharacterCount.text =
                String.format(resources.getString(R.string.review_characters_count), count, 4000, resources.getString(R.string.maximum))
            bindingReviews.reviewCharacterCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.error_red_color))
        }
    }

    /**
     * Hides the main rating bar, then shows the bar with barId, sets its value and makes this
     * fragment its listener. It serves both directions: to the error bar with 0 in showErrorUi and
     * back to the main bar with mRatingCount in onRatingChanged.
     */
    private fun updateRatingBar(barId: Int, value: Float, errorColor: Int) {
        bindingReviews.reviewOverallRating.onRatingBarChangeListener = null
        bindingReviews.reviewOverallRating.visibility = View.GONE
        (bindingReviews.root.findViewById<View>(barId) as RatingBar).visibility =
                View.VISIBLE
        (bindingReviews.root.findViewById<View>(barId) as RatingBar).rating = value
        (bindingReviews.root.findViewById<View>(barId) as RatingBar).onRatingBarChangeListener =
                this
    }

    /**
     * The drawable id is also stored as a tag on the review box, because afterTextChanged reads it
     * back to know whether the error style is showing. showErrorMsg also switches the count colour
     * used by updateCharacterCount and the visibility of the hint line.
     */
    private fun updateReviewBoxBackground(
        drawableId: Int,
        errorColor: Int,
        showErrorMsg: Boolean,
        errorMessage: Int
    ) {
        val d =
            ContextCompat.getDrawable(requireContext(), drawableId)
        bindingReviews.reviewBoxBackground.setBackground(d)
        bindingReviews.reviewBoxBackground.setTag(R.id.review_box_background_id, drawableId)
        bindingReviews.writeReviewBodyHint.setTextColor(resources.getColor(errorColor))
        bindingReviews.reviewCharacterCount.setTextColor(resources.getColor(errorColor))
        mIsCountErrorShown = showErrorMsg
        bindingReviews.writeReviewBodyHint.visibility = if (showErrorMsg) View.VISIBLE else View.GONE
    }

    /**
     * Enabled from one star up; half stars are floored in onRatingChanged.
     */
    private fun updateSubmitButton() {
        val btn = bindingReviews.writeReviewSubmitBtn
        btn.isEnabled = bindingReviews.reviewOverallRating.rating >= 1
    }

    /**
     * Uploads the selected images in two passes and builds a JSON array of id and caption objects
     * under imageUrlKey, written only when it has entries. Callers use a non-empty returned list
     * as the sign to open the add-photo screen. A failing pass is printed and skipped, keeping
     * whatever the earlier steps collected.
     */
    private fun uploadReviewPhotos(
        imageUrlKey: String,
        params: HashMap<String, Any>
    ): ArrayList<Image> {
        val photoIdAndCaptionList: ArrayList<JSONObject?> = ArrayList()
        var uploadedPhotoList =ArrayList<Image>()


        if (mSelectedImages != null && mSelectedImages.size > 0) {
            val multiplePhotoTask: MultiplePhotoUploadTask = MultiplePhotoUploadTask(requireActivity())
            multiplePhotoTask.setBusiness(mBppViewModel?.business!!)
            multiplePhotoTask.setImageList(mSelectedImages)
            multiplePhotoTask.linkToBusiness(true)
            try {
                // The returned list is kept even if a later step of this pass throws.
                uploadedPhotoList = multiplePhotoTask.execute()

                var businessPhotoList = multiplePhotoTask.uploadedPhotoList
                if (businessPhotoList != null && businessPhotoList.size > 0) {
                    YPBroadcast.multiplePhotosUploaded(
                            requireContext(),
                            businessPhotoList,
                            mBppViewModel?.business!!
                    )
                }

                /**
                 * Check if the reviewer is verified or not and set review photo information
                 */
                val user = Data.appSession().user
                // For unverified users the number of uploaded photos is stored locally per listing
                // id.
                if (user != null && !user.profile.verified) {
                    LocalStorageUtil.getInstance().writeUnverifiedUserPhotoInformation(
                            mBppViewModel?.business!!.impression.listingId!!,
                            businessPhotoList!!.size
                    )
                }

                // Every uploaded business photo adds one id and caption object.
                for (i in businessPhotoList!!.indices) {

                    val bp = businessPhotoList[i] as BusinessPhoto
                    val photoIdAndCaptionObj = JSONObject()
                    try {
                        photoIdAndCaptionObj.put("id", bp.id)
                        photoIdAndCaptionObj.put("caption", bp.caption)
                        photoIdAndCaptionList.add(photoIdAndCaptionObj)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The second pass links the selected images to the business; any images it returns are
        // added to the list given back to the caller.
        if (mSelectedImages != null && mSelectedImages.size > 0) {
            val task: MultiplePhotosLinkToBusinessTask = MultiplePhotosLinkToBusinessTask(requireContext())
            task.setImageList(mSelectedImages)
            task.setBusiness(mBppViewModel?.business)
            try {
                val result = task.execute()
                if (!result.isEmpty()) {
                    uploadedPhotoList.addAll(result)
                }
                // The ids and captions of the selected images are appended as well, after those
                // from the first pass.
                for (i in mSelectedImages.indices) {
                    val image = mSelectedImages[i]
                    val photoIdAndCaptionObj = JSONObject()
                    try {
                        photoIdAndCaptionObj.put("id", image.id)
                        photoIdAndCaptionObj.put("caption", image.caption)
                        photoIdAndCaptionList.add(photoIdAndCaptionObj)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // With no photo entries the key is left out, so the request carries no images field.
        if (photoIdAndCaptionList.size > 0) {
            params.put(imageUrlKey, JSONArray(photoIdAndCaptionList))
        }
        return uploadedPhotoList
    }

    /**
     * Trims the text like isFormError, updates the count and removes the error style once the
     * trimmed length is from 25 up to 3999; e.g. 30 characters clear it, 24 or 4000 keep it. It
     * does not set the error style; only showErrorUi does.
     */
    override fun afterTextChanged(s: Editable) {
        val reviewText = bindingReviews.writeReviewBody.editableText.toString()
        var st = 0
        var en = reviewText.length - 1
        var moveStart = true
        run {
            while (st <= en) {
                val charAtPosition = if (moveStart) st else en
                val cont = reviewText[charAtPosition].code <= ' '.code
                if (moveStart) {
                    if (!cont) moveStart = false else st++
                } else {
                    if (!cont) break else en--
                }
            }
        }
        val filteredText = reviewText.subSequence(st, en + 1).toString()
        val length = filteredText.length

        // The tag set in onViewCreated and updateReviewBoxBackground holds the drawable id of the
        // review box.
        val colorId =
            bindingReviews.reviewBoxBackground.getTag(R.id.review_box_background_id) as Int

        if (colorId == R.drawable.bg_form_field_error) {
            if (length >= 25 && length < 4000) {
                updateReviewBoxBackground(
                    R.drawable.bg_form_field, R.color.common_hint_text_color,false, -1
                )
                bindingReviews.reviewErrorView.visibility = View.GONE
            }
        }
        updateCharacterCount(length)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    /**
     * Marks reviews for download with the given action, then tells the loader its content changed;
     * Loader.onContentChanged reloads at once when the loader is started and otherwise flags the
     * change for onStartLoading. Does nothing before the loader exists.
     */
    fun contentChanged(action: String?) {
        if (mLoader != null) {
            mDownloadReviews = true
            mReviewAction = action
            mLoader!!.onContentChanged()
        }
    }

    /**
     * Affects only the next onLoadFinished.
     */
    fun disableAnchorToReviewOnce() {
        mDisableAnchorToReview = true
    }

    fun getMRatingCount(): Float {
        return mRatingCount
    }

    fun getSelectedRattingKeywordArray(): MutableList<String> {
        return selectedRattingKeywordArray
    }

    /**
     * Request 22 is the photo picker started by runTaskAddPhoto and request 24 is only broadcast
     * as a written review.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                22 -> {
                    if (data!!.getParcelableArrayListExtra<Parcelable>("LocalPhotos") != null) {
                        // The picker was given the current local images and returns the full local
                        // set, so only the non-local images are kept before its result is
                        // appended.
                        mSelectedImages = getSelectedLocalImages(false)
                        val localIntent =
                                data.getParcelableArrayListExtra<Parcelable>("LocalPhotos")!! as ArrayList<Image>
                        mSelectedImages.addAll(localIntent)
                        setSelectedGalleryPhotosAdapter()

                    }
                }
                24 -> sendBroadcast(true)
            }
        }
    }

    /**
     * The host must implement OnReviewFragmentListener and be a BPPActivity, whose tab id chooses
     * the shared view model; either cast failing ends in a ClassCastException with the listener
     * message.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = activity as OnReviewFragmentListener?
            mBppViewModel = BPPViewModel.getInstance((getContext() as BPPActivity).tabId)

        } catch (e: ClassCastException) {
            throw ClassCastException(
                    activity.toString()
                            + " must implement OnReviewFragmentListener"
            )
        }
    }

    /**
     * Star taps open the write or edit flow, both View-all buttons open the full reviews list, and
     * the submit and add-photo views are matched by reference. Every click, handled or not, is
     * logged afterwards with the view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.rating_star1, R.id.rating_star2, R.id.rating_star3, R.id.rating_star4, R.id.rating_star5 -> onClickWriteReview(
                v.id
            )
            R.id.business_mip_reviews_view_all_top, R.id.business_mip_btn_review_viewall -> {
                val business = mBppViewModel!!.business

                val intent = BusinessReviewsIntent(requireContext())
                intent.setBusiness(business)
                val reviews = business!!.reviews
                val businessReviews =
                        ArrayList(reviews.asList())
                intent.setBusinessReviews(businessReviews)
                intent.setTotalReviewsAvailable(business.ratingCount)
                // Started from the activity with request code 0, so the result goes to the
                // activity, not to onActivityResult here.
                requireActivity().startActivityForResult(intent, 0)
            }
            else -> {
                if (v === bindingReviews.writeReviewSubmitBtn) {
                    onClickSubmitButton()
                } else if (v === bindingReviews.addPhotosLayout) {
                    runTaskAddPhoto()
                }
            }
        }
        BPPLogging.logClick(requireContext(), v.id, mBppViewModel!!.business)
    }

    /**
     * Runs when the fragment is created. The loader is started here, before any view exists; its
     * first result then builds the reviews in onLoadFinished.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment keeps its fields, such as the selected images and keywords, when the
        // activity is recreated, while its view is rebuilt.
        retainInstance = true
        // A saved state means the view is being restored; onViewCreated sets mFirstTime for that
        // case.
        if (savedInstanceState == null) {
            //Mark that this is the first time around.
            mFirstTime = true
        }
        val fragmentManager = childFragmentManager
        //Create an adapter to set the ViewPager code
        mReviewsAdapter = ReviewsFragmentPagerAdapter(fragmentManager)

        //Create the Loader bundle
        val loaderBundle = Bundle()
        // forceLoad is needed because onStartLoading only loads when content changed, so
        // nothing would be fetched on the first start.
        loaderManager.initLoader(1, loaderBundle, this).forceLoad()
    }

    /**
     * The loader is also stored in mLoader so contentChanged can signal it.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Array<Review>> {
        mLoader = BusinessReviewsLoader(requireContext())
        return mLoader!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        super.onCreateView(inflater, container, savedInstanceState)

        bindingReviews = FragmentReviewsKeywordTest1Binding.inflate(layoutInflater)

        return bindingReviews.root
    }

    /**
     * Only the submit button needs refreshing when a custom rating bar changes.
     */
    override fun onCustomRatingBarChanged(mRatingCount: Int) {
        updateSubmitButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().supportLoaderManager.destroyLoader(0)
    }


    override fun onFocusChange(v: View, content: Boolean) {}
    /**
     * Rebuilds the reviews section, picks the tab, then clears mReviewDataChanged so
     * onStartLoading stops delivering the cached result. The listener is told only when a download
     * was requested, with the one-shot anchor flag that is then reset.
     */
    override fun onLoadFinished(loader: Loader<Array<Review>>, data: Array<Review>?) {
        setupReviews()
        setSelectedTab()
        mReviewDataChanged = false
        if (mCallback != null && mDownloadReviews) {
            mCallback!!.onReviewsUpdated(mDisableAnchorToReview)
        }

        mDisableAnchorToReview = false
        showHideViewsForReviewSubmitted()
    }

    override fun onLoaderReset(loader: Loader<Array<Review>>) {}

    /**
     * The callbacks registered to this method are the ratingBar the User touches to change the Rating.
     */
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        // Any rating change, even one set from code, marks the draft as changed.
        setReviewDraftUpdated(true)

        // Floors half stars; e.g. 3.5 becomes 3.
        mRatingCount = Math.floor(rating.toDouble()).toFloat()
        bindingReviews.writeReviewContainer.visibility = View.VISIBLE
        // E.g. going from 2 to 4 stars moves from OneStar to ThreeStar and clears the selected
        // keywords, since the keyword set shown for the two groups differs.
        val tempRatingType: RatingType = if (mRatingCount > 0 && mRatingCount < 3) {
                RatingType.OneStar
            } else {
                RatingType.ThreeStar
            }


        if (tempRatingType != ratingType) {
            selectedRattingKeywordArray.clear()
        }

        updateSubmitButton()

        // A change on the red error bar swaps back to the normal bar with the new rating, then
        // runs the form check again so any remaining text error is still shown.
        if (ratingBar === bindingReviews.reviewOverallRatingError) {
            if (bindingReviews.reviewOverallRatingError.visibility == View.VISIBLE) {
                bindingReviews.reviewOverallRatingError.visibility = View.GONE
                updateRatingBar(
                    R.id.review_overall_rating, mRatingCount, android.R.color.white
                )
                updateSubmitButton()
                bindingReviews.reviewErrorView.visibility = View.GONE
                if (isFormError()) {
                    execUI(12)
                }
            }
        }
        // Runs after the comparison above, because it stores the new rating type.
        showReviewKeywords()
        if (mBppViewModel!!.business != null) {
            BPPLogging.logClick(
                requireContext(),
                ratingBar.id,
                mBppViewModel!!.business
            )
        }
    }

    /**
     * Refreshes the YP tab after a configuration change, once the restored tab views exist.
     */
    override fun onResume() {
        super.onResume()

        if (mConfigurationChange) {
            setYPRatingOnTab()
            mConfigurationChange = false
        }
    }

    /**
     * Forwards a changed review to the YP reviews page when one is showing.
     */
    fun onReviewUpdate(review: Review, position: Int) {
        if (mYpReviewsFragment != null) {
            mYpReviewsFragment!!.onReviewUpdate(review, position)
        }
    }

    /**
     * Every edit of the review text marks the draft as changed.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setReviewDraftUpdated(true)
    }

    /**
     * Wires the form listeners and restores the count, keyword capsules and photo list. On a
     * restored state the reviews are built here at once with mFirstTime set, so the tabs are
     * rebuilt on the new view before the next load arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            mFirstTime = true
            mConfigurationChange = true
            setupReviews()
            logWriteReviewImpression()
        }

        bindingReviews.writeReviewSubmitBtn.setOnClickListener(this)
        bindingReviews.addPhotosLayout.setOnClickListener(this)
        bindingReviews.writeReviewBody.addTextChangedListener(this)
        bindingReviews.writeReviewBody.onFocusChangeListener = this
        // The normal drawable id is stored first so afterTextChanged always finds an Int tag.
        bindingReviews.reviewBoxBackground.setTag(
            R.id.review_box_background_id, R.drawable.bg_form_field
        )
        val count: Int = if (TextUtils.isEmpty(bindingReviews.writeReviewBody.editableText.toString())) {
            0
        } else {
            bindingReviews.writeReviewBody.editableText.toString().length
        }

        updateCharacterCount(count)
        showHideViewsForReviewSubmitted()
        setSelectedGalleryPhotosAdapter()

    }

    /**
     * Maps task ids to methods: 12 errors, 2 submit, 1 sign-in, 4 launch, 0 finish the activity,
     * 15 edit, 7 details refresh. Other ids do nothing. Any exception, including a wrong parameter
     * type, is printed and not rethrown.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        try {
            when (taskId) {
                12 -> showErrorUi()
                2 -> runTaskSubmitReview(params[0] as Boolean)
                1 -> runTaskUserLogin()
                4 -> launchActivity(*params)
                0 -> runTaskActivityFinish()
                15 -> runTaskEditReview(
                    params[0] as Boolean,
                    params[1] as String
                )
                7 -> downloadDetails(params[0] as Boolean)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The picker receives the current local images and returns the new local set to
     * onActivityResult with request 22.
     */
    fun runTaskAddPhoto() {
        if (mSelectedImages != null) {
            // Exactly 10 selected images block another pick; the picker itself may return more.
            if (mSelectedImages.size == 10) {
                showMessageDialog(requireContext().resources.getString(R.string.review_message_only_10_photos))
                return
            }
        }

        if (mBppViewModel?.business != null) {
            val photoPickerIntent = PhotoPickerIntent(activity, false)
            photoPickerIntent.setBusiness(mBppViewModel?.business)
            photoPickerIntent.putExtra("from_review", true)
            photoPickerIntent.putParcelableArrayListExtra(
                "LocalPhotos",
                getSelectedLocalImages(true)
            )

            photoPickerIntent.launchBPPOnSeccess(false)

            startActivityForResult(
                photoPickerIntent,
                22
            )
            logAddAPhotoClicked()
        }
    }

    /**
     * Moves the pager to the given page with a smooth scroll; a null pointer during the switch is
     * printed and ignored.
     */
    fun setReviewTab(tabId: Int) {
        try {


            bindingReviews.reviewsViewpager.setCurrentItem(tabId, true)

        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the rating bar and message, opens the write container when keywords are selected and
     * rebuilds the capsules; does nothing when the fragment is detached.
     */
    fun showHideViewsForReviewSubmitted() {
        if (isAdded) {
            bindingReviews.reviewOverallRating.visibility = View.VISIBLE
            bindingReviews.reviewMessage.visibility = View.VISIBLE

            if (selectedRattingKeywordArray.size != 0) {
                bindingReviews.writeReviewContainer.visibility = View.VISIBLE
            }

            showReviewKeywords()
        }
    }

    /**
     * Loads in the background through the shared BPPViewModel of the host's tab, so the context
     * must be a BPPActivity. It reads and writes the companion flags: mDownloadReviews and
     * mReviewAction choose whether reviews are downloaded, mReviewDataChanged tells onStartLoading
     * a cached result may be delivered.
     */
    private class BusinessReviewsLoader(private val mContext: Context) :
        AsyncTaskLoader<Array<Review>>(mContext) {
        override fun loadInBackground(): Array<Review>? {
            Data.appSession().user


            // Downloads fresh reviews only when requested and only for a business with an
            // impression.
            if (mDownloadReviews) {
                val business: Business? =
                    BPPViewModel.getInstance((mContext as BPPActivity).tabId).business

                if (business?.impression != null) {
                    val ypid = business.impression.ypId

                    val bppNetworkCalls = BPPNetworkCalls.getInstance()
                    bppNetworkCalls!!.downloadReviews(mContext, ypid, mReviewAction)
                    mReviewDataChanged = true
                }
            }

            /**
             * If the user has a review on this business, put it on top of the reviews.
             */
            val business: Business? =
                BPPViewModel.getInstance((mContext as BPPActivity).tabId).business

            // The current user's review is placed first whenever the user has reviewed the
            // business, downloaded or not.
            if (business?.currentReview != null
                    && business.isReviewedByCurrentUser
            ) {
                BPPUtil.insertCurrentUserReviewOnTop(business.reviews, business.currentReview, mContext)
            }

            // After a download the rating count goes up by one for a written review, and the
            // average is recomputed for any action.
            if (mDownloadReviews) {
                if (mReviewAction != null && mReviewAction == YPBroadcast.REVIEW_WRITTEN) {
                    BPPUtil.incrementRatingCount(mContext)
                }
                BPPUtil.updateAverageRating(mContext)
            }

            // The result is the view model's review array, not what the download returned.
            return BPPViewModel.getInstance((mContext as BPPActivity).tabId).businessReviews
        }


        override fun onReset() {

            onStopLoading()
        }

        /**
         * Delivers the cached reviews when a download has changed them and they exist, then
         * reloads when a content change was flagged while the loader was stopped.
         */
        override fun onStartLoading() {
            //Deliver the cached reviews once they have been updated
            if (mReviewDataChanged &&
                BPPViewModel.getInstance((mContext as BPPActivity).tabId).businessReviews != null
            ) {
                deliverResult(BPPViewModel.getInstance((mContext as BPPActivity).tabId).businessReviews)
            }

            if (takeContentChanged()) {
                forceLoad()
            }
        }

        override fun onStopLoading() {
            cancelLoad()
        }

        /**
         * Results that arrive after a reset are dropped, and results are passed on only while the
         * loader is started.
         */
        override fun deliverResult(reviews: Array<Review>?) {

            if (isReset) {
                // An async query came in while the loader is reset
                return
            }

            if (isStarted) {
                super.deliverResult(reviews)
            }
        }

    }

    /**
     * Implemented by the host activity; onAttach casts to it.
     */
    interface OnReviewFragmentListener {
        fun onReviewDraftChanged(isReviewDraftUpdated: Boolean)
        fun onReviewsUpdated(disableAnchorToReview: Boolean)
        fun onReviewAttributesCapsuleChanged()
    }

    /**
     * Two pages, YP first and TripAdvisor second, each given the current business under
     * "business_object".
     */
    inner class ReviewsFragmentPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        private val NUM_ITEMS = 2
        override fun getCount(): Int {
            return NUM_ITEMS
        }

        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putParcelable("business_object", mBppViewModel!!.business)

            val fragmentToGive: Fragment
            if (position == 0) {
                fragmentToGive = YPReviewsFragment()
            } else {
                fragmentToGive = TAReviewsFragment()
            }

            fragmentToGive.arguments = bundle
            return fragmentToGive
        }

        override fun getItemPosition(`object`: Any): Int {
            // recreate the YP reviews page when the data set changes
            if (`object` is YPReviewsFragment) {
                return POSITION_NONE
            }
            // The TripAdvisor page keeps position 1, so only the YP page is rebuilt when the
            // adapter's data set changes.
            if (`object` is TAReviewsFragment) {
                return 1
            }
            return POSITION_NONE
        }

        /**
         * Keeps a reference to the YP page as it is created or restored, so setupReviews and
         * onReviewUpdate can update it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val f = super.instantiateItem(container, position) as Fragment
            if (position == 0) {
                mYpReviewsFragment = f as YPReviewsFragment
            }
            return f
        }
    }
}
