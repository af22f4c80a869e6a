/*
 * Lets the user report credit-card gas prices for one station, whose station and ranking come in
 * the launching intent extras "biz" and "rank". onCreate only reads those extras, and onResume
 * binds the station card and the four grade rows, so both extras must be present or the `!!` calls
 * throw. Each grade row's tag holds its entered price as a Double, and a null tag means nothing
 * was entered for that grade. On submit, onClick copies the tags into the reported-price fields,
 * calls execBG(1) and finishes, while runTask with id 1 builds a ReportPriceTask from those
 * fields.
 */
package com.pelnonix.android.ypmobile

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesRanking
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.task.ReportPriceTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.GasPriceReportingListItem

class ReportPriceActivity : YPContainerActivity(), View.OnClickListener {
    private var mStation: GasStation? = null
    private var mRanking: GasPricesRanking? = null
    /**
     * Captured when the activity object is constructed, so runTask can report how long the screen
     * was shown before submit; for example, created at 10,000 ms and submitted at 55,000 ms gives
     * 45,000.
     */
    private val DISPLAY_START_TIME = System.currentTimeMillis()
    /**
     * These stay 0.0 for any grade whose row tag is null at submit, so unreported grades are
     * passed to the task as 0.0.
     */
    private var mReportedRegularPrice = 0.0
    private var mReportedMidPrice = 0.0
    private var mReportedPremiumPrice = 0.0
    private var mReportedDieselPrice = 0.0

    /**
     * Leaves at once when no row has a tag; otherwise it asks for confirmation so entered prices
     * are not dropped silently.
     */
    private fun setupClosingDialog() {
        if (findViewById<View>(R.id.gas_price_regular).tag == null && findViewById<View>(R.id.gas_price_midgrade).tag == null && findViewById<View>(
                R.id.gas_price_premium
            ).tag == null && findViewById<View>(R.id.gas_price_diesel).tag == null) {

            finish()
        } else {
            // The dialog is not cancelable, so only its two buttons close it; "Go back" just
            // dismisses it and the activity stays open.
            val builder = AlertDialog.Builder(this@ReportPriceActivity)

            builder.setMessage("You have not submitted a gas price yet.")
                .setCancelable(false)
                .setPositiveButton(
                    "Yes"
                ) { dialog, id ->
                    val data = Intent()
                    // Confirming the exit reports RESULT_CANCELED to the caller with an empty
                    // intent.
                    setResult(RESULT_CANCELED, data)
                    onSoftBackPressed()
                    finish()
                }
                .setNegativeButton(
                    "Go back"
                ) { dialog, id -> dialog.cancel() }
            val alert = builder.create()
            alert.setTitle("Do you want to leave?")

            alert.show()
        }
    }

    /**
     * Used for the toolbar back arrow so it follows the same confirmation path as the hardware
     * back in onBackPressed.
     */
    private val onBackClickListener =
        View.OnClickListener { setupClosingDialog() }

    /**
     * Runs on every onResume, so the card and its listeners are rebound each time the screen comes
     * back.
     */
    private fun setupGasBusinessCard() {
        (findViewById<View>(R.id.bpp_business_title) as TextView).text =
            mStation!!.brandName
        // The logo is loaded only when the station has a non-empty image path; otherwise the view
        // keeps what the layout gives it.
        if (!TextUtils.isEmpty(mStation!!.chainImagePath)) {
            Glide.with(this)
                .load(mStation!!.chainImagePath)
                .into(findViewById<View>(R.id.bpp_gas_station_logo) as ImageView)
        }
        (findViewById<View>(R.id.gas_mip_report_price_label) as TextView).text =
            Html.fromHtml("Please report <b>credit</b> prices.")
        val regView = findViewById<View>(R.id.gas_price_regular) as GasPriceReportingListItem
        // Each row gets the station, the ranking and a grade key, and its callback is routed to
        // onClick so row clicks share the activity's handling.
        regView.setData(mStation!!, mRanking!!, "regular"){ v ->
            onClick(v)}
        val midView = findViewById<View>(R.id.gas_price_midgrade) as GasPriceReportingListItem
        midView.setData(mStation!!, mRanking!!, "midgrade") { v ->
            onClick(v)}
        val premView = findViewById<View>(R.id.gas_price_premium) as GasPriceReportingListItem
        premView.setData(mStation!!, mRanking!!, "premium") { v ->
            onClick(v)}
        val dieselView = findViewById<View>(R.id.gas_price_diesel) as GasPriceReportingListItem
        dieselView.setData(mStation!!, mRanking!!, "diesel") { v ->
            onClick(v)}
        val submitBtn = findViewById<View>(R.id.gas_price_submit)
        submitBtn.setOnClickListener{ v ->
            onClick(v)}
    }

