/*
 * Runs work through Tasks and shows or hides loading and message dialogs on the UI thread. execBG
 * and execUI hand Tasks a SelfTask built from this object, a callback id and arguments; runTask is
 * the SelfTask.Callback method and does nothing here. Dialog requests become MyTask objects queued
 * with Tasks.execUI. These find the active FragmentManager through the manager passed to
 * setFragmentManager, so that call must come before any dialog task runs.
 */
package com.pelnonix.android.ypmobile.util

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.dialog.LoadingDialog
import com.pelnonix.android.ypmobile.dialog.MessageDialog

import java.util.concurrent.Future

abstract class TasksUtils : SelfTask.Callback {
    private var mFragmentManager: FragmentManager? = null
    private var m_loadingDialog: LoadingDialog? = null

    /**
     * Throws if setFragmentManager was never given a manager. Returns null when no fragment tagged
     * "tracker" exists, and the dialog tasks then return without doing anything. Otherwise it
     * returns the support manager of that fragment's activity, not the stored manager.
     */
    private fun getActiveFragmentManager(): FragmentManager? {
        val mfm = mFragmentManager!!
        val fm: Fragment = mfm.findFragmentByTag("tracker")
            ?: return null
        return fm.requireActivity().supportFragmentManager
    }

    protected fun execBG(callbackId: Int, vararg args: Any?): Future<*> {
        return Tasks.execBG(SelfTask(this, callbackId, *args))
    }

    protected fun execUI(callbackId: Int, vararg args: Any?) {
        Tasks.execUI(SelfTask(this, callbackId, *args))
    }

    protected fun hideLoadingDialog() {
        // Throws on the calling thread if showLoadingDialog never ran, or if a hide has already
        // cleared the dialog.
        Tasks.execUI(MyTask(HIDEDIALOG_TASK_ID, m_loadingDialog!!))
    }

    override fun runTask(callbackId: Int, vararg args: Any?) {
    }

    fun setFragmentManager(fm: FragmentManager?) {
        mFragmentManager = fm
    }

    protected fun showLoadingDialog() {
        if (m_loadingDialog == null) {
            m_loadingDialog = LoadingDialog()
        }
        // The same LoadingDialog is reused until a hide clears it, and the "loading" tag is what
        // runTaskHideDialog checks.
        Tasks.execUI(MyTask(SHOWDIALOG_TASK_ID, m_loadingDialog!!, "loading"))
    }

    protected fun showMessageDialog(message: String?) {
        val dialog = MessageDialog()
        dialog.setMessage(message)
        Tasks.execUI(MyTask(SHOWDIALOG_TASK_ID, dialog, "message"))
    }

    private inner class MyTask(private val m_id: Int, vararg args: Any?) : Task<Any?>() {
        private val m_args: Array<out Any?>

        /**
         * Unknown ids do nothing, and any exception is printed and not rethrown.
         */
        override fun execute(): Void? {
            try {
                when (m_id) {
                    SHOWDIALOG_TASK_ID -> runTaskShowDialog(*m_args)
                    HIDEDIALOG_TASK_ID -> runTaskHideDialog(*m_args)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        private fun runTaskHideDialog(vararg args: Any?) {
            val arg: Any? = args[0]
            val fragment: Fragment?
            if (arg is String) {
                val fm = getActiveFragmentManager()
                    ?: return
                fragment = fm.findFragmentByTag(arg)
            } else if (arg is Fragment) {
                fragment = arg
            } else {
                fragment = null
            }
            if (fragment is DialogFragment) {
                fragment.dismissAllowingStateLoss()
                // Clearing the cached dialog makes the next showLoadingDialog create a new
                // instance.
                if ("loading" == fragment.tag) {
                    m_loadingDialog = null
                }
            }
        }

        private fun runTaskShowDialog(vararg args: Any?) {
            val fragment = args[0] as Fragment
            val tag = args[1] as String
            val fm = getActiveFragmentManager()
                ?: return
            // Runs earlier commits first so isAdded is current, which stops a repeated show of the
            // cached loading dialog from adding it twice.
            fm.executePendingTransactions()
            if (!fragment.isAdded) {
                val ft = fm.beginTransaction()
                ft.add(fragment, tag)
                ft.commitAllowingStateLoss()
            }
        }

        init {
            m_args = args
        }
    }

    companion object {
        private const val SHOWDIALOG_TASK_ID = 0
        private const val HIDEDIALOG_TASK_ID = 1
    }
}
