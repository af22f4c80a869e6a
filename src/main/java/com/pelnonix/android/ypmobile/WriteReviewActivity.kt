/*
 * Runs the screen for writing a new review of a business or editing an existing one, with an
 * overall star rating, optional per-attribute ratings, free text, tappable keywords and photos.
 * Launch extras choose the mode and preload the edit state. Listeners on the text box, rating
 * bars, keyword buttons and photo fragments mark the review as changed and recheck isFormError,
 * which shows or hides the bottom submit button and the toolbar item together. Slow steps are
 * queued by task id through execBG or execUI and handled in runTask: a new review uploads or links
 * its photos and posts, an edit deletes removed photos and then posts, and a submit refused with
 * 422 reloads the business and continues as an edit of its current review. Keywords are sent
 * inside the body as " #keyword" suffixes and parsed back out when an edit starts, and each
 * successful save ends with a result intent, an optional broadcast, an optional photo-status
 * screen or MIP launch, and finish().
 */
package com.pelnonix.android.ypmobile

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexboxLayout
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.RatingAttribute
import com.pelnonix.android.ypmobile.databinding.ActivityWriteReviewBinding
import com.pelnonix.android.ypmobile.dialog.AlreadyReviewedDialog
import com.pelnonix.android.ypmobile.dialog.CancelReviewDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.localphotopicker.AddRemovePhotoFragment
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.EditReviewTask
import com.pelnonix.android.ypmobile.task.MultiplePhotoDeleteTask
import com.pelnonix.android.ypmobile.task.MultiplePhotoUploadTask
import com.pelnonix.android.ypmobile.task.MultiplePhotosLinkToBusinessTask
import com.pelnonix.android.ypmobile.task.SubmitReviewTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.ReviewRatingUtils
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.AddPhotoView
import com.pelnonix.android.ypmobile.view.BusinessCardView
import com.pelnonix.android.ypmobile.view.RatingAttributeItemEditView
import com.pelnonix.android.ypmobile.view.RestaurantReviewItemView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.stream.Collectors
import kotlin.math.floor

/**
 * Handles the callbacks of its own views: the review text, both overall rating bars, the attribute
 * rows, photo captions and removed photos. Almost every callback funnels into updateSubmitButton
 * or enableSubmitButton so that the validity check runs again.
 */
