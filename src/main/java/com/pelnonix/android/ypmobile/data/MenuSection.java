/*
 * Holds one section of a menu, copied from a JSON entry, together with the items that belong under
 * it, and stores it as a keyed DataBlobStream blob that can also travel in a Parcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONObject;

public class MenuSection extends DataBlob {

    public String name = null;
    public String title = null;
    public String type = null;
    public String sid = null;
    public String desc = null;
    public int orderNum = 0;
    /**
     * parse never fills this. Menu.parse assigns the items that follow the section in the entries
     * array, and drops sections whose items are still null.
     */
    public MenuItem[] items = null;

    public static MenuSection parse(JSONObject jsonObject) {

        MenuSection menuSection = new MenuSection();

        menuSection.name = JSONUtil.optString(jsonObject, "name");
        menuSection.title = JSONUtil.optString(jsonObject, "title");
        menuSection.type = JSONUtil.optString(jsonObject, "type");
        // sid comes from the JSON key id.
        menuSection.sid = JSONUtil.optString(jsonObject, "id");
        menuSection.desc = JSONUtil.optString(jsonObject, "desc");
        // optInt gives 0 when orderNum is absent.
        menuSection.orderNum = jsonObject.optInt("orderNum");

        // Returns a section even when every key is missing.
        return menuSection;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        stream.write("name", name);
        stream.write("title", title);
        stream.write("type", type);
        stream.write("sid", sid);
        stream.write("desc", desc);
        stream.write("orderNum", orderNum);
        // The item array is written under one key and read back in unmarshall as MenuItem objects
        // by passing MenuItem.class.
        stream.write("items", items);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall( byte[] blob )
    {
        DataBlobStream stream = new DataBlobStream( blob );

        name = stream.readString("name");
        title = stream.readString("title");
        type = stream.readString("type");
        sid = stream.readString("sid");
        desc = stream.readString("desc");
        orderNum = stream.readInt("orderNum");
        items = (MenuItem[]) stream.readDataBlobArray("items", MenuItem.class);

    }

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public MenuSection createFromParcel( Parcel source )
        {
            // An empty instance is filled by the inherited readFromParcel.
            MenuSection obj = new MenuSection();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public MenuSection[] newArray( int size )
        {
            return new MenuSection[size];
        }
    };
}
