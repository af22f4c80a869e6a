/*
 * Builds a base screen whose content sits in a DrawerLayout with a slide-out navigation menu, and
 * manages the shared toolbar: its navigation icon, the optional promo spinner, the dual-action
 * text items and the single options item. onCreate builds the drawer, inflates the menu and fills
 * its header from the session user, and registers a session listener that rebuilds the header when
 * the user changes. Menu clicks go through onMenuItemClicked, which closes the drawer and opens
 * the matching screen. Sign-in and join results come back through onActivityResult, which uploads
 * reviews saved on the device and may show the verification dialog. Slower work runs as MyTask
 * instances on Tasks' background queue.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.localytics.android.Localytics;
import com.pelnonix.android.app.LocalBroadcast;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.RatingAttribute;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserBadge;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.MenuSession;
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog;
import com.pelnonix.android.ypmobile.dialog.SignOutConfirmationDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent;
import com.pelnonix.android.ypmobile.intent.FCIntent;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent;
import com.pelnonix.android.ypmobile.intent.LocationIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOnboardingIntent;
import com.pelnonix.android.ypmobile.intent.MyBookTabsIntent;
import com.pelnonix.android.ypmobile.intent.MyHistoryIntent;
import com.pelnonix.android.ypmobile.intent.PTADashBoardIntent;
import com.pelnonix.android.ypmobile.intent.ProfileIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.intent.SettingsIntent;
import com.pelnonix.android.ypmobile.intent.ShareAppIntent;
import com.pelnonix.android.ypmobile.intent.SignInIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.ToolbarLogging;
import com.pelnonix.android.ypmobile.task.SubmitReviewTask;
import com.pelnonix.android.ypmobile.util.AnimationUtils;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.CustomSpinner;
import com.pelnonix.android.ypmobile.util.LocalStorageUtil;
import com.pelnonix.android.ypmobile.util.PTAUtils;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.adapters.SimpleSpinnerAdapter;
import com.pelnonix.android.ypmobile.util.TopCategoryUtils;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Subclasses call setContentView after super.onCreate; the overrides below put their layout into
 * the drawer's content frame, not into the window itself.
 */
public abstract class YPMenuActivity extends YPActivity
{
	/**
	 * Taken from the shared Volley request queue in onCreate, so it is null until onCreate has
	 * run.
	 */
	public ImageLoader mNetworkImageLoader;
	
	private boolean m_menuDisabled;
	/**
	 * Set whenever setMenuView rebuilds the header and cleared on sign-out; onMenuItemClickedUser
	 * reads it to decide whether opening the account items rotates the arrow.
	 */
	private boolean m_isUserSignedIn;
	/**
	 * The DrawerLayout from createRootView; child 0 is the content frame and child 1 is the menu
	 * frame, and getContentView, getMenuView and the DrawerLayout casts all depend on that order.
	 */
	private ViewGroup m_rootView;
	/**
	 * Stays 0 until setMenuButton is called; onMenuOpened broadcasts this id only when it is
	 * non-zero.
	 */
	private int m_menuButtonViewId;
	/**
	 * The scroll view inside the inflated menu layout, used to save and restore the menu's scroll
	 * position; it is null if the layout has no layout_nav_scroll view.
	 */
	private ScrollView mNavItemsScrollView;
	/**
	 * Created in createRootView, before any subclass can call setMenuButton, so setupMenuSlider
	 * can hand it the icon layer that slides.
	 */
	private MyDrawerListener m_drawerListener;
	private MySessionListener m_sessionListener;
	/**
	 * Filled lazily by getActionBarToolbar; it stays null until a layout containing R.id.toolbar
	 * has been set, and every toolbar helper checks for that.
	 */
	private Toolbar mActionBarToolbar;
	/**
	 * Set only by getToolbarSpinner; updateSpinnerAdapter does nothing before that.
	 */
	private CustomSpinner m_Spinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The drawer goes in through super.setContentView because this class's own overrides
		// insert into the content frame, and that frame is a child of this root view.
		m_rootView = createRootView();
		super.setContentView(m_rootView);
		mNetworkImageLoader = VolleyRequestQueue.getInstance(this).getImageLoader();
		
		// Looks up the toolbar in the window as it is now; if no toolbar is found, each
		// setContentView override repeats the lookup after the subclass's layout is added.
		getActionBarToolbar();
		
		// Initialize menu.
		
		setMenuView(R.layout.menu);
		// Must run after the menu layout is inflated, because it looks up the header and item
		// views by id.
		setMenuView();
		
		if (savedInstanceState != null)
		{
			// Reopens the drawer if it was open when state was saved.
			setMenuOpen(savedInstanceState.getBoolean("menuOpen"));
		}
		// One listener serves both sessions and is removed in onDestroy, so the destroyed activity
		// gets no further callbacks.
		m_sessionListener = new MySessionListener();
		Data.appSession().addListener(m_sessionListener);
		Data.menuSession().addListener(m_sessionListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("menuOpen", isMenuOpen());
		if (mNavItemsScrollView != null)
		{
			// Stored as {x, y} and read back in onRestoreInstanceState.
			outState.putIntArray("nav_scroll_position",
					new int[] {mNavItemsScrollView.getScrollX(), mNavItemsScrollView.getScrollY()});
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		final int[] scrollPos = savedInstanceState.getIntArray("nav_scroll_position");
		if (scrollPos != null && mNavItemsScrollView != null)
		{
			// Posting defers the scroll until after the current layout pass, once the menu has
			// content to scroll to.
			mNavItemsScrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					mNavItemsScrollView.scrollTo(scrollPos[0], scrollPos[1]);
				}
			});
			
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with the two addListener calls in onCreate.
		super.onDestroy();
		Data.appSession().removeListener(m_sessionListener);
		Data.menuSession().removeListener(m_sessionListener);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Screens give every view of their window their own click listener in onCreate, the menu's
		// too; the menu items get the menu's handler back.
		ViewUtil.addOnClickListeners(getMenuView(), new MyOnClickListener());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// This runs on every resume, so it puts back the menu icon and unlocks the drawer. A
		// subclass that wants the back arrow or a locked drawer must set it again after calling
		// super.onResume().
		enableToolbarMenuButton();
		// Localytics will handle intents that contain information from push notifications.
		Localytics.handlePushNotificationOpened(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// Localytics will handle intents that contain information from push notifications.
		Localytics.handlePushNotificationOpened(intent);
	}
	
	/**
	 * Returns the cached toolbar, or looks it up and makes it the support action bar the first
	 * time it is found; it returns null while the window has no R.id.toolbar.
	 */
	public Toolbar getActionBarToolbar()
	{
		if(mActionBarToolbar == null)
		{
			mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
			if(mActionBarToolbar != null)
			{
				setSupportActionBar(mActionBarToolbar);
			}
		}
		return mActionBarToolbar;
	}
	
