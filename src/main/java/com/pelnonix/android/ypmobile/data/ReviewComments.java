/*
 * Represents one comment on a review: its body, id, created and updated times, suppression flag
 * and the author's profile. parse reads these from JSON, using UserProfile.parse for the nested
 * "user_info". parseArray maps parse over an array. marshall and unmarshall persist the fields
 * through DataBlobStream, with the dates stored as epoch milliseconds and the profile stored as a
 * nested blob.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewComments extends DataBlob {
    public String body = null;
    public String commentId = null;
    public Date createdAt = null;
    public Date updatedAt = null;
    public UserProfile userProfile = null;
    public int suppressed = 0;

    /**
     * A new SimpleDateFormat is created on each call. For each date, a missing key (JSONException
     * from getString) or an unparsable value prints a stack trace and leaves that date null.
     */
    public static ReviewComments parse(JSONObject json) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);
        ReviewComments reviewComments = new ReviewComments();
        reviewComments.body = JSONUtil.optString(json, "body");
        reviewComments.commentId = JSONUtil.optString(json, "id");
        try {
            reviewComments.createdAt = sdf.parse(json.getString("created_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            reviewComments.updatedAt = sdf.parse(json.getString("updated_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing "suppressed" key yields 0.
        reviewComments.suppressed = json.optInt("suppressed");

        JSONObject userInfo = json.optJSONObject("user_info");
        // Without a "user_info" object, userProfile stays null.
        if(userInfo != null)
            reviewComments.userProfile = UserProfile.parse(userInfo);

        return reviewComments;
    }

    /**
     * Slots whose JSON element is not an object stay null.
     */
    public static ReviewComments[] parseArray(JSONArray json) {
        ReviewComments[] reviewComments = new ReviewComments[json.length()];
        for ( int index = 0, size = json.length(); index < size; ++index ) {
            JSONObject item = json.optJSONObject(index);
            if ( item != null ) {
                reviewComments[index] = parse(item);
            }
        }
        return reviewComments;
    }

    /**
     * Missing dates are written as 0, which readDate maps back to null.
     */
    private void writeDate(DataBlobStream out, String string, Date date1)
    {

        if (date1 != null)
            out.write(string, date1.getTime());
        else
            out.write(string, 0L);

    }

    private Date readDate(DataBlobStream in, String string)
    {

        long t = in.readLong(string);
        return (t == 0) ? null :new Date(t);

    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {

        DataBlobStream out = new DataBlobStream();
        out.write("body", body);
        out.write("commentId", commentId);

        writeDate(out, "createdAt", createdAt);
        writeDate(out, "updatedAt", updatedAt);

        // The profile is stored as a nested blob. unmarshall rebuilds it with readDataBlob and the
        // UserProfile class.
        out.write("userProfile",userProfile);
        out.write("suppressed",suppressed);

        return out.marshall();
    }


    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */


    @Override
    public void unmarshall(byte[] data)
    {

        DataBlobStream in = new DataBlobStream(data);

        body = in.readString("body");
        commentId = in.readString("commentId");
        createdAt = readDate(in, "createdAt");
        updatedAt = readDate(in, "updatedAt");
        userProfile = in.readDataBlob("userProfile", UserProfile.class);
        suppressed = in.readInt("suppressed");


    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ReviewComments>() {
        public ReviewComments createFromParcel(Parcel in) {
            ReviewComments reviewComments = new ReviewComments();
            reviewComments.readFromParcel(in);
            return reviewComments;
        }
        public ReviewComments[] newArray(int size) {
            return new ReviewComments[size];
        }
    };

}
