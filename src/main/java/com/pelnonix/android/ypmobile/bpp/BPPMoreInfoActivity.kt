/*
 * Shows an extended details screen for one business passed in the launching intent, filling many
 * optional sections (logo, banner, awards, accreditation, social and extra links, phones, emails,
 * feature lists) and showing or hiding each one by whether its data exists. onCreate reads the
 * business first, then setupContent builds the section views and setUpToolbar installs a custom
 * toolbar title. onResume logs a page view every time the screen comes back. Taps on the edit,
 * email, social, accreditation-help and print-ad views all go through the one onClick, which
 * either opens a dialog or intent itself or picks a URL for launchExtenalWebsite. The two social
 * link fields set during setupContent are later read by both onClick and logPageView, so setup has
 * to run before either of them.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.ActivityBusinessDetailsBinding
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.YPCST
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import java.util.UUID

/**
 * Acts as the click listener for the edit, print-ad, accreditation-help, email and social views
 * set up in setupContent, so any new tappable view registered with this needs its own branch in
 * onClick.
 */
class BPPMoreInfoActivity : YPContainerActivity(), View.OnClickListener {

    companion object {

    }

    /**
     * Assigned in onCreate before anything reads a view; because it is lateinit, reading it
     * earlier throws.
     */
    private lateinit var binding:ActivityBusinessDetailsBinding

    /**
     * Set once from the intent in onCreate; when it is null, setupContent leaves every section
     * untouched.
     */
    private var mBusiness: Business? = null
    private var mToolbar: Toolbar? = null
    /**
     * Filled while scanning social_networks in setupContent; if several entries match, the last
     * one scanned wins. onClick opens these and logPageView reports which of them are set.
     */
    private var facebookLink: String?=null
    private var twitterLink: String?=null

    /**
     * Replaced with a new random id on each page view before the request is sent.
     */
    private var m_ypcstRequestId: String? = null
    private val m_ypcst = YPCST(this)

    /**
     * The binding must be inflated and set as content before setupContent touches its views, and
     * mBusiness must be read before both setupContent and setUpToolbar, which depend on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBusinessDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The key must match the one used by the sender; if the extra is missing, the result is
        // null.
        mBusiness = intent.getParcelableExtra("business")

        setupContent()
        setUpToolbar()
    }

    /**
     * Clears the toolbar's own title and logs a fresh page view on every resume, so each return to
     * this screen is counted again.
     */
    override fun onResume() {
        super.onResume()
        actionBarToolbar?.setTitle(null)
        logPageView()
    }

    /**
     * Builds one title/detail row. The parent only supplies layout params because attachToRoot is
     * false, so the caller has to add the returned view itself.
     */
    private fun createFeatureDetail(parent: ViewGroup, title: String, detail: String): View {
        val view: View =
            layoutInflater.inflate(R.layout.more_info_item_view, parent, false)
        val title_textView: TextView = view.findViewById(R.id.more_info_title)
        title_textView.text = title
        val des_textView: TextView = view.findViewById(R.id.more_info_description)
        des_textView.text = detail
        return view
    }

