/*
 * Builds the Intent for WebViewActivity, carrying a title, subtitle, URL, finish URL and display
 * switches as extras. The class is open, so subclasses inherit these setters.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.ypmobile.WebViewActivity

open class WebViewIntent(context: Context?) : Intent(context, WebViewActivity::class.java) {

    fun setTitle(title: String?) {
        putExtra("title", title)
    }

    fun setFormattedSubtitle(subtitle: String?) {
        putExtra("formattedSubtitle", subtitle)
    }

    fun setUrl(url: String?) {
        putExtra("url", url)
    }

    fun setUrlInternal(isInternalUrl: Boolean) {
        putExtra("isInternalUrl", isInternalUrl)
    }

    fun setFinishUrl(finishUrl: String?) {
        putExtra("finishUrl", finishUrl)
    }

    fun enableZoomControls(enableZoomControls: Boolean) {
        putExtra("enableZoomControls", enableZoomControls)

    }

    companion object {
        /**
         * Rebuilds a plain Intent from a parcel via readFromParcel, so the unparceled object is an
         * Intent, not a WebViewIntent, though its component and extras come back.
         */
        private val CREATOR: Parcelable.Creator<Intent> = object : Parcelable.Creator<Intent> {
            override fun createFromParcel(p: Parcel): Intent {
                val i = Intent()
                i.readFromParcel(p)
                return i
            }

            override fun newArray(size: Int): Array<Intent?> {
                // Slots start as null until the caller fills them.
                return arrayOfNulls(size)
            }
        }
    }
}
