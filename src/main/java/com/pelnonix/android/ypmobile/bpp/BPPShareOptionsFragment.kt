/*
 * Shows a bottom sheet of actions for the business held by the host BPPActivity's current tab:
 * review, organize favorites, notes, add photo, save to contacts, suggest an edit and text
 * sharing. onAttach fetches the BPPViewModel by the activity's tabId, then setupDialog builds the
 * sheet from that business and routes every button to onClick, which logs the click and dismisses
 * the sheet unless it was save-to-contacts. Save-to-contacts may first show a one-time alert whose
 * buttons come back through the DialogInterface onClick. A local broadcast receiver, registered in
 * setupDialog and removed in onDestroyView, closes the sheet when the business enters or leaves
 * favorites.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.app.ShareCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelnonix.android.libhelper.facebook.IFBShareListener
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.BppActionSheetBinding
import com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeBottomSheetFragment
import com.pelnonix.android.ypmobile.intent.NotesIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.util.ToastUtil

/**
 * Implements view clicks for the sheet buttons, dialog clicks for the first-time save alert, and
 * the share success and failure callbacks.
 */
class BPPShareOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener, IFBShareListener, DialogInterface.OnClickListener {
    private var mBppViewModel: BPPViewModel? = null
    private lateinit var mActivity: Activity
    private lateinit var binding: BppActionSheetBinding

