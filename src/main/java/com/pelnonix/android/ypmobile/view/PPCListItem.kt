/*
 * Binds an AdPPC to a row whose only action is calling the business. The photo is always the
 * default thumbnail. The claimed badge and save button are always hidden, and the phone number is
 * formatted with a call icon. A tap anywhere on the row may place a call and always records the
 * tap in several places. The index passed to setData reaches the SRP logging call.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.SRPViewImpl
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class PPCListItem : RelativeLayout {
    /**
     * Created once per row and used to upload call tracking for each tap.
     */
    private val mViewImpl: SRPViewImpl
    private lateinit var mContext: Context

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mViewImpl = SRPViewImpl(context)
        init(context)
    }


    private fun init(context: Context) {
        this.mContext = context
        View.inflate(context, R.layout.listitem_ppc, this)
        this.setBackgroundResource(R.drawable.bg_listitem)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * ad.phone must be non-null, because the !! below throws otherwise.
     */
    fun setData(ad: AdPPC, index: Int) {

        val photoIv = findViewById<View>(R.id.ppc_photo) as? YPNetworkImageView
        PhotoUtil.setDefaultBizThumbnail(mContext, ad.name, photoIv!!)

        val nameTv = findViewById<View>(R.id.ppc_name) as? TextView
        nameTv!!.text = ad.name

        val taglineTv = findViewById<View>(R.id.ppc_tagline) as? TextView
        val taglineHtml = String.format("%s<br>%s", ad.description1, ad.description2)
        val taglineText = Html.fromHtml(taglineHtml)
        taglineTv!!.text = taglineText

        val claimedBadge = findViewById<View>(R.id.ppc_badge_claimed)
        claimedBadge.visibility = View.GONE

        val saveBtn = findViewById<View>(R.id.ppc_saved)
        saveBtn.visibility = View.GONE

        val phoneBtn = findViewById<View>(R.id.ppc_phone) as? ButtonDrawableAligned
        val phoneNumber = ad.phone
        val strippedPhoneNo = UIUtil.stripPhoneNumber(phoneNumber!!)
        val phoneNo = UIUtil.setPhoneNumberToTenDigits(strippedPhoneNo)
        phoneBtn!!.text = UIUtil.formatPhoneNumber(phoneNo)
        phoneBtn!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_mip_call, 0, 0, 0)
        // The icon padding is 8 dp, converted to pixels for this context.
        phoneBtn!!.compoundDrawablePadding = ViewUtil.convertDp(8, context)

        // The call starts only when telephony is enabled. Call tracking, the user action, SRP
        // logging and the analytics event run either way, so a tap is recorded even on a device
        // that cannot call.
        findViewById<View>(R.id.ppc_list_item_container).setOnClickListener {
            val appContext = mContext.applicationContext
            if (AppUtil.isTelephonyServiceEnabled(appContext)) {
                mContext.startActivity(AppUtil.getPhoneCallIntent(ad.phone))
            }
            mViewImpl.runTaskUploadCallTracking(ad)
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
            SRPLogging.loggingPPCBusinessClick(mContext, ad, index)
            // The analytics helper receives the ad as a Business, along with its distance.
            FirebaseAnalyticsHelper.getInstance(mContext)!!.eventCallBusiness(ad as Business, (ad as Business).distance, "Click")
        }
    }

}
