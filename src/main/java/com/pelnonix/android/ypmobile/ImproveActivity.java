/*
 * Lets a user propose corrections to a business listing: a new name, address or phone, free-text
 * feedback, or an out-of-business flag. The submit button stays disabled until a field holds
 * non-blank text or the checkbox is checked; afterTextChanged recomputes this on every edit. On
 * submit, onClick checks the inputs again and either warns that nothing changed or calls
 * improveListing. improveListing posts the non-empty fields through SyndicationRequest with this
 * activity as the callback, and onHTTPresponse then shows a success or an error dialog. m_dialog
 * holds the dialog being shown, and onDestroy dismisses it.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.ui.ErrorDialogs;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ImproveActivity handles removing outdated listings or changing listings information.
 */
public class ImproveActivity extends Activity implements View.OnClickListener, TextWatcher, SyndicationCallback {

	/**
	 * Reference to this activity, used by the success dialog's OK listener to set the result.
	 */
	private ImproveActivity currentAct;
	
	private CheckBox checkboxView;
	private EditText addrEditText;
	private EditText nameEditText;
	private EditText phoneEditText;
	private EditText feedbackEditText;
	
	/**
	 * Read from the launching intent in onResume, and sent as both the listing id and the ypid.
	 */
	private String m_businessId = null;
	private String m_businessName = null;
	
	/**
	 * Created once in onCreate and handed to each improve-listing request, with this activity as
	 * the callback.
	 */
	private Syndication m_syndication = null;
	
	private SearchBar m_pSearchBar =null;

	/**
	 * The dialog currently shown, if any. The OK listeners set it to null, and __dismissDialog
	 * closes it when the activity is destroyed.
	 */
	private AlertDialog m_dialog = null;

	
	/*-------------------------------------------------------------*/
	public void 
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		currentAct = this;
		setContentView(R.layout.improve_business);
				
		// fetch all the various inputs 
		checkboxView = (CheckBox)findViewById(R.id.mip_business_name);
		nameEditText = (EditText)findViewById(R.id.improve_business_name);
		addrEditText = (EditText)findViewById(R.id.improve_business_address);
		phoneEditText= (EditText)findViewById(R.id.improve_business_phone);
		feedbackEditText = (EditText)findViewById(R.id.improve_business_feedback);
		
		WebView finePrintText =  (WebView)findViewById(R.id.improve_business_fineprint2);
		finePrintText.setVisibility(View.VISIBLE);
		
		// Setup SearchBar
		m_pSearchBar = new SearchBar(this);
		m_pSearchBar.setBarForHeader();
		m_pSearchBar.setPageHeader("Improve this Listing");
		
		// Create syndication for update Listing
		m_syndication = new Syndication(this);
		// Installs an empty right-button callback, so a right tap in the header runs nothing on
		// this screen.
		m_pSearchBar.setRightCallback(new SearchbarCallback()
		{	public void run(String what, String where, YPLocation location)	{}	});
		
