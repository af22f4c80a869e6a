/*
 * Shows one business as a card with its name and address and, optionally, phone, directions and
 * website buttons, and turns taps on those parts into activity launches plus click logging. The
 * constructor inflates the layout, then setData fills the views, stores the business and page
 * name, and attaches click listeners only to the parts it shows. onClick reads that stored state,
 * so setData with a non-null business must come before any tap. canShowWarningDialog sets a flag
 * that makes a tap on the name and address open a confirm dialog before the business page opens.
 * Each handled tap ends in logClickEvents with a code from 0 to 3.
 */
package com.pelnonix.android.ypmobile.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.DirectionsIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class BusinessCardView : LinearLayout, View.OnClickListener {
    /**
     * Set once in init during construction, so the later non-null assertions on it hold for the
     * life of the view.
     */
    private var mContext: Context? = null
    /**
     * Held from setData so that onClick, openWebPage and logClickEvents use the business the card
     * currently shows.
     */
    private var business: Business? = null
    private var mPageName: String? = null
    /**
     * Read in onClick: when true, a tap on the name and address asks for confirmation instead of
     * opening the business page at once.
     */
    private var mShowWarningDialog: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ViewPaddingBounds)
        // Reads index 0 of ViewPaddingBounds and defaults to true, so the text margins are
        // adjusted unless the layout sets that attribute to false; the typed array is recycled
        // only after this read.
        init(context, a.getBoolean(0, true))
        a.recycle()
    }

    /**
     * Hides the divider and the business_contact_container
     */
    private fun hideContactButtons() {
        findViewById<View>(R.id.business_contact_divider).visibility = View.GONE
        findViewById<View>(R.id.business_contact_container).visibility = View.GONE
    }

    /**
     * Initializes the view and adjusts the text view margins based on the arguments
     *
     * @param context The context the view runs in
     * @param yellowpagesLayoutMargin Boolean variable that indicates whether or not to adjust the margins
     */
    private fun init(context: Context, yellowpagesLayoutMargin: Boolean) {
        mContext = context
        inflate(mContext, R.layout.view_business_card, this)
        if (yellowpagesLayoutMargin) {
            ViewUtil.adjustTextViewMargins(this)
        }
    }

    /**
     * Sets the business and page name for later use in this class.
     *
     * @param business the business shown in the business card
     * @param pageName the page the business is being called from
     * @param showContactLinks bool used to decide whether or not to update the contact links accordingly
     */
    fun setData(business: Business?, pageName: String?, showContactLinks: Boolean) {
        this.business = business
        mPageName = pageName

        val nameTextView = findViewById<View>(R.id.business_name) as TextView
        val addressTextView = findViewById<View>(R.id.business_address) as TextView
        val botGroup = findViewById<View>(R.id.business_contact_container) as LinearLayout

        if (business != null) {
            //Check to see if the business has a valid name, if not replace with a default value
            val businessName = business.name
            // The listener is attached only when a business is present, and the null branch below
            // removes it, so the card can only be tapped while it shows a real business.
            findViewById<View>(R.id.business_name_address_container).setOnClickListener(this)
            if (!TextUtils.isEmpty(businessName)) {
                nameTextView.text = businessName
            } else {
                //If the business name is empty then display a placeholder in the hint color
                nameTextView.text = mContext!!.resources.getString(R.string.business_not_found_title)
                nameTextView.setTextColor(UIUtil.getColor(mContext!!, R.color.common_hint_text_color))
            }

            //Get the Business Address
            val businessAddress = UIUtil.formatBusinessAddress(business, true)

            // Writes to the caller's Business object: mappable is true whenever an address object
            // exists, even if the formatted address text turns out empty.
            business.mappable = business.address != null

            //Add address to the addressTextView if the business has one
            if (!TextUtils.isEmpty(businessAddress)) {
                addressTextView.text = businessAddress
            } else
            /* if neither address nor name are available set a "not found" placeholder */
                if (TextUtils.isEmpty(businessName)) {
                    addressTextView.text = mContext!!.resources.getString(R.string.business_not_found_message)
                    addressTextView.setTextColor(UIUtil.getColor(mContext!!, R.color.common_hint_text_color))
                }

            val businessPhoneNumber = business.phone
            // The safe call gives null when the description is missing, and null counts as empty
            // in the checks below.
            val businessWebsite: CharSequence? = business.description?.website


            if (showContactLinks) {
                //Here we populate the business buttons with the appropriate information and assign an onClickListener
                val botPhoneButton = findViewById<View>(R.id.business_card_phone) as LinearLayout
                val botDirectionsButton = findViewById<View>(R.id.business_card_direction) as LinearLayout
                val botWebsiteButton = findViewById<View>(R.id.business_card_website) as LinearLayout

                val hasPhoneNumber = !TextUtils.isEmpty(businessPhoneNumber)
                val hasAddress = !TextUtils.isEmpty(businessAddress)


                // The group is hidden only when phone, address and website are all null or empty;
                // for example, a phone "" with address "" and website null hides the divider and
                // the button row.
                if ((businessPhoneNumber == null || businessPhoneNumber.isEmpty())
                        && (businessAddress == null || businessAddress.isEmpty())
                        && (businessWebsite == null || businessWebsite.isEmpty())) {
                    hideContactButtons()

                } else {
                    //Populate and Display buttons
                    botGroup.visibility = View.VISIBLE

                    //Business Phone Number
                    if (hasPhoneNumber) {
                        botPhoneButton.visibility = View.VISIBLE
                        val phoneNumberNumberText = botPhoneButton.findViewById<View>(R.id.business_card_phone_number) as TextView
                        // The raw number is stripped, set to ten digits and then formatted, in
                        // that order, only for display; the call button later dials the
                        // unformatted business.phone.
                        val strippedPhoneNumber = UIUtil.stripPhoneNumber(businessPhoneNumber!!)
                        val formattedPhoneNumber = UIUtil.setPhoneNumberToTenDigits(strippedPhoneNumber)
                        val tenDigitsPhoneNumber = UIUtil.formatPhoneNumber(formattedPhoneNumber)
                        phoneNumberNumberText.text = tenDigitsPhoneNumber
                        botPhoneButton.setOnClickListener(this)
                    } else {
                        botPhoneButton.visibility = View.GONE
                    }

                    // Directions need both an address object (mappable) and non-empty formatted
                    // text, because either can exist without the other.
                    if (business.mappable && hasAddress) {
                        botDirectionsButton.visibility = View.VISIBLE
                        botDirectionsButton.setOnClickListener(this)
                    } else {
                        botDirectionsButton.visibility = View.GONE
                    }

                    //Business website
                    if (!TextUtils.isEmpty(businessWebsite)) {
                        botWebsiteButton.visibility = View.VISIBLE
                        botWebsiteButton.setOnClickListener(this)
                    } else {
                        botWebsiteButton.visibility = View.GONE
                    }
                }
            } else {
                hideContactButtons()
            }
        } else
        /* if the business is nil then set the text to a place holder */ {
            nameTextView.text = mContext!!.resources.getString(R.string.business_not_found_title)
            nameTextView.setTextColor(UIUtil.getColor(mContext!!, R.color.common_hint_text_color))
            addressTextView.text = mContext!!.resources.getString(R.string.business_not_found_message)
            addressTextView.setTextColor(UIUtil.getColor(mContext!!, R.color.common_hint_text_color))
            hideContactButtons()
            // Clearing the listener keeps a card that once showed a business from still opening
            // that business after it is set to null.
            findViewById<View>(R.id.business_name_address_container).setOnClickListener(null)
        }
    }

    /**
     * Helper Method that hides the bottom border line
     *
     */
    fun hideBottomBorder() {
        findViewById<View>(R.id.business_end_divider).visibility = View.GONE
    }

    /**
     * The On Click listener for the view, handles if its clicking
     * the business, getting directions, calling the phone number or opening the website
     *
     * @param view The view clicked that we need to respond to
     */
    override fun onClick(view: View) {
        // Each id below gets a listener only in setData when a business is present, which is why
        // these branches assert that business is non-null.
        when (view.id) {
            R.id.business_name_address_container -> {
                if (mShowWarningDialog) {
                    showWarningDialog()
                } else {
                    openBusinessBPP(false)
                    logClickEvents(0)
                }
            }
            // Checks the phone again at tap time and does nothing when it is empty, so no call,
            // user action or log takes place.
            R.id.business_card_phone -> if (!TextUtils.isEmpty(business!!.phone)) {
                val phoneIntent = AppUtil.getPhoneCallIntent(business!!.phone)
                mContext!!.startActivity(phoneIntent)
                // Mark action completed.
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
                logClickEvents(1)
                FirebaseAnalyticsHelper.getInstance(mContext!!)!!.eventCallBusiness(business!!, business!!.distance, "Click")
            }
            R.id.business_card_direction -> {
                val intent = DirectionsIntent(mContext, business!!)
                mContext!!.startActivity(intent)
                logClickEvents(2)
                FirebaseAnalyticsHelper.getInstance(mContext!!)!!.eventGetDirections(business!!, business!!.distance)
            }
            R.id.business_card_website -> {
                // Opens the site in the in-app web view, using the business name as the page
                // title.
                openWebPage()
                logClickEvents(3)
            }
        }
    }

    private fun openWebPage() {
        val webIntent = WebViewIntent(mContext!!)
        webIntent.setTitle(business!!.name)
        webIntent.setUrl(business!!.description.website)
        mContext!!.startActivity(webIntent)
    }

    /**
     * Builds two bundles: one gets linkType plus the business, the other gets prop6 and eVar6 with
     * the same value, plus the page name in prop8, eVar8 and pagename. The code i picks that
     * value; any other i sends only the page name fields and the business.
     */
    private fun logClickEvents(i: Int) {
        val ypcstLogBundle = Bundle()
        val admsLogBundle = Bundle()
        when (i) {
            0 -> {
                // Starts at "1600" and becomes "1601" when the business has a non-empty
                // externalUrl; the puts at 235 to 237 replace the three values written just
                // before.
                var linkName = "1600"
                ypcstLogBundle.putString("linkType", "1600")
                admsLogBundle.putString("prop6", "1600")
                admsLogBundle.putString("eVar6", "1600")
                if (!TextUtils.isEmpty(business!!.externalUrl)) {
                    linkName = "1601"
                }
                ypcstLogBundle.putString("linkType", linkName)
                admsLogBundle.putString("prop6", linkName)
                admsLogBundle.putString("eVar6", linkName)
                // Only the business-card tap (code 0) adds an events entry, which LogUtil derives
                // from the business.
                admsLogBundle.putString("events", LogUtil.getClickEvents(business))
            }
            1 -> {
                ypcstLogBundle.putString("linkType", "82")
                admsLogBundle.putString("prop6", "82")
                admsLogBundle.putString("eVar6", "82")
            }
            2 -> {
                ypcstLogBundle.putString("linkType", "14")
                admsLogBundle.putString("prop6", "14")
                admsLogBundle.putString("eVar6", "14")
            }
            3 -> {
                ypcstLogBundle.putString("linkType", "6")
                admsLogBundle.putString("prop6", "6")
                admsLogBundle.putString("eVar6", "6")
            }
        }

        admsLogBundle.putString("prop8", mPageName)
        admsLogBundle.putString("eVar8", mPageName)
        admsLogBundle.putString("pagename", mPageName)

        Log.admsClick(mContext, admsLogBundle)

        ypcstLogBundle.putParcelable("business", business)
        Log.ypcstClick(mContext, ypcstLogBundle)
    }

    /**
     * Launch BPP activity showing the business
     *
     */
    private fun openBusinessBPP(shouldReturnFromBPP: Boolean) {
        val intent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        intent.setBusiness(business)
        // From the page named "account_profile_review_detail", the business page is started for a
        // result with request code 1, which requires the context to be an Activity; everywhere
        // else a plain start is used.
        if (mPageName != null && "account_profile_review_detail" == mPageName) {
            val activity = mContext as Activity
            activity.startActivityForResult(intent, 1)
        } else {
            mContext!!.startActivity(intent)
        }
    }

    private fun showWarningDialog() {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(mContext!!.resources.getString(R.string.review_canceled))
        // The positive button has an empty handler, so choosing it only closes the dialog and the
        // user stays on the current page.
        builder.setPositiveButton(mContext!!.resources.getString(R.string.keep_working)) { dialog, whichButton -> }
        // The negative button does what a direct tap would: it opens the business page and logs
        // click code 0.
        builder.setNegativeButton(mContext!!.resources.getString(R.string.lose_my_work)) { dialog, whichButton ->
            openBusinessBPP(true)
            logClickEvents(0)
        }

        val dialog = builder.create()
        // A touch outside does not close the dialog, so the user has to pick one of the two
        // buttons; the title feature is requested before show, as the window requires.
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    fun canShowWarningDialog(showWarningDialog: Boolean) {
        mShowWarningDialog = showWarningDialog
    }

    companion object {
    }
}
