/*
 * Wraps one history entry: a business together with when, of what type and under what label it
 * appeared. Entries are parsed from JSON, serialized through DataBlobStream by key, and rebuilt
 * from a Parcel through CREATOR. parseArray turns a JSON array into entries by calling parse for
 * each object element.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHistoryBusiness extends DataBlob{
  public Business business;
  public long timestamp;
  public String type;
  public String label;

  @Override
  public byte[] marshall() {
    DataBlobStream stream = new DataBlobStream();
    stream.write("business", business);
    stream.write("timestamp", timestamp);
    stream.write("type", type);
    stream.write("label", label);
    return stream.marshall();
  }

  @Override
  public void unmarshall(byte[] data) {
    DataBlobStream stream = new DataBlobStream(data);
    business = (Business) stream.readDataBlob("business",Business.class);
    timestamp = stream.readLong("timestamp");
    type = stream.readString("type");
    label = stream.readString("label");
  }

  /**
   * Missing keys fall back to defaults: optLong gives 0 for "ts", and business stays null when
   * there is no "business" object.
   */
  public static MyHistoryBusiness parse(JSONObject myHistory) throws JSONException{
    JSONObject business = myHistory.optJSONObject("business");
    MyHistoryBusiness myHistoryBusiness = new MyHistoryBusiness();
    myHistoryBusiness.timestamp = myHistory.optLong("ts");
    myHistoryBusiness.type = JSONUtil.optString(myHistory,"type");
    myHistoryBusiness.label = JSONUtil.optString(myHistory,"label");
    if (business != null){
        myHistoryBusiness.business = Business.parse(business);
        // The reviewed flag is read from the outer history object, not from the business object.
        // It is stored only when a business was parsed.
        myHistoryBusiness.business.isReviewedByCurrentUser = myHistory.optBoolean("is_reviewed_by_current_user");
    }
    return myHistoryBusiness;
  }

  public static MyHistoryBusiness[] parseArray(JSONArray myHistory) throws JSONException{
      // The result has one slot per JSON element. Elements that are not objects leave null slots,
      // so callers must expect nulls.
      MyHistoryBusiness[] myHistoryBusinessArray = new MyHistoryBusiness[myHistory.length()];
      for (int i = 0, length = myHistory.length(); i < length; i++) {
          JSONObject item = myHistory.optJSONObject(i);
          if (item != null) {
              myHistoryBusinessArray[i] = parse(item);
          }
      }
      return myHistoryBusinessArray;
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public MyHistoryBusiness createFromParcel(Parcel in) {
      MyHistoryBusiness item = new MyHistoryBusiness();
      item.readFromParcel(in);
      return item;
    }

    public MyHistoryBusiness[] newArray(int size) {
      return new MyHistoryBusiness[size];
    }
  };
}
