/*
 * Fills one business result row from a Business object: photo, name, address, categories, rating,
 * link, badges, distance, a feature label, price, menu snippet, tagline, more-locations and
 * sponsored markers. Each constructor inflates the row layout, and setData can then be called
 * again and again. Each optional part sets its visibility in both branches, so a row reused for
 * another business does not keep the earlier business's state. setData ends with
 * calculateNameRightMargin, which reads the badge visibilities set just before it, so it must stay
 * last.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.task.PhotoCDNTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class BusinessListItem extends RelativeLayout {
    
    public BusinessListItem(Context context) {
        super(context);
        init(context);
    }
    
    public BusinessListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public BusinessListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.listitem_business, this);
        setBackgroundResource(R.drawable.bg_listitem);
        ViewUtil.adjustTextViewMargins(this);
    }
    
    public void setData(Business business, BitmapCache bitmapCache) {
        
        /* Photo */ {
            View image = findViewById(R.id.business_photo);
            // A photo is shown when any of three sources exists: a yp360 id, a video image URL, or
            // a first photo entry with a non-null image path. The length check keeps photos[0]
            // from being read on an empty array.
            if (business.yp360Id == null && business.videoImageUrl == null
                    && (business.photos == null || business.photos.length <= 0 || business.photos[0].imagePath == null)) {
                // no photo, hide the image
                image.setVisibility(View.GONE);
            } else {
                // yes photo, show it
                ((UrlImageView) image).initBitmapCache(bitmapCache);
                // Sources are tried in priority order: the yp360 thumbnail first, then the video
                // image, and only then the first photo through a PhotoCDNTask request URL.
                if (business.yp360Id != null) {
                    String url = getContext().getString(R.string.yp360_thumb_url,
                            business.yp360Id, "0092", "0092");
                    ((UrlImageView) image).setImageUrl(url);
                } else if (business.videoImageUrl != null) {
                    ((UrlImageView) image).setImageUrl(business.videoImageUrl);
                } else {
                    // The requested size is the pixel value of 46 dp, capped at 92. For example,
                    // where 46 dp converts to 69 px the request is 69x69, and where it converts to
                    // 138 px it is capped to 92x92.
                    int px = ViewUtil.convertDp(46, getContext());
                    PhotoCDNTask pct = new PhotoCDNTask(getContext());
                    pct.setPath(business.photos[0].imagePath);
                    pct.setWidth(px > 92 ? 92 : px);
                    pct.setHeight(px > 92 ? 92 : px);
                    pct.setCrop(true);
                    String url = pct.buildRequestUrl();
                    ((UrlImageView) image).setImageUrl(url);
                }
                // Visibility is set explicitly because an earlier call for a business without a
                // photo may have left the view GONE.
                image.setVisibility(View.VISIBLE);
            }
        }
        
        // Name
        ((TextView) findViewById(R.id.business_name)).setText(business.name);
        
        // Address
        String address = UIUtil.formatBusinessAddress(business);
        ((TextView) findViewById(R.id.business_address)).setText(address);
        
        // Category
        ((TextView) findViewById(R.id.business_category)).setText(UIUtil
                .formatDisplayCategories(business));
        
        // Rating
        int ratingLineCount = 0;
        // Ratings appear only when the business is rateable and has at least one rating.
        // ratingLineCount counts the shown parts (rating bar, count and link) so the shared
        // container can be hidden when none of them shows.
        if (business.rateable && business.ratingCount > 0) {
            RatingBar rb = ((RatingBar) findViewById(R.id.business_rating));
            rb.setRating((float) business.averageRating);
            // Clears any secondary progress so the bar draws only the average rating.
            rb.setSecondaryProgress(0);
            rb.setVisibility(View.VISIBLE);
            ratingLineCount++;
            
            String ratingCount = UIUtil.formatRatingCount(business.ratingCount);
            TextView rcv = ((TextView) findViewById(R.id.business_rating_count));
            rcv.setText(ratingCount);
            rcv.setVisibility(View.VISIBLE);
            ratingLineCount++;
        } else {
            findViewById(R.id.business_rating).setVisibility(GONE);
            // The bar is removed with GONE, but the count becomes INVISIBLE and so still occupies
            // layout space.
            findViewById(R.id.business_rating_count).setVisibility(INVISIBLE);
        }
        
        // Link
        View lv = findViewById(R.id.business_link);
        if (business.externalUrl != null) {
            lv.setVisibility(View.VISIBLE);
            // The link adds to the same counter, so the container shows when the rating, the link,
            // or both are present.
            ratingLineCount++;
        } else {
            lv.setVisibility(View.GONE);
        }
        
        // Hide the rating/more-info container when nothing in it is shown
        findViewById(R.id.business_rating_moreinfo_container).setVisibility(ratingLineCount == 0 ? GONE : VISIBLE);
        
        // Saved badge; the claimed badge is always hidden
        View saved = findViewById(R.id.business_saved);
        saved.setVisibility(business.inMyBook ? View.VISIBLE : View.GONE);
        View claimedBadge = findViewById(R.id.business_badge_claimed);
        // Because this badge is always GONE here, calculateNameRightMargin never adds the
        // claimed-badge width when it runs from setData.
        claimedBadge.setVisibility(View.GONE);
        
        // Distance
        TextView distance = (TextView) findViewById(R.id.business_distance);
        // Distance is formatted and shown only for mappable businesses. Otherwise the view is
        // removed entirely.
        if (business.mappable) {
            String distFormatted = UIUtil.formatDistance(business.distance);
            distance.setText(distFormatted);
            distance.setVisibility(View.VISIBLE);
        } else {
            distance.setVisibility(View.GONE);
        }
        
        // Feature (extra info; closed/showtimes/menu)
        TextView feature = (TextView) findViewById(R.id.business_feature);
        // Any non-zero closed value means closed, and it wins over showtimes and menu. Closed uses
        // 11sp bold and the other labels use 8sp normal. Size and typeface are reset in both
        // branches so a bold style does not carry over to the next business.
        if (business.closed != 0) {
            feature.setTextSize(11);
            feature.setTypeface(null, Typeface.BOLD);
            feature.setText("CLOSED");
            feature.setVisibility(View.VISIBLE);
        } else {
            feature.setTextSize(8);
            feature.setTypeface(null, Typeface.NORMAL);
            // A theater id takes precedence over hasMenu, so a theater with a menu still shows
            // SHOWTIMES.
            if (business.theaterId != null) {
                feature.setText("SHOWTIMES");
                feature.setVisibility(View.VISIBLE);
            } else if (business.hasMenu) {
                feature.setText("MENU");
                feature.setVisibility(View.VISIBLE);
            } else {
                feature.setText("");
                feature.setVisibility(View.GONE);
            }
        }
        
        // Price
        String priceString = UIUtil.formatRestaurantPrice(business.restaurantPrice);
        View price = findViewById(R.id.business_price);
        // An empty formatted price clears the text and makes the view INVISIBLE, keeping its space
        // in the layout.
        if (priceString.length() > 0) {
            ((TextView) price).setText(priceString);
            price.setVisibility(View.VISIBLE);
        } else {
            ((TextView) price).setText("");
            price.setVisibility(View.INVISIBLE);
        }
        
        // Menu snippet
        View snippetView = findViewById(R.id.business_snippet);
        if (business.menuSnippet != null) {
            Spanned snippet = UIUtil.formatMenuSnippet(business.menuSnippet);
            ((TextView) snippetView).setText(snippet);
            snippetView.setVisibility(View.VISIBLE);
        } else {
            ((TextView) snippetView).setText("");
            snippetView.setVisibility(View.GONE);
        }
        
        // Tagline
        View tagline = findViewById(R.id.business_tagline);
        // Only the AdMPL subtype of Business carries a slogan. The same type check further down
        // also decides whether the row is marked as sponsored.
        if (business instanceof AdMPL) {
            ((TextView) tagline).setText(((AdMPL) business).slogan);
            tagline.setVisibility(View.VISIBLE);
        } else {
            tagline.setVisibility(View.GONE);
        }
        
        // More locations
        boolean moreLocations = business.chainedValue != null;
        findViewById(R.id.business_more_locations).setVisibility(
                moreLocations ? View.VISIBLE : View.GONE);
        
        // Sponsored
        View sponsored = findViewById(R.id.business_sponsored);
        if (business instanceof AdMPL) {
            sponsored.setVisibility(View.VISIBLE);
        } else {
            sponsored.setVisibility(View.GONE);
        }
        
        // This must run after the badge visibilities above are set, because it reads them to size
        // the name's margin.
        calculateNameRightMargin();
    }
    
    /**
     * Sums the margin in dp and converts it once: 16 as the base, plus 30 when the saved badge is
     * visible, plus 26 when the claimed badge is visible. For example, saved only gives 46 dp and
     * both badges give 72 dp. The layout params are changed in place on the name and claimed-badge
     * views.
     */
    private void calculateNameRightMargin() {
        // Adjust the right margin of the business name view to avoid it colliding with the
        // saved/claimed badge icons.
        int px = 16; // default margin
        View saved = findViewById(R.id.business_saved);
        if (saved.getVisibility() == View.VISIBLE) {
            px += 16;
            px += 14;
        }
        View claim = findViewById(R.id.business_badge_claimed);
        if (claim.getVisibility() == View.VISIBLE) {
            px += 14;
            px += 12;
        }
        px = ViewUtil.convertDp(px, getContext());
        ViewGroup.MarginLayoutParams nameLp = (ViewGroup.MarginLayoutParams) findViewById(
                R.id.business_name).getLayoutParams();
        nameLp.rightMargin = px;
        // The claimed badge we have to calculate as a delta from zero (parent view's right edge).
        // Add its default margin of 8 to get the final.
        ViewGroup.MarginLayoutParams claimedLp = (ViewGroup.MarginLayoutParams) findViewById(
                R.id.business_badge_claimed).getLayoutParams();
        // Example: with only the saved badge visible, px is the pixel value of 46 dp, so the
        // claimed badge's left margin becomes minus 46 dp plus 8 dp, about -38 dp after rounding.
        claimedLp.leftMargin = -px + ViewUtil.convertDp(8, getContext());
    }
    
}
