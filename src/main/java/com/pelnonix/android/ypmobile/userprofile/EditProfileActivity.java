/*
 * Lets a signed-in user edit their profile: name, street address, city/state, zip and e-mail.
 * onCreate checks that the passed profile belongs to the signed-in user and fills the fields from
 * it. Save copies the trimmed field text into the m_ string fields. It then runs an e-mail update
 * first if the e-mail changed, and always ends in a profile update. Steps are dispatched by number
 * through runTask. Network steps write to shared fields (m_errorMessage, m_profile and the flags),
 * which the later view steps read to show a banner, highlight fields or show a confirmation.
 */
package com.pelnonix.android.ypmobile.userprofile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.ChangePasswordIntent;
import com.pelnonix.android.ypmobile.intent.EditProfileResultIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.task.EmailUpdateTask;
import com.pelnonix.android.ypmobile.task.ProfileUpdateTask;
import com.pelnonix.android.ypmobile.util.MyProfileLocationAdapter;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends YPMenuActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    /**
     * Trimmed snapshots of the fields, taken when Save is pressed. m_email is also refreshed on
     * every text change, and m_city/m_state are first seeded from the profile location in
     * runTaskUpdateUI.
     */
    private String m_address;
    private String m_avatarUrl;
    private String m_city;
    private String m_email;
    /**
     * Raw JSON error text from the last failed e-mail or profile request. The error-UI steps parse
     * it.
     */
    private String m_errorMessage;
    private String m_firstName;
    private String m_lastName;
    private String m_state;
    private String m_zip;

    private EditText m_userNameText;
    private EditText m_firstNameText;
    private EditText m_lastNameText;
    private EditText m_addressText;
    private AutoCompleteTextView m_cityText;
    private EditText m_zipText;
    private EditText m_emailText;
    private TextView m_errorBanner;

    private MyProfileLocationAdapter m_locationAdapter;
    private UserProfile m_profile;
    /**
     * Set only after a successful e-mail update for a YP-only account, so the next UI refresh
     * shows the verify-email dialog instead of the profile-updated one.
     */
    private boolean m_emailUpdated;
    /**
     * Set after a successful profile save. runTaskUpdateUI reads it once and then clears it.
     */
    private boolean m_afterUpdate;
    /**
     * True after the confirmation has been shown, so the next edit brings the edit toolbar back.
     */
    private boolean m_afterDataSaved;
    /**
     * True while an error banner or field highlight is visible. The next keystroke in any field
     * clears it.
     */
    private boolean m_error;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a user signed in to YP there is no access token for the update tasks, so the
        // screen closes with RESULT_CANCELED before any layout is set.
        User user = Data.appSession().getUser();
        if(user == null || !user.isSignedInToYP()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        m_profile = (UserProfile) getIntent().getParcelableExtra("profile");
        // The extra must describe the signed-in user. A missing profile or a different userId
        // cancels, so no other account's profile can be submitted.
        if(m_profile == null || !user.profile.userId.equals(m_profile.userId)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Carried over unchanged so the profile update sends the existing avatar URL back.
        m_avatarUrl = m_profile.avatarUrl;

        setContentView(R.layout.edit_profile_layout);

        m_locationAdapter = new MyProfileLocationAdapter(this);

        m_userNameText = (EditText) findViewById(R.id.fedt_user_name);
        m_userNameText.addTextChangedListener(this);
        m_userNameText.setOnFocusChangeListener(this);

        m_firstNameText = (EditText) findViewById(R.id.edt_first_name);
        m_firstNameText.addTextChangedListener(this);
        m_firstNameText.setOnFocusChangeListener(this);

        m_lastNameText = (EditText) findViewById(R.id.edt_last_name);
        m_lastNameText.addTextChangedListener(this);
        m_lastNameText.setOnFocusChangeListener(this);

        m_addressText = (EditText) findViewById(R.id.edt_address);
        m_addressText.addTextChangedListener(this);
        m_addressText.setOnFocusChangeListener(this);

        m_cityText = (AutoCompleteTextView) findViewById(R.id.edt_city);
        m_cityText.addTextChangedListener(this);
        m_cityText.setOnFocusChangeListener(this);
        m_cityText.setOnItemClickListener(this);
        m_cityText.setOnEditorActionListener(this);
        m_cityText.setAdapter(m_locationAdapter);

        m_emailText = (EditText) findViewById(R.id.edt_email);
        m_emailText.addTextChangedListener(this);
        m_emailText.setOnFocusChangeListener(this);

        m_zipText = (EditText) findViewById(R.id.edt_zip);
        m_zipText.addTextChangedListener(this);
        m_zipText.setOnFocusChangeListener(this);

        // Accounts signed in through Facebook or Google get no password-change row.
        if(user.isSignedInToFB(EditProfileActivity.this) || user.isSignedInToGoogle(EditProfileActivity.this)) {
            View viewPassword = findViewById(R.id.layout_change_password);
            viewPassword.setVisibility(View.GONE);
        }

        View viewPwChange = findViewById(R.id.txt_change_password);
        viewPwChange.setOnClickListener(LogClickListener.get(this));

        View viewPwTxt = findViewById(R.id.txt_change_password_label);
        viewPwTxt.setOnClickListener(LogClickListener.get(this));

        m_errorBanner = (TextView) findViewById(R.id.txt_error_banner);
        m_errorBanner.setVisibility(View.GONE);

        // Hidden until runTaskUpdateUI has filled the fields and made it visible again.
        findViewById(R.id.view_ui).setVisibility(View.GONE);

        runTaskUpdateUI();

        // Leaving without saving still returns RESULT_OK with no data. A successful save replaces
        // this result with one carrying the updated profile.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SRPLogging.setFilterPageName(0);
        // mToolbar is only assigned here. setToolbarDefaultItemsVisibility(true) reads it, so
        // hiding the dual items must not happen before onResume.
        mToolbar = getActionBarToolbar();
        mToolbar.setTag(R.id.toolbar_log_screen_id, ToolbarLogScreen.PROFILE_EDIT);
        setDualToolBarItemsVisibility(false);
    }

    /**
     * true swaps the default toolbar for Cancel/Done/Save, all routed to this activity's onClick.
     * false restores the default items, title and back button.
     */
    private void setDualToolBarItemsVisibility(boolean on) {
        if(on) {
            Resources r = getResources();
            showDualActionToolBarItem(R.id.image_menu_cancel, r.getString(android.R.string.cancel), this);
            showDualActionToolBarItem(R.id.image_menu_done, r.getString(R.string.done), this);
            showDualActionToolBarItem(R.id.image_menu_save, r.getString(R.string.save), this);
            setToolbarDefaultItemsVisibility(false);
        }
        else {
            hideDualActionToolBarItem(R.id.image_menu_cancel);
            hideDualActionToolBarItem(R.id.image_menu_done);
            hideDualActionToolBarItem(R.id.image_menu_save);
            setToolbarDefaultItemsVisibility(true);
        }
    }

    private void setToolbarDefaultItemsVisibility(boolean on) {
        if(on) {
            showToolbarDefaultItems(true);
            mToolbar.setTitle(getResources().getString(R.string.title_profile_edit));
            enableToolbarBackButton();
        }
        else {
            showToolbarDefaultItems(false);
        }
    }

    @Override
    public void runTask(int origin, Object... params) {
        switch(origin) {
            case 0:
                try {
                    runTaskUpdateUI();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    runTaskUpdateProfile();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    runTaskUpdateErrorUI();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    runTaskUpdteEmail();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    runTaskUpdateEmailErrorUI();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void runTaskUpdteEmail() {
        User user = Data.appSession().getUser();
        if(user == null || !user.isSignedInToYP())
            return;

        EmailUpdateTask task = new EmailUpdateTask(this);

        task.setAccessToken(user.accessToken);
        // Sends the stored e-mail and the new one, with null replaced by an empty string.
        task.setPostParams(user.profile.email != null ? user.profile.email : "",
                m_email != null ? m_email : "");
        try {
            task.execute();
            // The verify-email notice is only flagged for accounts not signed in through Facebook
            // or Google.
            if(!user.isSignedInToFB(EditProfileActivity.this) &&
                    !user.isSignedInToGoogle(EditProfileActivity.this)) {
                m_emailUpdated = true;
            }
            // The profile update runs only after the e-mail call succeeds. On an HTTP error it is
            // skipped and only the e-mail error is shown.
            execBG(1);
        }
        catch(HttpTaskResponseException he) {
            m_errorMessage = he.getError();
            execUI(4);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskUpdateEmailErrorUI() {
        if(m_errorMessage != null) {
            m_error = true;
            m_errorBanner.setVisibility(View.VISIBLE);
            try {
                // Expects an object whose "message" is a string. If the key is missing, getString
                // throws, and the banner stays visible with whatever text it had.
                JSONObject jsonObject = new JSONObject(m_errorMessage);
                String message = jsonObject.getString("message");
                if(message != null) {
                    m_errorBanner.setText(message);
                    m_emailText.setBackgroundResource(R.drawable.input_value_background_error);

                    // The 16dp left padding is re-applied after the background change.
                    // beforeTextChanged resets it to zero.
                    m_emailText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            m_errorBanner.setVisibility(View.GONE);
            m_emailText.setBackgroundResource(R.drawable.input_value_background);
        }
    }

    private void runTaskUpdateErrorUI() {
        if(m_errorMessage != null) {
            m_error = true;
            m_errorBanner.setVisibility(View.VISIBLE);
            try {
                JSONObject jsonObject = new JSONObject(m_errorMessage);
                // Here "message" is an object of per-field arrays, and the first entry of each
                // array is shown. The checks run in a fixed order and each overwrites the banner
                // text. For example, if both first_name and new_password errors are present, the
                // new_password text is what remains.
                JSONObject innerObj = jsonObject.optJSONObject("message");
                JSONArray jArrFirstName = innerObj.optJSONArray("first_name");
                JSONArray jArrLastName = innerObj.optJSONArray("last_name");
                JSONArray jArrDispName = innerObj.optJSONArray("display_name");
                JSONArray jArrNewPassword = innerObj.optJSONArray("new_password");
                if(jArrFirstName != null) {
                    m_errorBanner.setText(jArrFirstName.getString(0));
                    m_firstNameText.setBackgroundResource(R.drawable.input_value_background_error);

                    m_firstNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
                }
                if(jArrLastName != null) {
                    m_errorBanner.setText(jArrLastName.getString(0));
                    m_lastNameText.setBackgroundResource(R.drawable.input_value_background_error);

                    m_lastNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
                }
                // A display_name error has no field of its own, so both name fields are
                // highlighted.
                if(jArrDispName != null) {
                    m_errorBanner.setText(jArrDispName.getString(0));
                    m_firstNameText.setBackgroundResource(R.drawable.input_value_background_error);

                    m_firstNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);

                    m_lastNameText.setBackgroundResource(R.drawable.input_value_background_error);

                    m_lastNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
                }
                if(jArrNewPassword != null) {
                    m_errorBanner.setText(jArrNewPassword.getString(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            m_errorBanner.setVisibility(View.GONE);
            m_firstNameText.setBackgroundResource(R.drawable.input_value_background);
            m_lastNameText.setBackgroundResource(R.drawable.input_value_background);
        }
    }

    private void runTaskUpdateProfile() {
        User user = Data.appSession().getUser();
        if(user == null || !user.isSignedInToYP())
            return;

        ProfileUpdateTask task = new ProfileUpdateTask(this);
        task.setUserId(user.profile.userId);
        task.setAccessToken(user.accessToken);
        // Nulls become empty strings, so every key is always posted. City and state come from the
        // split done in onClick, so state can keep a leading space, for example " TX".
        HashMap<String, String> params = new HashMap<>();
        params.put("user[first_name]", m_firstName != null ? m_firstName : "");
        params.put("user[last_name]", m_lastName != null ? m_lastName : "");
        params.put("user[street_address]", m_address != null ? m_address : "");
        params.put("user[city]", m_city != null ? m_city : "");
        params.put("user[state]", m_state != null ? m_state : "");
        params.put("user[zip_code]", m_zip != null ? m_zip : "");
        params.put("user[avatar_url]", m_avatarUrl != null ? m_avatarUrl : "");
        task.setPostParams(params);
        try {
            UserProfile profile = task.execute();
            // Names, address, location and avatar are taken from the server response. City, state,
            // e-mail and zip keep the locally entered values.
            m_profile.firstName = profile.firstName;
            m_profile.lastName = profile.lastName;
            m_profile.streetAddress = profile.streetAddress;
            m_profile.city = m_city;
            m_profile.state = m_state;
            m_profile.email = m_email;
            m_profile.zip = m_zip;
            m_profile.location = profile.location;
            m_profile.avatarUrl = profile.avatarUrl;
            m_profile.avatarImage = profile.avatarImage;
            user.profile = m_profile;
            // The session user now holds the edited profile, and it is persisted before the result
            // intent is built.
            user.update();

            EditProfileResultIntent intent = new EditProfileResultIntent();
            intent.setUserProfile(m_profile);
            setResult(Activity.RESULT_OK, intent);
            m_afterUpdate = true;
            // Re-runs runTaskUpdateUI. With m_afterUpdate set, it also shows the confirmation and
            // logs the click event.
            execUI(0);
        } catch(HttpTaskResponseException he) {
            m_errorMessage = he.getError();
            execUI(2);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskUpdateUI() {
        findViewById(R.id.view_ui).setVisibility(View.VISIBLE);
        if(m_profile.email != null && !m_profile.email.isEmpty())
            m_emailText.setText(m_profile.email);
        if(m_profile.displayName != null)
            m_userNameText.setText(m_profile.displayName);
        if(m_profile.firstName != null)
            m_firstNameText.setText(m_profile.firstName);
        if(m_profile.lastName != null)
            m_lastNameText.setText(m_profile.lastName);
        if(m_profile.streetAddress != null)
            m_addressText.setText(m_profile.streetAddress);
        if(m_profile.zip != null)
            m_zipText.setText(m_profile.zip);
        // A location of ", " or "unknown" (any case) is treated as empty, and the separate
        // city/state fields are used instead.
        if(m_profile.location != null && !m_profile.location.equals(", ") &&
                !m_profile.location.equalsIgnoreCase("unknown")) {
            // "Springfield, IL" splits into "Springfield" and " IL", and getCityState trims this
            // to "Springfield, IL". If the split does not give exactly two parts, m_state keeps
            // its earlier value.
            String[] cityState = m_profile.location.split(",");
            if(cityState.length == 2) {
                m_state = cityState[cityState.length - 1];
            }
            m_city = cityState[0];
            m_cityText.setText(getCityState(m_city, m_state));
        }
        else if(m_profile.city != null) {
            m_cityText.setText(getCityState(m_profile.city, m_profile.state));
        }
        // The e-mail notice takes priority. When an e-mail change and a profile save happen
        // together, only the verify-email dialog is shown, and m_afterUpdate stays set.
        if(m_emailUpdated) {
            showUpdateMessage("Email Update", "Pleaese check your email to verify your account.");
            m_emailUpdated = false;
        }
        else if(m_afterUpdate) {
            showUpdateMessage(null,"Your profile has been updated!");
            m_afterDataSaved = true;
            m_afterUpdate = false;
            Bundle admsBundle=new Bundle();
            admsBundle.putString("events", "event55");
            Log.admsClick(EditProfileActivity.this,admsBundle);
        }
    }

    /**
     * city must be non-null because it is trimmed unconditionally. Both callers pass either a
     * split result or a null-checked profile city. A null state gives the city alone, for example
     * "Austin".
     */
    private String getCityState(String city, String state) {
        StringBuilder cityState = new StringBuilder();
        cityState.append(city.trim());
        if(state != null) {
            cityState.append(", ");
            cityState.append(state.trim());
        }
        return cityState.toString();
    }

    /**
     * A null title selects the single-argument dialog overload.
     */
    private void showUpdateMessage(String title, String message) {
        if(title != null)
            showMessageDialog(title, message);
        else
            showMessageDialog(message);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus in any field switches the toolbar to Cancel/Done/Save. Losing focus changes
        // nothing.
        if(hasFocus) {
            setDualToolBarItemsVisibility(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs before the first edit after an error. Setting the background resource to 0 removes
        // both the error and the normal drawables. Zero padding undoes the 16dp set by the error
        // steps.
        if(m_error) {
            m_error = false;
            setDualToolBarItemsVisibility(true);
            m_errorBanner.setVisibility(View.GONE);
            m_firstNameText.setBackgroundResource(0);
            m_lastNameText.setBackgroundResource(0);
            m_emailText.setBackgroundResource(0);
            m_firstNameText.setPadding(0, 0, 0, 0);
            m_lastNameText.setPadding(0, 0, 0, 0);
            m_emailText.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every field shares this watcher, so editing any field re-reads the e-mail field and
        // re-checks it. The Save button is enabled only while UIUtil.isEMailValid accepts the
        // current e-mail.
        m_email = m_emailText.getText().toString().trim();
        // After a successful save the toolbar was left in its default state, so the first edit
        // shows the edit actions again.
        if(m_afterDataSaved) {
            m_afterDataSaved = false;
            setDualToolBarItemsVisibility(true);
        }
        if (UIUtil.isEMailValid(m_email)) {
            setDualActionToolBarItemEnabled(R.id.image_menu_save, true);
        } else {
            setDualActionToolBarItemEnabled(R.id.image_menu_save, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.txt_change_password:
        case R.id.txt_change_password_label:
            showPasswordChange();
            break;
        case R.id.image_menu_cancel:
            finish();
            break;
        case R.id.image_menu_save:
            // The keyboard is hidden using the first-name field's window token, which serves for
            // the whole window.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_firstNameText.getWindowToken(), 0);

            setDualToolBarItemsVisibility(false);

            m_firstName = m_firstNameText.getText().toString().trim();
            m_lastName = m_lastNameText.getText().toString().trim();
            m_address = m_addressText.getText().toString().trim();
            m_email = m_emailText.getText().toString().trim();
            m_zip = m_zipText.getText().toString().trim();
            String cityState = m_cityText.getText().toString().trim();

            // Empty city text leaves m_city and m_state as they were. Text without a comma, or a
            // lone ",", becomes the city with the previous state kept. "Austin, TX" gives city
            // "Austin" and state " TX". Text with more than one comma updates only the city.
            if(!TextUtils.isEmpty(cityState)) {
                if(cityState.contains(",") && !cityState.equals(",")) {
                    String[] cs = cityState.split(",");
                    if (cs.length == 2) {
                        m_state = cs[cs.length - 1];
                    }
                    m_city = cs[0];
                }
                else {
                    m_city = cityState;
                }
            }

            // A changed e-mail is updated first; the profile update follows from there
            String email = Data.appSession().getUser().profile.email;
            if(email == null ? !m_email.isEmpty() : !email.equals(m_email))
                execBG(3);
            else
                execBG(1);
            break;
        }
    }

    /**
     * Passes the profile being edited to the password-change screen.
     */
    private void showPasswordChange() {
        ChangePasswordIntent intent = new ChangePasswordIntent(this);
        intent.setUserProfile(m_profile);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        String data;
        // A suggestion is either an AutoSuggestLocation, whose address is used, or a plain String.
        // It is written to the city field only when the list comes from the location adapter.
        Object obj = parent.getItemAtPosition(position);
        if(obj instanceof AutoSuggestLocation) {
            AutoSuggestLocation asl = (AutoSuggestLocation)obj;
            data = asl.address;
        }
        else {
            data = (String)obj;
        }
        if(adapter == m_locationAdapter) {
            m_cityText.setText(data);
            // The cursor is moved to the end of the inserted suggestion.
            m_cityText.setSelection(data.length());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the IME action to the default handling of the city field.
        return false;
    }
}
