/*
 * Holds one rating attribute score on a review (name, id, score and an active flag) and converts
 * it to and from a keyed DataBlobStream byte form. CREATOR rebuilds it from a Parcel through the
 * inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

public class ReviewRatingAttribute extends DataBlob
{
    public String name;
    public int id;
    public int score = 0;
    public boolean active;

    /**
     * Used by the JSON parsers and by CREATOR, which create an empty instance and fill its fields
     * afterwards.
     */
    public ReviewRatingAttribute(){

    }

    /**
     * Leaves active at its default, false.
     */
    public ReviewRatingAttribute(int id, String name, int score) {
        this.id = id;
        this.name = name;
        this.score = score;
    }

    @Override
    public byte[] marshall() {
        DataBlobStream out = new DataBlobStream();

        out.write("name", name);
        out.write("id", id);
        out.write("score", score);
        out.write("active", active);

        return out.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream in = new DataBlobStream(data);

        // These keys must match those written in marshall.
        name = in.readString("name");
        id = in.readInt("id");
        score = in.readInt("score");
        active = in.readBoolean("active");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ReviewRatingAttribute>() {
        public ReviewRatingAttribute createFromParcel(Parcel source) {
            ReviewRatingAttribute attributeScore = new ReviewRatingAttribute();
            attributeScore.readFromParcel(source);
            return attributeScore;
        }

        public ReviewRatingAttribute[] newArray(int size) {
            return (new ReviewRatingAttribute[size]);
        }
    };



}
