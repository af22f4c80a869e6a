/*
 * A spinner that records whether its dropdown has been opened and lets callers hear about openings
 * and about every setSelection(Int) call. performClick sets the open flag and notifies the
 * listener before the dropdown is shown. Only spinnerClosed clears the flag, so whatever detects
 * the close must call it.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

class CustomSpinner(context: Context?, attrs: AttributeSet?) : AppCompatSpinner(context!!, attrs) {

    private var listener: CustomSpinnerEventListener? = null

    private var isOpen = false
    var onItemSelectListener: AdapterView.OnItemSelectedListener? = null

    interface CustomSpinnerEventListener {
        fun onSpinnerOpened()
    }

    override fun performClick(): Boolean {
        // register that the Spinner was opened
        isOpen = true
        if (listener != null) {
            listener!!.onSpinnerOpened()
        }
        return super.performClick()
    }

    /** True from the dropdown's opening until spinnerClosed is called. */
    fun hasBeenOpened(): Boolean = isOpen

    fun spinnerClosed() {
        isOpen = false
    }

    fun setListener(listener: CustomSpinnerEventListener?) {
        this.listener = listener
    }

    fun setOnItemSelectedEvenIfUnchangedListener(onItemSelectListener: AdapterView.OnItemSelectedListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    override fun setSelection(position: Int) {
        super.setSelection(position)
        // This runs after every setSelection(Int), even when the position is unchanged, and always
        // passes id 0. Only this one-argument overload is overridden, so setSelection(position,
        // animate) does not reach this listener.
        onItemSelectListener?.onItemSelected(this, this.selectedView, position, 0)
    }
}
