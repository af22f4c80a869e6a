package com.pelnonix.android.ypmobile.data.room;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RoomWarnings;

import com.pelnonix.android.ypmobile.data.RatingAttribute;

import java.util.List;

@Dao
public interface RatingAttributesDao {
    @Query("SELECT positiveAttribute FROM rating_attributes")
    List<String> getPositiveRatingAttributes();

    @Query("SELECT negativeAttribute FROM rating_attributes")
    List<String> getNegativeRatingAttributes();

    /** Null when the id is not in the table. score and active are not stored, so they stay 0/false. */
    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT id, name, positiveAttribute, negativeAttribute, 0 AS score, 0 AS active FROM rating_attributes WHERE id = :id")
    RatingAttribute getRatingAttributeById(int id);
}
