/*
 * Switches a search header between its what and where modes. animateSearchBox clears the field and
 * sets its padding and the clear button's margin at once, then slides the where divider and marker
 * icon sideways together. The hint and text it chose are kept in fields and applied only in
 * onAnimationEnd, which also shows the divider for the search type and calls the listener. A
 * second call before the first animation ends overwrites the values the first will apply.
 */
package com.pelnonix.android.ypmobile.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnonix.android.ypmobile.R;

public class SearchBoxAnimationHelper implements Animator.AnimatorListener {
    private boolean mIsWhere;
    /**
     * Hint and text are chosen in animateSearchBox and applied once the slide ends.
     */
    private String hint;
    private String currentText;
    private SearchBoxAnimationListener listener;
    private View mSearchBox;
    private EditText mSearchTextField;
    private ImageView mClearText;
    private int mSearchType;

    public void animateSearchBox(SearchBoxAnimationListener listener, Activity act, View mLayoutSearchHeader,
            boolean mIsWhere, String mWhereText, String mWhatText, int mSearchType) {
        this.listener = listener;
        this.mIsWhere = mIsWhere;
        this.mSearchType = mSearchType;
        mSearchBox = mLayoutSearchHeader;
        mSearchTextField = (EditText) mLayoutSearchHeader.findViewById(R.id.searchTextField);
        mClearText = (ImageView) mLayoutSearchHeader.findViewById(R.id.search_clear_text);

        // The clear button stays hidden during the slide, while the field is empty.
        mClearText.setVisibility(View.GONE);

        int paddingStart;
        int paddingEnd;
        int locTransitionX = 0, clearTextMargin;
        mSearchTextField.setHint("");
        mSearchTextField.setText("");
        paddingStart = (int)act.getResources().getDimension(R.dimen.what_middle_padding_left); //set main default padding

        // If Where field clicked
        if (mIsWhere) {
            //find translation amount of divider
            locTransitionX = (int)act.getResources().getDimension(R.dimen.locSearchFrameLayoutWidth) -
                    mSearchTextField.getMeasuredWidth();
            // The slide distance above is the frame width minus the field's measured width, so the
            // field must already be measured: a 300 px frame and a 900 px field give -600 px. The
            // where text then starts after the frame.
            paddingStart = (int)act.getResources().getDimension(R.dimen.locSearchFrameLayoutWidth);
            paddingEnd = (int)act.getResources().getDimension(R.dimen.what_padding_right);
            clearTextMargin = 0;
            hint = act.getString(R.string.location_field_hint);
            currentText = mWhereText;

            // Both quick-list dividers are hidden in where mode, and onAnimationEnd re-shows one
            // of them only in what mode.
            mLayoutSearchHeader.findViewById(R.id.quick_list_divider_1).setVisibility(View.GONE);
            mLayoutSearchHeader.findViewById(R.id.quick_list_divider_2).setVisibility(View.GONE);
        }
        else {
            paddingEnd = (int)act.getResources().getDimension(R.dimen.what_padding_left);
            clearTextMargin = (int)act.getResources().getDimension(R.dimen.what_clear_text_margin);
            // Types 1 and 2 also change the start padding. Type 3 and any unlisted value keep
            // whatever hint the previous call set, which is null on the first call.
            switch(mSearchType){
                case 0:
                    hint = act.getString(R.string.what_field_hint);
                    break;
                case 1:
                    hint = act.getString(R.string.what_field_quick_hint);
                    paddingStart = (int)act.getResources().getDimension(R.dimen.what_quick_middle_padding_left);
                    break;
                case 2:
                    hint = act.getString(R.string.what_field_coupon_hint);
                    paddingStart = (int)act.getResources().getDimension(R.dimen.what_coupon_middle_padding_left);
                    break;
                case 3: break;
                case 4:
                    hint = act.getString(R.string.what_field_business);
                    break;
            }
            currentText = mWhatText;
        }

        //where divider animation
        ObjectAnimator dividerTranslate = ObjectAnimator.ofFloat(mLayoutSearchHeader.findViewById(R.id.where_search_divider),
                "translationX", locTransitionX);
        //location icon animation
        ObjectAnimator locTranslate = ObjectAnimator.ofFloat(mLayoutSearchHeader.findViewById(R.id.marker_icon),
                "translationX", locTransitionX);

        //change layout end margin
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mClearText.getLayoutParams();
        // Where mode pulls the clear button to the end edge with a zero margin.
        p.setMarginEnd(clearTextMargin);
        mClearText.setLayoutParams(p);

        //change field padding
        mSearchTextField.setPadding(paddingStart,0,paddingEnd,0);

        // Both translations run as one set with this helper as its listener, so the field is
        // restored only after both finish.
        AnimatorSet searchBoxAnim = new AnimatorSet();
        searchBoxAnim.playTogether(dividerTranslate, locTranslate);
        searchBoxAnim.addListener(this);
        searchBoxAnim.start();
    }

    @Override
    public void onAnimationStart(Animator animation) { }

    @Override
    public void onAnimationEnd(Animator animation) {
        mSearchTextField.setHint(hint);

        if(!TextUtils.isEmpty(currentText)) {
            mSearchTextField.setText(currentText);
            mClearText.setVisibility(View.VISIBLE);
        }
        else{ mClearText.setVisibility(View.GONE); }

        // Type 1 re-shows the first quick-list divider and type 2 the second, while other types
        // and where mode leave both as they are.
        if (!mIsWhere) {
            switch(mSearchType){
                case 1:
                    mSearchBox.findViewById(R.id.quick_list_divider_1).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mSearchBox.findViewById(R.id.quick_list_divider_2).setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The listener passed to animateSearchBox must be non-null, since it is called here
        // without a check.
        listener.onAnimationFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    public static interface SearchBoxAnimationListener {
        public void onAnimationFinished();
    }
}
