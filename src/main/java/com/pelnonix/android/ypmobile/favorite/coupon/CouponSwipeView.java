/*
 * Shows a business's first coupon as a swipeable list row: the coupon card is the swipe view and
 * the business options panel, with its notes button hidden, sits behind it on a coloured
 * background. init builds both layers once. setData then fills the card from the Business and its
 * first coupon. It picks either the remote image or the default image, an expiry overlay, a title,
 * a city/state line, the distance, a price area and a count of extra offers. Most fields are shown
 * or hidden explicitly in both outcomes of their branch.
 */
package com.pelnonix.android.ypmobile.favorite.coupon;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

public class CouponSwipeView extends SwipeOptionsView {
    /**
     * Coupon card inflated in init and handed to setSwipeView; setData fills the views of this
     * layout.
     */
    View mSwipeView;
    private Context mContext;

    public CouponSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Inflated with a null parent, so layout params declared on the XML root are not applied
        // at this point.
        mSwipeView = FrameLayout.inflate(mContext, R.layout.listitem_coupon, null);
        View optionsView = FrameLayout.inflate(mContext, R.layout.listitem_favorite_business_options, null);
        // Coupon rows offer no notes action, so that button is removed from the options panel.
        optionsView.findViewById(R.id.mybook_business_button_notes).setVisibility(GONE);
        setBackgroundColor(mContext.getResources().getColor(R.color.delete_red_Color));
        setSwipeView(mSwipeView);
        setOptionsView(optionsView);

