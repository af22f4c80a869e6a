/*
 * An EditText with a tappable clear button in the right compound-drawable slot. A TextWatcher
 * added at construction shows the button only while the field has focus and non-empty text, and
 * updates the slot through setClearVisible. The button image is captured by initClearButton, which
 * runs only from the isClearButtonEnabled setter and setClearButtonResId. Until one of those runs,
 * mTappableDrawable is null and showing the button leaves the slot empty.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.ypmobile.R

class ClearEditText(context: Context?, attrs: AttributeSet?) : ClickableDrawableEditText(context, attrs) {

    private var mClearButtonResId = R.drawable.ic_srch_delete
    private lateinit var mDefaultTextChangedListener: DefaultTextChangedListener
    private var mTappableDrawable : Drawable? = null
    /**
     * Setting this re-runs initClearButton, even when the value does not change; while it is
     * false, setClearVisible and the watcher leave the drawables untouched.
     */
    var isClearButtonEnabled = true
        set(value) {
            field = value
            initClearButton()
        }

    var editTextDrawableClickListener = object : EditTextDrawableClickListener {
        override fun onClick(position: EditTextDrawableClickListener.DrawablePosition) {
            // Right drawable check can be used to confirm this as the close button
            if (position == EditTextDrawableClickListener.DrawablePosition.RIGHT) {
                // Emptying the text fires onTextChanged, which hides the button; focus is then
                // taken back so typing can continue.
                setText("")
                setFocusableInTouchMode(true);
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

    private fun initClearButton() {
        if (isClearButtonEnabled) {
            // Index 2 is the right slot, in the order left, top, right, bottom. A right drawable
            // already in place wins over mClearButtonResId, so a new resource id only takes effect
            // while that slot is empty.
            mTappableDrawable = getCompoundDrawables()[2] ?: ResourcesCompat.getDrawable(context.resources, mClearButtonResId, null)
            setDrawableClickListener(editTextDrawableClickListener)
        }
    }

    private fun setTextChangeListener(newListener: DefaultTextChangedListener) {
        removeTextChangedListener(mDefaultTextChangedListener)
        mDefaultTextChangedListener = newListener
        addTextChangedListener(newListener)
    }

    fun isButtonVisible(): Boolean {
        return getCompoundDrawables()[2] != null
    }

    fun setClearButtonResId(clearButtonResId : Int) {
        mClearButtonResId = clearButtonResId
        initClearButton()
    }

    fun setClearVisible(visibility : Boolean) {
        var clearButtonImage: Drawable? = null
        if (isClearButtonEnabled) {
            if (visibility) clearButtonImage = mTappableDrawable
            setCompoundDrawablesWithBounds(
                    getCompoundDrawables()[0], getCompoundDrawables()[1],
                    clearButtonImage, getCompoundDrawables()[3])
        }
    }

    class DefaultTextChangedListener(private val clearEditText: ClearEditText) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (clearEditText.isClearButtonEnabled) {
                val clearVisibility = (clearEditText.hasFocus() && !TextUtils.isEmpty(clearEditText.text.toString()))
                // The call is skipped only when the button should show and already does. For
                // example, typing "a" then "ab" while focused sets the drawable once, and deleting
                // back to "" hides it.
                if (!clearVisibility || !clearEditText.isButtonVisible()) {
                    clearEditText.setClearVisible(clearVisibility)
                }
            }
        }
    }

    companion object
}
