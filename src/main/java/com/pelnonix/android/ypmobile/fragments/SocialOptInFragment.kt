/*
 * Drives a two-page opt-in screen: page 0 offers an email opt-in checkbox next to the user's
 * email, and page 1 asks for a five-digit zip code. The page comes from the "current_fragment"
 * argument or saved state, and updateView sets up the same shared views differently for each page.
 * Leaving page 0 passes the checkbox value to the host through
 * OnFragmentChangeListener.changeFragment. Page 1 then posts the opt-in choice and zip through
 * ProfileUpdateTask under task id 0, copies the returned profile into the session user and asks
 * the host to finish. The host activity must implement the listener, and mUser must be loaded
 * before updateView runs, since page 0 dereferences it.
 */
package com.pelnonix.android.ypmobile.fragments

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.databinding.ViewOptInBinding
import com.pelnonix.android.ypmobile.task.ProfileUpdateTask
import com.pelnonix.android.ypmobile.util.UIUtil

class SocialOptInFragment : YPFragment() {
    /**
     * Host activity, cast in onAttach; every navigation and finish goes through it, so it must be
     * set before any button is clicked.
     */
    private var mCallback: OnFragmentChangeListener? = null

    /**
     * Session user, read in onViewCreated just before updateView; page 0 and the profile update
     * both dereference it with !!.
     */
    private var mUser: User? = null
    /**
     * Page index, 0 for email opt-in and 1 for zip; only these two values build a page, and it is
     * written to saved state so a recreated view rebuilds the same page.
     */
    private var mSelectedFragment = 0
    private lateinit var binding: ViewOptInBinding

    /**
     * Runs only for a user signed in to YP; a null or signed-out user gets no update, and the
     * activity is not finished either. Once the task is built, finishActivity runs in the finally
     * block whether the request succeeds or throws, so a failed update still closes the screen.
     */
    private fun runTaskUpdateUser() {
        if (mUser != null) {
            if (mUser!!.isSignedInToYP) {
                val profileUpdateTask = ProfileUpdateTask(activity)
                profileUpdateTask.setUserId(mUser!!.profile.userId)
                profileUpdateTask.setAccessToken(mUser!!.accessToken)
                val zip = binding.enterBox.editableText.toString()
                val params = HashMap<String, String>()
                // "selected_check" is only present when page 0 forwarded the checkbox state
                // through updateZipCode. Without it, only the zip is posted. An empty zip box is
                // not posted, so the stored zip is kept.
                if (arguments!!.containsKey("selected_check")) {
                    params["email_opt_in"] = if (arguments!!.getBoolean("selected_check")) "true" else "false"
                }
                if (!TextUtils.isEmpty(zip)) params["user[zip_code]"] = zip
                profileUpdateTask.setPostParams(params)

                try {
                    // The server's profile is the source of truth: each listed field overwrites
                    // the local copy, including fields that were not posted.
                    val profile = profileUpdateTask.execute()
                    val userProfile = mUser!!.profile
                    userProfile.firstName = profile.firstName
                    userProfile.lastName = profile.lastName
                    userProfile.streetAddress = profile.streetAddress
                    userProfile.city = profile.city
                    userProfile.state = profile.state
                    userProfile.email = profile.email
                    userProfile.zip = profile.zip
                    userProfile.location = profile.location
                    // Social sign-ins keep their existing avatar unless the server returns one
                    if (!mUser!!.isSignedInToFB(context) && !mUser!!.isSignedInToGoogle(context)) {
                        userProfile.avatarUrl = profile.avatarUrl
                        userProfile.avatarImage = profile.avatarImage
                    } else if (userProfile.avatarUrl == null || profile.avatarUrl != null) {
                        userProfile.avatarUrl = profile.avatarUrl
                        userProfile.avatarImage = profile.avatarImage
                    }

                    // Reassigning before update() makes the session user persist the merged
                    // profile.
                    mUser!!.profile = userProfile
                    mUser!!.update()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    mCallback!!.finishActivity()
                }
            }
        }

    }

