/*
 * Confirms sign-out and, on Yes, clears the session. It logs out of Facebook and Google where
 * signed in, removes all web cookies, clears the session user and shows a toast. Unlike the other
 * dialogs here, it extends DialogFragment directly and handles its buttons in lambdas, so no
 * result goes through setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import androidx.fragment.app.DialogFragment

import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.ypmobile.YPActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.util.ToastUtil

class SignOutConfirmationDialog : DialogFragment() {

    /**
     * Does nothing when the session has no user. The Google branch casts the host to YPActivity,
     * so the dialog must be shown from one. The Facebook branch needs FacebookHelper.getInstance
     * to return non-null, or the !! throws.
     */
    private fun signOut() {
        val user = Data.appSession().user
        if (user != null) {
            if (user.isSignedInToFB(activity)) {
                val activity = requireActivity()
                val fbHelper = FacebookHelper.getInstance(activity)
                fbHelper!!.logOutOfFacebook()
                user.accessToken = null
            }
            if (user.isSignedInToGoogle(activity)) {
                val ypActivity = getActivity() as YPActivity
                val googleHelper = ypActivity.googleHelper
                    googleHelper?.logoutFromGoogle(ypActivity)
            }
            // Cookies are synced and then all removed for every signed-in user, whichever provider
            // they used.
            val csm = CookieSyncManager.createInstance(activity)
            csm.sync()
            val cm = CookieManager.getInstance()
            cm.removeAllCookie()
            Data.appSession().user = null
            // The toast is shown only while the fragment still has an activity.
            val activity = activity
            if (activity != null) {
                ToastUtil(activity).showCustomMessage("You are signed out.", 1500)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure you want to sign out?")
        with(builder) {
            // No calls dismiss explicitly. Yes only calls signOut and relies on the AlertDialog
            // closing after a button press.
            setNegativeButton("No", LogClickListener.get(DialogInterface.OnClickListener { dialog, which ->
                dismiss()
            })
            )
            setPositiveButton("Yes",LogClickListener.get(DialogInterface.OnClickListener { dialog, which ->
                signOut()
            }))
        }
        with(builder.create()) {
            setCanceledOnTouchOutside(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            return this
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): SignOutConfirmationDialog {

            return SignOutConfirmationDialog()
        }
    }
}
