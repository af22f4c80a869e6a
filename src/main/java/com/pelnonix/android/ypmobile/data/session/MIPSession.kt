/*
 * Holds business data (details, similar businesses, directions, reviews, showtimes, featured
 * collections, an Uber estimate, community events) and MyBook update ids, and announces changes
 * through fireSessionChange with the matching companion key. Every property setter and set*
 * function stores its value first and then fires, so a listener that reads the getter sees the new
 * value. marshall and unmarshall move a subset of the fields to and from a byte array, and both
 * must use the same keys for a round trip. Business added and deleted ids share one field, coupon
 * added and deleted ids share another, so the most recent call wins and only the fired key tells
 * them apart.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.CommunityEvent
import com.pelnonix.android.ypmobile.data.DirectionsData
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.FeaturedCollection
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.ShowtimesResult
import com.pelnonix.android.ypmobile.data.Uber

class MIPSession : Session() {

    private var mBusinessdetails: Business? = null
    private var mBusinessmorelikethis: BusinessSearchResult? = null
    private var mDirections: DirectionsData? = null
    /**
     * Written by setMyBookCategories and unmarshall, and marshalled under MYBOOK_CATEGORIES.
     */
    private var mMybookcategories: Array<FavoriteCategory>? = null
    /**
     * Shared by setMyBookCouponAdded and setMyBookCouponDeleted, so it holds the latest id from
     * either, and marshall stores it under MYBOOK_COUPON_ADDED in both cases.
     */
    private var mMybookupdatedcouponid: String? = null
    /**
     * Shared by the business added and deleted setters, and returned by both
     * getMyBookBusinessAdded and getMyBookBusinessDeleted.
     */
    private var mMybookupdatedypid: String? = null
    /**
     * Like mReviewsresult and mFeaturedcollections, kept only in memory: marshall never writes it,
     * so a session rebuilt from bytes starts without it.
     */
    private var mShowtimesresult: ShowtimesResult? = null
    private var mReviewsresult: BusinessReviewsResult? = null
    private var mFeaturedcollections: Array<FeaturedCollection>? = null
    private var mUber: Uber? = null

    /** Events only, not written by marshall, like the showtimes result. */
    var communityEvents: Array<CommunityEvent>? = null

    /**
     * The value is stored before BUSINESS_DETAILS is fired so listeners that read back get the new
     * value; every setter below keeps the same order.
     */
    var businessDetails: Business?
        get() = mBusinessdetails
        set(value) {
            mBusinessdetails = value
            fireSessionChange(BUSINESS_DETAILS)
        }

    var businessMoreLikeThis: BusinessSearchResult?
        get() = mBusinessmorelikethis
        set(value) {
            mBusinessmorelikethis = value
            fireSessionChange(BUSINESS_MORELIKETHIS)
        }

    var directionsResult: DirectionsData?
        get() = mDirections
        set(value) {
            mDirections = value
            fireSessionChange(DIRECTIONS)
        }

    var reviewsResult: BusinessReviewsResult?
        get() = mReviewsresult
        set(value) {
            mReviewsresult = value
            fireSessionChange(BUSINESS_REVIEWS)
        }

    var featuredCollections: Array<FeaturedCollection>?
        get() = mFeaturedcollections
        set(value) {
            mFeaturedcollections = value
            fireSessionChange(FEATURED_COLLECTIONS)
        }

    var uber: Uber?
        get() = mUber
        set(value) {
            mUber = value
            fireSessionChange(UBER_PRODUCT)
        }

    fun getMyBookBusinessAdded(): String? = mMybookupdatedypid

    /**
     * Reads the same field as getMyBookBusinessAdded, so it cannot tell an addition from a
     * deletion; the key fired by the setter is what distinguishes them.
     */
    fun getMyBookBusinessDeleted(): String? = mMybookupdatedypid

    fun getMyBookCouponAdded(): String? = mMybookupdatedcouponid

     var showtimesResult: ShowtimesResult?
        get() {
            return mShowtimesresult
        }
        set(value) {
            mShowtimesresult = value
            fireSessionChange(BUSINESS_SHOWTIMES)
        }

    /**
     * Each write puts one keyed entry into a fresh stream, and the last expression of run, the
     * stream's bytes, is returned. Reviews, showtimes, featured collections and community events
     * are not written, so they do not survive a round trip.
     */
    override fun marshall(): ByteArray {

       return DataBlobStream().run {
            write(BUSINESS_DETAILS, mBusinessdetails)
            write(BUSINESS_MORELIKETHIS, mBusinessmorelikethis)
            write(DIRECTIONS, mDirections)
            write(MYBOOK_CATEGORIES, mMybookcategories)
            write(MYBOOK_BUSINESS_ADDED, mMybookupdatedypid)
            write(MYBOOK_COUPON_ADDED, mMybookupdatedcouponid)
            write(UBER_PRODUCT, null as DataBlob?)

            // Inside run this resolves to the stream's own marshall, because the lambda's receiver
            // takes precedence over the enclosing session; without that member the call would
            // recurse into this method.
            marshall()
        }

    }

    /**
     * Fires MYBOOK_BUSINESS_ADDED, while setMyBookBusinessDeleted writes the same field but fires
     * MYBOOK_BUSINESS_DELETED.
     */
    fun setMyBookBusinessAdded(ypid: String?) {
        mMybookupdatedypid = ypid
        fireSessionChange(MYBOOK_BUSINESS_ADDED)
    }

    fun setMyBookBusinessDeleted(ypid: String?) {
        mMybookupdatedypid = ypid
        fireSessionChange(MYBOOK_BUSINESS_DELETED)
    }

    fun setMyBookCategories(value: Array<FavoriteCategory>?) {
        mMybookcategories = value
        fireSessionChange(MYBOOK_CATEGORIES)
    }

    fun setMyBookCouponAdded(couponid: String?) {
        mMybookupdatedcouponid = couponid
        fireSessionChange(MYBOOK_COUPON_ADDED)
    }

    /**
     * Overwrites the id set by setMyBookCouponAdded; marshall still saves it under
     * MYBOOK_COUPON_ADDED.
     */
    fun setMyBookCouponDeleted(couponid: String?) {
        mMybookupdatedcouponid = couponid
        fireSessionChange(MYBOOK_COUPON_DELETED)
    }

    /**
     * Reads back the keys marshall wrote and assigns the fields directly, bypassing the setters,
     * so no change events fire; fields that are not read here keep their current values.
     */
    override fun unmarshall(bs: ByteArray?) {
        DataBlobStream(bs).run {
            mBusinessdetails = readDataBlob(
                BUSINESS_DETAILS,
                Business::class.java
            ) as Business?
            mBusinessmorelikethis = readDataBlob(
                BUSINESS_MORELIKETHIS,
                BusinessSearchResult::class.java
            ) as BusinessSearchResult?
            mDirections = readDataBlob(
                DIRECTIONS,
                DirectionsData::class.java
            ) as DirectionsData?
            mMybookcategories = readDataBlobArray(
                MYBOOK_CATEGORIES,
                FavoriteCategory::class.java
            ) as Array<FavoriteCategory>?
            mMybookupdatedypid = readString(MYBOOK_BUSINESS_ADDED)
            mMybookupdatedcouponid = readString(MYBOOK_COUPON_ADDED)
            readDataBlob(
                Companion.UBER_PRODUCT,
                Uber::class.java
            ) as Uber?
        }


    }


    /**
     * These values serve both as fireSessionChange keys and as DataBlobStream entry keys; bytes
     * written under an old value would not be found after the value changes.
     */
    companion object {

        @JvmField val BUSINESS_DETAILS = "business_details"
        @JvmField val BUSINESS_MORELIKETHIS = "business_morelikethis"
        @JvmField val BUSINESS_REVIEWS = "business_reviews"
        @JvmField val FEATURED_COLLECTIONS = "featured_collections"

        @JvmField val MYBOOK_BUSINESS_ADDED = "business_mybook_added"
        @JvmField val MYBOOK_BUSINESS_DELETED = "business_mybook_deleted"
        private var MYBOOK_CATEGORIES = "mybook_categories"

        @JvmField val DIRECTIONS = "directions"
        @JvmField val UBER_PRODUCT = "uber_price_estimate"

        /**
         * Parcelable entry point: builds an empty session and lets readFromParcel fill it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MIPSession> = object : Parcelable.Creator<MIPSession> {
            override fun createFromParcel(source: Parcel): MIPSession {
                val result = MIPSession()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<MIPSession?> {
                return arrayOfNulls(size)
            }
        }
        @JvmField
        val BUSINESS_SHOWTIMES = "business_showtimes"
        @JvmField
        val MYBOOK_COUPON_ADDED = "coupon_mybook_added"
        @JvmField
        val MYBOOK_COUPON_DELETED = "coupon_mybook_deleted"
    }
}
