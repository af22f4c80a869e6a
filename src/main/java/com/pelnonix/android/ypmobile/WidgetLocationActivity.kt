/*
 * Lets the user pick the widget location by opening the location search for a result, then stores
 * that choice and refreshes the widgets. A returned location whose source is 0 clears the stored
 * widget location. Any other source is copied field by field into a JSON object and saved as its
 * string form. The activity finishes once its window gains focus.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.intent.SearchIntent
import org.json.JSONObject

// this Activity serves as an interface for the user to set their widget location
class WidgetLocationActivity : YPActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance skips launching search again, so only the first creation starts the
        // request.
        if (savedInstanceState != null) {
            return
        }

        val intent = SearchIntent(this)
        intent.setSearchTypeLocation()
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            // Throws on the next line if the result carries no "location" extra.
            val location = data.getParcelableExtra<Location>("location")

            if (location!!.source == 0) {
                Data.userSettings().widgetLocation().set(null)
                YPWidgetBaseProvider.manuallyUpdate(this)
            } else {
                try {
                    val data = JSONObject()
                    data.put("accurate", location.accurate)
                    data.put("city", location.city)
                    data.put("fullName", location.fullName)
                    data.put("latitude", location.latitude)
                    data.put("longitude", location.longitude)
                    data.put("source", location.source)
                    data.put("state", location.state)
                    data.put("street", location.street)
                    data.put("zip", location.zip)

                    Data.userSettings().widgetLocation().set(data.toString())
                    YPWidgetBaseProvider.manuallyUpdate(this)
                } catch (ex: Exception) {
                    // On a JSON error the stored location and the widgets stay unchanged; the
                    // failure is only printed.
                    ex.printStackTrace()
                }

            }
        }
    }

    /**
     * Focus returns after the search screen closes and its result is delivered, so this closes the
     * activity once the location has been handled.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            finish()
        }
    }
}
