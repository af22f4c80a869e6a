/*
 * Lets the user switch one MyBook collection between public and private sharing, and shows its
 * share URL with a copy-to-clipboard action. The category comes from the launching Intent. It is
 * saved across recreation together with a four-value share state and a result Intent. A toggle
 * flip moves the state from OFF or ON to a pending TURN_ON or TURN_OFF and queues background work:
 * sign-in, an optional refetch, an optional prompt and the share request, or else a confirm dialog
 * and the unshare request. Every path ends in notifyCategoryShared, which queues a UI update on
 * each live instance that settles the state on ON or OFF and redraws the views.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.dialog.MyBookShareCollectionDialog;
import com.pelnonix.android.ypmobile.dialog.MyBookUnshareCollectionDialog;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.YPCST;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsShareTask;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MyBookEditDefaultCategoryActivity extends YPMenuActivity implements
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

	/**
	 * Task ids dispatched by runTask. Sign-in, share and unshare are queued through execBG; the
	 * toggle revert and the state update are queued through execUI.
	 */
	private static final int TASK_SIGN_IN_BEFORE_SHARE = 0;
	private static final int TASK_SHARE_CATEGORY = 1;
	private static final int TASK_UNSHARE_CATEGORY = 2;
	private static final int TASK_SHARED_TOGGLE = 3;
	private static final int TASK_SHARED_UPDATE = 4;
	
	/**
	 * OFF and ON are settled states. TURN_OFF and TURN_ON mean a request is pending; while
	 * pending, the spinner shows and any toggle flip is reverted.
	 */
	private static final int SHARE_STATE_OFF = 0;
	private static final int SHARE_STATE_ON = 1;
	private static final int SHARE_STATE_TURN_OFF = 2;
	private static final int SHARE_STATE_TURN_ON = 3;
	
	/**
	 * Holds every instance between onCreate and onDestroy, guarded by the class lock, so a
	 * finished share or unshare updates all open instances.
	 */
	private static Set<MyBookEditDefaultCategoryActivity> m_activeActivities;
	
	private final YPCST m_ypcst = new YPCST(this);
	
	private String m_ypcstRequestId;
	/**
	 * The Intent handed to setResult in onCreate; a successful share or unshare puts the updated
	 * category into it under "category".
	 */
	private Intent m_result;
	private FavoriteCategory m_category;

	/**
	 * Holds one of the SHARE_STATE_ values; it is saved and restored across recreation.
	 */
	private int m_sharedState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerActiveActivity();
		
		m_category = (FavoriteCategory) getIntent().getParcelableExtra("category");
		m_result = new Intent();
		// The initial state comes from the category scope, compared ignoring case: "PUBLIC" gives
		// ON, and any other scope or a missing category gives OFF. Saved state below overrides it.
		m_sharedState = (m_category != null && "PUBLIC".equalsIgnoreCase(m_category.scope)) ? SHARE_STATE_ON : SHARE_STATE_OFF;
		if (savedInstanceState != null) {
			m_category = savedInstanceState.getParcelable("category");
			m_sharedState = savedInstanceState.getInt("sharedState");
			m_result = savedInstanceState.getParcelable("result");
		}
		
		setContentView(R.layout.mybook_collection_edit_activity);
		
		// Routes clicks under the decor view through LogClickListener; onClick below receives
		// those for the label and the clipboard row.
		View root = getWindow().getDecorView();
    	ViewUtil.addOnClickListeners(
    			root,
    			LogClickListener.get(this));
    	
    	setupShareViews();
    	
		// The result is RESULT_OK even when nothing changes; the category extra is only added
		// after a successful request.
		setResult(Activity.RESULT_OK, m_result);
	    
		// Only a fresh start logs the YPCST page view, so recreation does not log again with a new
		// request id.
		if (savedInstanceState == null) {
			logYPCSTPageView();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!isRecreating()) {
			logADMSPageView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Toolbar toolbar = getActionBarToolbar();
		toolbar.setTitle(getString(R.string.page_title_edit_collection));
		enableToolbarBackButton();
		
		// Tags the toolbar with the ADMS page name under a fixed key.
		toolbar.setTag(2131689531, getADMSPageName());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("category", m_category);
		outState.putInt("sharedState", m_sharedState);
		outState.putParcelable("result", m_result);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterActiveActivity();
	}
	
	/**
	 * Creates the shared set lazily on first use; because it is a HashSet, adding the same
	 * instance twice keeps one entry.
	 */
	private void registerActiveActivity() {
		synchronized (MyBookEditDefaultCategoryActivity.class) {
			if (m_activeActivities == null) {
				m_activeActivities = new HashSet<MyBookEditDefaultCategoryActivity>();
			}
			
			m_activeActivities.add(this);
		}
	}
	
	private void unregisterActiveActivity() {
		synchronized (MyBookEditDefaultCategoryActivity.class) {
			if (m_activeActivities != null) {
				m_activeActivities.remove(this);
			}
		}
	}
	
	private void setupShareViews() {
		// With no category, an empty URL is shown and later copied.
		String sharedUrl =
		    (m_category != null ? m_category.sharedUrl : "");

		View sharedUrlView = findViewById(R.id.url);
		
		((TextView)sharedUrlView).setText("Collection URL:\n" + sharedUrl);
		
		sharedUrlView = findViewById(R.id.url_clipboard);
		// The clipboard row keeps the URL as its tag; onClickShareClipboard reads it back from
		// there.
		sharedUrlView.setTag(sharedUrl);

		updateShareViews();
	}
	
	/**
	 * Maps the state to three flags: switch checked, spinner shown, and URL row shown. For
	 * example, TURN_ON gives checked and spinning with the URL hidden, because the URL row shows
	 * only when checked and not spinning. An unknown state leaves all three false.
	 */
	private void updateShareViews() {
		boolean isChecked = false;
		boolean isSpinning = false;
		switch (m_sharedState) {
			case SHARE_STATE_OFF:
				isChecked = false;
				isSpinning = false;
				break;
			case SHARE_STATE_ON:
				isChecked = true;
				isSpinning = false;
				break;
			case SHARE_STATE_TURN_OFF:
				isChecked = false;
				isSpinning = true;
				break;
			case SHARE_STATE_TURN_ON:
				isChecked = true;
				isSpinning = true;
				break;
			default:
				break;
		}

		showSharedToggle(isChecked);
		showSharedSpinner(isSpinning);
		showSharedUrl(isChecked && !isSpinning);
	}
	
	/**
	 * Detaches the listener before setChecked, so the programmatic change does not re-enter
	 * onCheckedChanged and start another request. It then reattaches the logging listener.
	 */
	private void showSharedToggle(boolean show) {
		View toggle = findViewById(R.id.share_toggle);
		
		((Switch)toggle).setOnCheckedChangeListener(null);
		((Switch)toggle).setChecked(show);
		((Switch)toggle).setOnCheckedChangeListener(LogClickListener.get(this));
	}

	private void showSharedSpinner(boolean show) {
		View spinner = findViewById(R.id.share_progress);
		spinner.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private void showSharedUrl(boolean show) {
		View sharedUrlView = findViewById(R.id.url_clipboard);
		sharedUrlView.setVisibility(show ? View.VISIBLE : View.GONE);
		
		// Adds 8dp of bottom padding under the toggle row only while the URL row is visible.
		final int padding = ViewUtil.convertDp(show ? 8 : 0, MyBookEditDefaultCategoryActivity.this);
		sharedUrlView = findViewById(R.id.share_toggle_content);
		sharedUrlView.setPadding(0,  0, 0, padding);
	}

	@Override
    public void onClick(View view) {
	    switch (view.getId()) {
	    	case R.id.share_toggle_label:
	    		onClickShareLabel(view);
	    		break;
	    	case R.id.url_clipboard:
	    		onClickShareClipboard(view);
	    		break;
	    	default:
	    }
    }
	
	/**
	 * Tapping the label flips the switch, which then goes through onCheckedChanged just like a
	 * direct tap.
	 */
	private void onClickShareLabel(View view) {
		View toggleSwitch = findViewById(R.id.share_toggle);
		if (toggleSwitch != null) {
			((Switch)toggleSwitch).toggle();
		}
	}
	
	private void onClickShareClipboard(View view) {
		String clip = (String) view.getTag();
		AppUtil.copyClipboard(this, clip);
		Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
	}
	
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    switch (buttonView.getId()) {
	    	case R.id.share_toggle:
	    		onCheckedChangedShareToggle(isChecked);
	    		break;
	    	default:
	    }
    }
	
	private void onCheckedChangedShareToggle(boolean isChecked) {
		// Flips are ignored when no category was passed.
		if (m_category != null) {
			switch (m_sharedState) {
				case SHARE_STATE_OFF:
					// Only an OFF-to-checked flip starts sharing; an unchecked event while OFF is
					// ignored.
					if (isChecked) {
						m_sharedState = SHARE_STATE_TURN_ON; // turn on pending
						showSharedSpinner(true);
						execBG(TASK_SIGN_IN_BEFORE_SHARE);
					}
					break;
				case SHARE_STATE_ON:
					if (!isChecked) {
						m_sharedState = SHARE_STATE_TURN_OFF; // turn off pending
						showSharedSpinner(true);
						execBG(TASK_UNSHARE_CATEGORY);
					}
					break;
				case SHARE_STATE_TURN_OFF:
				case SHARE_STATE_TURN_ON:
					execUI(TASK_SHARED_TOGGLE, !isChecked); // revert toggle while a change is pending
					break;
				default:
			}
		}
	}

	@Override
    public void runTask(int id, Object... params) {
	    switch (id) {
	    	case TASK_SIGN_IN_BEFORE_SHARE:
	    		runTaskSignInBeforeShare(params);
	    		break;
	    	case TASK_SHARE_CATEGORY:
				runTaskShareCategory(params);
				break;
	    	case TASK_UNSHARE_CATEGORY:
	    		runTaskUnshareCategory(params);
	    		break;
	    	case TASK_SHARED_TOGGLE:
	    		runTaskSharedToggle(params);
	    		break;
	    	case TASK_SHARED_UPDATE:
	    		runTaskSharedUpdate(params);
	    		break;
	    	default:
	    }
    }
	
	/**
	 * Ensures the user is signed in before sharing. If there is no signed-in user,
	 * JoinLandingActivityTask runs and the user it returns is checked again. Only after that
	 * sign-in is the collection refetched by code, and m_category replaced from the response's
	 * "collection" object. Success chains to TASK_SHARE_CATEGORY, which then reports the outcome.
	 * Any other exit, including a failed sign-in or an exception, notifies false so the state
	 * returns to OFF.
	 */
	private void runTaskSignInBeforeShare(Object... params) {
		User user = null;
		boolean signedIn = false;
		boolean processing = false;
		try {
			user = Data.appSession().getUser();
			if (user == null || !user.isSignedInToYP()) {
				user = new JoinLandingActivityTask(this).execute();
				// signedIn marks that the sign-in flow ran in this call, not that it succeeded;
				// the check below decides that.
				signedIn = true;
			}
			
			if (user != null && user.isSignedInToYP()) {
    			if (signedIn) {
    				YPBroadcast.myBookSignedIn(this);
    			}
    			
    			if (signedIn) {
    			    MyBookCollectionGetTask mbcgt = new MyBookCollectionGetTask(this);
    			    mbcgt.setOffset(0);
    			    // Offset and limit are both 0; only the "collection" object of the reply is
    			    // used.
    			    mbcgt.setLimit(0);
    			    mbcgt.setCollection(m_category.code);
    			    JSONObject json = mbcgt.execute();
    			    m_category = FavoriteCategory.parse(json.optJSONObject("collection"));
    			}
    			
    			// Set before execBG so the finally block does not report failure; the share task
    			// reports the outcome itself.
    			processing = true;
    			execBG(TASK_SHARE_CATEGORY);
			}
		} catch (Exception e) {
			showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
			e.printStackTrace();
		} finally {
			if (!processing) {
				notifyCategoryShared(false);
			}
		}
	}
	
	/**
	 * Asks for confirmation only while the myBookSharePrompt setting is true, and accepting clears
	 * the setting so later shares skip the dialog. Cancelling returns early and the finally block
	 * reports false. An exception from the dialog itself is printed and the share goes ahead. On
	 * success the scope becomes "PUBLIC", the result Intent gets the category, and change
	 * broadcasts go out.
	 */
	private void runTaskShareCategory(Object... params) {
		boolean isShared = false;
		try {
			if (Data.appSettings().myBookSharePrompt().get()) {
				try {
					DialogTask dt = new DialogTask(this);
					dt.setDialog(MyBookShareCollectionDialog.class);
					if (dt.execute() == Activity.RESULT_OK) {
						logClickShareDialog(true);
						Data.appSettings().myBookSharePrompt().set(false);			
					} else {
						logClickShareDialog(false);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			
			try {
				MyBookCollectionsShareTask mbcst = new MyBookCollectionsShareTask(this);
				mbcst.setCollection(m_category.code);
				mbcst.setVisibility(true);
				mbcst.execute();
				
				logClickShareToggle(true);
				
				isShared = true;
				m_category.scope = "PUBLIC";
				m_result.putExtra("category", (Parcelable) m_category);
				YPBroadcast.myBookChanged(this);
				YPBroadcast.myBookScopeChanged(this, m_category);
			} catch (Exception e) {
				showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
				e.printStackTrace();
			}
		} finally {
			// Runs on every exit, so a pending TURN_ON always settles on ON or OFF.
			notifyCategoryShared(isShared);
		}
	}
	
	private void runTaskUnshareCategory(Object... params) {
		// Starts true so a cancelled dialog or a failed request settles the state back on ON.
		boolean isShared = true;
		try {
			try {
				DialogTask dt = new DialogTask(this);
				dt.setDialog(MyBookUnshareCollectionDialog.class);
				if (dt.execute() == Activity.RESULT_OK) {
					logClickUnshareDialog(true);
				} else {
					// Don't do anything on Cancel
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				MyBookCollectionsShareTask mbcst = new MyBookCollectionsShareTask(this);
				mbcst.setCollection(m_category.code);
				mbcst.setVisibility(false);
				mbcst.execute();
				
				logClickShareToggle(false);
				
				isShared = false;
				m_category.scope = "PRIVATE";
				m_result.putExtra("category", (Parcelable) m_category);
				YPBroadcast.myBookChanged(this);
				YPBroadcast.myBookScopeChanged(this, m_category);
			} catch (Exception e) {
				showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
				e.printStackTrace();
			}
		} finally {
			notifyCategoryShared(isShared);
		}
	}
	
	private void runTaskSharedToggle(Object... args) {
		// args[0] is the Boolean the switch should show, as passed by onCheckedChangedShareToggle.
		boolean isChecked = (Boolean) args[0];
		
		showSharedToggle(isChecked);
	}
	
	/**
	 * Settles the pending state, then redraws the URL text, switch, spinner and URL row from
	 * m_category.
	 */
	private void runTaskSharedUpdate(Object... args) {
		boolean isShared = (Boolean) args[0];
		m_sharedState = isShared ? SHARE_STATE_ON : SHARE_STATE_OFF;
		setupShareViews();
	}
	
	// sync
	private void notifyCategoryShared(boolean isShared) {
		// Holds the class lock while calling every registered instance, this one included; each
		// call only queues a UI task.
		synchronized (MyBookEditDefaultCategoryActivity.class) {
			if (m_activeActivities != null && !m_activeActivities.isEmpty()) {
				for (MyBookEditDefaultCategoryActivity activity : m_activeActivities) {
					activity.onCategoryShared(isShared);
				}
			}
		}
	}
	
	private void onCategoryShared(boolean isShared) {
		execUI(TASK_SHARED_UPDATE, isShared);
	}

	/* ADMS/YPCST */
	private String getADMSPageName() {
		// For example, code "abc" gives "mybook_abc_collection".
		return (m_category != null)
		    ? "mybook_" + m_category.code + "_collection"
		    : "mybook_default_collection";
	}
	
	private String getYPCSTPageId() {
		// Picks one of two fixed page ids, depending on whether a category was passed.
		return (m_category == null) ? "735" : "746";
	}
	
	private void logADMSPageView() {
		String admsPageName = getADMSPageName();
        Bundle adms = new Bundle();
        adms.putString("pageName", admsPageName);
        Log.admsPageView(this, adms);
	}
	
	private void logYPCSTPageView() {
		String ypcstPageId = getYPCSTPageId();
		// A new random request id is generated per page view and set on m_ypcst before the page
		// request.
		m_ypcstRequestId = UUID.randomUUID().toString();
		m_ypcst.setRequestId(m_ypcstRequestId);
		m_ypcst.request(ypcstPageId);
	}
	
	/**
	 * All three click loggers build the same bundle: the link id goes in prop6 and eVar6, and the
	 * page name in prop8 and eVar8. The bundle goes to ADMS, and the link id is also sent as a
	 * YPCST link click. Here the id depends on OK versus cancel.
	 */
	private void logClickShareDialog(boolean okcancel) {
		String pageName = getADMSPageName();
		String linkId = okcancel ? "592" : "591";
		Bundle adms = new Bundle();
		adms.putString("prop6", linkId);
		adms.putString("eVar6", linkId);
		adms.putString("prop8", pageName);
		adms.putString("eVar8",  pageName);
		Log.admsClick(this, adms);
		m_ypcst.linkClick(linkId);
	}
	
	private void logClickUnshareDialog(boolean okcancel) {
		String pageName = getADMSPageName();
		String linkId = okcancel ? "391" : "";
		Bundle adms = new Bundle();
		adms.putString("prop6", linkId);
		adms.putString("eVar6", linkId);
		adms.putString("prop8", pageName);
		adms.putString("eVar8",  pageName);
		Log.admsClick(this, adms);
		m_ypcst.linkClick(linkId);
	}
	
	/**
	 * Called only after the share or unshare request has succeeded.
	 */
	private void logClickShareToggle(boolean share) {
		String pageName = getADMSPageName();
		String linkId = share ? "585" : "586";
		Bundle adms = new Bundle();
		adms.putString("prop6", linkId);
		adms.putString("eVar6", linkId);
		adms.putString("prop8", pageName);
		adms.putString("eVar8",  pageName);
		Log.admsClick(this, adms);
		m_ypcst.linkClick(linkId);
	}
}
