/*
 * Holds one coupon row and forwards its two actions to a ClickListener. A tap on the swipe view's
 * content reports couponClick, and the delete button reports deleteClick. Both pass
 * getAdapterPosition, which can be -1 while detached, so the listener must check the range.
 */
package com.pelnonix.android.ypmobile.mystuff.coupon;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.pelnonix.android.ypmobile.R;

/**
 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} class for the coupon items of {@link AllCouponAdapter}.
 */
public class AllCouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    final ClickListener listener;
    CouponSwipeView couponSwipeView;

    public AllCouponViewHolder(View itemView, ClickListener listener) {
        super(itemView);
        this.listener = listener;
        couponSwipeView=((CouponSwipeView) itemView.findViewById(R.id.coupon_swipe_view));
        couponSwipeView.mSwipeView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it stays correct after rows above
                // are removed.
                AllCouponViewHolder.this.listener.couponClick(getAdapterPosition());
            }
        });
        itemView.findViewById(R.id.btn_delete).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the delete button uses this handler; the swipe content has its own listener.
        switch (v.getId()) {
            case R.id.btn_delete:
                listener.deleteClick(getAdapterPosition());
                break;
        }
    }

    interface ClickListener {
        void couponClick(int position);
        void deleteClick(int position);
    }
}
