/*
 * Shows the signed-in user's profile: a header with avatar, name, member-since year and
 * review/photo counts, and two tabs whose list loads page by page. The activity is its own list
 * adapter, so getCount and getView switch on m_checkedId to draw one review per row or
 * GRID_COLUMNS photos per row. Profile, image and review fetches run through execBG and runTask.
 * Their results come back as execUI ids that append to m_images or m_reviews and then refresh the
 * list through the single stored DataSetObserver. The per-tab offset and total decide when the
 * infinite list is ended, and the totals come from the profile fetch.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.data.UserImage;
import com.pelnonix.android.ypmobile.data.UserImagesResult;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.UserReviewsResult;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.intent.EditProfileIntent;
import com.pelnonix.android.ypmobile.intent.MyBookLandingIntent;
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.UserImagesTask;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.UserReviewsTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.PhotoList;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.PhotoGridItem;
import com.pelnonix.android.ypmobile.view.ProfileReviewListItem;
import com.pelnonix.android.ypmobile.view.UrlImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyProfileActivity extends YPMenuActivity
			 implements
			 	View.OnClickListener,
			 	ActivityListAdapter.Source,
			 	RadioGroup.OnCheckedChangeListener,
			 	Session.Listener,
			 	InfiniteListView.OnInfiniteScrollListener {
	/**
	 * Ids handed to execBG/execUI and dispatched in runTask. The value 8 is not used.
	 */
	private static final int TASK_FINISH_ACTIVITY = 0;
	private static final int TASK_USER_PROFILE = 1;
	private static final int TASK_USER_IMAGES = 2;
	private static final int TASK_USER_REVIEWS = 3;
	private static final int TASK_UPDATE_PROFILE_UI = 4;
	private static final int TASK_UPDATE_LIST_UI = 5;
	private static final int TASK_UPDATE_PROFILE_UI_WITH_REVIEWS = 6;
	private static final int TASK_UPDATE_PROFILE_UI_WITH_IMAGES = 7;
	private static final int TASK_LIST_VIEW_READY = 9;
	/**
	 * Id of the selected tab button, or 0 before any tab is checked, in which case getCount and
	 * getView produce nothing.
	 */
	private int m_checkedId;
	private DataSetObserver m_observer;
	/**
	 * Offsets count items requested so far, not items received. Totals stay -1 until the profile
	 * fetch supplies real counts, and any total of 0 or less keeps paging open.
	 */
	private int m_imagesOffset = 0;
	private int m_imagesTotal = -1;
	private int m_reviewsOffset = 0;
	private int m_reviewsTotal = -1;
	/**
	 * Bit flags marking a fetch in progress: bit 0 for the profile, bit 1 for reviews and bit 2
	 * for images. They stop a second fetch of the same kind from starting while one is running.
	 */
	private int m_downloadFlags = 0;
	private BitmapCache m_cache;
	private ArrayList<UserImage> m_images;
	private ArrayList<Review> m_reviews;
	private UserProfile m_profile;
	/**
	 * False until the first tab selection, so the automatic first selection logs a page view but
	 * no tab click.
	 */
	private boolean m_isPageTabSet;
	/**
	 * Number of photo cells per grid row, set from the screen width by calculateGridColumns before
	 * any fetch uses it as a page-size factor.
	 */
	private int GRID_COLUMNS;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		User user = Data.appSession().getUser();
		// A missing or signed-out user finishes the screen with RESULT_CANCELED; the rest of
		// onCreate still runs.
		if(user == null || user.isSignedInToYP() == false) {
			setResult(RESULT_CANCELED);
			execUI(TASK_FINISH_ACTIVITY);
		}
		
		calculateGridColumns();
		
		// Reuses the bitmap cache handed over by onRetainCustomNonConfigurationInstance, if any,
		// and otherwise builds a new one of 2 * 1024 * 1024 (2,097,152).
		m_cache = (BitmapCache)getLastCustomNonConfigurationInstance();
		if(m_cache == null) {
			m_cache = new BitmapCache(2 * 1024 * 1024);
		}
		m_images = new ArrayList<UserImage>();
		m_reviews = new ArrayList<Review>();
		
		setContentView(R.layout.activity_my_profile);
		
		View container = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(container, LogClickListener.get(this));
		
		InfiniteListView list = (InfiniteListView)findViewById(R.id.my_profile_list);
		list.setOnInfiniteScrollListener(this);
		list.setAdapter(new ActivityListAdapter(this));
		// The list starts in its ended state, so scrolling cannot request pages until a tab
		// selection or list refresh calls ready().
		list.end();
		
		RadioGroup tabs = (RadioGroup)findViewById(R.id.my_profile_tabs);
		tabs.setOnCheckedChangeListener(LogClickListener.get(this));
		
		if(savedState == null) {
			m_isPageTabSet = false;
		}

		// Starts the first profile, image and review fetches together. Because the totals are
		// still -1, the first page of each list is requested before the counts are known.
		execBG(TASK_USER_PROFILE);
		execBG(TASK_USER_IMAGES);
		execBG(TASK_USER_REVIEWS);
		// Draws the header right away from the session user, before the profile fetch has
		// returned.
		runTaskUpdateProfileUI();
		
		Data.appSession().addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		m_cache.clear();
		m_cache = null;
		
		Data.appSession().removeListener(this);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return m_cache;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request codes match the startActivityForResult calls: 0 comes from onClickReview, 1
		// from onClickPhoto and 2 from onClickSettings.
		switch(requestCode) {
		case 0://review
			if(resultCode == RESULT_OK) {
				if(data != null) {
					ArrayList<Review> result = data.getParcelableArrayListExtra("reviews");
					if(result != null) {
						// The detail screen returns the whole list, which replaces the local one,
						// and the next page starts after it. The profile is fetched again so the
						// tab counts and totals follow the change.
						m_reviews = result;
						m_reviewsOffset = result.size();
						execBG(TASK_USER_PROFILE);
						execUI(TASK_UPDATE_LIST_UI);
					}
				}
			}
			break;
		case 1://photo
			if(resultCode == RESULT_OK) {
				if(data != null) {
					ArrayList<UserImage> result = data.getParcelableArrayListExtra("userImages");
					if(result != null) {
						// As with reviews, the returned photo list replaces the local one and sets
						// the next page offset, and the profile is fetched again so the counts
						// update.
						m_images = result;
						m_imagesOffset = result.size();
						execBG(TASK_USER_PROFILE);
						execUI(TASK_UPDATE_LIST_UI);
					}
				}
			}
			break;
		case 2://edit profile
			if(resultCode == RESULT_OK) {
				if(data != null) {
					UserProfile result = data.getParcelableExtra("profile");
					if(result != null) {
						// The edited profile replaces the local copy and the header is redrawn.
						// The totals are not touched here.
						m_profile = result;
						execUI(TASK_UPDATE_PROFILE_UI);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Integer division gives whole columns. For example, if convertDp returns 60 px for the
	 * margins and 225 px per cell on a 1080 px wide screen, (1080 - 60) / 225 gives 4 columns.
	 */
	private void calculateGridColumns() {
		int wpx = getResources().getDisplayMetrics().widthPixels;
		int margins = ViewUtil.convertDp(20, this);
		int next = ViewUtil.convertDp(75, this);
		this.GRID_COLUMNS = (wpx - margins) / next;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("checkedId", m_checkedId);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.my_profile_logo_btn:
			onClickLogoButton(view);
			break;
		case R.id.my_profile_menu_btn:
			onClickMenuButton(view);
			break;
		case R.id.my_profile_settings:
			onClickSettings(view);
			break;
		case R.id.my_profile_notification:
			onNotificationClick();
			break;
		case R.id.listitem:
			onClickReview(view);
			break;
		case R.id.griditem:
			onClickPhoto(view);
			break;
		}
	}
	
	private void onClickLogoButton(View view) {
		// Logs a click tagged with the current tab, only when a tab is checked, then closes the
		// screen whatever the tab.
		switch(m_checkedId) {
		case R.id.my_profile_tab_photos: {
			Bundle click = new Bundle();
			click.putString("prop6", "1083");
			click.putString("eVar6", "1083");
			click.putString("prop8", "account_profile_photo");
			click.putString("eVar8", "account_profile_photo");
			Log.admsClick(this, click);
			break;
		}
		case R.id.my_profile_tab_reviews: {
			Bundle click = new Bundle();
			click.putString("prop6", "1083");
			click.putString("eVar6", "1083");
			click.putString("prop8", "account_profile_review");
			click.putString("eVar8", "account_profile_review");
			Log.admsClick(this, click);
			break;
		}
		}
		finish();
	}
	
	private void onClickMenuButton(View view) {
		switch(m_checkedId) {
		case R.id.my_profile_tab_photos: {
			Bundle click = new Bundle();
			click.putString("prop6", "395");
			click.putString("eVar6", "395");
			click.putString("prop8", "account_profile_photo");
			click.putString("eVar8", "account_profile_photo");
			Log.admsClick(this, click);
			break;
		}
		case R.id.my_profile_tab_reviews: {
			Bundle click = new Bundle();
			click.putString("prop6", "395");
			click.putString("eVar6", "395");
			click.putString("prop8", "account_profile_review");
			click.putString("eVar8", "account_profile_review");
			Log.admsClick(this, click);
			break;
		}
		}
		// Toggles the side menu state kept by the parent activity.
		setMenuOpen(!isMenuOpen());
	}
	
	private void onNotificationClick() {
		// Opens the landing screen with back enabled and hides the first-visit notice that
		// runTaskUpdateProfileUI shows only once.
		MyBookLandingIntent intent = new MyBookLandingIntent(this);
		intent.setBackEnabled(true);
		startActivity(intent);
		View root = findViewById(R.id.my_profile_notification_container);
		root.setVisibility(View.GONE);
		
		switch(m_checkedId) {
		case R.id.my_profile_tab_photos: {
			Bundle click = new Bundle();
			click.putString("prop6", "400");
			click.putString("eVar6", "400");
			click.putString("prop8", "account_profile_photo");
			click.putString("eVar8", "account_profile_photo");
			Log.admsClick(this, click);
			break;
		}
		case R.id.my_profile_tab_reviews: {
			Bundle click = new Bundle();
			click.putString("prop6", "400");
			click.putString("eVar6", "400");
			click.putString("prop8", "account_profile_review");
			click.putString("eVar8", "account_profile_review");
			Log.admsClick(this, click);
			break;
		}
		}
	}
	
	private void onClickSettings(View view) {
		EditProfileIntent intent = new EditProfileIntent(MyProfileActivity.this);
		// Passes the current profile, which may still be null if the profile fetch has not
		// finished, and waits for request code 2.
		intent.setUserProfile(m_profile);
		startActivityForResult(intent, 2);
		
		switch(m_checkedId) {
		case R.id.my_profile_tab_photos: {
			Bundle click = new Bundle();
			click.putString("prop6", "479");
			click.putString("eVar6", "479");
			click.putString("prop8", "account_profile_photo");
			click.putString("eVar8", "account_profile_photo");
			Log.admsClick(this, click);
			break;
		}
		case R.id.my_profile_tab_reviews: {
			Bundle click = new Bundle();
			click.putString("prop6", "479");
			click.putString("eVar6", "479");
			click.putString("prop8", "account_profile_review");
			click.putString("eVar8", "account_profile_review");
			Log.admsClick(this, click);
			break;
		}
		}
	}
	
	private void onClickReview(View view) {
		ReviewDetailIntent intent = new ReviewDetailIntent(MyProfileActivity.this);
		intent.setIsPrivate(true);
		intent.setUserProfile(m_profile);
		// The detail screen gets the whole loaded list, the server total and the tapped row's
		// position taken from the tag set in getViewReview, so it can page on its own and return
		// the list in onActivityResult.
		intent.setReviews(m_reviews);
		intent.setReviewsTotal(m_reviewsTotal);
		intent.setReviewPosition((Integer)view.getTag());
		startActivityForResult(intent, 0);
		
		Bundle click = new Bundle();
		click.putString("prop6", "1174");
		click.putString("eVar6", "1174");
		click.putString("prop8", "account_profile_review");
		click.putString("eVar8", "account_profile_review");
		Log.admsClick(this, click);
	}
	
	private void onClickPhoto(View view) {
		PhotoDetailIntent intent = new PhotoDetailIntent(MyProfileActivity.this, false);
		intent.setFromProfile(true);
		intent.setIsPrivate(true);
		intent.setUserProfile(m_profile);
		// Photos travel through the shared PhotoList holder rather than the intent, as a new
		// ArrayList copy. The tag is the image index set in getViewPhoto, not the row.
		PhotoList.getInstance().images = new ArrayList<Image>(m_images);
		intent.setImagesTotal(m_imagesTotal);
		intent.setImagePosition((Integer)view.getTag());
		startActivityForResult(intent, 1);
		
		Bundle click = new Bundle();
		click.putString("prop6", "1518");
		click.putString("eVar6", "1518");
		click.putString("prop8", "account_profile_photo");
		click.putString("eVar8", "account_profile_photo");
		Log.admsClick(this, click);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		View view = group.findViewById(checkedId);
		// Acts only when the button is now checked and differs from the stored tab, so unchecking
		// events and repeat selections do nothing.
		if(((Checkable)view).isChecked() && checkedId != m_checkedId) {
			m_checkedId = checkedId;
			
			InfiniteListView list = (InfiniteListView)findViewById(R.id.my_profile_list);
			switch(checkedId) {
			case R.id.my_profile_tab_reviews: {
				list.setDividerHeight(1);
				// Ends the list once the offset reaches a known positive total. For example, with
				// 25 reviews and offset 30 the list ends; with total -1 it stays ready.
				if(m_reviewsTotal > 0 && m_reviewsOffset >= m_reviewsTotal) {
					((InfiniteListView)findViewById(R.id.my_profile_list)).end();
				} else {
					((InfiniteListView)findViewById(R.id.my_profile_list)).ready();
				}
				
				// The first selection, including the automatic one from runTaskUpdateProfileUI,
				// only sets the flag. Later switches log both kinds of click.
				if(m_isPageTabSet) {
					Bundle click = new Bundle();
					click.putString("prop6", "1074");
					click.putString("eVar6", "1074");
					click.putString("prop8", "account_profile_review");
					click.putString("eVar8", "account_profile_review");
					Log.admsClick(this, click);
					Bundle ypClick = new Bundle();
					ypClick.putString("linkType", "1074");
					Log.ypcstClick(this, ypClick);
				} else {
					m_isPageTabSet = true;
				}
				
				Bundle pageView = new Bundle();
				pageView.putString("pageName", "account_profile_review");
				Log.admsPageView(this, pageView);
				Bundle ypPageView = new Bundle();
				ypPageView.putString("pageId", "740");
				Log.ypcstPageView(this, ypPageView);
				break;
			}
			case R.id.my_profile_tab_photos: {
				list.setDividerHeight(0);
				if(m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal) {
					((InfiniteListView)findViewById(R.id.my_profile_list)).end();
				} else {
					((InfiniteListView)findViewById(R.id.my_profile_list)).ready();
				}
				
				if(m_isPageTabSet) {
					Bundle click = new Bundle();
					click.putString("prop6", "1517");
					click.putString("eVar6", "1517");
					click.putString("prop8", "account_profile_photo");
					click.putString("eVar8", "account_profile_photo");
					Log.admsClick(this, click);
					Bundle ypClick = new Bundle();
					ypClick.putString("linkType", "1517");
					Log.ypcstClick(this, ypClick);
				} else {
					m_isPageTabSet = true;
				}
				
				Bundle pageView = new Bundle();
				pageView.putString("pageName", "account_profile_photo");
				Log.admsPageView(this, pageView);
				Bundle ypPageView = new Bundle();
				ypPageView.putString("pageId", "739");
				Log.ypcstPageView(this, ypPageView);
				break;
			}
			}
			
			// Redraws the list for the new tab and notifies the adapter observer.
			runTaskUpdateListUI();
		}
	}
	
	@Override
	public int getCount() {
		int result = 0;
		switch (m_checkedId) {
		case R.id.my_profile_tab_reviews: {
			result = m_reviews.size();
			break;
		}
			
		case R.id.my_profile_tab_photos: {
			// Rounds up to whole rows. For example, 10 images with 4 columns gives 10 / 4 = 2 rows
			// plus 1 for the remainder of 2, so 3 rows.
			result = m_images.size() / GRID_COLUMNS;
			if(m_images.size() % GRID_COLUMNS > 0) {
				result += 1;
			}
			break;
		}
		}
		return result;
	}
	
	@Override
	public Object getItem(int position) {
		Object result = null;
		switch (m_checkedId) {
		}
		return result;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		int result = 0;
		// Reviews use view type 0 and photo rows use type 1, matching getViewTypeCount, so a
		// recycled view from one tab is never handed to the other.
		switch (m_checkedId) {
		case R.id.my_profile_tab_reviews:
			result = 0;
			break;
		case R.id.my_profile_tab_photos:
			result = 1;
			break;
		}
		return result;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View result = null;
		switch (m_checkedId) {
		case R.id.my_profile_tab_reviews:
			result = getViewReview(position, view, parent);
			break;
			
		case R.id.my_profile_tab_photos:
			result = getViewPhoto(position, view, parent);
			break;
		}
		return result;
	}
	
	/**
	 * Builds a ProfileReviewListItem only when there is no recycled view; otherwise it updates the
	 * recycled one. Either way the row position goes in the tag that onClickReview reads as an
	 * Integer.
	 */
	public View getViewReview(int position, View view, ViewGroup parent) {
		ProfileReviewListItem item = null;
		if(view == null) {
			item = new ProfileReviewListItem(this);
			item.setOnClickListener(LogClickListener.get(this));
			item.setId(R.id.listitem);
			// Setting the id routes taps through the shared click listener to onClickReview via
			// onClick.
			item.setTag(position);
			item.setData(m_reviews.get(position));
			view = item;
		} else {
			view.setTag(position);
			((ProfileReviewListItem)view).setData(m_reviews.get(position));
		}
		return view;
	}
	
	public View getViewPhoto(int position, View view, ViewGroup parent) {
		// Maps list row to the first image index of that row. For example, row 2 with 4 columns
		// covers images 8 to 11; with 10 images, cells 8 and 9 are shown and cells 10 and 11 are
		// made invisible so the row keeps its layout.
		int position2 = position * GRID_COLUMNS;
		ViewGroup group = (ViewGroup)view;
		if(group == null) {
			group = createPhotoRow();
		}
		for(int i = position2; i < position2 + GRID_COLUMNS; i++) {
			// Assumes the row has exactly GRID_COLUMNS children, as createPhotoRow builds it.
			PhotoGridItem item = (PhotoGridItem)group.getChildAt(i - position2);
			if(i < m_images.size()) {
				item.setTag(i);
				item.setVisibility(View.VISIBLE);
				UserImage image = m_images.get(i);
				// The caption icon is shown only when the image has a non-null caption.
				item.setCaptionIcon(image.caption != null);
				item.setCDNImage(image.imagePath);
			} else {
				item.setTag(i);
				item.setVisibility(View.INVISIBLE);
			}
		}
		return group;
	}
	
	/**
	 * Builds one grid row of GRID_COLUMNS PhotoGridItem cells with equal weight 1.0, so they share
	 * the row width between 10 dp side paddings.
	 */
	private ViewGroup createPhotoRow() {
		int padding = ViewUtil.convertDp(10, this);
		LinearLayout layout = new LinearLayout(this);
		layout.setBaselineAligned(false);
		layout.setPadding(padding, 0, padding, 0);
		for(int i = 0; i < GRID_COLUMNS; i++) {
			PhotoGridItem item = new PhotoGridItem(this, false);
			item.setOnClickListener(LogClickListener.get(this));
			// The griditem id sends taps through onClick to onClickPhoto.
			item.setId(R.id.griditem);
			layout.addView(item);
			// The params are read after addView, because the LinearLayout assigns its own
			// LayoutParams on adding, so the cast and the weight change apply to them.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)item.getLayoutParams();
			params.weight = 1.0f;
		}
		return layout;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Keeps only the most recent observer. runTaskUpdateListUI and runTaskListViewReady notify
		// it after list changes.
		m_observer = observer;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_observer = null;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public void runTask(int i, Object... params) {
		// Any exception from a dispatched task is caught and printed here, so a failing step does
		// not propagate out of runTask.
		try {
			switch (i) {
			case TASK_FINISH_ACTIVITY:
				runTaskFinishActivity();
				break;
				
			case TASK_USER_PROFILE:
				runTaskUserProfile();
				break;
				
			case TASK_USER_IMAGES:
				runTaskUserImages();
				break;
				
			case TASK_USER_REVIEWS:
				runTaskUserReviews();
				break;
				
			case TASK_UPDATE_PROFILE_UI:
				runTaskUpdateProfileUI();
				break;
				
			case TASK_UPDATE_LIST_UI:
				runTaskUpdateListUI();
				break;
				
			case TASK_UPDATE_PROFILE_UI_WITH_REVIEWS:
				// The list parameter comes from the execUI call in runTaskUserReviews or
				// runTaskUserImages.
				runTaskUpdateProfileUIWithReviews((List<Review>)params[0]);
				break;
				
			case TASK_UPDATE_PROFILE_UI_WITH_IMAGES:
				runTaskUpdateProfileUIWithImages((List<UserImage>)params[0]);
				break;
				
			case TASK_LIST_VIEW_READY:
				runTaskListViewReady();
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void runTaskFinishActivity() {
		finish();
	}
	
	private void runTaskUserProfile() {
		// Skips the request if a profile fetch is already running. The bit is cleared at the end
		// even when the fetch throws, because the exception is caught inside.
		if((m_downloadFlags & 1) == 0) {
			m_downloadFlags |= 1;
			
			User user = Data.appSession().getUser();
			if(user != null && user.isSignedInToYP()) {
				UserProfileTask task = new UserProfileTask(MyProfileActivity.this);
				task.setUserId(user.profile.userId);
				task.setAccessToken(user.accessToken);
				
				try {
					m_profile = task.execute();
					if(m_profile != null) {
						// The profile's counts become the paging totals that later decide whether
						// more pages are requested and when the list is ended.
						m_reviewsTotal = m_profile.reviewsCount;
						m_imagesTotal = m_profile.imagesCount;
						execUI(TASK_UPDATE_PROFILE_UI);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			m_downloadFlags &= ~1;
		}
	}
	
	private void runTaskUserImages() {
		if((m_downloadFlags & (1 << 2)) == 0) {
			// Fetches only while the total is unknown or not positive, or the offset is still
			// below it.
			if(m_imagesTotal <= 0 || m_imagesOffset < m_imagesTotal) {
				m_downloadFlags |= (1 << 2);
				
				User user = Data.appSession().getUser();
				if(user != null && user.isSignedInToYP()) {
					UserImagesTask task = new UserImagesTask(MyProfileActivity.this);
					task.setUserId(user.profile.userId);
					task.setAccessToken(user.accessToken);
					task.setOffset(m_imagesOffset);
					// Asks for ten rows' worth of photos, such as 40 with 4 columns, so each page
					// fills whole grid rows.
					task.setLimit(GRID_COLUMNS * 10);
					
					try {
						UserImagesResult result = task.execute();
						// The offset advances by the full requested amount whether or not that
						// many images came back.
						m_imagesOffset += GRID_COLUMNS * 10;
						if(result != null && result.images != null) {
							execUI(TASK_UPDATE_PROFILE_UI_WITH_IMAGES, Arrays.asList(result.images));
						}
					} catch(Exception e) {
						e.printStackTrace();
						// After a failed fetch the list is put back into ready, so a later scroll
						// can try again.
						execUI(TASK_LIST_VIEW_READY);
					}
				}
				
				m_downloadFlags &= ~(1 << 2);
			}
		}
	}
	
	private void runTaskUserReviews() {
		if((m_downloadFlags & (1 << 1)) == 0) {
			// Same guard as for images, with bit 1 and a fixed page size of 10 reviews.
			if(m_reviewsTotal <= 0 || m_reviewsOffset < m_reviewsTotal) {
				m_downloadFlags |= (1 << 1);
				
				User user = Data.appSession().getUser();
				if(user != null && user.isSignedInToYP()) {
					UserReviewsTask task = new UserReviewsTask(MyProfileActivity.this);
					task.setUserId(user.profile.userId);
					task.setAccessToken(user.accessToken);
					task.setOffset(m_reviewsOffset);
					task.setLimit(10);
					
					try {
						UserReviewsResult result = task.execute();
						// The offset advances by 10 whatever the result size. For example, pages
						// start at 0, 10, 20 and so on.
						m_reviewsOffset += 10;
						if(result != null && result.getReviews() != null) {
							execUI(TASK_UPDATE_PROFILE_UI_WITH_REVIEWS, Arrays.asList(result.getReviews()));
						}
					} catch(Exception e) {
						e.printStackTrace();
						execUI(TASK_LIST_VIEW_READY);
					}
				}
				
				m_downloadFlags &= ~(1 << 1);
			}
		}
	}
	
	private void runTaskUpdateProfileUI() {
		User user = Data.appSession().getUser();
		if(user != null && user.isSignedInToYP()) {
			// The avatar is shown only with a loaded profile that has an avatar URL; it uses the
			// retained bitmap cache.
			if(m_profile != null && m_profile.avatarUrl != null) {
				UrlImageView picture = (UrlImageView)findViewById(R.id.my_profile_photo);
				picture.initBitmapCache(m_cache);
				picture.setImageUrl(m_profile.avatarUrl);
				picture.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.my_profile_photo).setVisibility(View.GONE);
			}
			
			if(m_profile != null) {
				// The settings entry needs a loaded profile, since onClickSettings passes
				// m_profile to the edit screen.
				findViewById(R.id.my_profile_settings).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.my_profile_settings).setVisibility(View.GONE);
			}
			
			((TextView)findViewById(R.id.my_profile_name)).setText(user.profile.displayName);
			
			TextView memberView = (TextView)findViewById(R.id.my_profile_member_since);
			if(user.profile.createdAt != null) {
				// Only the year of the account creation date is shown.
				memberView.setText("Member since " + UIUtil.formatDate(user.profile.createdAt, "yyyy"));
				memberView.setVisibility(View.VISIBLE);
			} else {
				memberView.setVisibility(View.GONE);
			}
			
			// A stored first-time setting shows the notification notice once and is cleared right
			// away, so later visits skip it.
			if(Data.appSettings().myProfileFirstTime().get()) {
				Data.appSettings().myProfileFirstTime().set(false);
				findViewById(R.id.my_profile_notification_container).setVisibility(View.VISIBLE);
			}
			
			if(m_profile != null) {
				// A count of exactly 1 gets the singular label in HTML with a bold number; other
				// counts, including 0, use plain text with a newline and the plural.
				if(m_profile.reviewsCount == 1) {
					((RadioButton)findViewById(R.id.my_profile_tab_reviews)).setText(Html.fromHtml("<b>1</b><br>Review"));
				} else {
					((RadioButton)findViewById(R.id.my_profile_tab_reviews)).setText(m_profile.reviewsCount + "\nReviews");
				}
				
				if(m_profile.imagesCount == 1) {
					((RadioButton)findViewById(R.id.my_profile_tab_photos)).setText(Html.fromHtml("<b>1</b><br>Photo"));
				} else {
					((RadioButton)findViewById(R.id.my_profile_tab_photos)).setText(m_profile.imagesCount + "\nPhotos");
				}
				
				RadioGroup group = (RadioGroup)findViewById(R.id.my_profile_tabs);
				// Chooses a tab only when none is checked yet: reviews if there are any, else
				// photos if there are any, else reviews.
				if(group.getCheckedRadioButtonId() == -1) {
					if(m_profile.reviewsCount > 0) {
						((RadioButton)findViewById(R.id.my_profile_tab_reviews)).setChecked(true);
					} else if(m_profile.imagesCount > 0) {
						((RadioButton)findViewById(R.id.my_profile_tab_photos)).setChecked(true);
					} else {
						((RadioButton)findViewById(R.id.my_profile_tab_reviews)).setChecked(true);
					}
				}
			} else {
				((RadioButton)findViewById(R.id.my_profile_tab_reviews)).setText(Html.fromHtml("<b>0</b><br>Reviews"));
				((RadioButton)findViewById(R.id.my_profile_tab_photos)).setText(Html.fromHtml("<b>0</b><br>Photos"));
			}
		}
	}
	
	private void runTaskUpdateListUI() {
		if(m_checkedId == R.id.my_profile_tab_reviews) {
			// Shows either the list or the empty-state text for the current tab. Any tab other
			// than reviews, including none, takes the photo branch.
			if(m_reviews.size() > 0) {
				findViewById(R.id.my_profile_list_empty).setVisibility(View.GONE);
				findViewById(R.id.my_profile_list).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.my_profile_list).setVisibility(View.GONE);
				TextView view = (TextView)findViewById(R.id.my_profile_list_empty);
				view.setVisibility(View.VISIBLE);
				view.setText(getString(R.string.my_profile_no_reviews));
			}
			
			if(m_reviewsTotal > 0 && m_reviewsOffset >= m_reviewsTotal) {
				((InfiniteListView)findViewById(R.id.my_profile_list)).end();
			} else {
				((InfiniteListView)findViewById(R.id.my_profile_list)).ready();
			}
		} else {
			if(m_images.size() > 0) {
				findViewById(R.id.my_profile_list_empty).setVisibility(View.GONE);
				findViewById(R.id.my_profile_list).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.my_profile_list).setVisibility(View.GONE);
				TextView view = (TextView)findViewById(R.id.my_profile_list_empty);
				view.setVisibility(View.VISIBLE);
				view.setText(getString(R.string.my_profile_no_photos));
			}
			
			if(m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal) {
				((InfiniteListView)findViewById(R.id.my_profile_list)).end();
			} else {
				((InfiniteListView)findViewById(R.id.my_profile_list)).ready();
			}
		}
		
		// Notifies the list adapter observer, if any, so the list redraws from getCount and
		// getView.
		if(m_observer != null) {
			m_observer.onChanged();
		}
	}

	private void runTaskUpdateProfileUIWithReviews(List<Review> reviews) {
		// Appends the new page to what is already loaded; replacing the list happens only in
		// onActivityResult.
		m_reviews.addAll(reviews);
		runTaskUpdateListUI();
	}
	
	private void runTaskUpdateProfileUIWithImages(List<UserImage> images) {
		m_images.addAll(images);
		runTaskUpdateListUI();
	}
	
	private void runTaskListViewReady() {
		((InfiniteListView)findViewById(R.id.my_profile_list)).ready();
		if(m_observer != null) {
			m_observer.onChanged();
		}
	}

	@Override
	public void onSessionChanged(Session s, String name) {
		// Reacts only to changes of the session's user entry, closing the screen with
		// RESULT_CANCELED once the user is gone or signed out.
		if(AppSession.USER.equals(name)) {
			User user = Data.appSession().getUser();
			if(user == null || user.isSignedInToYP() == false) {
				setResult(RESULT_CANCELED);
				execUI(TASK_FINISH_ACTIVITY);
			}
		}
	}
	
	@Override
	public void onInfiniteScrolled(InfiniteListView list) {
		// Requests the next page for the visible tab. The download flags and totals in the fetch
		// methods stop duplicate requests and requests past the end.
		if(m_checkedId == R.id.my_profile_tab_reviews) {
			execBG(TASK_USER_REVIEWS);
		} else if(m_checkedId == R.id.my_profile_tab_photos) {
			execBG(TASK_USER_IMAGES);
		}
	}
}
