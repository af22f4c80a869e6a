/*
 * Shows the quick-start screen and closes it when the skip button is tapped. On creation it
 * inflates the layout, wires the skip button to this activity, logs a page view through the
 * application's Omni logger and sends a YPCST request. A skip tap logs the tap, sends a YPCST link
 * click, sets the application's starting-activity flag and finishes. The overridden finish plays
 * the quickstart_out exit animation.
 */
package com.pelnonix.android.ypmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;

public class QuickStartActivity extends YPActivity implements View.OnClickListener {
	
	private static final String pageName = "quickstart_guide_new";
	private YPCST ypcst;

	 /**
	  * The page-view map uses the same pageName for both pageName and eVar17.
	  */
	 protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	
	    	View layout = createQuickStartView();
	    	setContentView(layout);
	    	
	    	// OmniTrack the analytics stats
	    	HashMap<String, String> pageSpecifics = new HashMap<String, String>();
	    	pageSpecifics.put("pageName", pageName);
	    	pageSpecifics.put("eVar17", pageName);
	    	((YPApplication)getApplication()).getOmniLogger().track(pageSpecifics);
	    	
	    	//YPCST Request
	    	ypcst = new YPCST();
	    	// ypcst is created here and reused by onClick, so skip taps depend on onCreate having
	    	// run.
	    	ypcst.sendRequest("617");

	 }

	   public void finish () {
		super.finish();
	      // Passing 0 as the enter animation leaves the next screen without its own animation,
	      // while this screen plays quickstart_out.
	      overridePendingTransition(0, R.anim.quickstart_out);
	   }
	  
	   private View createQuickStartView () {
		   
		   LayoutInflater inflater = getLayoutInflater();
		   // Inflating with a null root leaves the layout's root parameters unresolved against any
		   // parent until setContentView attaches it.
		   View v = inflater.inflate(R.layout.quickstart, null);
		   
		   View skipbutton = v.findViewById(R.id.skipbutton);
		   
		   skipbutton.setOnClickListener(this);
		   
		   return v;
	   }

	   public void onClick (View v) {
		   switch (v.getId()) {
		   
		   	case R.id.skipbutton:	 
		   		// Analytics - Tap "Skip" Buton
		   		HashMap<String, String> pageSpecifics = new HashMap<String, String>();
		   		pageSpecifics.put("prop8", pageName);
		   		pageSpecifics.put("eVar8", pageName);
		   		pageSpecifics.put("prop6", "1722");
		   		pageSpecifics.put("eVar6", "1722");
		   		((YPApplication)getApplication()).getOmniLogger().track(pageSpecifics);
		   		
		   		//YPCST Request
		   		ypcst.sendLinkClick("1722");
		   		
		   		// The flag is set before finish() so it is already in place when the activity goes
		   		// away.
		   		YPApplication.getApplication().setStartingActivityFlag(true);
		   		finish();
		   		break;
		   }
	   }
}
