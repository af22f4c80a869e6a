/*
 * Signs the user in through the syndication service and reports the outcome to the caller as a
 * result code: 0 when signed in, 1 otherwise. onCreate closes at once if a user is already logged
 * in. Otherwise it prefills the fields from stored user info and wires the buttons, and a text
 * watcher enables submit only while both fields are non-empty. Submit sends signIn. onHTTPresponse
 * accepts the login only when the returned "user_name" attribute equals the typed name; it then
 * stores the username in RecordKeeper and finishes. Every other outcome shows an error dialog and
 * logs a sign_in_error page.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity implements View.OnClickListener, SyndicationCallback, TextWatcher {
  private static final int S_REQUEST_USER_REGISTER = 1;	
  private Syndication m_syndication = null;
  private AlertDialog m_dialog = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 1 = not signed in, 0 = signed in
    setResult(1);
    if (RecordKeeper.getInstance().isUserLoggedIn() == true) {
      setResult(0);
      finish();
    }
    
    setContentView(R.layout.user_login);

    Button SignUpBtn = (Button)findViewById(R.id.user_login_sign_up);
    SignUpBtn.setOnClickListener(this);
    
    Button submitBtn = (Button)findViewById(R.id.user_login_submit);
    submitBtn.setOnClickListener(this);
    
    Button cancelBtn = (Button)findViewById(R.id.user_login_cancel);
    cancelBtn.setOnClickListener(this);
    
    SearchBar searchBar = new SearchBar(this);
    
    searchBar.setPageHeader("Sign In", null);
    searchBar.setBarForHeader();
    
    // The watcher is attached before setText, so prefilling fires afterTextChanged. A stored
    // username with no stored password leaves submit disabled until a password is typed.
    JSONObject userInfo = RecordKeeper.getInstance().getUserInfo();
    if (userInfo != null) {
      try {
        EditText userEdit = (EditText)findViewById(R.id.user_login_username);
        userEdit.addTextChangedListener(this);
        if (userInfo.has("username")) {
          userEdit.setText(userInfo.getString("username"));
        } else {
          submitBtn.setEnabled(false);
        }
        
        EditText passwdEdit = (EditText)findViewById(R.id.user_login_password);
        passwdEdit.addTextChangedListener(this);
        if (userInfo.has("password")) {
          passwdEdit.setText(userInfo.getString("password"));
        } else {
          submitBtn.setEnabled(false);
        }
        
      } catch (JSONException e) {
        
      }
    }

    m_syndication = new Syndication(this);

    YPM.manager.getRequestLogger().submit("140");
    
    Hashtable<String, String> map = new Hashtable<String, String>();
    
    map.put("pageName", "sign_in");
    map.put("eVar17", "sign_in");

    YPM.manager.getOmniLogger().track(map);    
  }  
  
  public void onClick(View v) {
    if (v.getId() == R.id.user_login_sign_up) {
      Intent intent = new Intent(this, UserRegisterActivity.class);
      startActivityForResult(intent, S_REQUEST_USER_REGISTER);
    } else if (v.getId() == R.id.user_login_submit) {
      // send request to server
      EditText etUser = (EditText)findViewById(R.id.user_login_username);
      EditText etPass = (EditText)findViewById(R.id.user_login_password);
      // Request id 0; the reply arrives in onHTTPresponse.
      SyndicationRequest.signIn(m_syndication, this, 0, etUser.getText().toString(), etPass.getText().toString());
    } else if (v.getId() == R.id.user_login_cancel) {
      finish();
    }
  }
  
  @Override
  public void onActivityResult(int reqCode, int resultCode, Intent data){
    super.onActivityResult(reqCode, resultCode, data);

  }
  
  public void onHTTPresponse(SyndicationResponse response, int request_id) {
    int statusCode = response.getStatusCode();

    // Only 200 and 401 count as answers from the server; any other status is reported as a
    // connection failure.
    if (statusCode != 200 && statusCode != 401) {
      // connection error
      __showDialog("Could not connect to server");
      YPM.manager.getRequestLogger().submit("23");
      
      Hashtable<String, String> map = new Hashtable<String, String>();
      
      map.put("pageName", "sign_in_error");
      map.put("eVar17", "sign_in_error");

      YPM.manager.getOmniLogger().track(map);
    } else {
      // Any JSON body, even one sent with a 401, goes through the attribute check. A missing
      // "attributes" or "user_name" throws into the catch and is reported as wrong credentials.
      // The 401 branch below runs only when there is no JSON body.
      JSONObject jsResult = response.getResponseJSON();
      if (jsResult != null) {  
        try {	
          JSONObject jsAttr = jsResult.getJSONObject("attributes");
          EditText etUser = (EditText)findViewById(R.id.user_login_username);
          // compareTo returns 0 only for an exact, case-sensitive match with the typed user name.
          if (jsAttr.getString("user_name").compareTo(etUser.getText().toString()) == 0) {
            //valid credentials
            JSONObject jsUserInfo = new JSONObject();
            // Only the username is stored, so on the next visit the password field starts empty
            // and submit stays disabled until it is typed.
            jsUserInfo.put("username", etUser.getText().toString());
            RecordKeeper.getInstance().storeUserInfo(true, jsUserInfo);
            setResult(0);
            finish();
          } else {
            __showDialog("User Name or Password Incorrect");
            YPM.manager.getRequestLogger().submit("23");
            
            Hashtable<String, String> map = new Hashtable<String, String>();
            
            map.put("pageName", "sign_in_error");
            map.put("eVar17", "sign_in_error");
            
            YPM.manager.getOmniLogger().track(map);
            
          }
        }
        catch (Exception e) {        
          __showDialog("User Name or Password Incorrect");
          YPM.manager.getRequestLogger().submit("23");
          
          Hashtable<String, String> map = new Hashtable<String, String>();
          
          map.put("pageName", "sign_in_error");
          map.put("eVar17", "sign_in_error");

          YPM.manager.getOmniLogger().track(map);
          
        }        
      }
      else if (statusCode == 401) {
        __showDialog("User Name or Password Incorrect");
        YPM.manager.getRequestLogger().submit("23");
        
        Hashtable<String, String> map = new Hashtable<String, String>();
        
        map.put("pageName", "sign_in_error");
        map.put("eVar17", "sign_in_error");                                
        YPM.manager.getOmniLogger().track(map);
        
      }
    }
  }
  
  /**
   * A result that parses as a JSON array is joined one element per line, so ["a","b"] becomes
   * "a\nb". Plain strings like the ones passed in this class fail to parse and are shown
   * unchanged. The dialog is reused while it exists, with its message replaced on each call.
   */
  private void __showDialog(String result) {
    String message;
    
    try {
        message = "";
        JSONArray jsResult = new JSONArray(result);
        for (int i = 0; i < jsResult.length(); i++) {
          if (i > 0) {
            message += "\n" + jsResult.getString(i);
          } else {
            message += jsResult.getString(i);
          }
        }
      } catch (Exception e) {
        message = result;
    }
        
    if (m_dialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
      m_dialog = builder.create();
      m_dialog.setTitle(R.string.sign_in_failed_msg_header);
      m_dialog.setMessage(message);
      m_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            __dismissDialog();
          }
      });
      m_dialog.show();
    }
    
    m_dialog.setMessage(message);
    m_dialog.show();
  }
  
  private void __dismissDialog() {
    if (m_dialog != null) {
      if (m_dialog.isShowing()) {
        m_dialog.dismiss();
        // Clearing the field makes the next __showDialog build a fresh dialog.
        m_dialog = null;
      }
    }
  }

  
  /**
   * Both fields share this watcher, so an edit to either one rechecks both lengths.
   */
  public void afterTextChanged(Editable s) {
    EditText userEdit = (EditText)findViewById(R.id.user_login_username);
    EditText passwdEdit = (EditText)findViewById(R.id.user_login_password);
    Button submitBtn = (Button)findViewById(R.id.user_login_submit);

    if (userEdit.getText().length() > 0 && passwdEdit.getText().length() > 0) {
      submitBtn.setEnabled(true);
    } else {
      submitBtn.setEnabled(false);
    }
  }
  
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
  
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
