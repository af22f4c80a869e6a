/*
 * Holds one autosuggest category entry. parse builds it from a JSON object's description and
 * serv_code, and parseArray maps a JSON array item by item. marshall and unmarshall store the two
 * fields under string keys through DataBlobStream, and CREATOR rebuilds an instance from a Parcel
 * through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutosuggestCategories extends DataBlob {

    public String suggestion;
    public int servCode;


    public static AutosuggestCategories parse(JSONObject obj) {
        AutosuggestCategories autosuggest = new AutosuggestCategories();

        autosuggest.suggestion = JSONUtil.optString(obj, "description");
        // org.json's optInt gives 0 when serv_code is missing or not numeric.
        autosuggest.servCode = obj.optInt("serv_code");

        return autosuggest;
    }

    /**
     * Returns null for null input, and otherwise an array the same length as the input. An entry
     * that is not a JSON object leaves a null slot, so [object, 5, object] gives [item, null,
     * item].
     */
    public static AutosuggestCategories[] parseArray(JSONArray list) {
        if (list != null) {
            AutosuggestCategories[] autosuggestList = new AutosuggestCategories[list.length()];
            int length = list.length();
            for (int i = 0; i < length; i++) {
                JSONObject comp = list.optJSONObject(i);
                if (comp != null) {
                    autosuggestList[i] = parse(comp);
                }
            }
            return autosuggestList;
        } else {
            return null;
        }
    }

    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        // These keys must match the ones read in unmarshall, because fields are looked up by name.
        stream.write("suggestion", suggestion);
        stream.write("servCode", servCode);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);
        suggestion = stream.readString("suggestion");
        servCode = stream.readInt("servCode");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AutosuggestCategories createFromParcel(Parcel source) {
            AutosuggestCategories autosuggest = new AutosuggestCategories();
            autosuggest.readFromParcel(source);
            return autosuggest;
        }

        @Override
        public AutosuggestCategories[] newArray(int size) {
            return new AutosuggestCategories[size];
        }
    };
}
