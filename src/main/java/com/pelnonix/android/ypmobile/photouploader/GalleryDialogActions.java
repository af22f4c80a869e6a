/*
 * Shows a frameless popup of photo actions in the screen's top right corner. The remove-photo row
 * appears only when the caller marked the viewer as the uploader. That mark arrives through the
 * Bundle constructor, is written in onSaveInstanceState and read back in onCreate. A recreated
 * fragment is built with the no-argument constructor and would otherwise lose it.
 */
package com.pelnonix.android.ypmobile.photouploader;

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
import com.pelnonix.android.ypmobile.util.Utilities;

public class GalleryDialogActions extends DialogFragment {
    boolean showRemove = false;
    public static final String VIEW_IS_OWNER = "viewer.is.uploader";
    
    public GalleryDialogActions() {
    }
    
    public GalleryDialogActions(Bundle bundle) {
        // getBoolean returns false when the key is absent, so a caller that leaves out
        // VIEW_IS_OWNER gets no remove row.
        showRemove = bundle.getBoolean(VIEW_IS_OWNER);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(VIEW_IS_OWNER, showRemove);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        if (savedInstanceState != null) {
            showRemove = savedInstanceState.getBoolean(VIEW_IS_OWNER);
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
       
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Places the popup 48 density-independent pixels below the top edge, converted to device
        // pixels. The x of 0 keeps it flush against the right edge because of the RIGHT gravity.
        wl.y = Utilities.convertDensityPixel(48, getActivity());
        wl.windowAnimations = android.R.style.Animation_Translucent;
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater and the container only for layout params, then
        // shows or hides the remove row from the restored flag.
        View v = getActivity().getLayoutInflater().inflate(R.layout.photogallery_dialog_actions, container, false);
        if (showRemove) {
            v.findViewById(R.id.action_remove_photo).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.action_remove_photo).setVisibility(View.GONE);
        }
        return v;
    }

    
}
