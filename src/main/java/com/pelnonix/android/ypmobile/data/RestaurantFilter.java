/*
 * Describes a restaurant search filter made of a distance, a radius object and a features value.
 * It is serialized by key through DataBlobStream and rebuilt from a Parcel through CREATOR.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

public class RestaurantFilter extends DataBlob{
    public double distance;
    public RestaurantRadius radius;
    public int features;
    @Override
    public boolean equals(Object o){
        if (!(o instanceof RestaurantFilter)){
            return false;
        }
        RestaurantFilter r = (RestaurantFilter)o;
        // Equality uses only features and distance. radius is ignored, so two filters that differ
        // only in radius compare equal.
        return this.features == r.features && this.distance == r.distance;
    }

    @Override
    public int hashCode(){
        // Folding distance == 0.0 to 0.0 gives -0.0 the same bits as 0.0, which matches equals,
        // where -0.0 == 0.0 is true. With features 3 and distance 0, bits is 0 and the hash is 93.
        long bits = Double.doubleToLongBits(distance == 0.0 ? 0.0 : distance);
        return 31 * features + (int)(bits ^ (bits >>> 32));
    }

  @Override
  public byte[] marshall() {
    DataBlobStream stream = new DataBlobStream();
    stream.write("distance", distance);
    stream.write("radius", radius);
    stream.write("features", features);
    return stream.marshall();
  }

  @Override
  public void unmarshall(byte[] data) {
    DataBlobStream stream = new DataBlobStream(data);
    distance = stream.readDouble("distance");
    radius = (RestaurantRadius) stream.readDataBlob("radius", RestaurantRadius.class);
    features = stream.readInt("features");
  }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public RestaurantFilter createFromParcel(Parcel in) {
      RestaurantFilter item = new RestaurantFilter();
      item.readFromParcel(in);
      return item;
    }

    public RestaurantFilter[] newArray(int size) {
      return new RestaurantFilter[size];
    }
  };
}
