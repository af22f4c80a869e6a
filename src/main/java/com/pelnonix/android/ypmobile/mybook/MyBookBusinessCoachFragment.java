/*
 * Shows a full-screen, frameless, transparent coach-mark dialog that dims the screen above and
 * below one highlighted swipeable row, using the row's screen location and height that newInstance
 * packs into the arguments. Once the view exists, openSwipeActionCoachScreen sizes an upper dim
 * view, a gap over the row and a lower dim view so that together they fill the screen height. A
 * caller can later invoke swipeOptionsCoachscreen2 to reveal a second step with a close button and
 * a "Got it" button, placed wherever there is room, and only then are the click listeners
 * attached. The close button, "Got it", a tap on the gap and the Back key each post a SelfTask
 * with id 27 to the callback from setSelfTaskCallback and then dismiss the dialog.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;

public class MyBookBusinessCoachFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Receives every task posted by execUI. It stays null unless setSelfTaskCallback is called
     * before a close action happens.
     */
    private SelfTask.Callback mCallBack;

    /**
     * The first element of the location array is never read; openSwipeActionCoachScreen uses
     * element 1 as the row's top y on screen. The two positions are only ever compared with each
     * other.
     */
    public static MyBookBusinessCoachFragment newInstance(int[] swipeViewScreenLocation, int swipeViewHeight, int firstSwipeViewPos,
                                                          int selectedSwipeViewPos) {
        MyBookBusinessCoachFragment fragment = new MyBookBusinessCoachFragment();
        Bundle args = new Bundle();
        args.putIntArray("swipe_view_screen_location", swipeViewScreenLocation);
        args.putInt("swipe_view_height", swipeViewHeight);
        args.putInt("swipe_view_first_position", firstSwipeViewPos);
        args.putInt("swipe_view_second_position", selectedSwipeViewPos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no frame and a transparent theme, the layout's dim views are all the user sees.
        // setRetainInstance(true) keeps this instance, including mCallBack, across activity
        // re-creation.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialogTheme);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // There is no dialog when the fragment is not shown as a dialog, so there is no window to
        // size.
        if (dialog == null) {
            return;
        }

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The window has to fill the screen so the dim heights, which are computed from screen
        // coordinates, line up with the highlighted row.
        dialog.getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mybook_main_cat_swipable_coachscreen_1, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here and not in onCreateView because the dim views can only be looked up once the
        // layout has been inflated.
        openSwipeActionCoachScreen();
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is registered again on every resume, as well as in onViewCreated, so
        // Back is intercepted whenever the dialog is visible.
        getDialog().setOnKeyListener(this);
    }

    public void setSelfTaskCallback(SelfTask.Callback callBack) {
        mCallBack = callBack;
    }

    private void openSwipeActionCoachScreen() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If either key is missing, no view is resized and the layout's default heights
            // remain.
            if (bundle.containsKey("swipe_view_screen_location") && bundle.containsKey("swipe_view_height")) {
                int swipeViewScreenLocation[] = bundle.getIntArray("swipe_view_screen_location");
                int swipeViewHeight = bundle.getInt("swipe_view_height");

                View viewUpper = getView().findViewById(R.id.mybook_swipable_dim_view_upper);
                View viewMiddle = getView().findViewById(R.id.mybook_swipable_gap);
                View viewLower = getView().findViewById(R.id.mybook_swipable_dim_view_lower);

                int screenHeight = getScreenSize().y;
                int statusbarHeight = ViewUtil.getStatusBarHeight(getActivity());

                RelativeLayout.LayoutParams lpUpper = (RelativeLayout.LayoutParams) viewUpper.getLayoutParams();
                // Subtracting the status bar turns the screen y into a y inside the content area.
                // For example, a row top at 400 with a 50 px status bar gives an upper height of
                // 349.
                lpUpper.height = swipeViewScreenLocation[1] - statusbarHeight - 1;
                viewUpper.requestLayout();

                RelativeLayout.LayoutParams lpMiddle = (RelativeLayout.LayoutParams) viewMiddle.getLayoutParams();
                // A row 120 px high gives a gap of 122.
                lpMiddle.height = swipeViewHeight + 2; // +2 for gap
                viewMiddle.requestLayout();

                RelativeLayout.LayoutParams lpLower = (RelativeLayout.LayoutParams) viewLower.getLayoutParams();
                // The lower view takes whatever height is left. A 1920 px screen with 349 above
                // and 122 in the gap leaves 1449. The result is clamped to 0 when the row reaches
                // past the bottom of the screen.
                lpLower.height = screenHeight - lpUpper.height - lpMiddle.height;
                if (lpLower.height < 0) {
                    lpLower.height = 0;
                }
                viewLower.requestLayout();

                // If both position keys are missing, both values stay -1 and compare equal, so the
                // text margin below is still applied.
                int firstSwipeViewPos = -1;
                int selectedSwipeViewPos = -1;
                if (bundle.containsKey("swipe_view_first_position")
                        && bundle.containsKey("swipe_view_second_position")) {
                    firstSwipeViewPos = bundle.getInt("swipe_view_first_position");
                    selectedSwipeViewPos = bundle.getInt("swipe_view_second_position");
                }

                View viewText = getView().findViewById(R.id.swipable_text);

                // The 30dp top margin on the text is applied only when the selected row is the
                // first row.
                if (selectedSwipeViewPos == firstSwipeViewPos) {
                    RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams)viewText.getLayoutParams();
                    lpText.topMargin = ViewUtil.convertDp(30, getActivity());
                }
            }
        }
    }

    //Popping up second part of the swipable options
    public void swipeOptionsCoachscreen2() {
        // The close button acts as the guard: if it is not found, nothing is shown and no
        // listeners are attached.
        Button closeButton = (Button) getView().findViewById(R.id.viewSwipableOption2);
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            Button btnGotIt = (Button) getView().findViewById(R.id.buttonGotItS);
            btnGotIt.setVisibility(View.VISIBLE);

            // Place the "Got it" button in the free space above the highlighted row, else below it,
            // else at the bottom right of the upper dimmed area
            View viewUpper = getView().findViewById(R.id.mybook_swipable_dim_view_upper);
            RelativeLayout.LayoutParams lpUpper = (RelativeLayout.LayoutParams) viewUpper.getLayoutParams();
            View viewLower = getView().findViewById(R.id.mybook_swipable_dim_view_lower);
            // The lower space is the view's measured height, while the upper space comes from its
            // layout params. getHeight is 0 before a layout pass, so this method needs to run
            // after the dialog has been laid out.
            int lowerExtraSpace = viewLower.getHeight();
            // Worked example at density 1: 349 minus 100 and 60 for the two texts, minus 65,
            // leaves 124. That is at least 46 + 12 = 58, so the first branch runs and the bottom
            // margin is (124 - 46) / 2 = 39.
            int upperExtraSpace = lpUpper.height
                    - getView().findViewById(R.id.swipable_text).getHeight()
                    - getView().findViewById(R.id.swipable_text2).getHeight()
            - ViewUtil.convertDp(65, getActivity());
            int gotItButtonHeight = ViewUtil.convertDp(46, getActivity());
            int gap12dp = ViewUtil.convertDp(12, getActivity());
            int bottomPadding = gotItButtonHeight + gap12dp;

            RelativeLayout.LayoutParams lpBtnGotIt = (RelativeLayout.LayoutParams) btnGotIt.getLayoutParams();
            if (upperExtraSpace >= bottomPadding) {
                lpBtnGotIt.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mybook_swipable_dim_view_upper);
                lpBtnGotIt.bottomMargin = (upperExtraSpace - gotItButtonHeight) / 2;
            } else if (lowerExtraSpace >= bottomPadding) {
                lpBtnGotIt.addRule(RelativeLayout.ALIGN_TOP, R.id.mybook_swipable_dim_view_lower);
                // Capped at 12dp so the button stays close under the row even when a lot of space
                // is free below it.
                lpBtnGotIt.topMargin = Math.min(gap12dp, (lowerExtraSpace - gotItButtonHeight) / 2);
            } else {
                // When neither area has room, the button is pinned to the right edge, 12dp inside
                // the bottom of the upper dim view.
                lpBtnGotIt.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mybook_swipable_dim_view_upper);
                lpBtnGotIt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lpBtnGotIt.rightMargin = gap12dp;
                lpBtnGotIt.bottomMargin = gap12dp;
            }

            // Taps on these views do nothing until this method has run.
            closeButton.setOnClickListener(this);
            btnGotIt.setOnClickListener(this);
            getView().findViewById(R.id.mybook_swipable_gap).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonGotItS:
                // Tapping "Got it" sets the swipe options counter to 4, then falls through to close the screen
                Data.appSettings().myBookSwipeOptionsCounter().set(4);
            // The close button and the gap skip the counter update and go straight to closing.
            case R.id.viewSwipableOption2:
            case R.id.mybook_swipable_gap:
                // The task is posted before the dismiss, so the callback is notified even if the
                // dialog is already hidden.
                execUI(27);
                dismissCoachScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when there is no dialog or it is no longer showing, so a second close event
     * does not dismiss again.
     */
    public void dismissCoachScreen() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns the default display's size in pixels. Its y is taken as the full height that the
     * three dim views share.
     */
    private Point getScreenSize() {
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        return screenSize;
    }

    /**
     * Bundles mCallBack, the id and the args into a SelfTask and hands it to Tasks.execUI. If no
     * callback was set, the task carries null.
     */
    private void execUI(int id, Object... args) {
        Tasks.execUI(new SelfTask(mCallBack, id, args));
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            execUI(27);
            dismissCoachScreen();
            handled = true;
        }
        return handled;
    }
}
