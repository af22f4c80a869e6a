/*
 * RecyclerView adapter over one mixed list of DataBlob items: BusinessCoupon rows, an optional
 * CouponFeaturesGroup deals header at index 0, and a trailing ListProgressBar loading row.
 * getItemViewType maps each class to the codes 0, 1 and 2, and onCreateViewHolder and
 * onBindViewHolder branch on those same codes. A coupon row click and a deal click both reach
 * launchCouponDetails. It flattens the list into a BusinessCoupon array with addCouponDealsToList,
 * stores that array in the CouponList singleton, starts the detail activity with an adjusted
 * index, and logs click and impression events. Callers add and remove the header and progress row
 * through the public mutators, and none of these mutators notifies the RecyclerView.
 */
package com.pelnonix.android.ypmobile.coupon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.CouponFeaturesGroup;
import com.pelnonix.android.ypmobile.data.ListProgressBar;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.util.CouponList;
import com.pelnonix.android.ypmobile.view.CouponDealsView;
import com.pelnonix.android.ypmobile.view.CouponListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CouponsListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Raw list of mixed item types, where an index in this list is the adapter position. The
     * methods below rely on the deals group only ever being at index 0 and the progress row only
     * ever being last.
     */
    private final ArrayList mCouponsList;
    private final Context mContext;

    /**
     * Passed unchanged, together with isCategorySearch, to the CouponMIPIntent on every launch.
     */
    private final String category;
    private final boolean isCategorySearch;

    /**
     * Reads the clicked view's tag as an Integer index. It passes isDealClick true so that
     * launchCouponDetails does not shift the index, because the deals come first in the flattened
     * array.
     */
    private final View.OnClickListener dealsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchCouponDetails((Integer) v.getTag(), true);
        }
    };


    private static class CouponDealsViewHolder extends RecyclerView.ViewHolder {
        CouponDealsView mDealsView;

        CouponDealsViewHolder(View itemView) {
            super(itemView);
            mDealsView = itemView.findViewById(R.id.coupon_deals_holder);
        }
    }

    private class CouponViewHolder extends RecyclerView.ViewHolder {
        CouponListItem mCouponListItem;

        CouponViewHolder(View itemView) {
            super(itemView);
            mCouponListItem = itemView.findViewById(R.id.coupon_view);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar_loader);
        }
    }

    public CouponsListAdapter(Context context, String category, boolean isCategorySearch) {
        mContext = context;
        mCouponsList = new ArrayList<>();
        this.category = category;
        this.isCategorySearch = isCategorySearch;
    }

    /**
     * Appends at the end, which is the only place removeProgressView and launchCouponDetails check
     * for the progress row.
     */
    public void addProgressView(final DataBlob item) {
        mCouponsList.add(item);
    }

    /**
     * Inserts at index 0, because launchCouponDetails and addCouponDealsToList look for a
     * CouponFeaturesGroup only at that index.
     */
    public void addDealsList(final DataBlob item) {
        mCouponsList.add(0, item);
    }

    /**
     * Expects a non-empty list, since get(size - 1) on an empty list throws
     * IndexOutOfBoundsException. If the last item is not a ListProgressBar, nothing is removed.
     */
    public void removeProgressView() {
        if (mCouponsList.get(mCouponsList.size() - 1) instanceof ListProgressBar) {
            mCouponsList.remove(mCouponsList.size() - 1);
        }
    }

    public int getCouponListSize() {
        return mCouponsList.size();
    }

    /**
     * Returns the adapter's live list rather than a copy, so changes a caller makes alter what the
     * adapter shows.
     */
    public ArrayList getCouponList() {
        return mCouponsList;
    }

    /**
     * Appends to the existing items instead of replacing them, so calling it once per page grows
     * the list.
     */
    public void setCouponList(final ArrayList couponList) {
        mCouponsList.addAll(couponList);
    }

    /**
     * Type codes are 0 for a coupon, 1 for the progress row and 2 for the deals group. Any other
     * item gives -1, for which onCreateViewHolder returns null.
     */
    @Override
    public int getItemViewType(int position) {
        if (mCouponsList.get(position) instanceof BusinessCoupon) {
            return 0;
        } else if (mCouponsList.get(position) instanceof ListProgressBar) {
            return 1;
        } else if (mCouponsList.get(position) instanceof CouponFeaturesGroup) {
            return 2;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return mCouponsList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_view, parent, false);
            return new CouponViewHolder(view);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_loader, parent, false);
            ProgressViewHolder vh = new ProgressViewHolder(v);
            vh.progressBar.setIndeterminate(true);
            return vh;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_deals_holder, parent, false);
            return new CouponDealsViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // The position is stored as the view's tag, and onClick reads it back to find the coupon.
        if (viewType == 0) {//IF COUPON
            CouponViewHolder itemHolder = (CouponViewHolder) holder;
            itemHolder.mCouponListItem.setData((BusinessCoupon) mCouponsList.get(position));
            itemHolder.mCouponListItem.setTag(position);
            itemHolder.mCouponListItem.setOnClickListener(this);
        } else if (viewType == 1) {//IF PROGRESS BAR
            ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
            progressHolder.progressBar.setVisibility(View.VISIBLE);
        } else if (viewType == 2) {//IF DEALS LIST
            CouponDealsViewHolder dealsHolder = (CouponDealsViewHolder) holder;
            dealsHolder.mDealsView.setListener(dealsListener);
            dealsHolder.mDealsView.setData((CouponFeaturesGroup) mCouponsList.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only a view with the coupon_view id is handled, and it passes isDealClick false so the
        // index is shifted past the deals below.
        if (id == R.id.coupon_view) {//When coupon is clicked
            launchCouponDetails((Integer) v.getTag(), false);
        }
    }

    private void launchCouponDetails(int position, boolean isDealClick) {
        CouponMIPIntent couponMIPIntent = new CouponMIPIntent(mContext);
        // The progress item is left out of a copy, or converting the list into a BusinessCoupon
        // array throws ArrayStoreException. The adapter's own list keeps it, as the RecyclerView
        // still shows it until the next page arrives.
        ArrayList coupons = new ArrayList(mCouponsList);
        if (coupons.get(coupons.size() - 1) instanceof ListProgressBar) {
            coupons.remove(coupons.size() - 1);
        }
        // The flattened array is put in the singleton before the activity starts, and the same
        // array is read back below to build the logged Business.
        CouponList.getInstance().setBusinessCoupons(addCouponDealsToList(coupons));

        // Regular rows sit after the deals in the flattened array. Example: a deals group of 3
        // coupons at index 0 and a click on adapter position 1 gives 1 + 3 - 1 = 3, because deals
        // fill indexes 0 to 2 and that row is the first coupon after them.
        if (mCouponsList.get(0) instanceof CouponFeaturesGroup && !isDealClick) {
            //If the user clicked on a deal then do not update the index.
            position = position + ((CouponFeaturesGroup) mCouponsList.get(0)).coupons.length - 1;
        }

        couponMIPIntent.setCouponsCategory(category, this.isCategorySearch);
        couponMIPIntent.setCouponIndex(position);
        ((YPContainerActivity) mContext).startActivity(couponMIPIntent);

        Business b = new Business();
        int mip_position = position;
        // Uses the same adjusted index as the intent, so the logged business matches the coupon
        // that is opened.
        BusinessCoupon businessCoupon = CouponList.getInstance().getBusinessCoupons()[mip_position];
        copyBusinessInformation(businessCoupon, b);
        loggingItemClickClick(b);
        loggingItemClickImpression(b);
    }

    /**
     * Copies only the listed fields into the Business. Any other Business field keeps whatever
     * value the new instance starts with.
     */
    private void copyBusinessInformation(BusinessCoupon coupon, Business b) {
        b.name = coupon.name;
        b.address = coupon.address;
        b.city = coupon.city;
        b.state = coupon.state;
        b.zip = coupon.zip;
        b.phone = coupon.phone;
        b.distance = coupon.distance;
        b.averageRating = coupon.averageRating;
        b.ratingCount = coupon.ratingCount;
        b.impression = coupon.impression;
        b.tier = coupon.tier;
        b.listingType = coupon.listingType;
    }

    private void loggingItemClickClick(Business business) {
        // The events string always starts with "event3,". Because && binds tighter than ||, the
        // test reads (70 <= tier <= 79) or tier == 90, which gives event68. Otherwise a "free"
        // listingType gives event67, and anything else gives event66. Example: tier 75 gives
        // "event3,event68".
        String events = "event3,";
        if (70 <= business.tier && business.tier <= 79 || business.tier == 90) {
            events += "event68";
        } else if ("free".equals(business.listingType)) {
            events += "event67";
        } else {
            events += "event66";
        }

        // log adms event
        Bundle params = new Bundle();
        params.putString("prop6", "4");
        params.putString("eVar6", "4");
        params.putString("prop8", "search_results_deals");
        params.putString("eVar8", "search_results_deals");
        params.putString("events", events);
        Log.admsClick(mContext, params);

        // log ypcst event for click
        Bundle ypCstClickParams = new Bundle();
        ypCstClickParams.putString("linkType", "4");
        // The Business goes in as a Parcelable under the "business" key, which is the same key the
        // impression log uses.
        ypCstClickParams.putParcelable("business", business);

        Log.ypcstClick(mContext, ypCstClickParams);
    }

    private void loggingItemClickImpression(Business business) {
        // log ypcst event for impression
        Bundle params = new Bundle();
        params.putParcelable("business", business);

        Log.ypcstImpression(mContext, params);
    }

    /**
     * When a deals group is at index 0, it is dropped and its coupons are prepended. Example:
     * [group{A, B}, C, D] becomes [A, B, C, D]; without a group the list converts as is. The list
     * must be non-empty, and every other item must be a BusinessCoupon, because the raw-typed
     * lists are not checked until toArray.
     */
    public BusinessCoupon[] addCouponDealsToList(ArrayList couponList) {
        if (couponList.get(0) instanceof CouponFeaturesGroup) {
            List<BusinessCoupon> newList = couponList.subList(1, couponList.size());
            // Copies the subList view before addAll, so that prepending does not change the
            // caller's list through the view.
            ArrayList<BusinessCoupon> couponArrayList = new ArrayList<>(newList);
            List<BusinessCoupon> dealsList = Arrays.asList(((CouponFeaturesGroup) couponList.get(0)).coupons);
            couponArrayList.addAll(0, dealsList);
            BusinessCoupon[] tempArray = new BusinessCoupon[couponArrayList.size()];
            return couponArrayList.toArray(tempArray);
        } else {
            BusinessCoupon[] tempArray = new BusinessCoupon[couponList.size()];
            // The cast is needed because raw toArray returns Object[]. The exactly sized
            // BusinessCoupon array is filled and returned.
            return (BusinessCoupon[]) couponList.toArray(tempArray);
        }
    }
}
