/*
 * An EditText with a text label in the right compound-drawable slot that switches the password
 * between masked and visible. Two TextDrawables are built once and swapped into the right slot,
 * while the left, top and bottom drawables are kept. mPasswordVisible records the current state,
 * and togglePasswordView picks the opposite one. Tapping the right drawable toggles the state and
 * returns focus to the field.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.pelnonix.android.ypmobile.R

class PasswordEditText : ClickableDrawableEditText {

    private var mShowDrawable: TextDrawable? = null
    private var mHideDrawable: TextDrawable? = null
    /**
     * Starts true so that the toggle in init masks the text and shows the show label.
     */
    private var mPasswordVisible = true


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        val showTxt = context.resources.getString(R.string.password_show)
        val verifyTxt = context.resources.getString(R.string.password_hide)

        val txtColor = ContextCompat.getColor(context, R.color.text_color_highlighted_blue)

        /*  add show/ hide drawable on editext */
        mShowDrawable = TextDrawable(showTxt, txtColor, this)
        mHideDrawable = TextDrawable(verifyTxt, txtColor, this)
        togglePasswordView()

        // The listener property below is already initialized here, because Kotlin runs property
        // initializers before a secondary constructor's body.
        this.setDrawableClickListener(editTextDrawableClickListener)
    }

    //this handle click on show/hide.
    private val editTextDrawableClickListener = object : EditTextDrawableClickListener {
        override fun onClick(position: EditTextDrawableClickListener.DrawablePosition) {
            when (position) {
                // Only taps on the right drawable are handled; other positions are ignored.
                ClickableDrawableEditText.EditTextDrawableClickListener.DrawablePosition.RIGHT -> {
                    togglePasswordView()
                    // Makes the field focusable and focuses it, so the tap on the label leaves the
                    // keyboard on the field.
                    this@PasswordEditText.isFocusableInTouchMode = true
                    this@PasswordEditText.requestFocus()
                }
                else -> {
                }
            }// show/hide click
        }
    }

    // show password
    private fun showPassword() {
        val compoundDrawables = compoundDrawables
        if (mShowDrawable != null) {
            // Slot 2 is the right drawable. Only it is replaced, and slots 0, 1 and 3 are passed
            // back unchanged.
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], mHideDrawable, compoundDrawables[3])
        }
        inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        // Moves the cursor to the end of the text after the input type changes.
        setSelection(text!!.length)
        mPasswordVisible = true
    }

    // hide password
    fun hidePassword() {
        val compoundDrawables = compoundDrawables
        if (mHideDrawable != null) {
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], mShowDrawable, compoundDrawables[3])
        }
        // The password variation combined with the text class masks the characters.
        inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        setSelection(text!!.length)
        mPasswordVisible = false
    }


    fun togglePasswordView() {
        if (mPasswordVisible) {
            hidePassword()
        } else {
            showPassword()
        }
    }
}
