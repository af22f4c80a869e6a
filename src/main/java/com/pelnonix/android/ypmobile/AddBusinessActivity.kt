/*
 * Collects a business the results lack and submits it. The toolbar's Submit item checks the name,
 * shows a loading dialog and hands the form fields to task 1 through execBG. runTask then posts
 * the outcome back through execUI as task 2 or task 3. The fields are read only once, when Submit
 * is tapped, into the map that getListingParams builds.
 */
package com.pelnonix.android.ypmobile

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityAddBusinessBinding
import com.pelnonix.android.ypmobile.task.AddBusinessTask

/**
 * Tells about a business the results do not list: its name, phone, city, state and any notes go
 * out as a listing improvement. City and state start from the intent's "city" and "state".
 */
class AddBusinessActivity : YPContainerActivity(), View.OnClickListener {
    private lateinit var binding: ActivityAddBusinessBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddBusinessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives null here, which leaves the field empty for the user to fill in.
        binding.addBusinessEditCity.setText(intent.getStringExtra("city"))
        binding.addBusinessEditState.setText(intent.getStringExtra("state"))
        setUpToolbar()
    }

    private fun setUpToolbar() {
        val toolbarItem = binding.toolbarActionbar
        enableToolbarSearchBackButton(toolbarItem.toolbarActionbar)
        reformToolbarTitle(getString(R.string.add_business), toolbarItem.toolbarActionbar, true)
        toolbarItem.toolbarRightMenuItem.setText(R.string.submit)
        toolbarItem.toolbarRightMenuItem.visibility = View.VISIBLE
        // The activity is its own listener, so onClick tells this item apart by its view id.
        toolbarItem.toolbarRightMenuItem.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.toolbar_right_menu_item) {
            // A business needs at least its name.
            if (TextUtils.isEmpty(binding.addBusinessEditName.text.toString().trim())) {
                binding.addBusinessEditName.error = getString(R.string.add_business_name_required)
                return
            }
            showLoadingDialog()
            execBG(1, getListingParams())
        }
    }

    private fun getListingParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["listing_improvement[name]"] = binding.addBusinessEditName.text.toString().trim()
        params["listing_improvement[phones]"] = binding.addBusinessEditPhoneNumber.text.toString().trim()
        // City and state are joined with a comma and a space, e.g. "Austin" and "TX" give "Austin,
        // TX"; two empty fields still give ", ".
        params["listing_improvement[address]"] = binding.addBusinessEditCity.text.toString().trim() + ", " + binding.addBusinessEditState.text.toString().trim()
        params["listing_improvement[feedback]"] = binding.addBusinessEditAdditionalInfo.text.toString().trim()
        params["listing_improvement[source]"] = "YPMOBILE"
        return params
    }

    /**
     * Id 1 sends the listing in the background, id 2 thanks the user and closes the screen, id 3
     * reports a failed submission and keeps the form.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            1 -> try {
                val task = AddBusinessTask(this)
                val user = Data.appSession().user
                if (user != null && user.isSignedInToYP) {
                    task.setAccessToken(user.accessToken)
                }
                // params[0] is the map from getListingParams that onClick passed to execBG.
                task.setPostParams(params[0] as HashMap<String, String>)
                task.execute()
                // Task 2 runs only if execute returns without throwing; any exception, a failed
                // cast included, leads to task 3 instead.
                execUI(2)
            } catch (e: Exception) {
                e.printStackTrace()
                execUI(3)
            }
            2 -> {
                hideLoadingDialog()
                // RESULT_OK is set before the dialog, so the caller sees it once OK finishes the
                // screen.
                setResult(RESULT_OK)
                // The dialog cannot be cancelled, so its OK button is the only way to close it,
                // and that button finishes the activity.
                AlertDialog.Builder(this).setMessage(R.string.add_business_thanks).setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> finish() }.show()
            }
            3 -> {
                hideLoadingDialog()
                // The screen stays open with the form filled, so the user can tap Submit again.
                showMessageDialog(getString(R.string.add_business_failed))
            }
            else -> super.runTask(taskId, *params)
        }
    }
}
