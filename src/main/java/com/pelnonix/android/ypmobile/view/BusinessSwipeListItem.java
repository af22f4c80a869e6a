/*
 * Builds one swipeable list row for a business and fills it from a Business object. init inflates
 * the front row layout and one of two option layouts, chosen by whether the row is shown in My
 * Book, then hands both to the SwipeOptionsView parent. setData then chooses a thumbnail source,
 * sets labels and ratings, and sets the vertical action text. It counts how many items in the
 * detail strip it made visible, and decideContainerVisibility hides the strip when that count is
 * zero. The actionType argument decides which single action button, if any, gets its text and
 * icon. Most fields have their visibility set in both branches, so filling the row again does not
 * keep the previous business's state.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.util.ThumbnailUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class BusinessSwipeListItem extends SwipeOptionsView {
    private Context mContext;
    /**
     * Fixed at construction. It picks the options layout, hides the website button, and suppresses
     * both "added to my book" labels when true.
     */
    private boolean isfromMybook;

    public BusinessSwipeListItem(Context context,boolean isfrommybook) {
        super(context);
        init(context,isfrommybook);
    }

    private void init(Context context,boolean isfrommybook) {
        mContext = context;
        View swipeView = inflate(context, R.layout.list_item_business_view, null);
        View optionsView;
        isfromMybook=isfrommybook;
        // My Book rows get the new search options layout. All other rows get the standard options
        // layout.
        if(!isfrommybook) {
            optionsView = inflate(context, R.layout.list_item_business_options_view, null);
        }else{
            optionsView = inflate(context, R.layout.list_item_business_new_searchoptions_view, null);
        }
        // Fully opaque dark grey: the alpha byte is FF and the colour is 373737.
        setBackgroundColor(0xFF373737);
        setSwipeView(swipeView);
        setOptionsView(optionsView);
        ViewUtil.adjustTextViewMargins((ViewGroup)this);
    }

    /**
     * Delegates with no bitmap cache and action type 0, then hides the distance. The hide must
     * come after setData, because setData shows the distance for any mappable business.
     */
    public void setDataForMoreLikeThis(Business business)
    {
        setData(business, null, 0);
        findViewById(R.id.biz_distance).setVisibility(View.GONE);
    }

    /**
     * actionType values 1 to 4 set up one action button. Any other value, including 0, sets none.
     */
    public void setData(final Business business, BitmapCache bitmapCache, int actionType) {

        ImageLoader mImageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();

        // The thumbnail source is chosen in priority order: 360 id, then video image, then first
        // photo, then a generated default. Only the first two show the play overlay, each with its
        // own icon.
        YPNetworkImageView photoview = (YPNetworkImageView)findViewById(R.id.image);
        ImageView playBtn = (ImageView)findViewById(R.id.playBtn);

        // 360 image
        if (business.yp360Id != null) {
            // Formats the 360 id and two fixed "0092" arguments into the network_thumbnail_url
            // string resource.
            String photoUrl = this.getContext().getString(R.string.network_thumbnail_url, business.yp360Id, "0092", "0092");
            photoview.setImageUrl(photoUrl, mImageLoader);
            playBtn.setImageResource(R.drawable.image_360_icon_btn);
            playBtn.setVisibility(View.VISIBLE);
            photoview.setVisibility(View.VISIBLE);
        }

        // video image
        else if (business.videoImageUrl != null) {
            photoview.setImageUrl(business.videoImageUrl, mImageLoader);
            playBtn.setImageResource(R.drawable.video_play_icon_small);
            playBtn.setVisibility(View.VISIBLE);
            photoview.setVisibility(View.VISIBLE);
        }

        // normal image
        else if (business.photosDisplayAllowed && business.photos != null && business.photos.length > 0 && business.photos[0].fullImagePath != null) {
            // 40dp in pixels; at a density of 2.0 this is 80, so the URL ends in
            // "_80x80_crop.jpg".
            int thumbSize = ViewUtil.convertDp(40, getContext());
            String photoUrl = getCroppedUrl(business.photos[0].fullImagePath, thumbSize, thumbSize);
            photoview.setImageUrl(photoUrl, mImageLoader);
            playBtn.setVisibility(View.GONE);
            photoview.setVisibility(View.VISIBLE);
        }

        // no image
        else {
            playBtn.setVisibility(View.GONE);
            PhotoUtil.setDefaultBizThumbnail(mContext, business.name, photoview);
            // Tags the view with the resource id of the default thumbnail for the same business
            // name.
            photoview.setTag(ThumbnailUtil.Companion.getInstance().getDefaultThumbnail(business.name).localResourceId);
        }

        TextView name;
        name= (TextView) findViewById(R.id.name);
        // Preferred rows show the top ad view and drop the name's top margin to 0. Other rows get
        // a 16dp top margin instead.
        if (business.isPreferred) {
            findViewById(R.id.topAdView).setVisibility(View.VISIBLE);
            // Only the label's visibility is conditional. The "added to my book" label appears only for
            // preferred rows shown outside My Book.
            if(business.inMyBook && (!isfromMybook))
            findViewById(R.id.txtaddedtomybook).setVisibility(View.VISIBLE);
            else
            findViewById(R.id.txtaddedtomybook).setVisibility(View.GONE);
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)name.getLayoutParams();
            params.setMargins(0,0,0,0);
            name.setLayoutParams(params);
        }
        else
        {
            findViewById(R.id.topAdView).setVisibility(View.GONE);
            findViewById(R.id.txtaddedtomybook).setVisibility(View.GONE);
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)name.getLayoutParams();
            params.setMargins(0, ViewUtil.convertDp(16, getContext()),0,0);
            name.setLayoutParams(params);
        }
        name.setText(business.name);
        // Names longer than 40 characters are capped at 65% of the screen width. For example, a
        // 1080px screen gives 1080*65/100 = 702px. Shorter names get no width limit.
        if (business.name != null && business.name.length() > 40){
            name.setMaxWidth(ViewUtil.getScreenWidth()*65/100);
        } else {
            name.setMaxWidth(Integer.MAX_VALUE);
        }

        TextView phoneView = (TextView) findViewById(R.id.tvPhone);
        // Only AdMPL rows get a phone icon on the name and a tappable number. The number is
        // stripped, normalised to ten digits, then formatted for display.
        if(business instanceof AdMPL){
            // add phone drawable.
            ((TextView) findViewById(R.id.name)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_normal, 0, 0, 0);
            if(!TextUtils.isEmpty(business.phone)){
                phoneView.setVisibility(View.VISIBLE);
                phoneView.setText(UIUtil.formatPhoneNumber(UIUtil.setPhoneNumberToTenDigits(UIUtil.stripPhoneNumber(business.phone))));
                // The listener captures the final business, and the call uses the raw
                // business.phone rather than the formatted text.
                phoneView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        clickToCall(business.phone);
                        //Localytics
                        LocalyticsLogging.getInstance().eventCallBusiness(business,business.distance,"Click");
                    }
                });
            }else{
                phoneView.setVisibility(View.GONE);
            }
        }else{
            ((TextView) findViewById(R.id.name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            phoneView.setVisibility(View.GONE);
        }

        TextView closed = (TextView) findViewById(R.id.tv_closed);

        // Any nonzero closed value shows the bold label. INVISIBLE keeps the label's space in the
        // layout.
        if (business.closed != 0) {
            closed.setTypeface(null, Typeface.BOLD);
            closed.setVisibility(View.VISIBLE);
        }
        else
            closed.setVisibility(View.INVISIBLE);

        String addressText = UIUtil.formatBusinessAddress(business);
        TextView address = (TextView) findViewById(R.id.business_address);
        if (!TextUtils.isEmpty(addressText)) {
            address.setText(addressText);
            address.setVisibility(View.VISIBLE);
        }
        else
            address.setVisibility(View.GONE);

        View distance = findViewById(R.id.biz_distance);
        // The distance appears only for mappable businesses.
        if (business.mappable) {
            String distanceStr = UIUtil.formatDistance(business.distance);
            ((TextView) distance).setText(distanceStr);
            distance.setVisibility(View.VISIBLE);
        } else
            distance.setVisibility(View.GONE);

        String category = UIUtil.formatDisplayCategories(business);
        View categoryTextView = findViewById(R.id.categories);
        // An empty category string leaves the view INVISIBLE rather than GONE, so its line keeps
        // its height.
        if (!TextUtils.isEmpty(category)) {
            category = adjustCategoryTextLength(categoryTextView,category);
            ((TextView) categoryTextView).setText(category);
            categoryTextView.setVisibility(View.VISIBLE);
        } else {
            ((TextView) categoryTextView).setText("");
            categoryTextView.setVisibility(View.INVISIBLE);
        }

        String price = UIUtil.formatRestaurantPrice(business.restaurantPrice);
        View priceView = findViewById(R.id.restaurant_price);
        // An empty price string clears the text and keeps the view's space, as with categories.
        if (price.length() > 0) {
            ((TextView) priceView).setText(price);
            priceView.setVisibility(View.VISIBLE);
        } else {
            ((TextView) priceView).setText("");
            priceView.setVisibility(View.INVISIBLE);
        }

        // Counts visible items in the detail container. The star bar and review count add one
        // each; TripAdvisor, BBB grade, website and the vertical action text add one each. A total
        // of zero hides the container at the end.
        int numberRatings = 0;
        // The row's own ratings need a rateable business with at least one rating. The secondary
        // progress is cleared so only the average shows.
        if (business.rateable && business.ratingCount > 0) {
            View ratingBar = findViewById(R.id.ratings);
            ((RatingBar) ratingBar).setRating((float)business.averageRating);
            ((RatingBar) ratingBar).setSecondaryProgress(0);
            ratingBar.setVisibility(View.VISIBLE);
            numberRatings++;

            String ratingCount = UIUtil.formatItemCount(business.ratingCount);
            View reviewBtn = findViewById(R.id.reviewBtn);
            ((TextView) reviewBtn).setText(ratingCount);
            reviewBtn.setVisibility(View.VISIBLE);
            numberRatings++;
        } else {
            findViewById(R.id.ratings).setVisibility(View.GONE);
            findViewById(R.id.reviewBtn).setVisibility(View.GONE);
        }

        boolean tripAdvBar = false;
        // The TripAdvisor divider appears only when the row's own ratings sit beside it.
        if (business.rateable && business.tripAdvisor != null && business.tripAdvisor.rating > 0) {
            tripAdvBar = true;
            if (business.ratingCount > 0)
                findViewById(R.id.divider).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.divider).setVisibility(View.GONE);

            findViewById(R.id.ratings_logo_layout).setVisibility(View.VISIBLE);

            View trip = findViewById(R.id.trip_adv_ratings);
            ((RatingBar) trip).setRating((float)business.tripAdvisor.rating);
            trip.setVisibility(View.VISIBLE);

            TextView tripReviews = (TextView) findViewById(R.id.trip_adv_reviews);
            tripReviews.setText(UIUtil.formatItemCount(business.tripAdvisor.reviewCount));
            tripReviews.setVisibility(View.VISIBLE);
            numberRatings++;
        } else {
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.ratings_logo_layout).setVisibility(View.GONE);
            findViewById(R.id.trip_adv_ratings).setVisibility(View.GONE);
            findViewById(R.id.trip_adv_reviews).setVisibility(View.GONE);
        }

        // The BBB grade is used only when no TripAdvisor rating was shown. Its divider needs the
        // row's own ratings, and the first value of bbb_grade fills the string resource.
        if (!tripAdvBar && business.features != null && business.features.bbb_grade != null) {
            if (business.rateable && business.ratingCount > 0)
                findViewById(R.id.bdivider).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.bdivider).setVisibility(View.GONE);

            View bbbGrade = findViewById(R.id.bbb_grade);
            ((TextView) bbbGrade).setText(String.format(getContext().getString(R.string.bbb_grade), UIUtil.getFirstValue(business.features.bbb_grade)));
            bbbGrade.setVisibility(View.VISIBLE);
            numberRatings++;
        } else {
            findViewById(R.id.bdivider).setVisibility(View.GONE);
            findViewById(R.id.bbb_grade).setVisibility(View.GONE);
        }

        View websiteBtnView = findViewById(R.id.websiteBtn);
        // In My Book the website button stays hidden even when a URL exists.
        if (business.externalUrl != null && !isfromMybook) {
            websiteBtnView.setVisibility(View.VISIBLE);
            numberRatings++;
        } else
            websiteBtnView.setVisibility(View.GONE);

        // Size and typeface are reset on every fill before the text is chosen.
        TextView verticalText = (TextView) findViewById(R.id.verticalActionText);
        verticalText.setTextSize(8.0f);
        verticalText.setTypeface(null, Typeface.NORMAL);
        // Priority order is movie times, then menu, then services, then products. At most one
        // branch runs, so this adds at most one to the count.
        if (business.features != null && business.features.actions.hasMovieTimes) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SHOWTIMES");
            // With ticketing the label becomes "SHOWTIMES & TICKETS".
            if (business.features.actions.isMovieTicketing)
                buffer.append(" & TICKETS");
            verticalText.setText(buffer.toString());
            verticalText.setVisibility(View.VISIBLE);
            numberRatings++;
        } else if (UIUtil.hasRestaurantMenu(business)) {
            verticalText.setText("MENU");
            verticalText.setVisibility(View.VISIBLE);
            numberRatings++;
        } else if (UIUtil.hasServices(business)) {
            verticalText.setText("SERVICES");
            verticalText.setVisibility(View.VISIBLE);
            numberRatings++;
        } else if (UIUtil.hasProducts(business)){
            verticalText.setText("PRODUCTS");
            verticalText.setVisibility(View.VISIBLE);
            numberRatings++;
        } else {
            verticalText.setText("");
            verticalText.setVisibility(View.GONE);
        }

        // Uses the full count. Cases 1, 2 and 4 repeat this call with the same count, and case 3
        // recomputes it after removing the vertical text.
        decideContainerVisibility(R.id.bizdetail_container,numberRatings);

        // Cases 1 to 4 set the base action button for reservations, order online, tickets and
        // scheduling. Each does so only when the business has the matching feature flag.
        switch (actionType) {
            case 0:
                setVisibilityOfActions(business);
                break;
            case 1: {
                decideContainerVisibility(R.id.bizdetail_container,numberRatings);
                if (business.features != null && business.features.actions.reservations ) {
                    String str = this.getContext().getString(R.string.reservations_action_title);
                    setupActionBaseBtn(str, R.drawable.reservations_icon_small);
                }
            }
            break;
            case 2: {
                decideContainerVisibility(R.id.bizdetail_container,numberRatings);
                if (business.features != null && business.features.actions.orderOnline ) {
                    String str = this.getContext().getString(R.string.order_action_title);
                    setupActionBaseBtn(str, R.drawable.order_online_icon_small);
                }
            }
            break;
            case 3: {
                // This is hidden here, so the container's visibility is decided without it.
                TextView vertical = (TextView) findViewById(R.id.verticalActionText);
                // The count drops only if the text had been counted. For example, a count of 2
                // with "SHOWTIMES" visible becomes 1.
                if (vertical.getVisibility() == View.VISIBLE)
                    numberRatings--;
                vertical.setVisibility(View.GONE);
                decideContainerVisibility(R.id.bizdetail_container,numberRatings);
                if (business.features != null && business.features.actions.isMovieTicketing) {
                    String str = this.getContext().getString(R.string.buy_tickets_action_title);
                    setupActionBaseBtn(str, R.drawable.tickets_icon_small);
                }
            }
            break;
            case 4: {
                decideContainerVisibility(R.id.bizdetail_container,numberRatings);
                if (business.features != null && business.features.actions.hasScheduling ) {
                    String str = this.getContext().getString(R.string.schedule);
                    setupActionBaseBtn(str, R.drawable.schedule_icon_small);
                }
            }
            break;
        }

        View topAdv = findViewById(R.id.addview);
        // Preferred rows use txtaddedtomybook, so this view stays hidden for them. Other rows show
        // it only when the business is in My Book and the list is not My Book itself.
        if (business.isPreferred) {
            topAdv.setVisibility(View.GONE);
        } else {
            topAdv.setVisibility(business.inMyBook && (!isfromMybook) ? View.VISIBLE : View.GONE);
        }

        View menu = findViewById(R.id.menu);
        // The snippet is turned into styled Spanned text before display.
        if (business.menuSnippet != null) {
            Spanned text = UIUtil.formatMenuSnippet(business.menuSnippet);
            ((TextView)menu).setText(text);
            menu.setVisibility(View.VISIBLE);
        } else {
            ((TextView)menu).setText("");
            menu.setVisibility(View.GONE);
        }

        View slogan = findViewById(R.id.slogan);
        if(business instanceof AdMPL && !TextUtils.isEmpty(((AdMPL) business).slogan)){
            ((TextView)slogan).setText(((AdMPL) business).slogan);
            slogan.setVisibility(View.VISIBLE);
        }else{
            slogan.setVisibility(View.GONE);
        }
        View rightArrow = findViewById(R.id.biz_arrow);
        // The arrow shows only when chainedValue is set.
        rightArrow.setVisibility(business.chainedValue != null ? View.VISIBLE : View.GONE);
        // Runs last, after every margin change above, so the 16dp right margin is the final value.
        calculateNameRightMargin();
    }

    /**
     * Sets the text and measures it with a zero spec, giving the text's natural width. The
     * category is shortened only when that width is unknown or at least half the screen. For
     * example, "Pizza, Italian Restaurants, Caterers" has commas at 5 and 26. Since 26 is at most
     * 35, it becomes "Pizza, Italian Restaurants".
     */
    private String adjustCategoryTextLength(View categoryView, String category){
        ((TextView) categoryView).setText(category);
        int dimensionTextView = 0;
        categoryView.measure(dimensionTextView, dimensionTextView);
        // shorten only when the measured text is unknown or takes half the screen or more
        if(categoryView.getMeasuredWidth() <= 0 || categoryView.getMeasuredWidth() >= ViewUtil.getScreenWidth() / 2){
            int firstComma = category.indexOf(",", 0);
            int secondComma = -1;
            if (firstComma > 0) {
                secondComma = category.indexOf(",", firstComma + 1);
            }
            // Only strings with a comma after the first character, or longer than 35 characters,
            // are cut.
            if (firstComma >= 1 || category.length() > 35) {
                if (secondComma > 0 && secondComma <= 35) {
                    category = category.substring(0, secondComma);
                } else if (firstComma > 25 && firstComma <= 35) {
                    category = category.substring(0, firstComma);
                } else if (category.length() > 35 && category.indexOf(" ", 25) > 0) {
                    category = category.substring(0, category.indexOf(" ", 25));
                } else if (category.length() > 35) {
                    category = category.substring(0, 35);
                }
            }
        }
        return category;
    }
    /**
     * Returns how many of scheduling, order online and reservations are enabled, from 0 to 3. Null
     * features give 0, and no view is changed.
     */
    private int setVisibilityOfActions(Business business) {
        int numberRatings=0;
        if (business.features != null) {
            if (business.features.actions.hasScheduling) {
                numberRatings++;
            }
            if (business.features.actions.orderOnline ) {
                numberRatings++;
            }
            if (business.features.actions.reservations) {
                numberRatings++;
            }

        }
        return numberRatings;
    }

    /**
     * A null or empty number does nothing. Otherwise it starts the call intent and then records a
     * called-business user action.
     */
    private void clickToCall(String phoneNumber){
        if(!TextUtils.isEmpty(phoneNumber)) {
            mContext.startActivity(AppUtil.getPhoneCallIntent(phoneNumber));
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
        }
    }

    /**
     * Sets text, a left icon and 6dp icon padding. The button's visibility is left unchanged.
     */
    private void setupActionBaseBtn(String str,int icon) {
        ButtonDrawableAligned baseAction = (ButtonDrawableAligned) findViewById(R.id.actionBaseBtn);
        baseAction.setText(str);
        baseAction.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        baseAction.setCompoundDrawablePadding(ViewUtil.convertDp(6, getContext()));
    }

    /**
     * A count of zero gives GONE; any other count gives VISIBLE.
     */
    private void decideContainerVisibility(int container_id,int numberRatings){
        View container = findViewById(container_id);
        container.setVisibility(numberRatings==0?View.GONE:View.VISIBLE);
    }

    /**
     * For example, ("photo", 80, 80) gives "photo_80x80_crop.jpg". A height of 0 or less drops the
     * "x" part, giving "photo_80_crop.jpg".
     */
    private String getCroppedUrl(String origUrl, int width, int height) {
        StringBuilder builder = new StringBuilder();
        builder.append(origUrl);
        builder.append("_");
        builder.append(width);
        if (height > 0) {
            builder.append("x");
            builder.append(height);
        }
        builder.append("_crop");
        builder.append(".jpg");
        return builder.toString();
    }

    /**
     * Writes a 16dp right margin into the name's existing layout params object in place.
     */
    private void calculateNameRightMargin() {
        int count = 16;
        count = ViewUtil.convertDp(count, getContext());

        View name = findViewById(R.id.name);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) name.getLayoutParams();
        layoutParams.rightMargin = count;
    }
}
