/*
 * Announces in-app changes to My Book favorites, notes, photos, reviews, history, featured
 * collections and the install referrer, so that open screens can refresh. Each companion function
 * builds an Intent whose action is one of the string constants below (or an inline literal),
 * attaches the changed objects, ids and list positions as extras, and passes it to sendUI from
 * LocalBroadcast. Extra keys are plain literals repeated across functions, such as "business",
 * "businessPosition", "photoId" and "BUSINESS_YPID", so senders and receivers must spell each key
 * the same way.
 */
package com.pelnonix.android.ypmobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.pelnonix.android.app.LocalBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.FeaturedCollection
import com.pelnonix.android.ypmobile.data.Review

abstract class YPBroadcast : LocalBroadcast() {

    companion object {

        /**
         * Action strings that receivers filter on; most carry the package-style prefix, while a
         * few entries further down are short keys rather than actions.
         */
        val FAVORITE_CHANGED = "com.pelnonix.android.FAVORITE_CHANGED"
        val MYBOOK_SIGNED_IN = "com.pelnonix.android.MYBOOK_SIGNED_IN"
        val FAVORITE_BUSINESS_ADDED = "com.pelnonix.android.FAVORITE_BUSINESS_ADDED"
        val FAVORITE_BUSINESS_ORGANIZED = "com.pelnonix.android.FAVORITE_BUSINESS_ORGANIZED"
        val FAVORITE_BUSINESS_REMOVED = "com.pelnonix.android.FAVORITE_BUSINESS_REMOVED"
        val FAVORITE_COUPON_ADDED = "com.pelnonix.android.FAVORITE_COUPON_ADDED"
        val FAVORITE_COUPON_REMOVED = "com.pelnonix.android.FAVORITE_COUPON_REMOVED"
        val FAVORITE_SCOPE_CHANGED = "com.pelnonix.android.FAVORITE_SCOPE_CHANGED"
        val FAVORITE_SIGNED_IN = "com.pelnonix.android.FAVORITE_SIGNED_IN"
        val MYHISTORY_CLEAR_ALL = "com.pelnonix.android.MYHISTORY_CLEAR_ALL"
        val MYHISTORY_CLEAR_ITEM = "com.pelnonix.android.MYHISTORY_CLEAR_ITEM"
        val NOTE_ADDED = "com.pelnonix.android.NOTE_ADDED"
        val NOTE_EDITED = "com.pelnonix.android.NOTE_EDITED"
        val NOTE_REMOVED = "com.pelnonix.android.NOTE_REMOVED"
        val MULTIPLE_PHOTOS_UPLOADED = "com.pelnonix.android.MULTIPLE_PHOTOS_UPLOADED"
        val PHOTO_CAPTION_UPDATED = "com.pelnonix.android.PHOTO_CAPTION_UPDATED"
        val PHOTO_DELETED = "com.pelnonix.android.PHOTO_DELETED"
        val PHOTO_UPLOADED = "com.pelnonix.android.PHOTO_UPLOADED"
        val PHOTO_REVIEW_UNLINK = "com.pelnonix.android.PHOTO_REVIEW_UNLINK"
        val REVIEW_WRITTEN = "com.pelnonix.android.REVIEW_WRITTEN"
        val REVIEW_DELETED = "com.pelnonix.android.REVIEW_DELETED"
        val REVIEW_EDITED = "com.pelnonix.android.REVIEW_EDITED"
        val REVIEW_HELPFUL_EDITED = "com.pelnonix.android.REVIEW_HELPFUL_EDITED"
        /**
         * Used as an extra key in reviewDeleted, not as an intent action.
         */
        val REVIEW_HAS_IMAGES = "REVIEW_HAS_IMAGES"
        val REFERRER_RECEIVED = "com.pelnonix.android.REFERRER_RECEIVED"
        /**
         * Extra key under which multiplePhotosUploaded stores the photo list.
         */
        val MULTIPLE_PHOTOS = "multiple_photos_array"
        val LOCAL_REVIEW_SUBMITTED = "local_review_submitted"
        val REVIEW_FOLLOW_UNFOLLOW_CHANGED = "follow_unfollow"
        val REVIEW_LISTING_ID = "review_listing_id"


        fun multiplePhotosUploaded(context: Context?, uploadedPhotos: ArrayList<*>, business: Business?) {
            val intent = Intent(MULTIPLE_PHOTOS_UPLOADED)
            intent.putExtra(MULTIPLE_PHOTOS, uploadedPhotos)
            intent.putExtra("business", business)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myBookBusinessAdded(context: Context?, business: Business?, businessPosition: Int) {
            val intent = Intent(FAVORITE_BUSINESS_ADDED)
            intent.putExtra("business", business)
            // The position lets a receiver update one row in its list instead of reloading the
            // whole list.
            intent.putExtra("businessPosition", businessPosition)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myBookBusinessOrganized(context: Context?, business: Business, businessPosition: Int, categories: Array<FavoriteCategory>) {
            val intent = Intent(FAVORITE_BUSINESS_ORGANIZED)
            intent.putExtra("business", business)
            intent.putExtra("businessPosition", businessPosition)
            intent.putExtra("categories", categories)
            // The flag is the inverse of inMyBook. When organizing a business that is not yet in
            // My Book (inMyBook false), the extra is true, which marks this organize as part of an
            // add.
            intent.putExtra("invokedByAdd2MyBook", !business.inMyBook)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myBookBusinessRemoved(context: Context?, business: Business?, businessPosition: Int) {
            val intent = Intent(FAVORITE_BUSINESS_REMOVED)
            intent.putExtra("business", business)
            intent.putExtra("businessPosition", businessPosition)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myBookChanged(context: Context?) {
            // Carries no extras, so receivers must reload whatever favorites state they show.
            val intent = Intent(FAVORITE_CHANGED)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myBookCouponAdded(context: Context?, coupon: BusinessCoupon?) {
            val intent = Intent(FAVORITE_COUPON_ADDED)
            intent.putExtra("coupon", coupon)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myBookCouponRemoved(context: Context?, coupon: BusinessCoupon?) {
            val intent = Intent(FAVORITE_COUPON_REMOVED)
            intent.putExtra("coupon", coupon)
            sendUI(context, intent)
        }

        /** The older My Book screens' sign-in from inside a collection; their lists reload on it. */
        @JvmStatic
        fun myBookSignedIn(context: Context?) {
            sendUI(context, Intent(MYBOOK_SIGNED_IN))
        }

        @JvmStatic
        fun myBookScopeChanged(context: Context?, category: FavoriteCategory?) {
            val intent = Intent(FAVORITE_SCOPE_CHANGED)
            intent.putExtra("category", category)
            sendUI(context, intent)
        }

        @JvmStatic
        fun myHistoryClearAll(context: Context?) {
            val intent = Intent(MYHISTORY_CLEAR_ALL)
            sendUI(context, intent)
        }

        /**
         * Sends no extra naming the cleared item, so receivers must work out what changed on their
         * own.
         */
        fun myHistoryClearItem(context: Context?) {
            val intent = Intent(MYHISTORY_CLEAR_ITEM)
            sendUI(context, intent)
        }

        /** Tells the collection screens and business pages that a collection was followed or unfollowed. */
        @JvmStatic
        fun featuredCollectionChanged(context: Context?, collection: FeaturedCollection?) {
            // The action string is written inline here rather than held in a companion constant,
            // so receivers must register for this exact literal.
            val intent = Intent("com.pelnonix.android.FEATURED_COLLECTION_CHANGED")
            intent.putExtra("collection", collection)
            sendUI(context, intent)
        }

        fun noteAdded(context: Context?, note: BusinessNote?, businessPosition: Int) {
            val intent = Intent(NOTE_ADDED)
            intent.putExtra("note", note)
            intent.putExtra("businessPosition", businessPosition)
            sendUI(context, intent)
        }

        fun noteEdited(context: Context?, note: BusinessNote?, businessPosition: Int) {
            val intent = Intent(NOTE_EDITED)
            intent.putExtra("note", note)
            intent.putExtra("businessPosition", businessPosition)
            sendUI(context, intent)
        }

        @JvmStatic
        fun photoUploaded(context: Context?, photo: BusinessPhoto?, caption: String?, photoId: String?, fromReview: Boolean) {
            val intent = Intent(PHOTO_UPLOADED)
            intent.putExtra("photo", photo)
            intent.putExtra("caption", caption)
            intent.putExtra("photoId", photoId)
            // fromReview lets receivers tell an upload made while writing a review from a
            // standalone photo upload.
            intent.putExtra("fromReview", fromReview)
            sendUI(context, intent)
        }

        @JvmStatic
        fun noteRemoved(context: Context?, note: BusinessNote?, businessPosition: Int) {
            val intent = Intent(NOTE_REMOVED)
            intent.putExtra("note", note)
            intent.putExtra("businessPosition", businessPosition)
            sendUI(context, intent)
        }

        @JvmStatic
        fun photoReviewUnlink(context: Context?, photoId: String?) {
            val intent = Intent(PHOTO_REVIEW_UNLINK)
            intent.putExtra("photoId", photoId)
            sendUI(context, intent)
        }

        fun photoCaptionUpdated(context: Context?, photoId: String?, caption: String?, b_ypid : String?) {
            val intent = Intent(PHOTO_CAPTION_UPDATED)
            intent.putExtra("caption", caption)
            intent.putExtra("photoId", photoId)
            // The business id is sent in uppercase as "BUSINESS_YPID", the same key that
            // photoDeleted and the review broadcasts use.
            intent.putExtra("BUSINESS_YPID", b_ypid)
            sendUI(context, intent)
        }

        /**
         * This overload puts no "isMultiDelete" extra, so a receiver that reads it gets the
         * default it passes to getBooleanExtra.
         */
        fun photoDeleted(context: Context?, photoId: String?, isFromProfile: Boolean, b_ypid: String?, isIntentFromReviews: Boolean) {
            val intent = Intent(PHOTO_DELETED)
            intent.putExtra("photoId", photoId)
            intent.putExtra("fromProfile", isFromProfile)
            intent.putExtra("BUSINESS_YPID", b_ypid)
            intent.putExtra("submittedWithReview", isIntentFromReviews)
            sendUI(context, intent)
        }

        /**
         * Same extras as the five-argument overload, plus isMultiDelete, so receivers can tell a
         * delete that is one of several from a single delete.
         */
        fun photoDeleted(context: Context?, photoId: String?, isFromProfile: Boolean, b_ypid: String?, isIntentFromReviews: Boolean,isMultiDelete: Boolean) {
            val intent = Intent(PHOTO_DELETED)
            intent.putExtra("photoId", photoId)
            intent.putExtra("fromProfile", isFromProfile)
            intent.putExtra("BUSINESS_YPID", b_ypid)
            intent.putExtra("submittedWithReview", isIntentFromReviews)
            intent.putExtra("isMultiDelete", isMultiDelete)
            sendUI(context, intent)
        }

        fun referrerReceived(context: Context?){
            // Writes an info-level log line before sending, so the referrer event shows up in
            // logcat.
            Log.i("YPM installReferrer","YPBroadcast referrerReceived")
            val intent = Intent(REFERRER_RECEIVED)
            sendUI(context, intent)
        }

        fun reviewDeleted(context: Context?, hasImages: Boolean, b_ypid: String?) {
            val intent = Intent(REVIEW_DELETED)
            // hasImages is stored under the REVIEW_HAS_IMAGES constant rather than a literal key.
            intent.putExtra(REVIEW_HAS_IMAGES, hasImages)
            intent.putExtra("BUSINESS_YPID", b_ypid)
            sendUI(context, intent)
        }

        /**
         * When the caller passes an intent, that same object is reused. Its action is overwritten
         * with REVIEW_EDITED, and its existing extras travel with the broadcast. With null, a
         * fresh intent carrying only BUSINESS_YPID is sent.
         */
        fun reviewEdited(context: Context?, ypBroadcast: Intent?, b_ypid: String?) {
            val intent: Intent?
            if (ypBroadcast != null) {
                intent = ypBroadcast
                intent.action = REVIEW_EDITED
            } else {
                intent = Intent(REVIEW_EDITED)
            }
            // Both branches assign a non-null value, so the !! assertion cannot fail here;
            // putExtra replaces any BUSINESS_YPID the passed intent already held.
            intent!!.putExtra("BUSINESS_YPID", b_ypid)
            sendUI(context, intent)
        }

        fun reviewHelpFulEdited(context: Context?, BUSINESS_YPID: String?, review: Review, POSITION: Int) {
            val intent = Intent(REVIEW_HELPFUL_EDITED)

            intent.putExtra("BUSINESS_YPID", BUSINESS_YPID)
            // The review and its list position are nested in a Bundle under "BUNDLE", so receivers
            // call getBundleExtra("BUNDLE") and then read "REVIEW" and "POSITION" from it, while
            // BUSINESS_YPID stays at the top level.
            val reviewBundle = Bundle()
            reviewBundle.putParcelable("REVIEW", review)
            reviewBundle.putInt("POSITION", POSITION)
            intent.putExtra("BUNDLE", reviewBundle)

            sendUI(context, intent)
        }

        fun reviewWritten(context: Context?, points_earned: String?, b_ypid: String?) {
            val intent = Intent(REVIEW_WRITTEN)
            // TextUtils.isEmpty is true for both null and "", so either value leaves POINTS_EARNED
            // out entirely. For example, points_earned "25" is attached, while null sends the
            // intent without that key.
            if (!TextUtils.isEmpty(points_earned)) {
                intent.putExtra("POINTS_EARNED", points_earned)
            }
            // The same rule applies to the business id: receivers must handle BUSINESS_YPID being
            // absent, not just empty.
            if (!TextUtils.isEmpty(b_ypid)) {
                intent.putExtra("BUSINESS_YPID", b_ypid)
            }
            sendUI(context, intent)
        }
    }

}
