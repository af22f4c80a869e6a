/*
 * A named attribute with a checked state that can be parcelled and copied, and each copy keeps its
 * own isChecked flag.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPTAAttribute implements Parcelable, Cloneable {

    public String name;
    public boolean isChecked;

    public static final Parcelable.Creator<UserPTAAttribute> CREATOR = new Parcelable.Creator<UserPTAAttribute>() {
        @Override
        public UserPTAAttribute createFromParcel(Parcel in) {
            return new UserPTAAttribute(in);
        }

        @Override
        public UserPTAAttribute[] newArray(int size) {
            return new UserPTAAttribute[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // The boolean is stored as one byte. On reading, any nonzero byte counts as checked.
        dest.writeByte((byte) (this.isChecked ? 0x01 : 0x00));
    }

    public UserPTAAttribute() {
    }

    protected UserPTAAttribute(Parcel in) {
        this.name = in.readString();
        this.isChecked = in.readByte() != 0x00;
    }

    @Override
    public UserPTAAttribute clone() throws CloneNotSupportedException {
        try {
            return (UserPTAAttribute) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
