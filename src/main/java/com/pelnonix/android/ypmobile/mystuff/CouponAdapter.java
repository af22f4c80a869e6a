/*
 * Feeds a RecyclerView of businesses, each row showing the business's first coupon with image,
 * expiry caption, title, location, distance, prices and an extra-offers count. Pages are appended
 * through addAll. A row tap arrives from CouponViewHolder as couponClick. couponClick flattens all
 * coupons of all listed businesses into one array and opens a CouponMIPIntent at the tapped
 * business's first coupon, started from the UserProfileActivity this adapter is given as its
 * context.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.Context;
import android.graphics.Paint;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<CouponViewHolder>
        implements CouponViewHolder.ClickListener {
    /**
     * Backing list, one row per Business. It stays null until the first addAll, and getItemCount
     * reports 0 until then.
     */
    private ArrayList<Business> coupons;
    /**
     * Used for Glide, resources and drawables. couponClick casts it to UserProfileActivity, so the
     * adapter must be built with that activity.
     */
    private Context context;

    public CouponAdapter(Context context) {
        this.context = context;
    }

    /**
     * The first call copies the given list and redraws everything. Later calls append and announce
     * only the new range: 20 rows plus 10 new ones notifies an insert of 10 at position 20.
     */
    public void addAll(ArrayList<Business> coupons) {
        if (this.coupons == null) {
            this.coupons = new ArrayList<>(coupons);
            this.notifyDataSetChanged();
        }  else {
            int count = this.coupons.size();
            this.coupons.addAll(coupons);
            this.notifyItemRangeInserted(count, coupons.size());
        }
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mystuff_coupons_item, parent, false);
        CouponViewHolder vh = new CouponViewHolder(v, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        Business business = coupons.get(position);
        // Each row reads only the first coupon, so every Business here needs a non-empty coupons
        // array.
        BusinessCoupon coupon = business.coupons[0];

        // The remote image is loaded only when a URL is present and the source code is neither YPC
        // nor CS. Otherwise the bundled spark icon is shown with 10dp padding. Padding and
        // visibility are set in both branches because recycled holders keep a previous row's
        // state.
        if (!TextUtils.isEmpty(coupon.imageUrl)
                && !coupon.sourceCode.equals("YPC")
                && !coupon.sourceCode.equals("CS")) {
            holder.image.setPadding(0, 0, 0, 0);
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(coupon.imageUrl)
                    .centerCrop()
                    .into(holder.image);
        } else {
            int padding = ViewUtil.convertDp(10, context);
            holder.image.setPadding(padding, padding, padding, padding);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageDrawable(context.getDrawable(R.drawable.coupon_spark_icon));
        }

        // Caption examples: 1 gives "Expiring in 1 day", 7 gives "Expiring in 7 days", 0 gives
        // "Expiring today" and -1 gives "Expired". Values of 11 or more, or below -1, hide the
        // caption.
        int numDays = UIUtil.getNumDaysToExpire(coupon);

        if (numDays > 0 && numDays <= 10) {
            if (numDays == 1) {
                holder.imageCaption.setText(String.format("Expiring in %s day", numDays));
            } else {
                holder.imageCaption.setText(String.format("Expiring in %s days", numDays));
            }
            holder.imageCaption.setVisibility(View.VISIBLE);
        } else if (numDays == 0){
            holder.imageCaption.setText("Expiring today");
            holder.imageCaption.setVisibility(View.VISIBLE);
        } else if (numDays == -1){
            holder.imageCaption.setText("Expired");
            holder.imageCaption.setVisibility(View.VISIBLE);
        } else {
            holder.imageCaption.setVisibility(View.GONE);
        }

        CharSequence title = "";
        if (coupon.title != null) {
            try {
                // If HTML handling throws, title stays empty and falls through to the later
                // branches.
                title = Html.fromHtml(UIUtil.handleHtml(coupon.title));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Title and Description
        if (coupon.discountPercentage != null && (coupon.estimatedDollars > 0
                || !TextUtils.isEmpty(coupon.getDiscountPriceDollars()))) {
            holder.title.setText(String.format("%s%s off - %s",
                    coupon.discountPercentage, "%", title));
        } else if (!TextUtils.isEmpty(title)) {
            holder.title.setText(title);
        } else {
            holder.title.setText(context.getString(R.string.business_list_title_no_coupons));
        }
        holder.org.setText(coupon.name);

        // Location
        String cityState = UIUtil.formatAddress(null, business.city, business.state, null);
        holder.cityState.setText(cityState);
        holder.org.setText(business.name);

        // Distance
        if (coupon.distance > 0) {
            holder.distance.setText(UIUtil.formatDistance(coupon.distance));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        // Pricing
        if (coupon.estimatedDollars.doubleValue() != 0.0
                && !TextUtils.isEmpty(coupon.getDiscountPriceDollars())) {

            // Price before and after discount
            holder.currentPrice.setVisibility(View.VISIBLE);
            holder.oldPrice.setText(String.format("$%s", UIUtil.formatCouponPrice(coupon.estimatedDollars) ));
            // The strike-through flag is ORed in and never cleared. Rows without an old price hide
            // that view instead.
            holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.oldPrice.setVisibility(View.VISIBLE);
            holder.currentPrice.setText(String.format("$%s", UIUtil.formatCouponPrice(coupon.getDiscountPriceDollars())));
            holder.currentPrice.setVisibility(View.VISIBLE);
        } else if (coupon.estimatedDollars.doubleValue() == 0.0
                && !TextUtils.isEmpty(coupon.getDiscountPriceDollars())) {
            // Discounted price only
            holder.currentPrice.setVisibility(View.VISIBLE);
            holder.oldPrice.setVisibility(View.GONE);
            holder.currentPrice.setText(String.format("$%s", UIUtil.formatCouponPrice(coupon.getDiscountPriceDollars())));
            holder.currentPrice.setVisibility(View.VISIBLE);
        } else if (coupon.estimatedDollars.doubleValue() == 0.0
                && !TextUtils.isEmpty(coupon.discountPercentage)) {
            // Percent off only
            holder.oldPrice.setVisibility(View.GONE);
            holder.currentPrice.setText(String.format("%s%s Off", coupon.discountPercentage, "%"));
            holder.currentPrice.setVisibility(View.VISIBLE);
        } else {
            // Hide if no price or discount is listed
            holder.oldPrice.setVisibility(View.GONE);
            holder.currentPrice.setVisibility(View.GONE);
        }

        // Other offers
        if (coupon.couponOptions != null && coupon.couponOptions.length > 1) {
            String offersOptionText = String.format(context.getResources()
                    .getString(R.string.coupon_offer_options),
                    coupon.couponOptions.length - 1);
            if (coupon.couponOptions.length == 2) {
                offersOptionText = offersOptionText.substring(0, offersOptionText.length() - 1);
            }
            holder.offersOptions.setText(offersOptionText);
            holder.offersOptions.setVisibility(View.VISIBLE);
        } else {
            holder.offersOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return (coupons == null) ? 0 : coupons.size();
    }

    @Override
    public void couponClick(int position) {
        // Convert list from Business to BusinessCoupon
        ArrayList<BusinessCoupon> coupons = new ArrayList<>();
        int couponIndex = 0;
        // Business fields are copied into the coupon objects held in this list and each is marked
        // inMyBook. The changes persist, so later binds that read coupon.distance show the
        // business's distance.
        for (int i = 0; i < this.coupons.size(); i++) {
            Business business = this.coupons.get(i);
            if (i == position) {
                // Taken before adding this business's coupons, it is the flattened index of its
                // first coupon. With businesses holding 2, 3 and 1 coupons, tapping position 2
                // gives 5.
                couponIndex = coupons.size();
            }
            for (int j = 0; j < business.coupons.length; j++) {
                business.coupons[j].name = business.name;
                business.coupons[j].address = business.address;
                business.coupons[j].phone = business.phone;
                business.coupons[j].city = business.city;
                business.coupons[j].state = business.state;
                business.coupons[j].zip = business.zip;
                business.coupons[j].distance = business.distance;
                business.coupons[j].averageRating = business.averageRating;
                business.coupons[j].ratingCount = business.ratingCount;
                business.coupons[j].impression = business.impression;
                business.coupons[j].inMyBook = true;
                coupons.add(business.coupons[j]);
            }
        }

        CouponMIPIntent intent = new CouponMIPIntent(context);
        intent.setCoupons(coupons.toArray(new BusinessCoupon[coupons.size()]));
        intent.setCouponIndex(couponIndex);
        ((UserProfileActivity) context).startActivityForResult(intent, 0);
    }
}
