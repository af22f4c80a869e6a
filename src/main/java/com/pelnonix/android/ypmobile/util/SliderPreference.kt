/*
 * Holds a float setting from 0.00 to 1.00 and edits it in a dialog with a SeekBar of 0–100 steps
 * beside a text label. The seek bar maps the stored value to progress and back as value × 100 and
 * progress / 100. The label follows every progress change. On a positive close, the new value is
 * offered to the change listener. Assigning value persists it and notifies only on a real change.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.content.res.TypedArray
import android.preference.DialogPreference
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil

class SliderPreference(context: Context?, attrs: AttributeSet?) : DialogPreference(context, attrs), SeekBar.OnSeekBarChangeListener  {

  private var m_value: Float = 0f
  private var m_seekBar: SeekBar? = null

  private var m_textView: TextView? = null
  private var m_valueSet: Boolean = false

  var value: Float
    get() = m_value
    set(value) {
      val changed = m_value != value
      // m_valueSet makes the first assignment persist even when it equals the initial 0f. Later
      // equal values are skipped.
      if (changed || !m_valueSet) {
        m_value = value
        m_valueSet = true
        persistFloat(value)
        if (changed) {
          notifyChanged()
        }
      }
    }

  override fun onCreateDialogView(): View {
    m_seekBar = SeekBar(context)
    val seekBar = m_seekBar!!

    seekBar.max = 100 //0.00-1.00
    // Conversion truncates, e.g. 0.555 becomes progress 55 (shown as "0.55").
    seekBar.progress = (m_value * 100).toInt()
    seekBar.setOnSeekBarChangeListener(this)

    m_textView = TextView(context)
    val textView = m_textView!!

    textView.text = formatSliderValue(seekBar.progress)

    val padding = ViewUtil.convertDp(16, context)

    return LinearLayout(context).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(padding, padding, padding, padding)
      addView(m_seekBar)
      addView(m_textView)

      // The cast holds only after addView, which gives the SeekBar LinearLayout params. A weight
      // of 1 lets the bar take the width left over by the label.
      var params = seekBar.layoutParams as LinearLayout.LayoutParams
      params.weight = 1f
    }
  }

  override fun onDialogClosed(positiveResult: Boolean) {
    if (positiveResult) {
      val seekBar = m_seekBar!!
      // Offers progress/100 to the change listener, e.g. 75 → 0.75, and assigns it to value if
      // the listener accepts it.
      val newValue = seekBar.progress / 100f
      if (callChangeListener(newValue)) {
        value = newValue
      }
    }
  }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
    // The XML default must be present and is returned as a String; onSetInitialValue parses it
    // with toFloat.
    return a.getString(index)!!
  }

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    m_textView?.text = formatSliderValue(progress)
  }

  override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
    // When restoring, the current m_value is the fallback if nothing was persisted yet.
    val initialVal = if (restoreValue) getPersistedFloat(m_value)
    else (defaultValue as String).toFloat()
    value = initialVal
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {
  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {
  }

  companion object {
    /**
     * Formats hundredths with two decimals, e.g. 5 gives "0.05", 75 gives "0.75" and 100 gives
     * "1.00".
     */
    private fun formatSliderValue(value: Int): String {
      val whole = value / 100
      val decimal = value % 100
      return StringBuilder().apply {
        append(whole)
        append(".")
        if (decimal < 10) append("0")
        append(decimal)
      }.toString()
    }
  }
}
