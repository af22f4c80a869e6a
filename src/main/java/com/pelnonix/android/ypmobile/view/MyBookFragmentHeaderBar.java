/*
 * A header strip inflated from a layout whose label, count, filter and add views are looked up by
 * id on each call. Every method works directly on those inflated children and holds no references
 * to them.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public class MyBookFragmentHeaderBar extends LinearLayout{
	Context m_context;
	boolean m_show = true;
	
	public MyBookFragmentHeaderBar(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		m_context = context;
		inflate(context, R.layout.mybook_fragment_header_bar, this);
	}
	
	public void setLable(String lable){
		TextView tv = (TextView)findViewById(R.id.mybook_fragment_header_bar_lable_textview);
		tv.setText(lable);
	}
	
	public void setCount(String count){
		TextView tv = (TextView)findViewById(R.id.mybook_fragment_header_bar_count_textview);
		tv.setText(count);
	}
	
	/**
	 * Label and count are always shown or hidden together.
	 */
	public void showLableNCount(boolean show){
		if(show){
			findViewById(R.id.mybook_fragment_header_bar_lable_textview).setVisibility(VISIBLE);
			findViewById(R.id.mybook_fragment_header_bar_count_textview).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.mybook_fragment_header_bar_lable_textview).setVisibility(GONE);
			findViewById(R.id.mybook_fragment_header_bar_count_textview).setVisibility(GONE);
		}
	}
	
	/**
	 * Hiding also hides the filter spinner. Showing reveals only the button and leaves the spinner
	 * as it was.
	 */
	public void showFilter(boolean show){
		if(show){
			findViewById(R.id.mybook_fragment_header_bar_filter_button).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.mybook_fragment_header_bar_filter_button).setVisibility(GONE);
			findViewById(R.id.mybook_fragment_header_bar_filter_spinner).setVisibility(GONE);
		}
	}
	
	public void showAddButton(boolean show){
		if(show){
			findViewById(R.id.mybook_fragment_header_bar_add_button).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.mybook_fragment_header_bar_add_button).setVisibility(GONE);
		}
	}
	
	/**
	 * The text goes to the view with id mybook_button_add, while visibility is changed on the
	 * add-button container.
	 */
	public void showAddButton(boolean show, String text){
		showAddButton(show);
		((TextView)findViewById(R.id.mybook_button_add)).setText(text);
	}
	
	/**
	 * Callers use these getters to attach their own listeners and adapters to the add button and
	 * the filter spinner.
	 */
	public View getAddButton(){
		return findViewById(R.id.mybook_fragment_header_bar_add_button);
	}
	
	public Spinner getFilterSpinner(){
		return (Spinner)findViewById(R.id.mybook_fragment_header_bar_filter_spinner);
	}
}
