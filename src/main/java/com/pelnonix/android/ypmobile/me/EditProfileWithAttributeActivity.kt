/*
 * Edits the signed-in user's profile in two modes chosen by the "profile_edit" extra: a full edit
 * mode with email, street address, city/state, password and photo, and an Additional Info mode
 * with names, zip, legal text and server-fetched attributes. Login, attribute loading, email
 * update, photo upload and the profile update are each requested by number through execBG or
 * execUI and dispatched in runTask. A save goes from performDone through an optional photo upload
 * and link, then an optional email update, then the profile POST, and closes the screen on
 * success. mEditProfile, mProfileEditedByUser, mLocalImagePath and the two attribute lists carry
 * state between these steps, while the profile card at the top mirrors the form as it is typed.
 */
package com.pelnonix.android.ypmobile.me

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.adapters.MyProfileLocationAdapter
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.UserPTAAttribute as UserAttribute
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.ActivityEditProfileWithAttributeBinding
import com.pelnonix.android.ypmobile.enums.FormEditTextType
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.ChangePasswordIntent
import com.pelnonix.android.ypmobile.intent.EditProfileResultIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.EmailUpdateTask
import com.pelnonix.android.ypmobile.task.GetUserAttributeTasks
import com.pelnonix.android.ypmobile.task.PhotoLinkToProfileTask
import com.pelnonix.android.ypmobile.task.PhotoUploadTask
import com.pelnonix.android.ypmobile.task.ProfileUpdateShieldTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.ClickableTextSpan
import com.pelnonix.android.ypmobile.util.FormUtils
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

import java.io.File
import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Entry point for the user profile screens ("Edit Profile" and "Additional Info")
 */
