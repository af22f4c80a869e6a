package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.ypmobile.R

/**
 * FilterItemView is a simple view made up of an image and text.
 */
class FilterItemView(context: Context) : RelativeLayout(context) {

    /** Instance of Context  */
    private var mContext: Context? = null

    /**
     * init method call.
     */
    init {
        init(context)
    }

    /**
     * Initialize and fetch context and layout resource file.
     *
     * @param context Context instance to inflate the layout file.
     */
    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.view_filter_item, this)
    }

    /**
     * Initialize views with provided data set.
     *
     * @param filterName    FilterInfo's name.
     * @param filterImageId FilterInfo's Image resource id to be rendered.
     * @param groupIndex    FilterInfo's groups into which filter falls into.
     * @param itemIndex     FilterInfo's item index value inside the group.
     */
    fun setData(filterName: String?, filterImageId: Int, groupIndex: Int, itemIndex: Int, isSelected: Boolean, clickListener: View.OnClickListener?) {
        // Load filter image if it's provided.
        if (filterImageId > 0) {
            val filterImage = findViewById<ImageView>(R.id.filterImage)
            filterImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, filterImageId, null))
            filterImage.visibility = View.VISIBLE
        }

        // Set text name
        val filterNameView = findViewById<TextView>(R.id.filter_name)
        filterNameView.text = filterName

        val filterView = findViewById<View>(R.id.filter_item_view)
        filterView.isSelected = isSelected
        // Only selected items are restyled with blue bold text. Unselected items keep the layout's
        // style.
        if (isSelected) {
            filterNameView.setTextColor(ContextCompat.getColor(context, R.color.text_color_highlighted_blue))
            filterNameView.typeface = Typeface.DEFAULT_BOLD
        }
        filterView.setOnClickListener(clickListener)

        // This will be used to identify the view while handling click event
        filterView.setTag(R.id.srp_filter_item_x_y, String.format("%s,%s", groupIndex, itemIndex))
        // The name view is kept on the clicked view so the click handler can restyle it directly.
        filterView.setTag(R.id.srp_filter_item_text_view, filterNameView)
    }
}
