package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet

/**
 * The profile photo: a circle that shows the user's picture or initials.
 */
class CircularImageView(context: Context, attrs: AttributeSet?) : CircularNetworkImageView(context, attrs)
