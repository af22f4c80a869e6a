package com.pelnonix.android.ypmobile.data.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The rating attributes database. Data.getAppDB() builds it from the bundled asset
 * rating_attributes_by_category.db, whose table must match RatingAttributeEntity.
 */
@Database(entities = {RatingAttributeEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract RatingAttributesDao ratingAttributesDao();
}
