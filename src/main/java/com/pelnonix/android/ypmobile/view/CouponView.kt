/*
 * Shows one business coupon as an inflated layout: the constructor inflates it and takes the
 * hosting Context as the save/remove listener, then setData binds every child view from a
 * BusinessCoupon and wires the click handlers. setData must run before onViewOfferButtonClicked or
 * any click, because those read the m_coupon field that setData stores, or the coupon it captured.
 * The same order of checks (Groupon source, then URL, then phone) picks both the action button's
 * label and what onCouponClick does. Clicks open a web view, a dialer, the browser or a business
 * page, or hand the coupon to the My Book listener.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.coupon.CouponAddRemoveToMybookListener
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * The Context passed in must implement CouponAddRemoveToMybookListener; init casts it and the save
 * button calls it.
 */
class CouponView : RelativeLayout {
    private var mContext: Context? = null
    private var m_coupon: BusinessCoupon? = null
    private var mCategory: String? = null
    private var listener: CouponAddRemoveToMybookListener? = null

    /**
     * init runs before mCategory is stored, so inflation and the listener cast do not depend on
     * the category.
     */
    constructor(mContext: Context, mCategory: String?) : super(mContext) {
        init(mContext)
        this.mCategory = mCategory
    }

    private fun init(context: Context) {
        mContext = context
        // An unchecked cast: a Context that does not implement the listener throws
        // ClassCastException here, while the view is being built.
        listener = context as CouponAddRemoveToMybookListener
        // Inflates with this as the parent, so later findViewById calls on this view reach the
        // layout's children.
        View.inflate(context, R.layout.view_coupon_detail, this)
    }

    /**
     * Needs m_coupon set by setData, or the !! throws. True only when url is non-null and
     * sourceCode equals SAV, YPC, CS or GRP, ignoring case. For example, sourceCode "ypc" with a
     * URL gives true, and "VAL" gives false even with a URL. An empty but non-null url still
     * counts.
     */
    private fun isViewSiteDataAvailable(): Boolean {
        return if (m_coupon!!.url != null && m_coupon!!.sourceCode != null && (m_coupon!!.sourceCode!!.compareTo(
                "SAV",
                true
            ) == 0 || m_coupon!!.sourceCode!!.compareTo(
                "YPC",
                true
            ) == 0 || m_coupon!!.sourceCode!!.compareTo(
                "CS",
                true
            ) == 0 || m_coupon!!.sourceCode!!.compareTo("GRP", true) == 0)
        ) true else false

    }

    /**
     * Sends two separate analytics events, each with a fresh Bundle: one with the prop/eVar keys
     * and one with linkType.
     */
    private fun logGetCouponClick() {
        var bundle = Bundle()
        bundle.putString("prop6", "2509")
        bundle.putString("eVar6", "2509")
        bundle.putString("prop8", "home")
        bundle.putString("eVar8", "home")
        Log.admsClick(context, bundle)

        bundle = Bundle()
        bundle.putString("linkType", "2509")
        Log.ypcstClick(context, bundle)
    }

    private fun onCouponClick(coupon: BusinessCoupon) {
        // && binds tighter than ||, so this reads (source is GRP) or (url not empty). A GRP coupon
        // opens the web view even without a URL, and the phone branch runs only when neither
        // holds. If neither the URL nor the phone is present, the click does nothing.
        if (coupon.sourceCode != null && "GRP".compareTo(coupon.sourceCode!!, true) == 0 || !TextUtils.isEmpty(coupon.url)) {
            val intent = WebViewIntent(mContext)
            intent.setTitle(coupon.title)
            intent.setUrl(coupon.url)
            mContext!!.startActivity(intent)
            logGetCouponClick()
            return
        } else if (!TextUtils.isEmpty(coupon.phone)) {
            mContext!!.startActivity(AppUtil.getPhoneCallIntent(coupon.phone))
            // Records the call as a user action after starting the dialer. The web branch instead
            // logs the get-coupon click.
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
            return
        }
    }

    /**
     * Opens the coupon URL in whatever app handles ACTION_VIEW, but only under the
     * isViewSiteDataAvailable rule. That rule also ensures url is non-null before Uri.parse.
     */
    fun onViewOfferButtonClicked() {
        if (isViewSiteDataAvailable()) {
            val uri = Uri.parse(m_coupon!!.url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)

        }
    }

