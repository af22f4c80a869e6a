/*
 * Shows the app's about screen with a search bar in the header and rows for feedback, terms, legal
 * notice, privacy policy, the quick-start guide and attributions. The attributions text is swapped
 * into this same activity instead of opening a new screen, and m_attributionState records which
 * layout is showing. While the search form is expanded, a cover view is shown over the search
 * button. A submitted search stores its location and opens business results through YPM.manager.
 * Back first collapses an open search form, then returns from attributions by calling
 * initializeAboutScreen again.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.ui.QuickStart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class About extends Activity implements android.view.View.OnClickListener, SearchbarCallback{
	
	/**
	 * A new instance is built every time a layout is set, in initializeAboutScreen and in the
	 * attributions branch of onClick.
	 */
	private SearchBar m_pSearchBar;

	/**
	 * True while the attributions layout is on screen; onKeyDown reads it for both the Back and
	 * Search keys.
	 */
	boolean m_attributionState=false;
	
	/**
	 * Hidden at start, then shown and raised above its siblings only while the search form is
	 * expanded.
	 */
	private RelativeLayout m_pCover;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeAboutScreen();		
		
	}
	
	@Override
	protected void onDestroy() {
		m_pSearchBar.cleanup();
		super.onDestroy();
		System.gc();
	}


	/**
	 * Also called from onKeyDown to leave attributions, so every view lookup, listener and search
	 * bar hookup is redone here, because setContentView has replaced all the views.
	 */
	public void initializeAboutScreen()
	{
		setContentView(R.layout.about);

		m_pCover = (RelativeLayout) findViewById(R.id.search_button_cover);
		m_pCover.setVisibility(View.INVISIBLE);

		m_pSearchBar = new SearchBar(this);
		m_pSearchBar.setBarForHeader();
		m_pSearchBar.setBusinessSearch();
		m_pSearchBar.setPageHeader("About");
		m_pSearchBar.setSearchCallback(this);
		
		// The term and location arguments are ignored; only the cover's visibility changes.
		SearchbarCallback onExpand = new SearchbarCallback()
		{
			public void run(java.lang.String term, java.lang.String location, YPLocation pSearchLocation) {
				m_pCover.setVisibility(View.VISIBLE);
				m_pCover.bringToFront();
			}
		};
		
		SearchbarCallback onCollapse = new SearchbarCallback()
		{
			public void run(java.lang.String term, java.lang.String location, YPLocation pSearchLocation) {
				m_pCover.setVisibility(View.INVISIBLE);
			}
		};
		
		m_pSearchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);

		
		findViewById(R.id.about_feedback).setOnClickListener(this);
		findViewById(R.id.about_terms).setOnClickListener(this);
		findViewById(R.id.about_legal).setOnClickListener(this);
		findViewById(R.id.about_privacy_policy).setOnClickListener(this);
		findViewById(R.id.about_quickstart_guide).setOnClickListener(this);
		findViewById(R.id.about_attributions).setOnClickListener(this);
		
		((TextView)findViewById(R.id.copyright)).setMovementMethod(LinkMovementMethod.getInstance());

		//add the version and build numbers to the about page
		try{
			// For a versionName of 2.1 and a build_number string of 123, the text reads "Version
			// 2.1 (123)". Any failure here, such as a failed package lookup, is only printed, and
			// the text set by the layout stays.
			TextView version = (TextView) findViewById(R.id.about_version);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version.setText("Version " + pInfo.versionName + " (" + getResources().getString(R.string.build_number) + ")");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only the six row ids registered in initializeAboutScreen reach this switch; any other id
	 * falls through and does nothing.
	 */
	public void onClick(View v)
	{
		Intent i;
		
		switch (v.getId()) {
		case R.id.about_feedback:
			// The click is logged before the chooser opens.
			YPM.manager.getClickLogger().submit("167");

			// An ACTION_SEND of text/plain inside a chooser lets the user pick any app that can
			// send it; the recipient and subject come from string resources.
			i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			String strEmailReciver[] = {getResources().getString(R.string.FEEDBACK_ADDRESS)};
		
			i.putExtra(android.content.Intent.EXTRA_EMAIL, strEmailReciver);
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.FEEDBACK_SUBJECT));
			startActivity(android.content.Intent.createChooser(i, "Email :"));	

			break;			
		case R.id.about_quickstart_guide:
		
			 i = new Intent(YPM.manager, QuickStart.class);
			YPM.manager.startChildActivity(getResources().getString(R.string.YPM_ABOUT_QUICKSTART), i, false);
			break;
		case R.id.about_terms:
			// Terms, privacy policy and legal notice each open their URL string resource through
			// ACTION_VIEW, started from YPM.manager rather than from this activity.
			i = new Intent(Intent.ACTION_VIEW);   
			i.setData(Uri.parse(getResources().getString(R.string.termofuse_url)));
		    YPM.manager.startActivity(i);
		    break;
		    
		case R.id.about_privacy_policy:
			i = new Intent(Intent.ACTION_VIEW);   
			i.setData(Uri.parse(getResources().getString(R.string.privacypolicy_url)));
			YPM.manager.startActivity(i);
			break;
		case R.id.about_legal:
			i = new Intent(Intent.ACTION_VIEW);   
			i.setData(Uri.parse(getResources().getString(R.string.legalnotice_url)));
		    YPM.manager.startActivity(i);
		    break;
		case R.id.about_attributions:
			// This search bar only gets a header; it is not given the search or expand/collapse
			// callbacks.
			setContentView(R.layout.about_attributions);
			
	        m_pSearchBar = new SearchBar(this);
			m_pSearchBar.setBarForHeader();
			m_pSearchBar.setBusinessSearch();
			m_pSearchBar.setPageHeader("Attributions");
			
			TextView textView = (TextView) findViewById(R.id.attribution_text);
			
				// The text is set only if the layout has the view. A NullPointerException thrown
				// while loading is swallowed, so the screen still shows.
				if (textView != null) {
					try {
						textView.setText(readRawTextFile(getApplicationContext(), R.raw.attribution));
					} catch (NullPointerException e) {
					}
				}
			
		    // From now on, Back rebuilds the about screen and Search is consumed without doing
		    // anything.
		    m_attributionState=true;
			break;
		}
	}
	
	
 
    /**
     * When Back is pressed, closing an open search form comes first, then leaving attributions. On
     * the attributions screen the Search key is consumed; elsewhere it expands the form. Keys that
     * are not handled go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	//we've caught the search form collapsing, so don't do anything otherwise
        	if (m_pSearchBar != null && m_pSearchBar.collapseSearchForm())
        		return true;
        	
        	if (m_attributionState){
        		initializeAboutScreen();
        		m_attributionState=false;
        		return true;
        	}
        	 

        } 
        else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		if (m_attributionState)
      			return true;
      				
  			//we've caught the search form expanding, so don't do anything otherwise
      		if (m_pSearchBar != null && m_pSearchBar.expandSearchForm())
      			return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Reads the raw resource one byte at a time into memory and decodes it with the platform
     * default charset. It returns null if reading throws an IOException.
     */
    public static String readRawTextFile(Context ctx, int resId)
    {
         InputStream inputStream = ctx.getResources().openRawResource(resId);
     
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         try {
            int b = inputStream.read();
            while (b != -1) {
                byteArrayOutputStream.write(b);
                b = inputStream.read();
            }
            inputStream.close();
            String result = byteArrayOutputStream.toString();
            byteArrayOutputStream.close();
     
            return result;
         } catch (IOException e) {
            return null;
         }
    } 
	/**
	 * Called by the header search bar. The location string is unused: the chosen YPLocation is
	 * stored on YPM.manager, and business results open at page 0 for the term.
	 */
	@Override
	public void run(String term, String location, YPLocation pSearchLocation) {
		YPM.manager.setYPLocation(pSearchLocation);
		
		Intent intent = new Intent(YPM.manager,BusinessSERPActivity.class);
		intent.putExtra("biz_serp_what",term);
		intent.putExtra("biz_serp_page_number",0);
		YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent,false);
		
	}
	
}
