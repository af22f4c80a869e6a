/*
 * Shows a dialog through DialogActivity and returns the id it reports. The constructor points an
 * ActivityResultTask at one DialogActivity intent, which setDialog, setArguments and setFlag fill
 * in before execute runs it and blocks for the result.
 */
package com.pelnonix.android.task

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.pelnonix.android.app.DialogActivity
import com.pelnonix.android.libhelper.google.AndroidPermissionManager

class DialogTask(private val mActivity: Activity) : Task<Int?>() {
    private val m_intent = Intent(mActivity, DialogActivity::class.java)
    private val m_art = ActivityResultTask(mActivity)

    init {
        m_art.setIntent(m_intent)
    }

    override fun execute(): Int? {
        // WARNING: This task is only safe for usage with a single dialog in the foreground at a time
        return if (mActivity.isFinishing) {
            0
        } else {
            // The flag lives in the companion, so it is shared by every instance, and the finally
            // block clears it even when the wait throws.
            m_isInForeground = true
            val art = try {
                m_art.execute()
            } finally {
                m_isInForeground = false
            }
            // A missing data intent or missing id extra both give 0.
            art?.data?.getIntExtra("id", 0) ?: 0
        }
    }

    val isDialogInForeground: Boolean
        // Also account for an active permission dialog
        get() = m_isInForeground || AndroidPermissionManager.isPermissionDialogInForeground

    fun setArguments(bundle: Bundle?) {
        m_intent.putExtra("args", bundle)
    }

    fun setDialog(cls: Class<*>) {
        m_intent.putExtra("name", cls.name)
    }

    fun setFlag(flag: String?, `val`: Boolean) {
        m_intent.putExtra(flag, `val`)
    }

    companion object {
        private var m_isInForeground = false
    }
}
