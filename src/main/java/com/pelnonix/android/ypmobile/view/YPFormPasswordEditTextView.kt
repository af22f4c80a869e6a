/*
 * Builds a password form field from a PasswordEditText inside a TextInputLayout, read from the
 * FormEditText attributes, with a helper TextView that gives way to errors. Focus loss validates
 * through FormUtils and shows the default error. PasswordTextChangedListener clears that error
 * once the text validates and notifies both listeners. displayError is the only writer of
 * mIsErrorShown and of the helper's visibility, and mShowHelperText takes effect only through it.
 */
package com.pelnonix.android.ypmobile.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.listeners.SignInEnableListener
import com.pelnonix.android.ypmobile.util.FormUtils

class YPFormPasswordEditTextView : RelativeLayout {

    private var mContext: Context? = null
    private lateinit var mPasswordEditText: PasswordEditText
    private lateinit var mTextInputLayout: TextInputLayout
    private lateinit var mHelperTextView: TextView
    private var mErrorText: String? = null
    private var mFormErrorTextListener: FormErrorTextListener? = null
    private var mSignInEnableListener: SignInEnableListener? = null
    private var mIsErrorShown: Boolean = false
    private var mShowHelperText: Boolean = false
    private var mFormEditTextType: Int = 0
    private var mHintText: String? = null
    private var mImeOption: Int = 0


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun displayError(showError: Boolean) {
        // Trace: showing an error hides a visible helper; clearing shows the helper only when
        // mShowHelperText is set and never hides it, so a helper shown earlier stays after
        // showHelperText(false).
        if (showError && (!TextUtils.isEmpty(mErrorText))) {
            mTextInputLayout.error = mErrorText
            mIsErrorShown = true
            if (mHelperTextView.visibility == View.VISIBLE)
                mHelperTextView.visibility = View.GONE
        } else {
            mTextInputLayout.error = null
            mIsErrorShown = false
            if (mShowHelperText)
                mHelperTextView.visibility = View.VISIBLE
        }
    }

    @SuppressLint("CustomViewStyleable")
    private fun init(context: Context, attrs: AttributeSet?) {
        this.mContext = context
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormEditText)
            mFormEditTextType = typedArray.getInt(3, 0)
            mErrorText = typedArray.getString(1)
            mHintText = typedArray.getString(2)
            mImeOption = typedArray.getInt(0, 0)
            typedArray.recycle()
        }

        View.inflate(context, R.layout.view_form_password_edit_text, this)
        mHelperTextView = findViewById(R.id.password_helper_text)

        mTextInputLayout = findViewById(R.id.password_input_layout)
        // Error mode stays on for the view's whole life; errors are shown and hidden only by
        // setting the error text.
        mTextInputLayout.isErrorEnabled = true
        mTextInputLayout.isPasswordVisibilityToggleEnabled = false
        // Runs before the password field is looked up, which works because displayError touches
        // only the layout and the helper view; mShowHelperText is still false, so the helper keeps
        // its inflated visibility.
        displayError(false)

        mPasswordEditText = findViewById(R.id.password_edit_text)
        mPasswordEditText.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus){
                // A failing check on focus loss shows the default error and reports false with
                // second argument false, where the plain field passes true.
                if (!FormUtils.validateform(mFormEditTextType, text)){
                    showDefaultError(true)
                    mSignInEnableListener?.onSignInEnabled(false, false)
                }
            } else {
                //set the line color to grey
                mPasswordEditText.supportBackgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
        mPasswordEditText.addTextChangedListener(PasswordTextChangedListener())
        // The hints, hidePassword and the floating-hint update all run only when a hint attribute
        // was given.
        if (!TextUtils.isEmpty(mHintText)) {
            mTextInputLayout.hint = mHintText
            mPasswordEditText.hint = mHintText
            mPasswordEditText.hidePassword()
            updateFloatingHint()
        }
        // Zero means no IME option attribute was given.
        if (mImeOption != 0) {
            mPasswordEditText.imeOptions = mImeOption
        }
    }

    inner class PasswordTextChangedListener : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Clears through displayError rather than showDefaultError, so mErrorText keeps the
            // last message.
            if (mPasswordEditText.hasFocus() && mIsErrorShown) {
                if (FormUtils.validateform(mFormEditTextType, text)) {
                    displayError(false)
                }
            }
            // Reported after every change, whether or not the recheck above ran.
            mSignInEnableListener?.onSignInEnabled(!mIsErrorShown, false)
            mFormErrorTextListener?.onFormTextChanged()
            updateFloatingHint()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Do nothing.
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Do nothing.
        }
    }

    private fun updateFloatingHint() {
        val showFloatingHint = !TextUtils.isEmpty(text)
        mTextInputLayout.isHintEnabled = showFloatingHint
    }

    val text: String
        get() = mPasswordEditText.text.toString().trim{ it <= ' ' }

    fun setFormErrorTextListener(formErrorTextListener: FormErrorTextListener?) {
        mFormErrorTextListener = formErrorTextListener
    }

    fun setImeOptions(imeOptins: Int) {
        mPasswordEditText.imeOptions = imeOptins
    }

    fun setOnEditorActionListener(onEditorActionListener : TextView.OnEditorActionListener?) {
        mPasswordEditText.setOnEditorActionListener(onEditorActionListener)
    }

    fun setSignInEnableListener(signInEnableListener: SignInEnableListener?) {
        mSignInEnableListener = signInEnableListener
    }

    fun setTextSize(size: Float) {
        mPasswordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun showCustomError(showError: Boolean, errorText: String?) {
        mErrorText = errorText
        displayError(showError)
    }

    fun showDefaultError(showError: Boolean) {
        // mContext is assigned at the start of init, so it is set before any caller can reach
        // this.
        mErrorText = FormUtils.getErrorString(mContext!!, mFormEditTextType, text)
        displayError(showError)
    }

    /**
     * Only stores the flag; the helper becomes visible on the next displayError(false), for
     * example when typing clears an error.
     */
    fun showHelperText(showHelperText: Boolean) {
        mShowHelperText = showHelperText
    }
}
