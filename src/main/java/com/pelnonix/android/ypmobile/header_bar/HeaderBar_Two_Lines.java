/*
 * Drives a two-line header bar already inflated in the activity: a top text line, a bottom
 * location button with a second Epl variant, a text button, an image button, and a home icon. The
 * mode passed at construction picks whether a search-box or autocomplete stub replaces the text
 * area, and which mode-specific setters act. onClick routes taps to stored callbacks, opens
 * LocationSetter with logging extras from either location button, or returns home. setLocation
 * fills both lines from a YPLocation. cleanup detaches every listener set by the constructor and
 * by setOnClickListeners.
 */
package com.pelnonix.android.ypmobile.header_bar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.gas.GasStationSRPActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardActivity;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

public class HeaderBar_Two_Lines implements View.OnClickListener {

	//------------------------------------------------------------------------------------
	// Member data
	//

	private Activity m_app;
	/**
	 * One of the MODE_ constants. It is fixed at construction and read by showHideControls,
	 * setOnClickListeners, setSearchTerm, setAutoCompleteHint and cleanup.
	 */
	private int m_nMode;

	private TextView m_pTwoLineTop;

	private Button m_pTwoLineBottom;
	private Button m_pTwoLineBottomEpl;
	private Button m_pTwoLineButton;
	
	private HeaderBarCallback m_pTwoLineButtonCallback;

	private ImageButton m_pTwoLineImageButton;
	private HeaderBarCallback m_pTwoLineImgButtonCallback;
	
	private ImageView m_pTwoLineIcon;
	private ImageView m_pCurrentLocation;

	private YPCST ypcst;
	/**
	 * When false, LocationSetter is also sent event_search=true.
	 */
	private boolean m_bBusinessSearch = true;
	public int m_historyIndex = 1;
	
	private HeaderBarCallback m_SearchbarCallback;

	//------------------------------------------------------------------------------------
	// layout modes.
	//
	static final public int MODE_TWO_LINES = 1;
	static final public int MODE_SEARCH_BOX = 2;
	static final public int MODE_AUTOCOMPLETE = 3;
	static final public int MODE_WEATHER = 4;


	//------------------------------------------------------------------------------------
	// Constructor args: the activity containing the action bar, we expect it has already inflated the view
	//
	public HeaderBar_Two_Lines(Activity app, int nMode) {
		m_app = app;
		m_nMode = nMode;
		
		// Only MODE_SEARCH_BOX and MODE_AUTOCOMPLETE change visibility here. Other modes keep the
		// layout as inflated.
		showHideControls();

		m_pTwoLineTop = (TextView) m_app.findViewById(R.id.twoLineHeaderTop);
		m_pTwoLineBottom = (Button) m_app.findViewById(R.id.twoLineHeaderBottom);
		m_pTwoLineBottomEpl = (Button) m_app.findViewById(R.id.twoLineHeaderBottomEpl);
		m_pTwoLineButton = (Button) m_app.findViewById(R.id.twoLineHeaderButton);
		m_pTwoLineImageButton = (ImageButton) m_app.findViewById(R.id.twoLineHeaderImageButton);
		m_pTwoLineIcon = (ImageView) m_app.findViewById(R.id.twoLineHeaderIcon);
		m_pCurrentLocation = (ImageView) m_app.findViewById(R.id.twoLineHeaderCurrentLocation);
		
		m_pTwoLineTop.setSingleLine();
		m_pTwoLineBottom.setSingleLine();
		m_pTwoLineBottomEpl.setSingleLine();
		
		m_pTwoLineButton.setOnClickListener(this);
		m_pTwoLineImageButton.setOnClickListener(this);
		// In weather mode the bottom line gets no listener, so tapping it opens nothing, while the
		// Epl variant still opens LocationSetter.
		if (nMode != MODE_WEATHER)
		{
			m_pTwoLineBottom.setOnClickListener(this);
		}
		m_pTwoLineBottomEpl.setOnClickListener(this);
		m_pTwoLineIcon.setOnClickListener(this);
	}
	
