/*
 * Lets the user pick a sort order and a deals-only switch, seeded from the launching intent's
 * "sort" and "dealsOnly" extras, and hands both back as the activity result. The radio group and
 * checkbox listeners keep m_sortById and m_dealsOnly current and log each change. Save maps the
 * checked radio id back to a sort string and returns RESULT_OK with both extras. Cancel returns
 * RESULT_CANCELED with no data.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.log.SRPLogging;

public class BusinessFilterActivity extends YPActivity
                                 implements View.OnClickListener,
                                            CompoundButton.OnCheckedChangeListener,
                                            RadioGroup.OnCheckedChangeListener {

	/**
	 * Holds the view id of the checked sort radio button, not a sort string; it is turned back
	 * into a string only on save.
	 */
	private int m_sortById;
	private boolean m_dealsOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The filter page name is set here and again in onResume, so it is restored each time this
		// screen returns to the foreground.
		SRPLogging.setFilterPageName(0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_filter);

		// Relevance is the default, so a missing or unrecognised sort extra selects it; matching
		// is case-insensitive, so "Distance" selects the distance button. The button is checked
		// before the group listener is attached, so this initial selection is not logged.
		m_sortById = R.id.filter_sortby_relevance;

		String sort = getIntent().getStringExtra("sort");
		if (sort != null) {
			if (sort.compareToIgnoreCase("distance") == 0) {
				m_sortById = R.id.filter_sortby_distance;
			} else if (sort.compareToIgnoreCase("name") == 0) {
				m_sortById = R.id.filter_sortby_name;
			}
		}
		((RadioButton)findViewById(m_sortById)).setChecked(true);
		((RadioGroup)findViewById(R.id.filter_sortby_checkgroup)).setOnCheckedChangeListener(this);

		m_dealsOnly = getIntent().getBooleanExtra("dealsOnly", false);
		CheckBox chkBoxView = (CheckBox) findViewById(R.id.filter_show_dealsonly_check);
		// The box is checked before the listener is attached, so seeding it from the intent fires
		// no log event.
		chkBoxView.setChecked(m_dealsOnly);
		chkBoxView.setOnCheckedChangeListener(this);

		findViewById(R.id.filter_cancel_button).setOnClickListener(this);
		findViewById(R.id.filter_save_button).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SRPLogging.setFilterPageName(0);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The id is stored only when that button is now checked, but the click is logged either
		// way with a false flag.
		if (((RadioButton)findViewById(checkedId)).isChecked()) {	
			m_sortById = checkedId;
		}
		
		SRPLogging.loggingFilterClick(this, checkedId, false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		m_dealsOnly = isChecked;
		
		// Unlike sort changes, the new deals state is passed to the logger as the flag.
		SRPLogging.loggingFilterClick(this, buttonView.getId(), m_dealsOnly);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.filter_cancel_button: {
				setResult(RESULT_CANCELED);
				finish();
				}
				break;
			case R.id.filter_save_button: {
				Intent intent = new Intent();
				
				String sort;
				// Any id other than distance or name falls back to "relevance", mirroring the
				// parsing in onCreate.
				if (m_sortById == R.id.filter_sortby_distance) {
					sort = "distance";
				} else if (m_sortById == R.id.filter_sortby_name) {
					sort = "name";
				} else {
					sort = "relevance";
				}
				intent.putExtra("sort", sort);
				intent.putExtra("dealsOnly", m_dealsOnly);
				
				setResult(RESULT_OK, intent);
				finish();
				// finish() only schedules the close, so this log call after it still runs.
				SRPLogging.loggingFilterClick(this, R.id.filter_save_button, false);
				}
				break;
		}		
	}
}
