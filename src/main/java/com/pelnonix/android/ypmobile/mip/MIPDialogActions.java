/*
 * Shows a frameless popup of three listing actions, anchored to the top-right of the screen and 48
 * dp down. onCreate sets the no-frame style that onCreateDialog reads through getTheme.
 * onCreateView enables each action button from its boolean argument, and each one defaults to
 * true.
 */
package com.pelnonix.android.ypmobile.mip;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MIPDialogActions extends DialogFragment
{
	// ============================================================================================
	// Overridden methods
	// ============================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before onCreateDialog, which builds the Dialog with the theme this call
		// selects.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), getTheme());
		// Tapping outside the popup dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		
		Window window = dialog.getWindow();
		window.setGravity(Gravity.TOP | Gravity.RIGHT);

		WindowManager.LayoutParams windowParams = window.getAttributes();
		
		windowParams.x = 0;
		// Places the popup 48 dp below the top edge, combined with the top-right gravity set
		// above.
		windowParams.y = UIUtil.convertDensityPixel(48, getActivity());
		windowParams.windowAnimations = android.R.style.Animation_Translucent;

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// Arguments must be set before the dialog is shown; a missing key leaves its button
		// enabled.
		Bundle bundle = getArguments();
		
		boolean writeReview = bundle.getBoolean("writereview", true);
		boolean addPhoto = bundle.getBoolean("addphoto", true);
		boolean updateListing = bundle.getBoolean("updatelisting", true);
		
		View v = layoutInflater.inflate(R.layout.mip_dialog_actions, parent, false);
		View writeReviewButton = v.findViewById(R.id.action_write_review);
		View addPhotoButton = v.findViewById(R.id.action_add_photo);
		View updateListingButton = v.findViewById(R.id.action_update_listing);

		writeReviewButton.setEnabled(writeReview);
		addPhotoButton.setEnabled(addPhoto);
		updateListingButton.setEnabled(updateListing);
		
		return v;
	}
}
