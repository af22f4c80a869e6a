/*
 * Shows one collections filter row with its location title and item count, both in bold when it is
 * the selected filter.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.CollectionsFilter;

public class FCFilterListItem extends RelativeLayout {
    public FCFilterListItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.v_fc_filter_item, this);
        setBackgroundResource(R.drawable.selector_list_item_blue);
    }

    public void setData(CollectionsFilter filter, boolean selectedItem) {
        TextView t1 = (TextView) findViewById(R.id.fc_filter_item_title);
        TextView t2 = (TextView) findViewById(R.id.fc_filter_item_count);
        String title = null;
        // National filters read "National"; the others join city and state, for example "Austin,
        // TX".
        if (filter.isNatl) {
            title = "National";
        } else {
            title = String.format("%s, %s", filter.city, filter.state);
        }
        t1.setText(title);
        // String.format with %s turns the count into text whatever its type.
        t2.setText(String.format("%s", filter.count));

        // Both styles are set on every call, so a row bound as selected and then as unselected
        // goes back to normal.
        if (selectedItem) {
            t1.setTypeface(null, Typeface.BOLD);
            t2.setTypeface(null, Typeface.BOLD);
        } else {
            t1.setTypeface(null, Typeface.NORMAL);
            t2.setTypeface(null, Typeface.NORMAL);
        }
    }
}
