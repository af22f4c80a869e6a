/*
 * Holds gas price figures for four fuel grades: best and worst prices, plus best and good cutoffs.
 * All sixteen values are persisted as doubles in a keyed blob. getBestCutoff and getGoodCutoff map
 * a grade name to the matching cutoff field. marshall and unmarshall write and read the sixteen
 * values in the same order. Nothing here fills the fields from JSON; callers assign them or
 * restore them through unmarshall or CREATOR.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

public class GasPricesRanking extends DataBlob {
	
	public double bestDiesel;
	public double bestMidgrade;
	public double bestPremium;
	public double bestRegular;
	
	public double bestCutoffDiesel;
	public double bestCutoffMidgrade;
	public double bestCutoffPremium;
	public double bestCutoffRegular;
	
	public double goodCutoffDiesel;
	public double goodCutoffMidgrade;
	public double goodCutoffPremium;
	public double goodCutoffRegular;
	
	/**
	 * Stored and persisted only; neither getter reads the best or worst price fields.
	 */
	public double worstDiesel;
	public double worstMidgrade;
	public double worstPremium;
	public double worstRegular;
	
	/**
	 * Matches the grade name exactly and case-sensitively; any other value, including null or
	 * "Diesel", falls back to the regular cutoff, so "e85" returns bestCutoffRegular.
	 */
	public double getBestCutoff(String fuelGrade)
	{
		if("regular".equals(fuelGrade))
			return this.bestCutoffRegular;
		else if("midgrade".equals(fuelGrade))
			return this.bestCutoffMidgrade;
		else if("premium".equals(fuelGrade))
			return this.bestCutoffPremium;
		else if("diesel".equals(fuelGrade))
			return this.bestCutoffDiesel;
		else
			return this.bestCutoffRegular;
	}

	/**
	 * Same lookup as getBestCutoff but over the good cutoffs, with the same fallback: "Premium"
	 * with a capital letter returns goodCutoffRegular.
	 */
	public double getGoodCutoff(String fuelGrade)
	{
		if("regular".equals(fuelGrade))
			return this.goodCutoffRegular;
		else if("midgrade".equals(fuelGrade))
			return this.goodCutoffMidgrade;
		else if("premium".equals(fuelGrade))
			return this.goodCutoffPremium;
		else if("diesel".equals(fuelGrade))
			return this.goodCutoffDiesel;
		else
			return this.goodCutoffRegular;
	}
	
	/**
	 * Blob keys equal the field names; marshall and unmarshall must use the same key for each
	 * value.
	 */
	private static final String BEST_DIESEL_KEY = "bestDiesel";
	private static final String BEST_MIDGRADE_KEY = "bestMidgrade";
	private static final String BEST_PREMIUM_KEY = "bestPremium";
	private static final String BEST_REGULAR_KEY = "bestRegular";
	private static final String BEST_CUTOFF_DIESEL_KEY = "bestCutoffDiesel";
	private static final String BEST_CUTOFF_MIDGRADE_KEY = "bestCutoffMidgrade";
	private static final String BEST_CUTOFF_PREMIUM_KEY = "bestCutoffPremium";
	private static final String BEST_CUTOFF_REGULAR_KEY = "bestCutoffRegular";
	private static final String GOOD_CUTOFF_DIESEL_KEY = "goodCutoffDiesel";
	private static final String GOOD_CUTOFF_MIDGRADE_KEY = "goodCutoffMidgrade";
	private static final String GOOD_CUTOFF_PREMIUM_KEY = "goodCutoffPremium";
	private static final String GOOD_CUTOFF_REGULAR_KEY = "goodCutoffRegular";
	private static final String WORST_DIESEL_KEY = "worstDiesel";
	private static final String WORST_MIDGRADE_KEY = "worstMidgrade";
	private static final String WORST_PREMIUM_KEY = "worstPremium";
	private static final String WORST_REGULAR_KEY = "worstRegular";
	
	/**
	 * Every value is written as a double, so unmarshall must read each one with readDouble under
	 * the same key.
	 */
	@Override
	public byte[] marshall()
	{
		DataBlobStream stream = new DataBlobStream();
		stream.write(BEST_DIESEL_KEY, this.bestDiesel);
		stream.write(BEST_MIDGRADE_KEY, this.bestMidgrade);
		stream.write(BEST_PREMIUM_KEY, this.bestPremium);
		stream.write(BEST_REGULAR_KEY, this.bestRegular);
		stream.write(BEST_CUTOFF_DIESEL_KEY, this.bestCutoffDiesel);
		stream.write(BEST_CUTOFF_MIDGRADE_KEY, this.bestCutoffMidgrade);
		stream.write(BEST_CUTOFF_PREMIUM_KEY, this.bestCutoffPremium);
		stream.write(BEST_CUTOFF_REGULAR_KEY, this.bestCutoffRegular);
		stream.write(GOOD_CUTOFF_DIESEL_KEY, this.goodCutoffDiesel);
		stream.write(GOOD_CUTOFF_MIDGRADE_KEY, this.goodCutoffMidgrade);
		stream.write(GOOD_CUTOFF_PREMIUM_KEY, this.goodCutoffPremium);
		stream.write(GOOD_CUTOFF_REGULAR_KEY, this.goodCutoffRegular);
		stream.write(WORST_DIESEL_KEY, this.worstDiesel);
		stream.write(WORST_MIDGRADE_KEY, this.worstMidgrade);
		stream.write(WORST_PREMIUM_KEY, this.worstPremium);
		stream.write(WORST_REGULAR_KEY, this.worstRegular);
		
		return stream.marshall();
	}

	@Override
	public void unmarshall(byte[] bytes)
	{
		DataBlobStream stream = new DataBlobStream(bytes);
		this.bestDiesel = stream.readDouble(BEST_DIESEL_KEY);
		this.bestMidgrade = stream.readDouble(BEST_MIDGRADE_KEY);
		this.bestPremium = stream.readDouble(BEST_PREMIUM_KEY);
		this.bestRegular = stream.readDouble(BEST_REGULAR_KEY);
		this.bestCutoffDiesel = stream.readDouble(BEST_CUTOFF_DIESEL_KEY);
		this.bestCutoffMidgrade = stream.readDouble(BEST_CUTOFF_MIDGRADE_KEY);
		this.bestCutoffPremium = stream.readDouble(BEST_CUTOFF_PREMIUM_KEY);
		this.bestCutoffRegular = stream.readDouble(BEST_CUTOFF_REGULAR_KEY);
		this.goodCutoffDiesel = stream.readDouble(GOOD_CUTOFF_DIESEL_KEY);
		this.goodCutoffMidgrade = stream.readDouble(GOOD_CUTOFF_MIDGRADE_KEY);
		this.goodCutoffPremium = stream.readDouble(GOOD_CUTOFF_PREMIUM_KEY);
		this.goodCutoffRegular = stream.readDouble(GOOD_CUTOFF_REGULAR_KEY);
		this.worstDiesel = stream.readDouble(WORST_DIESEL_KEY);
		this.worstMidgrade = stream.readDouble(WORST_MIDGRADE_KEY);
		this.worstPremium = stream.readDouble(WORST_PREMIUM_KEY);
		this.worstRegular = stream.readDouble(WORST_REGULAR_KEY);
	}
	
    /**
     * Builds an empty ranking and fills it with the inherited readFromParcel.
     */
    public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
		public GasPricesRanking createFromParcel(Parcel in) {
			GasPricesRanking b = new GasPricesRanking();
			b.readFromParcel(in);
			return b;
		}
		
		public GasPricesRanking[] newArray(int size) {
			return new GasPricesRanking[size];
		}
    };
}
