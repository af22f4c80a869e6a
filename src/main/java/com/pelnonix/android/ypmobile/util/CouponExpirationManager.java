/*
 * Schedules one wake-up broadcast to CouponExpirationAlarmReceiver that carries the ids of
 * soon-expiring coupons. resetExpiration first cancels any pending alarm. Unless the stored
 * show-alert setting is false, it then fills m_expirationDayMap with check times, each mapped to
 * the coupon ids due at that time, and sets an alarm for the earliest time only. A coupon joins
 * the remind-me slot when that slot falls after the point a week before its expiry. It also joins
 * the Thursday 14:00 slot before its expiry, unless the coupon marks that alert dismissed or the
 * slot has passed.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.CouponExpirationAlarmReceiver;
import com.pelnonix.android.ypmobile.YPApplication;

import java.util.Calendar;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponExpirationManager {
	
	@Deprecated
	public static final String COUPON_EXPIRE_ALERT_24HOURS = "coupon_alert_24hours";
    @Deprecated
    public static final String COUPON_EXPIRE_ALERT_3DAYS = "coupon_alert_3days";
    public static final String COUPON_EXPIRE_ALERT_NEXT_WEEK = "coupon_alert_next_week";
    public static final String SHOW_COUPON_EXPIRATION_ALERT = "show_coupon_exipration_alert";
    public static final String FIRST_COUPON_EXPIRATION_ALERT = "first_coupon_exipration_alert";
    public static final String REMINDE_ME_LATER = "remind_me_later";
    public static final String ALERT_MESSAGE = "alert_message";
    public static final String EXPIRE_COUPON_IDS = "exprie_coupon_ids";
    
    /**
     * TreeMap orders Calendar keys by their instant, so coupons whose check times coincide share
     * one entry and the first key is the earliest time.
     */
    SortedMap<Calendar, CouponExpirationDetails> m_expirationDayMap = new TreeMap<Calendar, CouponExpirationDetails>();
    CouponExpirationdateComparator m_comparator = new CouponExpirationdateComparator();

    private boolean isCouponExpirationAlertDismissed(JSONObject coupon, String alertType) {
    	boolean dismissed = coupon.optBoolean(alertType, false);
    	return dismissed;
    }
 
    /**
     * Changes and returns the given calendar. It always steps back at least one day, so an expiry
     * on Thursday is checked the Thursday before, an expiry on Friday the day before, and an
     * expiry on Wednesday six days before.
     */
    private Calendar nearestCheckingTime(Calendar cal) {
    	//target is 14:00 on the last Thursday before the expiration date
    	cal.add(Calendar.DAY_OF_WEEK, -1);
    	while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) {
    		cal.add(Calendar.DAY_OF_WEEK, -1);
    	}
    	cal.set(Calendar.HOUR_OF_DAY, 14);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	return cal;
    }
    
    private Calendar fakeNearestCheckingTime(Calendar cal) {
    	Calendar now = Calendar.getInstance();
    	now.set(Calendar.HOUR_OF_DAY, 18);
    	now.set(Calendar.MINUTE, 55);
        now.set(Calendar.SECOND, 0);
    	now.set(Calendar.MILLISECOND, 0);
    	return now;
    }
    
    public void cancelExpirationAlarms() {
    	Context context = YPApplication.getApplication();
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
   		// The request code, receiver and Intent match those built in resetExpiration, which lets
   		// this cancel find the alarm scheduled there.
   		int requestCode = 123456;
   		Intent intent = new Intent(context, CouponExpirationAlarmReceiver.class);
   		PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   		am.cancel(operation);
    }
    
    /**
     * A stored 0 means no reminder is pending and gives null; otherwise the reminder falls 24
     * hours after the stored instant, so 09:00 becomes 09:00 the next day. Any exception during
     * the read also gives null.
     */
    private Calendar getRemindMeTime() {
    	try {
    		long time = RecordKeeper.getInstance().getLong(REMINDE_ME_LATER);
    		if (time != 0) {
    			Calendar cal = Calendar.getInstance();
    			cal.setTimeInMillis(time);
    			cal.add(Calendar.HOUR_OF_DAY, 24);
    			return cal;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    public void resetExpiration(JSONArray coupons) {
    	//cancel the pending alarm before scheduling new ones
    	Context context = YPApplication.getApplication();
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
   		int requestCode = 123456;
   		Intent intent = new Intent(context, CouponExpirationAlarmReceiver.class);
   		PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   		am.cancel(operation);
    	if (RecordKeeper.getInstance().getBoolean(SHOW_COUPON_EXPIRATION_ALERT, true)) {
	    	m_expirationDayMap.clear();
	    	int length = coupons.length();
	    	Calendar cal = null;
	    	Calendar now = Calendar.getInstance();
	    	Calendar remindme = getRemindMeTime();
	    	try {
		    	// Walks the array from last to first, so each slot lists its ids in reverse array
		    	// order.
		    	for (int i = length - 1; i >= 0; --i) {
		    		
		    		JSONObject coupon = coupons.getJSONObject(i);

	    			// Each call returns a new Calendar, which matters because cal may be kept
	    			// below as a map key.
	    			cal = m_comparator.getCalendarFromCoupon(coupon);
	    			long expire_time = cal.getTimeInMillis();
		    		//first check remind me later
	    			cal.add(Calendar.DAY_OF_MONTH, -7);
	    			
	    			// remindme is the same object on every pass, so all the coupons it covers
	    			// gather in one entry.
	    			if (remindme != null && remindme.after(cal)) {
	    				CouponExpirationDetails remind_alert = m_expirationDayMap.get(remindme);
	    				if (remind_alert == null)
	    					remind_alert = new CouponExpirationDetails();
	    				remind_alert.addCouponExpiringInNextWeek(coupon.getString("id"));
	    				m_expirationDayMap.put(remindme, remind_alert);
	    			}
		    		// Restores the expiry instant that the seven-day step changed, before the
		    		// Thursday slot is computed.
		    		cal.setTimeInMillis(expire_time);
	    			
	    			if (!isCouponExpirationAlertDismissed(coupon, CouponExpirationManager.COUPON_EXPIRE_ALERT_NEXT_WEEK)) {
	    		    	cal = nearestCheckingTime(cal);
	    				if (!cal.before(now)) {
		    				CouponExpirationDetails alert = m_expirationDayMap.get(cal);
		    				if (alert == null)
		    					alert = new CouponExpirationDetails();
		    				// A coupon without an id throws JSONException here, which ends the
		    				// loop before any alarm is set.
		    				alert.addCouponExpiringInNextWeek(coupon.getString("id"));
		    				m_expirationDayMap.put(cal, alert);
	    				}
	    			}
		    	}
		    	
		    	// The ids go onto the reused Intent, and FLAG_UPDATE_CURRENT makes the
		    	// PendingIntent carry these new extras.
		    	for (Map.Entry<Calendar, CouponExpirationDetails> pair : m_expirationDayMap.entrySet()) {
		    		Calendar alarmCal = pair.getKey();
		    		intent.putStringArrayListExtra(EXPIRE_COUPON_IDS, pair.getValue().getExpiringCouponIds());
		    		operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		    		am.set(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), operation);
		    		// One request code holds one alarm, so only the earliest check time is set;
		    		// answering its alert schedules the next.
		    		break;
		    	}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
    	}
    }
    
}
