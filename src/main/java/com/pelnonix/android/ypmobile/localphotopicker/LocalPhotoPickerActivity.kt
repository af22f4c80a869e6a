/*
 * Lets the user pick up to ten images from the device's MediaStore, grouped into albums chosen
 * from a toolbar spinner. The chosen images are then cropped, returned to the caller, or passed to
 * the add-photo screen. Loading runs as a chain: loader 1 reads internal storage, its finish
 * starts loader 0 for external storage, and loader 0's finish rebuilds the albums from both
 * cursors and refreshes the spinner and gallery fragment. Selections live in a map keyed by image
 * path that survives reloads and is re-applied to freshly built LocalImage objects. Camera
 * results, new intents and permission grants restart that loader chain, and a photo just taken
 * with the camera is selected automatically when it appears in a cursor.
 */
package com.pelnonix.android.ypmobile.localphotopicker

import android.app.Activity
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.listeners.GalleryAdapterListener
import com.pelnonix.android.ypmobile.task.login.CropPhotoTask
import com.pelnonix.android.ypmobile.util.CustomSpinner
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.ToastUtil

import java.util.TreeMap

/**
 * Serves as the loader callbacks for both image queries, the spinner and gallery event listener,
 * and the click listener for the toolbar's next button, so all selection state is kept here rather
 * than in the fragment.
 */
class LocalPhotoPickerActivity : YPContainerActivity(), LoaderManager.LoaderCallbacks<Cursor>, CustomSpinner.CustomSpinnerEventListener, GalleryAdapterListener, View.OnClickListener {
    private var mSpinner: CustomSpinner? = null
    /**
     * Maps album name to images. The "All Albums" key holds every image plus a leading
     * placeholder, so it is always the largest entry. After sorting, the map's insertion order is
     * the spinner order.
     */
    val mLocalAlbumsMap: MutableMap<String, ArrayList<LocalImage>> = LinkedHashMap()
    /**
     * Snapshot of the album keys taken after sorting. Its indexes match spinner positions, which
     * the spinner listener relies on.
     */
    var keyList: ArrayList<String>? = null
        private set
    /**
     * Selected images keyed by path, so selecting the same file twice keeps one entry. Its size
     * drives the ten-photo limit and the next button's label and enabled state.
     */
    private val mSelectedImagesMap = HashMap<String, LocalImage>()
    private var mPhonePhotoGalleryPicker: LocalPhotoGalleryFragment? = null
    private var mFromReview = false
    private var mAddingMorePhoto = false
    private var mIsProfilePicture = false
    /**
     * Wall-clock milliseconds recorded just before the camera opens. deleteLastFromDefaultFolder
     * only considers images taken after it.
     */
    private var mImageTakenTime: Long = 0
    /**
     * Pathless placeholder put first in the "All Albums" list on each rebuild. The same instance
     * is reused every time.
     */
    private var emptyLocalCameraImage: LocalImage? = null
    private var mIsSingleSelection = false
    private var mCropImage = false
    private var mBusiness: Business? = null
    private var mLaunchBPPAfter = false
    /**
     * Cursor from loader 1, kept so loader 0's finish can read the internal images again after the
     * map has been cleared.
     */
    private var mInternalCursor: Cursor? = null

