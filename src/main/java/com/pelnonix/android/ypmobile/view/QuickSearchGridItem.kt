/*
 * Builds one quick-search tile, an icon above a label, configured through QuickGridItemBuilder.
 * The builder carries the context, label, drawable and a numeric view type, plus an optional click
 * listener, saved flag and log string; build passes it to the secondary constructor. That
 * constructor inflates the layout, sizes the image and text for the view type, stores the label as
 * the tag, sets the id and background per type, and attaches a logging bundle when a log string is
 * given. getImage, getTextView and init are open so subclasses can supply other views or layouts.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

/**
 * displays a single quick search grid item
 */
open class QuickSearchGridItem : RelativeLayout {
    private var view: View? = null
    private var mContext: Context? = null

    constructor(context: Context?) : super(context) {
        init(context)
    }

    /**
     * Context, label, drawable and viewType are fixed at creation. The optional settings are
     * chained setters that return the builder.
     */
    class QuickGridItemBuilder(context: Context, label: String, drawableId: Int, viewType: Int) {
        val context: Context = context
        val label: String = label
        val drawableId: Int = drawableId
        val viewType: Int = viewType
        var listener: View.OnClickListener? = null
            private set
        var savedItem = false
            private set
        var logString: String? = null
            private set

        fun listener(listener: View.OnClickListener?) = apply {
            this.listener = listener
        }

        fun build() = QuickSearchGridItem(this)

        fun savedItem(savedItem: Boolean) = apply {
            this.savedItem = savedItem
        }

        fun logString(logString: String?) = apply {
            this.logString = logString
        }

    }

    constructor(builder: QuickGridItemBuilder) : super(builder.context) {
        init(builder.context)
        setImageResource(builder.drawableId, builder.viewType)
        setText(builder.label, builder.viewType)
        tag = builder.label
        setOnClickListener(builder.listener)

        // Types 2 and 5 share the search id and white circle, type 1 gets the home id and hollow
        // blue circle, and type 4 gets the cuisine filter id and background. Any other type keeps
        // no id and the default backgrounds.
        when (builder.viewType) {
            2,
            5 -> {
                id = R.id.search_quicksearch_griditem
                getImage()?.setBackgroundResource(R.drawable.bg_circle_solid_white)


            }
            1 -> {
                getImage()?.setBackgroundResource(R.drawable.bg_circle_hollow_blue)
                id = R.id.home_quicksearch_griditem
            }
            4 -> {
                id = R.id.filters_cuisines_griditem
                setBackgroundResource(R.drawable.bg_filter_cuisines)
            }

        }
        // The bundle is stored under tag_log with "type" set to the log string and, for saved
        // items only, "search" set to the label.
        builder.logString?.let {
            val bundle = Bundle()
            bundle.putString("type", it)
            if (builder.savedItem) {
                bundle.putString("search", builder.label)
            }
            setTag(R.id.tag_log, bundle)
        }
    }

    protected open fun getImage(): ImageView? {
        return findViewById<View>(R.id.home_search_photo) as ImageView
    }

    protected open fun getTextView(): TextView? {
        return findViewById<View>(R.id.home_search_text) as TextView
    }

    protected open fun init(context: Context?) {
        mContext = context
        // With a root given, inflate attaches the layout to this item and returns that root, so
        // the weighted LinearLayout params below apply to this item.
        view = inflate(mContext, R.layout.griditem_home_search, this)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        view!!.layoutParams = params
        ViewUtil.adjustTextViewMargins(this)
    }

    private fun setImageResource(resId: Int, type: Int) {
        val image = getImage()
        // Type 1 makes the image square at home_qs_image_height with padding and centre crop. Type
        // 4 sets a 28 dp height and a 5 dp top margin. Other types only change the drawable.
        when (type) {
            1 -> {
                val params = image!!.layoutParams as LayoutParams
                params.height = resources.getDimension(R.dimen.home_qs_image_height).toInt()
                params.width = resources.getDimension(R.dimen.home_qs_image_height).toInt()
                val imagePadding = resources.getDimension(R.dimen.home_qs_image_padding).toInt()
                image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            4 -> {
                val cuisineParams = image!!.layoutParams as LayoutParams
                cuisineParams.height = ViewUtil.convertDp(28, mContext)
                cuisineParams.setMargins(0, ViewUtil.convertDp(5, mContext), 0, 0)
                image.layoutParams = cuisineParams
            }
        }
        image?.setImageResource(resId)
    }

    /**
     * Public form that passes type 0, so it only swaps the drawable.
     */
    fun setImageResource(resId: Int) = setImageResource(resId, 0)

    fun setTextVisibility(visibility: Int) {
        getTextView()?.visibility = visibility
    }

    fun setText(text: CharSequence?, type: Int) {
        var tv_text = getTextView()
        tv_text!!.text = text

        // Type 1 takes its text size in pixels from a dimension. Type 4 uses 8 through
        // setTextSize(float), which is in sp, and adds a 5 dp bottom margin. Other types only set
        // the text.
        when (type) {
            1 -> {
                tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.home_qs_text_size))
                tv_text.setTextColor(Color.parseColor("#4F4C4C"))
            }

            4 -> {
                tv_text.textSize = 8f
                tv_text.setTextColor(Color.parseColor("#4F4C4C"))
                val cuisineTextParams = tv_text.layoutParams as LayoutParams
                cuisineTextParams.setMargins(0, 0, 0, ViewUtil.convertDp(5, mContext))
                tv_text.layoutParams = cuisineTextParams
            }
        }
    }

    companion object
}
