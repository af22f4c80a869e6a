/*
 * Shows a row of featured collections with a see-all link and sends the user to the matching
 * screen on click. setCollections rebuilds the grid with one FCGridItemSmall per collection, each
 * tagged with its FeaturedCollection. onClick routes by tag: a tagged item opens that collection's
 * businesses, while any other click (the carousel itself or fc_see_all) opens the full collections
 * list, and only when the grid has items. Each navigation logs an adms click and a ypcst click,
 * using the page name given through setPageName.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.login.widget.ProfilePictureView;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.intent.FCBusinessesIntent;
import com.pelnonix.android.ypmobile.intent.FCIntent;
import com.pelnonix.android.ypmobile.log.Log;

public class FCCarousel extends RelativeLayout implements View.OnClickListener {
    private String m_pageName;

    public FCCarousel(Context context) {
        super(context);
        init(context);
    }

    public FCCarousel(Context context, AttributeSet ats) {
        super(context, ats);
        init(context);
    }

    public FCCarousel(Context context, AttributeSet ats, int defStyle) {
        super(context, ats, defStyle);
        init(context);
    }

    protected void init(Context context) {
        inflate(context, R.layout.v_fc_carousel, this);
        // Layout params are set in init, so all three constructors give the carousel full width
        // and wrapped height.
        MarginLayoutParams layoutParams = new MarginLayoutParams(0, 0);
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(layoutParams);
        setClickable(true);
        setFocusable(true);
        setTag(R.id.TAG_MARGINS_IGNORED, Boolean.TRUE);
        View seeAll = findViewById(R.id.fc_see_all);
        seeAll.setOnClickListener(this);
        // The carousel and the see-all link share this listener; onClick tells them apart from
        // grid items by their tag.
        setOnClickListener(this);
        ViewUtil.adjustTextViewMargins(this);
    }

    public void setCollections(FeaturedCollection[] collections) {
        ViewGroup gridView = (ViewGroup) findViewById(R.id.grid_2);
        if (gridView != null) {
            // Bitmaps of the old items are recycled before those views are removed and the grid is
            // rebuilt.
            ViewUtil.recycleBitmaps(gridView);
            gridView.removeAllViews();
            int count = collections.length;
            for (int i = 0; i < count; ++i) {
                FeaturedCollection category = collections[i];
                FCGridItemSmall item = new FCGridItemSmall(getContext());
                item.setText(category.name, category.count);
                // This tag is what onClick uses to treat the view as a grid item and to find its
                // collection.
                item.setTag(category);
                item.setOnClickListener(this);
                if (i == 0) {
                    item.setAsLeftMost();
                }
                if (category.icon != null) {
                    item.setImageUrl(category.icon, null);
                } else {
                    item.setImageResource(0);
                }
                ProfilePictureView fbPicView = (ProfilePictureView)item.findViewById(R.id.fc_item_user_icon);
                // The owner's Facebook profile picture is shown only for collections the user
                // follows, and hidden otherwise.
                if(category.amIFollowingCollection())
                {
                    fbPicView.setVisibility(View.VISIBLE);
                    fbPicView.setProfileId(category.ownerFacebookUid);
                }
                else{
                	fbPicView.setVisibility(View.GONE);
                }

                gridView.addView(item);
            }
        }
    }

    public void setPageName(String pageName) {
        m_pageName = pageName;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof FeaturedCollection) {
            onClickGridItem(view);
        } else {
            ViewGroup gridView = (ViewGroup) findViewById(R.id.grid_2);
            // A click while the grid is empty does nothing.
            if (gridView != null && gridView.getChildCount() > 0) {
                onClickSeeAll(view);
            }
        }
    }

    private void onClickGridItem(View view) {
        FCBusinessesIntent intent = new FCBusinessesIntent(getContext());
        FeaturedCollection category = (FeaturedCollection) view.getTag();
        intent.setUniqueCollectionId(category.uniqueId);
        intent.setTitle(category.name);
        getContext().startActivity(intent);

        // adms
        String filter = category.name.replaceAll("\\s+", "_").toLowerCase();
        Bundle omniParams = new Bundle();
        omniParams.putString("prop6", "582");
        omniParams.putString("eVar6", "582");
        // m_pageName is null here unless setPageName was called first.
        omniParams.putString("prop8", m_pageName);
        omniParams.putString("eVar8", m_pageName);
        omniParams.putString("prop18", filter);
        Log.admsClick(getContext(), omniParams);

        // ypcst
        Bundle ypcstParams = new Bundle();
        ypcstParams.putString("linkType", "582");
        Log.ypcstClick(getContext(), ypcstParams);
    }

    private void onClickSeeAll(View view) {
        FCIntent intent = new FCIntent(getContext());
        intent.setBackEnabled(true);
        getContext().startActivity(intent);

        // adms
        Bundle omniParams = new Bundle();
        // 601 marks see-all clicks, just as 582 marks grid-item clicks in onClickGridItem.
        omniParams.putString("prop6", "601");
        omniParams.putString("eVar6", "601");
        omniParams.putString("prop8", m_pageName);
        omniParams.putString("eVar8", m_pageName);
        Log.admsClick(getContext(), omniParams);

        // ypcst
        Bundle ypcstParams = new Bundle();
        ypcstParams.putString("linkType", "601");
        Log.ypcstClick(getContext(), ypcstParams);
    }
}
