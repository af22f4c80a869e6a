/*
 * Shows a user's photos in a paged grid that loads more as the user scrolls, or an empty-state
 * message when there are none. Column count and cell size come from the screen width, and each
 * page asks for ten rows of images. Loading, applying a page and showing the empty view run as
 * task ids 0, 1 and 2 through runTask. The offset, total, mEnd and mReady fields are shared by the
 * loader, the scroll callbacks and a local broadcast receiver. Uploads, caption edits, deletions
 * and review unlinks arriving as local broadcasts update these fields and the grid.
 */
package com.pelnonix.android.ypmobile.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserImage
import com.pelnonix.android.ypmobile.data.UserImagesResult
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.FragmentGridViewBinding
import com.pelnonix.android.ypmobile.fragments.YPFragment
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent
import com.pelnonix.android.ypmobile.intent.UGCSearchIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.UserImagesTask
import com.pelnonix.android.ypmobile.util.PhotoList
import com.pelnonix.android.ypmobile.view.InfiniteGridView
import com.pelnonix.android.ypmobile.view.PhotoGridItem

/**
 * Needs a host activity that implements OnProfileGalleryFragmentListener, which is checked in
 * onAttach.
 */
class UserImageGalleryFragment : YPFragment(), InfiniteGridView.OnInfiniteScrollListener,
    AdapterView.OnItemClickListener, View.OnClickListener {

    private lateinit var binding: FragmentGridViewBinding

	private val EDGE_PADDING = 10 // dp
	private val MIN_SIZE = 84 // dp
	/**
	 * Set by calculateLayout, then replaced by the adapter's column count in onCreateView, so page
	 * sizes use the adapter's value.
	 */
	private var m_columns = 0
	private var m_itemSize = 0
	private var mPhotogridadapter: UserPhotoGridAdapter? = null
	private var mBroadcastReceiver: ImageFragmentBroadCastReceiver? = null
	/**
	 * Offset of the next page to request; it grows by one page size per successful fetch.
	 */
	private var m_imagesOffset = 0
	/**
	 * Total photo count from the arguments; -1 until read, and changed by upload and delete
	 * broadcasts.
	 */
	private var m_imagesTotal = -1
	private var mUserId: String? = null
	/**
	 * Once true, loadNewItems asks for nothing more until the fragment is recreated.
	 */
	private var mEnd = false
	private var mReady = false
	private var mUserProfile: UserProfile? = null
	private var mIsMyprofile = false
	private var mContext: Context? = null
	private var mCallback: OnProfileGalleryFragmentListener? = null
	private var mBusiness: Business? = null

	init {
		arguments = Bundle()
	}

	companion object

	/**
	 * Example, if convertDp gives 60 px for the padding and 252 px for the minimum cell on a 1080
	 * px screen: valid width 1020, 4 columns, 12 px left over, cell size 252 + 12 / 4 = 255 px.
	 */
	private fun calculateLayout() {
		// Calculate layout constants
		val disp = mContext!!.resources!!.displayMetrics
		val numDevicePixels = disp.widthPixels

		val numExclusivePixels = ViewUtil.convertDp(EDGE_PADDING * 2, mContext)
		val numValidPixels = numDevicePixels - numExclusivePixels

		val minCellWidth = ViewUtil.convertDp(MIN_SIZE, mContext)

		m_columns = numValidPixels / minCellWidth
		val numRemainingPixels = numValidPixels % minCellWidth
		m_itemSize = (minCellWidth + numRemainingPixels / m_columns)
	}

	override fun onAttach(activity: Context) {
		super.onAttach(activity)
		// A host that does not implement the listener fails here at once, with a message naming
		// the host.
		try {
			mCallback = getActivity() as OnProfileGalleryFragmentListener?
		} catch (e: ClassCastException) {
			throw ClassCastException(getActivity().toString() + " must implement OnProfileGalleryFragmentListener")
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mContext = getActivity()
		calculateLayout()
		val args = requireArguments()
		// A missing or wrongly typed business argument leaves mBusiness null, because the cast
		// error is swallowed.
		if (args.containsKey("business")) {
			try {
				mBusiness = args["business"] as Business?
			} catch (e: Exception) {
			}
		}
		// Registered here and unregistered in onDestroy, so broadcasts reach the fragment for its
		// whole created lifetime, including while it has no view.
		mBroadcastReceiver = ImageFragmentBroadCastReceiver()
		val intentFilter = IntentFilter()
		intentFilter.addAction(YPBroadcast.MULTIPLE_PHOTOS_UPLOADED)
		intentFilter.addAction(YPBroadcast.PHOTO_CAPTION_UPDATED)
		intentFilter.addAction(YPBroadcast.PHOTO_DELETED)
		intentFilter.addAction(YPBroadcast.PHOTO_REVIEW_UNLINK)
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
			mBroadcastReceiver!!,
			intentFilter
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
        bundle: Bundle?
	): View {

        binding = FragmentGridViewBinding.inflate(layoutInflater)

		val parent = binding.root

        /** Hook up click event logging */
        ViewUtil.addOnClickListeners(parent, LogClickListener.get(this))

		// Size settings must come after calculateLayout in onCreate, which is why the layout is
		// computed there and not here.
		binding.usergridview.setNumColumns(m_columns)
		binding.usergridview.setColumnWidth(m_itemSize)

		mPhotogridadapter = UserPhotoGridAdapter(requireContext(), m_columns, m_itemSize)
		binding.usergridview.setAdapter(mPhotogridadapter!!)

        binding.usergridview.setOnItemClickListener(this)

		// The grid starts in its ended state and is only set to ready after a page arrives in
		// updatePhotos.
		binding.usergridview.end()

		m_columns = mPhotogridadapter!!.numColumns

		return binding.root
	}

	override fun onViewCreated(view: View, saveInstanceState: Bundle?) {
		super.onViewCreated(view, saveInstanceState)
        view.tag = "USERIMAGE"
		val arguments = arguments
		if (arguments != null) {
			mIsMyprofile = arguments.getBoolean("is_private_profile")
			mUserProfile = arguments.getParcelable("user_profile")
			mUserId = arguments.getString("user_profile_id")
			m_imagesTotal = arguments.getInt("total_photos")
		}
		// A profile starts paging from zero; without one, the empty message is shown straight
		// away.
		if (mUserProfile != null) {
			m_imagesOffset = 0
			mEnd = false
			execBG(0)
		} else {
			execUI(2)
		}
	}

	override fun onDestroy() {
		LocalBroadcastManager.getInstance(
			requireActivity()
		).unregisterReceiver(mBroadcastReceiver!!)
		super.onDestroy()
	}

	private fun runTaskUserImages() {
		// A total of -1 or 0 means the count is unknown, so paging continues until the server
		// returns a short page. Only a positive total stops requests once the offset reaches it.
		if (m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal) {
			return
		}
		// Example with 4 columns: each request asks for 40 images at the current offset.
		val task = UserImagesTask(
			mContext
		)
		task.setUserId(mUserId)
		task.setOffset(m_imagesOffset)
		task.setLimit(m_columns * 10)
		if (Data.appSession().user != null && Data.appSession().user!!.accessToken != null) {
			task.setAccessToken(Data.appSession().user!!.accessToken)
		}
		val result: UserImagesResult?
		try {
			result = task.execute()
			// The offset advances by the requested limit even when the server returns fewer
			// images.
			m_imagesOffset += m_columns * 10
			if (result != null && result.images != null) {
				execUI(1, result.images!!.toList())
			} else {
				execUI(2)
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// After a failed fetch, mReady lets the next loadNewItems call retry the same offset,
			// since the offset was not advanced.
			mReady = true
			execUI(2)
		}

	}

	private fun runTaskUpdateProfileUIWithImages(result: List<UserImage>) {
		updatePhotos(result)
	}

	private fun runTaskUpdateEmptyView() {
		// Shows the empty message when the adapter has no items or there is no profile; a private
		// profile also gets three bulleted hint lines.
		if (mPhotogridadapter!!.count < 1 || mUserProfile == null) {
            binding.usergridview.setVisibility(View.GONE)
            binding.emptyUgcMsgHeader.setVisibility(View.VISIBLE)
			if (mIsMyprofile) {
                binding.emptyUgcMsgHeader.setText(resources.getString(R.string.profile_no_photos_updated))
                binding.emptyUgcMsgPrivateProfileLayout.setVisibility(View.VISIBLE)
				val indentation = 40
				val bulletMargin = indentation
				// One BulletSpan, with a 40 px gap in black, is set on each of the three lines.
				val spanArc = BulletSpan(bulletMargin, Color.BLACK)
				var line = SpannableString(getString(R.string.profile_no_photos_updated1))
				line.setSpan(spanArc, 0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.emptyUgcMsgLine1.setText(line)
				line = SpannableString(getString(R.string.profile_no_photos_updated2))
				line.setSpan(spanArc, 0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.emptyUgcMsgLine2.setText(line)
				line = SpannableString(getString(R.string.profile_no_photos_updated3))
				line.setSpan(spanArc, 0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.emptyUgcMsgLine3.setText(line)
			} else {
                binding.emptyUgcMsgHeader.setText(resources.getString(R.string.public_profile_no_photos_updated))
			}
		}
	}

	/**
	 * Task 0 fetches a page, task 1 applies the image list passed in args[0], and task 2 shows the
	 * empty view. Each is wrapped so that an exception is printed and not thrown.
	 */
	override fun runTask(taskId: Int, vararg args: Any?) {
		when (taskId) {
			0 -> try {
				runTaskUserImages()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			1 -> try {
				runTaskUpdateProfileUIWithImages(args[0] as List<UserImage>)
			} catch (e: Exception) {
				e.printStackTrace()
			}
			2 -> try {
				runTaskUpdateEmptyView()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}



	private fun updatePhotos(imageList: List<UserImage>) {
        binding.usergridview.setVisibility(View.VISIBLE)
        binding.emptyUgcMsgHeader.setVisibility(View.GONE)
        binding.emptyUgcMsgPrivateProfileLayout.setVisibility(View.GONE)
		// The list is copied into a new ArrayList before it is handed to the adapter.
		mPhotogridadapter!!.addImageList(ArrayList(imageList))
		mPhotogridadapter!!.notifyDataSetChanged()
        binding.usergridview.invalidate()
		// The stop rule of runTaskUserImages, and with an unknown total a page shorter than the
		// limit ends too. Setting mEnd makes loadNewItems ignore later requests.
		if ((m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal)
			|| (m_imagesTotal <= 0 && imageList.size < m_columns * 10)) {
			mEnd = true
            binding.usergridview.end()
		} else {
			mReady = true
            binding.usergridview.ready()
		}
	}

	/**
	 * Opens the add-photo search flow, records the Me tab as the current bottom navigation item,
	 * and logs an analytics click.
	 */
	fun openAddPhoto(view: View?) {
		val intent = UGCSearchIntent(mContext!!)
		intent.isUgcFlowAddPhoto(true)
		startActivity(intent)
		Data.appSession().currentBottomNavId = R.id.action_me
		val data = Bundle()
		data.putString("prop6", "1783")
		data.putString("eVar6", "1783")
		data.putString("prop8", "account_profile_photo")
		data.putString("eVar8", "account_profile_photo")
		Log.admsClick(
			mContext, data
		)
	}

	/**
	 * Only the add-photo button is handled here; clicks on other views do nothing.
	 */
	override fun onClick(view: View) {
		when (view.id) {
            binding.userProfileAddUgc.id -> {
				openAddPhoto(view)
			}
			else -> {}
		}
	}


	/**
	 * Requests the next page straight away, without the mEnd and mReady checks that loadNewItems
	 * makes.
	 */
	override fun onInfiniteScrolled(view: InfiniteGridView?) {
		execBG(0)
	}

	private fun setImagesCount(count: Int) {
		if (mCallback != null) mCallback!!.onGalleryCountChanged(count)
	}


	override fun onItemClick( parent: AdapterView<*>,view: View,position: Int,id: Long
	) {
        // Clicks are only handled when they come from this grid on a PhotoGridItem.
        if (parent === binding.usergridview && view is PhotoGridItem) {
			onClickPhoto(view)
		}
	}

	/**
	 * The loaded image list is shared through the PhotoList singleton and not through the intent.
	 * The view's tag must hold its Int position in that list, or the cast fails. The activity is
	 * started with request code 1.
	 */
	private fun onClickPhoto(view: View) {
		val intent = PhotoDetailIntent(getActivity(), true)
		val extras = bundleOf()
		extras.putParcelable("business", mBusiness)
		intent.putExtra("business", extras)
		intent.setFromProfile(true)
		intent.setIsPrivate(mIsMyprofile)
		intent.setUserProfile(mUserProfile)
		val images = PhotoList.getInstance()
		images.images = mPhotogridadapter!!.imageList
		intent.setImagesTotal(mPhotogridadapter!!.imageList.size)
		val tag = view.tag as Int
		intent.setImagePosition(tag)
		startActivityForResult(intent, 1)
		val params = Bundle()
		params.putString("prop6", "1518")
		params.putString("eVar6", "1518")
		params.putString("prop8", "account_profile_photo")
		params.putString("eVar8", "account_profile_photo")
		Log.admsClick(getActivity(), params)
	}

    /**
     * Gives callers outside the fragment the grid view.
     */
    val gridView: View
        get() = binding.usergridview

	fun loadNewItems() {
		if (mEnd) {
			return
		}
		// mReady allows one fetch per loaded page. It is cleared here and set again in
		// updatePhotos, or after a failed fetch so that the page can be asked for again.
		if (mReady) {
			execBG(0)
			mReady = false
		}
	}

	interface OnProfileGalleryFragmentListener {
		fun onGalleryCountChanged(count: Int)
	}

	fun setBusiness(business: Business?) {
		mBusiness = business
	}

	/**
	 * Each handled broadcast changes the count, the adapter and the offset, so the grid and the
	 * shown totals stay in step with photo changes made elsewhere.
	 */
	private inner class ImageFragmentBroadCastReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			val action = intent.action
			if (YPBroadcast.MULTIPLE_PHOTOS_UPLOADED == action) {
				val results =
					intent.getSerializableExtra(YPBroadcast.MULTIPLE_PHOTOS) as ArrayList<Any>?
				if (results != null && results.size > 0) {
					val business = intent.getParcelableExtra<Business>("business")
					// Example: a total of 5 with 3 uploads gives 8; if the profile has an avatar
					// URL it drops to 7, and that value is reported to the host.
					m_imagesTotal += results.size
					if (mUserProfile != null) {
						if (mUserProfile!!.avatarUrl != null) {
							if (m_imagesTotal > 0) {
								m_imagesTotal--
							}
						}
						mUserProfile!!.imagesCount = m_imagesTotal
					}
					setImagesCount(m_imagesTotal)
				}
				// The gallery reloads from the first page after any upload broadcast, even when it
				// carried no results.
				m_imagesOffset = 0
				mPhotogridadapter!!.clearAll()
				execBG(0)
			} else if (YPBroadcast.PHOTO_DELETED == action || YPBroadcast.PHOTO_REVIEW_UNLINK == action) {
				val photoId = intent.getStringExtra("photoId")
				mPhotogridadapter!!.removePhoto(photoId)
				m_imagesTotal--
				if (mUserProfile != null) {
					mUserProfile!!.imagesCount = m_imagesTotal
				}
				setImagesCount(mPhotogridadapter!!.imageList.size)
				mPhotogridadapter!!.removePhoto(photoId)
				mPhotogridadapter!!.notifyDataSetChanged()
				// When either the total or the adapter list reaches zero, the empty message is
				// shown.
				if (m_imagesTotal == 0 || mPhotogridadapter!!.imageList.size == 0) {
					execUI(2)
				}
			} else if (YPBroadcast.PHOTO_CAPTION_UPDATED == action) {
				// A caption change clears the grid and reloads from the first page.
				m_imagesOffset = 0
				mPhotogridadapter!!.clearAll()
				execBG(0)
			}
		}
	}
}
