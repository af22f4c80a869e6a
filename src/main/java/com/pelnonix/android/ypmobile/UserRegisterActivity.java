/*
 * Collects a new account's username, password, confirmation, zip code and email, keeps Submit
 * enabled only while all five fields hold text and the terms box is ticked, and posts the form
 * through SyndicationRequest.register. The reply comes back to onHTTPresponse. A 200 reply whose
 * attributes.user_name matches the typed name stores the user and finishes. A 401 body is kept in
 * errorList and decides which per-field error icons are visible. Clicking a visible icon shows the
 * first message for that field in the single alert dialog held in m_dialog.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener and text watcher, so every field and button reports back
 * into onClick or afterTextChanged.
 */
public class UserRegisterActivity extends Activity implements SyndicationCallback, View.OnClickListener, TextWatcher {
	private Syndication m_syndication = null;		// class for network communications
	private AlertDialog m_dialog = null;

	/**
	 * Parsed body of the most recent 401 reply, keyed by field name with an array of messages per
	 * key; it stays null until a 401 body parses.
	 */
	private JSONObject errorList = null;
	
	private EditText	m_userEdit = null;
	private EditText	m_passEdit = null;
	private EditText	m_confPassEdit = null;
	private EditText	m_zipEdit = null;
	private EditText	m_emailEdit = null;
	private CheckBox	m_offersCheck = null;
	private CheckBox	m_acceptCheck = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Result 1 is the default for cancel, back and every failure; only a matching 200 reply
		// replaces it with 0 before finishing.
		this.setResult(1);
		
		setContentView(R.layout.user_register);