	public void setYPCST(YPCST y) {
		 ypcst = y;
	}
	
	
	private void showHideControls() {
		switch (m_nMode) {
		case MODE_SEARCH_BOX:
			m_app.findViewById(R.id.headerbar_searchbox_stub).setVisibility(View.VISIBLE);
			m_app.findViewById(R.id.twoLineHeaderTextArea).setVisibility(View.GONE);
			break;
		case MODE_AUTOCOMPLETE:
			m_app.findViewById(R.id.headerbar_autocomplete_stub).setVisibility(View.VISIBLE);
			m_app.findViewById(R.id.twoLineHeaderTextArea).setVisibility(View.GONE);
			break;				
		}
	}
	
	/**
	 * The owner must call this after construction in search-box mode, because the constructor does
	 * not wire the search area. Other modes do nothing here.
	 */
	public void setOnClickListeners() {
		switch (m_nMode) {
		case MODE_SEARCH_BOX:
			m_app.findViewById(R.id.headerbar_searcharea).setOnClickListener(this);
			break;
		}
	}

	//
	//------------------------------------------------------------------------------------
	// Handle all button events in one place
	//
	@Override
	public void onClick(View v) {
		if (v == m_pTwoLineButton) {
			if (m_pTwoLineButtonCallback != null) {
				m_pTwoLineButtonCallback.run();
			}	
		} else if (v == m_pTwoLineImageButton) {
			if (m_pTwoLineImgButtonCallback != null) {
				m_pTwoLineImgButtonCallback.run();
			}	
		} else if (v == m_pTwoLineBottom || v == m_pTwoLineBottomEpl) {
			
			// Each extra is added only when known: the logging name for recognized activity types,
			// event_search for non-business searches, and the request id when a YPCST is set.
			String page_logging_name = getPageLoggingName();
			Intent mttintent = new Intent(m_app, LocationSetter.class);
			if (page_logging_name != null) {
				mttintent.putExtra("page_logging_name", page_logging_name);
			}
			if (!m_bBusinessSearch)	{
				mttintent.putExtra("event_search", true);
			}
			if(null!=this.ypcst) {
				mttintent.putExtra("request_id", ypcst.getRequestId());
			}
	    	m_app.startActivity(mttintent);
		} else if (v == m_pTwoLineIcon) {
			if (null!=this.ypcst) {
				ypcst.sendLinkClick("291");
			}
			Intent i = new Intent(YPApplication.getApplication().getHomeIntentAction()); 
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			m_app.startActivity(i);
		} else if (v == m_app.findViewById(R.id.headerbar_searcharea)) {
			if (m_SearchbarCallback != null) {
				m_SearchbarCallback.run();
			}
		}
	}

