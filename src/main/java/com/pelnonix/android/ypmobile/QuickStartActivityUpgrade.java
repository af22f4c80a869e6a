/*
 * Shows the upgrade variant of the quick-start screen, with a skip button that closes it. onCreate
 * sets the layout, wires the button to this activity, logs a page view through the Omni logger and
 * sends a YPCST request. A skip tap logs the tap, sends a link click, sets the application's
 * starting-activity flag and finishes. Unlike the other quick-start screen, this one plays no
 * custom exit animation.
 */
package com.pelnonix.android.ypmobile;

import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;

public class QuickStartActivityUpgrade extends YPActivity implements View.OnClickListener {

	private static final String pageName = "quickstart_guide_current";
	/**
	 * Kept as a field only so the listener can be attached in onCreate.
	 */
	View m_button;
	private YPCST ypcst;
	
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.quickstart_upgrade);
    	
    	m_button = (View)findViewById(R.id.skipbutton);
    	m_button.setOnClickListener(this);
    	

    	// OmniTrack the analytics stats
    	HashMap<String, String> pageSpecifics = new HashMap<String, String>();
    	pageSpecifics.put("pageName", pageName);
    	pageSpecifics.put("eVar17", pageName);
    	((YPApplication)getApplication()).getOmniLogger().track(pageSpecifics);
    	
    	//YPCST Request
    	ypcst = new YPCST();
    	ypcst.sendRequest("617");
    	
    	
    }

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.skipbutton:
				// Analytics - Tapped "Skip" button
				HashMap<String, String> pageSpecifics = new HashMap<String, String>();
				// prop8/eVar8 carry this page's name and prop6/eVar6 carry the tap id, the same id
				// later sent as the YPCST link click.
				pageSpecifics.put("prop8", pageName);
				pageSpecifics.put("eVar8", pageName);
				pageSpecifics.put("prop6", "1722");
				pageSpecifics.put("eVar6", "1722");
				((YPApplication)getApplication()).getOmniLogger().track(pageSpecifics);

				//YPCST Request
				ypcst.sendLinkClick("1722");
				
		   		YPApplication.getApplication().setStartingActivityFlag(true);
				finish();
				break;
		}
	}
	
}