    /**
     * The heading and body are styled inside one spannable so a single TextView shows both sizes
     * and colours.
     */
    private fun updateDetails(details: String, details1: String, details2: String) {
        val ssb = SpannableStringBuilder(details)
        updateDetailsText(details, details1, ssb, R.color.text_color_black55, 18)
        updateDetailsText(details, details2, ssb, R.color.text_color_black77, 14)
        binding.optInDetails.text = ssb
    }

    /**
     * Finds the substring with indexOf, so the first occurrence is styled. Example: for
     * "Hi\n\nBody" and "Body", the span covers 4 to 8. AbsoluteSizeSpan's true flag reads the size
     * as dip, so 18 and 14 scale with screen density.
     */
    private fun updateDetailsText(details: String, details1: String, ssb: SpannableStringBuilder, textColor: Int,
                                  textSize: Int) {
        val textColor1 = UIUtil.getColor(requireContext(), textColor)
        ssb.setSpan(
            ForegroundColorSpan(textColor1), details.indexOf(details1),
            details.indexOf(details1) + details1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.setSpan(
            AbsoluteSizeSpan(textSize, true), details.indexOf(details1),
            details.indexOf(details1) + details1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun updateView(selectedFragment: Int) {
        // The cast assumes optInDetails sits in a LinearLayout; the margins set below are raw
        // pixels, not dp.
        val params = binding.optInDetails.layoutParams as LinearLayout.LayoutParams
        var details: String
        var details1 = String()
        var details2 = String()
        when (selectedFragment) {
            0 -> {
                details = resources.getString(R.string.opt_in_dont_miss_out)
                details1 = resources.getString(R.string.opt_in_get_suggestions)
                params.bottomMargin = 28
                binding.boxTitle.visibility = View.VISIBLE
                binding.optInCheckbox.visibility = View.VISIBLE
                // The opt-in starts checked every time the page is built, including the rebuild
                // from onViewStateRestored.
                binding.optInCheckbox.isChecked = true
                binding.enterBox.hint = resources.getString(R.string.opt_in_email_hint)

                // A known email is shown read-only, because this page only collects consent;
                // without an email the box becomes an email input instead.
                if (!TextUtils.isEmpty(mUser!!.profile.email)) {
                    binding.enterBox.setText(mUser!!.profile.email)
                    binding.enterBox.isFocusable = false
                    binding.enterBox.keyListener = null
                    binding.enterBox.isCursorVisible = false
                    binding.enterBox.isClickable = false
                } else {
                    binding.enterBox.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }

                binding.optInDetails.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_email_join_yellow,
                    0, 0)
                binding.optInSubmitButton.text = resources.getString(R.string.next)
                // Page 0 posts nothing; it only moves to page 1 with the checkbox value.
                binding.optInSubmitButton.setOnClickListener { updateZipCode() }

                binding.headerImage.setImageDrawable(ResourcesCompat.getDrawable(requireContext().resources, R.drawable.image_join_email, null))
            }

            1 -> {
                details = resources.getString(R.string.opt_in_help_us)
                details1 = resources.getString(R.string.opt_in_provide_us)
                params.bottomMargin = 42
                binding.enterBox.hint = resources.getString(R.string.opt_in_enter_zip)
                binding.enterBox.inputType = InputType.TYPE_CLASS_NUMBER
                // US-style five-digit zip; verifyZip checks the same length, so the two must
                // change together.
                val zipCodeLength = 5
                binding.enterBox.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(zipCodeLength))
                // Returning true consumes every editor action, so the keyboard's done key runs the
                // same check as the button.
                binding.enterBox.setOnEditorActionListener { v, actionId, event ->
                    verifyZip()
                    true
                }
                binding.boxTitle.visibility = View.GONE
                binding.optInCheckbox.visibility = View.GONE
                binding.optInDetails.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    R.drawable.ic_provide_zipcode, 0, 0)
                binding.optInSubmitButton.text = resources.getString(R.string.done_exclamation)
                binding.optInSubmitButton.setOnClickListener { verifyZip() }
                binding.optInSkip.visibility = View.VISIBLE
                binding.optInSkip.setOnClickListener {
                    // Skip still posts an update when page 0 passed an opt-in choice, so that
                    // choice is saved. The zip box content is sent as typed, without the
                    // five-digit check; an empty box leaves the stored zip as it is.
                    if (arguments!!.containsKey("selected_check"))
                        // Task id 0 is the only id runTask handles, routing to runTaskUpdateUser.
                        execBG(0)
                    else
                        mCallback!!.finishActivity()
                }

                binding.headerImage.setImageDrawable(ResourcesCompat.getDrawable(requireContext().resources, R.drawable.image_provide_zipcode, null))
            }

            else -> {
                // Any index other than 0 or 1 leaves both strings empty, so no details text is set
                // and the views keep their layout defaults.
                details = ""
                details1 = ""
            }
        }

        binding.optInDetails.compoundDrawablePadding = 4
        binding.optInDetails.layoutParams = params
        // Builds "heading\n\nbody", then styles the heading (the first string) large and dark and
        // the body smaller and lighter.
        if (!TextUtils.isEmpty(details) && !TextUtils.isEmpty(details1)) {
            details2 = details + "\n" + "\n" + details1
            updateDetails(details2, details, details1)
        }
    }

