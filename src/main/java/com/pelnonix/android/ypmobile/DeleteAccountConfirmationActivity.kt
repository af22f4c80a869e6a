/*
 * Screen that asks the user to confirm deleting their account, runs the deletion and reports the
 * outcome before closing with a result. The delete button opens a confirmation dialog. A yes
 * answer passes TASK_DELETE_USER_ACCT to execBG, and runTask routes that id to
 * runTaskDeleteUserAccount. That method shows a loading dialog, executes DeleteUserAccountTask and
 * passes TASK_DELETE_STATUS_DIALOG with true or false to execUI. The status dialog's callback then
 * sets the activity result and finishes.
 */
package com.pelnonix.android.ypmobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityDeleteAccountConfirmationBinding
import com.pelnonix.android.ypmobile.dialog.ConfirmDeleteAccountDialog
import com.pelnonix.android.ypmobile.dialog.DeleteAccountStatusDialog
import com.pelnonix.android.ypmobile.dialog.DeleteAccountSubmittedDialog
import com.pelnonix.android.ypmobile.task.DeleteUserAccountTask

class DeleteAccountConfirmationActivity : YPContainerActivity(), View.OnClickListener {

    private lateinit var binding: ActivityDeleteAccountConfirmationBinding
    /**
     * Kept so that hideDeleteLoadingDialog dismisses the same instance that was shown; until the
     * first deletion attempt it is null, and hiding does nothing.
     */
    private var deleteAccountSubmittedDialog: DeleteAccountSubmittedDialog? = null


    /**
     * Task ids matched in runTask to choose which step to run.
     */
    companion object {
        private const val TASK_DELETE_CONFIRM_DIALOG: Int = 1
        private const val TASK_DELETE_USER_ACCT: Int = 2
        private const val TASK_DELETE_STATUS_DIALOG: Int = 3
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityDeleteAccountConfirmationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpToolbar()
        setupView()
    }

    override fun onResume() {
        super.onResume()
        // Clears the toolbar's own title on every resume, so the toolbar shows only the title
        // placed in the custom layout from setUpToolbar.
        actionBarToolbar?.title = null
    }

    private fun setUpToolbar() {
        val actionBarToolbar = actionBarToolbar
        // Inflated with no parent, then added to the toolbar as the last step of this method.
        val layout = layoutInflater.inflate(R.layout.toolbar_actionbar, null)

        enableToolbarSearchBackButton(layout)
        val cancel = layout.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(cancel)

        reformToolbarTitle(getString(R.string.delete_account), layout, true)
        actionBarToolbar?.addView(layout)
    }

    private fun setupView() {
        binding.btndelete.setOnClickListener(this)
        binding.btnCancel.setOnClickListener(this)
    }

    private fun runTaskDeleteConfirmationDialog() {
        val dialog = ConfirmDeleteAccountDialog()
        // A no answer does nothing here, whereas the button handler in onClick finishes the
        // screen.
        dialog.onDeleteConfirm = { deleteUser ->
            if (deleteUser) {
                execBG(TASK_DELETE_USER_ACCT)
            }
        }
        dialog.show(supportFragmentManager, ConfirmDeleteAccountDialog::class.java.name)
    }

    private fun showDeleteLoadingDialog() {
        deleteAccountSubmittedDialog = DeleteAccountSubmittedDialog()
        deleteAccountSubmittedDialog!!.show(
            supportFragmentManager,
            deleteAccountSubmittedDialog!!.javaClass.name
        )
    }

    private fun hideDeleteLoadingDialog() {
        if (deleteAccountSubmittedDialog != null) {
            deleteAccountSubmittedDialog!!.dismiss()
        }
    }

    private fun runTaskDeleteUserAccount() {
        // Both lines force-unwrap the session user, so a missing user throws; runTask catches it
        // and prints the trace, and no dialog is shown.
        val task = DeleteUserAccountTask(this, Data.appSession(false).user!!)
        task.setAccessToken(Data.appSession(false).user!!.accessToken)

        try {
            showDeleteLoadingDialog()
            // If execute throws, the status dialog is posted with false instead of true; the
            // finally block dismisses the loading dialog in both cases.
            task.execute()
            execUI(TASK_DELETE_STATUS_DIALOG, true)
        } catch (e: Exception) {
            e.printStackTrace()
            execUI(TASK_DELETE_STATUS_DIALOG, false)
        } finally {
            hideDeleteLoadingDialog()
        }
    }

    private fun runTaskDeleteStatusDialog(status: Boolean) {
        val statusDialog = DeleteAccountStatusDialog()
        val args = Bundle()
        // Passes the outcome to the status dialog as its arguments under the key "success".
        args.putBoolean("success", status)
        statusDialog.arguments = args

        // The callback's flag picks the result, true giving RESULT_OK and false RESULT_CANCELED,
        // returned with an empty Intent before the screen closes.
        statusDialog.onDeleteSuccess = { success ->
            val data = Intent()
            setResult(if (success) RESULT_OK else RESULT_CANCELED, data)
            finish()
        }
        statusDialog.show(supportFragmentManager, DeleteAccountStatusDialog::class.java.name)

    }

    override fun onClick(v: View) {
        // Cancel acts like back; delete opens the confirmation, and a no answer there finishes the
        // screen.
        if (v == binding.btnCancel) {
            onBackPressed()
        } else if (v == binding.btndelete) {
            val confirmDeleteDialog = ConfirmDeleteAccountDialog()
            confirmDeleteDialog.onDeleteConfirm = { deleteUser ->
                if (deleteUser) {
                    execBG(TASK_DELETE_USER_ACCT)
                } else {
                    finish()
                }
            }
            confirmDeleteDialog.show(
                supportFragmentManager,
                ConfirmDeleteAccountDialog::class.java.name
            )
        }
    }

    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            TASK_DELETE_CONFIRM_DIALOG ->
                try {
                    runTaskDeleteConfirmationDialog()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            TASK_DELETE_STATUS_DIALOG ->
                try {
                    // The first param is cast to Boolean, so a missing or non-boolean argument
                    // throws and is caught below, and no dialog appears.
                    runTaskDeleteStatusDialog(params[0] as Boolean)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            TASK_DELETE_USER_ACCT ->
                try {
                    runTaskDeleteUserAccount()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            else -> {}
        }
    }
}
