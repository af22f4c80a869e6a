/*
 * Presents a bottom-sheet action menu for one favorites collection and reports the chosen action
 * to a listener. `newInstance` stores the category in the arguments. `setupDialog` reads it back,
 * sizes the sheet to a fraction of the screen height and shows the edit/add/delete buttons only
 * for user-defined categories. `setupDialog` also registers a local broadcast receiver that closes
 * the sheet when a favorite business is added or removed; `onDestroyView` unregisters it. Button
 * taps go to `OnOptionsClickListener`, which must be set before the user taps. A separate
 * dialog-button handler writes the `saveToMyBook` user setting.
 */
package com.pelnonix.android.ypmobile.favorite

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelnonix.android.data.Setting
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory

import java.util.Locale

class FavoriteOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener, DialogInterface.OnClickListener {
    private var mView: View? = null
    private var mCurrentCategory: FavoriteCategory? = null
    private var mOnOptionsClickListener: OnOptionsClickListener? = null
    private var mBroadcastReceiver: BroadcastReceiver? = null

    fun setOnOptionsClickListener(listener: OnOptionsClickListener?) {
        mOnOptionsClickListener = listener
    }

    /**
     * The dialog is cancelled first. The negative button stores false and the positive button
     * stores true; any other button returns without touching the setting.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        (dialogInterface as Dialog).cancel()
        val saveToRecords: Setting<Boolean>
        val value: Boolean
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                saveToRecords = Data.userSettings().saveToMyBook()
                value = false
            }
            DialogInterface.BUTTON_POSITIVE -> {
                saveToRecords = Data.userSettings().saveToMyBook()
                value = true
            }
            else -> return
        }
        saveToRecords.set(value)
    }

    /**
     * The listener is dereferenced with `!!`, so `setOnOptionsClickListener` must have been called
     * before a button is tapped. Unknown ids return early and leave the sheet open.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.custom_actions_edit_collection_button -> mOnOptionsClickListener!!.onEditCollection()
            R.id.custom_actions_add_business -> mOnOptionsClickListener!!.onAddBusiness()
            R.id.custom_actions_delete_collection_button -> mOnOptionsClickListener!!.onDeleteCollection()
            else -> return
        }
        dismiss()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        if (arguments != null) {
            // If the category is absent, it stays null and the sheet is treated as not
            // user-defined.
            mCurrentCategory = arguments!!.getParcelable("myBookCategory")
        }
        val view = View.inflate(context, R.layout.favorite_action_sheet, null)
        dialog.setContentView(view)
        mView = view

        // Set the dialog height based on how many options views we'll show
        val screenFraction = if (mCurrentCategory != null && mCurrentCategory!!.type.lowercase(Locale.getDefault())
                 == "user_defined") 0.28 else 0.11

        // The peek height comes from the fraction chosen above, compared case-insensitively, so
        // "USER_DEFINED" also matches. Example: on a 2000 px screen a user-defined category gets
        // 0.28 × 2000 = 560 px and any other gets 220 px. The content's parent exists only after
        // `setContentView`, which is why this follows it.
        val params = (view.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.setPeekHeight((screenFraction * ViewUtil.screenHeight).toInt())
        }

        // set raw height so that the dialog expands to that specific height
        val favActionLayout = mView!!.findViewById<View>(R.id.favorite_action_sheet_layout)
        val layoutParams = favActionLayout.layoutParams
        // The same pixel height is applied to the layout itself, so the expanded sheet matches the
        // peek height rather than wrapping its content.
        layoutParams.height = (screenFraction * ViewUtil.screenHeight).toInt()
        mView!!.findViewById<View>(R.id.favorite_action_sheet_layout).layoutParams = layoutParams

        // Custom Collections Action Sheet (Edit, Add Business, Delete)
        val customActionsView = mView!!.findViewById<View>(R.id.collections_custom_actions)
        // The edit, add and delete buttons appear under the same `user_defined` test that picked
        // the larger height.
        customActionsView.visibility = if (mCurrentCategory != null && mCurrentCategory!!.type.lowercase(Locale.getDefault())
                == "user_defined") View.VISIBLE else View.GONE
        mView!!.findViewById<View>(R.id.custom_actions_add_business).setOnClickListener(this)
        mView!!.findViewById<View>(R.id.custom_actions_edit_collection_button).setOnClickListener(this)
        mView!!.findViewById<View>(R.id.custom_actions_delete_collection_button).setOnClickListener(this)


        // Local Broadcast Receiver to dismiss when a favorite business is added or removed
        val broadcastReceiver = MyBookBroadcastReceiver()
        mBroadcastReceiver = broadcastReceiver
        val intentFilter = IntentFilter()
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        // A new receiver is registered on each `setupDialog` call; the field keeps it so
        // `onDestroyView` can unregister that same instance.
        LocalBroadcastManager.getInstance(context!!)
                .registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDestroyView() {
        // Unregistering before `super.onDestroyView()` uses the context while the fragment is
        // still attached. Nulling the field afterwards prevents a second unregister of the same
        // receiver.
        mBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(it)
        }
        mBroadcastReceiver = null
        super.onDestroyView()
    }

    private inner class MyBookBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Either favorite change dismisses the sheet, since the collection it was opened for
            // may have changed.
            if (intent.action == YPBroadcast.FAVORITE_BUSINESS_ADDED || intent.action == YPBroadcast.FAVORITE_BUSINESS_REMOVED) {
                dismiss()
            }
        }
    }

    interface OnOptionsClickListener {
        fun onEditCollection()
        fun onAddBusiness()
        fun onDeleteCollection()
    }

    companion object {
        /**
         * A null category is allowed; the resulting sheet is the short one without the custom
         * collection buttons.
         */
        fun newInstance(currentCategory: FavoriteCategory?): FavoriteOptionsFragment {
            val optionsFragment = FavoriteOptionsFragment()
            val bundle = Bundle()
            bundle.putParcelable("myBookCategory", currentCategory)
            optionsFragment.arguments = bundle
            return optionsFragment
        }
    }
}
