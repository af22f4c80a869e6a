/*
 * A subcategory name and search term that is carried inside a TopRatedCategory list as a
 * Parcelable.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TopRatedSubCategory implements Parcelable {

    public String subCategoryName;
    public String subCategorySearchTerm;

    public static final Parcelable.Creator<TopRatedSubCategory> CREATOR = new Parcelable.Creator<TopRatedSubCategory>() {
        @Override
        public TopRatedSubCategory createFromParcel(Parcel in) {
            return new TopRatedSubCategory(in);
        }

        @Override
        public TopRatedSubCategory[] newArray(int size) {
            return new TopRatedSubCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these two strings back in this same order. Swapping either
        // side would exchange the name and the search term.
        dest.writeString(subCategoryName);
        dest.writeString(subCategorySearchTerm);
    }

    public TopRatedSubCategory() {
    }

    /**
     * Used by CREATOR; null strings written above come back as null.
     */
    protected TopRatedSubCategory(Parcel in) {
        subCategoryName = in.readString();
        subCategorySearchTerm = in.readString();
    }
}
