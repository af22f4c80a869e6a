/*
 * Collects a feedback email's recipient, cc, subject and body and hands them to the system chooser
 * as a text/plain ACTION_SEND intent. The send and discard buttons sit in a bottom bar that is
 * revealed whenever an input field gains focus or an editor action finishes typing in the
 * recipient or cc field. Discard only closes the activity, and the mail itself is sent by
 * whichever app the user picks.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;

public class SendMail
    extends Activity
    implements TextView.OnEditorActionListener,
    View.OnClickListener,
    View.OnFocusChangeListener
{
  private EditText           to;
  private EditText           cc;
  private EditText           subject;
  private EditText           feedback;
  private Button             send;
  private Button             discard;
  /**
   * Filled at send time; each array holds the whole field text as a single entry, without
   * splitting or checking it, so it may be empty.
   */
  private String[]           strEmailReciver;
  private String[]           strEmailCcs;
  private String             strEmailsubject;
  private String             strEmailBody;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.email_feedback);
    // Sets up the header bar with a fixed page title.
    SearchBar searchBar = new SearchBar(SendMail.this);
    searchBar.setBarForHeader();
    searchBar.setPageHeader("Give Feedback to YP team");
    send = (Button) findViewById(R.id.feedback_email_submit);
    discard = (Button) findViewById(R.id.feedback_email_cancel);
    send.setOnClickListener(this);
    discard.setOnClickListener(this);
    to = (EditText) findViewById(R.id.feedback_email_recipient);
    cc = (EditText) findViewById(R.id.feedback_email_cc);
    subject = (EditText) findViewById(R.id.feedback_email_subject);
    feedback = (EditText) findViewById(R.id.feedback_email_content);
    // Editor actions are handled only for the to and cc fields, while focus changes are watched on
    // all four inputs.
    to.setOnEditorActionListener(this);
    cc.setOnEditorActionListener(this);
    to.setOnFocusChangeListener(this);
    cc.setOnFocusChangeListener(this);
    subject.setOnFocusChangeListener(this);
    feedback.setOnFocusChangeListener(this);
  }

  /**
   * Hides the soft keyboard attached to the given field's window.
   */
  private void closeSoftKeyboard(TextView mEditText)
  {
    InputMethodManager inputMethodManager =
    // This should create an InputMethodManager
    (InputMethodManager) this
      .getSystemService(INPUT_METHOD_SERVICE);
    // hides the soft keyboard
    inputMethodManager.hideSoftInputFromWindow(
      mEditText.getWindowToken(), 0);

  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    // IME_NULL covers the enter key when no specific action is set. On any of these actions the
    // keyboard is hidden and the button bar shown. Returning true consumes every action, so
    // default handling such as moving focus to the next field does not run.
    if (actionId == EditorInfo.IME_ACTION_DONE
      || actionId == EditorInfo.IME_ACTION_NEXT
      || actionId == EditorInfo.IME_NULL)
    {
      closeSoftKeyboard(v);
      findViewById(R.id.feedback_email_bottom).setVisibility(View.VISIBLE);

    }
    return true;

  }

  @Override
  public void onClick(View v)
  {
    if (v == send)
    {
      // The chooser lets the user pick which app sends the message; the subject, body, to and cc
      // extras carry the field contents.
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      // get the recipient(s) - "To" Section
      strEmailReciver = new String[]
      { to.getText().toString() };
      strEmailCcs = new String[]
      { cc.getText().toString() };
      strEmailBody = feedback.getText().toString();
      strEmailsubject = subject.getText().toString();

      // associate the extras
      intent.putExtra(Intent.EXTRA_EMAIL, strEmailReciver);
      intent.putExtra(Intent.EXTRA_TEXT, strEmailBody);
      intent.putExtra(Intent.EXTRA_CC, strEmailCcs);
      intent.putExtra(Intent.EXTRA_SUBJECT, strEmailsubject);

      startActivity(Intent.createChooser(intent, "Email :"));
    }
    else if (v == discard)
    {
      this.finish();
    }
    else
    {
      // Any other view routed to this listener just reveals the button bar.
      findViewById(R.id.feedback_email_bottom).setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void onFocusChange(View v, boolean hasFocus)
  {
    // Losing focus leaves the bar as it is; nothing here hides it again.
    if (hasFocus)
    {
      findViewById(R.id.feedback_email_bottom).setVisibility(View.VISIBLE);

    }
  }
}
