/*
 * Drives a one-line header bar already inflated in the given activity: a title, an optional right
 * button tied to a callback, and a home icon. The constructor looks up the views and registers
 * itself as their click listener. onClick runs the stored callback for the button. For the icon,
 * it logs a link click when a YPCST is set and starts the home action with CLEAR_TOP. cleanup
 * removes both listeners again.
 */
package com.pelnonix.android.ypmobile.header_bar;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

public class HeaderBar_One_Line implements View.OnClickListener {

	//------------------------------------------------------------------------------------
	// Member data
	//

	private Activity m_app;

	private TextView m_pPageHeader;

	private Button m_pHeaderBtn;
	private HeaderBarCallback m_pRightCallback;
	
	private ImageView m_pHeaderIcon;
	
	public int m_historyIndex = 1;
	public boolean m_fromEplWidget = false;	   // true if our activity was launched from an epl widget.

	private YPCST ypcst;
	public void setYPCST(YPCST y) {
		 ypcst = y;
	}
	
	//------------------------------------------------------------------------------------
	// Constructor args: the activity containing the action bar, we expect it has already inflated the view
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public HeaderBar_One_Line(Activity app) {
		commonInitCode(app);
	}
	
		// Construct with a title.
	public HeaderBar_One_Line(Activity app, String header) {
		commonInitCode(app);
		setPageHeader(header);
	}

	
	/**
	 * Must run after the layout is inflated, because findViewById returns null otherwise and the
	 * following setSingleLine call would throw.
	 */
	private void commonInitCode(Activity app) {
		m_app = app;

		m_pPageHeader = (TextView) m_app.findViewById(R.id.pageName);
		m_pPageHeader.setSingleLine(true);
		
		m_pHeaderBtn = (Button) m_app.findViewById(R.id.headerBtn);
		m_pHeaderIcon = (ImageView) m_app.findViewById(R.id.headerIcon);
		
		m_pHeaderBtn.setOnClickListener(this);
		m_pHeaderIcon.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if (v == m_pHeaderBtn) {
			if (m_pRightCallback != null) {
				m_pRightCallback.run();
			}	
		} else if (v == m_pHeaderIcon) {
			if (null!=this.ypcst) {
				ypcst.sendLinkClick("291");
			}
			Intent i = new Intent(YPApplication.getApplication().getHomeIntentAction()); 
			// CLEAR_TOP closes the activities above an existing home instance in the task instead
			// of stacking a new copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			m_app.startActivity(i);
		}
	}

	// Set the page's header text.
	public void setPageHeader(String header) {
		// A null header becomes an empty string, so the previous title is cleared.
		m_pPageHeader.setText(header==null?"":header);
	}
	
	/**
	 * A null text hides the button with GONE and drops the callback, so later taps do nothing.
	 * Otherwise the callback given here, even if null, replaces the old one.
	 */
	public void setHeaderButton(String button_text, HeaderBarCallback callback ) {
		if (button_text != null) {
			m_pHeaderBtn.setVisibility(View.VISIBLE);
			m_pHeaderBtn.setText(button_text);
			m_pRightCallback = callback;
		} else {
			m_pHeaderBtn.setVisibility(View.GONE);
			m_pRightCallback = null;
		}	
	}
	
	public void setBackgroundColor(int color) {
		LinearLayout pageHeaderArea = (LinearLayout)m_app.findViewById(R.id.pageHeaderArea);
		// The argument is applied as a background resource id, not as a raw color value.
		pageHeaderArea.setBackgroundResource(color);
	}
	
	public void cleanup() {
		m_pHeaderBtn.setOnClickListener(null);
		m_pHeaderIcon.setOnClickListener(null);
	}
	
	public void centerTitleForEPLEditPage() {
		m_pPageHeader.setGravity(Gravity.CENTER_HORIZONTAL);
	}

}
