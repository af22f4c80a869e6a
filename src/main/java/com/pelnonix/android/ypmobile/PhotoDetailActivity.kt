/*
 * Shows photos one per page, with mPhotos as the list that both PhotoPagerAdapter and the toolbar
 * title read. Paging, deleting, flagging and reporting each pass a task id to execBG (or execUI),
 * and runTask dispatches that id to the matching runTask method. Those methods wait on dialogs or
 * network tasks and hand list and view changes back through runOnUiThread or TASK_REMOVED. Each
 * change to mPhotos is followed by notifyDataSetChanged, so the pager's count matches the list,
 * and by setResult whenever the caller should receive the new list.
 */
package com.pelnonix.android.ypmobile

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.bpp.FlagPhotoFragment
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FlagPhoto
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.databinding.ActivityPhotoDetailBinding
import com.pelnonix.android.ypmobile.dialog.DeletePhotoDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.task.BusinessPhotosTask
import com.pelnonix.android.ypmobile.task.DeleteUserImageTask
import com.pelnonix.android.ypmobile.task.PhotoReportTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.PhotoList
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * Pages through photos one at a time, starting at "position": a business's photos
 * ("businessPhotos", more are fetched while paging until "businessPhotosTotal"), or a profile's or
 * review's photos handed over in PhotoList ("fromProfile" / "fromReview", "imagesTotal"). The
 * user's own photos ("isPrivate") can be deleted, anyone else's reported. After a change the
 * screen returns RESULT_OK with the remaining "businessPhotos".
 */
class PhotoDetailActivity : YPContainerActivity(), FlagPhotoFragment.ReportPhotoListener {

