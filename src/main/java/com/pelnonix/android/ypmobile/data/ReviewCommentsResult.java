/*
 * Bundles the comments on a review with a total count and a flag for whether commenting is
 * enabled. parse fills only the comment array from JSON; the other two fields are set elsewhere.
 * marshall and unmarshall persist all three through DataBlobStream, storing the comments as an
 * array of ReviewComments blobs.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;

public class ReviewCommentsResult extends DataBlob {
    public ReviewComments[] reviewComments;
    public int totalComments;
    public boolean isCommentingEnabled;

    /**
     * Fills the supplied item in place and returns that same item. When jsonComments is null,
     * reviewComments keeps its previous value. Otherwise, item must not be null.
     */
    public static ReviewCommentsResult parse(JSONArray jsonComments, ReviewCommentsResult item){
        if(jsonComments != null)
            item.reviewComments = ReviewComments.parseArray(jsonComments);

        return item;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {

        DataBlobStream out = new DataBlobStream();

        // The array is written as nested blobs, and unmarshall reads it back with
        // readDataBlobArray using the ReviewComments class.
        out.write("reviewComments",reviewComments);
        out.write("totalComments", totalComments);
        out.write("isCommentingEnabled", isCommentingEnabled);

        return out.marshall();
    }


    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */

    @Override
    public void unmarshall(byte[] data)
    {

        DataBlobStream in = new DataBlobStream(data);

        reviewComments = in.readDataBlobArray("reviewComments", ReviewComments.class);
        totalComments = in.readInt("totalComments");
        isCommentingEnabled = in.readBoolean("isCommentingEnabled");

    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ReviewCommentsResult>() {
        // Rebuilds the result from a Parcel by way of readFromParcel, which ends in unmarshall.
        public ReviewCommentsResult createFromParcel(Parcel in) {
            ReviewCommentsResult result = new ReviewCommentsResult();
            result.readFromParcel(in);
            return result;
        }
        public ReviewCommentsResult[] newArray(int size) {
            return new ReviewCommentsResult[size];
        }
    };
}