        ViewUtil.adjustTextViewMargins(this);
    }

    /**
     * Precondition: business.coupons is non-null and has at least one entry, since only index 0 is
     * read; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void setData(final Business business) {
        BusinessCoupon coupon = business.coupons[0];

        // The remote image is used only when imageUrl is non-empty and sourceCode is neither "YPC"
        // nor "CS"; sourceCode must be non-null whenever imageUrl is non-empty, or equals throws.
        if (!TextUtils.isEmpty(coupon.imageUrl) && !coupon.sourceCode.equals("YPC") && !coupon.sourceCode.equals("CS")) {
            findViewById(R.id.default_coupon_image).setVisibility(GONE);
            ImageView image = (ImageView) findViewById(R.id.coupon_image);
            // The center-cropped remote image fills its frame with no padding, unlike the padded
            // default image.
            image.setPadding(0, 0, 0 , 0);
            image.setVisibility(View.VISIBLE);
            ImageLoadingUtil.Companion.getInstance().setGlideImageCenterCrop(mContext, coupon.imageUrl, image);
        } else {
            ImageView defaultImage = (ImageView) findViewById(R.id.default_coupon_image);
            // 10dp is converted to pixels for this screen so the default icon keeps the same inset
            // on every density.
            int padding = ViewUtil.convertDp(10, getContext());
            defaultImage.setPadding(padding, padding, padding, padding);
            defaultImage.setVisibility(View.VISIBLE);
            defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_coupon_image));

            findViewById(R.id.coupon_image).setVisibility(GONE);
        }
        TextView imageOverlay = (TextView) findViewById(R.id.coupon_image_overlay);

        // Overlay by days left: 1 gives "Expiring in 1 day", 2 to 10 give "Expiring in N days", 0
        // gives "Expiring today", -1 gives "Expired", and any other value (above 10 or below -1)
        // hides it.
        int daysToExpire = UIUtil.getNumDaysToExpire(coupon);
        if (daysToExpire > 0 && daysToExpire <= 10) {
            if (daysToExpire == 1) {
                imageOverlay.setText(String.format("Expiring in %s day", daysToExpire));
            } else {
                imageOverlay.setText(String.format("Expiring in %s days", daysToExpire));
            }
            imageOverlay.setVisibility(View.VISIBLE);
        } else if (daysToExpire == 0){
            imageOverlay.setText("Expiring today");
            imageOverlay.setVisibility(View.VISIBLE);
        } else if (daysToExpire == -1) {
            imageOverlay.setText("Expired");
            imageOverlay.setVisibility(View.VISIBLE);
        } else {
            imageOverlay.setVisibility(GONE);
        }

        TextView title = (TextView) findViewById(R.id.coupon_title);

        // Starts empty so the title falls back to other text when coupon.title is null or the HTML
        // conversion throws.
        CharSequence desc = "";
        {
            String s = coupon.title;
            if (s != null) {
                try {
                    desc = Html.fromHtml(UIUtil.handleHtml(s));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The percentage prefix is used only when a percentage exists and some price is known; for
        // example "20" with desc "Oil change" gives "20% off - Oil change".
        if (coupon.discountPercentage != null && (coupon.estimatedDollars > 0 || !TextUtils.isEmpty(coupon.getDiscountPriceDollars()))) {
            title.setText(String.format("%s%s off - %s", coupon.discountPercentage, "%", desc));
        } else if (!TextUtils.isEmpty(desc)) {
            title.setText(desc);
        } else {
            title.setText(getResources().getString(R.string.coupon_view_offer));
        }

        TextView businessName = (TextView) findViewById(R.id.business_name);
        businessName.setText(business.name);

        // Only city and state are passed, so the line reads like a locality rather than a full
        // address.
        final String addrLine = UIUtil.formatAddress(
                null, // omit street address
                business.city,
                business.state,
                null  // omit zip
        );
        TextView businessAddress = (TextView) findViewById(R.id.business_address);
        businessAddress.setText(addrLine);

        // price_layout is made visible here as well, because the price branch below hides it only
        // when distance is 0.
        if (coupon.distance > 0) {
            TextView distance = (TextView) findViewById(R.id.coupon_distance_miles);
            distance.setText(UIUtil.formatDistance(coupon.distance));
            distance.setVisibility(VISIBLE);
            findViewById(R.id.price_layout).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.coupon_distance_miles).setVisibility(GONE);
        }

        // Price cases: both amounts give a struck-out original and the discounted price
        // (estimatedDollars 50 and discount "35" give "$50" crossed out and "$35"). A discount
        // alone shows just "$35", a percentage alone shows "20% Off", and otherwise both price
        // views are hidden.
        if (coupon.estimatedDollars != 0 && !TextUtils.isEmpty(coupon.getDiscountPriceDollars())) {
            findViewById(R.id.price_layout).setVisibility(VISIBLE);
            TextView crossedPrice = (TextView) findViewById(R.id.coupon_crossed_price);
            crossedPrice.setText(String.format("$%s", UIUtil.formatCouponPrice(coupon.estimatedDollars)));
            // OR-ing keeps the existing paint flags and only adds strike-through.
            crossedPrice.setPaintFlags(crossedPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            crossedPrice.setVisibility(VISIBLE);
            TextView price = (TextView) findViewById(R.id.coupon_price);
            price.setText(String.format("$%s", UIUtil.formatCouponPrice(coupon.getDiscountPriceDollars())));
            price.setVisibility(VISIBLE);
        } else if (coupon.estimatedDollars == 0 && !TextUtils.isEmpty(coupon.getDiscountPriceDollars())) {
            findViewById(R.id.price_layout).setVisibility(VISIBLE);
            findViewById(R.id.coupon_crossed_price).setVisibility(GONE);
            TextView price = (TextView) findViewById(R.id.coupon_price);
            price.setText(String.format("$%s", UIUtil.formatCouponPrice(coupon.getDiscountPriceDollars())));
            price.setVisibility(VISIBLE);
        } else if (coupon.estimatedDollars == 0 && !TextUtils.isEmpty(coupon.discountPercentage)) {
            findViewById(R.id.price_layout).setVisibility(VISIBLE);
            findViewById(R.id.coupon_crossed_price).setVisibility(GONE);
            TextView price = (TextView) findViewById(R.id.coupon_price);
            price.setText(String.format("%s%s Off", coupon.discountPercentage, "%"));
            price.setVisibility(VISIBLE);
        } else {
            findViewById(R.id.coupon_crossed_price).setVisibility(GONE);
            findViewById(R.id.coupon_price).setVisibility(GONE);
            // The layout stays visible when a distance is shown in it.
            if (coupon.distance == 0) {
                findViewById(R.id.price_layout).setVisibility(GONE);
            }
        }

        TextView couponMoreOffers = (TextView) findViewById(R.id.coupon_offers_options);
        // Extra offers count all options beyond the first, so 3 options format the string with 2;
        // with exactly 2 options the count is 1 and the last character of the formatted text is
        // dropped.
        if (coupon.couponOptions != null && coupon.couponOptions.length > 1) {
            String moreOptionsText = String.format(getResources().getString(R.string.coupon_more_options), coupon.couponOptions.length - 1);
            if (coupon.couponOptions.length == 2) {
                moreOptionsText = moreOptionsText.substring(0, moreOptionsText.length() - 1);
            }
            couponMoreOffers.setText(moreOptionsText);
            couponMoreOffers.setVisibility(VISIBLE);
        } else {
            couponMoreOffers.setVisibility(GONE);
        }
    }
}
