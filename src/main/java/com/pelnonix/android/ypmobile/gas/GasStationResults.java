/*
 * Holds the stations from one price search, split into per-grade lists with a median price and a
 * 20%-rank price for each grade, and can be passed between Android components as a Parcelable.
 * parseFromXml builds one station from each element with the given tag and hands the list to the
 * private constructor. The constructor filters by grade, sorts by price to pick the two prices,
 * then re-sorts each grade list by distance. The getters pick a list or price by grade, and any
 * grade not matched falls to the unleaded values. Parceling writes the full list and the eight
 * prices in a fixed order that the Parcel constructor reads back.
 */
package com.pelnonix.android.ypmobile.gas;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.ypmobile.gas.GasStationDetails.GasTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GasStationResults implements Parcelable {

    /**
     * A null list becomes an empty one. For each grade, the prices are taken only when at least
     * one station carries it; otherwise they stay 0.0.
     */
    private GasStationResults(List<GasStationDetails> stations) {
        m_stations = stations;
        if (m_stations == null) {
            m_stations = new ArrayList<GasStationDetails>();
        }

        // sort station by all grades, first to calculate medians and top prices
        // correctly, then to sort by distance
        m_unleadedStations = GasStationDetails.filterByGrade(m_stations, GasTypes.Unleaded);
        // The rank indexes below assume this order, so the price sort must come before the picks.
        Collections.sort(m_unleadedStations, new GasStationDetails.GasGradeComparator(GasTypes.Unleaded));
        if (m_stations.size() > 0 && m_unleadedStations.size() > 0) {
            // Median index is round(n*0.5)-1: with 5 stations, round(2.5)=3 gives index 2, the
            // middle one.
            m_unleadedMedian = m_unleadedStations.get(
                    getRankCutoffIndex(m_unleadedStations.size(), 0.5)).m_unleaded_price;
            // With 5 stations, round(1.0)-1 gives index 0; with 10, round(2.0)-1 gives index 1.
            m_unleadedTop = m_unleadedStations.get(
                    getRankCutoffIndex(m_unleadedStations.size(), 0.2)).m_unleaded_price;
        }
        // Prices are already picked, so the list handed to callers can now follow distance.
        // Collections.sort is stable, so stations at equal distance keep their price order.
        Collections.sort(m_unleadedStations, new GasStationDetails.DistanceComparator());

        // Midgrade, premium and diesel repeat the same filter, price sort, pick and distance sort,
        // each reading its own price field.
        m_midgradeStations = GasStationDetails.filterByGrade(m_stations, GasTypes.Midgrade);
        Collections.sort(m_midgradeStations, new GasStationDetails.GasGradeComparator(GasTypes.Midgrade));
        if (m_stations.size() > 0 && m_midgradeStations.size() > 0) {
            m_midgradeMedian = m_midgradeStations.get(
                    getRankCutoffIndex(m_midgradeStations.size(), 0.5)).m_midgrade_price;
            m_midgradeTop = m_midgradeStations.get(
                    getRankCutoffIndex(m_midgradeStations.size(), 0.2)).m_midgrade_price;
        }
        Collections.sort(m_midgradeStations, new GasStationDetails.DistanceComparator());

        m_premiumStations = GasStationDetails.filterByGrade(m_stations, GasTypes.Premium);
        Collections.sort(m_premiumStations, new GasStationDetails.GasGradeComparator(GasTypes.Premium));
        if (m_stations.size() > 0 && m_premiumStations.size() > 0) {
            m_premiumMedian = m_premiumStations.get(
                    getRankCutoffIndex(m_premiumStations.size(), 0.5)).m_premium_price;
            m_premiumTop = m_premiumStations.get(
                    getRankCutoffIndex(m_premiumStations.size(), 0.2)).m_premium_price;
        }
        Collections.sort(m_premiumStations, new GasStationDetails.DistanceComparator());

        m_dieselStations = GasStationDetails.filterByGrade(m_stations, GasTypes.Diesel);
        Collections.sort(m_dieselStations, new GasStationDetails.GasGradeComparator(GasTypes.Diesel));
        if (m_stations.size() > 0 && m_dieselStations.size() > 0) {
            m_dieselMedian = m_dieselStations.get(
                    getRankCutoffIndex(m_dieselStations.size(), 0.5)).m_diesel_price;
            m_dieselTop = m_dieselStations.get(
                    getRankCutoffIndex(m_dieselStations.size(), 0.2)).m_diesel_price;
        }
        Collections.sort(m_dieselStations, new GasStationDetails.DistanceComparator());
    }

    /**
     * Turns a fraction into a 0-based index into a list of numPrices items, clamped at 0. With one
     * price and 0.2, round(0.2)=0 and 0-1=-1 clamps to 0. numPrices must be at least 1 for the
     * index to be valid.
     */
    private int getRankCutoffIndex(int numPrices, double percentile) {
        return Math.max((int)Math.round(numPrices * percentile) - 1, 0);
    }

    /**
     * Collects every element named baseTagName anywhere in the document, in document order. A
     * parse failure is swallowed and yields a result with no stations and all prices at 0.0; a
     * null xmlText throws from getBytes before any catch.
     */
    public static GasStationResults parseFromXml(String xmlText, String baseTagName) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so the response can't pull in external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        }
        List<GasStationDetails> stations = new ArrayList<GasStationDetails>();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlText.getBytes());
            Document dom = db.parse(inputStream);
            NodeList stationNodes = dom.getElementsByTagName(baseTagName);

            for (int idx = 0; idx < stationNodes.getLength(); ++idx) {
                stations.add(new GasStationDetails(stationNodes.item(idx)));
            }
        } catch (ParserConfigurationException e) {
        } catch (IOException e) {
        } catch (SAXException e) {
        }

        return new GasStationResults(stations);
    }

    /**
     * Returns the internal list itself, so changes the caller makes show up here too. A null grade
     * throws NullPointerException at the switch. The Parcel constructor sets none of the per-grade
     * lists, so on an unparceled object this returns null.
     */
    public List<GasStationDetails> getStationList(GasTypes enumGasGrade) {
        List<GasStationDetails> stations = null;
        switch (enumGasGrade) {
        case Diesel:
            stations = m_dieselStations;
            break;
        case Premium:
            stations = m_premiumStations;
            break;
        case Midgrade:
            stations = m_midgradeStations;
            break;
        case Unleaded:
        default:
            stations = m_unleadedStations;
            break;
        }

        return stations;
    }

    /**
     * Boxes the stored double; 0.0 means no station in this result had the grade.
     */
    public Double getMedianPriceForGrade(GasTypes gasGrade) {
        Double median = 0.0;
        switch (gasGrade) {
        case Diesel:
            median = m_dieselMedian;
            break;
        case Premium:
            median = m_premiumMedian;
            break;
        case Midgrade:
            median = m_midgradeMedian;
            break;
        case Unleaded:
        default:
            median = m_unleadedMedian;
            break;
        }
        return median;
    }

    /**
     * Returns the price at the 20% rank of the price-sorted grade list, or 0.0 when no station had
     * the grade.
     */
    public Double getTopPriceForGrade(GasTypes gasGrade) {
        Double median = 0.0;
        switch (gasGrade) {
        case Diesel:
            median = m_dieselTop;
            break;
        case Premium:
            median = m_premiumTop;
            break;
        case Midgrade:
            median = m_midgradeTop;
            break;
        case Unleaded:
        default:
            median = m_unleadedTop;
            break;
        }
        return median;
    }

    private static String TAG = GasStationResults.class.getName();

    private List<GasStationDetails> m_stations;
    public double m_unleadedMedian;
    public double m_unleadedTop;
    public double m_midgradeMedian;
    public double m_midgradeTop;
    public double m_premiumMedian;
    public double m_premiumTop;
    public double m_dieselMedian;
    public double m_dieselTop;
    public List<GasStationDetails> m_unleadedStations;
    public List<GasStationDetails> m_midgradeStations;
    public List<GasStationDetails> m_premiumStations;
    public List<GasStationDetails> m_dieselStations;

    /**
     * The reads must keep the exact order of writeToParcel: the station array first, then the
     * eight prices in pairs. The array comes back as Parcelable[], so each element is cast, and
     * Arrays.asList gives a fixed-size list.
     */
    public GasStationResults(Parcel src) {
        Parcelable[] buffer = src.readParcelableArray(GasStationDetails.class.getClassLoader());
        GasStationDetails[] stationBuf = new GasStationDetails[buffer.length];
        for (int i = 0; i < buffer.length; ++i) {
            stationBuf[i] = (GasStationDetails) buffer[i];
        }
        m_stations = Arrays.asList(stationBuf);
        m_unleadedMedian = src.readDouble();
        m_unleadedTop = src.readDouble();
        m_midgradeMedian = src.readDouble();
        m_midgradeTop = src.readDouble();
        m_premiumMedian = src.readDouble();
        m_premiumTop = src.readDouble();
        m_dieselMedian = src.readDouble();
        m_dieselTop = src.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toArray fills and returns the presized array because its length matches the list.
        GasStationDetails[] stationBuf = new GasStationDetails[m_stations.size()];
        stationBuf = m_stations.toArray(stationBuf);
        dest.writeParcelableArray((GasStationDetails[])stationBuf, flags);
        dest.writeDouble(m_unleadedMedian);
        dest.writeDouble(m_unleadedTop);
        dest.writeDouble(m_midgradeMedian);
        dest.writeDouble(m_midgradeTop);
        dest.writeDouble(m_premiumMedian);
        dest.writeDouble(m_premiumTop);
        dest.writeDouble(m_dieselMedian);
        dest.writeDouble(m_dieselTop);
    }
    /**
     * Android needs this static CREATOR to rebuild the object from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<GasStationResults> CREATOR =
            new Parcelable.Creator<GasStationResults>() {
        @Override
        public GasStationResults createFromParcel(Parcel source) {
            return new GasStationResults(source);
        }

        @Override
        public GasStationResults[] newArray(int size) {
            return new GasStationResults[size];
        }
    };
}
