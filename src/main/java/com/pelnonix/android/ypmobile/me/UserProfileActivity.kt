/*
 * Shows a user profile screen in one of two modes: the signed-in user's private profile, or
 * another user's public profile. It shows a header with avatar, name, location and counts, then
 * recent reviews, photos, favorite businesses, coupons and collections. Work runs as numbered task
 * ids. Callers start fetches with execBG, each fetch handler calls execUI with a follow-up id to
 * draw its result, and runTask maps every id to its handler. Fetched data lives in this class's
 * fields and in Data.myBookSession(), and recheckUi reads the totals to choose between the content
 * sections and the empty state. A local broadcast receiver, the app-session listener and
 * onActivityResult each start fresh fetches when favorites, notes, the signed-in user or a child
 * screen's result change.
 */
package com.pelnonix.android.ypmobile.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.dialog.AboutVerifyAccountDialog
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog
import com.pelnonix.android.ypmobile.favorite.FavoriteAllCouponsActivity
import com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeTasks
import com.pelnonix.android.ypmobile.intent.AddFavoriteCategoryIntent
import com.pelnonix.android.ypmobile.intent.EditProfileIntent
import com.pelnonix.android.ypmobile.intent.FavoriteAllBusinessIntent
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent
import com.pelnonix.android.ypmobile.intent.SettingsIntent
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent
import com.pelnonix.android.ypmobile.intent.UGCSearchIntent
import com.pelnonix.android.ypmobile.intent.ViewAllPhotoOrReviewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.UserImagesTask
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.task.UserReviewsTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsGetTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsGetTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteTabsGetTask
import com.pelnonix.android.ypmobile.util.AnimationUtils
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.PhotoList
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil
import com.pelnonix.android.ypmobile.util.SignInUtils
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.CircularImageView
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView
import com.pelnonix.android.ypmobile.view.FavoriteBusinessSwipeView
import com.pelnonix.android.ypmobile.view.PhotoGridItem
import com.pelnonix.android.ypmobile.view.ProfileReviewListItem
import com.pelnonix.android.ypmobile.view.UserCategoryGridItem
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Locale

