/*
 * Fills a search-result row view from a listing: the name with emphasis chosen by listing type,
 * the distance, an address line, rating stars with a review count, and coupon, video and showtime
 * badges. fillBusinessItemView handles regular listings. fillAdsItemView handles ad listings: they
 * always show stars, never show distance or a coupon badge, take their address from formatAddress,
 * and leave the showtime badge untouched. Both look up child views by id in the row, so the row
 * layout must hold every id used. Any exception while filling is printed and leaves the row partly
 * filled. fillRatingStar maps an average to one of the half-star images.
 */
package com.pelnonix.android.ypmobile.common;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public class BusinessItemViewFiller
{
    public static void fillBusinessItemView(View view, BusinessDetails biz)
    {
        try
        {
            TextView nameView = (TextView) view.findViewById(R.id.list_result_business_name);
            nameView.setText(biz.getName());

            String listingType = biz.getListingType();
            // Each branch sets both the typeface and the background, so neither keeps a value from
            // an earlier fill of the same view.
            if ("priority".equals(listingType))
            {
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                view.setBackgroundResource(R.drawable.bg_listing_business_item_pll);
            }
            else if ("sponsored".equals(listingType))
            {
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                view.setBackgroundResource(R.drawable.bg_listing_business_item_sall);
            }
            else if ("advertiser".equals(listingType))
            {
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                view.setBackgroundResource(R.drawable.bg_listing_business_item);
            }
            else
            {
                nameView.setTypeface(Typeface.DEFAULT);
                view.setBackgroundResource(R.drawable.bg_listing_business_item);
            }
            
            TextView distanceView = (TextView) view.findViewById(R.id.list_result_business_distance);
            // Distance shows only when the location is not assumed and is positive: 2.5 gives "2.5
            // mi", and a whole value such as 3 prints as "3.0 mi". The -1 default hides it.
            if (!biz.hasAssumedGeo() == true)
            {
                float distance = biz.getDistance();
                if (distance > 0)
                {
                    distanceView.setText(distance + " mi");
                    distanceView.setVisibility(View.VISIBLE);
                }
                else
                {
                    distanceView.setVisibility(View.GONE);
                }
            }
            else
            {
                distanceView.setVisibility(View.GONE);
            }
            
            TextView descriptionView = (TextView) view.findViewById(R.id.list_result_business_desc);
            String address = biz.getAddress() == null ? "" : biz.getAddress();
            String city = biz.getCity() == null ? "" : biz.getCity();
            String state = biz.getState() == null ? "" : biz.getState();
            // With an assumed location the row reads "Austin, TX (Exact Location Unknown)" when
            // city and state are both known, else "Serving nearby areas". Otherwise the three
            // parts are joined even when some are empty, e.g. ", Austin, TX".
            if (biz.hasAssumedGeo())
            {
                if (city.length() > 0 && state.length() > 0)
                    descriptionView.setText(city + ", " + state + " (Exact Location Unknown)");
                else
                    descriptionView.setText("Serving nearby areas");
            }
            else
                descriptionView.setText(address + ", " + city + ", " + state);

            ImageView rating = (ImageView) view.findViewById(R.id.list_result_business_ratings);
            TextView reviews = (TextView) view.findViewById(R.id.list_result_business_num_reviews);

            // More than one review is plural, exactly one is singular, and zero or a negative
            // count shows "(0 reviews)".
            if ((biz.isRateable() == true))
            {
                fillRatingStar(rating, biz.getAverageRating());
                rating.setVisibility(View.VISIBLE);
                reviews.setVisibility(View.VISIBLE);

                int rating_count = biz.getRatingCount();
                if (rating_count > 1)
                {
                    reviews.setText("(" + rating_count + " reviews)");
                }
                else if (rating_count == 1)
                {
                    reviews.setText("(" + rating_count + " review)");
                }
                else
                {
                    reviews.setText("(0 reviews)");
                }
            }
            else
            {
                rating.setVisibility(View.GONE);
                reviews.setVisibility(View.GONE);
            }

            ImageView coupon = (ImageView) view.findViewById(R.id.list_result_business_num_coupon);
            // The badge needs a first coupon with at least one key.
            if (biz.getCoupon(0)!=null && biz.getCoupon(0).length() > 0)
            {
                coupon.setVisibility(View.VISIBLE);
            }
            else
            {
                coupon.setVisibility(View.GONE);
            }
            
            ImageView video = (ImageView) view.findViewById(R.id.list_result_business_has_video);
            if (biz.hasVideo())
            {
                video.setVisibility(View.VISIBLE);
            }
            else
            {
                video.setVisibility(View.GONE);
            }
            
            ImageView showtime = (ImageView) view.findViewById(R.id.list_result_business_has_showtime);
            if (biz.hasShownTime())
            {
                showtime.setVisibility(View.VISIBLE);
            }
            else
            {
                showtime.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void fillAdsItemView(View view, ATTiAdsDetails biz)
    {
        try
        {
            TextView nameView = (TextView) view.findViewById(R.id.list_result_business_name);
            nameView.setText(biz.getName());

            String listingType = biz.getListingType();
            if ("priority".equals(listingType))
            {
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                view.setBackgroundResource(R.drawable.bg_listing_business_item_pll);
            }
            else if ("sponsored".equals(listingType))
            {
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                view.setBackgroundResource(R.drawable.bg_listing_business_item_sall);
            }
            else if ("advertiser".equals(listingType))
            {
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                view.setBackgroundResource(R.drawable.bg_listing_business_item);
            }
            else
            {
                nameView.setTypeface(Typeface.DEFAULT);
                view.setBackgroundResource(R.drawable.bg_listing_business_item);
            }
            
            TextView distanceView = (TextView) view.findViewById(R.id.list_result_business_distance);
            // Ad rows never show a distance.
            distanceView.setVisibility(View.GONE);
            
            TextView descriptionView = (TextView) view.findViewById(R.id.list_result_business_desc);
            String strAddress = biz.formatAddress();
            descriptionView.setText(strAddress);

            ImageView rating = (ImageView) view.findViewById(R.id.list_result_business_ratings);
            TextView reviews = (TextView) view.findViewById(R.id.list_result_business_num_reviews);

            float fRating = biz.getAverageRating();
            // The ad's -1 default for a missing rating becomes 0, so the empty-star image is
            // shown.
            if(fRating < 0.0f) fRating = 0.0f;
            
            fillRatingStar(rating, fRating);
            rating.setVisibility(View.VISIBLE);
            reviews.setVisibility(View.VISIBLE);

            int rating_count = biz.getRatingCount();
            if (rating_count > 1)
            {
                reviews.setText("(" + rating_count + " reviews)");
            }
            else if (rating_count == 1)
            {
                reviews.setText("(" + rating_count + " review)");
            }
            else
            {
                reviews.setText("(0 reviews)");
            }
            ImageView coupon = (ImageView) view.findViewById(R.id.list_result_business_num_coupon);
            coupon.setVisibility(View.GONE);
            
            ImageView video = (ImageView) view.findViewById(R.id.list_result_business_has_video);
            if (biz.hasVideo())
            {
                video.setVisibility(View.VISIBLE);
            }
            else
            {
                video.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Matches the rounded value exactly against each half step from 0 to 5. Halves are exact in
     * binary, so the float comparisons hold, and a value that rounds outside 0 to 5, such as -1,
     * leaves the image unchanged.
     */
    public static void fillRatingStar(ImageView view, float average)
    {
        // Round to the nearest half star
        float roundedAverage = Math.round(average*2);
        // Doubling, rounding, then halving snaps to half stars: 3.7 gives round(7.4) = 7, then
        // 3.5, and 4.75 gives round(9.5) = 10, then 5.0.
        roundedAverage = roundedAverage/2;

        if (roundedAverage == 0.5)
        {
            ((ImageView) view).setImageResource(R.drawable.starpt5);
        }
        else if (roundedAverage == 1)
        {
            ((ImageView) view).setImageResource(R.drawable.star1);
        }
        else if (roundedAverage == 1.5)
        {
            ((ImageView) view).setImageResource(R.drawable.star15);
        }
        else if (roundedAverage == 2)
        {
            ((ImageView) view).setImageResource(R.drawable.star2);
        }
        else if (roundedAverage == 2.5)
        {
            ((ImageView) view).setImageResource(R.drawable.star25);
        }
        else if (roundedAverage == 3)
        {
            ((ImageView) view).setImageResource(R.drawable.star3);
        }
        else if (roundedAverage == 3.5)
        {
            ((ImageView) view).setImageResource(R.drawable.star35);
        }
        else if (roundedAverage == 4)
        {
            ((ImageView) view).setImageResource(R.drawable.star4);
        }
        else if (roundedAverage == 4.5)
        {
            ((ImageView) view).setImageResource(R.drawable.star45);
        }
        else if (roundedAverage == 5)
        {
            ((ImageView) view).setImageResource(R.drawable.star5);
        }
        else if (roundedAverage == 0)
        {
            ((ImageView) view).setImageResource(R.drawable.star0);
        }
    }
}
