/*
 * A header view whose two check boxes act as tabs, switching between a restaurant wizard screen
 * and a menu search screen. init inflates the layout and makes this view the click listener for
 * both boxes; setTabState lets a host check one box without navigating or saving anything. onClick
 * reads the stored view mode from RecordKeeper, saves the new mode and updates both boxes. Only
 * when the mode really changes does it build an intent, send tracking values through the app's
 * Omni logger and ypcst, and start the target activity with no transition animation. setYPCST has
 * to be called before any click that changes the mode, because onClick calls ypcst directly.
 */
package com.pelnonix.android.ypmobile.restaurant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.Map;

/**
 * Restaurant headerbar with tabs switching between the restaurant wizard and menu search
 */
public class RestaurantHeaderbar extends LinearLayout implements View.OnClickListener {

	private YPCST ypcst;
	
	public RestaurantHeaderbar(Context context) {
		super(context);
		init();
	}

	public RestaurantHeaderbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// inflate adds the layout as children of this view, so this lookup and the later
		// findViewById calls search inside it.
		inflate(getContext(), R.layout.headerbar_restaurant, this);
		CheckBox cbWizard = (CheckBox) findViewById(R.id.headerbar_restaurant_wizard);
		cbWizard.setOnClickListener(this);
		
		CheckBox cbMenuSearch = (CheckBox) findViewById(R.id.headerbar_restaurant_menusearch);
		cbMenuSearch.setOnClickListener(this);
	}
	
	public void setTabState(boolean bMenuView) {
		CheckBox cbWizard = (CheckBox) findViewById(R.id.headerbar_restaurant_wizard);
		CheckBox cbMenu = (CheckBox) findViewById(R.id.headerbar_restaurant_menusearch);
		if (bMenuView) {
			cbWizard.setChecked(false);
			cbMenu.setChecked(true);
		}
		else {
			cbWizard.setChecked(true);
			cbMenu.setChecked(false);
		}
	}

	public void onClick(View v) {
		Intent gotoIntent = null;
		Context ct = getContext();
		
		CheckBox cbWizard = (CheckBox) findViewById(R.id.headerbar_restaurant_wizard);
		CheckBox cbMenu = (CheckBox) findViewById(R.id.headerbar_restaurant_menusearch);
		// Read before the switch stores the new mode, so it still holds the mode from before the
		// click; reading it afterwards would make the two mode tests below never pass.
		boolean wasMenuView = RecordKeeper.getInstance().isRestaurantMenuViewEnabled();
		
		switch (v.getId()) {
		case R.id.headerbar_restaurant_wizard:
			RecordKeeper.getInstance().setRestaurantView(false);
			// Both boxes are set by hand because clicking a CheckBox toggles it, and clicking the
			// tab that is already checked would otherwise uncheck it.
			cbWizard.setChecked(true);
			cbMenu.setChecked(false);
			
			// Clicking the current tab again only restores the checked states, with no navigation
			// or tracking.
			if (wasMenuView) {
				gotoIntent = new Intent(ct, RestaurantWizardActivity.class);
				// With CLEAR_TOP, an existing wizard activity in the task is brought forward and
				// the activities above it are closed. The menu search intent below does not set
				// this flag.
				gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Map<String, String> values = new HashMap<String, String>();
				values.put("prop6", "1991");
				values.put("eVar6", "1991");
				values.put("prop8", "menu_wizard");
				values.put("eVar8", "menu_wizard");
				YPApplication.getApplication().getOmniLogger().track(values);
				ypcst.sendLinkClick("1991");
			}
			break;
		case R.id.headerbar_restaurant_menusearch:
			RecordKeeper.getInstance().setRestaurantView(true);
			cbWizard.setChecked(false);
			cbMenu.setChecked(true);
			
			if (!wasMenuView) {
				gotoIntent = new Intent(ct, RestaurantMenuSearchActivity.class);
				
				Map<String, String> values = new HashMap<String, String>();
				values.put("prop6", "1990");
				values.put("eVar6", "1990");
				values.put("prop8", "restaurant_wizard");
				values.put("eVar8", "restaurant_wizard");
				YPApplication.getApplication().getOmniLogger().track(values);
				ypcst.sendLinkClick("1990");
			}
			
			// Raise the restaurants popup counter so the menu search popup listing restaurants is skipped
			if (RecordKeeper.getInstance().getPopupCounter(
					RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS) < 4) {
				// Only a counter below 4 is raised to 5: 0 becomes 5, but 4 stays 4.
				RecordKeeper.getInstance().setPopupCounter(
						RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS, 5);
			}
			break;
		default:
			break;
		}
		
		// gotoIntent is still null for an unknown view id or a click on the tab that was already
		// active.
		if (gotoIntent != null) {
			ct.startActivity(gotoIntent);
			// overridePendingTransition needs an Activity. With any other context the start still
			// goes ahead, just without the zero-length animation.
			if (ct instanceof Activity) {
				((Activity) ct).overridePendingTransition(0, 0);
			}
		}
	}
	
	public void setYPCST(YPCST y) {
	    ypcst = y;
    }
}
