/*
 * Bundles a BusinessPhoto with its caption and the name and id of the business it belongs to, so
 * the group can be passed in a Parcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadedPhoto implements Parcelable {

    public BusinessPhoto businessPhoto;
    public String caption;
    public String businessName;
    public String businessYpid;

    public UploadedPhoto(BusinessPhoto businessPhoto, String caption, String businessName, String businessYpid) {
        this.businessPhoto = businessPhoto;
        this.caption = caption;
        this.businessName = businessName;
        this.businessYpid = businessYpid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the photo's class name so the reader below can rebuild it. The
        // photo must be read first, before the three strings.
        dest.writeParcelable(businessPhoto, flags);
        dest.writeString(caption);
        dest.writeString(businessName);
        dest.writeString(businessYpid);
    }

    public UploadedPhoto() {
    }

    protected UploadedPhoto(Parcel in) {
        // BusinessPhoto's class loader is passed so the nested object's CREATOR can be found.
        this.businessPhoto = in.readParcelable(BusinessPhoto.class.getClassLoader());
        this.caption = in.readString();
        this.businessName = in.readString();
        this.businessYpid = in.readString();
    }

    public static final Parcelable.Creator<UploadedPhoto> CREATOR = new Parcelable.Creator<UploadedPhoto>() {
        public UploadedPhoto createFromParcel(Parcel source) {
            return new UploadedPhoto(source);
        }

        public UploadedPhoto[] newArray(int size) {
            return new UploadedPhoto[size];
        }
    };
}
