/*
 * Integer codes for loggable user actions, shared by any class that implements or reads the
 * interface. The values are not in declaration order, and no constant here is 27 or 35.
 */
package com.pelnonix.android.ypmobile.common;

public interface LoggingType {
    public final static int SHOWTIME 			= 0;
    public final static int SHOWTIME_DATE 		= 1;
    public final static int CALL 				= 21;
    public final static int EMAIL 				= 12;
    public final static int FAVORITE 			= 9;
    public final static int INFO 				= 14;
    public final static int IMPROVE_LIST	 	= 13;
    public final static int MAP 				= 22;
    public final static int MAPVIEW 			= 19;
    public final static int MAPVIEW_BACK 		= 6;
    public final static int MAPVIEW_CALL 		= 2;
    public final static int MAPVIEW_DIRECTION 	= 3;
    public final static int MAPVIEW_ARROW 		= 7;
    public final static int MAPVIEW_BUBBLE 		= 8;
    public final static int MAPVIEW_SAVE		= 5;
    public final static int MAPVIEW_SHARE		= 4;
    public final static int MORE_NEARBY 		= 10;
    public final static int NEXT_MIP			= 17;
    public final static int PREV_MIP			= 18;
    public final static int READ_REVIEW 		= 15;
    public final static int VIDEO 				= 20;
    public final static int WEBSITE 			= 11;
    public final static int WRITE_REVIEW 		= 16;
    public final static int COUPON 				= 24;
    public final static int COUPON_LISTING 		= 25;
    public final static int AD_BANNER 			= 28;
    public final static int GENERALINFO_EXPAND 	= 26;
    public final static int DIRECTION 			= 29;
    public final static int SEARCH_NEARBY 		= 30;
    public final static int SHARE 				= 23;
	
	/**
	 * `ENTER_DEAL` and `SEARCH_NEARBY` are both 30, so code that receives 30 cannot tell which of
	 * them was logged.
	 */
	public final static int ENTER_DEAL = 30;
	public final static int ENTER_EVENTS = 31;
	public final static int ENTER_BUSINESS = 32;
	public final static int ENTER_HISTORY = 33;
	public final static int ENTER_COUPON = 34;
	public final static int SAVE_CONTACT = 36;
}
