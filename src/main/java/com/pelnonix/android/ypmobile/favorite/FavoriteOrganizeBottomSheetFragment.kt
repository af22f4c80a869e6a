/*
 * Shows a bottom sheet where the user picks which favorite collections a business belongs to, then
 * saves that choice or removes the business from all of them. setupDialog registers for MyBook
 * session changes, asks FavoriteOrganizeTasks for the category list and shows a placeholder row.
 * When the session reports a new "organize" value, updateCategories rebuilds the rows with the
 * business's current categories first. mCategories holds the working selection and mCategoryCodes
 * holds the sorted codes taken when the sheet opened; after each row tap, Save is enabled only
 * when the two differ. Clicks go through onClick by view id, and adding a custom category returns
 * through onActivityResult with request code 1.
 */
package com.pelnonix.android.ypmobile.favorite

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.MyBookSession
import com.pelnonix.android.ypmobile.intent.AddFavoriteCategoryIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.FavoriteOrganizeCollectionItem
import com.pelnonix.android.ypmobile.view.FavoriteOrganizeListItem
import com.pelnonix.android.ypmobile.view.FavoriteOrganizeRemoveItem

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections

/**
 * The fragment is its own click handler and session listener, and it serves FavoriteOrganizeTasks
 * as both the progress listener and the activity interface, so task results come back through
 * showProgressBar, startMyBookActivity and toastAndFinish.
 */
