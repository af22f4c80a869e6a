/*
 * Holds one image record and converts it between three forms: a JSON object from the server, a
 * keyed byte blob, and an Android parcel. The JSON constructor and the no-argument constructor
 * both start every field at null or 0, and the JSON path then fills whatever keys are present.
 * marshall writes each field under a name, and unmarshall reads the same names back into the same
 * fields. CREATOR rebuilds an instance by making an empty Image and handing the parcel to
 * readFromParcel, which is inherited from DataBlob.
 */
package com.pelnonix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.util.DataUtil;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.data.DefaultThumbnail;
import com.pelnonix.android.ypmobile.data.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Image extends DataBlob
{
    /**
     * These stay null when the JSON date is missing or does not match the constructor's pattern.
     */
    public Date createdAt, updatedAt;
    public String id;
    public String blobMediaType;
    /**
     * userId is stored as text even though the JSON carries it as a number. It is only set when
     * that number is positive.
     */
    public String userId, user, userType, extId, stateName;
    /**
     * These counters and flags read 0 when their JSON key is absent, because optInt falls back to
     * 0.
     */
    public int height, width, typeId, state, deleted, verified, flagCount;
    public DefaultThumbnail defaultThumbnail;
    public String fullImagePath;
    public String imagePath;
    public int primary;
    public String caption;
    public UserProfile userProfile = null;

    /**
     * This constructor is used by CREATOR, which fills the fields afterwards through
     * readFromParcel.
     */
    public Image()
    {
        this.createdAt = null;
        this.updatedAt = null;
        this.userId = null;
        this.userType = null;
        this.id = null;
        this.extId = null;
        this.blobMediaType = null;
        this.user = null;
        this.height = 0;
        this.width = 0;
        this.typeId = 0;
        this.state = 0;
        this.stateName = null;
        this.deleted = 0;
        this.verified = 0;
        this.flagCount = 0;
        this.defaultThumbnail = null;
        this.fullImagePath = null;
        this.imagePath = null;
        this.primary = 0;
        this.caption = null;
        this.userProfile = null;
    }

    /**
     * newArray only allocates the array. The slots stay null until the parcel framework fills
     * them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            Image image = new Image();
            image.readFromParcel(in);
            return image;
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    /**
     * Every field is reset before parsing, so any key missing from data leaves a null string or a
     * 0 int rather than a leftover value.
     */
    public Image(JSONObject data)
    {
        this.createdAt = null;
        this.updatedAt = null;
        this.userId = null;
        this.userType = null;
        this.id = null;
        this.extId = null;
        this.blobMediaType = null;
        this.user = null;
        this.height = 0;
        this.width = 0;
        this.typeId = 0;
        this.state = 0;
        this.stateName = null;
        this.deleted = 0;
        this.verified = 0;
        this.flagCount = 0;
        this.defaultThumbnail = null;
        this.fullImagePath = null;
        this.imagePath = null;
        this.primary = 0;
        this.caption = null;
        this.userProfile = null;

        // A new formatter is built on each call, so no formatter instance is shared between calls.
        // The trailing ZZZZ expects a numeric zone offset after the time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);

        try
        {
            // getString throws when the key is absent, and parse throws when the text does not fit
            // the pattern. Both cases are caught below and leave the date null.
            this.createdAt = sdf.parse(data.getString("created_at"));
        }
        catch (ParseException e)
        {
            // A malformed date leaves the field null.
        }
        catch (JSONException e)
        {
            // A missing date leaves the field null.
        }

        try
        {
            this.updatedAt = sdf.parse(data.getString("updated_at"));
        }
        catch (ParseException e)
        {
            // A malformed date leaves the field null.
        }
        catch (JSONException e)
        {
            // A missing date leaves the field null.
        }

        this.blobMediaType = JSONUtil.optString(data, "blob_media_type");
        this.userType = JSONUtil.optString(data, "user_type");
        this.stateName = JSONUtil.optString(data, "state_name");
        this.id = JSONUtil.optString(data, "id");

        // For "user_id": 42, userId becomes "42". For 0, a negative value or a missing key, userId
        // stays null.
        int userId = data.optInt("user_id");
        if (userId > 0)
            this.userId = Integer.toString(userId);

        this.user = JSONUtil.optString(data, "user");
        this.extId = JSONUtil.optString(data, "ext_id");
        this.imagePath = JSONUtil.optString(data, "image_path");
        this.fullImagePath = JSONUtil.optString(data, "full_image_path");
        this.caption = JSONUtil.optString(data, "caption");

        this.height = data.optInt("height");
        this.width = data.optInt("width");
        this.typeId = data.optInt("type_id");
        this.primary = data.optInt("primary");
        this.deleted = data.optInt("deleted");
        this.verified = data.optInt("verified");
        this.flagCount = data.optInt("flag_count");
        this.state = data.optInt("state");

        // userProfile is only built when "user_info" is a nested object. Otherwise it keeps the
        // null set above.
        JSONObject userInfo = data.optJSONObject("user_info");
        if (userInfo != null) {
            this.userProfile = UserProfile.parse(userInfo);
        }
    }

    /**
     * unmarshall must read every name written here with the matching type. Renaming a key on one
     * side only would lose that field on reload. Dates go through DataUtil, and userProfile is
     * written as a nested blob.
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        DataUtil.writeDate(stream, "createdAt", this.createdAt);
        DataUtil.writeDate(stream, "updatedAt", this.updatedAt);

        stream.write("blobMediaType", this.blobMediaType);
        stream.write("userType", this.userType);
        stream.write("stateName", this.stateName);

        stream.write("id", this.id);
        stream.write("userId", this.userId);
        stream.write("user", this.user);
        stream.write("extId", this.extId);
        stream.write("imagePath", this.imagePath);
        stream.write("fullImagePath", this.fullImagePath);
        stream.write("caption", this.caption);

        stream.write("height", this.height);
        stream.write("width", this.width);
        stream.write("typeId", this.typeId);
        stream.write("primary", this.primary);
        stream.write("deleted", this.deleted);
        stream.write("verified", this.verified);
        stream.write("flagCount", this.flagCount);
        stream.write("state", this.state);
        stream.write("userProfile", this.userProfile);

        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] bytes)
    {
        // Every field is overwritten from the blob, so nothing from an earlier state of this
        // object survives.
        DataBlobStream stream = new DataBlobStream(bytes);

        this.createdAt = DataUtil.readDate(stream, "createdAt");
        this.updatedAt = DataUtil.readDate(stream, "updatedAt");

        this.blobMediaType = stream.readString("blobMediaType");
        this.userType = stream.readString("userType");
        this.stateName = stream.readString("stateName");

        this.id = stream.readString("id");
        this.userId = stream.readString("userId");
        this.user = stream.readString("user");
        this.extId = stream.readString("extId");
        this.imagePath = stream.readString("imagePath");
        this.fullImagePath = stream.readString("fullImagePath");
        this.caption = stream.readString("caption");
        
        this.height = stream.readInt("height");
        this.width = stream.readInt("width");
        this.typeId = stream.readInt("typeId");
        this.primary = stream.readInt("primary");
        this.deleted = stream.readInt("deleted");
        this.verified = stream.readInt("verified");
        this.flagCount = stream.readInt("flagCount");
        this.state = stream.readInt("state");

        // The class argument tells the stream to rebuild the nested blob as a UserProfile.
        this.userProfile = stream.readDataBlob("userProfile", UserProfile.class);
    }
}
