/*
 * Collects a first and last name, lets the continue button work only while both are non-empty, and
 * sends them as a profile update for the user passed in the "user" extra. A click goes to execBG
 * with TASK_UPDATE_PROFILE, runTask unpacks the names and calls runTaskUpdateProfile, and on
 * success that stores an EditProfileResultIntent as the RESULT_OK result and asks execUI for
 * TASK_FINISH_ACTIVITY, which runTask turns into finish(). If the update throws, the loading
 * dialog is hidden and an error message is shown instead.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.databinding.ActivitySignInAddNameBinding
import com.pelnonix.android.ypmobile.intent.EditProfileResultIntent
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.ProfileUpdateTask

class SignInAddNameActivity : YPContainerActivity(), View.OnClickListener,
    TextWatcher {

    private lateinit var binding: ActivitySignInAddNameBinding

    /**
     * Read from the "user" extra in onCreate; runTaskUpdateProfile dereferences it with !!, so
     * this screen must be started with that extra.
     */
    private var m_user: User? = null

    /**
     * Task ids that runTask switches on; execBG and execUI pass them back with the extra
     * arguments.
     */
    private val TASK_FINISH_ACTIVITY = 0
    private val TASK_UPDATE_PROFILE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySignInAddNameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        m_user = intent.getParcelableExtra("user")

        val view = window.decorView

        ViewUtil.addOnClickListeners(
            view,
            LogClickListener.get(this)
        )

        // Both fields share this watcher, so an edit to either one re-checks both in
        // afterTextChanged.
        binding.signInAddNameFirstName.addTextChangedListener(this)
        binding.signInAddNameLastName.addTextChangedListener(this)
    }

    override fun onResume() {
        super.onResume()

        // set action bar title
        val toolbar = actionBarToolbar
        toolbar?.title = getString(R.string.sign_in)
        enableToolbarBackButton()
    }

    public override fun runTask(
        taskId: Int,
        vararg args: Any?
    ) {
        when (taskId) {
            TASK_FINISH_ACTIVITY -> runTaskFinishActivity()

            TASK_UPDATE_PROFILE -> {
                // The order here must match execBG in onClickContinueButton: first name at index
                // 0, last name at index 1.
                val firstName = args[0] as String
                val lastName = args[1] as String
                runTaskUpdateProfile(
                    firstName,
                    lastName
                )
            }
        }
    }

    // UI methods

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sign_in_add_name_continue_btn -> onClickContinueButton()
        }
    }

    private fun onClickContinueButton() {
        // Text is sent as typed, without trimming, so a name made only of spaces still counts as
        // non-empty.
        val firstName = binding.signInAddNameFirstName.text.toString()
        val lastName = binding.signInAddNameLastName.text.toString()
        execBG(TASK_UPDATE_PROFILE, firstName, lastName)
    }

    //TextWatcher methods
    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {

    }

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {

    }

    override fun afterTextChanged(s: Editable) {
        // the continue button is usable only once both names are entered
        binding.signInAddNameContinueBtn.isEnabled =
            binding.signInAddNameFirstName.text.isNotEmpty() &&
                binding.signInAddNameLastName.text.isNotEmpty()
    }

    private fun runTaskFinishActivity() {
        finish()
    }

    private fun runTaskUpdateProfile(
        firstName: String,
        lastName: String
    ) {
        val task = ProfileUpdateTask(this)
        // Throws if no user extra was given; the token and user id come from the same object.
        task.setAccessToken(m_user!!.accessToken)
        task.setUserId(m_user!!.profile.userId)

        // This is typically [user[first_name]=<value>, user[last_name]=<value>]
        val postParams: MutableMap<String, String> = HashMap()
        postParams["user[first_name]"] = firstName
        postParams["user[last_name]"] = lastName
        task.setPostParams(postParams)

        try {
            this.showLoadingDialog()
            // The profile is read only after execute returns, and it is then passed back to the
            // caller.
            val userProfile = task.execute()
            this.hideLoadingDialog()

            val intent = EditProfileResultIntent()
            intent.setUserProfile(userProfile)
            setResult(
                Activity.RESULT_OK,
                intent
            )

            execUI(TASK_FINISH_ACTIVITY)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // The dialog is hidden on the failure path as well, so it never stays up after an
            // error.
            this.hideLoadingDialog()

            showMessageDialog(
                getString(R.string.login_add_name_error)
            )
        }
    }
}
