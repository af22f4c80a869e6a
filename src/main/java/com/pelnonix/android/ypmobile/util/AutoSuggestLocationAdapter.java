/*
 * Supplies the rows of a location autocomplete dropdown: a fixed current-location row first, then
 * saved history entries that match the query, then search suggestions not already in history.
 * History entries are JSON strings with "suggestion" and "centroid" keys, kept newest first in a
 * linked list. The list is loaded from a newline-joined app setting at construction and written
 * back after every add or remove. Filtering runs in two steps: performFiltering asks
 * AutoSuggestLocationsTask for suggestions on the filter's worker thread, then publishResults
 * rebuilds m_locationsList, sets m_historyCount and notifies the registered observers. getView
 * reads m_historyCount to decide which rows get history styling and a delete button.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSuggestLocationAdapter implements Filterable, ListAdapter  {
    /**
     * Holds mixed types: the current-location label as a String at index 0, then
     * AutoSuggestLocation objects from history and search; getView picks its text by the runtime
     * type.
     */
    private List<Object> m_locationsList;
    /**
     * Raw JSON strings, newest first, in the same order they are persisted.
     */
    private LinkedList<String> m_historyList;
    private DataSetObservable m_observers;
    /**
     * getView treats rows 1 through this value as history rows. In the empty-query case it is set
     * to the full list size, which includes row 0, so the check still covers every history row.
     */
    private int m_historyCount;
    private Context m_context;
    /**
     * Last non-empty query, passed to UIUtil.bold for highlighting; null when the query is empty.
     */
    private String m_currentText;

    public AutoSuggestLocationAdapter(Context context) {
        m_context = context;
        m_locationsList = new ArrayList<Object>();
        m_historyList = new LinkedList<>();
        m_observers = new DataSetObservable();
        // The saved text ends with a newline, and String.split drops trailing empty strings, so no
        // blank entry is loaded from it.
        String locationsHistory = Data.appSettings().locationHistory().get();
        if (locationsHistory != null && !locationsHistory.isEmpty()) {
            m_historyList.addAll(Arrays.asList(locationsHistory.split("\n")));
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

    @Override
    public int getCount() {
        return m_locationsList.size();
    }

    @Override
    public Object getItem(final int position) {
        return m_locationsList.get(position);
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
        // Every row reports the same view type, so a recycled view may come from any row; getView
        // therefore resets colour, typeface, drawable and delete visibility on each call.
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
        return getViewLocation(position, convertView, vg);
    }

    /**
     * Builds or reuses a suggestion row, styles it by position (current location, history or
     * search result), wires the delete button, and tags it with logging data.
     */
    private View getViewLocation(final int position, final View convertView, final ViewGroup vg) {
        final LayoutInflater inflater =
                (LayoutInflater) vg.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_suggestion, vg, false);
        }

        ImageView iv = (ImageView) view.findViewById(R.id.btn_delete);
        TextView tv = (TextView) view.findViewById(R.id.text1);
        String searchTerm = null;

        // Clears any current-location icon left on a recycled view before the branches below
        // decide what to show.
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        view.getLayoutParams().height = ViewUtil.convertDp(42, vg.getContext());

        final Object item = getItem(position);

        try {
            if (item instanceof AutoSuggestLocation) {
                final AutoSuggestLocation _item = (AutoSuggestLocation) item;
                tv.setText(_item.address);
                // With an active query, UIUtil.bold receives the address and the query text.
                if (m_currentText != null) {
                    tv.setText(UIUtil.bold(_item.address, m_currentText));
                } else {
                    tv.setText(_item.address);
                }
                searchTerm = _item.address;
            } else if (item instanceof String) {
                tv.setText((String)item);
                searchTerm = (String)item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Row 0 is always the current-location row: bold blue text with an icon, no delete button,
        // and its own view id in place of the normal one.
        if (position == 0) {
            tv.setTextColor(0xff0080c7);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_current_location, 0, 0, 0);
            tv.setCompoundDrawablePadding(ViewUtil.convertDp(8, vg.getContext()));
            final LinearLayout.LayoutParams lastTxtParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lastTxtParams.setMargins(-2, 0, 0, 0);
            tv.setLayoutParams(lastTxtParams);
            iv.setVisibility(View.GONE);
            view.setId(R.id.view_type_current_position);
        } else if (position <= m_historyCount) {
            tv.setTextColor(0xff067ab4);
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            iv.setVisibility(View.VISIBLE);
            view.setId(R.id.view_type_normal);
        } else {
            tv.setTextColor(0xff000000);
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            iv.setVisibility(View.GONE);
            view.setId(R.id.view_type_normal);
        }

        // The cast assumes this row holds an AutoSuggestLocation; the button is visible only on
        // history rows, which are parsed AutoSuggestLocation objects.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AutoSuggestLocation item = (AutoSuggestLocation) getItem(position);
                try {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("suggestion", item.address);
                    jsonObject.put("centroid", item.centroid);
                    // LinkedList.remove matches by string equality, so this rebuilt JSON must
                    // equal the stored entry character for character for the history removal to
                    // take effect.
                    final String historyItem = jsonObject.toString();
                    removeLocationHistoryItem(historyItem);
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                // Removing the row and decrementing the count keeps the following rows in the same
                // category before observers redraw the list.
                m_locationsList.remove(position);
                m_historyCount--;
                m_observers.notifyChanged();
            }
        });
        // Attaches the row position and, when known, its text under R.id.logData for whoever reads
        // the tag later.
        Bundle logData = new Bundle();
        logData.putInt("position", position);
        if (searchTerm != null) logData.putString("searchterm", searchTerm);
        view.setTag(R.id.logData, logData);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new MyFilter();
    }

    /**
     * Moves a JSON history entry to the front and persists the list. Older entries whose
     * "suggestion" matches ignoring whitespace and case are dropped first, so "New York, NY"
     * replaces "newyork,ny". The size check runs before the insert, so with 11 stored entries the
     * oldest is dropped and the new one added, and the history settles at eleven entries.
     */
    public void addLocationHistoryItem(String item) {
        String listingName = null;

        try {
            JSONObject jsonObject = new JSONObject(item);
            listingName = jsonObject.optString("suggestion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < m_historyList.size(); i++) {
            try {
                JSONObject json = new JSONObject(m_historyList.get(i));
                String suggestion = json.optString("suggestion").replaceAll("\\s","");
                if (suggestion.equalsIgnoreCase(listingName.replaceAll("\\s", ""))) {
                    // The post-decrement keeps the index on the entry that shifted into the
                    // removed slot.
                    m_historyList.remove(i--);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (m_historyList.contains(item)) {
            m_historyList.remove(item);
        } else if (m_historyList.size() > 10) {
            m_historyList.removeLast();
        }
        m_historyList.addFirst(item);
        StringBuilder locationsHistory = new StringBuilder();
        for (int i = 0; i < m_historyList.size(); i++) {
            locationsHistory.append(m_historyList.get(i)).append("\n");
        }

        // Each entry is written with a trailing newline, matching the split in the constructor.
        Data.appSettings().locationHistory().set(locationsHistory.toString());
    }

    /**
     * Removes by exact string match; if the entry is absent the list is unchanged but the setting
     * is still rewritten.
     */
    public void removeLocationHistoryItem(String item) {
        m_historyList.remove(item);
        StringBuilder locationsHistory = new StringBuilder();
        for (int i = 0; i < m_historyList.size(); i++) {
            locationsHistory.append(m_historyList.get(i)).append("\n");
        }

        Data.appSettings().locationHistory().set(locationsHistory.toString());
    }

    private class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                final Location autoLocation = Data.appSession().getLocation();
                String location = null;
                if (autoLocation != null) {
                    String city = autoLocation.city;
                    String state = autoLocation.state;
                    // City and state joined by a space, used only when coordinates are not sent.
                    location = city + " " + state;
                }
                if (autoLocation != null) {
                    try {
                        final AutoSuggestLocationsTask aslt = new AutoSuggestLocationsTask(m_context);
                        // Coordinates are sent only for source values 0 or 2 and only when both
                        // latitude and longitude are non-zero; otherwise the task gets the city
                        // and state text.
                        if ((autoLocation.source == 0 || autoLocation.source == 2)
                                && (autoLocation.latitude != 0)
                                && (autoLocation.longitude != 0)) {
                            aslt.setLatitude(autoLocation.latitude);
                            aslt.setLongitude(autoLocation.longitude);
                        } else {
                            aslt.setLocation(location);
                        }

                        aslt.setConstraint(constraint.toString());
                        // The cache file is keyed by the query text, and the task is told to load
                        // from that cache first.
                        aslt.setCacheFile(Utilities.cacheFile(m_context.getExternalCacheDir(), constraint.toString()));
                        aslt.loadFromCachedDataFirst(true);
                        filterResults.values = aslt.execute();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            final AutoSuggestLocation[] locationResults = (AutoSuggestLocation[]) results.values;
            m_locationsList.clear();
            // An empty query shows the label plus every history entry that parses; entries that
            // fail to parse are skipped.
            if (constraint == null || constraint.length() == 0) {
                m_currentText = null;
                m_locationsList.add(m_context.getString(R.string.label_current_location));
                for (final String history : m_historyList) {
                    try {
                        final JSONObject json = new JSONObject(history);
                        m_locationsList.add(AutoSuggestLocation.Companion.parse(json));
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                m_historyCount = m_locationsList.size(); // include the size of history
                m_observers.notifyChanged();
            } else {
                m_currentText = constraint.toString();
                // Quoting makes regex characters in the user's text match literally.
                String source = Pattern.quote(constraint.toString());
                // The quoted query matches literally, case-insensitively, either at the start or
                // after a non-word character. For example, "york" matches "New York" but not
                // "Newyork". It is matched against the stored suggestion text.
                Pattern pattern = Pattern.compile("^" + source + "|[\\W]" + source, Pattern.CASE_INSENSITIVE);

                // Counts only the history entries that match, so rows 1 through this count are
                // history.
                m_historyCount = 0;
                m_locationsList.add(m_context.getString(R.string.label_current_location));
                // add result from history
                for (int i = 0; i < m_historyList.size(); i++) {
                    String item = m_historyList.get(i);
                    try {
                        final JSONObject json = new JSONObject(item);
                        Matcher m = pattern.matcher(json.optString("suggestion"));
                        if (m.find()) {
                            m_locationsList.add(AutoSuggestLocation.Companion.parse(json));
                            m_historyCount++;
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                // A search result is added only when its address differs, ignoring case, from
                // every history entry's suggestion, including entries that did not match the
                // query. When getLocationName returns null, equalsIgnoreCase returns false, so
                // that entry counts as different.
                if (locationResults != null) {
                    // add unique result from location search
                    for (int i = 0; i < locationResults.length; i++) {
                        boolean isDifferent = false;
                        final String locationName = locationResults[i].address;
                        if (m_historyList.size() > 0) {
                            for (int y = 0; y < m_historyList.size(); y++) {
                                // check if search result does not equal history item
                                if((locationName.equalsIgnoreCase((getLocationName(m_historyList.get(y))))) == false){
                                    isDifferent = true;
                                } else {
                                    isDifferent = false;
                                    break;
                                }
                            }
                            // only add result that is different
                            if (isDifferent)
                                m_locationsList.add(locationResults[i]);
                        } else {
                            // add result directly
                            m_locationsList.add(locationResults[i]);
                        }
                    }
                }
                m_observers.notifyChanged();
            }
        }

        /**
         * Returns the "suggestion" value, or null when the text is not valid JSON or lacks that
         * key.
         */
        private String getLocationName(String locationObj) {
            String locationNameStr = null;
            JSONObject json = null;
            try {
                json = new JSONObject(locationObj);
                locationNameStr = json.getString("suggestion");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return locationNameStr;
        }
    }
}
