/*
 * Builds a confirmation that asks whether to remove a business from a named collection. It reads
 * both names from the fragment arguments and shows them in bold inside the message. OK and Cancel
 * are routed through LogClickListener.get(this), and the pressed button's code ends up in
 * setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class MyBookDeleteBusinessDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

	public MyBookDeleteBusinessDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is created. Only the "business" and "category"
		// strings are read, and a missing one is replaced with an empty string so the message and
		// spans still build.
		Bundle bundle = getArguments();
		String businessName = bundle.getString("business");
		String categoryName = bundle.getString("category");

		if (businessName == null) businessName = "";
		if (categoryName == null) categoryName = "";

        // Used for adding bold text/styling
		SpannableStringBuilder bldr = new SpannableStringBuilder();
		bldr.append("Remove \"");
        // st1 and st2 mark where each name starts, so each bold span covers exactly the appended
        // name. For example, "Remove \"" is 8 characters, so business "Joe's" gets span 8–13, and
        // st2 then becomes 25.
        int st1 = bldr.length();
		bldr.append(businessName);
        bldr.append("\" from your ");
        int st2 = bldr.length();
        bldr.append(categoryName);
        // Both spans are exclusive at each end, so " collection?", appended right at the
        // category's end, does not turn bold. An empty name gives a zero-length span.
        bldr.setSpan(new StyleSpan(Typeface.BOLD), st1, st1 + businessName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bldr.setSpan(new StyleSpan(Typeface.BOLD), st2, st2 + categoryName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bldr.append(" collection?");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(bldr);

		builder.setPositiveButton("OK", LogClickListener.get(this));
		builder.setNegativeButton("Cancel", LogClickListener.get(this));

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		setDialogResult(which);
	}

}
