/*
 * Builds one validated form field from a ClearEditText inside a TextInputLayout, configured once
 * in init from the FormEditText attributes. Losing focus runs FormUtils.validateform, and on
 * failure it shows the default error and reports false to the SignInEnableListener. While the user
 * types, DefaultTextChangedListener removes that error once the text validates, keeps the clear
 * button in step, and notifies both listeners. mIsErrorShown is the shared state: only
 * displayError writes it, and the watcher reads it.
 */
package com.pelnonix.android.ypmobile.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.enums.FormEditTextType
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.listeners.SignInEnableListener
import com.pelnonix.android.ypmobile.util.FormUtils

open class YPFormEditTextView : RelativeLayout {
    /**
     * Read from styleable index 3 and compared with FormEditTextType ids; it selects both the
     * FormUtils check and the default message.
     */
    private var formEditTextType: Int = 0
    private lateinit var mClearEditText: ClearEditText
    private lateinit var mContext: Context
    private var mErrorText: String? = null
    private var mFormErrorTextListener: FormErrorTextListener? = null
    private var mHintText: String? = null
    private var mSignInEnableListener: SignInEnableListener? = null
    private lateinit var mTextInputLayout: TextInputLayout
    private var mIsErrorShown: Boolean = false
    private var mImeOption: Int = 0


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    inner class DefaultTextChangedListener : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

