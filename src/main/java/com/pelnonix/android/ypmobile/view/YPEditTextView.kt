/*
 * Edit text that, when built, sets its left padding to 4 dp and its right padding to the
 * edit_text_padding dimension, keeping its current top and bottom padding.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

class YPEditTextView : EditText {
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context)
  }

  private fun init(context: Context) {
    val padding = resources.getDimension(R.dimen.edit_text_padding).toInt()
    setPadding(ViewUtil.convertDp(4, context), paddingTop, padding, paddingBottom)
  }
}
