/*
 * Landing screen that offers sign-up with Facebook, Google or e-mail, plus a link to sign in. The
 * e-mail sign-up and sign-in choices start a SignInSignUpIntent for a result under JOIN or
 * SIGN_IN, and a RESULT_OK from either is passed on before this screen finishes. The two social
 * buttons hand the click to SignInUtils. Their results come back through onActivityResult: code
 * 9001 goes to SignInUtils and every other code goes to the Facebook callback manager. A
 * "messageType" extra of 1 switches the top texts, the image and the toolbar title to the e-mail
 * preferences variant.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.ypmobile.databinding.ActivitySignUpOptionsBinding
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.SignInUtils

class SignUpOptionsActivity : YPContainerActivity(),
    View.OnClickListener {

    /**
     * Defaults to 0; only the value 1 changes anything on screen.
     */
    private var mMessageType = 0
    private lateinit var binding: ActivitySignUpOptionsBinding
    /**
     * Set at the end of onCreate; onClick and onActivityResult use it with !!, so they depend on
     * onCreate having completed.
     */
    private var mSignInUtils: SignInUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMessageType = intent.getIntExtra(
            "messageType",
            0
        )

        binding= ActivitySignUpOptionsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.joinLandingFbBtn.setOnClickListener(this)
        val permissionNeeds = listOf("email")
        // The Facebook button asks only for the "email" read permission.
        binding.joinLandingFbBtn.setReadPermissions(permissionNeeds)
        binding.joinLandingFbBtn.setVisibility(View.VISIBLE)

        binding.joinLandingGoogleBtn.setOnClickListener(this)
        binding.joinLandingGoogleBtn.setVisibility(View.VISIBLE)

        binding.joinLandingSignUpBtn.setOnClickListener(this)
        binding.joinLandingSignInTv.setOnClickListener(this)

        // message type 1 shows the e-mail preferences variant
        if (mMessageType == 1) {
            binding.topMessage1.text = getString(R.string.sign_up_message_email_pref_1)
            binding.topMessage2.text = getString(R.string.sign_up_message_email_pref_2)
            binding.topImage.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_image_email,
                    null
                )
            )
        }

        mSignInUtils =
            SignInUtils(
                this,
                supportFragmentManager
            )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        // Only RESULT_OK from the sign-in or sign-up screen closes this one, and just the result
        // code is forwarded, with no data. Any other result leaves the landing screen open.
        when {
            (requestCode == SIGN_IN) || (requestCode == JOIN) -> if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode)
                finish()
            }
        }

        // Runs for every request code. For example, SIGN_IN (100) with RESULT_OK first finishes
        // above and is then also given to the Facebook callback manager, because it is not 9001.
        if (requestCode == 9001) {
            mSignInUtils!!.handleGoogleSignInResult(data)
        } else {
            FacebookHelper.getInstance(this)!!.callbackManager.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The title follows the same messageType rule as the texts in onCreate.
        enableToolbarBackArrowButton(
            if (mMessageType ==
                1
            ) R.string.set_email_preferences else R.string.sign_up_with_yp, null
        )
    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.toolbar_left_menu_item -> super.onBackPressed()
            R.id.join_landing_sign_up_btn -> {
                startActivityForResult(
                    SignInSignUpIntent(this),
                    JOIN
                )
                logClickSignUp()
            }
            R.id.join_landing_sign_in_tv -> {
                val intent =
                    SignInSignUpIntent(this)
                // Only the sign-in path calls setMenuCross; sign-up starts a plain
                // SignInSignUpIntent.
                intent.setMenuCross()
                startActivityForResult(
                    intent,
                    SIGN_IN
                )
                logClickSignIn()
            }
            // Both social buttons share the SignInUtils listener, which receives the clicked view
            // so it can tell them apart.
            R.id.joinLandingFbBtn,
            R.id.join_landing_google_btn -> mSignInUtils!!.mViewOnClickListener.onClick(
                view
            )

        }
    }

    /**
     * Sends two click events: the first carries prop6 and eVar6 set to ADMS_SIGNIN_LINK and prop8
     * and eVar8 set to "account_mystuff" through Log.admsClick, the second only a linkType through
     * Log.ypcstClick.
     */
    private fun logClickSignIn() {
        var bundle = Bundle()
        bundle.putString(
            "prop6",
            ADMS_SIGNIN_LINK
        )
        bundle.putString(
            "eVar6",
            ADMS_SIGNIN_LINK
        )
        bundle.putString(
            "prop8",
            "account_mystuff"
        )
        bundle.putString(
            "eVar8",
            "account_mystuff"
        )
        Log.admsClick(
            this,
            bundle
        )
        // A fresh bundle keeps the prop and eVar keys out of the second event.
        bundle = Bundle()
        bundle.putString(
            "linkType",
            ADMS_SIGNIN_LINK
        )
        Log.ypcstClick(
            this,
            bundle
        )
    }

    /**
     * Same two events as logClickSignIn, built around ADMS_SCREEN_NAME.
     */
    private fun logClickSignUp() {
        var bundle = Bundle()
        bundle.putString(
            "prop6",
            ADMS_SCREEN_NAME
        )
        bundle.putString(
            "eVar6",
            ADMS_SCREEN_NAME
        )
        bundle.putString(
            "prop8",
            "account_mystuff"
        )
        bundle.putString(
            "eVar8",
            "account_mystuff"
        )
        Log.admsClick(
            this,
            bundle
        )
        bundle = Bundle()
        bundle.putString(
            "linkType",
            ADMS_SCREEN_NAME
        )
        Log.ypcstClick(
            this,
            bundle
        )
    }

    companion object {
        /**
         * Request codes that differ from each other and from 9001, so onActivityResult can tell
         * the flows apart.
         */
        private const val SIGN_IN = 100
        private const val JOIN = 101
        private const val ADMS_SCREEN_NAME = "165"
        private const val ADMS_SIGNIN_LINK = "164"
    }
}
