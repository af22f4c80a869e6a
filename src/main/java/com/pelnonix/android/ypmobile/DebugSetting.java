/*
 * Debug screen that lists the app's endpoint strings in a spinner and saves the chosen position
 * under CHOSEN_ENDPOINT through RecordKeeper. On creation it shortens the display strings,
 * restores the stored position as the selection, and each later selection overwrites the saved
 * value.
 */
package com.pelnonix.android.ypmobile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelnonix.android.ypmobile.util.RecordKeeper;

public class DebugSetting extends YPActivity implements
		AdapterView.OnItemSelectedListener {
	
	private static final String DEBUG_ON = "debug.on";
	public static final String CHOSEN_ENDPOINT = "chosen.point";
	public static int ENDPOINT_PROD = 0;
	public static int ENDPOINT_BETA = 1;
	public static int ENDPOINT_ALPHA = 2;
	public static int ENDPOINT_DEV= 3;
	private Spinner endpoint_spin;
	private String[] endpoint_items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Debug Setting Screen");
		setContentView(R.layout.debugsetting);
		
		this.endpoint_items = YPApplication.getApplication().getEndPointStrings();
		
		int len = endpoint_items.length;
		for (int i =  0; i < len; i++) {
			if(endpoint_items[i].indexOf("http://") != -1)
			{
				endpoint_items[i] = endpoint_items[i].substring(7);
			}
		}
		endpoint_spin = (Spinner) findViewById(R.id.endpoint_switch);
		endpoint_spin.setOnItemSelectedListener(this);
		
		
		// The stored value is a spinner position, not an endpoint string, so it is used directly
		// as the selection index.
		int chosenPoint = RecordKeeper.getInstance().getInt(CHOSEN_ENDPOINT);
		
        ArrayAdapter<String> endpointAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                endpoint_items);
        endpointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endpoint_spin.setAdapter(endpointAdapter);        
		// Setting the selection here can trigger onItemSelected once the spinner is laid out,
		// which stores the same position again.
		endpoint_spin.setSelection(chosenPoint);
			
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		
		// Only this spinner's selections are saved.
		if (parentView == this.endpoint_spin) {
			RecordKeeper.getInstance().store(CHOSEN_ENDPOINT, position);
		}
		
	}

	/**
	 * With nothing selected, the stored position is left as it was.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}



}