    override fun onBackPressed() {
        setupClosingDialog()
    }

    /**
     * A click with the correct-report id only enables submit, the submit button is handled in the
     * next branch, and any other id is ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.gas_price_report_correct) {
            findViewById<View>(R.id.gas_price_submit).isEnabled = true
        } else if (v.id == R.id.gas_price_submit) {
            // The thank-you toast is shown before the task starts, so it appears even if execute
            // fails later.
            Toast.makeText(this,"Thank you! We are reviewing your gas prices submission.",Toast.LENGTH_LONG).show()
            // A tag that is not a Double would throw ClassCastException here.
            if (findViewById<View>(R.id.gas_price_regular).tag != null) {
                mReportedRegularPrice = findViewById<View>(R.id.gas_price_regular).tag as Double
            }
            if (findViewById<View>(R.id.gas_price_midgrade).tag != null) {
                mReportedMidPrice = findViewById<View>(R.id.gas_price_midgrade).tag as Double
            }
            if (findViewById<View>(R.id.gas_price_premium).tag != null) {
                mReportedPremiumPrice = findViewById<View>(R.id.gas_price_premium).tag as Double
            }
            if (findViewById<View>(R.id.gas_price_diesel).tag != null) {
                mReportedDieselPrice = findViewById<View>(R.id.gas_price_diesel).tag as Double
            }
            // Starts the report with id 1, which runTask handles; the price fields must be set
            // before this call.
            execBG(1)
            val data = Intent()
            setResult(RESULT_OK, data)

            // Finishes with RESULT_OK right after starting the task, without waiting for its
            // outcome.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_gas_price)
        mStation = intent.getParcelableExtra("biz")
        mRanking = intent.getParcelableExtra("rank")
    }

    override fun onPause() {
        super.onPause()
        val imm =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard using the scroll view's window token so it does not stay up when
        // the screen is left.
        imm.hideSoftInputFromWindow(findViewById<View>(R.id.bpp_main_page_scroll_view).windowToken, 0)
    }

    override fun onResume() {
        super.onResume()
        val toolbar = actionBarToolbar
        showToolbarDefaultItems(false)
        // Tags the toolbar with the screen enum; the toolbar must exist or the `!!` throws.
        toolbar!!.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.MIP_BUSINESS_DETAIL)
        enableToolbarBackButton(true, onBackClickListener)
        val layoutParams = Toolbar.LayoutParams(
            Toolbar.LayoutParams.MATCH_PARENT,
            Toolbar.LayoutParams.WRAP_CONTENT)
        layoutParams.marginEnd =
            resources.getDimension(R.dimen.search_box_left_right_margin).toInt()
        toolbar.title = "Report Prices"
        toolbar.setTitleTextColor(Color.BLACK)

        setupGasBusinessCard()
    }

    override fun runTask(id: Int, vararg params: Any?) {
        if (id == 1) {
            val task = ReportPriceTask(this)
            task.setPrices("credit",
                mReportedRegularPrice,
                mReportedMidPrice,
                mReportedPremiumPrice,
                mReportedDieselPrice)
            // Location is optional, and without a last known location the task is sent without
            // coordinates.
            val lastLoc = Data.appSession().lastDeviceLocation
            if (lastLoc != null) {
                task.setDeviceLocation(lastLoc.latitude, lastLoc.longitude)
            }
            task.setYPId(mStation!!.ypid)
            val timeToSubmit = System.currentTimeMillis() - DISPLAY_START_TIME
            task.setTimeFromViewToSubmit(timeToSubmit)
            // set the logged in user info
            val user = Data.appSession().user
            // The token and user id are added only for a user signed in to YP; otherwise the
            // report is sent without them.
            if (user != null && user.isSignedInToYP) {
                task.setAccessToken(user.accessToken)
                task.setUserId(user.profile.userId)
            }
            // An exception thrown by execute is caught and shown as a 1.5-second custom message
            // instead of crashing the screen.
            try {
                task.execute()
            } catch (e: Exception) {
                var toastUtil = ToastUtil(this);
                toastUtil.showCustomMessage("\"Sorry. We might have hit a little glitch. Please try again.", 1500)
            }
        }
    }

    companion object
}
