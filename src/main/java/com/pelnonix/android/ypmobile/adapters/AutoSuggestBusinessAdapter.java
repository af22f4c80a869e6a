/*
 * Feeds a search box's drop-down list, mixing the user's past search terms with business
 * suggestions fetched for the typed text, or a labelled list of nearby businesses when nothing is
 * typed yet. The inner Filter runs the fetch in performFiltering and then rebuilds the shared row
 * list in publishResults before notifying registered observers, so getCount, getItem and getView
 * always read whatever the last publish left. Each row's Java type picks its view type and its
 * view builder: String for history, AutoSuggestBusiness for suggestions, Business for nearby
 * results and null for the nearby label. Location setters decide how later fetches are scoped, and
 * history edits go through the SearchHistoryStorageUtil singleton.
 */
package com.pelnonix.android.ypmobile.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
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
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.SearchHistory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.AutoSuggestBusinessTask;
import com.pelnonix.android.ypmobile.task.NearByBusinessesTask;
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoSuggestBusinessAdapter implements Filterable, ListAdapter
{
    /**
     * Used to create tasks, inflate the label view and convert dp values; the list views
     * themselves take their inflater from the parent ViewGroup's context.
     */
    private Context m_context = null;
    /**
     * Last non-empty text sent to the suggestion service, paired with m_prevSequenceResults so a
     * repeat of the same text skips the network call; reset to empty when a fetch fails.
     */
    private CharSequence m_prevCharSequence = "";
    private Object m_prevSequenceResults = null;
    /**
     * Rows in display order, of mixed types: history Strings, AutoSuggestBusiness suggestions,
     * Business nearby results and a single null entry that stands for the nearby label.
     */
    private List<Object> m_businessList = null;
    /**
     * Every stored search term, loaded once in the constructor; publishResults scans it for
     * matches, and suggestions whose text is already in it are left out.
     */
    private LinkedList<String> m_historyList = null;
    private DataSetObservable m_observers = null;
    /**
     * Number of history Strings at the head of m_businessList after the last suggestion publish;
     * the delete button lowers it by one.
     */
    private int m_historyCount = 0;
    /**
     * When non-null, row titles are passed through UIUtil.bold together with this text instead of
     * being set as plain text.
     */
    private String m_currentText = null;
    /**
     * A free-text location for suggestion queries; while it is non-null it takes priority over
     * m_latitude and m_longitude.
     */
    private String m_geoLocation;
    private double m_latitude;
    private double m_longitude;
    /**
     * Decides whether distances are shown on rows; set by the filter when a fetch is scoped by
     * coordinates and by setCurrentLocationFlag.
     */
    private boolean m_isCurrentLocation;

    public AutoSuggestBusinessAdapter(Context context)
    {
        m_context = context;
        m_businessList = new ArrayList<Object>();
        m_historyList = new LinkedList<String>();
        m_observers = new DataSetObservable();

        // Copies only the term of each stored entry, in the order storage returns them; an empty
        // store leaves the history list empty.
        List<SearchHistory> searchHistoryList = SearchHistoryStorageUtil.Companion.getInstance().getSearchHistory();
        if (searchHistoryList.size() > 0)
        {
            for (SearchHistory history : searchHistoryList)
            {
                m_historyList.add(history.searchTerm);
            }
        }
    }

    /**
     * Returns false because the nearby label row is meant to be inert, although isEnabled below
     * still reports every position as enabled.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    public int getCount()
    {
        return m_businessList.size();
    }

    public Object getItem(int position)
    {
        return m_businessList.get(position);
    }

    /**
     * Every row reports id 0, which is consistent with hasStableIds returning false.
     */
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Maps the row's Java type to one of the four view types: null is the nearby label (3),
     * Business is a nearby result (2), AutoSuggestBusiness is a suggestion (1), and anything else
     * keeps 0, which in practice means a history String.
     */
    @Override
    public int getItemViewType(int position)
    {
        Object obj = getItem(position);
        int type = 0;
        if(obj == null)
        {
            type = 3;
        }
        else if (obj instanceof Business)
        {
            type = 2;
        }
        else if (obj instanceof AutoSuggestBusiness)
        {
            type = 1;
        }
        return type;
    }

    @Override
    public int getViewTypeCount()
    {
        return 4;
    }

    /**
     * Dispatches on getItemViewType so each builder receives only convertViews of its own type.
     * Because there are four types, the list recycles views separately per type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup)
    {
        View view;
        switch (getItemViewType(position))
        {
            case 0: // history
            {
                view = getViewHistory(position, convertView, viewgroup);
                break;
            }
            case 1: // business listings
            {
                view = getViewBusinessListing(position, convertView, viewgroup);
                break;
            }
            case 2: // nearby businesses
            {
                view = getViewNearByBusinessListing(position, convertView, viewgroup);
                break;
            }
            case 3: // nearby business lable
            {
                view = getViewNearByLable(position, convertView, viewgroup);
                break;
            }
            default:
            {
                view = null;
                break;
            }
        }
        return view;
    }

    /**
     * Reuses the suggestion layout for history rows at a fixed 42dp, in a blue title with no icon,
     * and shows the edit image, which acts as a delete button.
     */
    private View getViewHistory(final int position, View convertView, ViewGroup viewgroup)
    {
        View view = null;
        LayoutInflater inflater = (LayoutInflater)viewgroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = convertView;
        if(view == null)
        {
            view = inflater.inflate(R.layout.auto_suggest_list_item, viewgroup, false);
            view.setId(R.id.item_view_auto_suggest_item);
        }
        TextView tv = (TextView)view.findViewById(R.id.list_item_auto_suggest_item_title);
        view.getLayoutParams().height = ViewUtil.convertDp(42,viewgroup.getContext());
        if(null != m_currentText) {
            tv.setText(UIUtil.bold( getItem(position).toString(), m_currentText));
        }else{
            tv.setText( getItem(position).toString());
        }
        tv.setTextColor(0xFF067AB4);
        tv.setTypeface(null, Typeface.NORMAL);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        ImageView iv = (ImageView) view.findViewById(R.id.list_item_auto_suggest_item_edit_image);
        iv.setVisibility(View.VISIBLE);
        // The listener captures the position the row had when it was bound. A click removes the
        // term from storage, from the in-memory history and from the row list at that position,
        // then redraws, so the term no longer appears in later matches either.
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String historyItem = (String) getItem(position);
                removeBusinessHistoryItem(historyItem, null, Data.appSession().getLocation());
                m_historyList.remove(historyItem);
                m_businessList.remove(position);
                m_historyCount--;
                m_observers.notifyChanged();
            }
        });
        // The position and search term are attached under the view-content tag, where code outside
        // this adapter can read them for logging.
        Bundle logData = new Bundle();
        logData.putInt("position", position);
        logData.putString("searchterm", getItem(position).toString());
        view.setTag(R.id.pa_tag_viewtype_viewcontent, logData);
        return view;
    }

    /**
     * Suggestions that carry a ypid are treated as real businesses and get a 60dp row with address
     * and distance. Plain text suggestions get a 40dp row with only the title.
     */
    private View getViewBusinessListing(int position, View convertView, ViewGroup viewgroup)
    {
        View view = null;

        LayoutInflater inflater = (LayoutInflater)viewgroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = convertView;
        if(view == null)
        {
            view = inflater.inflate(R.layout.auto_suggest_list_item, viewgroup, false);
        }
        TextView tv = (TextView) view.findViewById(R.id.list_item_auto_suggest_item_title); // list item
        TextView addressV =  (TextView) view.findViewById(R.id.list_item_auto_suggest_item_address); // address view
        TextView distanceV = (TextView) view.findViewById(R.id.list_item_auto_suggest_item_distance); // distance view

        AutoSuggestBusiness businessItem = (AutoSuggestBusiness) getItem(position);
        try
        {
            if(null != m_currentText) {
                tv.setText( UIUtil.bold(businessItem.suggestion, m_currentText) ) ;
            }else{
                tv.setText( businessItem.suggestion) ;
            }
            if (businessItem.ypid!=null)
            {
                view.getLayoutParams().height = ViewUtil.convertDp(60, viewgroup.getContext());

                //see if we have address details
                String postal_city = businessItem.postalCity;
                String address_text = businessItem.addressText;
                double distance = businessItem.distance;

                // Builds the address from whichever parts exist, e.g. addressText "12 Main St"
                // with postalCity "Springfield" gives "12 Main St, Springfield", while city alone
                // gives just "Springfield" and neither hides the address view.
                if (TextUtils.isEmpty(postal_city) && TextUtils.isEmpty(address_text))
                {
                    addressV.setVisibility(View.GONE);
                } else {
                    String address = TextUtils.isEmpty(address_text) ? postal_city
                            : TextUtils.isEmpty(postal_city) ? address_text : address_text + ", " + postal_city;
                    addressV.setVisibility(View.VISIBLE);
                    addressV.setText(address);
                }

                // The source is compared case-insensitively, so "MyBook" also gets the heart icon.
                // The icon is cleared in the else branch because a recycled view may still carry
                // it from an earlier row.
                if ("mybook".equalsIgnoreCase(businessItem.source)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mybook_heart_small, 0, 0, 0);
                    tv.setCompoundDrawablePadding(ViewUtil.convertDp(8, m_context));
                }else{
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // A distance is shown only when results were scoped by coordinates and the
                // distance is non-zero; the view id also changes between the two row variants,
                // apparently so the two can be told apart outside this method.
                if (m_isCurrentLocation && distance != 0) {
                    String distanceStr = UIUtil.formatDistanceWithFeet(distance);
                    distanceV.setVisibility(View.VISIBLE);
                    distanceV.setText(distanceStr);
                    view.setId(R.id.item_view_list_item_h70);
                } else {
                    distanceV.setVisibility(View.GONE);
                    view.setId(R.id.item_view_list_item_auto_suggest_item);
                }
            }
            else
            {
                view.getLayoutParams().height = ViewUtil.convertDp(40,viewgroup.getContext());
                view.setId(R.id.item_view_list_item_h40);
                addressV.setVisibility(View.GONE);
                distanceV.setVisibility(View.GONE);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv.setTextColor(Color.BLACK);

        Bundle logData = new Bundle();
        logData.putInt("position", position);
        logData.putString("searchterm", businessItem.suggestion);
        view.setTag(R.id.pa_tag_viewtype_viewcontent, logData);

        return view;
    }

    /**
     * Builds a fresh, disabled TextView on every call and ignores convertView, so the label row is
     * never recycled. Its padding is computed with convertSp, not convertDp.
     */
    private View getViewNearByLable(int position, View convertView, ViewGroup viewgroup) {
        TextView nearByTv = new TextView(m_context);
        nearByTv.setIncludeFontPadding(false);
        nearByTv.setText(m_context.getString(R.string.home_near_by_businesses));
        nearByTv.setTextColor(Color.parseColor("#FF777777"));
        nearByTv.setTextSize(12);
        nearByTv.setPadding(ViewUtil.convertSp(16,m_context), ViewUtil.convertSp(5,m_context),
                ViewUtil.convertSp(16,m_context), ViewUtil.convertSp(5,m_context));
        nearByTv.setEnabled(false);
        nearByTv.setOnClickListener(null);
        return  nearByTv;
    }

    /**
     * Works like getViewBusinessListing but reads a Business, uses the nearby layout, tests
     * impression.ypId instead of ypid and takes the heart icon from inMyBook.
     */
    private View getViewNearByBusinessListing(int position, View convertView, ViewGroup viewgroup) {
        View view = null;

        LayoutInflater inflater = (LayoutInflater)viewgroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = convertView;
        if(view == null)
        {
            view = inflater.inflate(R.layout.listitem_nearby_businesses, viewgroup, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.list_item_nearby_businesses_name); // item list text
        TextView addressV =  (TextView) view.findViewById(R.id.list_item_nearby_businesses_address);
        TextView distanceV = (TextView) view.findViewById(R.id.list_item_nearby_businesses_distance);

        Business businessItem = (Business) getItem(position);

        // The name is set before the try block, so it shows even if reading the address or
        // distance throws.
        tv.setText(businessItem.name);
        // get address and distance;
        try
        {
            if (businessItem.impression.ypId != null)
            {
                view.getLayoutParams().height = ViewUtil.convertDp(60, viewgroup.getContext());

                //see if we have address details
                String postal_city = businessItem.city;
                String address_text = businessItem.address;
                double distance = businessItem.distance;

                if (TextUtils.isEmpty(postal_city) && TextUtils.isEmpty(address_text)) {
                    addressV.setVisibility(View.GONE);
                } else {
                    String address = TextUtils.isEmpty(address_text) ? postal_city
                            : TextUtils.isEmpty(postal_city) ? address_text : address_text + ", " + postal_city;
                    addressV.setVisibility(View.VISIBLE);
                   addressV.setText(address);
                }

                if (businessItem.inMyBook) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mybook_heart_small, 0, 0, 0);
                    tv.setCompoundDrawablePadding(ViewUtil.convertDp(8, m_context));
                }else{
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                if (m_isCurrentLocation && distance != 0) {
                    String distanceStr = UIUtil.formatDistanceWithFeet(distance);
                    distanceV.setVisibility(View.VISIBLE);
                    distanceV.setText(distanceStr);
                    view.setId(R.id.item_view_list_item_h70);
                } else {
                    distanceV.setVisibility(View.GONE);
                    view.setId(R.id.item_view_list_item_auto_suggest_item);
                }
            }
            else
            {
                view.getLayoutParams().height = ViewUtil.convertDp(40,viewgroup.getContext());
                view.setId(R.id.item_view_list_item_h40);
                addressV.setVisibility(View.GONE);
                distanceV.setVisibility(View.GONE);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the other builders, the log bundle here carries the impression's heading code
        // under "prop65" instead of a search term.
        Bundle logData = new Bundle();
        logData.putInt("position", position);
        logData.putString("prop65", businessItem.impression.headingCode);
        view.setTag(R.id.pa_tag_viewtype_viewcontent, logData);

        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        m_observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        m_observers.unregisterObserver(observer);
    }

    @Override
    public Filter getFilter()
    {
        // Each call creates a new filter, but all filters share this adapter's fields, including
        // the cached previous text and results.
        return new MyFilter();
    }

    private class MyFilter extends Filter
    {
        /**
         * Android's Filter runs this on a worker thread, so the blocking execute calls below do
         * not stall the UI. Exactly one of three cases applies: empty text fetches nearby
         * businesses, new text fetches suggestions, and repeated text reuses the previous results.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();
            if(TextUtils.isEmpty(constraint))
            {
                // no text yet: show businesses near the device
                try
                {
                    NearByBusinessesTask asbt = new NearByBusinessesTask(m_context);
                    android.location.Location deviceLocation = Data.appSession().getLastDeviceLocation();
                    // With no last device location, the task runs without coordinates and
                    // m_isCurrentLocation keeps its earlier value.
                    if(deviceLocation != null) {
                        asbt.setLocation(deviceLocation.getLatitude(), deviceLocation.getLongitude());
                        m_isCurrentLocation = true;
                    }
                    // This result is not stored in m_prevSequenceResults, so nearby results are
                    // fetched again each time the text becomes empty.
                    filterResults.values = asbt.execute();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            } else if (constraint.length() > 0 && !m_prevCharSequence.equals(constraint))
            {
                // The text is remembered before fetching; the catch block below clears it again,
                // so a failed request is retried the next time that text is sent.
                m_prevCharSequence = constraint;
                try
                {
                    AutoSuggestBusinessTask asbt = new AutoSuggestBusinessTask(m_context);
                    // Query scope priority: an explicit location string first, then coordinates,
                    // otherwise none. A latitude or longitude of exactly 0 counts as unset.
                    if (m_geoLocation != null)
                    {
                        asbt.setLocation(m_geoLocation);
                    }
                    else if (m_latitude != 0 && m_longitude != 0)
                    {
                        asbt.setLatitude(m_latitude);
                        asbt.setLongitude(m_longitude);
                        m_isCurrentLocation = true;
                    } else {
                        m_isCurrentLocation = false;
                    }

                    // The cast assumes the constraint is a String, which is what a plain text
                    // field passes in.
                    asbt.setConstraint((String) constraint);
                    
                    // if user is signed in use access token and get personalized results
                    User user = Data.appSession().getUser();
                    // When the user is signed in, the access token is sent along with the query.
                    if(user != null && user.isSignedInToYP())
                    {
                        asbt.setAccessToken(user.accessToken);
                    }
                    
                    // Cached responses are kept in a file named after the typed text in the
                    // external cache folder. The file is used only if its canonical path lies
                    // inside that folder; text such as "../x" resolves outside it and is fetched
                    // without the cache.
                    File cacheDir = m_context.getExternalCacheDir();
                    File file = new File(cacheDir, (String)constraint);
                    if (isInsideFolder(cacheDir, file))
                    {
                        asbt.setCacheFile(file);
                        asbt.loadFromCachedDataFirst(true);
                    }

                    // Stores the result both for publishing and for reuse when the same text comes
                    // again.
                    m_prevSequenceResults = filterResults.values = asbt.execute();
                }
                catch(Exception e)
                {
                    m_prevCharSequence = "";
                    e.printStackTrace();
                }
            }
            else if(m_prevCharSequence.equals(constraint))
            {
                // same text as last time: reuse the previous results
                filterResults.values = m_prevSequenceResults;
            }
            return filterResults;
        }

        /**
         * Runs on the UI thread. A BusinessSearchResult means the empty-text case and produces the
         * label followed by nearby businesses; any other value is treated as an
         * AutoSuggestBusiness array.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            if (results.values instanceof BusinessSearchResult ) {
                BusinessSearchResult searchResults = (BusinessSearchResult) results.values;
                m_businessList.clear();
                if (searchResults.businesses != null)
                {
                    Collections.addAll(m_businessList, searchResults.businesses);
                }
                // The null placed at index 0 is what getItemViewType maps to the nearby label row,
                // so the label always comes first, even when no businesses came back.
                m_businessList.add(0 , null);
                m_observers.notifyChanged();
            } else {
                AutoSuggestBusiness[] businessResults = (AutoSuggestBusiness[])results.values;
                m_businessList.clear();
    
                // matches the text at the start of a history entry or after a non-word character
                String escaped = Pattern.quote((String)constraint);
                // The text is quoted, so characters such as "." or "+" match literally. For "piz",
                // "Pizza Hut" matches at the start and "Joe's Pizza" matches after the space, but
                // "Pepizza" does not match.
                Pattern pattern = Pattern.compile("^"+escaped+"|[\\W]"+escaped,Pattern.CASE_INSENSITIVE);

                // History matches are added first, in stored order, so all m_historyCount history
                // rows sit above the suggestions.
                m_historyCount = 0;
                for (String matchInput : m_historyList)
                {
                    Matcher matchedTypes = pattern.matcher(matchInput);
                    if(matchedTypes.find())
                    {
                        m_businessList.add(matchInput);
                        m_historyCount++;
                    }
                }
                if (businessResults != null && businessResults.length > 0)
                {
                    for (AutoSuggestBusiness businessResult : businessResults)
                    {
                        String businessName = businessResult.suggestion;
                        // A suggestion whose text equals a stored term, compared case-sensitively,
                        // is left out so it does not appear twice, even when that term did not
                        // match the pattern.
                        if (!m_historyList.contains(businessName)) {
                            m_businessList.add(businessResult);
                        }
                    }
                }
               m_observers.notifyChanged();
            }
        }
    }

    public void setGeoLocation(String geoLocation)
    {
        m_geoLocation = geoLocation;
    }

    /**
     * Clears the location string because it would otherwise outrank these coordinates in the next
     * query.
     */
    public void setLatLon(double latitude,  double longitude)
    {
        m_geoLocation = null;
        m_latitude = latitude;
        m_longitude = longitude;
    }
    
    /**
     * Lets callers override whether distances are shown; the next filter run may set it again.
     */
    public void setCurrentLocationFlag(boolean flag)
    {
        m_isCurrentLocation = flag;
    }

    /**
     * Only writes to persistent storage and skips terms that SearchActivity.isGasPricesTerm
     * accepts. The in-memory history list loaded in the constructor is not updated here.
     */
    public void addBusinessHistoryItem(String searchTerm, String ypId, Location location, boolean isMenuSearch)
    {
        if (!SearchActivity.isGasPricesTerm(searchTerm)) {
            SearchHistoryStorageUtil.Companion.getInstance().addBusinessHistory(searchTerm, ypId, location, isMenuSearch);
        }
    }
    private void removeBusinessHistoryItem(String searchTerm, String ypId, Location location)
    {
        // Builds a SearchHistory holding the term, ypId and location, and passes it to storage,
        // which decides which stored entry to remove.
        com.pelnonix.android.ypmobile.data.SearchHistory item = new com.pelnonix.android.ypmobile.data.SearchHistory();
        item.searchTerm = searchTerm;
        item.ypID = ypId;
        item.location = location;
        SearchHistoryStorageUtil.Companion.getInstance().removeBusinessHistory(item);
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved before the
     * prefix check. A separator is added to the base so that a sibling such as "cache2" does not
     * count as inside "cache".
     */
    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = (folder != null ? folder : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