class WriteReviewActivity : YPContainerActivity(), View.OnClickListener,
    RatingBar.OnRatingBarChangeListener, TextWatcher, View.OnFocusChangeListener,
    RatingAttributeItemEditView.CustomRatingBarChangeListener, AddPhotoView.OnPhotoCaptionChanged,
    AddRemovePhotoFragment.OnPhotoRemovedListener {

    /**
     * Runs after every edit of the review body. The first edit marks the review as changed so that
     * back navigation asks for confirmation. Every edit also re-derives whether submit may be
     * enabled and refreshes the character counter.
     */
    override fun afterTextChanged(s: Editable) {
        // The flag is only ever set here and never reset, so the business card is told about the
        // change just once.
        if (mIsReviewChanged == false) {
            mIsReviewChanged = true
            updateBusinessCardReviewChanged()
        }
        if (isFormError == false) {
            enableSubmitButton(true)
        } else {
            enableSubmitButton(false)
        }
        // Validation and the counter use the text with leading and trailing characters up to the
        // space character removed, so padding does not count toward the 25-character minimum.
        val reviewBody =
            binding.writeReviewBody.editableText.toString().trim { it <= ' ' }
        // The tag holds the drawable last applied by updateReviewBoxBackground, and onCreate sets
        // it before this listener is attached, so the cast always finds an Int. The error look is
        // cleared only for trimmed lengths from 25 through 3999. For example, a box showing the
        // error at 24 characters returns to normal when the 25th is typed.
        if (binding.reviewBoxBackground.getTag(R.id.review_box_background_id) as Int == R.drawable.bg_form_field_error && reviewBody.length >= 25 && reviewBody.length < 4000) {
            updateReviewBoxBackground(
                R.drawable.bg_form_field,
                R.color.common_hint_text_color,
                false,
                -1
            )
            // Clearing the box alone would leave the summary message from showErrorUi visible
            // above the form.
            findViewById<View>(R.id.review_error_view).visibility = View.GONE
        }
        // Because the length is trimmed, typing spaces after the text does not change the number
        // shown.
        updateCharacterCount(reviewBody.length)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * Nothing happens unless the result is RESULT_OK, so a cancelled picker leaves the current
     * photos and state as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // The list from runTaskAddPhoto's picker replaces all local photo views rather than
                // adding to them.
                PHOTO_REQUEST_CODE -> if (data!!.getParcelableArrayListExtra<Parcelable>("LocalPhotos") != null) {
                    mSelectedImages = data.getParcelableArrayListExtra("LocalPhotos")!!
                    mLocalPhotosFragment!!.clearAllViews()
                    mLocalPhotosFragment!!.addPhotoViews(mSelectedImages as ArrayList<Image>, this)
                    // A new photo selection counts as a change even if the text and rating are
                    // untouched. Submit is enabled only when the rest of the form is already
                    // valid.
                    mIsReviewChanged = true
                    updateBusinessCardReviewChanged()
                    if (isFormError == false) {
                        enableSubmitButton(true)
                    }
                }
                // A RESULT_OK for request code 24 broadcasts and finishes in the same way as a
                // successful save that has no photo problems.
                24 -> sendBroadcastAndFinish(true, 0)
            }
        }
    }

    /**
     * With unsaved changes, the cancel dialog is queued with extra 0, which on confirmation sets
     * RESULT_CANCELED, logs the back click and finishes. Without changes the screen closes at
     * once.
     */
    override fun onBackPressed() {
        if (mIsReviewChanged) {
            execBG(CANCEL_REVIEW_DIALOG, 0)
        } else {
            // mDialogtask is non-null once runTaskReviewCancelDialog has run, since only
            // showAlreadyReviewedDialog resets it to null. In that state the screen finishes
            // directly, without logging or setting the result.
            if (mDialogtask != null) {
                finish()
                return
            }
            logBackButtonClick()
            // The launching intent is returned as the result data, so the caller receives its own
            // extras back.
            setResult(RESULT_CANCELED, intent)
            super.onBackPressed()
        }
    }

    /**
     * A caption edit counts as a change to the review and rechecks the form.
     */
    override fun onCaptionUpdated() {
        updateSubmitButton()
    }

    /**
     * Both the add-photo button and the bottom submit button use this activity as their listener.
     * The add-photo listener is only attached when the business allows uploads.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.write_review_add_photo_btn -> runTaskAddPhoto()
            R.id.write_review_submit_btn -> onClickSubmitButton()
        }
    }

    /**
     * Reads the launch extras before inflating the layout, because setupBusinessUI and
     * showReviewKeywords below depend on mBusiness, mRatingCount and the edit fields. Edit mode
     * also gets reviewText, reviewId and optional ratingAttributes. The photos of the review are
     * added later, in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBusiness = intent.getParcelableExtra("business")
        mIsUgcFlow = intent.getBooleanExtra(
            "isUGCFlow",
            false
        )
        mIsEditReview = intent.getBooleanExtra(
            "isEditReview",
            false
        )
        // The incoming count becomes the initial rating for the bar. setupBusinessUI sets it with
        // the change listener detached, so setting it does not count as a user change.
        mRatingCount =
            intent.getIntExtra("reviewCount", 0).toFloat()
        // A missing reviewCount extra gives 0, which maps to ThreeStar here, like the keywords
        // shown with no rating.
        mRatingType = if (mRatingCount > 0 && mRatingCount <= 2) RatingType.OneStar else RatingType.ThreeStar

        // Get attrs if we are editing a review
        if (intent.hasExtra("reviewText")) {
            mReviewText = intent.getStringExtra("reviewText")
            mReviewId = intent.getStringExtra("reviewId")
            if (intent.hasExtra("ratingAttributes")) {
                val ratingAttributesArray =
                    intent.getParcelableArrayExtra("ratingAttributes")
                if (ratingAttributesArray != null) {
                    // The parcelables are copied one by one into a typed array. Each element must
                    // therefore be a RatingAttribute, or arraycopy throws ArrayStoreException.
                    mRatingAttributes = arrayOfNulls<RatingAttribute>(ratingAttributesArray.size)
                    System.arraycopy(
                        ratingAttributesArray,
                        0,
                        mRatingAttributes,
                        0,
                        ratingAttributesArray.size
                    )
                }
            }
        }
        // When true, a successful save launches MIP from sendBroadcastAndFinish. The save paths
        // clear it when they hand off to the photo-status screen.
        mFinishFlowOnMIP =
            intent.getBooleanExtra("isAddReviewDeepLink", false) || mIsUgcFlow
        binding = ActivityWriteReviewBinding.inflate(
            layoutInflater
        )
        val contentView = binding.root
        setContentView(contentView)
        mToolbar = actionBarToolbar
        val container = findViewById<View>(R.id.write_reivew_container)
        ViewUtil.adjustTextViewMargins(container)
        // This seeds the background tag that afterTextChanged casts to Int. It has to come before
        // addTextChangedListener below.
        binding.reviewBoxBackground.setTag(
            R.id.review_box_background_id,
            R.drawable.bg_form_field
        )
        // Both the overall bar and the error bar report to onRatingChanged. That method tells them
        // apart by view id.
        binding.reviewOverallRatingContainer.reviewOverallRating.onRatingBarChangeListener =
            this
        // Both labels are built as "label suffix" by getCombineString.
        binding.reviewOverallRatingContainer.reviewAdditionalRatingsText.text =
            getCombineString(
                resources.getString(R.string.review_additional_ratings),
                resources.getString(R.string.review_optional)
            )
        binding.reviewOverallRatingContainer.reviewOverallRatingText.text =
            getCombineString(
                resources.getString(R.string.review_overall),
                resources.getString(R.string.review_required)
            )
        // The two fragments come from the layout. The uploaded one holds photos already linked to
        // the review being edited. The local one holds photos picked on this screen, which still
        // have to be uploaded.
        mUploadedPhotosFragment =
            supportFragmentManager.findFragmentById(R.id.review_uploaded_photo_container) as AddRemovePhotoFragment?
        mLocalPhotosFragment =
            supportFragmentManager.findFragmentById(R.id.review_local_photo_container) as AddRemovePhotoFragment?
        binding.writeReviewBody.addTextChangedListener(this)
        // Focus changes show or hide the placeholder hint over the empty text box.
        binding.writeReviewBody.onFocusChangeListener = this
        // Selected keywords are parsed out of the review text before the keywords are drawn, so an
        // edited review shows its keywords already selected. When keywords are shown, the
        // attribute section is hidden. onStart may still add attribute rows to the hidden
        // container, and addRatingAttributes still reads them.
        if (mBusiness!!.displayCategories != null) {
            setSelectedRatingKeywords()
            showReviewKeywords()
            binding.reviewOverallRatingContainer.reviewAdditionalRatingsText.visibility =
                View.GONE
            binding.reviewOverallRatingContainer.ratingAttributes.visibility = View.GONE
        }
        setupBusinessUI()
        // The default result is RESULT_CANCELED. Only the save paths replace it, with RESULT_OK.
        setResult(RESULT_CANCELED)
        logWriteReviewImpression()
        setUpToolbar()
    }

    /**
     * Fires when an attribute row's rating changes. It marks the review as changed, rechecks the
     * form and arms the business card warning.
     */
    override fun onCustomRatingBarChanged(rating: Int) {
        updateSubmitButton()
        updateBusinessCardReviewChanged()
    }

    /**
     * The hint is a separate view over the EditText. It reappears on blur only when the box is
     * still completely empty, so text made only of spaces keeps it hidden.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            findViewById<View>(R.id.write_review_body_hint)
                .visibility = View.GONE
        } else {
            val body = findViewById<View>(R.id.write_review_body)
            if ((body as EditText).text.length == 0) {
                findViewById<View>(R.id.write_review_body_hint)
                    .visibility = View.VISIBLE
            }
        }
    }

    /**
     * The toolbar's primary item takes the same path as the bottom submit button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            onClickSubmitButton()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removing an already uploaded photo counts as a change and rechecks the form.
     */
    override fun onPhotoRemovedLocally() {
        updateSubmitButton()
    }

    /**
     * The toolbar item always starts hidden here. enableSubmitButton makes it visible once the
     * form is valid.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        if (mToolbar != null) {
            mToolbar!!.menu.getItem(0).isVisible = false //hide the submit button in the toolbar.
        }
        return true
    }

    /**
     * Fractional ratings are floored, so 2.5 counts as 2. Ratings of 2 or below form the OneStar
     * keyword group, and everything above forms ThreeStar. When a change moves the rating from one
     * group to the other, the selected keywords are cleared because they belong to the other
     * group's list.
     */
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        val ratingValue =
            floor(rating.toDouble()).toFloat()
        // For example, going from 4 stars to 2 changes ThreeStar to OneStar and clears the
        // selection. Going from 4 to 5 keeps it. Rating 0 also falls in ThreeStar, so a first
        // rating of 3 to 5 keeps any keywords already chosen.
        if (mRatingType != null && mRatingType != if (ratingValue <= 2) RatingType.OneStar else RatingType.ThreeStar) {
            selectedRattingKeywordArray.clear()
        }
        mRatingCount =
            floor(ratingValue.toDouble()).toFloat()
        // mRatingCount is also what BPPUtil.getRattingKeywordArray uses in showReviewKeywords and
        // what sendBroadcast writes into the current review, so it has to be updated before the
        // redraw below.
        mRatingType = if (mRatingCount <= 2) RatingType.OneStar else RatingType.ThreeStar
        updateSubmitButton()
        if (mBusiness!!.displayCategories != null) {
            showReviewKeywords()
        }
        // After a failed submit the red error bar replaces the overall bar. Rating on the error
        // bar copies the value back to the overall bar, reattaches its listener and restores the
        // label colour, then hides the error bar and the summary message.
        if (ratingBar.id == R.id.review_overall_rating_error && findViewById<View>(
                R.id.review_overall_rating_error
            ).visibility == View.VISIBLE
        ) {
            updateRatingBar(R.id.review_overall_rating, ratingValue, android.R.color.white)
            ratingBar.visibility = View.GONE
            updateSubmitButton()
            findViewById<View>(R.id.review_error_view).visibility = View.GONE
            // If something else is still wrong, such as the text length, the error UI is shown
            // again for the remaining problem.
            if (isFormError) {
                execUI(SHOW_REVIEW_ERROR)
            }
        }
    }

    /**
     * The title is cleared because setUpToolbar supplies its own title view. A page view is logged
     * on every resume, not only on the first one.
     */
    override fun onResume() {
        super.onResume()
        if (actionBarToolbar != null) {
            actionBarToolbar!!.title = null
        }
        logPageView()
    }

    override fun onStart() {
        super.onStart()
        // Edit mode fills in attributes and already uploaded photos, once. Photos are added only
        // once the uploaded-photo fragment is attached.
        if (mIsEditReview && !mIsEditReviewSetUp) {
            // The flag is set before the work is done, so returning from the photo picker, which
            // calls onStart again, does not add the attribute rows and photos a second time.
            mIsEditReviewSetUp = true
            setUpEditReviewAttributes()
            if (intent.hasExtra("reviewLinkedImaged")) {
                val reviewPhotos = if (intent != null) intent
                    .getParcelableArrayListExtra<Image>("reviewLinkedImaged") else null
                if (reviewPhotos!!.size > 0) {
                    if (mUploadedPhotosFragment != null && mUploadedPhotosFragment!!.isAdded) {
                        // The removal listener is registered only on the uploaded-photo fragment.
                        // Removals there are collected in removePhotoList, which the edit path
                        // deletes.
                        mUploadedPhotosFragment!!.addPhotoViews(reviewPhotos, this)
                        mUploadedPhotosFragment!!.setOnPhotoRemovedListener(this)
                    }
                }
            }
        }
    }

    /**
     * Central dispatcher for the ids queued with execBG and execUI. Each branch catches and prints
     * its own exception, so a failing task, including a bad or missing params entry, does not
     * propagate out of runTask.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            ACTIVITY_FINISH -> try {
                runTaskActivityFinish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            USER_LOGIN -> try {
                runTaskUserLogin()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SUBMIT_REVIEW -> try {
                // SUBMIT_REVIEW expects one Boolean saying whether the submit follows a login.
                // That choice selects logEventAfterLogin or logRatingSubmitted.
                val addOnLogin = params[0] as Boolean
                runTaskSubmitReview(addOnLogin)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            CANCEL_REVIEW_DIALOG -> try {
                // CANCEL_REVIEW_DIALOG expects an Int: 1 opens MIP instead of finishing, and any
                // other value cancels and finishes.
                val extra = params[0] as Int
                runTaskReviewCancelDialog(extra)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DOWNLOAD_DETAILS -> try {
                // DOWNLOAD_DETAILS expects a Boolean. When it is true, the download continues into
                // the edit task for the business's current review.
                val addOnLogin = params[0] as Boolean
                downloadDetails(addOnLogin)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This id runs the whole edit save, including photo deletion, upload and the edit
            // request. It is not limited to linking photos.
            LINK_MULTIPLE_PHOTOS -> try {
                runTaskEditReview()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LAUNCH_ACTIVITY -> try {
                launchActivity(*params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SHOW_ALREADY_REVIEW_DIALOG -> try {
                showAlreadyReviewedDialog()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This id only rebuilds the business UI from mBusiness. It is queued after
            // downloadDetails has replaced mBusiness.
            DOWNLOAD_BUSINESS_DETAILS -> try {
                setupBusinessUI()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SHOW_REVIEW_ERROR -> try {
                showErrorUi()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LAUNCH_MIP -> try {
                launchMIP(*params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            else -> {}
        }
    }

    /**
     * Holds photos already attached to the review being edited. Its removePhotoList is deleted on
     * save and its photoList is linked again.
     */
    private var mUploadedPhotosFragment: AddRemovePhotoFragment? = null
    /**
     * Holds photos picked on this screen that still need to be uploaded. runTaskAddPhoto caps this
     * list at 10.
     */
    private var mLocalPhotosFragment: AddRemovePhotoFragment? = null
    /**
     * The list last sent to, or returned from, the photo picker. The picker's returned list
     * replaces the local fragment's views.
     */
    private var mSelectedImages = ArrayList<Parcelable>()
    // The "images" entry and photo results of a submit refused with 422, for the edit that follows.
    private var mRefusedSubmitPhotos: Pair<Any?, ArrayList<Any>>? = null
    private var mReviewText: String? = null
    private var mReviewId: String? = null
    /**
     * True while the text box shows a warning. It keeps the character counter red for short text.
     */
    private var mIsCountErrorShown = false
    private var mBusiness: Business? = null
    private var mToolbar: Toolbar? = null

    private lateinit var binding: ActivityWriteReviewBinding

    private var mIsEditReview = false
    private var mIsEditReviewSetUp = false
    private var mIsUgcFlow = false
    /**
     * Controls whether back navigation asks for confirmation and whether the business card warns
     * before leaving.
     */
    private var mIsReviewChanged = false
    /**
     * The current overall rating, floored to whole stars once the user changes it.
     */
    private var mRatingCount = 0f
    private var mPointscollected = 0

    /**
     * Attribute scores from the review being edited. runTaskEditReview converts them to a map and
     * updates the scores before returning them in the result.
     */
    private var mRatingAttributes: Array<RatingAttribute?>? = null
    private var mFinishFlowOnMIP = false
    private val mPagename = "MIP_write_reviews"
    private var mDialogtask: DialogTask? = null
    /**
     * Records the keyword group of the current rating so that onRatingChanged can detect a change
     * of group.
     */
    private var mRatingType: RatingType? = null //To keep track of which review keywords to display in MIP.

    //To show keywords that are selected in MIP. we are saving it here to use it when Write review is reopened
    private var selectedRattingKeywordArray: MutableList<String> = ArrayList()

    private var ratingType: RatingType? = RatingType.ThreeStar

    /**
     * If we are editing a review, populates the rating attributes from the review,
     * or from the business when the review has none.
     */
    private fun setUpEditReviewAttributes() {
        // Each attribute row stores its id and starting score as view tags. addRatingAttributes
        // later formats the id tag into the request key, and updateRatingBarAttributes reads the
        // score tag.
        if (mRatingAttributes != null && mRatingAttributes!!.isNotEmpty()) {
            for (attribute in mRatingAttributes!!) {
                val item = RatingAttributeItemEditView(this)
                item.setData(attribute!!.name, attribute.score)
                item.setCustomTouchListener(this)
                item.setTag(R.id.rating_attribute_id, attribute.id)
                item.setTag(R.id.rating_attribute_score, attribute.score)
                binding.reviewOverallRatingContainer.ratingAttributes.addView(item)
            }
            // The rows are built first, and then each one gets the score from its tag.
            updateRatingBarAttributes()
        } else {
            if (mBusiness!!.businessRatingAttributes != null) {
                //Setup rating attribute
                setUpBusinessReviewAttributes()
            } else {
                binding.reviewOverallRatingContainer.reviewAdditionalRatingsText.visibility =
                    View.GONE
                binding.reviewOverallRatingContainer.ratingAttributes.visibility = View.GONE
            }
        }
    }

    /**
     * Populates the rating attributes from the business, with empty scores.
     */
    private fun setUpBusinessReviewAttributes() {
        // New rows start at score 0. addRatingAttributes omits zero scores unless the review is
        // being edited.
        val businessAttributes = mBusiness!!.businessRatingAttributes
        if (businessAttributes != null && businessAttributes.isNotEmpty()) {
            for (attribute in businessAttributes) {
                val item = RatingAttributeItemEditView(this)
                item.setData(attribute.name, 0)
                item.setCustomTouchListener(this)
                item.setTag(R.id.rating_attribute_id, attribute.id)
                item.setTag(R.id.rating_attribute_score, 0)
                binding.reviewOverallRatingContainer.ratingAttributes.addView(item)
            }
        } else {
            binding.reviewOverallRatingContainer.reviewAdditionalRatingsText.visibility =
                View.GONE
            binding.reviewOverallRatingContainer.ratingAttributes.visibility = View.GONE
        }
    }

    /**
     * Sets each attribute rating bar to the score stored in its tag.
     */
    private fun updateRatingBarAttributes() {
        // Works only on rows already added to the container. With no rows it does nothing.
        if (binding.reviewOverallRatingContainer.ratingAttributes != null &&
            binding.reviewOverallRatingContainer.ratingAttributes.childCount > 0
        ) {
            val ratingAttributes =
                binding.reviewOverallRatingContainer.ratingAttributes.childCount
            for (i in 0 until ratingAttributes) {
                val item =
                    binding.reviewOverallRatingContainer.ratingAttributes.getChildAt(i) as RatingAttributeItemEditView
                // The score tag must be an Int, as both setup methods store it.
                item.setRating(item.getTag(R.id.rating_attribute_score) as Int)
            }
        }
    }

    //Merges the already selected keywords with the given ones, without duplicates.
    private fun addOtherKeywordRatings(displayCategories: MutableList<String>): MutableList<String> {
        // With nothing selected, the input list itself is returned unchanged.
        var finalRatingKeyword = displayCategories
        //Combine both selected category keyword ratings to display
        if (selectedRattingKeywordArray.size > 0) {
            finalRatingKeyword = ArrayList()
            finalRatingKeyword.addAll(selectedRattingKeywordArray)
            finalRatingKeyword.addAll(displayCategories)
            // distinct keeps the first occurrence, so selected keywords come first. For example,
            // selected [B] with display [A, B, C] gives [B, A, C]. A selected keyword that is
            // missing from the current list therefore still shows.
            finalRatingKeyword = finalRatingKeyword.stream().distinct().collect(Collectors.toList())
        }
        return finalRatingKeyword
    }

    private fun logWriteReviewImpression() {
        val params = Bundle()
        params.putParcelable("business", mBusiness)
        Log.ypcstImpression(this, params)
    }

    private fun logPageView() {
        val params = Bundle()
        params.putString("pageName", mPagename)
        // The heading code parameter is added only when the impression has one.
        if (mBusiness!!.impression.headingCode != null) {
            params.putString("prop62", mBusiness!!.impression.headingCode)
        }
        Log.admsPageView(this, params)
    }

    /**
     * log when Submit button clicked.
     */
    private fun logRatingSubmitted(isEditReview: Boolean) {
        // The business's earlier click events are the base of the events string, and this method
        // appends to that base.
        val prevEvents = StringBuilder(LogUtil.getClickEvents(mBusiness))
        val catCode = LogUtil.getCategoryCode(mBusiness)
        val admsParams = Bundle()
        admsParams.putString("prop6", "135")
        admsParams.putString("eVar6", "135")
        admsParams.putString("prop8", mPagename)
        admsParams.putString("eVar8", mPagename)
        admsParams.putString("prop65", catCode)
        // When isEditReview is true, which includes the logged-out submit from
        // onClickSubmitButton, only the base click parameters are logged, without events and
        // without the ypcst click.
        if (!isEditReview) {
            /* Append event 36 if add photo button is hidden */
            if (findViewById<View>(R.id.write_review_add_photo_btn).visibility == View.VISIBLE) {
                // The add-photo button is hidden in setupBusinessUI when the business does not
                // allow uploads, and that choice decides which events string is sent.
                admsParams.putString("events", prevEvents.append(",event10").toString())
            } else {
                admsParams.putString("events", prevEvents.append(",event36,event10").toString())
            }
        }
        Log.admsClick(this, admsParams)
        if (!isEditReview) {
            val params = Bundle()
            params.putString("linkType", "135")
            params.putParcelable("business", mBusiness)
            Log.ypcstClick(this, params)
        }
    }

    private fun logAddAPhotoClicked() {
        val catCode = LogUtil.getCategoryCode(mBusiness)
        val params = Bundle()
        params.putString("prop6", "1783")
        params.putString("eVar6", "1783")
        params.putString("prop8", mPagename)
        params.putString("eVar8", mPagename)
        params.putString("prop65", catCode)
        Log.admsClick(this, params)
    }

    /**
     * Log when user clicks on back button in action bar
     */
    private fun logBackButtonClick() {
        // Logs the same link code to both analytics channels, each with a fresh Bundle.
        var params = Bundle()
        params.putString("prop6", "338")
        params.putString("eVar6", "338")
        params.putString("prop8", mPagename)
        params.putString("eVar8", mPagename)
        Log.admsClick(this, params)
        params = Bundle()
        params.putString("linkType", "338")
        Log.ypcstClick(this, params)
    }

    /**
     * Any caller of this method counts as a user change, so the flag is set before the validity
     * check.
     */
    private fun updateSubmitButton() {
        mIsReviewChanged = true
        enableSubmitButton(!isFormError)
    }

    /**
     * The card uses the flag to decide whether to warn before the user leaves the screen through
     * it.
     */
    private fun updateBusinessCardReviewChanged() {
        findViewById<BusinessCardView>(R.id.write_review_business_card_view)
            .canShowWarningDialog(mIsReviewChanged)
    }

    /**
     * A non-empty keyword selection drops the 25-character minimum but keeps the 4000-character
     * maximum and the need for a rating. For example, 4 stars with a 10-character body is valid
     * with one keyword selected and invalid without one. A body of exactly 4000 characters is
     * valid.
     */
    private val isFormError: Boolean
        /**
         * Form Checking criteria
         */
        get() {
            val barRating = binding.reviewOverallRatingContainer.reviewOverallRating.rating
            val reviewBody = binding.writeReviewBody.editableText.toString().trim { it <= ' ' }
            val reviewValue = reviewBody.length
            return if (selectedRattingKeywordArray.size > 0) {
                barRating == 0f || reviewValue > 4000
            } else {
                barRating == 0f || reviewValue > 4000 || reviewValue < 25
            }
        }

    /**
     * Active the submit button in the Ui. Accepts the boolean as flag.
     * @param flag
     */
    private fun enableSubmitButton(flag: Boolean) {
        // The toolbar item and the bottom button are kept in step. The toolbar item is at index 0,
        // the same item that onPrepareOptionsMenu hides.
        if (mToolbar != null) {
            mToolbar!!.menu.getItem(0).isVisible = flag
            setToolbarMenuItemTextColor(ContextCompat.getColor(this, R.color.menu_item_color_white))
        }
        if (flag) {
            binding.writeReviewSubmitBtn.setBackgroundResource(R.drawable.btn_login_yellow)
            binding.writeReviewSubmitBtn.isEnabled = true
        } else {
            binding.writeReviewSubmitBtn.setBackgroundResource(R.drawable.btn_login_lightgray_48x)
            binding.writeReviewSubmitBtn.isEnabled = false
        }
    }

    private fun onClickSubmitButton() {
        // The keyboard is hidden first so that the error UI or the loading dialog is not covered.
        AppUtil.hideVirtualKeyboard(this, binding.writeReviewBody)
        val user = Data.appSession().user
        if (isFormError) {
            execUI(SHOW_REVIEW_ERROR)
        } else {
            // A signed-in user saves directly: an edit through the edit task, and a new review
            // with addOnLogin false. Otherwise the login flow runs first.
            if (user != null && user.isSignedInToYP) {
                if (mIsEditReview) {
                    //logic to save the review with edit
                    execBG(LINK_MULTIPLE_PHOTOS)
                } else {
                    //run in background
                    execBG(SUBMIT_REVIEW, false)
                }
            } else {
                //user not signed in, submit button clicked in logged out state
                logRatingSubmitted(true)
                // runTaskUserLogin queues the save whether the login completes or is cancelled.
                execBG(USER_LOGIN)
            }
        }
    }

    /**
     * Runs from onCreate and again after downloadDetails replaces mBusiness, so it must be safe to
     * repeat. Listeners are set again rather than added.
     */
    private fun setupBusinessUI() {
        val businessCard = findViewById<BusinessCardView>(R.id.write_review_business_card_view)
        businessCard.setData(mBusiness, mPagename, false)
        businessCard.canShowWarningDialog(mIsReviewChanged)
        businessCard.hideBottomBorder()
        binding.writeReviewSubmitBtn.setOnClickListener(this)
        if (mIsEditReview) {
            // In edit mode the bottom button reads Save.
            binding.writeReviewSubmitBtn.text = getString(R.string.save)
        }
        if (mBusiness!!.photosUploadAllowed) {
            findViewById<View>(R.id.write_review_add_photo_btn).setOnClickListener(this)
        } else {
            findViewById<View>(R.id.write_review_add_photo_btn).visibility = View.GONE
        }
        // This count uses the raw length, while afterTextChanged counts trimmed text.
        if (TextUtils.isEmpty(binding.writeReviewBody.editableText.toString())) {
            updateCharacterCount(0)
        } else {
            updateCharacterCount(binding.writeReviewBody.editableText.toString().length)
        }
        // Detaching the listener keeps setting the stored rating from running onRatingChanged.
        // That call would mark the review as changed and possibly clear keywords.
        binding.reviewOverallRatingContainer.reviewOverallRating.onRatingBarChangeListener = null
        binding.reviewOverallRatingContainer.reviewOverallRating.rating = mRatingCount
        binding.reviewOverallRatingContainer.reviewOverallRating.onRatingBarChangeListener = this
        // Only the text before the first '#' goes into the box. The keywords after it were already
        // moved into selectedRattingKeywordArray in onCreate.
        if (mIsEditReview && !TextUtils.isEmpty(mReviewText)) {
            findViewById<View>(R.id.write_review_body_hint).visibility = View.GONE
            // Set the text without triggering the change listener
            binding.writeReviewBody.removeTextChangedListener(this)
            binding.writeReviewBody.setText(getReviewTextOnly())
            updateCharacterCount(binding.writeReviewBody.editableText.length)
            binding.writeReviewBody.addTextChangedListener(this)
            binding.reviewOverallRatingContainer.reviewOverallRating.onRatingBarChangeListener = this
        }
    }

    /**
     * Applies the normal or error look to the text box. It records resId in a tag for
     * afterTextChanged, recolours the hint and counter, and shows or hides the warning text.
     * Passing -1 as errorMessage keeps the warning's current text.
     */
    private fun updateReviewBoxBackground(
        resId: Int,
        colorId: Int,
        showWarning: Boolean,
        errorMessage: Int
    ) {
        val drawable = ContextCompat.getDrawable(this, resId)
        binding.reviewBoxBackground.background = drawable
        // afterTextChanged compares this tag with the error drawable, so every background change
        // has to go through this method.
        binding.reviewBoxBackground.setTag(R.id.review_box_background_id, resId)
        val reviewBodyHintText =
            findViewById<View>(R.id.write_review_body_hint) as TextView
        reviewBodyHintText.setTextColor(UIUtil.getColor(this, colorId))
        (findViewById<View>(R.id.review_character_count) as TextView).setTextColor(
            UIUtil.getColor(
                this,
                colorId
            )
        )
        val errorText =
            findViewById<View>(R.id.review_error_message) as TextView
        if (showWarning) {
            reviewBodyHintText.visibility = View.VISIBLE
            errorText.visibility = View.VISIBLE
            // The flag makes updateCharacterCount draw short-text counts in red until the warning
            // is cleared.
            mIsCountErrorShown = true
            if (errorMessage != -1) {
                errorText.text = resources.getString(errorMessage)
            }
        } else {
            mIsCountErrorShown = false
            errorText.visibility = View.GONE
            // Clearing the warning also hides the hint, even when the box is empty.
            reviewBodyHintText.visibility = View.GONE
        }
    }

    /**
     * show the error ui if there is mistake in the form filing form
     */
    private fun showErrorUi() {
        // Reads the live rating and trimmed length, the same values isFormError used.
        val ratingError: Float =
            binding.reviewOverallRatingContainer.reviewOverallRating.rating
        val reviewLegnth: Int =
            binding.writeReviewBody.editableText.toString().trim { it <= ' ' }.length

        // The branches are tried in order and only the first match applies. For example, rating 0
        // with 10 characters takes the second branch. Rating 3 with 0 characters passes the two
        // length branches, which need a non-zero or over-4000 length, and reaches the
        // missing-review branch. Rating 0 with 30 characters reaches the last branch, which marks
        // only the rating.
        binding.reviewErrorView.visibility = View.VISIBLE
        var errorString = ""
        if (ratingError == 0f && reviewLegnth == 0) {
            errorString = getString(R.string.review_error_missing_rating_review)
            binding.reviewErrorView.text = errorString
            updateReviewBoxBackground(
                R.drawable.bg_form_field_error,
                R.color.error_red_color,
                true,
                R.string.review_provide_your_exp
            )
            // Swaps in the red error bar showing the current rating of 0. Rating on it later runs
            // the branch in onRatingChanged that restores the normal bar.
            updateRatingBar(
                R.id.review_overall_rating_error,
                ratingError,
                R.color.error_red_color
            )
        } else if (ratingError == 0f && reviewLegnth < 25) {
            errorString = getString(R.string.review_error_missing_rating_review_below_25)
            binding.reviewErrorView.text = errorString
            updateReviewBoxBackground(
                R.drawable.bg_form_field_error,
                R.color.error_red_color,
                true,
                R.string.review_more_details
            )
            updateRatingBar(
                R.id.review_overall_rating_error,
                ratingError,
                R.color.error_red_color
            )
        } else if (ratingError == 0f && reviewLegnth > 4000) {
            errorString = getString(R.string.review_error_missing_rating_review_above_4000)

            // Warn in review box if character count above 4000
            binding.reviewErrorView.text = errorString
            updateReviewBoxBackground(
                R.drawable.bg_form_field_error,
                R.color.error_red_color,
                true,
                R.string.review_less_details
            )
            updateRatingBar(
                R.id.review_overall_rating_error,
                ratingError,
                R.color.error_red_color
            )
        } else if (reviewLegnth < 25 && reviewLegnth != 0) {
            errorString = getString(R.string.review_error_review_length_below_25)

            // Warn in review box if character count below 25
            binding.reviewErrorView.text = errorString
            updateReviewBoxBackground(
                R.drawable.bg_form_field_error,
                R.color.error_red_color,
                true,
                R.string.review_more_details
            )
        } else if (reviewLegnth > 4000) {
            errorString = getString(R.string.review_error_review_length_above_4000)

            // Warn in review box if character count above 4000
            binding.reviewErrorView.text = errorString
            updateReviewBoxBackground(
                R.drawable.bg_form_field_error,
                R.color.error_red_color,
                true,
                R.string.review_less_details
            )
        } else if (reviewLegnth == 0) {
            errorString = getString(R.string.review_error_missing_review)

            // Warn in review box if empty
            binding.reviewErrorView.text = errorString
            updateReviewBoxBackground(
                R.drawable.bg_form_field_error,
                R.color.error_red_color,
                true,
                R.string.review_provide_your_exp
            )
        } else if (ratingError == 0f) {
            // Warn in review rating bar if rating is 0
            errorString = getString(R.string.review_error_missing_rating)
            binding.reviewErrorView.text = errorString
            updateRatingBar(
                R.id.review_overall_rating_error,
                ratingError,
                R.color.error_red_color
            )
        }
        // Scrolls to the top so that the summary message and the rating are in view.
        val scrollview = findViewById<View>(R.id.write_review_scroll)
        (scrollview as ScrollView).fullScroll(View.FOCUS_UP)
    }

    /**
     * Hides the overall bar and shows the bar with barId, giving it the rating and this listener.
     * Passing the overall bar's own id shows that bar again with the listener reattached. The
     * rating label takes the given colour.
     */
    private fun updateRatingBar(barId: Int, rating: Float, color: Int) {
        binding.reviewOverallRatingContainer.reviewOverallRating.onRatingBarChangeListener = null
        binding.reviewOverallRatingContainer.reviewOverallRating.visibility = View.GONE
        val ratingBar = findViewById<View>(barId) as RatingBar
        ratingBar.visibility = View.VISIBLE
        ratingBar.rating = rating
        ratingBar.onRatingBarChangeListener = this
        binding.reviewOverallRatingContainer.reviewOverallRatingText.setTextColor(
            ContextCompat.getColor(this, color)
        )
    }

    @Throws(Exception::class)
    private fun runTaskActivityFinish() {
        finish()
    }

    @Throws(Exception::class)
    private fun runTaskUserLogin() {
        // The task's result is non-null when the login finished. In either case the same save is
        // queued, with addOnLogin true for a new review. runTaskSubmitReview only posts when a
        // user is present.
        val task = JoinLandingActivityTask(this, 2)
        try {
            if (task.execute() != null) {
                //after login callbackcall
                if (mIsEditReview) execBG(LINK_MULTIPLE_PHOTOS) else execBG(SUBMIT_REVIEW, true)
            } else {
                if (mIsEditReview) {
                    execBG(LINK_MULTIPLE_PHOTOS)
                } else {
                    //user cancels login,submit the non edit review logged out state
                    execBG(SUBMIT_REVIEW, true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(Exception::class)
    protected fun runTaskAddPhoto() {
        // Exactly 10 local photos blocks the picker with a message. Photos already uploaded to the
        // review are not counted here.
        if (mLocalPhotosFragment != null && mLocalPhotosFragment!!.photoList != null && mLocalPhotosFragment!!.photoList.size == 10) {
            showMessageDialog(resources.getString(R.string.review_message_only_10_photos))
            return
        }
        if (mBusiness != null) {
            val intent = PhotoPickerIntent(this, false)
            intent.setBusiness(mBusiness)
            intent.putExtra("from_review", true)
            if (mLocalPhotosFragment != null) {
                if (mLocalPhotosFragment!!.photoList != null) {
                    if (mLocalPhotosFragment!!.photoList.size > 0) {
                        // The fragment's current list is sent so the picker opens with those
                        // photos selected. Its result then replaces the whole local list.
                        mSelectedImages =
                            mLocalPhotosFragment!!.photoList as ArrayList<Parcelable>
                    }
                }
            }
            intent.putParcelableArrayListExtra("LocalPhotos", mSelectedImages)
            intent.launchBPPOnSeccess(false)
            // The result comes back to onActivityResult under PHOTO_REQUEST_CODE.
            startActivityForResult(intent, PHOTO_REQUEST_CODE)
            logAddAPhotoClicked()
        }
    }

    @Throws(Exception::class)
    private fun runTaskReviewCancelDialog(extra: Int) {
        // The task is kept in mDialogtask, which makes a later onBackPressed without changes
        // finish directly.
        val task = DialogTask(this)
        mDialogtask = task
        // If a dialog is already in the foreground, nothing is shown and nothing happens.
        if (task.isDialogInForeground == false) {
            mDialogtask!!.setDialog(CancelReviewDialog::class.java)
            try {
                val result = mDialogtask!!.execute()
                // A result of -1 leaves the screen open. Any other result applies the extra.
                if (-1 != result) {
                    when (extra) {
                        0 -> {
                            setResult(RESULT_CANCELED, intent)
                            logBackButtonClick()
                        }
                        1 -> {
                            // Extra 1 opens MIP for the business and leaves this screen open, with
                            // its result unchanged.
                            showMIP()
                            return
                        }
                        else -> {
                            setResult(RESULT_CANCELED, intent)
                            logBackButtonClick()
                        }
                    }
                    // Both the 0 branch and the default branch reach finish() after setting
                    // RESULT_CANCELED.
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showMIP() {
        val intent = BPPIntent(this, BPPUtil.getBPPActivity())
        intent.setBusiness(mBusiness)
        startActivity(intent)
    }

    /**
     * Posts a review. Called when submit button is triggered.
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun runTaskSubmitReview(isClickedSubmitOnLogin: Boolean) {
        // The listing id, ypid and request id are required. Each uses !!, so a missing one throws
        // before anything is sent, and runTask catches it.
        val requestMap = HashMap<String, Any>()
        requestMap["listing_id"] = mBusiness!!.impression.listingId!!
        requestMap["ypid"] = mBusiness!!.impression.ypId!!
        requestMap["source"] = "YPMOBILE"
        requestMap["request_id"] = mBusiness!!.impression.requestId!!
        val starValue =
            Integer.toString(binding.reviewOverallRatingContainer.reviewOverallRating.rating.toInt())
        // The rating is truncated to a whole number, so 4.0 is sent as "4". The edit request
        // instead sends Float.toString, which gives "4.0".
        requestMap["value"] = starValue
        val view = findViewById<View>(R.id.write_review_body)
        val reviewBody = (view as EditText).text.toString()
        val allbody = StringBuilder(reviewBody)

        // Add the selected keyword to the body
        if (selectedRattingKeywordArray.size > 0) {
            // Keywords follow a newline, each preceded by " #". For example, "Great food" with
            // [Friendly, Fast] becomes "Great food\n #Friendly #Fast". setSelectedRatingKeywords
            // and getReviewTextOnly split on '#' to undo this.
            allbody.append("\n")
            for (keyword in selectedRattingKeywordArray) {
                allbody.append(" #").append(keyword)
            }
        }
        requestMap["body"] = allbody.toString()
        // New reviews use keys like "attribute[7]" for attribute id 7, and zero scores are left
        // out because mIsEditReview is false.
        addRatingAttributes(requestMap, "attribute[%d]", null)
        // Without a session user nothing is posted, no dialog is shown and the screen stays as it
        // is.
        if (Data.appSession().user != null) {

            // 1. Upload multiple photos
            showLoadingDialog()
            requestMap["oauth_token"] = Data.appSession().user!!.accessToken.token!!
            // Photos are uploaded or linked before the review is created. Their ids and captions
            // go into requestMap["images"], and a non-empty result list means the photo-status
            // screen must be shown.
            val photoAsJson = uploadReviewPhotos("images", requestMap)

            // 2. Create review
            val task = SubmitReviewTask(this)
            task.setUserId(Data.appSession().user!!.profile.userId)
            task.setPostParams(requestMap)
            var jObj: JSONObject? = null
            try {
                hideKeyboard()
                jObj = task.execute() //task returns after review is posted.
                val ratings = jObj.getJSONObject("ratings")
                val reviewId = ratings.getString("rating_id")
                // An empty rating_id keeps the previous mReviewId, which for a new review starts
                // as null unless the intent supplied one.
                if (!TextUtils.isEmpty(reviewId)) mReviewId = reviewId

                //handle analytics
                if (isClickedSubmitOnLogin) {
                    logEventAfterLogin()
                } else {
                    logRatingSubmitted(false)
                }
                hideLoadingDialog()
                val result = Intent().apply {
                    putExtra("business", mBusiness)
                }
                setResult(RESULT_OK, result)

                // With photo results, the photo-status screen takes over. The MIP flag is cleared
                // first so that sendBroadcastAndFinish does not also launch MIP, and no broadcast
                // is sent. Without photo results, the review-written broadcast goes out and the
                // screen finishes.
                if (photoAsJson != null && photoAsJson.isNotEmpty()) {
                    val photos = mLocalPhotosFragment!!.photoList.size +
                            mUploadedPhotosFragment!!.photoList.size
                    startPhotoErrorScreen(
                        mReviewId,
                        photos,
                        photoAsJson,
                        1,
                        mFinishFlowOnMIP
                    )
                    mFinishFlowOnMIP = false
                    sendBroadcastAndFinish(false, 0)
                } else {
                    sendBroadcastAndFinish(true, 0)
                }
            } catch (ex: HttpTaskResponseException) {
                hideLoadingDialog()
                // A 422 downloads fresh business details and then edits the business's current
                // review through downloadDetails(true) instead of finishing, reusing the photos
                // uploaded above. Other HTTP errors are reported and leave the screen open.
                if (ex.statusCode == 422) {
                    // The pair holds the images entry, which may be null, and the photo results.
                    // runTaskEditReview consumes the pair, so the edit reuses these photos instead
                    // of uploading them again.
                    mRefusedSubmitPhotos = Pair(requestMap["images"], photoAsJson)
                    ex.printStackTrace()
                    execBG(DOWNLOAD_DETAILS, true)
                    return
                }
                ex.printStackTrace()
                showMessageDialog("We couldn't submit your review. Please try again.")
                return
            } catch (e: Exception) {
                hideLoadingDialog()
                // The network message appears only when the device reports no network. In every
                // case the screen finishes without a broadcast.
                if (!AppUtil.isNetworkEnabled(this)) showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
                e.printStackTrace()
                sendBroadcastAndFinish(false, 0)
                return
            }
            // Reached only after a successful post, because every catch branch returns. The photo
            // flag is true when any photo id was added to the request.
            FirebaseAnalyticsHelper.getInstance(this)!!
                .eventSubmitReview(
                    mBusiness!!,
                    binding.reviewOverallRatingContainer.reviewOverallRating.rating.toDouble(),
                    requestMap.containsKey("images")
                )
        }
    }

    /**
     * Adds the attribute ratings to requestMap, and copies them into selectedRatingAttributes
     * when it is given.
     * @param requestMap
     */
    private fun addRatingAttributes(
        requestMap: HashMap<String, Any>,
        format: String,
        selectedRatingAttributes: Map<*, RatingAttribute>?
    ) {
        // Keys come from formatting the row's id tag into format. For example,
        // "rating[attribute][%d]" with id 7 gives "rating[attribute][7]". The id tag must be an
        // integer for %d.
        if (binding.reviewOverallRatingContainer.ratingAttributes.childCount > 0) {
            val ratingAttributes =
                binding.reviewOverallRatingContainer.ratingAttributes.childCount
            for (i in 0 until ratingAttributes) {
                val view = binding.reviewOverallRatingContainer.ratingAttributes.getChildAt(i)
                val item = view as RatingAttributeItemEditView
                val key = String.format(
                    format, item.getTag(
                        R.id.rating_attribute_id
                    )
                )
                val value = item.rating
                // A score of 0 is sent only when editing, which lets an edit clear a score. A new
                // review omits it.
                if (value > 0 || (mIsEditReview == true && value == 0)) {
                    requestMap[key] = Integer.toString(value)
                }
                // The map is keyed by the same id tag, so the matching attribute's score is
                // overwritten with the row's current score. setResultReviewEdited returns these
                // updated attributes.
                if (selectedRatingAttributes != null && selectedRatingAttributes.containsKey(
                        item.getTag(
                            R.id.rating_attribute_id
                        )
                    )
                ) {
                    val attribute = selectedRatingAttributes[item.getTag(R.id.rating_attribute_id)]
                    attribute!!.score = item.rating
                }
            }
        }
    }

    /**
     * Values are copied in the map's iteration order, and the keys are dropped.
     */
    private fun convertMapToArray(ratingAttributes: Map<*, RatingAttribute>): Array<RatingAttribute?> {
        val result = arrayOfNulls<RatingAttribute>(ratingAttributes.size)
        var i = 0
        for (ra: RatingAttribute? in ratingAttributes.values) {
            result[i] = ra
            i++
        }
        return result
    }

    /**
     * Deletes the photos removed from the uploaded-photo fragment. A failure is printed and the
     * edit continues.
     */
    private fun deleteReviewPhotos() {
        val task = MultiplePhotoDeleteTask(this)
        task.setImageList(mUploadedPhotosFragment!!.removePhotoList)
        task.setYpid(mBusiness!!.impression.ypId)
        try {
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uploads the local photos and links the already uploaded ones to the business, adding their
     * ids and captions to requestMap under the given key.
     * @return the results of the upload and link tasks.
     */
    private fun uploadReviewPhotos(
        key: String,
        requestMap: HashMap<String, Any>
    ): ArrayList<Any> {
        // Photo results start empty. A successful upload replaces the list, and the link results
        // are appended after it.
        var photoAsJson = ArrayList<Any>()
        val images = ArrayList<JSONObject>()
        val imagesToBeUploaded = mLocalPhotosFragment!!.photoList
        if (imagesToBeUploaded != null && imagesToBeUploaded.size > 0) {
            val photoUploadTask = MultiplePhotoUploadTask(this)
            photoUploadTask.setBusiness(mBusiness)
            photoUploadTask.setImageList(imagesToBeUploaded)
            // Newly uploaded photos are linked to the business as part of the upload.
            photoUploadTask.linkToBusiness(true)
            try {
                photoAsJson = ArrayList(photoUploadTask.execute())
                val uploadedPhotos = photoUploadTask.uploadedPhotoList
                if (uploadedPhotos != null && uploadedPhotos.size > 0) {
                    YPBroadcast.multiplePhotosUploaded(this, uploadedPhotos, mBusiness)
                    FirebaseAnalyticsHelper.getInstance(this)!!
                        .eventSubmitPhoto(mBusiness!!, uploadedPhotos.size, true)
                }
                /* Store the uploaded photo information for unverified users */
                val user = Data.appSession().user
                // For an unverified user, the count of uploaded photos is stored locally against
                // the listing id.
                if (user != null && !user.profile.verified) {
                    LocalStorageUtil.getInstance().writeUnverifiedUserPhotoInformation(
                        mBusiness!!.impression.listingId!!, uploadedPhotos.size
                    )
                }
                // Only photos the task reports as uploaded go into the request, each as an id and
                // caption object.
                for (photo: Image in uploadedPhotos) {
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("id", photo.id)
                        jsonObject.put("caption", photo.caption)
                        images.add(jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Photos already uploaded to the review are linked again, and their ids and captions are
        // added after the new ones.
        val poidPhotoIds = mUploadedPhotosFragment!!.photoList
        if (poidPhotoIds != null && poidPhotoIds.size > 0) {
            val linkPhotosTask = MultiplePhotosLinkToBusinessTask(this)
            linkPhotosTask.setImageList(poidPhotoIds)
            linkPhotosTask.setBusiness(mBusiness)
            try {
                val res = linkPhotosTask.execute()
                photoAsJson.addAll(res.toCollection(ArrayList()))
                for (photo: Image? in poidPhotoIds) {
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("id", photo!!.id)
                        jsonObject.put("caption", photo.caption)
                        images.add(jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The key is set only when at least one photo was collected, so an empty entry is never
        // sent. runTaskSubmitReview checks for this key when it logs.
        if (images.size > 0) {
            requestMap[key] = JSONArray(images)
        }
        return photoAsJson
    }

    /**
     * log to analytics after review is posted following a login
     */
    private fun logEventAfterLogin() {
        val evars = StringBuilder(LogUtil.getClickEvents(mBusiness))
        val params = Bundle()
        val user = Data.appSession().user
        if (user != null && !TextUtils.isEmpty(
                user.profile.userId
            )
        ) {
            params.putString("user_id", user.profile.userId)
        }
        // After a login, the base events get ",event10" with the user id. The add-photo visibility
        // check used by logRatingSubmitted is not applied here.
        params.putString("events", evars.append(",event10").toString())
        Log.admsClick(this, params)
    }

    /**
     * Joins the two strings with a space, spanning the second one with a small absolute size.
     * @param s
     * @param relativeSize
     * @return
     */
    private fun getCombineString(s: String, relativeSize: String): String {
        val combine = "$s $relativeSize"
        val span: Spannable = SpannableString(combine)
        // The span starts at the first occurrence of relativeSize in the joined text. For example,
        // "Overall" with "Req" gives "Overall Req", and the span covers indexes 8 to 11.
        val startPos = combine.indexOf(relativeSize, 0)
        span.setSpan(
            AbsoluteSizeSpan(5, true),
            combine.indexOf(relativeSize, 0),
            startPos + relativeSize.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span.toString()
    }

    @Throws(Exception::class)
    private fun launchActivity(vararg params: Any?) {
        val intent = params[0] as Intent
        // The second param is an optional request code. When it is absent or negative, the
        // activity is started without expecting a result.
        val requestCode = if (params.size > 1) params[1] as Int else -1
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }
    }

    @Throws(Exception::class)
    private fun showAlreadyReviewedDialog() {
        try {
            val task = DialogTask(this)
            mDialogtask = task
            // The screen finishes whether the dialog succeeds or throws. mDialogtask is reset to
            // null before the finish is queued.
            mDialogtask!!.setDialog(AlreadyReviewedDialog::class.java)
            mDialogtask!!.execute()
        } catch (e: Exception) {
        } finally {
            mDialogtask = null
            execUI(ACTIVITY_FINISH)
        }
    }

    /**
     * download the business details, then edit the review if asked.
     * @param shouldSubmitReview
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun downloadDetails(shouldSubmitReview: Boolean) {
        // With no business or impression there is no listing id to request, so nothing happens.
        if (mBusiness == null || mBusiness!!.impression == null) {
            return
        }
        val listingId = mBusiness!!.impression.listingId!!
        val task =
            BusinessDetailsTask(this, listingId)
        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP) {
            // The access token is attached only for a signed-in user.
            task.setAccessToken(user.accessToken)
        }
        try {
            // mBusiness is replaced with the downloaded copy, and a missing impression id is
            // filled with a generated app id.
            mBusiness = task.execute()
            var impressionId: String? = null
            if (mBusiness != null && mBusiness!!.impression != null) {
                impressionId = mBusiness!!.impression.impressionId
            }
            if (impressionId == null) {
                mBusiness?.impression?.impressionId =
                    AppUtil.generateUniqueAppId(this)
            }
            // Rebuilds the business UI from the new data before the optional edit is queued.
            execUI(DOWNLOAD_BUSINESS_DETAILS)
            if (shouldSubmitReview == true) {
                // This is the 422 path: the review id is taken from the business's current review,
                // and the edit task then saves this form over it.
                mReviewId = mBusiness!!.currentReview.id
                execBG(LINK_MULTIPLE_PHOTOS)
            }
        } catch (ex: UnknownHostException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets up the toolbar title and buttons for adding or editing a review
     */
    private fun setUpToolbar() {
        // The inflated layout supplies the title view and the cancel button. It is added to the
        // toolbar only when the toolbar exists.
        mToolbar = actionBarToolbar
        val actionbar = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        if (mIsEditReview) {
            val title = getString(R.string.review_edit_your_review)
            reformToolbarTitle(title, actionbar, true)
            if (mToolbar != null) {
                // The tag selects the toolbar item's label: save when editing, submit for a new
                // review.
                mToolbar!!.tag = ToolbarMenuItem.MENU_ITEM_SAVE
            }
        } else {
            val title = getString(R.string.review_add_your_review)
            reformToolbarTitle(title, actionbar, true)
            if (mToolbar != null) {
                mToolbar!!.tag =
                    ToolbarMenuItem.MENU_ITEM_SUBMIT //this will Save or Submit Text in toolbar
            }
        }
        // The back arrow goes through onBackPressed, so unsaved changes still trigger the cancel
        // dialog.
        enableToolbarBackButton(true, onBackClickListener)
        val navCancel = actionbar.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(navCancel)
        if (mToolbar != null) {
            mToolbar!!.addView(actionbar)
        }
    }

    /**
     * Show review keywords on types of rating given
     */
    private fun showReviewKeywords() {

        // Pick which keywords to show: 1-2 stars or 3-5 stars
        if (!mIsEditReview) {
            // mRatingCount has already been floored, so below 3 is the same as at most 2. Rating 0
            // falls in ThreeStar, matching onCreate.
            ratingType = if (mRatingCount > 0 && mRatingCount < 3) {
                RatingType.OneStar
            } else {
                RatingType.ThreeStar
            }
        }
        // The keyword list for the current rating is merged with the selected keywords, and the
        // container is rebuilt from nothing each time.
        val keywordArray =
            BPPUtil.getRattingKeywordArray(this, mBusiness!!, mRatingCount)
        val displayCategories = addOtherKeywordRatings(keywordArray)
        val keywordContainer =
            findViewById<View>(R.id.rating_keyword_container) as FlexboxLayout
        keywordContainer.removeAllViews()
        for (keyword in displayCategories) {
            // Keywords that are blank after trimming get no view.
            if (TextUtils.isEmpty(keyword.trim { it <= ' ' })) continue
            val item = RestaurantReviewItemView(this)
            item.setData(keyword)
            val keywordView =
                item.findViewById<View>(R.id.ratting_keyword_item_text) as Button
            keywordView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13f
            )
            keywordView.setOnClickListener { v ->
                    // removing or adding the keyword based on current selection on keyword
                    val keyview = v as Button
                    // Selection is tracked by the button's text. That text must match the keyword
                    // string exactly, because the body and isSelected both rely on it.
                    if (keyview.isSelected) {
                        keyview.isSelected = false
                        selectedRattingKeywordArray.remove(keyview.text.toString())
                    } else {
                        keyview.isSelected = true
                        selectedRattingKeywordArray.add(keyview.text.toString())

                        // when the keyward selected. We are updating star to 5, if user disable that keyword, it keeps the rating same.
                        if (binding.reviewOverallRatingContainer.reviewOverallRating.rating == 0f) {
                            binding.reviewOverallRatingContainer.reviewOverallRating.rating =
                                5f
                        }
                    }
                    updateSubmitButton()
                }
            keywordContainer.visibility = View.VISIBLE
            keywordContainer.addView(item)
            // This marks the row view as selected for keywords picked earlier or parsed from an
            // edited review.
            if (selectedRattingKeywordArray.contains(keyword)) {
                item.isSelected = true
            }
        }
    }

    /**
     * Update the text and tinting in character count textView
     * @param reviewLength
     */
    private fun updateCharacterCount(reviewLength: Int) {
        // Lengths up to 25 are shown against the 25 minimum, in red only while the text box
        // warning is shown. Lengths above 4000 are shown against 4000 in red. Anything else is
        // shown against 4000 in the hint colour. For example, 25 still shows the minimum line and
        // 26 switches to the maximum line.
        if (reviewLength <= 25) {
            binding.reviewCharacterCount.text = String.format(
                resources.getString(R.string.review_characters_count), reviewLength,
                25, resources.getString(R.string.minimum)
            )
            if (mIsCountErrorShown) {
                binding.reviewCharacterCount.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.error_red_color
                    )
                )
            } else {
                binding.reviewCharacterCount.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.common_hint_text_color
                    )
                )
            }
        } else if (reviewLength > 4000) {
            //char count limit is 4000
            binding.reviewCharacterCount.text = String.format(
                resources.getString(R.string.review_characters_count), reviewLength,
                4000, resources.getString(R.string.maximum)
            )
            binding.reviewCharacterCount.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.error_red_color
                )
            )
        } else {
            binding.reviewCharacterCount.text = String.format(
                resources.getString(R.string.review_characters_count), reviewLength,
                4000, resources.getString(R.string.maximum)
            )
            binding.reviewCharacterCount.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.common_hint_text_color
                )
            )
        }
    }

    private fun hideKeyboard() {
        val imm =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only when some view has focus, because the window token comes
        // from that view.
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    /**
     * If we are editing a review, this method takes care of editing the review.
     * Removed photos are deleted and new photos uploaded, then a POST is made to edit the review.
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun runTaskEditReview() {
        val requestMap = HashMap<String, Any>()
        val view = findViewById<View>(R.id.write_review_body)
        val reviewBody = (view as EditText).text.toString()
        val allbody = StringBuilder(reviewBody)

        // Add the selected keyword to the body
        if (selectedRattingKeywordArray.size > 0) {
            allbody.append("\n")
            for (keyword in selectedRattingKeywordArray) {
                allbody.append(" #").append(keyword)
            }
        }

        // update the mReview with body value
        val review = mBusiness?.reviews?.get(0)
        review?.body = allbody.toString()

        requestMap["rating[body]"] = allbody.toString()
        requestMap["rating[value]"] = java.lang.Float.toString(
            binding.reviewOverallRatingContainer.reviewOverallRating.rating
        )
        // The original attributes become a map that addRatingAttributes updates with the current
        // scores for the result.
        val ratingAttributes = ReviewRatingUtils.convertArrayToMap(mRatingAttributes)
        addRatingAttributes(requestMap, "rating[attribute][%d]", ratingAttributes)
        if (Data.appSession().user != null) {
            requestMap["user_id"] = Data.appSession().user!!.profile.userId.toString()
            requestMap["oauth_token"] = Data.appSession().user!!.accessToken.token!!
            showLoadingDialog()
            // This is true when the user removed any of the uploaded photos. Those are deleted
            // before the edit is posted.
            val photoUploadExist = mUploadedPhotosFragment!!.removePhotoList.size > 0
            if (photoUploadExist) {
                deleteReviewPhotos()
            }
            // After a refused submit its already uploaded photos are sent, not uploaded again.
            val refusedSubmitPhotos = mRefusedSubmitPhotos
            // The refused-submit photos are cleared before they are used, so they apply to one
            // edit only.
            mRefusedSubmitPhotos = null
            refusedSubmitPhotos?.first?.let { requestMap["rating[images]"] = it }
            // After a 422, the earlier upload results are reused and no upload runs. Otherwise
            // photos are uploaded or linked now.
            val ratingArray: ArrayList<Any> =
                refusedSubmitPhotos?.second ?: uploadReviewPhotos("rating[images]", requestMap)
            // mReviewId comes from the launch intent or from downloadDetails. Without one, the !!
            // throws and runTask catches it.
            val task = EditReviewTask(this, mReviewId!!)
            task.setPostParams(requestMap)
            try {
                task.execute()
                // The result is set only after the edit request succeeds.
                setResultReviewEdited(convertMapToArray(ratingAttributes))
                hideLoadingDialog()
                // A non-empty photo result opens the photo-status screen with flow 2, clears the
                // MIP flag and finishes without a broadcast. Otherwise the broadcast is sent.
                if (ratingArray.isNotEmpty()) {
                    val photos = mLocalPhotosFragment!!.photoList.size +
                            mUploadedPhotosFragment!!.photoList.size
                    startPhotoErrorScreen(
                        mReviewId,
                        photos,
                        ratingArray,
                        2,
                        mFinishFlowOnMIP
                    )
                    mFinishFlowOnMIP = false
                    sendBroadcastAndFinish(false, 0)
                } else {
                    sendBroadcastAndFinish(true, 0)
                }
            } catch (e: Exception) {
                hideLoadingDialog()
                // Unlike a failed new submit, a failed edit leaves the screen open, so the user
                // can retry.
                if (!AppUtil.isNetworkEnabled(this)) showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
                e.printStackTrace()
            }
        }
    }

    private fun startPhotoErrorScreen(
        reviewId: String?, photoIdsAsJson: Int,
        photos: ArrayList<*>, fromFlow: Int, launchBPP: Boolean
    ) {
        val intent = AddPhotoIntent(this)
        intent.setBusiness(mBusiness)
        intent.launchBPPOnSuccess(launchBPP)
        // The Int passed by callers as photoIdsAsJson is the photo count, and photos is the list
        // of task results. Flow 1 comes from a new submit and flow 2 from an edit.
        intent.fromReview(reviewId, photos as ArrayList<out Parcelable?>, photoIdsAsJson, fromFlow)
        startActivity(intent)
    }

    /**
     * Sends the broadcast when asked, shows the result toast, opens MIP if the flow ends there,
     * and finishes the activity.
     */
    private fun sendBroadcastAndFinish(isEdit: Boolean, photoIdsAsJson: Int) {
        // Callers pass true only when no photo-status screen was started.
        if (isEdit) {
            sendBroadcast()
        }

        //display the toast at the review saved
        if (mIsEditReview) {
            if (mIsUgcFlow) {
                if (Data.appSession().user != null && Data
                        .appSession().user!!
                        .profile != null
                ) {
                    if (!Data
                            .appSession().user!!
                            .profile
                            .verified
                    ) { //If the user did not verify his email address
                        execUI(
                            SHOW_TOAST, String.format(
                                resources.getString(R.string.local_review_warning_user_not_verified),
                                Data
                                    .appSession().user!!
                                    .profile.email
                            )
                        )
                    } else {
                        execUI(SHOW_TOAST, getString(R.string.review_updated))
                    }
                } else {
                    execUI(SHOW_TOAST, getString(R.string.review_updated))
                }
            } else {
                execUI(SHOW_TOAST, getString(R.string.review_updated))
            }
        }
        // When the flow ends on MIP, a new review launches MIP with type 1. An edit, or a
        // photoIdsAsJson of 422, launches it with type 2. The flag is cleared so MIP opens only
        // once.
        if (mFinishFlowOnMIP) {
            if (!mIsEditReview && photoIdsAsJson != 422) {
                execUI(LAUNCH_MIP, 1)
            } else {
                execUI(LAUNCH_MIP, 2)
            }
            mFinishFlowOnMIP = false
        }
        execUI(ACTIVITY_FINISH)
    }

    private fun setResultReviewEdited(
        ratingAttributes: Array<RatingAttribute?>
    ) {
        // Returns the raw text box contents and the whole-number rating under the same extra names
        // the edit mode reads in onCreate.
        val intent = Intent()
        val reviewText = (findViewById<View>(R.id.write_review_body) as EditText).text
        intent.putExtra("reviewText", reviewText.toString())
        intent.putExtra("reviewId", mReviewId)
        intent.putExtra("business", mBusiness)
        intent.putExtra(
            "reviewCount",
            binding.reviewOverallRatingContainer.reviewOverallRating.rating.toInt()
        )
        intent.putExtra("ratingAttributes", ratingAttributes)
        setResult(RESULT_OK, intent)
    }

    private fun launchMIP(vararg params: Any?) {
        // params[0] is the review action type, 1 or 2, chosen by sendBroadcastAndFinish.
        val mipLaunchType = params[0] as Int
        val intent = BPPIntent(this, BPPUtil.getBPPActivity())
        intent.anchorToReview(true)
        intent.setBusiness(mBusiness)
        intent.setPointsCollected(mPointscollected)
        intent.setReviewActionType(mipLaunchType)
        startActivity(intent)
    }

    /**
     * Send broadcast so receiving components can update their UI
     */
    private fun sendBroadcast() {
        // An edit writes the floored rating into the current review and sends the business in a
        // bundle. A new review sends only the ypid.
        if (mIsEditReview) {
            mBusiness?.currentReview?.rating = mRatingCount.toDouble()
            val extra = Intent()
            val b = Bundle()
            b.putParcelable("BUSINESS", mBusiness)
            extra.putExtra("bundle", b)
            YPBroadcast.reviewEdited(
                this,
                extra,
                mBusiness!!.impression.ypId
            )
        } else {
            YPBroadcast.reviewWritten(
                this,
                null,
                mBusiness!!.impression.ypId
            )
        }
    }

    /**
     * Splits the review text on '#'. Index 0 is the body, and each later entry, trimmed, becomes a
     * selected keyword. Both depend on what BPPUtil.getFilteredInvalidRatingKeywords returns. For
     * example, "Great food\n #Friendly #Fast" splits into "Great food\n ", "Friendly " and "Fast".
     */
    private fun setSelectedRatingKeywords() {
        if (mReviewText != null) {
            if (mReviewText!!.contains("#")) {
                val ratting =
                    BPPUtil.getFilteredInvalidRatingKeywords(mReviewText!!.split("#".toRegex())
                        .toTypedArray())
                val startindex = 1
                for (i in startindex until ratting.size) {
                    selectedRattingKeywordArray.add(ratting[i].trim { it <= ' ' })
                }
            }
        }
    }

    /**
     * Returns the trimmed text before the first '#', or the whole trimmed text when there is no
     * '#'.
     */
    private fun getReviewTextOnly(): String? {
        return if (mReviewText != null) {
            if (mReviewText!!.contains("#")) {
                val ratting =
                    BPPUtil.getFilteredInvalidRatingKeywords(mReviewText!!.split("#".toRegex())
                        .toTypedArray())
                ratting[0].trim { it <= ' ' }
            } else {
                mReviewText!!.trim { it <= ' ' }
            }
        } else mReviewText!!.trim { it <= ' ' }
    }

    /**
     * OneStar covers whole ratings of 1 and 2. ThreeStar covers 0 and 3 to 5.
     */
    private enum class RatingType {
        OneStar, ThreeStar
    }

    /**
     * Task ids must stay distinct because runTask dispatches on them.
     */
    companion object {
        private const val DOWNLOAD_DETAILS = 7
        private const val SUBMIT_REVIEW = 2
        private const val CANCEL_REVIEW_DIALOG = 15
        private const val DOWNLOAD_BUSINESS_DETAILS = 8
        private const val SHOW_REVIEW_ERROR = 12

        private const val USER_LOGIN = 1

        private const val SHOW_TOAST = 3
        private const val SHOW_ALREADY_REVIEW_DIALOG = 9
        private const val ACTIVITY_FINISH = 0
        private const val LAUNCH_ACTIVITY = 4
        private const val LINK_MULTIPLE_PHOTOS = 11
        private const val LAUNCH_MIP = 14

        /**
         * The request code for the photo picker, matched in onActivityResult.
         */
        private const val PHOTO_REQUEST_CODE = 22
    }

    /**
     * The toolbar back arrow takes the same path as the system back button.
     */
    private val onBackClickListener =
        View.OnClickListener { onBackPressed() }
}
