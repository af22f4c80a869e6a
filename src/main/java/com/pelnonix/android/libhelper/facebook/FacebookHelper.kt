/*
 * Wraps the Facebook SDK in one lazily created instance that handles login, logout, link sharing
 * and event logging. Login and share register their callbacks on the shared callbackManager, so
 * listeners hear results only once the hosting activity forwards its activity results to that
 * manager. The SDK is initialised with the application context when the instance is built.
 */
package com.pelnonix.android.libhelper.facebook

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import java.util.Arrays

class FacebookHelper private constructor(context: Context) {
    /**
     * Shared by all login and share callbacks; created once after SDK initialisation.
     */
    val callbackManager: CallbackManager

    /**
     * Read from the SDK on every access rather than stored.
     */
    val facebookAccessToken: AccessToken?
        get() = AccessToken.getCurrentAccessToken()

    init {
        val ctx: Context = context.applicationContext
        FacebookSdk.sdkInitialize(ctx)
        callbackManager = CallbackManager.Factory.create()
    }

    private fun getShareDialog(activity: Activity, listener: IFBShareListener?): ShareDialog {
        val shareDialog = ShareDialog(activity)
        shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                // Success is reported only when the result carries a post id; a cancel notifies no
                // one.
                if (listener != null && result.postId != null) {
                    listener.OnFBShareSuccessful()
                }
            }

            override fun onCancel() {}
            override fun onError(error: FacebookException) {
                listener?.OnFBShareFailed(error.localizedMessage)
            }
        })
        return shareDialog
    }

    fun facebookEventLog(context: Context?, eventName: String?, description: String?) {
        val bundle = Bundle()
        // A null context throws here; the description is sent under fb_description only when
        // non-empty.
        val logger: AppEventsLogger = AppEventsLogger.newLogger(context!!)
        if (!TextUtils.isEmpty(description)) {
            bundle.putString("fb_description", description)
        }
        logger.logEvent(eventName, bundle)
    }

    fun logOutOfFacebook() {
        LoginManager.getInstance()?.logOut()
    }

    fun loginToFacebook(activity: Activity?, listener: IFBLoginListener?) {
        val loginManager = LoginManager.getInstance()
        // The callback is registered on every call, before login starts with the email and
        // public_profile read permissions.
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                listener?.onFBLoginSuccess(loginResult.accessToken)
            }

            override fun onCancel() {}
            override fun onError(e: FacebookException) {
                listener?.onFBLoginError(e.localizedMessage)
            }
        })
        val permissions = Arrays.asList("email", "public_profile")
        loginManager.logInWithReadPermissions(activity!!, permissions)
    }

    fun shareLinkOnFacebook(activity: Activity, listener: IFBShareListener?,
                            shareUrl: String?, shareImage: String?, shareTitile: String?,
                            shareDescription: String?) {
        // Returns without calling the listener when the dialog cannot show link content.
        if (!ShareDialog.canShow(ShareLinkContent::class.java)) {
            return
        }
        val builder = ShareLinkContent.Builder()
        // A null or empty shareUrl leaves the shared content without a URL.
        if (!TextUtils.isEmpty(shareUrl)) {
            builder.setContentUrl(Uri.parse(shareUrl))
        }

        getShareDialog(activity, listener).show(builder.build())
    }

    companion object {
        private var newInstance: FacebookHelper? = null

        @JvmStatic
        fun getInstance(context: Context): FacebookHelper {
            // The first context given creates the instance; later calls return it whatever context
            // they pass.
            if (newInstance == null) {
                newInstance = FacebookHelper(context)
            }
            return newInstance!!
        }
    }
}
