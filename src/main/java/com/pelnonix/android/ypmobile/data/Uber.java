/*
 * Carries ride coordinates, a price estimate, a product id and an address. marshall writes each
 * field under its own key into a DataBlobStream, and unmarshall reads them back by the same keys.
 * The CREATOR rebuilds an instance from a Parcel through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

/**
 * A ride to a business: pickup and drop-off points, the lowest price estimate and its product,
 * and the drop-off address (URI-encoded) the ride apps are given.
 */
public class Uber extends DataBlob {

    /**
     * Creates a fresh Uber per parcel and fills it only through readFromParcel, so the default
     * constructor must stay available.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Uber>() {
        public Uber createFromParcel(Parcel parcel) {
            Uber uber = new Uber();
            uber.readFromParcel(parcel);
            return uber;
        }

        public Uber[] newArray(int size) {
            return new Uber[size];
        }
    };

    public double pickupLatitude;
    public double pickupLongitude;
    public double dropoffLatitude;
    public double dropoffLongitude;
    /**
     * The estimate is kept as text, not as a number.
     */
    public String priceEstimate;
    public String productId;
    public String address;

    /**
     * The keys here and in unmarshall must stay identical; a key changed on one side loses that
     * field from blobs written before the change.
     */
    @Override
    public byte[] marshall() {
        DataBlobStream out = new DataBlobStream();
        out.write("pickupLatitude", pickupLatitude);
        out.write("pickupLongitude", pickupLongitude);
        out.write("dropoffLatitude", dropoffLatitude);
        out.write("dropoffLongitude", dropoffLongitude);
        out.write("priceEstimate", priceEstimate);
        out.write("productId", productId);
        out.write("address", address);
        return out.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream in = new DataBlobStream(data);
        pickupLatitude = in.readDouble("pickupLatitude");
        pickupLongitude = in.readDouble("pickupLongitude");
        dropoffLatitude = in.readDouble("dropoffLatitude");
        dropoffLongitude = in.readDouble("dropoffLongitude");
        priceEstimate = in.readString("priceEstimate");
        productId = in.readString("productId");
        address = in.readString("address");
    }
}
