/*
 * Lets the user review a list of locally picked images, edit their captions, remove some and
 * upload the rest for a business. It can also send the user on to a follow-up business screen. The
 * intent extras set the business, the images and the review context in onCreate, and these fields
 * shape every later branch. Work is requested through execBG and execUI with a task id, and
 * runTask switches on that id. Removals are tracked against the index each AddPhotoView was built
 * with, so mDeletedPositions must be reset whenever the views are rebuilt.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.dialog.CancelReviewDialog
import com.pelnonix.android.ypmobile.dialog.DeletePhotosOnReviewDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.YPCST
import com.pelnonix.android.ypmobile.task.DeleteUserImageTask
import com.pelnonix.android.ypmobile.task.EditReviewTask
import com.pelnonix.android.ypmobile.task.MultiplePhotoUploadTask
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.AddPhotoView
import com.pelnonix.android.ypmobile.view.BusinessCardView

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements RemovePhotoListener so each AddPhotoView can report its original index when the user
 * removes it; that index is mapped back to the live list by shiftedPosition.
 */
class AddPhotoActivity : YPContainerActivity(), View.OnClickListener, AddPhotoView.RemovePhotoListener {
    private val mContext: Context = this
    /**
     * Source list for the views and for uploads; views and this list are removed from and rebuilt
     * together, so index i in the container matches index i here.
     */
    private var mBusiness: Business? = null
    private var mSelectedImages: ArrayList<Image>? = null
    private var mFailedPhotos: ArrayList<Image>? = null
    private var mPhotosContainer: LinearLayout? = null
    private var mToolBar: Toolbar? = null
    /**
     * Set from the "bpp" extra; when true, a successful upload or a back press may continue to the
     * BPP screen instead of simply finishing.
     */
    private var mLaunchBPPAfter = false
    private var m_fromReview = false
    /**
     * Only read when opened from a review; setupInitialLayouts compares it with the number of
     * selected images to decide whether to show the message bar and hide the add button.
     */
    private var mTotalPhotos = 0
    /**
     * Defaults to -1 from the intent, which matches neither 1 nor 2, so no review broadcast is
     * sent in that case.
     */
    private var mReviewActionType = 0
    private var mReviewId: String? = null


    /**
     * Non-null once any confirmation dialog has been created; onBackPressed uses that to finish
     * directly instead of deferring to the superclass.
     */
    private var m_dialogTask: DialogTask? = null
    private val onBackClickListener = View.OnClickListener { onBackPressed() }

