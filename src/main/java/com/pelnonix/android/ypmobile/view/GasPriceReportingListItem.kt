/*
 * Lets the user confirm or correct one grade's price at a station and keeps the result as this
 * view's tag. setData must run first: it stores the station, grade and outer listener, routes the
 * two buttons and the row to onClick, and attaches this object as the edit field's text watcher.
 * Choosing "inaccurate" or tapping the row swaps the price display for the edit field.
 * onTextChanged then reformats each keystroke into d.dd and writes the price to the tag, while
 * "correct" stores the station's current price there. Every onClick is forwarded to the outer
 * listener.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.GasPricesRanking
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.gas.GasPriceView
import com.pelnonix.android.ypmobile.util.UIUtil
import java.util.regex.Pattern

class GasPriceReportingListItem : RelativeLayout, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private var mGrade: String? = null
    private var mStation: GasStation? = null
    private var mContext: Context? = null
    /**
     * Null until setData runs, and most methods dereference it with !!.
     */
    var mEditText: EditText? = null
    private var mOnClickListener: View.OnClickListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        this.mContext = context
        inflate(context, R.layout.listitem_gas_price_report, this)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Programmatically delete/insert characters from the User's input to make sure that it retains the format #.## (one digit, dot, two digits).
     * Please remember that whatever character we insert or delete, it will trigger a new call to the listener.
     */
    override fun onTextChanged(chars: CharSequence, start: Int, before: Int, count: Int) {
        var check = chars.toString()

        // Each setText below calls this method again, and the recursion stops once the text
        // matches this pattern.
        if (!Pattern.matches("^(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})", check)) {  // input already in price format needs no reformatting

            check = chars.toString()
            // Trace from "0.00": typing 3 gives "0.003", then digits "0003", trimmed to "003",
            // giving "0.03". Typing 4 gives "0.34", and 5 gives "3.45". Typing 6 gives "3.456",
            // which setLength cuts back to "3.45", so later digits are dropped.
            check = "" + check.replace("[^\\d]".toRegex(), "")

            val priceStr = StringBuilder(check)

            // Zeros are stripped only down to three digits, keeping "003" so it can become "0.03".
            while (priceStr.length > 3 && priceStr[0] == '0') {
                priceStr.deleteCharAt(0)
            }

            while (priceStr.length < 3) {
                priceStr.insert(0, '0')
            }

            // The point always follows the first digit, so the result has exactly one digit before
            // it.
            priceStr.insert(1, '.')

            val price = priceStr.toString().toDouble()

            if (price < 1) {
                // From 0.10 to 0.99, each keystroke also tells the outer listener as if the
                // correct button had been pressed.
                if (price >= 0.1) {
                    findViewById<View>(R.id.gas_price_correct_check_mark).visibility = View.VISIBLE
                    mOnClickListener!!.onClick(findViewById(R.id.gas_price_report_correct))
                }
                mEditText!!.setText(priceStr.toString())
                Selection.setSelection(mEditText!!.text, priceStr.toString().length)
                findViewById<View>(R.id.gas_report_fraction).visibility = View.GONE
            } else {
                // At 1 or more, the text is cut to four characters (d.dd) and the cursor is placed
                // at the end.
                priceStr.setLength(4)
                mEditText!!.setText(priceStr.toString())
                Selection.setSelection(mEditText!!.text, 4)
                findViewById<View>(R.id.gas_report_fraction).visibility = View.VISIBLE
                findViewById<View>(R.id.gas_price_correct_check_mark).visibility = View.VISIBLE
            }

            // A zero price leaves the tag unchanged, and entering edit mode has already set it to
            // null.
            if (priceStr.toString().toDouble() > 0) {
                // store the entered price with 0.009 added
                tag = priceStr.toString().toDouble() + 0.009
            }
        }
    }


    override fun afterTextChanged(s: Editable) {

    }

    /**
     * Returning false leaves the editor action to the default handling.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return false
    }


    override fun onClick(view: View) {
        // Entering edit mode clears the tag so no earlier price remains. Setting "0" runs
        // onTextChanged, which turns it into "0.00".
        if (view.id == R.id.gas_price_report_inaccurate || view.id == R.id.gas_price_layout) {
            findViewById<View>(R.id.gas_price_report_inaccurate).visibility = View.GONE
            findViewById<View>(R.id.gas_price_report_correct).visibility = View.GONE
            findViewById<View>(R.id.mip_gas_price).visibility = View.GONE
            findViewById<View>(R.id.gas_price_correct_check_mark).visibility = View.GONE
            mEditText!!.visibility = View.VISIBLE
            mEditText!!.requestFocus()
            mEditText!!.setText("0")
            tag = null
            showKeyboard()
        }  else if (view.id == R.id.gas_price_report_correct) {
            findViewById<View>(R.id.gas_price_report_inaccurate).visibility = View.GONE
            findViewById<View>(R.id.gas_price_report_correct).visibility = View.GONE
            findViewById<View>(R.id.gas_price_correct_check_mark).visibility = View.VISIBLE
            // Confirming stores the station's existing price for this grade as the tag.
            tag = mStation!!.getPrice(mGrade)
        }
        // Every click reaches here, whatever its view id, so the outer listener must be set.
        mOnClickListener!!.onClick(view)
    }

    fun setData(gasStation: GasStation, ranking: GasPricesRanking, grade: String?, onClickListener: View.OnClickListener?) {
        this.mOnClickListener = onClickListener
        mStation = gasStation
        mGrade = grade
        findViewById<View>(R.id.gas_price_report_inaccurate).setOnClickListener(this)
        findViewById<View>(R.id.gas_price_report_correct).setOnClickListener(this)
        findViewById<View>(R.id.gas_price_layout).setOnClickListener(this)

        var textView = findViewById<TextView>(R.id.mip_gas_grade)
        // grade must be non-null here.
        textView.text = UIUtil.capitalize(grade!!)

        val priceView = findViewById<GasPriceView>(R.id.mip_gas_price)
        priceView.setPrice(gasStation.getPrice(grade))
        // Same indicator-to-rank mapping as the read-only price row.
        if (gasStation.getPriceIndicator(grade).equals("Best", ignoreCase = true)) {
            priceView.setRank(2)
        } else if (gasStation.getPriceIndicator(grade).equals("Great", ignoreCase = true)) {
            priceView.setRank(3)
        } else if (gasStation.getPriceIndicator(grade).equals("Good", ignoreCase = true)) {
            priceView.setRank(1)
        } else {
            priceView.setRank(0)
        }

        mEditText = findViewById(R.id.newly_reported_gas_price_edit_text)
        mEditText!!.addTextChangedListener(this)
        mEditText!!.setOnEditorActionListener(this)
        mEditText!!.setImeOptions(EditorInfo.IME_ACTION_NONE)
        // keep the cursor at the end on every key press
        mEditText!!.setOnKeyListener { v, keyCode, event ->
            mEditText!!.setSelection(mEditText!!.text.length)
            false
        }

        mEditText!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Empty text or a zero value such as "0.00" counts as no new price: the buttons
                // and the original price come back and the field is hidden.
                if (mEditText!!.text.toString().length == 0 || mEditText!!.text.toString().toDouble() == 0.0) {
                    findViewById<View>(R.id.gas_price_report_inaccurate).visibility = View.VISIBLE
                    findViewById<View>(R.id.gas_price_report_correct).visibility = View.VISIBLE
                    findViewById<View>(R.id.mip_gas_price).visibility = View.VISIBLE
                    findViewById<View>(R.id.gas_report_fraction).visibility = View.GONE
                    findViewById<View>(R.id.gas_price_correct_check_mark).visibility = View.GONE
                    mEditText!!.visibility = View.GONE
                } else {
                    findViewById<View>(R.id.gas_report_fraction).visibility = View.VISIBLE
                    findViewById<View>(R.id.gas_price_correct_check_mark).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Needs mContext and mEditText, which are set by init and setData. SHOW_FORCED keeps the
     * keyboard open until it is explicitly hidden.
     */
    fun showKeyboard() {
        val inputMgr = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)
    }

    companion object
}
