/*
 * Holds one set of gas station results and derives per-grade price rankings from them. It is built
 * either by parsing an XML station list or a JSON search answer; both fill gasStations and then
 * call calculateGasPricesRanking. That method uses sortGasPrices and getCutoffIndex to pick the
 * cheapest, cutoff and dearest price of each grade. getGasStationsSorted and getGasStations filter
 * and order the stations by a grade and sort, taken from user settings or passed in. Only
 * gasStations goes through marshall, and unmarshall rebuilds the rankings from it, so city, state,
 * requestId and the ad fields are not part of that blob.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelnonix.android.ypmobile.gas.GasStationDetails;

public class GasPricesResult
	extends DataBlob
{
	/**
	 * Filled only by parse(JSONObject), and only when that answer had stations; every other path
	 * leaves the queue empty.
	 */
	public Queue businessSRPAds = new LinkedList();
	public String city;
	public GasPricesRanking gasRankings;
	/**
	 * Null when a parse found no stations. getGasStationsSorted replaces it with a filtered copy
	 * and does not recompute gasRankings afterwards.
	 */
	public GasStation gasStations[];
	public String mSuggestedAdCategory;
	public String mSuggestedAdIcon;
	public String requestId;
	public String state;

	/**
	 * Orders stations by the price of the grade currently in user settings. The setting is read
	 * again on every comparison, so it must not change while a sort runs.
	 */
	private static final Comparator<GasStation> comparePriceAscending = new Comparator<GasStation>()
	{
		public int compare(GasStation a, GasStation b)
		{
			double pA = a.getPrice(Data.userSettings().gasGrade().get());
			double pB = b.getPrice(Data.userSettings().gasGrade().get());
			return Double.compare(pA, pB);
		}
	};
	/**
	 * Rebuilds an instance from a parcel through the inherited readFromParcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public GasPricesResult createFromParcel(Parcel parcel)
		{
			GasPricesResult obj = new GasPricesResult();
			obj.readFromParcel(parcel);
			return obj;
		}

		public GasPricesResult[] newArray(int size)
		{
			return new GasPricesResult[size];
		}
	};

	/**
	 * Replaces gasRankings with a fresh object on every call, so a grade with no priced station
	 * keeps whatever a new GasPricesRanking starts with. One prices buffer, sized to the station
	 * count, is reused for all four grades. After each sortGasPrices call only its first count
	 * entries are valid.
	 */
	private void calculateGasPricesRanking()
	{
		gasRankings = new GasPricesRanking();
		if ((gasStations == null) || (gasStations.length == 0)) {
			return;
		}
		int length = gasStations.length;
		double prices[] = new double[length];
		// "regular" matches none of the names GasStation.getPrice checks, so it falls through to
		// the unleaded price.
		int count = sortGasPrices("regular", prices);
		if (count > 0)
		{
			// With 7 priced stations this is round(1.4)-1 = 0, and the 0.5 cutoff is round(3.5)-1
			// = 3. So bestCutoff is prices[0] and goodCutoff is prices[3].
			int cutoff20Index = getCutoffIndex(count, 0.200000000000000011102230246251565404236316680908203125D);
			int cutoff50Index = getCutoffIndex(count, 0.5D);
			gasRankings.bestRegular = prices[0];
			gasRankings.bestCutoffRegular = prices[cutoff20Index];
			gasRankings.goodCutoffRegular = prices[cutoff50Index];
			gasRankings.worstRegular = prices[(count - 1)];
		}
		count = sortGasPrices("midgrade", prices);
		if (count > 0)
		{
			int cutoff20Index = getCutoffIndex(count, 0.200000000000000011102230246251565404236316680908203125D);
			int cutoff50Index = getCutoffIndex(count, 0.5D);
			gasRankings.bestMidgrade = prices[0];
			gasRankings.bestCutoffMidgrade = prices[cutoff20Index];
			gasRankings.goodCutoffMidgrade = prices[cutoff50Index];
			gasRankings.worstMidgrade = prices[(count - 1)];
		}
		count = sortGasPrices("premium", prices);
		if (count > 0)
		{
			int cutoff20Index = getCutoffIndex(count, 0.200000000000000011102230246251565404236316680908203125D);
			int cutoff50Index = getCutoffIndex(count, 0.5D);
			gasRankings.bestPremium = prices[0];
			gasRankings.bestCutoffPremium = prices[cutoff20Index];
			gasRankings.goodCutoffPremium = prices[cutoff50Index];
			gasRankings.worstPremium = prices[(count - 1)];
		}
		count = sortGasPrices("diesel", prices);
		if (count > 0)
		{
			int cutoff20Index = getCutoffIndex(count, 0.200000000000000011102230246251565404236316680908203125D);
			int cutoff50Index = getCutoffIndex(count, 0.5D);
			gasRankings.bestDiesel = prices[0];
			gasRankings.bestCutoffDiesel = prices[cutoff20Index];
			gasRankings.goodCutoffDiesel = prices[cutoff50Index];
			gasRankings.worstDiesel = prices[(count - 1)];
		}
	}

	/**
	 * Turns a fraction of the sorted count into a zero-based index, round(length*percent)-1,
	 * clamped at 0. For length 1 and 0.2, round(0.2) = 0 gives -1, which becomes 0. For percent up
	 * to 1 the index stays below length.
	 */
	private int getCutoffIndex(int length, double percent)
	{
		int cutoffCount = (int)Math.round(length * percent);
		return Math.max(cutoffCount - 1, 0);
	}

	/**
	 * Parses the OPIS station list (StationPricesByLatLong rows, nearest first) that OpisPricesTask
	 * downloads; a grade a station does not sell keeps price 0.
	 */
	public static GasPricesResult parse(byte[] data) throws Exception
	{
		GasPricesResult obj = new GasPricesResult();
		// Parses the whole byte array as one XML document and collects every element with this
		// tag, at any depth, in document order.
		org.w3c.dom.NodeList rows = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(data)).getElementsByTagName("StationPricesByLatLong");
		// Like the search API's answer, no stations leaves gasStations null.
		if (rows.getLength() == 0)
		{
			// gasRankings is still null here, because calculateGasPricesRanking is never reached
			// on this path.
			return obj;
		}
		// Stations keep the row order, so gasStations[i] comes from the i-th matching element.
		obj.gasStations = new GasStation[rows.getLength()];
		for (int i = 0; i < rows.getLength(); i++)
		{
			GasStationDetails row = new GasStationDetails(rows.item(i));
			GasStation station = new GasStation();
			station.name = row.m_name;
			station.stationName = row.m_name;
			station.address = station.address1 = row.m_address1;
			station.city = row.m_city;
			station.state = row.m_state;
			station.zip = row.m_zipcode;
			station.phone = row.m_phone;
			station.latitude = row.m_latitude;
			station.longitude = row.m_longitude;
			// A missing distance, or a missing date below, becomes 0 instead of failing the parse.
			station.distance = row.m_distance != null ? row.m_distance : 0;
			station.features = new BusinessFeatures();
			station.features.unleadedPrice = row.m_unleaded_price;
			station.features.midgradePrice = row.m_midgrade_price;
			station.features.premiumPrice = row.m_premium_price;
			station.features.dieselPrice = row.m_diesel_price;
			station.features.unleadedDate = row.m_unleaded_date != null ? row.m_unleaded_date.getTime() : 0;
			station.features.midgradeDate = row.m_midgrade_date != null ? row.m_midgrade_date.getTime() : 0;
			station.features.premiumDate = row.m_premium_date != null ? row.m_premium_date.getTime() : 0;
			station.features.dieselDate = row.m_diesel_date != null ? row.m_diesel_date.getTime() : 0;
			// Rows from this source are marked as gas stations without the positive-price check
			// that GasStation.parse applies.
			station.isGasStation = true;
			obj.gasStations[i] = station;
		}
		obj.calculateGasPricesRanking();
		return obj;
	}

	/**
	 * Every key is optional. A missing geo_location leaves city and state null, and missing or
	 * empty listings leave gasStations and gasRankings null. The string keys fall back to
	 * optString's default.
	 */
	public static GasPricesResult parse(JSONObject json)
	{
		GasPricesResult obj = new GasPricesResult();
		JSONObject geoldObj = json.optJSONObject("geo_location");
		if (geoldObj != null)
		{
			obj.city = geoldObj.optString("city");
			obj.state = geoldObj.optString("state");
		}
		JSONObject searchObj = json.optJSONObject("search_result");
		JSONArray businessLists = searchObj != null ? searchObj.optJSONArray("business_listings") : null;
		// An empty business_listings array is handled like a missing one, so no rankings are
		// built.
		if ((businessLists != null) && (businessLists.length() > 0))
		{
			obj.gasStations = GasStation.parseArray(businessLists);
			obj.calculateGasPricesRanking();
		}
		obj.requestId = json.optString("request_id");
		obj.mSuggestedAdCategory = json.optString("suggested_ad_category");
		obj.mSuggestedAdIcon = json.optString("suggested_ad_category_icon_path");
		// Listings under iyp_business_listings are queued only alongside real results. When there
		// are no stations, the session is given setPmpAdAvailabilty(false) instead.
		if ((obj.gasStations != null) && (obj.gasStations.length > 0))
		{
			if (json.has("iyp_business_listings"))
			{
				// Uses the same GasStation parser as the main listings and keeps the array's
				// order.
				GasStation[] businessSRP = GasStation.parseArray(json.optJSONArray("iyp_business_listings"));
				obj.businessSRPAds.addAll(Arrays.asList(businessSRP));
			}
		}
		else {
			Data.srpSession().setPmpAdAvailabilty(false);
		}
		return obj;
	}

	// Insertion sort of the non-zero prices for the grade; returns how many were stored
	private int sortGasPrices(String gasGrade, double prices[])
	{
		int count = 0;
		for (int i = 0; i < gasStations.length; i++)
		{
			double p = gasStations[i].getPrice(gasGrade);
			// A zero price marks a grade the station does not price. Such stations are skipped, so
			// count can be smaller than the station count.
			if (p != 0.0D)
			{
				int j = 0;
				// Finds the first stored price strictly greater than p, so equal prices keep their
				// arrival order. Example: with 2.9 and 3.1 stored and p = 3.0, j stops at 1; 3.1
				// moves to index 2 and 3.0 goes into index 1.
				while (j < count) {
					if (p < prices[j])
					{
						for (int k = count; k > j; k--) {
							prices[k] = prices[(k - 1)];
						}
						prices[j] = p;
						break;
					}
					j++;
				}
				// No larger price was found, so p is appended after the last stored one.
				if (j == count) {
					prices[count] = p;
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns nothing. It overwrites gasStations with the stations priced for the grade in user
	 * settings. They are reordered by price only when the sort setting equals "price", ignoring
	 * case. gasStations must be non-null. A second call filters the already filtered array again.
	 */
	public void getGasStationsSorted()
	{
		ArrayList<GasStation> filtered = new ArrayList();
		for (GasStation business : gasStations) {
			if (business.getPrice(Data.userSettings().gasGrade().get()) != 0.0D) {
				filtered.add(business);
			}
		}
		if ("price".equalsIgnoreCase(Data.userSettings().gasSort().get())) {
			// Collections.sort is stable, so stations with equal prices keep their previous order.
			Collections.sort(filtered, comparePriceAscending);
		}
		gasStations = ((GasStation[])filtered.toArray(new GasStation[filtered.size()]));
	}

	/**
	 * The stations priced for the grade, cheapest first when sort is "price", otherwise in parse
	 * order. gasStations itself is left as it is.
	 */
	public GasStation[] getGasStations(final String grade, String sort)
	{
		ArrayList<GasStation> filtered = new ArrayList<GasStation>();
		for (GasStation station : gasStations) {
			if (station.getPrice(grade) != 0.0D) {
				filtered.add(station);
			}
		}
		if ("price".equalsIgnoreCase(sort)) {
			// The comparison uses the grade passed in, not the user setting. Because the sort is
			// stable, equal prices keep parse order.
			Collections.sort(filtered, (a, b) -> Double.compare(a.getPrice(grade), b.getPrice(grade)));
		}
		return filtered.toArray(new GasStation[filtered.size()]);
	}

	/**
	 * Writes gasStations under the same key that unmarshall reads back.
	 */
	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("gasStations", this.gasStations);
		return out.marshall();
	}

	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		gasStations = ((GasStation[])in.readDataBlobArray("gasStations", GasStation.class));
		// Rankings are not stored in the blob; they are rebuilt from the restored stations.
		calculateGasPricesRanking();
	}
}
