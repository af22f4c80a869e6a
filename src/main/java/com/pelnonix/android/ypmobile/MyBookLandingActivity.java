/*
 * Shows six interest checkboxes, loads the user's saved interests from the server and ticks the
 * matching boxes, then on Done or Save sends the ticked codes back to the server and returns them
 * to the caller. runTaskGetInterestsRequest stores its parsed result in Data.myBookSession(). When
 * the session reports an "interests" change, onSessionChanged queues runTaskGetInterestsUpdate,
 * which reads the same session value and ticks boxes through m_map. m_requestFinished is saved
 * across recreation, so a rebuilt screen redraws from the session instead of asking the server
 * again. The "editMode" extra swaps the header buttons and allows saving an empty selection.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.MyBookCategoryIntent;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybook.MyBookPreferencesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookPreferencesSetTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookLandingActivity extends YPMenuActivity implements View.OnClickListener,
        Session.Listener {
    /**
     * Task codes handed to execBG or execUI; runTask maps each one to its handler.
     */
    private final static int RUNTASK_ID_GET_INTERESTS_REQUEST = 0;
    private final static int RUNTASK_ID_GET_INTERESTS_UPDATE = 1;
    private final static int RUNTASK_ID_SET_INTERESTS_REQUEST = 2;

    /**
     * Maps a server interest code to its checkbox id. getCheckedInterests reads it from code to
     * box, and runTaskGetInterestsUpdate uses it from code to box as well.
     */
    private Map<String, Integer> m_map;
    private boolean m_backEnabled, m_editMode;
    /**
     * Becomes true once the session has reported interests, and is kept in the saved instance
     * state so a recreated screen knows the data is already there.
     */
    private boolean m_requestFinished;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any request is queued so the "interests" notification reaches this
        // instance; removed again in onDestroy.
        Data.myBookSession().addListener(this);

        if (savedInstanceState != null) {
            m_requestFinished = savedInstanceState.getBoolean("requestFinished");
        }

        m_backEnabled = getIntent().getBooleanExtra("isBackEnabled", false);
        m_editMode = getIntent().getBooleanExtra("editMode", false);

        setContentView(R.layout.activity_mybook_landing);
        setMenuButton(R.id.mybook_landing_menu);

        View rootView = getWindow().getDecorView();
        ViewUtil.adjustTextViewMargins(rootView);
        ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));

        setupInterests();
        setupHeaderIcons();
        setupInterestCheckboxes();
        setupEditModeButtons();

        // A restored instance whose earlier request had not finished takes neither branch, sends
        // no new request, and only updates when onSessionChanged later sees the "interests" key.
        if (savedInstanceState != null && m_requestFinished) {
            // re-update the UI with data from previous request
            execUI(RUNTASK_ID_GET_INTERESTS_UPDATE);
        }
        if (savedInstanceState == null) {
            // request the user's saved interests
            execBG(RUNTASK_ID_GET_INTERESTS_REQUEST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("requestFinished", m_requestFinished);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Data.myBookSession().removeListener(this);
        // The cached interests are cleared only when the screen is really closing, not on a
        // configuration change, because a recreated instance reads them back in
        // runTaskGetInterestsUpdate.
        if (isFinishing()) {
            Data.myBookSession().setInterests(null);
        }
    }

    private void setupInterests() {
        m_map = new HashMap<String, Integer>();
        m_map.put("car_owner", R.id.mybook_interest_car);
        m_map.put("home_owner", R.id.mybook_interest_home);
        m_map.put("kids", R.id.mybook_interest_kids);
        m_map.put("out_on_town", R.id.mybook_interest_nightlife);
        m_map.put("pets", R.id.mybook_interest_pets);
        m_map.put("travel", R.id.mybook_interest_travel);
    }

    private void setupHeaderIcons() {
        View view;

        // show the appropriate header icons (YP vs. back)
        view = findViewById(R.id.mybook_landing_yp);
        // Exactly one of the two header icons is visible: the back icon when "isBackEnabled" was
        // passed, the YP icon otherwise.
        view.setVisibility(m_backEnabled ? View.GONE : View.VISIBLE);
        view = findViewById(R.id.mybook_landing_back);
        view.setVisibility(m_backEnabled ? View.VISIBLE : View.GONE);
    }

    private void setupInterestCheckboxes() {
        LogClickListener listener;
        CheckBox cb;

        listener = LogClickListener.get(this);
        cb = (CheckBox)findViewById(R.id.mybook_interest_car);
        // The checked-change listener only logs; the actual selection is read from the boxes at
        // Done time, not tracked as it changes.
        cb.setOnCheckedChangeListener(listener);
        cb = (CheckBox)findViewById(R.id.mybook_interest_home);
        cb.setOnCheckedChangeListener(listener);
        cb = (CheckBox)findViewById(R.id.mybook_interest_kids);
        cb.setOnCheckedChangeListener(listener);
        cb = (CheckBox)findViewById(R.id.mybook_interest_nightlife);
        cb.setOnCheckedChangeListener(listener);
        cb = (CheckBox)findViewById(R.id.mybook_interest_pets);
        cb.setOnCheckedChangeListener(listener);
        cb = (CheckBox)findViewById(R.id.mybook_interest_travel);
        cb.setOnCheckedChangeListener(listener);
    }

    private void setupEditModeButtons() {
        View view;

        // show the appropriate header buttons (Edit mode vs. not)
        view = findViewById(R.id.mybook_landing_editheader);
        // Edit mode shows the edit header and hides Skip and Done; outside edit mode the reverse
        // holds.
        view.setVisibility(m_editMode ? View.VISIBLE : View.GONE);

        view = findViewById(R.id.mybook_landing_skip);
        view.setVisibility(m_editMode ? View.GONE : View.VISIBLE);
        view = findViewById(R.id.mybook_landing_done);
        view.setVisibility(m_editMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Walks m_map's key set, so the result follows HashMap iteration order, not screen order. With
     * car and pets ticked it returns {"car_owner", "pets"} in either order. With nothing ticked it
     * returns an empty array, never null.
     */
    private String[] getCheckedInterests() {
        CheckBox cb;

        List<String> list = new ArrayList<String>();
        String key;
        Set<String> keys = m_map.keySet();

        for (String s : keys) {
            key = s;

            int id = m_map.get(key);
            cb = (CheckBox)findViewById(id);
            if (cb.isChecked()) {
                list.add(key);
            }
        }
        String[] checked = new String[list.size()];
        list.toArray(checked);
        return checked;
    }

    @Override
    public void runTask(int id, Object... params) {
        switch (id) {
        case RUNTASK_ID_GET_INTERESTS_REQUEST:
            runTaskGetInterestsRequest(params);
            break;
        case RUNTASK_ID_GET_INTERESTS_UPDATE:
            runTaskGetInterestsUpdate(params);
            break;
        case RUNTASK_ID_SET_INTERESTS_REQUEST:
            runTaskSetInterestsRequest(params);
            break;
        }
    }

    /**
     * Expects a response like
     * {"interests":[{"code":"kids","selected":true},{"code":"pets","selected":false}]}, which
     * yields {"kids"}. The finally block always stores the result, so the session is updated even
     * on an exception or the early return. In those cases null is stored, and the update step then
     * just hides the spinner.
     */
    private void runTaskGetInterestsRequest(Object... args) {
        String[] checked = null;
        try {
            MyBookPreferencesGetTask task = new MyBookPreferencesGetTask(this);
            task.setTypeInterests();
            JSONObject response = task.execute();
            JSONArray interests = response.optJSONArray("interests");

            if (interests == null || interests.length() == 0) {
                return;
            }

            List<String> list = new ArrayList<String>();
            String code;
            boolean selected;
            JSONObject object;
            int length = interests.length();

            for (int i = 0; i < length; i++) {
                object = interests.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                // A missing "selected" reads as false, so such entries are never ticked.
                selected = object.optBoolean("selected");
                code = JSONUtil.optString(object, "code");
                if (selected && code != null) {
                    list.add(code);
                }
            }
            if (!list.isEmpty()) {
                checked = new String[list.size()];
                list.toArray(checked);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Data.myBookSession().setInterests(checked);
        }
    }

    private void runTaskGetInterestsUpdate(Object... args) {
        CheckBox cb;
        String key;
        int id;

        String[] checked = Data.myBookSession().getInterests();

        // The spinner is swapped for the list before the empty check, so the screen leaves its
        // loading state even when there is nothing to tick.
        View spinner = findViewById(R.id.mybook_landing_spinner);
        spinner.setVisibility(View.GONE);
        View scroll = findViewById(R.id.mybook_landing_scroll);
        scroll.setVisibility(View.VISIBLE);

        // check the checkboxes that user has marked previously
        if (checked == null || checked.length == 0) {
            return;
        }

        for (int i = 0; i < checked.length; i++) {
            key = checked[i];
            // Codes the server returns that have no checkbox are skipped. Boxes are only ever
            // ticked here, never cleared.
            Integer mapped = m_map.get(key);
            if (mapped == null) {
                continue;
            }
            id = mapped;

            cb = (CheckBox)findViewById(id);
            if (cb != null) {
                cb.setChecked(true);
            }
        }
    }

    private void runTaskSetInterestsRequest(Object... args) {
        try {
            String[] interests;

            // args[0] is the String[] from onClickDone. Failures are printed and swallowed with no
            // retry or message, and the screen may already be finished by then.
            interests = (String[])args[0];

            MyBookPreferencesSetTask task = new MyBookPreferencesSetTask(this);
            task.setInterests(interests);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSessionChanged(Session sender, String key) {
        if (sender instanceof MyBookSession) {
            if ("interests".equals(key)) {
                execUI(RUNTASK_ID_GET_INTERESTS_UPDATE);
                m_requestFinished = true;
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mybook_landing_yp:
            onClickYP(v);
            break;
        case R.id.mybook_landing_back:
            onClickBack(v);
            break;
        case R.id.mybook_landing_cancel:
            onClickCancel(v);
            break;
        case R.id.mybook_landing_save:
            onClickSave(v);
            break;
        case R.id.mybook_landing_skip:
            onClickSkip(v);
            break;
        case R.id.mybook_landing_done:
            onClickDone(v);
            break;
        }
    }

    private void onClickYP(View view) {
        startActivity(new HomeIntent(this));
    }

    private void onClickBack(View view) {
        finish();
    }

    /**
     * Skip marks the landing as seen and moves on to the category page with the same back setting,
     * without saving any interests.
     */
    private void onClickSkip(View view) {
        Data.appSettings().myBookLandingSeen().set(true);
        MyBookCategoryIntent intent = new MyBookCategoryIntent(this);
        intent.setBackEnabled(m_backEnabled);
        startActivity(intent);
        finish();
    }

    private void onClickDone(View view) {
        String[] interests = getCheckedInterests();

        // if user is not in edit mode, then they must make a choice
        if (!m_editMode && (interests == null || interests.length == 0)) {
            String msg = "No selections made. Please select the categories that interest you.";
            showMessageDialog(msg);
        } else {
            Data.appSettings().myBookLandingSeen().set(true);
            // The save runs in the background while the screen finishes straight away, so the
            // caller gets the ticked codes in the result without waiting for the server.
            execBG(RUNTASK_ID_SET_INTERESTS_REQUEST, new Object[] { interests });

            // pass back the interests that user checked
            Intent data = new Intent();
            data.putExtra("interests", interests);
            setResult(Activity.RESULT_OK, data);

            // not edit mode: next activity is the category page
            if (!m_editMode) {
                MyBookCategoryIntent intent = new MyBookCategoryIntent(this);
                intent.setBackEnabled(m_backEnabled);
                startActivity(intent);
            }
            finish();
        }
    }

    private void onClickCancel(View view) {
        finish();
    }

    private void onClickSave(View view) {
        // Save shares Done's logic. Since Save is reached from edit mode, it returns the result
        // without opening the category page.
        onClickDone(view);
    }

    protected void onMenuItemClickedSignOut(View view) {
        super.onMenuItemClickedSignOut(view);
        // After the base sign-out handling, this screen is closed too.
        finish();
    }
}
