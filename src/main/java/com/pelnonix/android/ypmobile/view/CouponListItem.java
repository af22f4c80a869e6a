/*
 * Fills one coupon row with the business name, the coupon title rendered from HTML, the business
 * distance and a saved marker. The constructor inflates the layout and adds 12 dp of bottom
 * padding before setData looks up children by id. setData needs both the coupon and the business
 * it belongs to, since the name and distance come from the business.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class CouponListItem extends RelativeLayout {
    
    public CouponListItem(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.listitem_coupon, this);
        setBackgroundResource(R.drawable.bg_listitem);
        setPadding(0, 0, 0, ViewUtil.convertDp(12, context));
        ViewUtil.adjustTextViewMargins(this);
    }
    
    public void setData(BusinessCoupon coupon, Business business) {
        // Business name
        ((TextView) findViewById(R.id.business_name)).setText(business.name);
        
        // Title
        CharSequence htmlTitle = "";
        // A null title, or any exception while converting it, leaves htmlTitle as the empty
        // string. The title view is then cleared instead of keeping a previous value.
        if (coupon.title != null) {
            try {
                String t = UIUtil.handleHtml(coupon.title);
                htmlTitle = Html.fromHtml(t);
            } catch (Exception e) {
                // If Html.fromHtml() fails for any reason, a REALLY blank view
                // is better than a crash.
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.coupon_title)).setText(htmlTitle);
        
        // Distance
        String distance = UIUtil.formatDistance(business.distance);
        ((TextView) findViewById(R.id.coupon_distance)).setText(distance);
        
        // Saved
        View saved = findViewById(R.id.coupon_saved);
        // The saved marker follows the coupon's own inMyBook flag, not the business's.
        saved.setVisibility(coupon.inMyBook ? View.VISIBLE : View.GONE);
    }
}
