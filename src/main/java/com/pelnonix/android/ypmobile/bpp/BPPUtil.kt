/*
 * Helpers for the business profile screens. They derive rating and review state kept in the
 * per-tab BPPViewModel, choose the profile activity class for the current bottom-navigation tab,
 * build intents for the write-review, edit-review and photo-gallery screens, and show alert and
 * cancel dialogs. Most methods take a nullable Context but cast it to BPPActivity and look up the
 * view model by its tabId. They therefore need a BPPActivity whose view model already holds a
 * business, or the cast or the `!!` throws. updateAverageRating reads the businessReviews array
 * that insertCurrentUserReviewOnTop replaces, so its result depends on which of the two ran last.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.RatingAttribute
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.dialog.CancelReviewDialog
import com.pelnonix.android.ypmobile.intent.PhotoGalleryViewIntent
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent
import com.pelnonix.android.ypmobile.util.ContactAccessor
import com.pelnonix.android.ypmobile.util.ReviewRatingUtils
import java.util.Arrays

object BPPUtil {
    /**
     * Sums the loaded review ratings and divides by the business's ratingCount, not by the array
     * length. Its only caller, updateAverageRating, passes a ratingCount from 1 to 5.
     */
    private fun calculateAverageRating(businessReviews: Array<Review>?, ratingCount: Int, context: Context?): Double {
        var rating = 0.0
        var average: Double
        if (businessReviews != null) {
            for (review in businessReviews) {
                rating += review.rating
            }
            // Example: loaded ratings 3, 4 and 5 with ratingCount 3 give 12 / 3 = 4.0.
            average = rating / ratingCount
        } else {
            // No loaded reviews: fall back to the current user's own rating, if any
            average = 0.0
            // When no reviews are loaded, the result is the current user's own rating, or 0.0 if
            // there is no current review; the context must be a BPPActivity here.
            val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
            if (viewModel.business!!.currentReview != null) {
                average = 0.0 + BPPViewModel.getInstance(context.tabId).business!!.currentReview.rating
            }
        }
        return average
    }

    /**
     * Maps the bottom-navigation id stored in the app session to a BPPActivity subclass; any other
     * id, including none set, falls back to the base BPPActivity.
     */
    @JvmStatic
    fun getBPPActivity(): Class<out Any?> {
            when (Data.appSession().currentBottomNavId) {
                R.id.action_search -> return SearchBPPActivity::class.java
                R.id.action_deals -> return CouponBPPActivity::class.java
                R.id.action_me -> return MyStuffBPPActivity::class.java
                R.id.action_home -> return HomeBPPActivity::class.java
                else -> return BPPActivity::class.java
            }
    }

    /**
     * Returns one string per business rating attribute, in the same order, taking the positive or
     * the negative text; duplicates are kept.
     */
    private fun getPositiveOrNegativeAttributes(
        positive: Boolean,
        business: Business?
    ): ArrayList<String> {
        val attributes: ArrayList<String> = ArrayList<String>()
        // A null business or a null attribute array gives an empty list.
        if (business != null && business.businessRatingAttributes != null) {
            for (i in business.businessRatingAttributes.indices) {
                val attribute: String
                if (positive) {
                    attribute = business.businessRatingAttributes[i].positiveAttribute
                } else {
                    attribute = business.businessRatingAttributes[i].negativeAttribute
                }
                attributes.add(attribute)
            }
        }
        return attributes
    }

    /**
     * Chooses keyword suggestions for a star score. A score strictly between 0 and 3 counts as
     * low, and every other score, including 0 and exactly 3, counts as high.
     */
    @JvmStatic
    fun getRattingKeywordArray(
        activity: Activity,
        business: Business,
        ratingScore: Float
    ): ArrayList<String> {
        val list: ArrayList<String>
        // The category match is exact and case-sensitive, so only the string "Restaurants" selects
        // the restaurant arrays.
        if (business.displayCategories != null && (business.displayCategories
                .toList().contains("Restaurants"))
        ) {
            // Example: 2.5 gives the one-star restaurant array, while 3.0 and 0 give the five-star
            // one.
            if (ratingScore > 0 && ratingScore < 3) {
                list = ArrayList<String>(
                    activity.resources.getStringArray(R.array.onestar_restaurant).toList()
                )
            } else {
                list = ArrayList<String>(
                    activity.resources.getStringArray(R.array.fivestar_restaurant).toList()
                )
            }
        } else {
            // For other businesses the flag is inverted: a low score asks for the negative
            // attribute texts.
            list = getPositiveOrNegativeAttributes(
                !(ratingScore > 0 && ratingScore < 3),
                business
            )
        }
        return list
    }

    // Keeps known rating attributes once each; any other keyword is appended to the first entry
    fun getFilteredInvalidRatingKeywords(ratingKeywords: Array<String>): Array<String> {
        val validKeyWords: MutableList<String> = ArrayList<String>()
        for (i in ratingKeywords.indices) {
            val trimmedKeyWord: String = ratingKeywords[i].trim()
            // A known attribute that repeats fails this test and falls into the else branch. It is
            // appended to entry 0 unless entry 0 already contains it.
            if (Data.allRatingAttributes!!.contains(trimmedKeyWord) && !validKeyWords.contains(
                    trimmedKeyWord
                )
            ) {
                validKeyWords.add(trimmedKeyWord)
            } else if (!ratingKeywords[0].trim()
                    .contains(trimmedKeyWord)) {
                // This writes into the caller's array and joins text with no separator. Example:
                // ["a", "b", "x"] with only "b" known makes entry 0 "ax" and returns ["ax", "b"].
                ratingKeywords[0] += trimmedKeyWord
            }
        }
        // Entry 0 goes first in the result. If entry 0 is itself a known attribute, it was also
        // added during the loop and so appears twice.
        validKeyWords.add(0, ratingKeywords[0])
        return validKeyWords.toTypedArray()
    }

    /**
     * Reads the count from the business and writes count + 1 through the view model setter.
     */
    fun incrementRatingCount(context: Context?) {
        val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val ratingCount: Int = viewModel.business!!.ratingCount
        viewModel.setRatingCount(ratingCount + 1)
    }

    /**
     * Rebuilds the view model's review list: the given review first, then at most four other
     * reviews in their original order.
     */
    fun insertCurrentUserReviewOnTop(
        businessReviews: Array<Review>?,
        currentReview: Review,
        context: Context?
    ) {
        // count is both the number of entries and the next insert index; it starts at 1 because
        // slot 0 holds the current review.
        var count: Int = 1
        val reviewsToShow: MutableList<Review> = ArrayList<Review>(5)
        val user: User? = Data.appSession().user
        reviewsToShow.add(0, currentReview)
        if (businessReviews != null) {
            for (review in businessReviews) {
                // Stops once five entries exist, so at most four other reviews are taken.
                if (count >= 5) {
                    break
                }
                // Reviews flagged as the current user's, and reviews whose author id matches the
                // signed-in profile's userId, are skipped so the user's review is not shown twice.
                if (!review.currentUser) {
                    if (user != null && user.profile != null && review.authorUserId != null &&
                        review.authorUserId == user.profile.userId
                    ) {
                        continue
                    }
                    // Reviews with no author id are dropped.
                    if (review.authorUserId != null) {
                        // count always equals the list size here, so this insert appends.
                        reviewsToShow.add(count, review)
                        count++
                    }
                }
            }
        }
        BPPViewModel.getInstance((context as BPPActivity).tabId)
            .businessReviews = reviewsToShow.toTypedArray()
    }

    /**
     * Outside a BPPActivity, the activity must be an EditBusinessActivity. The second argument is
     * passed to startActivityForResult as its request code.
     */
    fun launchPhotoGalleryActivity(activity: Activity, resultCode: Int) {
        val business: Business? =
            if (activity is BPPActivity) BPPViewModel.getInstance(activity.tabId).business
            else (activity as EditBusinessActivity).mBusiness
        val intent = PhotoGalleryViewIntent(activity)
        intent.setFromProfile(false)
        intent.setIsPrivate(false)
        // Arrays.sort reorders the business's own photo array in place by tag before it is copied
        // into the intent.
        business?.mediaData?.let { mediaData ->
            mediaData.mdPhotos?.let { photos ->
                Arrays.sort<BusinessPhoto>(photos, BusinessPhoto.tagComparator)
                intent.setBusinessPhotos(ArrayList<BusinessPhoto?>(Arrays.asList<BusinessPhoto?>(*photos)))
            }
        }
        intent.setBusinessMediaDataTotal(business!!.media_total_count)
        business.tripAdvisor?.let { tripAdvisor ->
            tripAdvisor.images?.let { images ->
                intent.setTripAdvisorPhotoTotal(images.size)
            }
        }
        intent.setBusiness(business)
        activity.startActivityForResult(intent, resultCode)
    }

    /**
     * Opens the review screen in edit mode, prefilled from the current user's review; nothing
     * happens when there is no current review.
     */
    fun onClickEditReview(context: Context?) {
        val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val business = viewModel.business!!
        business.currentReview?.let { currentReview ->
            val suppressed = currentReview.suppressed
            
            val intent = WriteReviewIntent(context ?: return)
            intent.setBusiness(business)
            // The rating is converted with toInt(), which truncates, so 4.5 becomes 4.
            intent.setEditReview(
                true,
                currentReview.body,
                currentReview.id,
                currentReview.rating.toInt()
            )
            
            // Stored rating attributes go through ReviewRatingUtils: first into a map, then
            // resolved against this business's attributes.
            currentReview.ratingAttributes?.let { ratingAttributes ->
                val ratingMap = ReviewRatingUtils.convertArrayToMap(ratingAttributes)
                val attributes = ReviewRatingUtils.getRatingAttributes(business, ratingMap)
                intent.setRatingAttributes(attributes as Array<RatingAttribute>?)
            }
            
            // The linked image list is set only when at least one image exists.
            currentReview.linkedImageArray?.let { linkedImages ->
                if (linkedImages.isNotEmpty()) {
                    intent.setLinkedImageList(ArrayList(Arrays.asList(*linkedImages)))
                }
            }
            
            context.startActivity(intent)
        }
    }

    /**
     * Same as the overload above, except that the business is passed in. It works with any Context
     * and does nothing when the business, its review or the context is null.
     */
    fun onClickEditReview(context: Context?, business: Business?) {
        business?.currentReview?.let { currentReview ->
            val suppressed = currentReview.suppressed
            
            val intent = WriteReviewIntent(context ?: return)
            intent.setBusiness(business)
            intent.setEditReview(
                true,
                currentReview.body,
                currentReview.id,
                currentReview.rating.toInt()
            )
            
            currentReview.ratingAttributes?.let { ratingAttributes ->
                val ratingMap = ReviewRatingUtils.convertArrayToMap(ratingAttributes)
                val attributes = ReviewRatingUtils.getRatingAttributes(business, ratingMap)
                intent.setRatingAttributes(attributes as Array<RatingAttribute>?)
            }
            
            currentReview.linkedImageArray?.let { linkedImages ->
                if (linkedImages.isNotEmpty()) {
                    intent.setLinkedImageList(ArrayList(Arrays.asList(*linkedImages)))
                }
            }
            
            context?.startActivity(intent)
        }
    }

    /**
     * Blocks a second review: if the business is already reviewed by the user, it shows a
     * one-button notice and returns without opening the review screen.
     */
    fun onClickWriteReview(context: Context?) {
        val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val business = viewModel.business!!
        
        if (business.isReviewedByCurrentUser) {
            // "OK" is passed as the negative button with no listener, so tapping it only cancels
            // the dialog.
            showAlertDialog(context, null,
                context.getString(R.string.current_user_already_reviewed_business),
                null, null, "OK", null, null, null)
            return
        }
        
        val intent = WriteReviewIntent(context)
        intent.setBusiness(business)
        context.startActivity(intent)
    }

    /**
     * Same as onClickWriteReview(Context?), but it also presets the star tier on the intent.
     */
    fun onClickWriteReview(context: Context?, tier: Int) {
        val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val business = viewModel.business!!
        
        if (business.isReviewedByCurrentUser) {
            showAlertDialog(context, null,
                context.getString(R.string.current_user_already_reviewed_business),
                null, null, "OK", null, null, null)
            return
        }
        
        val intent = WriteReviewIntent(context)
        intent.setBusiness(business)
        intent.setRating(tier)
        context.startActivity(intent)
    }

    /**
     * Builds and shows an AlertDialog. Null or empty title and message are left out, and a button
     * appears only when its label is non-empty.
     */
    fun showAlertDialog(
        context: Context?,
        title: String?,
        message: String?,
        positiveMessage: String?,
        neutralMessage: String?,
        negativeMessage: String?,
        positiveListener: DialogInterface.OnClickListener?,
        neutralListener: DialogInterface.OnClickListener?,
        negativeListener: DialogInterface.OnClickListener?
    ) {
        // The context must be non-null, or this throws.
        val builder = AlertDialog.Builder(context!!)
        
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message)
        }
        
        builder.setCancelable(true)
        
        // A button given no listener gets one that just cancels the dialog.
        if (!TextUtils.isEmpty(positiveMessage)) {
            if (positiveListener != null) {
                builder.setPositiveButton(positiveMessage, positiveListener)
            } else {
                builder.setPositiveButton(positiveMessage) { dialog, id -> 
                    dialog.cancel() 
                }
            }
        }
        
        if (!TextUtils.isEmpty(neutralMessage)) {
            if (neutralListener != null) {
                builder.setNeutralButton(neutralMessage, neutralListener)
            } else {
                builder.setNeutralButton(neutralMessage) { dialog, id -> 
                    dialog.cancel() 
                }
            }
        }
        
        if (!TextUtils.isEmpty(negativeMessage)) {
            if (negativeListener != null) {
                builder.setNegativeButton(negativeMessage, negativeListener)
            } else {
                builder.setNegativeButton(negativeMessage) { dialog, id -> 
                    dialog.cancel() 
                }
            }
        }
        
        val alert: Dialog = builder.create()
        alert.show()
    }

    /**
     * Returns true as soon as the business has any item for the "more info" screen; returns false
     * when the view model has no business.
     */
    fun showMoreInfoActionButton(context: Context?): Boolean {
        val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        // The checks run in order, and the first match returns, so later checks only run when
        // earlier ones fail.
        val business = viewModel.business ?: return false
        
        business.description?.let { description ->
            if (description.slogan != null) {
                return true
            }
        }
        
        business.logos?.let { logos ->
            logos.mdPhotos?.let { photos ->
                if (photos.isNotEmpty() && business.logos.mdPhotos!![0].fullImagePath != null) {
                    return true
                }
            }
        }
        
        if (business.bannerImage != null) {
            return true
        }
        
        if (business.printAd != null) {
            return true
        }
        
        business.tripAdvisor?.let { tripAdvisor ->
            if (tripAdvisor.tripAdvAwardCount > 0) {
                return true
            }
        }
        
        business.features?.let { features ->
            if (features.bbb_grade != null) {
                return true
            }
        }
        
        // Social networks count only when the list is non-empty and the listing type is
        // "advertiser", ignoring case.
        business.features?.let { features ->
            if (features.social_networks != null) {
                val socialNetworks = business.features.social_networks
                if (!socialNetworks.isNullOrEmpty() && 
                    "advertiser".equals(business.listingType, ignoreCase = true)) {
                    return true
                }
            }
        }
        
        // Any non-null description field counts, except amenities, which must also be non-empty.
        business.description?.let { description ->
            if (description.email != null) return true
            if (business.description.payment != null) return true
            if (business.description.locationDescription != null) return true
            if (business.description.generalInfo != null) return true
            if (business.description.languagesSpoken != null) return true
            if (business.description.services != null) return true
            if (business.description.amenities != null && 
                business.description.amenities!!.isNotEmpty()) {
                return true
            }
        }
        
        // Once features is non-null, this block always returns: business history needs an
        // "advertiser" listing, a non-null nested features object counts even if empty, and the
        // last line returns whether seating or wheelchair data exists.
        business.features?.let { features ->
            if (features.business_history != null) {
                val businessHistory = business.features.business_history
                if (businessHistory!!.isNotEmpty() && 
                    "advertiser".equals(business.listingType, ignoreCase = true)) {
                    return true
                }
            }
            if (business.features.alcohol != null) return true
            if (business.features.ambiance != null) return true
            if (business.features.cuisine != null) return true
            if (business.features.attire_type != null) return true
            
            business.features.features?.let {
                return true
            }
            
            if (business.features.food_service != null) return true
            if (business.features.parking != null) return true
            // Because of this return, the final `return false` is reached only when features is
            // null.
            return business.features.seating != null || 
                   business.features.wheelchair_accessible != null
        }
        
        return false
    }

    /**
     * Asks whether to abandon the review through CancelReviewDialog and closes the activity when
     * the user confirms.
     */
    fun showReviewCancelDialog(activity: Activity) {
        val dialogTask = DialogTask(activity)
        
        // If a dialog is already in the foreground, it returns without showing another.
        if (dialogTask.isDialogInForeground) {
            return
        }
        
        dialogTask.setDialog(CancelReviewDialog::class.java)
        
        try {
            // The dialog result is read inside a SelfTask run by Tasks.execBG. An exception is
            // only printed, and the activity stays open.
            val selfTask = SelfTask(object : SelfTask.Callback {
                override fun runTask(taskId: Int, vararg args: Any?) {
                    try {
                        // Any result other than -1 confirms leaving the review
                        if (-1 != dialogTask.execute()) {
                            if (activity is BPPActivity) {
                                // Only a BPPActivity logs the back-button click; every activity is
                                // finished.
                                activity.logBackButtonClick()
                            }
                            activity.finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 0)
            Tasks.execBG(selfTask)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Recomputes the stored average rating from the view model's reviews when the count is small.
     */
    fun updateAverageRating(context: Context?) {
        val viewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val average: Double
        
        // For a count from 1 to 5, the average comes from the loaded reviews or the user's own
        // rating. Example: three reviews 2, 4 and 3 with count 3 store 3.0.
        if (viewModel.business!!.ratingCount > 0 && 
            viewModel.business!!.ratingCount <= 5) {
            average = calculateAverageRating(
                viewModel.businessReviews, 
                viewModel.business!!.ratingCount, 
                context
            )
            viewModel.setAverageRating(average)
        } else if (viewModel.business!!.ratingCount == 0) {
            average = 0.0
            viewModel.setAverageRating(average)
        }
    }

    /**
     * Creates a new ContactAccessor on each call and passes the business to it.
     */
    @JvmStatic
    fun addToContacts(context: Context?, business: Business?) {
        val contactAccessor = ContactAccessor(context)
        contactAccessor.addToContact(business)
    }
}
