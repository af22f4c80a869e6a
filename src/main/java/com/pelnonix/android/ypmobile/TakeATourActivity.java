/*
 * Shows a two-page swipe tour whose pages and dot indicator follow each other, and closes when the
 * user presses Done. onCreate builds the dots and the pager, and the page and check listeners keep
 * m_checkedPageNum in step with the visible page. Done either finishes with RESULT_OK or, when the
 * oobeTour extra is set and no user is signed in, runs the sign-up landing task through execBG and
 * runTask. The content is hidden while that task runs and shown again if it fails. The activity
 * result stays RESULT_CANCELED unless one of these paths succeeds.
 */
package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.OOBESignUpLandingTask;

public class TakeATourActivity extends YPActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Read from the oobeTour intent extra; decides whether Done first offers sign-in.
     */
    private boolean m_oobeTour;
    private Context m_context;
    private ViewPager m_viewPager;
    private RadioGroup m_dotsLayout;
    /**
     * Index of the page that the dots last selected; both listeners compare against it so they do
     * not call each other in a loop.
     */
    private int m_checkedPageNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set context
        m_context = this;

        // check if need to show sign in page
        Intent intent = getIntent();
        // Defaults to true when the extra is absent, so callers must pass false to skip the
        // sign-in step.
        m_oobeTour = intent.getBooleanExtra("oobeTour", true);

        setContentView(R.layout.activity_oobe_tour);

        m_dotsLayout = (RadioGroup) findViewById(R.id.oobe_tour_pager_dots);
        int newPadding = (int) getResources().getDimension(R.dimen.oobe_tour_page_indicator_padding);
        // One dot per adapter page, since getCount returns 2; each button's id equals its page
        // index, and onCheckedChanged relies on that when it passes checkedId to setCurrentItem.
        for (int i = 0; i < 2; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i);
            button.setPadding(0, 0, newPadding, 0);
            button.setButtonDrawable(R.drawable.btn_page_dot);
            m_dotsLayout.addView(button);
            if (i == 0) {
                button.setChecked(true);
            }
        }
        m_checkedPageNum = 0;
        // The listener is added after the first dot is checked, so that initial check does not
        // move the pager.
        m_dotsLayout.setOnCheckedChangeListener(this);

        m_viewPager = (ViewPager) findViewById(R.id.oobe_tour_pager);
        m_viewPager.setOnPageChangeListener(this);
        m_viewPager.setAdapter(new OOBEPageAdaper());

        ViewUtil.addOnClickListeners(getWindow().getDecorView(), LogClickListener.get(this));
        // Default result, so leaving without Done, such as with back, reports canceled.
        setResult(RESULT_CANCELED);

        Log.admsAndYpcstPageView(this, "oobe_tour", "731", null);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Example: tapping dot 0 while on page 1 sets m_checkedPageNum to 0 and moves the pager;
        // onPageSelected(0) then sees the same number and does not check the dot again.
        if (checkedId != m_checkedPageNum) {
            if (((RadioButton) findViewById(checkedId)).isChecked()) {
                m_checkedPageNum = checkedId;
                m_viewPager.setCurrentItem(checkedId);
            }
        }
    }

    private boolean isUserSignedIn() {
        User user = Data.appSession().getUser();
        // A null user counts as not signed in.
        return user != null && user.isSignedInToYP();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.oobe_tour_done:
            onClickDone();
            break;
        }
    }

    private void onClickDone() {
        // if we want to show the sign in page, then chain AsyncTasks
        if (m_oobeTour && !isUserSignedIn()) {
            execBG(FUNCTION_OOBE_SIGNIN);
            return;
        }
        // else just go back to main activity
        setResult(RESULT_OK);
        execUI(FUNCTION_FINISH);
    }

    /**
     * Function ids that runTask dispatches on, passed in through execBG and execUI.
     */
    private static final int FUNCTION_FINISH = 0;
    private static final int FUNCTION_OOBE_SIGNIN = 1;
    private static final int FUNCTION_HIDE_CONTENT_VIEW = 2;
    private static final int FUNCTION_SHOW_CONTENT_VIEW = 3;

    @Override
    public void runTask(int function, Object... params) {
        switch (function) {
        case FUNCTION_FINISH:
            try {
                runTaskFinish();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        case FUNCTION_OOBE_SIGNIN:
            try {
                runTaskOOBESignIn();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        case FUNCTION_HIDE_CONTENT_VIEW:
            try {
                runTaskHideContentView();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        case FUNCTION_SHOW_CONTENT_VIEW:
            try {
                runTaskShowContentView();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        }
    }

    private void runTaskFinish() {
        finish();
    }

    private void runTaskOOBESignIn() {
        try {
            // show progress and block content view
            execUI(FUNCTION_HIDE_CONTENT_VIEW);

            OOBESignUpLandingTask task = new OOBESignUpLandingTask(this);

            // The task's result code decides the outcome: RESULT_OK finishes with OK, and any
            // other code restores the hidden tour pages.
            if (task.execute().code == RESULT_OK) {
                // sign in succeeded
                setResult(RESULT_OK);
                execUI(FUNCTION_FINISH);
            }
            else {
                // if we failed just show the tour pages
                execUI(FUNCTION_SHOW_CONTENT_VIEW);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // An exception also restores the content, so the user is not left on a hidden screen.
            execUI(FUNCTION_SHOW_CONTENT_VIEW);
        }
    }

    private void runTaskHideContentView() {
        // android.R.id.content is the root that holds the activity's layout, so hiding it hides
        // the whole tour.
        View contentView = findViewById(android.R.id.content);
        contentView.setVisibility(View.GONE);
    }

    private void runTaskShowContentView() {
        View contentView = findViewById(android.R.id.content);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // While a drag is in progress, parents are asked not to intercept touches, so the swipe
        // stays with the pager.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            m_viewPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example: a swipe from page 0 to page 1 checks dot 1 here, and onCheckedChanged then
        // records 1 and calls setCurrentItem on the page already shown.
        if (m_checkedPageNum != position) {
            RadioButton bnt = (RadioButton) m_dotsLayout.getChildAt(position);
            bnt.setChecked(true);
        }
    }

    private class OOBEPageAdaper extends PagerAdapter {

        /**
         * Removes the page view that instantiateItem returned, since that view is also the key
         * object.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int textTop = 0;
            int textBottom = 0;
            int image = 0;

            // Positions 0 and 1 use the page_2 and page_4 resources; getCount of 2 keeps ViewPager
            // from asking for any other position.
            switch (position) {
            case 0:
                textTop = R.string.oobe_tour_page_2_top;
                textBottom = R.string.oobe_tour_page_2_bottom;
                image = R.drawable.ic_oobe_tour_page_2;

                break;
            case 1:
                textTop = R.string.oobe_tour_page_4_top;
                textBottom = R.string.oobe_tour_page_4_bottom;
                image = R.drawable.ic_oobe_tour_page_4;
                break;
            default:
                return null;
            }

            LayoutInflater inflater = LayoutInflater.from(m_context);
            LinearLayout pageLayout = (LinearLayout) inflater.inflate(R.layout.view_oobe_scroll_page, null);
            ((ImageView) pageLayout.findViewById(R.id.oobe_scroll_page_image)).setImageResource(image);
            ((TextView) pageLayout.findViewById(R.id.oobe_scroll_page_text_top)).setText(getString(textTop));
            ((TextView) pageLayout.findViewById(R.id.oobe_scroll_page_text_bottom)).setText(getString(textBottom));

            pageLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume touch events on the page itself
                    return true;
                }
            });

            // The page must be added to the container to be shown, and returning that same view
            // lets isViewFromObject match it by identity.
            container.addView(pageLayout);

            return pageLayout;
        }

    }

}
