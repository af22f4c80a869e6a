/*
 * Holds one gas station's name, address, per-grade prices with their update dates, position and
 * distance, built either from the child elements of an XML station node or from a Parcel. The XML
 * constructor title-cases text fields, truncates prices to cents and parses dates through
 * processDate. It then derives the display name, a one-line address and the distance to the app's
 * current location. writeToParcel and the Parcel constructor must handle fields in the same order,
 * with dates carried as GMT strings. filterByGrade and the two comparators let callers drop
 * stations that have no price for a grade and sort the rest by distance or by price.
 */
package com.pelnonix.android.ypmobile.gas;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GasStationDetails extends SyncDataDetails implements Parcelable {

    private static String TAG = "com.pelnonix.android.ypmobile.gas.GasStationDetails";

    /**
     * Four ISO-like layouts that differ only in how many fractional-second digits they expect
     * (none, one, two, three). Z expects a numeric zone such as -0500; kk is hour 1-24. The
     * formats are static and shared by every instance.
     */
    private static final DateFormat s_df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZ");
    private static final DateFormat s_df1 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SZ");
    private static final DateFormat s_df2 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSZ");
    private static final DateFormat s_df3 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSSZ");

    /**
     * Selects which grade getPriceForGrade, getUpdateTimeForGrade, GasGradeComparator and
     * filterByGrade work on.
     */
    public enum GasTypes {
        Unleaded,
        Midgrade,
        Premium,
        Diesel
    }

    private String m_station_name;
    private String m_brand_name;
    public String m_address1;
    public String m_address2;
    public String m_city;
    public String m_state;
    public String m_zipcode;
    /**
     * A price of 0.0 stays in place when the feed has no element for that grade, and filterByGrade
     * treats it as "not offered".
     */
    public Double m_unleaded_price = 0.0;
    public Double m_midgrade_price = 0.0;
    public Double m_premium_price = 0.0;
    public Double m_diesel_price = 0.0;
    public Date m_unleaded_date;
    public Date m_midgrade_date;
    public Date m_premium_date;
    public Date m_diesel_date;

    public Double m_latitude = 0.0;
    public Double m_longitude = 0.0;

    public String m_name;
    public String m_phone;
    public String m_full_address;

    /**
     * Stays null until a constructor sets it. It holds either the feed's distance rounded to two
     * decimals or the metres returned by Location.distanceTo.
     */
    public Double m_distance;

    public GasStationDetails( JSONObject dealJSON ) throws JSONException {
        throw new JSONException("Not Supported");
    }

    // Tries each known timestamp format in turn; falls back to the current time.
    private Date processDate(String dateStringIn) {
        // For example, "2012-03-04T10:11:12-0500" parses on the first try, while
        // "2012-03-04T10:11:12.25-0500" fails there and parses with the two-digit format; text no
        // format accepts ends up as the current time.
        Date mDate = null;

        try {
            mDate = s_df.parse(dateStringIn);
        } catch (ParseException e) {
            try {
                mDate = s_df1.parse(dateStringIn);
            } catch (ParseException e2) {
                try {
                    mDate = s_df2.parse(dateStringIn);
                } catch (ParseException e3) {
                    try {
                        mDate = s_df3.parse(dateStringIn);
                    } catch (ParseException e4) {
                        mDate = new Date();
                    }
                }
            }
        }

        return mDate;
    }

    /**
     * Walks only the direct children of rootNode and matches each by exact, case-sensitive element
     * name, so unknown elements are ignored. A non-numeric price, coordinate or distance makes
     * Double.parseDouble throw NumberFormatException out of the constructor.
     */
    public GasStationDetails( Node rootNode )
    {
        Node node;

        NodeList nl = rootNode.getChildNodes();
        // Cleared when the feed carries its own distance, so the calculation after the loop is
        // skipped.
        boolean fCalcDistance = true;

        for (int i=0; i<nl.getLength(); i++) {
            node = nl.item(i);
            String nodeName = node.getNodeName();
            // Empty elements such as <Zip/> are skipped, so the field keeps its default (null, or
            // 0.0 for prices and coordinates). This also keeps getFirstChild() non-null in the
            // branches below.
            if (node.getFirstChild() == null) continue;

            if ( nodeName.equals("Station_Name") ) {
                this.m_station_name = toUpperWords(getTextContent(node));
            } else if (nodeName.equals("Address1")) {
                this.m_address1 = toUpperWords(getTextContent(node));
            } else if (nodeName.equals("Address2")) {
                this.m_address2 = toUpperWords(getTextContent(node));
            } else if (nodeName.equals("City")) {
                this.m_city = toUpperWords(getTextContent(node));
            } else if (nodeName.equals("State")) {
                this.m_state = toUpperWords(getTextContent(node));
            } else if (nodeName.equals("Zip")) {
                this.m_zipcode = getTextContent(node);
            } else if (nodeName.equals("Brand_Name")) {
                this.m_brand_name = toUpperWords(getTextContent(node));
            } else if (nodeName.equals("Unleaded_Price")) {
                // Truncates rather than rounds to cents: 3.459 becomes 3.45, not 3.46. Going
                // through BigDecimal.valueOf uses the double's decimal string, so 3.45 is not
                // pulled down to 3.44.
                this.m_unleaded_price = BigDecimal.valueOf(Double.parseDouble(node.getFirstChild().getNodeValue())).setScale(2, RoundingMode.DOWN).doubleValue();
            } else if (nodeName.equals("MidGrade_Price")) {
                this.m_midgrade_price = BigDecimal.valueOf(Double.parseDouble(node.getFirstChild().getNodeValue())).setScale(2, RoundingMode.DOWN).doubleValue();
            } else if (nodeName.equals("Premium_Price")) {
                this.m_premium_price = BigDecimal.valueOf(Double.parseDouble(node.getFirstChild().getNodeValue())).setScale(2, RoundingMode.DOWN).doubleValue();
            } else if (nodeName.equals("Diesel_Price")) {
                this.m_diesel_price = BigDecimal.valueOf(Double.parseDouble(node.getFirstChild().getNodeValue())).setScale(2, RoundingMode.DOWN).doubleValue();
            } else if (nodeName.equals("Unleaded_Date")) {
                try {
                    // processDate never throws on bad text; only a DOMException from reading the
                    // node value is caught here, and the date stays null in that case.
                    this.m_unleaded_date = processDate(node.getFirstChild().getNodeValue());
                } catch (DOMException e) {
                    e.printStackTrace();
                }
            } else if (nodeName.equals("MidGrade_Date")) {
                try {
                    this.m_midgrade_date = processDate(node.getFirstChild().getNodeValue());
                } catch (DOMException e) {
                    e.printStackTrace();
                }
            } else if (nodeName.equals("Premium_Date")) {
                try {
                    this.m_premium_date = processDate(node.getFirstChild().getNodeValue());
                } catch (DOMException e) {
                    e.printStackTrace();
                }
            } else if (nodeName.equals("Diesel_Date")) {
                try {
                    this.m_diesel_date = processDate(node.getFirstChild().getNodeValue());
                } catch (DOMException e) {
                    e.printStackTrace();
                }
            } else if (nodeName.equals("LATITUDE")) {
                this.m_latitude = Double.parseDouble(node.getFirstChild().getNodeValue());
            } else if (nodeName.equals("LONGITUDE")) {
                this.m_longitude = Double.parseDouble(node.getFirstChild().getNodeValue());
            } else if (nodeName.equals("Phone")) {
                this.m_phone = getTextContent(node);
            } else if (nodeName.equals("distancetostation")) {
                // A distance supplied by the feed replaces the calculated one
                fCalcDistance = false;
                m_distance = Double.parseDouble(node.getFirstChild().getNodeValue());
                // Keeps two decimals by rounding half up: 1.2345 becomes 123.45, Math.round gives
                // 123, and 123 / 100.0 gives 1.23.
                m_distance = Math.round(m_distance * 100) / 100.0;
            }
        }

        // The brand wins unless it is empty or "Unbranded" (ignoring case and surrounding spaces),
        // in which case the station name is used. Either may be null if its element was missing.
        if (m_brand_name != null && m_brand_name.length() > 0 && !m_brand_name.trim().equalsIgnoreCase("Unbranded")) {
            m_name = m_brand_name;
        } else {
            m_name = m_station_name;
        }

        // Joins the address parts that are present, putting separators only between them. For
        // example, "12 Main St", no Address2, "Springfield", "Il" and "62701" give "12 Main St,
        // Springfield, Il 62701".
        StringBuilder sb = new StringBuilder();

        if (m_address1 != null) {
            sb.append(m_address1);
        }

        if (m_address2 != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(m_address2);
        }

        if (m_city != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(m_city);
        }

        if (m_state != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(m_state);
        }

        if (m_zipcode != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(m_zipcode);
        }
        m_full_address = sb.toString();
        Location here = new Location("gps");
        here.setLatitude(m_latitude);
        here.setLongitude(m_longitude);

        if (fCalcDistance) {
            // Location.distanceTo returns metres. This path needs YPM.manager to be set and
            // getYPLocation to return a location; this constructor does not check for null.
            m_distance = (double) here.distanceTo(YPM.manager.getYPLocation());
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, since a Parcel has no field
     * names; adding or reordering a field means changing both methods together.
     */
    public GasStationDetails(Parcel in) {
        m_station_name = in.readString();
        m_address1 = in.readString();
        m_address2 = in.readString();
        m_city = in.readString();
        m_state = in.readString();
        m_zipcode = in.readString();
        m_brand_name = in.readString();
        m_unleaded_price = in.readDouble();
        m_midgrade_price = in.readDouble();
        m_premium_price = in.readDouble();
        m_diesel_price = in.readDouble();

        try {
            // This layout accepts what Date.toGMTString produces, such as "4 Mar 2012 15:11:12
            // GMT". A date written as the epoch placeholder comes back as the epoch, not null. Any
            // string that fails to parse falls back to the current time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyy HH:mm:ss zzz");
            String dateStr = in.readString();
            m_unleaded_date = sdf.parse(dateStr);
        } catch (Exception e) {
            m_unleaded_date = new Date();
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyy HH:mm:ss zzz");
            String dateStr = in.readString();
            m_midgrade_date = sdf.parse(dateStr);
        } catch (Exception e) {
            m_midgrade_date = new Date();
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyy HH:mm:ss zzz");
            String dateStr = in.readString();
            m_premium_date = sdf.parse(dateStr);
        } catch (Exception e) {
            m_premium_date = new Date();
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyy HH:mm:ss zzz");
            String dateStr = in.readString();
            m_diesel_date = sdf.parse(dateStr);
        } catch (Exception e) {
            m_diesel_date = new Date();
        }

        m_latitude = in.readDouble();
        m_longitude = in.readDouble();
        m_phone = in.readString();
        m_distance = in.readDouble();

        // Rebuilds the same one-line address the XML constructor produces, because that derived
        // string is not written to the parcel.
        StringBuilder sb = new StringBuilder();

        if (m_address1 != null) {
            sb.append(m_address1);
        }

        if (m_address2 != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(m_address2);
        }

        if (m_city != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(m_city);
        }

        if (m_state != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(m_state);
        }

        if (m_zipcode != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(m_zipcode);
        }
        m_full_address = sb.toString();
        Location here = new Location("gps");
        here.setLatitude(m_latitude);
        here.setLongitude(m_longitude);
        // Unlike the XML constructor, this path checks for both a null manager and a null location
        // before recalculating.
        Location ypLocation = YPM.manager != null ? YPM.manager.getYPLocation() : null;
        if (ypLocation != null) {
            m_distance = (double) here.distanceTo(ypLocation);
        }
    }

    /**
     * Concatenates only the node's direct text children, so text split across several text nodes
     * is joined. CDATA sections, comments and text inside nested elements are left out. It returns
     * "" rather than null when there is no text.
     */
    public String getTextContent(Node node) {
        StringBuffer content = new StringBuffer();

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                content.append(child.getNodeValue());
            }
        }

        return content.toString();
    }

    /**
     * Lower-cases each word and capitalises its first letter: "SHELL OIL" becomes "Shell Oil".
     * Because the split is on a single whitespace character, double spaces yield an empty word and
     * are kept as two spaces. Each tab or newline becomes a space, trailing whitespace is dropped,
     * and s must not be null.
     */
    public String toUpperWords(String s) {

        StringBuffer newS = new StringBuffer();

        String[] words = s.split("\\s");
        for (int i = 0; i < words.length; i++) {
            if (i>0) newS.append(' ');

            String word = words[i].toLowerCase();

            if (word.length() > 0) {

                newS.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }

        return newS.toString();
    }

    public JSONObject toJSON() {
        return new JSONObject();
    }

    // The station as the detail page's call, map and directions buttons (UniversalClickListener) read it.
    @Override public String getID() { return ""; }
    @Override public String getName() { return m_name; }
    @Override public String getPhone() { return m_phone == null ? "" : m_phone; }
    /**
     * Returns only the first address line, without Address2, city or zip, and never returns null.
     */
    @Override public String getAddress() { return m_address1 == null ? "" : m_address1; }
    @Override public String getCity() { return m_city == null ? "" : m_city; }
    @Override public String getState() { return m_state == null ? "" : m_state; }
    @Override public String getZip() { return m_zipcode == null ? "" : m_zipcode; }

    /**
     * The starting value is only a default, since each of the four grades has its own case.
     */
    public Double getPriceForGrade(GasTypes gasGrade) {
        Double priceForGrade = m_unleaded_price;

        switch (gasGrade) {
            case Unleaded:  priceForGrade = m_unleaded_price;   break;
            case Midgrade:  priceForGrade = m_midgrade_price;   break;
            case Premium:   priceForGrade = m_premium_price;    break;
            case Diesel:    priceForGrade = m_diesel_price;     break;
        }

        return priceForGrade;
    }

    public Date getUpdateTimeForGrade(GasTypes gasGrade) {
        Date updateTimeForGrade = m_unleaded_date;

        switch (gasGrade) {
            case Unleaded:  updateTimeForGrade = m_unleaded_date;   break;
            case Midgrade:  updateTimeForGrade = m_midgrade_date;   break;
            case Premium:   updateTimeForGrade = m_premium_date;    break;
            case Diesel:    updateTimeForGrade = m_diesel_date;     break;
        }

        return updateTimeForGrade;
    }

    /**
     * Sorts nearer stations first by comparing distances scaled by 1000 and truncated to int. For
     * example, 1.5 and 1.2 give 1500 - 1200 = 300, so the first station sorts after the second.
     * Both m_distance values must be non-null.
     */
    public static class DistanceComparator implements Comparator<GasStationDetails> {

        @Override
        public int compare(GasStationDetails object1, GasStationDetails object2) {

            return (int)((object1.m_distance * 1000) - (object2.m_distance * 1000));

        }

    }

    /**
     * Sorts cheaper stations first for the grade given at construction. The price difference is
     * multiplied by 1000 and truncated, so a gap of about 0.05 yields a positive result of roughly
     * 50, and gaps under a tenth of a cent count as ties.
     */
    public static class GasGradeComparator implements Comparator<GasStationDetails> {

        private GasTypes m_gasType;

        public GasGradeComparator(GasTypes gasType) {
            m_gasType = gasType;
        }

        @Override
        public int compare(GasStationDetails object1, GasStationDetails object2) {
            int returnCompare = 0;

            switch (m_gasType) {
                case Unleaded:
                    returnCompare = (int) ((object1.m_unleaded_price - object2.m_unleaded_price) * 1000);
                    break;
                case Midgrade:
                    returnCompare = (int) ((object1.m_midgrade_price - object2.m_midgrade_price) * 1000);
                    break;
                case Premium:
                    returnCompare = (int) ((object1.m_premium_price - object2.m_premium_price) * 1000);
                    break;
                case Diesel:
                    returnCompare = (int) ((object1.m_diesel_price - object2.m_diesel_price) * 1000);
                    break;
            }

            return returnCompare;
        }

    }

    /**
     * Returns a new list holding, in their original order, only the stations whose price for
     * curGrade is above zero; the input list is not changed. Stations with no price for the grade
     * still hold 0.0 and are dropped.
     */
    public static List<GasStationDetails> filterByGrade(List<GasStationDetails> rawStationList, GasTypes curGrade) {
        List<GasStationDetails> filteredList = new ArrayList<GasStationDetails>();

        for (int x = 0; x < rawStationList.size(); x++) {
            GasStationDetails curDetails = rawStationList.get(x);
            // This check runs only when assertions are enabled; otherwise a null entry fails at
            // the price read below.
            assert curDetails != null;

            switch(curGrade) {
                case Unleaded:
                    if (curDetails.m_unleaded_price > 0 ) {
                        filteredList.add(curDetails);
                    }
                    break;
                case Midgrade:
                    if (curDetails.m_midgrade_price > 0 ) {
                        filteredList.add(curDetails);
                    }
                    break;
                case Premium:
                    if (curDetails.m_premium_price > 0 ) {
                        filteredList.add(curDetails);
                    }
                    break;
                case Diesel:
                    if (curDetails.m_diesel_price > 0 ) {
                        filteredList.add(curDetails);
                    }
                    break;
            }
        }

        return filteredList;
    }

    /**
     * No file descriptors are written, so no content flags are needed.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the contract the Parcel constructor reads back. m_name and
     * m_full_address are not written; the receiving side derives the address again.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_station_name);
        out.writeString(m_address1);
        out.writeString(m_address2);
        out.writeString(m_city);
        out.writeString(m_state);
        out.writeString(m_zipcode);
        out.writeString(m_brand_name);
        out.writeDouble(m_unleaded_price);
        out.writeDouble(m_midgrade_price);
        out.writeDouble(m_premium_price);
        out.writeDouble(m_diesel_price);

        // Dates may be null; write the epoch in their place.
        if (m_unleaded_date != null) { out.writeString(m_unleaded_date.toGMTString()); }
        else                         { out.writeString(new Date(0).toGMTString()); }

        if (m_midgrade_date != null) { out.writeString(m_midgrade_date.toGMTString()); }
        else                         { out.writeString(new Date(0).toGMTString()); }

        if (m_premium_date != null)  { out.writeString(m_premium_date.toGMTString()); }
        else                         { out.writeString(new Date(0).toGMTString()); }

        if (m_diesel_date != null)   { out.writeString(m_diesel_date.toGMTString()); }
        else                         { out.writeString(new Date(0).toGMTString()); }

        out.writeDouble(m_latitude);
        out.writeDouble(m_longitude);
        out.writeString(m_phone);

        // Unboxing requires m_distance to be non-null at this point.
        out.writeDouble(m_distance);
    }

    /**
     * Android uses this to rebuild instances and arrays when the object is read back from a
     * Parcel, for example from Intent extras.
     */
    public static final Parcelable.Creator<GasStationDetails> CREATOR
        = new Parcelable.Creator<GasStationDetails>() {
          public GasStationDetails createFromParcel(Parcel in) {
              return new GasStationDetails(in);
          }

          public GasStationDetails[] newArray(int size) {
              return new GasStationDetails[size];
          }
      };
}
