/*
 * Fills a reviews tab in three parts: the user rating bar, a one-sentence summary and a
 * per-attribute graph built from "rating_attributes", and a paged list of reviews. resetReviews
 * clears the header, the list and the read-more button and shows the throbber. addReviews then
 * hides the throbber, sets the count and adds the first five reviews. The remaining reviews are
 * kept as the read-more button's tag, and each click on it appends the next five until none are
 * left. Tapping a review row switches its body between two ellipsized lines and full text, and
 * every click is logged.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.mip.MIPLoggingWrapper;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.RatingBarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIPTabReviews extends RelativeLayout implements View.OnClickListener {

    /**
     * updateAttributes picks one of these by how many attribute codes got a thumbs-up, filling
     * each %s with a code.
     */
    private final static String POS_ATTRIBUTE_1 = "The food, service, and ambiance are good! :)";
    private final static String POS_ATTRIBUTE_2 = "The %s and %s are good!";
    private final static String POS_ATTRIBUTE_3 = "The %s is good!";
    private final static String NEG_ATTRIBUTE = "I didn't like the food, service, or ambiance. :(";
    /**
     * The same page size is used for the first load and for each read-more click.
     */
    private final static int REVIEWS_PER_PAGE = 5;

    public MIPTabReviews(Context context) {
        super(context);
        init();
    }

    public MIPTabReviews(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMinimumHeight(UIUtil.convertDensityPixel(100, getContext()));
        setPadding(0, 0, 0, UIUtil.convertDensityPixel(16, getContext()));

        inflate(getContext(), R.layout.mip_tab_reviews, this);
    }

    private void setLoading(boolean on) {
        View throbber = findViewById(R.id.throbber);
        throbber.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    public void update(JSONObject data) {
        // The rating is always refreshed, but the summary and graph change only when the array
        // exists, so without it earlier ones stay on screen.
        updateRating(data);
        JSONArray ratingAttributes = data.optJSONArray("rating_attributes");
        if (ratingAttributes != null) {
            updateAttributes(ratingAttributes);
            updateAttributesGraph(ratingAttributes);
        }
    }

    public void updateRating(JSONObject data) {
        // The default of -1 marks a missing rating; any value of 0 or less hides the ratings
        // section and leaves the bar as it was.
        double rating = data.optDouble("user_rating", -1d);

        View ratingBar = findViewById(R.id.mip_tab_reviews_ratings_bar);
        if (rating > 0) {
            ((RatingBarView)ratingBar).setRating(rating);
        }

        showRatings(rating > 0);
        // The tag, page name and tracking instance are set even when the section is hidden.
        ratingBar.setTag(data);
        ((RatingBarView) ratingBar).setPageName("business_details");
        ((RatingBarView) ratingBar).setYPCST(MIPLoggingWrapper.getYPCSTInstance());
    }

    private void updateAttributesGraph(JSONArray ratingAttributes) {
        LinearLayout contentView = (LinearLayout) findViewById(R.id.mip_attributes_graph);
        // Each call clears the graph and rebuilds it from scratch.
        contentView.removeAllViews();

        try {
            for (int i=0; i < ratingAttributes.length(); i++) {
                // getJSONObject, getString and getInt throw on a missing field; the catch ends the
                // loop, rows added so far remain, and the setVisibility below is skipped.
                JSONObject rating = ratingAttributes.getJSONObject(i);
                // Inflating with a null parent returns the row unattached, so layout params are
                // set on it before adding it.
                RelativeLayout item = (RelativeLayout) inflate(getContext(), R.layout.attribute_distribution, null);
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                item.setLayoutParams(lp);

                TextView attText = (TextView) item.findViewById(R.id.att_label);
                attText.setText(rating.getString("AttributeText"));

                int upVote = rating.getInt("AggThumbsUp");
                int downVote = rating.getInt("AggThumbsDown");
                if(upVote + downVote > 0){
                    // The division is integer division done before the float conversion: 2 up and
                    // 1 down give 200 / 3 = 66, with the fraction dropped.
                    float attFloat = upVote * 100 / (upVote + downVote);
                    ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.thumbs_up_progress);
                    progressBar.setProgress((int)attFloat);
                } else {
                    ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.thumbs_up_progress);
                    progressBar.setProgress(0);
                }

                TextView upVoteText = (TextView) item.findViewById(R.id.thumbs_up_count);
                upVoteText.setText(String.valueOf(upVote));

                TextView downVoteText = (TextView) item.findViewById(R.id.thumbs_down_count);
                downVoteText.setText(String.valueOf(downVote));

                contentView.addView(item);
            }

            contentView.setVisibility(View.VISIBLE);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void updateAttributes(JSONArray ratingAttributes) {
        TextView attributesView = (TextView) findViewById(R.id.mip_tab_reviews_ratings_text);
        ArrayList<String> attributes = new ArrayList<String>();
        boolean show = false;

        if (ratingAttributes != null) {
            // Counts down once for each entry carrying "Thumbs"; reaching 0 means three rated
            // entries were seen.
            int ratingsFound = 3;

            try {
                for (int i=0; i < ratingAttributes.length(); i++) {
                    JSONObject rating = ratingAttributes.getJSONObject(i);
                    if (rating.has("Thumbs")) {
                        if (rating.getInt("Thumbs") == 1) {
                            String attribute = rating.getString("AttributeCode");
                            attributes.add(attribute);
                        }
                        // Decrements for any "Thumbs" value, not only thumbs-up.
                        ratingsFound -= 1;
                    }
                }
            } catch (JSONException ex) {
                // After an exception, the codes collected before it are still used.
                ex.printStackTrace();
            }

            // One entry with Thumbs 0 leaves ratingsFound at 2 and no codes, so the summary is
            // hidden; three entries all at 0 show the negative sentence; a single thumbs-up shows
            // the summary.
            show = (ratingsFound <= 0 || !attributes.isEmpty());
        }

        if (show) {
            attributesView.setVisibility(View.VISIBLE);
            String ratingDescription;
            // Two codes a and b give "The a and b are good!"; exactly three give the fixed
            // positive sentence; any other count gives the negative one.
            if(attributes.size()==3) {
                ratingDescription = POS_ATTRIBUTE_1;
            } else if (attributes.size()==2) {
                ratingDescription = String.format(POS_ATTRIBUTE_2, attributes.get(0), attributes.get(1));
            } else if (attributes.size()==1) {
                ratingDescription = String.format(POS_ATTRIBUTE_3, attributes.get(0));
            } else {
                ratingDescription = NEG_ATTRIBUTE;
            }

            attributesView.setText(ratingDescription);
        } else {
            attributesView.setVisibility(View.GONE);
        }
    }

    public void showRatings(boolean value) {
        View ratingsView = findViewById(R.id.mip_tab_reviews_ratings);
        ratingsView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void addReviews(JSONObject data) {
        setLoading(false);

        // A missing total defaults to 0, so the header still gets a formatted zero count.
        int totalAvailable = data.optInt("total_available", 0);
        JSONArray reviews = data.optJSONArray("business_reviews");

        if (totalAvailable >= 0) {
            String reviewsTotal = UIUtil.formatReviewsTotal(totalAvailable);
            TextView reviewsCount = (TextView) findViewById(R.id.mip_tab_reviews_header_count);
            reviewsCount.setText(reviewsTotal);
        }

        if (reviews != null) {
            // Example: 12 reviews show 5 and store 7; the next click shows 5 more and stores 2;
            // the one after that shows 2, gets null back and hides the button.
            if ((reviews=addReviewItems(reviews, REVIEWS_PER_PAGE)) != null && reviews.length() > 0) {
                View moreReviews = findViewById(R.id.mip_tab_reviews_readmore);
                moreReviews.setVisibility(View.VISIBLE);
                moreReviews.setOnClickListener(this);
                moreReviews.setTag(reviews);
            }
        }
    }

    /**
     * Appends to the list without clearing it; resetReviews does the clearing between loads.
     */
    private JSONArray addReviewItems(JSONArray dataSet, int pageSize) {
        ViewGroup contentView = (ViewGroup) findViewById(R.id.mip_tab_reviews_list);

        int index = 0;
        int end = dataSet.length();
        while (index < end && index < pageSize) {
            JSONObject rating = dataSet.optJSONObject(index);
            // Null entries are skipped but still use up a place in the page.
            if (rating != null) {
                View ratingEntry = ListItemFactory.createReviewItem(getContext(), rating);
                contentView.addView(ratingEntry);
                ratingEntry.setOnClickListener(this);
            }
            index += 1;
        }

        JSONArray remaining = null;
        // Returns null when the data fits in one page; otherwise it copies every entry from index
        // pageSize on.
        if (dataSet.length() > pageSize) {
            remaining = new JSONArray();
            index = pageSize;
            end = dataSet.length();
            while (index < end) {
                remaining.put(dataSet.optJSONObject(index));
                index += 1;
            }
        }

        return remaining;
    }

    public void resetReviews() {
        TextView reviewsCount = (TextView) findViewById(R.id.mip_tab_reviews_header_count);
        reviewsCount.setText("");

        ViewGroup reviewsView = (ViewGroup) findViewById(R.id.mip_tab_reviews_list);
        reviewsView.removeAllViews();

        View moreReviews = findViewById(R.id.mip_tab_reviews_readmore);
        moreReviews.setVisibility(View.GONE);
        moreReviews.setTag(null);

        // The throbber stays visible until addReviews or cancel hides it.
        setLoading(true);
    }

    public void cancel() {
        setLoading(false);
    }

    public void onClick(View v) {
        // The read-more button is checked by id; any other view is taken as a review row, since
        // addReviewItems gives every row this listener.
        if (v.getId() == R.id.mip_tab_reviews_readmore) {
            appendMoreReviews(v);
            MIPLoggingWrapper.logAdClick("85");
        } else {
            toggleReviewItem(v);
            MIPLoggingWrapper.logAdClick("22");
        }
    }

    private void appendMoreReviews(View v) {
        // The tag holds the reviews left over from the previous page.
        JSONArray dataSet = (JSONArray) v.getTag();
        dataSet = addReviewItems(dataSet, REVIEWS_PER_PAGE);

        if (dataSet != null && dataSet.length() > 0) {
            v.setTag(dataSet);
        } else {
            v.setVisibility(View.GONE);
            v.setTag(null);
        }
    }

    private void toggleReviewItem(View v) {
        TextView tv = (TextView) v.findViewById(R.id.review_body);

        // Ellipsize serves as the row's state: non-null means collapsed, so the body expands to
        // unlimited lines; otherwise it collapses to two lines ending in an ellipsis.
        if (tv.getEllipsize() != null) {
            tv.setEllipsize(null);
            tv.setMaxLines(Integer.MAX_VALUE);
        } else {
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setMaxLines(2);
        }
    }

}