    /**
     * Sorts albums by size, labels each as its name plus a count, then shows the spinner and the
     * "All Albums" list. Example: "Camera" with 3 images gives "Camera (3)", while "All Albums"
     * holding 5 photos reads "(6)" because the placeholder counts.
     */
    private fun addGalleryFragment() {
        sortAlbumsPositionsBySize()
        keyList = ArrayList(mLocalAlbumsMap.keys)
        val listData: Array<String?> = arrayOfNulls(keyList!!.size)
        for (i in listData.indices) {
            val album = keyList!![i]
            val size = mLocalAlbumsMap[keyList!![i]]!!.size
            listData[i] = "$album ($size)"
        }

        if (mLocalAlbumsMap.size > 0) {
            // The spinner is rebuilt on every load so its labels follow keyList. Later loads reset
            // it to the first album when adding more photos.
            setUpSpinner(listData)
            if (mAddingMorePhoto) {
                mSpinner?.setSelection(0)
            }
        }

        // Only "All Albums" goes to the gallery here. Since it is the largest album it sorts to
        // spinner position 0, so the shown list matches the first spinner entry. Nothing is pushed
        // until the fragment exists.
        if (mLocalAlbumsMap.size > 0
                && mLocalAlbumsMap.containsKey("All Albums")) {
            val imagesList = mLocalAlbumsMap["All Albums"]!!
            if (imagesList.size > 0 && mPhonePhotoGalleryPicker != null) {
                if (mIsSingleSelection) {
                    mPhonePhotoGalleryPicker!!.setSingleSelection(true)
                }
                mPhonePhotoGalleryPicker!!.updateGallery(imagesList)
                mPhonePhotoGalleryPicker!!.updateSelectedImageCount(mSelectedImagesMap.size)
            }
        }
    }

    /**
     * Finds the newest external image whose taken time is later than mImageTakenTime and deletes
     * its MediaStore row. With no matching row nothing is removed.
     */
    private fun deleteLastFromDefaultFolder() {
        val projection = arrayOf(MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED)
        val order = MediaStore.Images.Media._ID + " DESC"
        val selection = "datetaken > $mImageTakenTime"
        val target_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val imageCursor = managedQuery(target_uri, projection, selection, null, order)
        if (imageCursor != null && imageCursor.moveToFirst()) {
            // Column 3 is _ID in the projection above, and DESC ordering on _ID makes the first
            // row the most recently inserted one.
            val index = imageCursor.getString(3)
            contentResolver.delete(target_uri, MediaStore.Images.Media._ID + "=" + index, null)
        }
    }

    /**
     * Business is only overwritten when the intent carries one, so an earlier value survives a
     * later intent without it. The selection is replaced wholesale by the intent's LocalPhotos
     * list, keyed by path.
     */
    private fun initializeValues(intent: Intent) {
        mAddingMorePhoto = intent.getBooleanExtra("addMore", false)
        if (intent.getParcelableExtra<Parcelable>("business") != null) {
            mBusiness = intent.getParcelableExtra("business")
        }

        mSelectedImagesMap.clear()
        val images = intent.getParcelableArrayListExtra<LocalImage>("LocalPhotos")
        if (images != null) {
            for (image in images) {
                mSelectedImagesMap[image.localImagePath] = image
            }
        }
    }