class FavoriteOrganizeBottomSheetFragment : BottomSheetDialogFragment(), FavoriteOrganizeTasks.OnShowProgressListener,
    View.OnClickListener, Session.Listener, FavoriteOrganizeTasks.ActivityInterface {
    /**
     * This value goes to BottomSheetBehavior.setPeekHeight, which takes pixels.
     */
    private val PEEK_HEIGHT: Int = 1500
    private var mBusiness: Business? = null
    /**
     * The working selection, which holds the categories the business will be saved under. Entries
     * are dereferenced with !!, so a null entry throws.
     */
    private var mCategories: ArrayList<FavoriteCategory?>? = null
    /**
     * Sorted codes taken at the end of setupDialog, after the business's collections are merged
     * in; onClickItem compares against them to decide whether Save is enabled.
     */
    private var mCategoryCodes: ArrayList<String?>? = null
    private var mCategoryRows: ViewGroup? = null
    private var mContentView: View? = null
    private var mFavoriteOrganizeTasks: FavoriteOrganizeTasks? = null
    private var mMybookOrganizeError: TextView? = null
    private var mPageName: String? = null
    private var mProgressBar: ProgressBar? = null
    /**
     * The "remove from MyBook" row, created in updateCategories. It is kept in the rows only while
     * mCategories is non-empty.
     */
    private var mRemoveItemView: View? = null

    /**
     * The listener is added before requestCategories, so the session change that delivers the
     * categories reaches onSessionChanged.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        Data.myBookSession().addListener(this)
        this.mFavoriteOrganizeTasks = FavoriteOrganizeTasks(requireActivity(), this, this)
        mFavoriteOrganizeTasks!!.requestCategories()
        val contentView = View.inflate(getContext(), R.layout.fragment_mybook_organize, null as ViewGroup?)
        dialog.setContentView(contentView)
        this.mContentView = contentView
        val arguments = getArguments()
        if (arguments != null) {
            this.mBusiness = arguments.getParcelable<Parcelable>("business") as Business?
            this.mCategories = arguments.getParcelableArrayList("business_categories")
            val selectPrimary = arguments.getBoolean("selectPrimary")
            this.mPageName = arguments.getString("admsPagename")
            if (selectPrimary) {
                (contentView.findViewById<View>(R.id.mybook_organize_description) as TextView?)!!.setText("Organize")
            }
        }
        // With no categories argument, the selection starts empty and is then filled from the
        // business's own collections.
        if (this.mCategories == null) {
            this.mCategories = ArrayList<FavoriteCategory?>()
            this.mCategoryCodes = ArrayList<String?>()
        }
        if (this.mBusiness!!.collections != null) {
            Collections.addAll(this.mCategories, *Arrays.copyOf(this.mBusiness!!.collections!!, this.mBusiness!!.collections!!.size)!!)
        }
        // The content view's parent is the sheet container inside a CoordinatorLayout. If its
        // behavior is not a BottomSheetBehavior, as? yields null and the peek height is left
        // unchanged.
        val behavior = (((contentView.getParent() as View).getLayoutParams() as CoordinatorLayout.LayoutParams).behavior as? BottomSheetBehavior<*>)
        if (behavior != null) {
            behavior.setPeekHeight(PEEK_HEIGHT)
        }
        this.mMybookOrganizeError = contentView.findViewById<View>(R.id.mybook_organize_error) as TextView?
        this.mProgressBar = contentView.findViewById<View>(R.id.mybook_organize_spinner) as ProgressBar?
        contentView.findViewById<View>(R.id.mybook_organize_cancel)!!.setOnClickListener(this)
        // Save starts disabled. It is enabled by a change in the selection or by a newly added
        // category.
        enabledSave(false)
        // The real rows stay hidden, and the loading placeholder stays shown, until
        // updateCategories swaps their visibility.
        this.mCategoryRows = contentView.findViewById<View>(R.id.mybook_organize_row_one) as ViewGroup?
        mContentView!!.findViewById<View>(R.id.mybook_organize_row_one)!!.visibility = View.GONE
        mContentView!!.findViewById<View>(R.id.mybook_organize_loading)!!.visibility = View.VISIBLE
        // The snapshot is taken only after the collections are merged, so the selection as first
        // shown counts as unchanged.
        this.mCategoryCodes = sortedArray(this.mCategories)
        updateCategoryLoading()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This balances the addListener in setupDialog, so a dismissed sheet no longer rebuilds
        // rows.
        Data.myBookSession().removeListener(this)
    }

    /**
     * Returns the categories' codes sorted with String.compareTo, not the categories themselves,
     * which makes the comparison independent of selection order. For example, codes "b", "a" give
     * ["a", "b"]. A null category or code throws.
     */
    private fun sortedArray(categories: ArrayList<FavoriteCategory?>?): ArrayList<String?> {
        val newArray = ArrayList<String?>()
        for (c in categories!!) {
            newArray.add(c!!.code)
        }
        Collections.sort(newArray, Comparator({ obj: String?, s: String? -> obj!!.compareTo(s!!) }))
        return newArray
    }

    /**
     * Toggles a row and keeps mCategories in step. The first selection adds the remove row back,
     * because categoriesRemove drops it when the list empties. Example: opened with [a], tapping b
     * gives [a, b], which differs from the snapshot and enables Save; tapping b again restores [a]
     * and disables Save.
     */
    private fun onClickItem(v: View) {
        val category = v.getTag() as FavoriteCategory
        val checkedTextView = v as FavoriteOrganizeListItem
        checkedTextView.setChecked(!checkedTextView.isChecked())
        if (checkedTextView.isChecked()) {
            mCategories!!.add(category)
            logMyBookCollectionSelect(true)
            if (mCategories!!.size == 1) {
                mCategoryRows!!.addView(this.mRemoveItemView)
            }
        } else {
            categoriesRemove(category)
            logMyBookCollectionSelect(false)
        }
        if (this.mCategoryCodes == sortedArray(this.mCategories)) {
            enabledSave(false)
        } else {
            enabledSave(true)
        }
    }

    private fun onClickCancel(v: View?) {
        BPPLogging.logMyBookCollectionClose(getContext(), 0, this.mBusiness)
        dismiss()
    }

    /**
     * Request code 1 is the one onActivityResult routes to onActivityResultAddCategory.
     */
    private fun onClickAddCategory(v: View?) {
        mFavoriteOrganizeTasks!!.signInBeforeLaunch(AddFavoriteCategoryIntent(getActivity()), 1)
        logMyBookCollectionAddCustom()
    }

    /**
     * The child count is read after the remove row is taken out, and only checked
     * FavoriteOrganizeListItem rows are cleared. Removing the last category asks to remove the
     * remove row again, which is no longer a child. The broadcast passes -1 as the position.
     */
    private fun onClickRemoveLink() {
        mCategoryRows!!.removeView(this.mRemoveItemView)
        var i = 0
        val count = mCategoryRows!!.getChildCount()
        while (i < count) {
            val child = mCategoryRows!!.getChildAt(i)
            if (child is FavoriteOrganizeListItem) {
                val item = child
                if (item.isChecked()) {
                    item.setChecked(false)
                    categoriesRemove(child.getTag() as FavoriteCategory)
                }
            }
            i += 1
        }
        YPBroadcast.myBookBusinessRemoved(getContext(), this.mBusiness, -1)
    }

    /**
     * Copies the selection into an array and sends it through FavoriteOrganizeTasks with -1. It
     * then logs the close and broadcasts that MyBook changed.
     */
    private fun onClickSave() {
        val categories = arrayOfNulls<FavoriteCategory>(mCategories!!.size)
        mCategories!!.toArray(categories)
        mFavoriteOrganizeTasks!!.sendCategories(categories, this.mBusiness, -1)
        BPPLogging.logMyBookCollectionClose(getContext(), 0, this.mBusiness)
        YPBroadcast.myBookChanged(getContext())
    }

    private fun createAddCategoryItem(): View {
        val addItem = FavoriteOrganizeCollectionItem(requireContext())
        // onClick dispatches on the clicked view's id, so the id of overallLayout decides which
        // branch runs.
        addItem.overallLayout.setOnClickListener(this)
        return addItem
    }

    private fun createRemoveMyBookItem(): View {
        val removeItem = FavoriteOrganizeRemoveItem(requireContext())
        removeItem.overallLayout.setOnClickListener(this)
        return removeItem
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1, from onClickAddCategory, is handled; other results are dropped and
        // super is not called.
        if (requestCode == 1) {
            onActivityResultAddCategory(resultCode, data)
        }
    }

    override fun onClick(v: View?) {
        val id = v?.getId()

        when(id) {
            R.id.mybook_organize_cancel -> onClickCancel(v)
            R.id.mybook_organize_save -> onClickSave()
            R.id.listitem_mybook_add_collection -> onClickAddCategory(v)
            // The remove path clears the selection and then saves, so the now-empty category list
            // is sent for the business.
            R.id.mybook_organize_remove -> {
                onClickRemoveLink()
                onClickSave()
            }
            R.id.mybook_organize_griditem -> onClickItem(v!!)
        }

        // logClick records only cancel and save; the other ids log nothing here. A null view would
        // throw at id!!.
        logClick(id!!)
    }

    /**
     * Rebuilds the rows from the session's category list. It sorts that list by name, moves the
     * business's current categories to the front, then adds the "add" item, one row per category
     * and, when there is a selection, the remove row.
     */
    private fun updateCategories() {
        val categories = Data.myBookSession().organize
        organizeAlphabetically(categories)
        // An empty session list shows the error text and leaves the old rows untouched, because
        // the rebuild below runs only for a non-empty list.
        mMybookOrganizeError!!.visibility = if (categories.size == 0) View.VISIBLE else View.GONE
        mContentView!!.findViewById<View>(R.id.mybook_organize_row_one)!!.visibility = View.VISIBLE
        mContentView!!.findViewById<View>(R.id.mybook_organize_loading)!!.visibility = View.GONE
        if (categories.size > 0) {
            mCategoryRows!!.removeAllViews()
            if (mCategories != null && mCategories!!.size > 0) {
                // Move the business's current categories to the front, in their selection order
                var j = 0
                // The next front slot. Each match found is moved here, so the selected categories
                // keep their order in mCategories.
                var pos = 0
                val size = mCategories!!.size
                while (j < size) {
                    val category = mCategories!!.get(j)
                    var i = 0
                    val length = categories.size
                    while (i < length) {
                        if (category!!.code == categories.get(i).code) {
                            val found = categories.get(i)
                            // Moves the match to slot pos by shifting categories[pos..i-1] one place
                            // right. For example, with [A, B, C, D] and C at pos = 0, i = 2: [A, B]
                            // is copied to slots 1-2 and C goes to 0, giving [C, A, B, D]. The
                            // check keeps arraycopy from getting a negative length, which would
                            // throw, and skips a match already moved to the front.
                            if (i - pos >= 0) {
                                System.arraycopy(categories, pos, categories, pos + 1, i - pos)
                                categories[pos] = found
                                pos += 1
                            }
                            break
                        }
                        i += 1
                    }
                    j += 1
                }
            }
            // The "add collection" item is always the first row.
            val addItem = createAddCategoryItem()
            mCategoryRows!!.addView(addItem)
            (addItem.getLayoutParams() as LinearLayout.LayoutParams).weight = 1.0f
            for (category in categories) {
                val categoryItem = FavoriteOrganizeListItem(requireContext())
                categoryItem.setOnClickListener(LogClickListener.get(this))
                // Every category row shares this id so that onClick routes it to onClickItem,
                // which reads the category back from the tag.
                categoryItem.setId(R.id.mybook_organize_griditem)
                categoryItem.setText(category.name, category.count)
                categoryItem.setTag(category)
                categoryItem.setCountVisibility(true)
                // A row is checked by code match with the selection, not by object identity, since
                // the session list holds different instances.
                categoryItem.setChecked(categoriesContain(category))
                mCategoryRows!!.addView(categoryItem)
                (categoryItem.getLayoutParams() as LinearLayout.LayoutParams).weight = 1.0f
            }
            // A new remove row is made on each rebuild, and the field is replaced so that
            // onClickItem and categoriesRemove act on the one currently shown.
            this.mRemoveItemView = createRemoveMyBookItem()
            if (mCategories!!.size > 0) {
                mCategoryRows!!.addView(this.mRemoveItemView)
            }
        }
    }

    /**
     * Fills the loading row with fixed names and zero counts. These items get no id, tag or
     * listener, so tapping them does nothing; only the add item gets a listener.
     */
    private fun updateCategoryLoading() {
        val loadingCategories = arrayOf("Car", "Community", "Food", "Health", "Home", " Other", "Pets", "Services", "Shopping", "Travel")
        val rowView = mContentView!!.findViewById<View>(R.id.mybook_organize_loading) as LinearLayout
        val addItem = createAddCategoryItem()
        rowView.addView(addItem)
        val length = loadingCategories.size
        for (i in 0..<length) {
            val categoryItem = FavoriteOrganizeListItem(requireContext())
            categoryItem.setText(loadingCategories[i], 0)
            categoryItem.setChecked(false)
            rowView.addView(categoryItem)
        }
    }

    private fun onActivityResultAddCategory(resultCode: Int, data: Intent?) {
        // The "category" extra must be present when the result is OK, or !! throws. The new
        // category goes to the front of the selection. Requesting categories again rebuilds the
        // rows with it checked, and Save is enabled without comparing to the snapshot.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val newCategory = data.getParcelableExtra<FavoriteCategory>("category")!!
            mCategories!!.add(0, newCategory)
            mFavoriteOrganizeTasks!!.requestCategories()
            enabledSave(true)
        }
    }

    /**
     * Builds ADMS and YPCST click data only for cancel and save; save also attaches the business.
     */
    private fun logClick(viewId: Int) {
        val business = this.mBusiness
        val admsPageName = this.mPageName
        var admsLogData: Bundle? = null
        var ypcstLogData: Bundle? = null
        if (viewId == R.id.mybook_organize_cancel) {
            admsLogData = Bundle()
            admsLogData.putString("prop6", "265")
            admsLogData.putString("eVar6", "265")
            admsLogData.putString("prop8", admsPageName)
            admsLogData.putString("eVar8", admsPageName)
            ypcstLogData = Bundle()
            ypcstLogData.putString("linkType", "265")
        } else if (viewId == R.id.mybook_organize_save) {
            admsLogData = Bundle()
            admsLogData.putString("prop6", "1898")
            admsLogData.putString("eVar6", "1898")
            admsLogData.putString("prop8", admsPageName)
            admsLogData.putString("eVar8", admsPageName)
            ypcstLogData = Bundle()
            ypcstLogData.putString("linkType", "1898")
            ypcstLogData.putParcelable("business", business)
        }
        if (admsLogData != null) {
            Log.admsClick(getContext(), admsLogData)
        }
        if (ypcstLogData != null) {
            Log.ypcstClick(getContext(), ypcstLogData)
        }
    }

    private fun logMyBookCollectionSelect(isAdded: Boolean) {
        var gaLabel: String?
        val business = this.mBusiness
        val admsPageName = this.mPageName
        // A selection and a deselection get different labels.
        gaLabel = if (isAdded) "477" else "515"
        val admsLogData = Bundle()
        admsLogData.putString("prop6", gaLabel)
        admsLogData.putString("eVar6", gaLabel)
        admsLogData.putString("prop8", admsPageName)
        admsLogData.putString("eVar8", admsPageName)
        admsLogData.putString("prop65", LogUtil.getCategoryCode(business))
        Log.admsClick(getContext(), admsLogData)
        val ypcstLogData = Bundle()
        ypcstLogData.putString("linkType", gaLabel)
        Log.ypcstClick(getContext(), ypcstLogData)
    }

    private fun logMyBookCollectionAddCustom() {
        val business = this.mBusiness
        val admsPageName = this.mPageName
        val gaLabel = "537"
        val admsLogData = Bundle()
        admsLogData.putString("prop6", gaLabel)
        admsLogData.putString("eVar6", gaLabel)
        admsLogData.putString("prop8", admsPageName)
        admsLogData.putString("eVar8", admsPageName)
        admsLogData.putString("prop65", LogUtil.getCategoryCode(business))
        Log.admsClick(getContext(), admsLogData)
        val ypcstLogData = Bundle()
        ypcstLogData.putString("linkType", gaLabel)
        Log.ypcstClick(getContext(), ypcstLogData)
    }

    override fun onSessionChanged(session: Session, propertyName: String) {
        // Only changes to the "organize" property of a MyBookSession trigger a rebuild.
        if (session is MyBookSession && "organize" == propertyName) {
            updateCategories()
        }
    }

    /**
     * Membership is by category code; a null entry in the selection throws.
     */
    private fun categoriesContain(category: FavoriteCategory): Boolean {
        for (c in mCategories!!) {
            if (c!!.code == category.code) {
                return true
            }
        }
        return false
    }

    /**
     * Removes only the first entry with a matching code and then returns; a code not in the list
     * leaves everything unchanged. When the list empties, the remove row is taken out.
     */
    private fun categoriesRemove(category: FavoriteCategory) {
        var i = 0
        val size = mCategories!!.size
        while (i < size) {
            if (mCategories!!.get(i)!!.code == category.code) {
                mCategories!!.removeAt(i)
                if (mCategories!!.size == 0) {
                    mCategoryRows!!.removeView(this.mRemoveItemView)
                }
                return
            } else {
                i += 1
            }
        }
    }

    private fun enabledSave(enabled: Boolean) {
        // Disabling removes the click listener, so taps on Save do nothing, and also changes the
        // text color.
        mContentView!!.findViewById<View>(R.id.mybook_organize_save)!!.setOnClickListener(if (enabled) this else null)
        (mContentView!!.findViewById<View>(R.id.mybook_organize_save) as TextView?)!!.setTextColor(if (enabled) -16777216 else -3355444)
    }

    override fun showProgressBar(show: Boolean) {
        mProgressBar!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun startMyBookActivity(intent: Intent?, resultCode: Int) {
        // The parameter is used as a request code: a non-negative value starts the activity for a
        // result, which comes back to onActivityResult, and a negative value starts it plainly.
        if (resultCode >= 0) {
            startActivityForResult(intent, resultCode)
        } else {
            startActivity(intent)
        }
    }

    /**
     * Shows the message if the fragment is still attached, sets the result on the host activity
     * when an intent is given, and then always dismisses the sheet.
     */
    override fun toastAndFinish(message: CharSequence?, intent: Intent?, resultCode: Int) {
        if (message != null) {
            val sc = getActivity()
            if (sc != null) {
                ToastUtil(sc).showCustomMessage(message.toString(), 3500)
            }
        }
        if (intent != null) {
            requireActivity().setResult(resultCode, intent)
        }
        dismiss()
    }

    /**
     * An in-place exchange sort by name with String.compareTo, so it is case-sensitive. A pair is
     * skipped when either name is null, and a null element throws. Example: [C, A, B] becomes [A,
     * C, B] when i = 0 and then [A, B, C] when i = 1.
     */
    private fun organizeAlphabetically(text: Array<FavoriteCategory?>) {
        var i = 0
        val length = text.size
        while (i < length) {
            val nextIndex = i + 1
            val newArrayLength = text.size
            var j = nextIndex
            while (j < newArrayLength) {
                val name = text.get(i)!!.name
                if (name != null) {
                    val otherName = text.get(j)!!.name
                    if (otherName != null && name.compareTo(otherName) > 0) {
                        val tmpText = text.get(i)
                        text[i] = text.get(j)
                        text[j] = tmpText
                    }
                }
                j += 1
            }
            i = nextIndex
        }
    }

    companion object {
        /**
         * Packs the arguments that setupDialog reads. isFirstTime is stored as "selectPrimary",
         * which changes the description text, and the page name is used in every log call.
         */
        fun newInstance(business: Business?, position: Int, categories: ArrayList<FavoriteCategory?>?, isFirstTime: Boolean, pageName: String?): FavoriteOrganizeBottomSheetFragment {
            val dialog = FavoriteOrganizeBottomSheetFragment()
            val args = Bundle()
            args.putParcelableArrayList("business_categories", categories)
            args.putParcelable("business", business)
            args.putInt("business_position", position)
            args.putBoolean("selectPrimary", isFirstTime)
            args.putString("admsPagename", pageName)
            dialog.setArguments(args)
            return dialog
        }
    }
}
