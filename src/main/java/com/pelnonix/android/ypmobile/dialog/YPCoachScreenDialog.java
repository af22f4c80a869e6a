/*
 * Shows a frameless coach overlay in one of four layouts chosen by the "coachType" argument. Types
 * 0 and 1 split the screen into upper, middle and lower bands sized from the "upper" and "middle"
 * arguments, type 2 only wires one button, and type 3 places a modal image below a top band.
 * onCreate reads the arguments before onCreateView inflates and sets up the layout. Clicks on
 * overlay views and cancelling both end in dismissCoachScreen for types 0–2 or dismissMIPCoach for
 * type 3.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.mip.MyBookCoachDialogCloseListener;
import com.pelnonix.android.ypmobile.srp.SrpListAdapter;
import com.pelnonix.android.ypmobile.view.NewBusinessSwipeListItem;

public class YPCoachScreenDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Read only when a type 0 or 1 coach is dismissed. There its adapter is cast to
     * SrpListAdapter, so it must be set beforehand with that adapter type.
     */
    private RecyclerView recycler;
    /**
     * Optional list item whose open options are closed, and whose reference is dropped, on
     * dismiss.
     */
    private NewBusinessSwipeListItem swipeListItem;

    /**
     * Heights in pixels taken from the arguments, with -1 when a key is absent. upper sizes the
     * top band (and offsets the type 3 modal), and middle sizes the highlighted band.
     */
    private int upper;
    private int middle;
    private int m_coachType;
    /**
     * In mipMybookCoach, any nonzero value, including the -1 default, takes the first background
     * branch.
     */
    private int businessClosed;

    public YPCoachScreenDialog()
    {
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog frame, so the inflated layout alone defines what is
        // drawn.
        setStyle(DialogFragment.STYLE_NO_FRAME, 2131362008);

        Bundle bundle = getArguments();
        // Without arguments every int field stays 0, so coach type 0 is used with zero band
        // heights.
        if (bundle != null)
        {
            upper   = bundle.getInt("upper", -1);
            middle  = bundle.getInt("middle", -1);
            m_coachType = bundle.getInt("coachType", 0);
            businessClosed = bundle.getInt("businessClosed", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle)
    {
        // Window features must be requested before content is attached, so this runs before the
        // view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        View coachView = null;
        // An unlisted coach type leaves coachView null, and the dialog then has no content view.
        switch (m_coachType)
        {
            case 0:
                coachView = inflater.inflate(2130903285, parent, false);
                srpCoachSetup(coachView);
                break;
            case 1:
                coachView = inflater.inflate(2130903287, parent, false);
                optionsViewCreate(coachView);
                break;
            case 2:
                coachView = inflater.inflate(2130903286, parent, false);
                gasSrpCoachSetup(coachView);
                break;
            case 3:
                coachView = inflater.inflate(2130903261, parent, false);
                mipMybookCoach(coachView);
                break;
        }


        return coachView;
    }

    private void gasSrpCoachSetup(View coachView)
    {
        View gotIt = coachView.findViewById(2131689957);
        gotIt.setOnClickListener(this);
    }

    private void srpCoachSetup(View coachView)
    {
        View upperView = coachView.findViewById(2131690802);
        View middleView = coachView.findViewById(2131690803);
        View lowerView = coachView.findViewById(2131690804);

        RelativeLayout.LayoutParams paramsUpper = (RelativeLayout.LayoutParams) upperView.getLayoutParams();
        paramsUpper.height = this.upper--;

        RelativeLayout.LayoutParams paramsMiddle = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
        paramsMiddle.height = this.middle + 2;


        RelativeLayout.LayoutParams paramsBottom = (RelativeLayout.LayoutParams) lowerView.getLayoutParams();
        // The lower band takes whatever height is left. For example, screen 1920, upper 400 and
        // middle 200+2 give 1318. It is clamped to 0 when the first two bands exceed the screen.
        paramsBottom.height = ViewUtil.getScreenHeight() - paramsUpper.height - paramsMiddle.height;
        if(paramsBottom.height < 0)
        	paramsBottom.height = 0;

        coachView.findViewById(2131690806).setVisibility(View.VISIBLE);
        coachView.findViewById(2131690805).setVisibility(View.VISIBLE);
        upperView.setVisibility(View.VISIBLE);
        middleView.setVisibility(View.VISIBLE);
        lowerView.setVisibility(View.VISIBLE);

        Button gotIt = (Button) coachView.findViewById(2131690807);
        // When the lower band is shorter than 118dp, the button is anchored above the shown view
        // instead of below, so it stays on screen.
        if (paramsBottom.height < ViewUtil.convertDp(118, getActivity()))
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gotIt.getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.ABOVE, 2131690806);
        }
        gotIt.setVisibility(View.VISIBLE);
        View coachImage = coachView.findViewById(2131690768);
        coachImage.bringToFront();

        // Only the middle band and the button dismiss this layout; taps on the other bands are not
        // handled.
        middleView.setOnClickListener(this);
        gotIt.setOnClickListener(this);

    }

    public void setRecyclerView(RecyclerView recycler)
    {
    	this.recycler = recycler;
    }

    public void setMapExpandedFirstItemView(NewBusinessSwipeListItem view)
    {
    	this.swipeListItem = view;
    }

    private void optionsViewCreate(View layout)
    {
        View upperView = layout.findViewById(2131689857);
        View middleView = layout.findViewById(2131689858);
        View lowerView = layout.findViewById(2131689859);

        RelativeLayout.LayoutParams paramsUpper = (RelativeLayout.LayoutParams) upperView.getLayoutParams();
        // Unlike type 0, both heights are used exactly as passed, and each band requests a new
        // layout after its change.
        paramsUpper.height = this.upper;
        upperView.requestLayout();

        RelativeLayout.LayoutParams paramsMiddle = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
        paramsMiddle.height = this.middle;
        middleView.requestLayout();

        RelativeLayout.LayoutParams paramsBottom = (RelativeLayout.LayoutParams) lowerView.getLayoutParams();
        // Same remaining-height rule and zero clamp as type 0, without the two-pixel middle
        // allowance.
        paramsBottom.height = ViewUtil.getScreenHeight() - paramsUpper.height - paramsMiddle.height;
        if(paramsBottom.height < 0)
        	paramsBottom.height = 0;
        lowerView.requestLayout();


        View coachImage = layout.findViewById(2131689861);
        View coachText = layout.findViewById(2131689860);

        RelativeLayout.LayoutParams coachTextParams = (RelativeLayout.LayoutParams) coachImage.getLayoutParams();
        RelativeLayout.LayoutParams coachImageParams = (RelativeLayout.LayoutParams) coachText.getLayoutParams();

        // If the top band is taller than 140dp, coachImage is anchored above the middle band with
        // coachText above it. Otherwise coachImage goes below the middle band with coachText below
        // it, and the image switches to another drawable.
        int textviewImageViewHeight = ViewUtil.convertDp(140, getActivity());
        if (paramsUpper.height > textviewImageViewHeight)
        {
            coachTextParams.addRule(RelativeLayout.ABOVE, 2131689858);
            coachTextParams.topMargin = ViewUtil.convertDp(12, getActivity());
            coachTextParams.bottomMargin = ViewUtil.convertDp(4, getActivity());
            coachImage.requestLayout();

            coachImageParams.addRule(RelativeLayout.ABOVE, 2131689861);
            coachText.requestLayout();
        }
        else
        {
            coachTextParams.addRule(RelativeLayout.BELOW, 2131689858);
            coachTextParams.topMargin = ViewUtil.convertDp(4, getActivity());
            coachTextParams.bottomMargin = ViewUtil.convertDp(12, getActivity());
            ((ImageView) coachImage).setImageResource(2130838195);
            coachImage.requestLayout();

            coachImageParams.addRule(RelativeLayout.BELOW, 2131689861);
            coachText.requestLayout();
        }

        upperView.setVisibility(View.VISIBLE);
        middleView.setVisibility(View.VISIBLE);
        lowerView.setVisibility(View.VISIBLE);
        layout.findViewById(2131689860).setVisibility(View.VISIBLE);
        layout.findViewById(2131689861).setVisibility(View.VISIBLE);

        // dismiss the dialog on any click or touch
        upperView.setOnClickListener(this);
        middleView.setOnClickListener(this);
        lowerView.setOnClickListener(this);
    }

    private void mipMybookCoach(View coachView)
    {
        View gotIt = coachView.findViewById(2131690772);
        LinearLayout modalButton = (LinearLayout) coachView.findViewById(2131690771);
        ViewGroup.LayoutParams params = modalButton.getLayoutParams();
        int actionBar = ViewUtil.convertDp(70, getActivity());
        // The modal button's top margin is the 70dp action bar allowance plus upper. For example,
        // if 70dp converts to 210 pixels, upper 300 gives a margin of 510.
        int actBarPlusModalOffset = actionBar + this.upper;
        ((RelativeLayout.LayoutParams) params).setMargins(0, actBarPlusModalOffset, 0, 0);
        modalButton.setLayoutParams(params);

        modalButton.setVisibility(View.VISIBLE);
        gotIt.setVisibility(View.VISIBLE);
        View coachImage = coachView.findViewById(2131690770);
        if (this.businessClosed != 0)
        {
            coachImage.setBackgroundResource(2130837727);
        }
        else
        {
            coachImage.setBackgroundResource(2130837726);
        }

        // A new full-size params object replaces the inflated one, which drops any layout rules it
        // carried. It pushes the image down by upper.
        RelativeLayout.LayoutParams coachImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        coachImageParams.setMargins(0, this.upper, 0, 0);
        coachImage.setLayoutParams(coachImageParams);
        coachImage.setVisibility(View.VISIBLE);
        coachImage.setOnClickListener(this);

        View upperView = coachView.findViewById(2131690769);
        // The top band is shown and made clickable only for a positive upper. With 0 or the -1
        // default it is removed from layout.
        if (this.upper > 0)
        {
            upperView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams paramsUpper = (RelativeLayout.LayoutParams) upperView.getLayoutParams();
            paramsUpper.height = this.upper;
            upperView.requestLayout();

            upperView.setOnClickListener(this);
            upperView.bringToFront();
        }
        else
        {
            upperView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling runs the same cleanup as a dismissing click before the base class handles the
        // cancel.
        switch (m_coachType) {
            case 0:
            case 1:
            case 2:
                dismissCoachScreen();
                break;
            case 3:
                dismissMIPCoach();
                break;
        }

        super.onCancel(dialog);
    }

    private void dismissMIPCoach()
    {
        Dialog dialog = getDialog();
        // The isShowing check keeps dismiss from running on a dialog that is already gone, such as
        // during a cancel.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }

        Activity activity = getActivity();
        // Only a host activity that implements MyBookCoachDialogCloseListener is notified; any
        // other host is left alone.
        if (activity instanceof MyBookCoachDialogCloseListener)
        {
            ((MyBookCoachDialogCloseListener) activity).handleDialogClose();
        }
    }

    public void dismissCoachScreen()
    {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }

        // Closes any open swipe options, passing true as the second argument. The reference is
        // then cleared so a later dismissal does not touch the item again.
        if (this.swipeListItem != null)
        {
        	if (this.swipeListItem.isOptionsOpen())
            {
        		this.swipeListItem.setOptionsOpen(false, true);
            }

        	this.swipeListItem = null;
        }

        // Each of types 0–2 sets its own settings flag to false, and types 0 and 1 also ask the
        // list adapter to close swipe views, passing null. Type 3 changes no setting here.
        switch (m_coachType)
        {
            case 0:
                Data.appSettings().coachscreenCallSRP().set(false);
                ((SrpListAdapter)this.recycler.getAdapter()).closeOtherSwipeViews(null);
                break;
            case 1:
                Data.appSettings().coachscreenMyBookSRP().set(false);
                ((SrpListAdapter)this.recycler.getAdapter()).closeOtherSwipeViews(null);
                break;
            case 2:
                Data.appSettings().gasPricesFirstTime().set(false);
                break;
        }
    }

	@Override
	public void onClick(View view)
	{
		// The ids span all four layouts, but each layout contains only its own, so the branch
		// taken follows the coach type. Any unlisted id does nothing.
		switch(view.getId())
		{
			case 2131689857:
			case 2131689858:
			case 2131689859:
            case 2131689860:
            case 2131689861:
			case 2131689957:
			case 2131690803:
			case 2131690807:
                dismissCoachScreen();
				break;
            case 2131690769:
            case 2131690770:
                dismissMIPCoach();
                break;
		}
	}
}