            // Rechecks only while the field is focused and an error is visible, so a valid edit
            // hides the error at once, while an invalid edit never adds one.
            if (mClearEditText.hasFocus() && mIsErrorShown){
                if (FormUtils.validateform(formEditTextType, text)) {
                    showDefaultError(false)
                }
            }
            // Reported after every change, so the listener sees the state left by the recheck
            // above; the second argument is true here and false in the password view.
            mSignInEnableListener?.onSignInEnabled(!mIsErrorShown, true)
            mFormErrorTextListener?.onFormTextChanged()
            updateFloatingHint()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (mClearEditText.isClearButtonEnabled) {
                // Trace: focused, non-empty and button visible skips the call; focused, non-empty
                // and button hidden shows it; unfocused or empty always calls
                // setClearVisible(false).
                val showClearText = if (mClearEditText.hasFocus()) {
                    !TextUtils.isEmpty(mClearEditText.text.toString())
                } else {
                    false
                }
                //only set the button once, if its already set or if we need it
                if (!(showClearText && mClearEditText.isButtonVisible()))
                    mClearEditText.setClearVisible(showClearText)
            }
        }
    }

    private fun displayError(showError: Boolean) {
        var errorString: String? = null
        // The error appears only when both conditions hold; for example, showError true with a
        // null mErrorText hides the error and leaves mIsErrorShown false.
        val showChecked = showError && (!TextUtils.isEmpty(mErrorText))
        if (showChecked) {
            mTextInputLayout.isErrorEnabled = true
            errorString = mErrorText
        } else {
            mTextInputLayout.isErrorEnabled = false
        }
        mTextInputLayout.error = errorString
        mIsErrorShown = showChecked
    }

    @SuppressLint("CustomViewStyleable")
    private fun init(context: Context, attrs: AttributeSet?) {
        this.mContext = context
        if (attrs != null) {
            // Index 3 feeds the type, 1 the error text, 2 the hint and 0 the IME option; absent
            // ints fall back to 0 and absent strings to null.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormEditText)
            formEditTextType = typedArray.getInt(3, 0)
            mErrorText = typedArray.getString(1)
            mHintText = typedArray.getString(2)
            mImeOption = typedArray.getInt(0, 0)
            typedArray.recycle()
        }

        // Must precede the lookups below, because both lateinit views come from this layout and
        // touching them earlier throws.
        View.inflate(context, R.layout.view_form_edit_text, this)
        mTextInputLayout = findViewById(R.id.text_input_layout)

        mClearEditText = findViewById(R.id.clear_edit_text)
        mClearEditText.isClearButtonEnabled = true

        if (formEditTextType == FormEditTextType.EMAIL.id)
            setTextInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

        mClearEditText.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Validation runs only on focus loss; gaining focus resets the underline tint to
                // grey and leaves any shown error in place.
                if (!hasFocus) {
                    if (!FormUtils.validateform(formEditTextType, text)) {
                        showDefaultError(true)
                        mSignInEnableListener?.onSignInEnabled(false, true)
                    }
                }else{
                    //set the line color to grey
                    mClearEditText.supportBackgroundTintList = ColorStateList.valueOf(Color.GRAY)
                }
            }

        }
        mClearEditText.addTextChangedListener(DefaultTextChangedListener())

        // Without a hint attribute neither hint is set, and the floating hint is not updated until
        // the first text change.
        if (!TextUtils.isEmpty(mHintText)) {
            mTextInputLayout.hint = mHintText
            mClearEditText.hint = mHintText
            updateFloatingHint()
        }
        if (mImeOption != 0){
            mClearEditText.imeOptions = mImeOption
        }
    }

    /**
     * Enables the floating hint of the TextInputLayout only while text is present;
     * otherwise the EditText's own hint is shown.
     */
    private fun updateFloatingHint() {
        // Uses the trimmed text, so a field holding only spaces counts as empty and shows the
        // plain hint.
        val showFloatingHint = !TextUtils.isEmpty(text)
        mTextInputLayout.isHintEnabled = showFloatingHint
    }

    val defaultError: String
        get() = FormUtils.getErrorString(mContext, formEditTextType, text)

    fun getFormEditTextType(): Int {
        return formEditTextType
    }

    open var text: String
        get() {
            return mClearEditText.text.toString().trim{ it <= ' ' }
        }
        set(text) {
            // Empty text leaves the current content as it is; the cursor then goes to the given text's
            // length, at most the length the field kept after its max-length filter.
            if (!TextUtils.isEmpty(text)) mClearEditText.setText(text)
            // Example: with a 5-character limit, setting "abcdefg" keeps "abcde" and puts the
            // cursor at min(7, 5) = 5.
            mClearEditText.setSelection(minOf(text.length, mClearEditText.length()))
        }

    fun setErrorText(errorText: String?) {
        mErrorText = errorText
    }

    fun setFormErrorTextListener(formErrorTextListener: FormErrorTextListener?) {
        mFormErrorTextListener = formErrorTextListener
    }

    fun setHintText(hintText: String?){
        mHintText = hintText;
        // Only the layout hint changes; the field's own hint and the floating-hint state stay as
        // they were, and an empty value keeps the old hint.
        if (!TextUtils.isEmpty(mHintText)){
            mTextInputLayout.hint = mHintText
        }
    }

    fun setImeOptions(imeOptins: Int) {
        mClearEditText.imeOptions = imeOptins
    }

    fun setOnEditorActionListener(onEditorActionListener : TextView.OnEditorActionListener?) {
        mClearEditText.setOnEditorActionListener(onEditorActionListener)
    }

    fun setSignInEnableListener(signInEnableListener: SignInEnableListener?) {
        mSignInEnableListener = signInEnableListener
    }


    fun setTextInputType(type: Int){
        mClearEditText.inputType = type;
    }

    fun setTextMaxCharacters(maxTextCharacters: Int) {
        // Replaces every existing filter with this single length limit.
        mClearEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxTextCharacters))
    }

    open fun setTextSize(size: Float) {
        mClearEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun showCustomError(showError: Boolean, errorText: String?) {
        mErrorText = errorText
        displayError(showError)
    }

    fun showDefaultError(showError: Boolean) {
        // The message is rebuilt from the current text before display, so showDefaultError(false)
        // also refreshes mErrorText while hiding the error.
        mErrorText = FormUtils.getErrorString(mContext, formEditTextType, text)
        displayError(showError)
    }
}
