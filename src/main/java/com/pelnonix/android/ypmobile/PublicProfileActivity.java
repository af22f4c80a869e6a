/*
 * Shows another user's public profile: a header with avatar, name and join year, and a reviews tab
 * and a photos tab that share one InfiniteListView. The activity is its own list adapter
 * (ActivityListAdapter.Source), and what it reports depends on m_checkedId. The numeric ids passed
 * to execBG and execUI match the cases in runTask: 1 to 3 download the profile, photos and
 * reviews, and 4 to 9 update the screen. Each list pages by an offset against a total from the
 * profile. Bits in m_downloadFlags keep a second download of the same kind from starting while one
 * is running.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.data.UserImage;
import com.pelnonix.android.ypmobile.data.UserImagesResult;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.UserReviewsResult;
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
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

public class PublicProfileActivity
	extends YPActivity
	implements View.OnClickListener, ActivityListAdapter.Source, RadioGroup.OnCheckedChangeListener, InfiniteListView.OnInfiniteScrollListener
{
	/**
	 * Id of the selected tab's RadioButton, or -1 when no tab is selected; getCount and getView
	 * return nothing in that case.
	 */
	private int m_checkedId = -1;
	private UserProfile m_profile;
	private ArrayList<UserImage> m_images;
	private int m_imagesOffset = 0;
	/**
	 * -1 or 0 means the total is not known, and the download guards then keep fetching pages
	 * without a bound.
	 */
	private int m_imagesTotal = -1;
	private ArrayList<Review> m_reviews;
	private int m_reviewsOffset = 0;
	private int m_reviewsTotal = -1;
	private BitmapCache m_cache;
	private DataSetObserver m_observer;
	
	/**
	 * Number of photos per grid row, set at the start of onCreate and used for both row layout and
	 * page size.
	 */
	private int GRID_COLUMNS;
	
	/**
	 * Bit 1 marks a profile download, bit 2 a reviews download and bit 4 a photos download in
	 * progress.
	 */
	private int m_downloadFlags = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
                
                calculateGridColumns();
		
		Intent intent = this.getIntent();
		m_profile = intent.getParcelableExtra("profile");
		
		// A profile with no userId gives nothing to load pages for, so the screen closes at once.
		if ((m_profile != null) && (m_profile.userId==null))
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Picks the first tab to show; when both counts are positive, reviews wins because it is
		// assigned second.
		if (m_profile != null)
		{
			m_imagesTotal = m_profile.imagesCount;
			if (m_imagesTotal > 0)
				m_checkedId = R.id.public_profile_tab_photos;

			m_reviewsTotal = m_profile.reviewsCount;
			if (m_reviewsTotal > 0)
				m_checkedId = R.id.public_profile_tab_reviews;
		}
		
		// Reuses the cache kept by onRetainCustomNonConfigurationInstance across a configuration
		// change, otherwise makes a new one sized 2*1024*1024 = 2097152.
		m_cache = (BitmapCache)this.getLastCustomNonConfigurationInstance();
		if (m_cache == null)
			m_cache = new BitmapCache(2*1024*1024);
		
		m_images = new ArrayList<UserImage>();
		m_reviews = new ArrayList<Review>();
		
		this.setContentView(R.layout.activity_public_profile);

		View root = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(root, LogClickListener.get(this));

		InfiniteListView list = (InfiniteListView)this.findViewById(R.id.public_profile_list);
		list.setOnInfiniteScrollListener(this);
		list.setAdapter(new ActivityListAdapter(this));
		// The list starts in its end state; runTaskUpdateListUI switches it to ready or end once
		// data arrives.
		list.end();
		
		RadioGroup buttonGroup = (RadioGroup)this.findViewById(R.id.public_profile_tabs);
		buttonGroup.setOnCheckedChangeListener(LogClickListener.get(this));

		// A tab saved before recreation replaces the default picked from the counts.
		if (savedInstanceState != null)
			m_checkedId = savedInstanceState.getInt("checkedId");
		
		// Tab ids are positive, so this skips the -1 "none" value.
		if (m_checkedId > 0)
		{
			RadioButton tab = (RadioButton)this.findViewById(m_checkedId);
			tab.setChecked(true);
		}
		
		if (m_profile != null)
		{
			// A passed-in profile can be drawn at once, and only the lists that have entries are
			// fetched.
			runTaskUpdateProfileUI();
			if (m_profile.imagesCount > 0)
				execBG(2, m_profile.userId);
			if (m_profile.reviewsCount > 0)
				execBG(3, m_profile.userId);
		}
		else
		{
			String userId = intent.getStringExtra("userId"); 
			if (userId != null)
			{
				// Without a profile, all three downloads are started from the userId extra; the
				// tab counts come later through task 4.
				execBG(1, userId);
				execBG(2, userId);
				execBG(3, userId);
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// the cache is never created when onCreate finishes early
		if (m_cache != null)
			m_cache.clear();
		m_cache = null;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return m_cache;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		// The detail screens hand back their whole list, which may include pages loaded there. It
		// replaces the local list rather than being appended, and the next page starts after it.
		case 0:
			if (resultCode == RESULT_OK && data != null)
			{
				ArrayList<Review> reviews = data.getParcelableArrayListExtra("reviews");
				if (reviews != null)
				{
					m_reviews = reviews;
					m_reviewsOffset = reviews.size();
					execUI(5);
				}
			}
			break;
		// Same as the reviews case, for the photo list returned under "userImages".
		case 1:
			if (resultCode == RESULT_OK && data != null)
			{
				ArrayList<UserImage> images = data.getParcelableArrayListExtra("userImages");
				if (images != null)
				{
					m_images = images;
					m_imagesOffset = images.size();
					execUI(5);
				}
			}
			break;
		}
	}
	
	private void calculateGridColumns()
	{
                int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
                int listDividerPadding = ViewUtil.convertDp(20, this); //10dp padding on left + right
                int gridItemMinSize = ViewUtil.convertDp(75, this); //75dp
                // Integer division rounds down, for example (1080 - 60) / 225 = 4 columns if
                // convertDp gives 60 and 225 on a 1080-pixel-wide screen.
                GRID_COLUMNS = (screenWidth - listDividerPadding)/gridItemMinSize;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("checkedId", m_checkedId);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.public_profile_back_btn:
			onClickBackButton(v);
			break;
		case R.id.listitem:
			onClickReview(v);
			break;
		case R.id.griditem:
			onClickPhoto(v);
			break;
		}
	}
	
	private void onClickBackButton(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void onClickReview(View v)
	{
		ReviewDetailIntent intent = new ReviewDetailIntent(this);
		intent.setIsPrivate(false);
		intent.setUserProfile(m_profile);
		intent.setReviews(m_reviews);
		intent.setReviewsTotal(m_reviewsTotal);
		// The tag holds the list position that getViewReview stored on the row.
		intent.setReviewPosition((Integer)v.getTag());
		startActivityForResult(intent, 0);
	}
	
	private void onClickPhoto(View v)
	{
		PhotoDetailIntent intent = new PhotoDetailIntent(this, false);
		intent.setFromProfile(true);
		intent.setIsPrivate(false);
		intent.setUserProfile(m_profile);
		// The photos go to the detail screen through the PhotoList singleton as a new
		// ArrayList<Image>, not as an intent extra; the edited list comes back in
		// onActivityResult.
		PhotoList.getInstance().images = new ArrayList<Image>(m_images);
		intent.setImagesTotal(m_imagesTotal);
		intent.setImagePosition((Integer)v.getTag());
		startActivityForResult(intent, 1);
	}

	public void onCheckedChanged(RadioGroup buttonGroup, int checkedId)
	{
                    View v = buttonGroup.findViewById(checkedId);
                // Ignores the event for a button being unchecked and a second selection of the tab
                // already shown.
                if (((Checkable)v).isChecked() && checkedId != m_checkedId)
		{
			m_checkedId = checkedId;
			ListView list = (ListView)this.findViewById(R.id.public_profile_list);
			switch (checkedId)
			{
			case R.id.public_profile_tab_reviews:
				list.setDividerHeight(1);
				// The list is ended only when the total is known and the offset has reached it;
				// otherwise it stays ready so scrolling fetches more.
				if (m_reviewsTotal > 0 && m_reviewsOffset >= m_reviewsTotal)
					((InfiniteListView)findViewById(R.id.public_profile_list)).end();
				else
					((InfiniteListView)findViewById(R.id.public_profile_list)).ready();
				break;
			case R.id.public_profile_tab_photos:
				list.setDividerHeight(0);
				if (m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal)
					((InfiniteListView)findViewById(R.id.public_profile_list)).end();
				else
					((InfiniteListView)findViewById(R.id.public_profile_list)).ready();
				break;
			}
			// Tells the list to reread getCount and getView for the new tab.
			if (m_observer != null)
				m_observer.onChanged();
		}
	}

	public int getCount()
	{
		switch (m_checkedId)
		{
		case R.id.public_profile_tab_reviews:
			return m_reviews.size();
		case R.id.public_profile_tab_photos:
			int count = m_images.size();
			// Photos are counted as rows, rounded up, so 10 photos with 4 columns give 2 rows plus
			// 1 for the leftover 2, which is 3.
			int rows = count/GRID_COLUMNS;
			if (count % GRID_COLUMNS > 0)
				rows++;
			return rows;
		default:
			return 0;
		}
	}

	public Object getItem(int position)
	{
		// Both tab cases fall through to null, so no tab gives the list an item object.
		switch (m_checkedId)
		{
		case R.id.public_profile_tab_reviews:
		case R.id.public_profile_tab_photos:
		}
		return null;
	}

	public long getItemId(int position)
	{
		return 0L;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each tab has its own view type, so a review row is never recycled as a photo row; this
		// matches getViewTypeCount returning 2.
		switch (m_checkedId)
		{
		case R.id.public_profile_tab_reviews:
			return 0;
		case R.id.public_profile_tab_photos:
			return 1;
		}
		return 0;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
			switch (m_checkedId)
		{
		case R.id.public_profile_tab_reviews:
			return getViewReview(position, view, parent);
		case R.id.public_profile_tab_photos:
			return getViewPhoto(position, view, parent);
		}
		return null;
	}
	
	public View getViewReview(int position, View view, ViewGroup parent)
	{
		// Listener and id are set only on a new row; a recycled row keeps them, and only its tag
		// and data change.
		if (view == null)
		{
			view = new ProfileReviewListItem(this);
                        view.setOnClickListener(this);
                        view.setId(R.id.listitem);
			view.setTag(position);
			((ProfileReviewListItem)view).setData(m_reviews.get(position));
		}
		else
		{
			view.setTag(position);
			((ProfileReviewListItem)view).setData(m_reviews.get(position));
		}
		return view;
	}

	public View getViewPhoto(int position, View view, ViewGroup parent)
	{
		// Row position maps to image indices, for example row 2 with 4 columns covers indices 8 to
		// 11.
		int start = position * GRID_COLUMNS;
		ViewGroup row = (ViewGroup)view;
		if (row == null) 
			row = createPhotoRow();
		for (int i=start; i<(start+GRID_COLUMNS); i++)
		{
			PhotoGridItem item = (PhotoGridItem)row.getChildAt(i-start);
			if (i < m_images.size())
			{
				item.setTag(i);
				item.setVisibility(View.VISIBLE);
				UserImage data = m_images.get(i);
				item.setCaptionIcon(data.caption != null);
				item.setCDNImage(data.imagePath);
			}
			else
			{
				item.setTag(i);
				// INVISIBLE rather than GONE keeps the empty cell's space, so the last row's
				// photos keep the same width as full rows.
				item.setVisibility(View.INVISIBLE);
			}
		}
		return row;
	}
	
	private ViewGroup createPhotoRow()
	{
		int pad = ViewUtil.convertDp(10, this);
		LinearLayout row = new LinearLayout(this);
                row.setBaselineAligned(false);
		row.setPadding(pad, 0, pad, 0);
		for (int i=0; i<GRID_COLUMNS; i++)
		{
			PhotoGridItem item = new PhotoGridItem(this, false);
			item.setOnClickListener(LogClickListener.get(this));
                        item.setId(R.id.griditem);
			row.addView(item);
			// The layout params exist only after addView, which gives the child default
			// LinearLayout params; weight 1 shares the row width equally among the columns.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)item.getLayoutParams();
                        params.weight = 1.0f;
		}
		return row;
	}

	public int getViewTypeCount()
	{
		return 2;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	public boolean isEmpty()
	{
		return (getCount() == 0);
	}

	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Only one observer is held, so a later registration replaces the earlier one.
		m_observer = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		// Clears the held observer whichever observer is passed.
		m_observer = null;
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public boolean isEnabled(int position)
	{
		return true;
	}
	
	@Override
	public void runTask(int taskId, Object... args)
	{
		// Each case catches and prints its own exception so that one failing task does not stop
		// the caller.
		switch (taskId)
		{
		case 1:
			try { runTaskUserProfile((String)args[0]); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 2:
			try { runTaskUserImages((String)args[0]); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 3:
			try { runTaskUserReviews((String)args[0]); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 4:
			try { runTaskUpdateProfileUI(); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 5:
			try { runTaskUpdateListUI(); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 6:
			// Unchecked cast; the list comes from the execUI(6, ...) call in runTaskUserReviews,
			// as the list for case 7 comes from runTaskUserImages.
			try { runTaskUpdateProfileUIWithReviews((List<Review>)args[0]); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 7:
			try { runTaskUpdateProfileUIWithImages((List<UserImage>)args[0]); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		case 9:
			try { runTaskListViewReady(); }
			catch (Exception e) { e.printStackTrace(); }
			break;
		}
	}

	private void runTaskUserProfile(String userId)
	{
		// Skips the request while another profile download is running.
		if ((m_downloadFlags & 1) == 0)
		{
			// Profile download (no pagination)
			m_downloadFlags = m_downloadFlags | 1;
			
			UserProfileTask task = new UserProfileTask(this);
			task.setUserId(userId);
			
			try
			{
				m_profile = task.execute();
				if (m_profile != null)
				{
					// The totals from the profile become the pagination bounds for the two list
					// downloads.
					m_reviewsTotal = m_profile.reviewsCount;
					m_imagesTotal = m_profile.imagesCount;
					execUI(4);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The bit is cleared after a failure as well, so a later request can try again.
			m_downloadFlags = m_downloadFlags & ~1;
		}
	}
	
	private void runTaskUserImages(String userId)
	{
		// Runs only when no photo download is running and either the total is unknown or fewer
		// photos have been requested than the total.
		if ((m_downloadFlags & 4) == 0 && (m_imagesTotal <= 0 || m_imagesOffset < m_imagesTotal) )
		{
			// User images download
			m_downloadFlags = m_downloadFlags | 4;
			
			UserImagesTask task = new UserImagesTask(this);
			task.setUserId(userId);
			task.setOffset(m_imagesOffset);
			// One page is ten grid rows, for example 40 photos with 4 columns.
			task.setLimit(GRID_COLUMNS*10);

			try
			{
				UserImagesResult result = task.execute();
				// The offset moves by the full page size, not by the number of photos returned, so
				// with 4 columns it goes 0, 40, 80. A thrown exception skips this step, so the
				// same page is asked for again next time.
				m_imagesOffset += GRID_COLUMNS*10;
				if (result != null && result.images != null){
					execUI(7, Arrays.asList(result.images));
                                        }
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Puts the list back into its ready state after a failure so that a later scroll
				// can retry.
				execUI(9);
			}

			m_downloadFlags = m_downloadFlags & ~4;
		}
	}
	
	private void runTaskUserReviews(String userId)
	{
		// Same guard as runTaskUserImages, using the reviews bit and bounds.
		if ((m_downloadFlags & 2) == 0 && (m_reviewsTotal <= 0 || m_reviewsOffset < m_reviewsTotal) )
		{
			// User reviews download
			m_downloadFlags = m_downloadFlags | 2;
			
			UserReviewsTask task = new UserReviewsTask(this);
			task.setUserId(userId);
			task.setOffset(m_reviewsOffset);
			// Reviews load ten at a time, and the offset moves by ten after each successful call.
			task.setLimit(10);

			try
			{
				UserReviewsResult result = task.execute();
				m_reviewsOffset += 10;
				if (result != null && result.getReviews() != null)
					execUI(6, Arrays.asList(result.getReviews())); 
			}
			catch (Exception e)
			{
				e.printStackTrace();
				execUI(9);
			}
			
			m_downloadFlags = m_downloadFlags & ~2;
		}
	}
	
	private void runTaskUpdateProfileUI()
	{
		if (m_profile != null)
		{
			if (m_profile.avatarUrl != null)
			{
				UrlImageView image = (UrlImageView)findViewById(R.id.public_profile_photo);
				// Gives the avatar view the cache that is kept across configuration changes.
				image.initBitmapCache(m_cache);
				image.setImageUrl(m_profile.avatarUrl);
				image.setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.public_profile_photo).setVisibility(View.GONE);
			}

			TextView name = (TextView)findViewById(R.id.public_profile_name);
			name.setText(m_profile.displayName);
			
			if (m_profile.createdAt != null)
			{
				String year = UIUtil.formatDate(m_profile.createdAt, "yyyy");
				TextView memberSince = (TextView)findViewById(R.id.public_profile_member_since);
				memberSince.setText("Member since " + year);
			}
			
			// A count of exactly one gets the singular label in bold HTML, while other counts get
			// plain text with a newline.
			if (m_profile.reviewsCount == 1)
				((RadioButton)findViewById(R.id.public_profile_tab_reviews)).setText(Html.fromHtml("<b>1</b><br>Review"));
			else
				((RadioButton)findViewById(R.id.public_profile_tab_reviews)).setText(m_profile.reviewsCount + "\nReviews");
			
			if (m_profile.imagesCount == 1)
				((RadioButton)findViewById(R.id.public_profile_tab_photos)).setText(Html.fromHtml("<b>1</b><br>Photo"));
			else
				((RadioButton)findViewById(R.id.public_profile_tab_photos)).setText(m_profile.imagesCount + "\nPhotos");

			RadioGroup tabs = (RadioGroup)findViewById(R.id.public_profile_tabs);
			// When no tab is selected yet, for example after the profile arrives through task 1,
			// reviews is chosen before photos, and the other tab is hidden if its count is zero.
			if (tabs.getCheckedRadioButtonId() == -1)
			{
				if (m_profile.reviewsCount > 0)
				{
					((RadioButton)findViewById(R.id.public_profile_tab_reviews)).setChecked(true);
					if (m_profile.imagesCount == 0)
						findViewById(R.id.public_profile_tab_photos).setVisibility(View.GONE);
				}
				else if (m_profile.imagesCount > 0)
				{
					((RadioButton)findViewById(R.id.public_profile_tab_photos)).setChecked(true);
					if (m_profile.reviewsCount == 0)
						findViewById(R.id.public_profile_tab_reviews).setVisibility(View.GONE);
				}
			}
			else
			{
				// A tab is already selected, so only the empty tabs are hidden.
				if (m_profile.imagesCount == 0)
					findViewById(R.id.public_profile_tab_photos).setVisibility(View.GONE);
				if (m_profile.reviewsCount == 0)
					findViewById(R.id.public_profile_tab_reviews).setVisibility(View.GONE);
			}
		}
		else
		{
			((RadioButton)findViewById(R.id.public_profile_tab_reviews)).setText(Html.fromHtml("<b>0</b><br>Reviews"));
			((RadioButton)findViewById(R.id.public_profile_tab_photos)).setText(Html.fromHtml("<b>0</b><br>Photos"));
		}
	}
	
	private void runTaskUpdateListUI()
	{
		// Any selection other than reviews, including none, is checked against the photo bounds.
		if (m_checkedId == R.id.public_profile_tab_reviews)
                {
			if (m_reviewsTotal > 0 && m_reviewsOffset >= m_reviewsTotal)
				((InfiniteListView)findViewById(R.id.public_profile_list)).end();
			else
				((InfiniteListView)findViewById(R.id.public_profile_list)).ready();
                }
		else
                {
			if (m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal)
				((InfiniteListView)findViewById(R.id.public_profile_list)).end();
			else
				((InfiniteListView)findViewById(R.id.public_profile_list)).ready();
                }
		
		if (m_observer != null)
			m_observer.onChanged();
	}
	
	private void runTaskUpdateProfileUIWithReviews(List<Review> reviews)
	{
		// New pages are appended; onActivityResult replaces the list as a whole instead.
		m_reviews.addAll(reviews);
		runTaskUpdateListUI();
	}
	
	private void runTaskUpdateProfileUIWithImages(List<UserImage> images)
	{
		m_images.addAll(images);
		runTaskUpdateListUI();
	}
	
	private void runTaskListViewReady()
	{
		((InfiniteListView)findViewById(R.id.public_profile_list)).ready();
		if (m_observer != null)
			m_observer.onChanged();
	}

	public void onInfiniteScrolled(InfiniteListView list)
	{
		// Loads the next page for the visible tab, where any tab other than reviews means photos.
		// Before the profile is known, the userId extra is used.
		if (m_profile != null)
		{
			if (m_checkedId == R.id.public_profile_tab_reviews)
				execBG(3, m_profile.userId);
			else
				execBG(2, m_profile.userId);
		}
		else
		{
			String userId = getIntent().getStringExtra("userId");
			if (userId != null)
			{
				if (m_checkedId == R.id.public_profile_tab_reviews)
					execBG(3, userId);
				else
					execBG(2, userId);
			}
		}
	}

}
