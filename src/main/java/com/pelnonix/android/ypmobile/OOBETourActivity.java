/*
 * Runs a three-page swipeable tour with a row of radio-button dots kept in step with the pager,
 * and reports RESULT_OK when the user finishes it. Paging and dot taps feed each other:
 * onPageSelected checks the matching dot, and onCheckedChanged moves the pager, with
 * m_checkedPageNum stopping the loop. The Done button either ends the tour or, for a signed-out
 * user when the oobeTour extra is true or absent, runs the sign-in landing through runTask. In
 * that case the screen finishes only if sign-in returns RESULT_OK. Every other way out keeps the
 * RESULT_CANCELED set in onCreate.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.OOBESignInLandingTask;

public class OOBETourActivity extends YPActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Sets both the number of dots and the adapter's page count. instantiateItem has content only
	 * for positions 0 to 2, so raising this value needs new cases there.
	 */
	private final int kPageCount = 3;
	private boolean m_oobeTour;
	private ViewPager m_viewPager;
	private Context m_context;
	private RadioGroup m_dotsLayout;
	/**
	 * Page index whose dot is checked. Both listeners compare against it so they stop calling each
	 * other.
	 */
	private int m_checkedPageNum;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		Intent intent = getIntent();
		m_oobeTour = intent.getBooleanExtra("oobeTour", true);
		setContentView(R.layout.oobe_tour_activity);
		m_dotsLayout = (RadioGroup)findViewById(R.id.dots);
		int padding = (int)getResources().getDimension(R.dimen.oobe_dot_padding);
		RadioButton radioButton;
		for (int id = 0; id < kPageCount; id++) {
			radioButton = new RadioButton(this);
			// Each dot's view id equals its page position (0, 1, 2). This lets onCheckedChanged
			// pass checkedId straight to setCurrentItem, and lets onPageSelected look up the dot
			// by child index.
			radioButton.setId(id);
			radioButton.setPadding(0, 0, padding, 0);
			radioButton.setButtonDrawable(R.drawable.oobe_dot);
			m_dotsLayout.addView(radioButton);
			if (id == 0) {
				radioButton.setChecked(true);
			}
		}
		m_checkedPageNum = 0;
		m_dotsLayout.setOnCheckedChangeListener(this);
		m_viewPager = (ViewPager) findViewById(R.id.oobe_tour_pager);
		m_viewPager.setOnPageChangeListener(this);
		m_viewPager.setAdapter(new OOBEPageAdaper());
		View decorView = getWindow().getDecorView();
    	ViewUtil.addOnClickListeners(decorView, LogClickListener.get(this));
		setResult(RESULT_CANCELED);		// neither Skip tour pressed, nor Done pressed
		
		if(savedInstanceState == null) {
			Bundle logValues = new Bundle();
			logValues.putString("pageName", "oobe_tour");
			Log.admsPageView(this, logValues);
    	}
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Example: tapping dot 1 while on page 0 gives checkedId 1, which differs from 0, so
		// m_checkedPageNum becomes 1 and the pager moves. The resulting onPageSelected(1) sees
		// equal values and stops. The isChecked test ignores callbacks for a button that is not
		// checked.
		if (checkedId != m_checkedPageNum && ((RadioButton)(findViewById(checkedId))).isChecked()) {
			m_checkedPageNum = checkedId;
			this.m_viewPager.setCurrentItem(m_checkedPageNum);
		}
	}
    
    private boolean isUserSignedIn() {
    	User user = Data.appSession().getUser();
    	return user != null && user.isSignedInToYP(); 	
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.done:
    		onClickDone();
    		break;
    	}
    }
    
    private void onClickDone() {
    	
    	// signed-out users on the OOBE tour go on to sign in
    	if (m_oobeTour && !isUserSignedIn()) {
    		execBG(EXEC_OOBE_SIGN_IN);
    	} 
    	else {
			setResult(Activity.RESULT_OK);	// Done pressed
			execUI(EXEC_FINISH);
    	}
    }
    
    private class OOBEPageAdaper extends PagerAdapter {
    	 
		@Override
		public int getCount() {
			return kPageCount;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int titleResId = 0;
			int subTitleResId = 0;
			int imageResId = 0;
			switch (position) {
			case 0:
				titleResId = R.string.oobe_tour_page1_title;
				subTitleResId = R.string.oobe_tour_page1_subtitle;
				imageResId = R.drawable.oobe_tour_page1;
				break;
			case 1:
				titleResId = R.string.oobe_tour_page2_title;
				subTitleResId = R.string.oobe_tour_page2_subtitle;
				imageResId = R.drawable.oobe_tour_page2;
				break;
			case 2:
				titleResId = R.string.oobe_tour_page3_title;
				subTitleResId = R.string.oobe_tour_page3_subtitle;
				imageResId = R.drawable.oobe_tour_page3;
				break;
			default:
				return null;
			}
			LayoutInflater inflater = LayoutInflater.from(m_context);
			// Inflated without a parent and then added to the container by hand, because
			// PagerAdapter leaves adding the page view to the adapter. The same view is returned
			// as the key that isViewFromObject compares against.
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.oobe_tour_page, null);
			ImageView imageView = (ImageView)layout.findViewById(R.id.image);
			imageView.setImageResource(imageResId);
			TextView titleTextView = (TextView)layout.findViewById(R.id.title);
			titleTextView.setText(getString(titleResId));
			TextView subtitleTextView = (TextView)layout.findViewById(R.id.subtitle);
			subtitleTextView.setText(getString(subTitleResId));
			
			// prevent underlying activity from receiving touch events
			layout.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			container.addView(layout);
			return layout;
		}
		
		/**
		 * Removes the view added by instantiateItem when the pager drops a page outside the range
		 * it keeps.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
    }
    
	@Override
	public void onPageScrollStateChanged(int state) {
		// Once a drag starts, the pager asks its parents not to take over the touch stream, so an
		// enclosing scrollable view does not capture a horizontal swipe.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			m_viewPager.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int id) {
		// Example: swiping to page 2 while m_checkedPageNum is still 0 checks dot 2.
		// onCheckedChanged then records 2 and calls setCurrentItem(2), which the pager is already
		// on.
		if (m_checkedPageNum != id) {
			RadioButton radioButton = (RadioButton)m_dotsLayout.getChildAt(id);
			radioButton.setChecked(true);
			// OnCheckedChangedListener sets current item of ViewPager
		}
	}
	
    @Override
    public void runTask(int id, Object... params) {
        try {
            switch (id) {
            case EXEC_FINISH:
            	runTaskFinish();
            	break;
            case EXEC_OOBE_SIGN_IN:
            	runTaskOOBESignIn();
            	break;
            case EXEC_HIDE_CONTENT_VIEW:
            	runTaskHideContentView();
            	break;
            case EXEC_SHOW_CONTENT_VIEW:
            	runTaskShowContentView();
            	break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void runTaskFinish() {
		finish();
	}
	
    /**
     * Content is hidden while the sign-in landing is up. RESULT_OK passes success back to the
     * tour's caller, and any other code returns the user to the tour page they were on.
     */
    private void runTaskOOBESignIn() {
    	try {
    		execUI(EXEC_HIDE_CONTENT_VIEW);
    		OOBESignInLandingTask signInLandingTask = new OOBESignInLandingTask(this);
    		ActivityResultTask.ActivityResult result = signInLandingTask.execute();
    		if (result.code == Activity.RESULT_OK) {
    			setResult(Activity.RESULT_OK);
    			execUI(EXEC_FINISH);
    		} else {
				execUI(EXEC_SHOW_CONTENT_VIEW);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
    private void runTaskHideContentView() {
    	View contentView = findViewById(android.R.id.content);
    	contentView.setVisibility(View.GONE);
    }
    
    private void runTaskShowContentView() {
    	View contentView = findViewById(android.R.id.content);
    	contentView.setVisibility(View.VISIBLE);
    }
	
    /**
     * These ids only need to be distinct within this class's runTask switch.
     */
    private static final int EXEC_FINISH = 0;
    private static final int EXEC_OOBE_SIGN_IN = 1; 
    private static final int EXEC_HIDE_CONTENT_VIEW = 2;
    private static final int EXEC_SHOW_CONTENT_VIEW = 3;
}
