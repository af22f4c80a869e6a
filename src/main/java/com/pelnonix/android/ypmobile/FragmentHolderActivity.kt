/*
 * Hosts either a user's photo gallery or a user's reviews list in one fragment container, picked
 * by the "fragmentType" intent extra. onCreate needs a "user_profile" extra, builds an argument
 * bundle from the profile and an optional business, commits the chosen fragment, and sets a scroll
 * listener that asks whichever fragment it created to load more items. The toolbar title and the
 * primary menu action follow the same isUserGallery flag. The menu item calls execBG(1), and
 * runTask handles id 1 by showing the photo or review action sheet and starting the UGC search
 * flow from the Me tab.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentTransaction
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.ActivityFragmentHolderBinding
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.fragments.SocialOptInFragment
import com.pelnonix.android.ypmobile.fragments.YPFragment
import com.pelnonix.android.ypmobile.intent.UGCSearchIntent
import com.pelnonix.android.ypmobile.me.UserImageGalleryFragment
import com.pelnonix.android.ypmobile.me.UserReviewsFragment
import com.pelnonix.android.ypmobile.task.PhotosSeeAllActionActivityTask
import com.pelnonix.android.ypmobile.task.ReviewSeeAllActionActivityTask

class FragmentHolderActivity : YPContainerActivity(),
    SocialOptInFragment.OnFragmentChangeListener,
    UserReviewsFragment.OnProfileReviewsFragmentListener,
    UserImageGalleryFragment.OnProfileGalleryFragmentListener,
    View.OnClickListener {
    private lateinit var binding: ActivityFragmentHolderBinding
    /**
     * True shows the gallery and false shows reviews; onCreate sets it from "fragmentType", which
     * defaults to true when the extra is absent.
     */
    private var isUserGallery = true
    private var mUserProfile: UserProfile? = null
    private var mBusiness: Business? = null
    private var mToolBar: Toolbar? = null
    /**
     * onCreate initializes only one of these two lateinit fields, so the scroll listener checks
     * isInitialized before touching either.
     */
    private lateinit var mUserReviewsFragment: UserReviewsFragment
    private lateinit var mUserImageGalleryFragment: UserImageGalleryFragment
    private lateinit var selectedFragment: UserImageGalleryFragment

    /**
     * Only id 1 is handled; any other id is ignored. A failure is logged and the loading dialog is
     * hidden so it does not stay on screen.
     */
    override fun runTask(id: Int, vararg params: Any?) {
        if (id == 1) {
            try {
                runTaskActionMenu()
            } catch (e: Exception) {
                e.printStackTrace()
                hideLoadingDialog()
            }
        }
    }


    /**
     * execute() returns the id of the button chosen in the action sheet. Only add-photo in gallery
     * mode, or write-a-review in reviews mode, starts a UGCSearchIntent; any other result, such as
     * a dismissed sheet, starts nothing.
     */
    private fun runTaskActionMenu() {
        try {
            val intent: UGCSearchIntent
            if (isUserGallery) {
                val taskHome =
                    PhotosSeeAllActionActivityTask(this@FragmentHolderActivity)
                if (taskHome.execute() == R.id.custom_actions_button_add_photo) {
                    intent = UGCSearchIntent(this@FragmentHolderActivity)
                    intent.isUgcFlowAddPhoto(true)
                    intent.setFromMeTab()
                    startActivity(intent)
                }
            } else {
                val taskHome =
                    ReviewSeeAllActionActivityTask(this@FragmentHolderActivity)
                if (taskHome.execute() == R.id.custom_actions_button_write_a_review) {
                    intent = UGCSearchIntent(this@FragmentHolderActivity)
                    intent.isUGCFlow(true)
                    intent.setFromMeTab()
                    startActivity(intent)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
        }
    }

    private fun onClickActionMenu() {
        execBG(1)
    }

    private fun setUpToolbar() {
        mToolBar = actionBarToolbar
        // Inflated with no parent because it is attached to the toolbar by hand at the end of this
        // method.
        val inflateView = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(inflateView)
        // For example, with fragmentType false the title becomes the reviews string instead of the
        // photo count title.
        val title = getString(if (isUserGallery) R.string.profile_photos_count_title else R.string.reviews)
        reformToolbarTitle(title, inflateView, false)

        // A private profile tags the toolbar with the three-dot menu item; otherwise the tag is
        // left unset.
        if (intent.getBooleanExtra("is_private_profile", false)) {
            mToolBar?.tag = ToolbarMenuItem.MENU_ITEM_3DOT_ICON
        }
        mToolBar!!.addView(inflateView)
    }

    /**
     * position and bundle are not used. The new gallery fragment gets only the business through
     * setBusiness, and the reviews fragment gets neither the business nor the profile bundle.
     */
    override fun changeFragment(position: Int, bundle: Bundle?) {
        if (isUserGallery) {
            selectedFragment = UserImageGalleryFragment()
            selectedFragment.setBusiness(mBusiness)
            val fragmentTransaction: FragmentTransaction =
                supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment_holder, selectedFragment)
            // Add to the back stack.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        } else {
            val userReviewsFragment =
                UserReviewsFragment()
            val fragmentTransaction: FragmentTransaction =
                supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.fragment_holder,
                userReviewsFragment
            )
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    override fun onReviewsCountChanged(count: Int) {

    }

    override fun onGalleryCountChanged(count: Int) {

    }

    /**
     * Back finishes the activity directly instead of popping the fragment back stack, and it sets
     * no result.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Unlike onBackPressed, this path reports RESULT_OK to the caller before finishing.
     */
    override fun finishActivity() {
        this@FragmentHolderActivity.setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFragmentHolderBinding.inflate(layoutInflater)

        val parent = binding.root
        setContentView(parent)

        // The profile is required. Without it the activity finishes at once, so the code below may
        // use mUserProfile!! safely past this check.
        isUserGallery = intent.getBooleanExtra("fragmentType", true)
        mUserProfile = intent.getParcelableExtra("user_profile")
        if (mUserProfile == null) {
            finish()
            return
        }
        mBusiness =
            if (intent.hasExtra("business")) {
                // API 33 and above use the type-checked getParcelable overload; older releases use
                // the untyped one. Either branch gives null when the "business" bundle is missing.
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getBundleExtra("business")
                        ?.getParcelable("business", Business::class.java)
                } else {
                    intent.getBundleExtra("business")
                        ?.getParcelable("business")
                }
            } else {
                null
            }

        // The business may be null here; putParcelable then stores a null value under "business".
        val findBusinessDetailsBundle = Bundle()
        findBusinessDetailsBundle.putParcelable("business", mBusiness)
        findBusinessDetailsBundle.putString("user_profile_id", mUserProfile!!.userId)
        findBusinessDetailsBundle.putParcelable("user_profile", mUserProfile)
        findBusinessDetailsBundle.putInt(
            "total_reviews",
            mUserProfile!!.reviewsCount
        )
        findBusinessDetailsBundle.putInt(
            "total_helpful_votes",
            mUserProfile!!.totalHelpfulVotes
        )
        findBusinessDetailsBundle.putInt(
            "total_photos",
            mUserProfile!!.imagesCount
        )

        val fragmentTransaction: FragmentTransaction
        val delegateFragment: YPFragment
        if (isUserGallery) {
            mUserImageGalleryFragment = UserImageGalleryFragment()
            // requireArguments throws IllegalStateException when the fragment has no arguments
            // Bundle. putAll merges these keys into that existing Bundle rather than replacing it.
            mUserImageGalleryFragment.requireArguments().putAll(findBusinessDetailsBundle)
            fragmentTransaction = supportFragmentManager.beginTransaction()
            delegateFragment = mUserImageGalleryFragment
        } else {
            mUserReviewsFragment = UserReviewsFragment()
            mUserReviewsFragment.requireArguments().putAll(findBusinessDetailsBundle)
            fragmentTransaction = supportFragmentManager.beginTransaction()
            delegateFragment = mUserReviewsFragment
        }
        fragmentTransaction.replace(R.id.fragment_holder, delegateFragment)
        // Add to the back stack.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

        // Load more items once the visible bottom reaches the end of the list or grid.
        binding.userProfileNestedScrollview.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
                val scrollViewBottom = scrollY + windowManager.defaultDisplay.height

                // Reviews are checked first. For example, scrollY 1200 on a 1920-pixel display
                // gives a bottom of 3120, so a 3000-pixel list triggers loadNewItems. Every later
                // scroll event past that point calls it again.
                if (this::mUserReviewsFragment.isInitialized) {
                    if (mUserReviewsFragment.listView != null && scrollViewBottom >= mUserReviewsFragment.listView!!.height) {
                        mUserReviewsFragment.loadNewItems()
                    }
                } else if (this::mUserImageGalleryFragment.isInitialized) {
                    if (mUserImageGalleryFragment.gridView != null && scrollViewBottom >= mUserImageGalleryFragment.gridView!!.height) {
                        mUserImageGalleryFragment.loadNewItems()
                    }
                }

            })
        // Runs after isUserGallery is read, so the title matches the fragment just committed.
        setUpToolbar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the primary menu item is consumed here; any other item goes to the superclass.
        return if (id == R.id.menu_item_primary) {
            onClickActionMenu()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Clears the toolbar's own title text each time the activity resumes; the custom view added in
     * setUpToolbar stays in place.
     */
    override fun onResume() {
        super.onResume()
        if (actionBarToolbar != null) {
            actionBarToolbar!!.title = null
        }
    }

    companion object
}