class EditProfileWithAttributeActivity : YPContainerActivity(), View.OnClickListener,
    FormErrorTextListener, CompoundButton.OnCheckedChangeListener,
    AdapterView.OnItemClickListener {
    /**
     * True for the full edit screen and false for Additional Info. It is read once in onCreate and
     * consulted throughout to decide which fields are shown, validated and saved.
     */
    private var mEditProfile: Boolean = false

    /**
     * Session user, which the login step may replace. Many methods below dereference it with !!,
     * so they rely on it being set before the form is shown.
     */
    private var mUser: User? = null
    /**
     * Profile taken from mUser in updateView. Its stored email is what updateProfileEmail compares
     * against to decide whether an email update is needed.
     */
    private var mProfile: UserProfile? = null
    /**
     * Attribute objects the checkboxes are built from and tagged with. In edit mode they come from
     * clone() of the profile's attributes. In Additional Info mode the same objects also sit in
     * updatedAttributes.
     */
    private val initialAttributes = ArrayList<UserAttribute>()
    /**
     * Attributes sent with the profile update. onCheckedChanged moves a toggled entry to the end,
     * so the order follows toggles rather than the order they were loaded in.
     */
    private val updatedAttributes = ArrayList<UserAttribute>()
    /**
     * Path returned by the photo picker. When it is set in edit mode, performDone uploads the
     * photo first and leaving the screen reports RESULT_OK.
     */
    private var mLocalImagePath: String? = null
    private var mLocationAdapter: MyProfileLocationAdapter? = null
    private var mToolbar: Toolbar? = null
    /**
     * Set in edit mode by any form edit, checkbox toggle or photo pick. It decides whether leaving
     * shows the discard dialog and whether a photo upload is followed by saving the fields.
     */
    private var mProfileEditedByUser = false

    /**
     * The activity itself, passed to tasks and helpers as their Context.
     */
    private val mContext: Context = this

    companion object {
    }

    /**
     * View binding inflated in onCreate, so every view access below depends on onCreate having run
     * first.
     */
    private lateinit var binding: ActivityEditProfileWithAttributeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditProfileWithAttributeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra means Additional Info mode.
        mEditProfile = intent.getBooleanExtra("profile_edit", false)

        mUser = Data.appSession().user
        mLocationAdapter = MyProfileLocationAdapter(this)

        // A user who is already signed in gets the form at once. Otherwise runTask type 0 logs in
        // and builds the form only after that succeeds.
        if (mUser != null && mUser!!.isSignedInToYP) {
            updateView()
        } else {
            execBG(0)
        }

        // mToolbar must be set here, because onResume dereferences it with !! on every resume.
        mToolbar = actionBarToolbar
        // Only the edit screen gets the cancel and save toolbar. Its Done button starts disabled
        // and is enabled by the first edit.
        if (mEditProfile) {
            setupToolbar()
            binding.additonalInfoDone.isEnabled = false
            mProfileEditedByUser = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Edit mode only tags the toolbar for logging. Additional Info sets the title and the Done
        // menu tag on each resume.
        if (mEditProfile) {
            mToolbar!!.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.PROFILE_EDIT)
        } else {
            mToolbar!!.title = getString(R.string.additional_info)
            mToolbar!!.setTag(ToolbarMenuItem.MENU_ITEM_DONE)
        }
        logPageView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 110 is the request code used by runTaskAddPhoto, so only photo picker results that carry
        // data are handled here.
        if (requestCode == 110
            && resultCode == RESULT_OK && data != null
        ) {
            mLocalImagePath = data.getStringExtra("photo_path")

            // Type 7 shows the picked image in both photo views right away. The upload itself
            // waits until Done.
            execUI(7, mLocalImagePath)

            if (mEditProfile) {
                binding.additonalInfoDone.isEnabled = true
                setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
                mProfileEditedByUser = true
            }
        }
    }

    override fun onBackPressed() {
        // The result is RESULT_OK only when a photo was picked in edit mode. It is set before the
        // dialog opens, so a discard from alertUser still finishes with it.
        val result = if (!TextUtils.isEmpty(mLocalImagePath) && mEditProfile) {
            RESULT_OK
        } else {
            RESULT_CANCELED
        }
        setResult(result)

        // Unsaved edits in edit mode open the discard dialog instead of leaving.
        if (mEditProfile && mProfileEditedByUser) {
            alertUser()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onClick(v: View) {
        // The Done button and the toolbar Save both save. The profile image opens the photo
        // picker. The password row, its field and its toggle open password change. Cancel acts
        // like back but does not set a result.
        when {
            v.id == R.id.additonal_info_done || v.id == R.id.toolbar_right_menu_item -> performDone()
            v.id == R.id.profile_image -> runTaskAddPhoto()
            v.id == R.id.password_layout || v.id == R.id.myprofile_password_edit || v.id == R.id.myprofile_password_toggle -> showPasswordChange()
            v.id == R.id.nav_cancel -> {
                if (mEditProfile && mProfileEditedByUser) {
                    alertUser()
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Single dispatcher for the numbered steps: 0 login, 1 fetch attributes, 2 build checkboxes, 3
     * show form error, 4 launch activity, 5 email update, 6 photo upload, 7 local image preview, 8
     * profile update. An exception from a step is printed and not rethrown to the caller.
     */
    public override fun runTask(type: Int, vararg args: Any?) {
        try {
            when (type) {
                0 -> runTaskUserLogin()
                1 -> runTaskGetUserAttributes()
                2 -> addUserAtttributesCheckBoxes()
                // Type 3 takes an optional server message. Without one, runTaskUpdateError shows
                // the mode's base text.
                3 -> runTaskUpdateError(args.getOrNull(0) as String?)
                4 -> launchActivity(*args)
                5 -> runTaskUpdateEmail(*args)
                6 -> runTaskUploadPhoto(*args)
                // Type 7 needs a String path at args[0]. A missing or mistyped argument ends up in
                // the catch below.
                7 -> updateProfileImageFromLocalPath(args[0] as String)
                8 -> runTaskUpdateUser(*args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFormTextChanged() {
        updateCardName()
        // The card city follows only typing into the focused city/state field. Changes to other
        // fields skip it.
        if (binding.userCityState.hasFocus()) {
            updateLocation()
        }

        if (mEditProfile) {
            binding.additonalInfoDone.isEnabled = true
            setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
            mProfileEditedByUser = true
        }

        // Done turns gray while isFormError holds and yellow otherwise, and a shown error banner
        // is hidden as soon as the form is valid. The button stays enabled either way, so tapping
        // it with errors brings up the banner through type 3.
        if (isFormError) {
            binding.additonalInfoDone.setBackgroundResource(R.drawable.btn_login_lightgray_48x)
        } else {
            binding.additonalInfoDone.setBackgroundResource(R.drawable.btn_login_yellow)
            if (binding.showFormError.visibility == View.VISIBLE) {
                binding.showFormError.visibility = View.GONE
            }
        }
    }

    /**
     * Callback for the user attribute check boxes
     */
    override fun onCheckedChanged(button: CompoundButton, check: Boolean) {
        // Each checkbox carries its UserAttribute as the tag, set in getCheckBox.
        val attribute = button.tag as UserAttribute?

        if (attribute == null || attribute.equals("")) {
            return
        }

        // The card text is changed by name. Adding a name already present or removing a missing
        // one leaves it unchanged.
        if (check) {
            addUserAttributeInCard(attribute.name)
            attribute.isChecked = true
        } else {
            removeUserAttributeFromCard(attribute.name)
            attribute.isChecked = false
        }

        // The toggled object replaces the entry of the same name and moves to the end; toggling B
        // in [A, B, C] gives [A, C, B]. Checkboxes are tagged with initialAttributes objects, so
        // in edit mode the updatedAttributes entry becomes that object and both lists then share
        // it.
        val position = getAttributePosition(attribute.name)

        if (position > -1) {
            updatedAttributes.removeAt(position)
            updatedAttributes.add(attribute)
        }

        // This also fires while getCheckBox restores initial states. addUserAtttributesCheckBoxes
        // resets these flags afterwards.
        if (mEditProfile) {
            binding.additonalInfoDone.isEnabled = true
            setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
            mProfileEditedByUser = true
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = parent.adapter
        val item = parent.getItemAtPosition(position)

        val cityState: String
        // Suggestions may be AutoSuggestLocation objects, whose address is used and must be
        // non-null, or plain strings.
        if (item is AutoSuggestLocation) {
            cityState = item.address!!
        } else {
            cityState = item as String
        }

        when {
            // Only clicks from the location adapter fill the city/state field. Clicks from any
            // other adapter are ignored.
            adapter === mLocationAdapter -> binding.userCityState.setText(cityState)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The primary menu item saves just as the Done button does.
            R.id.menu_item_primary -> {
                performDone()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Performs the save code when done button is selected
     */
    private fun performDone() {
        // In edit mode a picked photo is uploaded first with type 6, and runTaskUploadPhoto then
        // saves the other fields only if they were edited. Without a photo, or in Additional Info
        // mode, the fields are saved directly.
        if (mEditProfile && mLocalImagePath != null) {
            execBG(6, mLocalImagePath)
        } else {
            updateUserProfileExceptAvatar()
        }
    }

    /**
     * Log a page view event
     */
    private fun logPageView() {
        // The same page name and channel value are logged in both modes, on every resume.
        val pageData = Bundle()
        pageData.putString("pageName", "account_profile_edit")
        pageData.putString("eVar45", "Android")
        Log.admsPageView(this, pageData)
    }

    /**
     * Method to perform login if the user isn't already logged in
     */
    private fun runTaskUserLogin() {
        val userLoginTask = JoinLandingActivityTask(this)
        try {
            // execute() returns the user directly, and the form is built through runOnUiThread
            // once a signed-in user comes back.
            mUser = userLoginTask.execute()

            if (mUser != null && mUser!!.isSignedInToYP) {
                runOnUiThread { updateView() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Any failure, including an exception, closes the screen, because there is no form to show
        // without a signed-in user.
        if (mUser == null || !mUser!!.isSignedInToYP) {
            finish()
        }
    }

    /**
     * Sets up the toolbar for edit profile
     */
    private fun setupToolbar() {
        val view = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(view)
        // Cancel gets a 10 dp left margin, converted to pixels for the screen density.
        val layoutParams = view.findViewById<View>(R.id.nav_cancel).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = ViewUtil.convertDp(10, this)
        view.findViewById<View>(R.id.nav_cancel).layoutParams = layoutParams

        // Cancel goes through onClick, where unsaved edits bring up the discard dialog.
        view.findViewById<View>(R.id.nav_cancel).setOnClickListener(this)

        reformToolbarTitle(resources.getString(R.string.profile_edit_profile), view, false)
        this.mToolbar!!.addView(view)
        // Save starts disabled and is enabled by the same first-edit paths that enable the Done
        // button.
        showDualActionToolBarItem(R.id.toolbar_right_menu_item, resources.getString(R.string.save), this)
        setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, false)

        showToolbarDefaultItems(false)
    }

    /**
     * Initializes the views
     */
    private fun updateView() {
        // Get UserProfile object
        mProfile = mUser!!.profile

        binding.additonalInfoDone.setOnClickListener(this)

        // These listeners make each text change call onFormTextChanged, which refreshes the card
        // and rechecks validation.
        binding.userFirstName.setFormErrorTextListener(this)
        binding.userLastName.setFormErrorTextListener(this)

        // Zip accepts digits only, up to 5 characters. Combined with the 5-character minimum in
        // isFormError, a valid zip is exactly 5 digits.
        binding.userZipCode.setTextInputType(InputType.TYPE_CLASS_NUMBER)
        binding.userZipCode.setTextMaxCharacters(5)
        binding.userZipCode.setFormErrorTextListener(this)

        binding.userCityState.setFormErrorTextListener(this)
        binding.userCityState.setOnItemClickListener(this)
        binding.userCityState.setAdapter(mLocationAdapter)

        binding.passwordLayout.setOnClickListener(this)

        binding.userEmail.setTextInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        binding.userEmail.setFormErrorTextListener(this)

        // The first and last names must be non-null here. A stored last name of "none" in any
        // case, such as "None", is shown as empty, which isFormError then treats as a missing last
        // name.
        binding.userFirstName.text = mProfile?.firstName!!
        val lastName = if ("none" == mProfile?.lastName?.lowercase(Locale.getDefault())) "" else mProfile?.lastName!!
        binding.userLastName.text = lastName
        if (!TextUtils.isEmpty(mProfile?.zip)) {
            binding.userZipCode.text = mProfile?.zip!!
        }

        // The small edit badge gets a gray background and an edit icon. Tapping the profile image
        // opens the picker.
        binding.editProfileImage.setBackgroundColor(resources.getColor(R.color.gray_opaque_color))
        binding.editProfileImage.setLocalDrawableResource(R.drawable.ic_edit_profile_icon)
        binding.profileImage.setOnClickListener(this)

        updateUserProfileImage()

        // City and state are joined with a bare comma, such as "Austin,TX", the same form
        // updateUserProfileExceptAvatar splits apart on save. When neither is set, the card hides
        // its city line.
        val city = findViewById<TextView>(R.id.profile_card_city)
        if (TextUtils.isEmpty(mProfile?.city) && TextUtils.isEmpty(mProfile?.state)) {
            city.visibility = View.GONE
        } else {
            val cityState = mProfile?.city + "," + mProfile?.state
            city.text = cityState
            binding.userCityState.setText(cityState)
        }

        // Edit mode fills both lists from clone() of the profile's attributes, then type 2 builds
        // the checkboxes. With no attributes, neither step runs.
        if (mEditProfile) {
            showEditProfileFeatures()

            if (mProfile?.ptaAttributes != null && mProfile?.ptaAttributes!!.isNotEmpty()) {
                mProfile?.ptaAttributes?.let { attrs ->
                    try {
                        for (i in attrs) {
                            initialAttributes.add(i.clone())
                            updatedAttributes.add(i.clone())
                        }
                    } catch (e: CloneNotSupportedException) {
                        e.printStackTrace()
                    }
                }

                execUI(2)
            }
        } else { // Display Additional Info for pta-school intent
            // Additional Info ends the form at zip, so the keyboard shows Done there. Its
            // attributes are fetched from the server with type 1.
            binding.userZipCode.setImeOptions(EditorInfo.IME_ACTION_DONE)

            updateLegalInfo()

            execBG(1)
        }
    }

    /**
     * Shows the fields only the edit screen saves: street address, city/state and email. Users
     * signed in through Facebook or Google get no password row. Everyone else can open password
     * change from the row, its field or its toggle. The Done button is relabelled Save.
     */
    private fun showEditProfileFeatures() {
        val passwordTitle = findViewById<TextView>(R.id.user_password_title)
        val myprofilePasswordEdit = findViewById<EditText>(R.id.myprofile_password_edit)
        val myprofilePasswordToggle = findViewById<TextView>(R.id.myprofile_password_toggle)
        binding.userAddress.visibility = View.VISIBLE
        binding.userAddress.setFormErrorTextListener(this)
        binding.userCityState.visibility = View.VISIBLE
        binding.userEmail.visibility = View.VISIBLE

        if (mProfile!!.email != null) {
            binding.userEmail.text = mProfile!!.email!!
        }

        if (mUser!!.isSignedInToFB(this) || mUser!!.isSignedInToGoogle(this)) {
            binding.passwordLayout.visibility = View.GONE
            passwordTitle.visibility = View.GONE
        } else {
            binding.passwordLayout.visibility = View.VISIBLE
            passwordTitle.visibility = View.VISIBLE
            myprofilePasswordEdit.setOnClickListener(this)
            myprofilePasswordToggle.setOnClickListener(this)
        }

        val streetAddress = mProfile!!.streetAddress
        if (!TextUtils.isEmpty(streetAddress)) {
            binding.userAddress.text = streetAddress!!
        }

        binding.additonalInfoDone.text = resources.getString(R.string.save)
    }

    /**
     * Password change gets the current profile and runs as a separate screen. No result comes back
     * here.
     */
    private fun showPasswordChange() {
        val changeIntent = ChangePasswordIntent(this)
        changeIntent.setUserProfile(mProfile)
        startActivity(changeIntent)
    }

    /**
     * Updates the top card name
     */
    private fun updateCardName() {
        val firstName = binding.userFirstName.text
        val lastName = binding.userLastName.text

        if (firstName != null) {
            binding.profileCardFirstName.text = firstName
        }

        // The card shows only the last initial, so "Smith" becomes "S.". An empty last name clears
        // it.
        if (lastName != null && !TextUtils.isEmpty(lastName)) {
            val lastNameInitial = lastName[0].toString() + "."
            binding.profileCardLastName.text = lastNameInitial
        } else {
            binding.profileCardLastName.text = ""
        }
    }

    /**
     * Updates the top card city and state field
     */
    private fun updateLocation() {
        val cityState = binding.userCityState.text
        val city = findViewById<TextView>(R.id.profile_card_city)

        // An emptied field hides the card's city line instead of showing a blank one.
        if (!TextUtils.isEmpty(cityState)) {
            city.visibility = View.VISIBLE
            city.text = cityState
        } else {
            city.visibility = View.GONE
        }
    }

    /**
     * Discard closes the screen with whatever result was set earlier. Keep Editing only dismisses
     * the dialog, and because it is cancelable, back dismisses it too.
     */
    private fun alertUser() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Your unsaved changes will be lost")
        builder.setCancelable(true)

        builder.setPositiveButton("KEEP EDITING") { dialog, _ -> dialog.cancel() }

        builder.setNegativeButton("DISCARD CHANGES") { dialog, _ ->
            dialog.cancel()
            this@EditProfileWithAttributeActivity.finish()
        }

        val alert = builder.create()
        alert.show()
    }

    private fun updateLegalInfo() {
        val legalInfo = findViewById<TextView>(R.id.profile_legal)
        // Only Additional Info shows the legal text. LinkMovementMethod lets the clickable span
        // receive taps.
        legalInfo.visibility = View.VISIBLE
        legalInfo.text = getLegalInfo(this)
        legalInfo.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Formats the legal text around the link text and makes the first occurrence of the link
     * clickable, in the highlighted blue. A tap opens the program rules page in the in-app web
     * view, using the base web URL from debug settings plus the rules path, with zoom controls
     * off.
     */
    fun getLegalInfo(context: Context): SpannableStringBuilder {
        val legalText = context.resources.getString(R.string.profile_legal_text)
        val legalLink = context.resources.getString(R.string.profile_legal_link)
        val spanText = String.format(legalText, legalLink)

        val YPBlue = UIUtil.getColor(mContext, R.color.text_color_highlighted_blue)
        val spannable = SpannableStringBuilder(spanText)

        // Set specific styling to show legal link appear as hyperlink
        spannable.setSpan(object : ClickableTextSpan(YPBlue) {
            override fun onClick(view: View) {
                val webUrl = Data.debugSettings().ypWebUrl().get() + context.resources.getString(R.string.pta_school_program_rules_url)
                val intent = WebViewIntent(context)
                intent.setTitle(context.getString(R.string.program_rules_header))
                intent.setUrl(webUrl)
                intent.setUrlInternal(true)
                intent.enableZoomControls(false)
                context.startActivity(intent)
            }
        }, spanText.indexOf(legalLink), spanText.indexOf(legalLink) + legalLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }

    /**
     * A wrapper for the "Pick profile" (Take photo or Choose from library) screen.
     */
    protected fun runTaskAddPhoto() {
        // Opens the photo picker for a cropped profile picture with verification skipped. The
        // result comes back to onActivityResult under request code 110.
        val intent = PhotoPickerIntent(this, false)
        intent.skipVerify(true)
        intent.setIsProfilePicture(true)
        intent.cropImage(true)
        startActivityForResult(intent, 110)
    }

    /**
     * Type 5 step. It posts the old address from getOldEmail along with the typed one, copies the
     * email the server returns into the profile, then continues with updateUserProfile. It does
     * nothing unless the user is signed in to YP.
     */
    @Throws(JSONException::class)
    private fun runTaskUpdateEmail(vararg args: Any?) {
        val profile = args[0] as UserProfile
        val updatedEmail = binding.userEmail.text
        mUser?.let { user ->
            if (user.isSignedInToYP) {
                val emailTask = EmailUpdateTask(this)
                emailTask.setAccessToken(user.accessToken)
                emailTask.setPostParams(getOldEmail(), if (updatedEmail == null) "" else updatedEmail)
                showLoadingDialog("Updating")
                try {
                    val profileData = emailTask.execute()
                    profile.email = profileData.email
                    this.updateUserProfile(profile)
                    hideLoadingDialog()
                } catch (e: Exception) {
                    e.printStackTrace()
                    hideLoadingDialog()
                    // The JSONException declared above can come from here, because an HTTP error
                    // body is parsed as JSON. When the error has no body message, null is passed
                    // and the default text is shown.
                    val msg = (e as? HttpTaskResponseException)?.let {
                        JSONObject(it.error).optString("message")
                    }
                    this.runTask(3, msg)
                }
            }
        }
    }

    /**
     * Background process to upload the photo.
     */
    private fun runTaskUploadPhoto(vararg args: Any?) {
        val photoPath = args[0] as String
        showLoadingDialog("Uploading...")

        // The image is scaled, rotated and compressed, then sent as image/jpeg.
        val photoData = PhotoUtil.scaleRotateCompress(photoPath)
        val photoUploadTask = PhotoUploadTask(mContext)
        val user = Data.appSession().user
        photoUploadTask.setAccessToken(user!!.accessToken)
        photoUploadTask.setContentType("image/jpeg")
        photoUploadTask.setData(photoData)

        // Execute task
        try {
            val photo = photoUploadTask.execute()
            // A null photo counts as a failure, as does any exception from the upload or the link
            // step. Both show the same upload error dialog.
            if (photo != null) {
                val photoId = photo.id
                // A failure to link the photo is passed on to the catch below and reported as an
                // upload error.
                this.linkToProfile(photoId!!)
                val eventList = Bundle()
                eventList.putString("events", "event36")
                Log.admsClick(mContext, eventList)
                hideLoadingDialog()
                // Once linked, the result becomes OK and the post-photo user action is recorded.
                // Remaining form edits are then saved through updateUserProfileExceptAvatar. With
                // no other edits, the screen closes at once with a success toast.
                if (!TextUtils.isEmpty(photoPath) && mEditProfile) {
                    setResult(RESULT_OK)
                }
                Data.ypUserAction()
                    .addUserAction(YPUserAction.ACTION_ID.YPUserActionPostPhotos, true, false)
                if (mProfileEditedByUser) {
                    updateUserProfileExceptAvatar()
                } else {
                    finish()
                    showToast(resources.getString(R.string.profile_update_success))
                }
            } else {
                hideLoadingDialog()
                showMessageDialog(mContext.resources.getString(R.string.photo_upload_error))
            }
        } catch (e: Exception) {
            hideLoadingDialog()
            showMessageDialog(mContext.resources.getString(R.string.photo_upload_error))
        }
    }

    /**
     * Links the uploaded photo to the user's profile.
     */
    private fun linkToProfile(avatarId: String) {
        try {
            val user = Data.appSession().user
            val photoLinkToProfileTask = PhotoLinkToProfileTask(mContext)
            photoLinkToProfileTask.setAccessToken(user!!.accessToken)
            // The image path parameter receives the uploaded photo's id.
            photoLinkToProfileTask.setImagePath(avatarId)
            photoLinkToProfileTask.execute()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private val isFormError: Boolean
        /**
         * Checks the first name, last name and zip code; the email is only checked on the edit profile screen.
         */
        get() {
            val firstName = binding.userFirstName.text
            val lastName = binding.userLastName.text
            val zipCode = binding.userZipCode.text

            // The form fails when the first or last name is empty, or when the zip is shorter than
            // 5 characters after trimming whitespace and control characters; "123 " trims to
            // length 3. A null zip passes.
            val halt: Boolean = (TextUtils.isEmpty(firstName)
                    || TextUtils.isEmpty(lastName)
                    || (zipCode != null && zipCode.trim { it <= ' ' }.length < 5))

            if (halt) {
                return true
            }

            val email = binding.userEmail
            // The email counts only when its field is visible and the screen is in edit mode. An
            // empty or invalid address then fails.
            if (email.visibility == View.VISIBLE && mEditProfile) {
                val userEmail = binding.userEmail.text
                return !(!TextUtils.isEmpty(userEmail) && UIUtil.isEMailValid(userEmail))
            }

            return false
        }

    /**
     * An error string gets passed in from the update task, transform the text to suit.
     *
     * @param errorMsg
     */
    fun runTaskUpdateError(errorMsg: String?) {
        // Posted to the UI thread so it can be called from whichever thread runs the failing step.
        runOnUiThread {
            var baseText = resources.getString(R.string.save_profile_error_base_text)
            if (!mEditProfile) {
                baseText = resources.getString(R.string.additional_info_error_base_text)
            }
            var msg = baseText
            // A server message replaces the base text rather than adding to it. The field list is
            // appended either way.
            if (errorMsg != null) msg = errorMsg

            val firstName = binding.userFirstName.text
            val lastName = binding.userLastName.text
            val zipCode = binding.userZipCode.text
            var index = 0
            binding.showFormError.visibility = View.VISIBLE
            var sb = StringBuilder()

            // Each failing field is marked, its name appended and counted in index. These checks
            // mirror isFormError, except that the email is checked whenever its field is visible,
            // in either mode.
            if (TextUtils.isEmpty(firstName)) {
                binding.userFirstName.showDefaultError(true)
                sb = FormUtils.appendError(sb, FormEditTextType.FIRST_NAME.getName())
                index++
            }

            if (TextUtils.isEmpty(lastName)) {
                binding.userLastName.showDefaultError(true)
                sb = FormUtils.appendError(sb, FormEditTextType.LAST_NAME.getName())
                index++
            }

            if (zipCode != null && zipCode.trim { it <= ' ' }.length < 5) {
                binding.userZipCode.showDefaultError(true)
                sb = FormUtils.appendError(sb, FormEditTextType.ZIP_CODE.getName())
                index++
            }

            if (binding.userEmail.visibility == View.VISIBLE) {
                val userEmail = binding.userEmail.text
                if (!TextUtils.isEmpty(userEmail) && UIUtil.isEMailValid(userEmail)) {
                    // valid email, do nothing
                } else {
                    binding.userEmail.showDefaultError(true)
                    sb = FormUtils.appendError(sb, FormEditTextType.EMAIL.getName())
                    index++
                }
            }

            // After a period is appended, FormUtils.replaceLastCommaWithAnd receives the text
            // together with the count of listed fields.
            val field = msg + sb.append(".")
            val formattedMsg = FormUtils.replaceLastCommaWithAnd(field, index)

            binding.showFormError.text = formattedMsg
            // Scrolls the form back to its top once the banner text is set.
            binding.additionalInfoScrollview.fullScroll(ScrollView.FOCUS_UP)
        }
    }

    private fun removeUserAttributeFromCard(attribute: String) {
        val attributeText = binding.profileCardUserAttribute.text.toString()
        if (!TextUtils.isEmpty(attributeText)) {
            // Only an entry equal to the name is removed, so removing "A" from "A, B, C" leaves
            // "B, C".
            var temp =
                attributeText.split(",").map { it.trim { c -> c <= ' ' } }
                    .filter { it != attribute }.joinToString(", ")
            // catch comma at beginning
            if (temp.startsWith(",")) {
                temp = temp.replaceFirst(",".toRegex(), "")
            }
            // The final trim drops any space left in front after a leading comma is removed.
            binding.profileCardUserAttribute.text = temp.trim { it <= ' ' }
        }
    }

    private fun addUserAttributeInCard(attribute: String) {
        val attributeText = binding.profileCardUserAttribute.text.toString()
        // If the name is already an entry in the card text, nothing is added.
        if (attributeText.split(",").none { it.trim { c -> c <= ' ' } == attribute }) {
            var temp: String?

            if (!TextUtils.isEmpty(attributeText)) {
                // A new name goes after ", ", so "A" plus "B" gives "A, B". Text that already ends
                // in a comma gets only a space, so "A," gives "A, B". An empty card takes the bare
                // name.
                val sb = StringBuilder()
                if (attributeText.endsWith(",")) {
                    sb.append(attributeText).append(" ").append(attribute)
                } else {
                    sb.append(attributeText).append(", ").append(attribute)
                }
                temp = sb.toString()
            } else {
                temp = attribute
            }

            binding.profileCardUserAttribute.text = temp
        }
    }

    /**
     * PTA attribute tasks
     *
     */
    private fun runTaskGetUserAttributes(vararg args: Any?) {
        // Type 1 step. Each entry of "new_user_attributes" becomes one UserAttribute built from
        // "attribute_name" and "attribute_state", and the same object goes into both lists. An
        // HTTP error shows the first string of message.Errors from its body. Other failures show a
        // network message only when the network is off.
        val getUserAttributeTasks = GetUserAttributeTasks(this)
        try {
            showLoadingDialog()
            getUserAttributeTasks.setAccessToken(mUser!!.accessToken)
            try {
                val attributesArray =
                    getUserAttributeTasks.execute().optJSONArray("new_user_attributes")
                val attributesCount = attributesArray.length()
                for (i in 0 until attributesCount) {
                    val item = attributesArray.getJSONObject(i)
                    val userAttribute = UserAttribute()
                    userAttribute.name = item.getString("attribute_name")
                    userAttribute.isChecked = item.getBoolean("attribute_state")

                    this.initialAttributes.add(userAttribute)
                    this.updatedAttributes.add(userAttribute)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } catch (ee: HttpTaskResponseException) {
            hideLoadingDialog()
            try {
                val err = JSONObject(ee.error)
                showMessageDialog(
                    err.getJSONObject("message").getJSONArray("Errors")
                        .getString(0)
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            ee.printStackTrace()
        } catch (e: Exception) {
            hideLoadingDialog()
            if (!AppUtil.isNetworkEnabled(this)) {
                showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
            }
            e.printStackTrace()
        }

        // The dialog is hidden on every path. Checkboxes are built with type 2 only if at least
        // one attribute was read.
        hideLoadingDialog()
        if ((initialAttributes.isNotEmpty())) {
            execUI(2)
        }
    }

    /**
     * Lays the initial attributes out as a two-column table of checkboxes. The loop fills each row
     * left then right and attaches it once it holds two. With an odd count, the last attribute
     * sits alone in a row that is not attached, so a second checkbox for it is built and placed in
     * a new row; A, B, C gives rows [A, B] and [C].
     */
    private fun addUserAtttributesCheckBoxes() {
        val instructionsForUser = findViewById<TextView>(R.id.select_that_apply_text)
        instructionsForUser.visibility = View.VISIBLE
        binding.attributesTable.visibility = View.VISIBLE

        // Each row takes the full width and an equal share of the height.
        val tableLayout = TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        )

        // Both columns have zero width with weight 1, so they split the row evenly. A margin of 12
        // on each inner side leaves a gap between them.
        val itemParamsLeft = TableRow.LayoutParams(
            0,
            TableRow.LayoutParams.WRAP_CONTENT,
            1.0f
        )

        itemParamsLeft.topMargin = 20
        itemParamsLeft.rightMargin = 12  // set margin between the 2 columns

        val itemParamsRight = TableRow.LayoutParams(
            0,
            TableRow.LayoutParams.WRAP_CONTENT,
            1.0f
        )

        itemParamsRight.topMargin = 20
        itemParamsRight.leftMargin = 12    // set margin between the 2 columns

        val view = View(this)
        val params = TableRow.LayoutParams(
            0,
            5,
            0.2f
        )

        view.layoutParams = params

        var tableRow = TableRow(this)
        for (attribute in this.initialAttributes.toTypedArray()) {
            var checkBox: CheckBox? = null
            if (tableRow.childCount == 0) {
                checkBox = getCheckBox(attribute, itemParamsLeft)
                tableRow.addView(checkBox)
            } else if (tableRow.childCount == 1) {
                checkBox = getCheckBox(attribute, itemParamsRight)
                tableRow.addView(checkBox)
            }

            if (tableRow.childCount > 1) {
                binding.attributesTable.addView(tableRow, tableLayout)
                tableRow = TableRow(this)
            }
        }

        val numOfAttr = this.initialAttributes.size

        if (numOfAttr % 2 == 1) {
            val checkBox: CheckBox = getCheckBox(
                this.initialAttributes.toTypedArray()[numOfAttr - 1],
                itemParamsLeft
            )
            tableRow = TableRow(this)
            itemParamsLeft.span = 1
            tableRow.addView(checkBox)

            binding.attributesTable.addView(tableRow, tableLayout)
        }

        // getCheckBox restores checked states with the listener already attached, which fires
        // onCheckedChanged and marks the form edited. Edit mode resets Done, Save and the edit
        // flag so that only real user changes count.
        if (mEditProfile) {
            binding.additonalInfoDone.isEnabled = false
            setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, false)
            mProfileEditedByUser = false
        }
    }

    /**
     * Builds one attribute toggle styled as a bordered tab. The box glyph is transparent, so only
     * the background and text colors show the state. The listener is attached before isChecked is
     * set, so an attribute that starts checked fires onCheckedChanged and adds its name to the
     * card.
     */
    private fun getCheckBox(
        attribute: UserAttribute,
        params: TableRow.LayoutParams
    ): CheckBox {
        val cbBox = CheckBox(this)
        val myDrawable =
            resources.getDrawable(R.drawable.bg_tab_attribute_with_border, theme)
        cbBox.background = myDrawable
        cbBox.setOnCheckedChangeListener(this)
        cbBox.tag = attribute
        cbBox.text = attribute.name
        val colorStateList =
            ContextCompat.getColorStateList(this, R.color.btn_profile_attribute_text)
        cbBox.setTextColor(colorStateList)
        cbBox.textSize = 16f
        cbBox.gravity = Gravity.CENTER
        cbBox.setButtonDrawable(android.R.color.transparent)
        cbBox.setPadding(10, 20, 10, 20)
        cbBox.isChecked = attribute.isChecked
        cbBox.layoutParams = params

        return cbBox
    }

    /**
     * Searches updatedAttributes by name and returns the index of the first match, or -1 when no
     * entry has that name.
     */
    private fun getAttributePosition(currentAttr: String): Int {
        var position = -1
        for (i in this.updatedAttributes.indices) {
            if (this.updatedAttributes[i].name == currentAttr) {
                position = i
                break
            }
        }
        return position
    }

    /**
     * Gets the String from the model to be used for email update request
     */
    private fun getOldEmail(): String {
        return if (!TextUtils.isEmpty(mUser!!.profile.email)) {
            mUser!!.profile.email!!
        } else if (!TextUtils.isEmpty(mUser!!.profile.autoGeneratedEmail)) {
            mUser!!.profile.autoGeneratedEmail!!
        } else {
            ""
        }
    }

    /**
     * Sends the edited profile and attributes to the server, then closes the screen.
     */
    private fun runTaskUpdateUser(vararg args: Any?) {
        // Type 8 expects a UserProfile, a list of attributes and a Boolean, in that order.
        val profile = args[0] as UserProfile
        val attributes = args[1] as List<UserAttribute>
        val clearLastAddress = args[2] as Boolean

        val user = Data.appSession().user
        // With no signed-in user, nothing is sent and the screen still closes below.
        if (user != null && user.isSignedInToYP) {
            val profileTask = ProfileUpdateShieldTask(mContext)
            profileTask.setAccessToken(user.accessToken)

            val firstName = profile.firstName
            val lastName = profile.lastName
            val zipCode = profile.zip
            val streetAddress = profile.streetAddress
            val city = profile.city
            val state = profile.state
            val email = profile.email

            //Generating the post parameters
            val postParams = HashMap<String, String>()
            // Null fields are sent as empty strings.
            postParams["user[first_name]"] = firstName ?: ""
            postParams["user[last_name]"] = lastName ?: ""
            postParams["address[zip_code]"] = zipCode ?: ""
            postParams["address[street_address]"] = streetAddress ?: ""
            postParams["address[city]"] = city ?: ""
            postParams["address[state]"] = state ?: ""

            // Each attribute becomes its own key. A checked "Teacher" sends
            // user[user_attributes][Teacher]=true, and an unchecked one sends false.
            if (!attributes.isEmpty()) {
                for (i in attributes.indices) {
                    val key = String.format("user[user_attributes][%s]", attributes[i].name)
                    val value = attributes[i].isChecked.toString()
                    postParams[key] = value
                }
            }

            profileTask.setPostParams(postParams)

            try {
                profileTask.execute()
                // Updating the UserProfile model once the request has succeeded
                user.profile.firstName = firstName
                user.profile.lastName = lastName
                user.profile.zip = zipCode
                user.profile.city = city
                user.profile.state = state
                user.profile.streetAddress = streetAddress
                user.profile.email = email
                user.profile.displayName = profile.displayName
                // The session profile's attributes are replaced only when some were sent, so an
                // empty list keeps the stored ones.
                if (!attributes.isEmpty()) {
                    user.profile.ptaAttributes = attributes
                }
                // user.update() runs only after the request succeeds. On failure these assignments
                // are skipped, the banner shows the base text, and the screen stays open.
                user.update()
            } catch (e: Exception) {
                e.printStackTrace()
                runTaskUpdateError(null)
                return
            }
        }

        // finish goes through runOnUiThread so it can be called from whichever thread runs this
        // task. The screen stays open with an error shown when the update request fails.
        runOnUiThread { finish() }
    }

    /**
     * Wrapper to start the Task logic.
     *
     * @param profile
     */
    private fun updateUserProfile(profile: UserProfile) {
        // Starts the type 8 update with the current updatedAttributes and mEditProfile. The result
        // is prepared right away rather than after the request finishes, and the result intent
        // with the profile and image path is set only when a photo was picked.
        execBG(8, profile, updatedAttributes, mEditProfile)

        val resultIntent = EditProfileResultIntent()
        resultIntent.setUserProfile(profile)
        resultIntent.setUpdatedImagePath(mLocalImagePath)

        if (!TextUtils.isEmpty(mLocalImagePath)) {
            setResult(RESULT_OK, resultIntent)
        }
    }

    /**
     * Updates the existing profile, sans profile image changes.
     */
    private fun updateUserProfileExceptAvatar() {
        // Edit mode starts from an empty UserProfile filled only from the form. Additional Info
        // reuses the session profile object itself, so the name, zip and display name below are
        // written into it before any request is made.
        var userExceptAvatar: UserProfile = UserProfile()

        val email: String?

        if (mEditProfile) {
            email = binding.userEmail.text
            userExceptAvatar.email = email

            userExceptAvatar.streetAddress = binding.userAddress.text

            val city = binding.userCityState.text
            if (!TextUtils.isEmpty(city)) {
                // "Austin,TX" gives city Austin and state TX, and "Austin, TX" keeps the leading
                // space in " TX". "Austin" sets only the city. "Austin," sets an empty state.
                // Three or more parts set only the city, from the first part. A lone "," becomes
                // the city.
                if (city.contains(",") && city != ",") {
                    val location = city.split(",").toTypedArray()
                    if (location.size == 2) {
                        userExceptAvatar.state = location[location.size - 1]
                    }
                    userExceptAvatar.city = location[0]
                } else {
                    userExceptAvatar.city = city
                }
            }
        } else {
            userExceptAvatar = mUser!!.profile
            email = null
        }

        userExceptAvatar.firstName = binding.userFirstName.text
        userExceptAvatar.lastName = binding.userLastName.text
        userExceptAvatar.zip = binding.userZipCode.text

        // Set Display Name from cardFirstName and cardLastName
        val firstName = binding.profileCardFirstName.text
        // The display name is built from the card, so it is the first name plus the last initial,
        // such as "Jane S.", not the full last name.
        val lastName = binding.profileCardLastName.text
        userExceptAvatar.displayName = "$firstName $lastName"

        AppUtil.hideVirtualKeyboard(mContext, binding.userFirstName)

        // Errors stop the save and show the banner with the base text through type 3.
        if (isFormError) {
            execUI(3)
        } else {
            // In edit mode a changed email goes through the type 5 email update first, which then
            // calls updateUserProfile. An unchanged email goes straight there.
            if (binding.userEmail.visibility == View.VISIBLE && mEditProfile) {
                val updateFormEmail: Boolean = updateProfileEmail(email)
                if (updateFormEmail)
                    execBG(5, userExceptAvatar)
                else
                    updateUserProfile(userExceptAvatar)
            } else {
                updateUserProfile(userExceptAvatar)
            }
        }
    }

    private fun updateProfileEmail(userEmail: String?): Boolean {
        return (mProfile!!.email == null || (mProfile!!.email != userEmail))
    }

    /**
     * updateUserProfileImage will check for the following image
     * 1. Downloaded Image
     * 2. Local / Uploaded Image
     * 3. Default Avatar Icon with BG color
     */
    private fun updateUserProfileImage() {
        //update profile card photo
        binding.profileCardPhoto.setUserInitials(mProfile!!.displayName, 20)

        //update edit profile screen
        binding.profileImage.setUserInitials(mProfile!!.displayName, 45)

        // Initials are set first, at size 20 on the card and 45 on the form. A URL then wins over
        // a stored bitmap. With neither, the default icon goes on a color derived from the user
        // id, which must be non-null.
        if (mProfile!!.avatarUrl != null) {
            updateProfileImageFromUrl(mProfile!!.avatarUrl!!)
        } else if (mProfile!!.avatarImage != null) {
            updateProfileImageFromBitmap(mProfile!!.avatarImage!!)
        } else {
            val avatarRandColorId = PhotoUtil.getAvatarBackgroundColor(mContext, mProfile!!.userId!!)
            val defaultAvatarIcon = PhotoUtil.getDefaultAvatarIcon()
            //Set card profile default
            binding.profileCardPhoto.setBackgroundColor(
                resources.getColor(
                    avatarRandColorId
                )
            )
            binding.profileCardPhoto.setLocalDrawableResource(defaultAvatarIcon)

            //Set edit profile default
            binding.profileImage.setBackgroundColor(resources.getColor(avatarRandColorId))
            binding.profileImage.setLocalDrawableResource(defaultAvatarIcon)
        }
    }

    private fun updateProfileImageFromUrl(avatarUrl: String) {
        binding.profileCardPhoto.setImageGlideDownload(avatarUrl)
        binding.profileImage.setImageGlideDownload(avatarUrl)
    }

    private fun updateProfileImageFromBitmap(avatarImage: Bitmap) {
        binding.profileCardPhoto.setImageBitmap(avatarImage)
        binding.profileImage.setImageBitmap(avatarImage)
    }

    private fun updateProfileImageFromLocalPath(localImagePath: String) {
        val imageFile = File(localImagePath)
        // A missing file leaves the current images in place. An existing file is decoded at full
        // size on the calling thread.
        if (imageFile.exists()) {
            val avatarImage = BitmapFactory.decodeFile(imageFile.absolutePath)
            updateProfileImageFromBitmap(avatarImage)
        }
    }

    /**
     * Starts the given intent, for a result when a request code is passed as well.
     */
    private fun launchActivity(vararg args: Any?) {
        val intent = args[0] as Intent
        // A second argument is taken as the request code. Without one, -1 selects a plain start
        // that returns no result.
        val requestCode = if (args.size > 1) args[1] as Int else -1

        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }
    }
}
