/*
 * Shows a business's mobile call-to-action as a banner, with the CTA description as the header and
 * its text as the banner line. getBannerUrl both fills the inflated layout's text views and
 * returns the chosen CTA, so it must run after construction has inflated the layout.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCTA;

public class MIPAdBannerListItem extends RelativeLayout {

    public MIPAdBannerListItem(Context context) {
        super(context);
        init(context);
    }

    public MIPAdBannerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MIPAdBannerListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.mip_listitem_ad_banner, this);
        ViewUtil.adjustTextViewMargins(this);
    }

    /**
     * Returns the first CTA whose type is exactly "Mobile", or null. The view is hidden only when
     * there are no CTAs at all; if CTAs exist but none is "Mobile", it returns null and leaves
     * visibility and text unchanged.
     */
    public BusinessCTA getBannerUrl(Business business) {
        // if CTA is empty, set the ad banner to not be visible
        if(business.features == null || business.features.business_cta == null || business.features.business_cta.length == 0) {
            // GONE rather than INVISIBLE, so the row takes no space in the list.
            setVisibility(GONE);
            return null;
        }
        for(int i = 0; i < business.features.business_cta.length; ++i) {
            BusinessCTA cta = business.features.business_cta[i];
            // The comparison is case-sensitive, so "mobile" does not match.
            if(cta.ctaType.equals("Mobile")) {
                TextView header = (TextView)findViewById(R.id.textHeader);
                header.setText(cta.description);
                TextView adbanner = (TextView)findViewById(R.id.textAdBanner);
                adbanner.setText(cta.text);
                return cta;
            }
        }
        return null;
    }

}
