/*
 * Holds one page of history activities parsed from a JSON "activities" array. It is stored through
 * DataBlobStream under named keys and rebuilt from a Parcel through CREATOR. concatenateListings
 * merges a newly loaded page onto the entries already held, so the caller keeps one growing result
 * with older entries first.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHistoryActivitiesResult extends DataBlob{
  public int itemCount; //total number of records of the entire result (for paging)
  public MyHistoryBusiness[] businesses;

  @Override
  public byte[] marshall() {
    DataBlobStream stream = new DataBlobStream();
    stream.write("businesses", businesses);
    stream.write("itemCount", itemCount);
    return stream.marshall();
  }

  @Override
  public void unmarshall(byte[] data) {
    DataBlobStream stream = new DataBlobStream(data);
    businesses = (MyHistoryBusiness[]) stream.readDataBlobArray("businesses", MyHistoryBusiness.class);
    itemCount = stream.readInt("itemCount");
  }
    /**
     * Builds a new array of previous's businesses followed by current's, stores it on current and
     * returns current, which keeps its own itemCount. For example, 20 previous and 10 current
     * entries give a 30-entry array in that order. Either argument may be null.
     */
    public static MyHistoryActivitiesResult concatenateListings(MyHistoryActivitiesResult current, MyHistoryActivitiesResult previous){
        if ( previous != null && previous.businesses != null ){
            if ( current != null && current.businesses != null ){
                //create new array to hold all businesses
                MyHistoryBusiness[] businesses = new MyHistoryBusiness[current.businesses.length + previous.businesses.length];
                int i = 0;
                //put previous businesses first
                for (MyHistoryBusiness b : previous.businesses) {
                    businesses[i] = b;
                    i++;
                }
                for (MyHistoryBusiness b : current.businesses) {
                    businesses[i] = b;
                    i++;
                }
                //we've merged the businesses, so now update the latest result
                current.businesses = businesses;
                return current;
            } else {
                // When current is null or has no businesses, previous is returned instead. If
                // current exists, previous takes its itemCount so the total is the latest page's.
                if (current != null) {
                    previous.itemCount = current.itemCount;
                }
                return previous;
            }
        }
        // Reached when previous is null or has no businesses, so current is returned untouched,
        // possibly null.
        return current;
    }

    public static MyHistoryActivitiesResult parse(JSONObject data) throws JSONException{
        JSONArray businesses = data.optJSONArray("activities");
        MyHistoryActivitiesResult myResult = new MyHistoryActivitiesResult();
        // itemCount is never set here and stays 0. businesses stays null when "activities" is
        // missing or empty.
        if (businesses != null && businesses.length() > 0){
            myResult.businesses = MyHistoryBusiness.parseArray(businesses);
            return myResult;
        }
        return myResult;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
      public MyHistoryActivitiesResult createFromParcel(Parcel in) {
        MyHistoryActivitiesResult item = new MyHistoryActivitiesResult();
        item.readFromParcel(in);
        return item;
      }

      public MyHistoryActivitiesResult[] newArray(int size) {
        return new MyHistoryActivitiesResult[size];
      }
    };

}
