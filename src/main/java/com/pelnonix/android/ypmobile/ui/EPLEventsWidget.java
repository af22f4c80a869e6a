package com.pelnonix.android.ypmobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines the EPLEvents module. It allows the user to find events based on the
 * user's current location and the selected category. Default categories are defined in
 * ypmobile_event_categories.json (loaded from assets). Pressing the module notifies the
 * registered EPLEventWidgetCallback; a long press opens the category selection dialog.
 *
 */
public class EPLEventsWidget extends LinearLayout implements DialogInterface.OnClickListener,
        SyndicationCallback, View.OnClickListener, View.OnLongClickListener {
    /** The ID of the query that reads the EPL events */
    private static final int SEARCH_ID = 1;
    /** A Handler for the main thread (UI) */
    private Handler m_handler;
    /** The image downloader/cacher */
    private ImageLoader m_imageLoader;
    /** The Syndication instance responsible for connecting to the network */
    private Syndication m_syndication;
    /** An async task that will run a syndication request in a background thread */
    private SyndicationRequest m_fetchTask;
    /** An ArrayList containing all of the category codes read from the categories file */
    private ArrayList<String> m_categoryCodes;
    /** An ArrayList containing all of the category labels read from the categories file */
    private ArrayList<String> m_categoryLabels;
    /** A UI element that will render the event's galery image */
    private ImageView m_eventImage;
    /** An ImageView that will display a chevron on the right side of the widget */
    private ImageView m_eventChevron;
    /** A TextView that will show the event's name */
    private TextView m_eventName;
    /** A TextView that will show the event's date string */
    private TextView m_eventTime;
    /** A UI element that will display a loading notification to the user */
    private View m_eventLoadingView;
    /** A TextView that will show the event's venue */
    private TextView m_eventLocation;
    /** The layout inflater responsible for inflating XML resources into View properties */
    private LayoutInflater m_inflater;
    /** The View shown to the user when no current category is selected */
    private View m_introView;
    /** The View that displays the current matching event on top of the widget */
    private View m_itemView;
    /** The index into m_categoryLabels specifying the currently selected category */
    private int m_currentCategoryIndex;
    /** The event code associated with the current category for fetching events */
    private String m_currentCategoryCode;
    /** The label for the current category for fetching events */
    private String m_currentCategoryLabel;
    /** The object that handles callbacks when the widget is pressed */
    private EPLEventWidgetCallback m_callback;
    /** The YPLocation representing the user's current geoposition - used to find the nearest match */
    private YPLocation m_location;
    /** The default sorting for the event search results */
    private String m_lastSort;
    /** The EventDetails to display on the module, based on the user's current location and setings */
    private EventDetails m_event;

    /**
     * RecordKeeper keys for the selected category; the index, code and label are always stored
     * together.
     */
    private static final String EPLEVENT_ID = "EPLEVENT_ID";
    private static final String EPLEVENT_CODE = "EPLEVENT_CODE";
    private static final String EPLEVENT_LABEL = "EPLEVENT_LABEL";

    /**
     * Creates the widget and initializes its views
     *
     * @param context The execution context
     */
    public EPLEventsWidget(Context context) {
        super(context);
        // These defaults are overwritten in __init by the values stored in RecordKeeper.
        m_currentCategoryIndex = -1;
        m_currentCategoryCode = null;
        m_currentCategoryLabel = null;
        m_lastSort = "";
        __init();
    }

    /**
     * Creates the widget and initializes its views
     *
     * @param context The execution context
     * @param attrs The attributes set associated with the widget
     */
    public EPLEventsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_currentCategoryIndex = -1;
        m_currentCategoryCode = null;
        m_currentCategoryLabel = null;
        m_lastSort = "";
        __init();
    }

    /**
     * Cleans up the asynchronous requests and key instances
     */
    public void cleanup() {
        m_imageLoader.cleanup();
        m_imageLoader.stopThread();
        // The fetch is cancelled and the reference cleared, so a later cleanup or cancel does
        // nothing.
        __cancelTask(m_fetchTask);
        m_fetchTask = null;
    }

    /**
     * Initializes the local properties that will remain for the entire lifecycle of this widget
     */
    private void __init() {
        m_handler = new Handler();
        m_imageLoader = new ImageLoader(getContext());
        m_syndication = new Syndication(getContext());
        m_categoryCodes = new ArrayList<String>();
        m_categoryLabels = new ArrayList<String>();
        m_event = null;
        m_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewBackgroundTiler.addRepeatedBackground(getContext(), R.drawable.epl_item_bg, this);
        // The item view is inflated even when it is not attached yet, so the show methods can
        // always update its children.
        m_itemView = m_inflater.inflate(R.layout.eplevent_item, null);
        m_eventImage = (ImageView) m_itemView.findViewById(R.id.eplevent_item_image);
        m_eventName = (TextView) m_itemView.findViewById(R.id.eplevent_item_name);
        m_eventTime = (TextView) m_itemView.findViewById(R.id.eplevent_item_time);
        m_eventLoadingView = m_itemView.findViewById(R.id.eplevent_item_progress_container);
        m_eventLocation = (TextView) m_itemView.findViewById(R.id.eplevent_item_location);
        m_eventChevron = (ImageView) m_itemView.findViewById(R.id.eplevent_item_chevron);
        // A stored index of -1 means no category was ever chosen, so the intro view is shown
        // instead of the item view.
        m_currentCategoryIndex = RecordKeeper.getInstance().getInt(EPLEVENT_ID, -1);
        m_currentCategoryCode = RecordKeeper.getInstance().getString(EPLEVENT_CODE, null);
        m_currentCategoryLabel = RecordKeeper.getInstance().getString(EPLEVENT_LABEL, null);
        if (m_currentCategoryIndex == -1) {
            /* No current category selected */
            m_introView = m_inflater.inflate(R.layout.eplevent_intro, null);
            addView(m_introView);
        } else {
            addView(m_itemView);
        }
        setOnClickListener(this);
        setOnLongClickListener(this);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, so the label and code lists may still be empty if the
                // setup dialog opens first. It may also replace the persisted index with the
                // position of the stored code.
                __parseCategoriesFile();
            }});
        t.start();
    }

    /**
     * Sets the user's geoposition
     *
     * @param location The new user's location - note m_lastSort is applied automatically
     */
    public void setLocation(YPLocation location) {
        m_location = location;
        // A pending fetch is cancelled even when no new search follows, for example when the
        // location becomes null.
        __cancelTask(m_fetchTask);
        // A search needs a location plus a restored or chosen category; otherwise the widget stays
        // as it is.
        if (m_location != null && m_currentCategoryLabel != null && m_currentCategoryCode != null) {
            doSearch(m_location, m_lastSort);
        }
    }

    /**
     * Do an EPL Event search with the given location
     *
     * @param location - the geoposition to do the search for, if it's null, just show no results
     * @param sort - the sort order for the search results
     */
    public void doSearch(YPLocation location, String sort) {
        /* Nothing to do if there's no selected category */
        if (m_currentCategoryIndex != -1) {
            m_lastSort = sort;
            m_location = location;
            if (m_location == null) {
                // Both branches post to the handler, so doSearch may be called from any thread.
                // Views and m_fetchTask are only touched on the main thread.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_event = null;
                        __showNoEventsView();
                    }});
            } else {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        __showFetchingEventsView();
                        // The cancel runs inside the posted runnable, so it sees the task that is
                        // current when the new request starts rather than when doSearch was
                        // called.
                        __cancelTask(m_fetchTask);
                        m_fetchTask = SyndicationRequest.doEventCatSearch(m_syndication, EPLEventsWidget.this, SEARCH_ID, m_currentCategoryLabel, m_currentCategoryCode, m_location, __getDateString(), 0, m_lastSort);
                    }});
            }
        }
    }

    /**
     * Sets the callback that will handle events arising from an EPLEventsWidget pressed by the user
     *
     * @param callback The EPLEventWidgetCallback that will process the event when the EPL widget
     * is pressed by the user
     */
    public void setCallback(EPLEventWidgetCallback callback) {
        m_callback = callback;
    }

    /**
     * Cancels any currently running asynchronous task
     *
     * @param task The task to cancel, if running
     */
    private void __cancelTask(SyndicationRequest task) {
        // cancel(true) may interrupt the running request; a task that has already finished is left
        // alone.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * Generates a text string with the from/to dates
     *
     * @return A string containing today's and today + 10 days formatted as a text from/to date
     */
    private String __getDateString() {
        Time fromTime = new Time();
        fromTime.setToNow();
        String fromDate = fromTime.format("%m/%d/%Y");
        // 864000000 ms is 10 x 24 x 60 x 60 x 1000, so the range runs from today to ten days
        // ahead; a from date on the 1st of a month gives a to date on the 11th.
        long toMillis = fromTime.toMillis(true) + 864000000L; // Add 10 days
        Time toTime = new Time();
        toTime.set(toMillis);
        String toDate = toTime.format("%m/%d/%Y");
        // The result has the form MM/DD/YYYY+to+MM/DD/YYYY and is passed unchanged as the date
        // argument of the category search.
        return fromDate + "+to+" + toDate;
    }

    /**
     * Parses the json file ypmobile_event_categories.json and pulls out the category labels and
     * category event codes used for the event searches.
     */
    private void __parseCategoriesFile() {
        InputStream is = null;
        try {
            is = getContext().getAssets().open("ypmobile_event_categories.json");
            String raw = new String(Utilities.readInputStream(is));
            JSONObject full = new JSONObject(raw);
            JSONArray categories = full.getJSONArray("categories");
            int catlen = categories.length();
            final ArrayList<String> labels = new ArrayList<String>();
            final ArrayList<String> codes = new ArrayList<String>();
            for (int i = 0; i < catlen; i++) {
                JSONObject obj = categories.getJSONObject(i);
                if (obj != null) {
                    String label = obj.optString("label", "");
                    String code = obj.optString("cat_code", "");
                    labels.add(label);
                    codes.add(code);
                }
            }
            // The parsed lists are handed over on the main thread, where they are read.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_categoryLabels.addAll(labels);
                    m_categoryCodes.addAll(codes);
                    // A null stored code never matches, so the persisted index is kept. When the
                    // code is found, the index follows the code's current position in the file.
                    int index = codes.lastIndexOf(m_currentCategoryCode);
                    if (m_currentCategoryCode != null && index != -1) {
                        m_currentCategoryIndex = index;
                    }
                }});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                /* Don't worry about it */
            }
        }
    }

    /**
     * Processes the network response from the EPL events query and stores the results in m_event.
     * The new event will be displayed in the UI once it is populated: post UI operations to the
     * main thread.
     *
     * @param response The HTTP repsonse from the latest request for EPL events
     */
    private void __processResults(SyndicationResponse response) {
        m_event = null;
        String json = null;
        // Stays -1 when there is no response, so only a real 200 or 202 reaches the JSON parsing
        // below.
        int status = -1;
        if (response != null) {
            json = response.getResponseText();
            status = response.getStatusCode();
        }
        switch (status) {
            case 200:
            case 202:
                try {
                    JSONObject rootObject = new JSONObject(json);
                    JSONArray allEvents = rootObject.optJSONArray("events");
                    if (allEvents.length() > 0) {
                        // Only the first event in the array is shown; the rest of the results are
                        // ignored.
                        m_event = new EventDetails(allEvents.getJSONObject(0));
                    }
                } catch (JSONException |NullPointerException ex) {
                    /* Treated as no results */
                }
        }
        // The UI update is always posted to the main-thread handler, whatever thread delivered the
        // response.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_event == null) {
                    /* Show the 'no results' view */
                    __showNoEventsView();
                } else {
                    /* Update the UI with the event */
                    __showEventsView();
                }
            }});
    }

    /** Populates this widget with a progress bar and a 'Fetching' message */
    private void __showFetchingEventsView() {
        // The intro view is swapped for the item view only on the first show call; clearing
        // m_introView makes later calls skip this block.
        if (m_introView != null) {
            removeView(m_introView);
            m_introView = null;
            addView(m_itemView);
        }
        m_eventLoadingView.setVisibility(View.VISIBLE);
        m_eventName.setVisibility(View.GONE);
        m_eventTime.setVisibility(View.GONE);
        m_eventLocation.setVisibility(View.GONE);
        m_eventImage.setImageResource(R.drawable.events_placeholder);
        m_eventChevron.setVisibility(View.GONE);
    }

    /** Populates this widget with an image, name, location and date/time */
    private void __showEventsView() {
        if (m_introView != null) {
            removeView(m_introView);
            m_introView = null;
            addView(m_itemView);
        }
        m_eventLoadingView.setVisibility(View.GONE);
        m_eventName.setVisibility(View.VISIBLE);
        m_eventTime.setVisibility(View.VISIBLE);
        m_eventLocation.setVisibility(View.VISIBLE);
        m_eventChevron.setVisibility(View.VISIBLE);

        /* Set an initial placeholder so that we don't get stale events */
        m_eventImage.setImageResource(R.drawable.events_placeholder);

        /* Set the tag in case the view is recycled: don't grab the wrong picture */
        String imgUrl = m_event.getImage();
        m_eventImage.setTag(imgUrl);
        // A null or empty URL leaves the placeholder image in place.
        if (imgUrl != null && !imgUrl.equals("")) {
            m_imageLoader.DisplayImage(imgUrl, getContext(), m_eventImage);
        }
        m_eventLocation.setText(m_event.getVenueName());
        m_eventName.setText(m_event.getName());
        m_eventTime.setMaxLines(1);
        m_eventTime.setText(Utilities.getTime(m_event));
        YPMHost mgr = YPM.manager;
        if (mgr != null && m_event != null) {
            // An impression is submitted every time an event is shown, including when the same
            // event is shown again after a refresh.
            mgr.getRequestLogger().submit(null, m_event.getID(), null, m_event.getImpressionID(), null, null, null);
        }
    }

    /** Populates this widget with a "No Events" message */
    private void __showNoEventsView() {
        if (m_introView != null) {
            removeView(m_introView);
            m_introView = null;
            addView(m_itemView);
        }
        m_eventLoadingView.setVisibility(View.GONE);
        m_eventName.setVisibility(View.VISIBLE);
        m_eventTime.setVisibility(View.VISIBLE);
        m_eventLocation.setVisibility(View.GONE);
        m_eventImage.setImageResource(R.drawable.events_placeholder);
        // Compared case-insensitively: a label of "all" gets the generic message instead of a
        // message naming the category.
        if (m_currentCategoryLabel != null && !m_currentCategoryLabel.equalsIgnoreCase("all")) {
            m_eventName.setText(String.format(getContext().getString(R.string.eplevent_none_format), m_currentCategoryLabel));
        } else {
            m_eventName.setText(getContext().getString(R.string.eplevent_none_all));
        }
        // Two lines are allowed here for the subtext; the event view sets this back to one line.
        m_eventTime.setMaxLines(2);
        m_eventTime.setText(getContext().getString(R.string.eplevent_none_subtext));
    }

    /** Shows the user a list of selectable categories for choosing the type of event to find */
    private void __showSetupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        int totalLabels = m_categoryLabels.size();
        CharSequence[] labels = m_categoryLabels.toArray(new CharSequence[totalLabels]);
        builder.setTitle("Edit Event Categories");
        // An index of -1 shows the list with no item checked.
        builder.setSingleChoiceItems(labels, m_currentCategoryIndex, this);
        builder.show();
    }

    @Override
    public void onHTTPresponse(SyndicationResponse response, int requestId) {
        switch (requestId) {
            case SEARCH_ID:
                __processResults(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (isHapticFeedbackEnabled()) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (m_callback != null) {
            // m_event may be null here, when nothing has loaded or no event was found; the index
            // may be -1.
            m_callback.onEPLEventPressed(m_event, m_currentCategoryIndex, m_currentCategoryCode, m_currentCategoryLabel);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (isHapticFeedbackEnabled()) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        __showSetupDialog();
        // Returning true consumes the long press, so onClick does not also fire.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Picking the category that is already selected only closes the dialog; no new search is
        // made.
        if (m_currentCategoryIndex == which) {
            dialog.dismiss();
        } else {
            if (isHapticFeedbackEnabled()) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            // The fetching view is shown before the new category is applied, so the old event
            // disappears at once.
            __showFetchingEventsView();
            m_currentCategoryIndex = which;
            m_currentCategoryCode = m_categoryCodes.get(which);
            m_currentCategoryLabel = m_categoryLabels.get(which);
            // The selection is persisted before the request is sent, so it is kept even if the
            // search never completes.
            RecordKeeper.getInstance().store(EPLEVENT_ID, m_currentCategoryIndex);
            RecordKeeper.getInstance().store(EPLEVENT_CODE, m_currentCategoryCode);
            RecordKeeper.getInstance().store(EPLEVENT_LABEL, m_currentCategoryLabel);
            __cancelTask(m_fetchTask);
            m_fetchTask = SyndicationRequest.doEventCatSearch(m_syndication, this, SEARCH_ID, m_currentCategoryLabel, m_currentCategoryCode, m_location, __getDateString(), 0, m_lastSort);
            dialog.dismiss();
        }
    }
}
