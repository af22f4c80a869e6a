/*
 * Copies seven values out of a JSON object, mapping snake_case keys such as landing_url onto
 * camelCase fields. It then stores them as a keyed DataBlobStream blob and restores them from it,
 * and a Parcel CREATOR rebuilds instances.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONObject;

public class MenuAttribution extends DataBlob {

    public String sourceCode = null;
    public String text = null;
    public String logo = null;
    public String landingUrl = null;
    public String disclaimer = null;
    public String referenceId = null;
    /**
     * Starts at -1, but parse overwrites it with optInt, which yields 0 when no_follow is absent
     * or cannot be read as a number. So -1 survives only on instances not built by parse.
     */
    public int noFollow = -1;

    /**
     * Never returns null; each missing key leaves its field at whatever JSONUtil.optString or
     * optInt gives back.
     */
    public static MenuAttribution parse(JSONObject jsonObject) {

        MenuAttribution menuAttribution = new MenuAttribution();

        menuAttribution.sourceCode = JSONUtil.optString(jsonObject, "source_code");
        menuAttribution.text = JSONUtil.optString(jsonObject, "text");
        menuAttribution.logo = JSONUtil.optString(jsonObject, "logo");
        menuAttribution.landingUrl = JSONUtil.optString(jsonObject, "landing_url");
        menuAttribution.disclaimer = JSONUtil.optString(jsonObject, "disclaimer");
        menuAttribution.referenceId = JSONUtil.optString(jsonObject, "reference_id");
        menuAttribution.noFollow = jsonObject.optInt("no_follow");

        return menuAttribution;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        // The key names are the field names, not the JSON keys, and unmarshall reads these same
        // names.
        stream.write("sourceCode", sourceCode);
        stream.write("text", text);
        stream.write("logo", logo);
        stream.write("landingUrl", landingUrl);
        stream.write("disclaimer", disclaimer);
        stream.write("referenceId", referenceId);
        stream.write("noFollow", noFollow);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall( byte[] blob )
    {
        DataBlobStream stream = new DataBlobStream( blob );

        sourceCode = stream.readString("sourceCode");
        text = stream.readString("text");
        logo = stream.readString("logo");
        landingUrl = stream.readString("landingUrl");
        disclaimer = stream.readString("disclaimer");
        referenceId = stream.readString("referenceId");
        // noFollow is read as an int to match the int written in marshall.
        noFollow = stream.readInt("noFollow");

    }

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public MenuAttribution createFromParcel( Parcel source )
        {
            // An empty instance is filled by the inherited readFromParcel.
            MenuAttribution obj = new MenuAttribution();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public MenuAttribution[] newArray( int size )
        {
            return new MenuAttribution[size];
        }
    };
}
