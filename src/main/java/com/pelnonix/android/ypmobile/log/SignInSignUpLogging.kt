/*
 * Maps taps on the sign-in screen's views to tracking codes, returning null for any other view id
 * so callers can skip logging. The ADMS bundle carries the code in prop6 and eVar6 with "sign_in"
 * in prop8 and eVar8. The YPCST bundle carries it as "linkType". Both use the same code for each
 * id except the login-now button, whose two codes differ.
 */
package com.pelnonix.android.ypmobile.log

import android.os.Bundle
import com.pelnonix.android.ypmobile.R

object SignInSignUpLogging {
    @JvmStatic
    var pageName: String = ""

    @JvmStatic
    fun logADMSClick(radioButtonItemSelectId : Int, bundle : Bundle?) : Bundle? {
        var adms = Bundle()
        val prop6 : String? = when(radioButtonItemSelectId) {
            R.id.sign_in_fb_btn -> "1500"
            R.id.sign_in_google_btn -> "526"
            R.id.sign_in_forgot_password_text -> "1501"
            R.id.sign_in_join_yp_text -> "165"
            R.id.sign_in_login_now_btn -> "1096"
            else -> null
        }

        // The bundle is already created, but an unknown id returns null before anything is put
        // into it.
        prop6 ?: return null
        adms.putString("prop6", prop6)
        adms.putString("eVar6", prop6)

        adms.putString("prop8","sign_in")
        adms.putString("eVar8","sign_in")

        return adms
    }

    @JvmStatic
    fun logYPCSTClick(radioButtonItemSelectId : Int, bundle : Bundle?) : Bundle? {
        val ypcst = Bundle()
        val linkType : String? = when(radioButtonItemSelectId) {
            R.id.sign_in_fb_btn -> "1500"
            R.id.sign_in_google_btn -> "526"
            R.id.sign_in_forgot_password_text -> "1501"
            R.id.sign_in_join_yp_text -> "165"
            // This is the one id whose YPCST code differs from its ADMS prop6 value.
            R.id.sign_in_login_now_btn -> "164"
            else -> null
        }

        // An unknown id returns null, so no empty bundle ever reaches the caller.
        linkType ?: return null
        ypcst.putString("linkType", linkType)
        return ypcst
    }

}
