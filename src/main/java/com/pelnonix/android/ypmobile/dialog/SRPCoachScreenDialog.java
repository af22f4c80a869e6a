/*
 * Shows a full-screen coach overlay over the search results as three stacked bands. The "upper"
 * and "middle" arguments set the band heights so the middle band lines up with a list row. The
 * "coachType" argument picks the layout: 1 builds the options overlay in optionsViewCreate, and
 * any other value builds the initial overlay in onCreateView. The caller must call setRecyclerView
 * before the overlay can be dismissed, because dismissCoachScreen casts that view's adapter to
 * SrpListAdapter; the swipe item is optional. Taps on a listening view and cancels both go through
 * dismissCoachScreen, which closes the dialog, closes the swipe rows and clears the matching
 * coach-screen setting.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.srp.SrpListAdapter;
import com.pelnonix.android.ypmobile.view.NewBusinessSwipeListItem;

public class SRPCoachScreenDialog extends DialogFragment implements OnClickListener {

    private static final String UPPER = "upper";
    private static final String MIDDLE = "middle";
    /**
     * upper and middle are pixel heights applied straight to LayoutParams; their -1 default equals
     * LayoutParams.MATCH_PARENT. Without arguments all three fields stay 0, and coachType 0
     * selects the initial overlay.
     */
    private int upper, middle, coachType;
    private RecyclerView recycler;
    private NewBusinessSwipeListItem swipeListItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, 2131296456);
        Bundle args = getArguments();
        if (args != null) {
            upper = args.getInt(UPPER, -1);
            middle = args.getInt(MIDDLE, -1);
            coachType = args.getInt("coachType", -1);
        }
    }

    public void setRecyclerView(RecyclerView view) {
        recycler = view;
    }

    public void setMapExpandedFirstItemView(NewBusinessSwipeListItem view) {
        swipeListItem = view;
    }

    private void optionsViewCreate(View root) {
        View upper = root.findViewById(R.id.upper);
        View middle = root.findViewById(R.id.middle);
        View lower = root.findViewById(R.id.lower);

        // scale upper view to match parent options view
        LayoutParams upperLayout = (LayoutParams) upper.getLayoutParams();
        upperLayout.height = this.upper;
        upper.requestLayout();

        // scale middle view to match parent options view
        LayoutParams middleLayout = (LayoutParams) middle.getLayoutParams();
        middleLayout.height = this.middle;
        middle.requestLayout();

        // scale lower view to match parent options view
        LayoutParams lowerLayout = (LayoutParams) lower.getLayoutParams();
        // The lower band fills the rest of the screen. For example, a 1920 px screen with upper
        // 600 and middle 300 gives 1020. If upper plus middle exceeds the screen height, the
        // result is clamped to 0 instead of going negative.
        lowerLayout.height = ViewUtil.getScreenHeight() - upperLayout.height - middleLayout.height;
        if (lowerLayout.height < 0) lowerLayout.height = 0;
        lower.requestLayout();


        // if upper view is tall enough, position arrow above the middle view, else put arrow below it
        View arrow = root.findViewById(R.id.arrow);
        View msg = root.findViewById(R.id.txtMsg);
        LayoutParams arrowLayout = (LayoutParams) arrow.getLayoutParams();
        LayoutParams msgLayout = (LayoutParams) msg.getLayoutParams();
        // The 140dp threshold is converted to pixels for this device. A taller upper band leaves
        // room for the arrow and message above the highlighted band. Otherwise both go below it,
        // with a different arrow image.
        int maxHeight = ViewUtil.convertDp(140, getActivity());
        if (upperLayout.height > maxHeight) {
            arrowLayout.addRule(RelativeLayout.ABOVE, R.id.middle);
            arrowLayout.topMargin = ViewUtil.convertDp(12, getActivity());
            arrowLayout.bottomMargin = ViewUtil.convertDp(4, getActivity());
            arrow.requestLayout();
            msgLayout.addRule(RelativeLayout.ABOVE, R.id.arrow);
            msg.requestLayout();
        } else {
            arrowLayout.addRule(RelativeLayout.BELOW, R.id.middle);
            arrowLayout.topMargin = ViewUtil.convertDp(4, getActivity());
            arrowLayout.bottomMargin = ViewUtil.convertDp(12, getActivity());
            ((ImageView) arrow).setImageResource(2130838142);
            arrow.requestLayout();
            msgLayout.addRule(RelativeLayout.BELOW, R.id.arrow);
            msg.requestLayout();
        }

        // The views are made visible only after their heights and placement rules are set.
        upper.setVisibility(View.VISIBLE);
        middle.setVisibility(View.VISIBLE);
        lower.setVisibility(View.VISIBLE);
        root.findViewById(R.id.txtMsg).setVisibility(View.VISIBLE);
        root.findViewById(R.id.arrow).setVisibility(View.VISIBLE);

        // In this layout, a tap on any of the three bands ends the coach screen.
        upper.setOnClickListener(this);
        middle.setOnClickListener(this);
        lower.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The no-title feature must be requested before the dialog gets its content, which is why
        // it runs here before inflation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root;
        if (coachType == 1) {
            root = inflater.inflate(2130903258, container, false);
            optionsViewCreate(root);
        } else {
            // initial SRP coach screen
            root = inflater.inflate(2130903257, container, false);
            View upper = root.findViewById(2131625154);
            View middle = root.findViewById(2131625155);
            View lower = root.findViewById(2131625156);

            // scale upper view to match parent options view
            LayoutParams upperLayout = (LayoutParams) upper.getLayoutParams();
            // Taking 1 px off upper and adding 2 px to middle makes the middle band overlap the
            // row by one pixel on each side. For example, upper 400 and middle 200 give a band
            // from 399 to 601 instead of 400 to 600. No requestLayout is needed here because these
            // views are freshly inflated and not yet laid out.
            upperLayout.height = this.upper - 1;

            // scale middle view to match parent options view
            LayoutParams middleLayout = (LayoutParams) middle.getLayoutParams();
            middleLayout.height = this.middle + 2;

            // scale lower view to match parent options view
            LayoutParams lowerLayout = (LayoutParams) lower.getLayoutParams();
            lowerLayout.height = ViewUtil.getScreenHeight() - upperLayout.height - middleLayout.height;
            if (lowerLayout.height < 0) lowerLayout.height = 0;

            root.findViewById(2131625158).setVisibility(View.VISIBLE);
            root.findViewById(2131625157).setVisibility(View.VISIBLE);
            upper.setVisibility(View.VISIBLE);
            middle.setVisibility(View.VISIBLE);
            lower.setVisibility(View.VISIBLE);
            Button button = ((Button) root.findViewById(2131625159));

            // if the lower area is too short, place the button above the text instead of below
            if (lowerLayout.height < ViewUtil.convertDp(118, getActivity())) {
                LayoutParams buttonParams = (LayoutParams) button.getLayoutParams();
                buttonParams.removeRule(RelativeLayout.BELOW);
                buttonParams.addRule(RelativeLayout.ABOVE, 2131625158);
            }
            button.setVisibility(View.VISIBLE);
            View halo = root.findViewById(2131625153);
            // bringToFront moves the halo to the end of its parent's child order, so it draws over
            // its siblings.
            halo.bringToFront();

            // In this layout only the highlighted band and the button dismiss the overlay.
            middle.setOnClickListener(this);
            button.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing first means the swipe rows are reset and the setting is cleared on a back-key
        // cancel as well.
        dismissCoachScreen();
        super.onCancel(dialog);
    }

    /**
     * This can run after the dialog is already gone; the isShowing check skips the dismiss, but
     * recycler must still be non-null or the adapter lookup throws.
     */
    public void dismissCoachScreen() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();

        ((SrpListAdapter) recycler.getAdapter()).closeOtherSwipeViews(null);
        if (swipeListItem != null) {
            if (swipeListItem.isOptionsOpen()) {
                swipeListItem.setOptionsOpen(false, true);
            }
            // The reference is dropped so that a repeated call leaves the item alone.
            swipeListItem = null;
        }
        // coachType 1 clears the mybook SRP coach flag; every other type clears the call SRP flag.
        if (coachType == 1) {
            Data.appSettings().coachscreenMyBookSRP().set(false);
        } else {
            Data.appSettings().coachscreenCallSRP().set(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Each listed id leads to the same dismissal; taps on other views do nothing.
        switch (v.getId()) {
            case R.id.upper:
            case R.id.middle:
            case R.id.lower:
            case R.id.txtMsg:
            case R.id.arrow:
            case 2131625155:
            case 2131625159:
                dismissCoachScreen();
                break;
        }
    }
}