    /**
     * Binds every part of the layout from coupon and stores it in m_coupon for the later clicks.
     * Most sections either fill a view or hide it, with GONE removing its space and INVISIBLE
     * keeping it.
     */
    fun setData(coupon: BusinessCoupon, listener: View.OnClickListener?) {
        m_coupon = coupon
        var imageView: ImageView?
        if (!TextUtils.isEmpty(coupon.imageUrl)) {
            imageView = findViewById<View>(R.id.view_coupon_image) as ImageView
            ImageLoadingUtil.instance.setGlideImageLoading(mContext, coupon.imageUrl, imageView)
            imageView.setPadding(0, 0, 0, 0)
        }
        val textView_coupon_overlay_days = findViewById<View>(R.id.coupon_image_overlay) as TextView

        // Maps days to expiry onto the overlay: 1 to 10 shows a count (1 gives "Expiring in 1
        // day", 7 gives "Expiring in 7 days"), 0 gives "Expiring today" and -1 gives "Expired".
        // Any other value, such as 11 or -2, hides the overlay.
        val daystoexpire = UIUtil.getNumDaysToExpire(coupon)
        if (daystoexpire > 0 && daystoexpire <= 10) {
            val expirationMsg: String
            expirationMsg = if (daystoexpire == 1) {
                String.format("Expiring in %s day", daystoexpire)
            } else {
                String.format("Expiring in %s days", daystoexpire)
            }
            textView_coupon_overlay_days.text = expirationMsg
            textView_coupon_overlay_days.visibility = View.VISIBLE
        } else if (daystoexpire == 0) {
            val expirationMsg: String
            expirationMsg = "Expiring today"
            textView_coupon_overlay_days.text = expirationMsg
            textView_coupon_overlay_days.visibility = View.VISIBLE
        } else if (daystoexpire == -1) {
            val expirationMsg: String
            expirationMsg = "Expired"
            textView_coupon_overlay_days.text = expirationMsg
            textView_coupon_overlay_days.visibility = View.VISIBLE
        } else {
            textView_coupon_overlay_days.visibility = View.GONE
        }

        val title_view = findViewById<View>(R.id.view_coupon_title)
        var txt: CharSequence = ""
        // The title is passed through handleHtml, then parsed as HTML. If that throws, txt stays
        // empty and the title falls through to the fallback strings below.
        if (coupon.title != null) {
            try {
                txt = Html.fromHtml(UIUtil.handleHtml(coupon.title!!))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Title priority: both discount fields present gives "<percent>% off - <title>", for
        // example "25% off - Oil change". Otherwise it uses the parsed title, then the view-offer
        // text for GRP or any URL, and last the call-business text.
        if (coupon.discountPercentage != null && coupon.discountPriceDollars != null) {
            (title_view as TextView).text = String.format(
                "%s%s off - %s", coupon.discountPercentage, "%",
                txt
            )
        } else if (!TextUtils.isEmpty(txt)) {
            (title_view as TextView).text = txt
        } else if (coupon.sourceCode != null && "GRP".compareTo(coupon.sourceCode!!, true) == 0) {
            (title_view as TextView).text = resources.getString(R.string.coupon_desc_view_offer_msg)
        } else if (!TextUtils.isEmpty(coupon.url)) {
            (title_view as TextView).text = resources.getString(R.string.coupon_desc_view_offer_msg)
        } else {
            (title_view as TextView).text = resources.getString(R.string.coupon_desc_call_business_msg)
        }


        //Update exp date
        if (!TextUtils.isEmpty(coupon.expirationDate)) {
            // Without an expiration date the view is made INVISIBLE rather than GONE, so the
            // layout keeps its space.
            val formatedexpDate = UIUtil.formatCouponExpirationDate(coupon.expirationDate!!)
            val textView12 = findViewById<View>(R.id.view_coupon_expiration_date) as TextView
            textView12.text = formatedexpDate
        } else {
            findViewById<View>(R.id.view_coupon_expiration_date).visibility = View.INVISIBLE

        }

        //Update Estimated price
        val textView_estimatedPrice = findViewById<View>(R.id.view_coupon_price_striked) as TextView
        // The estimated price shows only when it is above zero. ORing in STRIKE_THRU_TEXT_FLAG
        // keeps the paint flags already set while crossing the price out.
        if (coupon.estimatedDollars != null && coupon.estimatedDollars!! > 0) {
            var estimatedprice = String.format("$%s", UIUtil.formatCouponPrice(coupon.estimatedDollars!!))
            textView_estimatedPrice.text = estimatedprice
            textView_estimatedPrice.paintFlags = textView_estimatedPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            textView_estimatedPrice.visibility = View.INVISIBLE
        }

        //offer trailer
        var offerPrice = ""
        val textView_discounted_price = findViewById<View>(R.id.view_coupon_price) as TextView
        // A dollar discount shows as "$" plus the formatted price. With no dollar price and no
        // percentage, both price views are hidden. Otherwise the raw percentage string is shown
        // with no % sign.
        if (coupon.discountPriceDollars != null) {
            offerPrice = String.format("$%s", UIUtil.formatCouponPrice(coupon.discountPriceDollars!!))
            textView_discounted_price.text = offerPrice
        } else if (coupon.discountPercentage == null) {
            textView_discounted_price.visibility = View.INVISIBLE
            textView_estimatedPrice.visibility = View.INVISIBLE
        } else {
            offerPrice = coupon.discountPercentage!!
            textView_discounted_price.text = offerPrice
        }

        //Update Percentage
        val textView_percentage = findViewById<View>(R.id.view_coupon_offers_percent_off) as TextView
        // "%" is passed as a format argument, so the pattern needs no "%%" escape. For example,
        // "30" renders as "30% Off".
        if (!TextUtils.isEmpty(coupon.discountPercentage)) {
            val value = String.format("%s%s Off", coupon.discountPercentage, "%")
            textView_percentage.text = value
            textView_percentage.visibility = View.VISIBLE
        } else {
            textView_percentage.visibility = View.GONE
        }

        // The coupon cut area and the action button both route to onCouponClick, so they behave
        // the same.
        findViewById<View>(R.id.view_coupon_cut).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                onCouponClick(coupon)
            }
        })

