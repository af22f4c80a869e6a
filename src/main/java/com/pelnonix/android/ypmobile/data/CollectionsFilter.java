/*
 * Turns search facets from a JSON response into filter entries, each holding a city and state pair
 * or a national flag plus a result count. parseFitlers walks the "facets" array: a "cityState"
 * facet's entries go through parseArray and parse, and a "natl" facet is scanned for the count to
 * put in an extra leading national entry. Entries are persisted by marshall and unmarshall through
 * DataBlobStream under named fields, and CREATOR rebuilds one from a Parcel via readFromParcel.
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

public class CollectionsFilter extends DataBlob {
    public int count;
    public boolean isNatl;
    public String state;
    public String city;

    /**
     * Builds one entry from a facet item whose "term" holds "city, state". For example,
     * "Springfield, IL" gives city "Springfield" and state "IL". Only the first two
     * comma-separated parts are used, and a term with no comma gives null.
     */
    public static CollectionsFilter parse(JSONObject json) {
        CollectionsFilter item = new CollectionsFilter();
        item.count = json.optInt("count");
        item.isNatl = false;
        String[] array = JSONUtil.optString(json, "term").split(",");
        // Fewer than two parts means no usable location, so the entry is dropped and null is
        // returned.
        if(array.length >= 2) {
            item.city = array[0].trim();
            item.state = array[1].trim();
        } else {
            item.state = "";
            item.city = "";
            item = null;
        }

        return item;
    }

    /**
     * The result has one slot per JSON element. Slots whose element is not an object, or whose
     * term has no comma, stay null, so callers must skip null entries.
     */
    public static CollectionsFilter[] parseArray(JSONArray json) {
        CollectionsFilter[] categories = new CollectionsFilter[json.length()];
        for (int index = 0, size = json.length(); index < size; ++index) {
            JSONObject item = json.optJSONObject(index);
            if (item != null) {
                categories[index] = parse(item);
            }
        }
        return categories;
    }

    /**
     * Returns null when there is no "cityState" facet and the national count is zero. getJSONArray
     * throws JSONException when "facets" is missing, or when a matching facet lacks "entries". If
     * several "cityState" facets appear, the last one replaces the earlier result.
     */
    public static CollectionsFilter[] parseFitlers(JSONObject json) throws JSONException {
        CollectionsFilter[] filters = null;
        JSONArray array = json.getJSONArray("facets");
        int natl_total = 0;
        for(int i = 0; i < array.length(); i++)
        {
            JSONObject item = array.optJSONObject(i);
            String facetName = JSONUtil.optString(item, "facet_name");
            // Facet names are compared ignoring case, so "CityState" and "NATL" also match.
            if(facetName != null)
                if(facetName.compareToIgnoreCase("cityState") == 0)
                {
                    JSONArray citiesJSON = item.getJSONArray("entries");
                    filters = parseArray(citiesJSON);
                }
                else if(facetName.compareToIgnoreCase("natl") == 0)
                {
                    JSONArray natlJSON = item.getJSONArray("entries");
                    if(natlJSON != null)
                    {
                        for(int j = 0; j < natlJSON.length(); j++)
                        {
                            JSONObject natlItem = natlJSON.optJSONObject(j);
                            if(natlItem != null)
                            {
                                String term = JSONUtil.optString(natlItem, "term");
                                if(term != null)
                                {
                                    // Only the entry whose term is exactly "T" carries the
                                    // national count. The break keeps the first such entry if
                                    // there are several.
                                    if(term.equals("T"))
                                    {
                                        natl_total = natlItem.optInt("count");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
        }

        // Prepend a national entry when the "natl" facet reports a count
        if(natl_total != 0)
        {
            // For example, three city filters and a national count of 12 give an array of four.
            // Slot 0 is the national entry, with city and state left null, and slots 1 to 3 hold
            // the city filters in their original order.
            CollectionsFilter[] filtersAll = new CollectionsFilter[(filters == null ? 0 : filters.length) + 1];
            filtersAll[0] = new CollectionsFilter();
            filtersAll[0].isNatl = true;
            filtersAll[0].count = natl_total;
            for(int i = 0; filters != null && i < filters.length; i++)
                filtersAll[i + 1] = filters[i];

            filters = filtersAll;
        }

        return filters;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<CollectionsFilter>() {
        public CollectionsFilter createFromParcel(Parcel in) {
            CollectionsFilter result = new CollectionsFilter();
            result.readFromParcel(in);
            return result;
        }

        public CollectionsFilter[] newArray(int size) {
            return new CollectionsFilter[size];
        }
    };

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall() {
        // Each field is written under a name that unmarshall reads back, so any field added here
        // needs a matching read there.
        DataBlobStream out = new DataBlobStream();

        out.write("city", city);
        out.write("count", count);
        out.write("isNatl", isNatl);
        out.write("state", state);

        return out.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream in = new DataBlobStream(data);

        city = in.readString("city");
        count = in.readInt("count");
        isNatl = in.readBoolean("isNatl");
        state = in.readString("state");

    }
}
