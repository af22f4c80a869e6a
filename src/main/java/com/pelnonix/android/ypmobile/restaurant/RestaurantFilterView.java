/*
 * A compound Android view that lets the user filter restaurant results by distance, price,
 * services and ambiance, and keeps those choices in a Parcelable record of three bit-flag ints
 * plus radius and label text. setData pushes a record into the toggle buttons and positions the
 * distance slider. getData reads the toggles and slider back into a record. The slider maps its
 * progress onto a radius along a logarithmic curve, and every toggle or slider change notifies the
 * one registered listener. Releasing the slider also sends a tracking event when a YPCST has been
 * supplied.
 */
package com.pelnonix.android.ypmobile.restaurant;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.Map;

public class RestaurantFilterView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Prefix of the distance caption; setRestaurantType replaces it.
     */
    private String m_strRestaurantType = "Places to eat";
    private TextView m_seekBarText;
    private SeekBar m_seekBar;
    /**
     * Zero means the slider is hidden, which makes updateDistanceText do nothing and makes getData
     * report no radius.
     */
    public double m_maxRadius;
    /**
     * Radius in miles, recomputed from slider progress on every progress change, so the slider is
     * its source.
     */
    public double m_radius;
    /**
     * Record last given to setData, or created lazily by getData; getData(false) writes into this
     * same object.
     */
    private RestaurantFilterParcel m_filterData;
    /**
     * The first progress callback only marks this flag; every later one sets m_isRadiusChanged,
     * which isFilterApplied reports.
     */
    private boolean m_isFirstTimeCalled;
    private boolean m_isRadiusChanged;
    private OnFilterViewUIEventListener m_listener;
    private boolean m_bDistanceSliderLoggingSent;
    
    /**
     * Set only through setYPCST together with fromPage and read only when the slider is released.
     */
    private YPCST ypcst;
    private String fromPage;
    
    /**
     * Called with no arguments after every toggle change and every slider progress change, so a
     * listener must re-read the state through getData.
     */
    public static interface OnFilterViewUIEventListener
    {
        public abstract void onFilterViewUIEvent ();
    }

    
    /**
     * Filter state in which price, services and ambiance are each an int of power-of-two flags, so
     * several choices fit in one value; for example top rated plus deals gives 1 | 4 = 5.
     */
    public static class RestaurantFilterParcel implements Parcelable {
    	public double m_dMaxRadius;
        public double m_dRadius;
        public String m_strSearchTerm;
        public String m_strCategory;
        public String m_strHeadingText;
        public int m_nCouponFlag;
        public int m_nPriceRange;
        public int m_nServices;
        public static final int SERVICES_TOPRATED = 1;
        public static final int SERVICES_HASMENU = 2;
        public static final int SERVICES_DEALS = 4;
        public static final int SERVICES_DELIVERY = 8;
        public static final int SERVICES_ORDERONLINE = 16;
        public int m_nAmbiance;
        public static final int PRICE_RANGE1 = 1;
        public static final int PRICE_RANGE2 = 2;
        public static final int PRICE_RANGE3 = 4;
        public static final int PRICE_RANGE4 = 8;


        public static final int AMBIANCE_CASUAL = 1;
        public static final int AMBIANCE_FAMILY = 2;
        public static final int AMBIANCE_GROUPS = 4;
        public static final int AMBIANCE_ROMANTICS = 8;

        /**
         * Rebuilds records from a Parcel through the Parcel constructor, as Android requires of a
         * Parcelable.
         */
        public static final Parcelable.Creator<RestaurantFilterParcel> CREATOR = new Parcelable.Creator<RestaurantFilterParcel>()
        {
            public RestaurantFilterParcel createFromParcel(Parcel in)
            {
                return new RestaurantFilterParcel(in);
            }

            public RestaurantFilterParcel[] newArray(int size)
            {
                return new RestaurantFilterParcel[size];
            }
        };
        
        /**
         * Reads fields in exactly the order writeToParcel writes them: two doubles, three ints, a
         * string, an int, then two strings. Reordering either side shifts every later field.
         */
        public RestaurantFilterParcel(Parcel source)
        {
            m_dMaxRadius = source.readDouble();
            m_dRadius = source.readDouble();
            
            m_nPriceRange = source.readInt();
            m_nServices = source.readInt();
            m_nAmbiance = source.readInt();
            
            m_strSearchTerm = source.readString();
            m_nCouponFlag = source.readInt();
            m_strCategory = source.readString();
            m_strHeadingText = source.readString();
        }

        /**
         * Leaves every field zero or null: no radius, no flags and no label text.
         */
        public RestaurantFilterParcel()
        {
        	
        }
        
        public boolean isDealOnly() {
        	return (m_nServices & SERVICES_DEALS) != 0;
        }
        
        /**
         * Sets or clears only the deals bit and leaves the other service bits as they are.
         */
        public void setDealFlag(boolean bDeals) {
        	if (bDeals)
        		m_nServices |= SERVICES_DEALS;
        	else
        		m_nServices &= ~SERVICES_DEALS;
        }
        
        /**
         * Resets the mask before rebuilding it, so a range that is now unticked is cleared; for
         * example (true, false, true, false) gives 1 | 4 = 5.
         */
        public void setPriceRange(boolean bPrice1, boolean bPrice2, boolean bPrice3, boolean bPrice4) {
        	m_nPriceRange = 0;
        	if (bPrice1)
        		m_nPriceRange |= PRICE_RANGE1;
        	if (bPrice2)
        		m_nPriceRange |= PRICE_RANGE2;
        	if (bPrice3)
        		m_nPriceRange |= PRICE_RANGE3;
        	if (bPrice4)
        		m_nPriceRange |= PRICE_RANGE4;        	
        }
        
        /**
         * Like setPriceRange, this rebuilds the whole services mask from zero.
         */
        public void setServices(boolean bTopRated, boolean bHasMenu, boolean bDeals, boolean bDelivery, boolean bOrderOnline) {
        	m_nServices = 0;
        	if (bTopRated)
        		m_nServices |= SERVICES_TOPRATED;
        	if (bHasMenu)
        		m_nServices |= SERVICES_HASMENU;
        	if (bDeals)
        		m_nServices |= SERVICES_DEALS;
        	if (bDelivery)
        		m_nServices |= SERVICES_DELIVERY;
        	if (bOrderOnline)
        		m_nServices |= SERVICES_ORDERONLINE;
        }
        
        public void setAmbiance(boolean bAmb1, boolean bAmb2, boolean bAmb3, boolean bAmb4) {
        	m_nAmbiance = 0;
        	if (bAmb1)
        		m_nAmbiance |= AMBIANCE_CASUAL;
        	if (bAmb2)
        		m_nAmbiance |= AMBIANCE_FAMILY;
        	if (bAmb3)
        		m_nAmbiance |= AMBIANCE_GROUPS;
        	if (bAmb4)
        		m_nAmbiance |= AMBIANCE_ROMANTICS; 
        }
        /**
         * Clears the text fields and the coupon flag, which have no control in this view; radius
         * and flag masks stay.
         */
        public void clearInvisibleData() {
            m_strSearchTerm = null;
            m_nCouponFlag=0;
            m_strCategory=null;
            m_strHeadingText=null;
        }
        
        /**
         * Radii are compared by truncating to hundredths, so 1.234 and 1.239 both become 123 and
         * count as equal. Max radius and coupon flag are not compared.
         */
        public boolean equals(RestaurantFilterParcel other) {
            if (other == null) {
                return false;
            }
            if ((int)(m_dRadius*100) != (int)(other.m_dRadius*100)) {
                return false;
            }
            if (m_nPriceRange != other.m_nPriceRange
                    || m_nServices != other.m_nServices
                    || m_nAmbiance != other.m_nAmbiance) { 
                return false;
            }
            if (isTextChanged(m_strHeadingText, other.m_strHeadingText)) {
                return false;
            }            
            if (isTextChanged(m_strCategory, other.m_strCategory)) {
                return false;
            }            
            if (isTextChanged(m_strSearchTerm, other.m_strSearchTerm)) {
                return false;
            }            
            return true;
        }
        
        /**
         * Two nulls count as equal; exactly one null counts as a change.
         */
        private boolean isTextChanged(String txt1, String txt2) {
            if (txt1 == null && txt2 == null) {
                return false;
            }
            if (txt1 == null && txt2 != null 
                    || txt1 != null && txt2 == null) {
                return true;
            }
            return !txt1.equals(txt2);
        }
        /**
         * Chooses the label in this order: "Deals" when the coupon flag is set, then heading text,
         * category, search term, and finally the argument. It returns null when that is null too.
         * Any ending from the last "restaurant" on is cut off, together with the character before
         * it: "Italian Restaurants" has index 8, so it becomes substring(0,7), "Italian".
         */
        public String getCuisineDisplay(String what) {
            String display;
            boolean bFromWizard;
            
            if (m_nCouponFlag!=0) {
                display = "Deals";
            }
            else {
                if (m_strHeadingText!=null) {
                    bFromWizard = true;
                    display=m_strHeadingText;
                }
                else if (m_strCategory!=null) {
                    bFromWizard = false;
                    display=m_strCategory;
                }
                else if (m_strSearchTerm!=null) {
                    bFromWizard = false;
                    display = m_strSearchTerm;
                }
                else {
                    bFromWizard = false;
                    display = what;
                }
                
                if(display == null)
                    return null;
                else {
                    // Lower-casing makes the match ignore case while the cut is still taken from
                    // the original text.
                    int nIdxTailingRes = display.toLowerCase().lastIndexOf("restaurant");
    
                    if (nIdxTailingRes > 0) {
                        display = display.substring(0,nIdxTailingRes-1); 
                    }
                    else if (nIdxTailingRes == 0) {
                        if (bFromWizard==true) {
                            display = "All Restaurants";
                        }
                    }
            
                    // Long labels are cut to 15 characters plus an ellipsis: "Mediterranean Grill"
                    // becomes "Mediterranean G...".
                    if (display.length() > 15) {
                        display = display.substring(0,15) + "...";
                    }
                }
            }
            return display;
        }
        
        /**
         * Starts from the cheapest selected range and then adds the dearest. Mask 0 gives null,
         * mask 2 gives "$$", mask 1|2 gives "$ - $$", mask 1|8 gives "$,$$$$", mask 2|8 gives
         * "$$,$$$$" and mask 1|2|8 gives "$,$$,$$$$".
         */
        public String getPriceDisplay() {
            String strPrice = null;
            
            if ((m_nPriceRange & PRICE_RANGE1) != 0) {
                strPrice = "$";
            }
            else if ((m_nPriceRange & PRICE_RANGE2) != 0) {
                strPrice = "$$";
            }
            else if ((m_nPriceRange & PRICE_RANGE3) != 0) {
                strPrice = "$$$";
            }
            else if ((m_nPriceRange & PRICE_RANGE4) != 0) {
                strPrice = "$$$$";
            }
            
            if (strPrice != null) {
                String strHighPrice = null;
                String strMid1Price = null;
                String strMid2Price = null;
                
                // Works out the dearest selected range and the middle ranges that decide between
                // dash and comma output; a lone range 2 fills all three with "$$".
                if ((m_nPriceRange & PRICE_RANGE4) != 0) {
                    strHighPrice = "$$$$";
                    if ((m_nPriceRange & PRICE_RANGE3) != 0) {
                        strMid2Price = "$$$";
                    }
                    if ((m_nPriceRange & PRICE_RANGE2) != 0) {
                        strMid1Price = "$$";
                    }
                }
                else if ((m_nPriceRange & PRICE_RANGE3) != 0) {
                    strHighPrice = "$$$";
                    if ((m_nPriceRange & PRICE_RANGE2) != 0) {
                        strMid2Price = "$$";
                        strMid1Price = strMid2Price;
                    }
                }
                else if ((m_nPriceRange & PRICE_RANGE2) != 0) {
                    strMid2Price = strMid1Price = strHighPrice = "$$"; 
                }
                
                // Nothing is appended when the dearest range is the cheapest one as well, that is,
                // a single selection.
                if (strHighPrice != null && strHighPrice.length()>strPrice.length()) {
                    // When both middle values are known the result is a dash range, as with mask
                    // 15 giving "$ - $$$$". Otherwise the selected middles are listed with commas,
                    // skipping one that repeats the start.
                    if (strMid1Price==null || strMid2Price==null) {
                        if (strMid1Price!=null && !strMid1Price.equals(strPrice)) {
                            strPrice += "," + strMid1Price;
                        }
                        if (strMid2Price!=null && strMid2Price!=strMid1Price && !strMid2Price.equals(strPrice)) {
                            strPrice += "," + strMid2Price;
                        }
                        strPrice += "," + strHighPrice;
                    }
                    else {
                        strPrice += " - " + strHighPrice;
                    }
                }
            }
            return strPrice;
        }
        
        public int describeContents()
        {
            return 0;
        }

        /**
         * Write order must match the Parcel constructor field for field.
         */
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeDouble(m_dMaxRadius);
            dest.writeDouble(m_dRadius);
            
            dest.writeInt(m_nPriceRange);
            dest.writeInt(m_nServices);
            dest.writeInt(m_nAmbiance);
            
            dest.writeString(m_strSearchTerm);
            dest.writeInt(m_nCouponFlag);
            dest.writeString(m_strCategory);
            dest.writeString(m_strHeadingText);
        }
        
    }


    /**
     * Inflates the layout into this view and makes this object the listener for the seek bar and
     * all 13 toggles. The max of 10000 gives fine steps for the logarithmic radius mapping.
     */
    public RestaurantFilterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.restaurant_filter_view, this, true);

        m_seekBarText = (TextView) findViewById(R.id.restaurant_filter_distance_text);
        m_seekBar = (SeekBar) findViewById(R.id.restaurant_filter_distance_seekbar);

        m_seekBar.setOnSeekBarChangeListener(this);
        m_seekBar.setMax(10000);

        ToggleButton toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range1);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range2);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range3);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range4);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_toprated);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_hasmenu);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_deals);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_delivery);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_orderonline);
        toggle.setOnCheckedChangeListener(this);

        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance1);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance2);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance3);
        toggle.setOnCheckedChangeListener(this);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance4);
        toggle.setOnCheckedChangeListener(this);
    }

    /**
     * Only a "point" area with a positive radius shows the slider, which starts at half the
     * maximum; every other case shows the "near" caption instead.
     */
    public void setSliderData(RestaurantWizardActivity.RadiusDetails radiusDetails)
    {
        if (radiusDetails == null) throw new NullPointerException("RadiusDetails is null");

        if (radiusDetails.geoType.equals("point") && radiusDetails.radius > 0.0)
        {
            showDistanceSlider(radiusDetails.radius, radiusDetails.radius / 2.0);
        }
        else
        {
            hideDistanceSlider();
        }
    }

    /**
     * Maps the radius as progress = 10000 * ln(r + 0.9) / ln(max + 0.9). With max 10 and r 5, ln
     * 5.9 / ln 10.9 is about 0.743, so progress is about 7430. The 0.9 offset makes progress 0
     * stand for 0.1 miles.
     */
    private void showDistanceSlider(double maxRadius, double selectedRadius)
    {
        if (maxRadius <= 0.0) { return; }

        m_seekBar.setVisibility(View.VISIBLE);

        m_maxRadius = maxRadius;
        m_radius = selectedRadius;

        // convert the radius to a percentage along a logarithmic curve
        int progress = (int) (m_seekBar.getMax() * (Math.log(m_radius + 0.9) / Math.log(m_maxRadius + 0.9)));
        m_seekBar.setProgress(progress);

        // Recomputes m_radius from the truncated progress, so the stored radius can differ
        // slightly from the one passed in.
        updateDistanceText(m_seekBar.getProgress());
    }

    /**
     * The caption becomes the type plus " near " and the current address when a location exists.
     * Zeroing both radii makes later updateDistanceText calls return at once and makes getData
     * report a radius of 0.
     */
    private void hideDistanceSlider()
    {
        m_seekBar.setVisibility(View.GONE);

        String strDistance = m_strRestaurantType;

        YPLocation location = YPApplication.getApplication().getYPLocation();
        if (location != null)
        {
            strDistance += " near " + location.getAddress();
        }

        m_seekBarText.setText(strDistance);

        m_maxRadius = m_radius = 0.0;
    }

    /**
     * Only refreshes the caption while the slider is active; the "near" caption is not rebuilt
     * here.
     */
    public void setRestaurantType(String strRestaurantType)
    {
        m_strRestaurantType = strRestaurantType;

        updateDistanceText(m_seekBar.getProgress());
    }

    /**
     * Inverse of the mapping in showDistanceSlider: radius = (max + 0.9)^(progress / 10000) - 0.9.
     * With max 10 and progress 5000 that is sqrt(10.9) - 0.9, about 2.40, shown as "Places to eat
     * within 2.4 miles".
     */
    private void updateDistanceText(int nProgress)
    {
        if (m_maxRadius <= 0)
        {
            return;
        }

        m_radius = Math.pow(m_maxRadius + 0.9, (double) nProgress / m_seekBar.getMax()) - 0.9;

        String strDistance = String.format("%s within %.1f miles", m_strRestaurantType, m_radius);

        m_seekBarText.setText(strDistance);
    }
    
    /**
     * Both values are used only by onStopTrackingTouch; without this call the release logging is
     * skipped.
     */
    public void setYPCST(YPCST ypcst, String fromPage) {
    	this.ypcst = ypcst;
    	this.fromPage = fromPage;
    }

    /**
     * The record must be non-null, and it is kept by reference, so a later getData(false) writes
     * back into the caller's object. Each setChecked that changes a state runs onCheckedChanged,
     * which notifies the listener. Because ambiance is exclusive, when several ambiance bits are
     * set the highest-numbered one stays checked.
     */
    public void setData(RestaurantFilterParcel data)
    {
    	m_filterData = data;
    	
        ToggleButton toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range1);
        toggle.setChecked((m_filterData.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE1) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range2);
        toggle.setChecked((m_filterData.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE2) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range3);
        toggle.setChecked((m_filterData.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE3) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_price_range4);
        toggle.setChecked((m_filterData.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE4) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_toprated);
        toggle.setChecked((m_filterData.m_nServices & RestaurantFilterParcel.SERVICES_TOPRATED) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_hasmenu);
        toggle.setChecked((m_filterData.m_nServices & RestaurantFilterParcel.SERVICES_HASMENU) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_deals);
        toggle.setChecked((m_filterData.m_nServices & RestaurantFilterParcel.SERVICES_DEALS) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_delivery);
        toggle.setChecked((m_filterData.m_nServices & RestaurantFilterParcel.SERVICES_DELIVERY) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_services_orderonline);
        toggle.setChecked((m_filterData.m_nServices & RestaurantFilterParcel.SERVICES_ORDERONLINE) != 0);

        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance1);
        toggle.setChecked((m_filterData.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_CASUAL) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance2);
        toggle.setChecked((m_filterData.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_FAMILY) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance3);
        toggle.setChecked((m_filterData.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_GROUPS) != 0);
        toggle = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance4);
        toggle.setChecked((m_filterData.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_ROMANTICS) != 0);
    	
    	// When the record's max radius is not positive, showDistanceSlider returns early and the
    	// slider keeps its earlier state.
    	showDistanceSlider(data.m_dMaxRadius, data.m_dRadius);
    }
    
    /**
     * With true, a fresh record holds only radius and flags, and its text fields are null. With
     * false, the stored record is updated, keeping its text and coupon flag, and returned itself.
     * Either way the flag masks are rebuilt from the toggles, not from the stored record.
     */
    public RestaurantFilterParcel	 getData(boolean bGetNewCopy) {
    	if (m_filterData == null) 
    		m_filterData = new RestaurantFilterParcel();
    	
    	RestaurantFilterParcel rfp;
    	if (bGetNewCopy)
    		rfp = new RestaurantFilterParcel();
    	else
    		rfp = m_filterData;

        rfp.m_dMaxRadius = m_maxRadius;
        rfp.m_dRadius = m_radius;
        
    	boolean bPrice1 = ((ToggleButton) findViewById(R.id.restaurant_filter_price_range1)).isChecked();
    	boolean bPrice2 = ((ToggleButton) findViewById(R.id.restaurant_filter_price_range2)).isChecked();
    	boolean bPrice3 = ((ToggleButton) findViewById(R.id.restaurant_filter_price_range3)).isChecked();
    	boolean bPrice4 = ((ToggleButton) findViewById(R.id.restaurant_filter_price_range4)).isChecked();
    	
    	rfp.setPriceRange(bPrice1, bPrice2, bPrice3, bPrice4);
    	
    	boolean bTopRated = ((ToggleButton) findViewById(R.id.restaurant_filter_services_toprated)).isChecked();
    	boolean bHasMenu = ((ToggleButton) findViewById(R.id.restaurant_filter_services_hasmenu)).isChecked();
    	boolean bDeals = ((ToggleButton) findViewById(R.id.restaurant_filter_services_deals)).isChecked();
    	boolean bDelivery = ((ToggleButton) findViewById(R.id.restaurant_filter_services_delivery)).isChecked();
    	boolean bOrderOnline = ((ToggleButton) findViewById(R.id.restaurant_filter_services_orderonline)).isChecked();
    	
    	rfp.setServices(bTopRated, bHasMenu, bDeals, bDelivery, bOrderOnline);
    	
    	boolean bAmb1 = ((ToggleButton) findViewById(R.id.restaurant_filter_ambiance1)).isChecked();
    	boolean bAmb2 = ((ToggleButton) findViewById(R.id.restaurant_filter_ambiance2)).isChecked();
    	boolean bAmb3 = ((ToggleButton) findViewById(R.id.restaurant_filter_ambiance3)).isChecked();
    	boolean bAmb4 = ((ToggleButton) findViewById(R.id.restaurant_filter_ambiance4)).isChecked();
    	
    	rfp.setAmbiance(bAmb1, bAmb2, bAmb3, bAmb4);
    	return rfp;
    }
    
    /**
     * Builds a comma-separated summary: prices 1|4, top rated, deals and casual give " 2.4
     * miles,$,$$$,Highest Rated,empty,Deals only,Casual,". Each unset group adds "empty"; delivery
     * and order online are not logged. Calling getData(false) also writes the current UI state
     * into the stored record.
     */
    public String getLoggingString() {
    	RestaurantFilterParcel rfp = getData(false);
    	StringBuilder   sb = new StringBuilder();
    	boolean			bVal;
    	
    	// Distance appears only while the slider is active.
    	if( rfp.m_dMaxRadius > 0 )
    	{
    		sb.append( String.format(" %.1f miles,", rfp.m_dRadius ));
    	}
    	
    	bVal = false;	// Reuse
    	if( (rfp.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE1) != 0 ) {	// $
    		sb.append( "$" );
    		sb.append( "," );
    		bVal = true;
    	}
    	
    	if( (rfp.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE2) != 0 ) {	// $$
    		sb.append( "$$" );
    		sb.append( "," );
    		bVal = true;
    	}
    	
    	if( (rfp.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE3) != 0 ) {	// $$$
    		sb.append( "$$$" );
    		sb.append( "," );
    		bVal = true;
    	}
    	
    	if( (rfp.m_nPriceRange & RestaurantFilterParcel.PRICE_RANGE4) != 0 ) {	// $$$$
    		sb.append( "$$$$" );
    		sb.append( "," );
    		bVal = true;
    	}
    	
    	if( !bVal ) {
    		sb.append( "empty" );
    		sb.append( "," );
    	}
    	
    	// End of price range
    	
    	bVal = false;	// Reuse
    	if( (rfp.m_nServices & RestaurantFilterParcel.SERVICES_TOPRATED) != 0 ) {	// Highest Rated
    		sb.append( "Highest Rated" );
    		sb.append( "," );
    		bVal = true;
    	}
    	if( !bVal ) {
    		sb.append( "empty" );
    		sb.append( "," );
    	}
    	
    	bVal = false;	// Reuse
    	if( (rfp.m_nServices & RestaurantFilterParcel.SERVICES_HASMENU) != 0 ) {	// Has Menu
    		sb.append( "Has Menu" );
    		sb.append( "," );
    		bVal = true;
    	}
    	if( !bVal ) {
    		sb.append( "empty" );
    		sb.append( "," );
    	}

    	bVal = false;	// Reuse
    	if( (rfp.m_nServices & RestaurantFilterParcel.SERVICES_DEALS) != 0 ) {	// Deals only
    		sb.append( "Deals only" );
    		sb.append( "," );
    		bVal = true;
    	}
    	if( !bVal ) {
    		sb.append( "empty" );
    		sb.append( "," );
    	}
    	
    	bVal = false;	// Reuse
    	// Only the first set ambiance bit is logged, which matches the one-ambiance rule in
    	// onCheckedChanged.
    	if( (rfp.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_CASUAL) != 0 ) { // Casual
    		sb.append( "Casual" );
    		sb.append( "," );
    		bVal = true;
    	}
    	else if( (rfp.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_FAMILY) != 0 ) {	// Family
    		sb.append( "Family" );
    		sb.append( "," );
    		bVal = true;
    	}
    	else if( (rfp.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_GROUPS) != 0 ) {	// Groups
    		sb.append( "Groups" );
    		sb.append( "," );
    		bVal = true;
    	}
    	else if( (rfp.m_nAmbiance & RestaurantFilterParcel.AMBIANCE_ROMANTICS) != 0 ) {	// Romantic
    		sb.append( "Romantic" );
    		sb.append( "," );
    		bVal = true;
    	}
    	
    	// Unlike the other groups, the final "empty" gets no trailing comma, while a logged
    	// ambiance does.
    	if( !bVal ) {
    		sb.append( "empty" );
    	}
    	
    	return sb.toString();
    }

    /**
     * True when any price, service or ambiance bit is set, or when the slider has moved after its
     * first progress callback; a radius that came from setData alone does not count.
     */
    public boolean isFilterApplied() {
        RestaurantFilterParcel parcel = getData(false);
        if (parcel.m_nPriceRange > 0) {
            return true;
        }
        else if (parcel.m_nServices > 0)
        {
            return true;
        }
        else if (parcel.m_nAmbiance > 0)
        {
            return true;
        }
        return m_isRadiusChanged;
    }
    

	/**
	 * Holds a single listener, so registering another replaces the first.
	 */
	public void registerListener(OnFilterViewUIEventListener listener) {
		m_listener = listener;
	}
	
	public void unregisterListener() {
		m_listener = null;
	}
	
	private void onFilterViewUIEvent() {
		if (m_listener!=null) {
			m_listener.onFilterViewUIEvent();
		}
	}

	/**
	 * Unchecking the other ambiance buttons runs this method again for each one that changes, so
	 * one tap can notify the listener several times. Unchecking the only checked ambiance leaves
	 * none selected.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ToggleButton amb1 = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance1);
		ToggleButton amb2 = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance2);
		ToggleButton amb3 = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance3);
		ToggleButton amb4 = (ToggleButton) findViewById(R.id.restaurant_filter_ambiance4);
		
		// Only one ambiance can be selected
		if (buttonView==amb1||buttonView==amb2||buttonView==amb3||buttonView==amb4) {
			if (isChecked) {
				if (buttonView!=amb1)
					amb1.setChecked(false);
				if (buttonView!=amb2)
					amb2.setChecked(false);
				if (buttonView!=amb3)
					amb3.setChecked(false);
				if (buttonView!=amb4)
					amb4.setChecked(false);
			}
		}
		onFilterViewUIEvent();
	}
	
	/**
	 * Runs for progress set in code as well as by the user, since fromUser is ignored. That is why
	 * the first call is treated as the initial positioning and not as a user change.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		updateDistanceText(progress);
		onFilterViewUIEvent();

		if(!m_isFirstTimeCalled){
			m_isFirstTimeCalled = true;
		}else if(m_isFirstTimeCalled){
				m_isRadiusChanged = true;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Runs when the user lets go of the slider. The same event id goes to the Omniture map as both
	 * prop and eVar, along with the page name, and then to the YPCST link-click call.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		 m_bDistanceSliderLoggingSent = true;
		// Omniture & YPCST logging
			
			if( ypcst != null ) {
				Map<String, String> omnixLoggingMap = new HashMap<String, String>();
				
				// Distance Slider
				omnixLoggingMap.put("prop6", "1994");
				omnixLoggingMap.put("eVar6", "1994");
				omnixLoggingMap.put("prop8", fromPage);
				omnixLoggingMap.put("eVar8", fromPage);
				
				YPApplication.getApplication().getOmniLogger().track(omnixLoggingMap);
				ypcst.sendLinkClick("1994");
			}
		
	}
	
}
