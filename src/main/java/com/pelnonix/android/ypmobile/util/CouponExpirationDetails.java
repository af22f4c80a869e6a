/*
 * Collects the ids of coupons nearing expiry in three lists, but only the next-week list is read
 * by the non-deprecated methods, the alert count and the alert message. The object is passed
 * between components as a Parcelable. writeToParcel writes the three lists in a fixed order, and
 * the private Parcel constructor reads them back in that same order, so the two must change
 * together. isFirstTime does not touch the lists; it reads and then clears a persisted first-alert
 * flag.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CouponExpirationDetails implements Parcelable {
	
    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeStringList(m_24HourCounpons);
	dest.writeStringList(m_3DayCoupons);
	dest.writeStringList(m_nextWeekCoupons);
    }
    
    public static final Parcelable.Creator<CouponExpirationDetails> CREATOR = new Parcelable.Creator<CouponExpirationDetails>() {
	public CouponExpirationDetails createFromParcel(Parcel in) {
	    return new CouponExpirationDetails(in);
	}

	public CouponExpirationDetails[] newArray(int size) {
	    return new CouponExpirationDetails[size];
	}
    };
    public CouponExpirationDetails() {
    }
    /**
     * this() runs the field initializers, so the three lists exist and are empty before
     * readStringList fills them.
     */
    private CouponExpirationDetails(Parcel in) {
	this();
	in.readStringList(m_24HourCounpons);
	in.readStringList(m_3DayCoupons);
	in.readStringList(m_nextWeekCoupons);
    }
    
    @Deprecated
    public void addCouponExpiringIn24Hours(String coupon_id) {
    	m_24HourCounpons.add(coupon_id);
    }
    
    @Deprecated
    public void addCouponExpiringIn3Days(String coupon_id) {
    	m_3DayCoupons.add(coupon_id);
    }
    
    public void addCouponExpiringInNextWeek(String coupon_id) {
    	m_nextWeekCoupons.add(coupon_id);
    }
    
    public void addExpiringCoupon(String coupon_id) {
    	addCouponExpiringInNextWeek(coupon_id);
    }
    
    public int getExpiringCouponsCount() {
    	return m_nextWeekCoupons.size();
    }
    
    public String getExpiringCouponType() {
    	return CouponExpirationManager.COUPON_EXPIRE_ALERT_NEXT_WEEK;
    }
    
    @Deprecated
    public ArrayList<String> getCouponIdsExpiringIn24Hours() {
    	return m_24HourCounpons;
    }
    
    @Deprecated
    public ArrayList<String> getCouponIdsExpiringIn3Days() {
    	return m_3DayCoupons;
    }
    
    /**
     * Returns the live internal list, not a copy, so a caller that changes it changes this object;
     * the manager puts this list straight into an Intent extra.
     */
    public ArrayList<String> getCouponIdsExpiringNextWeek() {
    	return m_nextWeekCoupons;
    }
    
    public ArrayList<String> getExpiringCouponIds() {
    	return getCouponIdsExpiringNextWeek();
    }
    
    /**
     * Appends to the ids already held instead of replacing them, and duplicates are kept; a null
     * list throws NullPointerException.
     */
    public void setExpiringCouponIds(ArrayList<String> ids) {
    	for (String id : ids)
    		m_nextWeekCoupons.add(id);
    }
    
    /**
     * With 1 id this gives You have 1 coupon expiring next week!, and with 3 ids it uses coupons.
     * With no ids the previous message is returned unchanged, which is null if none was ever
     * built.
     */
    public String generateAlertMessage() {
    	int count = m_nextWeekCoupons.size();
    	if (count > 0)
    		m_alarmMessage = "You have " + count + ((count > 1) ? " coupons" : " coupon") + " expiring next week!";
    	return m_alarmMessage;
    }
    
    /**
     * The flag is read with a default of true and false is stored on that read, so the first call
     * returns true and later calls return false for as long as the stored value stays.
     */
    public boolean isFirstTime() {
	RecordKeeper record = RecordKeeper.getInstance();
	boolean firstTime = record.getBoolean(CouponExpirationManager.FIRST_COUPON_EXPIRATION_ALERT, true);
	if (firstTime) {
		record.store(CouponExpirationManager.FIRST_COUPON_EXPIRATION_ALERT, false);
	}
	return firstTime;
    }
    
    private ArrayList<String> m_24HourCounpons = new ArrayList<String>();
    private ArrayList<String> m_3DayCoupons = new ArrayList<String>();
    private ArrayList<String> m_nextWeekCoupons = new ArrayList<String>();
    private String m_alarmMessage = null;
}