		// Checking the box enables submit. Unchecking leaves the button as it is until the next
		// text edit runs afterTextChanged, which also reads the checkbox.
		checkboxView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Perform action on clicks
		        if (((CheckBox)v).isChecked()) {
		        	findViewById(R.id.improve_business_submit).setEnabled(true);
		        }
		    }
		});
		
		nameEditText.addTextChangedListener(this);
		addrEditText.addTextChangedListener(this);
		phoneEditText.addTextChangedListener(this);
		feedbackEditText.addTextChangedListener(this);
		
		// Disable submit button until a change has been made
		findViewById(R.id.improve_business_submit).setEnabled(false);
		
		findViewById(R.id.improve_business_submit).setOnClickListener(this);

		Button cancelBtn = (Button)findViewById(R.id.improve_business_cancel);
		cancelBtn.setOnClickListener(this);
		
		String mimeType = "text/html";
		String encoding = "utf-8";

		// Fine-print HTML with its own font size and background, shown in the WebView set up
		// above.
		final String data = "<html>" +
			"<head><style>" +
				"html, body { font-size: 13px; background:#cecfce; overflow: hidden}" + 
			"</style></head><body>" +
			"Information provided will be reviewed before it is added to the live site. " +
			"This may take 7-10 days.<br><b>Business Owner</b> - please visit your listing on <nobr>YP</nobr> " +
			"to submit changes, or visit <a href='http://listings.example/internet-solutions'><nobr>" +
				"http://listings.example/internet-solutions</nobr></a> for more opportunities." +
			"</body></html>";
		
		finePrintText.loadData(data, mimeType, encoding);
	}
	
	
	/*-------------------------------------------------------------*/
	public void
	onResume()
	{
		super.onResume();

		String[][] logs = { { "pageName", "improve_this_listing" }, { "eVar17", "improve_this_listing" } }; 
		YPM.manager.getOmniLogger().track(logs);
		YPM.manager.getRequestLogger().submit("267");
		
		// The extras are read again on every resume, so the id and label follow the current
		// intent. If businessName is missing, the label reads "  null is out of business", because
		// Java concatenates a null as the text null.
		m_businessId = getIntent().getStringExtra("businessId");
		m_businessName = getIntent().getStringExtra("businessName");
		((CheckBox)findViewById(R.id.mip_business_name)).setText("  " + m_businessName + " is out of business");
	}
	
	public void onDestroy() {
		
		// Closes any dialog still showing before the activity's window goes away.
		__dismissDialog();
		super.onDestroy();
	
	}
	
	
	/**
	 * <code>improveListing</code> makes an improve listing request through Syndication 
	 *
	 * @param name this field will be set if the name-box was changed
	 * @param address this field will be set if the address-box was changed
	 * @param phone this field will be set if the phonenumber-box was changed
	 * @param feedback this field will be set if the feedback-box was changed
	 * @param closedFlag this field will be set if the Out of business checkbox is checked
	 */	
	public void
	improveListing(String name, String address, String phone, String feedback, boolean closedFlag)
	{
		// The initial capacity of 3 is only a hint; the list holds 3 to 8 pairs. Example: a phone
		// of 555-0100 with the box checked gives five pairs: listing_id, ypid, phones, closed and
		// source.
		ArrayList<NameValuePair> listingHash = 
			new ArrayList<NameValuePair>(3);
		
		listingHash.add(new BasicNameValuePair("listing_improvement[listing_id]",m_businessId));
		listingHash.add(new BasicNameValuePair("listing_improvement[ypid]",m_businessId));
		
		// Blank fields are left out, so only values the user entered are sent. The arguments must
		// not be null; onClick passes trimmed field text.
		if (name.length() > 0) {
			listingHash.add(new BasicNameValuePair("listing_improvement[name]",name));
		}
		if (address.length() > 0) {
			listingHash.add(new BasicNameValuePair("listing_improvement[address]",address));
		}
		if (phone.length() > 0) {
			listingHash.add(new BasicNameValuePair("listing_improvement[phones]",phone));
		}
		if (feedback.length() > 0) {
			listingHash.add(new BasicNameValuePair("listing_improvement[feedback]",feedback));
		}
		if (closedFlag) {
			listingHash.add(new BasicNameValuePair("listing_improvement[closed]","true"));
		}

		listingHash.add(new BasicNameValuePair("listing_improvement[source]","YPMOBILE"));

		// Request id 0. onHTTPresponse never reads request_id, so any id would be handled the same
		// way.
		SyndicationRequest.submitImproveListing(m_syndication, this, 0, listingHash);		
	}
	
	// ================== implementation of TextWatcher ==================
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Runs after an edit in any of the four fields. Trimming makes whitespace-only text count
		// as empty, which keeps the button disabled.
		String bNameInput = nameEditText.getText().toString().trim();
		String bAddrInput = addrEditText.getText().toString().trim();
		String bPhoneInput = phoneEditText.getText().toString().trim();
		String bFeedbackInput = feedbackEditText.getText().toString().trim();
		boolean bClosedFlag = checkboxView.isChecked();
		
		if (bNameInput.length() <= 0 && bAddrInput.length() <= 0 && bPhoneInput.length() <= 0 && bFeedbackInput.length() <= 0 && bClosedFlag == false) 
		{
			// disable the submit button
			findViewById(R.id.improve_business_submit).setEnabled(false);
		} 
		else 
		{
			// enable the submit button
			findViewById(R.id.improve_business_submit).setEnabled(true);
		}
	}

	/*-------------------------------------------------------------*/
	@Override
	public void
	beforeTextChanged(CharSequence s, int start, int count, int after)
	{}

	/*-------------------------------------------------------------*/
	@Override
	public void
	onTextChanged(CharSequence s, int start, int before, int count)
	{}
	
	
	// ================== implementation of SyndicationCallback ==================
		
	/*-------------------------------------------------------------*/
	@Override
	public void 
	onHTTPresponse(SyndicationResponse response, int request_id) 
	{			
		// A null response leaves responseText null and statusCode at -1, which falls to the
		// default branch and shows an error dialog.
		String responseText = (response != null) ? response.getResponseText() : null;
		
		// status 201 is "Created" and 422 "Unprocessable Content"
		// but both are treated as a successful submission

		int statusCode = -1;
		if(response != null)
			statusCode = response.getStatusCode();
		
		switch(statusCode)
		{
			case HttpURLConnection.HTTP_CREATED: // successful submission 201
			case 422: // Unprocessed content (actually successful submission)
				
				String[][] logs = { { "pageName", "improve_confirmation" }, { "eVar17", "improve_confirmation" } }; 
				YPM.manager.getOmniLogger().track(logs);
				YPM.manager.getRequestLogger().submit("373");
				
				// show a success indicator with an ok button
				m_dialog = new AlertDialog.Builder(this).create();
				m_dialog.setTitle(getResources().getString(R.string.improve_listing_success_title));
				m_dialog.setMessage(getResources().getString(R.string.improve_listing_success_message));
				// The OK button logs the click and clears m_dialog. It then sets RESULT_CANCELED
				// as this activity's result, even though the submission succeeded, and closes the
				// screen.
				m_dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
				{	public void onClick(DialogInterface dialog, int which) 
					{
						// Track OK clicked
						String[][] logs = { { "prop6", "1347" }, { "prop8", "improve_confirmation" }, 
								{ "eVar6", "1347" }, { "eVar8", "improve_confirmation" } }; 
						YPM.manager.getOmniLogger().track(logs);						
						YPM.manager.getClickLogger().submit("1347");
						
						dialog.dismiss();
						m_dialog = null;
						
						// return home
						currentAct.setResult(RESULT_CANCELED);
						finish();
					}
				});

				break;
				
			default: 
				
				// ErrorDialogs builds the dialog from the status code and response text. Its OK
				// button is set here so that tapping it only closes the dialog and leaves the form
				// open for another try.
				m_dialog = ErrorDialogs.createDialog(this, statusCode, responseText);    
			
				// set the listener after creating the dialog
				m_dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_dialog = null;
					}
				});
				break;
		}
		
		// Both branches assign m_dialog, so it is not null here.
		m_dialog.show();
	}
	
	
	// ================== implementation of OnClickListener ==================

	@Override
	public void
	onClick(View view)
	{
		switch(view.getId()) {
		case R.id.improve_business_cancel:
			// return and do nothing
			finish();
			break;
		case R.id.improve_business_submit:

			String bNameInput = nameEditText.getText().toString().trim();
			String bAddrInput = addrEditText.getText().toString().trim();
			String bPhoneInput = phoneEditText.getText().toString().trim();
			String bFeedbackInput = feedbackEditText.getText().toString().trim();
			boolean bClosedFlag = checkboxView.isChecked();
			
			// Track click
			String[][] logs = { { "prop6", "184" }, { "prop8", "improve_this_listing" }, 
					{ "eVar6", "184" }, { "eVar8", "improve_this_listing" } }; 
			// The click is logged before the inputs are checked, so an empty submit is counted
			// too.
			YPM.manager.getOmniLogger().track(logs);						
			YPM.manager.getClickLogger().submit("184");
			
			// Can still be reached even though submit is normally disabled. For example, checking
			// and then unchecking the box leaves submit enabled with every input empty, and a tap
			// then shows Nothing has changed.
			if (bNameInput.length() == 0 && bAddrInput.length() == 0 && bPhoneInput.length() == 0 && 
				bFeedbackInput.length() == 0 && bClosedFlag == false)
				__alertDialog();
			else
				improveListing(bNameInput, bAddrInput, bPhoneInput, bFeedbackInput, bClosedFlag);
			break;
		default:
			break;
		}
	}
	
	/**
	 * <code>__alertDialog</code> shows an AlertDialog to the user if there is nothing changed in
	 * any of the fields.
	 */
	private void __alertDialog() {

	    // Any dialog already showing is closed first, so only one is on screen.
	    // setCancelable(false) means only the Ok button dismisses this one.
	    __dismissDialog();

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Nothing has changed")
	           .setCancelable(false)
	           .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                    m_dialog = null;
	               }
	           });
	    m_dialog = builder.create();
	    m_dialog.show();
	}
	
	private void __dismissDialog() {
		
	  // Leaves m_dialog set; the dialog listeners clear it when their button is tapped.
	  if (m_dialog == null) return;
	  if (m_dialog.isShowing()) {
	    m_dialog.dismiss();
	  }
	}
}
