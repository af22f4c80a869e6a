/*
 * Backs a list of saved businesses, each shown as a swipeable coupon row (view type 0); the list
 * may also end with a ListProgressBar loading row (view type 1), which removeProgressView drops.
 * Rows are stored in one list that is created on the first addAll and appended to afterwards.
 * AllCouponViewHolder reports taps back here. A coupon tap flattens every business's coupons into
 * one array and opens it from the CouponActivity context. A delete removes the row and asks that
 * activity to delete the business. Opening one row's swipe options closes the options on the other
 * visible rows.
 */
package com.pelnonix.android.ypmobile.mystuff.coupon;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.ListProgressBar;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.util.ArrayList;

public class AllCouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AllCouponViewHolder.ClickListener,SwipeOptionsView.OnSwipeListener {

    /**
     * Cast to CouponActivity in the click handlers, so it must be that activity.
     */
    private Context context;
    /**
     * Null until the first addAll; getItemCount reports zero while it is null.
     */
    private ArrayList<Object> coupons;
    /**
     * Used only to find the currently attached row holders when closing swipe options.
     */
    private RecyclerView mRecyclerView;

    public AllCouponAdapter(Context context,RecyclerView recyclerView) {
        this.context = context;
        mRecyclerView=recyclerView;
    }

    /**
     * The first call copies the batch and refreshes everything; later calls append, e.g. 10
     * existing rows plus 5 new ones notifies an insertion of 5 starting at index 10.
     */
    public void addAll(ArrayList<Business> tempDeals) {
        if (coupons == null) {
            coupons = new ArrayList<>(tempDeals);
            notifyDataSetChanged();
        } else {
            int startIndex = coupons.size();
            coupons.addAll(tempDeals);
            notifyItemRangeInserted(startIndex, tempDeals.size());
        }
    }

    /**
     * Removes the last row only when it is a loading row; does nothing on a null or empty list.
     */
    public void removeProgressView() {
        if (coupons != null && coupons.size() > 0) {
            if (coupons.get(coupons.size() - 1) instanceof ListProgressBar) {
                int lastItem = coupons.size() - 1;
                coupons.remove(lastItem);
                notifyItemRemoved(lastItem);
            }
        }
    }

    /**
     * Keeps the list instance, so the next addAll takes the append path with start index 0.
     */
    public void clear() {
        if (coupons != null) {
            coupons.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // These codes must match the ones returned by getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_deal_couponlist, parent, false);
            holder = new AllCouponViewHolder(view, this);

        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_my_deal, parent, false);
            holder = new ProgressViewHolder(view);
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object o = this.coupons.get(position);

        if (o instanceof Business) {
            AllCouponViewHolder vh = (AllCouponViewHolder) holder;
            Business couponDeal = (Business) o;
            // Holders are recycled, so each bind replaces both the data and the swipe listener.
            vh.couponSwipeView.setData(couponDeal);
            vh.couponSwipeView.setOnSwipeListener(this);
        } else if (o instanceof ListProgressBar) {
            ProgressViewHolder vh1 = (ProgressViewHolder) holder;
            vh1.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object o = coupons.get(position);
        // Stays -1 for any object that is neither a business nor a loading row.
        int result = -1;

        // 0 = coupon item, 1 = loading indicator
        if (o instanceof Business) {
            result = 0;
        } else if (o instanceof ListProgressBar) {
            result = 1;
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return this.coupons == null ? 0 : this.coupons.size();
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb);
        }
    }

    /**
     * {@link AllCouponViewHolder} Click listener interface.
     */
    @Override
    public void couponClick(int position) {
        // The holder may already be detached (e.g. a tap during the remove animation)
        if (position < 0 || position >= coupons.size()) {
            return;
        }
        ArrayList<BusinessCoupon> couponsList = new ArrayList<>();
        int couponIndex = 0;
        // Loading rows add no coupons, so they do not shift the flattened indexes.
        for (int i = 0; i < coupons.size(); i++) {
            Object o = coupons.get(i);
            if (o instanceof Business) {
                Business business = (Business) o;
                if (i == position) {
                    // Records how many coupons came before the tapped business, e.g. business A
                    // with 2 coupons and business B with 3: tapping B gives index 2 in an array of
                    // 5.
                    couponIndex = couponsList.size();
                }
                // Writes the business details onto each coupon object held by the business and
                // flags it as in the user's book, changing the stored coupons themselves.
                for (int k = 0; k < business.coupons.length; k++) {
                    business.coupons[k].name = business.name;
                    business.coupons[k].address = business.address;
                    business.coupons[k].phone = business.phone;
                    business.coupons[k].city = business.city;
                    business.coupons[k].state = business.state;
                    business.coupons[k].zip = business.zip;
                    business.coupons[k].distance = business.distance;
                    business.coupons[k].averageRating = business.averageRating;
                    business.coupons[k].ratingCount = business.ratingCount;
                    business.coupons[k].impression = business.impression;
                    business.coupons[k].inMyBook = true;
                    couponsList.add(business.coupons[k]);
                }
            }

        }


        CouponMIPIntent intent = new CouponMIPIntent(context);
        intent.setCoupons(couponsList.toArray(new BusinessCoupon[couponsList.size()]));
        // The index of the tapped business's first coupon in the flattened array is passed.
        intent.setCouponIndex(couponIndex);
        ((CouponActivity) context).startActivityForResult(intent, 0);
    }


    /**
     * {@link AllCouponViewHolder} Click listener interface.
     */
    @Override
    public void deleteClick(int position) {
        Log.d("TAG", "Delete clicked");
        // The holder may already be detached (e.g. a second tap during the remove animation)
        if (position < 0 || position >= coupons.size()) {
            return;
        }
        // Only business rows can be deleted; a tap that lands on a loading row is ignored.
        Object o = coupons.get(position);
        if (o instanceof Business) {
            Business couponDeal = (Business) o;
            // Removing the row before starting the activity's delete task makes it disappear from
            // the list right away.
            coupons.remove(position);
            notifyItemRemoved(position);
            ((CouponActivity)context).runTaskCouponsDelete(couponDeal);
            // Once the last row is gone, the activity switches to its empty state.
            if(coupons.size()==0){
                ((CouponActivity)context).setToEmptyContent();
            }
        }
    }

    @Override
    public void onSwipeOptions(final View swipedView,boolean options) {
        // Only the opening of options triggers closing the others; closing a row does nothing
        // here.
        if(options)
            closeOtherSwipeViews(swipedView);
    }


    /**
     * The call and dismiss swipe events are deliberately no-ops for this list.
     */
    @Override
    public void onSwipeCall(View swipedView) {

    }

    @Override
    public void onSwipeDismiss(View swipedView) {

    }

    /**
     * Walks only the child views attached to the RecyclerView, so holders that are off screen or
     * in the recycled pool are not touched.
     */
    private void closeOtherSwipeViews(View swipedView){
        for(int i=0;i<mRecyclerView.getChildCount();i++){
            if(mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i))!=null&&
                    mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) instanceof AllCouponViewHolder){
                AllCouponViewHolder viewHolder=(AllCouponViewHolder)mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i));
                SwipeOptionsView view=viewHolder.couponSwipeView;
                if(view!=swipedView){
                    if(view.isOptionsOpen())view.setOptionsOpen(false,true);
                    if(view.isCallOpenForDemo()) view.setCallDemoOpen(false);
                }
            }
        }
    }
}
