/*
 * Shows a filter text bar inflated from a layout resource. When built with hideMe true, it is
 * instead an empty LinearLayout whose text updates are ignored.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public class SRPFilterBar extends LinearLayout {
	/**
	 * True when nothing was inflated; updateText checks it because the text view then does not
	 * exist.
	 */
	boolean m_hideMe;
	//----------------------------------------------------------------------------
	public SRPFilterBar(Context context) {
		super(context);
		init(context);
	}
	
	//----------------------------------------------------------------------------
	public SRPFilterBar(Context context, boolean hideMe) {
		super(context);
		m_hideMe = hideMe;
		if (!hideMe) {
			init(context);
		}
	}

	//----------------------------------------------------------------------------
	private void init(Context context) {
		inflate(context, R.layout.view_srp_filterbar, this);
		setBackgroundResource(R.drawable.bg_srp_filterbar);
	}
	
	//----------------------------------------------------------------------------
	public void updateText(String filterText) {
		if (!m_hideMe) {
			((TextView) findViewById(R.id.filterbar_text)).setText(filterText);
		}
	}
}