class UserProfileActivity : YPContainerActivity(), View.OnClickListener,
        Session.Listener, UserReviewsFragment.OnProfileReviewsFragmentListener,
        UserImageGalleryFragment.OnProfileGalleryFragmentListener,
        FavoriteOrganizeTasks.OnShowProgressListener, FavoriteOrganizeTasks.ActivityInterface {
    /**
     * Animated GIF view inside loadingProgressBar. showLoadingProgress loads it each time the
     * spinner is shown.
     */
    private var bookProgressView: ImageView? = null
    /**
     * True only between onResume and onPause. updateProfileInformation checks it so the fade-in
     * animations run only while the screen is on display.
     */
    private var mActivityVisible = false
    /**
     * Total photo count, set by runTaskUserImages or the gallery fragment callback. A value above
     * zero makes recheckUi show the photo section and makes the header show the photo count.
     */
    private var mImagesTotal = 0
    /**
     * Total review count. It comes from the profile, the reviews fragment callback, or is reset to
     * 0 when no reviews come back. The review section's "(n)" label and the view-all rule (more
     * than 2) both read it.
     */
    private var mReviewsTotal = 0
    /**
     * User id that the review and photo fetches send. It comes from the profile or the "userId"
     * extra, and is set to null on sign-out, in which case those fetches run with a null id.
     */
    private var mUserid: String? = null
    private var mHelpfulVotesTotal = 0
    /**
     * When true, the next runTaskUpdateProfileUI only refreshes header details and clears the
     * flag, and onSessionChanged keeps the current totals. It is set by onClickProfileEdit and by
     * runTaskUserImages, and cleared by request code 2.
     */
    private var mProfileEditInitiated = false
    /**
     * Business unwrapped from the "business" bundle extra. It is the fallback business for review
     * detail and is handed on to photo detail and view-all screens.
     */
    private var mBusiness: Business? = null
    /**
     * Profile being shown. A null value is what makes runTaskUpdateProfileUI draw the signed-out
     * layout.
     */
    private var userProfile: UserProfile? = null
    /**
     * Set when the sign-in or sign-up button is pressed. onSessionChanged passes it as the error
     * flag of execUI(2, ...) and then clears it.
     */
    private var mSignUpProcessTriggeredInMyStuff = false

    private val mContext: Context = this@UserProfileActivity
    /**
     * Together with previousAction, this lets FavoritesBroadcastReceiver drop a repeat of the same
     * action arriving within 5 ms.
     */
    private var previousActionTimeStamp: Long = 0
    private var previousAction: String? = ""
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private var mReceiver: FavoritesBroadcastReceiver? = null
    private var loadingProgressBar: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var mNestedScrollView: NestedScrollView? = null
    /**
     * Recent favorite coupons. Each element is a Business carrying exactly one coupon.
     * runTaskCouponsUpdate lists at most the first three.
     */
    private var mRecentCoupons: Array<Business?>? = null
    /**
     * Recent favorite businesses, written into the rows mybook_recent_v_1, mybook_recent_v_2 and
     * so on. An index with no matching row view is skipped.
     */
    private var mRecentBusinesses: Array<Business?>? = null
    /**
     * Created only when the signed-out layout is drawn. It handles the Google sign-in result for
     * request code 9001.
     */
    private var mSignInUtils: SignInUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A null or unknown "profileType" matches neither "public" nor "private". String?.equals
        // returns false for null, so mIsPublicProfile keeps its default and the screen is drawn
        // straight away by execUI(2, false).
        val profileType = intent.getStringExtra("profileType")
        if (profileType.equals("private", ignoreCase = true)) {
            // Both this and mBusiness are assigned before super.onCreate runs.
            currentBottomNavId = R.id.action_me
        }

        // The extra is a Bundle that wraps a Business parcelable under the same "business" key.
        // The class-typed getParcelable overload exists only from API 33, so older devices use the
        // deprecated untyped call. A missing extra leaves mBusiness null.
        mBusiness = (intent.takeIf { it.hasExtra("business") }
            ?.run { getBundleExtra("business") })?.run {
            // Call the appropriate method based on API level
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("business", Business::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelable("business")
            }
        }

        super.onCreate(savedInstanceState)

        // Lets the layout draw behind the status bar with dark status icons. The top margin set
        // next pushes the header down by the status bar height so it is not covered.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContentView(R.layout.activity_user_profile)

        var params: RelativeLayout.LayoutParams? = null
        val profile_header = findViewById<RelativeLayout>(R.id.profile_header_layout)
        params = profile_header.layoutParams as RelativeLayout.LayoutParams
        params!!.setMargins(0, ViewUtil.getStatusBarHeight(this@UserProfileActivity), 0, 0)
        profile_header.layoutParams = params

        // The session user is read once here, and only the private branch uses it.
        val user = Data.appSession().user

        recyclerView = findViewById(R.id.coupon_recycler_view)
        loadingProgressBar = findViewById(R.id.view_progress_bar)
        bookProgressView = findViewById(R.id.book_progress_view)

        // The receiver must exist before updateBroadcastListeners registers it with mReceiver!!.
        mReceiver = FavoritesBroadcastReceiver()
        updateBroadcastListeners()

        // A public profile may arrive as a whole "profile" parcel, which already holds the totals,
        // so no profile fetch is needed. Otherwise only the "userId" extra is kept, and the
        // profile is fetched below.
        if (profileType.equals("public", ignoreCase = true)) {
            mIsPublicProfile = true
            userProfile = intent.getParcelableExtra("profile")

            if (userProfile == null) {
                if (intent?.hasExtra("userId") == true) {
                    mUserid = intent.getStringExtra("userId")
                }
            } else {
                mUserid = userProfile?.userId
                mReviewsTotal = userProfile?.reviewsCount ?: 0
                mHelpfulVotesTotal = userProfile?.totalHelpfulVotes ?: 0
            }
        } else if (profileType.equals("private", ignoreCase = true)) {
            mIsPublicProfile = false
            if (user != null) {
                userProfile = user.profile
                mUserid = userProfile?.userId
                mReviewsTotal = userProfile?.reviewsCount!!
                mHelpfulVotesTotal = userProfile?.totalHelpfulVotes ?: 0
            }
        }

        ViewUtil.addOnClickListeners(
            window.decorView,
            LogClickListener.get(this)
        )
        mNestedScrollView = findViewById(R.id.user_profile_nested_scrollview)
        // The profile is fetched (id 1) for a private profile with a known id, or for a public
        // profile that came without a parcel but with an id. Every other case draws at once from
        // what is already held. For example, a public profile with a parcel goes to execUI(2,
        // false), and a signed-out private screen draws the signed-out layout.
        if (mUserid != null && profileType.equals("private", ignoreCase = true)) {
            execBG(1, mUserid)
        } else if (profileType.equals(
                "public",
                ignoreCase = true
            ) && userProfile == null && mUserid != null
        ) {
            execBG(1, mUserid)
        } else {
            execUI(2, false)
        }
        // Reviews (1000) and photos (2000) are always requested, using whatever mUserid holds at
        // this point.
        execBG(1000)
        execBG(2000)

        val TV = findViewById<TextView>(R.id.notice_message)
        UIUtil.setParticularWordBold(TV, "Favorites")
        val TV1 = findViewById<TextView>(R.id.notice_message)
        UIUtil.setParticularWordBold(TV1, "Collection")

        // All of these clicks are routed through onClick.
        findViewById<View>(R.id.profile_settings).setOnClickListener(this)
        findViewById<View>(R.id.profile_edit).setOnClickListener(this)
        findViewById<View>(R.id.sign_in_with_yp).setOnClickListener(this)
        findViewById<View>(R.id.sign_up_with_yp).setOnClickListener(this)
        findViewById<View>(R.id.profile_public_back_arrow).setOnClickListener(this)
        findViewById<View>(R.id.me_add_photo).setOnClickListener(this)
        findViewById<View>(R.id.me_write_review).setOnClickListener(this)
    }

    /**
     * Called by the gallery fragment. It passes false to recheckUi, so no network-error dialog is
     * shown.
     */
    public override fun onGalleryCountChanged(numberOfImages: Int) {
        mImagesTotal = numberOfImages
        recheckUi(false)
    }

    /**
     * Called by the reviews fragment. It uses the same recheck as the gallery callback.
     */
    public override fun onReviewsCountChanged(numberOfReviews: Int) {
        mReviewsTotal = numberOfReviews
        recheckUi(false)
    }

    override fun onResume() {
        super.onResume()
        mActivityVisible = true
        // Subscribes to session changes so onSessionChanged can react to sign-in and sign-out.
        // removeListener in onDestroy undoes this.
        Data.appSession().addListener(this)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This wipes what the base class just saved, so a recreated activity gets an empty bundle
        // and rebuilds from its intent extras and fresh fetches.
        outState.clear()
    }


    override fun onPause() {
        super.onPause()
        mActivityVisible = false
    }

    override fun onDestroy() {
        super.onDestroy()
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(this@UserProfileActivity)
        // Matches the registration done in updateBroadcastListeners from onCreate.
        localBroadcastManager.unregisterReceiver(mReceiver!!)
        Data.appSession().removeListener(this)
    }

    // FavoriteOrganizeTasks.ActivityInterface
    override fun toastAndFinish(message: CharSequence?, sourceIntent: Intent?, toastDuration: Int) {
    }

    override fun showProgressBar(show: Boolean) {
        TODO("Not yet implemented")
    }

    /**
     * Registered as a field initializer, which satisfies the rule that activity result launchers
     * be registered before the activity is started. If the settings screen returns
     * RESULT_CANCELED, this profile screen finishes too.
     */
    private val startActivitySettingsIntent = registerForActivityResult<Intent, ActivityResult>(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_CANCELED) {
            finish()
        }
    }

    /**
     * Each request code refreshes the part its child screen may have changed. Codes 100, 101 and 1
     * react only to RESULT_OK. Any other result for them falls through to the Facebook callback
     * manager, as does every code not listed here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Edit profile screen. The edit flag is cleared whatever the result, and the profile
            // is fetched again only on RESULT_OK.
            requestCode == 2 -> {
                mProfileEditInitiated = false
                if (resultCode == RESULT_OK) {
                    execBG(1, userProfile!!.userId)
                }
            }

            // Review detail screen, opened from the review rows. Reviews are always fetched again
            // when it returns.
            requestCode == 106 -> execBG(1000)
            // Favorites and view-all screens. The spinner shown here is hidden in the finally
            // block of runTaskCollectionRequest (id 5).
            requestCode == 100 && resultCode == RESULT_OK -> {
                showLoadingProgress()
                execBG(5)
            }

            // Join landing screen, opened from the add-collection tile while signed out. If the
            // user is now signed in, the add-collection flow is launched again and the profile is
            // fetched.
            requestCode == 101 && resultCode == RESULT_OK -> {
                if (isUserSignedIn()) {
                    val addCategory = AddFavoriteCategoryIntent(applicationContext)
                    val task = FavoriteOrganizeTasks(applicationContext, this, this)
                    task.signInBeforeLaunch(
                        addCategory,
                        103
                    )
                    showLoadingProgress()
                    execBG(1, userProfile!!.userId)
                }
            }

            // Photo detail screen, opened from onClickPhoto.
            requestCode == 1 && resultCode == RESULT_OK -> execBG(2000)

            // Sign-in and sign-up screens, for any result. The header itself is redrawn by
            // onSessionChanged, and here only the id is refreshed before reviews and photos are
            // fetched again.
            requestCode == 104 || requestCode == 105 -> {
                val user = Data.appSession().user
                mUserid = user?.profile?.userId
                execBG(2000)
                execBG(1000)
            }

            // Google sign-in result, handled by the SignInUtils instance created in the signed-out
            // layout.
            requestCode == 9001 -> {
                mSignInUtils!!.handleGoogleSignInResult(data)
                userProfile?.let { execBG(1, it.userId) }
            }

            else -> {
                val callbackManager =
                    FacebookHelper.getInstance(this)!!
                        .callbackManager
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun runTaskFinishActivity() {
        finish()
    }

    /**
     * Sends one click to two logging calls: a bundle of prop and eVar pairs to admsClick, and a
     * bundle with the same code under "linkType" to ypcstClick. The sign-in, sign-up and my-book
     * loggers below follow the same pattern with their own codes.
     */
    private fun logSettingClick() {
        val settingsOmnitureData = Bundle()
        settingsOmnitureData.putString("prop6", "400")
        settingsOmnitureData.putString("eVar6", "400")
        settingsOmnitureData.putString("prop8", "account_mystuff")
        settingsOmnitureData.putString("eVar8", "account_mystuff")
        Log.admsClick(this, settingsOmnitureData)
        val settingsSplunkData = Bundle()
        settingsSplunkData.putString("linkType", "400")
        Log.ypcstClick(this, settingsSplunkData)
    }

    private fun logClickSignIn() {
        val signIn_signUp_omnitureData = Bundle()
        signIn_signUp_omnitureData.putString("prop6", "164")
        signIn_signUp_omnitureData.putString("eVar6", "164")
        signIn_signUp_omnitureData.putString("prop8", "account_mystuff")
        signIn_signUp_omnitureData.putString("eVar8", "account_mystuff")
        Log.admsClick(this, signIn_signUp_omnitureData)
        val signIn_signUp_splunkData = Bundle()
        signIn_signUp_splunkData.putString("linkType", "164")
        Log.ypcstClick(this, signIn_signUp_splunkData)
    }

    private fun logClickSignUp() {
        val signIn_signUp_omnitureData = Bundle()
        signIn_signUp_omnitureData.putString("prop6", "2540")
        signIn_signUp_omnitureData.putString("eVar6", "2540")
        signIn_signUp_omnitureData.putString("prop8", "account_mystuff")
        signIn_signUp_omnitureData.putString("eVar8", "account_mystuff")
        Log.admsClick(this, signIn_signUp_omnitureData)
        val signIn_signUp_splunkData = Bundle()
        signIn_signUp_splunkData.putString("linkType", "2540")
        Log.ypcstClick(this, signIn_signUp_splunkData)
    }

    private fun logClickMyBook() {
        val my_book_omniture_logging = Bundle()
        my_book_omniture_logging.putString("prop6", "490")
        my_book_omniture_logging.putString("eVar6", "490")
        my_book_omniture_logging.putString("prop8", "account_mystuff")
        my_book_omniture_logging.putString("eVar8", "account_mystuff")
        Log.admsClick(this, my_book_omniture_logging)

        val miroBundle = Bundle()
        miroBundle.putString("moi", "117")
        miroBundle.putString("linkType", "490")
        Log.ypcstClick(this, miroBundle)
    }

    /**
     * The flag set here makes the next execUI(2) refresh only the header. The result comes back as
     * request code 2 in onActivityResult. prop73 records which profile mode the edit started from.
     */
    private fun onClickProfileEdit() {
        mProfileEditInitiated = true
        val editProfileIntent = EditProfileIntent(this)
        editProfileIntent.setProfileEdit(true)
        editProfileIntent.setUserProfile(userProfile)
        startActivityForResult(editProfileIntent, 2)
        val omniture = Bundle()
        omniture.putString("prop6", "479")
        omniture.putString("eVar6", "479")
        omniture.putString("prop73", if (mIsPublicProfile) "public" else "private")
        omniture.putString("prop8", "account_mystuff")
        omniture.putString("eVar8", "account_mystuff")
        Log.admsClick(this, omniture)
    }

    /**
     * The image list is handed over through the PhotoList singleton rather than as intent extras.
     * The clicked tile's tag holds its index, set in runTaskUpdateProfileUIWithImages. Request
     * code 1 makes onActivityResult fetch the photos again on RESULT_OK.
     */
    private fun onClickPhoto(v: View, images: ArrayList<Image>) {
        val intent = PhotoDetailIntent(this, true)
        intent.setBusiness(mBusiness)
        intent.setFromProfile(true)
        intent.setIsPrivate(!mIsPublicProfile)
        intent.setUserProfile(userProfile)
        PhotoList.getInstance().images = images
        intent.setImagesTotal(images.size)
        intent.setImagePosition(v.tag as Int)
        startActivityForResult(intent, 1)

        val omniture = Bundle()
        omniture.putString("prop6", "1518")
        omniture.putString("eVar6", "1518")
        omniture.putString("prop8", "account_profile_photo")
        omniture.putString("eVar8", "account_profile_photo")
        Log.admsClick(this, omniture)
    }

    private fun onClickSettings() {
        val intent = SettingsIntent(this)
        // Uses the result launcher, so cancelling out of settings also finishes this screen.
        startActivitySettingsIntent.launch(intent)
    }

    /**
     * Maps each task id to its handler. Fetches live in 1 and 2 (profile), 1000 to 1002 (reviews),
     * 2000 to 2002 (photos), 4 and 10 (recent favorites), 5 and 11 (collections), 8 and 9
     * (coupons), 12 (business rows) and 102 (notes). Any exception a handler throws is printed and
     * swallowed, so the rest of that handler is skipped without crashing the screen.
     */
    override fun runTask(id: Int, vararg args: Any?) {
        try {
            when (id) {
                0 -> runTaskFinishActivity()
                3 -> runTaskRatemePopup(
                    *args
                )

                5 -> runTaskCollectionRequest(*args)
                11 -> runTaskUpdateCollections()
                102 -> runTaskNoteUpdated(*args)
                8 -> runTaskCouponsRequestNew(*args)
                9 -> runTaskCouponsUpdate()
                4 -> runTaskGetUserRecentFavorites()
                // Posted when the recent-favorites fetch ends. args[0] is the network-error flag
                // that recheckUi shows a dialog for.
                10 -> {
                    runTaskCouponsUpdate()
                    runTaskUpdateFavoriteBusinesses()
                    runTaskUpdateCollections()
                    recheckUi(*args)
                }

                12 -> runTaskUpdateFavoriteBusinesses()
                1 -> runTaskUserProfile(*args)
                2000 -> runTaskUserImages()
                // The list is the ArrayList built from the fetch result in runTaskUserImages.
                2001 -> runTaskUpdateProfileUIWithImages(args[0] as ArrayList<Image>)
                // No image array came back, so the photo section is hidden.
                2002 -> {
                    findViewById<LinearLayout>(R.id.user_photos_data_container).visibility =
                        View.GONE
                    recheckUi(false)
                }

                2 -> runTaskUpdateProfileUI(*args)
                1000 -> runTaskGetReviews()
                1001 -> {
                    // Posted by runTaskGetReviews with the review list and the helpful-vote total.
                    val reviews = args[0] as List<Review>
                    val voteCount = args[1] as Int
                    runTaskUpdateProfileUIWithReviews(reviews, voteCount)
                }

                // No review array came back, so the review section is hidden.
                1002 -> {
                    findViewById<LinearLayout>(R.id.user_review_data_container).visibility =
                        View.GONE
                    recheckUi(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing if a dialog is already in the foreground. execute() returns the pressed button.
     * Negative records a refusal, positive opens the store listing for this package and records a
     * rating, and any other value records "may rate later".
     */
    private fun runTaskRatemePopup(vararg params: Any?) {
        val rateMeTask = DialogTask(this)
        if (!rateMeTask.isDialogInForeground) {
            try {
                rateMeTask.setDialog(RateTheAppDialog::class.java)
                val which = rateMeTask.execute() as Int
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        Data.ypUserAction().addUserAction(
                            YPUserAction.ACTION_ID.YPUserActionRefusedToRate,
                            false,
                            false
                        )
                    }

                    DialogInterface.BUTTON_POSITIVE -> {
                        startActivity(BuildUtil.getStoreIntent(this, packageName))
                        Data.ypUserAction().addUserAction(
                            YPUserAction.ACTION_ID.YPUserActionRatedTheApp,
                            false,
                            false
                        )
                    }

                    else -> {
                        Data.ypUserAction().addUserAction(
                            YPUserAction.ACTION_ID.YPUserActionMayRateLater,
                            false,
                            false
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Draws the favorite-business block. The label shows the session's total, for example "(5)".
     * "View all" appears only when the total is above 3, because at most three recent rows are
     * shown. With no recent businesses the rows and the header are hidden, and the empty state is
     * left for recheckUi to decide.
     */
    private fun runTaskUpdateFavoriteBusinesses() {
        findViewById<TextView>(R.id.favorite_businesses_count).text = String.format(
            "(%d)",
            Data.myBookSession().totalBusinessesCount
        )

        val favoritesAllView = findViewById<TextView>(R.id.favorite_businesses_view_all)
        favoritesAllView.visibility =
            if (((Data.myBookSession().totalBusinessesCount).toInt() > 3)) View.VISIBLE else View.GONE
        favoritesAllView.setOnClickListener { v: View? ->
            val intent =
                FavoriteAllBusinessIntent(applicationContext)
            // Request code 100 makes onActivityResult fetch the collections again on RESULT_OK.
            startActivityForResult(intent, 100)
            logClickMyBook()
        }

        if (mRecentBusinesses == null || mRecentBusinesses!!.isEmpty()) {
            findViewById<View>(R.id.mybook_recent_v_1).visibility = View.GONE
            findViewById<View>(R.id.mybook_recent_v_2).visibility = View.GONE
            findViewById<View>(R.id.mybook_recent_v_3).visibility = View.GONE
            findViewById<View>(R.id.viewCouponHeaderMargin).visibility = View.GONE
            findViewById<View>(R.id.favorite_businesses_view).visibility = View.GONE
        } else {
            findViewById<View>(R.id.zero_state_container).visibility = View.GONE
            findViewById<View>(R.id.favorites_data_container).visibility = View.VISIBLE
            findViewById<View>(R.id.favorite_businesses_view).visibility = View.VISIBLE
            findViewById<View>(R.id.viewCouponHeaderMargin).visibility = View.VISIBLE

            // Row views are looked up by name. For i = 0 the name is
            // "<package>:id/mybook_recent_v_1". If no such id exists, getIdentifier returns 0, no
            // view is found, and the null check skips that business.
            for (i in mRecentBusinesses!!.indices) {
                val favoriteBusinessSwipeView = findViewById<FavoriteBusinessSwipeView>(
                    getResId(
                        "$packageName:id/mybook_recent_v_%d", i + 1
                    )
                )
                if (favoriteBusinessSwipeView != null) {
                    favoriteBusinessSwipeView.setData(mRecentBusinesses!![i], i)
                    favoriteBusinessSwipeView.visibility = View.VISIBLE
                    favoriteBusinessSwipeView.setSupportFragmentManager(supportFragmentManager)
                    favoriteBusinessSwipeView.setOptionsEnabled(false)
                    favoriteBusinessSwipeView.invalidate()
                }
            }
        }
    }


    /**
     * Rebuilds the collection strip from Data.myBookSession().collections. A collection is shown
     * if its count is above 0 or its type is "user_defined" in any case. When the stored
     * all-favorites count is positive, an all-favorites tile is put first and an add tile last.
     * For example, counts 3, 0 and 0 for a user_defined type give two tiles and the label " (2)".
     */
    private fun runTaskUpdateCollections() {
        // Used only by the add tile's listener to launch the add-collection screen for signed-in
        // users.
        val task = FavoriteOrganizeTasks(applicationContext, this, this)
        val collectionsViewGroup = findViewById<LinearLayout>(R.id.srp_collection_content)
        collectionsViewGroup.removeAllViews()
        var usedCollectionsCount =
            0
        for (x in 0 until Data.myBookSession().collections.size) {
            val collection = UserCategoryGridItem(this, false)
            if ((Data.myBookSession().collections[x].count) > 0 ||
                ("user_defined" == Data.myBookSession().collections[x].type.lowercase(Locale.getDefault()))
            ) {
                collection.setData(Data.myBookSession().collections[x])
                collection.setOnClickListener { v: View? ->
                    val intent =
                        FavoriteAllBusinessIntent(applicationContext)
                    intent.setCategory(Data.myBookSession().collections[x])
                    startActivityForResult(intent, 100)
                }
                collectionsViewGroup.addView(collection)
                usedCollectionsCount++
            }
        }
        // The count is stored by runTaskCollectionRequest from the response's total_count, or 0 if
        // that fetch failed.
        if (Data.appSettings().allFavoriteBusinessCount().get()!!.toInt() > 0) {
            findViewById<View>(R.id.user_collection_stats_view).visibility = View.VISIBLE
            // Counts only the qualifying collections, not the all-favorites or add tiles. It is
            // shown only when above 1, so a single collection gives an empty label.
            val countLabel = if (usedCollectionsCount > 1) " ($usedCollectionsCount)" else ""
            findViewById<TextView>(R.id.favorites_collection_count).text = String.format(
                "%s", countLabel
            )
            val collection = UserCategoryGridItem(this, false)
            collection.setDataAllFavorite(Data.appSettings().allFavoriteBusinessCount().get()!!.toInt())
            collection.setOnClickListener { v: View? ->
                startActivityForResult(
                    FavoriteAllBusinessIntent(applicationContext),
                    100
                )
            }
            // Index 0 puts this tile before the collections already added.
            collectionsViewGroup.addView(collection, 0) // add to front

            //Add collections aka + button
            val addFolders = UserCategoryGridItem(this, true)
            addFolders.setOnClickListener { v: View? ->
                val addCategory = AddFavoriteCategoryIntent(applicationContext)
                // Signed-in users add a collection; others go to the join landing screen
                if (isUserSignedIn()) {
                    task.signInBeforeLaunch(
                        addCategory,
                        103
                    )
                } else {
                    val startJoinLandingIntent =
                        JoinLandingIntent(applicationContext)
                    // Request code 101 makes onActivityResult retry the add-collection flow once
                    // the user has signed in.
                    startActivityForResult(
                        startJoinLandingIntent,
                        101
                    )
                }
            }
            collectionsViewGroup.addView(addFolders)
        } else {
            findViewById<View>(R.id.user_collection_stats_view).visibility = View.GONE
        }
        val hsv = findViewById<HorizontalScrollView>(R.id.scrollview_collection)
        // Resets the strip to its start after the tiles are replaced.
        hsv.fullScroll(View.FOCUS_LEFT)

        recheckUi(false)
    }


    // Adds or removes the note on every recent business with the same ypid
    private fun runTaskNoteUpdated(vararg params: Any?) {
        // params holds the broadcast intent, which carries a BusinessNote under "note", and a flag
        // that is true for added or edited notes and false for removed ones. A business matches
        // when its impression ypId equals the note's ypid.
        val intent = params[0] as Intent

        val noteAdded: Boolean = params[1] as Boolean
        val row: BusinessNote = intent.getParcelableExtra<BusinessNote>("note")!!

        val ypid = row.ypid
        if ((ypid != null) && (mRecentBusinesses != null)) {
            for (favorite in mRecentBusinesses!!) {
                if (ypid == favorite!!.impression!!.ypId) {
                    if (noteAdded) insertNote(favorite, row)
                    else removeNote(favorite, row)
                }
            }
        }
    }

    /**
     * Signed in here means a session user exists and is signed in to YP. Other session users count
     * as signed out.
     */
    private fun isUserSignedIn(): Boolean {
        val user = Data.appSession().user
        return (user != null && user.isSignedInToYP)
    }

    /**
     * Keeps every note whose noteid differs from the removed one. hasNote follows whether any note
     * is left, and execUI(12) redraws the business rows. If the business has no notes, nothing
     * changes and nothing is redrawn.
     */
    private fun removeNote(favorite: Business, row: BusinessNote) {
        val notes = favorite.notes
        if (notes != null && notes.isNotEmpty()) {
            val newNotes = ArrayList<BusinessNote?>()
            for (c in notes) {
                if (row.noteid != c.noteid) {
                    newNotes.add(c)
                }
            }
            favorite.notes = newNotes.toTypedArray<BusinessNote?>()
            favorite.hasNote = !newNotes.isEmpty()
            execUI(12)
        }
    }


    /**
     * The new note goes first, followed by the existing ones. For example, notes [a, b] become
     * [row, a, b]. hasNote is set and the rows are redrawn.
     */
    private fun insertNote(favorite: Business, row: BusinessNote) {
        val values: MutableList<BusinessNote?> = ArrayList<BusinessNote?>()
        values.add(row)

        val notes = favorite.notes
        if (notes != null) {
            values.addAll(Arrays.asList<BusinessNote?>(*notes))
        }

        favorite.notes = values.toTypedArray<BusinessNote?>()
        favorite.hasNote = true
        execUI(12)
    }

    /**
     * A private profile fetch sends the session access token, and a public one sends none. On
     * success the totals are copied, and if the fetched profile belongs to the session user it
     * replaces the session's copy. A null result leaves the screen through exit(). A thrown
     * exception is only printed, and the screen keeps what it showed before.
     */
    private fun runTaskUserProfile(vararg params: Any?) {
        val userId = params[0] as String
        val userProfileGetTask = UserProfileTask(this)
        userProfileGetTask.setUserId(userId)
        if (!mIsPublicProfile) {
            userProfileGetTask.setAccessToken(Data.appSession().user!!.accessToken)
        }

        try {
            userProfile = userProfileGetTask.execute()
            if (userProfile != null) {
                mReviewsTotal = userProfile!!.reviewsCount
                mHelpfulVotesTotal = userProfile!!.totalHelpfulVotes

                val user = Data.appSession().user
                if (user != null) {
                    if (user.profile!!.userId == userProfile!!.userId) {
                        // this user
                        user.profile = userProfile
                    }
                }
                execUI(2, false)
            } else {
                exit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the header from userProfile. For the avatar, an avatarUrl is loaded by download, else
     * the avatarImage bitmap is used, else initials are drawn over a background color that
     * PhotoUtil picks from the user id, with the default avatar icon. Nothing happens when
     * userProfile is null.
     */
    private fun updateProfileInformation() {
        val profileImage =
            findViewById<CircularImageView>(R.id.profile_photo)
        val profileImageInitials =
            findViewById<CircularNetworkImageView>(R.id.profile_name_image)

        val userProfile = this.userProfile
        if (userProfile != null) {
            profileImage.setUserInitials(userProfile.displayName, 22)
            // Both avatar views are hidden first so that only the branch chosen below becomes
            // visible again.
            profileImage.visibility = View.GONE
            profileImageInitials.visibility = View.GONE

            val profileImageUrl = userProfile.avatarUrl

            if (profileImageUrl != null) {
                profileImage.visibility = View.VISIBLE
                profileImage.setImageGlideDownload(profileImageUrl)
            } else {
                val resource = userProfile.avatarImage

                profileImageInitials.visibility = View.VISIBLE
                if (resource != null) {
                    profileImageInitials.setImageBitmap(resource)
                } else {
                    // Photo initials
                    val userId = userProfile.userId!!

                    val randomColorId = PhotoUtil.getAvatarBackgroundColor(mContext, userId)
                    profileImageInitials.setUserInitials(userProfile.displayName, 45)
                    val randomIconId = PhotoUtil.getDefaultAvatarIcon()
                    profileImageInitials.setBackgroundColor(
                        resources.getColor(randomColorId)
                    )
                    profileImageInitials.setLocalDrawableResource(randomIconId)
                }
            }

            // Profile name
            if (!TextUtils.isEmpty(userProfile.displayName)) {
                // Only the first character is upper-cased, so "jane doe" is shown as "Jane doe".
                var profile = userProfile.displayName
                profile = profile!!.substring(0, 1).uppercase(Locale.getDefault()) +
                        profile.substring(1)

                val tv_profile_name = findViewById<TextView>(R.id.profile_name)
                tv_profile_name.text = profile
                if (mActivityVisible) {
                    tv_profile_name.startAnimation(
                        AnimationUtils.fadeInOutAnimation(
                            tv_profile_name,
                            false,
                            500
                        )
                    )
                }
                findViewById<TextView>(R.id.profile_name).visibility = View.VISIBLE
            }

            val tv_city_state = findViewById<TextView>(R.id.profile_member_city_state)
            // The city gets a trailing comma even when no state follows. City "Austin" with state
            // "TX" gives "Austin,TX", city alone gives "Austin,", and state alone gives "TX". The
            // line is hidden when both are empty.
            val city_state = StringBuilder()
            if (!TextUtils.isEmpty(userProfile.city)) {
                city_state.append(userProfile.city)
                city_state.append(",")
            }
            if (!TextUtils.isEmpty(userProfile.state)) {
                city_state.append(userProfile.state)
            }
            val str_city_state = city_state.toString()

            // Profile city, state
            if (!TextUtils.isEmpty(str_city_state)) {
                tv_city_state.text = str_city_state
                tv_city_state.visibility = View.VISIBLE
                if (mActivityVisible) {
                    tv_city_state.startAnimation(
                        AnimationUtils.fadeInOutAnimation(
                            tv_city_state,
                            false,
                            500
                        )
                    )
                }
            } else {
                tv_city_state.visibility = View.GONE
            }

            findViewById<TextView>(R.id.me_user_review_count).text =
                mReviewsTotal.toString()
            // The photo count is written only when positive. A count already on screen is left as
            // it is when the total drops to 0.
            if (mImagesTotal > 0) {
                findViewById<TextView>(R.id.me_user_photo_count).visibility = View.VISIBLE
                findViewById<TextView>(R.id.me_user_photo_count).text =
                    mImagesTotal.toString()
            }
            findViewById<TextView>(R.id.me_user_helpful_count).text =
                mHelpfulVotesTotal.toString()
        }
    }

    private fun showDialogAboutVerifyAccount() {
        val manager = supportFragmentManager
        val dialog = AboutVerifyAccountDialog()
        dialog.show(manager, "fragment_login_info_screen")
    }

    /**
     * Lays out the header for the current mode. A set mProfileEditInitiated takes the short path,
     * which only refreshes the profile details. Otherwise the public or private controls are
     * shown, followed by either the signed-out layout (no userProfile) or the profile layout. A
     * passed error flag is not read here.
     */
    private fun runTaskUpdateProfileUI(vararg params: Any?) {
        if (mProfileEditInitiated) {
            mProfileEditInitiated = false
            updateProfileInformation()
            return
        }
        if (mIsPublicProfile) {
            findViewById<View>(R.id.profile_public_back_arrow).visibility = View.VISIBLE
            findViewById<View>(R.id.profile_settings).visibility = View.GONE
            findViewById<View>(R.id.profile_edit).visibility = View.GONE
            findViewById<View>(R.id.me_write_review).visibility = View.GONE
            findViewById<View>(R.id.me_add_photo).visibility = View.GONE
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space in the header for private
            // profiles.
            findViewById<View>(R.id.profile_public_back_arrow).visibility = View.INVISIBLE
            findViewById<View>(R.id.profile_settings).visibility = View.VISIBLE
            findViewById<View>(R.id.profile_edit).visibility = View.VISIBLE
            findViewById<View>(R.id.me_write_review).visibility = View.VISIBLE
            findViewById<View>(R.id.me_add_photo).visibility = View.VISIBLE
        }
        // Signed-out layout. The sign-in header and empty state are shown, the data sections are
        // hidden, and a default avatar is drawn. A SignInUtils is created to handle request code
        // 9001.
        if (userProfile == null) {
            findViewById<View>(R.id.profile_header_signout_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.favorites_data_container).visibility = View.GONE
            findViewById<View>(R.id.user_review_data_container).visibility = View.GONE
            findViewById<View>(R.id.user_photos_data_container).visibility = View.GONE
            findViewById<View>(R.id.profile_settings).visibility = View.VISIBLE
            (findViewById<View>(R.id.profile_settings) as ImageView)
                .setImageResource(R.drawable.ic_me_settings_black)

            findViewById<View>(R.id.zero_state_container).visibility = View.VISIBLE


            findViewById<View>(R.id.profile_photo).visibility = View.GONE
            findViewById<View>(R.id.profile_name_image).visibility = View.GONE
            findViewById<View>(R.id.profile_header_signed_or_public_layout).visibility = View.GONE
            findViewById<View>(R.id.profile_edit).visibility = View.GONE

            val emptyProfilePhoto =
                findViewById<CircularNetworkImageView>(R.id.empty_photo)
            val resource: Int = PhotoUtil.getDefaultAvatarIcon()

            emptyProfilePhoto.setBackgroundColor(
                resources.getColor(R.color.bg_profile_avatar_4)
            )
            emptyProfilePhoto.setLocalDrawableResource(resource)
            emptyProfilePhoto.clearUserInitials()

            mSignInUtils = SignInUtils(this, supportFragmentManager)
            mSignInUtils!!.setLaunchedFrom(1)
        } else {
            findViewById<View>(R.id.profile_photo).visibility = View.VISIBLE
            // Resource 0 removes the header's background drawable.
            findViewById<View>(R.id.profile_header_layout).setBackgroundResource(0)
            findViewById<View>(R.id.profile_header_signout_layout).visibility = View.GONE
            findViewById<View>(R.id.profile_header_signed_or_public_layout).visibility = View.VISIBLE

            findViewById<View>(R.id.zero_state_container).visibility = View.GONE
            (findViewById<View>(R.id.profile_settings) as ImageView)
                .setImageResource(R.drawable.ic_me_settings)
            // For public profiles, settings and edit stay hidden as set above.
            if (!mIsPublicProfile) {
                findViewById<View>(R.id.profile_settings).visibility = View.VISIBLE
                findViewById<View>(R.id.profile_edit).visibility = View.VISIBLE
            }
            updateProfileInformation()
        }
    }

    /**
     * Fetches only the first two reviews (offset 0, limit 2) to fill the two review rows. A token
     * is sent for a private profile, or for a public one when the session user has a token.
     * mReviewsTotal is not taken from this response; it is only reset to 0 when the review array
     * is absent.
     */
    private fun runTaskGetReviews() {
        val reviewTask = UserReviewsTask(this)
        reviewTask.setUserId(mUserid)
        reviewTask.setOffset(0)
        reviewTask.setLimit(2)

        val user = Data.appSession().user
        if (!mIsPublicProfile || (user != null && user.accessToken != null)) {
            reviewTask.setAccessToken(Data.appSession().user!!.accessToken)
        }
        try {
            var reviews: List<Review?>? = null
            val reviewArray = reviewTask.execute()

            if (reviewArray.reviews != null) {
                reviews = Arrays.asList<Review?>(*reviewArray.reviews!!)
                execUI(1001, reviews, reviewArray.totalHelpfulVotes)
            } else {
                mReviewsTotal = 0
                execUI(1002)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the first row, then the second row if a second review exists. The view-all link is
     * shown when the total is above 2. For example, a total of 5 with 2 reviews fetched shows two
     * rows and the link, while a total of 1 shows one row and no link.
     */
    private fun runTaskUpdateProfileUIWithReviews(reviews: List<Review>, moreReviews: Int) {
        if (reviews.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.user_review_data_container).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.user_review_count).text = String.format(
                "(%d)", mReviewsTotal
            )
            val review1 = findViewById<ProfileReviewListItem>(R.id.review_1)
            val review2 = findViewById<ProfileReviewListItem>(R.id.review_2)
            val user_review_view_all = findViewById<TextView>(R.id.user_review_view_all)

            // One list is shared by both row listeners and cleared on each click. The detail
            // screen therefore gets only the clicked review, at position 0, with totalReviewsCount
            // 1.
            val distinctReviews: ArrayList<Review> = ArrayList()

            review1.visibility = View.VISIBLE
            review1.setData(reviews[0])

            review1.setOnClickListener { _ -> // Review 1 click listener
                val reviewTask = ReviewDetailIntent(mContext)

                // A review without its own business falls back to the business this screen was
                // opened with.
                reviewTask.setBusiness(reviews[0].business ?: mBusiness)

                distinctReviews.clear()
                distinctReviews.add(reviews[0])
                reviewTask.setReviews(distinctReviews)
                reviewTask.setReviewPosition(0)
                reviewTask.putExtra("isPrivate", !mIsPublicProfile)
                reviewTask.putExtra("totalReviewsCount", distinctReviews.size)
                // Request code 106 makes onActivityResult fetch the reviews again, whatever the
                // result.
                startActivityForResult(reviewTask, 106)
            }

            // Do we have more than 1 review, then we can display at least 2 reviews
            if (reviews.size > 1) {
                review2.visibility = View.VISIBLE
                review2.setData(reviews[1])
                review2.hideDivider()
                review2.setOnClickListener { _ -> // Review 2 click listener

                    val reviewTask = ReviewDetailIntent(mContext)

                    distinctReviews.clear()
                    distinctReviews.add(reviews[1])

                    reviewTask.setBusiness(reviews[1].business ?: mBusiness)

                    reviewTask.setReviews(distinctReviews)
                    reviewTask.setReviewPosition(0)
                    reviewTask.putExtra("isPrivate", !mIsPublicProfile)
                    reviewTask.putExtra("totalReviewsCount", distinctReviews.size)
                    startActivityForResult(reviewTask, 106)
                }
            } else {
                review2.visibility = View.GONE
            }

            // We show 2 reviews in the activity, we should display review view-all if there are 3 or more reviews
            if (mReviewsTotal > 2) {
                user_review_view_all.visibility = View.VISIBLE
                user_review_view_all.setOnClickListener(this)
            } else {
                user_review_view_all.visibility = View.GONE
            }
        } else {
            findViewById<View>(R.id.user_review_data_container).visibility = View.GONE
        }
    }

    /**
     * Fetches up to 10 photos. mProfileEditInitiated is set so that the execUI(2) following the
     * grid draw takes the short path in runTaskUpdateProfileUI, which only refreshes the header
     * and its photo count. The grid is drawn first (2001), then the header.
     */
    private fun runTaskUserImages() {
        val imageTask = UserImagesTask(this)
        imageTask.setUserId(mUserid)
        imageTask.setOffset(0)
        imageTask.setLimit(10)
        if (!mIsPublicProfile) {
            imageTask.setAccessToken(Data.appSession().user!!.accessToken)
        }
        try {
            val result = imageTask.execute()
            val images = result.images

            if (images != null) {
                // The total comes from the response's count, not from the number of images in this
                // page.
                mImagesTotal = result.imagesCount
                val imageList = ArrayList(images.asList())
                mProfileEditInitiated = true
                execUI(2001, imageList)
                // Refresh the profile header so the new photo count is shown
                execUI(2)
            } else {
                mImagesTotal = 0
                execUI(2002)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the photo strip with one 140dp tile per image. Each tile's tag is its index, for
     * example 0 to 5 for six images, and onClickPhoto reads that tag. "View all" depends on how
     * many images were returned (more than 4), not on the total. The strip is scrolled back to its
     * start.
     */
    private fun runTaskUpdateProfileUIWithImages(images: ArrayList<Image>) {
        var resId: Int
        if (!images.isEmpty()) {
            findViewById<LinearLayout>(R.id.user_photos_data_container).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.photos_count).text = String.format("(%d)", mImagesTotal)
            val tv_photo_view_all =
                findViewById<TextView>(R.id.user_photo_view_all)
            tv_photo_view_all.visibility = if (images.size > 4) View.VISIBLE else View.GONE

            tv_photo_view_all.setOnClickListener(this)
            val photosContent = findViewById<LinearLayout>(R.id.photos_content)
            photosContent.removeAllViews()
            resId = 0
            for (image in images) {
                val profilePhotoItem =
                    PhotoGridItem(
                        mContext,
                        true
                    )
                // 140 in dp is a custom size
                profilePhotoItem.setLayout(
                    ViewUtil.convertDp(140, mContext),
                    ViewUtil.convertDp(140, mContext),
                    ViewUtil.convertDp(
                        140,
                        mContext
                    )
                )

                profilePhotoItem.id = R.id.griditem

                photosContent.addView(profilePhotoItem)
                profilePhotoItem.tag = resId
                profilePhotoItem.configureCDN(
                    image.imagePath,
                    R.id.griditem_photo,
                    resId,
                    image.caption != null
                )
                profilePhotoItem.setOnClickListener { view ->
                    onClickPhoto(
                        profilePhotoItem,
                        images
                    )
                }

                resId++
            }
            val tv_photos = findViewById<HorizontalScrollView>(R.id.scrollview_photos)
            tv_photos.fullScroll(View.FOCUS_LEFT)
        } else {
            findViewById<LinearLayout>(R.id.user_photos_data_container).visibility = View.GONE
        }
        recheckUi(false)
    }

    /**
     * Runs on the UI thread, so background handlers may call it. params[0] must be the Boolean
     * network-error flag. When there are no bookmarks, coupons or photos, the empty state is shown
     * only if there are also no reviews; with reviews alone, the visibility is left as it is.
     * Otherwise the zero state is hidden and each section follows its own flag.
     */
    private fun recheckUi(vararg params: Any?) {
        runOnUiThread {
            val hasReviews = mReviewsTotal > 0
            val hasUserPhotos = mImagesTotal > 0
            var hasRecentBookmarks: Boolean
            var hasRecentCoupons: Boolean

            // Bookmarks count as present if either the session's businesses or the recent
            // businesses are non-empty. Coupons are checked the same way on the next lines.
            hasRecentBookmarks = !Data.myBookSession().businesses.isNullOrEmpty() ||
                    !mRecentBusinesses.isNullOrEmpty()
            var coupons = Data.myBookSession().coupons

            hasRecentCoupons = (coupons.isNullOrEmpty() == false) || (mRecentCoupons.isNullOrEmpty() == false)

            if ((hasRecentBookmarks == false) && (hasRecentCoupons == false) && (hasUserPhotos == false)
            ) {
                if ((hasReviews == false) && (hasUserPhotos == false)
                ) {
                    justShowEmptyState()
                }
            } else {
                findViewById<View>(R.id.zero_state_container).visibility = View.GONE

                findViewById<View>(R.id.favorites_data_container).visibility =
                    if ((hasRecentBookmarks)) View.VISIBLE else View.GONE
                findViewById<View>(R.id.coupon_recycler_view).visibility =
                    if ((hasRecentCoupons)) View.VISIBLE else View.GONE
                findViewById<View>(R.id.user_photos_data_container).visibility =
                    if ((hasUserPhotos)) View.VISIBLE else View.GONE
            }

            //Error handling
            val expectedNetworkError = params[0] as Boolean
            if (expectedNetworkError) {
                showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
            }
        }
    }

    private fun justShowEmptyState() {
        findViewById<View>(R.id.zero_state_container).visibility = View.VISIBLE
        findViewById<View>(R.id.favorites_data_container).visibility = View.GONE
        findViewById<View>(R.id.user_review_data_container).visibility = View.GONE
        findViewById<View>(R.id.user_photos_data_container).visibility = View.GONE
    }


    /**
     * Ignores an action that repeats the previous one within 5 ms. For example, NOTE_ADDED at 100
     * ms and again at 103 ms runs once, and a third at 105 ms runs again. Coupon changes fetch the
     * recent favorites (4), collection-level changes fetch the collections (5), and note changes
     * update the matching businesses (102).
     */
    private inner class FavoritesBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (previousAction != action ||
                (System.currentTimeMillis() - previousActionTimeStamp) >= 5
            ) {
                // The previous action and time are updated only when an action is handled, so
                // dropped repeats do not extend the window.
                previousAction = action
                previousActionTimeStamp = System.currentTimeMillis()

                // Business added/removed broadcasts are ignored here
                if (action != YPBroadcast.FAVORITE_BUSINESS_ADDED &&
                    action != YPBroadcast.FAVORITE_BUSINESS_REMOVED
                ) {
                    if (action == YPBroadcast.FAVORITE_COUPON_ADDED ||
                        action == YPBroadcast.FAVORITE_COUPON_REMOVED
                    ) execBG(4)
                    else if (action == YPBroadcast.FAVORITE_SCOPE_CHANGED ||
                        action == YPBroadcast.FAVORITE_CHANGED ||
                        action == YPBroadcast.FAVORITE_BUSINESS_ORGANIZED
                    ) execBG(5)
                    else if (action == YPBroadcast.NOTE_ADDED ||
                        action == YPBroadcast.NOTE_EDITED
                    ) execBG(102, intent, true)

                    else if (action == YPBroadcast.NOTE_REMOVED) execBG(
                        102,
                        intent,
                        false
                    )
                }
            }
        }
    }


    /**
     * Fills the coupon count label from the session total, for example "(7)", and shows a view-all
     * link to the full coupon list when the total is above 3.
     */
    private fun updateCouponCounter(vararg params: Any?) {
        findViewById<View>(R.id.relative_layout_coupon_header).visibility = View.GONE

        findViewById<TextView>(R.id.textViewCouponCount).text = String.format(
            "(%d)", Data.myBookSession().totalCouponsCount
        )

        if ((Data.myBookSession().totalCouponsCount).toInt() > 3) {
            findViewById<View>(R.id.textViewViewAll).visibility = View.VISIBLE

            findViewById<View>(R.id.textViewViewAll).setOnClickListener { v: View? ->
                val favoriteCoupons =
                    Intent(applicationContext, FavoriteAllCouponsActivity::class.java)
                startActivity(favoriteCoupons)
            }
        } else {
            findViewById<View>(R.id.textViewViewAll).visibility = View.GONE
        }
    }

    /**
     * Redraws the coupon list from mRecentCoupons. When there are none, an empty adapter replaces
     * the old items and the list is hidden. Otherwise a new vertical adapter gets the first three
     * non-null coupons. For example, five recent coupons show three rows, and a session total of 7
     * shows "(7)" with view all.
     */
    private fun runTaskCouponsUpdate(vararg params: Any?) {
        if ((mRecentCoupons == null) || (mRecentCoupons!!.isEmpty() == true)) {
            recyclerView!!.adapter = CouponAdapter(this)
            findViewById<View>(R.id.relative_layout_coupon_header).visibility = View.GONE
            recyclerView!!.visibility = View.GONE
            recheckUi(false)
        } else {
            updateCouponCounter(Data.myBookSession().totalCouponsCount)

            //Display Recycler View
            recyclerView!!.visibility = View.VISIBLE //show
            findViewById<View>(R.id.zero_state_container).visibility = View.GONE
            findViewById<View>(R.id.favorites_data_container).visibility =
                View.VISIBLE
            findViewById<View>(R.id.coupon_recycler_view).visibility = View.VISIBLE
            //Display Last RecentCoupons in Recycler View
            val layoutManager =
                LinearLayoutManager(this)
            layoutManager.orientation =
                LinearLayoutManager.VERTICAL
            recyclerView!!.setLayoutManager(layoutManager)
            val list = ArrayList<Business>()
            val adapter =
                CouponAdapter(this@UserProfileActivity)
            for (coupon in mRecentCoupons!!.filterNotNull()) {
                list.add(coupon)
                if (list.size == 3) break
            }
            adapter.addAll(list)
            recyclerView!!.adapter = adapter
            recheckUi(false)
        }
    }

    // Fetches every page up to the current one in a single request; only the first page is cached
    private fun runTaskCouponsRequestNew(vararg params: Any?) {
        // The page resets to 0 when no second argument is given or when it is true. Only a second
        // argument of false keeps the current page.
        if (params.size > 1) {
            val isFirst: Boolean = params[1] as Boolean
            if (isFirst) {
                Data.myBookSession().setCurrentPage(0)
            }
        } else {
            Data.myBookSession().setCurrentPage(0)
        }
        val offset = 0
        // Every page up to the current one is requested at once. Page 0 gives a limit of 10, and
        // page 2 gives 30.
        val max = ((Data.myBookSession().currentPage) + 1) * PAGE_SIZE

        var coupons: Array<Business>? = null
        var totalCoupons = 0
        try {
            val task = FavoriteCouponsGetTask(applicationContext)
            task.setSort("created_at")
            task.setOffset(offset)
            task.setLimit(max)

            // cache the results if we are fetching first page
            if (max == PAGE_SIZE) task.setCacheFile(
                File(externalCacheDir, getCacheFilename("coupon", 0))
            )

            val couponsResponse = task.execute()

            // A missing total_count gives -1, which makes hasNextPage false because max is always
            // at least 10.
            totalCoupons = couponsResponse.optInt("total_count", -1)

            val couponsJSON = couponsResponse.optJSONArray("coupons")
            if (couponsJSON != null && couponsJSON.length() != 0) {
                // Each coupon entry wraps its business. The Business is built with that single
                // coupon, marked as in my book. If no impression came with it, one is filled from
                // the business's ypid and listing_id with an empty impression id.
                coupons =
                    Array<Business?>(couponsJSON.length(), { i ->
                        val couponJSON = couponsJSON.getJSONObject(i)
                        val businessJSON = couponJSON.getJSONObject("business")

                        val coupon = BusinessCoupon.parse(couponJSON)
                        val business = Business.parse(businessJSON)

                        business.coupons = arrayOf<BusinessCoupon>(coupon)

                        if (business.impression == null) {
                            val impression = BusinessImpression()
                            business.impression = impression

                            impression.ypId = JSONUtil.optString(businessJSON, "ypid")
                            impression.listingId = JSONUtil.optString(businessJSON, "listing_id")
                            impression.impressionId = ""
                        }

                        coupon.inMyBook = true

                        // requireNoNulls only changes the array type, since every element built
                        // above is a non-null business.
                        business
                    }).requireNoNulls()
            }
        } catch (e: IOException) {
            showMessageDialog("Uh oh. Minor network issue.")
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even after a failure, storing a total of 0 and null coupons when the request
            // threw before any parsing. execUI(9) then redraws the coupon list.
            Data.myBookSession().totalCouponsCount = totalCoupons
            Data.myBookSession().setHasNextPage(max < totalCoupons)
            Data.myBookSession().coupons = coupons
            execUI(9)
        }
    }

    /**
     * Fetches the favorite collections, sorted by the user's setting. A null or "activity" setting
     * sorts by activity, descending. "a-z" sorts by name ascending, and "z-a" by name descending.
     * Any other value sets no sort. The response is cached to a fixed file, and the coupons
     * category is dropped.
     */
    private fun runTaskCollectionRequest(vararg params: Any?) {
        var total = 0

        var collections: Array<FavoriteCategory?>? = null

        val collectionSort =
            Data.userSettings().mybookCollectionsSort().get()

        try {
            // get collections
            val collectionsTask = FavoriteCollectionsGetTask(this)

            if (collectionSort == null || "activity" == collectionSort) {
                collectionsTask.setSort("activity")
                collectionsTask.setOrder("desc")
            } else if ("a-z" == collectionSort) {
                collectionsTask.setSort("name")
                collectionsTask.setOrder("asc")
            } else if ("z-a" == collectionSort) {
                collectionsTask.setSort("name")
                collectionsTask.setOrder("desc")
            }

            collectionsTask.setCacheFile(File(externalCacheDir, "mybook_collections"))

            val collectionsResponse = collectionsTask.execute()
            collections = FavoriteCategory.parseArray(
                collectionsResponse.getJSONArray(
                    "collections"
                )
            )
            collections = removeCouponsCategory(collections)

            total = collectionsResponse.optInt("total_count")


            // Once the user has at least 5 favorites, the rate dialog (id 3) is started if
            // RateMeDialogUtil allows it.
            if (total >= 5) {
                if (RateMeDialogUtil.showRateMeDialog()) {
                    execBG(3)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Always runs. The stored count and collections drive runTaskUpdateCollections (id
            // 11), and the spinner shown by onActivityResult code 100 is hidden here. After a
            // failure the count is 0, and the collections are null if the request failed before
            // parsing.
            Data.appSettings().allFavoriteBusinessCount().set(total.toInt())
            Data.myBookSession().collections = collections
            execUI(11)
            hideLoadingProgress()
        }
    }

    /**
     * Requires a non-null array with no null entries. Every category whose code is "coupons" is
     * dropped. For example, [a, coupons, b] becomes [a, b].
     */
    private fun removeCouponsCategory(categories: Array<FavoriteCategory?>?): Array<FavoriteCategory?> {
        val mutableCategories = mutableListOf(*categories!!)
        for (category in categories) {
            if ("coupons" == category!!.code) mutableCategories.remove(category)
        }
        return mutableCategories.toTypedArray()
    }

    /**
     * Posts to the UI thread so background tasks can call it. When the activity is finishing, both
     * the spinner and the Glide load into it are skipped.
     */
    private fun showLoadingProgress() {
        runOnUiThread {
            if (!isFinishing) {
                loadingProgressBar!!.visibility = View.VISIBLE
                Glide.with(this@UserProfileActivity)
                    .asGif()
                    .load(R.raw.book_progress)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(bookProgressView!!)
            }
        }
    }

    private fun hideLoadingProgress() {
        runOnUiThread {
            if (!isFinishing) {
                loadingProgressBar!!.visibility = View.GONE
            }
        }
    }

    /**
     * One request returns recent businesses, recent coupons and a "personalization" object holding
     * the totals as strings. An absent array sets its field to null. A missing personalization
     * object or a non-numeric total throws and is caught, though the arrays parsed before it are
     * kept.
     */
    private fun runTaskGetUserRecentFavorites() {
        var success = false
        try {
            // get businesses and coupons in single call.
            val recentTask = FavoriteTabsGetTask(this)
            recentTask.setRecentBusinessCouponParams()

            val favoritesJSON = recentTask.execute()

            var arr = favoritesJSON.optJSONArray("recent_businesses")
            if (arr != null) {
                mRecentBusinesses =
                    Array<Business?>(arr.length(), { i ->
                        val business = Business.parse(arr.getJSONObject(i))
                        business
                    })
            } else {
                mRecentBusinesses = null
            }

            val couponsJSON = favoritesJSON.optJSONArray("recent_coupons")
            if (couponsJSON != null) {
                mRecentCoupons = Array<Business?>(couponsJSON.length(), { i ->
                    val couponJSON = couponsJSON.getJSONObject(i)!!
                    val businessJSON = couponJSON.getJSONObject("business")
                    val coupon = BusinessCoupon.parse(couponJSON)
                    val business = Business.parse(businessJSON)
                    business.coupons = arrayOf<BusinessCoupon?>(coupon)
                    business
                })
            } else {
                mRecentCoupons = null
            }

            val personalizationJSON = favoritesJSON.optJSONObject("personalization")
            val businessTotal =
                personalizationJSON.getString("listings")
            val couponTotal = personalizationJSON.getString("coupons")

            Data.myBookSession().totalBusinessesCount =
                Integer.parseInt(businessTotal)
            Data.myBookSession().totalCouponsCount = Integer.parseInt(couponTotal)
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Always posts id 10, which redraws coupons, businesses and collections. !success
            // becomes the error flag, so a failure shows the network dialog.
            execUI(10, !success)
        }
    }


    companion object {
        /**
         * Coupons per page. The request limit grows by this amount for each page.
         */
        private const val PAGE_SIZE = 10
    }

    /**
     * A negative code starts the activity without expecting a result.
     */
    override fun startMyBookActivity(intent: Intent?, code: Int) {
        if (code >= 0) {
            startActivityForResult(intent!!, code)
        } else {
            startActivity(intent)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This opens settings with plain startActivity, so unlike the header's settings button,
        // cancelling there does not finish this screen.
        if (item.itemId == R.id.menu_item_primary) {
            startActivity(
                SettingsIntent(this)
            )
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reacts only on private profiles and only to the USER property. A signed-in YP user becomes
     * the shown profile, the header is redrawn, and reviews and photos are fetched again. Any
     * other user state resets the ids and totals, clears the my-book session, draws the signed-out
     * layout and fetches again with a null id.
     */
    override fun onSessionChanged(session: Session, property: String) {
        if (!mIsPublicProfile) {
            if (AppSession.USER == property) {
                val user = Data.appSession().user
                if (user != null && user.isSignedInToYP) {
                    // Also true when no profile was loaded before, since a null userId never
                    // equals the session user's id.
                    if (userProfile?.userId != user.profile!!.userId) {
                        showAccountVerification(false)
                    }

                    if ((user.profile.also { userProfile = it }) != null) {
                        // Totals are kept while an edit is in progress.
                        if (!mProfileEditInitiated) {
                            mReviewsTotal = userProfile!!.reviewsCount
                            mHelpfulVotesTotal = userProfile!!.totalHelpfulVotes
                        }
                        execUI(
                            2, mSignUpProcessTriggeredInMyStuff
                        )
                        mSignUpProcessTriggeredInMyStuff = false
                        // Get the reviews and photos
                        execBG(1000)
                        execBG(2000)
                    }
                } else {
                    // Reset userid and user objects

                    mUserid = null
                    userProfile = null
                    mReviewsTotal = 0
                    mImagesTotal = 0
                    mHelpfulVotesTotal = 0

                    execUI(2, false)
                    Data.myBookSession().clear()
                    execBG(1000)
                    execBG(2000)
                }
            }
        }
    }

    /**
     * Routes every click registered with this listener. The view-all buttons send the loaded
     * profile for a public screen and the session user's profile for a private one. They wrap
     * mBusiness in a bundle under "business", the same shape onCreate reads, and use request code
     * 100.
     */
    override fun onClick(view: View) {
        val intent: ViewAllPhotoOrReviewIntent

        val selectedUserProfile: UserProfile?
        when (view.id) {
            R.id.me_write_review -> {
                openAddReview(view)
            }

            R.id.me_add_photo -> {
                openAddPhoto(view)
            }

            R.id.need_help_btn -> showDialogAboutVerifyAccount()

            R.id.sign_in_with_yp -> {
                // Set before launching, so the session change that follows sign-in passes this as
                // the error flag of execUI(2, ...).
                mSignUpProcessTriggeredInMyStuff = true

                val signInIntent = SignInSignUpIntent(this).apply {
                    setMenuCross()
                }
                // Codes 104 and 105 both make onActivityResult refresh the id and fetch reviews
                // and photos again.
                startActivityForResult(signInIntent, 104)
                logClickSignIn()
            }

            R.id.sign_up_with_yp -> {
                mSignUpProcessTriggeredInMyStuff = true

                val signUpIntent = SignInSignUpIntent(this).apply {
                    setShowSignUpTab()
                }
                startActivityForResult(signUpIntent, 105)
                logClickSignUp()
            }

            R.id.user_review_view_all -> {
                intent = ViewAllPhotoOrReviewIntent(this)
                intent.setData(false)

                val b = bundleOf()
                b.putParcelable("business", mBusiness)
                intent.putExtra("business", b)

                selectedUserProfile = if (mIsPublicProfile)
                    userProfile
                else
                    Data.appSession().user!!.profile
                intent.putExtra("user_profile", selectedUserProfile)
                intent.putExtra("is_private_profile", (!mIsPublicProfile))
                startActivityForResult(intent, 100)
            }

            R.id.user_photo_view_all -> {
                intent = ViewAllPhotoOrReviewIntent(this)
                intent.setData(true)

                val b = bundleOf()
                b.putParcelable("business", mBusiness)
                intent.putExtra("business", b)

                selectedUserProfile = if (mIsPublicProfile)
                    userProfile
                else
                    Data.appSession().user!!.profile

                intent.putExtra("user_profile", selectedUserProfile)
                intent.putExtra("is_private_profile", (!mIsPublicProfile))
                startActivityForResult(intent, 100)
            }

            R.id.profile_public_back_arrow -> exit()
            R.id.profile_settings -> {
                onClickSettings()
                logSettingClick()
            }

            R.id.profile_edit -> onClickProfileEdit()
            else -> {}
        }
    }


    /**
     * Keeps the signed-in cache apart from the signed-out one. For example, "coupon" with page 0
     * gives "mybook_coupon_0_user" for a signed-in YP user and "mybook_coupon_0" otherwise.
     */
    private fun getCacheFilename(prefix: String, pageNumber: Int): String {
        val builder = StringBuilder()
        builder.append("mybook_").append(prefix).append('_').append(pageNumber)
        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP) builder.append("_user") // a mybook cache exists for the signed in user

        return builder.toString()
    }


    /**
     * Used by the public back arrow and when a profile fetch returns null.
     */
    private fun exit() {
        onBackPressed()
    }


    /**
     * Fills the number into the pattern and resolves a full "package:id/name" string. That is why
     * the type and package arguments are null. The result is 0 when no such resource exists.
     */
    private fun getResId(pVariableName: String, pResourcename: Int): Int {
        val res = resources

        val pResourcestring = String.format(pVariableName, pResourcename)

        val pIdentifier = res.getIdentifier(pResourcestring, null, null)

        return pIdentifier
    }


    /**
     * Registers ten favorite and note actions with LocalBroadcastManager, which delivers only
     * broadcasts sent within this app's process. The receiver itself ignores the business added
     * and removed actions.
     */
    private fun updateBroadcastListeners() {
        val mIntentFilter = IntentFilter()
        mIntentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        mIntentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        mIntentFilter.addAction(YPBroadcast.FAVORITE_COUPON_ADDED)
        mIntentFilter.addAction(YPBroadcast.FAVORITE_COUPON_REMOVED)
        mIntentFilter.addAction(YPBroadcast.FAVORITE_SCOPE_CHANGED)
        mIntentFilter.addAction(YPBroadcast.FAVORITE_CHANGED)
        mIntentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ORGANIZED)
        mIntentFilter.addAction(YPBroadcast.NOTE_ADDED)
        mIntentFilter.addAction(YPBroadcast.NOTE_EDITED)
        mIntentFilter.addAction(YPBroadcast.NOTE_REMOVED)
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(mReceiver!!, mIntentFilter)
    }

    /**
     * Starts the UGC search flow in add-photo mode and logs the click by the pressed view's id.
     */
    fun openAddPhoto(v: View) {
        val intent =
            UGCSearchIntent(this)
        intent.isUgcFlowAddPhoto(true)
        startActivity(intent)
        Log.admsAndYpcstViewClick(
            this,
            v.id
        )
    }

    /**
     * Starts the same UGC search flow in review mode and logs the click by view id.
     */
    fun openAddReview(v: View) {
        val intent =
            UGCSearchIntent(this)
        intent.isUGCFlow(true)
        startActivity(intent)
        Log.admsAndYpcstViewClick(
            this,
            v.id
        )
    }
}
