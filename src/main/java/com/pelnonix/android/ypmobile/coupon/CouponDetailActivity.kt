/*
 * Shows a swipeable pager of business coupons, taken from the launching intent or else from the
 * shared CouponList, and lets the user share the coupon on screen, save it to or remove it from
 * the saved-coupon collection, and open the business page. Work is started through execBG and
 * execUI with numeric ids, and runTask maps each id to a helper, such as the save toggle (2),
 * toast (23), category download (24) and activity launch (27). m_dispCouponIdx, kept in step by
 * onPageSelected, is the index that the share, logging and tracking helpers read from coupons. The
 * category, organizing and share flags are written in onSaveInstanceState and read back in
 * onCreate, so they survive recreation.
 */
package com.pelnonix.android.ypmobile.coupon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBShareListener
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.MIPSession
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask
import com.pelnonix.android.ypmobile.task.ShortUrlTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteOrganizeGetTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.CouponList
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.PopupScreenBase
import com.pelnonix.android.ypmobile.view.CouponView
import com.pelnonix.android.ypmobile.view.WrapContentViewPager

import java.util.regex.Pattern

/**
 * Besides hosting the pager, the activity listens to page changes, Facebook share results, session
 * changes, popup events and add/remove requests from the coupon views.
 */
class CouponDetailActivity : YPContainerActivity(),
    View.OnClickListener,
    ViewPager.OnPageChangeListener, IFBShareListener, Session.Listener,
    PopupScreenBase.OnPopupRemovedListener,
    CouponAddRemoveToMybookListener {
    /**
     * Position in coupons of the page on screen. It starts from the intent extra and
     * onPageSelected updates it. Helpers index coupons with it directly, so it must stay within 0
     * until coupons.size.
     */
    private var m_dispCouponIdx: Int = 0
    private var m_fbShareInProgress: Boolean = false
    private var m_downloadingMyBookCategories: Boolean = false
    private var m_organizingMyBook: Boolean = false
    /**
     * Counter raised by each popup touch or removal and set to -1 in onDestroy. It is saved and
     * restored with the other flags.
     */
    private var m_organizingTimeoutFlag: Int = 0
    /**
     * Categories returned by the picker launched with request code 0. After onCreate it is never
     * null, which the !! in onActivityResult relies on.
     */
    private var m_selectedCategories: ArrayList<FavoriteCategory?>? = null
    /**
     * Assigned in onCreate before setupCouponPager runs. Any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coupons: Array<BusinessCoupon>
    /**
     * When not empty, it replaces the "n of m" counter in the toolbar title and is passed to each
     * CouponView.
     */
    private var mCouponCategory: String? = null
    /**
     * When true, tapping the business name does not close the screen, and updateCouponDisplay may
     * show the category in the title.
     */
    private var mIsCategorySearch: Boolean = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_coupon_mip)
        // Registration is paired with removeListener in onDestroy, so the session does not keep
        // calling a destroyed activity.
        Data.mipSession().addListener(this)
        val intent = intent

        val bb = intent.getParcelableArrayExtra(CouponMIPIntent.getKEY_COUPONS())

                if (bb != null) {
                    coupons = bb.map { it as BusinessCoupon }.toTypedArray()
                } else {
                    // With no extra, the pager shows the coupon array held by the CouponList
                    // singleton.
                    coupons = CouponList.getInstance().mBusinessCoupons
                }

                // The page to open first defaults to 0. It is applied later by setupCouponPager.
                m_dispCouponIdx = intent.getIntExtra(CouponMIPIntent.getKEY_COUPON_INDEX(), 0)
                mCouponCategory = intent.getStringExtra(CouponMIPIntent.getKEY_COUPON_CATEGORY())
                mIsCategorySearch = intent.getBooleanExtra(CouponMIPIntent.getKEY_IS_CATEGORY_SEARCH(), false)

                // bundle is non-null only when the activity is recreated. The keys must match the
                // ones written in onSaveInstanceState.
                if (bundle != null) {
                    m_downloadingMyBookCategories = bundle.getBoolean("downloadingMyBookCategories")
                    m_organizingMyBook = bundle.getBoolean("organizingMyBook")
                    m_selectedCategories = bundle.getParcelableArrayList("selectedCategories")
                    m_organizingTimeoutFlag = bundle.getInt("organizingTimeoutFlag")
                    m_fbShareInProgress = bundle.getBoolean("fbShareInProgress")
                }

                // A fresh start, or a restored bundle without the list, still leaves an empty list
                // to append to.
                if (m_selectedCategories == null) {
                    m_selectedCategories = ArrayList()
                }

        // This must run after coupons and m_dispCouponIdx are set, because it builds the adapter
        // from the array and jumps to that index.
        setupCouponPager()
        findViewById<View>(R.id.custom_toolbar_share_action).setOnClickListener(this)
        findViewById<View>(R.id.custom_toolbar_close_action).setOnClickListener(this)

        // The next/previous swipe hints stay visible for 2000 ms and are then hidden. The Handler
        // is bound to the main looper, where onCreate runs.
        Handler().postDelayed({
            findViewById<View>(R.id.coupon_detail_next_indicator_view).visibility = View.GONE
            findViewById<View>(R.id.coupon_detail_previous_indicator_view).visibility = View.GONE
        }, 2000)
    }

    override fun onStart() {
        super.onStart()
        // An impression is logged on each start, including returns from other screens.
        logMyBookCollectionOpen()
    }

    override fun onResume() {
        super.onResume()
        val title = findViewById<TextView>(R.id.custom_toolbar_actionbar_title)
        val formattedTitle: String

        // This runs after onCreate and overwrites the title set there. With no category, index 0
        // of 5 coupons shows "Coupons & Deals - 1 of 5", even for a single coupon, where
        // updateCouponDisplay does nothing.
        formattedTitle = if(!TextUtils.isEmpty(mCouponCategory)){
            String.format("Coupons & Deals - %s", mCouponCategory)
        }else {
            String.format("Coupons & Deals - %d of %d", m_dispCouponIdx + 1, coupons.size)
        }

        title.text = formattedTitle
    }

    override fun onDestroy() {
        Data.mipSession().removeListener(this)
        // isFinishing is false for a configuration change, so the cached categories are cleared
        // only when the screen is really closed.
        if (isFinishing) {
            Data.mipSession().setMyBookCategories(null)
        }
        // Set to -1 so a later reading of the counter can tell the screen is gone.
        m_organizingTimeoutFlag = -1
        super.onDestroy()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        // Only the primary menu item shares. Every other item goes to the default handling.
        return if (itemId != R.id.menu_item_primary) {
            super.onOptionsItemSelected(menuItem)
        } else {
            onClickShare()
            true
        }
    }

    /**
     * Holds the in-flight flags and the picked categories under the keys that onCreate reads back.
     */
    public override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putBoolean("downloadingMyBookCategories", m_downloadingMyBookCategories)
        bundle.putBoolean("organizingMyBook", m_organizingMyBook)
        bundle.putParcelableArrayList("selectedCategories", m_selectedCategories)
        bundle.putInt("organizingTimeoutFlag", m_organizingTimeoutFlag)
        bundle.putBoolean("fbShareInProgress", m_fbShareInProgress)
    }

    public override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // The menu key opens the share chooser; all other keys use the default handling.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, keyEvent)
        }
        onClickShare()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Request codes 0, 1 and 2 belong to this activity. Any other result is passed to the
        // Facebook callback manager.
        if (requestCode != 0 && requestCode != 1 && requestCode != 2) {
            FacebookHelper.getInstance(this)!!.callbackManager.onActivityResult(
                requestCode,
                resultCode,
                intent
            )
        }

        // 0 is the request code this activity uses to pick a category; RESULT_OK is a pick.
        // The returned category is appended to the selected list, then task 24 reloads the
        // categories in the background.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            m_selectedCategories!!.add(intent!!.getParcelableExtra<FavoriteCategory>("category"))
            // The flag is raised after the download is queued and is saved across recreation.
            // Nothing shown here lowers it again.
            execBG(24)
            m_downloadingMyBookCategories = true
        }
    }

    /**
     * Failures are ignored, so m_fbShareInProgress keeps its current value.
     */
    override fun OnFBShareFailed(errorMsg: String?) {
    }

    /**
     * Clears the in-progress flag and shows the thanks toast through task 23.
     */
    override fun OnFBShareSuccessful() {
        m_fbShareInProgress = false
        execUI(
            23, "Thanks for sharing this coupon."
        )
    }

    /**
     * The long URL is built from the current coupon's impression ypId. Any exception thrown by the
     * task is printed and swallowed.
     */
    private fun downloadShortUrl(str: String) {
        val task = ShortUrlTask(this)
        task.setLongUrl("http://www.dealsdirectory.example/listings/mip/" + coupons[m_dispCouponIdx]!!.impression?.ypId)
        try {
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Called by a coupon view. It queues the same toggle task as the save button, with the coupon
     * as its only argument.
     */
    override fun onAddRemoveCouponToMybook(businessCoupon: BusinessCoupon) {
        execBG(2, businessCoupon)
    }

    /**
     * Task 23 expects a CharSequence at index 0, so the chosen string is packed into a one-element
     * array.
     */
    private fun showMyBookCouponToast(added: Boolean) {
        val objArr = arrayOfNulls<Any>(1)
        objArr[0] = (if (added) resources.getString(
            R.string.coupon_added_in_mybook
        ) else resources.getString(
            R.string.coupon_removed_from_mybook
        ))
        execUI(
            23, *objArr
        )
    }

    /**
     * Task 26 ensures a signed-in user, running the join landing flow if needed, and then forwards
     * the same arguments to task 27. If the user is still not signed in, nothing is launched.
     */
    private fun runTaskSignInBeforeLaunch(vararg objArr: Any?) {
        try {
            var user = Data.appSession().user
            if (user == null || !user.isSignedInToYP) {
                val joinLandingActivityTask = JoinLandingActivityTask(this)
                user = joinLandingActivityTask.execute()
            }
            if (user != null && user.isSignedInToYP) {
                execUI(27, *objArr)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * objArr[0] must be an Intent. An optional Int at objArr[1] that is 0 or more launches for a
     * result, and a missing or negative one launches without one.
     */
    private fun runTaskLaunchActivity(vararg objArr: Any?) {
        val intent = objArr[0] as Intent
        val requestCode = if (objArr.size > 1) objArr[1] as Int else -1
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }
    }

    /**
     * objArr[0] must be a Boolean. true shows the loading throbber and false hides it.
     */
    private fun runTaskShowSpinner(vararg objArr: Any?) {
        findViewById<View>(R.id.coupon_mip_loading_throbber).visibility = (if (objArr[0] as Boolean) View.VISIBLE else View.GONE)
    }

    /**
     * Toggles on the coupon's current inMyBook. The server task runs first, and only if it does
     * not throw are the local flag, broadcast, toast and session caches updated. A failure leaves
     * the coupon unchanged and shows a network dialog.
     */
    private fun updateCouponToMyBook(vararg objArr: Any?) {
        val businessCoupon = objArr[0] as BusinessCoupon
        try {
            if (businessCoupon.inMyBook) {
                val bundle = Bundle()
                bundle.putString("business", businessCoupon.title)
                bundle.putString("category", "Coupon")

                val favoriteCouponsDeleteTask = FavoriteCouponsDeleteTask(this)
                favoriteCouponsDeleteTask.setCouponId(businessCoupon.id)
                favoriteCouponsDeleteTask.execute()

                // logMybookAddRemove reads coupons[m_dispCouponIdx], not the coupon passed in, and
                // runs before the flag flips, so it logs the state from before the toggle.
                logMybookAddRemove()

                businessCoupon.inMyBook = false
                YPBroadcast.myBookCouponRemoved(this, businessCoupon)
                showMyBookCouponToast(false)
                Data.mipSession().setMyBookCouponDeleted(businessCoupon.id)
                Data.myBookSession().deleteCoupon(businessCoupon.id)
            } else {
                val favoriteCouponsAddTask = FavoriteCouponsAddTask(this)
                // The ypId comes from the coupon passed in.
                favoriteCouponsAddTask.setYpid(businessCoupon.impression?.ypId)
                favoriteCouponsAddTask.setCouponId(businessCoupon.id)
                favoriteCouponsAddTask.execute()

                logMybookAddRemove()

                businessCoupon.inMyBook = true
                YPBroadcast.myBookCouponAdded(this, businessCoupon)
                showMyBookCouponToast(true)
                Data.mipSession().setMyBookCouponAdded(businessCoupon.id)
            }
            // Both branches end with result code 105, carrying the updated coupon and the shown
            // index for the screen that launched this one.
            val intent = CouponMIPIntent(applicationContext)
            intent.setCoupon(businessCoupon)
            intent.setCouponIndex(m_dispCouponIdx)
            setResult(105, intent)
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageDialog(
                "Uh oh. Minor network issue.",
                "We couldn't complete your request. Please try again."
            )
        }

    }

    private fun uploadCallTracking() {
        // Coupons without an impression ypId are not tracked.
        if (coupons[m_dispCouponIdx].impression?.ypId == null) {
            return
        }

        val phoneCallTrackingTask = PhoneCallTrackingTask(this)
        phoneCallTrackingTask.setPhoneNumber(coupons[m_dispCouponIdx].phone)
        phoneCallTrackingTask.setYpId(coupons[m_dispCouponIdx].impression?.ypId)
        try {
            phoneCallTrackingTask.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * objArr[0] must be a CharSequence, or the cast throws.
     */
    private fun runTaskShowToast(vararg objArr: Any?) {
        Toast.makeText(this, objArr[0] as CharSequence, Toast.LENGTH_LONG).show()
    }

    /**
     * The inner try turns network or parse errors into a dialog and a null result. The outer catch
     * stores null for any other Throwable before rethrowing, so the session never keeps categories
     * from an earlier load after a failure.
     */
    private fun runTaskDownloadMyBookCategories(vararg objArr: Any?) {
        try {
            val categories = try {
                val favoriteOrganizeGetTask = FavoriteOrganizeGetTask(this)
                FavoriteCategory.parseArray(favoriteOrganizeGetTask.execute().getJSONArray("collections"))
            } catch (e: Exception) {
                e.printStackTrace()
                showMessageDialog(
                    "Uh oh. Minor network issue.",
                    "We couldn't complete your request. Please try again."
                )
                null
            }

            Data.mipSession().setMyBookCategories(categories)
        } catch (th: Throwable) {
            Data.mipSession().setMyBookCategories(null)
            throw th
        }

    }

    /**
     * Example: title "20% off", name "Corner Cafe", city "San Jose" and state "CA" give "20
     * percent off at Corner Cafe", a newline, then a link whose path holds "San-Jose-CA", the ypId
     * and the coupon id. The link is added only when the impression has a ypId.
     */
    private fun getShareMessageBody(): String {
        val stringBuilder = StringBuilder()
        val title = coupons[m_dispCouponIdx].title
        if (title != null) {
            // Every "%" in the title is replaced, not just the first one.
            stringBuilder.append(Pattern.compile("%").matcher(title).replaceAll(" percent"))
            stringBuilder.append(" at ")
        }
        stringBuilder.append(coupons[m_dispCouponIdx].name)
        stringBuilder.append("\n")
        if (coupons[m_dispCouponIdx].impression?.ypId != null) {
            stringBuilder.append("https://www.businessdirectory.example/")
            stringBuilder.append(
                StringBuilder().append(coupons[m_dispCouponIdx].city)
                    .append('-').append(coupons[m_dispCouponIdx].state).toString().replace(" ", "-")
            )
            stringBuilder.append("/mip/business-")
            stringBuilder.append(coupons[m_dispCouponIdx].impression?.ypId)
            stringBuilder.append("?coupon_id=")
            stringBuilder.append(coupons[m_dispCouponIdx].id)
            stringBuilder.append("#coupons")
        }
        return stringBuilder.toString()
    }

    /**
     * Single entry point for the numeric task ids. Ids not listed here are ignored.
     */
    override fun runTask(taskId: Int, vararg objArr: Any?) {
        when (taskId) {
            2 -> {
                updateCouponToMyBook(*objArr)
            }

            3 -> {
                uploadCallTracking()
            }

            21 -> {
                downloadShortUrl(objArr[0] as String)
            }

            23 -> {
                runTaskShowToast(*objArr)
            }

            24 -> {
                runTaskDownloadMyBookCategories(*objArr)
            }

            26 -> {
                runTaskSignInBeforeLaunch(*objArr)
            }

            27 -> {
                runTaskLaunchActivity(*objArr)
            }

            29 -> {
                runTaskShowSpinner(*objArr)
            }
        }
    }

    /**
     * Both MIPSession properties are matched, but neither branch takes any action.
     */
    override fun onSessionChanged(session: Session, property: String) {
        if (session is MIPSession) {
            if (MIPSession.MYBOOK_COUPON_ADDED == property) {
            } else if (MIPSession.MYBOOK_COUPON_DELETED == property) {
            }
        }
    }

    /**
     * The click is logged before the default handling, which may finish the activity.
     */
    override fun onBackPressed() {
        logBackButtonClick()
        super.onBackPressed()
    }

    public override fun onClick(view: View) {
        when (view.id) {
            // In a category search, a tap on the business name is ignored rather than closing the
            // screen.
            R.id.view_coupon_business_name -> if (!this.mIsCategorySearch) {
                finish()
            }

            R.id.custom_toolbar_close_action -> finish()

            R.id.custom_toolbar_share_action -> onClickShare()

            R.id.view_coupon_actions -> {
                // The view's tag is expected to hold its CouponView.
                val tag = view.tag as CouponView
                tag.onViewOfferButtonClicked()
            }

            // The save button's label and icon are set to the state after the toggle; the
            // toggle itself runs as background task 2.
            R.id.view_coupon_save -> {

                // The tag is expected to hold the coupon, and the button's label and icon are set
                // before the server call finishes.
                val businessCoupon = view.tag as BusinessCoupon
                val couponSaveButton = view as Button
                if (!businessCoupon.inMyBook) {
                    couponSaveButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_coupon_bookmark_on, 0, 0, 0
                    )
                    couponSaveButton.text = "Remove"
                } else {
                    couponSaveButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_coupon_bookmark_off, 0, 0, 0
                    )
                    couponSaveButton.text = "Save"
                }
                execBG(2, businessCoupon)

            }

            // Opens the business page activity chosen by BPPUtil, marked as coming from the coupon
            // search.
            R.id.coupon_mip_content_container -> {
                logBusinessMipClick()
                val intent = BPPIntent(this, BPPUtil.getBPPActivity())
                intent.fromCouponsSearch(true)
                startActivity(intent)
            }

            else -> {
            }
        }

        // Runs for every click, including clicks that finish the activity. Only
        // view_coupon_actions produces log entries.
        logADMSClick(view.id)
    }

    /**
     * Builds a plain-text share chooser, with the coupon title in the subject and the body from
     * getShareMessageBody.
     */
    private fun onClickShare() {
        val intentBuilder = ShareCompat.IntentBuilder.from(this)
        intentBuilder.setType("text/plain")
        intentBuilder.setSubject("${coupons[m_dispCouponIdx].title} from DealFinder app")
        intentBuilder.setChooserTitle("Share with")
        intentBuilder.setText(getShareMessageBody())
        intentBuilder.startChooser()
    }

    override fun onPopupTouched() {
        // Popup touches and removals raise the same counter.
        this.m_organizingTimeoutFlag++
    }

    override fun onPopupRemoved() {
        this.m_organizingTimeoutFlag++
    }

    override fun onPageScrollStateChanged(state: Int) {
        // While the user drags, parents are told not to steal the touch stream.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            findViewById<WrapContentViewPager>(R.id.coupon_mip_coupons_pager)
                .requestDisallowInterceptTouchEvent(true)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Keeps the index in step with the pager, so share and log calls use the coupon on screen.
     */
    override fun onPageSelected(position: Int) {
        m_dispCouponIdx = position
        updateCouponDisplay()
    }

    /**
     * Creates one CouponView per position the first time it is shown and keeps it in m_views. A
     * revisited page reuses that view, and destroyItem only detaches it, so the views live as long
     * as the adapter.
     */
    private inner class CouponPagerAdapter(context: Context, private val coupons: Array<BusinessCoupon>) : PagerAdapter() {
        private val m_views: Array<CouponView?>

        init {
            m_views = arrayOfNulls(coupons.size)
        }

        public override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough here.
            return view === obj
        }

        public override fun getCount(): Int {
            return coupons.size
        }

        public override fun instantiateItem(viewGroup: ViewGroup, i: Int): Any {
            var couponView: CouponView? = m_views[i]
            if (couponView == null) {
                couponView = CouponView(this@CouponDetailActivity, mCouponCategory)
            }

            m_views[i] = couponView

            val businessCoupon = coupons[i]
            // The coupon is bound again on every instantiation, so a reused view shows current
            // data such as inMyBook.
            couponView.setData(businessCoupon, this@CouponDetailActivity)
            viewGroup.addView(couponView)
            return couponView
        }

        public override fun destroyItem(viewGroup: ViewGroup, i: Int, obj: Any) {
            viewGroup.removeView(obj as View)
        }
    }

    private fun setupCouponPager() {
        val coupon_pager = findViewById<WrapContentViewPager>(R.id.coupon_mip_coupons_pager)
        coupon_pager.adapter = CouponPagerAdapter(this, coupons)
        coupon_pager.setOnPageChangeListener(this)
        // Setting the current item before any swipe puts the pager on the coupon chosen by the
        // intent.
        coupon_pager.currentItem = m_dispCouponIdx
        updateCouponDisplay()
    }

    private fun updateCouponDisplay() {
        // The title is only updated when more than one coupon is shown
        if (coupons.size > 1) {
            val title = findViewById<TextView>(R.id.custom_toolbar_actionbar_title)
            var `formatt$strg`: String = ""
            // Example: category "Pizza" in a category search shows "Coupons & Deals - Pizza".
            // Otherwise, index 2 of 4 coupons shows "Coupons & Deals - 3 of 4".
            if( !TextUtils.isEmpty(mCouponCategory) and this.mIsCategorySearch){
                `formatt$strg` = String.format("Coupons & Deals - %s", mCouponCategory)
            }else{
                `formatt$strg` = String.format("Coupons & Deals - %d of %d", this.m_dispCouponIdx.plus(1), coupons.size)
            }
            title.text = `formatt$strg`
        }
    }
    /**
     * Only view_coupon_actions fills the bundles. For any other view both stay null and nothing is
     * sent.
     */
    private fun logADMSClick(viewId: Int) {
        val bundle: Bundle?
        var admsBundle: Bundle? = null

        if (viewId == R.id.view_coupon_actions) {
            admsBundle = Bundle()
            admsBundle.putString("prop6", "1549")
            admsBundle.putString("eVar6", "1549")
            admsBundle.putString("prop8", "MIP_coupon_detail")
            admsBundle.putString("eVar8", "MIP_coupon_detail")

            bundle = Bundle()
            bundle.putString("linkType", "1549")
        } else {
            bundle = null
        }


        if (admsBundle != null) {
            // The click events come from the current coupon's tier. prop65 is added only when the
            // impression has a heading code.
            admsBundle.putString(
                "events",
                "${LogUtil.getClickEvents(coupons[m_dispCouponIdx]!!.tier)}"
            )
            if (coupons[m_dispCouponIdx]!!.impression?.headingCode != null) {
                admsBundle.putString(
                    "prop65",
                    coupons[m_dispCouponIdx]!!.impression?.headingCode
                )
            }
        }

        if (admsBundle != null) {
            Log.admsClick(this, admsBundle)
        }
        if (bundle != null) {
            Log.ypcstClick(this, bundle)
        }

    }

    /**
     * Picks the link type from the state before the toggle: a coupon already saved gives "1774"
     * with no events. Otherwise the type is "1533" with events "event3,event68" for tier 70 to 79
     * or 90, for example tier 75, and "event3,event67" for any other tier, for example 80.
     */
    private fun logMybookAddRemove() {
        val bundle = Bundle()
        val linkType: String

        if (coupons[m_dispCouponIdx]!!.inMyBook) {
            linkType = "1774"
        } else {
            linkType = "1533"
            val stringBuilder = StringBuilder()
            stringBuilder.append("event3")
            val tier = coupons[m_dispCouponIdx]!!.tier
            if (70 <= tier && tier <= 79 || coupons[m_dispCouponIdx]!!.tier == 90) {
                stringBuilder.append(",event68")
            } else {
                stringBuilder.append(",event67")
            }
            bundle.putString("events", stringBuilder.toString())
        }
        bundle.putString("prop6", linkType)
        bundle.putString("eVar6", linkType)
        bundle.putString("prop8", "MIP_coupon_detail")
        bundle.putString("eVar8", "MIP_coupon_detail")

        Log.admsClick(this, bundle)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", linkType)
        Log.ypcstClick(this, ypcstBundle)
    }

    private fun logBackButtonClick() {
        val bundle = Bundle()
        bundle.putString("prop6", "338")
        bundle.putString("eVar6", "338")
        bundle.putString("prop8", "MIP_coupon_detail")
        bundle.putString("eVar8", "MIP_coupon_detail")
        Log.admsClick(this, bundle)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", "338")
        Log.ypcstClick(this, ypcstBundle)
    }

    /**
     * Whether the coupon has a url selects "1601" or "1600". The same choice drives both the ADMS
     * bundle and the linkType sent to ypcstClick.
     */
    private fun logBusinessMipClick() {
        val bundle = Bundle()
        val url = coupons[m_dispCouponIdx]!!.url
        if (url != null) {
            bundle.putString("prop6", "1601")
            bundle.putString("eVar6", "1601")
            bundle.putString("prop8", "MIP_coupon_detail")
            bundle.putString("eVar8", "MIP_coupon_detail")
            bundle.putString("events", LogUtil.getClickEvents(coupons[m_dispCouponIdx]!!.tier))
        } else {
            bundle.putString("prop6", "1600")
            bundle.putString("eVar6", "1600")
            bundle.putString("prop8", "MIP_coupon_detail")
            bundle.putString("eVar8", "MIP_coupon_detail")
            bundle.putString("events", LogUtil.getClickEvents(coupons[m_dispCouponIdx]!!.tier))
        }
        Log.admsClick(this, bundle)

        val ypcstBundle = Bundle()
        if (url != null) {
            ypcstBundle.putString("linkType", "1601")
        } else {
            ypcstBundle.putString("linkType", "1600")
        }
        Log.ypcstClick(this, ypcstBundle)
    }

    /**
     * Logged as a popup impression on each onStart.
     */
    private fun logMyBookCollectionOpen() {
        val bundle = Bundle()
        bundle.putString("moi", "131")
        bundle.putString("t", "popup")
        Log.ypcstImpression(this, bundle)
    }
}
