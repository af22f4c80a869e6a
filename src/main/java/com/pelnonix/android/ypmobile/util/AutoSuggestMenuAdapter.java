/*
 * Supplies the rows of a menu-search autocomplete dropdown: history strings that match the query
 * first, then search results not already in history. History is kept as plain strings, newest
 * first, in a setting joined by newlines. It is loaded at construction with blank lines skipped,
 * capped at ten on insert, and persisted after every add or remove. The search scope comes from
 * setGeoLocation or setLatLon and is read by the filter on its worker thread. getView uses
 * m_historyCount to mark the leading rows as history with a delete button.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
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
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.task.AutoSuggestMenuTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoSuggestMenuAdapter implements Filterable, ListAdapter  {
    private List<String> m_menuList;
    private LinkedList<String> m_historyList;
    private DataSetObservable m_observers;
    private int m_historyCount;
    private Context m_context;
    /**
     * Either this text location or the coordinates below is in effect; each setter clears the
     * other.
     */
    private String m_geoLocation;
    private double m_latitude;
    private double m_longitude;

    public AutoSuggestMenuAdapter(Context context) {
        m_context = context;
        m_menuList = new ArrayList<String>();
        m_historyList = new LinkedList<>();
        m_observers = new DataSetObservable();
        String menuHistory = Data.appSettings().menuHistory().get();
        if (menuHistory != null && !menuHistory.isEmpty()) {
            final String[] array = menuHistory.split("\n");
            for (String item: array) {
                // Blank or whitespace-only lines in the saved setting are not loaded.
                if (item != null && item.trim().length() > 0) {
                    m_historyList.add(item);
                }
            }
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
    public void registerDataSetObserver(final DataSetObserver observer) {
        m_observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        m_observers.unregisterObserver(observer);
    }

    /**
     * Zeroing the coordinates makes the filter use this text.
     */
    public void setGeoLocation(String location) {
        m_geoLocation = location;
        m_latitude = 0;
        m_longitude = 0;
    }

    /**
     * Clearing the text is required, because the filter checks m_geoLocation before the
     * coordinates.
     */
    public void setLatLon(double lat, double lon) {
        m_geoLocation = null;
        m_latitude = lat;
        m_longitude = lon;
    }

    @Override
    public int getCount() {
        return m_menuList.size();
    }

    @Override
    public Object getItem(final int position) {
        return m_menuList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(final int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup vg) {
        return getMenuView(position, convertView, vg);
    }

    /**
     * Builds or reuses a 40dp row; rows before m_historyCount are history rows in blue with a
     * delete button, and the rest are black with the button hidden.
     */
    private View getMenuView(final int position, final View convertView, final ViewGroup vg) {
        final LayoutInflater inflater =
                (LayoutInflater) vg.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_suggestion, vg, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.text1);
        view.getLayoutParams().height = ViewUtil.convertDp(40, vg.getContext());
        String item = (String) getItem(position);
        tv.setText(item);
        ImageView iv = (ImageView) view.findViewById(R.id.btn_delete);
        // Deletes the row's text from saved history by exact match, then drops the row and
        // decrements the count so the following rows keep their category.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String historyItem = (String) getItem(position);
                removeMenuHistoryItem(historyItem);
                m_menuList.remove(position);
                m_historyCount--;
                m_observers.notifyChanged();
            }
        });

        if (position < m_historyCount) {
            tv.setTextColor(0xff067ab4);
            iv.setVisibility(View.VISIBLE);
        } else {
            tv.setTextColor(0xff000000);
            iv.setVisibility(View.GONE);
        }
        
        return view;
    }

    @Override
    public Filter getFilter() {
        return new MyFilter();
    }

    /**
     * Moves the item to the front, removing any existing copy first, so re-adding only reorders.
     * Trimming runs after the insert: 10 entries plus a new one gives 11, and the oldest is
     * dropped back to 10. Blank entries are removed while the text is built, with i-- keeping the
     * index on the shifted element.
     */
    public void addMenuHistoryItem(String item) {
        StringBuilder menuHistory = new StringBuilder();
        m_historyList.remove(item);
        m_historyList.addFirst(item);
        if (m_historyList.size() > 10) {
            m_historyList.removeLast();
        }

        for (int i = 0; i < m_historyList.size(); i++) {
            if (m_historyList.get(i) != null && m_historyList.get(i).trim().length() > 0) {
                menuHistory.append(m_historyList.get(i)).append("\n");
            } else {
                m_historyList.remove(i--);
            }
        }
        Data.appSettings().menuHistory().set(menuHistory.toString());
    }

    /**
     * Removes by exact match, then rewrites the setting from the remaining non-blank entries.
     */
    public void removeMenuHistoryItem(String item) {
        StringBuilder menuHistory = new StringBuilder();
        m_historyList.remove(item);
        for (int i = 0; i < m_historyList.size(); i++) {
            if (m_historyList.get(i) != null && m_historyList.get(i).trim().length() > 0) {
                menuHistory.append(m_historyList.get(i)).append("\n");
            } else {
                m_historyList.remove(i);
            }
        }
        Data.appSettings().menuHistory().set(menuHistory.toString());
    }

    private class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                try {
                    final AutoSuggestMenuTask asmt = new AutoSuggestMenuTask(m_context);
                    if (m_geoLocation != null) {
                        asmt.setLocation(m_geoLocation);
                    } else if (m_latitude != 0 && m_longitude != 0) {
                        asmt.setLatitude(m_latitude);
                        asmt.setLongitude(m_longitude);
                    }
                    asmt.setConstraint((String) constraint);
                    asmt.setCacheFile(Utilities.cacheFile(m_context.getExternalCacheDir(), (String) constraint));
                    asmt.loadFromCachedDataFirst(true);
                    filterResults.values = asmt.execute();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            final AutoSuggestMenu[] menuResults = (AutoSuggestMenu[]) results.values;
            m_menuList.clear();
            if (constraint == null || constraint.length() == 0) {
                // With an empty query every history entry is shown and every row counts as
                // history.
                m_menuList.addAll(m_historyList);
                m_historyCount = m_menuList.size(); // include the size of history
                m_observers.notifyChanged();
            } else {
                String source = Pattern.quote((String) constraint);
                // Matches the quoted query literally and ignoring case, either at the start or
                // after a non-word character, directly against the stored history strings.
                Pattern pattern = Pattern.compile("^" + source + "|[\\W]" + source, Pattern.CASE_INSENSITIVE);

                m_historyCount = 0;
                // add result from history
                for (int i = 0; i < m_historyList.size(); i++) {
                    String item = m_historyList.get(i);
                    Matcher m = pattern.matcher(item);
                    if (m.find()) {
                        m_menuList.add(item);
                        m_historyCount++;
                    }
                }

                // A search result is skipped only when it equals a history entry exactly, so the
                // comparison is case-sensitive and covers the whole history, not just matched
                // entries.
                if (menuResults != null) {
                    // add unique result from menu search
                    for (int i = 0; i < menuResults.length; i++) {
                        final String menuItem = menuResults[i].getMenuItem();
                        // only add result that is different
                        if (!m_historyList.contains(menuItem)) {
                            m_menuList.add(menuItem);
                        }
                    }
                }
                m_observers.notifyChanged();
            }
        }
    }
}
