/*
 * Handles taps on the detail and swipe buttons (call, directions, save, website, map, info). Each
 * branch reads a SyncDataDetails from the tapped view's tag, or from the constructor's record for
 * the website row. It logs the action for the current page type and starts a dial, navigation,
 * map, coupon or detail screen through YPM.manager. When a tracker is set, any tap on a view with
 * an id is reported to it first. The page type only chooses which logging runs; the screen opened
 * depends on the view id and the record's class.
 */
package com.pelnonix.android.ypmobile.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.pelnonix.android.ypmobile.EventMIPActivity;
import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.MyStuffActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SingleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.ui.SaveDialog;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.FenvoVelProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalClickListener implements View.OnClickListener
{
	/**
	 * Used for the package manager, resources, intents and the activity-level lookup of the save
	 * button.
	 */
	private Activity m_context;
	/**
	 * -1 matches no page constant, so no page-specific logging runs until a constructor sets a
	 * type.
	 */
	private int m_pageType = -1;
	private int m_page;
	/**
	 * Set only by the data constructor and read only by the website-row branch.
	 */
	private SyncDataDetails m_data;
	private com.pelnonix.android.ypmobile.ypcst.YPCST m_ypcst;
	
	/**
	 * Page-type codes; each inner switch maps them to EventMIPActivity, MIPActivity,
	 * MyStuffActivity or omni-logger tracking.
	 */
	public static final int MYSTUFF_PAGE = 4;
	public static final int EVENT_MIP_PAGE = 0;
	public static final int BUSINESS_MIP_PAGE = 1;
	public static final int BUSINESS_SERP_PAGE = 2;
	public static final int EVENT_SERP_PAGE = 3;
	public static final int MAP_PAGE = 5;
	
	/**
	 * Leaves m_data null, so a listener built this way must not be attached to the website row.
	 */
	public UniversalClickListener(Activity context, int pageType, int i_page)
	{
		this.m_context = context;
		this.m_pageType = pageType;
		this.m_page = i_page;
	}
	
	public UniversalClickListener(Activity context, SyncDataDetails data, int pageType)
	{
		this.m_context = context;
		this.m_data = data;
		this.m_pageType = pageType;
		
	}
	
	
	/**
	 * The page's tracker: each click is then also sent to it, named by the clicked row's id.
	 */
	public void setYPCSTInstance(com.pelnonix.android.ypmobile.ypcst.YPCST ypcst)
	{
		m_ypcst = ypcst;
	}

	public void onClick(View view)
	{
		// Skips views without an id, since no resource entry name can be looked up for NO_ID.
		if (m_ypcst != null && view.getId() != View.NO_ID)
			m_ypcst.sendLinkClick(view.getResources().getResourceEntryName(view.getId()));
		switch(view.getId())
		{
			case R.id.swipe_item_call:
				switch (this.m_pageType)
				{
					case EVENT_MIP_PAGE:
						EventMIPActivity.logging(21);
						break;
					case BUSINESS_MIP_PAGE:
						MIPActivity.logging(21);			
						break;
					case MYSTUFF_PAGE:
						MyStuffActivity.logging(21);			
						break;
					default:
						break;
				}
				// The view's tag must be a SyncDataDetails, or the cast fails. ACTION_DIAL opens
				// the dialer with the number filled in but does not place the call.
				Uri phoneNumUri2 = Uri.fromParts("tel", 
						((SyncDataDetails)view.getTag()).getPhone(), null);

				Intent callIntent2 = new Intent(Intent.ACTION_DIAL, phoneNumUri2);
				
				YPM.manager.startActivity(callIntent2);
				break;
			case R.id.swipe_item_directions:
				switch (this.m_pageType)
				{
					case EVENT_MIP_PAGE:
						EventMIPActivity.logging(29);
						break;
					case BUSINESS_MIP_PAGE:
						MIPActivity.logging(29);			
						break;
					case MYSTUFF_PAGE:
						MyStuffActivity.logging(29);			
						break;
					case MAP_PAGE:
					{
						// omniture logging, event14
				        Map<String, String> linkTrackVars = new HashMap<String, String>();
						linkTrackVars.put("prop6", "14");
						linkTrackVars.put("prop8", "map_results");
					    linkTrackVars.put("eVar6", "14");
						linkTrackVars.put("eVar8", "map_results");
					    YPM.manager.getOmniLogger().track(linkTrackVars);				
						break;
					}
					default:
						break;
				}
				buildAddrSB((SyncDataDetails) view.getTag()).toString();

				
				SyncDataDetails data = (SyncDataDetails)view.getTag();
				// Builds the destination text from the address parts; see buildAddrSB.
				String dAddr = this.buildAddrSB(data).toString();
				
				
				
				if(dAddr != null)
				{
					// The start point is the app's current location address held by YPM.manager.
					String sAddr = YPM.manager.getYPLocation().getAddress(); 
					
					// FenvoVel is used only when some activity resolves its intent action.
					// Otherwise directions go to a Google Maps URL.
					Intent navi = new Intent("com.fenvovel.intent.action.maitai");
					PackageManager pm = this.m_context.getPackageManager();
					// A non-null result means some installed activity handles that custom action,
					// so FenvoVelProxy takes over. Otherwise a maps web URL is opened.
					if(pm.resolveActivity(navi, PackageManager.MATCH_DEFAULT_ONLY) != null){
						FenvoVelProxy.getDirections(sAddr, dAddr, this.m_context);
					}
					else
					{	
						// use google maps to get driving directions from source address to dest address
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
								Uri.parse("http://maps.google.com/maps?&saddr=" + Uri.encode(sAddr) + "&daddr=" + Uri.encode(dAddr, "+")));
						
						
						YPM.manager.startActivity(intent);
						
					}
					// Logged after either route is taken.
					YPM.manager.getClickLogger().submit("14", 
							data.getID());
					String[][] linkTrackVars = { {"prop6","14"}, {"prop8","details"}, {"eVar6","14"}, {"eVar8","details"} };
					YPM.manager.getOmniLogger().track(linkTrackVars);
				}
				break;
			case R.id.swipe_item_save:
				switch (this.m_pageType)
				{
					case EVENT_MIP_PAGE:
						EventMIPActivity.logging(9);			
						break;
					case BUSINESS_MIP_PAGE:
						MIPActivity.logging(9);			
						break;
					case MYSTUFF_PAGE:
						MyStuffActivity.logging(9);			
						break;
					case MAP_PAGE:
					{
						// omniture logging for save, event11
						Map<String, String> linkTrackVars = new HashMap<String, String>();
				    	linkTrackVars.put("prop6", "11");
				    	linkTrackVars.put("prop8", "map_results");
				    	linkTrackVars.put("eVar6", "11");
				    	linkTrackVars.put("eVar8", "map_results");
						YPM.manager.getOmniLogger().track(linkTrackVars);				
						break;
					}
					default:
						break;
				}
				
				try {
					SyncDataDetails details = (SyncDataDetails)view.getTag();
					// Event records are stored as favorites straight away, tagged "event".
					// JSONObject.put returns the same object, so the tag is also added to the
					// record itself. Business records open SaveDialog instead, and other types
					// only get the logging above.
					if(details.TYPE == SyncDataDetails.EVENT_TYPE){
						RecordKeeper.getInstance().storeFavorites(details.getJSONObject().put("ypobjectType", "event"), 1);
						// On detail pages both the button inside the tapped view and the
						// activity's own save button are disabled; on other pages only the tapped
						// view's button changes.
						if((this.m_pageType == BUSINESS_MIP_PAGE) || (this.m_pageType == EVENT_MIP_PAGE)){
							View save = view.findViewById(R.id.swipe_item_save);
							if(save != null){
								save.setEnabled(false);
							}
							save = (View)m_context.findViewById(R.id.swipe_item_save);
							if(save != null){
								save.setEnabled(false);
							}
							Button text = (Button)view.findViewById(R.id.swipe_item_save);
							text.setText("Saved");
							text.setBackgroundResource(R.drawable.savebutton_disabled);
						}
						else{
							Button button = (Button)view.findViewById(R.id.swipe_item_save);
							
							button.setText("Saved");
							button.setEnabled(false);
						}
						YPM.manager.getClickLogger().submit("11", 
								details.getID());
					}
					else if(details.TYPE == SyncDataDetails.BUSINESS_TYPE){
						
						SaveDialog save = new SaveDialog(this.m_context, details, view);
						save.show();
						
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case R.id.mip_business_website_row:
				
				switch (this.m_pageType)
				{
					case EVENT_MIP_PAGE:
						EventMIPActivity.logging(11);
						break;
					case BUSINESS_MIP_PAGE:
						MIPActivity.logging(11);			
						break;
					default:
						break;
				}
				
				// The website is trimmed, and an empty value opens nothing.
				String urlAddress = this.m_data.getWebsite().trim();
				
				if (urlAddress.length() > 0)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
					YPM.manager.startActivity(intent);
				}
				
				break;
		case R.id.swipe_item_map:
			switch (this.m_pageType)
			{
				case EVENT_MIP_PAGE:
					EventMIPActivity.logging(22);			
					break;
				case BUSINESS_MIP_PAGE:
					MIPActivity.logging(22);			
					break;
				case MYSTUFF_PAGE:
					MyStuffActivity.logging(22);			
					break;
				case BUSINESS_SERP_PAGE:
				case EVENT_SERP_PAGE:
					// adding omniture logging
					String[][] linkTrackVars = { {"prop6","14"}, {"prop8","search_results"}, {"eVar6","14"}, {"eVar8","search_results"}, {"events","event20"} };
				    YPM.manager.getOmniLogger().track(linkTrackVars);				
					break;
				default:
					break;
			}
			
			SyncDataDetails details = (SyncDataDetails)view.getTag();
			Intent intent = new Intent(this.m_context,YPMMapActivity.class);
			intent.putExtra("what", details.getName());
			// A business is sent in the search-result shape {"businesses":[record]} with type
			// "serp". An event is sent as its bare record with type "event". For any other class
			// no map opens, but click 281 is still logged.
			if(details instanceof com.pelnonix.android.ypmobile.common.BusinessDetails){
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				array.put(((SyncDataDetails)details).getJSONObject());
				
				try
				{
					json.put("businesses", array);
				} catch (JSONException e)
				{
				}
				
				intent.putExtra("type", "serp");
				intent.putExtra("search_result", json.toString());
				YPM.manager.startChildActivity(m_context.getResources().getString(R.string.YPM_MAP_LONE_BIZ), intent, false);
			}
			else if(details instanceof com.pelnonix.android.ypmobile.common.EventDetails){
				intent.putExtra("search_result", ((SyncDataDetails)details).getJSONObject().toString());
				intent.putExtra("type", "event");
				
				YPM.manager.startChildActivity(m_context.getResources().getString(R.string.YPM_MAP_LONE_EVENT), intent);
			}
		
			YPM.manager.getClickLogger().submit("281", details.getID());
			break;
		case R.id.swipe_item_info:
			switch (this.m_pageType)
			{
				case EVENT_MIP_PAGE:
					break;
				case BUSINESS_MIP_PAGE:
					MIPActivity.logging(14);			
					break;
				case MYSTUFF_PAGE:
					MyStuffActivity.logging(14);			
					break;
				case BUSINESS_SERP_PAGE:
					break;
				case EVENT_SERP_PAGE:
					break;
				case MAP_PAGE:
					break;
				default:
					break;
			}
			
			SyncDataDetails infoDetails = (SyncDataDetails)view.getTag();
			// Each branch stores the record in history with its own ypobjectType before opening
			// its screen.
			if(infoDetails instanceof com.pelnonix.android.ypmobile.common.CouponDataDetails){
				
				try {
					RecordKeeper.getInstance().storeHistory(((SyncDataDetails)infoDetails).getJSONObject().put("ypobjectType", "deal"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String activityId = m_context.getResources().getString(R.string.YPM_COUPONS_SINGLE_BIZ);
				String couponId;
				try {
						JSONObject obj = infoDetails.getJSONObject();
						JSONObject business = obj.getJSONObject("business");
						// Falls back to 0 when no coupon id matches. For coupon ids ["a","b","c"]
						// and a record id of "b", the loop stops with couponIndex 1.
						int couponIndex = 0;
						
						couponId = obj.getString("id");
						// Find the coupon index matching the received couponId
						JSONArray jsonArray = business.getJSONArray("coupons");
						for (int i=0,size=jsonArray.length();i<size;i++) {
							JSONObject couponObject = jsonArray.getJSONObject(i);
							if (couponId.equals(couponObject.getString("id"))) {
								couponIndex = i;
								break;
							}
						}
						
						// Show the business coupons, starting from the matching coupon
						Intent couponIntent = new Intent(m_context, SingleBusinessCouponsActivity.class);
						couponIntent.putExtra("business", business.toString());
						couponIntent.putExtra("couponIndex", couponIndex);
						
						YPM.manager.startChildActivity(activityId, couponIntent, false);
						
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(infoDetails instanceof com.pelnonix.android.ypmobile.common.BusinessDetails){
					SyncDataDetails ypDetails = (SyncDataDetails)infoDetails; 
					com.pelnonix.android.ypmobile.common.BusinessDetails bDetails = (BusinessDetails) ypDetails;
					String bId = bDetails.getBusinessID();
					
					try {
						SyncDataDetails businessDetails = (SyncDataDetails)infoDetails; 
						RecordKeeper.getInstance().storeHistory(businessDetails.getJSONObject().put("ypobjectType", "business"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent mipIntent = new Intent(m_context, MIPActivity.class);
					mipIntent.putExtra("businessID", bId);
					mipIntent.putExtra("id", bDetails.getID());
					mipIntent.putExtra("json", bDetails.getJSONObject().toString());
					
					String activityId = m_context.getResources().getString(R.string.YPM_MIP_BIZ);
					YPM.manager.startChildActivity(activityId, mipIntent, false);
				}
				else if(infoDetails instanceof com.pelnonix.android.ypmobile.common.EventDetails){
					EventDetails edetails = (EventDetails)infoDetails;
					try {
						RecordKeeper.getInstance().storeHistory(edetails.getJSONObject().put("ypobjectType", "event"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String eventId = edetails.getID();
					Intent mipIntent = new Intent(m_context, EventMIPActivity.class);
					mipIntent.putExtra("eventID", eventId);
					mipIntent.putExtra("json", edetails.getJSONObject().toString());
					
					String activityId = m_context.getResources().getString(R.string.YPM_MIP_EVT);
					YPM.manager.startChildActivity(activityId, mipIntent, false);
				}
				
			
			// Logged for every record class, including ones that open no screen.
			YPM.manager.getClickLogger().submit("1600", infoDetails.getID());
			break;
		}
	}
	
	/**
	 * Appends each non-empty part followed by "+", except the zip, which goes last with nothing
	 * after it. "1 Main St", "Town", "ST", "12345" gives "1 Main St+Town+ST+12345". With an empty
	 * zip the text ends in "+", and a record with no parts gives "".
	 */
	private StringBuilder buildAddrSB(SyncDataDetails m_data)
	{
		
		// build our destination address
		StringBuilder addSB = new StringBuilder();
		
		if(m_data.getAddress().length() > 0) {
			addSB.append(m_data.getAddress()).append("+");
		}
		if(m_data.getCity().length() > 0) {
			addSB.append(m_data.getCity()).append("+");
		}
		if(m_data.getState().length() > 0) {
			addSB.append(m_data.getState()).append("+");
		}
		if(m_data.getZip().length() > 0) {
			addSB.append(m_data.getZip());
		}
		
		return addSB;
	}
}
