package com.pelnonix.android.ypmobile.data.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One rating attribute by its API id, with the keyword shown for a good and for a bad rating.
 * The column names are the RatingAttribute field names, so a row reads straight into one.
 */
@Entity(tableName = "rating_attributes")
public class RatingAttributeEntity {
    @PrimaryKey
    public int id;
    public String name;
    public String positiveAttribute;
    public String negativeAttribute;
}
