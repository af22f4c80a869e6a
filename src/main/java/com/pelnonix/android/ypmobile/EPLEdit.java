/*
 * Activity where the user edits the home-page list of mini views: reordering them, switching each
 * one on or off, changing the event, deal or gas settings, and adding or deleting search terms.
 * The list is loaded from RecordKeeper as a JSON array. Each JSON object becomes a row whose tag
 * is that same object, so getData reads the current order and settings straight back from the
 * rows. Dragging lifts a row into an overlay, keeps a placeholder gap in the list and moves that
 * gap as the finger moves; handler tasks scroll the list and drop the row later. Done and Back
 * both save the list and any pending gas settings, while Cancel finishes without saving.
 */
package com.pelnonix.android.ypmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.gas.GasEditDialog;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles every click, long click, touch, posted task, dialog choice and dismissal on
 * this screen, and each callback dispatches on the view id, the task id or the dialog identity.
 */
public class EPLEdit extends YPActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, TaskRunner, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	private static final String PAGE = "homepage_edit_mode";
	public static final int TOTAL_MINI_VIEWS = 15;
	private static final int ADD_SEARCH_TERM = 123;
	public static final String WEATHER = "Weather";
    public static final String COUPONS = "Coupons";
    public static final String EVENTS = "Events";
    public static final String SEARCH = "Search";
    public static final String GAS = "Gas";
    public static final String DEALS = "Deals";
    public static final String NEW_TERM = "NewTerm";
    public static final String SHOW = "show";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String ICON = "homepageicon";
    /**
     * These tags are stored on a row's settings or delete button so onClick can tell which kind of
     * entry the button belongs to and which dialog to open.
     */
    private static final int BTN_TAG_SEARCH = 1;
    private static final int BTN_TAG_COUPONS = 2;
    private static final int BTN_TAG_GAS = 3;
    private static final int BTN_TAG_EVENTS = 4;
    private static final int BTN_TAG_WEATHER = 5;
    private static final int BTN_TAG_DEALS = 6;
    /**
     * The row currently being dragged. While it is non-null, that row is a child of m_dragArea,
     * not of m_itemList, and a placeholder stands in its place in the list.
     */
    private View m_draggedView = null;
    private ScrollView m_scrollView;
    private LinearLayout m_itemList;
    private RelativeLayout m_dragArea;
    private View m_bottomGap;
    /**
     * A blank view that sits in m_itemList where the dragged row would land. dropItem finds it by
     * identity and uses its index as the insertion point.
     */
    private View m_gapPlaceholder;
    private Handler m_handler;
    /**
     * A single shared instance, so removeCallbacks can cancel any pending repeat before the task
     * is posted again.
     */
    private final Task m_scrollTask = new Task(TASK_SCROLL, null, this);
    /**
     * Holds "none", "up" or "down". "up" is chosen when the dragged row nears the bottom edge and
     * scrolls the content by +5; "down" is chosen near the top edge and scrolls by -5.
     */
    private static String m_scrollDirection = "none";
    private static final int TASK_SCROLL = 1;
    private static final int TASK_OPEN_GAP = 2;
    private static final int TASK_DROP = 3;
    private String[] m_eventCategories = null;
    private String[] m_eventCatCodes = null;
    private String[] m_couponCategories;
    /**
     * Index into m_eventCategories of the current event category. addView sets it, and it becomes
     * the preselected choice in the event dialog.
     */
    private int m_currentEventIndex = -1;
    /**
     * Index into m_couponCategories of the current deal category, set by addView and preselected
     * in the deal dialog.
     */
    private int m_currentCouponCategory = -1;
    	
	private Dialog m_eventDialog;
    private Dialog m_couponDialog;    
    /**
     * Incremented each time a drag starts. Every delayed TASK_DROP carries the value from when it
     * was posted, so only the latest one can drop a row.
     */
    private int m_currentDropThread = 0;
    /**
     * Set by any touch on the scroll view during a drag. A row that is picked up but never moved
     * is dropped back by the timed task after 2 seconds.
     */
    private boolean m_moved = false;
    private static final String DROP_THREAD_KEY = "drop_thread";
    /**
     * Row pitch in pixels, used by openGap's midpoint test. It stays at 78 until updateItemHeight
     * measures it, and because it is static the measured value carries over to later instances.
     */
    private static int m_itemHeight = 78;
    private boolean m_itemHeightUpdated = false;
    /**
     * Both values stay at -1 until the gas dialog is closed with OK. Gas settings are saved only
     * when both are at least 0.
     */
    private int m_nGasNewGrade = -1;
	private int m_nGasNewFilter = -1;
	private GasEditDialog m_gasEditDialog;
    private int movedItem = -1; // list index the dragged item was picked up from
    /**
     * Set to the full length of the JSON array in populateList, even if some entries make no row,
     * and decremented by delete.
     */
    private int m_countOfMiniViews;
    private YPCST ypcst;
    private YPApplication m_application;
    private void logAddTerm(String val){
    	if (val!=null){
    		String[][] info = new String[][]{
					{"prop8",PAGE},
					{"eVar8",PAGE},
					{"prop6","1712"},
					{"prop16",val},
					{"eVar6","1712"},
					{"eVar16",val},

			};
		}
    }
    /**
     * Rebuilds every row from the array. Old listeners are detached first. The loop stops at the
     * first entry that can't be read, so later entries get no row and are left out of what getData
     * returns.
     */
    private void populateList(JSONArray mini_views_list){
        listCleanup();
        m_itemList.removeAllViews();
        int len = mini_views_list.length();
        m_countOfMiniViews = len;
        for(int i = 0; i < len; i++){
            try{
                addView(mini_views_list.getJSONObject(i));
            } catch(Exception e){
                e.printStackTrace();
                break;
            }
        }
    }
    
    /**
     * Inflates one row and sets it up by type. An entry without "type" produces no row. Any
     * exception, such as a missing "value" or a category index out of range, is caught, and the
     * row is skipped.
     */
    private void addView(JSONObject entry_data){
        try {
            if (entry_data.has(TYPE)) {
                /** layout */
                LayoutInflater inflator = LayoutInflater.from(this);
                RelativeLayout entry_layout = (RelativeLayout) inflator.inflate(R.layout.epl_edit_item, null);

                TextView text_view = (TextView) entry_layout.findViewById(R.id.epl_edit_item_text);
                ImageView settingBtn = (ImageView) entry_layout.findViewById(R.id.epl_edit_item_button);
                ImageView icon_img = (ImageView) entry_layout.findViewById(R.id.epl_edit_item_bookmark);
                String type = entry_data.getString(TYPE);
                // Search rows show a delete button and hide the settings button and icon. Every
                // other type does the reverse.
                if(type.equalsIgnoreCase(SEARCH)){
                	settingBtn.setVisibility(View.GONE);
                	icon_img.setVisibility(View.GONE);
                	entry_layout.findViewById(R.id.epl_delete_item_button).setVisibility(View.VISIBLE);
                } else {
                	settingBtn.setVisibility(View.VISIBLE);
                	icon_img.setVisibility(View.VISIBLE);
                	entry_layout.findViewById(R.id.epl_delete_item_button).setVisibility(View.GONE);
                }
                // getString throws if "value" is missing. The outer catch then skips this row.
                String value = entry_data.getString(VALUE);
                settingBtn.setOnClickListener(this);               
                if(type.equalsIgnoreCase(DEALS)){
                	text_view.setText("Deal of the Day");
                	settingBtn.setTag(BTN_TAG_DEALS);
                	icon_img.setImageResource(R.drawable.icn_list_deals);
                } else if(type.equalsIgnoreCase(COUPONS)){                	                	
                	// An empty value means category 0. A value that is not a number also leaves
                	// index 0 because the parse error is swallowed. Example: "" becomes "0", and
                	// the row shows m_couponCategories[0].
                	if(value.length() == 0){
                		value = "0";
                	}
                    m_currentCouponCategory = 0;
                	try {
                		m_currentCouponCategory = Integer.parseInt(value);
                	} catch(Exception e){    			
                	}		
                    String text = m_couponCategories[m_currentCouponCategory];
                    // A label of "All", ignoring case and spaces, is shown as "All Deals".
                    if ("all".equals(text.trim().toLowerCase())){
                    	text += " Deals";
                    }
                	text_view.setText(text);
                	settingBtn.setTag(BTN_TAG_COUPONS);   
                	icon_img.setImageResource(R.drawable.icn_list_deals);
                }else if(type.equalsIgnoreCase(GAS)) {
					text_view.setText("Gas Prices");
					settingBtn.setTag(BTN_TAG_GAS);
					icon_img.setImageResource(R.drawable.icn_list_gasprices);
                }else if(type.equalsIgnoreCase(WEATHER)) {
					text_view.setText("Weather");
					settingBtn.setTag(BTN_TAG_WEATHER);
					settingBtn.setVisibility(View.GONE);
					icon_img.setImageResource(R.drawable.icn_list_weather);
                }else if (type.equalsIgnoreCase(EVENTS)) {
                	icon_img.setImageResource(R.drawable.icn_list_events);
                    if (value.length() == 0) {
                        value = "0";
                    }
                    
                    // The value holds a category code, which is matched case-insensitively against
                    // m_eventCatCodes. When no code matches, the row falls back to index 0. If the
                    // categories file failed to load, the arrays are null and the row is skipped
                    // by the outer catch.
                    m_currentEventIndex = 0;
                    for (int i = 0; i < m_eventCategories.length; i++) {
                    	if (m_eventCatCodes[i].equalsIgnoreCase(value)) {
                    		m_currentEventIndex = i;
                    		break;
                    	}
                    }                                                     
                    
                    String text = m_eventCategories[m_currentEventIndex];
                    // A label of "All" becomes "All Events".
                    if ("all".equals(text.trim().toLowerCase())) {
                        text += " Events";
                    }
                    text_view.setText(text);
                    settingBtn.setTag(BTN_TAG_EVENTS);    		
                } else if(type.equalsIgnoreCase(SEARCH)) {
                    text_view.setText(value);
                    ImageView deleteBtn = (ImageView) entry_layout.findViewById(R.id.epl_delete_item_button);
                    deleteBtn.setTag(BTN_TAG_SEARCH);
                    deleteBtn.setVisibility(View.VISIBLE);

                    deleteBtn.setOnClickListener(this);
                    
                }
                // An entry with no "show" key counts as shown.
                boolean show = entry_data.optBoolean(SHOW,true);
                CheckBox toggle = (CheckBox) entry_layout.findViewById(R.id.epl_edit_item_toggle);
                toggle.setOnClickListener(this);
                // When switched off, deal categories, gas and events hide their settings button.
                // Weather and deals never show a settings or delete button. Search terms hide
                // their delete button when off.
                if(type.equalsIgnoreCase(COUPONS) || (type.equalsIgnoreCase(GAS)) || type.equalsIgnoreCase(EVENTS)){
                	if(show == false){
                		toggle.setChecked(false);
                		setUIMode(false,false, entry_layout);
                	} else{
                		setUIMode(true,false, entry_layout);
                	}
                	toggle.setVisibility(View.VISIBLE);
                } else if (type.equalsIgnoreCase(WEATHER)||  type.equalsIgnoreCase(DEALS)){
                	if(show==false){
                		toggle.setChecked(false);
                	}	
                	entry_layout.findViewById(R.id.epl_edit_item_button).setVisibility(View.GONE);
                	entry_layout.findViewById(R.id.epl_delete_item_button).setVisibility(View.GONE);
                	toggle.setVisibility(View.VISIBLE);
                } else{
                	show = entry_data.optBoolean(SHOW,true);
                	if(!show){
                		toggle.setChecked(false);
                		setUIMode(false,true, entry_layout);
                	} else{
                		setUIMode(true,true,entry_layout);
                	}
                	toggle.setVisibility(View.VISIBLE);
                }                
                // Only the drag handle starts a drag, through onTouch. onLongClick returns false,
                // so it consumes nothing.
                View drag = entry_layout.findViewById(R.id.epl_edit_item_drag_icon);                
                drag.setOnLongClickListener(this);
                drag.setOnTouchListener(this);
                // The row keeps the entry object itself. Toggle and dialog edits change this
                // object in place, and getData collects these objects.
                entry_layout.setTag(entry_data);

                m_itemList.addView(entry_layout);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The category arrays must be loaded before populateList, because addView indexes into
		// them for event and deal rows. If the stored list can't be parsed, the screen starts with
		// an empty list.
		setContentView(R.layout.epl_edit);
        m_application = (YPApplication)getApplication();
		Button donebtn = (Button)findViewById(R.id.epl_edit_done);
		donebtn.setOnClickListener(this);
		Button cancelBtn = (Button)findViewById(R.id.epl_edit_cancel);
		cancelBtn.setOnClickListener(this);
		findViewById(R.id.epl_edit_add_search).setOnClickListener(this);
		m_itemList = (LinearLayout)findViewById(R.id.epl_edit_item_list);
		m_dragArea = (RelativeLayout)findViewById(R.id.epl_edit_drag_area);
		m_scrollView = (ScrollView)findViewById(R.id.epl_edit_scroll);
		m_scrollView.setOnTouchListener(this);
		m_bottomGap = findViewById(R.id.epl_edit_bottom_gap);
		m_handler = new Handler();
        parseCategoriesFile();
        m_couponCategories = getResources().getStringArray(R.array.coupon_categories);
        JSONArray data;
        try {
        	data = new JSONArray(RecordKeeper.getInstance().getEPLMinWidgetList());
        } catch(Exception e){
        	data = new JSONArray();
        }
    	populateList(data);
    	m_gapPlaceholder = new View(this);
		
	}
	
	/**
	 * Sends the page-view tracking and creates ypcst. The click and key handlers use ypcst, so
	 * they depend on onResume having run first.
	 */
	protected void onResume(){
    	super.onResume();
    	String[][] info = new String[][]{
    								{"pageName",PAGE},
    								{"eVar17",PAGE},
    								
    		};
    		m_application.getOmniLogger().track(info);
    		ypcst = new YPCST();
            ypcst.sendRequest("632");
    }
	
	/**
	 * Detaches the touch listener and the row listeners before the activity goes away.
	 */
	protected void onDestroy(){
		m_scrollView.setOnTouchListener(null);
		listCleanup();
        super.onDestroy();
        System.gc();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean bHandled = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK :
			bHandled = true;
			String[][] info = new String[][]{{"prop6","1698"},
											 {"eVar6","1698"},
											 {"prop8",PAGE},
											 {"eVar8",PAGE},
			};
			m_application.getOmniLogger().track(info);
			ypcst.sendLinkClick("1698");
			// getData first puts any dragged row back into the list, so the saved order includes
			// it.
			JSONArray data = getData();
			RecordKeeper.getInstance().storeEPLMiniWidgetList(data.toString());		
			// Save gas prices settings
			if (m_nGasNewGrade >= 0 && m_nGasNewFilter >= 0) {
				RecordKeeper.getInstance().saveGasGrade(m_nGasNewGrade, true);
				RecordKeeper.getInstance().saveGasEPLResultFilter(m_nGasNewFilter);
			}
			setResult(RESULT_OK);
			finish();
			break;
		}
		if(!bHandled){
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();
        String[][] info = null;
        switch(id){
        case R.id.epl_edit_done :
        	ypcst.sendLinkClick("1898");
        	info = new String[][]{{"prop6","1898"},
        			 			{"prop8",PAGE},
        			 			{"eVar6","1898"},
        			 			{"eVar8",PAGE},
        	};
        	m_application.getOmniLogger().track(info);
            JSONArray lists = getData();
            RecordKeeper.getInstance().storeEPLMiniWidgetList(lists.toString());
            // Save gas prices settings
            if (m_nGasNewGrade >= 0 && m_nGasNewFilter >= 0) {
    			RecordKeeper.getInstance().saveGasGrade(m_nGasNewGrade, true);
    			RecordKeeper.getInstance().saveGasEPLResultFilter(m_nGasNewFilter);
    		}
            setResult(RESULT_OK);
            finish();
            break;
		case R.id.epl_edit_cancel :
			info = new String[][]{{"prop6","1897"},
					 			{"prop8",PAGE},
					 			{"eVar6","1897"},
					 			{"eVar8",PAGE},
	        };
			m_application.getOmniLogger().track(info);
			ypcst.sendLinkClick("1897");
        	setResult(RESULT_CANCELED);
            finish();
            break;
        case R.id.epl_edit_add_search :
        	
        	info = new String[][]{
        			{"prop6","1700"},
        			{"eVar6","1700"},
        			{"prop8",PAGE},
        			{"eVar8",PAGE},
        	};
        	m_application.getOmniLogger().track(info);
        	ypcst.sendLinkClick("1700");
        	// Any drag in progress is finished before leaving, so the row is not left stranded in
        	// the overlay.
        	if(m_draggedView != null){
        		dropItem();
        	}
            Intent intent = new Intent(this, AddSearchTermActivity.class);
            startActivityForResult(intent, ADD_SEARCH_TERM);
            break;
        case R.id.epl_delete_item_button :
        	// The delete button's parent is the whole row. The removal is only written out when
        	// the list is saved.
        	m_itemList.removeView((View)v.getParent());
        	m_countOfMiniViews--;      
        	info  = new String[][]{
        		{"prop6","1710"},
        		{"eVar6","1710"},
        		{"prop8",PAGE},
        		{"eVar8",PAGE},
        	};
        	m_application.getOmniLogger().track(info);
        	ypcst.sendLinkClick("1710");
        	break;
		
        case R.id.epl_edit_item_toggle :
        	try{
        		
        		// The checkbox's parent is the row, whose tag is the entry object, so putting SHOW
        		// here changes the data that getData will save.
        		JSONObject data = (JSONObject)((View)v.getParent()).getTag();
        		boolean isActive = false;
        		if(((CheckBox)v).isChecked() == true){
        			data.put(SHOW, true);
        			isActive = true;
        		} else{
        			data.put(SHOW, false);
        		}        		
        		// An entry without a type counts as a search term. Unlike in addView, the
        		// comparisons below are case-sensitive, so a type that differs only in case falls
        		// through to the final branch.
        		String type = data.optString(TYPE,SEARCH);
        		if(type.equals(COUPONS)){
        			String strClickID = "";
    				if (isActive) {
    					strClickID = "1893";
    				}
    				else {
    					strClickID = "1704";
    				}
    				info  = new String[][]{{"prop6",strClickID},
    	        			{"eVar6",strClickID},
    	        			{"prop8",PAGE},
    	        			{"eVar8",PAGE},
    	        	};
    				ypcst.sendLinkClick(strClickID);
    	    		setUIMode(isActive,false, (View)v.getParent());
        		}else if(type.equals(DEALS)){
        			String strClickID = "";
    				if (isActive) {
    					strClickID = "1913";
    				}
    				else {
    					strClickID = "1914";
    				}
    				info  = new String[][]{{"prop6",strClickID},
    	        			{"eVar6",strClickID},
    	        			{"prop8",PAGE},
    	        			{"eVar8",PAGE},
    	        	};
    				ypcst.sendLinkClick(strClickID);
        		}else if(type.equals(EVENTS)){
        			setUIMode(isActive,false, (View)v.getParent());
        			String strClickID = "";
    				if (isActive) {
    					strClickID = "1894";
    				}
    				else {
    					strClickID = "1707";
    				}
    				info  = new String[][]{{"prop6",strClickID},
    	        			{"eVar6",strClickID},
    	        			{"prop8",PAGE},
    	        			{"eVar8",PAGE},
    	        	};
    				ypcst.sendLinkClick(strClickID);
        		}else if(type.equals(GAS)){  
        			// Finds the row whose tag is the same object as this entry, compared by
        			// reference, and uses that row's checkbox to set the row's state and pick the
        			// tracking id.
        			CheckBox cbGas = null;
    				int len_gas = m_itemList.getChildCount();
    				for(int i = 0; i < len_gas; i++){
    					View item_gas = m_itemList.getChildAt(i);    					
    					if((JSONObject)item_gas.getTag() == data){
    						cbGas = (CheckBox)item_gas.findViewById(R.id.epl_edit_item_toggle);
    						break;
    					}
    				}
    				if(cbGas!=null){
    					setUIMode(cbGas.isChecked(),false, (View)cbGas.getParent());
    					String strClickID = "";
        				if (cbGas.isChecked()) {
        					strClickID = "1811";
        				}
        				else {
        					strClickID = "1812";
        				}
        				info  = new String[][]{{"prop6",strClickID},
        	        			{"eVar6",strClickID},
        	        			{"prop8",PAGE},
        	        			{"eVar8",PAGE},
        	        	};
        				ypcst.sendLinkClick(strClickID);
    				}
    				          			
        		}else if(type.equals(WEATHER)) {
        			String strClickID = "";
    				if (isActive) {
    					strClickID = "1895";
    				}
    				else {
    					strClickID = "1896";
    				}
    				info  = new String[][]{{"prop6",strClickID},
    	        			{"eVar6",strClickID},
    	        			{"prop8",PAGE},
    	        			{"eVar8",PAGE},
    	        	};
    				ypcst.sendLinkClick(strClickID);
    			}
        		else{
        			String strClickID = "";
        			if (isActive) {
        				strClickID = "1921";
        			}
        			else {
        				strClickID = "1922";
        			}
        			info  = new String[][]{{"prop6",strClickID},
        					{"eVar6",strClickID},
        					{"prop8",PAGE},
        					{"eVar8",PAGE},
        			};
        			ypcst.sendLinkClick(strClickID);
        			// For search terms, the delete button is shown only while the term is switched
        			// on.
        			setUIMode(isActive,true, (View)v.getParent());
        		}
        		if(info!=null){
        			m_application.getOmniLogger().track(info);
        		}
        		
        		
        	} catch(Exception e){
        		e.printStackTrace();
        	}
        	break;
        case R.id.epl_edit_item_button : 
        		
        		// The settings button's tag, set in addView, decides which editor opens. Category
        		// choices return through onClick(DialogInterface, int).
        		int tag = (Integer)v.getTag();
        		if(tag == BTN_TAG_EVENTS) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setTitle("Change Event Category");
        			// The current index is preselected. A choice is handled by
        			// onClick(DialogInterface, int), which tells this dialog apart by comparing it
        			// with m_eventDialog.
        			builder.setSingleChoiceItems(
        					m_eventCategories, m_currentEventIndex, (DialogInterface.OnClickListener)this);     		
        			m_eventDialog = builder.create();
        			m_eventDialog.show();

					info  = new String[][]{{"prop6","1708"},
							{"eVar6","1708"},
							{"prop8",PAGE},
							{"eVar8",PAGE},
					};

					ypcst.sendLinkClick("1708");
					YPCST temp = new YPCST();
					temp.sendRequest("631");


			}else if(tag==BTN_TAG_GAS) {
				// The result is read in onDismiss, and only if the dialog's OK button was used.
				m_gasEditDialog = new GasEditDialog(this);
				m_gasEditDialog.setOnDismissListener(this);
				m_gasEditDialog.show();
				info  = new String[][]{{"prop6","1806"},
						{"eVar6","1806"},
						{"prop8",PAGE},
						{"eVar8",PAGE},
				};
				ypcst.sendLinkClick("1806");
		}
        	else if(tag == BTN_TAG_COUPONS){
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setTitle("Change Deal Category");
        			builder.setSingleChoiceItems(m_couponCategories, m_currentCouponCategory, (DialogInterface.OnClickListener)this);      		
        			m_couponDialog = builder.create();
        			m_couponDialog.show();
    				info  = new String[][]{{"prop6","1923"},
    	            			{"eVar6","1923"},
    	            			{"prop8",PAGE},
    	            			{"eVar8",PAGE},
    	            	};
    				ypcst.sendLinkClick("1923");
        			
        		}
        	
        		if(info!=null){
        			m_application.getOmniLogger().track(info);
        		}

			break;
			default:break;
        }
	}
	
	/**
	 * Reads the event categories asset into two parallel arrays, where the label and the code for
	 * a category share an index. If any step fails, the arrays may be null or partly filled, and
	 * addView then skips the events row.
	 */
	private void parseCategoriesFile(){		
		InputStream is = null;
		try{
			is = getAssets().open("ypmobile_event_categories.json");
			String data = new String(Utilities.readInputStream(is));
			JSONObject root = new JSONObject(data);
			JSONArray categories = root.getJSONArray("categories");
			int catLen = categories.length();
			m_eventCategories = new String[catLen];
			m_eventCatCodes = new String[catLen];
	        for (int i = 0; i < catLen; i++){
	        	JSONObject category = categories.getJSONObject(i);
		        if (category == null) {
		            continue;
		        }
		        m_eventCategories[i] = category.optString("label", "");
		        m_eventCatCodes[i] = category.optString("cat_code", "");
	        } 
		} catch (Exception e){
            e.printStackTrace();
        } finally {
        	if(is != null){
        		try{
        			is.close();
        		} catch(IOException e){        			
        		}
        	}
		}
	}
	
	/**
	 * Returns the rows' tag objects in on-screen order. These are the same instances the rows
	 * hold, not copies. Any drag is dropped first so the lifted row is in the list, and the loop
	 * stops at the first row that fails.
	 */
	private JSONArray getData(){
		if(m_draggedView != null){
			dropItem();
		}
		int len = m_itemList.getChildCount();
		JSONArray data = new JSONArray();
		for(int i = 0; i < len; i++){
			try {
				data.put((JSONObject)m_itemList.getChildAt(i).getTag());
			} catch(Exception e){
				e.printStackTrace();
				break;
			}
		}
		return data;
	}

	
	/**
	 * Moves the placeholder to the slot that matches the dragged row's current height. The row's
	 * overlay top is turned into list coordinates, and the placeholder is removed first so it does
	 * not count itself when slots are compared.
	 */
	private void openGap(){
		if(m_draggedView != null){
			// Example: dragged top 300, scroll view top 100 and scrollY 400 give yList 600.
			int yList = m_draggedView.getTop() - m_scrollView.getTop() + m_scrollView.getScrollY();
			if(m_gapPlaceholder.getParent() == m_itemList){
				m_itemList.removeView(m_gapPlaceholder);
			}
			int len = m_itemList.getChildCount();
			boolean gapCreated = false;
			for(int i = 0; i < len; i++){
				View item = m_itemList.getChildAt(i);
				// The placeholder goes before the first row whose midpoint is below yList. With
				// m_itemHeight 78 and rows at tops 546 and 624, 600 is not less than 585 but is
				// less than 663, so the gap goes before the second row. If no row qualifies, it is
				// appended at the end.
				if(yList < item.getTop() + m_itemHeight / 2){
					m_itemList.addView(m_gapPlaceholder, i);
					gapCreated = true;
					break;
				}
			}
			if(!gapCreated){
				m_itemList.addView(m_gapPlaceholder);
			}
		}
	}
	
	/**
	 * Puts the dragged row back at the placeholder's index and logs a move when that index differs
	 * from where the row was picked up. Example: picked up at index 2 and dropped at 2 counts as
	 * not moved.
	 */
	private void dropItem(){
		int len = m_itemList.getChildCount();
		for(int i = 0; i < len; i++){
			if(m_itemList.getChildAt(i) == m_gapPlaceholder){
				m_itemList.removeView(m_gapPlaceholder);
				m_dragArea.removeView(m_draggedView);
				m_itemList.addView(m_draggedView, i);
			    if(movedItem == i){ 
		    		Log.d("YPM", "not moved ");		    		
		        }else{
		        	try { 
						JSONObject data = (JSONObject)m_draggedView.getTag();
						String type = data.optString(TYPE,SEARCH);

						String strClickID;
						if (type.equals(COUPONS)){
		        			strClickID = "1703";
		        		}else if(type.equals(DEALS)){
		        			strClickID = "1916";
		        		}else if(type.equals(EVENTS)){
		        			strClickID = "1706";
		        		}else if(type.equals(GAS)){
		        			strClickID = "1850";
		        		}else if(type.equals(WEATHER)) {
		        			strClickID = "1920";
		        		}
						else{
							strClickID = "1709";
						}

						String[][] info  = new String[][]{{"prop6",strClickID},
								{"eVar6",strClickID},
								{"prop8",PAGE},
								{"eVar8",PAGE},
						};
						m_application.getOmniLogger().track(info);

						ypcst.sendLinkClick(strClickID);
		        		
					} catch (Exception e) {
						e.printStackTrace();
					}
				
		        }
				
				
				break;
			}
			
		}
		// Clearing the drag state and setting the direction to "none" stops the repeating scroll
		// task the next time it runs.
		m_draggedView = null;
		m_bottomGap.setVisibility(View.GONE);
		m_scrollDirection = "none";
	}
	
	/**
	 * Runs once per activity. The row pitch is the difference between the tops of the first two
	 * rows, so it includes any spacing between them. With fewer than two rows, 78 stays in use and
	 * no further attempt is made.
	 */
	private void updateItemHeight(){
		if(!m_itemHeightUpdated){
			m_itemHeightUpdated = true;
			if(m_itemList.getChildCount() >= 2){
				m_itemHeight = m_itemList.getChildAt(1).getTop() - m_itemList.getChildAt(0).getTop();
				// The placeholder is added briefly to the drag area so it has layout params whose
				// height can be set, and then it is removed again.
				m_dragArea.addView(m_gapPlaceholder);
				ViewGroup.LayoutParams params = m_gapPlaceholder.getLayoutParams();
				params.height = m_itemHeight;
				m_gapPlaceholder.setLayoutParams(params);
				m_dragArea.removeView(m_gapPlaceholder);
			}
		}
	}
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ADD_SEARCH_TERM && resultCode == RESULT_OK){
            /* Local search term */
        	 String word = data.getStringExtra("searchterm");
             JSONArray data_array = getData();

        	if(word != null){
	            	try{
	            		// Duplicates and gas-price terms only show a message, and the list is left
	            		// unchanged.
	            		boolean duplicate = isDuplicateSearchTerm(word);
	            		if(duplicate == true){
	            			showDuplicateMessage(word,false);
	            		}else if( SearchActivity.isGasPricesTerm( word ) ) {
							showDuplicateMessage(word, true);
						} else {
							JSONObject item = new JSONObject();
	            			item.put(TYPE, SEARCH);
	            			item.put(VALUE, word);                		
	                		data_array.put(item); 
	                		
	                		RecordKeeper.getInstance().storeEPLMiniWidgetList(data_array.toString());
	                		populateList(data_array);
		            	}
		        	} catch(Exception e){
		        		e.printStackTrace();
		        	}
        	} else{
        		/* category search term */
        		String categoryIcon = data.getStringExtra("category_searchterm");
				if ( categoryIcon != null ) {
					try {
						JSONObject jsonObject = new JSONObject( categoryIcon );
						word = jsonObject.getString( "searchterm" );

						boolean duplicate = isDuplicateSearchTerm( word );
						if ( duplicate == true ) {
							showDuplicateMessage( word, false );
						} else if ( SearchActivity.isGasPricesTerm( word ) ) {
							showDuplicateMessage( word, true );
						} else {
							logAddTerm( word );
							JSONObject item = new JSONObject();
							item.put( TYPE, SEARCH );
							item.put( VALUE, word );
							item.put( ICON, jsonObject.getString( "homepageicon" ) );
							data_array.put( item );

							RecordKeeper.getInstance().storeEPLMiniWidgetList( data_array.toString() );
							populateList( data_array );
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
        }
    }
    
    /**
     * Scans the search entries, ignoring case, in a fresh getData result. A JSON error ends the
     * scan and returns false unless a match was already found.
     */
    private boolean isDuplicateSearchTerm(String searchterm){
    	boolean isDuplicateSearchTerm = false;
    	JSONArray data_array = getData();
    	JSONObject item;
    	try {
			for(int i=0;i<data_array.length();i++){
				item = data_array.getJSONObject(i);
				if(item.getString(TYPE).equalsIgnoreCase(SEARCH)){
					if(item.getString(VALUE).equalsIgnoreCase(searchterm)){
						isDuplicateSearchTerm=true;
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
    	return isDuplicateSearchTerm;
    }
    
    /**
     * Example: "gas" gives "You have already added "gas" as "Gas Prices" to your home page.". The
     * "as" part is left out when the word itself is "Gas Prices". OK goes to
     * onClick(DialogInterface, int), which matches neither category dialog and so only calls
     * getData.
     */
    private void showDuplicateMessage(String strWord, boolean bGasPrices) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if (bGasPrices) {
    		String strMessage = "You have already added \""+ strWord + "\" ";
    		if (!strWord.trim().equalsIgnoreCase("Gas Prices"))
    			strMessage += "as \"Gas Prices\" ";
    		strMessage += "to your home page.";
    		builder.setMessage(strMessage);
    	}
    	else {
    		builder.setMessage("This search term had already been added");
    	}
		builder.setPositiveButton("OK",this);
		builder.show();
    }

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bHandled = false;
		switch(v.getId()){
		case R.id.epl_edit_item_drag_icon : // mini view dragging area
            View item = (View)v.getParent();
            // Touching the handle of a different row first drops the current one. Touching the row
            // already being dragged does nothing.
            if(m_draggedView != item){
            	if(m_draggedView != null){
                	dropItem();
                }
            	
            	updateItemHeight();
                m_bottomGap.setVisibility(View.VISIBLE);
	            m_draggedView = item;
  
                int top = item.getTop();
                int scroll = m_scrollView.getScrollY();
                int top_absolute = top - scroll;
				int len = m_itemList.getChildCount();
				int index = -1;
				for(int i = 0; i < len; i++){
					View item2 = m_itemList.getChildAt(i);
					if(item2 == item){
						index = i;
                        this.movedItem = i;
					}
				}
                
				// The row moves into the overlay, and the placeholder takes its old index so the
				// rows around it do not shift.
				m_itemList.removeView(m_draggedView);
                m_dragArea.addView(m_draggedView);

				m_itemList.addView(m_gapPlaceholder, index);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_draggedView.getLayoutParams();
                // Places the row at the same screen height. Example: top 500, scrollY 400 and
                // scroll view top 100 give topMargin 200.
                params.topMargin = m_scrollView.getTop() + top_absolute;
                m_draggedView.setLayoutParams(params);
                
                // The gap is opened after the current layout pass. The delayed drop is tagged with
                // the new counter and drops the row after 2 seconds if no movement is seen.
                m_handler.post(new Task(TASK_OPEN_GAP, null, this));
                m_moved = false;
                
                Bundle b = new Bundle();
                b.putInt(DROP_THREAD_KEY, ++m_currentDropThread);
                m_handler.postDelayed(new Task(TASK_DROP, b, this), 2000);
            }
			break;
		case R.id.epl_edit_scroll : // whole scroll view
			if(m_draggedView != null){
				m_moved = true;
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_UP){
					dropItem();
				} else{
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_draggedView.getLayoutParams();
					int backup = params.topMargin;
					// The row follows the finger about 50 px above it. Example: rawY 600 and drag
					// area top 100 give 450.
					params.topMargin = (int)event.getRawY() - m_dragArea.getTop() - 50;
					m_draggedView.setLayoutParams(params);
					
					// don't let the dragged item move down past the bottom of the scroll view
					boolean moved_down = params.topMargin > backup;
					// getBottom still reflects the last layout pass here. A downward move is
					// undone once the row comes within 20 px of the scroll view's bottom.
					if(m_draggedView.getBottom() > m_scrollView.getBottom() - 20 
							&& moved_down){
						params.topMargin = backup;
						m_draggedView.setLayoutParams(params);
					}
					// Within 50 px of either edge, auto-scroll starts. The scroll task is reposted
					// only when the direction changes, so repeated moves do not stack extra tasks.
					synchronized(m_scrollDirection){
						if(m_draggedView.getTop() < m_scrollView.getTop() + 50){
							if(!m_scrollDirection.equalsIgnoreCase("down")){
								m_scrollDirection = "down";
								m_handler.removeCallbacks(m_scrollTask);
								m_handler.post(m_scrollTask);
							}
						} else if(m_draggedView.getBottom() > m_scrollView.getBottom() - 50){
							if(!m_scrollDirection.equalsIgnoreCase("up")){
								m_scrollDirection = "up";
								m_handler.removeCallbacks(m_scrollTask);
								m_handler.post(m_scrollTask);
							}
						} else{
							if(!m_scrollDirection.equalsIgnoreCase("none")){
								m_scrollDirection = "none";
								m_handler.removeCallbacks(m_scrollTask);
								m_handler.post(m_scrollTask);
							}
						}
					}
					openGap();
				}
				bHandled = true;
			}
			break;
		}
		return bHandled;
	}

	@Override
	public void runTask(int task_id, Bundle param) {
		switch(task_id){
		case TASK_SCROLL :
			synchronized(m_scrollDirection){
				if(m_scrollDirection.equalsIgnoreCase("up")){
                    m_scrollView.scrollBy(0, 5);
                    m_handler.postDelayed(m_scrollTask, 100);
                } else if(m_scrollDirection.equalsIgnoreCase("down")){
                    m_scrollView.scrollBy(0, -5);
                    m_handler.postDelayed(m_scrollTask, 100);
                }
                openGap();
			}
			break;
		case TASK_OPEN_GAP : 
			openGap();
			break;
		case TASK_DROP :
			int drop_thread = param.getInt(DROP_THREAD_KEY);
			if(drop_thread == m_currentDropThread && m_moved == false){
				dropItem();
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			
			JSONArray data = getData();
			JSONObject item;
			if (dialog == m_eventDialog) {
				for(int i=0;i<data.length();i++){
					item = data.getJSONObject(i);
					if(item.getString(TYPE).equalsIgnoreCase(EVENTS)){
						item.put(VALUE,m_eventCatCodes[which]);
						break;
					}
				}
				populateList(data);
				dialog.dismiss();
		        m_eventDialog = null;
			}else if (dialog == m_couponDialog) {
				for(int i=0;i<data.length();i++){
					item = data.getJSONObject(i);
					if(item.getString(TYPE).equalsIgnoreCase(COUPONS)){
						item.put("value",which);
						break;
					}
				}
				populateList(data);
				m_couponDialog.dismiss();
		        m_couponDialog = null;
			}
				
		} catch (Exception e) {
     		e.printStackTrace();
         }
	}
	
	/**
	 * On OK, the grade ordinal and the result filter are kept. They are written out later by Done
	 * or Back.
	 */
	public void onDismiss(DialogInterface dialog) {
		if ( dialog == m_gasEditDialog ) {
			if (m_gasEditDialog.m_bOKButtonClicked) {
				m_nGasNewGrade = m_gasEditDialog.m_enumGasGrade.ordinal();
				m_nGasNewFilter = m_gasEditDialog.m_nEPLResultFilter;
			}
			m_gasEditDialog = null;
		}
	}

    /**
     * Detaches the settings button, row long-click and toggle listeners from each row. Each row
     * has its own try block, so a missing view does not stop the loop.
     */
    private void listCleanup(){
        int len = m_itemList.getChildCount();
        for(int i = 0; i < len; i++){
            View item = m_itemList.getChildAt(i);
            try {
                item.findViewById(R.id.epl_edit_item_button).setOnClickListener(null);
                item.setOnLongClickListener(null);
                item.findViewById(R.id.epl_edit_item_toggle).setOnClickListener(null);
            } catch(Exception e){}
        }
    }
    
/**
 * Shows the settings button, or for a search term the delete button, when the entry is active, and
 * hides both when it is not. It never hides a button on the active path.
 */
private void setUIMode(boolean active, boolean isSearchTerm, View view){
        
       
        	if(active){
        		if(!isSearchTerm){
        			view.findViewById(R.id.epl_edit_item_button).setVisibility(View.VISIBLE);
        		}else{
        			view.findViewById(R.id.epl_delete_item_button).setVisibility(View.VISIBLE);
        		}
                
        	} else{
        		view.findViewById(R.id.epl_edit_item_button).setVisibility(View.GONE);
        		view.findViewById(R.id.epl_delete_item_button).setVisibility(View.GONE);
        	}
        
    }

	
	
}
