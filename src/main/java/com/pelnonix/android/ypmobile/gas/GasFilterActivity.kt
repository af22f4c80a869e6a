/*
 * Shows a gas-station filter screen built from the GasStationFilters passed in under the "filter"
 * extra, and hands the edited object back. onCreate registers this activity as each amenity
 * checkbox's listener and then copies the matching flag into the box, so onCheckedChanged writes
 * every later toggle straight into the shared mGasStationFilters. The brand spinner writes its
 * position and name into the same object. The apply button returns it with RESULT_OK, the left
 * toolbar item closes without setting a result, and the right item resets brand and checkboxes in
 * place.
 */
package com.pelnonix.android.ypmobile.gas

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.WindowCompat
import androidx.core.view.children
import androidx.core.widget.CompoundButtonCompat
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.databinding.ActivityGasFilterBinding
import com.pelnonix.android.ypmobile.log.SRPLogging

class GasFilterActivity : YPContainerActivity(),
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    private lateinit var binding: ActivityGasFilterBinding

    /**
     * Filter state is edited in place and returned on apply; the `!!` accesses throughout mean the
     * launching intent must carry a GasStationFilters under "filter", or onCreate fails on first
     * use.
     */
    private var mGasStationFilters: GasStationFilters? = null

    private fun setCBButtonTint() {
        // Order matters: a ColorStateList picks the first matching state set, and the empty set
        // matches every state, so the checked entry must come first. Checked boxes get the blue
        // color and all others get white.
        val states =
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(),
            )

        val colors =
            intArrayOf(
                getColor(R.color.checkbox_blue_color),
                getColor(R.color.checkbox_white_color),
            )

        // Every child of containerAmenities is cast to CheckBox, so that container must hold only
        // checkboxes; the reset branch of onClick relies on the same.
        binding.containerAmenities.children.forEach {
            val checkbox = it as CheckBox
            CompoundButtonCompat.setButtonTintList(checkbox, ColorStateList(states, colors))
        }
    }

    private fun setDualToolBarItemsVisibility() {
        showDualActionToolBarItem(R.id.toolbar_left_menu_item, getString(android.R.string.cancel), this, true)
        showDualActionToolBarItem(R.id.toolbar_center_title_item, getString(R.string.filters), this, true)
        showDualActionToolBarItem(R.id.toolbar_right_menu_item, getString(R.string.reset), this, true)
        showToolbarDefaultItems(false)

        findViewById<View>(R.id.toolbar_actionbar).apply {
            setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }

    override fun onCheckedChanged(
        button: CompoundButton,
        isChecked: Boolean,
    ) {
        // Each amenity checkbox maps to one filter flag, and ids not listed are ignored. This
        // fires whenever a box's checked state changes, including when onCreate sets the initial
        // state or reset unchecks everything, so those paths also update the filter through here.
        when (button.id) {
            R.id.button_discount ->
                mGasStationFilters!!.isHasCashDiscount = isChecked
            R.id.button_atm ->
                mGasStationFilters!!.isHasAtm = isChecked
            R.id.button_auto ->
                mGasStationFilters!!.setHasAutoRepair(isChecked)
            R.id.button_emergency ->
                mGasStationFilters!!.setHasEmergencyService(isChecked)
            R.id.button_24hours ->
                mGasStationFilters!!.isOpen247 = isChecked
            R.id.button_car_wash ->
                mGasStationFilters!!.setHasCarWash(isChecked)
            R.id.button_store ->
                mGasStationFilters!!.setHasStore(isChecked)
            R.id.button_eatery ->
                mGasStationFilters!!.setHasEatery(isChecked)
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        val returnIntent = Intent()
        when (id) {
            R.id.filter_apply -> {
                SRPLogging.loggingFilterClick(this, "2625")
                // Clears the reset marker before the filter travels back to the caller as the
                // "filter" extra.
                mGasStationFilters!!.setReset(false)
                returnIntent.putExtra("filter", mGasStationFilters)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
            // No setResult is called here, so the caller gets the default cancelled result and no
            // filter back.
            R.id.toolbar_left_menu_item -> finish()

            R.id.toolbar_right_menu_item -> {
                // Reset puts the brand back to spinner index 1 with name "All". Unchecking each
                // box below clears its amenity flag via onCheckedChanged. Nothing is returned
                // until apply is pressed.
                mGasStationFilters!!.gasBrandSelect = 1
                mGasStationFilters!!.setGasName("All")

                binding.gasBrand.setSelection(1)
                binding.containerAmenities.children.forEach {
                    val checkbox = it as CheckBox
                    checkbox.isChecked = false
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The page name is set both here, before super.onCreate, and again in onResume, so it is
        // in place on first creation and on every return to the screen.
        SRPLogging.setFilterPageName(2)
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setNavigationBarMargin()

        binding = ActivityGasFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mGasStationFilters = intent.getParcelableExtra("filter")

        // The spacer height comes from the caller's "marginTop" extra, or 0 if absent; the cast
        // requires transparent_view to sit in a LinearLayout.
        val actionbarMarginTop = intent.getIntExtra("marginTop", 0)
        val transparent: View = findViewById(R.id.transparent_view)
        val layoutParams: LinearLayout.LayoutParams =
            transparent.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = actionbarMarginTop
        transparent.layoutParams = layoutParams

        ViewUtil.adjustTextViewMargins(window.decorView)

        setDualToolBarItemsVisibility()

        // The listener is attached before isChecked is assigned, so a box whose saved flag is true
        // triggers onCheckedChanged, which writes the same value back.
        binding.buttonDiscount.setOnCheckedChangeListener(this)
        binding.buttonDiscount.isChecked = mGasStationFilters!!.isHasCashDiscount

        binding.buttonAtm.setOnCheckedChangeListener(this)
        binding.buttonAtm.isChecked = mGasStationFilters!!.isHasAtm

        binding.buttonAuto.setOnCheckedChangeListener(this)
        binding.buttonAuto.isChecked = mGasStationFilters!!.hasAutoRepair()

        binding.buttonEmergency.setOnCheckedChangeListener(this)
        binding.buttonEmergency.isChecked = mGasStationFilters!!.hasEmergencyService()

        binding.button24hours.setOnCheckedChangeListener(this)
        binding.button24hours.isChecked = mGasStationFilters!!.isOpen247

        binding.buttonCarWash.setOnCheckedChangeListener(this)
        binding.buttonCarWash.isChecked = mGasStationFilters!!.hasCarWash()

        binding.buttonStore.setOnCheckedChangeListener(this)
        binding.buttonStore.isChecked = mGasStationFilters!!.hasStore()

        binding.buttonEatery.setOnCheckedChangeListener(this)
        binding.buttonEatery.isChecked = mGasStationFilters!!.hasEatery()

        binding.filterApply.setOnClickListener(this)

        setCBButtonTint()

        // setting onItemSelectedListener to gas brand spinner

        val gasBrandList = ArrayList<String>()

        // Copied into a list whose indices match spinner positions, so onItemSelected can read the
        // brand name by position.
        for (item in resources.getStringArray(R.array.gas_brand)) {
            gasBrandList.add(item)
        }
        val spinner = findViewById<AppCompatSpinner>(R.id.gas_brand)
        spinner!!.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Position 0 is skipped, so selecting it leaves brand and name unchanged; any
                    // later position also flips the spinner tag from false to true.
                    if (position > 0) {
                        mGasStationFilters!!.gasBrandSelect = position
                        mGasStationFilters!!.setGasName(gasBrandList[position])
                        spinner.tag = true
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
        val gasAdapter = GasBrandAdapter(this, gasBrandList)

        spinner.adapter = gasAdapter
        spinner.tag = false
        // coerceAtLeast keeps the initial selection off index 0: a stored gasBrandSelect of 0 or
        // less selects index 1, while 3 stays 3.
        spinner.setSelection(mGasStationFilters!!.gasBrandSelect.coerceAtLeast(1))
    }

    override fun onResume() {
        super.onResume()
        SRPLogging.setFilterPageName(2)
        setDualToolBarItemsVisibility()
    }

    companion object
}
