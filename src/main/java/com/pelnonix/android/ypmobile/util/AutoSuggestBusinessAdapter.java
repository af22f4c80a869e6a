/*
 * Backs an auto-suggest dropdown as both its list adapter and its filter, mixing saved
 * search-history strings with business suggestions fetched through AutoSuggestBusinessTask. The
 * history is kept in memory as a most-recent-first list and persisted in app settings as one
 * newline-separated string. On each query the filter runs the task on the typed text in
 * performFiltering and remembers the last text and result. publishResults then rebuilds the shown
 * list: matching history strings come first, followed by fetched businesses not already in
 * history, and registered observers are notified. getView picks a row layout by item class, and
 * the location setters should be called before filtering so the task gets a place to search near.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.AutoSuggestBusinessTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class AutoSuggestBusinessAdapter implements Filterable, ListAdapter {
    private Context m_context;
    /**
     * Holds both String history entries and AutoSuggestBusiness objects; the class of each item
     * decides its view type.
     */
    private List<Object> m_businessList;
    /**
     * Most recent first; addBusinessHistoryItem caps it at 10 entries.
     */
    private LinkedList<String> m_historyList;
    /**
     * Text of the last published constraint, used to bold the matching part of each row.
     */
    private String m_currentText;
    private DataSetObservable m_observers;
    /**
     * The last constraint and its results let a repeated query skip the task; starting at "" means
     * the first non-empty text always triggers a fetch.
     */
    private CharSequence m_prevCharSequence = "";
    private Object m_prevSequenceResults = null;
    private String m_geoLocation;
    private double m_latitude;
    private double m_longitude;
    /**
     * Set by the setter but also overwritten by the filter, depending on which location it sent.
     */
    private boolean m_isCurrentLocation;
    /**
     * Number of leading history rows in m_businessList, used to colour rows.
     */
    private int m_historyCount;

    public AutoSuggestBusinessAdapter(Context context) {
        m_context = context;
        m_businessList = new ArrayList<Object>();
        m_historyList = new LinkedList<String>();
        m_observers = new DataSetObservable();

        String searchHistory = Data.appSettings().searchHistory().get();

        if (searchHistory != null && !searchHistory.isEmpty()) {
            List<String> shl = new ArrayList<String>(Arrays.asList(searchHistory.split("\n")));

            // split already drops trailing empty strings, so this catches a whitespace-only last
            // entry; removeAll drops every entry equal to it, e.g. "a\n \nb\n " gives [a, b].
            if (shl.size() > 0 && shl.get(shl.size() - 1).trim().isEmpty()) {
                shl.removeAll(Arrays.asList(shl.get(shl.size() - 1)));
            }

            m_historyList.addAll(shl);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return m_businessList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_businessList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0, which hasStableIds reports by returning false.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        // History strings map to type 0 and businesses to type 1, which must stay below
        // getViewTypeCount.
        if (item instanceof AutoSuggestBusiness) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = null;

        switch (type) {
            case 0: // History
                view = getViewHistory(position, convertView, parent);
                break;
            case 1:
                view = getViewBusinessListing(position, convertView, parent);
                break;
            default:
                view = null;
                break;
        }
        return view;
    }

    private View getViewHistory(final int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        if (view == null) {
            view = li.inflate(R.layout.auto_suggest_layout, parent, false);
            // Only freshly inflated history rows get this id.
            view.setId(R.id.layout_auto_suggest_history);
        }

        TextView tv = (TextView) view.findViewById(R.id.suggestion_text_view);

        // Row heights differ by kind (42, 60 or 40 dp), so each bind sets the height again.
        view.getLayoutParams().height = ViewUtil.convertDp(42, parent.getContext());

        if (m_currentText != null) {
            tv.setText(UIUtil.bold(getItem(position).toString(), m_currentText));
        } else {
            tv.setText(getItem(position).toString());
        }

        tv.setTextColor(0xFF067AB4);
        tv.setTypeface(null, Typeface.NORMAL);

        // Clears any left-side tag icon so history rows show plain text.
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        ImageView iv = (ImageView) view.findViewById(R.id.delete_image_view);

        iv.setVisibility(View.VISIBLE);

        // The listener uses the position from bind time; it removes the entry from the persisted
        // history and the shown list, shrinks the history block and redraws.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String historyItem = (String) getItem(position);

                removeBusinessHistoryItem(historyItem);
                m_businessList.remove(position);
                m_historyCount--;

                m_observers.notifyChanged();
            }
        });

        // Row position and shown term are attached to the view as usage data.
        Bundle logData = new Bundle();

        logData.putInt("position", position);
        logData.putString("searchterm", getItem(position).toString());

        view.setTag(R.id.KEY_TAG_USAGE_DATA, logData);

        return view;
    }

    private View getViewBusinessListing(int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        if (view == null) {
            view = li.inflate(R.layout.auto_suggest_layout, parent, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.suggestion_text_view);
        TextView addressView = (TextView) view.findViewById(R.id.address_text_view);
        TextView distanceView = (TextView) view.findViewById(R.id.distance_text_view);
        AutoSuggestBusiness businessItem = (AutoSuggestBusiness) getItem(position);

        try {
            if (m_currentText != null) {
                tv.setText(UIUtil.bold(businessItem.suggestion, m_currentText));
            } else {
                tv.setText(businessItem.suggestion);
            }

            // A non-null ypid marks a listing row with address, tag and distance; otherwise it is
            // a plain 40 dp text suggestion.
            if (businessItem.ypid != null) {
                view.getLayoutParams().height = ViewUtil.convertDp(60, parent.getContext());

                String postal_city = businessItem.postalCity;
                String address_text = businessItem.addressText;
                double distance = businessItem.distance;

                if (TextUtils.isEmpty(postal_city) && TextUtils.isEmpty(address_text)) {
                    addressView.setVisibility(View.GONE);
                } else {
                    // Joins whichever parts exist: "12 Main St" and "Springfield" give "12 Main
                    // St, Springfield"; with only one present, that one is shown alone.
                    String address = TextUtils.isEmpty(address_text) ? postal_city
                            : TextUtils.isEmpty(postal_city) ? address_text : address_text + ", " + postal_city;

                    addressView.setVisibility(View.VISIBLE);
                    addressView.setText(address);
                }

                // A source of "mybook", in any case, adds the tag icon with 8 dp padding.
                if ("mybook".equalsIgnoreCase(businessItem.source)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mybook_tag, 0, 0, 0);
                    tv.setCompoundDrawablePadding(ViewUtil.convertDp(8, m_context));
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // Distance shows only for current-location searches with a non-zero value; the
                // filter sets the flag when it searched by coordinates.
                if (m_isCurrentLocation && distance != 0.0) {
                    distanceView.setVisibility(View.VISIBLE);

                    // distance is truncated to tenths: 5.5672 -> 5.5
                    int distance_int = (int) (distance * 10);
                    float distance_miles = (float) distance_int / 10.0f;

                    distanceView.setText(distance_miles + "mi");
                    // Each of the three business row kinds gets its own view id.
                    view.setId(R.id.layout_auto_suggest_business_distance);
                } else {
                    distanceView.setVisibility(View.GONE);
                    view.setId(R.id.layout_auto_suggest_business);
                }
            } else {
                view.getLayoutParams().height = ViewUtil.convertDp(40, parent.getContext());
                view.setId(R.id.layout_auto_suggest);

                addressView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);

                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Positions inside the leading history block are drawn blue, all others black.
        if (position < m_historyCount) {
            tv.setTextColor(0xFF067AB4);
        } else {
            tv.setTextColor(0xFF000000);
        }

        Bundle logData = new Bundle();

        logData.putInt("position", position);
        logData.putString("searchterm", businessItem.suggestion);

        view.setTag(R.id.KEY_TAG_USAGE_DATA, logData);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        m_observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        m_observers.unregisterObserver(observer);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made per call, but its cache lives in adapter fields, so every instance
        // shares it.
        return new MyFilter();
    }

    public void setGeoLocation(String location) {
        // A named location clears the coordinates, and setLatLon clears the name, so only one of
        // the two is in use at a time.
        m_geoLocation = location;
        m_latitude = 0.0;
        m_longitude = 0.0;
    }

    public void setLatLon(double latitude, double longitude) {
        m_geoLocation = null;
        m_latitude = latitude;
        m_longitude = longitude;
    }

    public void setCurrentLocationFlag(boolean isCurrentLocation) {
        m_isCurrentLocation = isCurrentLocation;
    }

    public void addBusinessHistoryItem(String item) {
        StringBuilder businessHistory = new StringBuilder();

        m_historyList.remove(item);
        // Re-adding an entry moves it to the front instead of duplicating it: with [a, b], adding
        // b gives [b, a], saved as "b\na\n".
        m_historyList.addFirst(item);

        if (m_historyList.size() > 10) {
            m_historyList.removeLast();
        }

        for (int i = 0; i < m_historyList.size(); i++) {
            businessHistory.append(m_historyList.get(i));
            businessHistory.append("\n");
        }

        Data.appSettings().searchHistory().set(businessHistory.toString());
    }

    public void removeBusinessHistoryItem(String item) {
        StringBuilder businessHistory = new StringBuilder();

        // LinkedList.remove drops only the first equal entry; the rest is then rewritten to
        // settings.
        m_historyList.remove(item);

        for (int i = 0; i < m_historyList.size(); i++) {
            businessHistory.append(m_historyList.get(i));
            businessHistory.append("\n");
        }

        Data.appSettings().searchHistory().set(businessHistory.toString());
    }

    private class MyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A fetch runs only for non-empty text that differs from the last query; the same text
            // reuses the stored result, and other input returns no values.
            if (constraint != null && constraint.length() > 0 && !m_prevCharSequence.equals(constraint)) {
                m_prevCharSequence = constraint;

                try {
                    AutoSuggestBusinessTask asbt = new AutoSuggestBusinessTask(m_context);

                    // The named location wins; coordinates are used only when both are non-zero,
                    // and a named location leaves m_isCurrentLocation unchanged.
                    if (m_geoLocation != null) {
                        asbt.setLocation(m_geoLocation);
                    } else if (m_latitude != 0.0 && m_longitude != 0.0) {
                        asbt.setLatitude(m_latitude);
                        asbt.setLongitude(m_longitude);

                        m_isCurrentLocation = true;
                    } else {
                        m_isCurrentLocation = false;
                    }

                    asbt.setConstraint((String) constraint);

                    User user = Data.appSession().getUser();

                    if (user != null && user.isSignedInToYP()) {
                        asbt.setAccessToken(user.accessToken);
                    }

                    // The cache file is derived from the external cache directory and the query
                    // text, and cached data is read first.
                    asbt.setCacheFile(Utilities.cacheFile(m_context.getExternalCacheDir(), (String) constraint));
                    asbt.loadFromCachedDataFirst(true);

                    // The result is both returned and kept for a repeat of the same text.
                    m_prevSequenceResults = filterResults.values = asbt.execute();
                } catch (Exception e) {
                    // Clearing the remembered text makes a retry of the same text fetch again
                    // instead of reusing a failed result.
                    m_prevCharSequence = "";
                    e.printStackTrace();
                }
            } else if (m_prevCharSequence.equals(constraint)) {
                filterResults.values = m_prevSequenceResults;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // values is null when no fetch ran or it failed; the null check below handles that.
            AutoSuggestBusiness[] businessResults = (AutoSuggestBusiness[]) results.values;

            m_businessList.clear();

            m_currentText = constraint == null ? null : constraint.toString();

            // Empty or null text shows the whole history with no businesses; m_historyCount is not
            // reset on this path.
            if (constraint == null || constraint.length() == 0) {
                m_businessList.addAll(m_historyList);
                m_observers.notifyChanged();
            } else {
                String escaped = Pattern.quote((String) constraint);
                // Matches the text at the start of an entry or after a non-word character,
                // ignoring case: "piz" matches "Pizza Hut" and "Joe's pizza" but not "Lapizo".
                Pattern pattern = Pattern.compile("^" + escaped + "|[\\W]" + escaped, Pattern.CASE_INSENSITIVE);

                m_historyCount = 0;

                for (int i = 0; i < m_historyList.size(); i++) {
                    String matchInput = m_historyList.get(i);

                    if (pattern.matcher(matchInput).find()) {
                        m_businessList.add(matchInput);
                        m_historyCount++;
                    }
                }

                if (businessResults != null) {
                    for (int i = 0; i < businessResults.length; i++) {
                        String businessName = businessResults[i].suggestion;

                        // A business is skipped when its suggestion exactly equals any stored
                        // history entry, matched or not.
                        if (!m_historyList.contains(businessName)) {
                            m_businessList.add(businessResults[i]);
                        }
                    }
                }

                m_observers.notifyChanged();
            }
        }
    }
}
