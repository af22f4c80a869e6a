package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * An activity to chain intents together.
 * 
 * You must create the intents themselves, with all of the appropriate data, then add them as a
 * parcelable array using "intents" as the key.
 * 
 * Each intent except the last is started for a result; the chain continues only while
 * each one returns RESULT_OK. The last intent is started normally and this activity finishes.
 * 
 */
public class IntentChainActivity extends Activity {
	private Intent[] m_intentChain;
	/**
	 * Index of the next intent to launch, starting at 0.
	 */
	private int m_chainIndex;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Parcelable[] pendingIntents = getIntent().getParcelableArrayExtra("intents");
	    
	    if (pendingIntents == null || pendingIntents.length <= 0) {
	    	// Nothing to chain
	    	finish();
	    } else {
		    m_intentChain = new Intent[pendingIntents.length];
		    
		    for (int i = 0; i < pendingIntents.length; ++i) {
		    	m_intentChain[i] = (Intent)pendingIntents[i];
		    }
		    
		    if (savedInstanceState == null) {
		    	launchNextActivity();
		    } else {
		    	// Recreated while waiting for a result; resume at the saved position
		    	m_chainIndex = savedInstanceState.getInt("chainIndex", 0);
		    }
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("chainIndex", m_chainIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; every result comes from the previously launched intent.
		if (resultCode == Activity.RESULT_OK) {
			launchNextActivity();
		} else {
			// Something went wrong, no reason to continue the chain
			finish();
		}
	}
	
	private void launchNextActivity() {
		
		// After the post-increment, m_chainIndex counts launched intents. Example with 3 intents:
		// indices 0 and 1 are started for a result, and 2 is started plainly.
		Intent nextIntent = m_intentChain[m_chainIndex++];
		
		if ((m_chainIndex) == m_intentChain.length) {
			startActivity(nextIntent);
			// Finishing right away keeps this activity out of the back stack once the chain ends.
			finish();
		} else {
			startActivityForResult(nextIntent, 0);
		}
	}	
}
