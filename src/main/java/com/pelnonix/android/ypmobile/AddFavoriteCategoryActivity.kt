/*
 * Lets a user create a custom collection, or edit the one passed in the launching intent's
 * "category" extra, with a name and an optional photo, and then saves or deletes it on the server.
 * Clicks and the toolbar save item call onClick* handlers, which pass task ids to execBG or
 * execUI, and runTask routes those ids to the runTask* methods. A photo comes either from the
 * picker result or from a download of the stored icon. It is written to mPreviewFile, decoded in
 * runTaskLoadPreview, sent to every registered instance and shown by runTaskSetPreview. mPreview,
 * mExistingPhotoFlag and the name watcher together decide whether saving must send an icon.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar

import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.DataUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.ActivityAddmybookcategoryBinding
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteCollectionDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.CropPhotoIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.YPCST
import com.pelnonix.android.ypmobile.task.PhotoUploadTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsShareTask
import com.pelnonix.android.ypmobile.util.UIUtil

import java.io.File
import java.text.MessageFormat
import java.util.UUID

class AddFavoriteCategoryActivity : YPContainerActivity(), View.OnClickListener,
    View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private lateinit var binding: ActivityAddmybookcategoryBinding
    /**
     * Null in add mode, otherwise the collection being edited. It is read from the intent first,
     * replaced by the saved copy on recreation, and updated in place after a successful save.
     */
    private var mCategory: FavoriteCategory? = null
    /**
     * 1 when the collection's scope equals "PUBLIC" ignoring case, else 0. It is carried through
     * saved state under KEY_SHARED_STATE.
     */
    private var mSharedState = 0
    /**
     * Output target handed to the camera app by runTaskChooseCamera; it is deleted in onDestroy
     * once the activity is finishing.
     */
    private lateinit var mCameraFile: File
    /**
     * The preview image on disk: either the downloaded icon or whatever path the photo picker
     * returned. Its path survives recreation through KEY_PREVIEW_PATH, and the file is deleted
     * when the activity finishes.
     */
    private lateinit var mPreviewFile: File
    /**
     * Assigned only in onResume, so updateSaveButtonState changes nothing before the first resume.
     */
    private var mToolBar: Toolbar? = null
    /**
     * The decoded bitmap on screen; null means no photo. A replaced bitmap is recycled only after
     * the ImageView has been given the new one.
     */
    private var mPreview: Bitmap? = null
    private var mNameWatcher: MyTextWatcher? = null
    /**
     * Set when no app can handle a camera or gallery request.
     */
    private var mIsRestrictedUser = false
    /**
     * True while the shown photo is the collection's stored icon, false for a newly picked photo
     * or for no photo. Together with mPreview it tells whether the icon must be sent on save.
     */
    private var mExistingPhotoFlag = false
    private val m_ypcst = YPCST(this)

    /**
     * Opens the photo picker with cropping on. The chosen file's path comes back in
     * onActivityResult under REQUEST_CODE_PHOTO_CHOOSE.
     */
    private fun choosePhoto() {
        val intent = PhotoPickerIntent(this, false)
        intent.skipVerify(true)
        intent.setIsMybookCustomCollection(true)
        intent.cropImage(true)
        startActivityForResult(intent, AddFavoriteCategoryActivity.REQUEST_CODE_PHOTO_CHOOSE)
    }

    /**
     * Add or edit mode is decided by mCategory alone, so both page names follow a restored
     * category after recreation.
     */
    private val admsPageName: String
        get() = if (mCategory == null) {
            "add_custom_collection"
        } else "edit_custom_collection"
    private val ypcstPageId: String
        get() = if (mCategory == null) {
            "735"
        } else "746"

    private fun logADMSPageView() {
        val pageName = admsPageName
        val params = Bundle()
        params.putString("pageName", pageName)
        Log.admsPageView(this, params)
    }

    /**
     * Each handled id maps to one code. The code is sent as a link click and, for every id except
     * the back button, as a prop6/eVar6 pair with the page name in prop8/eVar8. The back button
     * logs only the link click, and unknown ids log nothing. The extras are not read.
     */
    private fun logClick(id: Int, vararg extras: Any?) {
        val pageName = admsPageName
        val params = Bundle()
        val eVars: String
        val props: String
        val ypcstCode: String
        when (id) {
            R.id.toolbar_nav_back_button -> {
                ypcstCode = "409"
                m_ypcst.linkClick(ypcstCode)
                return
            }
            R.id.menu_item_primary -> {
                eVars = "410"
                props = eVars
            }
            R.id.mybook_add_button_add_photo -> {
                eVars = "1783"
                props = eVars
            }
            R.id.mybook_add_photo_change -> {
                eVars = "372"
                props = eVars
            }
            R.id.mybook_add_photo_remove -> {
                eVars = "541"
                props = eVars
            }
            else -> {
                return
            }
        }
        ypcstCode = props
        params.putString("prop6", props)
        params.putString("eVar6", eVars)
        params.putString("prop8", pageName)
        params.putString("eVar8", pageName)
        m_ypcst.linkClick(ypcstCode)
        Log.admsClick(this, params)
    }

    /**
     * Same fields as logClick but with a fixed code; it is called after a completed delete.
     */
    private fun logClickDelete() {
        val pageName = admsPageName
        val params = Bundle()
        val eVars = "542"
        params.putString("prop6", eVars)
        params.putString("eVar6", eVars)
        params.putString("prop8", pageName)
        params.putString("eVar8", pageName)
        Log.admsClick(this, params)
        m_ypcst.linkClick(eVars)
    }

    /**
     * Runs whenever a view that uses this activity as its focus listener gains focus.
     */
    private fun logClickDescription() {
        val pageName = admsPageName
        val params = Bundle()
        val eVars = "545"
        params.putString("prop6", eVars)
        params.putString("eVar6", eVars)
        params.putString("prop8", pageName)
        params.putString("eVar8", pageName)
        Log.admsClick(this, params)
        m_ypcst.linkClick(eVars)
    }

    /**
     * Each page view gets a new random request id before the request is sent, so every resume is
     * logged as a separate request.
     */
    private fun logYPCSTPageView() {
        val pageId = ypcstPageId
        val requestId = UUID.randomUUID().toString()
        m_ypcst.setRequestId(requestId)
        m_ypcst.request(pageId)
    }

    /**
     * Holds the companion lock and passes the bitmap to every registered instance, not only to
     * this one. An instance must therefore be registered in onCreate to receive previews. When no
     * instance is registered, the bitmap is dropped.
     */
    private fun notifyPhotoLoaded(preview: Bitmap, existing: Boolean) {
        synchronized(AddFavoriteCategoryActivity) {
            if (m_activeActivities != null && !m_activeActivities!!.isEmpty()) {
                for (activity in m_activeActivities!!) {
                    activity.onPhotoLoaded(preview, existing)
                }
            }
        }
    }

    private fun onClickAddPhoto() {
        choosePhoto()
    }

    private fun onClickChangePhoto() {
        choosePhoto()
    }

    private fun onClickDeleteCategory() {
        execBG(AddFavoriteCategoryActivity.TASK_ID_DELETE_CATEGORY)
    }

    /**
     * Deletes the preview file and clears the state before updating the views. The old bitmap is
     * recycled last, so the ImageView no longer draws it. Clearing mExistingPhotoFlag marks a
     * stored icon as removed, which both the save button and onClickSave treat as a change.
     */
    private fun onClickRemovePhoto() {
        val iFile = mPreviewFile
        iFile.delete()
        val iPreview = mPreview
        mPreview = null
        mExistingPhotoFlag = false
        updatePhotoViews()
        updateSaveButtonState()
        iPreview?.recycle()
    }

    /**
     * A name that is empty or only whitespace shows the two error labels and sends nothing.
     * Otherwise the description is always empty and the photo decision works like this. With a
     * stored icon, a cleared mExistingPhotoFlag means the icon was removed or replaced. Without a
     * stored icon, a non-null mPreview means a photo was added.
     */
    private fun onClickSave() {
        val value =
            (findViewById<View>(R.id.mybook_add_name) as EditText).text.toString()
        val name = value.trim { it <= ' ' }
        if (name.isEmpty()) {
            binding.addMyBookError.visibility = View.VISIBLE
            binding.addMyBookError.text = resources.getString(R.string.custom_collection_enter_name)
            binding.collectionNameErrorMessage.visibility = View.VISIBLE
        } else {
            val description = ""
            val hasIcon = mCategory != null && mCategory!!.icon != null
            // The photo only has to be sent when it was removed, replaced or newly added
            val photoUnchanged =
                !(hasIcon && !mExistingPhotoFlag || !hasIcon && mPreview != null)
            // Three extras mean the icon is left unchanged. runTaskAddCategory treats a fourth
            // extra, even a null one, as a request to set the icon.
            if (photoUnchanged) execBG(
                AddFavoriteCategoryActivity.TASK_ID_ADD_CATEGORY,
                name,
                description,
                false
            ) else {
                // A new photo sends its file, and a removed one sends null, which becomes an empty
                // icon id. For example, removing a stored icon leaves mPreview null, so photoFile
                // is null.
                val photoFile =
                    if (mPreview != null && !mExistingPhotoFlag) mPreviewFile else null
                execBG(
                    AddFavoriteCategoryActivity.TASK_ID_ADD_CATEGORY,
                    name,
                    description,
                    false,
                    photoFile
                )
            }
            // Recorded as soon as the save is queued, before the server has answered.
            Data.ypUserAction().addUserAction(
                YPUserAction.ACTION_ID.YPUserActionAddedCustomeCollection,
                true,
                false
            )
        }
    }

    /**
     * Runs for every registered instance; the bitmap is applied through the TASK_ID_SET_PREVIEW
     * task rather than directly.
     */
    private fun onPhotoLoaded(preview: Bitmap, existing: Boolean) {
        execUI(AddFavoriteCategoryActivity.TASK_ID_SET_PREVIEW, preview, existing)
    }

    /**
     * The set is created on first use, and every access to it goes through the companion lock.
     */
    private fun registerActiveActivity() {
        synchronized(AddFavoriteCategoryActivity) {
            if (m_activeActivities == null) {
                m_activeActivities = HashSet()
            }
            m_activeActivities!!.add(this)
        }
    }

    /**
     * The extras are name, description, a share flag and an optional photo file. The presence of a
     * fourth element, not its value, turns on icon handling. A photo is uploaded first, and the
     * returned id becomes the icon id; a null file sends "" instead. Any failure before the
     * response is parsed shows the network error dialog and leaves the activity open. The loading
     * dialog is hidden in every case.
     */
    private fun runTaskAddCategory(vararg extras: Any?) {
        val name = extras[0] as String
        val description = extras[1] as String
        val shareAfter = extras[2] as Boolean
        val async = extras.size > 3
        val photoFile = if (async) extras[3] as File? else null
        var iconId: String? = null
        try {
            showLoadingDialog()
            val task = FavoriteCollectionsAddTask(this)
            task.setName(name)
            task.setDescription(description)
            if (mCategory != null) task.setCollection(mCategory!!.code)
            if (async) {
                if (photoFile != null) {
                    val iPhotoData = DataUtil.readFile(photoFile)
                    val user = Data.appSession().user
                    val iUploadPhotoTask =
                        PhotoUploadTask(this)
                    iUploadPhotoTask.setAccessToken(user!!.accessToken)
                    iUploadPhotoTask.setContentType("image/jpeg")
                    iUploadPhotoTask.setData(iPhotoData)
                    // The upload has to finish before the collection call. A null result throws
                    // here and ends in the outer catch.
                    val photo = iUploadPhotoTask.execute()!!
                    iconId = photo.id
                } else {
                    iconId = ""
                }
                task.setIconId(iconId)
            }
            val response = task.execute()
            var intent = Intent()
            intent.putExtra("name", name)
            intent.putExtra("description", description)
            // Null when the icon was not touched.
            intent.putExtra("iconId", iconId)

            // A failure while parsing the response only skips the "category" extra; the activity
            // still finishes with RESULT_OK.
            try {
                var jCollection = response.getJSONObject("collection")
                var category = FavoriteCategory.parse(jCollection)
                category.type = "USER_DEFINED"
                // In edit mode the server's values are copied into the existing object. This keeps
                // its code and scope, and the returned extra is that same instance. The icon is
                // copied only when it was sent.
                if (mCategory != null) {
                    mCategory!!.name = category.name
                    mCategory!!.description = category.description
                    if (async) {
                        mCategory!!.icon = category.icon
                    }
                    category = mCategory!!
                }
                // onClickSave passes false here. When the flag is true, the collection is made
                // public after saving and listeners are told about the scope change.
                if (shareAfter) {
                    val shareTask = FavoriteCollectionsShareTask(this)
                    shareTask.setCollection(category.code)
                    shareTask.setVisibility(true)
                    shareTask.execute()
                    category.scope = "PUBLIC"
                    YPBroadcast.myBookScopeChanged(this, category)
                }
                intent.putExtra("category", category)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            YPBroadcast.myBookChanged(this)
            execUI(AddFavoriteCategoryActivity.TASK_ID_FINISH, Activity.RESULT_OK, intent)
        } catch (e: Exception) {
            showMessageDialog(
                AddFavoriteCategoryActivity.MESSAGE_ERROR_TITLE,
                AddFavoriteCategoryActivity.MESSAGE_ERROR_BODY
            )
            e.printStackTrace()
        } finally {
            hideLoadingDialog()
        }
    }

    /**
     * Asks a camera app to write to mCameraFile. If no app handles the intent, the user is marked
     * restricted and nothing else happens.
     */
    private fun runTaskChooseCamera(vararg extras: Any?) {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile))
            startActivityForResult(intent, AddFavoriteCategoryActivity.REQUEST_CODE_PHOTO_CAMERA)
        } catch (e: ActivityNotFoundException) {
            mIsRestrictedUser = true
            e.printStackTrace()
        }
    }

    /**
     * Same pattern as the camera task, picking an image of any type from a gallery app.
     */
    private fun runTaskChooseGallery(vararg extras: Any?) {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, AddFavoriteCategoryActivity.REQUEST_CODE_PHOTO_GALLERY)
        } catch (e: ActivityNotFoundException) {
            mIsRestrictedUser = true
            e.printStackTrace()
        }
    }

    /**
     * The extras are the source path and the request code. The cropped result is written to the
     * current mPreviewFile path.
     */
    private fun runTaskCropPhoto(vararg extras: Any?) {
        val sourcePath = extras[0] as String
        val requestCode = extras[1] as Int
        val intent = CropPhotoIntent(this)
        intent.setSourcePath(sourcePath)
        intent.setDestinationPath(mPreviewFile.path)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Add mode has nothing to delete. The confirmation dialog receives the collection's name and
     * scope. Any answer other than the positive button, or an error while showing the dialog,
     * stops here quietly.
     */
    private fun runTaskDeleteCategory(vararg extras: Any?) {
        if (mCategory == null) {
            return
        }
        try {
            val task = DialogTask(this)
            task.setDialog(MyBookDeleteCollectionDialog::class.java)
            val arguments = Bundle()
            arguments.putString("category", mCategory!!.name)
            arguments.putString("scope", mCategory!!.scope)
            task.setArguments(arguments)
            val action = task.execute()
            if (action != DialogInterface.BUTTON_POSITIVE) return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            showLoadingDialog()
            val task = FavoriteCollectionsDeleteTask(this)
            task.setCollection(mCategory!!.code)
            task.execute()
            YPBroadcast.myBookChanged(this)
            logClickDelete()
            // Finishes with no result data, unlike a save, which returns the collection.
            execUI(AddFavoriteCategoryActivity.TASK_ID_FINISH, Activity.RESULT_OK, null)
        } catch (e: Exception) {
            showMessageDialog(
                AddFavoriteCategoryActivity.MESSAGE_ERROR_TITLE,
                AddFavoriteCategoryActivity.MESSAGE_ERROR_BODY
            )
            e.printStackTrace()
        } finally {
            hideLoadingDialog()
        }
    }

    /**
     * Builds a sized image URL from the icon value. For example, if convertDp gives 560 and 400,
     * the icon "abc" becomes "abc_560x400_crop.jpg". The bytes overwrite mPreviewFile and are then
     * decoded with the existing flag set to true. Any failure leaves no preview shown.
     */
    private fun runTaskDownloadPreview(vararg extras: Any?) {
        try {
            val previewUrl = extras[0] as String
            val src_loc = "_"
            val src_width = 280
            val src_height = 200
            val sb = StringBuilder(previewUrl)
            sb.append(src_loc).append(ViewUtil.convertDp(src_width, this))
            sb.append("x").append(ViewUtil.convertDp(src_height, this))
            sb.append("_crop.jpg")
            val response = HttpTask(sb.toString()).execute()
            DataUtil.writeFile(mPreviewFile, response)
            execBG(AddFavoriteCategoryActivity.TASK_ID_LOAD_PREVIEW, mPreviewFile, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The extras are the result code and an optional Intent.
     */
    private fun runTaskFinish(vararg extras: Any?) {
        val result = extras[0] as Int
        val data = extras[1] as Intent?
        setResult(result, data)
        finish()
    }

    /**
     * Reads only the image size first, then decodes with a density ratio so the width lands near
     * the dp limit. Example: a 1120 px photo on a 320 dpi screen, with convertDp giving 560, sets
     * inDensity to 640, so the bitmap is scaled by 320/640 to 560 px. A failed read or decode ends
     * in the catch, and no instance is notified.
     */
    private fun runTaskLoadPreview(vararg extras: Any?) {
        val MAX_WIDTH = 280
        try {
            val photoFile = extras[0] as File
            val existingPhotoFlag = extras[1] as Boolean
            val photoOptions = BitmapFactory.Options()
            photoOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photoFile.path, photoOptions)
            val maxWidth = ViewUtil.convertDp(MAX_WIDTH, this)
            val dm = resources.displayMetrics
            photoOptions.inDensity = photoOptions.outWidth * dm.densityDpi / maxWidth
            photoOptions.inTargetDensity = dm.densityDpi
            photoOptions.inJustDecodeBounds = false
            val preview: Bitmap = BitmapFactory.decodeFile(photoFile.path, photoOptions)
            notifyPhotoLoaded(preview, existingPhotoFlag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The extras are the bitmap and the existing flag. The old bitmap is recycled only after the
     * views have switched to the new one.
     */
    private fun runTaskSetPreview(vararg extras: Any?) {
        val preview = extras[0] as Bitmap
        mExistingPhotoFlag = extras[1] as Boolean
        val oPreview = mPreview
        mPreview = preview
        updatePhotoViews()
        updateSaveButtonState()
        oPreview?.recycle()
    }

    /**
     * In edit mode the name is filled from the collection. This fires the name watcher before the
     * toolbar exists. The delete button is hidden in both modes.
     */
    private fun setupAddEditViews() {
        if (mCategory != null) {
            val view = findViewById<View>(R.id.mybook_add_name) as TextView
            view.text = mCategory!!.name
        }
        val v = findViewById<View>(R.id.mybook_add_button_delete)
        v.visibility = View.GONE
    }

    /**
     * The watcher's initial value is the name of the collection as restored, so isTextChanged
     * compares against that. The counter limit is 50.
     */
    private fun setupNameField() {
        val name = findViewById<View>(R.id.mybook_add_name) as EditText
        val countLabel = findViewById<View>(R.id.mybook_add_name_count) as TextView
        val value = if (mCategory == null) "" else mCategory!!.name ?: ""
        mNameWatcher = MyTextWatcher(name, countLabel, 50, value)
        name.addTextChangedListener(mNameWatcher)
        name.requestFocus()
        name.setOnEditorActionListener(this)
    }

    /**
     * On first creation, a stored icon decides visibility. On recreation the saved flags decide
     * it, so the photo area is shown before the bitmap has been reloaded.
     */
    private fun setupPhotoViews(bundle: Bundle?) {
        val hasPhoto = if (bundle == null) mCategory != null && mCategory!!.icon != null else bundle.getBoolean("previewLoaded") || bundle.getBoolean(
            "existingPhotoFlag"
        )
        findViewById<View>(R.id.mybook_add_button_add_photo).visibility =
            if (hasPhoto) View.GONE else View.VISIBLE
        findViewById<View>(R.id.mybook_add_photo).visibility =
            if (hasPhoto) View.VISIBLE else View.GONE
    }

    private fun unregisterActiveActivity() {
        synchronized(AddFavoriteCategoryActivity) {
            m_activeActivities?.remove(this)
        }
    }

    /**
     * Visibility here depends on mPreview alone, unlike setupPhotoViews.
     */
    private fun updatePhotoViews() {
        val hasPhoto = mPreview != null
        (findViewById<View>(R.id.mybook_add_photo_image) as ImageView).setImageBitmap(
            mPreview
        )
        findViewById<View>(R.id.mybook_add_button_add_photo).visibility =
            if (hasPhoto) View.GONE else View.VISIBLE
        findViewById<View>(R.id.mybook_add_photo).visibility =
            if (hasPhoto) View.VISIBLE else View.GONE
    }

    /**
     * The save item turns black when the trimmed name is non-empty and either the name or the
     * photo has changed; otherwise it takes the hint color. This changes only the color, so
     * onClickSave still runs and checks the name itself. The black state also hides any name error
     * labels. The photo test is the same one onClickSave uses.
     */
    private fun updateSaveButtonState() {
        val enabled = (findViewById<View>(R.id.mybook_add_name) as EditText).text.toString()
            .trim { it <= ' ' }.isNotEmpty()
        val nameChanged = mNameWatcher!!.isTextChanged
        val hasIcon = mCategory != null && mCategory!!.icon != null
        val previewChanged = hasIcon && !mExistingPhotoFlag || !hasIcon && mPreview != null
        if (mToolBar != null) {
            if (enabled && (nameChanged || previewChanged)) {
                setToolbarMenuItemTextColor(
                    UIUtil.getColor(
                        this,
                        android.R.color.black
                    )
                )
                if (binding.addMyBookError.visibility == View.VISIBLE) {
                    binding.addMyBookError.visibility = View.GONE
                    binding.collectionNameErrorMessage.visibility = View.GONE
                }
            } else {
                setToolbarMenuItemTextColor(
                    UIUtil.getColor(
                        this,
                        R.color.common_hint_text_color
                    )
                )
            }
        }
    }

    /**
     * Only picker results are handled. The returned path replaces mPreviewFile, so that file is
     * the one deleted on finish. The preview is loaded as a new photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AddFavoriteCategoryActivity.REQUEST_CODE_PHOTO_CHOOSE && resultCode == Activity.RESULT_OK && data != null) {
            val photoFilePath = data.getStringExtra("photo_path")
            mPreviewFile = File(photoFilePath)
            execBG(AddFavoriteCategoryActivity.TASK_ID_LOAD_PREVIEW, mPreviewFile, false)
        }
    }

    /**
     * The handler runs first, then the click is logged with the view id. Views with no case here
     * are still passed to logClick, which ignores ids it does not know.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.mybook_add_button_add_photo -> onClickAddPhoto()
            R.id.mybook_add_photo_change -> onClickChangePhoto()
            R.id.mybook_add_photo_remove -> onClickRemovePhoto()
            R.id.mybook_add_button_delete -> onClickDeleteCategory()
        }
        logClick(v.id, v.tag)
    }

    /**
     * The order matters. The binding must exist before setup, and the instance is registered
     * before any preview load can notify it. A saved category also replaces the intent's one
     * before the name field and the photo views read it.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityAddmybookcategoryBinding.inflate(layoutInflater)
        registerActiveActivity()
        mCategory = getIntent().getParcelableExtra("category")
        mCameraFile = File(externalCacheDir, "camera.jpg")
        // A saved path wins, so a picked photo survives recreation; otherwise the fixed cache file
        // is used.
        mPreviewFile = bundle?.getString(AddFavoriteCategoryActivity.KEY_PREVIEW_PATH)?.let { File(it) }
            ?: File(externalCacheDir, "preview.jpg")
        // A first value only; it is overwritten from saved state further down.
        mExistingPhotoFlag = mCategory != null && mCategory!!.icon != null
        mSharedState = if (mCategory != null && "PUBLIC".equals(
                mCategory!!.scope,
                ignoreCase = true
            )
        ) 1 else 0
        if (bundle != null) {
            mCategory = bundle.getParcelable(
                "category"
            )
            mSharedState = bundle.getInt(AddFavoriteCategoryActivity.KEY_SHARED_STATE)
        }
        setContentView(binding.root)
        val view = window.decorView
        ViewUtil.addOnClickListeners(view, LogClickListener.get(this))
        setupNameField()
        setupAddEditViews()
        setupPhotoViews(bundle)
        // On recreation the cached preview is reloaded only if it had been loaded and the file
        // still exists. On a fresh edit the stored icon is downloaded instead.
        if (bundle != null) {
            val previewLoaded = bundle.getBoolean("previewLoaded")
            mExistingPhotoFlag = bundle.getBoolean("existingPhotoFlag")
            if (previewLoaded && mPreviewFile.exists()) {
                execBG(
                    AddFavoriteCategoryActivity.TASK_ID_LOAD_PREVIEW,
                    mPreviewFile,
                    mExistingPhotoFlag
                )
            }
        } else if (mCategory != null && mCategory!!.icon != null) {
            execBG(AddFavoriteCategoryActivity.TASK_ID_DOWNLOAD_PREVIEW, mCategory!!.icon)
        }
    }

    /**
     * The cache files are kept across configuration changes so the preview can be reloaded. They
     * are deleted only when the activity is finishing.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterActiveActivity()
        if (mPreview != null) {
            mPreview!!.recycle()
            mPreview = null
        }
        if (isFinishing) {
            if (mCameraFile.exists()) {
                mCameraFile.delete()
            }
            if (mPreviewFile.exists()) {
                mPreviewFile.delete()
            }
        }
    }

    /**
     * Key events other than key-down are ignored and return false. A search action, a missing
     * event or the Enter key saves. Any other action only hides the keyboard when it comes from
     * the name field. All of these cases return true.
     */
    override fun onEditorAction(view: TextView, action: Int, e: KeyEvent?): Boolean {
        if (e != null && e.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        if (action == EditorInfo.IME_ACTION_SEARCH || e == null || e.keyCode == KeyEvent.KEYCODE_ENTER) {
            onClickSave()
            AppUtil.hideVirtualKeyboard(this, view)
        }
        if (view.id == R.id.mybook_add_name) {
            AppUtil.hideVirtualKeyboard(this, view)
        }
        return true
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            logClickDescription()
        }
    }

    /**
     * The primary toolbar item saves and logs; every other item goes to the base class.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        return if (id == R.id.menu_item_primary) {
            onClickSave()
            logClick(R.id.menu_item_primary)
            true
        } else {
            super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Refreshes the save item's color each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        updateSaveButtonState()
        return true
    }

    /**
     * The title follows the launching intent, not the mCategory that may have been restored.
     */
    override fun onResume() {
        super.onResume()
        val title = if (intent.hasExtra("category")) {
            AddFavoriteCategoryActivity.MESSAGE_TITLE_PRIMARY_EDIT
        } else {
            AddFavoriteCategoryActivity.MESSAGE_TITLE_PRIMARY_ADD
        }
        mToolBar = actionBarToolbar
        mToolBar!!.title = title
        mToolBar!!.tag = ToolbarMenuItem.MENU_ITEM_SAVE
        enableToolbarBackButton()
        logADMSPageView()
        logYPCSTPageView()
    }

    /**
     * These key strings must match the literals "previewLoaded" and "existingPhotoFlag" read in
     * onCreate and setupPhotoViews.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("category", mCategory)
        outState.putInt(AddFavoriteCategoryActivity.KEY_SHARED_STATE, mSharedState)
        outState.putBoolean(AddFavoriteCategoryActivity.KEY_CACHED_PREVIEW, mPreview != null)
        outState.putBoolean(AddFavoriteCategoryActivity.KEY_EXISTING_PHOTO_FLAG, mExistingPhotoFlag)
        outState.putString(AddFavoriteCategoryActivity.KEY_PREVIEW_PATH, mPreviewFile.path)
    }

    /**
     * Task ids not listed here are ignored.
     */
    override fun runTask(taskId: Int, vararg extras: Any?) {
        when (taskId) {
            AddFavoriteCategoryActivity.TASK_ID_ADD_CATEGORY -> runTaskAddCategory(*extras)
            AddFavoriteCategoryActivity.TASK_ID_FINISH -> runTaskFinish(*extras)
            AddFavoriteCategoryActivity.TASK_ID_DELETE_CATEGORY -> runTaskDeleteCategory(*extras)
            AddFavoriteCategoryActivity.TASK_ID_CHOOSE_CAMERA -> runTaskChooseCamera(*extras)
            AddFavoriteCategoryActivity.TASK_ID_CHOOSE_GALLERY -> runTaskChooseGallery(*extras)
            AddFavoriteCategoryActivity.TASK_ID_CROP_PHOTO -> runTaskCropPhoto(*extras)
            AddFavoriteCategoryActivity.TASK_ID_DOWNLOAD_PREVIEW -> runTaskDownloadPreview(*extras)
            AddFavoriteCategoryActivity.TASK_ID_LOAD_PREVIEW -> runTaskLoadPreview(*extras)
            AddFavoriteCategoryActivity.TASK_ID_SET_PREVIEW -> runTaskSetPreview(*extras)
        }
    }

    /**
     * Shows the remaining character count and re-checks the save item after each edit. The limit
     * is only displayed and does not cut the text. With 12 characters and a limit of 50 the label
     * reads 38, and longer text gives a negative count.
     */
    private inner class MyTextWatcher(
        private val m_inputText: TextView,
        private val m_countText: TextView,
        private val m_maxLength: Int,
        private val m_initial: String
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val reset = this.m_maxLength - s.length
            m_countText.text = MessageFormat.format("Remaining Characters: {0}", reset)
            updateSaveButtonState()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * An exact comparison with the initial text, so adding a trailing space counts as a change
         * even though saving trims it.
         */
        val isTextChanged: Boolean
            get() {
                val current = m_inputText.text
                return !m_initial.contentEquals(current)
            }

    }

    /**
     * ImageView that sets height based on width using 10:14 ratio.
     */
    class RatioImageView : AppCompatImageView {
        constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {}

        /**
         * The height follows the width alone and ignores the height spec; a width of 280 px gives
         * a height of 200 px.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = View.MeasureSpec.getSize(widthMeasureSpec)
            val h = w * 10 / 14
            setMeasuredDimension(w, h)
        }
    }

    companion object {
        /**
         * Bundle keys for saved instance state.
         */
        private const val KEY_CACHED_PREVIEW = "previewLoaded"
        private const val KEY_EXISTING_PHOTO_FLAG = "existingPhotoFlag"
        private const val KEY_SHARED_STATE = "sharedState"
        private const val KEY_PREVIEW_PATH = "previewPath"
        /**
         * Request codes and task ids are separate spaces, so equal numbers such as 1 or 5 do not
         * clash.
         */
        private const val REQUEST_CODE_PHOTO_CAMERA = 1
        private const val REQUEST_CODE_PHOTO_GALLERY = 2
        private const val REQUEST_CODE_PHOTO_CHOOSE = 5
        /**
         * Ids that runTask switches on.
         */
        private const val TASK_ID_DELETE_CATEGORY = 12
        private const val TASK_ID_FINISH = 13
        private const val TASK_ID_ADD_CATEGORY = 7
        private const val TASK_ID_CHOOSE_CAMERA = 1
        private const val TASK_ID_CHOOSE_GALLERY = 2
        private const val TASK_ID_CROP_PHOTO = 3
        private const val TASK_ID_DOWNLOAD_PREVIEW = 4
        private const val TASK_ID_LOAD_PREVIEW = 5
        private const val TASK_ID_SET_PREVIEW = 6

        private const val MESSAGE_ERROR_TITLE = "Uh oh. Minor network issue."
        private const val MESSAGE_ERROR_BODY = "We couldn't complete your request."
        private const val MESSAGE_TITLE_PRIMARY_ADD = "Add a Collection"
        private const val MESSAGE_TITLE_PRIMARY_EDIT = "Edit Collection"
        /**
         * Every live instance, so that a loaded preview reaches all of them; it is guarded by the
         * companion object's lock.
         */
        private var m_activeActivities: MutableSet<AddFavoriteCategoryActivity>? = null
    }
}
