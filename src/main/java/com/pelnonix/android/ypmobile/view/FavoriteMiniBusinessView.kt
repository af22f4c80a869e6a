/*
 * Renders one saved business as a swipeable list row that shows the name, the address or phone,
 * and an optional note, over an options layer and a red background set up at construction. setData
 * binds a Business and its list position. Clicks then open the business detail screen, the notes
 * editor or an organize bottom sheet, and each of these reads the stored business and position.
 * setSupportFragmentManager must be called before the organize button is tapped, and the hosting
 * context must be a YPContainerActivity for the detail and notes launches.
 */
package com.pelnonix.android.ypmobile.view

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeBottomSheetFragment
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.NotesIntent
import com.pelnonix.android.ypmobile.util.UIUtil

class FavoriteMiniBusinessView
constructor(context: Context, attrs: AttributeSet?) : SwipeOptionsView(context, attrs), View.OnClickListener {
    private var mContext: Context
    // Assigned in setData before any click listener is attached, so the non-null assertions in
    // onClick hold once a listener exists.
    private var mBusiness: Business? = null
    private var mSwipeView: View? = null
    private var mSupportFragmentManager: FragmentManager? = null
    // List index passed to the notes editor and the organize sheet alongside the business.
    var itemPosition: Int = 0

    fun setSupportFragmentManager(fragMngr: FragmentManager?) {
        mSupportFragmentManager = fragMngr
    }

    init {
        mContext = context
        init(mContext)
    }



    private fun init(context: Context) {
        mContext = context
        // Inflated with no parent and passed to setSwipeView below; the later findViewById lookups
        // expect the row's ids to be reachable from this view.
        mSwipeView = inflate(context, R.layout.listitem_favorite_business, null)
        
        val optionsView = inflate(context, R.layout.listitem_favorite_business_options, null)
        // The options layer hides its notes action; in onClick the row's own note button and note
        // text already open the notes editor.
        optionsView.findViewById<View>(R.id.mybook_business_button_notes).visibility = View.GONE
        setBackgroundColor(context.resources.getColor(R.color.delete_red_Color))
        setSwipeView(mSwipeView!!)
        setOptionsView(optionsView)
    }


    fun setData(business: Business?, position : Int) {
        // A null business leaves the row showing whatever it was last bound to, including the old
        // position.
        if (business == null) {
            return
        }
        mBusiness = business
        itemPosition = position

        val businessName: TextView = findViewById(R.id.mybook_business_name)
        val phoneAddress: TextView = findViewById(R.id.mybook_phone_address)

        businessName.text = business.name
        // The address takes precedence over the phone. If both are empty, phoneAddress is
        // cleared.
        if (!TextUtils.isEmpty(business.address)) {
            phoneAddress.text = UIUtil.formatAddress(
                    business.address,
                    business.city,
                    business.state,
                    business.zip)
        } else if (!TextUtils.isEmpty(business.phone)) {
            val phone = business.phone
            // The raw phone is stripped, then set to ten digits, then formatted, with the
            // innermost call running first.
            phoneAddress.text = UIUtil.formatPhoneNumber(
                    UIUtil.setPhoneNumberToTenDigits(UIUtil.stripPhoneNumber(phone)))
        } else {
            phoneAddress.text = ""
        }
        // The lambda captures this business, so each rebinding replaces the listener with one for
        // the new item.
        mSwipeView!!.setOnClickListener({
            openBusiness(business)
        })
        findViewById<View>(R.id.favorites_note_button).setOnClickListener(this)
        val note = findViewById<TextView>(R.id.favorites_note_text)
        note.setOnClickListener(this)

        // Only the first note is shown. A note appears only when hasNote is set and notes is
        // non-empty; otherwise the text is hidden and the button unselected.
        if (business.hasNote && business.notes != null && business.notes.isNotEmpty()) {
            note.text = business.notes[0].notes
            note.visibility = View.VISIBLE
            findViewById<View>(R.id.favorites_note_button).isSelected = true
        } else {
            note.visibility = View.GONE
            findViewById<View>(R.id.favorites_note_button).isSelected = false
        }
        findViewById<View>(R.id.favorites_organize_button).setOnClickListener(this)
    }


    private fun organizeMybook(business: Business?,pos:Int) {
        // Requires setSupportFragmentManager to have supplied a non-null manager, or the assertion
        // throws before the sheet is shown.
        val fragment = FavoriteOrganizeBottomSheetFragment.newInstance(business, pos, null,true,"")
        fragment.show(mSupportFragmentManager!!, "com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeBottomSheetFragment")
    }

    fun showBottomDivider() {
        findViewById<View>(R.id.mybook_mini_bottom_divider).visibility = View.VISIBLE
    }

    private fun openBusiness(business: Business) {
        val intent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        intent.setBusiness(business)

        // The name and address views become shared elements named businessName and
        // businessAddress; the cast requires the context to be a YPContainerActivity.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation((mContext as YPContainerActivity),
                Pair(findViewById<View>(R.id.mybook_business_name), "businessName"),
                Pair(findViewById<View>(R.id.mybook_phone_address), "businessAddress"))
        (mContext as Activity).startActivity(intent, options.toBundle())
    }


    override fun onClick(view: View) {
        if (view.id == R.id.favorites_note_button || view.id == R.id.favorites_note_text) {
            val intent = NotesIntent(mContext)
            intent.setBusiness(mBusiness)
            // The editor is told whether a note exists and, when the list is non-empty, gets the
            // first note to edit, which is the same one the row displays.
            intent.setHasExisting(mBusiness!!.hasNote)
            if (mBusiness!!.notes != null && mBusiness!!.notes.size > 0) {
                intent.setEditing(mBusiness!!.notes[0])
            }
            intent.setItemPosition(itemPosition)
            (mContext as YPContainerActivity).startActivity(intent)
        } else if(view.id == R.id.favorites_organize_button) {
            organizeMybook(mBusiness,itemPosition);
        }

    }
}