	public void setLocation(String info, YPLocation location) {
		// Text ending in "near": the part before " near" is shown bold and black.
		if(info != null) {
			// A length above 6 plus a trailing "near" leaves at least two leading characters, and
			// the last five (" near") stay unstyled. For example, "Pizza near" has 10 characters,
			// so the span covers 0 to 5, which is "Pizza".
			if(info.length() > 6 && info.endsWith("near")) {
				Spannable.Factory factory = Spannable.Factory.getInstance();
				Spannable infoS = factory.newSpannable(info);
				infoS.setSpan(new StyleSpan(Typeface.BOLD), 0, infoS.length()-5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// 0xff000000 is opaque black in ARGB.
				infoS.setSpan(new ForegroundColorSpan(0xff000000), 0, infoS.length()-5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				m_pTwoLineTop.setText(infoS);
			} else {
				m_pTwoLineTop.setText(info);
			}
		}
		// A null info leaves the top line unchanged. A null location resets the marker to the _bw
		// image and puts a placeholder in both bottom buttons.
		if (location == null) {
			m_pCurrentLocation.setImageResource(R.drawable.current_location_marker_bw);
			m_pTwoLineBottom.setText("Location not Acquired");
			m_pTwoLineBottomEpl.setText("Location not Acquired");
		}
		else {
			m_pTwoLineBottom.setText(location.getAddress());
			m_pTwoLineBottomEpl.setText(location.getAddress());
			
			// The colored marker appears only when isCurrentAndGPS is true.
			setToBlue(location.isCurrentAndGPS());
		}
	}

	/**
	 * A null text hides the text button, and a resource id of 0 hides the image button, both with
	 * GONE. Callbacks are set separately.
	 */
	public void setSideButtons(String button_text, int img_button_res) {

		if (button_text != null) {
			m_pTwoLineButton.setVisibility(View.VISIBLE);
			m_pTwoLineButton.setText(button_text);
		} else {
			m_pTwoLineButton.setVisibility(View.GONE);
		}	
		
		if (img_button_res != 0) {
			m_pTwoLineImageButton.setVisibility(View.VISIBLE);
			m_pTwoLineImageButton.setImageResource(img_button_res);
		} else {
			m_pTwoLineImageButton.setVisibility(View.GONE);
		}	
		
	}
	
	/**
	 * Either callback may be null, and onClick then ignores taps on that button.
	 */
	public void setSideButtonsCallabcks(HeaderBarCallback button_callback
										, HeaderBarCallback img_button_callback) {
		m_pTwoLineButtonCallback = button_callback;
		m_pTwoLineImgButtonCallback = img_button_callback;
	}

	public void setSearchbarCallback(HeaderBarCallback search_callback) {
		m_SearchbarCallback = search_callback;
	}
	
	/**
	 * Ignored outside MODE_SEARCH_BOX, just as setAutoCompleteHint only acts in MODE_AUTOCOMPLETE.
	 */
	public void setSearchTerm(String strSearchTerm) {
		if (m_nMode == MODE_SEARCH_BOX) {
			TextView tv = (TextView) m_app.findViewById(R.id.headerbar_searchterm);
			tv.setText(strSearchTerm);
		}
	}
	
	public void setAutoCompleteHint(String strHint) {
		if (m_nMode == MODE_AUTOCOMPLETE) {
			AutoCompleteTextView tv = (AutoCompleteTextView) m_app.findViewById(R.id.headerbar_autocomplete);
			tv.setHint(strHint);
		}		
	}
	
	public void cleanup() {
		m_pTwoLineButton.setOnClickListener(null);
		m_pTwoLineImageButton.setOnClickListener(null);
		m_pTwoLineBottom.setOnClickListener(null);
		m_pTwoLineBottomEpl.setOnClickListener(null);
		m_pTwoLineIcon.setOnClickListener(null);
		switch (m_nMode) {
		case MODE_SEARCH_BOX:
			m_app.findViewById(R.id.headerbar_searcharea).setOnClickListener(null);
			break;
		}
	}

	/**
	 * Maps the host activity's type to a logging name. A map activity reports
	 * map_results_gas_prices only when its intent extra "type" is "gas". Any other activity gets
	 * null, so no extra is sent.
	 */
	private String getPageLoggingName() {
		return (m_app instanceof BusinessSERPActivity) ? "search results"
				: (m_app instanceof GasStationSRPActivity) ? "search_results_gas_prices"
						: (m_app instanceof YPMMapActivity) ? ( "gas".equals(m_app.getIntent().getStringExtra("type")) ? "map_results_gas_prices" : "map" )
								: (m_app instanceof RestaurantWizardActivity) ? "restaurant_wizard" : null;
	}
	
	public void enableLocationButton(boolean enable) {
		m_pTwoLineBottom.setEnabled(enable);
		m_pTwoLineBottomEpl.setEnabled(enable);
	}

	public void enableSideButtons(boolean enable) {
		m_pTwoLineButton.setEnabled(enable);
		m_pTwoLineImageButton.setEnabled(enable);
	}
	
	/**
	 * Unlike setSideButtons, hiding here uses INVISIBLE, so the button keeps its space in the
	 * layout.
	 */
	public void showSideButton(boolean show)
	{
		if (show) {
			m_pTwoLineButton.setVisibility(View.VISIBLE);
		} else {
			m_pTwoLineButton.setVisibility(View.INVISIBLE);
		}
	}

	public void enableImageButton(boolean enable) {
		m_pTwoLineImageButton.setEnabled(enable);
	}

	/**
	 * true shows the colored current-location marker and false shows the _bw one. setLocation also
	 * calls this.
	 */
	public void setToBlue(boolean flag) {
		if(flag) {
			m_pCurrentLocation.setImageResource(R.drawable.current_location_marker);
		}
		else{
			m_pCurrentLocation.setImageResource(R.drawable.current_location_marker_bw);
		}
	}
}
