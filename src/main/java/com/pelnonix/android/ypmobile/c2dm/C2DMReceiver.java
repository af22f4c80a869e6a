package com.pelnonix.android.ypmobile.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.pelnonix.android.ypmobile.c2dm.C2DMReceiver Broadcast receiver for the C2DM intent. Receive C2DM
 * messages and display them in a notification.
 * 
 */
public class C2DMReceiver extends BroadcastReceiver {
	
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	
	private Integer notificationTextColor = null;
	
	private final String DUMMY_NOTIFICATION_TEXT = "Dummy Notifications";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    YPLog.i("C2DMReceiver", print(intent));
	    
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			handleRegistration(context, intent);
		} else if (ACTION_RECEIVE.equals(action)) {
			handleReceive(context, intent);			
		}
	}
	
	/**
	 * Handle the registration action, the device has been assigned a registration id to receive
	 * C2DM messages.
	 * 
	 * @param context Application context.
	 * @param intent The intent contains the registration id
	 */
	private void handleRegistration(final Context context, final Intent intent) {
		Bundle extras = intent.getExtras();
		
		// The registration failed; nothing is done.
		if (extras.containsKey("error")) {
		    
			return;
		}
			
		// Check for a new registration id or remove a previous registration.
		if (extras.containsKey("unregistered")) {
			// Unregister the old token.
			String token = C2DM.getToken(context);			
			Intent svcIntent = new Intent(context, C2DMService.class);
			svcIntent.putExtra("task", 1); // 1 indicates unsubscribe
			svcIntent.putExtra("token", token);
			context.startService(svcIntent);			
		} else if (extras.containsKey("registration_id")) {			
			// Register the new token.
			String token = extras.getString("registration_id");
			Intent svcIntent = new Intent(context, C2DMService.class);
			svcIntent.putExtra("task", 0); // 0 indicates subscribe
			svcIntent.putExtra("token", token);
			context.startService(svcIntent);			
		}
	}
	
	/**
	 * Handle the actual message that is waiting for the user.
	 * 
	 * @param context Application context.
	 * @param intent The intent contains details of the message.
	 */
	private void handleReceive(final Context context, final Intent intent) {
		// Show a notification with the message contained in the intent...
        String registrationId = intent.getStringExtra("t");
        String existingToken = C2DM.getToken(context);
        
        // If the registration id doesn't match the saved token, hand it to the service instead.
        if (registrationId != null && !registrationId.equals(existingToken)) {
            Intent svcIntent = new Intent(context, C2DMService.class);
            
			svcIntent.putExtra("task", 1); // 1 indicates unsubscribe
			svcIntent.putExtra("token", registrationId);
			context.startService(svcIntent);
			
			return;
        }
		
        String title = intent.getStringExtra("m");
        String custData = intent.getStringExtra("cd");
    
        try {
            if (custData.startsWith("\"")) {
                StringBuilder builder = new StringBuilder();
                builder.append("{\"key\":");
                builder.append(custData);
                builder.append("}");                
                JSONObject json = new JSONObject(builder.toString());
                custData = json.getString("key");
            } 
         
            JSONObject custDataJson = new JSONObject(custData);
            
            // Check to see if this alert has been processed.
            String alertType = custDataJson.optString("alert_type", null);
            String alertId = custDataJson.optString("alert_id", null);
            
        	//  If the alert id has been processed; just return.  Otherwise
        	//  we will display the notification and store the id.  This prevents
        	//  having duplicate notifications for the same alert.
            if (hasAlertBeenProcessed(alertId)) {
            	return;
            } else {
            	storeAlertId(alertId);
            }
            
            int alertCode = Math.abs((int)System.currentTimeMillis());
            PendingIntent contentIntent = null;
            
            // Get the expected content intent based on message type.
            if ("mip".equals(alertType)) {
            	contentIntent = createMIPIntent(context, custDataJson);        	
            } else if ("srp".equals(alertType)) {
            	contentIntent = createSRPIntent(context, custDataJson);
            } else if ("webview".equals(alertType)) {
                contentIntent = createWebIntent(context, custDataJson);
            } else {
            	// No other c2dm alert types are currently supported,
            	// always show the home screen for all unknown types.
            	contentIntent = createHomeIntent(context, custDataJson);
            	alertCode = -1;
            }
            
            // Build a notification with the specified content intent.
            String body = title;            
            Notification notification = new Notification(R.drawable.ic_yp_app, body, System.currentTimeMillis());
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentView = createNotificationView(context, title);
            notification.contentIntent = contentIntent;

            // Build and send the notification.
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(alertCode, notification);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
    
    /**
     * Creates a pending intent that will open to the vanilla home screen.
     * 
     * @param context Application Context.
     * @param data The json payload from the c2dm message.
     * 
     * @return The pending intent to create the home screen.
     */
    private PendingIntent createHomeIntent(Context context, JSONObject data) throws JSONException {
        String alertType = data.optString("alert_type", null);
        String alertId = data.optString("alert_id", null);
        
        Intent intent = Utilities.createCommonRootIntent(context, this);
        intent.putExtra("c2dmLoggingType", alertType);
        intent.putExtra("c2dmLoggingId", alertId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);  
    }
    
    /**
     * Creates a pending intent for an MIP request.
     * 
     * @param context Application context.
     * @param data The Json body settings.
     * 
     * @return A pending intent to process the MIP page.
     */
    private PendingIntent createMIPIntent(Context context, JSONObject data) throws JSONException {
        String category = data.getString("category");
        String listingId = data.getString("listing_id");
        String alertType = data.optString("alert_type", null);
        String alertId = data.optString("alert_id", null);
        
        Intent mip_intent = new Intent(context, C2DMService.class);
        mip_intent.putExtra("task", 2);
        mip_intent.putExtra("category", category);
        mip_intent.putExtra("listingId", listingId);
        mip_intent.putExtra("c2dmLoggingType", alertType);
        mip_intent.putExtra("c2dmLoggingId", alertId);
        mip_intent.setType(data.toString());
        
        return PendingIntent.getService(context, 0, mip_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Creates a pending intent for a Search Results Page.
     * 
     * @param context Application context.
     * @param data The Json body settings.
     * 
     * @return A pending intent to process the SRP page.
     */
    private PendingIntent createSRPIntent(final Context context, final JSONObject data) throws JSONException {
        String category = data.getString("category");
        String geo = data.optString("geo", null);          
        String lat = data.optString("lat", null);
        String lng = data.optString("long", null);
        String searchTerm = data.optString("search_term", null);
        String searchCategory = data.optString("search_category", null);
        String alertType = data.optString("alert_type", null);
        String alertId = data.optString("alert_id", null);
        
        Intent srp_intent = Utilities.createCommonRootIntent(context, this);
        srp_intent.putExtra("launch", "com.pelnonix.android.ypmobile.ACTION_C2DM_SRP_ACTIVITY");
        srp_intent.putExtra("category", category);
        srp_intent.putExtra("searchTerm", searchTerm);
        srp_intent.putExtra("searchCategory", searchCategory);
        srp_intent.putExtra("geo", geo);
        if (lat != null && lng != null) {
            srp_intent.putExtra("latitude", Double.parseDouble(lat));
            srp_intent.putExtra("longitude", Double.parseDouble(lng));
        }
        srp_intent.putExtra("c2dmLoggingType", alertType);
        srp_intent.putExtra("c2dmLoggingId", alertId);
        srp_intent.setType(data.toString());
        // YPM opens screens from a yp:// link, and no longer reads the launch extra.
        srp_intent.setDataAndType(Uri.parse("yp://srp/business/" + Uri.encode(searchTerm != null ? searchTerm : searchCategory)
                + (geo != null ? "/" + Uri.encode(geo) : "") + (searchTerm == null ? "?category=true" : "")), srp_intent.getType());
        
        return PendingIntent.getActivity(context, 0, srp_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    private PendingIntent createWebIntent(final Context context, final JSONObject data) throws JSONException {
        String url = data.getString("url");
        Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return PendingIntent.getActivity(context, 0, web_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Creates a custom Remote View for the notification with the current date and the message.
     * 
     * @param context Application context.
     * @param title Body text for the message.
     * 
     * @return Returns a custom view for the notification that contains a yp logo, text
     * and the current date.
     */
    private RemoteViews createNotificationView(final Context context, final String title) {
        this.acquireTextColor(context);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        contentView.setImageViewResource(R.id.notification_image, R.drawable.ic_yp_app);
        contentView.setTextViewText(R.id.notification_text, (title == null) ? "" : title);
        contentView.setTextColor(R.id.notification_text, this.notificationTextColor);
        SimpleDateFormat ft = new SimpleDateFormat ("MM/dd/yyyy");
        String curDate = ft.format(new Date(System.currentTimeMillis()));
        contentView.setTextViewText(R.id.notification_date, curDate);
        
        return contentView;
    }
    
    public static String print(Intent intent) {
        StringBuilder stringBuilder = new StringBuilder();

        String action = intent.getAction();
        stringBuilder.append("Action: ").append(action).append("\n");

        stringBuilder.append("Extras:");
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            stringBuilder.append("\n  ").append(key).append(" : ").append(value);
        }
        String log = stringBuilder.toString();

        return log;
    }
    
    /**
     * Checks to see if a c2dm alert has been previously processed by the application.
     * 
     * @param alertId The alert id to look for.
     * 
     * @return True if the alert has been processed; false otherwise.
     */
    private boolean hasAlertBeenProcessed(final String alertId) {
    	boolean hasProcessed = false;
    	
    	if (alertId != null && alertId.length() != 0) {
    		JSONObject json = RecordKeeper.getInstance().getJsonObject(RecordKeeper.C2DM_ALERTS_ID);
    		
    		if (json == null) {
    			return hasProcessed;
    		}
    		
    		try {
    			JSONArray ids = json.getJSONArray("processed_ids");
    			int count = ids.length();
    			
    			for(int index = 0; index < count; index++) {
    				String id = ids.optString(index);    		
    				
    				if (alertId.equals(id)) {
                		hasProcessed = true;        					
    					break;
    				}    				
    			}
    		}
    		catch (JSONException e) {
    			e.printStackTrace();    			
    		}
    	}
    	
    	return hasProcessed;
    }
    
    /**
     * Stores a c2dm alert id. The method has been created to prevent c2dm alerts
     * from appearing more than once.
     * 
     * @param alertId
     */
    private void storeAlertId(final String alertId) {
    	// Build up our list of ids.
    	if (alertId != null && alertId.length() != 0) {
    		JSONObject json = RecordKeeper.getInstance().getJsonObject(RecordKeeper.C2DM_ALERTS_ID);
    		ArrayList<String> alertIds = new ArrayList<String>(100);
    		
    		if (json == null) {
    			json = new JSONObject();
    		} else {
    			// Build up our container so we don't lose the previous values.
    			JSONArray ids = json.optJSONArray("processed_ids");
    			int count = ids.length();
    			
    			for (int i = 0; i < count; i++) {
    				alertIds.add(ids.optString(i));
    			}
    		}
    		
    		try {
    			alertIds.add(alertId);
    			
    			// We only want to buffer 100 alerts.
    			if (alertIds.size() > 100) {
    				alertIds.remove(0);
    			}
    			
    			json.put("processed_ids", new JSONArray(alertIds));    			
    			RecordKeeper.getInstance().store(RecordKeeper.C2DM_ALERTS_ID, json);	
    		}
    		catch (JSONException e) {
				
				e.printStackTrace();
			}    		
    	}
    }
    
    /** Pull text color out of a notification.
     */
    private void acquireTextColor(Context cont) {
        if (this.notificationTextColor == null) {
            try {
                RemoteViews ntf = new Notification.Builder(cont).setContentTitle(this.DUMMY_NOTIFICATION_TEXT)
                        .setContentText(this.DUMMY_NOTIFICATION_TEXT).createContentView();
                LinearLayout l = new LinearLayout(cont);
                ViewGroup lnew = (ViewGroup)ntf.apply(cont, l);
                if (!this.recurseGroup(lnew)) {
                    // No template text found: black, as when the template cannot be read.
                    this.notificationTextColor = 0xFF000000;
                }
                l.removeAllViews();
            } catch (Exception x) {
                // Fall back on black.
                this.notificationTextColor = 0xFF000000;
            }
        }
    }
    
    /** Recurse a viewgroup, looking for the text color of the notification's text.
     */
    private boolean recurseGroup(ViewGroup gp) {
        final int count = gp.getChildCount();
        for (int n = 0;n < count;++n) {
            View child = gp.getChildAt(n);
            if (child instanceof TextView) {
                TextView txt = (TextView)child;
                final String szText = txt.getText().toString();
                if (this.DUMMY_NOTIFICATION_TEXT.equals(szText)) {
                    this.notificationTextColor = txt.getTextColors().getDefaultColor();
                    return true;
                }
            }
            else if (child instanceof ViewGroup && this.recurseGroup((ViewGroup)child)) {
                return true;
            }
        }
        return false;
    }
}
