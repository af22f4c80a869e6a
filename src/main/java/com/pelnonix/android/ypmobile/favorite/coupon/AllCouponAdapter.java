/*
 * Feeds a RecyclerView with a mixed list of Business rows and a ListProgressBar loading row. It
 * builds swipeable coupon rows for Business items and a spinner row for loader items. Taps and
 * delete presses from AllCouponViewHolder come back here. Each is handled by flattening the
 * coupons of every business and copying the business details onto each coupon. A tap opens
 * CouponMIPIntent, and a delete removes the row and notifies the session stores. Both handlers
 * cast the context to CouponActivity, so the adapter must be created with that activity.
 */
package com.pelnonix.android.ypmobile.favorite.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.ListProgressBar;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.util.ArrayList;

public class AllCouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AllCouponViewHolder.ClickListener, SwipeOptionsView.OnSwipeListener {

    private Context context;
    private RecyclerView mRecyclerView;
    /**
     * Holds Business and ListProgressBar items and stays null until the first addAll; getItemCount
     * treats null as empty.
     */
    private ArrayList<Object> coupons;

    public AllCouponAdapter(Context context, RecyclerView mRecyclerView) {
        this.context = context;
        this.mRecyclerView = mRecyclerView;
    }

    /**
     * The first call copies the list and refreshes everything. Later calls append and report only
     * the new range, so with 10 items, adding 5 inserts positions 10 to 14. After clear the list
     * is empty but not null, so the next call takes the append branch with start 0.
     */
    public void addAll(ArrayList<Business> items) {
        if (this.coupons == null) {
            this.coupons = new ArrayList<>(items);
            notifyDataSetChanged();
        } else {
            int start = coupons.size();
            this.coupons.addAll(items);
            notifyItemRangeInserted(start, items.size());
        }
    }

    /**
     * Removes the last item only when it is a ListProgressBar, so it is harmless when no loader
     * row is present.
     */
    public void removeProgressView() {
        if (this.coupons != null && this.coupons.size() > 0) {
            if (this.coupons.get(coupons.size() - 1) instanceof ListProgressBar) {
                int pos = coupons.size() - 1;
                this.coupons.remove(pos);
                notifyItemRemoved(pos);
            }
        }
    }

    public void clear() {
        if (this.coupons != null) {
            this.coupons.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType: 0 for a Business coupon row and 1 for a loader
        // row.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_all_copons, parent, false);
            return new AllCouponViewHolder(v, this);

        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progress_loader, parent, false);
            ProgressViewHolder viewHolder = new ProgressViewHolder(itemView);
            viewHolder.progressBar.setIndeterminate(true);
            return viewHolder;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object couponList = coupons.get(position);
        if (couponList instanceof Business) {
            final AllCouponViewHolder viewHolder = (AllCouponViewHolder) holder;

            Business business = (Business) couponList;
            viewHolder.couponSwipeView.setData(business);
            // The adapter listens to every row's swipes so that opening one row can close the
            // others.
            viewHolder.couponSwipeView.setOnSwipeListener(this);

        } else if (couponList instanceof ListProgressBar) {
            ((ProgressViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (coupons.get(position) instanceof Business) {
            return 0;
        } else if (coupons.get(position) instanceof ListProgressBar) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return coupons == null ? 0 : coupons.size();
    }

    /**
     * A coupon's place in the flattened list is the count of coupons from the businesses before
     * it. With businesses holding 2 and 3 coupons, tapping position 1 gives couponIndex 2, the
     * first coupon of the second business. Only Business items add coupons, so a loader row does
     * not shift the index.
     */
    @Override
    public void couponClick(int position) {
        ArrayList<BusinessCoupon> coupons = new ArrayList<>();
        int couponIndex = 0;
        for (int i = 0; i < this.coupons.size(); i++) {
            Object object = this.coupons.get(i);
            if (object instanceof Business) {
                Business business = (Business) object;
                if (i == position) couponIndex = coupons.size();
                // The detail screen receives the coupons alone, so each one is given its
                // business's name, address, contact, rating and distance, and is marked as in the
                // book.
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
        }
        CouponMIPIntent intent = new CouponMIPIntent(context);
        intent.setCoupons(coupons.toArray(new BusinessCoupon[coupons.size()]));
        intent.setCouponIndex(couponIndex);
        ((CouponActivity) context).startActivityForResult(intent, 0);
    }

    @Override
    public void deleteClick(int position) {
        ArrayList<BusinessCoupon> businessCoupons = new ArrayList<>();

        // The flattened coupon list is built before the row is removed, so it reflects the list as
        // it was when the user pressed delete.
        Object object = coupons.get(position);

        if (object instanceof Business) {
            for (int i = 0; i < coupons.size(); i++) {
                Object item = this.coupons.get(i);
                if (item instanceof Business) {
                    Business business = (Business) item;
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
                        businessCoupons.add(business.coupons[j]);
                    }
                }
            }

            Business business = (Business) object;
            coupons.remove(position);
            notifyItemRemoved(position);
            ((CouponActivity) context).couponsDeleted(business);
            // Calls setToEmptyContent on the activity once the last item has been removed.
            if (coupons.size() == 0) {
                ((CouponActivity) context).setToEmptyContent();
            }
            Data.mipSession().setMyBookCouponDeleted(businessCoupons.get(position).id);
            Data.myBookSession().deleteCoupon(businessCoupons.get(position).id);
            YPBroadcast.myBookCouponRemoved(context, businessCoupons.get(position));
        }
    }

    @Override
    public void onSwipeCall(View v) {}

    @Override
    public void onSwipeDismiss(View v) {}

    @Override
    public void onSwipeOptions(View v, boolean swipeOptionsOpened) {
        if (swipeOptionsOpened) {
            closeOtherSwipeViews(v);
        }
    }

    /**
     * Checks only the rows the RecyclerView currently has attached. Each one other than the row
     * just opened has its options closed with animation and its call demo closed.
     */
    private void closeOtherSwipeViews(View clickedView) {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) != null) {
                if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) instanceof AllCouponViewHolder) {
                    CouponSwipeView swipeView = ((AllCouponViewHolder) mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i))).couponSwipeView;
                    if (swipeView != clickedView) {
                        if (swipeView.isOptionsOpen()) {
                            swipeView.setOptionsOpen(false, true);
                        }
                        if (swipeView.isCallOpenForDemo()) {
                            swipeView.setCallDemoOpen(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder for the loader row; onBindViewHolder only makes its progress bar visible.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_loader);
        }
    }
}
