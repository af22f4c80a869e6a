package com.pelnonix.android.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnonix.android.ypmobile.R
import java.util.Collections
import java.util.WeakHashMap

/**
 * View sizes, view-tree walks and small view builders. Sizes without a context are those of the
 * device's display.
 */
object ViewUtil {
    private val adjustedTextViews: MutableSet<TextView> =
        Collections.newSetFromMap(WeakHashMap<TextView, Boolean>())

    private fun metrics(context: Context?) =
        (context?.resources ?: Resources.getSystem()).displayMetrics

    /** dp to whole pixels, rounded; negative values stay negative. */
    @JvmStatic
    fun convertDp(dp: Int, context: Context?): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics(context)))

    /** sp (scaled by the user's font size) to whole pixels, rounded. */
    @JvmStatic
    fun convertSp(sp: Int, context: Context?): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics(context)))

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    val screenHeight: Int
        @JvmName("screenHeight") get() = getScreenHeight()

    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int = systemDimension(context, "status_bar_height")

    @JvmStatic
    fun getNavigationBarHeight(context: Context?): Int = systemDimension(context, "navigation_bar_height")

    // The framework's own dimension, or 0 when the system has none of that name.
    private fun systemDimension(context: Context?, name: String): Int {
        val resources = context?.resources ?: Resources.getSystem()
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** The theme's action bar height, or 0 when the theme sets none. */
    @JvmStatic
    fun getActionBarHeight(context: Context?): Int {
        val value = TypedValue()
        if (context == null || !context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }

    /** A map marker icon drawn from any drawable resource, vector drawables included. */
    @JvmStatic
    fun getBitmapDescriptor(context: Context, resId: Int): BitmapDescriptor {
        val drawable = ContextCompat.getDrawable(context, resId)!!
        val bitmap = Bitmap.createBitmap(
            Math.max(drawable.intrinsicWidth, 1), Math.max(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /** Measures and lays out the view at its own size, then draws it into a new bitmap. */
    @JvmStatic
    fun createBitmapFromView(view: View): Bitmap {
        measureAndLayout(view)
        val bitmap = Bitmap.createBitmap(
            Math.max(view.measuredWidth, 1), Math.max(view.measuredHeight, 1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Sizes a view that has not been laid out yet: its current width when it has one, else its
     * wanted width; its wanted height. It keeps its position.
     */
    @JvmStatic
    fun measureAndLayout(view: View) {
        val widthSpec = if (view.width > 0) {
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(view.left, view.top, view.left + view.measuredWidth, view.top + view.measuredHeight)
    }

    /**
     * Takes the font's extra top and bottom padding off the margins of every TextView in the tree,
     * so text lines up with its neighbours by its glyphs. Each TextView is adjusted once.
     */
    @JvmStatic
    fun adjustTextViewMargins(view: View?) {
        forEachView(view) {
            val params = it.layoutParams
            if (it is TextView && params is ViewGroup.MarginLayoutParams && adjustedTextViews.add(it)) {
                val metrics = it.paint.fontMetricsInt
                params.topMargin += metrics.top - metrics.ascent
                params.bottomMargin -= metrics.bottom - metrics.descent
                it.layoutParams = params
            }
        }
    }

    /**
     * Gives every clickable view in the tree the listener; lists and spinners take item clicks instead.
     * A subtree tagged R.id.tag_deny_onclick (the bottom bar) keeps its own listeners.
     */
    @JvmStatic
    fun addOnClickListeners(view: View?, listener: View.OnClickListener?) {
        forEachView(view, { it.getTag(R.id.tag_deny_onclick) == true }) {
            if (it.isClickable && it !is AdapterView<*>) it.setOnClickListener(listener)
        }
    }

    /** Recycles the bitmaps shown by the ImageViews in the tree, after taking them off the views. */
    @JvmStatic
    fun recycleBitmaps(view: View?) {
        forEachView(view) {
            val bitmap = ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap
            if (bitmap != null) {
                (it as ImageView).setImageDrawable(null)
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    /** Runs action on the view and its descendants, leaving out each subtree whose root skip holds. */
    private fun forEachView(view: View?, skip: (View) -> Boolean = { false }, action: (View) -> Unit) {
        if (view == null || skip(view)) return
        action(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) forEachView(view.getChildAt(i), skip, action)
        }
    }

    /** Moves the map's Google logo to the given height in dp above the map's bottom. */
    @JvmStatic
    fun setGoogleMapLogoBottomMargin(context: Context, mapView: MapView, bottomDp: Int) {
        val logo = mapView.findViewWithTag<View>("GoogleWatermark") ?: return
        val params = logo.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.bottomMargin = convertDp(bottomDp, context)
        logo.layoutParams = params
    }

    /** A wrapping TextView in the given colour resource. */
    @JvmStatic
    fun getTextView(context: Context, colorResId: Int): TextView {
        val textView = TextView(context)
        textView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.setTextColor(ContextCompat.getColor(context, colorResId))
        return textView
    }

    /** Shows url as a link to itself. */
    @JvmStatic
    fun makeHyperLink(textView: TextView, url: String) {
        textView.text = link(url, url)
    }

    /** Shows email as a mailto: link. */
    @JvmStatic
    fun makeEmailHyperLink(textView: TextView, email: String) {
        textView.text = link(email, "mailto:$email")
    }

    private fun link(text: String, target: String): SpannableString {
        val spannable = SpannableString(text)
        spannable.setSpan(URLSpan(target), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /** Colours characters start (inclusive) to end (exclusive) of the view's text. */
    @JvmStatic
    fun colorize(textView: TextView, colorResId: Int, start: Int, end: Int) {
        val spannable = SpannableString(textView.text)
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(textView.context, colorResId)),
            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = spannable
    }

    /**
     * How many columns of columnWidthDp, with spacingDp between them and at both edges, fit across
     * the screen; at least 1.
     */
    @JvmStatic
    fun getMaximumGridColumns(context: Context?, columnWidthDp: Int, spacingDp: Int): Int {
        val spacing = convertDp(spacingDp, context)
        val columns = (metrics(context).widthPixels - spacing) / (convertDp(columnWidthDp, context) + spacing)
        return Math.max(columns, 1)
    }

    /**
     * Shows "text suffix" in at most maxLines lines of maxWidth pixels, shortening text with an
     * ellipsis so that the suffix always shows in full.
     */
    @JvmStatic
    fun displayCombinedText(maxWidth: Int, maxLines: Int, textView: TextView, text: String?, suffix: String) {
        val paint = textView.paint
        val room = maxWidth * maxLines - paint.measureText(" $suffix")
        val shown = TextUtils.ellipsize(text ?: "", paint, Math.max(room, 0f), TextUtils.TruncateAt.END)
        textView.maxLines = maxLines
        textView.text = "$shown $suffix"
    }

    @JvmStatic
    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * The id of a resource named in full ("package:type/name"), where format takes the args as in
     * String.format; 0 when there is none.
     */
    @JvmStatic
    fun getResId(context: Context, format: String, vararg args: Any?): Int =
        context.resources.getIdentifier(String.format(format, *args), null, null)

    /** Opens the dialog's sheet at the full window height, without a collapsed state. */
    @JvmStatic
    fun setBottomSheetFullHeight(dialog: BottomSheetDialog) {
        var sheet: View? = null
        forEachView(dialog.window?.decorView) {
            val params = it.layoutParams
            if (sheet == null && params is CoordinatorLayout.LayoutParams && params.behavior is BottomSheetBehavior<*>) {
                sheet = it
            }
        }
        val view = sheet ?: return
        val params = view.layoutParams
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams = params
        val behavior = BottomSheetBehavior.from(view)
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** Sets the list's height to that of all its rows and dividers, so it does not scroll itself. */
    @JvmStatic
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val adapter = listView.adapter ?: return
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            listView.width, if (listView.width > 0) View.MeasureSpec.AT_MOST else View.MeasureSpec.UNSPECIFIED
        )
        var height = 0
        for (i in 0 until adapter.count) {
            val item = adapter.getView(i, null, listView)
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            height += item.measuredHeight
        }
        val params = listView.layoutParams
        params.height = height + listView.dividerHeight * Math.max(adapter.count - 1, 0) +
            listView.paddingTop + listView.paddingBottom
        listView.layoutParams = params
    }
}
