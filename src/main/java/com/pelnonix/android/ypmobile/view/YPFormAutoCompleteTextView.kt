/*
 * Wraps an autocomplete field that has a clear button inside a TextInputLayout, and reads a form
 * type, error text and hint from XML attributes. When the field loses focus, FormUtils checks the
 * trimmed text against the form type, and an invalid value gets its error message shown. While an
 * error is shown, further typing re-checks the text and hides the error once it passes. Every edit
 * also notifies the optional FormErrorTextListener and updates the floating hint. The views are
 * lateinit, so they exist only after init has run from the constructor.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.Filterable
import android.widget.ListAdapter
import android.widget.RelativeLayout
import com.google.android.material.textfield.TextInputLayout
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.util.FormUtils

open class YPFormAutoCompleteTextView : RelativeLayout {
  private lateinit var mClearEditText: ClearAutoCompleteTextView
  private var mErrorText: String? = null
  private var mFormErrorTextListener: FormErrorTextListener? = null
  private var mHintText: String? = null
  private var mIsErrorShown: Boolean = false
  private lateinit var mContext: Context
  private lateinit var mTextInputLayout: TextInputLayout

  /**
   * Form type passed to FormUtils for both validation and error text; it is 0 unless the XML
   * attribute sets it.
   */
  var formEditTextType = 0
    private set

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context, attrs)
  }

  /**
   * Despite its name, the flag means "show the error". The error appears only when the flag is
   * true and the error text is non-empty. Otherwise it is disabled and cleared. mIsErrorShown
   * records which case happened, and afterTextChanged depends on that.
   */
  private fun displayError(isValid: Boolean) {
    var isValid = isValid
    var errorMessage: String? = null
    if (isValid && !TextUtils.isEmpty(mErrorText)) {
      isValid = true
      mTextInputLayout.isErrorEnabled = true
      errorMessage = mErrorText
    } else {
      isValid = false
      mTextInputLayout.isErrorEnabled = false
    }
    mTextInputLayout.error = errorMessage
    mIsErrorShown = isValid
  }

  private fun init(context: Context, attrs: AttributeSet?) {
    mContext = context
    if (attrs != null) {
      val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.FormEditText)
      // The three attributes are read into the form type, the error text and the hint. The typed
      // array is recycled once they have been read.
      formEditTextType = styledAttributes.getInt(3, 0)
      mErrorText = styledAttributes.getString(1)
      mHintText = styledAttributes.getString(2)
      styledAttributes.recycle()
    }
    inflate(mContext, R.layout.view_form_autocomplete_text_view, this)
    mTextInputLayout = findViewById(R.id.auto_text_input_layout)
    mClearEditText = findViewById(R.id.clear_auto_text)
    // A threshold of 1 lets suggestions appear after the first typed character.
    mClearEditText.threshold = 1
    mClearEditText.isClearButtonEnabled = true
    mClearEditText.onFocusChangeListener = object : OnFocusChangeListener {
      override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
          // Only a value that fails validation on focus loss produces an error. A valid value
          // leaves any current error state as it is.
          if (!FormUtils.validateform(this@YPFormAutoCompleteTextView.formEditTextType, this@YPFormAutoCompleteTextView.text)) {
            showDefaultError(true)
          }
        } else {
          // Gray underline tint while focused
          mClearEditText.backgroundTintList = ColorStateList.valueOf(-7829368)
        }
      }
    }
    mClearEditText.addTextChangedListener(DefaultTextChangedListener())
    if (!TextUtils.isEmpty(mHintText)) {
      mTextInputLayout.hint = mHintText
      mClearEditText.hint = mHintText
      updateFloatingHint()
    }
  }

  private fun updateFloatingHint() {
    // The floating hint is enabled only while the trimmed text is non-empty, so whitespace alone
    // keeps it off.
    mTextInputLayout.isHintEnabled = !TextUtils.isEmpty(text)
  }

  // Field text with leading and trailing characters <= ' ' stripped
  open val text: String
    get() {
      // The loop moves start forward past characters with code 32 or less, then moves end back the
      // same way. For example, "  ab " gives start 2 and end 3, which returns "ab". An empty or
      // all-space field returns "".
      val fieldText = mClearEditText.text.toString()
      var end = fieldText.length - 1
      var start = 0
      var startFound = false
      while (start <= end) {
        val isSpace = fieldText.get(if (startFound) end else start).code <= 32
        if (startFound) {
          if (!isSpace) {
            break
          }
          end--
        } else if (isSpace) {
          start++
        } else {
          startFound = true
        }
      }
      return fieldText.subSequence(start, end + 1).toString()
    }

  fun <T> setAdapter(adapter: T?) where T : ListAdapter, T : Filterable {
    // A null adapter is ignored, and any adapter set before stays in place.
    if (adapter != null) {
      mClearEditText.setAdapter(adapter)
    }
  }

  fun setErrorText(str: String?) {
    mErrorText = str
  }

  fun setFormErrorTextListener(formErrorTextListener: FormErrorTextListener?) {
    mFormErrorTextListener = formErrorTextListener
  }

  fun setHintText(str: String?) {
    mHintText = str
    // This updates only the layout's hint, not the inner field's hint, and it does not refresh the
    // floating-hint state.
    if (!TextUtils.isEmpty(mHintText)) {
      mTextInputLayout.hint = mHintText
    }
  }

  fun setOnItemClickListener(listener: AdapterView.OnItemClickListener?) {
    mClearEditText.onItemClickListener = listener
  }

  open fun setText(str: String) {
    // An empty string leaves the existing text unchanged. The cursor is clamped with minOf because
    // a length filter can make the stored text shorter than str.
    if (!TextUtils.isEmpty(str)) {
      mClearEditText.setText(str)
    }
    mClearEditText.setSelection(minOf(str.length, mClearEditText.text.length))
  }

  fun setTextInputType(type: Int) {
    mClearEditText.inputType = type
  }

  fun setTextMaxCharacters(maxCharacters: Int) {
    // Replaces any earlier input filters with a single length limit.
    mClearEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxCharacters))
  }

  fun showDefaultError(isCallFromFocusChange: Boolean) {
    // Recomputes the message from the current type and trimmed text. A true argument shows it, and
    // a false argument hides it.
    mErrorText = FormUtils.getErrorString(mContext, this.formEditTextType, this.text)
    displayError(isCallFromFocusChange)
  }

  inner class DefaultTextChangedListener : TextWatcher {
    override fun afterTextChanged(editable: Editable) {
      // This only runs while the field has focus and an error is showing. Once the text validates,
      // showDefaultError(false) clears the error.
      if (mClearEditText.hasFocus() && mIsErrorShown) {
        if (FormUtils.validateform(this@YPFormAutoCompleteTextView.formEditTextType, this@YPFormAutoCompleteTextView.text)) {
          showDefaultError(false)
        }
      }
      if (mFormErrorTextListener != null) {
        mFormErrorTextListener!!.onFormTextChanged()
      }
      updateFloatingHint()
    }

    override fun beforeTextChanged(
      charSequence: CharSequence,
      start: Int,
      count: Int,
      after: Int
    ) {

    }

    override fun onTextChanged(
      charSequence: CharSequence,
      start: Int,
      before: Int,
      count: Int
    ) {
      if (mClearEditText.isClearButtonEnabled) {
        val shouldEnableClearButton =
          if (mClearEditText.hasFocus()) !TextUtils.isEmpty(mClearEditText.text.toString()) else false
        // The clear button shows only when the field is focused and non-empty. setClearVisible is
        // skipped when the button is already visible and should stay that way.
        if (!(shouldEnableClearButton && mClearEditText.isButtonVisible)) {
          mClearEditText.setClearVisible(shouldEnableClearButton)
        }
      }
    }
  }
}
