/*
 * Shows one onboarding pager page whose background image comes from an OOBEItem. The companion
 * factory packs the item's image and two text resource ids into the fragment's arguments bundle.
 * onCreate copies them into fields, and onCreateView inflates the page layout and sets the image
 * from the stored id. Arguments must be attached before onCreate runs, because that is the only
 * place they are read.
 */
package com.pelnonix.android.ypmobile.oobe

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.pelnonix.android.ypmobile.R

class OOBEViewPagerItemFragment : Fragment() {
    companion object {
        private const val IMAGE_RES_ID_KEY = "image_resource_id"
        private const val TOP_LINE_RES_ID_KEY = "top_line_resource_id"
        private const val BOTTOM_LINE_RES_ID_KEY = "bottom_line_resource_id"
        fun instantiateWithArgs(context: Context?, oobeItem: OOBEItem): OOBEViewPagerItemFragment {
            // A null context throws here. The instance is built from the class name, so the class
            // must keep its no-argument constructor.
            val fragment = Fragment.instantiate(context!!, OOBEViewPagerItemFragment::class.java.name) as OOBEViewPagerItemFragment
            val args = Bundle()
            args.putInt(IMAGE_RES_ID_KEY, oobeItem.mImageResourceId)
            args.putInt(TOP_LINE_RES_ID_KEY, oobeItem.mTopLineResourceId)
            args.putInt(BOTTOM_LINE_RES_ID_KEY, oobeItem.mBottomLineResourceId)
            fragment.arguments = args
            return fragment
        }
    }

    private var mImageResourceId = 0
    private var mBottomLineResourceId = 0
    private var mTopLineResourceId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initArguments()
    }

    private fun initArguments() {
        val args = arguments
        // Without arguments every id stays 0, and the image view is then given resource id 0.
        if (args != null) {
            mImageResourceId = args.getInt(IMAGE_RES_ID_KEY)
            mTopLineResourceId = args.getInt(TOP_LINE_RES_ID_KEY)
            mBottomLineResourceId = args.getInt(BOTTOM_LINE_RES_ID_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.view_oobe_viewpager, container, false)
        initViews(v)
        v.tag = "OOBEVIEW"
        return v
    }

    private fun initViews(v: View) {
        val topBGImage = v.findViewById<ImageView>(R.id.oobe_top_layer_background)
        topBGImage.setImageResource(mImageResourceId)
    }
}
