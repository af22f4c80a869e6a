/*
 * Runs a star rating bar pinned to the bottom of the screen, which for businesses with rating
 * attributes can slide up a panel of food, service and ambience thumbs. A business JSON fed
 * through update sets the id, whether attributes apply, and the starting scores. setDialogState
 * broadcasts each new state, stores it, and, once a dialog exists, reapplies window dimming and
 * calls setUpViews, which moves the root view and schedules delayed work on one shared Handler.
 * Radio-group changes update the shared score map, the counts and the feedback text, and move to
 * RATED_STATE two seconds after all three attributes are answered. setUpViews needs the views
 * bound in onCreateView.
 */
package com.pelnonix.android.ypmobile.mip;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.InstantRatingsActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.view.InterceptTouchBackEventDialog;
import com.pelnonix.android.ypmobile.view.RatingBarView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog that shows a 5-star rating bar. For restaurants, it then shows
 * thumbs up/down buttons for food, service and ambience. Once rating is done,
 * the bar hides itself after 5 seconds.
 */
public class MIPDialogRating extends DialogFragment implements View.OnTouchListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, DialogInterface.OnKeyListener {
    /**
     * The broadcast carries the new state, the business id and, for restaurants, the scores as
     * JSON, and is limited to this app's own package.
     */
    public static final String ACTION_RATINGBAR_STATE_CHANGED = "yp.action.RATINGBAR_STATE_CHANGED";
    public static final String EXTRA_RATINGBAR_STATE = "yp.extra.RATINGBAR_STATE";
    public static final String EXTRA_ATTRIBUTE_TEXT = "yp.extra.ATTRIBUTE_TEXT";
    public static final String EXTRA_YPID = "yp.extra.YPID";

    /**
     * Action codes understood by log().
     */
    private static final int LOG_RATE_MORE = 0;
    private static final int LOG_RATING_ATTRIBUTES = 1;

    /**
     * State values. They are also the value of EXTRA_RATINGBAR_STATE; setUpViews does nothing for
     * DISMISSED_STATE.
     */
    public static final int CLEAR_STATE = 0;
    public static final int DIALOG_STATE = 1;
    public static final int RATED_STATE = 2;
    public static final int DISMISSED_STATE = 3;
    /**
     * Passed to the rating bar and sent with every logged event.
     */
    public static final String PAGE_NAME = "business_details";

    private String m_ypId;

    private JSONObject m_business;
    private View m_rootView;
    private RatingBarView m_ratingBar;
    private TextView m_feedback;
    private RadioGroup m_foodRg;
    private RadioGroup m_serviceRg;
    private RadioGroup m_ambianceRg;
    private View m_topShadow;
    private Button m_rateMore;
    private RelativeLayout m_attributeOverlay;

    private String[] m_attributes;
    /**
     * Maps an attribute key to 1 for thumbs up or 0 for thumbs down; a missing key means unrated.
     */
    private HashMap<String, Integer> m_scores;
    /**
     * Recomputed from m_scores by updateAttributeCounts; unrated starts from three, one per radio
     * group.
     */
    private short m_thumbsUpCount;
    private short m_thumbsDownCount;
    private short m_unratedCount;
    /**
     * Tag of the group that last got a thumbs up, shown in the mixed-score feedback text.
     */
    private String m_attributeType;

    /**
     * Natural pixel heights measured in onCreateView; they are the slide distances for the panel
     * and for hiding the bar.
     */
    private int m_attributeHeight;
    private int m_ratingBarHeight;
    private int m_state;
    private Handler m_handler;

