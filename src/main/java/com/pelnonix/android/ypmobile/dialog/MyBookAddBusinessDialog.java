/*
 * Asks the user to confirm adding a named business to a named MyBook collection, building the
 * question as styled text with both names in bold. The pressed button code is passed to
 * setDialogResult for the caller to act on.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

/**
 * Dialog continuation handler for Add Business to MyBook Collection option.
 */
public class MyBookAddBusinessDialog extends YPDialogFragment implements DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {        
        // Arguments must have been set before the dialog is created; "business" may be missing and
        // is then shown as empty quotes.
        Bundle args = getArguments();
        String business = args.getString("business");
        String category = args.getString("category");
              
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("Add ");
        // The +1 skips the opening quote, so bolding starts at the name itself; with "Joe" the
        // text reads Add "Joe" and the span covers indexes 5 to 8.
        int ndx = ssb.length() + 1;
        ssb.append("\"").append(business != null ? business : "").append("\" to your ");
        // Same offset trick for the category: after Add "Joe" to your the length is 18, so the
        // category starts at index 19.
        int ndx2 = ssb.length() + 1;
        ssb.append("\"").append(category).append("\"");
        
        // The span length follows the text actually appended, so a null business gives an empty
        // span instead of running into the quote.
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ndx,
                       ndx + (business != null ? business.length() : 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A null category likewise gets a zero-width span.
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ndx2,
                   ndx2 + (category != null ? category.length() : 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Appended after the spans are set so their indexes, counted from the start, are
        // unaffected.
        ssb.append(" collection?");
        
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage(ssb);
        ab.setPositiveButton("OK", LogClickListener.get(this));
        ab.setNegativeButton("Cancel", LogClickListener.get(this));
        Dialog dialog = ab.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

	public void onClick(DialogInterface dialog, int which) 
	{
		setDialogResult(which);
	}
}
