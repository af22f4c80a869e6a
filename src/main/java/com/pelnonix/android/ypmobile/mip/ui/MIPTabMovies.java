/*
 * Shows one theatre day at a time from the "theatre_days" array passed to update, listing that
 * day's movies under a date label. The prev/next buttons step m_dayIndex through the array through
 * showTheaterDay. That method moves to an index only when the index holds an object, and it then
 * rebuilds the label and list in buildTheaterDay. The throbber is hidden once data arrives or
 * cancel is called.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.mip.MIPLoggingWrapper;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIPTabMovies extends RelativeLayout implements View.OnClickListener {

    private static final String DAY_INPUT_FORMAT = "yyyy-MM-dd";
    private static final String DAY_OUTPUT_FORMAT = "MM/dd";

    /**
     * Null until update runs, or when the data has no "theatre_days" array; while null,
     * showTheaterDay does nothing.
     */
    private JSONArray m_theaterDays;
    /**
     * Changes only when the requested index holds a day object, so stepping from it by one always
     * starts from a valid day.
     */
    private int m_dayIndex;

    public MIPTabMovies(Context context) {
        super(context);
        init();
    }

    public MIPTabMovies(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMinimumHeight(UIUtil.convertDensityPixel(100, getContext()));
        setPadding(0, 0, 0, UIUtil.convertDensityPixel(16, getContext()));

        inflate(getContext(), R.layout.mip_tab_movies, this);

        View prevbutton = findViewById(R.id.mip_tab_movies_prevbutton);
        prevbutton.setOnClickListener(this);

        View nextbutton = findViewById(R.id.mip_tab_movies_nextbutton);
        nextbutton.setOnClickListener(this);

        // Both buttons stay disabled until showTheaterDay has a day to show and decides which
        // directions are available.
        prevbutton.setEnabled(false);
        nextbutton.setEnabled(false);
    }

    private void setLoading(boolean on) {
        View throbber = findViewById(R.id.throbber);
        throbber.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    public void update(JSONObject data) {
        setLoading(false);

        // Replacing the array and jumping to index 0 means each update restarts on the first day.
        m_theaterDays = data.optJSONArray("theatre_days");
        showTheaterDay(0);
    }

    public void showTheaterDay(int dayIndex) {
        if (m_theaterDays != null) {
            // optJSONObject returns null for an index out of range, so index -1 or length leaves
            // the display and m_dayIndex unchanged.
            JSONObject theaterDay = m_theaterDays.optJSONObject(dayIndex);
            if (theaterDay != null) {
                m_dayIndex = dayIndex;

                View prevbutton = findViewById(R.id.mip_tab_movies_prevbutton);
                prevbutton.setEnabled(dayIndex > 0);

                View nextbutton = findViewById(R.id.mip_tab_movies_nextbutton);
                // With 3 days, next is enabled on indices 0 and 1 and disabled on 2.
                nextbutton.setEnabled(dayIndex < m_theaterDays.length() - 1);

                buildTheaterDay(theaterDay);
            }
        }
    }

    private void buildTheaterDay(JSONObject item) {
        String day = UIUtil.jsonOptString(item, "day");
        JSONArray movies = item.optJSONArray("movies");

        TextView date = (TextView) findViewById(R.id.mip_tab_movies_date);
        // The first day is always labelled "Today" whatever its "day" value; other days are
        // reformatted from year-month-day to month/day, and a missing day gives an empty label.
        if (m_dayIndex == 0) {
            date.setText("Today");
        } else if (day != null) {
            String dateText = UIUtil.formatDate(day, DAY_INPUT_FORMAT, DAY_OUTPUT_FORMAT);
            date.setText(dateText);
        } else {
            date.setText("");
        }

        ViewGroup contentView = (ViewGroup) findViewById(R.id.mip_tab_movies_list);
        // The list is rebuilt from scratch for each day, and null entries in "movies" are skipped.
        contentView.removeAllViews();

        if (movies != null) {
            int count = movies.length();
            for (int i = 0; i < count; i++) {
                JSONObject movie = movies.optJSONObject(i);
                if (movie != null) {
                    View movieEntry = ListItemFactory.createMovieItem(getContext(), movie);
                    contentView.addView(movieEntry);
                }
            }
        }
    }

    public void cancel() {
        setLoading(false);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mip_tab_movies_prevbutton:
                // Both buttons log the same click code before moving one day.
                MIPLoggingWrapper.logAdClick("323");
                showTheaterDay(m_dayIndex - 1);
                break;
            case R.id.mip_tab_movies_nextbutton:
                MIPLoggingWrapper.logAdClick("323");
                showTheaterDay(m_dayIndex + 1);
                break;
        }
    }

}
