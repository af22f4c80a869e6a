/*
 * Turns a business, coupon or event record into two kinds of UI actions: a share context menu and
 * a floating popup of item buttons. `createCommonShareMenu` adds four titled entries.
 * `onSharedMenuSelected` matches the selected title to build a Twitter link, a Facebook post, an
 * email or a text message from the record's fields, starts the activity for it, and logs the
 * share. `createCommonItemPopupMenu` inflates the item buttons, hides the ones the record cannot
 * support, and hands each shown button the caller's single click listener with the record
 * attached.
 */
package com.pelnonix.android.ypmobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelnonix.android.ypmobile.FacebookPost;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.util.ContactAccessorSdk3_4;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonMenuManager {
	
	/**
	 * Group ids passed to `ContextMenu.add`; the share entries are all placed in `SHARE_MENU`.
	 */
	public static final int SHARE_MENU = 1;
	public static final int ITEM_MENU = 2;
	
	/**
	 * Every entry gets item id 0 and order 0, so entries can only be told apart by title, and the
	 * titles here must match the strings compared in `onSharedMenuSelected` exactly.
	 */
	public static void createCommonShareMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int itemId = 0, order = 0;
		menu.add(SHARE_MENU, itemId, order, "Post to Twitter");
		menu.add(SHARE_MENU, itemId, order, "Post to Facebook");
		menu.add(SHARE_MENU, itemId, order, "Email to my Friend");
		menu.add(SHARE_MENU, itemId, order, "Text to my Friend");
	}
	
	/**
	 * Reads every field of the record up front, then branches on the item's title; a title
	 * matching none of the four branches does nothing.
	 */
	public static void onSharedMenuSelected(MenuItem item, SyncDataDetails m_data, Activity app) {
		String selection = (String)item.getTitle();
		String name = m_data.getName();
		String city = m_data.getCity();
		String state = m_data.getState();
		String zip = m_data.getZip();
		String web = m_data.getShortWebsite();
		// Only the website is checked for null; name, city, state, zip, address and phone are read
		// with `length()` unchecked, so they must be non-null.
		if(web == null) web = "";
		else web = web.trim();
		
		String address = "";
		String street_address = m_data.getAddress();
		String phone = m_data.getPhone();
		
		if (selection.equals("Post to Twitter")) {
			String twitter_message = "";
			String twitter_link = "http://twitter.com/home?status=";
			
			String name1 = name + ", ";
			if (street_address.length() > 0) address += street_address + ", ";
			if (city.length() > 0) address += city + ", ";
			if (state.length() > 0) address += state + " ";
			if (zip.length() > 0) address += zip + ", ";
			if (web.length() > 0) twitter_message += web + ", ";
			twitter_message += "from YP for Android";
			
			// Keeps the tweet within 140 characters by dropping the address first: a name part of
			// 20, an address of 90 and a tail of 40 total 150, so only name plus tail (60
			// characters) is sent.
			if(name1.length() + address.length() + twitter_message.length()  > 140)
				twitter_message = name1 + twitter_message;
			else
				twitter_message = name1 + address + twitter_message;
			
			// The message is URL-encoded into the `status` query of a Twitter web link, which
			// `ACTION_VIEW` hands to whatever app handles it.
			twitter_link += URLEncoder.encode(twitter_message);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(twitter_link));
			YPM.manager.startActivity(i);
			
    		// Each share branch sends its own code as both `prop6` and `eVar6`, marks `prop8` and
    		// `eVar8` as "share" with `event18`, and also submits a code to the click logger.
    		String[][] logs = { 
    				{"prop6", "1245"}, 
    				{"prop8", "share"},
    				{"eVar6", "1245"}, 
    				{"eVar8", "share"}, 
    				{"events", "event18"} 
    		};
    		YPM.manager.getOmniLogger().track(logs);
    		
    		//log stat: 1245
    		YPM.manager.getClickLogger().submit("1245");
			
		} else if (selection.equals("Post to Facebook")) {
			// `JSONObject.put` can throw `JSONException`; any exception here skips both the launch
			// and the logging.
			try{
				JSONObject facebook_message_json = new JSONObject();
				
				// With an empty name, no name or caption is sent; with an empty website, no `href`
				// is sent.
				if(name.length() > 0) {
					facebook_message_json.put("name", name);
					facebook_message_json.put("caption", "{*actor*} discovered " + name + " using the YP for Android app.");
				}
				if (web.length() > 0) facebook_message_json.put("href", web);
				
				Bundle bundle = new Bundle();
				bundle.putString("FB Message", facebook_message_json.toString());
				
				Intent myIntent = new Intent(app, FacebookPost.class);
				myIntent.putExtras(bundle);
				
				// Started for a result with request code 0, so the outcome returns to `app`'s
				// `onActivityResult`; the other branches launch through `YPM.manager` instead.
				app.startActivityForResult(myIntent,0);
				
        		String[][] logs = { 
        				{"prop6", "1244"}, 
        				{"prop8", "share"},
        				{"eVar6", "1244"}, 
        				{"eVar8", "share"}, 
        				{"events", "event18"} 
        		};
        		YPM.manager.getOmniLogger().track(logs);
        		
        		//log stat: 1244
        		YPM.manager.getClickLogger().submit("1244");
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if (selection.equals("Email to my Friend") || selection.equals("Text to my Friend")) {
				String message = "I just discovered " + m_data.getName() + " using the YP for Android app.\n";
				
				// An address is added only when city and state are both present. For example,
				// street "1 Main St", city "Springfield", state "IL" and zip "62701" give "1 Main
				// St\nSpringfield, IL 62701\n".
				if(city.length() > 0 && state.length() > 0) {
					address = city + ", " + state;
					if(zip.length() > 0) address += " " + zip;
					address += "\n";
					if(street_address.length() > 0) address = street_address + "\n" + address;
				}
				if(address.length() > 0) message += address;
				if(phone.length() > 0) {
					// A ten-digit phone such as 5551234567 becomes (555) 123-4567; any other
					// length is sent unchanged.
					if(phone.length() == 10) phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6);
					message += phone + "\n";
				}
				if(web.length() > 0) message += "Visit them at " + web + "\n";

				if (selection.equals("Email to my Friend")) {
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shared Business from YP");
					email.putExtra(android.content.Intent.EXTRA_TEXT, message);
				    email.setType("text/plain");
				    YPM.manager.startActivity(email);
				    
			        //log OMNITURE for "Email to my Friend" button
		    		String[][] logs = {
		    				{"prop6", "15"},
		    				{"prop8", "share"},
		    				{"eVar6", "15"},
		    				{"eVar8", "share"},
		    				{"events", "event18"}
		    		};
		    		YPM.manager.getOmniLogger().track(logs);
				} else {
					// The text message is opened with `ACTION_VIEW`, the `sms_body` extra and the
					// mms-sms type.
					Intent sms = new Intent(Intent.ACTION_VIEW);
				    sms.putExtra("sms_body", message); 
				    sms.setType("vnd.android-dir/mms-sms");
				    YPM.manager.startActivity(sms);
				    
			        //log OMNITURE for "Text to my Friend" button
		    		String[][] logs = {
		    				{"prop6", "1563"},
		    				{"prop8", "share"},
		    				{"eVar6", "1563"},
		    				{"eVar8", "share"},
		    				{"events", "event18"}
		    		};
		    		YPM.manager.getOmniLogger().track(logs);
				}
				
	    		// Email and text both submit click code 3, even though their tracking codes above
	    		// differ.
	    		YPM.manager.getClickLogger().submit("3");
		}
	}
	
	/////////////////////////////////////////////////////////////////
	// functions for pop up menu items
	/////////////////////////////////////////////////////////////////
    static public PopupWindow createCommonItemPopupMenu (Activity activity, SyncDataDetails data, View.OnClickListener listener) {
    	
		// For a coupon, the buttons use the business record nested under `business`; if that key
		// is missing, `getJSONObject` throws, and the coupon itself is kept.
		try {
			if(data instanceof CouponDataDetails) {
    			JSONObject jsonObject = data.getJSONObject().getJSONObject("business");
    			if(jsonObject != null) data = new BusinessDetails(jsonObject);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then wrapped in a vertical `LinearLayout` that becomes the
		// popup's content view.
		View popup = inflater.inflate(R.layout.popup_item, null, false);
		popup.setBackgroundResource(R.drawable.popup_overlay_background);
		
		LinearLayout popup_content_view = new LinearLayout(activity);
		popup_content_view.setOrientation(LinearLayout.VERTICAL);
		popup_content_view.addView(popup);
		
		// Each button left visible gets the shared listener and the record as its tag, so the
		// listener tells buttons apart by view id and reads the record with `getTag`.
		if(data.getPhone().length() == 0) {
			popup.findViewById(R.id.swipe_item_call).setVisibility(View.GONE);
		} else {
			popup.findViewById(R.id.swipe_item_call).setOnClickListener(listener);
			popup.findViewById(R.id.swipe_item_call).setTag(data);
		}
		
		String city = data.getCity();
		String state = data.getState();
		
		// The map button needs both city and state; business records must pass the further checks
		// below as well.
		if(city.length() == 0 || state.length() == 0) {
			popup.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
		} else {
			popup.findViewById(R.id.swipe_item_map).setOnClickListener(listener);
			popup.findViewById(R.id.swipe_item_map).setTag(data);			
	   } 
		
		// hide the map button for a bad address (lat/lon = 361.0).
		// For businesses the map button is shown only for a mappable address (no assumed geo) with a valid address and lat/lon.
		if(data instanceof BusinessDetails) {	// for coupons, just check empty for now
			final BusinessDetails bData = (BusinessDetails)data;
			if (bData.hasAssumedGeo() || bData.getAddress().length() == 0 ||
					bData.getLatitude() == 361.0 ||
					bData.getLongitude() == 361.0) {
				popup.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
			}
		}
		
		popup.findViewById(R.id.swipe_item_save).setOnClickListener(listener);
		popup.findViewById(R.id.swipe_item_save).setTag(data);
		popup.findViewById(R.id.swipe_item_save).setVisibility(View.VISIBLE);
		
		popup.findViewById(R.id.swipe_item_share).setOnClickListener(listener);
		popup.findViewById(R.id.swipe_item_share).setTag(data);
		// Registering the share button for a context menu makes a long press on it open the
		// activity's context menu for that view.
		activity.registerForContextMenu(popup.findViewById(R.id.swipe_item_share));
		
		popup.findViewById(R.id.swipe_item_info).setOnClickListener(listener);
		popup.findViewById(R.id.swipe_item_info).setTag(data);
		
		//to disable the save button if the item was favorited.
		if(RecordKeeper.getInstance().isFavorite(data)) {
			// For a favorite, Save is disabled and relabelled "Saved", except for a business that
			// has a phone but is not found in the contacts, which keeps Save enabled.
			boolean savedFlag = true;
			if(data instanceof BusinessDetails) {
				ContactAccessorSdk3_4 m_contact = new ContactAccessorSdk3_4(activity);
				if(data.getPhone().length() != 0 && m_contact.doesContactExist(data) == false) savedFlag = false;
				data = null;
				m_contact.setActivity(null);
			}
			if(savedFlag) {
				((Button)popup.findViewById(R.id.swipe_item_save)).setEnabled(false);
				((Button)popup.findViewById(R.id.swipe_item_save)).setText("Saved");
			}
		}
		
		// The delete button is hidden in every case.
		popup.findViewById(R.id.swipe_item_delete).setVisibility(View.GONE);
		
		// The popup spans the full width, wraps its content's height, and is not focusable.
		PopupWindow m_pPopupWindow = new PopupWindow(popup_content_view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
		m_pPopupWindow.setOutsideTouchable(true);
		// Outside touches dismiss a `PopupWindow` only when a background drawable is set, and an
		// empty `BitmapDrawable` provides one without drawing anything.
		m_pPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        
		return m_pPopupWindow;
    }
}
