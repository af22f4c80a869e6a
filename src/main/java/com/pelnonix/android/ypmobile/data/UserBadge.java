/*
 * Parses a user badge's type and its start and end dates from JSON, and stores them in a
 * DataBlobStream, using DataUtil for the date fields.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.DataUtil;
import com.pelnonix.android.util.JSONUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBadge extends DataBlob {
    public String type;
    public Date startDate;
    public Date endDate;

    /**
     * "type" is required: if it is missing, the JSONException skips both dates and the badge is
     * returned with all fields null. Each date is parsed on its own, so a bad start date leaves
     * startDate null while endDate is still read.
     */
    public static UserBadge parse(JSONObject jsonObject) {
        // Expects text such as "2015-06-01 00:00:00 -0700", where the trailing zone fixes the
        // instant.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);
        UserBadge badge = new UserBadge();
        try {
            badge.type = jsonObject.getString("type");
            try {
                badge.startDate = dateFormat.parse(JSONUtil.optString(jsonObject, "start_date"));
                // nudge a start date at the epoch so it is not the zero value
                if (badge.startDate.equals(new Date(0))) {
                    // For example, "1970-01-01 00:00:00 +0000" parses to 0 ms and becomes 1 ms.
                    // The Date object is changed in place.
                    badge.startDate.setTime(badge.startDate.getTime() + 1);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                badge.endDate = dateFormat.parse(JSONUtil.optString(jsonObject, "end_date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return badge;
    }

    /**
     * Key names must match those in unmarshall, and both sides go through DataUtil for the dates
     * so their encoding stays symmetric.
     */
    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("type", type);
        DataUtil.writeDate(stream, "startDate", startDate);
        DataUtil.writeDate(stream, "endDate", endDate);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);
        type = stream.readString("type");
        startDate = DataUtil.readDate(stream, "startDate");
        endDate = DataUtil.readDate(stream, "endDate");
    }



    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UserBadge>() {
        public UserBadge createFromParcel(Parcel in) {
            UserBadge badge = new UserBadge();
            badge.readFromParcel(in);
            return badge;
        }

        public UserBadge[] newArray(int size) {
            return new UserBadge[size];
        }
    };
}
