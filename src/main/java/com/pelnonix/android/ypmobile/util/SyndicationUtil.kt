/*
 * Builds a semicolon-separated key=value user-agent string for syndication requests. It holds a
 * fixed app label and version, OS release, device, model and manufacturer, screen size, build
 * source, and a set of fixed capability flags.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import com.pelnonix.android.util.ViewUtil

object SyndicationUtil {

  @JvmStatic
  fun createUserAgent(context: Context?): String {

    // context must be non-null because of the `!!`.
    val storeLabel = context!!.packageName
    val buildSource = BuildUtil.buildSource

    val metrics = DisplayMetrics().also {
      (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(it)
    }

    val screenHeight = metrics.heightPixels
    val screenWidth = metrics.widthPixels
    // The "activity" height is the full screen height minus ViewUtil.convertDp(25, context), and
    // it is reported as shwa next to the full size in shwd.
    val activityHeight = screenHeight - ViewUtil.convertDp(25, context)

     return "label=ypmobapp;anv=YPmobile10.8.0;os=Android ${android.os.Build.VERSION.RELEASE};" +
            "dev=${android.os.Build.DEVICE};devm=${android.os.Build.MODEL};" +
            "man=${android.os.Build.MANUFACTURER};brw=Android;" +
            "shwd=${screenWidth}x${screenHeight};shwa=${screenWidth}x${activityHeight};" +
            "cs=yes;is=yes;as=yes;vs=yes;jss=yes;" +
            "ls=$buildSource;Mobile;"
  }

}
