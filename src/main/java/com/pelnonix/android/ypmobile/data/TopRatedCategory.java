/*
 * A category with a display name, a search term and an optional list of subcategories, passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TopRatedCategory implements Parcelable {

    public String categoryName;
    public String categorySearchTerm;
    public List<TopRatedSubCategory> childCategories;

    public static final Parcelable.Creator<TopRatedCategory> CREATOR = new Parcelable.Creator<TopRatedCategory>() {
        @Override
        public TopRatedCategory createFromParcel(Parcel in) {
            return new TopRatedCategory(in);
        }

        @Override
        public TopRatedCategory[] newArray(int size) {
            return new TopRatedCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(categoryName);
        dest.writeString(categorySearchTerm);
        // A flag byte keeps null apart from an empty list. Null writes 0 and reads back as null.
        // An empty list writes 1, then the list, and reads back as an empty ArrayList.
        if (childCategories == null){
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(childCategories);
        }
    }

    public TopRatedCategory() {
    }

    protected TopRatedCategory(Parcel in) {
        categoryName = in.readString();
        categorySearchTerm = in.readString();
        // The subcategory class loader lets readList find each element's CREATOR.
        if (in.readByte() == 0x01) {
            childCategories = new ArrayList<TopRatedSubCategory>();
            in.readList(childCategories, TopRatedSubCategory.class.getClassLoader());
        } else {
            childCategories = null;
        }
    }
}
