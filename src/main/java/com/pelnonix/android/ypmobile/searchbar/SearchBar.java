/*
 * Wraps one SearchBarInner, built from the given Activity, and forwards each call to it unchanged,
 * handing back the booleans from the expand and collapse calls as they come. That inner instance
 * is the wrapper's only state, so the order in which calls must be made and what each argument
 * means are decided by SearchBarInner, not here.
 */
package com.pelnonix.android.ypmobile.searchbar;

import android.app.Activity;

public class SearchBar
{
    //
    // Class variables ///////////////////////////////////////////////////////
    //

	private SearchBarInner m_pSearchBar;

	/**
	 * The inner bar is created once here and never replaced, so each later call on this wrapper
	 * acts on the same instance.
	 */
	public SearchBar(Activity app) {
    	m_pSearchBar = new SearchBarInner(app);
	}
	
    public void setBusinessSearch() {
    	m_pSearchBar.setBusinessSearch();
    }
    
    public void setEventSearch() {
    	m_pSearchBar.setEventSearch();
    }
    
    public void setBarForSearch() {
    	m_pSearchBar.setBarForSearch();
    }
    
    public void setBarForHeader() {
    	m_pSearchBar.setBarForHeader();
    }
    
    public void setBarForTwoLineHeader() {
    	m_pSearchBar.setBarForTwoLineHeader();
    }
    
    public void setPageHeader(String header, String button_text) {
    	m_pSearchBar.setPageHeader(header, button_text);
    }
    
    /**
     * Same as the two-argument form, with null passed as the button text.
     */
    public void setPageHeader(String header) {
    	m_pSearchBar.setPageHeader(header, null);
    }

    /**
     * These callbacks are SearchbarCallback objects, whose run method receives a what string, a
     * where string and a YPLocation.
     */
    public void setSearchCallback(SearchbarCallback callback) {
    	m_pSearchBar.setSearchCallback(callback);
    }

    public void setRightCallback(SearchbarCallback callback) {
    	m_pSearchBar.setRightCallback(callback);
    }
    
    public void setMapCallback(SearchbarCallback callback) {
    	m_pSearchBar.setMapCallback(callback);
    }
    
    public void setSearchTerms(String what, String where) {
    	m_pSearchBar.setSearchTerms(what, where);
    }

    public void setTwoLineText(String line1, String line2) {
    	m_pSearchBar.setTwoLineText(line1, line2);
    }
    
    public void setTwoLineButtons(String button_text, int img_button_res) {
    	m_pSearchBar.setTwoLineButtons(button_text, img_button_res);
    }
    
    public void setTwoLineTextParams(int font_size1, int color1, int font_size2, int color2) {
    	m_pSearchBar.setTwoLineTextParams(font_size1, color1, font_size2, color2);
    }
    
    /**
     * The first callback goes with the text button and the second with the image button, in the
     * same order as the arguments of setTwoLineButtons.
     */
    public void setTwoLineCallabcks(SearchbarCallback button_callback, SearchbarCallback img_button_callback) {
    	m_pSearchBar.setTwoLineCallabcks(button_callback, img_button_callback);
    }
    
    public void setTwoLineWeather(boolean show) {
    	m_pSearchBar.setTwoLineWeather(show);
    }

    /**
     * The boolean comes straight from the inner bar; the wrapper gives it no meaning of its own.
     */
    public boolean expandSearchForm() {
    	return m_pSearchBar.expandSearchForm();
    }

    public boolean collapseSearchForm() {
    	return m_pSearchBar.collapseSearchForm();
    }
	
    public void doVoiceSearch() {
    	m_pSearchBar.doVoiceSearch();
    }
    
	public void disableTwoLineBottomButton() {
		m_pSearchBar.disableTwoLineBottomButton();
	}
	
	public void setFormExpandAndCollapseCallbacks(SearchbarCallback onExpand, SearchbarCallback onCollapse) {
		m_pSearchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);
	}
	
	public void setTwoLineButtonsEnabled(boolean enable) {
		m_pSearchBar.setTwoLineButtonsEnabled(enable);
	}

	/**
	 * Forwarded like every other call; the wrapper holds nothing else to release.
	 */
	public void cleanup() {
		m_pSearchBar.cleanup();
	}
}
