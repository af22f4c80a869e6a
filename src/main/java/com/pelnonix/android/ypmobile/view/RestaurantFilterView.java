/*
 * Shows a RestaurantFilter as a set of check boxes and a distance slider, and writes user changes
 * back into it. initFilter loads a filter into the controls. When the filter has no radius, task
 * 100 fetches one on a background thread and stores the filter in the srp session, and task 101 on
 * the UI thread reads it back to set up the slider. isFilterChanged copies the controls into a
 * given filter and reports whether anything differed. Slider progress is hundredths of a mile and
 * never counts below 10 (0.1 miles). Check changes only restyle the boxes, except that Book a
 * Table and Order Online exclude each other.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantRadius;
import com.pelnonix.android.ypmobile.task.RestaurantRadiusTask;

public class RestaurantFilterView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, SelfTask.Callback, CompoundButton.OnCheckedChangeListener
{
	/***********************************************************************
		members
	***********************************************************************/
	public RestaurantFilter m_filter;

	/***********************************************************************
		constructors
	***********************************************************************/
	public RestaurantFilterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		// Inflates the layout into this view itself, so every findViewById below searches its
		// children.
		inflate(context,R.layout.view_restaurant_filter,this);

		((CheckBox)findViewById(R.id.filter_price1)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.filter_price2)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.filter_price3)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.filter_price4)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.filter_highest_rated)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.filter_has_menu)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.filter_deals_only)).setOnCheckedChangeListener(this);

		CheckBox bookTableCheckBox = (CheckBox)findViewById(R.id.filter_book_table);
		// The ImageSpan draws the icon in place of the first character, and the remaining spaces
		// leave a gap before the label.
		Spannable bookTableSpanannable = new SpannableString("    Book a Table");
		
		bookTableSpanannable.setSpan(new ImageSpan(context,R.drawable.ic_bpp_book_a_table, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bookTableCheckBox.setText(bookTableSpanannable);
		bookTableCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox orderOnlineCheckBox = (CheckBox)findViewById(R.id.filter_order_online);
		Spannable orderOnlineSpannable = new SpannableString("   Order Online");
		orderOnlineSpannable.setSpan(new ImageSpan(context,R.drawable.ic_bpp_order_online, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		orderOnlineCheckBox.setText(orderOnlineSpannable);
		orderOnlineCheckBox.setOnCheckedChangeListener(this);
		
	}

	/***********************************************************************
		handle distance tasks
	***********************************************************************/
	private void downloadDistanceRadius()
	{
		// Runs on the background thread (task 100); the radius task is executed synchronously and
		// its result used directly.
		Location loc = Data.appSession().getLocation();
		
		if (loc == null)
		{
			Log.i("TODO", "no location available");
			return;
		}

		RestaurantRadiusTask task = new RestaurantRadiusTask(getContext());

		task.setLatitude(loc.latitude);
		task.setLongitude(loc.longitude);

		try
		{
			RestaurantRadius radius = task.execute();

			// default distance is capped at 5.3, otherwise a fraction of the radius
			double mi = Math.min(5.3, radius.getRadius() * 0.45689655172413796);

			// A filter created here replaces nothing the caller holds; it only reaches the UI
			// through the session below.
			if (m_filter == null)
				m_filter = new RestaurantFilter();

			m_filter.radius = radius;
			m_filter.distance = mi;

			// Task 101 reads the filter back from the session on the UI thread, because views must
			// not be touched from this thread.
			Data.srpSession().setRestaurantFilter(m_filter);
			Tasks.execUI(new SelfTask(this, 101));
		}
		catch (Exception cause)
		{
			// Any failure is only printed, so the throbber stays visible and the slider stays as
			// it was.
			cause.printStackTrace();
		}
	}
	
	/***********************************************************************
		operation
	***********************************************************************/
	@Override
	public void runTask(int taskId, Object... params)
	{
		switch (taskId)
		{
			// called in background thread
			case 100: downloadDistanceRadius(); break;

			// called on ui thread
			case 101:
			{
				// A null session filter leaves the throbber showing.
				RestaurantFilter filter = Data.srpSession().getRestaurantFilter();

				if (filter != null)
				{
					findViewById(R.id.filter_throbber).setVisibility(View.GONE);
					setDistanceSlider(filter.radius, filter.distance);
				}
				
				break;
			}
		}
	}

	public RestaurantFilter getFilter()
	{
		return m_filter;
	}

	/** The boxes and the RestaurantFilter.features bit each stands for (as RestaurantSummaryTask sends them). */
	private static final int[] FEATURE_BOXES = { R.id.filter_price1, R.id.filter_price2, R.id.filter_price3, R.id.filter_price4,
		R.id.filter_highest_rated, R.id.filter_has_menu, R.id.filter_deals_only, R.id.filter_book_table, R.id.filter_order_online };
	/**
	 * Parallel to FEATURE_BOXES: index i is the bit for box i, so both arrays must keep the same
	 * length and order.
	 */
	private static final int[] FEATURE_BITS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100 };

	/**
	 * Shows the filter on the boxes and the distance slider; without a radius the radius near the
	 * session's location is fetched first (task 100).
	 */
	public void initFilter(RestaurantFilter filter)
	{
		m_filter = filter;
		// setChecked fires onCheckedChanged, which restyles each box. If both the 0x80 and 0x100
		// bits are set, Book a Table is checked first and is then unchecked when Order Online is
		// checked.
		for (int ii = 0; ii < FEATURE_BOXES.length; ++ii)
			((CheckBox)findViewById(FEATURE_BOXES[ii])).setChecked((filter.features & FEATURE_BITS[ii]) != 0);

		((SeekBar)findViewById(R.id.filter_distance_slider)).setOnSeekBarChangeListener(this);
		// With a radius already known, the slider is shown at once; otherwise it stays hidden
		// behind the throbber until task 101 runs.
		if (filter.radius != null)
		{
			findViewById(R.id.filter_throbber).setVisibility(View.GONE);
			setDistanceSlider(filter.radius, filter.distance);
		}
		else
			Tasks.execBG(new SelfTask(this, 100));
	}

	/**
	 * Writes the boxes and the slider into filter; true when that changed it.
	 */
	public boolean isFilterChanged(RestaurantFilter filter)
	{
		// Starts from the filter's own value, so bits outside the nine boxes are kept.
		int features = filter.features;
		for (int ii = 0; ii < FEATURE_BOXES.length; ++ii)
			features = ((CheckBox)findViewById(FEATURE_BOXES[ii])).isChecked() ? features | FEATURE_BITS[ii] : features & ~FEATURE_BITS[ii];

		double distance = filter.distance;
		SeekBar seekBar = (SeekBar)findViewById(R.id.filter_distance_slider);
		// A hidden slider leaves the distance unchanged; a visible one is read with a floor of 10,
		// e.g. progress 250 gives 2.5 and progress 4 gives 0.1.
		if (seekBar.getVisibility() == View.VISIBLE)
			distance = Math.max(seekBar.getProgress(), 10) / 100.0;

		// Compared before writing, so the result reflects what this call changed; doubles are
		// compared exactly.
		boolean changed = features != filter.features || distance != filter.distance;
		filter.features = features;
		filter.distance = distance;
		return changed;
	}

	private void setDistanceSlider(RestaurantRadius dist, double val)
	{
		// Distance is only offered for a point-type radius; for any other radius, both the text
		// and the slider are hidden.
		if (dist == null || !dist.isTypePoint())
		{
			findViewById(R.id.filter_distance_text).setVisibility(View.GONE);
			findViewById(R.id.filter_distance_slider).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.filter_distance_text).setVisibility(View.VISIBLE);
			findViewById(R.id.filter_distance_slider).setVisibility(View.VISIBLE);

			if (val < 0.1) val = 0.1;
			
			setDistanceDisplay(val);

			SeekBar seekBar = (SeekBar)findViewById(R.id.filter_distance_slider);			
			// The slider works in hundredths of a mile and truncates, e.g. a radius of 11.6 gives
			// max 1160, and a distance of 5.3 gives progress 530.
			seekBar.setMax((int)(dist.getRadius() * 100));
			seekBar.setProgress((int)(val * 100));
		}
	}

	private void setDistanceDisplay(double val)
	{
		// Rounds to one decimal, e.g. 2.46 shows as within 2.5 miles.
		String formattedValue = String.format("within %.1f miles", val);
		((TextView)findViewById(R.id.filter_distance_text)).setText(formattedValue);
	}
	
	/***********************************************************************
		ui
	***********************************************************************/
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user moves update the text here; setDistanceSlider sets the text itself when it
		// moves the slider in code.
		if (fromUser)
		{
			progress = progress < 10 ? 10 : progress;
			setDistanceDisplay(progress / 100.0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch(buttonView.getId()){
		
		// Checking one of these two unchecks the other, which re-enters this method for that box
		// and restyles it as unchecked.
		case R.id.filter_order_online:
			if(isChecked){
				((CheckBox)findViewById(R.id.filter_book_table)).setChecked(false);
			}
			handleCheckUnCheckState((CheckBox)buttonView, isChecked);
			break;
		case R.id.filter_book_table:
			if(isChecked){
				((CheckBox)findViewById(R.id.filter_order_online)).setChecked(false);
			}
			handleCheckUnCheckState((CheckBox)buttonView, isChecked);
			break;
		case R.id.filter_deals_only:
				// The deals box restyles its surrounding layout and a separate text view, not the
				// box itself.
				onCouponsChecked(isChecked);
				break;
		case R.id.filter_price1:
		case R.id.filter_price2:
		case R.id.filter_price3:
		case R.id.filter_price4:
		case R.id.filter_highest_rated:
		case R.id.filter_has_menu:
			handleCheckUnCheckState((CheckBox)buttonView, isChecked);
			
		}
		
	}

	private void onCouponsChecked(boolean isChecked) {
		if(isChecked){
			findViewById(R.id.filter_deals_only_layout).setSelected(true);
			TextView couponText=((TextView)findViewById(R.id.coupon_text));
			couponText.setTextColor(Color.parseColor("#222222"));
			couponText.setTypeface(Typeface.DEFAULT_BOLD);
		}else{
			findViewById(R.id.filter_deals_only_layout).setSelected(false);
			TextView couponText=((TextView)findViewById(R.id.coupon_text));
			couponText.setTextColor(Color.parseColor("#555555"));
			couponText.setTypeface(Typeface.DEFAULT);
		}
		
	}
	
	private void handleCheckUnCheckState(CheckBox buttonView,boolean isChecked) {
	
		if(isChecked){
			// Checked boxes get dark bold text, unchecked ones lighter regular text.
			buttonView.setTextColor(Color.parseColor("#222222"));
			buttonView.setTypeface(Typeface.DEFAULT_BOLD);
		}else{
			buttonView.setTextColor(Color.parseColor("#555555"));
			buttonView.setTypeface(Typeface.DEFAULT);
		}
	}
}