    /**
     * Deletes an already stored image (one with a non-empty id) through DeleteUserImageTask,
     * broadcasts the deletion, and then removes it from the list. Nothing happens if the business
     * has no ypId.
     */
    private fun runTaskDeletePhotoUniversally(position: Int) {
        if(mSelectedImages != null) {
            // position is the view's original index, so it is shifted past earlier removals before
            // indexing the live list.
            if(shiftedPosition(position) < mSelectedImages!!.size) {
                val selectedImage = mSelectedImages!![shiftedPosition(position)]
                if (!TextUtils.isEmpty(selectedImage.id)) {
                    if (mBusiness != null && mBusiness?.impression != null && !TextUtils.isEmpty(mBusiness?.impression!!.ypId)) {
                        val deleteUserImageTask = DeleteUserImageTask(mContext)
                        deleteUserImageTask.setImageIdAndYpid(selectedImage.id, mBusiness?.impression!!.ypId)
                        deleteUserImageTask.setAccessToken(Data.appSession(false).user!!.accessToken)
                        deleteUserImageTask.setReason("6", Data.appSession(false).user!!.accessToken)
                        try {
                            deleteUserImageTask.execute()
                            YPBroadcast.photoDeleted(mContext, selectedImage.id, false, mBusiness?.impression!!.ypId, !TextUtils.isEmpty(selectedImage.reviewId))

                            // For an unverified user, the locally stored photo record for this
                            // business is cleared as well.
                            val mUser = Data.appSession().user
                            if (mUser != null && !mUser.profile.verified) {
                                LocalStorageUtil.getInstance().deleteUnverifiedUserPhoto(mBusiness?.impression!!.ypId!!)
                            }

                            // The original position is passed on, because
                            // runTaskRemovePhotoLocally does its own shifting.
                            execUI(REMOVE_PHOTO_FROM_LIST, position)

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

    }

    /**
     * Fills the business card at the top of the screen; onCreate only calls this through
     * setupInitialLayouts when a business was passed in.
     */
    private fun AddBusinessInfo() {
        val mBusinessLayout = findViewById<BusinessCardView>(R.id
                .add_photo_business_card_view)
        mBusinessLayout.setData(mBusiness, "add_photo",
                false)
        mBusinessLayout.canShowWarningDialog(true)
        mBusinessLayout.hideBottomBorder()
    }

    /**
     * Creates one AddPhotoView per image and tags it with its index at build time. These indices
     * are what onRemovePhoto later reports, and they do not change when earlier views are removed.
     */
    private fun addPhotoViews(selectedImages: ArrayList<Image>?) {
        var photoUpload: AddPhotoView
        if (selectedImages != null && selectedImages.isNotEmpty()) {
            for ((i, selectedImage) in selectedImages.withIndex()) {
                photoUpload = AddPhotoView(mContext, false)
                photoUpload.setData(selectedImage, i, this)
                photoUpload.tag = i
                mPhotosContainer!!.addView(photoUpload)
            }
        }
    }

    /**
     * Copies each caption field back into the image at the same index. This relies on the
     * container and mSelectedImages always having equal length and order; it runs before uploading
     * and before returning to the picker.
     */
    private fun attachCaptions() {
        val mLength = mPhotosContainer?.childCount
        for (i in 0 until mLength!!) {
            val selectedImage = mSelectedImages!![i]
            selectedImage.caption = (mPhotosContainer!!.getChildAt(i).findViewById<View>(R.id
                    .photo_upload_caption) as TextView).text.toString()
        }
    }

    /**
     * Uploads all selected images and then branches on the result. If any failed, the list is
     * rebuilt from only the failed ones so a retry resends just those. If none failed, the user
     * profile is refreshed for unverified users, a toast is shown, and the screen either finishes
     * with RESULT_OK or continues to BPP.
     */
    private fun runTaskUploadPhotos() {
        showLoadingDialog(false)
        val count = mSelectedImages!!.size
        mFailedPhotos = ArrayList(count)
        val multiplePhotoUploadTask = MultiplePhotoUploadTask(mContext)
        multiplePhotoUploadTask.setBusiness(mBusiness)
        multiplePhotoUploadTask.setImageList(mSelectedImages)
        multiplePhotoUploadTask.linkToBusiness(true)
        try {
            mFailedPhotos = multiplePhotoUploadTask.execute()
            // With 5 selected and 2 failing, the message bar is given 5 and 2, and its title is
            // formatted with 3, 5 and "s".
            if (mFailedPhotos == null || mFailedPhotos!!.size != 0) {
                hideLoadingDialog()
                runOnUiThread {
                    mPhotosContainer!!.removeAllViews()
                    // The rebuilt views are tagged again from 0, so old removal indices must not
                    // shift them.
                    mDeletedPositions.clear()
                    addPhotoViews(mFailedPhotos)
                    setupErrorMessageBar(mSelectedImages!!.size, mFailedPhotos!!.size, false, false)
                    // Assigned after the message bar call, which still needs the old total.
                    mSelectedImages = mFailedPhotos
                }
            } else {
                var successMessge = "Your photo(s) has been submitted."
                val mUser = Data.appSession().user
                // Verification status is checked once, the profile is refreshed from the server,
                // and then it is checked again, so a user verified in the meantime gets the normal
                // message.
                if (!mUser!!.profile.verified) {
                    val task = UserProfileTask(this)
                    task.setAccessToken(mUser.accessToken)
                    try {
                        val userProfile = task.execute()
                        if (userProfile != null) {
                            mUser.profile = userProfile
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if(!mUser.profile.verified) {
                    successMessge = getString(R.string.unverified_user_message)
                    LocalStorageUtil.getInstance().writeUnverifiedUserPhotoInformation(mBusiness!!.impression!!.listingId!!,mSelectedImages!!.size)
                }
                hideLoadingDialog()
                execUI(UPDATE_ERROR_BAR, successMessge)
                // Without BPP, the upload broadcast is sent here and the early return skips the
                // shared broadcast block below, so it is not sent twice.
                if (!mLaunchBPPAfter) {
                    YPBroadcast.multiplePhotosUploaded(this, multiplePhotoUploadTask.uploadedPhotoList, mBusiness)
                    setResult(Activity.RESULT_OK)
                    finish()
                    return

                } else {
                    // From a review this passes false, which starts the BPP activity; otherwise it
                    // passes true, which just sets RESULT_OK with a "success" extra. In both cases
                    // the activity finishes.
                    execUI(LAUNCH_BPP_SCREEN, !m_fromReview)
                    if (m_fromReview) {
                        // review action type 2: edited, 1: written
                        if (mReviewActionType == 2) {
                            YPBroadcast.reviewEdited(this, null, mBusiness?.impression!!.ypId)
                        } else if (mReviewActionType == 1) {
                            YPBroadcast.reviewWritten(this, null, mBusiness?.impression!!.ypId)
                        }
                    }
                }
            }

            // The failure path also reaches this block, so images that did upload in a partial run
            // are still broadcast, and for a review they are attached to it as well.
            val uploadedPhotoList = multiplePhotoUploadTask.uploadedPhotoList
            if (uploadedPhotoList != null && uploadedPhotoList.size > 0) {
                if (!m_fromReview) {
                    YPBroadcast.multiplePhotosUploaded(this, uploadedPhotoList, mBusiness)
                } else {
                    YPBroadcast.multiplePhotosUploaded(this, uploadedPhotoList, mBusiness)
                    // When coming from a review, the uploaded photos are also written into the
                    // review's image list through runTaskEditReview.
                    execBG(EDIT_REVIEW_META, uploadedPhotoList)
                }
            }
            val helper = FirebaseAnalyticsHelper.getInstance(this)
            helper!!.eventSubmitPhoto(mBusiness!!, uploadedPhotoList.size, false)
        } catch (e: Exception) {
            hideLoadingDialog()
            e.printStackTrace()
        }
    }

    /**
     * Removes the view and image for an original index. It counts earlier removals the same way
     * shiftedPosition does: with views 0–4 and 1 already removed, position 3 becomes 2. The
     * original position is then recorded.
     */
    private fun runTaskRemovePhotoLocally(position: Int) {
        // shift the position by the photos already removed before it
        var newPosition = position
        if(mDeletedPositions.size > 0) {
            for (deletedPosition in mDeletedPositions) {
                if (deletedPosition < position) {
                    newPosition--
                }
            }
        }
        // The bounds and null checks make a repeated or stale position a no-op instead of a crash.
        if(mPhotosContainer!!.childCount > newPosition) {
            if (mPhotosContainer!!.getChildAt(newPosition) != null) {
                mPhotosContainer!!.removeViewAt(newPosition)
                mSelectedImages!!.removeAt(newPosition)
                mDeletedPositions.add(position)
                // The menu is invalidated so onPrepareOptionsMenu can grey out submit once the
                // list is empty.
                if(mSelectedImages!!.size == 0 ){
                    invalidateOptionsMenu()
                }
            }
        }
        // From a review, removing the last photo acts like a back press, with BPP allowed.
        if(m_fromReview) {
            if (mPhotosContainer!!.childCount == 0) {
                handleBackPressEvents(m_fromReview)
            }
        }
    }

    /**
     * Original AddPhotoView indices already removed since the views were last built; it is cleared
     * whenever addPhotoViews rebuilds them.
     */
    private val mDeletedPositions = ArrayList<Int>()

    /**
     * Maps an original view index to its current list index. For example, with removed {0, 2},
     * position 4 maps to 4 - 2 = 2.
     */
    private fun shiftedPosition(position: Int): Int =
            position - mDeletedPositions.count { it < position }

    /**
     * Asks for confirmation and only proceeds when the dialog returns -1. Stored images (with an
     * id) go through the server delete, while local-only or out-of-range ones are just removed
     * from the screen. A dialog that is already in the foreground blocks a second one.
     */
    private fun runTaskDeletePhotoDialog(position: Int) {
        m_dialogTask = DialogTask(this)
        if(!m_dialogTask!!.isDialogInForeground) {
            m_dialogTask!!.setDialog(DeletePhotosOnReviewDialog::class.java)
            try {
                var dialogAction : Int?
                dialogAction = m_dialogTask!!.execute();
                if (dialogAction == -1) {
                    if (mSelectedImages != null && shiftedPosition(position) < mSelectedImages!!.size) {
                        val data = mSelectedImages!![shiftedPosition(position)]
                        if (!TextUtils.isEmpty(data.id)) {
                            execBG(DELETE_PHOTO_UNIVERSALLY, position)
                        } else {
                            execUI(REMOVE_PHOTO_FROM_LIST, position)
                        }
                    } else {
                        execUI(REMOVE_PHOTO_FROM_LIST, position)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the uploaded photos' ids and captions as the JSON array "rating[images]" to
     * EditReviewTask, along with user_id and oauth_token. It does nothing without a signed-in user
     * or with an empty list, and it requires mReviewId to have been set from the intent.
     */
    private fun runTaskEditReview(vararg params: Any?) {
        val selectedPhotoList: ArrayList<BusinessPhoto> = params[0] as ArrayList<BusinessPhoto>
        val memberPostParams = HashMap<String, Any>()
        var tempJsonObject: JSONObject
        if (Data.appSession().user != null) {
            memberPostParams["user_id"] = Data.appSession().user!!.profile?.userId.toString()
            memberPostParams["oauth_token"] = Data.appSession().user!!.accessToken.token!!
            if (selectedPhotoList.size > 0) {
                try {
                    val jsonArray = JSONArray()
                    for (j in selectedPhotoList.indices) {
                        tempJsonObject = JSONObject()
                        tempJsonObject.put("id", selectedPhotoList[j].id)
                        tempJsonObject.put("caption", selectedPhotoList[j].caption)
                        jsonArray.put(tempJsonObject)

                    }
                    memberPostParams["rating[images]"] = jsonArray

                    val task = EditReviewTask(this, mReviewId!!)
                    task.setPostParams(memberPostParams)
                    task.execute()
                    YPBroadcast.reviewEdited(this, null, mBusiness?.impression!!.ypId)
                } catch (e: Exception) {
                    hideLoadingDialog()
                    // The network dialog is only shown when the failure coincides with no network;
                    // other errors are only printed.
                    if (!AppUtil.isNetworkEnabled(this)) {
                        showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
                    }
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * Sends the matching review broadcast, then either continues to BPP (only when both the "bpp"
     * extra and launchBPP are true) or finishes with RESULT_CANCELED. Passing false therefore
     * always cancels.
     */
    private fun handleBackPressEvents(launchBPP: Boolean) {
        if(m_fromReview){
            // review action type 2: edited, 1: written
            if (mReviewActionType == 2) {
                YPBroadcast.reviewEdited(this, null, mBusiness?.impression!!.ypId)
            } else if (mReviewActionType == 1) {
                YPBroadcast.reviewWritten(this, null, mBusiness?.impression!!.ypId)
            }
        }
        if(mLaunchBPPAfter && launchBPP){
            execUI(LAUNCH_BPP_SCREEN, !m_fromReview)
        }else{
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Confirms leaving while photos are still listed, and proceeds unless the dialog returns -1.
     * userAction picks the exit: TYPE_BACK_BUTTON cancels and finishes, while
     * TYPE_HARDWARE_BACK_BUTTON goes to the BPP activity.
     */
    private fun runTaskUploadCancelDialog(userAction : Int) {
        m_dialogTask = DialogTask(this)
        if(!m_dialogTask!!.isDialogInForeground) {
            m_dialogTask!!.setDialog(CancelReviewDialog::class.java)
            try {
                var dialogAction : Int?
                dialogAction = m_dialogTask!!.execute()
                if (dialogAction != -1) {
                    when (userAction) {
                        TYPE_BACK_BUTTON -> {
                            handleBackPressEvents(false)
                        }
                        TYPE_HARDWARE_BACK_BUTTON -> {
                            execUI(LAUNCH_BPP_SCREEN, false)
                        }
                        else -> {
                            handleBackPressEvents(false)
                        }
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * params[0] selects the outcome: false starts the BPP activity with this business (and the
     * review action type when coming from a review), while true only reports RESULT_OK with
     * "success". The activity finishes either way.
     */
    private fun runTaskLaunchBPP(params: Array<out Any?>) {
        val success = params[0] as Boolean
        if (!success) {
            val intent = BPPIntent(this, BPPUtil.getBPPActivity())
            intent.setFlags(0)
            intent.setRetainData(true)
            intent.setBusiness(mBusiness)
            if(m_fromReview){
                intent.setReviewActionType(mReviewActionType)
            }
            startActivity(intent)
        } else {
            val data = Intent()
            data.putExtra("success", true)
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    /**
     * Runs the join/sign-in flow and starts the upload only if the returned user is signed in;
     * otherwise the user stays on this screen with their photos.
     */
    private fun runTaskUserLogin() {
        val task = JoinLandingActivityTask(this, 1)
        try {
            val user = task.execute()
            if (user!!.isSignedInToYP) {
                execBG(UPLOAD_PHOTOS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupInitialLayouts() {
        findViewById<View>(R.id.error_messaging_bar).visibility = View.GONE
        findViewById<View>(R.id.add_photo_btn).setOnClickListener(this)
        if (mBusiness != null) {
            AddBusinessInfo()
        } else {
            findViewById<View>(R.id.add_photo_business_card_view).visibility = View.GONE
        }
        addPhotoViews(mSelectedImages)
        findViewById<View>(R.id.submit_btn).setOnClickListener(this)
        // From a review, once the selected count reaches mTotalPhotos the message bar is shown
        // with those counts and the add button is hidden, so no more photos can be added.
        if(m_fromReview && mTotalPhotos >= mSelectedImages!!.size) {
            setupErrorMessageBar(mTotalPhotos, mSelectedImages!!.size, false, false)
            findViewById<View>(R.id.add_photo_btn).visibility = View.GONE
        }
    }

    /**
     * Fills the message bar in one of two modes. from_submit_check shows only the "add at least
     * one photo" text. Otherwise the title is formatted with (totalPhoto - photosUploadedCount,
     * totalPhoto, plural suffix), and the body is picked by networkIssue. In both modes it scrolls
     * to the top so the bar is seen.
     */
    private fun setupErrorMessageBar(totalPhoto: Int, photosUploadedCount: Int, networkIssue: Boolean, from_submit_check: Boolean) {
        val mErrorBar = findViewById<View>(R.id.error_messaging_bar)
        mErrorBar.visibility = View.VISIBLE
        val mErrorBarTitle = findViewById<TextView>(R.id.err_message_title)
        val mErrorBarText = findViewById<TextView>(R.id.err_message_text)
        if (from_submit_check) {
            mErrorBarTitle.visibility = View.GONE
            mErrorBarText.text = getString(R.string.add_at_lease_1_photo)
        } else {
            var errorTitle = resources.getString(R.string.photo_upload_error_bar_title)
            if(m_fromReview) {
                errorTitle = resources.getString(R.string.review_error_upload_photo)
            }
            // The plural suffix depends only on totalPhoto: 1 gives "", and 2 or more give "s".
            errorTitle = String.format(errorTitle, totalPhoto - photosUploadedCount, totalPhoto, if(totalPhoto>1)"s" else "")
            mErrorBarTitle.text = errorTitle
            mErrorBarTitle.visibility = View.VISIBLE
            mErrorBarText.text = if (networkIssue) getString(R.string.error_bar_text_network) else getString(R.string.error_bar_text)
        }
        mErrorBarText.visibility = View.VISIBLE
        val scrollView = findViewById<ScrollView>(R.id.add_photo_scroller)
        scrollView.fullScroll(View.FOCUS_UP)
    }

    /**
     * Sends the submit click to analytics. The event string depends on the listing: tier 70–79 or
     * 90 gives "event3,event68" (for example, tier 75); otherwise a "free" listing type gives
     * "event3,event67", and anything else, including no business or an AdMPL, gives
     * "event3,event66".
     */
    private fun logSubmitBtnClick() {
        val extras = Bundle()
        extras.putString("prop6", "1821")
        extras.putString("eVar6", "1821")
        extras.putString("prop8", "MIP_business_detail")
        extras.putString("eVar8", "MIP_business_detail")
        if (mBusiness != null && mBusiness !is AdMPL) {
            if (mBusiness!!.tier in 70..79) {
                extras.putString("events",
                        "event3,event68")
            } else if (mBusiness!!.tier == 90) {
                extras.putString("events",
                        "event3,event68")
            } else {
                if ("free" == mBusiness!!.listingType) {
                    extras.putString("events",
                            "event3,event67")
                } else {
                    extras.putString("events",
                            "event3,event66")
                }
            }
        } else {
            extras.putString("events",
                    "event3,event66")
        }
        Log.admsClick(this, extras)

        YPCST(this).adClick("1821", mBusiness)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_photo_activity)
        // Canceled is the default result, so any exit that does not set a result reports a cancel.
        setResult(Activity.RESULT_CANCELED)
        val mIntent = intent
        mBusiness = mIntent.getParcelableExtra("business")
        mSelectedImages = mIntent.getParcelableArrayListExtra("LocalPhotos")
        mPhotosContainer = findViewById<View>(R.id.photo_list_container) as LinearLayout
        mLaunchBPPAfter = mIntent.getBooleanExtra("bpp", false)
        m_fromReview = mIntent.getBooleanExtra("from_review", false)
        // The review extras are only read when from_review is set; otherwise they keep their
        // defaults.
        if(m_fromReview) {
            mTotalPhotos = mIntent.getIntExtra("total_photos", 0)
            mReviewId = mIntent.getStringExtra("review_id")
            mReviewActionType = mIntent.getIntExtra("review_action_type", -1)
        }
        setupInitialLayouts()
        setUpToolbar()
    }

    /**
     * Adds the custom toolbar layout with its cancel button and title; the MENU_ITEM_SUBMIT tag is
     * set on the toolbar itself.
     */
    private fun setUpToolbar() {
        mToolBar = actionBarToolbar

        val toolBarContainer = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(toolBarContainer)
        val cancelBtnView = toolBarContainer.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(cancelBtnView)
        reformToolbarTitle(getString(R.string.add_photo_lower), toolBarContainer, false)

        mToolBar!!.tag = ToolbarMenuItem.MENU_ITEM_SUBMIT

        mToolBar!!.addView(toolBarContainer)
    }

    /**
     * Central dispatcher for the task ids in the companion object. Each case unpacks params[0]
     * with the type its handler expects, and unknown ids are ignored.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            UPLOAD_PHOTOS -> {
                runTaskUploadPhotos()
            }
            UPDATE_ERROR_BAR -> {
                val toast = ToastUtil(this)
                // params[0] must be the message String; it is shown as a toast for 3500 ms.
                toast.showCustomMessage(params[0] as String, 3500L)
            }
            REMOVE_PHOTO_FROM_LIST -> {
                runTaskRemovePhotoLocally(params[0] as Int)
            }
            DELETE_PHOTO_CONFIRMATION_DIALOG -> {
                runTaskDeletePhotoDialog(params[0] as Int)
            }
            DELETE_PHOTO_UNIVERSALLY -> {
                runTaskDeletePhotoUniversally(params[0] as Int)
            }
            LAUNCH_BPP_SCREEN -> {
                runTaskLaunchBPP(params)
            }
            USER_LOGIN_STATUS -> {
                runTaskUserLogin()
            }
            UPLOAD_CANCEL_CONFIRMATION_DIALOG -> {
                runTaskUploadCancelDialog(params[0] as Int)
            }
            EDIT_REVIEW_META -> {
                runTaskEditReview(params[0])
            }
            else -> {

            }
        }
    }

    /**
     * Receives a new image list from the photo picker and rebuilds the views from scratch,
     * clearing removal indices to match. The business is read from the activity's current intent
     * rather than from the new one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mSelectedImages = intent.getParcelableArrayListExtra("LocalPhotos")
        mBusiness = getIntent().getParcelableExtra("business")
        mPhotosContainer!!.removeAllViews()
        mDeletedPositions.clear()
        addPhotoViews(mSelectedImages)
        invalidateOptionsMenu()


    }

    /**
     * The primary toolbar item reuses the submit button's click path, so network, empty-list and
     * sign-in checks all apply.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_primary -> {
                findViewById<View>(R.id.submit_btn).performClick()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Uses an explicit TYPE_BACK_BUTTON, so a confirmed leave goes through
     * handleBackPressEvents(false) and finishes with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        // Leaving with photos still listed needs confirmation.
        if (mSelectedImages!!.size > 0) {
            execBG(UPLOAD_CANCEL_CONFIRMATION_DIALOG,TYPE_BACK_BUTTON)
        } else {
            if (m_dialogTask != null) {
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val toolbar = actionBarToolbar
        if (toolbar != null) {
            // Clears the default title; the custom toolbar view set up in setUpToolbar supplies
            // it.
            toolbar.title = null
        }
    }

    /**
     * Removal always goes through the confirmation dialog; position is the view's original index.
     */
    override fun onRemovePhoto(position: Int) {
        execBG(DELETE_PHOTO_CONFIRMATION_DIALOG, position)
    }

    /**
     * Styles both the toolbar item and the submit button grey when the list is empty and active
     * otherwise. Outside a review, any message bar is hidden each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if(!m_fromReview) {
            findViewById<View>(R.id.error_messaging_bar).visibility = View.GONE
        }
        val btnSubmit = findViewById<Button>(R.id.submit_btn)
        val textColor: Int
        if (mSelectedImages!!.size <= 0) {
            textColor = R.color.common_hint_text_color
            setToolbarMenuItemTextColor(ContextCompat.getColor(this, R.color.common_hint_text_color))
            btnSubmit.setBackgroundResource(R.drawable.btn_login_lightgray_48x)

        } else {
            setToolbarMenuItemTextColor(ContextCompat.getColor(this, R.color.menu_item_color_white))
            btnSubmit.setBackgroundResource(R.drawable.btn_login_yellow)
            textColor = R.color.submit_btn_color
        }
        btnSubmit.setTextColor(ContextCompat.getColor(this, textColor))
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.add_photo_btn -> {
                // Captions are saved into the images first so they survive the round trip to the
                // picker, which gets the current list and is brought to front while this activity
                // finishes.
                attachCaptions()
                val intent = PhotoPickerIntent(this, mLaunchBPPAfter)
                intent.putExtra("addMore", true)
                intent.putParcelableArrayListExtra("LocalPhotos", mSelectedImages)
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                finish()
            }
            R.id.submit_btn -> {
                if (!AppUtil.isNetworkEnabled(this)) {
                    // Passing the same count twice formats the title with 0 failed, for example 0,
                    // 3 and "s" for three photos. The early return also skips analytics logging.
                    setupErrorMessageBar(mSelectedImages!!.size, mSelectedImages!!.size, true, false)
                    return
                }
                if (mSelectedImages!!.size > 0) {
                    attachCaptions()
                    // A signed-in user uploads directly; otherwise the login task runs first and
                    // uploads only if sign-in succeeds.
                    if (Data.appSession().user != null && Data.appSession().user!!.isSignedInToYP) {
                        execBG(UPLOAD_PHOTOS)
                    } else {
                        execBG(USER_LOGIN_STATUS)
                    }
                } else {
                    setupErrorMessageBar(0, 0, false, true)
                }
                logSubmitBtnClick()
            }
        }
    }

    /**
     * Task ids for runTask, and userAction values for the cancel dialog; each id must stay unique,
     * or two handlers would collide.
     */
    companion object {
        const val DELETE_PHOTO_CONFIRMATION_DIALOG = 6
        const val UPLOAD_PHOTOS = 1
        const val UPDATE_ERROR_BAR = 2
        const val LAUNCH_BPP_SCREEN = 3
        const val USER_LOGIN_STATUS = 4
        const val UPLOAD_CANCEL_CONFIRMATION_DIALOG = 5
        const val REMOVE_PHOTO_FROM_LIST = 7
        const val DELETE_PHOTO_UNIVERSALLY = 9
        const val EDIT_REVIEW_META = 8
        const val TYPE_BACK_BUTTON = 0
        const val TYPE_HARDWARE_BACK_BUTTON = 1
    }
}
