/*
 * Builds a swipeable business row in which the business layout is the swipe view and a second
 * layout is the options view. setData binds a Business and picks the icon from the first available
 * source in this order: editorial icon, 360 id, video image, first photo, or none. It also fills
 * the name, address and categories and sets up an expandable editorial caption. The caption_show
 * label toggles that caption between three lines and full text through onClick.
 */
package com.pelnonix.android.ypmobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.task.PhotoCDNTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class FCBusinessListItem extends SwipeOptionsView implements View.OnClickListener {
    private Context mContext;

    public FCBusinessListItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Both layouts are inflated without a parent and then handed to setSwipeView and
        // setOptionsView.
        View swipe = inflate(context, R.layout.v_fc_business_item, null);
        View options = inflate(context, R.layout.v_fc_business_item_options, null);
        setBackgroundColor(Color.BLACK);
        // add some bottom padding
        swipe.setPadding(0, 0, 0, ViewUtil.convertDp(16, context));
        setSwipeView(swipe);
        setOptionsView(options);
        ViewUtil.adjustTextViewMargins(this);
        View show = findViewById(R.id.caption_show);
        show.setOnClickListener(this);
    }

    public void setData(Business biz, BitmapCache cache) {
        ImageLoader loader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
        boolean skipAddress = false;
        NetworkImageView iv = (NetworkImageView) findViewById(R.id.fc_business_item_icon);
        if (biz.editorial != null && biz.editorial.icon != null) {
            // square cropped icon, at most 92px
            int size = Math.min(ViewUtil.convertDp(46, getContext()), 92);
            PhotoCDNTask pct = new PhotoCDNTask(getContext());
            pct.setPath(biz.editorial.icon);
            pct.setWidth(size);
            pct.setHeight(size);
            pct.setCrop(true);
            iv.setImageUrl(pct.buildRequestUrl(), loader);
            iv.setVisibility(View.VISIBLE);
            // Show bracket
            findViewById(R.id.fc_business_item_bracket).setVisibility(VISIBLE);
            // Marks that an editorial icon is shown; further down, it keeps the space of an empty
            // categories row (INVISIBLE) instead of collapsing it.
            skipAddress = true;
        } else {
            int size = ViewUtil.convertDp(46, getContext());
            String imageUrl = null;
            if (biz.yp360Id != null) {
                // The 360 id and the width and height strings are passed as format arguments to
                // the p360c_baseurl string resource.
                imageUrl =
                        getContext().getString(R.string.p360c_baseurl, biz.yp360Id, "0078", "0078");
            } else if (biz.videoImageUrl != null) {
                imageUrl = biz.videoImageUrl;
            } else if (biz.photos != null && biz.photos.length > 0) {
                PhotoCDNTask pct = new PhotoCDNTask(getContext());
                pct.setPath(biz.photos[0].imagePath);
                pct.setWidth(size);
                pct.setHeight(size);
                pct.setCrop(true);
                imageUrl = pct.buildRequestUrl();
            } else {
                // With no image source the icon is hidden and its image cleared, and the bracket
                // is hidden, so no image from an earlier bind remains.
                iv.setVisibility(View.GONE);
                iv.setImageResource(0);
                findViewById(R.id.fc_business_item_bracket).setVisibility(GONE);
            }
            if (imageUrl != null) {
                iv.setImageUrl(imageUrl, loader);
                iv.setVisibility(View.VISIBLE);
            }
        }
        View book = findViewById(R.id.fc_business_item_in_my_book);
        book.setVisibility(biz.inMyBook ? VISIBLE : GONE);

        TextView name = (TextView) findViewById(R.id.fc_business_item_name);
        name.setText(biz.name);
        String s = UIUtil.formatBusinessAddress(biz);
        TextView addr = (TextView) findViewById(R.id.fc_business_item_address);
        addr.setText(s);
        s = UIUtil.formatDisplayCategories(biz);
        View catsView = findViewById(R.id.fc_business_item_categories);
        if (s != null) {
            ((TextView) catsView).setText(s);
            catsView.setVisibility(View.VISIBLE);
        } else {
            // Keep the space when there is an editorial icon,
            // otherwise collapse it.
            catsView.setVisibility(skipAddress ? View.INVISIBLE : View.GONE);
        }
        catsView = findViewById(R.id.fc_business_item_caption);
        if (biz.editorial != null && biz.editorial.caption != null) {
            TextView more = (TextView) findViewById(R.id.caption_show);
            more.setText("more");
            ExpandableTextView caption = (ExpandableTextView) catsView;
            // calc max width for caption
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            int maxWidth = display.getWidth();
            // remove padding
            maxWidth -= ViewUtil.convertDp(32, getContext());
            SpannableString formattedString = new SpannableString(biz.editorial.caption);
            // The caption starts in three-line mode with the "more" label as its tailing view, so
            // each bind resets any earlier expansion.
            caption.setup(maxWidth, formattedString, 3, more);
            catsView.setVisibility(View.VISIBLE);
        } else {
            catsView.setVisibility(View.GONE);
            // Without a caption the "more" label is hidden too, since there is nothing to expand.
            findViewById(R.id.caption_show).setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.caption_show:
                ExpandableTextView caption =
                        (ExpandableTextView) findViewById(R.id.fc_business_item_caption);
                // These labels match the "more" set in setData; toggle shows "show less" once the
                // full caption is open.
                caption.toggle("more", "show less");
                break;
        }
    }
}
