/*
 * Fills event list rows from `EventDetails`. The two-view overload shows a date divider when an
 * event starts a new day compared with the previous row, then delegates to the basic filler. The
 * basic filler always sets time, name and venue, and sets phone, address and price only on views
 * tagged "mip". `findDFJSON` finds the weather entry for a date.
 */
package com.pelnonix.android.ypmobile.common;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventItemViewFiller {
	public static void fillEventItemView(View v, EventDetails event) {
		try {
			TextView t = (TextView) v.findViewById(R.id.list_result_event_time);
			t.setText(Utilities.getTime(event));
			
			t = (TextView) v.findViewById(R.id.list_result_event_name);
			t.setText(event.getName());
			
			t = (TextView) v.findViewById(R.id.list_result_event_location);
			t.setText("@ " + event.getVenueName());

			// Only a view whose tag equals the string "mip" gets phone, address and price; other
			// rows leave those views untouched.
			if("mip".equals(v.getTag()) ) {
				t = (TextView) v.findViewById(R.id.list_result_event_telephone);
				String bizPhone = event.getPhone();
				if (bizPhone != null && bizPhone.length() > 0) {
					// The phone is split at characters 3 and 6, so 5551234567 shows as (555)
					// 123-4567. A phone of fewer than six characters makes `substring` throw, and
					// the catch below then leaves address and price unset.
					String number = String.format("(%1$s) %2$s-%3$s", bizPhone.substring(0,3), bizPhone.substring(3,6), bizPhone.substring(6));
					t.setText(number);
					t.setVisibility(View.VISIBLE);
				} else {
					t.setVisibility(View.GONE);
				}
			
				String addressString = buildAddrSB(event);
				t = (TextView) v.findViewById(R.id.list_result_event_address);
				t.setText(addressString);
				
				t = (TextView) v.findViewById(R.id.list_result_event_price);
				String priceStr = event.getPrice(); 
				if (priceStr != null && priceStr.length() > 0) {
					t.setText(event.getPrice());
					t.setVisibility(View.VISIBLE);
				} else {
					t.setVisibility(View.GONE);
				}				
			}	
		} catch (Exception e) {
			e.printStackTrace(); 
		}
    }

	public static void fillEventItemView(Context context, View v, EventDetails event, EventDetails prevEvent) {
		try {
			LinearLayout divLL = (LinearLayout) v.findViewById(R.id.list_result_event_divider);
			final String currentDate = Utilities.getMMMDDYYYY(event.getStartTime());

			// The first row (no previous event) always shows the divider; a later row shows it
			// only when its formatted start date differs from the previous row's.
			if (prevEvent != null) {
				final String prevDate = Utilities.getMMMDDYYYY(prevEvent.getStartTime());
				if (!currentDate.equals(prevDate)) {
					TextView dateDivTextView = (TextView) v.findViewById(R.id.list_result_event_date_div);
					dateDivTextView.setText(currentDate);
					divLL.setVisibility(View.VISIBLE);
				} else {
					divLL.setVisibility(View.GONE);
				} 
			} else {
				TextView dateDivTextView = (TextView) v.findViewById(R.id.list_result_event_date_div);
				dateDivTextView.setText(currentDate);
				divLL.setVisibility(View.VISIBLE);				
			}
			
			fillEventItemView(v, event);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
    }

	/**
	 * Scans the stored weather array in order and returns the first entry whose `eventDate` equals
	 * `currentDate`, or null when none matches or the array is empty.
	 */
	public static JSONObject findDFJSON(String currentDate) throws Exception{
		JSONArray dfJSONArr = RecordKeeper.getInstance().getDFWeatherInfo();
		JSONObject dfObj = null;
		boolean foundFlag = false;
		int size = dfJSONArr.length();
		for (int i = 0; i < size; i++) {
			dfObj = dfJSONArr.getJSONObject(i);
			String df_date = dfObj.optString("eventDate", "");
			if (currentDate.equals(df_date)) {
				foundFlag = true;
				
				// already found a df that matches the current date.. return the DF json object;
				break;
			}
		}
		// `dfObj` still holds the last entry scanned after a miss, so the flag is what tells a
		// match from a miss.
		return foundFlag ? dfObj : null;
	}
	
	/**
	 * Joins street, city, state and zip, treating a null field as empty; "1 Main St",
	 * "Springfield", "IL", "62701" gives "1 Main St, Springfield, IL 62701".
	 */
	private static String buildAddrSB(EventDetails m_business) {
		StringBuilder addrSB;
		try {
			addrSB = new StringBuilder(); 
				String addr = m_business.getAddress() == null ? "" : m_business.getAddress();
				String city = m_business.getCity() == null ? "" : m_business.getCity();
				String state = m_business.getState() == null ? "" : m_business.getState();
				String zip = m_business.getZip() == null ? "" : m_business.getZip();
				
				
				// With neither city nor state, the street is ignored and a fixed phrase is shown
				// instead.
				if (city.length() == 0 && state.length() == 0)
					addrSB.append("Serving nearby areas");
				else {
					if (addr.length() > 0)
						addrSB.append(addr).append(", ");
					if (city.length() > 0)
						addrSB.append(city).append(", ");
					if (state.length() > 0)
						addrSB.append(state);
					if (zip.length() > 0)
						addrSB.append(" ").append(zip);
				}
			
		} catch (Exception e) {
			// Any failure while building the address yields an empty string.
			return "";
		}
		return addrSB.toString();
	}
}
