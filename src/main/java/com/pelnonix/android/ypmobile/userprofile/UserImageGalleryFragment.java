/*
 * Shows a user's profile photos as a paged grid and opens a detail screen when a photo is tapped.
 * onCreate sizes the grid columns from the screen width and registers a local broadcast receiver,
 * which onDestroy unregisters. onViewCreated reads the profile from the arguments and starts the
 * first page load. Each load runs runTaskUserImages, which passes results to updatePhotos to
 * extend the adapter, and scrolling to the end triggers the next page. The offset, the total and
 * the adapter are shared across these calls, and onActivityResult replaces the list with the one
 * returned from the detail screen.
 */
package com.pelnonix.android.ypmobile.userprofile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.UserImage;
import com.pelnonix.android.ypmobile.data.UserImagesResult;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.UserImagesTask;
import com.pelnonix.android.ypmobile.util.PhotoList;
import com.pelnonix.android.ypmobile.view.InfiniteGridView;
import com.pelnonix.android.ypmobile.view.PhotoGridItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserImageGalleryFragment extends YPFragment implements AdapterView.OnItemClickListener, InfiniteGridView.OnInfiniteScrollListener {
    /**
     * Task codes dispatched by runTask; runTaskUserImages is started with execBG and the two view
     * updates with execUI.
     */
    private static final int TASK_USER_IMAGES = 0;
    private static final int TASK_UPDATE_PROFILE_UI_WITH_IMAGES = 1;
    private static final int TASK_UPDATE_EMPTY_VIEW = 2;
    private static final String ACTION_MULTIPLE_PHOTOS_UPLOADED = "com.pelnonix.android.MULTIPLE_PHOTOS_UPLOADED";
    private static final String ACTION_PHOTO_CAPTION_UPDATED = "com.pelnonix.android.PHOTO_CAPTION_UPDATED";
    private static final String ACTION_PHOTO_DELETED = "com.pelnonix.android.PHOTO_DELETED";
    /**
     * Minimum grid cell size and per-side edge padding, both passed through ViewUtil.convertDp in
     * calculateLayout.
     */
    private final int MIN_SIZE = 84;
    private final int EDGE_PADDING = 10;
    private InfiniteGridView mPhotoGridView;
    private TextView mEmptyTextView;
    private TextView mPhotoCountTextView;
    private UserProfile mUserProfile;
    private boolean mIsMyprofile;
    private Context mContext;
    /**
     * Offset of the next page to request, advanced by one page size after each fetch that does not
     * throw.
     */
    private int m_imagesOffset = 0;
    /**
     * Total photo count, where -1 means unknown; paging stops early only when this is above 0.
     */
    private int m_imagesTotal = -1;
    private int m_columns, m_itemSize;
    private UserPhotoGridAdapter m_photoGridAdapter;
    private ImageFragmentBroadCastReceiver mBroadcastReceiver;

    public UserImageGalleryFragment(){
        super();
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set before calculateLayout, which reads display metrics through it.
        mContext = getActivity();
        calculateLayout();

        // Register for some local broadcasts
        mBroadcastReceiver = new ImageFragmentBroadCastReceiver();
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(ACTION_MULTIPLE_PHOTOS_UPLOADED);
        broadcastFilter.addAction(ACTION_PHOTO_CAPTION_UPDATED);
        broadcastFilter.addAction(ACTION_PHOTO_DELETED);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mBroadcastReceiver, broadcastFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Column count and item width come from calculateLayout, which has already run in
        // onCreate.
        View view = inflater.inflate(R.layout.up_fragment_user_images, container, false);
        ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
        mEmptyTextView = (TextView)view.findViewById(R.id.user_profile_empty_text);
        mPhotoCountTextView = (TextView) view.findViewById(R.id.user_profile_photo_count);
        mPhotoGridView = (InfiniteGridView) view.findViewById(R.id.userProfilePhotoGrid);
        mPhotoGridView.setNumColumns(m_columns);
        mPhotoGridView.setColumnWidth(m_itemSize);
        mPhotoGridView.setOnInfiniteScrollListener(this);
        m_photoGridAdapter = new UserPhotoGridAdapter(mContext, m_columns, m_itemSize);
        mPhotoGridView.setAdapter(m_photoGridAdapter);
        mPhotoGridView.setOnItemClickListener(this);

        // Scrolling starts in the ended state so no page load fires from scrolling; updatePhotos
        // switches it to ready once a page allows more.
        mPhotoGridView.end();
        m_columns = m_photoGridAdapter.getNumColumns();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mIsMyprofile = args.getBoolean("is_private_profile");
            mUserProfile = (UserProfile) args.getParcelable("user_profile");
            // setImagesCount writes to mPhotoCountTextView, so this needs onCreateView to have run
            // first.
            setImagesCount(mUserProfile.imagesCount);
            m_imagesTotal = args.getInt("total_photos");
        }
        // Fetches the first page; later pages come from onInfiniteScrolled.
        execBG(TASK_USER_IMAGES);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Appends the count to the title only when it is positive, so with a title of "Photos", 12
     * gives "Photos (12)", while 0 leaves "Photos".
     */
    private void setImagesCount(int imagesCount) {
        String title = getResources().getString(R.string.profile_photos);
        if (imagesCount > 0) {
            title = String.format(title + " (%d)", imagesCount);
        }
        mPhotoCountTextView.setText(title);
    }

    @Override
    public void runTask(int what, Object... params) {
        try {
            switch (what) {
                case TASK_USER_IMAGES:
                    runTaskUserImages();
                    break;
                case TASK_UPDATE_PROFILE_UI_WITH_IMAGES: {
                    runTaskUpdateProfileUIWithImages((List<UserImage>) params[0]);
                    break;
                }
                case TASK_UPDATE_EMPTY_VIEW: {
                    runTaskUpdateEmptyView();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits as many minimum-size cells as the padded width allows, then spreads the leftover pixels
     * evenly across them. For example, with a 1080 px width, 60 px converted padding and a 252 px
     * converted minimum: 1020 / 252 gives 4 columns, 1020 % 252 leaves 12, so each item is 252 +
     * 12 / 4 = 255 px.
     */
    private void calculateLayout() {
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        double padding = ViewUtil.convertDp(EDGE_PADDING * 2, mContext);
        double minGridSize = ViewUtil.convertDp(MIN_SIZE, mContext);
        double calcNumGridCols = (width - padding) / minGridSize;
        m_columns = ((int) calcNumGridCols);
        int rawGridItemSize = ((int) (width - padding) % ((int) minGridSize));
        m_itemSize = ((int) minGridSize) + (rawGridItemSize / m_columns);
    }

    private void runTaskUserImages() {
        // Skips the request once the known total has been fetched; with total 0 or -1 this check
        // never stops paging.
        if (m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal) {
            return;
        }

        String userId = getArguments().getString("user_profile_id");
        UserImagesTask task = new UserImagesTask(mContext);
        task.setUserId(userId);
        task.setOffset(m_imagesOffset);
        // A page is ten rows, so 4 columns requests 40 images.
        task.setLimit(m_columns * 10);
        boolean isPrivate = getArguments().getBoolean("is_private_profile", false);
        // Only private profiles send the signed-in user's access token.
        if (isPrivate) {
            task.setAccessToken(Data.appSession().getUser().accessToken);
        }
        try {
            UserImagesResult result = task.execute();
            // The offset advances by a full page even if fewer images came back.
            m_imagesOffset += (m_columns * 10);
            if (result != null && result.images != null) {
                execUI(TASK_UPDATE_PROFILE_UI_WITH_IMAGES, Arrays.asList(result.images));
            } else if (isPrivate) {
                execUI(TASK_UPDATE_EMPTY_VIEW);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed fetch shows the empty message, which runTaskUpdateEmptyView applies only if
            // the grid has no items yet.
            execUI(TASK_UPDATE_EMPTY_VIEW);
        }
    }

    private void runTaskUpdateProfileUIWithImages(final List<UserImage> images) {
        updatePhotos(images);
    }

    private void runTaskUpdateEmptyView() {
        if (m_photoGridAdapter.getCount() < 1) {
            mPhotoGridView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
            mEmptyTextView.setText(getResources().getString(R.string.empty_photo_gallery_message));
        }
    }

    private void updatePhotos(final List<UserImage> images) {
        m_photoGridAdapter.addImageList(new ArrayList<Image>(images));
        m_photoGridAdapter.notifyDataSetChanged();
        mPhotoGridView.invalidate();
        // The total is re-read from the arguments on every page, replacing any value set by
        // onActivityResult.
        m_imagesTotal = getArguments().getInt("total_photos");
        // Paging ends when the known total is reached, or when the total is 0 and fewer than a
        // full page of images came back. Otherwise ready() lets the next scroll load another page.
        if ((m_imagesTotal > 0 && m_imagesOffset >= m_imagesTotal)
                || (m_imagesTotal == 0 && images.size() < m_columns * 10)) {
            mPhotoGridView.end();
        } else {
            mPhotoGridView.ready();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks from other views and on items that are not photo cells.
        if (parent == mPhotoGridView && view instanceof PhotoGridItem) {
            onClickPhoto(view);
        }
    }

    private void onClickPhoto(View v) {
        PhotoDetailIntent photoDetailIntent = new PhotoDetailIntent(getActivity(), false);
        photoDetailIntent.setFromProfile(true);
        photoDetailIntent.setIsPrivate(mIsMyprofile);
        photoDetailIntent.setUserProfile(mUserProfile);
        final PhotoList pl = PhotoList.getInstance();
        // The detail screen gets the adapter's own list object through the PhotoList singleton.
        pl.images = m_photoGridAdapter.getImageList();
        photoDetailIntent.setImagesTotal(m_imagesTotal);
        // The tag holds the adapter position, set in UserPhotoGridAdapter.getView.
        photoDetailIntent.setImagePosition((Integer)v.getTag());
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(photoDetailIntent, 1);

        // Logging adms for Photo Detail
        Bundle admsData = new Bundle();
        admsData.putString("prop6", "1518");
        admsData.putString("eVar6", "1518");
        admsData.putString("prop8", "account_profile_photo");
        admsData.putString("eVar8", "account_profile_photo");
        Log.admsClick(getActivity(), admsData);
    }

    @Override
    public void onInfiniteScrolled(InfiniteGridView listView) {
        execBG(TASK_USER_IMAGES);
    }

    private class ImageFragmentBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the photo detail request updates the grid.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null){
            ArrayList<Image> images = data.getParcelableArrayListExtra("userImages");
            m_photoGridAdapter.setImageList(images);
            // The returned count defaults to 0 when the extra is missing, and it updates both the
            // stored profile and the title.
            m_imagesTotal = data.getIntExtra("imageCount", 0);
            mUserProfile.imagesCount = m_imagesTotal;
            setImagesCount(mUserProfile.imagesCount);
            if(images != null && images.size() > 0){
                m_photoGridAdapter.notifyDataSetChanged();
                mPhotoGridView.invalidate();
            }else{
                execUI(TASK_UPDATE_EMPTY_VIEW);
            }
        }
    }
}