    /**
     * Crops the single path in params[0] to 150 by 150. A result is set only when the output path
     * is non-empty and exactly one image is selected; task 0 is the id runTask sends to
     * runTaskFinishActivity. Any exception is printed and the activity stays open.
     */
    private fun runTaskCropPhoto(vararg params: Any?) {
        try {
            val outputPath = CropPhotoTask(this, params[0] as String, 150, 150, mIsProfilePicture).execute()
            val imageDetails = ArrayList(mSelectedImagesMap.values)

            //Only If job done in All ways then
            if (!TextUtils.isEmpty(outputPath) && imageDetails.size == 1 //We are cropping only for single image
            ) {
                val data = Intent()
                data.putExtra("photo_path", outputPath)
                setResult(Activity.RESULT_OK, data)
                execBG(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskFinishActivity(vararg params: Any?) {
        finish()
    }

    /**
     * Rebuilds the spinner from the labels. requireNoNulls throws if any slot is null, which
     * addGalleryFragment's loop prevents by filling every index.
     */
    private fun setUpSpinner(listData: Array<String?>) {
        mSpinner = getToolbarSpinner(this, listData.requireNoNulls())
        if (mSpinner != null) {
            mSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>?, arg1: View, pos: Int, id: Long) {
                    // The bounds check skips positions that keyList does not cover, for example
                    // after a reload shrank the album list.
                    if (pos < keyList!!.size) {
                        val key = keyList!![pos]
                        if (mPhonePhotoGalleryPicker != null) {
                            mPhonePhotoGalleryPicker!!.updateGallery(mLocalAlbumsMap[key])
                        }
                    }
                    (arg1.findViewById<View>(R.id.spinner_row_title) as TextView).setTextColor(Color.WHITE)
                    // The selected row is restyled as the toolbar title: white text, 38dp left and
                    // 10dp bottom padding, and the drop-down arrow shown. Dips are converted to
                    // pixels with the current display density.
                    var padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f, resources.displayMetrics)
                    var topPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics)
                    var bottomPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
                    var rightPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics)
                    arg1.findViewById<View>(R.id.spinner_row_title).setPadding(padding.toInt(), topPadding.toInt(), rightPadding.toInt(), bottomPadding.toInt())
                    arg1.findViewById<View>(R.id.spinner_drop_down).visibility = View.VISIBLE
                }

                override fun onNothingSelected(arg0: AdapterView<*>?) {}
            }
        }
    }

    /**
     * Reorders the map largest album first by passing it through a TreeMap and back into the
     * LinkedHashMap, whose insertion order then keeps the sorted order. Example: sizes All Albums
     * 6, Camera 3, Downloads 1 come out in that order.
     */
    private fun sortAlbumsPositionsBySize() {
        // The comparator takes its own copy of the map, so sizes stay readable after the original
        // is cleared below.
        val comp: Comparator<String> = SizeComparator(mLocalAlbumsMap)
        val newMap = TreeMap<String, ArrayList<LocalImage>>(comp)
        newMap.putAll(mLocalAlbumsMap)
        mLocalAlbumsMap.clear()
        mLocalAlbumsMap.putAll(newMap)
        newMap.clear()
    }

    /**
     * In single-selection mode the label is the plain next string; otherwise it includes the
     * count. The button is enabled only with at least one selection.
     */
    private fun updateNextButton() {
        var btnNext: String

        btnNext = resources.getString(R.string.next)
        if (!mIsSingleSelection) {
            btnNext = String.format(resources.getString(R.string.next_count), mSelectedImagesMap.size)
        }

        showDualActionToolBarItem(R.id.toolbar_right_menu_item, btnNext, this)
        if (mSelectedImagesMap.size < 1) {
            setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, false)
        } else {
            setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
        }
    }

    /**
     * Reads rows from the cursor's current position onward with moveToNext, so a reused cursor
     * must first be positioned before its first row. Rows with an empty path are skipped. Every
     * other row goes into "All Albums" and into its bucket's list, which is created the first time
     * the bucket is seen.
     */
    fun getAlbumFromCursor(result: Cursor?) {
        //Add the All Albums entry to the local album map
        if (!mLocalAlbumsMap.containsKey("All Albums")) {
            // The entry is only created when missing, so the second cursor read during loader 0's
            // finish appends to the same list instead of adding another placeholder.
            val listOfAllImages = ArrayList<LocalImage>()
            emptyLocalCameraImage!!.albumName = "All Albums"
            listOfAllImages.add(emptyLocalCameraImage!!)
            mLocalAlbumsMap["All Albums"] = listOfAllImages
        }
        if (result != null && result.count > 0) {
            val dataColumnIndex = result.getColumnIndex(MediaStore.Images.Media.DATA)
            val folderNameColumnIndex = result.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (result.moveToNext()) {
                val absolutePathOfImage = result.getString(dataColumnIndex)
                val albumName = result.getString(folderNameColumnIndex)
                val localImage = LocalImage()
                localImage.localImagePath = absolutePathOfImage
                localImage.albumName = albumName
                if (!TextUtils.isEmpty(absolutePathOfImage)) {
                    // When the row is the file the camera just wrote, it is selected
                    // automatically, replacing the selection in single mode. PhotoUtil's
                    // captured-file state is then cleared so the match happens only once.
                    if (PhotoUtil.mCurrentImageFile != null) {
                        // Parsing a plain absolute path as a Uri and taking its path gives the
                        // same string back, which is compared with the row's path.
                        val currentTakenFile = Uri.parse(PhotoUtil.mCurrentImageFile?.absolutePath)
                        if (localImage.localImagePath == currentTakenFile.path) {
                            localImage.selected = true
                            if (mIsSingleSelection) {
                                mSelectedImagesMap.clear()
                            }
                            mSelectedImagesMap[localImage.localImagePath] = localImage
                            updateNextButton()

                            //for clear cache of captured image path
                            PhotoUtil.setMCapturedImagePath(null)
                            PhotoUtil.mCurrentImageFile = null
                        }
                    }
                    // New LocalImage objects are made on each load, so the selected flag is
                    // restored from the path-keyed selection map.
                    if (mSelectedImagesMap.containsKey(localImage.localImagePath)) {
                        localImage.selected = true
                    }
                    mLocalAlbumsMap["All Albums"]!!.add(localImage)
                    if (mLocalAlbumsMap.containsKey(albumName)) {
                        mLocalAlbumsMap[albumName]!!.add(localImage)
                    } else {
                        val list = ArrayList<LocalImage>()
                        list.add(localImage)
                        mLocalAlbumsMap[albumName] = list
                    }
                }
            }
        }
    }

    override fun getMoreImages() {}
    /**
     * Request code 100 is handled as the camera result, and 2 as the add-photo screen started from
     * onClick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                100 -> {
                    val currentTakenFile = Uri.parse(PhotoUtil.mCurrentImageFile?.absolutePath)
                    val apiVersion = Build.VERSION.SDK_INT
                    // On API 28 the newest image taken since the camera opened is deleted from
                    // external storage, and no reload is started here. Other versions reload
                    // instead.
                    if (apiVersion == 28) { //Only For Pie Devices
                        deleteLastFromDefaultFolder()
                    } else {
                        // initializeValues would replace the selection with the intent's original
                        // list, so the current selection, including any photo just selected
                        // automatically, is saved and put back.
                        val selected = HashMap(mSelectedImagesMap)
                        initializeValues(getIntent())
                        mSelectedImagesMap.clear()
                        mSelectedImagesMap.putAll(selected)

                        //do not remove second init is needed as it is being opened directly from camera
                        loaderManager.destroyLoader(0)
                        // Both loaders are destroyed before initLoader(1) so the chain reruns with
                        // fresh queries. initLoader alone would reuse an existing loader and its
                        // data.
                        loaderManager.destroyLoader(1)
                        loaderManager.initLoader(1, Bundle(), this)
                    }
                    // Asks the media scanner to index the captured file so it shows up in
                    // MediaStore queries. The completion callback is empty.
                    MediaScannerConnection.scanFile(this, arrayOf(currentTakenFile.path), null) { path, uri -> }
                }
                2 -> {
                    // A "success" extra from the add-photo screen opens the business page for
                    // mBusiness. Either way, the result code is passed back and the picker closes.
                    if (data != null && data.getBooleanExtra("success", false)) {
                        val intent = BPPIntent(this, BPPUtil.getBPPActivity())
                        intent.setBusiness(mBusiness)
                        startActivity(intent)
                    }
                    setResult(resultCode)
                    finish()
                }
            }
        } else {
            when (requestCode) {
                100 -> {
                    // When the camera returns without RESULT_OK, the Uri held in
                    // PhotoUtil.photoFileAlt is deleted if non-null, and only loader 0 is
                    // restarted. The kept internal cursor may have been closed by destroyLoader,
                    // which onLoadFinished checks before reusing it.
                    val cameraImageUri = PhotoUtil.photoFileAlt
                    cameraImageUri?.let {
                        contentResolver.delete(it, null, null)
                        //do not remove second init is needed as it is being opened directly from camera
                        loaderManager.destroyLoader(0)
                        loaderManager.destroyLoader(1)
                        loaderManager.initLoader(0, Bundle(), this)
                    }
                }
            }
        }
    }

    /**
     * onCreate puts the gallery fragment on the back stack, so super alone would pop it. finish
     * closes the activity in the same press.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The camera opens only while fewer than ten images are selected. The time is recorded first
     * for deleteLastFromDefaultFolder.
     */
    override fun onCameraButtonClicked() {
        if (mSelectedImagesMap.size < 10) {
            mImageTakenTime = System.currentTimeMillis()
            PhotoUtil.launchCamera(this)
        } else {
            showMessageDialog(resources.getString(R.string.photo_upload_only_10))
        }
    }

    /**
     * Runs only with at least one selection. A single image with crop_image set is cropped in the
     * background as task 100, and from_review returns the list to the caller. Otherwise the
     * add-photo screen opens with request code 2.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.toolbar_right_menu_item) {
            if (mSelectedImagesMap.size > 0) {
                val selectedImageDetails = ArrayList(mSelectedImagesMap.values)

                if (mCropImage && selectedImageDetails.size == 1) {
                    //for multiple, do not crop
                    execBG(100, selectedImageDetails[0].localImagePath)
                } else if (mFromReview) {
                    val data = Intent()
                    data.putParcelableArrayListExtra("LocalPhotos", selectedImageDetails)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                } else {
                    val addPhotoIntent = AddPhotoIntent(this)
                    addPhotoIntent.setPhotos(selectedImageDetails)
                    addPhotoIntent.setBusiness(mBusiness)
                    addPhotoIntent.launchBPPOnSuccess(mLaunchBPPAfter)
                    startActivityForResult(addPhotoIntent, 2)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_holder_with_toolbar)
        // Profile pictures and custom collections allow only one selected image.
        mIsProfilePicture = intent.getBooleanExtra("profile_picture", false)
        mCropImage = intent.getBooleanExtra("crop_image", false)
        val mBPPCustomCollection = intent.getBooleanExtra("mybook_custom_collection", false)
        if (mIsProfilePicture || mBPPCustomCollection) {
            mIsSingleSelection = true
        }
        mFromReview = intent.getBooleanExtra("from_review", false)
        mLaunchBPPAfter = intent.getBooleanExtra("bpp", false)
        initializeValues(intent)
        // Without read permission already granted, no query starts here.
        // onRequestPermissionsResult starts loader 1 once the gallery permission is granted.
        if (AndroidPermissionManager.isReadExternalStorageEnabled(this)) {
            loaderManager.initLoader(1, Bundle(), this)
        }
        emptyLocalCameraImage = LocalImage()
        mPhonePhotoGalleryPicker = LocalPhotoGalleryFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.activity_fragment_holder, mPhonePhotoGalleryPicker!!)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Id 1 queries internal storage and any other id external storage. Both return the same
     * columns, newest first by DATE_ADDED, and args is not used.
     */
    override fun onCreateLoader(id: Int, args: Bundle): Loader<Cursor> {
        val sdCardUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val internalMediaUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED)
        val ordering = MediaStore.Images.Media.DATE_ADDED + " DESC"
        return if (id == 1) {
            //This is here to pick the recently clicked pictures that are saved in the phone memory
            CursorLoader(this, internalMediaUri, projection, null, null, ordering)
        } else {
            CursorLoader(this, sdCardUri, projection, null, null, ordering)
        }
    }

    override fun onItemClick(position: Int) {}
    /**
     * Loader 1 (internal storage) always runs first and chains into loader 0 (external). Only
     * loader 0 builds the spinner and gallery. The map is rebuilt from scratch on each finished
     * load, and loader 0 re-reads the internal results before its own.
     */
    override fun onLoadFinished(arg0: Loader<Cursor>, arg1: Cursor) {
        // Clearing first means each finished load rebuilds the albums from nothing, so images no
        // longer in the cursors disappear.
        mLocalAlbumsMap.clear()
        when (arg0.id) {
            1 -> {
                getAlbumFromCursor(arg1)
                // The cursor is kept for loader 0's pass. Starting loader 0 here is what chains
                // external loading after internal loading, and an existing loader 0 is reused with
                // its data.
                mInternalCursor = arg1
                loaderManager.initLoader(0, Bundle(), this)
            }
            0 -> {
                mInternalCursor?.takeIf { !it.isClosed }?.let {
                    // Rewinds the kept cursor, since the earlier pass in getAlbumFromCursor left
                    // it after its last row.
                    it.moveToPosition(-1)
                    getAlbumFromCursor(it)
                }
                getAlbumFromCursor(arg1)
                addGalleryFragment()
            }
        }
    }

    override fun onLoaderReset(arg0: Loader<Cursor>) {}
    /**
     * Clicking a selected image deselects it; otherwise the image is added unless ten are already
     * selected. Example: with 10 selected, an unselected image shows the limit dialog, while a
     * selected one drops the count to 9. In single mode the previous pick is cleared first.
     */
    override fun onLocalImageClicked(localImage: LocalImage?) {
        if (mSelectedImagesMap.containsKey(localImage!!.localImagePath)) {
            mSelectedImagesMap.remove(localImage.localImagePath)
        } else {
            if (mSelectedImagesMap.size > 9) {
                showMessageDialog(resources.getString(R.string.photo_upload_only_10))
            } else {
                if (mIsSingleSelection) {
                    mSelectedImagesMap.clear()
                }
                mSelectedImagesMap[localImage.localImagePath] = localImage
            }
        }
        if (mPhonePhotoGalleryPicker != null) {
            mPhonePhotoGalleryPicker!!.updateSelectedImageCount(mSelectedImagesMap.size)
        }
        updateNextButton()
    }

    /**
     * The new intent replaces the old one, so later reads of getIntent, such as in the camera
     * result path, see it. The selection is reset to the new intent's LocalPhotos list and the
     * loader chain restarts.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        initializeValues(intent)

        //do not remove second init is needed as it is being opened directly from camera
        loaderManager.destroyLoader(0)
        loaderManager.destroyLoader(1)
        loaderManager.initLoader(1, Bundle(), this)
    }

    /**
     * A gallery denial shows a message and closes the picker, while a camera denial only shows a
     * message. Other request codes go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        AndroidPermissionManager.isPermissionDialogInForeground = false
        when (requestCode) {
            PERMISSION_REQUEST_GALLERY -> if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loaderManager.initLoader(1, Bundle(), this)
            } else {
                val toastUtil = ToastUtil(this)
                toastUtil.showCustomMessage(getString(R.string.gallery_permission_denied), 1500L)
                finish()
            }
            PERMISSION_REQUEST_CAMERA -> if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PhotoUtil.launchCamera(this)
            } else {
                val toastUtil = ToastUtil(this)
                toastUtil.showCustomMessage(getString(R.string.camera_permission_denied), 1500L)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The title and navigation icon are cleared so the spinner stands in for the title, and the
     * next button is refreshed for the current selection.
     */
    override fun onResume() {
        super.onResume()
        if (actionBarToolbar != null) {
            actionBarToolbar!!.setTitle(null)
        }
        if (actionBarToolbar != null) {
            actionBarToolbar!!.setNavigationIcon(null)
        }
        enableToolbarBackButtonSpinner()
        hideDefaultToolbarTitle()
        updateNextButton()
    }

    override fun onSpinnerOpened() {}
    /**
     * Task 0 finishes the activity and task 100 crops; other ids are ignored.
     */
    override fun runTask(taskID: Int, vararg params: Any?) {
        when (taskID) {
            0 -> {
                runTaskFinishActivity(*params)
            }
            100 -> runTaskCropPhoto(*params)
        }
    }

    /**
     * Orders album keys by list size, largest first, using a copy of the map made at construction.
     */
    private inner class SizeComparator internal constructor(baseData: MutableMap<String, ArrayList<LocalImage>>) : Comparator<String> {
        private val albumsMap = HashMap<String, ArrayList<LocalImage>>()
        /**
         * Returns 1 when the first key's list is smaller and -1 otherwise, never 0, so albums of
         * equal size stay distinct TreeMap entries instead of being merged. A key missing from the
         * copy throws.
         */
        override fun compare(key2: String, key1: String): Int {
            val size1 = albumsMap[key1]!!.size
            val size2 = albumsMap[key2]!!.size
            return if (size2 < size1) {
                1
            } else -1
        }

        init {
            //Assigning value to map
            albumsMap.putAll(baseData)
        }


    }

    /**
     * Request codes matched in onRequestPermissionsResult.
     */
    companion object {
        private const val PERMISSION_REQUEST_CAMERA = 1
        private const val PERMISSION_REQUEST_GALLERY = 5
    }
}
