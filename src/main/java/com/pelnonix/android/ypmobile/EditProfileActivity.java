/*
 * Lets a signed-in user edit their profile form and view their selected interests. It exits with
 * RESULT_CANCELED if no one is signed in to YP or the "profile" parcel belongs to another user.
 * Otherwise it fills the form from the parcel and fetches the interests in parallel. Save copies
 * the form into the m_firstName…m_state fields, and runTaskUpdateProfile posts them. A successful
 * save updates the session user and the result intent. A failed save leaves a JSON error body in
 * m_errorMessage for runTaskUpdateErrorUI. runTask maps each task id passed to execBG or execUI to
 * its handler.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.EditProfileResultIntent;
import com.pelnonix.android.ypmobile.intent.MyBookLandingIntent;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.ProfileUpdateTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookPreferencesGetTask;
import com.pelnonix.android.ypmobile.util.MyProfileLocationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends YPActivity implements TextWatcher, View.OnClickListener,
		View.OnFocusChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
	/**
	 * Task ids that runTask switches on; each must stay distinct or two handlers would collide.
	 */
	private static final int T_UPDATE_UI = 0;
	private static final int T_UPDATE_PROFILE = 1;
	private static final int T_UPDATE_ERROR_UI = 2;
	private static final int T_GET_INTERESTS = 3;
	private static final int T_UPDATE_INTERESTS = 4;

	/**
	 * Copy of the profile taken from the intent; runTaskUpdateProfile updates its fields after a
	 * successful save and returns it in the result intent.
	 */
	private UserProfile m_profile;
	/**
	 * Set after a successful save; the next runTaskUpdateUI shows the confirmation once and clears
	 * it.
	 */
	private boolean m_afterUpdate;
	/**
	 * Set once the confirmation is shown; the first text change afterwards brings back the header
	 * and save button that the save click hid.
	 */
	private boolean m_afterDataSaved;
	/**
	 * Raw error body from a failed save; when non-null, runTaskUpdateErrorUI shows the banner
	 * instead of hiding it.
	 */
	private String m_errorMessage;
	/**
	 * True while the error banner is up; beforeTextChanged clears it and resets the field styling.
	 */
	private boolean m_error;
	private EditText m_userNameText;
	private EditText m_firstNameText;
	private EditText m_lastNameText;
	private EditText m_emailText;
	private EditText m_addressText;
	private AutoCompleteTextView m_cityText;
	private TextView m_interestsLink;
	private TextView m_errorBanner;
	private TextView m_interestsText;
	/**
	 * True only after the interests fetch succeeds or the interests editor returns RESULT_OK;
	 * without it, runTaskUpdateInterests only hides the spinner.
	 */
	private boolean m_receivedInterests;
	private Button m_myInterests;
	private RelativeLayout m_editInterests;
	private MyProfileLocationAdapter m_locationAdapter;
	/**
	 * These five are a snapshot of the form taken by the save click and read by
	 * runTaskUpdateProfile; null values are posted as empty strings.
	 */
	private String m_firstName;
	private String m_lastName;
	private String m_address;
	private String m_city;
	private String m_state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// no user, cancel
		User user = Data.appSession().getUser();
		if (user == null || !user.isSignedInToYP()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// validate profile parcel
		m_profile = (UserProfile) getIntent().getParcelableExtra("profile");
		// The parcel must carry the signed-in user's id; any other profile cancels the screen.
		if (m_profile == null || !user.profile.userId.equals(m_profile.userId)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.activity_editprofile);

		// Source of city suggestions; onItemClick only fills the field for items coming from this
		// adapter.
		m_locationAdapter = new MyProfileLocationAdapter(this);

		m_userNameText = (EditText) findViewById(R.id.myprofile_username);
		m_userNameText.addTextChangedListener(this);
		m_userNameText.setOnFocusChangeListener(this);

		m_firstNameText = (EditText) findViewById(R.id.myprofile_firstname);
		m_firstNameText.addTextChangedListener(this);
		m_firstNameText.setOnFocusChangeListener(this);

		m_lastNameText = (EditText) findViewById(R.id.myprofile_lastname);
		m_lastNameText.addTextChangedListener(this);
		m_lastNameText.setOnFocusChangeListener(this);

		m_addressText = (EditText) findViewById(R.id.myprofile_address);
		m_addressText.addTextChangedListener(this);
		m_addressText.setOnFocusChangeListener(this);

		m_cityText = (AutoCompleteTextView) findViewById(R.id.myprofile_city);
		m_cityText.addTextChangedListener(this);
		m_cityText.setOnFocusChangeListener(this);
		m_cityText.setOnItemClickListener(this);
		m_cityText.setOnEditorActionListener(this);
		m_cityText.setAdapter(m_locationAdapter);

		m_emailText = (EditText) findViewById(R.id.myprofile_email);
		m_emailText.addTextChangedListener(this);
		m_emailText.setOnFocusChangeListener(this);

		// Save
		Button saveButton = (Button) findViewById(R.id.editprofile_save);
		// Both save buttons share one case in onClick, so either starts the same save.
		saveButton.setOnClickListener(LogClickListener.get(this));

		// Save2
		saveButton = (Button) findViewById(R.id.myprofile_save);
		saveButton.setOnClickListener(LogClickListener.get(this));

		// Cancel
		Button cancelBtn = (Button) findViewById(R.id.editprofile_cancel);
		cancelBtn.setOnClickListener(LogClickListener.get(this));

		// Back
		ImageView backNav = (ImageView) findViewById(R.id.editprofile_back);
		backNav.setOnClickListener(LogClickListener.get(this));

		// error banner for failed saves
		m_errorBanner = (TextView) findViewById(R.id.editprofile_error_banner);
		m_errorBanner.setVisibility(View.GONE);

		// text at top of interests
		m_interestsText = (TextView) findViewById(R.id.editprofile_interests_text);
		m_interestsText.setVisibility(View.GONE);

		// edit interests button
		m_myInterests = (Button) findViewById(R.id.myprofile_interests);
		// interest categories
		m_editInterests = (RelativeLayout) findViewById(R.id.editprofile_interest_categories);
		// edit interests link
		m_interestsLink = (TextView) findViewById(R.id.editprofile_editinterest_link);
		m_interestsLink.setOnClickListener(this);

		//prepare views
		findViewById(R.id.editprofile_scroller).setVisibility(View.GONE);
		findViewById(R.id.editprofile_loading_throbber).setVisibility(View.VISIBLE);

		//show loading spinner and run BG task to get initial interests
		execBG(T_GET_INTERESTS);
		runTaskUpdateUI();
		// Back or cancel therefore returns RESULT_OK with no data; only a successful save replaces
		// this with a result intent that carries the profile.
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void runTask(int task, Object... args) {
		// Exceptions from any handler are printed and swallowed, and unknown ids fall through
		// doing nothing.
		try {
			switch (task) {
			case T_UPDATE_UI:
				runTaskUpdateUI();
				break;
			case T_UPDATE_PROFILE:
				runTaskUpdateProfile();
				break;
			case T_UPDATE_ERROR_UI:
				runTaskUpdateErrorUI();
				break;
			case T_GET_INTERESTS:
				runTaskGetInterests();
				break;
			case T_UPDATE_INTERESTS:
				runTaskUpdateInterests(args);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads an error body shaped as
	 * {"message":{"first_name":[…],"last_name":[…],"display_name":[…]}}. Later checks overwrite
	 * the banner text, so display_name wins over last_name, and last_name wins over first_name.
	 * For example, with first_name and display_name both present, the banner shows display_name's
	 * first entry and both name fields are marked. A null message hides the banner and restores
	 * the normal backgrounds.
	 */
	private void runTaskUpdateErrorUI() {
		if (m_errorMessage != null) {
			m_error = true;
			m_errorBanner.setVisibility(View.VISIBLE);
			try {
				// A body that is not a JSON object throws JSONException, which is caught below
				// after the banner has already been made visible.
				JSONObject message = new JSONObject(m_errorMessage).optJSONObject("message");
				if (message == null) {
					m_errorBanner.setText("Your profile could not be updated.");
					return;
				}

				JSONArray firstName = message.optJSONArray("first_name");
				JSONArray lastName = message.optJSONArray("last_name");
				JSONArray displayName = message.optJSONArray("display_name");
				if (firstName != null) {
					m_errorBanner.setText(firstName.getString(0));
					m_firstNameText.setBackgroundResource(R.drawable.bg_form_field_error);
					// Padding is set again after the background swap so the text keeps its 16dp
					// left inset.
					m_firstNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
				}

				if (lastName != null) {
					m_errorBanner.setText(lastName.getString(0));
					m_lastNameText.setBackgroundResource(R.drawable.bg_form_field_error);
					m_lastNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
				}

				if (displayName != null) {
					m_errorBanner.setText(displayName.getString(0));
					m_firstNameText.setBackgroundResource(R.drawable.bg_form_field_error);
					m_firstNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
					m_lastNameText.setBackgroundResource(R.drawable.bg_form_field_error);
					m_lastNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			m_errorBanner.setVisibility(View.GONE);
			m_firstNameText.setBackgroundResource(R.drawable.bg_form_field);
			m_lastNameText.setBackgroundResource(R.drawable.bg_form_field);
		}
	}

	/**
	 * Does nothing unless someone is still signed in to YP. On success it copies the server's
	 * name, address and location into m_profile, stores the user and queues T_UPDATE_UI. An HTTP
	 * error response passes its error body on; any other failure shows the generic banner.
	 */
	private void runTaskUpdateProfile() {
		User user = Data.appSession().getUser();

		if (user != null && user.isSignedInToYP()) {

			//update values of existing profile
			ProfileUpdateTask task = new ProfileUpdateTask(this);

			task.setUserId(user.profile.userId);
			task.setAccessToken(user.accessToken);

			HashMap<String, String> params = new HashMap<String, String>();
			// Every key is always posted; an unset value goes as an empty string.
			params.put("user[first_name]", (m_firstName != null) ? m_firstName : "");
			params.put("user[last_name]", (m_lastName != null) ? m_lastName : "");
			params.put("user[street_address]", (m_address != null) ? m_address : "");
			params.put("user[city]", (m_city != null) ? m_city : "");
			params.put("user[state]", (m_state != null) ? m_state : "");

			task.setPostParams(params);

			try {
				UserProfile profile = task.execute();

				m_profile.firstName = profile.firstName;
				m_profile.lastName = profile.lastName;
				m_profile.streetAddress = profile.streetAddress;
				// City and state come from the values parsed at save time, not from the response.
				m_profile.city = m_city;
				m_profile.state = m_state;
				m_profile.location = profile.location;
				// The session user now points at the edited profile, so later reads of the session
				// see the changes.
				user.profile = m_profile;

				//update stored user
				user.update();

				EditProfileResultIntent resultIntent = new EditProfileResultIntent();
				resultIntent.setUserProfile(m_profile);
				setResult(RESULT_OK, resultIntent);
				m_afterUpdate = true;
				execUI(T_UPDATE_UI);
			} catch (HttpTaskResponseException he) {
				m_errorMessage = he.getError();
				execUI(T_UPDATE_ERROR_UI);
			} catch (Exception e) {
				e.printStackTrace();
				// A body with no "message" shows the banner's plain "could not be updated" text.
				m_errorMessage = "{}";
				execUI(T_UPDATE_ERROR_UI);
			}

		}
	}

	/**
	 * Only non-null profile fields overwrite the form; a null field leaves whatever text is
	 * already there.
	 */
	private void runTaskUpdateUI() {
		findViewById(R.id.editprofile_scroller).setVisibility(View.VISIBLE);

		if (m_profile.email != null) {
			m_emailText.setText(m_profile.email);
		}

		if (m_profile.displayName != null) {
			m_userNameText.setText(m_profile.displayName);
		}

		if (m_profile.firstName != null) {
			m_firstNameText.setText(m_profile.firstName);
		}

		if (m_profile.lastName != null) {
			m_lastNameText.setText(m_profile.lastName);
		}

		if (m_profile.streetAddress != null) {
			m_addressText.setText(m_profile.streetAddress);
		}

		// A location of exactly ", " or "unknown" in any case is left out of the city field.
		if (m_profile.location != null && !m_profile.location.equals(", ") && !m_profile.location.equalsIgnoreCase("unknown")) {
			m_cityText.setText(m_profile.location);
		}

		// The setText calls above run before m_afterDataSaved is set, so refilling the form cannot
		// clear that flag straight away.
		if (m_afterUpdate) {
			showUpdateMessage("Your profile has been updated!");
			m_afterDataSaved = true;
			m_afterUpdate = false;

			Bundle adms = new Bundle();
			adms.putString("events", "event55");
			com.pelnonix.android.ypmobile.log.Log.admsClick(EditProfileActivity.this, adms);
		}

	}

	/**
	 * Keeps only interests with "selected" true and a non-null code. A missing or empty array
	 * posts T_UPDATE_INTERESTS with a null interests array.
	 */
	private void runTaskGetInterests() {
		String[] interests = null;
		// Only codes with selected true are put in, so every value in this map is true.
		Map<String, Boolean> selectedInterests = new HashMap<String, Boolean>();
		// Reset first so that a failed fetch leaves it false and the spinner is simply hidden.
		m_receivedInterests = false;

		try {
			MyBookPreferencesGetTask pgt = new MyBookPreferencesGetTask(this);
			pgt.setTypeInterests();

			JSONObject response = pgt.execute();

			JSONArray json = response.optJSONArray("interests");

			// A response with no "interests" array is treated as having no selections.
			if (json == null) {
				json = new JSONArray();
			}

			List<String> list = new ArrayList<String>();

			for (int i = 0, size = json.length(); i < size; ++i) {
				JSONObject interest = json.optJSONObject(i);
				if (interest != null) {
					boolean selected = interest.optBoolean("selected");
					String code = JSONUtil.optString(interest, "code");
					if (selected && code != null) {
						list.add(code);
						selectedInterests.put(code, selected);
					}
				}
			}

			// interests stays null when nothing is selected, which the UI step treats like an
			// empty list.
			if (!list.isEmpty()) {
				interests = new String[list.size()];
				list.toArray(interests);
			}

			m_receivedInterests = true;
			execUI(T_UPDATE_INTERESTS, interests, selectedInterests);

			// final interest statuses are in selectedInterests map
		} catch (Exception e) {
			e.printStackTrace();
			// On failure only a null array is passed, and m_receivedInterests is still false.
			execUI(T_UPDATE_INTERESTS, (Object) null);
		}

	}

	/**
	 * args[0] is the array of codes; any second argument is ignored. With at least one code, the
	 * interests button is swapped for the category panel. All six category rows are hidden, and
	 * then each row whose code matches, ignoring case, is shown again. For example,
	 * ["pets","TRAVEL"] shows only the pets and travel rows, and unrecognised codes show nothing.
	 * With no codes, the interests button is shown instead.
	 */
	private void runTaskUpdateInterests(Object... args) {

		String[] interests = (String[]) args[0];
		if (m_receivedInterests) {
			if (interests != null && interests.length > 0) {
				m_myInterests.setVisibility(View.GONE);
				m_editInterests.setVisibility(View.VISIBLE);
				m_interestsLink.setVisibility(View.VISIBLE);
				m_interestsText.setVisibility(View.VISIBLE);

				findViewById(R.id.editprofile_interest_checkauto).setVisibility(View.GONE);
				findViewById(R.id.editprofile_interest_auto).setVisibility(View.GONE);

				findViewById(R.id.editprofile_interest_checkhome).setVisibility(View.GONE);
				findViewById(R.id.editprofile_interest_homeowners).setVisibility(View.GONE);

				findViewById(R.id.editprofile_interest_checkkids).setVisibility(View.GONE);
				findViewById(R.id.editprofile_interest_kids).setVisibility(View.GONE);

				findViewById(R.id.editprofile_interest_checknightlife).setVisibility(View.GONE);
				findViewById(R.id.editprofile_interest_nightlife).setVisibility(View.GONE);

				findViewById(R.id.editprofile_interest_checkpets).setVisibility(View.GONE);
				findViewById(R.id.editprofile_interest_pets).setVisibility(View.GONE);

				findViewById(R.id.editprofile_interest_checktravel).setVisibility(View.GONE);
				findViewById(R.id.editprofile_interest_travel).setVisibility(View.GONE);

				for (int i = 0; i < interests.length; ++i) {
					if (interests[i].equalsIgnoreCase("car_owner")) {
						findViewById(R.id.editprofile_interest_checkauto).setVisibility(View.VISIBLE);
						findViewById(R.id.editprofile_interest_auto).setVisibility(View.VISIBLE);
					}

					if (interests[i].equalsIgnoreCase("home_owner")) {
						findViewById(R.id.editprofile_interest_checkhome).setVisibility(View.VISIBLE);
						findViewById(R.id.editprofile_interest_homeowners).setVisibility(View.VISIBLE);
					}

					if (interests[i].equalsIgnoreCase("kids")) {
						findViewById(R.id.editprofile_interest_checkkids).setVisibility(View.VISIBLE);
						findViewById(R.id.editprofile_interest_kids).setVisibility(View.VISIBLE);
					}

					if (interests[i].equalsIgnoreCase("out_on_town")) {
						findViewById(R.id.editprofile_interest_checknightlife).setVisibility(View.VISIBLE);
						findViewById(R.id.editprofile_interest_nightlife).setVisibility(View.VISIBLE);
					}

					if (interests[i].equalsIgnoreCase("pets")) {
						findViewById(R.id.editprofile_interest_checkpets).setVisibility(View.VISIBLE);
						findViewById(R.id.editprofile_interest_pets).setVisibility(View.VISIBLE);
					}

					if (interests[i].equalsIgnoreCase("travel")) {
						findViewById(R.id.editprofile_interest_checktravel).setVisibility(View.VISIBLE);
						findViewById(R.id.editprofile_interest_travel).setVisibility(View.VISIBLE);
					}
				}

				findViewById(R.id.editprofile_loading_throbber).setVisibility(View.GONE);

			} else {
				findViewById(R.id.editprofile_loading_throbber).setVisibility(View.GONE);

				// This is the only place the interests button gets its click listener, so it
				// responds only after an empty result.
				m_myInterests.setOnClickListener(this);
				m_myInterests.setVisibility(View.VISIBLE);
				m_editInterests.setVisibility(View.GONE);
				m_interestsLink.setVisibility(View.GONE);
				m_interestsText.setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.editprofile_loading_throbber).setVisibility(View.GONE);
		}

	}

	private void showUpdateMessage(String message) {
		showMessageDialog(message);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focusing any form field switches to edit mode; losing focus changes nothing.
		if (hasFocus) {
			findViewById(R.id.editprofile_editheader).setVisibility(View.VISIBLE);
			findViewById(R.id.myprofile_save).setVisibility(View.VISIBLE);
			m_myInterests.setVisibility(View.GONE);
			m_editInterests.setVisibility(View.VISIBLE);
			m_interestsLink.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (m_afterDataSaved) {
			m_afterDataSaved = false;
			findViewById(R.id.editprofile_editheader).setVisibility(View.VISIBLE);
			findViewById(R.id.myprofile_save).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Runs before the edit is applied, so the first keystroke after a failed save clears the
		// error styling.
		if (m_error) {
			m_error = false;
			findViewById(R.id.editprofile_editheader).setVisibility(View.VISIBLE);
			findViewById(R.id.myprofile_save).setVisibility(View.VISIBLE);
			m_errorBanner.setVisibility(View.GONE);
			m_firstNameText.setBackgroundResource(R.drawable.bg_form_field);
			m_lastNameText.setBackgroundResource(R.drawable.bg_form_field);
			m_firstNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
			m_lastNameText.setPadding(ViewUtil.convertDp(16, getApplicationContext()), 0, 0, 0);
		}

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editprofile_back:
			finish();
			break;
		case R.id.editprofile_cancel:
			finish();
			break;
		case R.id.editprofile_save:
		case R.id.myprofile_save:
			// The header and save button stay hidden until afterTextChanged (after success) or
			// beforeTextChanged (after an error) brings them back.
			findViewById(R.id.editprofile_editheader).setVisibility(View.GONE);
			findViewById(R.id.myprofile_save).setVisibility(View.GONE);

			m_firstName = m_firstNameText.getText().toString().trim();
			m_lastName = m_lastNameText.getText().toString().trim();
			m_address = m_addressText.getText().toString().trim();
			String city = m_cityText.getText().toString().trim();
			String[] array = null;

			// location is entered as "city,state"
			if (city != null && !city.equals("") && city.contains(",") && !city.equals(",")) {
				array = city.split(",");
				if (array.length >= 2) {
					m_city = array[array.length - 2].trim();
					m_state = array[array.length - 1].trim();
				}
			}

			execBG(T_UPDATE_PROFILE);
			break;
		// Opens the editor and switches the form into edit mode at the same time.
		case R.id.myprofile_interests:
			onClickEditInterestsButton();
			findViewById(R.id.editprofile_editheader).setVisibility(View.VISIBLE);
			findViewById(R.id.myprofile_save).setVisibility(View.VISIBLE);
			m_myInterests.setVisibility(View.GONE);
			m_editInterests.setVisibility(View.VISIBLE);
			m_interestsLink.setVisibility(View.VISIBLE);
			break;
		case R.id.editprofile_editinterest_link:
			onClickEditInterestsButton();
			break;
		}
	}

	/**
	 * Opens the interests editor in edit mode; its result arrives in onActivityResult with request
	 * code 0.
	 */
	private void onClickEditInterestsButton() {
		MyBookLandingIntent intent = new MyBookLandingIntent(this);
		intent.setBackEnabled(true);
		intent.setEditMode(true);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned result shows the throbber. RESULT_OK takes the "interests" extra as the new
		// selection and marks interests as received so the panel is rebuilt; a null extra shows
		// the empty state. Any other result just hides the throbber again.
		findViewById(R.id.editprofile_loading_throbber).setVisibility(View.VISIBLE);
		if (resultCode == RESULT_OK) {
			String[] interestsArray = data.getStringArrayExtra("interests");
			m_receivedInterests = true;
			execUI(T_UPDATE_INTERESTS, (Object) interestsArray);

		} else {
			findViewById(R.id.editprofile_loading_throbber).setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		Adapter adapter = adapterView.getAdapter();
		Object object = adapterView.getItemAtPosition(position);

		String text = object instanceof AutoSuggestLocation ? ((AutoSuggestLocation) object).address : (String) object;

		if (adapter == m_locationAdapter) {
			m_cityText.setText(text);
			m_cityText.setSelection(text.length());
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to the view's default handling.
		return false;
	}
}
