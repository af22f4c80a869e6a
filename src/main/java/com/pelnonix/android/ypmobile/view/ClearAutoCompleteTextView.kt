package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.ypmobile.R

/**
 * An AutoCompleteTextView that draws a clear button image on the right side of the view, letting the user clear the text field.
 */
class ClearAutoCompleteTextView(context: Context?, attrs: AttributeSet?) : ClickableDrawableAutoCompleteTextView(context, attrs) {
    private var mDefaultTextChangedListener: DefaultTextChangedListener? = null

    /**
     * The clear drawable is resolved only in initClearButton, which runs when isClearButtonEnabled
     * or setClearButtonResId is set.
     */
    private var mTappableDrawable: Drawable? = null
    private var mClearButtonEnabled = true
    private var mClearButtonResId = R.drawable.ic_srch_delete

    var editTextDrawableClickListener: ClickableDrawableAutoCompleteTextView.EditTextDrawableClickListener = object : ClickableDrawableAutoCompleteTextView.EditTextDrawableClickListener {
        override fun onClick(target: ClickableDrawableAutoCompleteTextView.EditTextDrawableClickListener.DrawablePosition) {
            // Only a tap on the right drawable clears the text. Focus is then requested so typing
            // can continue.
            if (target == ClickableDrawableAutoCompleteTextView.EditTextDrawableClickListener.DrawablePosition.RIGHT) {
                setText("")
                // Must be focusable in touch mode, or requestFocus fails while the device is in
                // touch mode.
                isFocusableInTouchMode = true
                requestFocus()
            }
        }
    }

    init {
        init()
    }

    private fun init() {
        mDefaultTextChangedListener = DefaultTextChangedListener(this)
        addTextChangedListener(mDefaultTextChangedListener)
    }

    companion object

    /**
     * Default TextWatcher that shows or hides the clear button
     */
    class DefaultTextChangedListener(private val clearEditText: ClearAutoCompleteTextView) : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            // do nothing
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (clearEditText.isClearButtonEnabled) {
                // The button is shown only while the field has focus and holds text.
                val shouldShow = clearEditText.hasFocus() && !TextUtils.isEmpty(clearEditText.text.toString())

                // When showing, the drawables are applied only if the button is not already
                // visible. Hiding is always applied.
                if (!shouldShow || !clearEditText.isButtonVisible) {
                    clearEditText.setClearVisible(shouldShow)
                }
            }
        }
    }

    /**
     * Used to initialize defaults for the clear button if not set yet
     */
    private fun initClearButton() {
        if (mClearButtonEnabled) {
            // If a clear drawable is not set yet, get the drawable from the resources.
            val drawables = compoundDrawables
            // Index 2 of compoundDrawables is the right drawable. An existing right drawable is
            // reused as the clear button; otherwise the resource is loaded.
            mTappableDrawable = if (drawables.size < 3 || drawables[2] == null) {
                ResourcesCompat.getDrawable(context.resources, mClearButtonResId, null)
            } else {
                drawables[2]
            }

            setDrawableClickListener(editTextDrawableClickListener)
        }
    }

    /**
     * Remove the current text watcher and set the given listener to be used instead of the default listener.
     *
     * @param listener TextWatcher
     */
    private fun setTextChangeListener(listener: DefaultTextChangedListener) {
        // The old watcher is removed first, so only one watcher toggles the button.
        removeTextChangedListener(mDefaultTextChangedListener)

        mDefaultTextChangedListener = listener
        addTextChangedListener(mDefaultTextChangedListener)
    }

    val isButtonVisible: Boolean
        get() {
            val drawables = compoundDrawables
            // The button counts as visible whenever any right drawable is set.
            return drawables.size >= 3 && drawables[2] != null
        }

    var isClearButtonEnabled: Boolean
        get() = mClearButtonEnabled
        set(enabled) {
            mClearButtonEnabled = enabled
            // When enabled is false, initClearButton does nothing, so the previous drawable and
            // click listener stay in place.
            initClearButton()
        }

    fun setClearButtonResId(clearButtonResId: Int) {
        // While a right drawable is already set, initClearButton reuses it, so the new resource is
        // not picked up until the button is hidden.
        mClearButtonResId = clearButtonResId
        initClearButton()
    }

    /**
     * Show or hide the clear button.
     */
    fun setClearVisible(visible: Boolean) {
        if (mClearButtonEnabled) {
            val rightDrawable = if (visible) mTappableDrawable else null
            val drawables = compoundDrawables
            if (drawables.isNotEmpty()) {
                // Left, top and bottom drawables are kept; only the right one is replaced.
                setCompoundDrawablesWithBounds(drawables[0], drawables[1], rightDrawable, drawables[3])
            }
        }
    }
}