    private lateinit var binding: ActivityPhotoDetailBinding
    /**
     * Supplies the ypId used when loading more pages and the fallback id in photoYpid; may be
     * null.
     */
    private var mBusiness: Business? = null
    private var mPhotos = ArrayList<Image>()
    /**
     * The count shown in the title, which can exceed mPhotos.size because it includes
     * tripAdvisorPhotosTotal for business photos.
     */
    private var mTotal = 0
    /**
     * Business photos the server holds; load-more stops once mPhotos.size reaches it.
     */
    private var mServerTotal = 0
    private var mIsPrivate = false
    /**
     * False when either fromProfile or fromReview is set; only business photos are paged.
     */
    private var mFromBusiness = true
    /**
     * Set before a page fetch is queued and cleared when it ends, so reaching the last page again
     * meanwhile starts no second fetch.
     */
    private var mLoading = false
    private var mTitleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mBusiness = intent.getParcelableExtra("business")
        mIsPrivate = intent.getBooleanExtra("isPrivate", false)
        mFromBusiness = !intent.getBooleanExtra("fromProfile", false) && !intent.getBooleanExtra("fromReview", false)
        if (mFromBusiness) {
            intent.getParcelableArrayListExtra<BusinessPhoto>("businessPhotos")?.let { mPhotos.addAll(it) }
            // Example: 30 photos passed, businessPhotosTotal 100, tripAdvisorPhotosTotal 20 gives
            // mServerTotal 100 and mTotal 120, so the title reads "of 120" while paging stops at
            // 100. Missing extras default to the loaded count.
            mServerTotal = intent.getIntExtra("businessPhotosTotal", mPhotos.size)
            mTotal = maxOf(mServerTotal + intent.getIntExtra("tripAdvisorPhotosTotal", 0), mPhotos.size)
        } else {
            PhotoList.getInstance().images?.let { mPhotos.addAll(it) }
            // maxOf keeps the title's total from falling below what is already loaded.
            mTotal = maxOf(intent.getIntExtra("imagesTotal", mPhotos.size), mPhotos.size)
        }
        setUpToolbar()
        binding.photoDetailPager.adapter = PhotoPagerAdapter()
        binding.photoDetailPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTitle()
                // The next page of business photos is fetched when the last loaded one is reached.
                if (mFromBusiness && position == mPhotos.size - 1 && mPhotos.size < mServerTotal && !mLoading) {
                    mLoading = true
                    execBG(TASK_LOAD_MORE)
                }
            }
        })
        // Clamps the start page: position 7 with 5 photos opens page 4, and an empty list opens
        // page 0.
        binding.photoDetailPager.currentItem = intent.getIntExtra("position", 0).coerceIn(0, maxOf(mPhotos.size - 1, 0))
        updateTitle()
    }

    private fun setUpToolbar() {
        // Without a toolbar mTitleView stays null, and updateTitle then sets nothing.
        val toolbar = actionBarToolbar ?: return
        val actionBarLayout = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(actionBarLayout)
        resizeNavigationButton(actionBarLayout.findViewById(R.id.nav_cancel))
        reformToolbarTitle("", actionBarLayout, false)
        mTitleView = actionBarLayout.findViewById(R.id.toolbar_center_title_item)
        // onOptionsItemSelected branches on mIsPrivate the same way this tag is chosen.
        toolbar.tag = if (mIsPrivate) ToolbarMenuItem.MENU_ITEM_DELETE else ToolbarMenuItem.MENU_ITEM_3DOT_ICON
        toolbar.addView(actionBarLayout)
    }

    private fun updateTitle() {
        if (mPhotos.isEmpty()) return
        // The title is 1-based: currentItem 0 with mTotal 120 passes 1 and 120.
        mTitleView?.text = getString(R.string.photo_detail_title, binding.photoDetailPager.currentItem + 1, mTotal)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The emptiness check keeps currentPhoto from indexing an empty list.
        if (item.itemId == R.id.menu_item_primary && mPhotos.isNotEmpty()) {
            if (mIsPrivate) execBG(TASK_DELETE, currentPhoto()) else execBG(TASK_FLAG, currentPhoto())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun currentPhoto(): Image = mPhotos[binding.photoDetailPager.currentItem]

    /**
     * Called by FlagPhotoFragment when the user submits a report; a null photo is ignored.
     */
    override fun onReportPhoto(flagPhoto: FlagPhoto, photo: Image?) {
        if (photo != null) execBG(TASK_REPORT, flagPhoto, photo)
    }

    /**
     * params must match each id's order (photo first, or flag then photo); a mismatch throws
     * ClassCastException.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            TASK_LOAD_MORE -> runTaskLoadMore()
            TASK_DELETE -> runTaskDelete(params[0] as Image)
            TASK_FLAG -> runTaskFlag(params[0] as Image)
            TASK_REPORT -> runTaskReport(params[0] as FlagPhoto, params[1] as Image)
            TASK_REMOVED -> removePhoto(params[0] as Image)
            else -> super.runTask(taskId, *params)
        }
    }

    /**
     * Offset is the loaded count: with 40 photos this asks for items 40 to 79, since PAGE_SIZE is
     * 40. The list is only changed inside runOnUiThread, where the adapter reads it.
     */
    private fun runTaskLoadMore() {
        try {
            val task = BusinessPhotosTask(this)
            task.setYpid(mBusiness?.impression?.ypId)
            task.setOffset(mPhotos.size)
            task.setLimit(PAGE_SIZE)
            val photos = task.execute()
            runOnUiThread {
                if (photos != null && photos.isNotEmpty()) {
                    mPhotos.addAll(photos)
                    binding.photoDetailPager.adapter!!.notifyDataSetChanged()
                    // The caller gets the longer list even when nothing was deleted.
                    setResult(RESULT_OK, resultIntent())
                } else {
                    // The server has no more than what is shown.
                    mServerTotal = mPhotos.size
                    mTotal = mPhotos.size
                    updateTitle()
                }
                mLoading = false
            }
        } catch (e: Exception) {
            // mLoading is cleared here too, so a failed fetch is retried the next time the last
            // page is selected.
            e.printStackTrace()
            mLoading = false
        }
    }

    /**
     * Goes on only when the user confirms DeletePhotoDialog. The server delete, the photoDeleted
     * broadcast and the list removal then run in that order.
     */
    private fun runTaskDelete(photo: Image) {
        try {
            val dialog = DialogTask(this)
            dialog.setDialog(DeletePhotoDialog::class.java)
            if (dialog.execute() != DialogInterface.BUTTON_POSITIVE) return
            showLoadingDialog()
            // A missing user throws here, and the catch shows the error message.
            val user = Data.appSession().user!!
            val task = DeleteUserImageTask(this)
            task.setImageIdAndYpid(photo.id, photoYpid(photo))
            task.setAccessToken(user.accessToken)
            task.setReason(reasonCode(FlagPhoto.FlagReason.HIDDEN_BY_OWNER), user.accessToken)
            task.execute()
            YPBroadcast.photoDeleted(this, photo.id, !mFromBusiness, photoYpid(photo), !TextUtils.isEmpty(photo.reviewId))
            // The list removal is sent to the UI thread, where the adapter reads mPhotos.
            execUI(TASK_REMOVED, photo)
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageDialog(getString(R.string.photo_detail_error))
        } finally {
            hideLoadingDialog()
        }
    }

    private fun runTaskFlag(photo: Image) {
        // Reporting needs a signed-in user; the sign-in screen comes first when there is none.
        if (Data.appSession().user == null && JoinLandingActivityTask(this).execute() == null) return
        // The report fragment is shown from the UI thread; its result comes back through
        // onReportPhoto.
        runOnUiThread {
            val fragment = FlagPhotoFragment()
            val arguments = Bundle()
            arguments.putParcelable("business", mBusiness)
            arguments.putParcelable("businessPhoto", photo)
            fragment.arguments = arguments
            fragment.show(supportFragmentManager, "flag_photo")
        }
    }

    private fun runTaskReport(flagPhoto: FlagPhoto, photo: Image) {
        try {
            showLoadingDialog()
            val task = PhotoReportTask(this)
            task.setImageIdAndYpid(photo.id, photoYpid(photo))
            // The user is normally signed in here, because runTaskFlag ensured it before the
            // fragment was shown.
            task.setReasonAndNotes(reasonCode(flagPhoto.flagReason), flagPhoto.notes, Data.appSession().user!!.accessToken)
            task.execute()
            showToast(getString(R.string.photo_detail_reported))
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageDialog(getString(R.string.photo_detail_error))
        } finally {
            hideLoadingDialog()
        }
    }

    /**
     * Removes by equality and lowers both totals by one. The result is set before a possible
     * finish, so removing the only photo returns an empty list and closes the screen.
     */
    private fun removePhoto(photo: Image) {
        mPhotos.remove(photo)
        mTotal--
        mServerTotal--
        setResult(RESULT_OK, resultIntent())
        if (mPhotos.isEmpty()) {
            finish()
            return
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page.
        binding.photoDetailPager.adapter!!.notifyDataSetChanged()
        updateTitle()
    }

    private fun resultIntent(): Intent {
        val data = Intent()
        // Every Image, including profile or review photos, is wrapped as a BusinessPhoto for the
        // caller.
        data.putParcelableArrayListExtra("businessPhotos", ArrayList(mPhotos.map { BusinessPhoto(it) }))
        return data
    }

    /**
     * Uses the photo's own extId and falls back to the business's ypId; null when both are absent.
     */
    private fun photoYpid(photo: Image): String? = photo.extId ?: mBusiness?.impression?.ypId

    /**
     * The photo API numbers its reasons from 1 in the order FlagReason lists them.
     */
    private fun reasonCode(reason: FlagPhoto.FlagReason): String = (reason.ordinal + 1).toString()

    /**
     * yp360 photos are sized square to the screen width. Video ads and photos with a full path use
     * fullImagePath, or else imagePath. All others get a CDN URL built from imagePath.
     */
    private fun photoUrl(photo: Image): String? = when {
        "yp360" == photo.blobMediaType ->
            PhotoUtil.get360SizedImgPath(this, photo.imagePath, resources.displayMetrics.widthPixels, resources.displayMetrics.widthPixels)
        "video_ad" == photo.blobMediaType || !TextUtils.isEmpty(photo.fullImagePath) -> photo.fullImagePath ?: photo.imagePath
        else -> PhotoUtil.createCDNImageUrl(0, 0, photo.imagePath, 0)
    }

    private inner class PhotoPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = mPhotos.size

        /**
         * instantiateItem returns the page view itself, so identity is the match.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        // Pages are rebuilt after a removal so no page keeps a deleted photo.
        override fun getItemPosition(item: Any): Int = POSITION_NONE

        /**
         * Inflates a page for the photo, loads its image fit-center, and fills in the caption and
         * the poster and date line.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photo = mPhotos[position]
            val page = LayoutInflater.from(container.context).inflate(R.layout.pager_photo_detail, container, false)
            ImageLoadingUtil.instance.setGlideImageLoadingFitCenter(this@PhotoDetailActivity,
                photoUrl(photo), page.findViewById<ImageView>(R.id.photo_detail_image))
            page.findViewById<TextView>(R.id.photo_detail_caption).text = photo.caption
            // Falls back to userType when the photo names no user.
            val by = photo.user ?: photo.userType
            val date = photo.createdAt?.let { UIUtil.formatDate(it, "MMM d, yyyy") }
            // With only one part present no separator appears; with neither, the text is empty.
            page.findViewById<TextView>(R.id.photo_detail_info).text = listOfNotNull(by, date).joinToString(" \u00b7 ")
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    /**
     * Task ids must stay distinct because runTask switches on them; PAGE_SIZE is the limit of each
     * load-more request.
     */
    companion object {
        private const val TASK_LOAD_MORE = 1
        private const val TASK_DELETE = 2
        private const val TASK_FLAG = 3
        private const val TASK_REPORT = 4
        private const val TASK_REMOVED = 5
        private const val PAGE_SIZE = 40
    }
}