    private fun setupContent() {
        // Without a business the method returns before touching any view, and every section keeps
        // its layout-defined visibility.
        mBusiness ?: return

        // Comparing with true treats a null improvable the same as false, which hides the edit
        // entry.
        if (mBusiness!!.improvable == true) {
            binding.moreInfoEditContainer.visibility = View.VISIBLE
            binding.moreInfoEditContainer.setOnClickListener(this)
        } else {
            binding.moreInfoEditContainer.visibility = View.GONE
        }
        if (mBusiness!!.description != null && mBusiness!!.description.slogan != null) {
            binding.moreInfoSlogan.text =  mBusiness!!.description.slogan
            binding.moreInfoSlogan.visibility = View.VISIBLE
        } else {
            binding.moreInfoSlogan.visibility = View.GONE
        }

        // Set logo
        if (mBusiness!!.logos?.mdPhotos != null && mBusiness!!.logos.mdPhotos.size != 0
            && mBusiness!!.logos?.mdPhotos?.get(0)?.fullImagePath != null) {
            // Only the first mdPhotos entry is loaded. There is no else branch, so when no usable
            // path exists the logo keeps whatever visibility the layout gives it.
            ImageLoadingUtil.instance.setGlideImageLoading(applicationContext,
                mBusiness!!.logos.mdPhotos[0].fullImagePath, binding.moreInfoLogo)
            binding.moreInfoLogo.visibility=View.VISIBLE
        }
        // Set banner image
        if (mBusiness!!.bannerImage != null) {
            ImageLoadingUtil.instance.setGlideImageLoadingFitCenter(applicationContext,
                mBusiness!!.bannerImage, binding.moreInfoBannerImage)

            binding.moreInfoBannerImage.visibility = View.VISIBLE
        } else {
            binding.moreInfoBannerImage.visibility = View.GONE
        }

        // Print ad link
        if (mBusiness!!.printAd != null) {
            // The print-ad entry only becomes tappable here; onClick builds its URL by prefixing
            // the CDN host.
            binding.moreInfoPrintAd.visibility = View.VISIBLE
            binding.moreInfoPrintAd.setOnClickListener(this)
        }

        // Trip Adv
        if (mBusiness!!.tripAdvisor != null) {
            // Each award is matched against three localized strings. At index 0, any badge that
            // does not match is hidden; at later indexes a miss leaves the badge as it was.
            // Example: awards [A, B] where only B contains the certificate string: at i=0 the
            // certificate badge is hidden, and at i=1 it is shown with B's text. If two awards
            // match the same badge, the later text wins. tripAdvAwardCount must not exceed the
            // size of tripAdvAwards, or the indexing fails.
            for (i in 0 until mBusiness!!.tripAdvisor.tripAdvAwardCount) {
                // Certificate of excellence
                if (mBusiness!!.tripAdvisor.tripAdvAwards[i].contains(resources.getString(R.string.ta_certificate_of_excellence))) {
                    binding.businessDetailsCertificateOfExcellence.text =
                        mBusiness!!.tripAdvisor.tripAdvAwards[i]
                    binding.businessDetailsCertificateOfExcellence.visibility = View.VISIBLE
                } else if (i == 0) {
                    binding.businessDetailsCertificateOfExcellence.visibility = View.GONE
                }

                // GreenLeaders Gold
                if (mBusiness!!.tripAdvisor.tripAdvAwards[i].contains(resources.getString(R.string.ta_greenleaders_gold_level))) {
                    binding.businessDetailsGreenleadersGoldLevel.text =
                        mBusiness!!.tripAdvisor.tripAdvAwards[i]
                    binding.businessDetailsGreenleadersGoldLevel.visibility = View.VISIBLE
                } else if (i == 0) {
                    binding.businessDetailsGreenleadersGoldLevel.visibility = View.GONE
                }

                // Traveller's Choice award
                if (mBusiness!!.tripAdvisor.tripAdvAwards[i].contains(resources.getString(R.string.ta_traveller_choice_award))) {
                    binding.businessDetailsTravellerChoiceAward.text =
                        mBusiness!!.tripAdvisor.tripAdvAwards[i]
                    binding.businessDetailsTravellerChoiceAward.visibility = View.VISIBLE
                } else if (i == 0) {
                    binding.businessDetailsTravellerChoiceAward.visibility = View.GONE
                }

                // This is set inside the loop, so the container appears as soon as there is at
                // least one award and stays hidden when the count is zero.
                binding.businessDetailsTaAwardContainer.visibility = View.VISIBLE
            }
        }

        // BBB Accreditation
        if (mBusiness!!.features != null && mBusiness!!.features.bbb_grade != null) {
            binding.moreInfoBbb.visibility = View.VISIBLE
            // Only the first value of bbb_grade is shown. The logo appears only when the first
            // accreditation value is exactly "1".
            binding.moreInfoBbbLink.text = UIUtil.getFirstValue(mBusiness!!.features.bbb_grade!!)
            binding.moreInfoBbbLink.visibility=View.VISIBLE
            if (mBusiness!!.features.bbb_accreditation != null && UIUtil.getFirstValue(
                    mBusiness!!.features.bbb_accreditation!!
                ) == "1"
            ) {
                binding.moreInfoBbbLogoImg.visibility = View.VISIBLE
            }

            binding.moreInfoBbbQuestionImg.visibility = View.VISIBLE
            // The help icon is shown whenever a grade exists; its dialog in onClick repeats the
            // same "1" check to pick its text.
            binding.moreInfoBbbQuestionImg.setOnClickListener(this)
        }

        // Social Link
        if (mBusiness!!.features != null && mBusiness!!.features.social_networks != null && mBusiness!!.features.social_networks!!.size > 0 && mBusiness!!.listingType.equals("advertiser", ignoreCase = true)) {
            // The row is inflated once with attachToRoot false and is attached further down only
            // after the scan. The enclosing check also requires listingType to equal "advertiser",
            // ignoring case.
            val social_link_view: View = layoutInflater.inflate(
                R.layout.view_social_link_item,
                binding.moreInfoSocialLinkContainer,
                false
            )
            // count goes up once per entry. link_order counts only generic links and is capped at
            // 3 so it lines up with the ids social_link_1 to social_link_3.
            var count = 0
            var link_order = 0
            for (social_network_index in mBusiness!!.features.social_networks!!.indices) {
                // The entry is checked for "facebook." first and then for "twitter.", so an entry
                // containing both goes to facebookLink. A null entry throws because of the !!.
                if (mBusiness!!.features.social_networks!![social_network_index]!!.contains("facebook.")) {
                    // Facebook
                    this.facebookLink=mBusiness!!.features.social_networks!![social_network_index]
                    social_link_view.findViewById<View>(R.id.social_link_facebook).visibility =
                        View.VISIBLE
                    social_link_view.findViewById<View>(R.id.social_link_facebook)
                        .setOnClickListener(this)
                } else if (mBusiness!!.features.social_networks!![social_network_index]!!.contains("twitter.")) {
                    // Twitter
                    this.twitterLink=mBusiness!!.features.social_networks!![social_network_index]
                    social_link_view.findViewById<View>(R.id.social_link_twitter).visibility =
                        View.VISIBLE
                    social_link_view.findViewById<View>(R.id.social_link_twitter)
                        .setOnClickListener(this)
                } else {
                    // Example: entries [a, facebook.x, b, c, d] give a to social_link_1, b to 2
                    // and c to 3, and d is dropped because link_order has already reached 3.
                    if (link_order < 3) {
                        link_order++
                        setUpClickableTextView(social_network_index, link_order, social_link_view)
                    }
                }
                count++
            }
            // Because count equals the number of entries scanned, it is positive whenever a
            // non-empty list gets this far.
            if (count > 0) {
                findViewById<View>(R.id.more_info_social_title).visibility = View.VISIBLE
                binding.moreInfoSocialLinkContainer.addView(social_link_view)
                binding.moreInfoSocialLinkContainer.visibility = View.VISIBLE
            }
        }

        if (mBusiness!!.description != null) {
            // Email
            if (mBusiness!!.description.email != null) {
                binding.moreInfoEmailTitle.visibility = View.VISIBLE
                // The link shows the business name, not the address; onClick reads
                // description.email only when the link is tapped.
                val text:String=String.format("<font color='blue'>Email %s</font>",mBusiness!!.name)
                binding.moreInfoEmailLink.text=android.text.Html.fromHtml(text)
                binding.moreInfoEmailLink.visibility = View.VISIBLE
                binding.moreInfoEmailLink.setOnClickListener(this)
            }


            // Payment method
            if (mBusiness!!.description.payment != null) {
                // run only scopes the temporary view; the row goes into the general info
                // container.
                run {
                    val view = createFeatureDetail(
                        binding.moreInfoContainer, "Payment method",
                        mBusiness!!.description.payment!!)
                    binding.moreInfoContainer.addView(view)
                }
            }

            // Other links
            if (mBusiness!!.description.additionalUrls != null) {
                binding.moreInfoOtherLinks.visibility=View.VISIBLE
                binding.moreInfoOtherLinksFlexBox.visibility=View.VISIBLE
                // Each additional URL gets its own text view in the flexbox. LinkMovementMethod
                // lets the link span set by makeHyperLink receive the tap.
                for (i in mBusiness!!.description.additionalUrls!!.indices) {
                    val description = ViewUtil.getTextView(this,R.color.text_color_highlighted_blue)
                    description.isClickable=true
                    description.movementMethod = LinkMovementMethod.getInstance()
                    ViewUtil.makeHyperLink(description, mBusiness!!.description.additionalUrls!![i].toString())
                    binding.moreInfoOtherLinksFlexBox.addView(description)
                }

            }

            // Display categories
            if (mBusiness!!.displayCategories != null) {
                binding.moreInfoDisplayCategories.visibility=View.VISIBLE
                binding.moreInfoDisplayCategoriesFlexbox.visibility = View.VISIBLE
                for (i in mBusiness!!.displayCategories!!.indices) {
                    val description = ViewUtil.getTextView(this,R.color.text_color_highlighted_blue)
                    description.text = mBusiness!!.displayCategories!![i].toString()
                    // A tap starts a search using the category's displayed text as the term, with
                    // filters cleared and back navigation enabled.
                    description.setOnClickListener {
                        val srpIntent = SRPIntent(this@BPPMoreInfoActivity)
                        srpIntent.clearFilters(true)
                        srpIntent.setBackEnabled(true)
                        srpIntent.setBottomSheetExpanded()
                        srpIntent.setSearchTerm(description.text.toString())
                        startActivity(srpIntent)
                    }

                    binding.moreInfoDisplayCategoriesFlexbox.addView(description)
                }
            }


            //Extra Phones
            if (mBusiness!!.extraPhone != null || mBusiness!!.extraTollFreePhone != null || mBusiness!!.extraFax != null) {
                // The section shows if any of the three numbers exists. Rows are then added in the
                // order phone, fax, toll-free, whatever order the condition lists them in.
                binding.moreInfoExtraPhones.visibility = View.VISIBLE
                binding.moreInfoExtraPhonesFlexbox.visibility = View.VISIBLE
                if (mBusiness!!.extraPhone != null) {
                    val description = ViewUtil.getTextView(this,R.color.text_color_highlighted_blue)
                    description.text = getString(R.string.phone_) + mBusiness!!.extraPhone
                    description.setOnClickListener {
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call. The same applies to the fax and toll-free rows.
                        val phoneIntent = Intent(Intent.ACTION_DIAL)
                        phoneIntent.data = Uri.parse("tel:" + mBusiness!!.extraPhone)
                        startActivity(phoneIntent)
                    }
                    binding.moreInfoExtraPhonesFlexbox.addView(description)
                }

                if (mBusiness!!.extraFax != null) {
                    val description = ViewUtil.getTextView(this,R.color.text_color_highlighted_blue)
                    description.text = getString(R.string.fax_) + mBusiness!!.extraFax
                    description.setOnClickListener {
                        val phoneIntent = Intent(Intent.ACTION_DIAL)
                        phoneIntent.data = Uri.parse("tel:" + mBusiness!!.extraFax)
                        startActivity(phoneIntent)
                    }
                    binding.moreInfoExtraPhonesFlexbox.addView(description)
                }

                if (mBusiness!!.extraTollFreePhone != null) {
                    val description = ViewUtil.getTextView(this,R.color.text_color_highlighted_blue)
                    description.text =
                        getString(R.string.toll_free_) + mBusiness!!.extraTollFreePhone
                    description.setOnClickListener {
                        val phoneIntent = Intent(Intent.ACTION_DIAL)
                        phoneIntent.data = Uri.parse("tel:" + mBusiness!!.extraTollFreePhone)
                        startActivity(phoneIntent)
                    }
                    binding.moreInfoExtraPhonesFlexbox.addView(description)
                }

            }

            //Additional Emails
            if (mBusiness!!.additionalEmails != null) {
                // Each address gets its own text view, made clickable through makeEmailHyperLink
                // and LinkMovementMethod.
                binding.moreInfoAdditionalEmails.visibility = View.VISIBLE
                binding.moreInfoAdditionalEmailsFlexbox.visibility = View.VISIBLE
                for (i in mBusiness!!.additionalEmails.indices) {
                    val description = ViewUtil.getTextView(this,R.color.text_color_highlighted_blue)
                    description.isClickable=true
                    description.movementMethod = LinkMovementMethod.getInstance()
                    ViewUtil.makeEmailHyperLink(description, mBusiness!!.additionalEmails[i].toString())
                    binding.moreInfoAdditionalEmailsFlexbox.addView(description)
                }

            }

            // Brands
            if (mBusiness!!.brands != null) {
                binding.moreInfoBrandsTitle.visibility=View.VISIBLE
                binding.moreInfoBrands.visibility=View.VISIBLE

                // Joins the entries with newlines by reading the text back on each pass;
                // ["A","B","C"] gives "A\nB\nC". For an empty list the view is still made visible
                // but keeps its layout text.
                for (i in mBusiness!!.brands.indices) {
                    if (i == 0) {
                        binding.moreInfoBrands.text = mBusiness!!.brands[i]
                    } else {
                        binding.moreInfoBrands.text =
                            binding.moreInfoBrands.text.toString() + "\n" + mBusiness!!.brands[i]
                    }
                }
            }

            //Accreditation
            if (mBusiness!!.accreditation != null) {
                binding.moreInfoAccreditationTitle.visibility = View.VISIBLE
                binding.moreInfoAccreditation.visibility=View.VISIBLE
                // Joins entries with newlines the same way as brands.
                for (i in mBusiness!!.accreditation.indices) {
                    if (i == 0) {
                        binding.moreInfoAccreditation.text = mBusiness!!.accreditation[i]
                    } else {
                        binding.moreInfoAccreditation.text =
                            binding.moreInfoAccreditation.text.toString() + "\n" + mBusiness!!.accreditation[i]
                    }
                }
            }

            // Location description
            if (mBusiness!!.description.locationDescription != null) {
                run {
                    val view = createFeatureDetail(
                        binding.moreInfoContainer, "Location Description", mBusiness!!
                            .description.locationDescription!!
                    )
                    binding.moreInfoContainer.addView(view)
                }
            }

            //General Info
            if (mBusiness!!.description.generalInfo != null) {
                // handleHtml's output is parsed as HTML, and toString drops the spans, so the row
                // shows plain text without formatting.
                val view = createFeatureDetail(binding.moreInfoContainer, "General Info",
                    Html.fromHtml(UIUtil.handleHtml(mBusiness!!.description.generalInfo!!)).toString())
                binding.moreInfoContainer.addView(view)
            }

            //Language Spoken
            if (mBusiness!!.description.languagesSpoken != null) {
                val view = createFeatureDetail(binding.moreInfoContainer, "Languages Spoken",
                    Html.fromHtml(UIUtil.handleHtml(mBusiness!!.description.languagesSpoken!!)).toString())
                binding.moreInfoContainer.addView(view)
            }

            //Service
            if (mBusiness!!.description != null && mBusiness!!.description.services != null) {
                val view = createFeatureDetail(binding.moreInfoContainer, "Services",
                    Html.fromHtml(UIUtil.handleHtml(mBusiness!!.description.services!!)).toString())
                binding.moreInfoContainer.addView(view)
            }

            //Amenities
            if (mBusiness!!.description.amenities != null) {
                // Example: ["Wifi","Parking"] builds "Wifi, Parking, " and then trimming the last
                // two characters gives "Wifi, Parking". An empty list, or a single empty string
                // (just ", ", length 2), adds no row.
                val amenities = StringBuilder()
                for (i in mBusiness!!.description.amenities!!.indices) {
                    amenities.append(mBusiness!!.description.amenities!![i]).append(", ")
                }
                if (amenities.length > 2) {
                    amenities.delete(amenities.length - 2, amenities.length)
                    val view = createFeatureDetail(binding.moreInfoContainer, "Amenities", amenities.toString())
                    binding.moreInfoContainer.addView(view)
                }
            }
        }

        if (mBusiness!!.features != null) {

            // Tracks whether any feature row was added, so the features container is shown only
            // when it has content.
            var bAdded = false
            if (mBusiness!!.features.business_history != null && mBusiness!!.features.business_history!!.isNotEmpty()
                && mBusiness!!.listingType.equals("advertiser", ignoreCase = true)) {
                // Only the first business_history entry is shown, and only for advertiser
                // listings; a null first entry throws because of the !!.
                val view = createFeatureDetail(
                    binding.businessDetailsFeaturesContainer, "Business History",
                    mBusiness!!.features.business_history!![0]!!
                )
                binding.businessDetailsFeaturesContainer.addView(view)
                bAdded = true
            }

            if (mBusiness!!.features.services != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Services/Products", UIUtil.commaSeparate(mBusiness!!.features.services!!))
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            if (mBusiness!!.features.alcohol != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Alcohol", UIUtil.commaSeparate(mBusiness!!.features.alcohol!!))
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }


            if (mBusiness!!.features.ambiance != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Ambiance", UIUtil.commaSeparate(mBusiness!!.features.ambiance!!))
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            if (mBusiness!!.features.cuisine != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Cuisine", UIUtil.commaSeparate(mBusiness!!.features.cuisine!!))
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }


            if (mBusiness!!.features.attire_type != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Dress Code", UIUtil.commaSeparate(mBusiness!!.features.attire_type!!))
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            if (mBusiness!!.features.features != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Features", UIUtil.commaSeparate(mBusiness!!.features.features!!))
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            if (mBusiness!!.features.food_service != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Food Service", UIUtil.commaSeparate(mBusiness!!.features.food_service!!)
                    )
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            if (mBusiness!!.features.parking != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Parking", UIUtil.commaSeparate(mBusiness!!.features.parking!!)
                    )
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }


            if (mBusiness!!.features.seating != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Seating", UIUtil.commaSeparate(mBusiness!!.features.seating!!)
                    )
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            if (mBusiness!!.features.wheelchair_accessible != null) {
                run {
                    val view = createFeatureDetail(
                        binding.businessDetailsFeaturesContainer, "Wheelchair Accessible",
                        UIUtil.commaSeparate(mBusiness!!.features.wheelchair_accessible!!)
                    )
                    binding.businessDetailsFeaturesContainer.addView(view)
                    bAdded = true
                }
            }

            // With no rows added, the container keeps its layout visibility.
            if (bAdded) {
                binding.businessDetailsFeaturesContainer.visibility = View.VISIBLE
            }
        }
    }


    override fun onClick(v: View) {
        // Branches that open a browser only set finalUrl; the dialog, email and edit branches
        // leave it null, so the shared launch at the end skips them.
        var finalUrl: String? = null
        when (v.id) {
            // The edit URL and the finish URL both take their host from debug settings, and the
            // edit URL also carries the business's ypId. The page opens first, and then the click
            // is logged and the user action recorded.
            R.id.more_info_edit_container -> if (mBusiness != null) {
                val intent = WebViewIntent(this)
                intent.setTitle(getString(R.string.suggest_an_edit))
                var urlTemplate = getString(R.string.update_business_url)
                urlTemplate =
                    String.format(
                        urlTemplate,
                        Data.debugSettings().updateBusinessHost().get(),
                        mBusiness!!.impression.ypId
                    )
                intent.setUrlInternal(true)
                intent.setUrl(urlTemplate)
                var finishUrl = getString(R.string.update_business_complete_url)
                finishUrl =
                    String.format(finishUrl, Data.debugSettings().updateBusinessHost().get())
                intent.setFinishUrl(finishUrl)
                startActivity(intent)
                loggingUpdateBusinessInfoClick()
                Data.ypUserAction()
                    .addUserAction(
                        YPUserAction.ACTION_ID.YPUserActionCompletedITL,
                        true,
                        false
                    )
            }
            // Only ActivityNotFoundException is caught, for when no app can handle the email
            // intent; the user then gets a not-available dialog.
            R.id.more_info_email_link -> try {
                val email = mBusiness!!.description.email
                startActivity(AppUtil.getEmailIntent(email, null, null))
            } catch (e: ActivityNotFoundException) {
                showMessageDialog(
                    getString(R.string.feature_not_available_title),
                    getString(R.string.feature_not_available_message)
                )
            }
            R.id.social_link_facebook -> {
                // The string codes passed here and below are sent only as the link type in the
                // click logs.
                logSocialLinkClick("613")
                finalUrl = facebookLink
            }
            R.id.social_link_twitter -> {
                logSocialLinkClick("612")
                finalUrl = twitterLink
            }
            R.id.more_info_bbb_question_img -> {
                // When the business is not accredited, the dialog has an empty title and only the
                // footer as its body.
                var bbbTitle = ""
                val bbbFooter = getString(R.string.bbb_accredited_businesses_msg_footer)
                var bbbBody = bbbFooter
                if (mBusiness!!.features.bbb_accreditation != null && UIUtil.getFirstValue(
                        mBusiness!!.features.bbb_accreditation!!) == "1"
                ) {
                    bbbTitle = getString(R.string.bbb_accredited_businesses_msg_title)
                    // trimIndent removes the shared indentation and the blank first and last
                    // lines, so the body becomes the accredited message, a newline, then the
                    // footer.
                    bbbBody = """
                        ${getString(R.string.bbb_accredited_businesses_msg_body)}
                        $bbbFooter
                        """.trimIndent()
                }
                showMessageDialog(
                    bbbTitle,
                    bbbBody,
                    "GOT IT!"
                )
            }
            R.id.more_info_print_ad -> {
                val domain = Data.debugSettings().cdnUrl().get()
                // The host and printAd are joined directly with no separator, so any slash between
                // them has to come from one of the two values.
                finalUrl = domain + mBusiness!!.printAd
            }
            R.id.social_link_1, R.id.social_link_2, R.id.social_link_3 -> {
                logSocialLinkClick("2464")
                // The URL is read back from the text that setUpClickableTextView put on the view.
                finalUrl = (v as TextView).text.toString()
            }
        }
        if (finalUrl != null) {
            launchExtenalWebsite(finalUrl)
        }
    }

    /**
     * social_network_id is an index into social_networks, and link_order must be 1 to 3 so the
     * built name matches a view id. getIdentifier resolves that id by name at runtime.
     */
    private fun setUpClickableTextView(social_network_id: Int, link_order: Int, parent: View?) {
        val textView_id = "social_link_$link_order"
        val textView = parent!!.findViewById<TextView>(
            resources
                .getIdentifier(textView_id, "id", packageName)
        )
        // If no view matches the built name, the link is silently left out.
        if (textView != null) {
            textView.visibility = View.VISIBLE
            val url = mBusiness!!.features.social_networks!![social_network_id]
            textView.text = url
            textView.setOnClickListener(this)
        }
    }

    /**
     * The web view is titled with the business name, whatever the URL points to.
     */
    private fun launchExtenalWebsite(url: String?) {
        val intent = WebViewIntent(this)
        intent.setTitle(mBusiness!!.name)
        intent.setUrl(url)
        startActivity(intent)
    }

    private fun setUpToolbar() {
        mToolbar = actionBarToolbar
        // The toolbar layout is inflated without a parent and is attached to the toolbar only at
        // the end of this method.
        val customView: View = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(customView)
        val navBtn: View = customView.findViewById(R.id.nav_cancel)
        resizeNavigationButton(navBtn)

        // The title is made single-line with end ellipsis, so long business names are cut off with
        // an ellipsis.
        var title_item: TextView = customView.findViewById(R.id.toolbar_center_title_item)
        title_item.ellipsize = TextUtils.TruncateAt.END
        title_item = customView.findViewById(R.id.toolbar_center_title_item)
        title_item.setSingleLine()
        // The generic title is set first and then replaced with the business name when a business
        // is present.
        reformToolbarTitle(getString(R.string.business_details), customView, false)

        // Screen used for toolbar logging
        mToolbar!!.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.MIP_BUSINESS_DETAIL_MORE)

        if (mBusiness != null) {
            reformToolbarTitle(mBusiness!!.name, customView, false)
        }
        mToolbar!!.addView(customView)
    }

    /**
     * Runs from onResume, after onCreate's setupContent has filled the social link fields that
     * prop60 reports.
     */
    private fun logPageView(){

        val params = Bundle()
        params.putString("pageName",
           "MIP_business_detail_more")
        if (mBusiness?.impression?.headingCode != null)
            params.putString("prop62",
                mBusiness!!.impression.headingCode)
        if (mBusiness?.listingType != null){
            // Any non-null listingType other than "free" (ignoring case) is reported as
            // "advertiser".
            if (mBusiness!!.listingType.equals("free",true))
                params.putString("prop61","free")
            else
                params.putString("prop61","advertiser")
        }

        // Both links give "facebook_page_link,twitter_page_link"; only the first gives
        // "facebook_page_link," with a trailing comma; neither gives an empty string.
        val link = StringBuilder()
        if (facebookLink != null)
            link.append("facebook_page_link,")
        if (twitterLink != null)
            link.append("twitter_page_link")
        params.putString("prop60",link.toString())
        Log.admsPageView(this, params)
        // Each page view gets a new random request id before the request is sent.
        m_ypcstRequestId = UUID.randomUUID().toString()
        m_ypcst.setRequestId(m_ypcstRequestId)
        m_ypcst.request("737")
    }

    /**
     * Sends the same link type to both the analytics click and the YPCST click. The heading code
     * is added only when the business and its impression are both present, and the click events
     * come from LogUtil.
     */
    private fun logSocialLinkClick(linkType:String) {
        val params = Bundle()
        params.putString("prop6", linkType)
        params.putString("eVar6", linkType)
        params.putString("prop8","MIP_business_detail_more" )
        params.putString("eVar8", "MIP_business_detail_more")
        if (this.mBusiness != null) {
            if (this.mBusiness!!.impression != null) {
                if (this.mBusiness!!.impression.headingCode != null) {
                    params.putString("prop65", this.mBusiness!!.impression.headingCode)
                }
            }
        }
        if (this.mBusiness != null) {
            params.putString("events", LogUtil.getClickEvents(this.mBusiness))
        }
        Log.admsClick(this, params)

        //YPCST Click
        val ypcstBundle: Bundle = Bundle()
        ypcstBundle.putString("linkType", linkType)
        if (this.mBusiness != null) {
            ypcstBundle.putParcelable("business", this.mBusiness)
        }
        Log.ypcstClick(this, ypcstBundle)

    }

    /**
     * Has the same shape as logSocialLinkClick but uses the fixed code "181" and sends no events
     * entry.
     */
    private fun loggingUpdateBusinessInfoClick() {

        val params = Bundle()
        params.putString("prop6", "181")
        params.putString("eVar6", "181")
        params.putString("prop8","MIP_business_detail_more" )
        params.putString("eVar8", "MIP_business_detail_more")
        if (this.mBusiness != null) {
            if (this.mBusiness!!.impression != null) {
                if (this.mBusiness!!.impression.headingCode != null) {
                    params.putString("prop65", this.mBusiness!!.impression.headingCode)
                }
            }
        }
        Log.admsClick(this, params)

        //YPCST Click
        val ypcstBundle: Bundle = Bundle()
        ypcstBundle.putString("linkType", "181")
        if (this.mBusiness != null) {
            ypcstBundle.putParcelable("business", this.mBusiness)
        }
        Log.ypcstClick(this, ypcstBundle)
    }
}