        val textView_action = findViewById<View>(R.id.view_coupon_actions) as Button

        textView_action.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                onCouponClick(coupon)
            }
        })

        // Follows the same order as onCouponClick: GRP shows "Get Deal", then a URL shows "View
        // Site", then a phone shows the formatted number plus the mention text. With none of these
        // the button is hidden.
        if (coupon.sourceCode != null && coupon.sourceCode!!.compareTo("GRP", true) == 0) {
            textView_action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_action, 0, 0, 0)
            textView_action.text = "Get Deal"
        } else if (!TextUtils.isEmpty(coupon.url)) {
            textView_action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_action, 0, 0, 0)
            textView_action.text = "View Site"
        } else if (!TextUtils.isEmpty(coupon.phone)) {
            textView_action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_action_call, 0, 0, 0)
            textView_action.text = UIUtil.formatPhoneNumber(coupon.phone)
            findViewById<View>(R.id.view_coupon_actions_mention_text).visibility = View.VISIBLE
        } else {
            textView_action.visibility = View.GONE
        }

        val textView_save = findViewById<View>(R.id.view_coupon_save) as Button
        // The save button's first label and icon reflect the coupon's current inMyBook flag.
        if (coupon.inMyBook) {
            textView_save.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_bookmark_on, 0, 0, 0)
            textView_save.text = resources.getString(R.string.remove)
        } else {
            textView_save.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_bookmark_off, 0, 0, 0)
            textView_save.text = resources.getString(R.string.save_to_mybook)
        }

        // On click, the label is chosen from coupon.inMyBook as read before the listener runs, so
        // it shows the opposite state. This handler never changes inMyBook itself.
        textView_save.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {

                val textView = findViewById<View>(R.id.view_coupon_save) as Button
                if (coupon.inMyBook) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_bookmark_off, 0, 0, 0)
                    textView.text = resources.getString(R.string.save_to_mybook)
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_bookmark_on, 0, 0, 0)
                    textView.text = resources.getString(R.string.remove)
                }
                // The listener is the Context cast in init, and it receives the same coupon object
                // that setData bound.
                this@CouponView.listener!!.onAddRemoveCouponToMybook(coupon)
            }
        }
        )


        //Add coupon provider info

        var resourceId = 0

        // Picks a provider logo by case-insensitive source code. A null or unknown code leaves
        // resourceId at 0.
        if (coupon.sourceCode != null) {
            resourceId = if (coupon.sourceCode!!.compareTo("YPC", true) == 0) {
                R.drawable.logo_coupon_yp
            } else if (coupon.sourceCode!!.compareTo("SAV", true) == 0) {
                R.drawable.ic_couponlogo_savingscom
            } else if (coupon.sourceCode!!.compareTo("VAL", true) == 0) {
                R.drawable.logo_coupon_valpak
            } else if (coupon.sourceCode!!.compareTo("CS", true) == 0) {
                R.drawable.logo_coupon_citysearch
            } else if (coupon.sourceCode!!.compareTo("GRP", true) == 0) {
                R.drawable.logo_coupon_groupon
            } else {
                0
            }
        }

        // Zero means there is no logo, so both the "provided by" text and the logo image are
        // removed.
        if (resourceId == 0) {
            findViewById<View>(R.id.view_coupon_provided_by).visibility = View.GONE
            findViewById<View>(R.id.view_coupon_source_img).visibility = View.GONE
        } else {
            imageView = findViewById<View>(R.id.view_coupon_source_img) as ImageView
            // The Groupon logo gets a fixed 76 by 12 dp size, converted to pixels, and the
            // "provided by" padding is cleared. Other logos keep their layout size.
            if (coupon.sourceCode != null && "GRP".compareTo(coupon.sourceCode!!, true) == 0) {
                val lp = imageView.layoutParams
                lp.width = ViewUtil.convertDp(76, context)
                lp.height = ViewUtil.convertDp(12, context)
                findViewById<View>(R.id.view_coupon_provided_by).setPadding(0, 0, 0, 0)
            }
            imageView.setImageResource(resourceId)
        }

        //Add View SiteData
        if (isViewSiteDataAvailable()) {
            findViewById<View>(R.id.view_coupon_offer_details_label).visibility = View.VISIBLE
        }

        // Set description Header
        if (!TextUtils.isEmpty(coupon.descHeader)) {
            val descriptionHeader = findViewById<View>(R.id.view_coupon_offer_details_label) as TextView
            descriptionHeader.text = coupon.descHeader
        }

        // Update options

        val options_label_view = findViewById<View>(R.id.view_coupon_options_label) as TextView

        // The options list appears only for more than one option. The count is formatted into the
        // coupon_options string resource.
        if (coupon.couponOptions != null && coupon.couponOptions!!.size > 1) {
            val options = resources.getString(R.string.coupon_options)
            val option_title = String.format(options, coupon.couponOptions!!.size)
            options_label_view.text = option_title
            options_label_view.visibility = View.VISIBLE

            val table = findViewById<View>(R.id.view_coupon_options_table) as TableLayout

            // Clears the old rows so that binding again does not duplicate them. A null entry in
            // couponOptions throws at option!!.
            table.removeAllViews()
            for (option in coupon.couponOptions!!) {
                // Inflating with a null parent gives a standalone row, which addView then attaches
                // to the table.
                val view = LayoutInflater.from(mContext).inflate(R.layout.coupon_offer_detail_row, null)
                val row = view as TableRow
                val detail_msg = option!!.title
                val tv = row.findViewById<View>(R.id.coupon_offer_details_value) as TextView
                tv.text = detail_msg
                table.addView(row)

            }

        } else {
            options_label_view.visibility = View.GONE
            findViewById<View>(R.id.view_coupon_options_table).visibility = View.GONE
        }

        // Update offer details

        val delimit = "|"
        // Kotlin's split with a String delimiter is literal, not a regex, so "|" splits on the
        // pipe itself. For example, "A | B" gives "A " and " B", which the loop trims to "A" and
        // "B".
        if (!TextUtils.isEmpty(coupon.descBullets)) {
            val detail_messages = coupon.descBullets?.split(delimit)?.toTypedArray()
            val trails_table = findViewById<View>(R.id.view_coupon_offer_details_table) as TableLayout
            trails_table.removeAllViews()
            if (detail_messages != null) {
                for (detail_msg in detail_messages) {

                    val view = LayoutInflater.from(mContext).inflate(R.layout.coupon_offer_detail_row, null)
                    val row = view as TableRow
                    // Trim leading and trailing whitespace/control characters
                    var startTrimmingFromTop = true
                    var startIndex = 0
                    var endIndex = detail_msg.length - 1
                    // Example: "  Hi\n" ends with startIndex 2 and endIndex 3, giving "Hi". An
                    // all-whitespace part such as "  " ends with startIndex 2 and endIndex 1,
                    // giving an empty row.
                    while (startIndex <= endIndex) {
                        val dec: Int
                        if (startTrimmingFromTop) {
                            dec = startIndex
                        } else {
                            dec = endIndex
                        }

                        val ch = detail_msg[dec]
                        if (startTrimmingFromTop) {
                            if (ch > ' ') {
                                startTrimmingFromTop = false
                                // After the switch, continue goes back to the loop check, and the
                                // next pass inspects endIndex.
                                continue
                            }
                            startIndex++
                        } else {

                            if (ch > ' ') {
                                break
                            }

                            --endIndex


                        }
                    }

                    // endIndex is inclusive, hence the +1. The trimmed part goes through the same
                    // handleHtml and HTML parsing as the title.
                    val detail_text = Html.fromHtml(UIUtil.handleHtml(detail_msg.subSequence(startIndex, endIndex + 1).toString()))
                    val tv = row.findViewById<View>(R.id.coupon_offer_details_value) as TextView
                    tv.text = detail_text
                    trails_table.addView(row)
                }
            }
        }
        //Add disclaimer info
        if (TextUtils.isEmpty(coupon.disclaimer) && TextUtils.isEmpty(coupon.description)) {
            findViewById<View>(R.id.view_coupon_offer_details_table).visibility = View.GONE

            if (!TextUtils.isEmpty(coupon.disclaimer)) {
                findViewById<View>(R.id.view_coupon_offer_details_text).visibility = View.VISIBLE
                var disclaimer_label = findViewById<View>(R.id.view_coupon_offer_details_text) as TextView
                disclaimer_label.text = coupon.disclaimer
            }
            findViewById<View>(R.id.view_coupon_offer_details_label).visibility = View.GONE
            findViewById<View>(R.id.view_coupon_offer_details_text).visibility = View.GONE
        } else {
            // Otherwise the table and label are shown, and the text view gets the description, the
            // disclaimer, or both.
            var disclaimer_label = findViewById<View>(R.id.view_coupon_offer_details_text) as TextView
            findViewById<View>(R.id.view_coupon_offer_details_table).visibility = View.VISIBLE
            findViewById<View>(R.id.view_coupon_offer_details_label).visibility = View.VISIBLE


            if (!TextUtils.isEmpty(coupon.description)) {
                disclaimer_label.visibility = View.VISIBLE
                disclaimer_label.text = coupon.description

            }


            if (!TextUtils.isEmpty(coupon.disclaimer)) {
                disclaimer_label.visibility = View.VISIBLE
                // The disclaimer is appended after the description on a new line. For example,
                // "Weekdays only" plus "One per visit" gives "Weekdays only\nOne per visit". With
                // no description, only the disclaimer is shown.
                disclaimer_label.text = if (disclaimer_label.text.length == 0) coupon.disclaimer else disclaimer_label.text.toString() + "\n" + coupon.disclaimer
            }
        }

        // The business name becomes a link to the business page.
        if (!TextUtils.isEmpty(coupon.name)) {
            val textView_plu_name = findViewById<View>(R.id.view_coupon_business_name) as TextView
            textView_plu_name.text = coupon.name
            textView_plu_name.setOnClickListener {
                val intent = BPPIntent(mContext, BPPUtil.getBPPActivity())

                // Builds a minimal Business from the coupon's name, city, address and impression
                // ids. A null impression leaves both ids null.
                val business = Business()
                business!!.impression = BusinessImpression()
                business!!.impression.listingId = coupon!!.impression?.listingId
                business!!.impression.ypId = coupon!!.impression?.ypId
                business!!.name = coupon!!.name
                business!!.city = coupon!!.city
                business!!.address = coupon!!.address
                intent.setBusiness(business)
                // Marks the page as opened from coupon search, and also sets the ypId and
                // listingId directly on the intent.
                intent.fromCouponsSearch(true)
                intent.setYPId(coupon!!.impression?.ypId)
                intent.setListingId(coupon!!.impression?.listingId)

                mContext!!.startActivity(intent)
            }
        }


        // The address line is formatted from address, city, state and zip, but only when the
        // street address is present; otherwise the view is removed.
        if (!TextUtils.isEmpty(coupon.address)) {
            val address = UIUtil.formatAddress(coupon.address, coupon.city, coupon.state, coupon.zip)
            val textView_address = findViewById<View>(R.id.view_coupon_business_address) as TextView
            textView_address.text = address
        } else {
            findViewById<View>(R.id.view_coupon_business_address).visibility = View.GONE
        }

        // The phone is filled in only when present; this method never hides the phone view.
        if (!TextUtils.isEmpty(coupon.phone)) {
            val textView_phone = findViewById<View>(R.id.view_coupon_business_phone) as TextView
            textView_phone.text = UIUtil.formatPhoneNumber(coupon.phone)
        }


    }
}
