/*
 * Wraps a list of past search entries parsed from the "activities" array and stores them as a
 * DataBlob array. concatenateListings merges a newer batch into an existing object, putting newer
 * entries first.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHistorySearches extends DataBlob {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MyHistorySearches>() {
        public MyHistorySearches createFromParcel(Parcel source) {
            MyHistorySearches results = new MyHistorySearches();
            results.readFromParcel(source);
            return results;
        }

        public MyHistorySearches[] newArray(int size) {
            return new MyHistorySearches[size];
        }
    };
    /**
     * parse sets this from the array length. marshall does not write it, so an instance restored
     * through unmarshall keeps 0.
     */
    public int itemCount = 0;
    public MyHistorySearchesResult[] searches;

    public static MyHistorySearches parse(JSONObject json) {
        JSONArray searchList = json.optJSONArray("activities");
        MyHistorySearches searches = new MyHistorySearches();
        // Without an "activities" array, searches stays null and itemCount stays 0.
        if (searchList != null) {
            searches.itemCount = searchList.length();
            searches.searches = MyHistorySearchesResult.parseArray(searchList);
        }
        return searches;
    }

    /**
     * If modifiedResults or its array is null, results is returned unchanged, even when it is
     * null. If results has no array, modifiedResults is returned and takes over results' itemCount
     * when results exists. Otherwise, results is changed in place: old [a, b] and new [c] give [c,
     * a, b]. Its itemCount is not updated.
     */
    public static MyHistorySearches concatenateListings(MyHistorySearches results, MyHistorySearches modifiedResults) {
        if (!(modifiedResults == null || modifiedResults.searches == null)) {
            if (results == null || results.searches == null) {
                if (results != null) {
                    modifiedResults.itemCount = results.itemCount;
                }
                results = modifiedResults;
            } else {
                MyHistorySearchesResult[] resultArray = results.searches;
                results.searches = new MyHistorySearchesResult[(resultArray.length + modifiedResults.searches.length)];
                int totalLength = 0;
                for (int i = 0; i < modifiedResults.searches.length; i++) {
                    totalLength++;
                    results.searches[i] = modifiedResults.searches[i];
                }
                // totalLength starts at the number of new entries already copied, so each old
                // entry goes into the next free slot after them.
                for (MyHistorySearchesResult r : resultArray) {
                    MyHistorySearchesResult[] combined = results.searches;
                    int nextIndex = totalLength + 1;
                    combined[totalLength] = r;
                    totalLength = nextIndex;
                }
            }
        }
        return results;
    }

    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("searches", this.searches);
        return stream.marshall();
    }

    public void unmarshall(byte[] memento) {
        DataBlobStream stream = new DataBlobStream(memento);
        this.searches = stream.readDataBlobArray("searches", MyHistorySearchesResult.class);
    }
}