    /**
     * Read from the "mapState" argument in setupDialog; when true the note button is hidden.
     */
    private var mIsMapExpanded = false
    /**
     * Kept so the receiver can be unregistered before a new one is registered and again when the
     * view is destroyed.
     */
    private var mMyBookReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * The flag is stored under "mapState" and read back in setupDialog, not in onCreate.
         */
        fun newInstance(mapState: Boolean): BPPShareOptionsFragment {
            val fragment = BPPShareOptionsFragment()
            val args = Bundle()
            args.putBoolean("mapState", mapState)
            fragment.arguments = args
            return fragment
        }
    }

    private fun getShareMessageBody(business: Business?): String {
        val message = StringBuilder()
        message.append("""
    ${business!!.name}
    
    """.trimIndent()
        )
        // Without a ypId the body is only the name line.
        if (business.impression.ypId != null) {
            message.append("https://www.pelnonix.com/")
            // Spaces are replaced after city and state are joined, so "San Jose"-"CA" becomes
            // "San-Jose-CA".
            message.append((business.city + "-" + business.state).replace(" ", "-"))
            message.append("/mip/business-")
            message.append(business.impression.ypId)
        }
        return message.toString()
    }

    private fun onClickAddPhoto() {
        val intent = PhotoPickerIntent(context, true)
        intent.setBusiness(mBppViewModel!!.business)
        // Started from the host activity, so the result arrives there with request code 3; notes
        // use 5.
        requireActivity().startActivityForResult(intent, 3)
    }

    private fun onClickSaveToAddressBook(context: Context?) {
        val business = mBppViewModel!!.business
        try {
            // Without contact permission nothing is added and no message is shown.
            if (AndroidPermissionManager.isContactPermissionEnabled(requireActivity())) {
                BPPUtil.addToContacts(context, business)
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

        // The sheet stays open only when saveToMyBook is on and the business is not yet in
        // favorites; the business is dereferenced only once the setting is on.
        if (!Data.userSettings().saveToMyBook().get() || business!!.inMyBook) {
            dismiss()
        }
    }

    private fun onClickSocialShare() {
        val business = mBppViewModel!!.business
        // Shares plain text through a chooser, with " on YP app" added to the name as the subject.
        val shareCompat = ShareCompat.IntentBuilder.from(requireActivity()).setType("text/plain")
                .setSubject(business!!.name + " on YP app").setChooserTitle("Share with").setText(getShareMessageBody(business))
        shareCompat.startChooser()
    }

    private fun onClickSuggestAnEdit() {
        val intent = WebViewIntent(requireContext())
        intent.setTitle(getString(R.string.suggest_an_edit))
        // Both the edit URL and the finish URL are formatted with the same host from debug
        // settings; the edit URL also takes the ypId, so a null business throws here.
        val message = String.format(getString(R.string.update_business_url),
                Data.debugSettings().updateBusinessHost().get(), mBppViewModel!!.business!!.impression.ypId)
        intent.setUrlInternal(true)
        intent.setUrl(message)
        val finishUrl = String.format(getString(R.string.update_business_complete_url),
                Data.debugSettings().updateBusinessHost().get())
        intent.setFinishUrl(finishUrl)
        startActivity(intent)

        // Recorded right after the web view starts, whatever the user then does there.
        Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCompletedITL, true, false)
    }

    private fun showSaveToAddressBookMessage() {
        // Cleared before the alert shows, so the prompt appears once even if it is dismissed
        // without a choice.
        Data.appSettings().saveToMyBookFirstTime().set(false)
        // This fragment handles both the positive and negative buttons; the neutral slot is null.
        BPPUtil.showAlertDialog(context, null, "We'll always add the businesses you save to your contacts to Favorites, where you can see the most up-to-date business info.",
                    "OK", null, "Cancel",
                    this, null, this)
    }

    /**
     * Both share callbacks close the sheet; only success shows a thank-you toast, and only while
     * attached to an activity.
     */
    override fun OnFBShareSuccessful() {
        activity?.let { ToastUtil(it).showCustomMessage("Thanks for sharing this business.", 1500) }
        dismiss()
    }

    override fun OnFBShareFailed(msg: String?) {
        dismiss()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.mActivity = activity
        // The cast fails if the host is not a BPPActivity; the view model is keyed by tab id so
        // the sheet acts on that tab's business.
        val bppActivity = context as BPPActivity?
        mBppViewModel = BPPViewModel.getInstance(bppActivity!!.tabId)
    }

    /**
     * OK stores true and Cancel stores false in saveToMyBook, each logged; any other button only
     * cancels.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val dialog = dialogInterface as Dialog
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.cancel()
                Data.userSettings().saveToMyBook().set(false)
                BPPLogging.logCancelButtonClick(dialog.context, mBppViewModel!!.business)
            }
            DialogInterface.BUTTON_POSITIVE -> {
                dialog.cancel()
                Data.userSettings().saveToMyBook().set(true)
                BPPLogging.logOkButtonClick(dialog.context, mBppViewModel!!.business)
            }
            else -> dialog.cancel()
        }
        // Runs after the choice is stored, so the dismiss check in onClickSaveToAddressBook sees
        // the new setting.
        onClickSaveToAddressBook(dialog.context)
    }

    private fun startNotesActivity() {
        val business = mBppViewModel!!.business
        val intent = NotesIntent(context)
        intent.setBusiness(business)
        intent.setHasExisting(business!!.hasNote)
        val notes = business.notes
        // Only the first note is opened for editing; with none, the notes screen starts blank.
        if (notes != null && notes.isNotEmpty()) {
            intent.setEditing(notes[0])
        }
        requireActivity().startActivityForResult(intent, 5)
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.custom_actions_write_a_review_button -> {
                if (mBppViewModel!!.business!!.isReviewedByCurrentUser) {
                    BPPUtil.onClickEditReview(context)
                } else {
                    BPPUtil.onClickWriteReview(context)
                }
                BPPLogging.logWriteReviewClick(context, mBppViewModel!!.business)
            }
            R.id.custom_actions_organize_button -> {
                FavoriteOrganizeBottomSheetFragment
                        .newInstance(mBppViewModel!!.business,
                                -1, null, true, "")
                        .show(requireFragmentManager(), "com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeBottomSheetFragment")
                BPPLogging.logOrganizeButtonClick(context, mBppViewModel!!.business)
            }
            R.id.custom_actions_note_button -> {
                startNotesActivity()
                BPPLogging.logAddNoteClick(context, mBppViewModel!!.business!!)
            }
            R.id.custom_actions_add_photo_button -> {
                onClickAddPhoto()
                BPPLogging.logAddPhotoClick(context, mBppViewModel!!.business)
            }
            R.id.custom_actions_save_to_contacts_button -> {
                if (Data.appSettings().saveToMyBookFirstTime().get()) {
                    showSaveToAddressBookMessage()
                } else {
                    onClickSaveToAddressBook(context)
                }
                BPPLogging.logAddToAddressBookClick(context, mBppViewModel!!.business)
            }
            R.id.custom_actions_suggest_an_edit_button -> {
                onClickSuggestAnEdit()
                BPPLogging.logUpdateBusinessInfoClick(context, mBppViewModel!!.business)
            }
            R.id.custom_actions_social_share -> {
                onClickSocialShare()
                BPPLogging.logSMSShare(context, mBppViewModel!!.business)
            }
        }

        // Save-to-contacts is left out because its own path decides whether the sheet closes.
        if (v.id != R.id.custom_actions_save_to_contacts_button) {
            dismiss()
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        // With no business the sheet gets no content and no receiver is registered.
        val business = mBppViewModel!!.business ?: return

        val args = arguments
        if (args != null) {
            mIsMapExpanded = args.getBoolean("mapState")
        }

        binding = BppActionSheetBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

        binding.personalCustomActions.visibility = View.VISIBLE
        binding.futureCustomActions.visibility = View.VISIBLE

        binding.customActionsSocialShare.visibility = View.VISIBLE
        binding.customActionsSocialShare.setOnClickListener(this)

        // A nonzero closed value hides organize, review and add photo, and their click listeners
        // are never set.
        if (business.closed != 0) {
            binding.customActionsOrganizeButton.visibility = View.GONE
            binding.customActionsWriteAReviewButton.visibility = View.GONE
            binding.customActionsAddPhotoButton.visibility = View.GONE
        } else {
            binding.viewDividerOne.visibility = View.VISIBLE

            binding.customActionsWriteAReviewButton.visibility = View.VISIBLE
            binding.customActionsWriteAReviewButton.setOnClickListener(this)
                // The tag holds the same string resource as the label, edit or write review.
                var actionResId = R.string.action_sheet_edit_review
                if (business.isReviewedByCurrentUser) {
                    binding.customActionsWriteAReviewButton.setText(R.string.action_sheet_edit_review)
                } else {
                    actionResId = R.string.action_sheet_review
                    binding.customActionsWriteAReviewButton.setText(R.string.action_sheet_review)
                }
            binding.customActionsWriteAReviewButton.tag = actionResId

            binding.customActionsOrganizeButton.setOnClickListener(this)
            binding.customActionsAddPhotoButton.setOnClickListener(this)
        }

        binding.customActionsNoteButton.setOnClickListener(this)

        // Notes need the business in favorites and a collapsed map; when shown, the first divider
        // is hidden.
        if (mIsMapExpanded || !business.inMyBook) {
            binding.customActionsNoteButton.visibility = View.GONE
        } else {
            binding.viewDividerOne.visibility = View.GONE
        }

        binding.viewDividerTwo.visibility = View.VISIBLE

        binding.customActionsSaveToContactsButton.setOnClickListener(this)
        binding.customActionsSuggestAnEditButton.setOnClickListener(this)

        // Runs after the closed check, so an unrateable open business still loses the review
        // button.
        if (!business.rateable) {
            binding.customActionsWriteAReviewButton.visibility = View.GONE
        }

        if (!business.photosUploadAllowed) {
            binding.customActionsAddPhotoButton.visibility = View.GONE
        }

        val filter = IntentFilter()
        filter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        filter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)

        // Removes any earlier receiver so repeated setupDialog calls do not leave duplicates that
        // each call dismiss.
        mMyBookReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        val receiver = MyBookBroadcastReceiver()
        mMyBookReceiver = receiver
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter)
    }

    override fun onDestroyView() {
        // Unregistered before super so the sheet cannot react to favorites changes after its view
        // is gone.
        mMyBookReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        mMyBookReceiver = null
        super.onDestroyView()
    }

    //Dismiss the action sheet when the business is added to or removed from Favorites
    private inner class MyBookBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                YPBroadcast.FAVORITE_BUSINESS_ADDED, YPBroadcast.FAVORITE_BUSINESS_REMOVED -> dismiss()
            }
        }
    }

}
