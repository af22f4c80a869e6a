/*
 * Turns one menu entry JSON object into a flat record of names, description, order, spice level,
 * allergen and restriction lists and a price array, and stores all of it as a keyed DataBlobStream
 * blob. Prices are delegated to MenuItemPrice.parseArray and nested as a blob array. Menu.parse
 * creates these records and either keeps them on the menu or attaches them to the section before
 * them.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItem extends DataBlob {

    /**
     * Filled from the JSON key id.
     */
    public String mid = null;
    public String title = null;
    public String name = null;
    public String desc = null;
    public String type = null;
    /**
     * This is 0 when orderNum is absent, since optInt falls back to 0.
     */
    public int orderNum = 0;
    public String[] allergens = null;
    public String[] allergenFree = null;
    public String[] restrictions = null;
    public String spicy = null;
    public MenuItemPrice[] prices = null;

    public static MenuItem parse(JSONObject jsonObject) {

        MenuItem menuItem = new MenuItem();

        menuItem.mid = JSONUtil.optString(jsonObject, "id");
        menuItem.title = JSONUtil.optString(jsonObject, "title");
        menuItem.name = JSONUtil.optString(jsonObject, "name");
        menuItem.desc = JSONUtil.optString(jsonObject, "desc");
        menuItem.type = JSONUtil.optString(jsonObject, "type");
        menuItem.orderNum = jsonObject.optInt("orderNum");
        menuItem.spicy = JSONUtil.optString(jsonObject, "spicy");

        JSONArray jsonPricesArray = jsonObject.optJSONArray("prices");
        // prices can remain null even when the key exists, because parseArray returns null when no
        // entry is a JSON object, for example for an empty array.
        if (jsonPricesArray != null) {
            // Attempt to parse the prices.
            menuItem.prices = MenuItemPrice.parseArray(jsonPricesArray);
        }

        // Each list is read only when its key holds a JSON array, so a missing key or a non-array
        // value leaves the field null rather than empty.
        if (jsonObject.optJSONArray("allergens") != null) {
            menuItem.allergens = JSONUtil.optStringArray(jsonObject, "allergens");
        }

        if (jsonObject.optJSONArray("allergenFree") != null) {
            menuItem.allergenFree = JSONUtil.optStringArray(jsonObject, "allergenFree");
        }

        if (jsonObject.optJSONArray("restrictions") != null) {
            menuItem.restrictions = JSONUtil.optStringArray(jsonObject, "restrictions");
        }

        return menuItem;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        stream.write("mid", mid);
        stream.write("title", title);
        stream.write("name", name);
        stream.write("desc", desc);
        stream.write("type", type);
        stream.write("orderNum", orderNum);
        stream.write("spicy", spicy);
        // The nested MenuItemPrice objects are written under one key and read back with
        // MenuItemPrice.class in unmarshall.
        stream.write("prices", prices);
        stream.write("allergens", allergens);
        stream.write("allergenFree", allergenFree);
        stream.write("restrictions", restrictions);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall( byte[] blob )
    {
        DataBlobStream stream = new DataBlobStream( blob );

        mid = stream.readString("mid");
        title = stream.readString("title");
        name = stream.readString("name");
        desc = stream.readString("desc");
        type = stream.readString("type");
        orderNum = stream.readInt("orderNum");
        spicy = stream.readString("spicy");
        // The element class tells the stream which type to rebuild for each entry.
        prices = (MenuItemPrice[]) stream.readDataBlobArray("prices", MenuItemPrice.class);
        allergens = stream.readStringArray("allergens");
        allergenFree = stream.readStringArray("allergenFree");
        restrictions = stream.readStringArray("restrictions");

    }

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public MenuItem createFromParcel( Parcel source )
        {
            // An empty instance is filled by the inherited readFromParcel.
            MenuItem obj = new MenuItem();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public MenuItem[] newArray( int size )
        {
            return new MenuItem[size];
        }
    };
}
