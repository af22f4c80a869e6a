/*
 * Shows the app's attribution text by reading the asset attribution.txt, turning its links into
 * anchors, converting it to HTML and loading it into a WebView. onCreate starts call type 1
 * through execBG, and runTask sends it to runTaskLoadText. That method passes the text on as call
 * type 2 through execUI, which reaches runTaskSetText. onCreate also builds a custom toolbar.
 */
package com.pelnonix.android.ypmobile

import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.util.Linkify
import android.view.View
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import com.pelnonix.android.task.OpenAssetTask
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.log.LogClickListener

class AttributionActivity : YPContainerActivity() {

    private fun runTaskLoadText(vararg args: Any?) {
        val builder = StringBuilder()

        try {
            val task = OpenAssetTask(this, "attribution.txt")
            // If execute returns null, the !! throws and the catch below handles it.
            val rawBody: String = String(task.execute()!!)
            builder.append(rawBody)
            builder.append("\n\n")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This runs even after a failure, so the WebView then gets an empty string.
        execUI(2, builder.toString())
    }

    private fun runTaskSetText(vararg args: Any?) {
        val rawText = args[0] as String

        val spannable = SpannableString(rawText)
        // Linkify.ALL adds URL spans for web addresses, emails and phone numbers, and Html.toHtml
        // writes them out as anchor tags.
        Linkify.addLinks(spannable, Linkify.ALL)

        // WebKit WebView doesn't understand non-HTML text, even with newlines we want to keep.
        // Here with break tags as newlines.
        val formattedHtml =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // This flag puts each line in its own paragraph, so line breaks in the text are
                // kept.
                Html.toHtml(
                    spannable,
                    Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE
                )
            } else {
                Html.toHtml(spannable)
            }

        val webView = findViewById<WebView>(R.id.attribution_body)
        webView.loadDataWithBaseURL(
            "", /* baseUrl */
            formattedHtml, /* data, htmlText with newline tags */
            "text/html", /* mimeType */
            "utf-8", /* encoding */
            "" /* historyUrl */
        )
    }

    private fun setUpToolbar() {
        // This throws if the container has no action bar toolbar.
        val toolbar = actionBarToolbar!!
        val menuBarView = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(menuBarView)
        val navCancel = menuBarView.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(navCancel)
        reformToolbarTitle(getString(R.string.attributions), menuBarView, false)
        toolbar.addView(menuBarView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attribution)

        ViewUtil.addOnClickListeners(
            this.window.decorView,
            LogClickListener.get(this)
        )
        execBG(1)
        setUpToolbar()
    }

    override fun onResume() {
        super.onResume()
        actionBarToolbar?.title = null
    }

    /**
     * Call types other than 1 and 2 are ignored.
     */
    override fun runTask(callType: Int, vararg args: Any?) {
        when (callType) {
            1 -> runTaskLoadText(*args)
            2 -> runTaskSetText(*args)
        }
    }

    companion object
}
