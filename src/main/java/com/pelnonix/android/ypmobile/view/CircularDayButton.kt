/*
 * A day-of-week toggle button. It starts with the bg_button_day background and dark text, and each
 * click flips its activated state, using white text while activated and the dark color otherwise.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton

import com.pelnonix.android.ypmobile.R

class CircularDayButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    init {
        background = AppCompatResources.getDrawable(context, R.drawable.bg_button_day)
        setTextColor(context.getColor(R.color.text_color_black22))
        // Setting another click listener on this button replaces this toggle behavior.
        this.setOnClickListener {
            isActivated = !isActivated
            this.setTextColor(if (isActivated) context.getColor(R.color.menu_item_color_white) else context.getColor(R.color.text_color_black22))
        }
    }
}
