/*
 * Holds one coupon row built around a CouponSwipeView. It sends a tap on the inner swipe view to
 * couponClick and a press on the delete button to deleteClick, passing the row's adapter position.
 */
package com.pelnonix.android.ypmobile.favorite.coupon;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.R;

public class AllCouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    CouponSwipeView couponSwipeView;
    final ClickListener listener;

    public AllCouponViewHolder(View itemView, ClickListener listener) {
        super(itemView);
        this.listener = listener;

        couponSwipeView = (CouponSwipeView) itemView.findViewById(R.id.copon_swipe_view);

        couponSwipeView.mSwipeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it includes inserts and removals
                // made since the row was bound.
                AllCouponViewHolder.this.listener.couponClick(getAdapterPosition());
            }
        });

        itemView.findViewById(R.id.mybook_business_button_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mybook_business_button_delete) {
            listener.deleteClick(getAdapterPosition());
        }
    }

    /**
     * Implemented by AllCouponAdapter; both methods receive an adapter position, not a coupon
     * index.
     */
    interface ClickListener {

        void couponClick(int pos);

        void deleteClick(int pos);

    }

}
