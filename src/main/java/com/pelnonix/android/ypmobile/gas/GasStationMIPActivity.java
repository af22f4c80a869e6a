/*
 * Shows the details of one gas station picked from a results list. onCreate reads the grade and
 * list position from the launching intent and takes the results object shared through the
 * application. fillStationInfo then fills in the name, address and phone, plus one price row per
 * grade, each with a price-tier color, a relative age and alternating row shading. setupSwipeBar
 * runs last because its call, map and directions buttons depend on the station that
 * fillStationInfo picked and on the ypcst instance made in onCreate.
 */
package com.pelnonix.android.ypmobile.gas;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.header_bar.HeaderBar_One_Line;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GasStationMIPActivity extends YPActivity implements AdapterView.OnItemClickListener
{
	private GasStationMIPActivity	m_activity;
	private HeaderBar_One_Line		m_headerBar;
	/**
	 * Stays null until fillStationInfo finds the station at m_position in the list for the chosen
	 * grade; setupSwipeBar checks it for null before wiring any buttons.
	 */
	private GasStationDetails		m_station = null;
	private GasStationResults		m_stationResults;
	/**
	 * Picks which of the four per-grade lists in m_stationResults the position indexes into.
	 */
	private GasStationDetails.GasTypes	m_gasGrade;
	/**
	 * Index into the selected grade's list; defaults to 0 when the intent has no "position" extra.
	 */
	private int						m_position;
	private YPCST					ypcst;
	
    /**
     * Picks the largest unit (day, hour, minute or second) that fits and truncates by integer
     * division, so 5400 gives "1 hr ago" and 7200 gives "2 hrs ago". The plural ending is used
     * only when the count is above 1, so 0 gives "0 sec ago".
     */
    private String getElapsedTimeString(long elapseSec)
    {
        StringBuilder elapseText = new StringBuilder();
        NumberFormat nf = DecimalFormat.getInstance();
        
		/** skip anything longer than a week */
        if(elapseSec <= 604800) {
	        // 86400 is one day in seconds; 604800 above is seven days.
	        if(elapseSec >= 86400) {
	            long count = elapseSec / 86400;
	            elapseText.append(nf.format(count));
	            if(count > 1) {
	                elapseText.append(" days ago");
	            } else {
	                elapseText.append(" day ago");
	            }
	        } else if(elapseSec >= 3600) {
	            long count = elapseSec / 3600;
	            elapseText.append(nf.format(count));
	            if(count > 1) {
	                elapseText.append(" hrs ago");
	            } else {
	                elapseText.append(" hr ago");
	            }
	        } else if(elapseSec >= 60) {
	            long count = elapseSec / 60;
	            elapseText.append(nf.format(count));
	            if(count > 1) {
	                elapseText.append(" mins ago");
	            } else {
	                elapseText.append(" min ago");
	            }        	
	        } else {
	            long count = elapseSec;
	            elapseText.append(nf.format(count));
	            if(count > 1) {
	                elapseText.append(" secs ago");
	            } else {
	                elapseText.append(" sec ago");
	            }        	
	        }
        }
        // An age over a week returns an empty string, and callers then hide the timestamp view.
        return elapseText.toString();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_activity = this;
		
        int nDefaultGasGradeForOthers = RecordKeeper.getInstance().getGasGrade(false);    
		// The extra is used as an ordinal into GasTypes.values(), so it must lie between 0 and the
		// number of constants minus one, or the array lookup throws before the layout is set.
		m_gasGrade = GasStationDetails.GasTypes.values()[ getIntent().getIntExtra("gasgrade",nDefaultGasGradeForOthers) ];
		m_position = getIntent().getIntExtra("position",0);
		// Results come from the application object rather than the intent, so this screen relies
		// on them still being held there; null leaves every field unfilled.
		m_stationResults = YPApplication.getApplication().m_gasStations;
		/** set to activity layout */
		setContentView(R.layout.gas_mip);
		/** create header bar */
		m_headerBar = new HeaderBar_One_Line(this,"More Info");
		
		/** add busines info if found */
		fillStationInfo();
		
        // omniture tracking
        String[][] vars = {
                { "pageName", "gas_prices_mip" },
                { "eVar17", "gas_prices_mip" },
                };
        // Each inner pair is a variable name and its value for the page-view tracker.
        YPApplication.getApplication().getOmniLogger().track(vars);
        
        ypcst = new YPCST();
        // The same ypcst instance is later handed to the swipe-bar click listener, so this
        // assignment must come before setupSwipeBar.
        ypcst.sendRequest("646");  // gas mip

        /** set up swipe bar actions */
        setupSwipeBar();
	}
	
	/***************************************************************************************************************************************
	 * Fill in business info
	 ***************************************************************************************************************************************/
	private void fillStationInfo()
	{
		if ( m_stationResults != null )
		{
			try
			{	// get matching station
				// Any grade other than Midgrade, Premium or Diesel falls back to the unleaded
				// list. A position past the end of a list throws, the catch swallows it and
				// m_station stays null, so nothing below is filled.
				switch (m_gasGrade)
				{
					case Midgrade:
						m_station = m_stationResults.m_midgradeStations.get(m_position);
						break;
					case Premium:
						m_station = m_stationResults.m_premiumStations.get(m_position);
						break;
					case Diesel:
						m_station = m_stationResults.m_dieselStations.get(m_position);
						break;
					default:
						m_station = m_stationResults.m_unleadedStations.get(m_position);
						break;
				}		
			} catch(Exception e) {
				
			}
			if ( m_station != null )
			{				
				// add information to fields
				//find all text fields
				TextView tv = (TextView) findViewById(R.id.gas_mip_business_name);
				tv.setText(m_station.m_name);
				tv = (TextView) findViewById(R.id.gas_mip_business_address);
				tv.setText(m_station.m_full_address);
				tv = (TextView) findViewById(R.id.gas_mip_business_tel);
				// A missing phone shows as empty text rather than the string "null".
				tv.setText(( m_station.m_phone == null )?"":m_station.m_phone);
				// Prices get exactly two decimals in the default locale, so 3.1 shows as "$3.10"
				// and 3.456 is rounded to two places. The fixed superscript 9 is appended after it
				// in a separate view.
				NumberFormat   numFmt  = NumberFormat.getInstance();
				// no max integer digits - so as to display the full price 
				numFmt.setMinimumIntegerDigits(1);    
				numFmt.setMinimumFractionDigits(2);
				numFmt.setMaximumFractionDigits(2);
				Date now = new Date();		
				// The calendar is only used to move the millisecond difference in and straight
				// back out, so the result in seconds is the raw difference whatever the zone.
				TimeZone tz = TimeZone.getTimeZone("GMT");
				Calendar cal = Calendar.getInstance(tz);
				// Counts only the rows actually shown, so shading alternates across visible rows.
				// For example, with no unleaded price the midgrade row gets the even background
				// and premium the odd one.
				int counter = 0;
				/*
				 * Fill in unleaded line
				 */
				if ( m_station.m_unleaded_price > 0.0 )
				{
					// find correct color for index
					RelativeLayout relView = (RelativeLayout)findViewById(R.id.gas_mip_unleaded_price_index);
					// Tiering compares against the result set's thresholds. With top 3.10 and
					// median 3.40, a price of 3.05 gets "best", 3.25 "good" and 3.50 "regular".
					// Equal values count as the better tier.
					if ( m_station.m_unleaded_price <= m_stationResults.m_unleadedTop  )
						relView.setBackgroundResource(R.drawable.gas_module_best_bg);
					else
					{
						// Only reached when the price is above the top threshold.
						if ( m_station.m_unleaded_price <= m_stationResults.m_unleadedMedian  )
							relView.setBackgroundResource(R.drawable.gas_module_good_bg);
						else
							relView.setBackgroundResource(R.drawable.gas_module_reg_bg);
					}
					// put price in
					tv = (TextView) findViewById(R.id.gas_mip_unleaded_price);
					tv.setText("$"+numFmt.format(m_station.m_unleaded_price));
					// put 9 in super script place
					tv = (TextView) findViewById(R.id.gas_mip_unleaded_price_fraction);
					tv.setText(Html.fromHtml("<sup>9</sup>"));
					// add timestamp
					Date dateDelta = new Date(now.getTime() - m_station.m_unleaded_date.getTime());
					tv = (TextView) findViewById(R.id.gas_mip_unleaded_price_timestamp);
					// use helper to create elapsed string
					cal.setTime(dateDelta);
					// The division turns the milliseconds between now and the price's date into
					// seconds. For example, a price recorded 90 minutes ago gives 5400 and the
					// text "1 hr ago".
					String elapseString = getElapsedTimeString(cal.getTimeInMillis()/1000);
					// An empty string means the price is over a week old, so the timestamp is
					// hidden instead of shown blank.
					if ( elapseString.length() > 0 )
					{
						tv.setText(elapseString);
						tv.setVisibility(View.VISIBLE);
					}
					else
						tv.setVisibility(View.GONE);
										
					// color row
					relView = (RelativeLayout) findViewById(R.id.gas_mip_unleaded_row);
					if ((counter % 2) == 0)
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_even);
					else
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_odd);
					counter++;
					relView.setVisibility(View.VISIBLE);
					findViewById(R.id.gas_mip_unleaded_sep).setVisibility(View.VISIBLE);
				}
				else
				{
					// hide line
					RelativeLayout relView = (RelativeLayout) findViewById(R.id.gas_mip_unleaded_row);
					// A price of zero or below means the grade is not sold here, so the row and
					// its separator are removed from the layout.
					relView.setVisibility(View.GONE);
					findViewById(R.id.gas_mip_unleaded_sep).setVisibility(View.GONE);
				}
				/*
				 * Fill in Midgrade line
				 */
				if ( m_station.m_midgrade_price > 0.0 )
				{
					// find correct color for index
					RelativeLayout relView = (RelativeLayout)findViewById(R.id.gas_mip_midgrade_price_index);
					// Same best/good/regular tiering as the unleaded row, using the midgrade
					// thresholds.
					if ( m_station.m_midgrade_price <= m_stationResults.m_midgradeTop  )
						relView.setBackgroundResource(R.drawable.gas_module_best_bg);
					else
					{
						if ( m_station.m_midgrade_price <= m_stationResults.m_midgradeMedian  )
							relView.setBackgroundResource(R.drawable.gas_module_good_bg);
						else
							relView.setBackgroundResource(R.drawable.gas_module_reg_bg);
					}
					// put price in
					tv = (TextView) findViewById(R.id.gas_mip_midgrade_price);
					tv.setText("$"+numFmt.format(m_station.m_midgrade_price));
					// put 9 in super script place
					tv = (TextView) findViewById(R.id.gas_mip_midgrade_price_fraction);
					tv.setText(Html.fromHtml("<sup>9</sup>"));
					// add timestamp
					Date dateDelta = new Date(now.getTime() - m_station.m_midgrade_date.getTime());
					tv = (TextView) findViewById(R.id.gas_mip_midgrade_price_timestamp);
					// use helper to create elapsed string
					cal.setTime(dateDelta);
					String elapseString =  getElapsedTimeString(cal.getTimeInMillis()/1000);
					if ( elapseString.length() > 0 )
					{
						tv.setText(elapseString);
						tv.setVisibility(View.VISIBLE);
					}
					else
						tv.setVisibility(View.GONE);
	
					// color row
					relView = (RelativeLayout) findViewById(R.id.gas_mip_midgrade_row);
					relView.setVisibility(View.VISIBLE);
					if ((counter % 2) == 0)
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_even);
					else
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_odd);
					counter++;
					findViewById(R.id.gas_mip_midgrade_sep).setVisibility(View.VISIBLE);
				}
				else
				{
					// hide line
					RelativeLayout relView = (RelativeLayout) findViewById(R.id.gas_mip_midgrade_row);
					relView.setVisibility(View.GONE);
					findViewById(R.id.gas_mip_midgrade_sep).setVisibility(View.GONE);

				}
				/*
				 * Fill in Premium line
				 */
				if ( m_station.m_premium_price > 0.0 )
				{
					// find correct color for index
					RelativeLayout relView = (RelativeLayout)findViewById(R.id.gas_mip_premium_price_index);
					// Same tiering against the premium thresholds.
					if ( m_station.m_premium_price <= m_stationResults.m_premiumTop  )
						relView.setBackgroundResource(R.drawable.gas_module_best_bg);
					else
					{
						if ( m_station.m_premium_price <= m_stationResults.m_premiumMedian  )
							relView.setBackgroundResource(R.drawable.gas_module_good_bg);
						else
							relView.setBackgroundResource(R.drawable.gas_module_reg_bg);
					}
					// put price in
					tv = (TextView) findViewById(R.id.gas_mip_premium_price);
					tv.setText("$"+numFmt.format(m_station.m_premium_price));
					// put 9 in super script place
					tv = (TextView) findViewById(R.id.gas_mip_premium_price_fraction);
					tv.setText(Html.fromHtml("<sup>9</sup>"));
					// add timestamp
					Date dateDelta = new Date(now.getTime() - m_station.m_premium_date.getTime());
					tv = (TextView) findViewById(R.id.gas_mip_premium_price_timestamp);
					// use helper to create elapsed string
					cal.setTime(dateDelta);
					String elapseString = getElapsedTimeString(cal.getTimeInMillis()/1000);
					if ( elapseString.length() > 0 )
					{
						tv.setText(elapseString);
						tv.setVisibility(View.VISIBLE);
					}
					else
						tv.setVisibility(View.GONE);
	
					// color row
					relView = (RelativeLayout) findViewById(R.id.gas_mip_premium_row);
					relView.setVisibility(View.VISIBLE);
					if ((counter % 2) == 0)
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_even);
					else
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_odd);
					counter++;
					findViewById(R.id.gas_mip_premium_sep).setVisibility(View.VISIBLE);
				}
				else
				{
					// hide line
					RelativeLayout relView = (RelativeLayout) findViewById(R.id.gas_mip_premium_row);
					relView.setVisibility(View.GONE);
					findViewById(R.id.gas_mip_premium_sep).setVisibility(View.GONE);
				}
				/*
				 * Fill in diesel line
				 */
				if ( m_station.m_diesel_price > 0.0 )
				{
					// find correct color for index
					RelativeLayout relView = (RelativeLayout)findViewById(R.id.gas_mip_diesel_price_index);
					// Same tiering against the diesel thresholds. Unlike the other rows, the
					// diesel row has no separator of its own to show.
					if ( m_station.m_diesel_price <= m_stationResults.m_dieselTop  )
						relView.setBackgroundResource(R.drawable.gas_module_best_bg);
					else
					{
						if ( m_station.m_diesel_price <= m_stationResults.m_dieselMedian  )
							relView.setBackgroundResource(R.drawable.gas_module_good_bg);
						else
							relView.setBackgroundResource(R.drawable.gas_module_reg_bg);
					}
					// put price in
					tv = (TextView) findViewById(R.id.gas_mip_diesel_price);
					tv.setText("$"+numFmt.format(m_station.m_diesel_price));
					// put 9 in super script place
					tv = (TextView) findViewById(R.id.gas_mip_diesel_price_fraction);
					tv.setText(Html.fromHtml("<sup>9</sup>"));
					// add timestamp
					Date dateDelta = new Date(now.getTime() - m_station.m_diesel_date.getTime());
					tv = (TextView) findViewById(R.id.gas_mip_diesel_price_timestamp);
					// use helper to create elapsed string
					cal.setTime(dateDelta);
					String elapseString = getElapsedTimeString(cal.getTimeInMillis()/1000);
					if ( elapseString.length() > 0 )
					{
						tv.setText(elapseString);
						tv.setVisibility(View.VISIBLE);
					}
					else
						tv.setVisibility(View.GONE);
	
					// color row
					relView = (RelativeLayout) findViewById(R.id.gas_mip_diesel_row);
					relView.setVisibility(View.VISIBLE);
					if ((counter % 2) == 0)
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_even);
					else
						relView.setBackgroundResource(R.drawable.bg_listing_business_item_odd);
					// This is the last row, so the incremented count is not read again.
					counter++;
				}
				else
				{
					// remove diesel row
					RelativeLayout relView = (RelativeLayout) findViewById(R.id.gas_mip_diesel_row);
					relView.setVisibility(View.GONE);
					findViewById(R.id.gas_mip_premium_sep).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/** unimplemented click call */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
	{
	}

	/**
	 * Builds the action bar under the details. Share, info and save are always hidden, while call,
	 * map and directions appear only when the station has the data they need. Every shown button
	 * shares one listener and carries the station as its tag for that listener to read.
	 */
	private void setupSwipeBar() {
		// The position goes to the listener as its page.
		UniversalClickListener clicker = new UniversalClickListener(this,7,m_position);
		// Gives the listener the request object already created in onCreate.
		clicker.setYPCSTInstance(ypcst);
		
        // create swipe bar
        View swipeView = findViewById(R.id.gas_mip_business_action_bar);
        // set background
        ViewBackgroundTiler.addRepeatedBackground(this,
        		R.drawable.swipe_background, swipeView);
        // remove all items and add new ones as needed
        findViewById(R.id.swipe_item_share).setVisibility(View.GONE);		
        findViewById(R.id.swipe_item_info).setVisibility(View.GONE);		
        findViewById(R.id.swipe_item_save).setVisibility(View.GONE); 
        // check for missing data
        if ((m_stationResults != null) && (m_station != null)) {
	        // check for call button
	        View call = findViewById(R.id.swipe_item_call); 	
	        // Call needs a non-null, non-empty phone; otherwise the button is hidden entirely.
	        if ((m_station.m_phone != null) && (m_station.m_phone.length() != 0)) { 
	        call.setVisibility(View.VISIBLE);
	        call.setOnClickListener(clicker);
	        call.setTag(m_station);
	        } else {
	        // no call number so hide it
	        call.setVisibility(View.GONE);
	        }
	        //  check for map button
	        View map = findViewById(R.id.swipe_item_map); 
	        // An empty address hides map. When shown, its visibility comes from the layout, since
	        // only the hidden case sets it here.
	        if (m_station.m_full_address.length() > 0) {
		        map.setOnClickListener(clicker);
		        map.setTag(m_station);
		        
		        // Passing 0 as the anchor drops any LEFT_OF rule from the layout, then the button
		        // is centered in the bar.
		        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) map.getLayoutParams();
	            params.addRule(RelativeLayout.LEFT_OF,0);
	            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        } else {
		        map.setVisibility(View.GONE);
	        }
	        //  check for directions button
	        Button directions = (Button) findViewById(R.id.swipe_item_directions);
	        if (m_station.m_full_address.length() > 0) {
		        directions.setVisibility(View.VISIBLE);
		        directions.setOnClickListener(clicker);
		        directions.setTag(m_station);
		        // Pins directions to the bar's right edge with a 50 pixel right margin.
		        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) directions.getLayoutParams();
	            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            params.setMargins(0, 0, 50, 0);
	        } else { 
		        // INVISIBLE rather than GONE keeps the button's space in the relative layout, so
		        // views placed against it keep their positions.
		        directions.setVisibility(View.INVISIBLE);
	        }
        } 
	}

	
}