	/**
	 * Shows the toolbar's spinner view, hides the toolbar title and fills the spinner with the
	 * given items, starting at position 0. It returns null when there is no toolbar. The toolbar
	 * layout must contain an R.id.spinner view that is a CustomSpinner.
	 */
	public CustomSpinner getToolbarSpinner(CustomSpinner.CustomSpinnerEventListener callBackListner, String spinnerItems[] )
	{
		if(mActionBarToolbar !=null)
		{
			View spinnerLayout = mActionBarToolbar.findViewById(R.id.spinner);
			spinnerLayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			m_Spinner = (CustomSpinner) findViewById(R.id.spinner);
			
			m_Spinner.setListener(callBackListner);
			final SimpleSpinnerAdapter adapter = new SimpleSpinnerAdapter(this, spinnerItems);
			// The selection is set to 0 before the adapter is attached.
			m_Spinner.setSelection(0);
			m_Spinner.setAdapter(adapter);
			// After 50 ms the spinner usually has a measured width, which is then copied to the
			// dropdown so the list is as wide as the spinner; a width of 0 leaves the dropdown
			// width unchanged.
			m_Spinner.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_Spinner.getWidth() > 0)
					{
						m_Spinner.setDropDownWidth(m_Spinner.getWidth());
					}
				}
			}, 50);
			
			// Below API 21 the dropdown is moved up by 60dp.
			if(Build.VERSION.SDK_INT < 21)
				m_Spinner.setDropDownVerticalOffset(ViewUtil.convertDp(-60, this));
			return m_Spinner;
		}else
			return null;
	}
	
	/**
	 * Shows the toolbar spinner filled with the names of the user's schools.
	 */
	public CustomSpinner getMultipleSchoolPTASpinner(CustomSpinner.CustomSpinnerEventListener callBackListner)
	{
		return getToolbarSpinner(callBackListner , getPromoNames());
	}
	
	/**
	 * Builds one name per promo in session order, so spinner position i refers to
	 * Data.appSession().getPromos()[i].
	 */
	public String[] getPromoNames()
	{
		//Get the array of Promo list.
		Promo[] promos = Data.appSession().getPromos();
		
		String promoNames[] = new String[promos.length];
		for(int i = 0 ; i < promos.length ; i++ )
		{
			promoNames[i] = promos[i].orgName;
		}
		return promoNames;
	}
	
	/**
	 * Call after the session's promo list changes, so the spinner shows the current names; it does
	 * nothing before getToolbarSpinner has created the spinner.
	 */
	public void  updateSpinnerAdapter()
	{
		if(m_Spinner!=null)
		{
			m_Spinner.setAdapter(new SimpleSpinnerAdapter(this, getPromoNames()));
		}
	}
	
	/**
	 * Recolors the first options item by replacing its title with a span over the whole text. The
	 * toolbar menu must already hold at least one item, so this has to run after
	 * onCreateOptionsMenu.
	 */
	public void setToolbarMenuItemTextColor(int color)
	{
		if(mActionBarToolbar !=null)
		{
			String toolbarText = mActionBarToolbar.getMenu().getItem(0).getTitle().toString();
			SpannableString spanString = new SpannableString(toolbarText);
			spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
			mActionBarToolbar.getMenu().getItem(0).setTitle(spanString);
		}
	}
	
	/**
	 * Passing false also removes the navigation icon; passing true turns the home button and title
	 * back on but sets no icon, so enableToolbarMenuButton or a back-button method has to restore
	 * one.
	 */
	public void showToolbarDefaultItems(boolean showDefault)
	{
		
		if(showDefault)
		{
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}else
		{
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			mActionBarToolbar.setNavigationIcon(null);
		}
	}
	
	public void hideDefaultToolbarTitle()
	{
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	/**
	 * item is the id of a view inside the toolbar, not a menu item.
	 */
	public void hideDualActionToolBarItem(int item)
	{
		if(mActionBarToolbar !=null)
			mActionBarToolbar.findViewById(item).setVisibility(View.GONE);
	}
	
	/**
	 * Shows a text view in the toolbar as an action, keeps its current text when text is null or
	 * empty, wraps the listener with LogClickListener and locks the drawer closed while the action
	 * is shown.
	 */
	public void showDualActionToolBarItem(int id, String text, View.OnClickListener listener)
	{
		if(mActionBarToolbar != null)
		{
			TextView lTextView = (TextView)mActionBarToolbar.findViewById(id);
			lTextView.setVisibility(View.VISIBLE);
			if(text != null && !text.isEmpty())
				lTextView.setText(text);
			
			if(listener != null)
				lTextView.setOnClickListener(LogClickListener.get(listener));
			setMenuDisabled(true);
		}
	}
	
	/**
	 * Measures the text view at an exact width of the screen width minus 48dp, with unlimited
	 * height, and returns how many lines the text would take. For example, a 1080px-wide screen at
	 * density 3 gives 1080 - 144 = 936px. It returns 0 when there is no toolbar.
	 */
	public int getDualActionToolBarItemNumLines(int id)
	{
		int lines=0;
		if(mActionBarToolbar != null)
		{
			TextView lTextView = (TextView)mActionBarToolbar.findViewById(id);
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int padding = ViewUtil.convertDp(48, this);
			int width = metrics.widthPixels - padding;
			
			int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			lTextView.measure(wSpec, hSpec);
			lines = lTextView.getLineCount();
		}
		return lines;
	}
	
	public void setDualActionToolBarItemAllCaps(int id, boolean bAllCaps)
	{
		if(mActionBarToolbar != null)
		{
			TextView lTextView = (TextView)mActionBarToolbar.findViewById(id);
			lTextView.setAllCaps(bAllCaps);
		}
	}	
	
	public void setDualActionToolBarItemTextSize( int id, int size )
	{
		if( mActionBarToolbar != null )
		{
			TextView lTextView = (TextView)mActionBarToolbar.findViewById( id );
			// size is in sp, but the padding on the next line is in raw pixels.
			lTextView.setTextSize( TypedValue.COMPLEX_UNIT_SP, size );
			lTextView.setPadding(0, 5, 10, 5);
		}
	}		
	/**
	 * Applies only while the view is visible, so calls made before showDualActionToolBarItem have
	 * no effect.
	 */
	public void setDualActionToolBarItemEnabled(int id, boolean value)
	{
		if(mActionBarToolbar != null)
		{
			TextView lTextView = (TextView) mActionBarToolbar.findViewById(id);
			if(lTextView != null && lTextView.getVisibility() == View.VISIBLE)
			{
				lTextView.setEnabled(value);
			}
		}
	}
	
	/**
	 * color is a color resource id, resolved here; like the enabled setter, it is ignored while
	 * the view is hidden.
	 */
	public void setDualActionToolBarItemColor(int id, int color)
	{
		if(mActionBarToolbar != null)
		{
			TextView lTextView = (TextView) mActionBarToolbar.findViewById(id);
			if(lTextView != null && lTextView.getVisibility() == View.VISIBLE)
			{
				lTextView.setTextColor(getResources().getColor(color));
			}
		}
	}
	
	/**
	 * Shows the back arrow with the caller's listener and locks the drawer, even when there is no
	 * toolbar.
	 */
	public void enableToolbarBppBackButton(View.OnClickListener onBackClickListener)
	{
		if(mActionBarToolbar != null)
		{
			mActionBarToolbar.setNavigationIcon(R.drawable.toolbar_arrow);
			mActionBarToolbar.setNavigationOnClickListener(onBackClickListener);
		}
		setMenuDisabled(true);
	}
	
	/**
	 * Shows the back arrow wired to onBackClickListener and locks the drawer so it can't be
	 * dragged open.
	 */
	public void enableToolbarBackButton()
	{
		if(mActionBarToolbar != null)
		{
			mActionBarToolbar.setNavigationIcon(R.drawable.toolbar_arrow);
			mActionBarToolbar.setNavigationOnClickListener(onBackClickListener);
		}
		setMenuDisabled(true);
	}
	/**
	 * If the drawer is open, onBackPressed only closes it; finish() then still ends the screen, so
	 * the arrow always leaves this activity.
	 */
	private final View.OnClickListener onBackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			onBackPressed();
			YPMenuActivity.this.finish();
		}
	};
	
	/**
	 * Each call attaches a new toggle listener and unlocks the drawer; onResume calls this on
	 * every resume.
	 */
	public void enableToolbarMenuButton()
	{
		if(mActionBarToolbar != null)
		{
			mActionBarToolbar.setNavigationIcon(R.drawable.menu_btn);
			mActionBarToolbar.setNavigationOnClickListener(new MyMenuButtonListener());
		}
		setMenuDisabled(false);
	}
	
	/**
	 * Takes the screen name from the toolbar's log_screen_name tag, replaced by the
	 * ToolbarLogScreen tag's text when that tag is set, and sends the back click to both Log
	 * channels. Nothing is logged when neither tag gives a name.
	 */
	private void logBackButtonClick()
	{
		if(mActionBarToolbar!= null)
		{	
			String screenName = (String)mActionBarToolbar.getTag(R.id.log_screen_name);
			ToolbarLogScreen ybt = (ToolbarLogScreen)mActionBarToolbar.getTag(R.id.ybt);			
			
			if( ybt != null && (ybt.toString() != null))
			{
				screenName = ybt.toString();
			}
			
			if(screenName !=null)
			{
				Log.ypcstToolbarClick(this, ToolbarLogging.logYPCSTBackClick(screenName));
				Log.admsToolbarClick(this, ToolbarLogging.logADMSBackClick(screenName));
			}
		}
	}
	
	/**
	 * Same name lookup as logBackButtonClick, but an empty name is also skipped here.
	 */
	private void logMenuButtonClick()
	{
		if(mActionBarToolbar!= null)
		{
			String screenName = (String)mActionBarToolbar.getTag(R.id.log_screen_name);
			ToolbarLogScreen ybt = (ToolbarLogScreen)mActionBarToolbar.getTag(R.id.ybt);
			
			if( ybt != null && (ybt.toString() != null))
			{
				screenName = ybt.toString();
			}
			if((screenName !=null) && !(screenName.isEmpty()))
			{
				Log.ypcstToolbarClick(this, ToolbarLogging.logYPCSTMenuClick(screenName));
				Log.admsToolbarClick(this, ToolbarLogging.logADMSMenuClick(screenName));
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ypmenu, menu);
		
		if( mActionBarToolbar !=null)
		{
			// The toolbar's untagged tag picks which title and icon the single action_settings
			// item shows; a null tag or an unlisted value leaves the item as inflated.
			ToolbarMenuItem textdata = (ToolbarMenuItem) mActionBarToolbar.getTag();
			if(textdata != null)
			{
				switch(textdata)
				{
					case MENU_ITEM_CLEAR:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.clear));
						break;
					
					case MENU_ITEM_DELETE:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.delete));
						break;
					
					case MENU_ITEM_EDIT:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.edit));
						break;
					
					case MENU_ITEM_RATE:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.rate_stars));
						break;
					
					case MENU_ITEM_SUBMIT:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.toolbar_submit));
						break;
					
					case MENU_ITEM_SAVE:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.save));
						break;
					
					case MENU_ITEM_ADD_TEXT:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.add));
						break;
					
					case MENU_ITEM_ADD_ICON:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.add))
								.setIcon(R.drawable.addphoto_actionbar_affordance);
						break;
					
					case MENU_ITEM_DONE:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.toolbar_done));
						break;
					
					case MENU_ITEM_INFO:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.toolbar_info));
						break;
					
					case MENU_ITEM_NEXT:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.toolbar_next));
						break;
					
					case MENU_ITEM_SHARE_ICON:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.toolbar_share))
								.setIcon(R.drawable.share_icon);
						break;

					case MENU_ITEM_INVITE_ICON:
						menu.findItem(R.id.action_settings).setVisible(true).setTitle(getResources().getString(R.string.invite))
								.setIcon(R.drawable.ic_share);
						break;

					default:
						break;
				}
			}
		}
		// Return true so that the menu pop up is opened
		return true;
	}
	
	/**
	 * Replaces only the content frame's children, so the drawer and menu stay in place, then looks
	 * for a toolbar in the new layout.
	 */
	@Override
	public void setContentView(int id)
	{
		ViewGroup contentView = getContentView();
		contentView.removeAllViews();
		getLayoutInflater().inflate(id, contentView);
		getActionBarToolbar();
		
	}
	
	@Override
	public void setContentView(View view)
	{
		ViewGroup contentView = getContentView();
		contentView.removeAllViews();
		contentView.addView(view);
		getActionBarToolbar();

	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		ViewGroup contentView = getContentView();
		contentView.removeAllViews();
		contentView.addView(view, params);
		getActionBarToolbar();
	}
	
	/**
	 * The view must exist in the current window. Clicking it toggles the drawer, its id is kept
	 * for the open-menu broadcast, and its icon is handed to the slide animation.
	 */
	public void setMenuButton(int viewId)
	{
		View view = findViewById(viewId);
		view.setOnClickListener(new MyMenuButtonListener());
		view.setTag(R.id.true_id, true);
		m_menuButtonViewId = viewId;
		
		setupMenuSlider(view);
	}
	
	/**
	 * Acts only on an ImageView whose drawable is a LayerDrawable; layer 0 is the part that
	 * MyDrawerListener moves as the drawer slides.
	 */
	private void setupMenuSlider(View view)
	{
		if (view instanceof ImageView)
		{
			ImageView imageView = (ImageView)view;
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LayerDrawable)
			{
				LayerDrawable layerDrawable = (LayerDrawable)drawable;
				drawable = layerDrawable.getDrawable(0);
				
				if (m_drawerListener != null)
				{
					m_drawerListener.setMenuIcon(drawable);
				}
			}
		}
	}
	
	/**
	 * LOCK_MODE_LOCKED_CLOSED closes the drawer and blocks swipe-open; unlocking restores both
	 * swipe and the open and close calls.
	 */
	public void setMenuDisabled(boolean disabled)
	{
		m_menuDisabled = disabled;
		((DrawerLayout)m_rootView).setDrawerLockMode(
				disabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
	/**
	 * Child order is fixed: content at index 0 at full size, menu at index 1. Gravity START is
	 * what makes the menu frame the drawer.
	 */
	private ViewGroup createRootView()
	{
		ViewGroup contentView = new FrameLayout(this);
		DrawerLayout.LayoutParams contentParams = new DrawerLayout.LayoutParams(0, 0);
		contentParams.width = DrawerLayout.LayoutParams.MATCH_PARENT;
		contentParams.height = DrawerLayout.LayoutParams.MATCH_PARENT;
		contentView.setLayoutParams(contentParams);
		
		ViewGroup menuView = new FrameLayout(this);
		DrawerLayout.LayoutParams menuParams = new DrawerLayout.LayoutParams(0, 0);
		menuParams.width = DrawerLayout.LayoutParams.WRAP_CONTENT;
		menuParams.height = DrawerLayout.LayoutParams.MATCH_PARENT;
		menuParams.gravity = Gravity.START;
		menuView.setLayoutParams(menuParams);
		
		DrawerLayout drawer = new DrawerLayout(this);
		drawer.addView(contentView);
		drawer.addView(menuView);
		
		m_drawerListener = new MyDrawerListener();
		drawer.setDrawerListener(m_drawerListener);
		drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawer.setScrimColor(getResources().getColor(R.color.ypred_alpha55));
		
		return drawer;
	}
	
	private ViewGroup getContentView()
	{
		return (ViewGroup)m_rootView.getChildAt(0);
	}
	
	/**
	 * Rebuilds the menu header from the session user. It is called from onCreate and again
	 * whenever the session's USER property changes.
	 */
	private void setMenuView()
	{
		User user = Data.appSession().getUser();
		
		if (user != null)
		{
			m_isUserSignedIn = true;
			
			updateMenuView(true);
			
			// For example "Hi, " plus the profile's display name; without a profile the stored
			// display name is used, and a null name leaves just "Hi, ".
			StringBuilder sb = new StringBuilder("Hi, ");
			if (user.profile != null)
			{
				sb.append(user.profile.displayName);
				Button menuPta = (Button) findViewById(R.id.menu_pta);
				Button menuTopRated = (Button) findViewById(R.id.menu_top_rated);
				Button menuInsider = (Button) findViewById(R.id.menu_insider);
				View insiderImage = (View) findViewById(R.id.menu_insider_icon);
				
				// The PTA, top-rated and insider-icon entries are shown only while a promo is
				// selected.
				if (Data.appSession().getPromo() != null)
				{
					menuPta.setVisibility(View.VISIBLE);
					menuTopRated.setVisibility(View.VISIBLE);
					insiderImage.setVisibility(View.VISIBLE);
				}
				else
				{
					menuPta.setVisibility(View.GONE);
					menuTopRated.setVisibility(View.GONE);
					insiderImage.setVisibility(View.GONE);
				}
				
				// This branch only ever makes the insider button visible; the signed-out branch is
				// the one that hides it.
				if (user.profile.getBadges() != null)
				{
					if (checkInsiderBadge(user.profile.getBadges()) == true)
						menuInsider.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				String displayName = Data.appSettings().userProfileDisplayName().get();
				if (displayName == null)
					displayName = "";
				
				sb.append(displayName);
			}
			
			TextView tvUserName = (TextView)findViewById(R.id.txt_menu_username);
			tvUserName.setText(sb.toString());
			
			CircularNetworkImageView avatarView = (CircularNetworkImageView)findViewById(R.id.menu_avatar);
			avatarView.setVisibility(View.VISIBLE);
			
			// Avatar order: the remote URL first, then a stored bitmap, then a background color
			// and icon derived from the user id. With none of these the view is left as it was.
			if (user.profile != null)
			{
				if (!TextUtils.isEmpty(user.profile.avatarUrl))
				{
					avatarView.setImageUrl(user.profile.avatarUrl, null);
				}
				else if (user.profile.avatarImage != null)
				{
					avatarView.setImageBitmap(user.profile.avatarImage);
				}
				else
				{
					if (!TextUtils.isEmpty(user.profile.userId))
					{
						int avatarBackgroundColor = PhotoUtil.getAvatarBackgroundColor(this, 
								user.profile.userId);
						int avatarIconId = PhotoUtil.getAvatarIcon(this, user.profile.userId);
						
						avatarView.setBackgroundColor(getResources().getColor(avatarBackgroundColor));
						avatarView.setLocalDrawableResource(avatarIconId);
					}
				}
			}
			
			final ImageView arrow = (ImageView)findViewById(R.id.img_menu_arrow);
			// Resets the arrow with the same animation that onMenuItemClickedUser plays when the
			// account items are collapsed, which matches the collapsed list restored by
			// updateMenuView.
			arrow.startAnimation(AnimationUtils.rotateAnimation(false));
		}
		else
		{
			m_isUserSignedIn = false;
			
			updateMenuView(false);
			
			((Button)findViewById(R.id.menu_pta)).setVisibility(View.GONE);
			((Button)findViewById(R.id.menu_top_rated)).setVisibility(View.GONE);
			((Button)findViewById(R.id.menu_insider)).setVisibility(View.GONE);
			((View)findViewById(R.id.menu_insider_icon)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true as soon as any badge type equals one of the three insider string resources; an
	 * empty array returns false.
	 */
	private boolean checkInsiderBadge(UserBadge[] userBadge)
	{
		for(int i = 0; i < userBadge.length; i++)
		{
			if(userBadge[i].type.equals(this.getResources().getString(R.string.insider_pushpin)) ||
					userBadge[i].type.equals(this.getResources().getString(R.string.insider_diamond)) ||
					userBadge[i].type.equals(this.getResources().getString(R.string.insider_trophy)))
				return true;
		}
		return false;
	}
	
	/**
	 * Always collapses to the main item list, then shows the header that matches the sign-in
	 * state.
	 */
	private void updateMenuView(boolean isUserSignin)
	{
		RelativeLayout menuHeaderNonSignedIn = (RelativeLayout) findViewById(R.id.menu_top_non_signed_user);
		RelativeLayout menuHeaderSignedIn = (RelativeLayout) findViewById(R.id.menu_top_signed_user);
		LinearLayout menuItems = (LinearLayout) findViewById(R.id.menu_main);
		LinearLayout menuItemsSignedIn = (LinearLayout) findViewById(R.id.menu_main_signed_user);
		
		menuItemsSignedIn.setVisibility(View.GONE);
		menuItems.setVisibility(View.VISIBLE);
		
		if (isUserSignin)
		{
			menuHeaderNonSignedIn.setVisibility(View.GONE);
			menuHeaderSignedIn.setVisibility(View.VISIBLE);
		}
		else
		{
			menuHeaderNonSignedIn.setVisibility(View.VISIBLE);
			menuHeaderSignedIn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces whatever the menu frame held with the inflated layout, keeps its scroll view for
	 * state saving and routes every view's clicks to onMenuItemClicked.
	 */
	private void setMenuView(int id)
	{
		ViewGroup menuView = getMenuView();
		menuView.removeAllViews();
		mNavItemsScrollView = (ScrollView) getLayoutInflater().inflate(id, menuView).findViewById(R.id.layout_nav_scroll);
		
		ViewUtil.addOnClickListeners(menuView, new MyOnClickListener());
	}
	
	private ViewGroup getMenuView()
	{
		return (ViewGroup)m_rootView.getChildAt(1);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer; only with the drawer closed is the press logged and
		// passed to the superclass.
		if (isMenuOpen())
		{
			setMenuOpen(false);
		}
		else
		{
			logBackButtonClick();
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the two request codes at the bottom of the class are handled here; other codes are
		// left to subclasses.
		switch (requestCode)
		{
			case RCODE_SIGN_IN:
				onActivityResultSignIn(resultCode, data);
				break;
			
			case RCODE_JOIN_YP:
				onActivityResultJoinYp(resultCode, data);
				break;
		}
	}
	
	private void onActivityResultSignIn(int resultCode, Intent data)
	{
		// After a successful sign-in, reviews written while signed out are uploaded, the
		// email-verification popup counter is reset to 0, and the verification dialog may appear,
		// with its welcome text allowed.
		if (resultCode == Activity.RESULT_OK)
		{
			uploadLocalReviews();
			Data.appSettings().emailVerificationPopupCounter().set(0);
			showAccountVerification(false);
		}
	}
	
	private void onActivityResultJoinYp(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			//create account
			showAccountVerification(false);
		}
	}
	
	/**
	 * Starts one background upload per saved review. Nothing is uploaded without a signed-in
	 * user.
	 */
	protected void uploadLocalReviews()
	{
		User user = Data.appSession().getUser();
		if (user != null)
		{
			HashMap<String, Review> localReviews = LocalStorageUtil.getInstance().mSavedReviewMap;
			if (!localReviews.isEmpty())
			{
				// Each saved review becomes its own background task, keyed by listing id; a task
				// removes its entry from local storage only after its upload succeeds.
				Iterator<Entry<String, Review>> it = localReviews.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, Review> pairs = (Map.Entry<String, Review>)it.next();
					String listing_id = pairs.getKey();
					Review savedReview = pairs.getValue();
					
					Tasks.execBG(new MyTask(MyTask.UPLOAD_REVIEW, listing_id, savedReview));
				}
			}
			// Unverified photo data is dropped only once the account is verified.
			if (isAccountVerified())
				LocalStorageUtil.getInstance().clearUnverifiedPhotoData();
		}
	}
	
	/**
	 * False when there is no user or no profile; otherwise the profile's verified flag decides.
	 */
	public boolean isAccountVerified()
	{
		if (Data.appSession().getUser() != null &&
				Data.appSession().getUser().profile != null &&
				Data.appSession().getUser().profile.verified)
		{
			return true;
		}
		else
			return false;
	}
	
	protected void showAccountVerification(boolean noWelcome)
	{
		// Only a signed-in, unverified user gets the dialog, and it is shown through a background
		// task so the check for a dialog already in front is done there.
		if (Data.appSession().getUser() != null &&
				!isAccountVerified())
		{
			Tasks.execBG(new MyTask(MyTask.SHOW_VERIFY_ALERT, noWelcome));
		}
	}
	
	public boolean isMenuOpen()
	{
		return ((DrawerLayout)m_rootView).isDrawerOpen(Gravity.START);
	}
	
	public void setMenuOpen(boolean open)
	{
		if (open)
		{
			((DrawerLayout)m_rootView).openDrawer(Gravity.START);
		}
		else
		{
			((DrawerLayout)m_rootView).closeDrawer(Gravity.START);
		}
	}
	
	/**
	 * Called by MyDrawerListener on every open and close. The keyboard is hidden in both cases,
	 * and the menu button id is broadcast only on open and only if setMenuButton was called.
	 */
	public void onMenuOpened(boolean isOpen)
	{
		View currentFocusedView = getContentView();
		if (currentFocusedView != null)
		{
			AppUtil.hideVirtualKeyboard(this, currentFocusedView);
		}
		if (isOpen)
		{
			if (m_menuButtonViewId != 0)
			{
				broadcastMenuClickLog(m_menuButtonViewId);
			}
		}
	}
	
	/**
	 * Routes a click on any menu view by its id. Header views and sign-out keep the drawer open,
	 * so the account list can be toggled in place and the sign-out dialog opens over the menu;
	 * every other item closes it first.
	 */
	private void onMenuItemClicked(View view)
	{
		if (isMenuOpen()
				&& view.getId() != R.id.menu_avatar
				&& view.getId() != R.id.img_menu_arrow
				&& view.getId() != R.id.txt_menu_username
				&& view.getId() != R.id.menu_sign_out
		)
		{
			setMenuOpen(false);
		}
		
		// An exception from any handler is printed and dropped, so a failing menu item does not
		// crash the screen.
		try
		{
			switch (view.getId())
			{
				case R.id.menu_close:
					setMenuOpen(false);
					break;
				
				case R.id.menu_avatar:
				case R.id.txt_menu_username:
				case R.id.img_menu_arrow:
					onMenuItemClickedUser(view);
					break;
				
				case R.id.menu_home:
				case R.id.menu_sign_in_home:
					onMenuItemClickedHome(view);
					break;
				
				case R.id.menu_pta:
					onMenuItemClickedPta(view);
					break;
				
				case R.id.menu_insider:
					onMenuItemClickedInsider(view);
					break;
				
				case R.id.menu_top_rated:
					onMenuItemClickedTopRated(view);
					break;
				
				case R.id.menu_businesses:
					onMenuItemClickedBusinesses(view);
					break;
				
				case R.id.menu_gas:
					onMenuItemClickedGas(view);
					break;
				
				case R.id.menu_coupons:
					onMenuItemClickedCoupons(view);
					break;
				
				case R.id.menu_featured_collections:
					onMenuItemClickedFeaturedCollections(view);
					break;
				
				case R.id.menu_my_book:
					onMenuItemClickedMyBook(view);
					break;
				
				case R.id.menu_history:
					onMenuItemClickedHistory(view);
					break;
				
				case R.id.menu_profile:
					onMenuItemClickedProfile(view);
					break;
				
				case R.id.menu_settings:
					onMenuItemClickedSettings(view);
					break;
				
				case R.id.menu_jon_yp:
					onMenuItemClickedJoinYP(view);
					break;
				case R.id.menu_sign_in:
					onMenuItemClickedSignIn(view);
					break;
				
				case R.id.menu_sign_out:
					onMenuItemClickedSignOut(view);
					break;
				
				case R.id.menu_advertise:
					onMenuItemClickedAdvertise(view);
					break;
				
				case R.id.menu_share_app:
					onMenuItemClickedShareApp(view);
					break;
				
				case R.id.menu_rate_app:
					onMenuItemClickedRateApp(view);
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the insider page URL: the base URL from debug settings, the insider path string, the
	 * city with spaces turned into dashes and a trailing "-", the state and a trailing "/", then
	 * the URL-encoded access token. For example, city "Los Angeles" and state "CA" add
	 * "Los-Angeles-CA/". Parts that are null are left out.
	 */
	private void onMenuItemClickedInsider(View view)
	{
		StringBuilder sb = new StringBuilder(Data.debugSettings().PTAnInsiderWebUrl().get());
		sb.append(getString(R.string.pta_button_insider_simple));
		
		{
			final Location location = Data.appSession().getLocation();
			
			if (location != null)
			{
				if (location.city != null)
				{
					sb.append(location.city.replace(' ', '-'));
					sb.append("-");
				}
				if (location.state != null)
				{
					sb.append(location.state);
					sb.append("/");
				}
			}
		}
		try
		{
			final User user = Data.appSession().getUser();
			if (user != null && user.accessToken != null)
			{
				sb.append(URLEncoder.encode(user.accessToken.token, "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		WebViewIntent intent = new WebViewIntent(this);
		intent.setTitle(getString(R.string.i_menu_heading_insider));
		intent.setUrl(sb.toString());
		intent.setUrlInternal(true);
		startActivity(intent);
	}
	
	/**
	 * Sends the same fixed code to both logging channels, marked with the off_canvas_menu page.
	 */
	private void logTopRated()
	{
		Bundle admsBundle = getADMSBundle("2313", "off_canvas_menu");
		Log.admsClick(this, admsBundle);
		
		Bundle ypcstBundle = getYPCSTBundle("2313");
		Log.ypcstClick(this, ypcstBundle);
	}
	
	/**
	 * The same value is written under both prop6 and eVar6, and the page under prop8, eVar8 and
	 * pagename.
	 */
	private Bundle getADMSBundle(String propEvar, String page)
	{
		Bundle bundle = new Bundle();
		bundle.putString("prop6", propEvar);
		bundle.putString("eVar6", propEvar);
		bundle.putString("prop8", page);
		bundle.putString("eVar8", page);
		bundle.putString("pagename", page);
		
		return bundle;
	}
	
	private Bundle getYPCSTBundle(String linkType)
	{
		Bundle bundle = new Bundle();
		bundle.putString("linkType", linkType);
		
		return bundle;
	}
	
	/**
	 * Toggles between the main item list and the signed-in user's list. The arrow rotates when the
	 * user list opens only for a signed-in user, but it always rotates back when the list closes.
	 */
	protected void onMenuItemClickedUser(View view)
	{
		final ImageView arrow = (ImageView)findViewById(R.id.img_menu_arrow);
		final LinearLayout menuItems = (LinearLayout) findViewById(R.id.menu_main);
		final LinearLayout menuItemsSignedInUser = (LinearLayout) findViewById(R.id.menu_main_signed_user);
		
		if (menuItems.getVisibility() == View.VISIBLE)
		{
			menuItems.setVisibility(View.GONE);
			menuItemsSignedInUser.setVisibility(View.VISIBLE);
			
			if (m_isUserSignedIn)
				arrow.startAnimation(AnimationUtils.rotateAnimation(true));
		}
		else
		{
			menuItemsSignedInUser.setVisibility(View.GONE);
			menuItems.setVisibility(View.VISIBLE);
			
			arrow.startAnimation(AnimationUtils.rotateAnimation(false));
		}
	}
	
	protected void onMenuItemClickedHome(View view)
	{
		Intent intent = new HomeIntent(this);
		this.startActivity(intent);
	}
	
	protected void onMenuItemClickedPta(View view)
	{
		Promo selectedPromo = Data.appSession().getPromo();
		if (selectedPromo != null)
		{
			PTADashBoardIntent ptaIntent = PTAUtils.getPTADashBoardIntent(this, selectedPromo);
			ptaIntent.setMenuEnabled(true);
			this.startActivity(ptaIntent);
		}
	}
	
	/**
	 * The search term starts as the default toprated_text string. When categories are cached, the
	 * first category's first child term is used, or the category's own term if it has no children.
	 * For example, a first category with child term "Pizza" searches "Pizza".
	 */
	protected void onMenuItemClickedTopRated(View view)
	{
		String topRatedText = null;
		List<TopRatedCategory> list = Data.appSession().getTopRatedCategories();
		
		topRatedText = getResources().getString(R.string.toprated_text);
		
		if (list != null && list.size() > 0)
		{
			TopRatedCategory mCategory = list.get(0);
			
			if (mCategory.childCategories != null && mCategory.childCategories.size() > 0)
			{
				topRatedText = mCategory.childCategories.get(0).subCategorySearchTerm;
			}
			else
			{
				topRatedText = mCategory.categorySearchTerm;
			}
		}
		
		logTopRated();
		
		SRPIntent intent = new SRPIntent(this);
		intent.setSearchTerm(topRatedText);
		intent.setTopRatedSrpData(topRatedText, false);
		this.startActivity(intent);
	}
	
	/**
	 * Reopens results for the last search term if there is one; otherwise it opens the search
	 * screen.
	 */
	protected void onMenuItemClickedBusinesses(View view)
	{
		final String lastSearchTerm = Data.srpSession().getLastSearchTerm();
		if (lastSearchTerm != null)
		{
			SRPIntent intent = new SRPIntent(this);
			intent.setSearchTerm(lastSearchTerm);
			this.startActivity(intent);
		}
		else
		{
			final SearchIntent intent = new SearchIntent(this);
			startActivity(intent);
		}
	}
	
	protected void onMenuItemClickedGas(View view)
	{
		SRPIntent intent = new SRPIntent(this);
		intent.setSrpTypeGas();
		// Gas results need a location. Without one, a background task first asks for a location
		// and then starts this same intent.
		if (Data.appSession().getLocation() != null)
		{
			startActivity(intent);
		}
		else
		{
			Tasks.execBG(new MyTask(MyTask.ENTER_LOCATION, intent));
		}
	}
	
	protected void onMenuItemClickedCoupons(View view)
	{
		final CouponSRPIntent intent = new CouponSRPIntent(this);
		// The last coupon search term is cleared so the coupon screen opens without an earlier
		// query; as with gas, a missing location is asked for first.
		Data.srpSession().setCouponLastSearchTerm(null);
		if (Data.appSession().getLocation() != null)
		{
			startActivity(intent);
		}
		else
		{
			Tasks.execBG(new MyTask(MyTask.ENTER_LOCATION, intent));
		}
	}
	
	protected void onMenuItemClickedFeaturedCollections(View view)
	{
		startActivity(new FCIntent(this));
	}
	
	protected void onMenuItemClickedMyBook(View view)
	{
		// The onboarding screen is shown until the myBookOnboardingSeen setting is true.
		if (Data.appSettings().myBookOnboardingSeen().get())
		{
			startActivity(new MyBookTabsIntent(this));
		}
		else
		{
			startActivity(new MyBookOnboardingIntent(this));
		}
	}
	
	protected void onMenuItemClickedHistory(View view)
	{
		startActivity(new MyHistoryIntent(this));
	}
	
	//profile settings
	protected void onMenuItemClickedProfile(View view)
	{
		ProfileIntent intent = new ProfileIntent(this);
		intent.setProfilePrivate();
		startActivity(intent);
	}
	
	//general settings
	protected void onMenuItemClickedSettings(View view)
	{
		startActivity(new SettingsIntent(this));
	}
	
	/**
	 * Started for a result so that onActivityResultJoinYp can run when the join flow returns
	 * RESULT_OK.
	 */
	protected void onMenuItemClickedJoinYP(View view)
	{
		JoinLandingIntent intent = new JoinLandingIntent(this);
		intent.showMenu(true);
		startActivityForResult(intent, RCODE_JOIN_YP);
	}
	
	protected void onMenuItemClickedSignIn(View view)
	{
		SignInIntent intent = new SignInIntent(this);
		intent.showMenu(true);
		startActivityForResult(intent, RCODE_SIGN_IN);
	}
	
	/**
	 * The menu refreshes after sign-out through MySessionListener, when the session's user changes
	 * to null.
	 */
	protected void onMenuItemClickedSignOut(View view)
	{
		SignOutConfirmationDialog signOut = SignOutConfirmationDialog.newInstance();
		signOut.show(getSupportFragmentManager(), "signout");
	}
	
	protected void onMenuItemClickedAdvertise(View view)
	{
		String advertisUrl = getString(R.string.advertise_url);
		
		// Append campaign parameters; utm_source carries the device model and Android version.
		String deviceModel = Build.MODEL;
		String version = Build.VERSION.RELEASE;
		// Query values are appended as they are, without URL encoding. For example, model "ABC-1"
		// on release "13" gives utm_source=android-ABC-1-13.
		String fullyQualifiedUrl = advertisUrl + "?utm_medium=YPR_mobapp&utm_campaign=YPR_mobapp&utm_source=android-"
				+ deviceModel + "-" + version;
		
		WebViewIntent intent = new WebViewIntent(this);
		intent.setTitle("YP for Business");
		intent.setUrl(fullyQualifiedUrl);
		intent.setUrlInternal(true);
		startActivity(intent);
	}
	
	protected void onMenuItemClickedShareApp(View view)
	{
		ShareAppIntent shareAppIntent = new ShareAppIntent(this);
		startActivity(shareAppIntent);
	}
	
	protected void onMenuItemClickedRateApp(View view)
	{
		// Any failure to start the store intent, such as no app to handle it, is caught and shown
		// as a message dialog.
		try
		{
			startActivity(BuildUtil.getStoreIntent(this, getPackageName()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showMessageDialog("This little piggy couldn't get to the market.");
		}
	}
	
	private class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// The item is handled first, then the clicked view's id is sent as a local broadcast
			// on the VIEW_ONCLICK action.
			onMenuItemClicked(view);
			broadcastMenuClickLog(view.getId());
		}
	}
	
	private void broadcastMenuClickLog(int id)
	{
		Intent intent = new Intent("com.pelnonix.android.ypmobile.VIEW_ONCLICK");
		intent.putExtra("id", id);
		LocalBroadcast.send(this, intent);
	}
	
	/**
	 * Toggles the drawer from its current state and logs the click with the toolbar's screen name.
	 */
	private class MyMenuButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			boolean isMenuOpen = isMenuOpen();
			setMenuOpen(!isMenuOpen);
			logMenuButtonClick();
		}
	}
	
	/**
	 * Slides layer 0 of the menu-button icon left as the drawer opens, by up to OFFSET pixels, and
	 * reports open and close to onMenuOpened.
	 */
	private class MyDrawerListener implements DrawerLayout.DrawerListener
	{
		/**
		 * 5dp in pixels for this screen's density, e.g. 10px at density 2.
		 */
		private final int OFFSET = ViewUtil.convertDp(5, YPMenuActivity.this);
		
		private Drawable m_menuIcon;
		
		public void setMenuIcon(Drawable drawable)
		{
			m_menuIcon = drawable;
		}
		
		@Override
		public void onDrawerStateChanged(int state)
		{
		}
		
		@Override
		public void onDrawerClosed(View view)
		{
			if (m_menuIcon != null)
			{
				// Closed puts the icon back at its intrinsic bounds, with no shift.
				int iconWidth = m_menuIcon.getIntrinsicWidth();
				int iconHeight = m_menuIcon.getIntrinsicHeight();
				m_menuIcon.setBounds(0, 0, iconWidth, iconHeight);
			}
			
			onMenuOpened(false);
		}
		
		@Override
		public void onDrawerOpened(View view)
		{
			if (m_menuIcon != null)
			{
				int iconWidth = m_menuIcon.getIntrinsicWidth();
				int iconHeight = m_menuIcon.getIntrinsicHeight();
				// Fully open shifts the icon left by the whole OFFSET.
				m_menuIcon.setBounds(-OFFSET, 0, iconWidth - OFFSET, iconHeight);
			}
			
			onMenuOpened(true);
		}
		
		@Override
		public void onDrawerSlide(View view, float slideOffset)
		{
			if (m_menuIcon != null)
			{
				// The shift grows with the slide fraction from 0 to 1; with OFFSET 10 and
				// slideOffset 0.5 the bounds become (-5, 0, width - 5, height).
				int offset = (int)(OFFSET * slideOffset);
				int iconWidth = m_menuIcon.getIntrinsicWidth();
				int iconHeight = m_menuIcon.getIntrinsicHeight();
				m_menuIcon.setBounds(-offset, 0, iconWidth - offset, iconHeight);
			}
		}
	}
	
	/**
	 * Runs for property changes on both the app and menu sessions. The three checks are
	 * independent, so one notification can match more than one of them.
	 */
	private class MySessionListener implements Session.Listener
	{
		@Override
		public void onSessionChanged(Session session, String property)
		{
			if (AppSession.USER.equals(property))
			{
				// Rebuilds the header for the new user state, or the signed-out state, before the
				// sign-out extras below.
				setMenuView();
				if (Data.appSession().getUser() == null)
				{
					Toast.makeText(YPMenuActivity.this, "You are signed out.", Toast.LENGTH_SHORT).show();
					m_isUserSignedIn = false;
					// set top rated categories to null to clear cache
					Data.appSession().setTopRatedCategories(null);
				}else
				{
					Tasks.execBG(new TopCategoryUtils(YPMenuActivity.this, 1, AppSession.USER));
				}
			}
			// A new location also refreshes the top-rated categories in the background.
			if (AppSession.LOCATION.equals(property))
			{
				Tasks.execBG(new TopCategoryUtils(YPMenuActivity.this, 1, AppSession.LOCATION));
			}
			// This property only ever closes the drawer here; it never opens it.
			if (MenuSession.TOGGLE_MENU_STATE.equals(property))
			{
				if (isMenuOpen())
				{
					setMenuOpen(false);
				}
			}
		}
	}
	
	/**
	 * One task type for several jobs: the id picks the job and args carries its inputs, an Intent
	 * for ENTER_LOCATION and START_ACTIVITY, a Boolean for SHOW_VERIFY_ALERT, and a listing id
	 * String plus a Review for UPLOAD_REVIEW.
	 */
	public class MyTask extends Task<Void>
	{
		private final Object[] m_args;
		private final int m_id;
		
		public static final int ENTER_LOCATION = 2;
		public static final int START_ACTIVITY = 3;
		public static final int SHOW_VERIFY_ALERT = 4;
		public static final int UPLOAD_REVIEW = 5;
		
		public MyTask(int id, Object... args)
		{
			m_id = id;
			m_args = args;
		}
		
		@Override
		public Void execute() throws Exception
		{
			// Any exception from a job is printed and swallowed, and the task always returns null.
			try
			{
				switch (m_id)
				{
					case ENTER_LOCATION:
						runTaskEnterLocation(m_args);
						break;
					
					case START_ACTIVITY:
						runTaskStartActivity(m_args);
						break;
					
					case SHOW_VERIFY_ALERT:
						runTaskShowVerifyAlert(m_args);
						break;
					
					case UPLOAD_REVIEW:
						runTaskUploadReview(m_args);
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Builds the review POST parameters and submits them with SubmitReviewTask on this
		 * background thread. Ratings are truncated to whole numbers, so 4.0 becomes "4".
		 */
		private void runTaskUploadReview(Object... args)
		{
			String listing_id = (String) args[0];
			Review savedReview = (Review) args[1];
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("listing_id", listing_id);
			parameters.put("ypid", savedReview.business.impression.ypId);
			parameters.put("source", "YPMOBILE");
			parameters.put("request_id", savedReview.businessRequestId);
			parameters.put("value", Integer.toString((int)savedReview.rating));
			parameters.put("body", savedReview.body);
			
			// Each attribute key is this pattern filled with the attribute id; for example, id 7
			// with score 3.0 gives "attribute[7]" = "3".
			String attributes = "attribute[%d]";
			addRatingAttributes(parameters, attributes, savedReview.ratingAttributes);
			// Nothing is sent when the user has signed out before the task runs.
			if (Data.appSession().getUser() != null)
			{
				parameters.put("oauth_token", Data.appSession().getUser().accessToken.token);
				SubmitReviewTask task = new SubmitReviewTask(YPMenuActivity.this);
				Promo promo = Data.appSession().getPromo();
				if (promo != null)
					task.setPromoId(promo.id);
				task.setUserId(Data.appSession().getUser().profile.userId);
				task.setPostParams(parameters);
				try
				{
					// The saved review is deleted only after execute() returns without throwing,
					// so a failed upload stays in local storage and is tried again after the next
					// sign-in.
					task.execute();
					if (isAccountVerified())
						logSubmitReviewSuccess();
					LocalStorageUtil.getInstance().deleteLocalReview(listing_id);
					
                    LocalyticsLogging.getInstance().eventLocalReviewSubmitted(savedReview);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Sends a submit-success click event, adding the user id when it is not empty.
		 */
		private void logSubmitReviewSuccess()
		{
			Bundle bundle = new Bundle();
			User user = Data.appSession().getUser();
			if (user != null)
			{
				if (!TextUtils.isEmpty(user.profile.userId))
					bundle.putString("user_id", user.profile.userId);
			}
			bundle.putString("events", "event10");
			Log.admsClick(YPMenuActivity.this, bundle);
		}
		
		private void addRatingAttributes(HashMap<String, Object> parameters, 
				String attribute_rating_string, RatingAttribute[] ratingAttrs)
		{
			for (RatingAttribute attribute : ratingAttrs)
			{
				String attribute_rating = String.format(attribute_rating_string, attribute.id);
				int rating = (int) attribute.score;
				parameters.put(attribute_rating, Integer.toString(rating));
			}
		}
		
		/**
		 * Opens the location screen through ActivityResultTask, whose execute() returns the result
		 * on this background thread. Only RESULT_OK with data stores the chosen location and then
		 * starts the original intent on the UI thread; cancelling does nothing.
		 */
		private void runTaskEnterLocation(Object... args)
		{
			try
			{
				Intent intent = (Intent)args[0];
				ActivityResultTask art = new ActivityResultTask(YPMenuActivity.this);
				art.setIntent(new LocationIntent(YPMenuActivity.this));
				ActivityResultTask.ActivityResult result = art.execute();
				if (result.code == Activity.RESULT_OK)
				{
					if (result.data != null)
					{
						Location location = result.data.getParcelableExtra("location");
						Data.appSession().setLocation(location);
						
						Tasks.execUI(new MyTask(START_ACTIVITY, intent));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Reached through Tasks.execUI from runTaskEnterLocation, so the activity is started from
		 * the UI thread.
		 */
		private void runTaskStartActivity(Object... args)
		{
			Intent intent = (Intent)args[0];
			startActivity(intent);
		}
		
		/**
		 * Does nothing while a dialog is already in the foreground, so the confirmation dialog
		 * isn't stacked twice. noWelcome is passed to the dialog as the hideWelcome flag.
		 */
		private void runTaskShowVerifyAlert(Object... args)
		{
			boolean noWelcome = (Boolean)args[0];
			DialogTask dt = new DialogTask(YPMenuActivity.this);
			if (!dt.isDialogInForeground())
			{
				dt.setDialog(ResendEmailConfirmationDialog.class);
				dt.setFlag("hideWelcome", noWelcome);
				try
				{
					dt.execute();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Request codes that onActivityResult acts on; subclasses should choose their own codes
	 * outside these two values.
	 */
	private static final int RCODE_SIGN_IN = 10000;
	private static final int RCODE_JOIN_YP = 10001;
}