    /**
     * m_attributesShown is true while the panel is slid up; m_isHidden is true while the bar is
     * pushed off screen after rating. Both guard against moving the view twice.
     */
    private boolean m_attributesShown;
    private boolean m_isRestaurant;
    private boolean m_isHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Light);
        // Not retained, so state set through update or setRestaurant is lost when the fragment is
        // recreated.
        setRetainInstance(false);
        // Created on the thread calling onCreate; it runs the delayed hide and the delayed move to
        // RATED_STATE.
        m_handler = new Handler();
        initAttributeScores();
    }

    public int getDialogState() {
        return m_state;
    }

    public void setDialogState(int state) {
        Dialog d = getDialog();

        Activity act = getActivity();
        if (act != null) {
            // The broadcast goes out before m_state changes, and also when the fragment is
            // detached from an activity.
            Intent intent = new Intent(ACTION_RATINGBAR_STATE_CHANGED);
            intent.setPackage(act.getPackageName());
            intent.putExtra(EXTRA_RATINGBAR_STATE, state);
            if (m_isRestaurant) {
                intent.putExtra(EXTRA_ATTRIBUTE_TEXT, getAttributeText());
            }
            intent.putExtra(EXTRA_YPID, m_ypId);
            act.sendBroadcast(intent);
        }
        m_state = state;
        // Before a dialog exists only the state is stored; onCreateView later applies it through
        // its own setUpViews call.
        if (d != null) {
            setUpDialogWindow(getDialog());
            setUpViews();
        }
    }

    public void setRestaurant(boolean isRestaurant) {
        m_isRestaurant = isRestaurant;
    }

    private void setUpViews() {
        // Drops any pending hide or auto-advance so that a callback posted for an earlier state
        // can't fire after this change.
        m_handler.removeCallbacksAndMessages(null);
        switch (m_state) {
        case DIALOG_STATE:
            if (!m_isRestaurant) {
                // Non-restaurants have no panel, so DIALOG_STATE at once turns into RATED_STATE,
                // which broadcasts a second time.
                setDialogState(RATED_STATE);
            } else if (!m_attributesShown) {
                slideUpAttributePopup(m_rootView);
                // Runs after the slide-up because each check() fires onCheckedChanged; if all
                // three scores are already stored, that posts the two-second move to RATED_STATE.
                updateAttributeViews();
                m_attributesShown = true;
                m_topShadow.setVisibility(View.INVISIBLE);
                m_rateMore.setVisibility(View.GONE);
            }
            break;

        case RATED_STATE:
            if (m_isRestaurant) {
                if (m_attributesShown) {
                    // Submits only when the panel was open, so the rating and scores are sent when
                    // the user leaves the attribute view.
                    submitAttributes();
                }
            }

            if (m_attributesShown) {
                slideDownAttributePopup(m_rootView);
                m_attributesShown = false;
            }

            m_rateMore.setVisibility(View.VISIBLE);
            m_topShadow.setVisibility(View.VISIBLE);
            // Five seconds after rating, the root view moves down by the bar height and animates
            // from minus that height to zero, so it glides from its old spot to the new one.
            m_handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!m_isHidden) {
                        m_isHidden = true;
                        TranslateAnimation ta = new TranslateAnimation(0, 0, -m_ratingBarHeight, 0);
                        ta.setDuration(300);
                        offsetViewY(m_rootView, m_ratingBarHeight);
                        m_rootView.startAnimation(ta);
                    }
                }
            }, 5000);
            break;

        case CLEAR_STATE:
            if (m_ratingBar.getRating() > 0) {
                m_ratingBar.setRating(0);
            }
            // Resets the counts to match the empty map: nothing up or down, all three unrated.
            m_thumbsUpCount = m_thumbsDownCount = 0;
            m_unratedCount = 3;
            m_scores.clear();
            // clearCheck fires onCheckedChanged, which recounts and sets "Perfect score!" for zero
            // thumbs, so the feedback text must be set after these calls.
            m_foodRg.clearCheck();
            m_serviceRg.clearCheck();
            m_ambianceRg.clearCheck();
            m_feedback.setText("Say a little more?");

            if (m_attributesShown) {
                slideDownAttributePopup(m_rootView);
                m_attributesShown = false;
            }
            if (m_isHidden) {
                // Undoes the post-rating hide: the view moves up by the bar height and animates
                // from that height back to zero.
                TranslateAnimation ta = new TranslateAnimation(0, 0, m_ratingBarHeight, 0);
                ta.setDuration(300);
                offsetViewY(m_rootView, -m_ratingBarHeight);
                m_rootView.startAnimation(ta);
                m_isHidden = false;
            }
            m_rateMore.setVisibility(View.GONE);
            m_topShadow.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }

    /**
     * Creates the map only once; update may run before onCreate, so both call it.
     */
    private void initAttributeScores() {
        if (m_scores == null) {
            m_scores = new HashMap<String, Integer>();
        }
    }

    private void updateAttributeViews() {
        if (m_scores.containsKey("food")) {
            m_foodRg.check(m_scores.get("food") == 1 ? R.id.thumbs_up : R.id.thumbs_down);
        }

        if (m_scores.containsKey("service")) {
            m_serviceRg.check(m_scores.get("service") == 1 ? R.id.thumbs_up : R.id.thumbs_down);
        }
        if (m_scores.containsKey("ambience")) {
            m_ambianceRg.check(m_scores.get("ambience") == 1 ? R.id.thumbs_up : R.id.thumbs_down);
        }
    }

    /**
     * The rating is cut to an int (3.5 becomes 3) and sent with the scores, then stored as
     * "user_rating" in the business JSON and passed on with it.
     */
    private void submitAttributes() {
        int rating = (int) m_ratingBar.getRating();
        YPApplication.getApplication().getRatingsScheduler().submitRating(m_ypId, rating, m_scores);
        try {
            m_business.put("user_rating", rating);
            InstantRatingBar.updateMystuff(m_ypId, rating, m_business.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pending callbacks are removed so no hide or state change runs after the dialog closes.
        m_handler.removeCallbacksAndMessages(null);
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Touches go to onTouch and key presses to onKey; bottom gravity and a transparent
        // background leave only the bar visible over the activity.
        InterceptTouchBackEventDialog d = new InterceptTouchBackEventDialog(getActivity(), getTheme());
        d.setOnTouchListener(this);
        d.setOnKeyListener(this);
        Window w = d.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.setBackgroundDrawableResource(android.R.color.transparent);
        // Applies the dimming rule for the state held at creation time.
        setUpDialogWindow(d);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li = getActivity().getLayoutInflater();
        View v = li.inflate(R.layout.mip_dialog_rating, container, false);

        m_rateMore = (Button) v.findViewById(R.id.button_ratemore);
        m_rateMore.setOnClickListener(this);

        m_ratingBar = (RatingBarView) v.findViewById(R.id.rating_bar);
        // For restaurants the bar does not submit on its own; the rating goes out with the scores
        // in submitAttributes.
        m_ratingBar.setTag(m_business);
        m_ratingBar.setPageName(PAGE_NAME);
        m_ratingBar.setYPCST(MIPLoggingWrapper.getYPCSTInstance());
        if (m_isRestaurant) {
            m_ratingBar.setSubmit(false);
        }
        m_topShadow = v.findViewById(R.id.rating_top_shadow);
        m_attributeOverlay = (RelativeLayout) v.findViewById(R.id.attribute);
        // Heights are measured at full screen width with no height limit, before any layout pass,
        // so they can be used as offsets at once.
        measure(m_attributeOverlay);
        measure(m_ratingBar);
        m_attributeHeight = m_attributeOverlay.getMeasuredHeight();
        m_ratingBarHeight = m_ratingBar.getMeasuredHeight();
        m_feedback = (TextView) v.findViewById(R.id.feedback_text);
        m_foodRg = (RadioGroup) v.findViewById(R.id.food_rg);
        m_foodRg.setOnCheckedChangeListener(this);
        m_serviceRg = (RadioGroup) v.findViewById(R.id.service_rg);
        m_serviceRg.setOnCheckedChangeListener(this);
        m_ambianceRg = (RadioGroup) v.findViewById(R.id.ambiance_rg);
        m_ambianceRg.setOnCheckedChangeListener(this);
        // Entrance animation: the view starts one bar height lower and slides up into place.
        TranslateAnimation ta = new TranslateAnimation(0, 0, m_ratingBar.getMeasuredHeight(), 0);
        ta.setDuration(300);
        v.setAnimation(ta);
        m_rootView = v;
        setUpViews();
        return v;
    }

    /**
     * m_business is set first, so if "id" is missing the JSONException leaves the new business in
     * place but the id and restaurant flag unchanged.
     */
    public void update(JSONObject business) {
        try {
            m_business = business;
            m_ypId = m_business.getString("id");
            if (m_ratingBar != null) {
                m_ratingBar.setTag(m_business);
                m_ratingBar.setPageName(PAGE_NAME);
                m_ratingBar.setYPCST(MIPLoggingWrapper.getYPCSTInstance());
            }
            // The presence of "rating_attributes" alone decides whether the attribute panel is
            // used.
            if (business.has("rating_attributes")) {
                m_isRestaurant = true;
                JSONArray jsonArray = business.optJSONArray("rating_attributes");
                m_attributes = new String[jsonArray.length()];
                initAttributeScores();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    m_attributes[i] = json.getString("AttributeCode");
                    // An entry with "Thumbs" 1 stores 1; an entry without "Thumbs" removes any
                    // score held for that code.
                    if (json.has("Thumbs")) {
                        m_scores.put(m_attributes[i], json.optInt("Thumbs"));
                    }
                    else {
                        m_scores.remove(m_attributes[i]);
                    }
                }
            }
            else {
                m_isRestaurant = false;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getYpId() {
        return m_ypId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup.LayoutParams params = m_rootView.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            frameParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            frameParams.gravity = Gravity.BOTTOM;
            // A negative bottom margin of the panel height keeps the panel below the window edge,
            // so at first only the bar shows.
            frameParams.bottomMargin = -m_attributeHeight;
        }
    }

    public void setUpDialogWindow(Dialog d) {
        Window w = d.getWindow();
        // Dims behind by 60% only for restaurants in DIALOG_STATE; any other state clears the dim,
        // and a non-restaurant in DIALOG_STATE leaves the flag as it is.
        if (m_state == DIALOG_STATE) {
            if (m_isRestaurant) {
                w.getAttributes().dimAmount = 0.60f;
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void slideUpAttributePopup(View view) {
        if (m_isRestaurant && view != null) {
            // The offset is how far the view's bottom lies past the fragment view's height; for
            // example, bottom 500 and height 380 give 120, so the view moves up 120 and animates
            // from +120 to 0.
            int offset = view.getBottom() - getView().getHeight();
            TranslateAnimation ta = new TranslateAnimation(0, 0, offset, 0);
            ta.setDuration(300);
            offsetViewY(view, -offset);
            view.startAnimation(ta);
        }
    }

    public void slideDownAttributePopup(View view) {
        if (m_isRestaurant && view != null) {
            // Moves the view back down by the panel height and animates from minus that height to
            // zero.
            TranslateAnimation ta = new TranslateAnimation(0, 0, -m_attributeHeight, 0);
            ta.setDuration(300);
            offsetViewY(view, m_attributeHeight);
            view.startAnimation(ta);
        }
    }

    private void measure(View v) {
        int wSpec = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(wSpec, hSpec);
    }

    private void offsetViewY(View v, int yoffset) {
        // The offset takes effect at once, and the bottom margin changes by the opposite amount so
        // the next layout keeps the position; an offset of +50 lowers the margin by 50.
        v.offsetTopAndBottom(yoffset);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            lp.bottomMargin -= yoffset;
        }
    }

    public void setRating(double rating) {
        // Needs onCreateView to have run, since m_ratingBar is bound there.
        m_ratingBar.setRating(rating);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (m_state) {
        case RATED_STATE:
        case CLEAR_STATE:
            // Pass the touch along to the activity underneath.
            getActivity().dispatchTouchEvent(event);
            break;

        case DIALOG_STATE:
            if (m_isRestaurant) {
                // For restaurants, a touch while the panel is open closes it and submits. The
                // touch is always consumed.
                setDialogState(RATED_STATE);
            }
            break;

        default:
            break;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the group id to the score key used in m_scores and the log event.
        String index = null;
        int categoryId = group.getId();
        switch (categoryId) {
        case R.id.food_rg:
            index = "food";
            break;

        case R.id.service_rg:
            index = "service";
            break;

        case R.id.ambiance_rg:
            index = "ambience";
            break;

        default:
            break;
        }
        // A cleared check keeps isPositive true, which only matters for the one-up, one-down
        // message.
        boolean isPositive = true;
        Bundle data = new Bundle();
        data.putString("attribute", index);
        if (checkedId == R.id.thumbs_up) {
            m_scores.put(index, 1);
            isPositive = true;
            // Only a thumbs up records the group tag used in the "It's all about the" message.
            m_attributeType = (String) group.getTag();
            log(LOG_RATING_ATTRIBUTES, data);
        }
        else if (checkedId == R.id.thumbs_down) {
            m_scores.put(index, 0);
            isPositive = false;
            log(LOG_RATING_ATTRIBUTES, data);
        }
        else {
            // A clearCheck arrives here with checkedId -1, which removes the score.
            m_scores.remove(index);
        }
        updateAttributeCounts();
        setFeedbackText(isPositive);
        // Once all three are scored, RATED_STATE follows two seconds later unless setUpViews
        // cancels it first.
        if (m_unratedCount == 0) {
            m_handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setDialogState(RATED_STATE);
                }
            }, 2000);
        }
    }

    /**
     * Example: scores {food:1, service:0} give one up, one down and one unrated.
     */
    private void updateAttributeCounts() {
        m_thumbsUpCount = m_thumbsDownCount = 0;
        m_unratedCount = 3;
        for (String key : m_scores.keySet()) {
            if (m_scores.get(key) == 1) {
                m_thumbsUpCount++;
                m_unratedCount--;
            }
            else if (m_scores.get(key) == 0) {
                m_thumbsDownCount++;
                m_unratedCount--;
            }
        }
    }

    /**
     * The message is chosen from the counts. One up with one down uses the sign of the latest
     * click, two up with one down gives "2 out of 3 ain't bad!", and zero thumbs falls through to
     * "Perfect score!".
     */
    private void setFeedbackText(boolean isPositive) {
        if (m_thumbsDownCount == 0) {
            if (m_thumbsUpCount == 1) {
                m_feedback.setText("Glad to hear it!");
            }
            else if (m_thumbsUpCount == 2) {
                m_feedback.setText("Wow! Thanks!");
            }
            else {
                m_feedback.setText("Perfect score!");
            }
        }
        else if (m_thumbsDownCount == 1) {
            if (m_thumbsUpCount == 0) {
                m_feedback.setText("Ouch!");
            }
            else if (m_thumbsUpCount == 1) {
                if (isPositive) { // thumbs up
                    m_feedback.setText("Glad to hear it!");
                }
                else { // thumbs down
                    m_feedback.setText("Ouch!");
                }
            }
            else if (m_thumbsUpCount == 2) {
                m_feedback.setText("2 out of 3 ain't bad!");
            }
        }
        else if (m_thumbsDownCount == 2) {
            if (m_thumbsUpCount == 0) {
                m_feedback.setText("Yikes!");
            }
            else if (m_thumbsUpCount == 1) {
                m_feedback.setText("It's all about the " + m_attributeType + ".");
            }
        }
        else {
            m_feedback.setText(":(");
        }
    }

    /**
     * Builds objects with "Thumbs" and "AttributeCode", the same shape update reads, so the
     * broadcast text can be fed back in.
     */
    private String getAttributeText() {
        JSONArray ratingAttributes = new JSONArray();
        try {
            for (String key : m_scores.keySet()) {
                JSONObject json = new JSONObject();
                json.put("Thumbs", m_scores.get(key));
                json.put("AttributeCode", key);
                ratingAttributes.put(json);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ratingAttributes.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_ratemore:
            Intent intent = new Intent(getActivity(), InstantRatingsActivity.class);
            // If the ratings activity is already in the task, the activities above it are closed
            // instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            log(LOG_RATE_MORE, null);
            getActivity().startActivity(intent);
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Once detached, the key is left unhandled.
        if (getActivity() == null) {
            return false;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back while the panel is open closes the panel instead of the dialog; other keys go
            // to the activity.
            if (getDialogState() == DIALOG_STATE) {
                setDialogState(RATED_STATE);
                return true;
            }
            break;

        default:
            break;
        }
        return getActivity().dispatchKeyEvent(event);
    }

    /**
     * Each event carries a fixed event code and the page name; attribute events also carry the
     * attribute name.
     */
    private void log(int action, Bundle extras) {
        YPApplication app = YPApplication.getApplication();
        switch (action) {
        case LOG_RATE_MORE:
            Map<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("prop6", "1869");
            eventMap.put("eVar6", "1869");
            eventMap.put("prop8", PAGE_NAME);
            eventMap.put("eVar8", PAGE_NAME);
            app.getOmniLogger().track(eventMap);
            break;
        case LOG_RATING_ATTRIBUTES:
            eventMap = new HashMap<String, String>();
            eventMap.put("prop6", "1947");
            eventMap.put("eVar6", "1947");
            eventMap.put("prop8", PAGE_NAME);
            eventMap.put("eVar8", PAGE_NAME);
            if (extras != null) {
                String attribute = extras.getString("attribute");
                eventMap.put("prop51", attribute);
            }
            app.getOmniLogger().track(eventMap);
            break;

        default:
            break;
        }
    }
}
