/*
 * Draws a gas price as a bold amount with a smaller "$" to its left and an optional rating label
 * underneath, all built in code inside a RelativeLayout. The dollar sign and the rating are placed
 * using the price view's id, so the price is laid out first and the other two follow it. setPrice
 * and setRank store a cents value and a rank, and redraw both through updateImages only when one
 * of them changes. Both values start at 0, so calling either setter with 0 before anything else
 * leaves the constructor's "0.00" text and the empty, visible rating untouched.
 */
package com.pelnonix.android.ypmobile.gas

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import java.math.BigDecimal

class GasPriceView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Last price passed to setPrice, in whole cents; 0 matches the initial "0.00" text.
     */
    private var mCents: Int = 0
    /**
     * Last rank passed to setRank; 1, 2 and 3 show a label and any other value hides it.
     */
    private var mRank: Int = 0
    private val mPrice: TextView
    private val mDollar: TextView
    private val mRating: TextView

    init {

        var params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The price sits at the end edge; the other two children hang off it through
        // R.id.gas_price_view_price.
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        mPrice = TextView(context)
        mPrice.text = "0.00"
        mPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.5f)
        // The constructor accepts a nullable context, but this !! requires a non-null one.
        mPrice.setTextColor(context!!.getColor(R.color.text_color_black22))
        mPrice.setTypeface(mPrice.typeface, Typeface.BOLD)
        mPrice.layoutParams = params
        mPrice.id = R.id.gas_price_view_price
        addView(mPrice)

        params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // A new LayoutParams is needed for each child; reusing the previous object would give the
        // dollar sign the price's ALIGN_PARENT_END rule.
        params.addRule(RelativeLayout.LEFT_OF, R.id.gas_price_view_price)
        mDollar = TextView(context)
        mDollar.text = "$"
        mDollar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // The padding leaves 8dp before the sign, lowers it by 4dp and leaves 1dp between it and
        // the price.
        mDollar.setPadding(ViewUtil.convertDp(8, context), ViewUtil.convertDp(4, context), ViewUtil.convertDp(1, context), 0)
        mDollar.setTextColor(context.getColor( R.color.text_color_black22))
        mDollar.setTypeface(mDollar.typeface, Typeface.BOLD)
        mDollar.layoutParams = params
        mDollar.id = R.id.gas_price_view_dollar
        addView(mDollar)

        params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The rating sits below the price and shares its end edge, so both right-align together.
        params.addRule(RelativeLayout.BELOW, R.id.gas_price_view_price)
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        mRating = TextView(context)
        mRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        mRating.layoutParams = params
        mRating.id =  R.id.gas_price_view_rating
        addView(mRating)
    }

    /**
     * Rewrites the price text from cents and restyles the rating label for the rank; both setters
     * call it with both stored values.
     */
    private fun updateImages(rank: Int, cents: Int) {
        // Only the last three digits of the cent value are shown, as "D.TO"
        val dollars = cents / 100 % 10
        val tens = cents / 10 % 10
        val ones = cents % 10

        mPrice.text = "$dollars.$tens$ones"

        // Ranks 2 and 3 share one colour and differ only in their text.
        when (rank) {
            1 -> {
                mRating.setTextColor(-0x4400)
                mRating.text = resources.getString(R.string.bpp_gas_good_price)
                mRating.visibility = View.VISIBLE
            }
            2 -> {
                mRating.setTextColor(-0x9760C8)
                mRating.text = resources.getString(R.string.bpp_gas_best_price)
                mRating.visibility = View.VISIBLE
            }
            3 -> {
                mRating.setTextColor(-0x9760C8)
                mRating.text = resources.getString(R.string.bpp_gas_great_price)
                mRating.visibility = View.VISIBLE
            }
            else -> {
                // GONE rather than INVISIBLE, so a hidden label takes no space below the price.
                mRating.visibility = View.GONE
                mRating.setTextColor(-0x555556)
            }
        }
    }

    fun setPrice(price: Double) {
        // BigDecimal.valueOf goes through the double's decimal string, so 3.45 becomes exactly 345
        // instead of a binary rounding like 344.99…; toInt then drops any further digits, so 3.459
        // gives 345.
        var py = BigDecimal.valueOf(price).movePointRight(2).toInt()
        if (mCents != py) {
            mCents = py
            updateImages(mRank, mCents)
        }
    }

    fun setRank(rank: Int) {
        if (mRank != rank) {
            mRank = rank
            updateImages(mRank, mCents)
        }
    }

    companion object

}
