/*
 * Lays out a restaurant list with three sections: rows that carry a result count, then one fixed
 * separator row, then plain name rows. Positions 0..n-1 are the count rows, position n (the count
 * list's size) is the separator, and later positions index into the name list after subtracting
 * n+1. getItem, getItemViewType and isEnabled all key on that same boundary, so getView and click
 * handling stay aligned. A single DataSetObserver is kept, and the notify methods forward to it,
 * so callers must call notifyDataSetChanged after changing the lists or the blank flag.
 */
package com.pelnonix.android.ypmobile.restaurant;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import java.util.ArrayList;
import java.util.List;

public class RestaurantWizardAdapter implements ListAdapter {

    private static final String SEPERATOR_TEXT = "Other Restaurant Categories";

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Two view types, item and separator, so ListView recycles each layout only for its own kind
     * of row.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    private static final int GREEN = 0xFF6EBB1F;
    private static final int GRAY = 0xFF555555;

    private DataSetObserver m_observer;
    private boolean m_showBlanks;

    private ArrayList<RestaurantsCount> m_restaurantCountData;
    private ArrayList<String> m_restaurantData;

    private LayoutInflater m_inflater;

    /**
     * The lists are cast to ArrayList rather than copied, so callers must pass ArrayList
     * instances, and later changes to them show up in the adapter.
     */
    RestaurantWizardAdapter(Context context,
                            List<RestaurantsCount> restaurantsCount,
                            List<String> restaurants,
                            double radius) {

        m_inflater = LayoutInflater.from(context);
        m_restaurantCountData = (ArrayList<RestaurantsCount>)restaurantsCount;
        m_restaurantData = (ArrayList<String>)restaurants;
    }

    public static class RestaurantsCount {
        public String heading;
        public int count;
        public String searchterm;
    }

    /**
     * When set, count rows show "--" instead of their number; rows already on screen change only
     * after a notifyDataSetChanged.
     */
    public void setShowBlanks(boolean flag) {
        m_showBlanks = flag;
    }

    @Override
    public int getCount() {
        // The +1 is the separator row. A total of 3 or less gives 0, for example one count row,
        // one name row and the separator (1+1+1=3); two of each gives 5.
        int size = (m_restaurantCountData.size()+m_restaurantData.size()) + 1;

        // With 3 or fewer rows (separator included) nothing is shown at all
        if (size <= 3) {
            return 0;
        } else {
            return size;
        }
    }

    @Override
    public Object getItem(int position) {
        Object data;

        if (position < m_restaurantCountData.size()) {
            data = m_restaurantCountData.get(position);
        } else if (position == m_restaurantCountData.size()) {
            data = SEPERATOR_TEXT;
        } else {
            // With three count rows, position 3 is the separator and position 5 maps to name index
            // 5-(3+1)=1.
            position = position - (m_restaurantCountData.size() + 1);
            data = m_restaurantData.get(position);
        }

        return data;
    }

    @Override
    public long getItemId(int position) {
        // Positions within the count rows, the separator and the name rows return themselves; any
        // larger position returns -1.
        return position < m_restaurantCountData.size()+m_restaurantData.size()+1 ? position : -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View retView = v;

        // Inflate a new row only when there is none to reuse
        int type = getItemViewType(position);
        // Inflation happens only when no recycled view is given; a recycled view already matches
        // this type because of getItemViewType.
        if (v == null) {
            switch (type) {
                case TYPE_ITEM:
                    retView = m_inflater.inflate(R.layout.restaurant_item, null);
                    break;
                case TYPE_SEPARATOR:
                    retView = m_inflater.inflate(R.layout.restaurant_section_text, null);
                    break;
            }
        }

        Object obj = getItem(position);

        if (type == TYPE_ITEM) {
            TextView tv = (TextView) retView.findViewById(R.id.restaurant_heading_name);
            TextView ct = (TextView) retView.findViewById(R.id.restaurant_results_count);
            View colorStrip = retView.findViewById(R.id.color_strip);
            colorStrip.setVisibility(View.VISIBLE);

            if (obj instanceof RestaurantsCount) {
                RestaurantsCount data = (RestaurantsCount) obj;
                tv.setText(data.heading);

                if (m_showBlanks) {
                    ct.setText("--");
                } else {
                    ct.setText(String.valueOf(data.count));
                }

                // A count row headed exactly "Deals" gets a green count and strip; every other
                // count row is gray.
                if (data.heading.equals("Deals")) {
                    ct.setTextColor(GREEN);
                    colorStrip.setBackgroundResource(R.drawable.rest_wizard_list_cap_green);
                } else {
                    ct.setTextColor(GRAY);
                    colorStrip.setBackgroundResource(R.drawable.rest_wizard_list_cap_gray);
                }
            } else {
                // A name row shows no count and hides the colour strip.
                String data = (String) obj;
                tv.setText(data);
                ct.setText("");
                colorStrip.setVisibility(View.GONE);
            }
        } else {
            TextView tv = (TextView) retView.findViewById(R.id.section_heading_name);
            String data = (String) obj;
            tv.setText(data);
        }

        return retView;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        int type = TYPE_ITEM;

        if (position == m_restaurantCountData.size()) {
            type = TYPE_SEPARATOR;
        }

        return type;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only one observer is held, so registering a second replaces the first.
        m_observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // We only have one observer
        m_observer = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the separator row is disabled, so it is not clickable; that is also why
        // areAllItemsEnabled returns false.
        return position == m_restaurantCountData.size() ? false : true;
    }

    public void notifyDataSetChanged() {
        if (m_observer != null) {
            m_observer.onChanged( );
        }
    }

    public void notifyDataSetInvalidated() {
        if (m_observer != null) {
            m_observer.onInvalidated( );
        }
    }
}
