/*
 * Once a TextView has been laid out, cuts its text at the end of a chosen line and appends "... "
 * followed by an expand label. If maxLine is zero or less, it cuts after the first line and sets
 * plain text. If the text reaches maxLine lines, the last four characters become a highlighted
 * blue span that opens BPPActivity's BPPClickableSpan with the full original text.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public final class BPPActivityMakeTextViewResizableListener implements ViewTreeObserver.OnGlobalLayoutListener {
    TextView tv;
    int maxLine;
    String expandText;
    Context context;
    BPPActivity activity;

    BPPActivityMakeTextViewResizableListener(TextView tv, int maxLine, String expandText, BPPActivity activity, Context context) {
        super();
        this.tv = tv;
        this.maxLine = maxLine;
        this.expandText = expandText;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {
        // getLayout is only available after layout, and removing the listener first stops the
        // setText below from running this again.
        this.tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        String text;
        if (maxLine <= 0) {
            int lineEndIndex = tv.getLayout().getLineEnd(0);
            // Keeps the line's end index minus the expand text length minus 4 characters. With the
            // line ending at 80 and a 4-character expand text, 72 characters are kept before "...
            // " and the expand text.
            text = tv.getText().subSequence(0, Math.max(0, lineEndIndex - expandText.length() - 4)) + "... " + expandText;
            tv.setText(text);
        } else if (tv.getLineCount() >= maxLine) {
            int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
            text = tv.getText().subSequence(0, Math.max(0, lineEndIndex - expandText.length() - 4)) + "... " + expandText;
            SpannableStringBuilder ssbExpandTxt = new SpannableStringBuilder(text);
            // The colour and click spans cover the final four characters; with a four-character
            // expand text, that is exactly the label.
            ssbExpandTxt.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.text_color_highlighted_blue)), text.length() - 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The full original text is read here, before setText replaces it.
            ssbExpandTxt.setSpan(activity.new BPPClickableSpan(tv.getText().toString(), context), text.length() - 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, taps would never reach the clickable span.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(ssbExpandTxt);
        }
    }
}
