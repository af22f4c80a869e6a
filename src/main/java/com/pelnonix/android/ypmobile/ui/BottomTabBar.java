/*
 * A radio-group tab bar that builds one button per entry in the YPListingActivity tab arrays,
 * starts on tab 1 and reacts to tab changes. Picking any other tab reopens YPListingActivity on
 * that tab. Every change is logged to Omniture and YPCST through logging. createTabs must run
 * first, since it sets the loggers and registers the listener.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.Map;

public class BottomTabBar extends RadioGroup implements
		RadioGroup.OnCheckedChangeListener {
	private OmniLogger omniLog;
	private YPCST ypcst;

	public BottomTabBar(Context context) {
		super(context, null);
	}

	public BottomTabBar(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void createTabs(Activity act) {
		/* for navigation analytics */
		YPApplication ypApp = (YPApplication) act.getApplication();
		omniLog = ypApp.getOmniLogger();

		ypcst = new YPCST();

		/* for creating and initialize our tab bar */
		LayoutInflater inf = LayoutInflater.from(this.getContext());
		// The group is looked up by id beneath this view; navTabImgs must have at least as many
		// entries as navTabLabels.
		RadioGroup rg = (RadioGroup) findViewById(R.id.bottom_nav_bar);
		RadioButton rb;
		for (int i = 0; i < YPListingActivity.navTabLabels.length; i++) {
			rb = (RadioButton) inf.inflate(R.layout.bottom_tab_radio, null);
			rb.setText(YPListingActivity.navTabLabels[i]);
			rb.setCompoundDrawablesWithIntrinsicBounds(0,
					YPListingActivity.navTabImgs[i], 0, 0);
			// The button id is its index, which onCheckedChanged sends as nav_tab and logging maps
			// to events.
			rb.setId(i);
			LayoutParams rp = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
			rg.addView(rb, rp);
		}

		/* tab bar starts on the tab with id 1 */
		rg.check(1);

		/* listening the tab change */
		rg.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Selecting tab 1 navigates nowhere but is still logged. The starting check happens before
		// the listener is set, so it is not logged.
		if (checkedId != 1) {
			/* take us to other activities */
			Intent intent = new Intent(getContext(), YPListingActivity.class);
			intent.putExtra("nav_tab", checkedId);
			// CLEAR_TOP reuses an existing YPListingActivity in the back stack and clears the
			// activities above it, instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getContext().startActivity(intent);
		}

		logging(checkedId, omniLog, ypcst);
	}

	/* for omniture and ypcst logging */
	public static void logging(int nTabId, OmniLogger omniLogger, YPCST ypcst) {
		Map<String, String> omniLogMap = new HashMap<String, String>();
		String clickEvent = null;
		String pageName = null;

		// Tab ids 0 to 4 each map to a click event and a page name. For example, tab 3 gives
		// "1605" and "event_search_results", which go into prop6/eVar6 and prop8/eVar8 and are
		// sent as a YPCST link click. Any other id logs nothing.
		switch (nTabId) {
		case 0: {
			clickEvent = "291";
			pageName = "home_main";
			break;
		}
		case 2: {
			clickEvent = "1584";
			pageName = "search_results_coupon";
			break;
		}
		case 4: {
			clickEvent = "1585";
			pageName = "my_stuff"; 
			break;
		}
		case 3: {
			clickEvent = "1605";
			pageName = "event_search_results";
			break;
		}
		case 1: {
			clickEvent = "1852";
			pageName = "search_results";
			break;
		}
		default:
			break;
		}

		if (clickEvent != null && pageName != null) {
			/* For Omniture */
			omniLogMap.put("prop6", clickEvent);
			omniLogMap.put("eVar6", clickEvent);
			omniLogMap.put("prop8", pageName);
			omniLogMap.put("eVar8", pageName);
			omniLogger.track(omniLogMap);

			ypcst.sendLinkClick(clickEvent);
		}
	}

}
