/*
 * Pulls a ticket purchase link from a nested ticket_offer object and a company name from a JSON
 * object, and stores both as a keyed DataBlobStream blob that can also travel in a Parcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONObject;

public class MovieTicketAffiliates extends DataBlob
{
	public String purchaseUri;
	public String company;
	
	public static MovieTicketAffiliates parse(JSONObject jsonObject) {
		
		MovieTicketAffiliates mta = new MovieTicketAffiliates();
        
		JSONObject ticketOffer = jsonObject.optJSONObject("ticket_offer");
		// A missing or empty ticket_offer leaves purchaseUri null. A ticket_offer present without
		// purchase_uri gives an empty string, since optString falls back to an empty string.
		if (ticketOffer != null && ticketOffer.length() > 0)
		{
			mta.purchaseUri = ticketOffer.optString("purchase_uri");
		}
		// Uses JSONObject.optString directly, so a missing company yields an empty string rather
		// than null.
		mta.company = jsonObject.optString("company");
		
    	return mta;
	}
	
	
    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        stream.write("purchaseUri", purchaseUri);
        stream.write("company", company);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall( byte[] blob )
    {
        DataBlobStream stream = new DataBlobStream( blob );

        purchaseUri = stream.readString("purchaseUri");
        company = stream.readString("company");
    }

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public MovieTicketAffiliates createFromParcel( Parcel source )
        {
        	// An empty instance is filled by the inherited readFromParcel.
        	MovieTicketAffiliates obj = new MovieTicketAffiliates();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public MovieTicketAffiliates[] newArray( int size )
        {
            return new MovieTicketAffiliates[size];
        }
    };	
}
