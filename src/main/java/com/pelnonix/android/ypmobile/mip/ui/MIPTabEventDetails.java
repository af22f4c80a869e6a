/*
 * Shows an event's description in a single section and attaches the event JSON to the
 * search-nearby view. update hides the throbber, appends a description row to section 1, and hides
 * that section when there is no description.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONObject;

public class MIPTabEventDetails extends RelativeLayout {

    public MIPTabEventDetails(Context context) {
        super(context);
        init();
    }

    public MIPTabEventDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMinimumHeight(UIUtil.convertDensityPixel(100, getContext()));
        setPadding(0, 0, 0, UIUtil.convertDensityPixel(16, getContext()));
        // Attaches the layout's views to this view; the lookups in update depend on it.
        inflate(getContext(), R.layout.mip_tab_details_event, this);
    }

    private void setLoading(boolean isLoading) {
        View throbber = findViewById(R.id.throbber);
        throbber.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing description hides section 1. The whole object is stored as the search-nearby
     * view's tag; nothing here sets a click listener on it.
     */
    public void update(JSONObject business) {
        setLoading(false);

        // Event Details
        String description = UIUtil.jsonOptString(business, "description");
        {
            int itemCount;

            // Section 1 - Description
            itemCount = 0;
            ViewGroup section1 = (ViewGroup) findViewById(R.id.mip_tab_details_section1);
            if (description != null) {
                appendDescription(section1, "Description", description);
                itemCount++;
            }
            section1.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        }

        // Search Nearby
        View searchNearby = findViewById(R.id.mip_tab_details_searchnearby);
        searchNearby.setTag(business);
    }

    private void appendDescription(ViewGroup container, String title, String description) {
        // inflate with a root returns the container, so the lookups find the first views with
        // these ids; resetting them to -1 keeps later rows from finding this one.
        View listItem = inflate(getContext(), R.layout.listitem_detail, container);
        View detailTitle = listItem.findViewById(R.id.detail_title);
        View detailBody = listItem.findViewById(R.id.detail_body);
        {
            if (title != null) {
                ((TextView) detailTitle).setText(title);
            }
            if (description != null) {
                description = UIUtil.handleHtml(description);
                ((TextView) detailBody).setText(Html.fromHtml(description));
            }

            // Turn all ID's to -1 so they can be re-used as a list.
            detailTitle.setId(-1);
            detailBody.setId(-1);
        }
    }

    public void cancel() {
        setLoading(false); // Event Details
    }
}
