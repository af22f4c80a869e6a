package com.pelnonix.android.ypmobile.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The older screens' message dialogs, shown as fragments so they survive rotation.
 */
public class YPDialog {

	private static final String MESSAGE = "message";

	private static Bundle messageArgs(String message) {
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		return args;
	}

	/**
	 * The message with one OK button that dismisses it.
	 */
	public static class YPAlertDialogFragment extends DialogFragment {

		public static YPAlertDialogFragment newInstance(String message) {
			YPAlertDialogFragment fragment = new YPAlertDialogFragment();
			fragment.setArguments(messageArgs(message));
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setMessage(getArguments().getString(MESSAGE))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
	}

	/**
	 * The message beside a spinner; it stays until the screen removes it.
	 */
	public static class YPProgressDialogFragment extends DialogFragment {

		public static YPProgressDialogFragment newInstance(String message) {
			YPProgressDialogFragment fragment = new YPProgressDialogFragment();
			fragment.setArguments(messageArgs(message));
			fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getArguments().getString(MESSAGE));
			dialog.setIndeterminate(true);
			return dialog;
		}
	}
}
