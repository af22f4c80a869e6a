/*
 * Shows a small frameless dialog near the top-right corner with two save options, whose enabled
 * state comes from the "mystuff" and "addressbook" argument flags, both true when absent. Touching
 * outside closes it. Arguments must be set before the dialog is shown, because they are read
 * without a null check.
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

public class MIPDialogSave extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(), getTheme());
        d.setCanceledOnTouchOutside(true);
        Window w = d.getWindow();
        // With TOP and RIGHT gravity, x is measured in from the right edge and y down from the
        // top.
        w.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams p = w.getAttributes();
        // The offsets are given in density-independent units and converted to pixels for the
        // current activity.
        p.x = UIUtil.convertDensityPixel(96, getActivity());
        p.y = UIUtil.convertDensityPixel(48, getActivity());
        p.windowAnimations = android.R.style.Animation_Translucent;
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li = getActivity().getLayoutInflater();
        Bundle extras = getArguments();
        boolean allowMyStuff = extras.getBoolean("mystuff", true);
        boolean allowAddressBook = extras.getBoolean("addressbook", true);
        View v = li.inflate(R.layout.mip_dialog_save, container, false);
        View mystuff = v.findViewById(R.id.save_mystuff);
        View addressBook = v.findViewById(R.id.save_addressbook);
        mystuff.setEnabled(allowMyStuff);
        addressBook.setEnabled(allowAddressBook);
        return v;
    }
}
