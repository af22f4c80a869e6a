/*
 * Shows the menu of the business passed in the intent extra "business" as one scrolling list, with
 * optional booking, online-ordering and appointment buttons above it, and logs page views and
 * button clicks. onCreate finishes at once with RESULT_CANCELED when there is no menu; otherwise
 * it picks the analytics page name, binds MenuListAdapter and wires the action buttons. The
 * adapter flattens the menu into runs of a header row plus item rows, one run for the top-level
 * items and one for each non-empty section, followed by a final attribution row. getCount,
 * getItemViewType and getView each walk that same layout, so a change to one must be matched in
 * the others. onClick sends taps on the action buttons and on the attribution logo or text to a
 * WebViewIntent screen.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.database.DataSetObserver
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.MenuItem
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.ActivityMenuBinding
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class BPPMenuActivity : YPContainerActivity(), View.OnClickListener {

    /**
     * Read once in onCreate and dereferenced with !! by every later method, including the adapter,
     * so nothing may run before it is set.
     */
    private var mBusiness: Business? = null
    /**
     * Analytics page name sent with page views and clicks; onCreate may replace this default.
     */
    private var m_pageName = "MIP_menu"
    private var m_listAdapter: MenuListAdapter? = null
    /**
     * Holds one observer: registering replaces the previous one, and unregistering clears the slot
     * whichever observer is passed.
     */
    private var m_listObserver: DataSetObserver? = null
    private lateinit var binding: ActivityMenuBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBusiness = intent.getParcelableExtra("business")
        // This runs before any layout is inflated, so a business without a menu returns
        // RESULT_CANCELED to the caller and never builds a view.
        if (mBusiness!!.hasMenu.not() || mBusiness!!.menu == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // Services are checked first, so a business that has both services and products gets
        // "MIP_service_menu".
        if (UIUtil.hasServices(mBusiness!!))
            m_pageName = "MIP_service_menu"
        else if (UIUtil.hasProducts(mBusiness!!))
            m_pageName = "MIP_product_menu"

        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        m_listAdapter = MenuListAdapter()
        binding.menuList.adapter = m_listAdapter

        if (mBusiness!!.features != null) {
            // When features is non-null, actions is dereferenced with !!, so features must carry
            // actions.
            if (mBusiness!!.features!!.actions!!.reservations || mBusiness!!.features!!.actions!!.orderOnline || mBusiness!!.features!!.actions!!.hasScheduling) {
                binding.menuActions.visibility = View.VISIBLE
                if (mBusiness!!.features!!.actions!!.reservations) {
                    binding.menuBooktable.visibility = View.VISIBLE
                    binding.menuBooktable.setOnClickListener(this)
                }
                if (mBusiness!!.features!!.actions!!.orderOnline) {
                    binding.menuOrderonline.visibility = View.VISIBLE
                    binding.menuOrderonline.setOnClickListener(this)
                }
                if (mBusiness!!.features!!.actions!!.hasScheduling) {
                    binding.menuAppointmentLayout.visibility = View.VISIBLE
                    binding.menuAppointmentLayout.setOnClickListener(this)
                }
            }
            // a single visible action button gets a larger weight
            var visibleCount = 0
            var visibleView: View? = null
            // Counts every child of menuActions that is currently VISIBLE, not only the three
            // buttons set above.
            for (ii in 0 until binding.menuActions.childCount) {
                val child = binding.menuActions.getChildAt(ii)
                if (child.visibility == View.VISIBLE) {
                    visibleCount++
                    visibleView = child
                }
            }
            if (visibleCount == 1) {
                // The weight is changed on the existing params object. Example: only Order Online
                // is visible, so visibleCount is 1 and its weight becomes 1.2f.
                val param = visibleView?.layoutParams as LinearLayout.LayoutParams?
                param?.weight = 1.2f
            }
        }

        // Both calls go to the observer stored when the adapter was set at menuList.adapter, and
        // do nothing if none is stored.
        notifyListChanged()
        notifyListInvalidated()
        // The custom toolbar view is added only on first creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null)
            setUpToolbar()
    }

    override fun onResume() {
        super.onResume()
        val toolbar = actionBarToolbar
        if(toolbar != null)
            // The title is cleared on every resume because the custom view added in setUpToolbar
            // shows the title.
            toolbar.title = null
        logPageView()
    }

    /**
     * Builds prop60 as a comma list of the active actions. With both reservations and online
     * ordering it sends "reservation,grubhub"; with neither, prop60 is left out of the bundle.
     */
    private fun logPageView() {
        val sb = StringBuilder()
        if (mBusiness!!.features != null && mBusiness!!.features!!.actions!!.reservations)
            sb.append("reservation")
        if (mBusiness!!.features != null && mBusiness!!.features!!.actions!!.orderOnline) {
            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append("grubhub")
        }

        val value = Bundle()
        value.putString("pageName", m_pageName)
        if (sb.isNotEmpty()) {
            value.putString("prop60", sb.toString())

        }
        Log.admsPageView(this, value)
    }

    private inner class MenuListAdapter : ListAdapter {
        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        /**
         * Starts at 1 for the attribution row and adds items plus one header for each non-empty
         * block. Example: 3 top-level items and sections of 2, 0 and 4 items give 1 + 4 + 3 + 5 =
         * 13, because the empty section adds nothing.
         */
        override fun getCount(): Int {
            var count = 1 //Attribution
            if (mBusiness!!.menu.items != null && mBusiness!!.menu.items.isNotEmpty())
                count += mBusiness!!.menu.items.size + 1
            if (mBusiness!!.menu.sections != null && mBusiness!!.menu.sections.isNotEmpty()) {
                for (ii in mBusiness!!.menu.sections.indices) {
                    val section = mBusiness!!.menu.sections[ii]
                    if (section.items.isEmpty()) continue
                    count += section.items.size + 1
                }
            }
            return count
        }

        override fun getItem(pos: Int): Any? {
            return null
        }

        override fun getItemId(pos: Int): Long {
            return 0
        }

        /**
         * Matches the three values getItemViewType returns: 0 for a header, 1 for an item and 2
         * for attribution.
         */
        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isEmpty(): Boolean {
            // count starts at 1, so this returns false for every menu.
            return count == 0
        }

        override fun registerDataSetObserver(observer: DataSetObserver) {
            m_listObserver = observer
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            m_listObserver = null
        }

        /**
         * p is shifted past each block until it falls inside one, where 0 is that block's header.
         * With the menu from getCount: positions 0 to 3 are the top-level header and items, 4 to 6
         * the first section, 7 to 11 the third section (the empty one is skipped), and 12 is
         * attribution.
         */
        override fun getItemViewType(pos: Int): Int {   //  0 - Header item; 1 - Regular item; 2 - Attribution item
            var p = pos
            if (mBusiness!!.menu.items != null && mBusiness!!.menu.items.isNotEmpty()) {
                if (p < mBusiness!!.menu.items.size + 1) {
                    if (p == 0) return 0
                    return 1
                }
                p -= mBusiness!!.menu.items.size + 1
            }
            if (mBusiness!!.menu.sections != null && mBusiness!!.menu.sections.isNotEmpty()) {
                for (ii in mBusiness!!.menu.sections.indices) {
                    val section = mBusiness!!.menu.sections[ii]
                    if (section.items.isEmpty()) continue
                    if (p < section.items.size + 1) {
                        if (p == 0) return 0
                        return 1
                    }
                    p -= section.items!!.size + 1
                }
            }
            return 2
        }


        /**
         * Uses the same walk as getItemViewType. Inside a block, p - 1 indexes the items because p
         * == 0 is the header, and the top-level header falls back to "Menu" when the menu has no
         * title.
         */
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View? {
            var p = pos
            var view: View? = null

            if (mBusiness!!.menu.items != null && mBusiness!!.menu.items.isNotEmpty()) {
                if (p < mBusiness!!.menu.items.size + 1) {
                    if (p == 0) {
                        val title = if (mBusiness!!.menu.title != null) mBusiness!!.menu.title else "Menu"
                        view = populateMenuHeaderItem(convertView, title)
                    } else {
                        val item = mBusiness!!.menu.items[p - 1]
                        view = populateMenuListItem(convertView, item)
                    }
                    return view
                }
                p -= mBusiness!!.menu.items.size + 1
            }
            if (mBusiness!!.menu.sections != null && mBusiness!!.menu.sections.isNotEmpty()) {
                for (ii in mBusiness!!.menu.sections.indices) {
                    val section = mBusiness!!.menu.sections[ii]
                    if (section.items.isEmpty()) continue
                    if (p < section.items.size + 1) {
                        if (p == 0) {
                            view = populateMenuHeaderItem(convertView, section.title)
                        } else {
                            val item = section.items[p - 1]
                            view = populateMenuListItem(convertView, item)
                        }
                        return view
                    }
                    p -= section.items.size + 1
                }
            }
            view = populateAttribution(convertView)
            return view
        }

        override fun isEnabled(pos: Int): Boolean {
            // The attribution row is not selectable as a list item; its logo and text take their
            // own clicks.
            return getItemViewType(pos) != 2
        }

        private fun populateMenuHeaderItem(convertView: View?, title: String?): View? {
            var view: View? = convertView
            // convertView is reused only if it is a LinearLayout that contains the header id;
            // otherwise a fresh header layout is inflated without a parent.
            if (view == null || view !is LinearLayout || view.findViewById<View?>(R.id.menu_header) == null)
                view = LayoutInflater.from(this@BPPMenuActivity).inflate(R.layout.listitem_menu_header, null)
            val header = view!!.findViewById<View>(R.id.menu_header) as TextView
            header.text = title
            return view
        }

        private fun populateMenuListItem(convertView: View?, item: MenuItem): View? {
            var view: View? = convertView
            if (view == null || view !is LinearLayout || view.findViewById<View?>(R.id.menu_item_name) == null)
                view = LayoutInflater.from(this@BPPMenuActivity).inflate(R.layout.listitem_menu, null)
            // The spacer is reset to GONE first because a recycled row may still show it. It
            // becomes visible again only when both a name and a description are present.
            var haveLeftColumn = false
            view!!.findViewById<View?>(R.id.menu_item_spacer)?.visibility = View.GONE
            val nameTV = view.findViewById<TextView>(R.id.menu_item_name)
            if (item.title != null && item.title.isNotEmpty()) {
                nameTV?.text = item.title
                nameTV?.visibility = View.VISIBLE
                haveLeftColumn = true
            } else {
                nameTV?.visibility = View.GONE
            }
            val priceTV = view.findViewById<TextView>(R.id.menu_item_price)
            // The price is hidden first, then set from the first price whose amount is non-empty;
            // any later prices are ignored.
            priceTV?.visibility = View.GONE
            if (item.prices != null && item.prices.isNotEmpty()) {
                for (ii in item.prices.indices) {
                    val price = item.prices[ii]
                    if (price.amount?.isNotEmpty() == true) {
                        priceTV?.text = price.amount
                        priceTV?.visibility = View.VISIBLE
                        break
                    }
                }
            }
            val descTV = view.findViewById<TextView>(R.id.menu_item_desc)
            if (item.desc != null && item.desc.isNotEmpty()) {
                if (haveLeftColumn)
                    view.findViewById<View?>(R.id.menu_item_spacer)?.visibility = View.VISIBLE
                descTV?.text = item.desc
                descTV?.visibility = View.VISIBLE
            } else {
                descTV?.visibility = View.GONE
            }
            return view
        }

        /**
         * The logo is preferred over the text. A click listener is attached only when landingUrl
         * is non-empty, and the whole row is hidden when the business has no menuAttribution.
         */
        private fun populateAttribution(convertView: View?): View? {
            var view: View? = convertView
            if (view == null || view !is LinearLayout || view.findViewById<View?>(R.id.menu_attribution_logo) == null)
                view = LayoutInflater.from(this@BPPMenuActivity).inflate(R.layout.listitem_menu_attribution, null)
            if (mBusiness!!.menuAttribution != null) {
                val iv = view!!.findViewById<ImageView>(R.id.menu_attribution_logo)
                val tv = view.findViewById<TextView>(R.id.menu_attribution_text)
                if (mBusiness!!.menuAttribution.logo != null && mBusiness!!.menuAttribution.logo.isNotEmpty()) {
                    // The label uses menuCategory, or the menu string resource when menuCategory
                    // is null, followed by " Provided By".
                    view.findViewById<TextView>(R.id.menu_provided_by)?.text = (mBusiness!!.menuCategory ?: getString(R.string.menu)) + " Provided By"

                    // Requests the logo as a PNG from the CDN, sized 248 by 60.
                    val url = PhotoUtil.getCDNPhotoPNGUrl(mBusiness!!.menuAttribution.logo, 248, 60, true)
                    ImageLoadingUtil.instance.setGlideImageLoadingCenterInside(this@BPPMenuActivity.applicationContext, url, iv)
                    iv?.visibility = View.VISIBLE
                    if (mBusiness!!.menuAttribution.landingUrl != null && mBusiness!!.menuAttribution.landingUrl.isNotEmpty()) {
                        iv?.setOnClickListener(this@BPPMenuActivity)
                    }
                    tv?.visibility = View.GONE
                } else if (mBusiness!!.menuAttribution.text != null && mBusiness!!.menuAttribution.text.isNotEmpty()) {
                    tv?.text = mBusiness!!.menuAttribution.text
                    tv?.visibility = View.VISIBLE
                    if (mBusiness!!.menuAttribution.landingUrl != null && mBusiness!!.menuAttribution.landingUrl.isNotEmpty()) {
                        tv?.setOnClickListener(this@BPPMenuActivity)
                    }
                    iv?.visibility = View.GONE
                } else {
                    iv?.visibility = View.GONE
                    tv?.visibility = View.GONE
                }

                val disclaimerTV = view.findViewById<TextView>(R.id.menu_attribution_disclaimer)
                if (mBusiness!!.menuAttribution.disclaimer != null && mBusiness!!.menuAttribution.disclaimer.isNotEmpty()) {
                    // The disclaimer is prefixed with a bold label and rendered through
                    // Html.fromHtml, so any markup in it is interpreted.
                    val text = "<b>Disclaimer:</b> " + mBusiness!!.menuAttribution.disclaimer
                    disclaimerTV?.text = Html.fromHtml(text)
                    disclaimerTV?.visibility = View.VISIBLE
                } else {
                    disclaimerTV?.visibility = View.GONE
                }
            } else {
                view?.visibility = View.GONE
            }

            return view
        }
    }

    private fun notifyListInvalidated() {
        m_listObserver?.onInvalidated()
    }

    private fun notifyListChanged() {
        m_listObserver?.onChanged()
    }

    override fun onClick(v: View) {
        // Dispatches by view id. The attribution logo and text share one handler, and each action
        // button opens its own URL from features.actions.
        when (v.id) {
            R.id.menu_attribution_logo, R.id.menu_attribution_text -> {
                onClickProvider()
            }

            R.id.menu_booktable -> {
                logBookTableClick()
                val i = WebViewIntent(this)
                i.setTitle("Book a Table")
                i.setUrl(mBusiness!!.features!!.actions!!.reservationURL)
                startActivity(i)
                // Records the booked-table user action right after the web view is started.
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionBookedTable, true, false)
            }

            R.id.menu_appointment_layout -> {
                val i = WebViewIntent(this)
               i.setTitle(getString(R.string.book_appointment_one_line))
               i.setUrl(mBusiness!!.features!!.actions!!.schedulingURL)
               startActivity(i)

           }

            R.id.menu_orderonline -> {
                logOrderOnlineClick()
                val i = WebViewIntent(this)
                i.setTitle("Order Online")
                i.setUrl(mBusiness!!.features!!.actions!!.orderOnlineURL)
                startActivity(i)
            }

        }
    }


    /**
     * Reached only from the logo or text, which are wired only when landingUrl is non-empty.
     */
    private fun onClickProvider() {
        val i = WebViewIntent(this)
        i.setTitle("Menu Attribution")
        i.setUrl(mBusiness!!.menuAttribution.landingUrl)
        startActivity(i)
    }

    /**
     * Sends the code "523" as prop6, eVar6 and linkType, together with the current page name, to
     * both click loggers.
     */
    private fun logOrderOnlineClick() {
        val value = Bundle()
        value.putString("prop6", "523")
        value.putString("eVar6", "523")
        value.putString("prop8", m_pageName)
        value.putString("eVar8", m_pageName)
        value.putString("events", LogUtil.getClickEvents(mBusiness))
        Log.admsClick(this, value)

        val ad = Bundle()
        ad.putString("linkType", "523")
        ad.putParcelable("business", mBusiness)
        Log.ypcstClick(this, ad)
    }

    /**
     * Same pattern as logOrderOnlineClick, but with the code "84".
     */
    private fun logBookTableClick() {
        val value = Bundle()
        value.putString("prop6", "84")
        value.putString("eVar6", "84")
        value.putString("prop8", m_pageName)
        value.putString("eVar8", m_pageName)
        value.putString("events", LogUtil.getClickEvents(mBusiness))
        Log.admsClick(this, value)

        val ad = Bundle()
        ad.putString("linkType", "84")
        ad.putParcelable("business", mBusiness)
        Log.ypcstClick(this, ad)
    }

    private fun setUpToolbar() {
        val toolbar = actionBarToolbar

        // custom action bar
        val customNav = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        // back button
        enableToolbarSearchBackButton(customNav)
        val cancel_btn = customNav.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(cancel_btn)

        // The generic menu title is set first and replaced by menuCategory when one exists. The
        // tag lets toolbar logging identify this screen.
        reformToolbarTitle(getString(R.string.menu), customNav, true)
        toolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.MIP_BUSINESS_MENU)
        if (mBusiness!!.menuCategory != null)
            reformToolbarTitle(mBusiness!!.menuCategory, customNav, true)
        // Set up the custom view
        toolbar?.addView(customNav)
    }
}
