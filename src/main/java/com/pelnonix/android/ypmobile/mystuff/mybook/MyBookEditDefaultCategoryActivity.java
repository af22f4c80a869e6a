/*
 * Lets the user switch a MyBook collection between private and shared, showing its share URL with
 * a copy button while it is shared. A toggle change moves m_sharedState to an in-progress value
 * and queues a task; sharing first makes sure the user is signed in and may ask for confirmation,
 * while unsharing always asks, and then a share task sets the visibility. Each finished or
 * abandoned request is reported to every live instance of this activity through a static registry,
 * and each instance queues a UI task that settles the state at 1 or 0 and redraws the views. The
 * changed category is put into the activity result and broadcast.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.pelnonix.android.ypmobile.YPContainerActivity;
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

public class MyBookEditDefaultCategoryActivity
	extends YPContainerActivity
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Task ids passed to execBG and execUI and routed back through runTask.
	 */
	private static final int TASK_SIGNINBEFORESHARE = 0,
		TASK_UPDATESHARE = 1,
		TASK_UPDATEUNSHARE = 2,
		TASK_UPDATESHAREDTOGGLE = 3,
		TASK_UPDATESHAREDVIEWS = 4;
	
	/**
	 * Every created and not yet destroyed instance of this activity, guarded by the class lock, so
	 * a share result reaches all open copies of the screen.
	 */
	private static Set<MyBookEditDefaultCategoryActivity> m_activeActivities;
	
	private FavoriteCategory m_category;
	// 0 = private, 1 = shared, 2 = unsharing in progress, 3 = sharing in progress
	private int m_sharedState;
	private final YPCST m_ypcst = new YPCST(this);
	private String m_ypcstRequestId;
	/**
	 * Result intent handed to setResult in onCreate; the share and unshare tasks later add the
	 * updated category to it under "category".
	 */
	private Intent m_result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerActiveActivity();
		
		m_category = getIntent().getParcelableExtra("category");
		m_result = new Intent();
		// Starts as shared (1) only when the category's scope is "PUBLIC" in any case; a null
		// category or any other scope gives private (0).
		m_sharedState = (m_category != null && "PUBLIC".equalsIgnoreCase(m_category.scope))
			? 1 : 0;
		
		// On recreation the saved category, state and result replace the values just derived from
		// the launch intent.
		if (savedInstanceState != null)
		{
			m_category = (FavoriteCategory) savedInstanceState.getParcelable("category");
			m_sharedState = savedInstanceState.getInt("sharedState");
			m_result = (Intent) savedInstanceState.getParcelable("result");
		}
		
		setContentView(R.layout.mybook_edit_default_category);
		View root = getWindow().getDecorView();
		ViewUtil.<View>addOnClickListeners(root, LogClickListener.get(this));
		setupShareViews();
		setResult(RESULT_OK, m_result);
		
		// Page views are logged only on first creation, not again after a configuration change
		// restores the activity.
		if (savedInstanceState == null)
		{
			logADMSPageView();
			logYPCSTPageView();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Toolbar toolbar = getActionBarToolbar();
		toolbar.setTitle(getString(R.string.page_title_edit_collection));
		enableToolbarBackButton();
		toolbar.setTag(2131689547, getADMSPageName());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("category", m_category);
		outState.putInt("sharedState", m_sharedState);
		outState.putParcelable("result", m_result);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterActiveActivity();
	}
	
	private void registerActiveActivity()
	{
		// The set is created lazily under the class lock, since every instance shares it.
		synchronized (MyBookEditDefaultCategoryActivity.class)
		{
			if (m_activeActivities == null)
				m_activeActivities = new HashSet<MyBookEditDefaultCategoryActivity>();
			m_activeActivities.add(this);
		}
	}
	
	private void unregisterActiveActivity()
	{
		synchronized (MyBookEditDefaultCategoryActivity.class)
		{
			if (m_activeActivities != null)
				m_activeActivities.remove(this);
		}
	}
	
	private void setupShareViews()
	{
		// With no category the URL text ends in an empty string, and the copy button carries that
		// empty string as its tag.
		String sharedUrl = (m_category != null) ? m_category.sharedUrl : "";
		
		View sharedUrlView = findViewById(R.id.shared_url);
		((TextView)sharedUrlView).setText("Collection URL:\n" + sharedUrl);
		
		sharedUrlView = findViewById(R.id.shared_clipboard);
		// The copy button keeps the URL in its tag, which onClickShareClipboard reads back.
		sharedUrlView.setTag(sharedUrl);
		
		updateShareViews();
	}
	
	private void updateShareViews()
	{
		boolean toggleOn = false, spinnerOn = false;
		
		// Maps the state to the views: 0 gives toggle off with no spinner, 1 gives toggle on, 2
		// gives toggle off with a spinner, and 3 gives toggle on with a spinner. Any other value
		// falls back to off with no spinner.
		switch (m_sharedState)
		{
		case 1: toggleOn = true; spinnerOn = false; break;
		case 2: toggleOn = false; spinnerOn = true; break;
		case 3: toggleOn = true; spinnerOn = true; break;
		}
		
		setSharedToggle(toggleOn);
		showSharedSpinner(spinnerOn);
		// The URL row is visible only in the settled shared state 1.
		showSharedUrl(toggleOn && !spinnerOn);
	}
	
	private void setSharedToggle(boolean toggleOn)
	{
		View toggle = findViewById(R.id.shared_toggle);
		((Switch)toggle).setOnCheckedChangeListener(null);
		((Switch)toggle).setChecked(toggleOn);
		((Switch)toggle).setOnCheckedChangeListener(LogClickListener.get(this));
	}
	
	private void showSharedSpinner(boolean on)
	{
		View view = findViewById(R.id.shared_progress);
		view.setVisibility(on ? View.VISIBLE : View.GONE);
	}
	
	private void showSharedUrl(boolean on)
	{
		View view = findViewById(R.id.shared_clipboard);
		view.setVisibility(on ? View.VISIBLE : View.GONE);
		
		// The container gets 8dp of bottom padding while the URL row is shown and none while it is
		// hidden.
		int paddingPx = ViewUtil.convertDp(on ? 8 : 0, this);
		view = findViewById(R.id.shared_container);
		view.setPadding(0, 0, 0, paddingPx);
	}
	
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.shared_label: onClickShareLabel(view); break;
		case R.id.shared_clipboard: onClickShareClipboard(view); break;
		}
	}
	
	private void onClickShareLabel(View view)
	{
		View toggle = findViewById(R.id.shared_toggle);
		if (toggle != null)
			((Switch)toggle).toggle();
	}
	
	private void onClickShareClipboard(View view)
	{
		String url = (String)view.getTag();
		AppUtil.copyClipboard(this, url);
		Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
		case R.id.shared_toggle: onCheckedChangedShareToggle(isChecked); break;
		}
	}
	
	private void onCheckedChangedShareToggle(boolean isChecked)
	{
		// Without a category there is no code to send, so toggling does nothing.
		if (m_category == null) return;
		
		switch (m_sharedState)
		{
		// Only a change away from the settled state starts a request. For example, in state 0 a
		// check moves to 3 and starts sign-in and sharing, while an uncheck in state 0 is ignored.
		case 0:
			if (isChecked)
			{
				m_sharedState = 3;
				showSharedSpinner(true);
				execBG(TASK_SIGNINBEFORESHARE);
			}
			break;
		case 1:
			if (!isChecked)
			{
				m_sharedState = 2;
				showSharedSpinner(true);
				execBG(TASK_UPDATEUNSHARE);
			}
			break;
		case 2:
		// While a request is pending the switch is set back to the value it had before this
		// change.
		case 3:
			// a request is pending, revert the user's toggle
			execUI(TASK_UPDATESHAREDTOGGLE, !isChecked);
			break;
		}
	}
	
	@Override
	public void runTask(int taskId, Object...params)
	{
		switch (taskId)
		{
		case TASK_SIGNINBEFORESHARE: runTaskSignInBeforeShare(params); break;
		case TASK_UPDATESHARE: runTaskShareCategory(params); break;
		case TASK_UPDATEUNSHARE: runTaskUnshareCategory(params); break;
		case TASK_UPDATESHAREDTOGGLE: runTaskSharedToggle(params); break;
		case TASK_UPDATESHAREDVIEWS: runTaskSharedUpdate(params); break;
		}
	}
	
	private void runTaskSignInBeforeShare(Object... params)
	{
		boolean started = false;
		try
		{
			User user = Data.appSession().getUser();
			boolean signedIn = false;
			// When no one is signed in, the join and landing flow runs, and signedIn records that
			// a new sign-in was tried.
			if (user == null || !user.isSignedInToYP())
			{
				user = new JoinLandingActivityTask(this).execute();
				signedIn = true;
			}
			
			// If the user is still not signed in, the method returns without sharing, and the
			// finally block reports failure so the toggle drops back to private.
			if (user == null || !user.isSignedInToYP())
				return;
			
			if (signedIn)
				YPBroadcast.myBookSignedIn(this);
			
			// After a fresh sign-in the collection is fetched again with offset and limit 0, and
			// m_category is replaced by the parsed "collection" object.
			if (signedIn)
			{
				MyBookCollectionGetTask task = new MyBookCollectionGetTask(this);
				task.setOffset(0);
				task.setLimit(0);
				task.setCollection(m_category.code);
				JSONObject result = task.execute();
				m_category = FavoriteCategory.parse(result.optJSONObject("collection"));
			}
			
			// started is set before sharing is queued, so the finally block reports failure only
			// when sharing was never reached.
			started = true;
			execBG(TASK_UPDATESHARE);
		}
		catch (Exception ex)
		{
			showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
			ex.printStackTrace();
		}
		finally
		{
			if (!started)
				notifyCategoryShared(false);
		}
	}
	
	private void runTaskShareCategory(Object... params)
	{
		boolean success = false;
		try
		{
			// The confirmation appears only while this setting is true. Accepting it sets it to
			// false so later shares skip it, and any other button ends the method with a failure
			// report.
			if (Data.appSettings().myBookSharePrompt().get())
			{
				try
				{
					DialogTask dt = new DialogTask(this);
					dt.setDialog(MyBookShareCollectionDialog.class);
					int id = dt.execute();
					if (id != DialogInterface.BUTTON_POSITIVE)
					{
						logClickShareDialog(false);
						return;
					}
					logClickShareDialog(true);
					Data.appSettings().myBookSharePrompt().set(false);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			try
			{
				MyBookCollectionsShareTask task = new MyBookCollectionsShareTask(this);
				task.setCollection(m_category.code);
				task.setVisibility(true);
				task.execute();
				logClickShareToggle(true);
				success = true;
				
				m_category.scope = "PUBLIC";
				m_result.putExtra("category", m_category);
				YPBroadcast.myBookChanged(this);
				YPBroadcast.myBookScopeChanged(this, m_category);
			}
			catch (Exception ex)
			{
				showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
				ex.printStackTrace();
			}
		}
		finally
		{
			// success is true only after the server call returned, so a cancel or a network error
			// settles the state back to private.
			notifyCategoryShared(success);
		}
	}
	
	private void runTaskUnshareCategory(Object... params)
	{
		// Here the flag means the collection is still shared: it stays true when the dialog is
		// dismissed or the request fails, and becomes false only after the unshare succeeds, so
		// the state settles at 0.
		boolean success = true;
		try
		{
			try
			{
				// The unshare confirmation is shown every time, and a dialog failure still lets
				// the unshare proceed.
				DialogTask dt = new DialogTask(this);
				dt.setDialog(MyBookUnshareCollectionDialog.class);
				int id = dt.execute();
				if (id != DialogInterface.BUTTON_POSITIVE)
					return;
				logClickUnshareDialog(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			try
			{
				MyBookCollectionsShareTask task = new MyBookCollectionsShareTask(this);
				task.setCollection(m_category.code);
				task.setVisibility(false);
				task.execute();
				logClickShareToggle(false);
				success = false;
				
				m_category.scope = "PRIVATE";
				m_result.putExtra("category", m_category);
				YPBroadcast.myBookChanged(this);
				YPBroadcast.myBookScopeChanged(this, m_category);
			}
			catch (Exception ex)
			{
				showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
				ex.printStackTrace();
			}
		}
		finally
		{
			notifyCategoryShared(success);
		}
	}
	
	private void runTaskSharedToggle(Object... params)
	{
		// The params hold a single Boolean, the checked value to show without starting a request.
		boolean isChecked = (Boolean)params[0];
		setSharedToggle(isChecked);
	}
	
	private void runTaskSharedUpdate(Object... params)
	{
		boolean isActive = (Boolean)params[0];
		
		// Ends any in-progress state: true settles at shared (1), false at private (0).
		// setupShareViews then rereads the URL from m_category, which the sign-in path may have
		// replaced.
		m_sharedState = isActive ? 1 : 0;
		setupShareViews();
	}
	
	private void notifyCategoryShared(boolean success)
	{
		// The loop runs under the same lock as registration, so no instance can be added or
		// removed while results are sent; with no live instances nothing happens.
		synchronized (MyBookEditDefaultCategoryActivity.class)
		{
			if (m_activeActivities == null)
				return;
			if (m_activeActivities.isEmpty())
				return;
			
			for (MyBookEditDefaultCategoryActivity activity : m_activeActivities)
				activity.onCategoryShared(success);
		}
	}
	
	private void onCategoryShared(boolean success)
	{
		execUI(TASK_UPDATESHAREDVIEWS, success);
	}
	
	private String getADMSPageName()
	{
		// For example, a category with code "abc" gives "mybook_abc_collection".
		return m_category != null ? "mybook_" + m_category.code + "_collection" : "mybook_default_collection";
	}
	
	private String getYPCSTPageId()
	{
		return m_category == null ? "735" : "746";
	}
	
	private void logADMSPageView()
	{
		String pageName = getADMSPageName();
		
		Bundle data = new Bundle();
		data.putString("pageName", pageName);
		
		Log.admsPageView(this, data);
	}
	
	private void logYPCSTPageView()
	{
		String pageId = getYPCSTPageId();
		
		// A new random request id is set before the page request, so this page view and later link
		// clicks carry the same id.
		m_ypcstRequestId = UUID.randomUUID().toString();
		m_ypcst.setRequestId(m_ypcstRequestId);
		m_ypcst.request(pageId);
	}
	
	private void logClickShareDialog(boolean okcancel)
	{
		String pageName = getADMSPageName();
		String linkId = okcancel ? "592" : "591";
		
		Bundle data = new Bundle();
		data.putString("eVar6", linkId);
		data.putString("prop6", linkId);
		data.putString("eVar8", pageName);
		data.putString("prop8", pageName);
		
		Log.admsClick(this, data);
		m_ypcst.linkClick(linkId);
	}
	
	private void logClickUnshareDialog(boolean okcancel)
	{
		String pageName = getADMSPageName();
		// Only ever called with true here, so the link id is always "391".
		String linkId = okcancel ? "391" : "";
		
		Bundle data = new Bundle();
		data.putString("eVar6", linkId);
		data.putString("prop6", linkId);
		data.putString("eVar8", pageName);
		data.putString("prop8", pageName);
		
		Log.admsClick(this, data);
		m_ypcst.linkClick(linkId);
	}
	
	private void logClickShareToggle(boolean toShare)
	{
		String pageName = getADMSPageName();
		String linkId = toShare ? "585" : "586";
		
		Bundle data = new Bundle();
		data.putString("eVar6", linkId);
		data.putString("prop6", linkId);
		data.putString("eVar8", pageName);
		data.putString("prop8", pageName);
		
		Log.admsClick(this, data);
		m_ypcst.linkClick(linkId);
	}
}
