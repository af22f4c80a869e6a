/*
 * Lists a business's coupons, pulling the first coupon whose source code is "DOD" into a separate
 * featured block. update fills the featured block through updateDOTD, clears every list row after
 * the header, then adds one row per remaining non-null coupon, tagging each with the whole
 * business object. The featured image arrives separately through updateDOTDImage. onClick tells
 * the featured block from list rows by view id: the block opens the coupon URL with the location
 * appended, while a row maps its position back to the coupon's array index and opens
 * SingleBusinessCouponsActivity.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SingleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.dotd.DotdLaunchActivity;
import com.pelnonix.android.ypmobile.mip.MIPLoggingWrapper;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIPTabCoupons extends RelativeLayout implements View.OnClickListener {
    /**
     * Pattern for the featured coupon's expiration string: four-digit year, month and day joined
     * by hyphens.
     */
    private static final String DOTD_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Converted in update and used as the top, left and right margin of each coupon row.
     */
    private static final int LIST_PADDING = 8; // dp

    public MIPTabCoupons(Context context) {
        super(context);
        init();
    }

    public MIPTabCoupons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMinimumHeight(UIUtil.convertDensityPixel(100, getContext()));
        inflate(getContext(), R.layout.mip_tab_coupons, this);
    }

    private void setLoading(boolean isLoading) {
        View throbber = findViewById(R.id.throbber);
        throbber.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * With no "coupons" array nothing changes, not even the throbber, which then stays until
     * cancel.
     */
    public void update(JSONObject business) {
        JSONArray coupons = business.optJSONArray("coupons");
        if (coupons != null) {
            setLoading(false);

            // The featured coupon's index is remembered so the loop below leaves it out of the
            // list.
            int dotdCouponIndex = findFirstDOTDIndex(coupons);
            if (dotdCouponIndex != -1) {
                JSONObject dotdCoupon = coupons.optJSONObject(dotdCouponIndex);
                updateDOTD(dotdCoupon);
            }

            // Remove old elements (except for "header" at index 0)
            ViewGroup couponsList = (ViewGroup) findViewById(R.id.mip_tab_coupons_list);
            // Rows from an earlier update are dropped, so repeated calls replace the list; the
            // header at index 0 must exist in the layout.
            couponsList.removeViews(1, couponsList.getChildCount() - 1);

            // Inflate Coupon List (if any)
            int padding = UIUtil.convertDensityPixel(LIST_PADDING, getContext());
            for (int i = 0, size = coupons.length(); i < size; i++) {
                JSONObject coupon = coupons.optJSONObject(i);
                // Null entries and the featured coupon are skipped, so row order is array order
                // with gaps, which onClick undoes to find the index.
                if (coupon != null && i != dotdCouponIndex) {
                    View couponView = ListItemFactory.createCouponHeader(getContext(), coupon);
                    couponsList.addView(couponView);

                    // The cast assumes the list gives its rows LinearLayout params.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) couponView.getLayoutParams();
                    lp.topMargin = padding;
                    lp.leftMargin = padding;
                    lp.rightMargin = padding;

                    couponView.setOnClickListener(this);
                    // The tag is the business, not the coupon; onClick rebuilds the coupon's index
                    // from the row position.
                    couponView.setTag(business);
                }
            }
            // Only shown when at least one row follows the header; otherwise the layout's
            // visibility stands.
            if (couponsList.getChildCount() > 1) {
                couponsList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the first match only, so later "DOD" coupons stay in the list; -1 means none and
     * never equals a loop index.
     */
    private int findFirstDOTDIndex(JSONArray coupons) {
        for (int i = 0, size = coupons.length(); i < size; i++) {
            JSONObject coupon = coupons.optJSONObject(i);
            if (coupon != null && "DOD".equals(coupon.optString("coupon_source_code"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title and expiration are both optional; the block is shown and tagged with this coupon
     * either way, and onClick reads coupon_url from that tag.
     */
    public void updateDOTD(JSONObject couponDOTD) {
        // Add Title (and expiration)
        String couponTitle = UIUtil.jsonOptString(couponDOTD, "coupon_title");
        String couponExpiration = UIUtil.jsonOptString(couponDOTD, "coupon_expiration_date");
        {
            if (couponTitle != null) {
                View couponText = findViewById(R.id.mip_tab_coupons_dotd_text);
                ((TextView) couponText).setText(couponTitle);
            }
            if (couponExpiration != null) {
                // Parse expiration date
                try {
                    // SimpleDateFormat uses the default locale and time zone; a parse failure is
                    // printed and leaves the expiration text as the layout set it.
                    DateFormat df = new SimpleDateFormat(DOTD_DATE_FORMAT);
                    Date expDate = df.parse(couponExpiration);
                    String timeLeft = UIUtil.formatDOTDTimeLeft(expDate);
                    View couponExp = findViewById(R.id.mip_tab_coupons_dotd_expiration);
                    ((TextView) couponExp).setText(timeLeft);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Show View
        View couponsDotd = findViewById(R.id.mip_tab_coupons_dotd);
        couponsDotd.setVisibility(View.VISIBLE);
        couponsDotd.setOnClickListener(this);
        couponsDotd.setTag(couponDOTD);
    }

    /**
     * The decode width comes from the width set in the layout, e.g. 300 px minus 10 + 10 padding
     * gives 280, so it expects a fixed pixel width rather than a match_parent or wrap_content
     * constant.
     */
    public void updateDOTDImage(byte[] imageBytes) {
        // Add Image
        ImageView couponImage = (ImageView) findViewById(R.id.mip_tab_coupons_dotd_image);
        {
            // Calculate Width
            ViewGroup.LayoutParams lp = couponImage.getLayoutParams();
            int decodeWidth = lp.width;
            decodeWidth -= couponImage.getPaddingLeft() + couponImage.getPaddingRight();

            Drawable image = UIUtil.convertBitmap(getContext(), imageBytes, decodeWidth);
            couponImage.setImageDrawable(image);
            couponImage.setVisibility(View.VISIBLE);
        }
    }

    public void cancel() {
        setLoading(false); // Coupons
    }

    /*********************************************************************************************
     *
     * View.OnClickListener
     *
     */

    @Override
    public void onClick(View view) {
        try {
            // Only the featured block carries this id; every other click comes from a coupon row.
            if (view.getId() == R.id.mip_tab_coupons_dotd) {
                MIPLoggingWrapper.logLinkClick("1680");
                // DOTD Coupon
                JSONObject coupon       = (JSONObject) view.getTag();
                String couponUrl        = UIUtil.jsonOptString(coupon, "coupon_url");

                // Add location to the coupon URL
                couponUrl = DotdLaunchActivity.appendLocation(couponUrl, YPApplication.getApplication().getYPLocation());

                // in case we are running on Android 2.1, start a browser
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1){
                    // At API level 7 or below the URL goes to the system's view intent; later
                    // versions use DotdLaunchActivity with the URL in the "url" extra.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl));
                    getContext().startActivity(i);
                } else {
                    // for Android 2.2 and later, start our in-house browser
                    Context context = getContext();
                    Intent intent   = new Intent(context, DotdLaunchActivity.class);
                    intent.putExtra("url", couponUrl);
                    context.startActivity(intent);
                }
            } else {
                MIPLoggingWrapper.logAdClick("4");
                // Coupon Click (but not DOTD anyway)
                JSONObject business = (JSONObject) view.getTag();
                ViewGroup couponsList = (ViewGroup) view.getParent();
                // Minus one for the header at index 0 gives the row position, which is then mapped
                // back to the coupon's index in the array, past null entries and the featured one.
                int row = couponsList.indexOfChild(view) - 1;
                JSONArray coupons = business.optJSONArray("coupons");
                int dotdCouponIndex = findFirstDOTDIndex(coupons);
                int index = row;
                for (int i = 0, size = coupons.length(); i < size; i++) {
                    // row-- is tested last, so only listed coupons count down. Example: coupons
                    // [A, null, DOD, B] and a tap on the second row give row 1; A takes row to 0,
                    // the null and DOD entries are skipped, and B matches with index 3. If nothing
                    // matches, index stays as the row number.
                    if (coupons.optJSONObject(i) != null && i != dotdCouponIndex && row-- == 0) {
                        index = i;
                        break;
                    }
                }

                // The whole business goes as a JSON string, with the coupon's array index beside
                // it.
                Intent intent = new Intent(getContext(), SingleBusinessCouponsActivity.class);
                intent.putExtra("business", business.toString());
                intent.putExtra("couponIndex", index);
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception during the click is printed and swallowed, so a failed click opens
            // nothing.
            e.printStackTrace();
        }
    }

}
