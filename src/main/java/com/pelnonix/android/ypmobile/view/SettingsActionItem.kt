/*
 * Inflates a settings-style row with a title, an optional icon, a chevron and top and bottom
 * divider lines. Callers use setTitle for a chevron row with a weighted title, or
 * setDrawableAndTitle for an icon row, and toggle the dividers separately.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

/**
 * Action item row with a title, an optional icon and an optional chevron.
 *
 */

class SettingsActionItem: RelativeLayout {
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet) {
        init(context)
    }

    fun setTitle(title: String?, hasChevron: Boolean){
        // The title's parent must be a LinearLayout, because its params are replaced with
        // LinearLayout params.
        val titleTV = findViewById<TextView>(R.id.bpp_secondary_title)
        titleTV.text = title

        // Zero width with weight 1 lets the title fill the space the chevron leaves. Margins are
        // 16 dp at left and 32 dp at right.
        val params = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F)
        params.setMargins(ViewUtil.convertDp(16, context), 0, ViewUtil.convertDp(32, context), 0)
        titleTV.layoutParams = params

        // The chevron is only ever hidden here, so passing true does not bring back a chevron
        // hidden earlier.
        if(!hasChevron)
            findViewById<View>(R.id.bpp_secondary_chevron).visibility = View.GONE
    }

    fun setDrawableAndTitle(drawableID: Int, title: String?){
        val iconTV = findViewById<TextView>(R.id.bpp_secondary_title)
        iconTV.text = title
        val iconIV = findViewById<ImageView>(R.id.bpp_secondary_icon)
        // The title's layout params are left unchanged on this path.
        iconIV.setImageDrawable(ContextCompat.getDrawable(context, drawableID))
        iconIV.visibility = View.VISIBLE
    }

    fun hideTopBoarderLine(){
        findViewById<View>(R.id.bpp_secondary_divider).visibility = View.GONE
    }

    fun showBottomBoarderLine(){
        findViewById<View>(R.id.bpp_secondary_bottom_divider).visibility = View.VISIBLE
    }


    private fun init(context: Context){
        View.inflate(context, R.layout.view_settings_action, this)
        ViewUtil.adjustTextViewMargins(this)
    }
}
