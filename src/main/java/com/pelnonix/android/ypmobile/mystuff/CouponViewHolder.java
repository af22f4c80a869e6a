/*
 * Looks up the views of one coupon row once and keeps them in package-private fields that
 * CouponAdapter fills in onBindViewHolder. A tap anywhere on the row is forwarded to the
 * ClickListener as the row's adapter position; CouponAdapter is that listener.
 */
package com.pelnonix.android.ypmobile.mystuff;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.Typefaces;

public class CouponViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    TextView title;
    TextView org;
    TextView cityState;
    TextView imageCaption;
    TextView currentPrice;
    TextView oldPrice;
    ImageView image;
    TextView offersOptions;
    TextView distance;
    /**
     * Receives couponClick for every tap on this row.
     */
    ClickListener listener;

    public CouponViewHolder(View itemView, ClickListener listener) {
        super(itemView);
        this.listener = listener;

        Typefaces.get(itemView.getContext(), "Roboto-Regular.ttf");
        Typefaces.get(itemView.getContext(), "Roboto-Medium.ttf");

        title = (TextView) itemView.findViewById(R.id.title);
        org = (TextView) itemView.findViewById(R.id.org);
        cityState = (TextView) itemView.findViewById(R.id.address);
        imageCaption = (TextView) itemView.findViewById(R.id.image_caption);
        currentPrice = (TextView) itemView.findViewById(R.id.current_price);
        oldPrice = (TextView) itemView.findViewById(R.id.old_price);
        image = (ImageView) itemView.findViewById(R.id.coupon_image);

        itemView.setOnClickListener(this);
        offersOptions = (TextView) itemView.findViewById(R.id.offers_options);
        distance = (TextView) itemView.findViewById(R.id.distance);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the position is pending.
        // couponClick then matches no business and opens at index 0.
        listener.couponClick(getAdapterPosition());
    }

    /**
     * Implemented by CouponAdapter and called on the main thread with the tapped row's adapter
     * position.
     */
    interface ClickListener {
        void couponClick(int position);
    }
}