		// Each text field reports to afterTextChanged, so the Submit button's enabled state is
		// rechecked on every edit.
		m_userEdit = (EditText)findViewById(R.id.user_register_username);
		m_userEdit.addTextChangedListener(this);
		m_passEdit = (EditText)findViewById(R.id.user_register_password);
		m_passEdit.addTextChangedListener(this);
		m_confPassEdit = (EditText)findViewById(R.id.user_register_confirm_password);
		m_confPassEdit.addTextChangedListener(this);
		m_zipEdit = (EditText)findViewById(R.id.user_register_zipcode);
		m_zipEdit.addTextChangedListener(this);
		m_emailEdit = (EditText)findViewById(R.id.user_register_email);
		m_emailEdit.addTextChangedListener(this);
		m_offersCheck = (CheckBox)findViewById(R.id.user_register_offers_check);
		m_acceptCheck = (CheckBox)findViewById(R.id.user_register_accept_terms_check);
		// Ticking the terms box fires no text change, so onClick repeats the enable check for it;
		// LinkMovementMethod makes links in its label tappable.
		m_acceptCheck.setOnClickListener(this);
		m_acceptCheck.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button btn = (Button)findViewById(R.id.user_register_submit);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.user_register_cancel);
		btn.setOnClickListener(this);
		
		SearchBar searchBar = new SearchBar(this);
		searchBar.setPageHeader("Register");
		searchBar.setBarForHeader();

		// Each error icon opens the message for its own field from errorList.
		findViewById(R.id.user_register_username_image).setOnClickListener(this);
		findViewById(R.id.user_register_password_image).setOnClickListener(this);
		findViewById(R.id.user_register_confirm_password_image).setOnClickListener(this);
		findViewById(R.id.user_register_zipcode_image).setOnClickListener(this);
		findViewById(R.id.user_register_email_image).setOnClickListener(this);
		findViewById(R.id.user_register_accept_terms_image).setOnClickListener(this);

		m_syndication = new Syndication(this);
		
		// Logging request information
		YPM.manager.getRequestLogger().submit("141");
		
		// Logging omniture information
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("pageName", "sign_up");
		map.put("eVar17", "sign_up");
		
		YPM.manager.getOmniLogger().track(map);
	}

  @Override
  public void onHTTPresponse(SyndicationResponse response, int request_id){
  	// The request id is not checked, and only 200 and 401 are handled specially; any other status
  	// shows the generic failure dialog and logs the error page.
  	if (response.getStatusCode() == 200){
  		JSONObject jsResult = response.getResponseJSON();
  		if (jsResult != null){
  			// Confirm the response belongs to the user being registered
  			JSONObject attribs;
				try {
					attribs = jsResult.getJSONObject("attributes");
	  			// Registration counts only if the returned user_name equals the typed one exactly;
	  			// a different name does nothing and the screen stays open. A missing attributes or
	  			// user_name key throws and lands in the catch below.
	  			if (attribs.getString("user_name").compareTo(m_userEdit.getText().toString()) == 0){  			
	  				// User has successfully been registered, log them in automatically
						JSONObject jsUserInfo = new JSONObject();
						jsUserInfo.put("username", m_userEdit.getText().toString());
	  				// Passes true and an object holding only the username to RecordKeeper before
	  				// returning result 0.
	  				RecordKeeper.getInstance().storeUserInfo(true, jsUserInfo);
	  				this.setResult(0);
	  				this.finish();
	  			}
				} catch (Exception e) {
					__showDialog("There was a problem processing your registration request.");
				
					//Logging for request
					YPM.manager.getRequestLogger().submit("24");
					
					// Logging omniture information
					Hashtable<String, String> map = new Hashtable<String, String>();
					map.put("pageName", "sign_up_error");
					map.put("eVar17", "sign_up_error");
					
					YPM.manager.getOmniLogger().track(map);
				}
  		}
  	}
		else if (response.getStatusCode() == 401){
			String result = response.getResponseText();	
			try{
				// If the body is not a JSON object this throws before assignment, so errorList and
				// the icons keep their earlier state. Otherwise each of the six icons is shown
				// when its key is present and hidden when absent, which clears icons left from a
				// previous attempt.
				errorList = new JSONObject(result);
				if (errorList.has("user_name")){
					findViewById(R.id.user_register_username_image).setVisibility(View.VISIBLE);
				}
				else{		
					findViewById(R.id.user_register_username_image).setVisibility(View.GONE);
				}
				if (errorList.has("new_password")){
					findViewById(R.id.user_register_password_image).setVisibility(View.VISIBLE);
				}
				else{		
					findViewById(R.id.user_register_password_image).setVisibility(View.GONE);
				}
				if (errorList.has("new_password_confirmation")){
					findViewById(R.id.user_register_confirm_password_image).setVisibility(View.VISIBLE);
				}
				else{		
					findViewById(R.id.user_register_confirm_password_image).setVisibility(View.GONE);
				}
				if (errorList.has("zip_code")){
					findViewById(R.id.user_register_zipcode_image).setVisibility(View.VISIBLE);
				}
				else{		
					findViewById(R.id.user_register_zipcode_image).setVisibility(View.GONE);
				}
				if (errorList.has("email")){
					findViewById(R.id.user_register_email_image).setVisibility(View.VISIBLE);
				}
				else{		
					findViewById(R.id.user_register_email_image).setVisibility(View.GONE);
				}
				if (errorList.has("terms")){
					findViewById(R.id.user_register_accept_terms_image).setVisibility(View.VISIBLE);
				}
				else{		
					findViewById(R.id.user_register_accept_terms_image).setVisibility(View.GONE);
				}
			}
			catch(Exception e){ }
			// Runs whether or not the body parsed; this plain sentence is not a JSON array, so
			// __showDialog displays it unchanged.
			__showDialog("There was a problem processing your registration request.");
		
			//Logging for request
			YPM.manager.getRequestLogger().submit("24");
			
			// Logging omniture information
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("pageName", "sign_up_error");
			map.put("eVar17", "sign_up_error");
			
			YPM.manager.getOmniLogger().track(map);
		}
  	else{
  		__showDialog("There was a problem processing your registration request.");
		
			//Logging for request
			YPM.manager.getRequestLogger().submit("24");
		
			// Logging omniture information
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("pageName", "sign_up_error");
			map.put("eVar17", "sign_up_error");
			
			YPM.manager.getOmniLogger().track(map);
  	}
  }

	/**
	 * Accepts either a JSON array of strings, joined one per line (["Too short","Taken"] becomes
	 * two lines), or any other text, which is shown as is.
	 */
	private void __showDialog(String result){
		AlertDialog.Builder builder = null;
		String msg = "";

		// If the result is in JSON format, parse out individual error messages
		try{
			JSONArray jsResult = new JSONArray(result);
			
			for (int i = 0;i < jsResult.length(); i++){
				if (i > 0){
					msg += "\n" + jsResult.getString(i);
				}
				else{
					msg += jsResult.getString(i);
				}
			}
		}
		catch(Exception e){
			// if its not json, just use the raw string
			msg = result;
		}

		// The dialog is built once with its title and an OK button; later calls only change its
		// message and show it again.
		if (m_dialog == null){
			// Use the Builder class for convenient dialog construction
			builder = new AlertDialog.Builder(this);

			m_dialog = builder.create();
			m_dialog.setTitle(R.string.register_failed_msg_header);
			m_dialog.setMessage(msg);

			// Set up the button callback handlers
			m_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								__dismissDialog();
							}
			});
			m_dialog.show();
		}

		// Display the dialog
		m_dialog.setMessage(msg);
		// On first creation the dialog was already shown above, so this repeats show with the same
		// message.
		m_dialog.show();
	}

	/**
	 * Nulling m_dialog makes the next __showDialog build a new dialog; if the dialog was closed
	 * another way, the old reference is kept and reused.
	 */
	private void __dismissDialog(){
		if (m_dialog != null && m_dialog.isShowing()){
			m_dialog.dismiss();
			m_dialog = null;
		}
	}
		  
		  
	/**
	 * Any exception here is swallowed and the click has no effect, for example an icon tapped
	 * while errorList is null or a field whose array is empty.
	 */
	@Override
	public void onClick(View v){
		try{
			switch (v.getId()){
				case R.id.user_register_username_image:
					// Only the first message in the field's array is shown.
					__showDialog(errorList.getJSONArray("user_name").getString(0));
					break;
				case R.id.user_register_password_image:
					__showDialog(errorList.getJSONArray("new_password").getString(0));
					break;
				case R.id.user_register_confirm_password_image:
					__showDialog(errorList.getJSONArray("new_password_confirmation").getString(0));
					break;
				case R.id.user_register_zipcode_image:
					__showDialog(errorList.getJSONArray("zip_code").getString(0));
					break;
				case R.id.user_register_email_image:
					__showDialog(errorList.getJSONArray("email").getString(0));
					break;
				case R.id.user_register_accept_terms_check:
				{
					Button submitBtn = (Button)findViewById(R.id.user_register_submit);
					// Same condition as afterTextChanged; the two must be kept identical or the
					// button state will depend on which control changed last.
					if (m_userEdit.getText().toString().length() > 0 &&
							m_passEdit.getText().toString().length() > 0 &&
							m_confPassEdit.getText().toString().length() > 0 &&
							m_zipEdit.getText().toString().length() > 0 &&
							m_emailEdit.getText().toString().length() > 0 &&
							m_acceptCheck.isChecked()){
						submitBtn.setEnabled(true);
					}
					else{
						submitBtn.setEnabled(false);
					}
					break;
				}
				case R.id.user_register_accept_terms_image:
					__showDialog(errorList.getJSONArray("terms").getString(0));
					break;
				case R.id.user_register_cancel:
					this.finish();
					break;
				case R.id.user_register_submit:
				{
					// Create the list which contains the details of the registration request
					ArrayList<NameValuePair> userHash = new ArrayList<NameValuePair>(7);
					  
					// Keys use the user[...] form; marketing_output and terms are sent as 1 only
					// when their boxes are ticked and are left out otherwise, so the list holds
					// five to seven pairs.
					userHash.add(new BasicNameValuePair("user[user_name]", m_userEdit.getText().toString()));
					userHash.add(new BasicNameValuePair("user[new_password]", m_passEdit.getText().toString()));
					userHash.add(new BasicNameValuePair("user[new_password_confirmation]", m_confPassEdit.getText().toString()));
					userHash.add(new BasicNameValuePair("user[zip_code]", m_zipEdit.getText().toString()));
					userHash.add(new BasicNameValuePair("user[email]", m_emailEdit.getText().toString()));
					if (m_offersCheck.isChecked()){
						userHash.add(new BasicNameValuePair("user[marketing_output]", "1"));
					}
					if (m_acceptCheck.isChecked()){
						userHash.add(new BasicNameValuePair("user[terms]", "1"));
					}
					
					// The reply arrives through this activity's onHTTPresponse, because it is
					// passed as the callback.
					SyndicationRequest.register(m_syndication, this, 0, userHash);
					break;
				}
			}
		}
		catch(Exception e){

		}
	}	

	@Override
	public void afterTextChanged(Editable s){
		// Ignores which field changed and rechecks all five fields for any text, spaces included,
		// plus the terms box.
		Button submitBtn = (Button)findViewById(R.id.user_register_submit);
		if (m_userEdit.getText().toString().length() > 0 &&
				m_passEdit.getText().toString().length() > 0 &&
				m_confPassEdit.getText().toString().length() > 0 &&
				m_zipEdit.getText().toString().length() > 0 &&
				m_emailEdit.getText().toString().length() > 0 &&
				m_acceptCheck.isChecked()){
			submitBtn.setEnabled(true);
		}
		else{
			submitBtn.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){
		// Submit button state is updated in afterTextChanged
	}
}
