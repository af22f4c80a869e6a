/*
 * Shows a business's 360 panorama by jumping the panorama view to the business's yp360 id, and
 * titles the toolbar with the business name on each resume. The business comes from the "business"
 * extra and is required by both methods.
 */
package com.pelnonix.android.ypmobile

import android.os.Bundle
import com.rallerex.android.panoramaui.ESPanoramaWrapperView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.log.LogClickListener

class YP360DetailActivity() : YPContainerActivity() {
    private var mBusiness: Business? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBusiness = intent.getParcelableExtra("business")
        setContentView(R.layout.activity_yp360_detail)
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener[this])
        val panoramaWrapper = findViewById(R.id.yp360_detail_panorama) as ESPanoramaWrapperView
        // The id is widened to Long for the panorama call; a missing business throws here.
        panoramaWrapper.jumpToVideoScape(mBusiness!!.yp360Id.toLong())
    }

    override fun onResume() {
        super.onResume()
        val actionBarToolbar = actionBarToolbar!!
        enableToolbarBackButton()
        actionBarToolbar.title = mBusiness!!.name
    }
}