    /**
     * The bundle becomes page 1's arguments: "selected_check" carries consent to the later post,
     * and page numbers 2 of 2 make the counter show.
     */
    private fun updateZipCode() {
        val bundle = Bundle()
        bundle.putBoolean("selected_check", binding.optInCheckbox.isChecked)
        bundle.putInt("total_page", 2)
        bundle.putInt("current_page", 2)
        mCallback!!.changeFragment(1, bundle)
    }

    private fun verifyZip() {
        val zip = binding.enterBox.editableText.toString()
        // Only exactly five characters pass, for example "90210"; "9021" shows the error text in
        // boxTitle, reused here as a status line, and posts nothing.
        if (!TextUtils.isEmpty(zip) && zip.length == 5) {
            binding.boxTitle.visibility = View.VISIBLE
            binding.boxTitle.text = resources.getString(R.string.opt_in_updating_zip)
            binding.boxTitle.setTextColor(resources.getColor(R.color.text_color_black55))
            execBG(0)
        } else {
            binding.boxTitle.visibility = View.VISIBLE
            binding.boxTitle.text = resources.getString(R.string.opt_in_zip_error)
            binding.boxTitle.setTextColor(resources.getColor(R.color.error_red_color))
        }

    }

    /**
     * The cast failure is rethrown with a message naming the activity, so a host that lacks the
     * listener fails as soon as it attaches.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mCallback = activity as OnFragmentChangeListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentChangeListener")
        }

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // binding is lateinit and is first assigned here, so nothing may touch it before
        // onCreateView.
        binding = ViewOptInBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Only the page index is saved; field contents depend on the views' own state.
        savedInstanceState.putInt("selected_fragment", mSelectedFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {
            if (args.containsKey("current_fragment")) {
                mSelectedFragment =
                    args.getInt("current_fragment")
            }
            // Both keys are needed to format the counter, for example current 2 and total 2 with
            // the page_number format; a total of 1 or less hides it.
            if (args.containsKey("total_page") && args.containsKey(
                    "current_page")) {
                val pageNumberString = resources.getString(R.string.page_number)
                val pageNumber = String.format(pageNumberString,
                    args.getInt("current_page"),
                    args.getInt("total_page"))
                binding.optInPageNumber.text = pageNumber
                if (args.getInt("total_page") > 1) {
                    binding.optInPageNumber.visibility = View.VISIBLE
                } else {
                    binding.optInPageNumber.visibility = View.GONE
                }
            }
        }
        // Read after the arguments but before updateView, which needs the user on page 0.
        mUser = Data.appSession().user

        updateView(mSelectedFragment)
    }

    /**
     * When saved state holds a page index, updateView runs a second time, after the views restore
     * their own state, setting hints, listeners and the page-0 checkbox again.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_fragment")) {
            updateView(savedInstanceState.getInt("selected_fragment"))
        }
    }

    /**
     * Exceptions from the update are printed and dropped, so the caller gets no failure signal.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            0 -> try {
                runTaskUpdateUser()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * changeFragment takes the page index to show plus its arguments bundle; finishActivity ends
     * the opt-in flow.
     */
    interface OnFragmentChangeListener {
        fun changeFragment(currentFragment: Int, bundle: Bundle?)
        fun finishActivity()
    }

    companion object

}
