/*
 * Builds one swipeable list row for a saved coupon. The front is the coupon item layout, and
 * behind it sits the options layout with its first two options hidden. setData fills the front
 * from the business's first coupon: the image or a placeholder icon, the expiry label, the offer
 * text, the city and state, the distance and price block, and a count of the other offers.
 */
package com.pelnonix.android.ypmobile.mystuff.coupon;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

public class CouponSwipeView extends SwipeOptionsView
{

    View mSwipeView;
    /**
     * Used for the Glide image load in setData.
     */
    private Context mContext;
    public CouponSwipeView(Context context)
    {
        super(context);
        init(context);
    }

    public CouponSwipeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CouponSwipeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        init(context);
    }



    /**
     * Shared by all three constructors. It inflates the front and the options panel, hides options
     * 1 and 2, and sets the background color shown behind the swipe.
     */
    private void init(Context context)
    {
        mContext = context;
        mSwipeView = inflate(context , R.layout.all_recent_coupons_item, null);

        View options = inflate(context, R.layout.my_book_recent_coupons_item_options, null);
        options.findViewById(R.id.recent_coupons_option1).setVisibility(View.GONE);
        options.findViewById(R.id.recent_coupons_option2).setVisibility(View.GONE);


        setBackgroundColor(context.getResources().getColor(R.color.recent_business_options_ui_option_background));
        setSwipeView(mSwipeView);
        setOptionsView(options);
        ViewUtil.adjustTextViewMargins(this);
    }

    /**
     * Reads only business.coupons[0], so the business must carry at least one coupon, as
     * CouponActivity builds them.
     */
    public void setData(Business business)
    {
        BusinessCoupon couponItem = business.coupons[0];
        int daysToExpire = 0;
        CharSequence description = "";
        TextView temp;
        // Uses the placeholder coupon icon with 10dp padding when there is no image URL or the
        // source code is YPC or CS; otherwise it loads the URL center-cropped and hides the icon.
        if(TextUtils.isEmpty(couponItem.imageUrl) || couponItem.sourceCode.equals("YPC") || couponItem.sourceCode.equals("CS"))
        {
            ImageView couponImageHolder = (ImageView)findViewById(R.id.catIcon);
            int px = ViewUtil.convertDp(10, getContext());
            couponImageHolder.setPadding(px, px, px, px);
            couponImageHolder.setVisibility(VISIBLE);
            couponImageHolder.setImageDrawable(getResources().getDrawable(R.drawable.coupon_icon));
            findViewById(R.id.couponImage).setVisibility(GONE);
        }
        else
        {
            findViewById(R.id.catIcon).setVisibility(GONE);
            ImageView couponImage = (ImageView)findViewById(R.id.couponImage);
            couponImage.setPadding(0, 0, 0, 0);
            couponImage.setVisibility(VISIBLE);
            Glide.with(mContext)
                    .load(couponItem.imageUrl)
                    .centerCrop()
                    .into(couponImage);
        }

        temp = (TextView)this.findViewById(R.id.expires);

        // 1 gives "Expiring in 1 day", 2 to 10 give "Expiring in N days", 0 gives "Expiring today"
        // and -1 gives "Expired"; any other value, e.g. 11 or -2, hides the label.
        daysToExpire = UIUtil.getNumDaysToExpire(couponItem);

        if (daysToExpire > 0 && daysToExpire <= 10)
        {
            if(daysToExpire == 1)
                temp.setText(String.format("Expiring in %s day", daysToExpire));
            else
                temp.setText(String.format("Expiring in %s days", daysToExpire));
            temp.setVisibility(VISIBLE);
        }
        else if (daysToExpire == 0)
        {
            temp.setText("Expiring today");
            temp.setVisibility(VISIBLE);
        }
        else if (daysToExpire == -1)
        {
            temp.setText("Expired");
            temp.setVisibility(VISIBLE);
        }
        else
        {
            temp.setVisibility(View.GONE);
        }


        temp = (TextView)this.findViewById(R.id.offer);
        // The title is passed through handleHtml and then parsed as HTML; if that throws,
        // description stays empty and a later fallback applies.
        if (couponItem.title != null)
        {
            try
            {
                description = Html.fromHtml(UIUtil.handleHtml(couponItem.title));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The percentage prefix is used only when a percentage exists and there is either a
        // positive estimate or a discount price, e.g. "20% off - <title>". Otherwise the title
        // alone is shown, or the default offer string if the title is empty.
        if(couponItem.discountPercentage != null && (couponItem.estimatedDollars > 0
                || !TextUtils.isEmpty(couponItem.getDiscountPriceDollars())))
        {
            temp.setText(String.format("%s%s off - %s", couponItem.discountPercentage, "%", description));
        }
        else if (!TextUtils.isEmpty(description))
        {
            temp.setText(description);
        }
        else
        {
            temp.setText(getResources().getString(R.string.recent_coupons_default_offer));
        }

        temp = (TextView)this.findViewById(R.id.name);

        temp.setText(business.name);
        // Only city and state are passed, and the result goes into the category view.
        String formatedAddress = UIUtil.formatAddress(null, business.city, business.state, null);
        temp = (TextView)this.findViewById(R.id.category);
        temp.setText(formatedAddress);

        // A positive distance shows both the distance text and the destination container.
        if(couponItem.distance > 0)
        {
            temp = (TextView)this.findViewById(R.id.distance);
            temp.setText(UIUtil.formatDistance(couponItem.distance));
            temp.setVisibility(View.VISIBLE);
            this.findViewById(R.id.destination).setVisibility(View.VISIBLE);
        }
        else
        {
            this.findViewById(R.id.distance).setVisibility(View.GONE);
        }

        // With an estimate and a discount price, the original is struck through beside the
        // discounted one. With no estimate, a discount price is shown alone, or else "N% Off".
        // Otherwise both prices are hidden, and the container is hidden only when distance is also
        // zero, because the distance branch uses it too.
        if(couponItem.estimatedDollars != 0.0 && !TextUtils.isEmpty(couponItem.getDiscountPriceDollars()))
        {
            this.findViewById(R.id.destination).setVisibility(View.VISIBLE);
            temp = (TextView)this.findViewById(R.id.price);
            temp.setText(String.format("$%s", UIUtil.formatCouponPrice(couponItem.estimatedDollars)));
            temp.setPaintFlags(temp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            temp.setVisibility(View.VISIBLE);

            temp = (TextView)this.findViewById(R.id.discountPrice);
            temp.setText(String.format("$%s", UIUtil.formatCouponPrice(couponItem.getDiscountPriceDollars())));
            temp.setVisibility(View.VISIBLE);
        }
        else if(couponItem.estimatedDollars == 0.0 && !TextUtils.isEmpty(couponItem.getDiscountPriceDollars()))
        {
            this.findViewById(R.id.destination).setVisibility(View.VISIBLE);
            this.findViewById(R.id.price).setVisibility(View.GONE);
            temp = (TextView)this.findViewById(R.id.discountPrice);
            temp.setText(String.format("$%s", UIUtil.formatCouponPrice(couponItem.getDiscountPriceDollars())));
            temp.setVisibility(View.VISIBLE);
        }
        else if(couponItem.estimatedDollars == 0.0 && !TextUtils.isEmpty(couponItem.discountPercentage))
        {
            this.findViewById(R.id.destination).setVisibility(View.VISIBLE);
            this.findViewById(R.id.price).setVisibility(View.GONE);
            temp = (TextView)this.findViewById(R.id.discountPrice);
            temp.setText(String.format("%s%s Off", couponItem.discountPercentage, "%"));
            temp.setVisibility(View.VISIBLE);
        }
        else
        {
            this.findViewById(R.id.price).setVisibility(View.GONE);
            this.findViewById(R.id.discountPrice).setVisibility(View.GONE);
            if(couponItem.distance == 0.0)
                this.findViewById(R.id.destination).setVisibility(View.GONE);
        }

        temp = (TextView)this.findViewById(R.id.more_offers);
        // With n options, n-1 is formatted into the message, e.g. 3 options give 2; when n is 2,
        // the last character of the formatted message is dropped.
        if(couponItem.couponOptions != null && couponItem.couponOptions.length > 1)
        {
            String msg = String.format(getResources().getString(R.string.recent_coupons_more_coupons_message), couponItem.couponOptions.length - 1);
            if(couponItem.couponOptions.length == 2)
                msg = msg.substring(0, msg.length() - 1);
            temp.setText(msg);
            temp.setVisibility(View.VISIBLE);
        }
        else
        {
            temp.setVisibility(View.GONE);
        }
    }
}
